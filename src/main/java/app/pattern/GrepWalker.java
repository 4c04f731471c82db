/*
 * Counts and records pattern matches in every compilation unit under a marked package node of a
 * MarkedTree, in two walks over the same marks. A CuiCounter walk first counts the units into
 * nodeCount. If that walk is not stopped, a CuiVisitor walk has the Composer compile each unit and
 * passes the resulting Resolution to Grepper.countMatches. That walk updates cuiCount,
 * matchedCuiCount and matchTotal. Matches reach recordMatch through MatchReporter, or recordAt
 * once per matching unit, and are stored as CuiWalk.Group entries in the cfCache and cuContext
 * that reset creates, so reset must run before any recording.
 */
package app.pattern;

import app.view.AppFiles;
import app.query.CuiWalk;
import app.query.TokenNameFormatter;
import app.tree.CacheItem;
import app.tree.Composer;
import app.tree.MarkedTree;
import app.tree.ObjectKeyedTable;
import app.tree.OpcodeInterpreter;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import app.tree.Token;
import app.tree.TreeNode;
import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectList;
import naja.table.XString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * GrepWalker: runs a compiled pattern over the marked cuis of a package, one cui at a time,
 * and records the matches per cui.
 */
  public final class GrepWalker 
  {

	/**
	 * Composer that compiles each unit; countMatches reads its result field right after
	 * compileWith, so the two steps must stay together.
	 */
	private final Composer cache;

	
	/**
	 * Always false here, so reset always builds cfCache and cuContext.
	 */
	private final boolean noCache;
		
	/**
	 * One reporter is reused for every unit; its file field is set only around each
	 * Grepper.countMatches call.
	 */
	private final MatchReporter reporter;

	/**
	 * whether each match is recorded, rather than only the matching cuis.
	 */
	public final boolean reportMatches;
	
	/**
	 * the pattern matched against the cuis.
	 */
	private PathPattern compiledPattern=null;  
	
	public GrepWalker(final WalkCallback listener, boolean reportMatches)
	{
		this.noCache=false;
		this.reportMatches=reportMatches;
		
		this.reporter=new MatchReporter(this);
		
		this.cache=new Composer();
		
		// reset comes last because it reads noCache, which must already be assigned.
		reset(listener);
	}
	
	/**
	 * Grepper reports only the start and end nodes, so the unit they belong to comes from the file
	 * field set by countMatches.
	 */
	public final class MatchReporter extends Grepper.MatchListener
	{
		public CacheItem file;
		
		public final GrepWalker walker;
		
		public void onMatch(SyntaxNode2 startMatch, SyntaxNode2 endMatch)
		{
			// When reportMatches is off, countMatches records once per matching unit instead.
			if (walker.reportMatches)
			walker.recordMatch(null,file,startMatch, endMatch);
		}
		
		public MatchReporter(GrepWalker walker)
		{
			this.walker=walker;
		}

	}
	

	/**
	 * clears the counters and the caches and sets the callback informed about the walk.
	 *  
	 * @see WalkCallback
	 */
	public final void reset(WalkCallback listener)
	{
	
		nodeCount=0;
		cuiCount=0;
		matchedCuiCount=0;
		matchTotal=0;
		
		this.listener=listener;

		
		cuContext=null;
		cfCache=null;
		
		// Replaces earlier caches, so records from previous walks are dropped.
		if (!noCache)
		{
			cuContext=new CuiWalk.Item();
			cfCache=new ObjectKeyedTable(1000,1f);
		}

	}
	
		
	/**
	 * Returns with no callback if filter is null or scope has no marked node; otherwise the
	 * listener gets exactly one of onWalkDone or onWalkAborted.
	 */
	public final void walk(MarkedTree filter, XString scope,boolean nonDirect, PathPattern compiledReceipt)
	{
		if (filter==null) return;
		
		TreeNode packageNode=filter.markFor(scope);
		
		if (packageNode==null) return;
		
		ObjectList parentStack=new ObjectList(500);
	
		CuiVisitor visitor=new CuiVisitor(this);
		
		long t=System.currentTimeMillis();
		
		this.compiledPattern=compiledReceipt;
		
		// Counters are zeroed per walk, but recorded groups stay in cfCache until reset.
		nodeCount=0;
		
		cuiCount=0;
		matchedCuiCount=0;
		matchTotal=0;
		
		boolean walkedAllWithoutInterruption;
		
		try
		{
		
			CuiCounter counter=new CuiCounter(this);
			
			// first pass counts the cuis, second pass greps them
			walkedAllWithoutInterruption=MarkedTree.checkMarks(packageNode, nonDirect, parentStack, counter);
		
			if (walkedAllWithoutInterruption)
			{
				// nodeCount holds the number of units accepted in the first walk, not a number of
				// syntax nodes.
				nodeCount=counter.matchCount;
			
				walkedAllWithoutInterruption=MarkedTree.checkMarks(packageNode, nonDirect, parentStack, visitor);
			}
			
		}catch(Throwable t2)
		{
			// Any Throwable from either walk, errors included, is reported as an aborted walk.
			walkedAllWithoutInterruption=false;
		}
		
		if (listener!=null)
		{
			if (walkedAllWithoutInterruption)
				listener.onWalkDone();
			else
				listener.onWalkAborted();
		}
		
		if (AppFiles.debug)
		{	
			System.out.println("[-----------------------------------------------------------");
			System.out.println("walkedAllWithoutInterruption: "+walkedAllWithoutInterruption);
			System.out.println("Traversing "+cuiCount+" cuis "+" took: "+(System.currentTimeMillis()-t));
			System.out.println("and found "+this.matchTotal+" matches in "+this.matchedCuiCount+" cuis");
			System.out.println("]-----------------------------------------------------------");
		}
	}
	
	public final void recordAt(Object strFromWhereIs,CacheItem sourceCu, Object recognizer, int startPosition, int endPosition)
	{
		// The unit's item is attached through cfCache and cuContext, and its group in cui.cells is
		// keyed by sourceCu and created on first use.
		CuiWalk.Item cui=(CuiWalk.Item)CuiWalk.Item.attach(sourceCu, cfCache, cuContext);
		
		CuiWalk.Group lastState;
		
		lastState=(CuiWalk.Group)cui.cells.get(sourceCu);
					
		if (lastState==null)
		{
			lastState=new CuiWalk.Group(cui,sourceCu);
			cui.cells.put(sourceCu, lastState);
		}
		
		TokenNameFormatter.emitEndpoint(ctCache.reset(),recognizer);
		
		// A kind of 0 from emitEndpoint means nothing is recorded.
		if (ctCache.kind!=0)
		lastState.record(strFromWhereIs, startPosition,endPosition, ctCache.value , ctCache.kind);
	}
	
	private int countIn(CacheItem file)
	{
		if (0!=0)
		return countWithRealgrep(file);
		
		return countMatches(file);
	}

	private int countMatches(CacheItem file)
	{
			CacheItem asked=file;
			
			// A failed compile makes the unit count as visited with zero matches.
			if (cache.compileWith(asked,true)==null)
			{
				asked=null;
			}
			
			if (asked==null)
			{
				if (AppFiles.debug)
					System.out.println("failed to retrieve "+file.getName());
				return 0;
			}
			
			if (asked!=file)
			{
				if (AppFiles.debug)
					System.out.println("failed to retrieve "+file.getName());
				return 0;
			}

			Resolution document=cache.result;
			
			// An empty document is skipped; Grepper.countMatches also reads the last node and
			// throws when its stop node is null.
			if (document.nodeAt(0)==null)
				return 0;
			
			reporter.file=file;
			
			int grepped=Grepper.countMatches(document,compiledPattern,reporter);
			
			reporter.file=null;


		// With reportMatches off, recordAt is called once, with a null recognizer and zero
		// positions, instead of once per match; three matches still give one call.
		if (grepped>0 && !reportMatches)
		{
			recordAt(null, file, null, 0, 0);
		}
		
		return grepped;
	}

	private void compileMatcher(String regex)
	{
		Matcher compiled=null;
		
		if (regex!=null)
		{
			try
			{
				// CANON_EQ matches canonically equivalent characters; a bad regex leaves the
				// matcher null.
				compiled=Pattern.compile(regex, Pattern.CANON_EQ).matcher("");
			}
			catch (PatternSyntaxException e)
			{
				compiled=null;
			}
		}
		
		matcher=compiled;
	}
	
	private boolean matchesLine(GrowableCharBuffer line)
	{
		matcher.reset(line);
		// lookingAt needs the pattern to match from the start of the line, not across the whole
		// line.
		return matcher.lookingAt();
	}
	
	private int countWithRealgrep(CacheItem pack)
	{
		System.out.println("see my realgrep query for proper implementation");
		return 0;
	}
	
	public final void recordMatch(Object strFromWhereIs, CacheItem sourceCu, Token startMatch, Token endMatch)
	{
		CuiWalk.Item cui=(CuiWalk.Item)CuiWalk.Item.attach(sourceCu, cfCache, cuContext);
		
		CuiWalk.Group lastState;
		
		// The group is created even when reportMatches is false, so such a unit still gets an
		// empty group.
		lastState=(CuiWalk.Group)cui.cells.get(sourceCu);
		
		if (lastState==null)
		{
			lastState=new CuiWalk.Group(cui,sourceCu);
			cui.cells.put(sourceCu, lastState);
		}
		
		if (reportMatches)
		{
			TokenNameFormatter.emitEndpoint(ctCache.reset(),endMatch);
			
			// The end values are saved first because ctCache is overwritten by the start endpoint.
			int endValue=ctCache.value;
			int endKind=ctCache.kind;
			
			// When start and end are the same token, ctCache still holds the end values, so the
			// comparison below always agrees.
			if (endMatch!=startMatch)
				TokenNameFormatter.emitEndpoint(ctCache.reset(),startMatch);
			
			int kind;
			int value;
			
			// both ends must agree, else the match is recorded as undetermined
			if (endValue==ctCache.value && endKind==ctCache.kind)
			{
				kind=endKind;
				value=endValue;
			}
			else
			{
				// Example: start kind 3 value 5 and end kind 3 value 7 disagree, giving kind 1 and
				// value -1.
				kind=1;
				value=-1;
			}
			
			// The start position is startMatch.clearRow(), or -1 for a null start; the end
			// position is always 0.
			lastState.record(strFromWhereIs, startMatch==null?-1:startMatch.clearRow(), 0, value, kind);
		}
	}
	 
	static int countFor(GrepWalker walker,CacheItem file)
	{
		// Gives the static CuiVisitor access to the private countIn.
		return walker.countIn( file);
	}
	
	private Matcher matcher;
	
	// ------------------------------------------------------------------------------------------------------

	public int nodeCount=0;
	
	public int cuiCount=0;
	public int matchedCuiCount=0;
	public int matchTotal=0;
	
	public WalkCallback listener;

	/**
	 * Scratch selection shared by recordAt and recordMatch; each use resets it first.
	 */
	private final TokenNameFormatter.Selection ctCache=new TokenNameFormatter.Selection();
	 
	 // ----------------------------
	 
	private final OpcodeInterpreter.CommandSink tableCache=new OpcodeInterpreter.NoopSink();
	
	private final OpcodeInterpreter.PrintSink printSink=new OpcodeInterpreter.PrintSink(new GrowableCharBuffer(10000));
	
	private final LineScanner lineScanner=new LineScanner(new GrowableCharBuffer(10000));
	 
	 // ---------------------------------------------------------------------------------------------------------
	 
	public 	ObjectKeyedTable cfCache;

 	public     CuiWalk.Item cuContext;

	// ---------------------------------------------------------------------------------------------------------

	/**
	 * informed about the progress of a walk.
	 */
	public static class WalkCallback
	{
		/** asked after each cui whether the walk shall stop */
		public boolean shouldStop()
		{
			// By default a walk is never stopped.
			return false;
		}
		
		public void onWalkDone()
		{
		}
		
		public void onWalkAborted()
		{
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------
	/**
	 * counts the cuis to be walked.
	 */
	public static class  CuiCounter extends MarkedTree.MarkFilter
	{
		/**
		 * Counts units, not matches.
		 */
		public int matchCount=0;
		public final GrepWalker walker;
		
		public final boolean accept(TreeNode frm, CacheItem to)
		{
			matchCount++;
			// Each unit is counted before the stop check, and returning false ends checkMarks.
			if (walker.listener!=null && walker.listener.shouldStop()) return false;
			return true;
		}
		
		public CuiCounter(GrepWalker walker)
		{
			this.walker=walker;
		}
		
	}
	
	
	/**
	 * greps each cui walked.
	 */
	public static class CuiVisitor extends MarkedTree.MarkFilter
	{
		public final GrepWalker walker;
		
		public final boolean accept(TreeNode o2, CacheItem o
				)
		{
			// A unit is counted after it is grepped, so a stop requested here still leaves this
			// unit's matches in the totals.
			int gr=GrepWalker.countFor(walker,o);
			
			walker.cuiCount++;
			if (gr>0)
			{
				walker.matchedCuiCount++;
			}
			walker.matchTotal+=gr;
			
			if (walker.listener!=null && walker.listener.shouldStop()) return false;
				
			return true;
		}
		
		public CuiVisitor(GrepWalker walker)
		{
			this.walker=walker;
		}
	}

	public static final class  LineScanner  extends OpcodeInterpreter.PrintSink
	{	
		private Matcher matcher;
		
		public  LineScanner(GrowableCharBuffer init)
		{
			super(init);
		}
		
		public final void setMatcher(Matcher matcher)
		{
			this.matcher=matcher;
		}

		public void writeCarriageReturn(int mark)
		{
			writer.appendChar('\r');
			// The line is matched with its terminator included and then cleared, so setMatcher
			// must be called before the first line end.
			flushLine();
		}
		
		public void writeNewline(int mark)
		{
			writer.appendChar('\n');
			flushLine();
		}
		
		public void indentCarriageReturn(int toLevel)
		{
			writer.appendChar('\r');
			flushLine();
		}
		
		public void indentNewline(int toLevel)
		{
			writer.appendChar('\n');
			flushLine();
		}
		
		private void flushLine()
		{
			matcher.reset(writer);
	
			if (matcher.lookingAt())
			{
				
			}
			
			writer.clear();
		}
			
	}
}//-----------------------------------------------------------------------------
