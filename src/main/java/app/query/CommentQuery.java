/*
 * Finds files whose comments contain every word of the search text, in three phases that
 * getDescription reports. Phase one walks every interned XString and tests it against each word,
 * ignoring case. For any hit it asks the page cache for the items flagged against that string, and
 * collects one item set per word. Phase two keeps only the items present in every word set. Phase
 * three streams each kept item through a CommentMatchCounter, which counts comment spans holding
 * all the words, and records a CommentMatch for each item with at least one such span.
 */
package app.query;

import app.colorize.SchematicTool;
import app.cache.PageCache;
import app.graph.layout.QueryVisualizerPanel;
import app.text.core.LayoutNode;
import app.text.core.Spacer;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.OpcodeInterpreter;
import app.tree.ParseContext;
import app.view.AppFiles;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.buffer.SlotIterator;
import naja.table.CharString;
import naja.table.XString;

public final class CommentQuery
 extends NodeQuery
{
	private static final int FIRST_STRATEGY = 0;

	/**
	 * Holds a single label, so maxLabel returns 0 and buildLabels offers one choice.
	 */
	private static final String DESCRIPTIONS[] = new String[]
{
  "files with comments matching ALL words",
};

    /**
     * Phase-one progress: totalToLookAt_ comes from the intern count and numLookedAt_ grows per
     * string walked, and getDescription reports their difference.
     */
    private int totalToLookAt_  = 0;
    private int numLookedAt_    = 0;
    private int numWithMatches_ = 0;

    /**
     * remainingAfterFilter_ counts items first added to the word-0 set and is counted down during
     * intersection; remaining_ counts kept items and is counted down as each one is scanned.
     */
    private int remainingAfterFilter_ = 0;
    private int remaining_ = 0;
    private int matchCountTotal_ = 0;

    public SourceMatch.FileFlags getFuture() { return new SourceMatch.FileFlags(this); }

    public int maxLabel() { return DESCRIPTIONS == null ? -1 : DESCRIPTIONS.length - 1; }

    protected boolean evaluate(MarkedTree f) { return true; }

    protected void store(MarkedTree pCache)
     { long elapsed = 0;
       if(AppFiles.debug) 
        { elapsed = System.currentTimeMillis(); }
       if(pCache == null)
        { return; }
       // Snapshot of the intern count taken before the walk, used only as the phase-one progress
       // total.
       int maxXStringSerialNum = XString.internCount;

       PageCache cache = pCache.getSubscriptions();
       if(node == null || node.length() <= 0)
        { return; }

      // Null when the parse yields no words, and then the query ends with no results.
      XString[] searchLits = collectLiterals(node);
      if(searchLits == null)
       { return; }

      // One map per word, used as a set with each item as both key and value.
      ObjectHashMap[] matches = new ObjectHashMap[searchLits.length];
      for(int i = 0; i < searchLits.length; i++)
       { matches[i] = new ObjectHashMap(777, 2.0f); }

      // The sink cannot take arguments beyond what the cache passes, so these flags must be filled
      // for the current string before forEachFlagged is called.
      final boolean[] matchFlags = new boolean[searchLits.length];  
      final ObjectHashMap[] hashMaps = matches;  

      PageCache.RecordSink recordSink = new PageCache.RecordSink()  
        { public void accept(XString key, Object value, int flag) 
           { if(!(value instanceof CacheItem))
               { return; }
             CacheItem ci = (CacheItem)value;
			 // An item is added once per word set; later strings leading to the same item are
			 // skipped by the get check. numWithMatches_ counts additions across all sets until it
			 // is overwritten after intersection.
			 for(int i = 0; i < matchFlags.length; i++)
			  { if(matchFlags[i] && hashMaps[i].get(ci) == null)
			  	 { hashMaps[i].put(ci, ci); 
                   numWithMatches_++;
                   if(i == 0) { remainingAfterFilter_++; } 
			  	 }
			  }
           } 
          }; 

		totalToLookAt_ = maxXStringSerialNum - 1;
        int flagBitNumber = 64;
		XString buckets[] = XString.table;
		for(int jj = 0; jj < buckets.length; jj++)
		{ XString thisBucketHead = buckets[jj];
		  for(XString cur = thisBucketHead; cur != null; cur = cur.bucketNext)
		   { int n = 0;
		   	 // Every word is retested for each string, so no flag from the previous string
		   	 // survives; for words "foo" and "bar" and the string "FooBaz", the flags become true
		   	 // and false and n is 1.
		   	 for(int ii = 0; ii < searchLits.length; ii++)
			  { if(matchesLiteral(searchLits[ii], cur))
			  	 {
                   matchFlags[ii] = true;
                    n ++;
			  	 }
			  	 else
			  	 {  matchFlags[ii] = false; }
			  }
            if(n > 0)
             { cache.forEachFlagged(cur, recordSink, flagBitNumber); }

			numLookedAt_++;
             // Cancellation is polled only once per 1000 strings to keep the walk cheap.
             if((numLookedAt_ % 1000) == 0)
              { if(isCancelled()) { return; } }
		   }
		}
		if(isCancelled()) { return; }
		// With one word its set is already the answer, so the intersection is skipped and
		// remaining_ takes that set's count.
		ObjectHashMap filtered = matches[0];
		if(matches.length != 1)
		 { filtered = new ObjectHashMap(6313, 2.0f);

		   SlotIterator iter = matches[0].values();
		   while(iter.hasNext())
		    { CacheItem ci = (CacheItem)iter.next();
		      // keep only entries that matched every word
		      boolean inAll = true;
		      // Starts at 1 because the outer iteration is over set 0 itself.
		      for(int i = 1; i < matches.length; i++)
		       { if(matches[i].get(ci) == null) { inAll = false; break; } }
		      if(inAll)
		       { filtered.put(ci, ci);
		         remaining_++;
		         if(isCancelled()) { return; }
		       }
		      // Decremented for every item of set 0, kept or not, so it falls to 0 when the
		      // intersection finishes.
		      remainingAfterFilter_--;
		    }
		 } 
		  else
		   { remainingAfterFilter_ = 0; remaining_ = filtered.getCount(); }

       // From here on numWithMatches_ is the size of the intersection.
       numWithMatches_ = filtered.getCount();
       
       SlotIterator iter = filtered.values();
       ParseContext scanner = ParseContext.current();
       // One counter serves all items; countMatches resets it before each item.
       CommentMatchCounter matchCounter = new CommentMatchCounter(searchLits);

       while(iter.hasNext())
        { if(isCancelled()) return;
          CacheItem ci = (CacheItem)iter.next();
		  // An item can pass the intersection yet score 0, because the words may sit in different
		  // comment spans while the counter needs all of them in one span.
		  int m = countMatches(ci, scanner, matchCounter);
		  if(m > 0)
		   { addUse(ci, new CommentMatch(0, ci, searchLits)); }
		    matchCountTotal_ += m;
		  remaining_--;
        } 

		if(AppFiles.debug)
		{ elapsed = System.currentTimeMillis() - elapsed;
		  System.out.println("done with retrieve cus query: took " + elapsed); 
		  System.out.println("done with retrieve cus query: totalNumOfXstringsToLookAt_ " + totalToLookAt_); 
		  System.out.println("done with retrieve cus query: numOfXstringsAlreadyLookedAt_ " + numLookedAt_); 
		  System.out.println("done with retrieve cus query: numOfCusWithMatches_ " + numWithMatches_); 
		}
	}

    /**
     * Streams the item's entries through the counter and returns how many spans held every
     * pattern.
     */
    private int countMatches(CacheItem ci, ParseContext pc, CommentMatchCounter cmm)
     { cmm.resetCount(ci);
       pc.streamEntry(ci, cmm, true);
       return cmm.matchCount_; }

    /**
     * Benchmark helper: visits every slot of the tree twice, with the sink's hasEntries first
     * false and then true, and prints the time taken and the counts. One-element arrays let the
     * anonymous classes change counters captured from this method.
     */
    private void runRetrieveTest(XString[] searchLits, MarkedTree pCache)
     {  final int countBox[] = new int[1]; 
        final int matchBox[] = new int[1]; 
        final int allBox[] = new int[1]; 
        boolean[] flagBox = new boolean[searchLits.length];  
        final boolean[] flags = flagBox;  
        final int[] allMatching = allBox;
        final int[] matchingItems = matchBox;
        final XString[] lits = searchLits;
        final OpcodeInterpreter.CommandSink testSink =
         new OpcodeInterpreter.NoopSink()  
          { public final void emitSixI(int i, int j, int e, int o, int m, int a)
             { countBox[0] += 1;  // comment
               for(int x = 0; x < flags.length; x++)
                { flags[x] = false; }
             }
            public void emitClose(int i) 
             { for(int x = 0; x < flags.length; x++)
                { if(!flags[x]) { return; } }
               allMatching[0] += 1;
             }
            // Each of these emit callbacks passes one index argument to recordMatch, which reads
            // the string there with entryAt.
            public void emitTripleA(int i, int e, int a) { recordMatch(a); }
            public void emitQuadB(int i, int l, int o, int e) { recordMatch(e); }
            public void emitFiveB(int i, int l, int o, int e, int c) { recordMatch(c); }
            public void emitSixJ(int i, int n, int d, int a, int t, int p)
              {  recordMatch(p); }

			   // Counts a string once if it sets at least one pattern flag that was still false.
			   private void recordMatch(int stringStartIndex)
			    { XString search = entryAt(stringStartIndex);
			      int m = 0;
				  for(int x = 0; x < flags.length; x++)
                   { if(!flags[x])
                      { flags[x] = matchesLiteral(lits[x], search); 
                        if(flags[x]) { m += 1; }
                      }
                   }
                  if(m > 0) { matchingItems[0] += 1; }
			    }
            
            private final void attachOwner(CommentQuery bt) {}
           };
       ParseContext.current();
       // The visitor acts only on slots; trees and cells are ignored.
       MarkedTree.Visitor test_kommandVisitor =
	    (new MarkedTree.Visitor() 
	      { private final OpcodeInterpreter.CommandSink testSink_;
	      	{ testSink_ = testSink; attachOwner(CommentQuery.this); }
            public void onTree(ItemLink f) { }
	        public void onSlot(CacheItem slot) 
	         { ParseContext pc = ParseContext.current();
               pc.streamEntry(slot, testSink_, true); 
	         }
 	        public void onCell(ClassInfo ly) { }

            private final void attachOwner(CommentQuery bt) {}
          });
		 long now = System.currentTimeMillis();
		 // Counters are cleared before each pass so the two printed runs are independent.
		 countBox[0] = 0; matchBox[0] = 0; allBox[0] = 0;
		 testSink.hasEntries = false;
		 pCache.visit(test_kommandVisitor);
		 long took = System.currentTimeMillis() - now;
		 System.out.println("_test_retrieveAllCusInSnap (normal one) took: " + took + " and counted comments: " + countBox[0] + ", matcheingxs: " + matchBox[0]);
		 System.out.println("    commentsMatchingAllPatterns: " + allBox[0]);

		 now = System.currentTimeMillis();
		 countBox[0] = 0; matchBox[0] = 0; allBox[0] = 0;
		 testSink.hasEntries = true;
		 pCache.visit(test_kommandVisitor);
		 took = System.currentTimeMillis() - now;
		 System.out.println("_test_retrieveAllCusInSnap (SPECIAL one) took: " + took + " and counted comments: " + countBox[0] + ", matcheingxs: " + matchBox[0]);
		 System.out.println("    commentsMatchingAllPatterns: " + allBox[0]);
     }

    protected void onFinished() { ; }

	public String getName()    { return "Find Comments (w1 AND w2)"; }
	/**
	 * Phases are checked in order; for example, with total 5000, looked-at 5000 and
	 * remainingAfterFilter_ 0, the phase-three text with remaining_ is returned.
	 */
	public String getDescription()
	 { int toLookAt = totalToLookAt_ - numLookedAt_;
	   if(toLookAt > 0)
	    { return "phase 1/3, still must do: " + toLookAt; }
	   if(remainingAfterFilter_ > 0)
	    { return "phase 2/3, still must do: " + remainingAfterFilter_; }
	   return "pase 3/3, still must do: " + remaining_;
	 }

    public String[] buildLabels() { return DESCRIPTIONS; }

    /**
     * Navigator for a comment result; it keeps the search words and one flag per word for the
     * ScopeChecker it passes to the tool's parent copy.
     */
    public static class CommentSearch extends ResultNavigator
    { private XString[] patterns_;
      public final boolean[] matchedFlags;

      protected final void collect(SchematicTool tool, naja.buffer.ObjectList resultCollector)
       { tool.getParentCopy().accept(new ScopeChecker(this, resultCollector, this)); }

      static XString[] getPatterns(CommentSearch search) { return search.patterns_; }

      public CommentSearch(XString[] patterns)
       { patterns_ = patterns;
         matchedFlags = new boolean[patterns.length];
       }
    }


    /**
     * Keeps the words so createKey can build a CommentSearch for the same words.
     */
    public static class CommentMatch extends SourceMatch
     { private XString[] patterns_;

       public CacheItem getEntity(NodeChain path) { return path == null ? null : path.state; } 

       public QueryVisualizerPanel.UseCallback createKey() { return new CommentSearch(patterns_); }

       public CommentMatch(int allMatch, CacheItem referred, XString[] literals)
        { super(allMatch, -1, 1); 
          this.patterns_ = literals; 
        }
     }

    /**
     * Sink counting spans that open with emitSixI and close with emitClose in which every pattern
     * appeared in at least one emitted string.
     */
    public static class CommentMatchCounter extends OpcodeInterpreter.NoopSink
      { public int matchCount_ = 0;
        public final XString[] patterns_;
        public final boolean[] matchedFlags;

        public final void resetCount(CacheItem ci)
         { matchCount_ = 0;
         }

        /**
         * Opening a span clears all pattern flags, so matches never carry over from an earlier
         * span.
         */
        public final void emitSixI(int i, int j, int e, int c, int m, int a)
         { for(int x = 0; x < matchedFlags.length; x++)
            { matchedFlags[x] = false; }
         }

        public void emitClose(int i) 
             { for(int x = 0; x < matchedFlags.length; x++)
                { if(!matchedFlags[x]) 
                   { return; } }
               // comment matches all patterns, count on it
               matchCount_ += 1;
             }

            public void emitTripleA(int i, int e, int a) { recordMatch(a); }
            public void emitQuadB(int i, int l, int o, int e) { recordMatch(e); }
            public void emitFiveB(int i, int l, int o, int e, int c) { recordMatch(c); }
            public void emitSixJ(int i, int n, int d, int a, int t, int p) { recordMatch(p); }

			   /**
			    * Flags are sticky within a span: a pattern already found is not retested against
			    * later strings.
			    */
			   private void recordMatch(int stringStartIndex)
			    { 
                  XString search = entryAt(stringStartIndex);
                for(int x = 0; x < matchedFlags.length; x++)
                 { if(!matchedFlags[x])
                    { matchedFlags[x] = matchesLiteral(patterns_[x], search); 
                    }
                 }
			    }

       /**
        * The flag array is sized to the patterns, so index x always pairs patterns_[x] with
        * matchedFlags[x].
        */
       public CommentMatchCounter(XString[] patterns)
        { patterns_ = patterns; matchedFlags = new boolean[patterns.length]; hasEntries = true; }
      }

    /** splits the search text into its words */
    private XString[] collectLiterals(CharString searchThis) 
     { LayoutNode searchTree = findTree(searchThis);
       if(searchTree == null) { return null; }
       ObjectList literals = new ObjectList(20);

       // Walks the parsed node chain and interns the text of each node that is not a sentinel, not
       // a Spacer and not null.
       for(LayoutNode cur = searchTree;
           cur != null;
           cur = cur.nextNode()) 
        { if(!cur.isSentinel() && 
              !(cur instanceof Spacer) &&
                cur.getText() != null)
           { literals.add(XString.internFrom(cur.getText())); }
        }
       if(literals.size() == 0)
        { return null; }
       XString[] words = new XString[literals.size()];
       literals.copyInto(words);
       return words;
     }

   public final LayoutNode findTree(CharString searchThis)
     { return new app.obrerio.ui.Parser().parseNode(searchThis); }

   /** is pattern part of other ? */
   private static boolean matchesLiteral(XString pattern, XString other)
    { return other.indexOfIgnoreCase(pattern) != -1; }

   /**
    * Same case-insensitive substring test as matchesLiteral, applied to any CharString.
    */
   static boolean matchesLiteralIn(XString pattern, CharString otherStuff)
    { return otherStuff.indexOfIgnoreCase(pattern) != -1; }


   /**
    * Returns on the first word found; a null or empty pattern array gives false.
    */
   static boolean matchesAnyLiteral(XString[] pattern, CharString stuff)
    { if(pattern == null) { return false; }
      for(int i = 0; i < pattern.length; i++)
       { if(matchesLiteralIn(pattern[i], stuff)) { return true; } }
      return false;
    }


 /**
  * HTML help text; its oSLin/Gosling example shows that matching ignores case and accepts partial
  * words.
  */
 public String getKey() { 
 	   return " <b>Find Comments - fast, indexed browsing of javadoc (and other) comments!</b> " +
              "<p>" +  
              "The input is interpreted as a sequence of words (standard java tokenization) and " +
              "all comments containing matches for ALL of those words are retrieved. Words are matched in a " + 
              "case-insensitive manner and don't have to match a whole word (<i>oSLin</i> will match <i>Gosling</i>). ";
   }

 public CommentQuery(CharString node) { super(node); }

}
