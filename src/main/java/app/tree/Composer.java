/*
 * Turns parsed Java syntax nodes into a tree of layout nodes for display. One of compile,
 * compileWith or compileChars, or buildFor's own preparation, fills the shared result field, which
 * appendRange then reads. buildFor attaches one layout node per syntax node under a new anchor,
 * recursing into grouped ranges. With dropToCells it also moves attached side nodes into the tree.
 * The static lexerHooks builder makes layout nodes for lexer tokens, including doc comments parsed
 * into paragraphs.
 */
package app.tree;

import app.javadoc.Comment;
import app.javadoc.DocParser;
import app.javadoc.ParagraphLayout;
import app.list.ListOps;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.DelimiterRule;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import naja.table.CharString;
import node.walk.TreeWalker;
import syntax.javalexer.JavaLexer2;

public class Composer
{	
	/**
	 * Static, so it affects every Composer and also lexerHooks, where it turns rule tokens into
	 * null.
	 */
	public static boolean debugMode = false;
	public static boolean verbose = false;
	/**
	 * Last parse outcome. Each compile call and buildFor overwrite it, and appendRange reads it,
	 * so it must be set before nodes are appended.
	 */
	public Resolution result = null;
	
	public Composer()
	{
		super();
	}

	/**
	 * Returns null when root is null or no entry is retrieved. Throws if the retrieved entry's
	 * owner is not the prepared item.
	 */
	public final SyntaxNode.Anchor buildFor(boolean canEnd, CacheItem root, boolean dropToCells, boolean popUntap)
	{		
		ParseContext spine = ParseContext.current();
		CacheItem target;
		if ((target = prepare(root, dropToCells, popUntap, verbose||debugMode)) == null)
			return null;
		
		if (result == null)
			return null;
		if (result.owner != target)
		{
			throw new RuntimeException("bug");
		}
		SyntaxNode.Anchor pivot;
		pivot = new SyntaxNode.Anchor(target, debugMode||verbose);

		// Covers every node from index 0 up to result.count, exclusive.
		appendRange(pivot, 0, (result.count), dropToCells);
		
		
		// result.root is moved in last, just before the anchor's tail, and cleared so a later call
		// cannot insert it twice.
		if (dropToCells && result.root != null)
		{
			ListOps.insertBefore(pivot.isLast(), result.root);
			result.root = null;
		}
		
		if (dropToCells && debugMode)
		{
			new TreeWalker().walk(pivot, 0);
			
		}
		
		return pivot;
	}

	/**
	 * Fetches the entry with lexerHooks as the token builder and stores it in result. It returns
	 * root unchanged, so buildFor's null check fails only for a null root.
	 */
	private final CacheItem prepare(CacheItem root, boolean dropToCells, boolean cuedMode, boolean debugMode)
	{
		ParseContext spine = ParseContext.current();
		
		result = spine.retrieveEntry(root, true, lexerHooks);
		return root;
	}
	

	
	/**
	 * Each node is inserted before the tail link captured on entry, so the output keeps node
	 * order. A grouped node gets its own Leaf, and recursion fills that Leaf's anchor with the
	 * group's children.
	 */
	private final void appendRange(Branch target, int from, int to, boolean dropToCells)
	{
		target.resetRow();
		TailLink start = target.isLast();
		for (int i = (from); i < to; i++)
		{
			SyntaxNode2 jsn = result.nodes[i];
			int type = jsn.kind;
			
			LayoutNode appendMe;
			
			if (jsn.isNameNode())
			{
				appendMe = new FormalParamNode(jsn);
			}
			else
			{
				if (jsn.isPrefixWithParent())
				{
					Leaf parenGroup = new Leaf(jsn);
					appendMe = parenGroup;
					ListOps.insertAfter(appendMe, parenGroup.anchor);
					// Children lie strictly between the prefix node's index and its parent8's
					// index. For example, a prefix at 4 with parent8 at 9 sends nodes 5 to 8 into
					// the Leaf.
					SyntaxNode2 parentJ = jsn.parent8;
					if (!jsn.isPrefixEnd())
						appendRange(parenGroup.anchor, jsn.index+1, parentJ.index, dropToCells);
					// Jumping to parentJ.index makes the loop's i++ resume at 10 in that example,
					// so grouped nodes and the closing index are not handled again at this level.
					i = parentJ.index; // rest of children have been scrutinized
					
					// The closing node's leftType goes last inside the group, after the children.
					if (dropToCells && parentJ.leftType != null)
					{
						ListOps.insertBefore(parenGroup.anchor.isLast(), parentJ.leftType);
						parentJ.leftType = null; // .. let's take ownership
					}
				}
				else
				{
					// A suffix node reached by this loop throws. The prefix branch's jump is what
					// steps past parentJ.index.
					if (jsn.isSuffixWithParent())
					{
						throw new RuntimeException("nada");
					}
					else // plain stuff in between them
					{			
						if (type == 15)
						{
							LayoutNode n = new ConstantNode(jsn.name);
							appendMe = n;
						}
						else if (type == 83)
						{
							// The two quote constants and the node's rightType are linked into one
							// chain held by the NameBinding. rightType is cleared so it is
							// attached in one place only.
							ConstantNode cNode = new ConstantNode("'");
							
							ConstantNode head = new ConstantNode("'");
							ListOps.insertAfter(cNode, head);
							ListOps.insertAfter(cNode, jsn.rightType);
							jsn.rightType = null; // switcheroo !!!
							
							appendMe = new NameBinding(jsn, cNode, head);
							ListOps.insertAfter(appendMe, cNode);
						}
						else if (type == 84)
						{
							// Same as the single-quote case, with double-quote constants.
							ConstantNode cNode = new ConstantNode("\"");
							ConstantNode head = new ConstantNode("\"");
							ListOps.insertAfter(cNode, head);
							ListOps.insertAfter(cNode, jsn.rightType);
							jsn.rightType = null;
							
							appendMe = new NameBinding(jsn, cNode, head);
							
							ListOps.insertAfter(appendMe, cNode);
						}
						else
						{
							appendMe = new SyntaxNode(jsn);
						}
					}
				}
			}

			
			// The leftType lands just before this node's own layout node. Clearing it hands
			// ownership to the tree.
			if (dropToCells && jsn.leftType != null)
			{
				ListOps.insertBefore(start, jsn.leftType);
				jsn.leftType = null; // .. let's take ownership
			}
			
			ListOps.insertBefore(start, appendMe);
		} // for 

	}
	
	/**
	 * Same as compileWith with focusOnMethods false.
	 */
	public final Resolution compile(CacheItem root)
	{
		return compileWith(root, false);
	}
	
	/**
	 * Stores and returns the entry. Unlike prepare, it passes no token builder.
	 */
	public final Resolution compileWith(CacheItem root, boolean focusOnMethods)
	{
		ParseContext space = ParseContext.current();		
		result = space.retrieveEntry(root, focusOnMethods);
		return result;
	}

	/**
	 * Parses length chars into the workspace, and the outcome replaces result.
	 */
	final Resolution compileChars(boolean newVersion, char[] chars, int length, CacheItem inScope, boolean canEnd, boolean samePath)
	{
		ParseContext space = ParseContext.current();		
		result = space.parseIntoWorkspace(newVersion, chars, length, inScope, canEnd, samePath);
		
		return result;
	}

	/**
	 * Shared by all Composers. Each of the three overloads turns one kind of lexer callback into a
	 * layout node.
	 */
	public final static JavaLexer2.TokenBuilder lexerHooks = new JavaLexer2.TokenBuilder()
	{
		@Override
		public LayoutNode buildToken(int tokenType, int groupNumber, char[] data, int type, int prevCol)
		{			
			// Token type 16 yields a rule node chosen by group number, or null in debug mode.
			// Groups 20 and 21 both give a ChainNode(false), and any other group throws.
			if (tokenType == 16)
			{
				if (debugMode)
				{
					return null;
				}
				else
				{
					if (groupNumber == 17)
						return new FullWidthRule();
					else if (groupNumber == 18)
						return new GridRule();
					else if (groupNumber == 19)
						return new DelimiterRule();
					else if (groupNumber == 20)
						return new ChainNode(false);
					else if (groupNumber == 21)
						return new ChainNode(false);
					else 
						throw new RuntimeException("deal with this: "+groupNumber);					
				}
			}
			else
			{
				 // Other tokens become constant text, taken from data with the two int arguments
				 // as its range.
				 return new ConstantNode(CharString.fromCharArrayRange(data, type, prevCol));
			}
		}

		@Override
		public LayoutNode buildToken(int type, int groupNumber, boolean newlineNeeded, LayoutNode columns)
		{
			// c is 1 for group 24 whatever newlineNeeded is; otherwise it is 3 when a newline is
			// needed and 2 when not. For example, group 5 with newlineNeeded true gives 3.
			int c;
			if (groupNumber == 24)
			{
				c=1;
			}
			else if (newlineNeeded)
			{
				c=3;	
			}
			else
			{
				c=2;				
			}
			return new DocTag(c, columns);
		}

		@Override
		public LayoutNode buildToken(int tokenType, int groupNumber, boolean newlineNeeded, char[] data, int rightmostCol, int endCol)
		{
			// Same choice of c as the previous overload.
			int c;
			if (groupNumber == 24)
			{
				c=1;
			}
			else if (newlineNeeded)
			{
				c=3;	
			}
			else
			{
				c=2;				
			}			
			DocTag dt = new DocTag(c, null);
			TailLink beforeMe = dt.isLast();
			// Copies data from rightmostCol up to endCol, exclusive; for example, 10 and 25 give
			// 15 chars.
			char[] inp = new char[endCol - rightmostCol];
			System.arraycopy(data, rightmostCol, inp, 0, inp.length);
			Comment html = new Comment(inp);
			// Paragraphs are inserted before dt's tail in order: the summary (enabled), then the
			// description or a blank placeholder (disabled). Without a body, dt is returned
			// enabled but empty.
			if (html.body != null)
			{
				DocParser p = new DocParser();
				ParagraphLayout two = null;

				if (html.summary != null)
				{
					String y = html.summary;
					ParagraphLayout parsed = p.parse(y.toCharArray());
					// A paragraph is added only when parsing returns one and markLast() returns
					// false.
					if (parsed != null && !parsed.markLast())
					{
						ParagraphLayout appendMe = parsed;
						ListOps.insertBefore(beforeMe, parsed);
						appendMe.setEnabled(true);		
					}
				}
				
				if (html.description != null)
				{
					
					ParagraphLayout parsed = p.parse(html.description.toCharArray());
					if (parsed != null && !parsed.markLast())
					{
						ParagraphLayout appendMe = parsed;
						ListOps.insertBefore(beforeMe, parsed);
						appendMe.setEnabled(false);	
						// two keeps the description so the tags can attach to it.
						two = appendMe;

					}
				}


				if (html.tags != null && html.tags.getCount() > 0)
				{
					// With tags but no usable description, a paragraph parsed from a single space
					// gives the see-also links somewhere to attach.
					if (two == null)
					{
						ParagraphLayout appendMe = ParagraphLayout.parse(" ");
						ListOps.insertBefore(beforeMe, appendMe);
						appendMe.setEnabled(false);
						two = appendMe;
					}					
					app.javadoc.DocTag.attachSeeAlso(two.isLast(), html);
				}
			}
			
			dt.setEnabled(true);
			return dt;
		}
	};
}
