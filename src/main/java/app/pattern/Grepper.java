package app.pattern;

import app.list.ListOps;
import app.tree.ParseContext;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import naja.io.LoggingWalker;
import naja.table.XString;
import syntax.javalexer.JavaLexer2;

//-----------------------------------------------------------------------------

/** entry point and pool for grep operations */
public class Grepper
{
	// -----------------------------------------------------------------------------------------------------------------------------
	
	public Grepper()
	{
	}

	private static boolean verbose = false;
	
	// -----------------------------------------------------------------------------------------------------------------------------

	public static class MatchListener
	{
		/** called for each match found */
		public void onMatch(SyntaxNode2 startMatch, SyntaxNode2 endMatch)
		{
		}
	
	}

	// ----------------------------------------------------------------------------------------------------------------------------
		
	/// run pattern against artifact, and return number of matches found
	public static final int countMatches(Resolution document, PathPattern rootPattern, MatchListener listener)
	{
		int matchCount=0;

		// The scan covers every token from the first node to the last; si is the stop bound handed
		// to every attempt, so a match may run to the end of the document but never past it.
		SyntaxNode2 sb=document.nodeAt(0);
		SyntaxNode2 si=document.nodeAt(document.count-1);

		// A match is tried at every token, not just after the previous match ends, so overlapping
		// matches are each counted.
		while (sb!=null)
		{
			SyntaxNode2 lastMatch=matchAt(sb,si,rootPattern);
			if (lastMatch!=null)
			{
				matchCount++;

				SyntaxNode2 ei=lastMatch;
				
				if (Grepper.verbose)
				{
					String s=sb.spanTextTo(ei, 4);
					System.out.println("-----------------match+4---------------------");
					System.out.println(s);
				}
				
				if (listener!=null)
				{
				
					listener.onMatch(sb, lastMatch);
				}	
			
			}
			
			sb=sb.nextToken();
		}
			
		return matchCount;
	}

	/**
	 * Returns the last token of the match or null when nothing matches; stopToken must not be
	 * null.
	 */
	static SyntaxNode2 matchAt(SyntaxNode2 startToken, SyntaxNode2 stopToken, PathPattern rootPattern)
	{
		// ------------------------------BEFORE------------------------------------
		if (stopToken==null)
			throw new RuntimeException("et ben non, read the contract!: "+startToken + ", "+stopToken+", "+rootPattern);
		// ------------------------------LOOP--------------------------------------
		do
		{
			SyntaxNode2 alternate=null; // tells if the match succeeded or not
			PathPattern currentCtx=null;
			
			// A SpecialPattern stands for a stretch of tokens of any length that precedes the pattern it
			// boxes; nested SpecialPattern boxes are collapsed into the innermost one before scanning.
			if (rootPattern instanceof SpecialPattern)
			{
				rootPattern.reset();
				
				boolean starify=((SpecialPattern)rootPattern).inverted; // scan token by token rather than sibling by sibling
				
				while (rootPattern.getBox() instanceof SpecialPattern)
				{
					rootPattern=rootPattern.getBox();
					rootPattern.reset();
				}
						
				// so, rootPattern is the innermost nested container
				
				currentCtx=rootPattern;
				
				// startToken is advanced during the scan, so the entry token is kept to set the
				// container's range afterwards.
				SyntaxNode2 firstTokenWithinEntry=startToken; // we need that rather than startToken on the way out
				
				rootPattern=rootPattern.getBox();
				
				// A container with nothing after it absorbs everything up to stopToken, which
				// counts as the match end.
				if (rootPattern==null)
				{
					currentCtx.setRange(firstTokenWithinEntry, stopToken);
					
					return stopToken;
				}
				
				SyntaxNode2 prevLastMatch=null;
				
				// scan thru tokens until the following pattern matches
				while (true)
				{
					alternate=matchAt(startToken, stopToken, rootPattern);

					if (alternate!=null)
					{
						if (prevLastMatch==null)
						{
							// The following pattern matched at the entry token itself, so the
							// container spans no tokens.
							currentCtx.setRange(null, null); // the container covered nothing
						}
						else
						{
							currentCtx.setRange(firstTokenWithinEntry, prevLastMatch);
						}
						
						return alternate;
					}
					else
					{
						// Updated before the null check, so after a full failed pass prevLastMatch
						// can hold null; the range then starts at the entry and ends at the last
						// token tried.
						prevLastMatch=startToken;
						
						// push tokens further 
						if (startToken==null)
						{
							// we reached end of buffer
							return null;
						}
						else if (startToken==stopToken)
						{	
							// we reached the end of environment where this grep shall be found
							alternate=null;
							// One more attempt is made with a null start after stopToken, and that
							// attempt ends the loop by returning null.
							startToken=null;
							continue;
						}
						else 
						{
							// Without starify the scan moves sibling by sibling and stops at the
							// end of the parent box instead of entering or leaving it.
							if (starify)
							{
								startToken=startToken.nextToken();
							}
							else if (startToken.isSuffixWithParent())
							{
								// we hit the end of parent box
								alternate=null;
								startToken=null;
							}
							else
							startToken=startToken.nextSibling2();
						
						}
					}
					
				} 	
					
			}
			else
			{
				rootPattern.reset();
				alternate=rootPattern.match(startToken, stopToken);
				if (alternate==null)
				{	
					return null;
				}
				else
				{
					rootPattern.setRange(startToken,alternate);
					
					rootPattern=rootPattern.getBox();
					if (rootPattern==null)
					{	
						return alternate;
					}
					// The next pattern starts right after this match; reaching stopToken leaves a
					// null start for the next pattern to deal with.
					startToken=alternate==stopToken?null:alternate.nextToken();
				}
			}
			
		} while (true);
	}

	/// generate java pattern for grepping
	static PathPattern buildPattern()
	{
		PathPattern header=null;

		// The second TypePattern is created only for its constructor side effects; the loop below
		// climbs getParentPage up to the head of the chain, and the starting entry is unlinked so
		// that it is not part of the returned pattern.
		PathPattern javaCuiBegin=new TypePattern(-1);
		new TypePattern(-1);
		
		ListOps.insertBefore(javaCuiBegin, new TypePattern(6));
		
		for (header=javaCuiBegin; header.getParentPage()!=null; header=header.getParentPage())
		{
		}
		
		ListOps.unlink(javaCuiBegin);

		return header;
	}

	// ------------------------------------------------------------------------------------------------------------------------------
	/// fast entry pool for a pre compiled java context pattern
	
	public static int countMatches(Resolution document, MatchListener listener)
	{
		return countMatches(document, defaultPattern,listener);
		
	}
	/**
	 * Built once when the class is loaded and shared by every call to the two-argument
	 * countMatches.
	 */
	public static PathPattern defaultPattern=buildPattern();

	// -----------------------------------------------------------------

	public static void main(String[] args)
	{
		PathPattern javaCuiBegin=new TypePattern(-1);
		new TypePattern(-1);
		
		ListOps.insertBefore(javaCuiBegin, new FloatPattern('W',"2f"));
		
		PathPattern header;
		for (header=javaCuiBegin; header.getParentPage()!=null; header=header.getParentPage())
		{
		}
		
		ListOps.unlink(javaCuiBegin);

		ParseContext ctx=ParseContext.current();
		
		String fileo="d:/12src/src/java/awt/Component.java";
		
		XString.intern("java.awt"); 
		
		LoggingWalker ffw=new LoggingWalker();
		synchronized (ffw.getLock()) 
		{
			long size=ffw.scanDir(fileo, true);
			System.out.println("retrieved ONE from dir: "+fileo+", "+size);
			
			JavaLexer2 getLexer2T=new JavaLexer2();
			
			// warm up the lexer
			getLexer2T.tokenize(new char[]{'a','b'}, 0, ctx.getWorkspace(), false);
			
			int ii=1;
			
			long t=System.currentTimeMillis();
			
			for (int j=0;j<ii;j++)
			{
				getLexer2T.tokenize(LoggingWalker.buffer, (int)size-1, ctx.getWorkspace(), false);
			}
			
			System.out.println("and just LEXING it "+ii+" times took: "+(System.currentTimeMillis()-t)); 
			
			ii=1;
			
			t=System.currentTimeMillis();
			
			new Grepper();
			
			// Verbose output is turned on only for a single run, so timing loops with more runs
			// stay quiet.
			Grepper.verbose=ii==1;
			
			for (int j=0;j<ii;j++)
			{
				ctx.getWorkspace().chars=LoggingWalker.buffer;
				ctx.getWorkspace().position=(int)size-1;
				
				countMatches(ctx.getWorkspace(), header, null);
				
				// The workspace buffer is released after each run so that it does not keep the
				// file contents alive.
				ctx.getWorkspace().chars=null;
				ctx.getWorkspace().position=0;
			}
			
			System.out.println("and JGREPPING over it"+ii+" times took: "+(System.currentTimeMillis()-t));
			
			return;
		}
	}
	
}
//-----------------------------------------------------------------------------
