package app.fragment;

import app.obrerio.ui.Token;
import app.list.ListOps;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.ConstantNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.DelimiterRule;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import editor.caret.CaretController;
import editor.caret.TextEditOps;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;
import naja.table.XString;

/**
 * Builds the folded nodes of a script line for CommentFragmenter: a block comment, a line comment
 * or a brace pair becomes a page whose head and tail links show its delimiters; a quoted literal
 * stays flat between two linked quote tokens. The static tests tell CommentMatcher2 and Styler
 * what a node is.
 */
public final class TreeBuilder {

	static final int OTHER = 0;
	static final int BLOCK_COMMENT = 1;
	static final int LINE_COMMENT = 2;
	static final int BRACES = 3;

	private static final XString blockClose = XString.intern("*/");
	private static final XString lineOpen = XString.intern("//");
	private static final XString braceOpen = XString.intern("{");
	private static final XString braceClose = XString.intern("}");

	/**
	 * A folded page; the head and tail read their text from it, and a null text shows nothing.
	 */
	static final class Fold extends Branch {
		final int kind;
		final CharString open;
		final CharString close;

		protected HeadLink hasFlagTwo() {
			return new HeadLink(this, new TailLink(this) {
				public CharString getText() {
					return close;
				}
			}) {
				public CharString getText() {
					return open;
				}
			};
		}

		Fold(int kind, CharString open, CharString close, LayoutNode body) {
			super(body);
			this.kind = kind;
			this.open = open;
			this.close = close;
		}
	}

	public static LayoutNode buildTree(GrowableCharBuffer buffer) {
		// One-element array so nested buildRun calls advance the same position and the caller
		// resumes where a brace body stopped.
		int[] pos = { 0 };
		return buildRun(buffer.getChars(), pos, buffer.getLength(), false, false);
	}

	/**
	 * Builds the chain from pos up to end, or up to the "}" that closes the caller's brace. With
	 * flat set (comment text) nothing is folded.
	 */
	private static LayoutNode buildRun(char[] c, int[] pos, int end, boolean inBraces, boolean flat) {
		LayoutNode first = null;
		LayoutNode last = null;
		// Every branch below advances pos[0] by at least one, or this loop never ends.
		while (pos[0] < end) {
			int i = pos[0];
			char ch = c[i];
			LayoutNode node;
			LayoutNode tail = null;
			// The "}" is left unconsumed for the caller that opened the brace. Outside braces it
			// becomes a lone token instead.
			if (!flat && ch == '}' && inBraces) {
				break;
			} else if (!flat && ch == '/' && i + 1 < end && c[i + 1] == '*') {
				// "/**" and "/*/" open a comment too
				int open = (i + 2 < end && ((c[i + 2] == '*' && !(i + 3 < end && c[i + 3] == '/'))
						|| c[i + 2] == '/')) ? 3 : 2;
				int close = i + open;
				while (close + 1 < end && !(c[close] == '*' && c[close + 1] == '/')) {
					close++;
				}
				// An unterminated comment runs to end and gets a null close, which shows nothing.
				boolean closed = close + 1 < end;
				int bodyEnd = closed ? close : end;
				node = new Fold(BLOCK_COMMENT, XString.internChars(c, i, open),
						closed ? blockClose : null, buildFlat(c, i + open, bodyEnd));
				pos[0] = closed ? close + 2 : end;
			} else if (!flat && ch == '/' && i + 1 < end && c[i + 1] == '/') {
				int eol = i + 2;
				// Stops before the line break, which becomes its own ChainNode on the next pass.
				while (eol < end && c[eol] != '\n' && c[eol] != '\r') {
					eol++;
				}
				node = new Fold(LINE_COMMENT, lineOpen, null, buildFlat(c, i + 2, eol));
				pos[0] = eol;
			} else if (!flat && ch == '{') {
				pos[0] = i + 1;
				// Returns at the matching "}" without consuming it, or at end.
				LayoutNode body = buildRun(c, pos, end, true, false);
				// Stopping before end means a "}" was found; it is consumed here. An unclosed
				// brace folds to end with a null close.
				boolean closed = pos[0] < end;
				if (closed) {
					pos[0]++;
				}
				node = new Fold(BRACES, braceOpen, closed ? braceClose : null, body);
			} else if (!flat && ch == '}') {
				// A "}" outside any brace at this level stays an unpaired token.
				node = new LinkedTokenNode(12, braceClose);
				pos[0] = i + 1;
			} else if (!flat && (ch == '"' || ch == '\'')) {
				int close = i + 1;
				// Stops at the same quote character, a line break or end; a backslash skips the
				// next character, so \" does not close.
				while (close < end && c[close] != ch && c[close] != '\n') {
					close += (c[close] == '\\' && close + 1 < end) ? 2 : 1;
				}
				XString quote = XString.internChar(ch);
				LinkedTokenNode opening = new LinkedTokenNode(15, quote);
				node = opening;
				if (close > i + 1) {
					// The quoted text is one node, not split at whitespace.
					tail = new ConstantNode(CharString.fromCharArrayRange(c, i + 1, Math.min(close, end) - i - 1));
				}
				// Without the same closing quote the opening token stays unpaired and pos stops at
				// the line break or end.
				if (close < end && c[close] == ch) {
					LinkedTokenNode closing = new LinkedTokenNode(15, quote);
					setParentLink(opening, closing);
					if (tail == null) {
						tail = closing;
					} else {
						// The closing quote follows the quoted text.
						ListOps.insertAfter(tail, closing);
					}
					pos[0] = close + 1;
				} else {
					pos[0] = Math.min(close, end);
				}
			} else if (ch == ' ') {
				node = new DelimiterRule();
				pos[0] = i + 1;
			} else if (ch == '\t') {
				node = new GridRule();
				pos[0] = i + 1;
			} else if (ch == '\n' || ch == '\r') {
				node = new ChainNode(false);
				pos[0] = i + 1;
			} else if (Character.isWhitespace(ch)) {
				node = new FullWidthRule();
				pos[0] = i + 1;
			} else {
				int stop = i + 1;
				// Outside flat text a word ends where a delimiter starts, so "a{b" gives "a" then
				// a brace fold; inside a comment "//" stays in the word.
				while (stop < end && !Character.isWhitespace(c[stop])
						&& (flat || !startsDelimiter(c, stop, end))) {
					stop++;
				}
				node = new ConstantNode(CharString.fromCharArrayRange(c, i, stop - i));
				pos[0] = stop;
			}
			// The tail is hung on node before node is chained, so the walk below passes through
			// it.
			if (tail != null) {
				ListOps.insertAfter(node, tail);
			}
			if (first == null) {
				first = node;
			} else {
				ListOps.insertAfter(last, node);
			}
			last = node;
			// Walks to the chain's end so the next node goes after a quote's closing token, not
			// between.
			while (last.nextNode() != null) {
				last = last.nextNode();
			}
		}
		// Null when nothing was built, e.g. an empty brace body or an empty range.
		return first;
	}

	private static LayoutNode buildFlat(char[] c, int from, int to) {
		int[] pos = { from };
		return buildRun(c, pos, to, false, true);
	}

	private static boolean startsDelimiter(char[] c, int i, int end) {
		char ch = c[i];
		if (ch == '{' || ch == '}' || ch == '"' || ch == '\'') {
			return true;
		}
		return ch == '/' && i + 1 < end && (c[i + 1] == '*' || c[i + 1] == '/');
	}

	private static int kindOf(LayoutNode node) {
		return node instanceof Fold ? ((Fold) node).kind : OTHER;
	}

	public static boolean isBlockComment(LayoutNode node) {
		return kindOf(node) == BLOCK_COMMENT;
	}

	public static boolean isLineComment(LayoutNode node) {
		return kindOf(node) == LINE_COMMENT;
	}

	public static boolean isAnyComment(LayoutNode node) {
		return isBlockComment(node) || isLineComment(node);
	}

	public static boolean isOpenBrace(LayoutNode node) {
		return kindOf(node) == BRACES;
	}

	/**
	 * True for a delimiter token that belongs to a linked pair.
	 */
	public static boolean isEnclosing(LayoutNode node) {
		// A token counts only when it has text and at least one link set.
		return node instanceof Token && ((Token) node).getText() != null
				&& (((Token) node).next3 != null || ((Token) node).prev3 != null);
	}

	/**
	 * Delimiters are the linked tokens and the links of folded pages that show text.
	 */
	public static boolean isDelimiterNode(LayoutNode node) {
		if (node instanceof LinkedTokenNode) {
			return true;
		}
		// Links of a fold with a null open or close text, such as an unclosed one, are not
		// delimiters.
		return node instanceof AbstractLink && ((AbstractLink) node).getPage() instanceof Fold
				&& node.getText() != null;
	}

	/**
	 * Links an opening token to its closing one; a null closing token unpairs the opening one.
	 */
	public static void setParentLink(LayoutNode opening, LayoutNode closing) {
		if (!(opening instanceof Token)) {
			return;
		}
		Token t = (Token) opening;
		// The old partner's back link is cleared first so it no longer points at this token.
		if (t.next3 != null) {
			t.next3.prev3 = null;
		}
		t.next3 = (Token) closing;
		if (closing != null) {
			((Token) closing).prev3 = t;
		}
	}

	/**
	 * Folds body between the two delimiter tokens into a page of the kind the opening one names.
	 */
	public static Branch createSpacedNode(LinkedTokenNode first, LinkedTokenNode last, LayoutNode body) {
		CharString open = first.getText();
		// Any other opening text leaves OTHER: the page is built, but none of the kind tests match
		// it.
		int kind = OTHER;
		if (open != null && open.contentEquals("{")) {
			kind = BRACES;
		} else if (open != null && open.contentEquals("//")) {
			kind = LINE_COMMENT;
		} else if (open != null && open.length() >= 2 && open.charAt(0) == '/' && open.charAt(1) == '*') {
			kind = BLOCK_COMMENT;
		}
		// A null last gives a page with no closing text.
		return new Fold(kind, open, last == null ? null : last.getText(), body);
	}

	/**
	 * Before a page is unwrapped its links go away: a caret on link moves to the first body node.
	 */
	public static void skipToFirst(AbstractLink link, Branch page) {
		LayoutNode first = page.isVisible().nextNode();
		// Nothing moves when the caret is elsewhere or the node after isVisible() is clearRow()
		// itself, as with an empty body.
		if (CaretController.getCaretBlock() == link && first != page.clearRow()) {
			TextEditOps.setCaret(first, 0);
		}
	}

	/**
	 * As skipToFirst, to the end of the last body node.
	 */
	public static void skipToLast(AbstractLink link, Branch page) {
		LayoutNode last = page.clearRow().prevNode();
		// Same guard mirrored: nothing moves when the node before clearRow() is isVisible()
		// itself.
		if (CaretController.getCaretBlock() == link && last != page.isVisible()) {
			TextEditOps.setCaret(last, last.getLength());
		}
	}

	private TreeBuilder() {
	}
}
