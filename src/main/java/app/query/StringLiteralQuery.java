/*
 * Finds string literals, the interned strings that begin and end with a double quote, that match
 * the search text under four strategies at once: all words, any word, whole phrase and regex.
 * store walks every interned XString, and for each quoted one matchStrategies sets one flag per
 * strategy. On any hit the page cache hands the items flagged against that string to a sink, which
 * records one LiteralMatch per set flag, tagged with the strategy index. The flag array is shared
 * by the walk and the sink, so it must be filled right before each cache call.
 */
package app.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.cache.PageCache;
import app.colorize.SchematicTool;
import app.graph.layout.QueryVisualizerPanel;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.MarkedTree;
import app.view.AppFiles;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;
import naja.table.XString;

public final class StringLiteralQuery
 extends NodeQuery
{
	/**
	 * These indices are positions in STRATEGY_DESCRIPTIONS and flag slots in matchStrategies.
	 */
	private static final int STRATEGY_ALL_WORDS = 0;
	private static final int STRATEGY_ANY_WORD  = 1;
	private static final int STRATEGY_PHRASE    = 2;
	private static final int STRATEGY_REGEX     = 3;

	private static final String STRATEGY_DESCRIPTIONS[] = new String[]
{ "matches for all words (w1 AND w2)",
  "matches for at least one word (w1 OR w2)",
  "matches for the entire phrase (\"w1 w2\")",
  "matches via regex - case sensitive unless prepend (?iu)" };

    private int totalToLookAt_  = 0;
    private int numLookedAt_    = 0;
    private int numWithMatches_ = 0;
    /**
     * One Matcher reused for every literal; null when the input did not compile as a regex, which
     * disables that strategy.
     */
    private Matcher regexMatcher = null;

    public SourceMatch.FileFlags getFuture() { return new SourceMatch.FileFlags(this); }

    public int maxLabel() { return STRATEGY_DESCRIPTIONS == null ? -1 : STRATEGY_DESCRIPTIONS.length - 1; }

    protected boolean evaluate(MarkedTree f) { return true; }

    protected void store(MarkedTree pCache)
     { long elapsed = 0;
       if(AppFiles.debug) 
        { elapsed = System.currentTimeMillis(); }
       if(pCache == null)
        { return; }
       int maxXStringSerialNum = XString.internCount;

       PageCache cache = pCache.getSubscriptions();
       if(node == null || node.length() <= 0)
        { return; }

       // May be null, and then only the phrase and regex strategies can match.
       XString[] searchLits = collectLiterals(node);

       // configure regex matching
       compileRegex(node.toString());

       // One slot per strategy, rewritten by matchStrategies for each literal and read by the
       // sink.
       boolean[] strategyFlags = new boolean[STRATEGY_DESCRIPTIONS.length];
       PageCache.RecordSink recordSink = new PageCache.RecordSink()  
        { public void accept(XString key, Object value, int flag) 
           { if(!(value instanceof CacheItem))
               { return; }
             CacheItem ci = (CacheItem)value;
             // A literal matching several strategies gives one LiteralMatch per strategy; an
             // all-words match always sets any-word too, so it yields at least two.
             for(int i = 0; i < strategyFlags.length; i++)
               { if(strategyFlags[i])
                   { addUse(ci, new LiteralMatch(i, ci, key)); } }
           } 
          }; 

		totalToLookAt_ = maxXStringSerialNum - 1;
        int flagBitNumber = 16;
		XString buckets[] = XString.table;
		// walk every interned string, bucket by bucket
		for(int jj = 0; jj < buckets.length; jj++)
		{ XString thisBucketHead = buckets[jj];
		  for(XString cur = thisBucketHead; cur != null; cur = cur.bucketNext)
		   { numLookedAt_++;
             if((numLookedAt_ % 1000) == 0)
              { if(isCancelled()) { return; } }

             // only quoted strings are string literals
             char[] buf = cur.chars; 
             // The quotes stay part of the string, so word and phrase tests also see them; a lone
             // quote of length 1 is skipped.
             if(buf.length < 2 || buf[0] != '"' || buf[buf.length - 1] != '"')
              { continue; }

             if(matchStrategies(strategyFlags, cur, node, searchLits))
              { cache.forEachFlagged(cur, recordSink, flagBitNumber); }
		   }
		}

        if(isCancelled()) { return; }

		if(AppFiles.debug)
		{ elapsed = System.currentTimeMillis() - elapsed;
		  System.out.println("done with stringlit query: took " + elapsed); 
		  System.out.println("done with stringlit query: totalNumOfXstringsToLookAt_ " + totalToLookAt_); 
		  System.out.println("done with stringlit query: numOfXstringsAlreadyLookedAt_ " + numLookedAt_); 
		  System.out.println("done with stringlit query: numOfCusWithMatches_ " + numWithMatches_); 
		}
	}

    /** configure RegEx matching */
    private Matcher compileRegex(String pattern)
     { Matcher compiled = null;
       // Flags 0 make the regex case-sensitive unless it starts with inline flags; a syntax error
       // leaves the matcher null rather than failing the query.
       if(pattern != null)
        { try { compiled = Pattern.compile(pattern, 0).matcher(""); }
          catch(PatternSyntaxException e)
           { compiled = null; }
        }
       regexMatcher = compiled;
       return compiled;
     }

    /** test regex at the start of a CharBuffer with a reused Matcher */
    private static boolean lookingAtMatch(Matcher m, GrowableCharBuffer pat)
     { m.reset(pat); return m.lookingAt(); }
   
    /** test regex on CharBuffer (anywhere within) with a reused Matcher */
    private static boolean findInText(Matcher m, GrowableCharBuffer pat)
     { m.reset(pat); return m.find(); }

    /** test regex on XString (anywhere within) with a reused Matcher */
    private static boolean findInLiteral(Matcher m, XString lit)
     { m.reset(lit); return m.find(); }

    /**
     * Example: literal "\"Hello World\"" and input "world hello" give words world and hello, so n
     * is 2, all-words and any-word are true, and the phrase is false; the regex "world hello"
     * fails because it is case-sensitive, and true is returned.
     */
    private boolean matchStrategies(boolean[] flags, XString lit, CharString node, XString[] searchLits) 
     { int count = 0;
       // The phrase test uses the whole raw input, spaces included.
       flags[2] = lit.indexOfIgnoreCase(node) != -1; if(flags[2]) { count++; }
       int n = 0;
       for(int i = 0; searchLits != null && i < searchLits.length; i++)
        { if(lit.indexOfIgnoreCase(searchLits[i]) != -1) { n++; } }
       flags[1] = n > 0;
       // All-words needs a word list, and every word must occur; n counts each word at most once.
       flags[0] = searchLits != null && n == searchLits.length;
       // Any-word and all-words add a single count between them, since all-words implies n > 0.
       if(n > 0) { count++; }
       flags[3] = regexMatcher == null ? false : findInLiteral(regexMatcher, lit);
       if(flags[3]) { count++; }
       return count > 0; 
     }

    protected void onFinished() { ; }

	public String getName()    { return "Find String Literals"; }
	/**
	 * Only phase-one progress is reported: strings still unvisited in the walk.
	 */
	public String getDescription()
	 { return "still need to look at: " + (totalToLookAt_ - numLookedAt_); }
    public boolean isSupported() { return true; }

    public String[] buildLabels() { return STRATEGY_DESCRIPTIONS; }

    /**
     * One match per literal and strategy; the literal's id is passed to SourceMatch, and the
     * literal is exposed through getSource.
     */
    public static class LiteralMatch extends SourceMatch
     implements SourceMatch.SourceLocated
     { public final XString literal; 
       public final XString getSource() { return literal; }

       /**
        * Non-literal matches compare as greater; literal matches order by the literal's text.
        */
       protected final int compareKind(SourceMatch m)
        { if(!(m instanceof LiteralMatch)) { return 1; }
          LiteralMatch lm = (LiteralMatch)m;
          return literal.compareTo((CharString)lm.literal);
        }

       public CacheItem getEntity(NodeChain path) { return path == null ? null : path.state; } 

       public QueryVisualizerPanel.UseCallback createKey() { return new StringLiteralQuery.LiteralSearch(literal); }

       public LiteralMatch(int allMatch, CacheItem referred, XString literal)
        { super(allMatch, literal.id, 8); 
          this.literal = literal; 
        }
     }

   /**
    * Parses the input into a node chain, which collectLiterals walks to split it into words.
    */
   public final LayoutNode findTree(CharString searchThis)
     { return new app.obrerio.ui.Parser().parseNode(searchThis); 
     }


  /** splits the search text into its words */
  private XString[] collectLiterals(CharString searchThis) 
   { app.text.core.LayoutNode searchTree = findTree(searchThis);
     if(searchTree == null) { return null; }
     naja.buffer.ObjectList literals = new naja.buffer.ObjectList(20);

     // Each parsed node that is not a sentinel or a Spacer and has text becomes one interned word.
     for(app.text.core.LayoutNode cur = searchTree;
         cur != null;
         cur = cur.nextNode()) 
      { if(!cur.isSentinel() && 
            !(cur instanceof app.text.core.Spacer) &&
              cur.getText() != null)
         { literals.add(XString.internFrom(cur.getText())); }
      }
     if(literals.size() == 0)
      { return null; }
     XString[] words = new XString[literals.size()];
     literals.copyInto(words);
     return words;
   }



    /**
     * Navigator for a literal result; it passes a ReadAccessVisitor over the tool's parent copy to
     * collect the places that use the literal.
     */
    public static class LiteralSearch extends ResultNavigator
    { private XString literal;

      protected final void collect(SchematicTool tool, naja.buffer.ObjectList resultCollector)
       { tool.getParentCopy().accept(new ReadAccessVisitor(this, this, resultCollector)); }

      static XString getLiteral(LiteralSearch search) { return search.literal; }

      public LiteralSearch(XString literal) {
      	 this.literal = literal; }
    }


	public StringLiteralQuery(CharString node) { super(node); }

 /**
  * HTML help text describing the four strategies, in the same order as STRATEGY_DESCRIPTIONS.
  */
 public String getKey() { 
 	   return
        "<b>Find String Literals</b> " +
        " <p>" +
		" This finds all string literals \"...\" which match the input pattern." +
        " Juliet tries 4 different <i>matching strategies</i> at once, you can choose on the left" +
        " to have only matches for one (or more) strategies displayed." +
        " <p>" +
        " The four strategies are: " +
        " <ul>" +
		" <li>Split the input pattern into words, and return only strings which contain <b>all words</b> (words are matched in a case-insensitive way)." +
		" <li>Split the input pattern into words, and return only strings which contain <b>at least one word</b> (words are matched in a case-insensitive way)." +
        " <li>Treat the input pattern as one string (phrase), and return only strings which contain <b>the phrase</b> (case-insensitive)." +
        " <li>Interpret the input pattern as a <b>regular expression</b>, and return only strings which match it. This is case-sensitive by" +
        " default, for case-insensitive matching prepend (?iu) to your regular expression. Juliet uses <a href=\"cptn:nw:java.util.regex.Pattern\"><b>java.util.regex.Pattern</b></a> (this should be" +
        " on your Juliet source path, in which case click to read all the gory details on regex patterns)." +
        " </ul>" +
        " Note that Juilet considers the open and close quotes to be part of the string to match." +
		"";
   }


}
