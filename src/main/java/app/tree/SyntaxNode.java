/*
 * Turns parser tokens (SyntaxNode2) into layout nodes that keep their source text, token kind and
 * index, and answers structural questions about them. The text comes from the token's name or from
 * a keyword table indexed by kind. The constructor packs the token's grouping data into layout
 * flags, which the group walks later read through LayoutBits. Neighbours are found by stepping
 * through the layout in token order. Owners, anchors and scopes are found by climbing parent pages
 * to Anchor and Leaf.Anchor branches, and Anchor is the branch that ties the nodes it encloses to
 * a CacheItem.
 */
package app.tree;

import editor.control.EditMode;
import app.layout.flags.LayoutBits;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;
import app.parser.ParserConstants;
import naja.table.CharString;
import naja.table.XString;

public class SyntaxNode extends Token {

	/**
	 * Source text: the token's name, or else the keyword table entry for its kind; null for kinds
	 * 83 and 84, and for a prefix token whose name is null.
	 */
	public final XString text;
	/**
	 * Token kind as the keyword table indexes it, except that every prefix token gets kind 2.
	 */
	public final int kind;
	/**
	 * The token's index, which clearRow returns.
	 */
	public final int position;

	/**
	 * Kinds 83 and 84 are the only kinds whose null table entry getOffset, setLinkA and the
	 * constructor accept without throwing.
	 */
	protected final boolean isSpecialKind() {
		return kind == 83 || kind == 84;
	}

	public final CharString getText() {
		return text;
	}

	/**
	 * Empty means kind 83 or 84, the two kinds whose null keyword text is accepted.
	 */
	public boolean isEmpty() {
		return isSpecialKind();
	}

	/**
	 * One entry per ParserConstants.tokenImages index, built once when the class loads; a null
	 * entry marks a kind with no fixed text.
	 */
	private static final XString[] keywordTable = buildKeywordTable();

	/**
	 * Separator that getAlias puts between name parts.
	 */
	private static final XString dotSymbol = XString.intern(".");

	private static final XString[] buildKeywordTable() {
		final XString[] t;

		t = new XString[ParserConstants.tokenImages.length];

		for (int i=0; i<ParserConstants.tokenImages.length; i++) {
			t[i] = keywordFor(i);
		}

		return t;
	}

	/**
	 * Fixed text for each token kind, or null where the kind has none. Any index above 120 reaches
	 * the throw, so class loading fails if tokenImages grows past 121 entries.
	 */
	private static XString keywordFor(int index) {
		switch (index) {

			case 0: return null;
			case 1: return XString.intern("static");
			case 2: return null;
			case 3: return XString.intern("synchronized");
			case 4: return XString.intern("(");
			case 5: return XString.intern("class");
			case 6: return XString.intern("interface");
			case 7: return XString.intern("void");
			case 8: return null;
			case 9: return XString.intern("[");
			case 10: return XString.intern("]");
			case 11: return XString.intern("{");
			case 12: return XString.intern("}");
			case 13: return XString.intern("const");
			case 14: return XString.intern("goto");

			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				return null;

			case 29: return XString.intern("package");
			case 30: return XString.intern(";");
			case 31: return XString.intern("import");
			case 32: return XString.intern(".");
			case 33: return XString.intern("*");
			case 34: return XString.intern("extends");
			case 35: return XString.intern("implements");
			case 36: return XString.intern(",");
			case 37: return XString.intern(")");
			case 38: return XString.intern("throws");
			case 39: return XString.intern("case");
			case 40: return XString.intern(":");
			case 41: return XString.intern("default");
			case 42: return XString.intern("do");
			case 43: return XString.intern("while");
			case 44: return XString.intern("switch");
			case 45: return XString.intern("try");
			case 46: return XString.intern("finally");
			case 47: return XString.intern("catch");
			case 48: return XString.intern("if");
			case 49: return XString.intern("else");
			case 50: return XString.intern("for");
			case 51: return XString.intern("break");
			case 52: return XString.intern("continue");
			case 53: return XString.intern("return");
			case 54: return XString.intern("throw");
			case 55: return XString.intern("new");
			case 56: return XString.intern("?");
			case 57: return XString.intern("this");
			case 58: return XString.intern("super");
			case 59: return XString.intern("++");
			case 60: return XString.intern("--");
			case 61: return XString.intern("+");
			case 62: return XString.intern("-");
			case 63: return XString.intern("~");
			case 64: return XString.intern("!");
			case 65: return XString.intern("=");
			case 66: return XString.intern("public");
			case 67: return XString.intern("protected");
			case 68: return XString.intern("private");
			case 69: return XString.intern("abstract");
			case 70: return XString.intern("final");
			case 71: return XString.intern("native");
			case 72: return XString.intern("strictfp");
			case 73: return XString.intern("transient");
			case 74: return XString.intern("volatile");
			case 75: return XString.intern("byte");
			case 76: return XString.intern("short");
			case 77: return XString.intern("int");
			case 78: return XString.intern("long");
			case 79: return XString.intern("char");
			case 80: return XString.intern("float");
			case 81: return XString.intern("double");
			case 82: return XString.intern("boolean");

			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
				return null;

			case 89: return XString.intern("null");
			case 90: return XString.intern("true");
			case 91: return XString.intern("false");
			case 92: return null;
			case 93: return XString.intern(">");
			case 94: return XString.intern("<");
			case 95: return XString.intern("==");
			case 96: return XString.intern("<=");
			case 97: return XString.intern(">=");
			case 98: return XString.intern("!=");
			case 99: return XString.intern("||");
			case 100: return XString.intern("&&");
			case 101: return XString.intern("/");
			case 102: return XString.intern("&");
			case 103: return XString.intern("|");
			case 104: return XString.intern("^");
			case 105: return XString.intern("%");
			case 106: return XString.intern("<<");
			case 107: return XString.intern(">>");
			case 108: return XString.intern(">>>");
			case 109: return XString.intern("+=");
			case 110: return XString.intern("-=");
			case 111: return XString.intern("*=");
			case 112: return XString.intern("/=");
			case 113: return XString.intern("&=");
			case 114: return XString.intern("|=");
			case 115: return XString.intern("^=");
			case 116: return XString.intern("%=");
			case 117: return XString.intern("<<=");
			case 118: return XString.intern(">>=");
			case 119: return XString.intern(">>>=");
			case 120: return XString.intern("instanceof");
			default:
			break;
		}

		throw new RuntimeException(new StringBuffer("NEW UNHANDLED ONE: ").append(ParserConstants.tokenImages[index]).toString());
	}

	/**
	 * Looks up the fixed text for kind x. An out-of-range x throws, and so does a null entry for
	 * any kind other than 83 and 84: getOffset(32) gives ".", getOffset(83) gives null, and
	 * getOffset(8) throws.
	 */
	public static final XString getOffset(int x) {
		if (x < 0 || x >= keywordTable.length) {
			throw new RuntimeException(new StringBuffer("merde:  ").append(x).toString());
		}

		XString s;
		s = keywordTable[x];

		if (s == null && x != 83 && x != 84) {
			throw new RuntimeException(new StringBuffer("forgot this, deal with: ").append(x).toString());
		}

		return s;
	}

	/**
	 * Picks the text the constructor would store for token. That is the token's name when the name
	 * is non-null or the token is a prefix node, so a prefix token with a null name yields null.
	 * Otherwise it is the keyword table entry, with the same range and null checks as getOffset.
	 */
	public static final XString setLinkA(SyntaxNode2 token) {
		XString s;
		s = null;

		if (token.name != null || token.isPrefixNode()) {
			s = token.name;

		} else {

			if (token.kind < 0 || token.kind >= keywordTable.length) {
				throw new RuntimeException(new StringBuffer().append("merde:  ").append(token.kind).append(", ").append((Object) token.name).append(", ").append(token.describe()).toString());
			}

			s = keywordTable[token.kind];

			if (s == null && token.kind != 83 && token.kind != 84) {
				throw new RuntimeException(new StringBuffer("forgot this, deal with: ").append(token.describe()).toString());
			}
		}

		return s;
	}

	/**
	 * The layout node after node in token order, through the lines of the layout: the next
	 * visible one, except that a token right after node is taken even when it is empty (a string
	 * or char literal, whose text follows it in constant nodes).
	 */
	private static LayoutNode stepOn(LayoutNode node) {
		LayoutNode next = node.nextNode();
		return next instanceof SyntaxNode ? next : node.nextVisible();
	}

	/** The layout node before node in token order, as stepOn. */
	private static LayoutNode stepBack(LayoutNode node) {
		LayoutNode prev = node.prevNode();
		return prev instanceof SyntaxNode ? prev : node.prevVisible();
	}

	/**
	 * Nearest SyntaxNode before this one in token order, skipping other layout nodes; null at the
	 * start of the layout.
	 */
	protected final SyntaxNode findPrevNode() {
		SyntaxNode t;
		t = null;

		for (LayoutNode node = stepBack(this); node != null; node = stepBack(node)) {
			if (node instanceof SyntaxNode) {
				t = (SyntaxNode) node;
				break;
			}
		}

		return t;
	}

	/**
	 * Nearest SyntaxNode after this one, the forward mirror of findPrevNode; null at the end.
	 */
	protected final SyntaxNode findNextNode() {
		SyntaxNode t;
		t = null;

		for (LayoutNode node = stepOn(this); node != null; node = stepOn(node)) {
			if (node instanceof SyntaxNode) {
				t = (SyntaxNode) node;
				break;
			}
		}

		return t;
	}

	/**
	 * Base nodes have category and subcategory 0, so every category test below is false for them
	 * unless a subclass overrides these.
	 */
	public int getCategory() {
		return 0;
	}

	public int getSubcategory() {
		return 0;
	}

	/**
	 * Climbs parent pages from this node's page and returns the first Anchor found, or null when
	 * no Anchor encloses it.
	 */
	public final Anchor getAnchor() {
		for (Branch branch = getParentPage(); branch != null; branch = branch.getParentPage()) {
			if (branch instanceof Anchor) {
				return (Anchor) branch;
			}
		}

		return null;
	}

	/**
	 * Makes the same climb as getAnchor for any node, but stops at the first Leaf.Anchor and
	 * returns the Leaf it belongs to.
	 */
	public static final Leaf findOwnerLeaf(LayoutNode node) {
		for (Branch branch = node.getParentPage(); branch != null; branch = branch.getParentPage()) {
			if (branch instanceof Leaf.Anchor) {
				return ((Leaf.Anchor) branch).leaf;
			}
		}

		return null;
	}

	/**
	 * getAnchor for an arbitrary layout node.
	 */
	public static final Anchor findAnchorOf(LayoutNode node) {
		for (Branch branch = node.getParentPage(); branch != null; branch = branch.getParentPage()) {
			if (branch instanceof Anchor) {
				return (Anchor) branch;
			}
		}

		return null;
	}

	public final boolean isScope() {
		return isScopeCategory(getCategory());
	}

	/**
	 * Category 2 counts as a scope, so it is excluded explicitly here: only categories 1 and 3
	 * give true.
	 */
	public final boolean isScopeExceptCategoryTwo() {
		return isScopeCategory(getCategory()) && getCategory() != 2;
	}

	public final boolean isAnonClass() {
		return getCategory() == 2;
	}

	/**
	 * Any positive category outside 1 to 3: category 4 is a declaration, while 2 and 0 are not.
	 */
	public final boolean isDeclaration() {
		return getCategory() > 0 && !isScopeCategory(getCategory());
	}

	public static boolean isScopeCategory(int category) {
		return category == 1 || category == 2 || category == 3;
	}

	public final boolean isStaticInitializer() {
		return getCategory() == 6;
	}

	public final boolean isInstanceInitializer() {
		return getCategory() == 10;
	}

	/**
	 * The owner is the Leaf of the directly enclosing Leaf.Anchor; the result is false when the
	 * parent is a plain Anchor.
	 */
	public final boolean isOwnerScope() {
		Leaf leaf = (Leaf) getOwner();
		return leaf != null && leaf.isScope();
	}

	/**
	 * Key of the enclosing Anchor's CacheItem, or null outside any Anchor or when that Anchor has
	 * no source.
	 */
	public XString hasFlagTwo() {
		Anchor anchor = getAnchor();

		if (anchor == null) {
			return null;
		}

		return anchor.text;
	}

	public XString detach() {
		return hasFlagTwo();
	}

	/**
	 * Class info of the nearest scope. If the owning Leaf is a scope, its info is returned;
	 * otherwise the question passes to that Leaf, which repeats it for its own owner. The result
	 * is null once a node has no owning Leaf.
	 */
	public ClassInfo clearActive() {
		Leaf leaf = (Leaf) getOwner();

		if (leaf == null) {
			return null;
		}

		if (leaf.isScope()) {
			return leaf.scope;
		}

		return leaf.clearActive();
	}

	/**
	 * Follows enclosing infos outward from clearActive and returns the first top-level one, or
	 * null if there is none.
	 */
	public ClassInfo isActive() {
		for (ClassInfo scope = clearActive(); scope != null; scope = scope.getEnclosingInfo()) {
			if (scope.isTopLevel()) {
				return scope;
			}
		}

		return null;
	}

	/**
	 * Unlike hasFlagTwo, this requires an enclosing Anchor and throws without one.
	 */
	public final CacheItem hasFlagFour() {
		Anchor anchor = getAnchor();

		if (anchor == null) {
			throw new RuntimeException("abuse, should be enclosed");
		}

		return anchor.source;
	}

	/**
	 * Returns one of three kinds of object: the Anchor's CacheItem for a node with no owning Leaf,
	 * the ClassInfo of an owning scope Leaf, or the owning Leaf itself.
	 */
	public Object isVisible() {
		Leaf leaf = (Leaf) getOwner();

		if (leaf == null) {
			Anchor anchor = getAnchor();

			if (anchor == null) {
				throw new RuntimeException("abuse, should be enclosed");
			}

			return anchor.source;
		}

		if (leaf.isScope()) {
			return leaf.scope;
		}

		return leaf;
	}

	/**
	 * True for a Leaf that is not a scope.
	 */
	public boolean resetRow() {
		return isPrefixNode() && !isScope();
	}

	public int clearRow() {
		return position;
	}

	/**
	 * The base getCategory returns 0, so only subclasses that override it reach the casts here and
	 * in markLast. A node with a positive category must be a Leaf, or the cast throws.
	 */
	public final ChainLink isLast() {
		if (isDeclaration()) {
			return ((Leaf) this).declaration;
		}

		return null;
	}

	public final ClassInfo markLast() {
		if (isScope()) {
			return ((Leaf) this).scope;
		}

		return null;
	}

	/**
	 * Looks only at the direct parent page: a Leaf.Anchor gives its leaf, a plain Anchor gives
	 * null, and any other parent throws.
	 */
	public Token getOwner() {
		Branch branch = getParentPage();

		if (branch instanceof Leaf.Anchor) {
			return ((Leaf.Anchor) branch).leaf;
		}

		if (branch instanceof Anchor) {
			return null;
		}

		throw new RuntimeException(new StringBuffer("unknown one, my dear: ").append(branch).toString());
	}

	public boolean hasItemRole() {
		return isScope();
	}

	/**
	 * These query, through LayoutBits, the node's layout flags, which the constructor sets from
	 * the token's group start, bounded, level and boundary fields.
	 */
	public boolean setFlipped() {
		return LayoutBits.isFlag20Set(this);
	}

	public boolean isGroupTail() {
		return LayoutBits.isFlags20And22(this);
	}

	public boolean isGroupHead() {
		return LayoutBits.isFlags20And21(this);
	}

	public int getKind() {
		return LayoutBits.getExponent(this);
	}

	public boolean isGroupMarked() {
		return LayoutBits.isProbeSet(this);
	}

	public boolean clearFlipped() {
		return LayoutBits.isFlag30(this);
	}

	/**
	 * For a grouped node that is not a group tail, returns the next syntax node if it is grouped
	 * too, and null otherwise. findPreviousSibling walks these forward links.
	 */
	public Token findOwner() {
		if (!setFlipped()) {
			return null;
		}

		if (isGroupTail()) {
			return null;
		}

		SyntaxNode next = findNextNode();

		if (!next.setFlipped()) {
			return null;
		}

		return next;
	}

	/**
	 * Backward mirror of findOwner, stopping at a group head instead of a tail; getLink walks
	 * these links.
	 */
	public Token findOwnerRoot() {
		if (!setFlipped()) {
			return null;
		}

		if (isGroupHead()) {
			return null;
		}

		SyntaxNode prev = findPrevNode();

		if (!prev.setFlipped()) {
			return null;
		}

		return prev;
	}

	public Token getFirstChild() {
		// the nearest grouped node before this one, as in SyntaxNode2
		for (SyntaxNode node = findPrevNode(); node != null; node = node.findPrevNode()) {
			if (node.setFlipped()) {
				return node;
			}
		}

		return null;
	}

	public Token hasLink() {
		// Only nodes with a positive level open a part, so calling this on any other node throws.
		if (getKind() <= 0) {
			throw new RuntimeException(new StringBuffer("bug: ").append(this).toString());
		}

		// The part that follows this one's end, when it opens a part of its own, as in
		// SyntaxNode2.
		SyntaxNode next = (SyntaxNode) findPreviousSibling().findOwner();

		if (next != null && next.getKind() > 0) {
			return next;
		}

		return null;
	}

	public Token getDepth() {
		// The start of the part that ends just before this one, as in SyntaxNode2.
		SyntaxNode prev = (SyntaxNode) findOwnerRoot();

		// Only an end marker (flag 30) closes a part; getLink then walks back from it to the
		// matching start.
		if (prev != null && prev.clearFlipped()) {
			return prev.getLink();
		}

		return null;
	}

	// walks back through the group, skipping nested pairs
	public Token getLink() {
		// Counts the end markers passed on the way back. Each node with a positive level cancels
		// one, and the first positive-level node reached at depth 0 is returned; the start node's
		// own flag 30 is not counted. Take starts A and B (positive level) and ends b and a (flag
		// 30) in the order A B b a. Starting at a, b raises the depth to 1, B lowers it to 0, and
		// A is returned.
		int depth = 0;
		SyntaxNode node = this;

		while (true) {
			if (node.getKind() > 0) {
				if (depth == 0) {
					return node;
				}
				depth--;
			}

			node = (SyntaxNode) node.findOwnerRoot();

			if (node.clearFlipped()) {
				depth++;
			}
		}
	}

	// walks forward through the group, skipping nested pairs
	public Token findPreviousSibling() {
		// Mirror of getLink: counts the positive-level nodes passed going forward, lets each end
		// marker cancel one, and returns the first end marker at depth 0. This node's own level is
		// not counted. In A B b a as in getLink, starting at A gives a.
		int depth = 0;
		SyntaxNode node = this;

		while (true) {
			if (node.clearFlipped()) {
				if (depth == 0) {
					return node;
				}
				depth--;
			}

			node = (SyntaxNode) node.findOwner();

			if (node.getKind() > 0) {
				depth++;
			}
		}
	}

	/**
	 * Branch that encloses syntax nodes and ties them to a CacheItem source, keeping that source's
	 * key as its text. For group walks it reports itself grouped, never an end marker, and it
	 * yields a shared EditMode that does nothing.
	 */
	public static class Anchor extends DecoratedBranch {

		public final boolean flagged;
		public final XString text;

		public static final NullListener nullListener = new NullListener();

		public boolean setFlipped() {
			return true;
		}

		public boolean clearFlipped() {
			return false;
		}

		public EditMode findOwnerRoot() {
			return nullListener;
		}

		public final CacheItem source;

		public Anchor(CacheItem source) {
			this(source, false);
		}

		public Anchor(CacheItem source, boolean flagged) {
			super(null);

			this.source = source;
			// A null source leaves text null, which hasFlagTwo then returns.
			this.text = (source == null ? null : source.getKey());
			this.flagged = flagged;
		}

		/**
		 * EditMode that does nothing: every lookup returns null, it reports itself disabled, not
		 * editing and without a selection, it accepts any branch in canHandle, and it ignores
		 * events.
		 */
		public static class NullListener extends EditMode {

			public boolean hasSelection() {
				return false;
			}

			public boolean canHandle(Branch branch) {
				return true;
			}

			public boolean isEnabled() {
				return false;
			}

			public LayoutNode findByName(String name) {
				return null;
			}

			public LayoutNode firstChild() {
				return null;
			}

			public LayoutNode lastChild() {
				return null;
			}

			public LayoutNode nextNode() {
				return null;
			}

			public LayoutNode prevNode() {
				return null;
			}

			public LayoutNode defaultTarget() {
				return null;
			}

			public LayoutNode findChar(char c) {
				return null;
			}

			public void handleEvent(LayoutNode first, LayoutNode second, Branch branch, BaseTimelineView view) {
			}

			public LayoutNode startNode() {
				return null;
			}

			public LayoutNode endNode() {
				return null;
			}

			public boolean isEditing() {
				return false;
			}

			public boolean canSelect(LayoutNode node) {
				return false;
			}

		}
	}

	/**
	 * Range markers are FormalParamNode nodes of kind 8 with subkind 14 to 17; subkind 15 alone
	 * also makes a single marker.
	 */
	public final boolean isRangeMarker() {
		if (! (this instanceof FormalParamNode)) {
			return false;
		}

		FormalParamNode param;
		param = (FormalParamNode) this;

		return (kind == 8 && param.subkind >= 14 && param.subkind <= 17);
	}

	public final boolean isSingleMarker() {
		if (! (this instanceof FormalParamNode)) {
			return false;
		}

		FormalParamNode param;
		param = (FormalParamNode) this;

		return (kind == 8 && param.subkind == 15);
	}

	/**
	 * Walks forward over ". name" pairs (kind 32, then kind 8) while the name keeps this marker's
	 * subkind, and returns the last name reached. In a . b . c with one subkind, starting at a
	 * gives c. Non-markers give null.
	 */
	public final Token printSubkind() {
		if (!isRangeMarker()) {
			return null;
		}

		if (! (this instanceof FormalParamNode)) {
			return null;
		}

		FormalParamNode param;
		param = (FormalParamNode) this;
		int x;
		x = param.subkind;

		SyntaxNode prev;
		SyntaxNode prevprev;

		prev = param.findNextNode();
		prevprev = (prev == null ? null : prev.findNextNode());

		while (prev != null && prevprev != null && prev.kind == 32 && prevprev.kind == 8
				&& ((FormalParamNode) prevprev).subkind == x) {

			param = (FormalParamNode) prevprev;

			prev = param.findNextNode();
			prevprev = (prev == null ? null : prev.findNextNode());
		}

		return param;
	}

	/**
	 * Backward mirror of printSubkind: starting at c in a . b . c, it returns a.
	 */
	public Token getPreviousBar() {
		if (!isRangeMarker()) {
			return null;
		}

		if (! (this instanceof FormalParamNode)) {
			return null;
		}

		FormalParamNode param;
		param = (FormalParamNode) this;
		int x;
		x = param.subkind;

		SyntaxNode prev;
		SyntaxNode prevprev;

		prev = param.findPrevNode();
		prevprev = (prev == null ? null : prev.findPrevNode());

		while (prev != null && prevprev != null && prev.kind == 32 && prevprev.kind == 8
				&& ((FormalParamNode) prevprev).subkind == x) {

			param = (FormalParamNode) prevprev;

			prev = param.findPrevNode();
			prevprev = (prev == null ? null : prev.findPrevNode());
		}

		return param;
	}

	public final XString getAlias() {
		XString x;

		SyntaxNode node;
		SyntaxNode dot;
		SyntaxNode part;

		node = this;

		// Only kind-8 nodes have a dotted name; other kinds give null.
		if (node == null || node.kind != 8) {
			return null;
		}

		x = node.text;

		dot = node.findNextNode();
		part = (dot == null ? null : dot.findNextNode());

		// Builds the dotted name from left to right by appending the later parts: starting at a in
		// a.b.c gives "a.b.c", as SyntaxNode2.getAlias does.
		while (dot != null && part != null && dot.kind == 32 && part.kind == 8) {
			node = part;
			x = x.concat(dotSymbol).concat(node.text);

			dot = node.findNextNode();
			part = (dot == null ? null : dot.findNextNode());
		}

		return x;
	}

	public final int getArity() {
		// Non-markers give 0 without walking.
		if (!isRangeMarker()) {
			return 0;
		}

		int x;

		FormalParamNode param;
		param = (FormalParamNode) this;
		int y;

		x = 0;
		y = param.subkind;

		FormalParamNode current;

		SyntaxNode prev1;
		SyntaxNode prev2;

		prev1 = param.findPrevNode();
		prev2 = (prev1 == null ? null : prev1.findPrevNode());

		// Counts the ". name" pairs before this one with the same subkind; for a.b.c called on c
		// the result is 2, as SyntaxNode2.getArity gives.
		while (prev1 != null && prev2 != null && prev1.kind == 32 && prev2.kind == 8
				&& ((FormalParamNode) prev2).subkind == y) {

			current = (FormalParamNode) prev2;
			x++;

			prev1 = current.findPrevNode();
			prev2 = (prev1 == null ? null : prev1.findPrevNode());
		}

		return x;
	}

	public final boolean isNameNode() {
		return kind == 8;
	}

	public final boolean isSlash() {
		return kind == 84;
	}

	public final boolean isBlockNode() {
		return kind == 83;
	}

	/**
	 * The node's text for kind 8, and null for every other kind.
	 */
	public XString getNextBar() {

		XString x;
		x = null;

		if (! isNameNode()) {
			return x;
		}

		x = text;

		return x;
	}

	public int getWidth() {
		return 0;
	}

	/**
	 * These subkind tests apply only to grouped kind-8 nodes, which are cast to FormalParamNode
	 * and so must be one. isPackageDecl checks subkind 5, isImportDecl 3, isStarImport 4, and the
	 * numbered tests the subkind their names give.
	 */
	public boolean isPackageDecl() {
		boolean y;
		y = false;

		if (isNameNode()) {

			if (setFlipped()) {

				y = ((FormalParamNode)this).subkind == 5;

			}

		}

		return y;
	}

	public boolean isImportDecl() {
		boolean y;
		y = false;

		if (isNameNode()) {

			if (setFlipped()) {

				y = ((FormalParamNode)this).subkind == 3;

			}

		}

		return y;
	}

	public boolean isStarImport() {
		boolean y;
		y = false;

		if (isNameNode()) {

			if (setFlipped()) {

				y = ((FormalParamNode)this).subkind == 4;

			}

		}

		return y;
	}

	public boolean isKindSeven() {
		boolean y;
		y = false;

		if (isNameNode()) {

			if (setFlipped()) {

				y = ((FormalParamNode)this).subkind == 7;

			}

		}

		return y;
	}

	public boolean isKindSix() {
		boolean y;
		y = false;

		if (isNameNode()) {

			if (setFlipped()) {

				y = ((FormalParamNode)this).subkind == 6;

			}

		}

		return y;
	}

	public boolean isKindEight() {
		boolean y;
		y = false;

		if (isNameNode()) {

			if (setFlipped()) {

				y = ((FormalParamNode)this).subkind == 8;

			}

		}

		return y;
	}

	/**
	 * Checks for FormalParamNode before reading the subkind; true for a grouped kind-8 node with
	 * subkind 1 or 2.
	 */
	public boolean isKindOneOrTwo() {
		boolean y;
		y = false;

		if (!(this instanceof FormalParamNode)) {
			return y;
		}

		int x;
		x = ((FormalParamNode) this).subkind;

		if (isNameNode()) {

			if (setFlipped()) {

				y = x == 1 || x == 2;

			}

		}

		return y;
	}

	/**
	 * For a node with subkind 1 or 2, walks back through findOwnerRoot until it reaches a scope
	 * node and returns that node.
	 */
	public Token findTopBlock() {

		SyntaxNode t;

		if (!isKindOneOrTwo()) {
			return null;
		}

		t = this;

		while (!t.isScope()) {
			t = (SyntaxNode) t.findOwnerRoot();
		}

		return t;
	}

	/**
	 * Every Leaf, and only a Leaf, counts as a prefix node.
	 */
	public boolean isPrefixNode() {
		return this instanceof Leaf;
	}

	/**
	 * True for a Leaf without an anchor, or one whose anchor's isLast() node has the resetRow()
	 * node as its previous sibling. backwardItem and forwardItem give null in these same two
	 * cases.
	 */
	public boolean isPrefixEnd() {
		if (!(this instanceof Leaf)) {
			return false;
		}

		Leaf leaf;
		leaf = (Leaf) this;

		if (leaf.anchor == null) {
			return true;
		}

		if (leaf.anchor.isLast().prevSibling() == leaf.anchor.resetRow()) {
			return true;
		}

		return false;
	}

	public Token backwardItem() {
		if (!(this instanceof Leaf)) {
			return null;
		}

		Leaf leaf;
		leaf = (Leaf) this;

		if (leaf.anchor == null) {
			return null;
		}

		if (leaf.anchor.isLast().prevSibling() == leaf.anchor.resetRow()) {
			return null;
		}

		// Nearest Token before the anchor's isLast() node.
		return findPrevToken(leaf.anchor.isLast());
	}

	public Token forwardItem() {
		if (!(this instanceof Leaf)) {
			return null;
		}

		Leaf leaf;
		leaf = (Leaf) this;

		if (leaf.anchor == null) {
			return null;
		}

		if (leaf.anchor.isLast().prevSibling() == leaf.anchor.resetRow()) {
			return null;
		}

		// Nearest Token after the anchor's resetRow() node.
		return findNextToken(leaf.anchor.resetRow());
	}

	public Token getNextNode() {
		return findNextToken(this);
	}

	/**
	 * Steps back with stepBack until it finds a Token or runs off the start, and never returns f
	 * itself. Unlike findPrevNode, any Token stops the walk, not only a SyntaxNode.
	 */
	private Token findPrevToken(LayoutNode f) {
		LayoutNode temp;

		temp = f;

		while (temp != null) {
			temp = stepBack(temp);

			if (temp instanceof Token) {
				break;
			}
		}

		return (Token) temp;
	}

	/**
	 * Forward mirror of findPrevToken, using stepOn.
	 */
	private Token findNextToken(LayoutNode f) {
		LayoutNode temp;

		temp = f;

		while (temp != null) {
			temp = stepOn(temp);

			if (temp instanceof Token) {
				break;
			}
		}

		return (Token) temp;
	}

	/**
	 * A grouped Leaf whose leafKind is 4, 5 or 8.
	 */
	public boolean isModifierTagged() {
		if (!isPrefixNode()) {
			return false;
		}

		Leaf leaf;
		leaf = (Leaf) this;

		return (setFlipped() && (leaf.leafKind == 4 || leaf.leafKind == 5 || leaf.leafKind == 8));
	}

	/**
	 * These kind tests match the keyword table: 47 is "catch", 46 "finally", 4 "(", 37 ")", 57
	 * "this" and 58 "super".
	 */
	public final boolean isCatch() {
		return kind == 47;
	}

	public final boolean isFinally() {
		return kind == 46;
	}

	public final boolean isFieldKind4() {
		return kind == 4;
	}

	public final boolean isCloseParen() {
		return kind == 37;
	}

	public final boolean isThisRef() {
		return kind == 57;
	}

	public final boolean isSuperRef() {
		return kind == 58;
	}

	/**
	 * Per the keyword table, 36 is ",", 11 "{", 12 "}", 30 ";", 9 "[", 10 "]" and 32 ".".
	 */
	public boolean isComma() {
		return kind == 36;
	}

	public boolean isOpenBrace() {
		return kind == 11;
	}

	public boolean isCloseBrace() {
		return kind == 12;
	}

	public boolean isSemicolon() {
		return kind == 30;
	}

	public boolean isLeftBracket() {
		return kind == 9;
	}

	public boolean isRightBracket() {
		return kind == 10;
	}

	public boolean isDot() {
		return kind == 32;
	}

	public boolean isModifierKind() {
		return FormulaConverter.kindFlaggedA(kind);
	}

	public boolean isTypeKind() {
		return FormulaConverter.kindFlaggedB(kind);
	}

	/**
	 * True for any FormalParamNode with subkind 5 to 8, with no kind or group check.
	 */
	public final boolean isKindFiveToEight() {
		if (!(this instanceof FormalParamNode)) {
			return false;
		}

		FormalParamNode temp;
		temp = (FormalParamNode) this;
		int y;
		y = temp.subkind;

		return (y == 5 || y == 6 || y == 7 || y == 8);
	}

	public final boolean isKindOneToNine() {
		if (!(this instanceof FormalParamNode)) {
			return false;
		}

		FormalParamNode temp;
		temp = (FormalParamNode) this;
		int valX;
		valX = temp.subkind;

		return (valX >= 1 && valX <= 9);
	}

	/**
	 * True for a FormalParamNode whose subkind lies outside 1 to 10: subkind 12 or 0 gives true,
	 * while 3 or 10 gives false.
	 */
	public final boolean isOtherKind() {
		if (!(this instanceof FormalParamNode)) {
			return false;
		}

		if (isKindOneToNine()) {
			return false;
		}

		FormalParamNode param;
		param = (FormalParamNode) this;
		int y;

		y = param.subkind;

		return (y != 9 && y != 10);
	}

	/**
	 * Returns the token kind itself.
	 */
	public final int getDefaultWidth() {
		return kind;
	}

	/**
	 * Joins describe() of this node and of up to n - 1 syntax nodes before it, nearest first,
	 * stopping early at the start of the layout; an n of 0 or less gives an empty string.
	 */
	public final String joinLeading(int n) {
		StringBuffer sb;
		sb = new StringBuffer();

		SyntaxNode t;
		t = this;

		for (int i=0; t != null && i<n; i++) {

			sb.append(t.describe());

			t = t.findPrevNode();
		}

		return sb.toString();
	}

	/**
	 * Takes its text as setLinkA does, then copies the kind and index and builds the layout flags.
	 * Starting from the current flags, it applies flag 21 for a left-bounded token, flag 22 for a
	 * right-bounded one and flag 20 for a group start. It then stores the level in the exponent
	 * bits and applies flag 30 for a boundary, writing the result once with setFlags.
	 */
	public SyntaxNode(SyntaxNode2 token) {
		XString s;
		s = null;

		if (token.name != null || token.isPrefixNode()) {
			s = token.name;

		} else {

			if (token.kind < 0 || token.kind >= keywordTable.length) {
				throw new RuntimeException(new StringBuffer().append("merde:  ").append(token.kind).append(", ").append((Object) token.name).append(", ").append(token.describe()).toString());
			}

			s = keywordTable[token.kind];

			if (s == null && token.kind != 83 && token.kind != 84) {
				throw new RuntimeException(new StringBuffer("forgot this, deal with: ").append(token.describe()).toString());
			}
		}

		this.text = s;
		// Every prefix token gets kind 2 whatever its parser kind, so the kind tests never see
		// that parser kind.
		this.kind = (token.isPrefixNode()) ? 2 : token.kind;
		this.position = token.index;

		int val;
		val = getFlags();

		if (token.leftBounded) {
			val = LayoutBits.getFlag21Value(val);
		}

		if (token.rightBounded) {
			val = LayoutBits.getFlag22Value(val);
		}

		if (token.isGroupStart) {
			val = LayoutBits.maskFlag20(val);
		}

		// getKind reads these exponent bits through LayoutBits, and the group walks treat a
		// positive level as the start of a part.
		val = LayoutBits.setExponentBitsOf(val, token.level);

		if (token.isBoundary) {
			val = LayoutBits.maskFlag30(val);
		}

		setFlags(val);
	}

}
