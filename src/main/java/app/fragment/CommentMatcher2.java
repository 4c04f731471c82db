/*
 * Recognises comment, quote and brace delimiters among layout nodes and rebuilds comment and brace
 * branches around their delimiter tokens. hoistComments walks one line and passes each branch it
 * meets to hoist. hoist sends comments through hoistBlock and braces through hoistDelimited, and
 * both end in Branch.insertAt with tokens made from the branch's head and tail text. scanNotes
 * walks a line with classify, looking for the first comment opener outside any comment branch.
 * Delimiter strings and kind codes are static.
 */
package app.fragment;

import app.list.ListOps;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.view.AppFiles;
import naja.table.CharString;
import naja.table.XString;

public class CommentMatcher2 {

	/**
	 * Interned once, so classify and newToken compare against them by reference with ==; other
	 * text must first go through XString interning.
	 */
	static final XString blockOpen = XString.intern("/*");
	static final XString docOpen = XString.intern("/**");
	static final XString hoistOpen = XString.intern("/*/");
	static final XString blockClose = XString.intern("*/");
	private static final XString lineComment = XString.intern("//");
	static final XString singleQuote = XString.intern("\'");
	static final XString doubleQuote = XString.intern("\"");
	static final XString braceOpen = XString.intern("{");
	static final XString braceClose = XString.intern("}");

	/**
	 * Codes returned by classify, with -1 meaning no match. They are separate from the token kinds
	 * 11, 12 and 15 that LinkedTokenNode uses.
	 */
	static final int KIND_OPEN_BLOCK = 1;
	static final int KIND_OPEN_DOC = 2;
	static final int KIND_CLOSE_BLOCK = 3;
	static final int KIND_OPEN_HOIST = 4;
	static final int KIND_LINE = 5;
	static final int KIND_FLAT_SINGLE = 6;
	static final int KIND_FLAT_DOUBLE = 7;
	static final int KIND_BRACE_OPEN = 8;
	static final int KIND_BRACE_CLOSE = 9;
	static final int KIND_QUOTE_SINGLE = 10;
	static final int KIND_QUOTE_DOUBLE = 11;

	static final int classify(LayoutNode node) {
		if (node instanceof Branch) {
			if (TreeBuilder.isBlockComment(node)) {
				return KIND_FLAT_SINGLE;
			} else if (TreeBuilder.isLineComment(node)) {
				return KIND_FLAT_DOUBLE;
			}
		}

		if (node instanceof HeadLink) {
			if (TreeBuilder.isBlockComment(node.getParentPage())) {
				return KIND_BRACE_OPEN;
			} else if (TreeBuilder.isLineComment(node.getParentPage())) {
				return KIND_BRACE_CLOSE;
			}
		}

		CharString str = node.getText();
		if (str == null)
			return -1;

		XString x;
		if (str instanceof XString) {
			x = (XString) str;
		} else {
			// Non-interned text is interned here so the identity checks below can match.
			x = XString.internFrom(str);
		}
		if (x == blockOpen) {
			return KIND_OPEN_BLOCK;
		} else if (x == docOpen) {
			return KIND_OPEN_DOC;
		} else if (x == hoistOpen) {
			return KIND_OPEN_HOIST;
		} else if (x == blockClose) {
			return KIND_CLOSE_BLOCK;
		} else if (x == lineComment) {
			return KIND_LINE;
		} else if (x == singleQuote) {
			return KIND_QUOTE_SINGLE;
		} else if (x == doubleQuote) {
			return KIND_QUOTE_DOUBLE;
		}
		return -1;
	}

	static final LinkedTokenNode newToken(int kind, XString text) {
		// token kinds: 11 opening brace, 12 closing brace, 15 other delimiter
		if (kind == 11 || kind == 12) {
			return new LinkedTokenNode(kind, text);
		} else if (kind != 15) {
			return null;
		} else {
			if (text == blockOpen || text == docOpen || text == hoistOpen
					|| text == blockClose || text == lineComment
					|| text == singleQuote || text == doubleQuote

			) {
				return new LinkedTokenNode(kind, text);
			} else {
				return null;
			}
		}
	}

	private void attachHoistMarkers(Branch node, LayoutNode first,
			LayoutNode last) {
		CharString fok = first.getText();
		CharString lok = last.getText();
		if (fok != null && fok.contentEquals("/*/")) {
			ListOps.insertAfter(node.isVisible(), new FullWidthRule());
		}
		if (lok != null && lok.contentEquals("/*/")) {
			ListOps.insertBefore(node.clearRow(), new FullWidthRule());
		}
	}

	/**
	 * Walks from the node after first up to, but not including, last. Each link met is stepped
	 * back once and its parent page hoisted, while any Branch in the span throws.
	 */
	static final void verifyNoAbuse(LayoutNode first, LayoutNode last) {
		final LayoutNode origin = first;
		for (LayoutNode node = origin.childOrNext(); node != last; node = node
				.childOrNext()) {
			if (node instanceof AbstractLink) {
				node = node.childOrPrev();
				hoist(node.getParentPage());
			} else if (node instanceof Branch) {
				throw new RuntimeException("ABUSE: " + node);
			}

		}
	}

	/**
	 * Only comment branches and open-brace branches can be hoisted; any other branch throws. The
	 * result is what Branch.insertAt returns.
	 */
	public static LayoutNode hoist(Branch _node) {
		if (TreeBuilder.isAnyComment(_node)) {
			return hoistBlock(_node);
		} else if (TreeBuilder.isOpenBrace(_node)) {
			return hoistDelimited(_node);
		} else {
			throw new RuntimeException("unsupported hoist on unknown list in code: "+_node);
		}
	}

	/**
	 * A line comment is tested first, so a node that is both counts as a line comment. Block
	 * comments get their tail link adjusted as well as their head before the delimiter tokens are
	 * rebuilt.
	 */
	private static LayoutNode hoistBlock(LayoutNode node) {
		boolean isBraceype = TreeBuilder.isLineComment(node);
		boolean isOtherType = false;
		if (!isBraceype) {
			isOtherType = TreeBuilder.isBlockComment(node);
		}
		if (!isBraceype && !isOtherType) {
			throw new RuntimeException("bug");
		}
		Branch c = (Branch) node;
		HeadLink c1 = c.isVisible();
		TailLink c2 = c.clearRow();
		TreeBuilder.skipToFirst(c1, c);

		if (isOtherType) {
			TreeBuilder.skipToLast(c2, c);
			TreeBuilder.skipToFirst(c2, c);
		}
		return hoistDelimited(c);
	}

	/**
	 * Replaces the first token with a new spaced branch holding the nodes between first and last.
	 * When first is directly followed by last, the content is null. The branch is inserted before
	 * first and first is unlinked only after that, because first is the insertion anchor. When
	 * last is null, fokFirst bounds the verifyNoAbuse walk instead.
	 */
	static final Branch wrapInList(LinkedTokenNode first,
			LinkedTokenNode last, LayoutNode fokFirst) {
		if (TreeBuilder.isAnyComment(first.getParentPage())) {
			throw new RuntimeException("violated assertion");
		}

		if (TreeBuilder.isEnclosing(first)) {
			throw new RuntimeException("violated assertion");
		}
		if (last != null) {
			if (TreeBuilder.isEnclosing(last)) {
				TreeBuilder.setParentLink(last.getLastNode(), null);
			}
		}
		verifyNoAbuse(first, last == null ? fokFirst : last);

		LayoutNode fol = null;

		if (first.nextNode() != last) {
			fol = first.nextNode();
		}
		ListOps.removeRange(fol, last);

		ListOps.unlink(last);
		Branch page = TreeBuilder.createSpacedNode(first, last, fol);
		ListOps.insertBefore(first, page);
		page.setEnabled(true);
		ListOps.unlink(first);

		return page;
	}

	public static LinkedTokenNode openingToken(Branch page) {
		CharString fok = page.isVisible().getText();
		if (fok == null) {
			return null;
		} else {
			int kind;
			if (fok.contentEquals("{")) {
				kind = 11;
			} else {
				kind = 15;
			}
			return new LinkedTokenNode(kind, XString.internFrom(fok));
		}
	}

	/**
	 * Mirrors openingToken for the tail link: "}" gives kind 12 and any other text gives 15.
	 */
	public static LinkedTokenNode closingToken(Branch page) {
		CharString lok = page.clearRow().getText();
		if (lok == null) {
			return null;
		} else {
			int kind;
			if (lok.contentEquals("}")) {
				kind = 12;
			} else {
				kind = 15;
			}

			return new LinkedTokenNode(kind, XString.internFrom(lok));
		}
	}

	private static LayoutNode hoistDelimited(Branch node) {
		LinkedTokenNode fok = openingToken(node);
		LinkedTokenNode lok = closingToken(node);
		return node.insertAt(fok, lok);
	}

	/**
	 * Iterates from the root's first node until it reaches the resolved root. Before a branch or
	 * head link is hoisted, n is moved to the node before the page, so the loop's nextNode
	 * continues at whatever replaces the page. For a tail link, the node after the page is
	 * remembered and iteration resumes just before it.
	 */
	public final LayoutNode hoistComments(DecoratedBranch line, LayoutNode root) {
		root = resolveRoot(line, root);

		Branch _node = null;
		for (LayoutNode n = root.firstInLine(); n != root; n = n.nextNode()) {

			// The line's own head and tail links are not hoisted.
			if (n instanceof AbstractLink
					&& ((AbstractLink) n).getPage() == line) {
				continue;
			}
			
			if (n instanceof Branch) {
				_node = (Branch) n;
				n = _node.prevNode();
				hoist(_node);
			} else if (n instanceof HeadLink) {
				_node = ((HeadLink) n).getPage();
				n = _node.prevNode();
				hoist(_node);
			} else if (n instanceof TailLink) {
				Branch tmp = ((TailLink) n).getPage();
				LayoutNode yep = tmp.nextNode();
				hoist(tmp);
				n = yep.prevNode();
			}
			
		}

		return root;
	}

	/**
	 * The last node of root's line must be the line tail or a ChainNode, or this throws. When
	 * there is no last node, the line tail is used.
	 */
	public final LayoutNode resolveRoot(DecoratedBranch line, LayoutNode root) {
		LayoutNode last = root.lastInLine();
		if (last != null) {
			if (last == line.clearRow() || last instanceof ChainNode) {
				return last;
			} else {
				throw new RuntimeException("huh?: " + last);
			}
		}
		return line.clearRow();
	}

	/**
	 * Steps with nextBlock from the line's head; a Branch met on the way throws. While no opener
	 * has been recorded and the node is not enclosing, a comment branch's head link makes the walk
	 * jump to that branch's tail, so comment content is skipped. An opening comment delimiter is
	 * stored in fol, after which only debug output runs. Nothing is returned.
	 */
	public final void scanNotes(Branch line) {

		LayoutNode fol = null;
		Branch page = null;
		
		int kind;
		int cnt = 0;
		
		LayoutNode n = null;
		for (n = line.isVisible(); n != null; n = n.nextBlock()) {
			cnt++;
			kind = classify(n);
			if (n instanceof Branch) {
				throw new RuntimeException("how, with nskipflat()? --> " + n);
			}
			printState();
			if (fol == null && !TreeBuilder.isEnclosing(n)) {
				if (kind == KIND_BRACE_OPEN || kind == KIND_BRACE_CLOSE) {
					// jump to the tail of the enclosing comment
					page = n.getParentPage();
					n = page.clearRow();
				} else if (kind == KIND_OPEN_BLOCK || kind == KIND_OPEN_DOC
                        || kind == KIND_OPEN_HOIST || kind == KIND_LINE) {
					fol = n;
				}
			} else {
				printState();
			}
		}
	}

	/**
	 * Prints only when AppFiles.debug is set.
	 */
	private void printState() {
		if (AppFiles.debug) {
			System.out.println("readnotes ... " + this);
		}
	}
}
