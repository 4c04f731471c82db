/*
 * Finds the comments that contain any of the words in the query text. store parses the query into
 * interned XString tokens and then walks every bucket chain of XString's global intern table. For
 * each interned string that contains a token (ignoring case), it asks the tree's PageCache to
 * report the records flagged under column 64, and a sink keeps each distinct CacheItem once. When
 * the scan completes, each matched item is added as a use with a MatchResult, whose MatchWalker
 * keeps the tokens for highlighting.
 */
package app.query;

import app.text.core.LayoutNode;
import app.text.core.Spacer;
import app.tree.CacheItem;
import app.tree.MarkedTree;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.buffer.SlotIterator;
import naja.table.CharString;
import naja.table.XString;
import app.view.AppFiles;
import app.cache.PageCache;
import app.colorize.SchematicTool;
import app.obrerio.ui.Parser;
import app.graph.layout.QueryVisualizerPanel.UseCallback;

public final class FindCommentsQuery extends NodeQuery {
	
	/**
	 * totalXstrings and lookedAtXstrings drive getDescription's remaining-work figure while the
	 * scan runs; matchedCount counts the distinct items matched.
	 */
	private int totalXstrings = 0;
	private int lookedAtXstrings = 0;
	private int matchedCount = 0;
	
	public SourceMatch.FileFlags getFuture() {
		return new SourceMatch.FileFlags(this);
	}
	
	protected boolean evaluate(MarkedTree tree) {
		return true;
	}

	protected void store(MarkedTree tree) {
		long t0 = 0;
		if (AppFiles.debug) {
			t0 = System.currentTimeMillis();
		}
		if (tree == null) {
			return;
		}
		// The intern count is read before collectXstrings interns the query's words.
		int numOfXstring = XString.internCount;
		final PageCache cu = tree.getSubscriptions();
		// A null or empty query stores nothing.
		if (node != null && node.length() > 0) {
			final XString[] tokens =
			collectXstrings(node);
			// Keying the map by the item itself makes it a set, so an item reached through several
			// matching strings is counted and added only once.
			final ObjectHashMap actualMatchesCollector = new ObjectHashMap(6313, 2.0F); 	
			
			PageCache.RecordSink acceptor = new PageCache.RecordSink() {
				
				@Override public void accept(XString token, Object data, int info) {
					// Records whose data is not a CacheItem cannot become file matches and are
					// skipped.
					if ( !(data instanceof CacheItem) ) {
						return;
					}
					CacheItem cu = (CacheItem)data;
					if (actualMatchesCollector.get(cu) == null) {
						actualMatchesCollector.put(cu,cu);
						matchedCount ++;
					}
				}
			};
			
			totalXstrings = numOfXstring - 1;
			int collumnSelect = 64;
			{
				XString[] bucketArray = XString.table; 
				for (int i = 0; i < bucketArray.length; i ++) {
					XString xstring = bucketArray[i];
					while (xstring != null) {
						// matchesAny returns false for null tokens, so a query with no words still
						// visits every string but matches none of them.
						if (matchesAny(tokens,xstring)) {
							cu.forEachFlagged(xstring,acceptor,collumnSelect); 
						}
						lookedAtXstrings++;
						// Cancellation is checked every 1000 strings (after 1000, 2000 and so on).
						// A cancelled scan returns before any use is added, because addUse runs
						// only after the loop.
						if (lookedAtXstrings % 1000 == 0) {
							if (isCancelled()) {
								return;
							}
						}
						xstring = xstring.bucketNext;
					}
				}
			}
			// This check catches a cancellation that arrives after the last 1000-string
			// checkpoint.
			if (isCancelled()) {
				return;
			}
			int matchesCount = actualMatchesCollector.getCount();
			SlotIterator slotIt = actualMatchesCollector.values();
			while (slotIt.hasNext()) {
				CacheItem bb = (CacheItem)slotIt.next();
				addUse(bb,new MatchResult(0,bb,tokens));
			}
			if (AppFiles.debug) {
				long t1 = System.currentTimeMillis();
				System.out.println("done with retrieve cus query: took " + (t1 - t0));
				System.out.println("done with retrieve cus query: totalNumOfXstringsToLookAt_ " + totalXstrings);
				System.out.println("done with retrieve cus query: numOfXstringsAlreadyLookedAt_ " + lookedAtXstrings);
				System.out.println("done with retrieve cus query: numOfCusWithMatches_ " + matchesCount);
			}
			
		}
	}

	protected void onFinished() {
	}
	

	public String getName() {
		if ( isIdle() ) {
			return "Find Comments (w1 OR w2)";
		} else {
			return "Find Comments (w1 OR w2)";
		}
	}
	
	public String getDescription() {
		return "still need to look at: " + (totalXstrings-lookedAtXstrings);
	}
	
	
	private static final int MAX_INDEX_UNUSED = 0;
	private static final String[] labels = {
		"files with comments matching AT LEAST ONE word",
	};
	
	
	public int maxLabel() {
		return labels == null ? -1 : labels.length - 1;
	}
	
	public String[] buildLabels() {
		return labels;
	}
	
	/**
	 * Parses the query into a chain of layout nodes; collectXstrings walks that chain through
	 * nextNode.
	 */
	public final LayoutNode resolveElement(CharString q) {
		Parser parser = new Parser();
		return parser.parseNode(q);
	}
	
	// interns the words of the query, skipping separators and spacers
	private XString[] collectXstrings(CharString query) {
		LayoutNode root = resolveElement(query);
		if (root == null) {
			return null;
		}
		ObjectList words = new ObjectList(20);
		for (LayoutNode word = root; word != null; word = word.nextNode()) {
			// Sentinels, spacers and textless nodes are dropped, so only real words become tokens;
			// if no words remain the result is null.
			if (!word.isSentinel() && !(word instanceof Spacer) && word.getText() != null) {
				words.add(XString.internFrom(word.getText()));
			}
		}
		if (words.size() == 0) {
			return null;
		}
		XString[] result = new XString[words.size()];
		words.copyInto(result);
		return result;
	}
	
	private static boolean tokenOccursIn(XString token, XString word) {
		return word.indexOfIgnoreCase(token) != -1;
	}
	
	/**
	 * The search ignores case and accepts a token anywhere inside the text, so "oslin" is found in
	 * "Gosling".
	 */
	private static boolean occursIn(XString token, CharString text) {
		return text.indexOfIgnoreCase(token) != -1;
	}
	
	private static boolean matchesAny(XString[] tokens, CharString text) {
		if (tokens == null) {
			return false;
		}
		for (int i = 0; i < tokens.length; i++) {
			if (occursIn(tokens[i], text)) {
				return true;
			}
		}
		return false;
	}
	
	public String getKey() {
		return 	" <b>Find Comments - fast, indexed browsing of javadoc (and other) comments!</b> " +
				" <p>" +
				" The input is interpreted as a sequence of words (standard java tokenization) and" +
				" all comments containing matches for ANY of those words are retrieved. Words are matched in a" +
				" case-insensitive manner and don't have to match a whole word (<i>oSLin</i> will match <i>Gosling</i>).";
	}
	
	static boolean anyTokenOccursIn(XString[] tokens, CharString text) {
		return matchesAny(tokens, text);
	}
	
	public FindCommentsQuery(CharString query) {
		super(query);
	}
	
	public static class MatchResult extends SourceMatch {
		private XString[] seeds;

		public MatchResult(int mark, CacheItem file, XString[] seeds) {
			super(mark,-1,1);
			this.seeds = seeds;
		}
		
		/**
		 * Returns the state carried by the path, or null when there is no path.
		 */
		public CacheItem getEntity(NodeChain path) {
			return path == null ? null : path.state;
		}

		
		/**
		 * Each key gets a MatchWalker holding this match's seeds, so highlighting can find the
		 * same words again.
		 */
		public UseCallback createKey() {
			return new MatchWalker(seeds);
		}
	}


	public static class MatchWalker extends ResultNavigator {
		private XString[] seeds;
		
		/**
		 * The walker acts as both arguments of its ChildTracker, which collects into outlets as
		 * the painter's parent copy accepts it.
		 */
		protected final void collect(final SchematicTool painter, final ObjectList outlets) {
			ChildTracker childTracker = new ChildTracker(this,this,outlets);
			painter.getParentCopy().accept(childTracker);
		}
		
		static XString[] getSeeds(MatchWalker walker) {
			return walker.seeds;
		}
		
		public MatchWalker(XString[] seeds) {
			this.seeds = seeds;
		}
	}
	
}
