/*
 * Token node that sits in a Resolution's flat node array, where index is its slot, so the next and
 * previous tokens are neighbouring slots. The sibling walks treat the parent8 of a kind 11 node as
 * its closing node and the parent8 of a kind 12 node as its opening node. A whole group is
 * therefore passed as one step, and reaching a group's closing node ends the walk. Mutable fields
 * such as level, isBoundary, isGroupStart, role, subkind, declaredItem, rawItem and owner drive
 * the matching walks, the owner lookups and the kind predicates; resetLinks clears them so the
 * node can be relinked. describe renders one node, and the text helpers join those renderings.
 */
package app.tree;

import app.parser.ParserConstants;
import app.text.core.LayoutNode;
import naja.table.XString;

public final class SyntaxNode2 extends Token {
    private static final XString DOT_NAME = XString.intern(".");

    /**
     * Slot of this node in tokens.nodes; every neighbour lookup adds or subtracts one from it, and
     * clearRow returns it as the token position.
     */
    public final int index;

    /**
     * Resolution whose nodes array holds this node: its count bounds the forward steps, and its
     * owner supplies the key and the fallback scope.
     */
    public final Resolution tokens;

    public int offset;

    public int length;

    public LayoutNode leftType = null, rightType = null;

    /**
     * The other end of this node's pair, read only after a kind 11 or 12 check.
     */
    public SyntaxNode2 parent8 = null;

    /**
     * Parser token kind, -17 until set; while it is negative and name is null, describe reports it
     * as out of range, and it indexes Item's token tables.
     */
    public int kind = -17;

    /**
     * When set, describe prints it in angle brackets instead of the token text.
     */
    public XString name = null;

    /**
     * A positive level marks a node that getLink matches and findPreviousSibling counts; getDepth
     * requires it to be positive.
     */
    public int level = 0;

    /**
     * Flags read by the group walks: isGroupStart marks the nodes that findOwner and findOwnerRoot
     * link, leftBounded and rightBounded stop that linking on one side, and isBoundary marks the
     * point that gets matched against a level node.
     */
    public boolean isBoundary = false;

    public boolean leftBounded = false;

    public boolean rightBounded = false;

    public boolean isGroupStart = false;

    public static final int PART_KIND_1 = 1;

    public static final int PART_KIND_2 = 2;

    public static final int PART_KIND_3 = 3;

    public static final int PART_KIND_4 = 4;

    public static final int PART_KIND_5 = 5;

    public static final int PART_KIND_6 = 6;

    public static final int PART_KIND_7 = 7;

    public static final int PART_KIND_8 = 8;

    public static final int PART_KIND_9 = 9;

    public static final int PART_KIND_10 = 10;

    public static final int CLASS_DECL_ID = 1;

    public static final int INTERFACE_DECL_ID = 2;

    public static final int METHOD_DECL_ID = 3;

    public static final int CONSTRUCTOR_DECL_ID = 4;

    public static final int FIELD_DECL_ID = 5;

    public static final int LOCAL_VARIABLE_DECL_ID = 6;

    public static final int FOR_INIT_DECL_ID = 7;

    public static final int FORMAL_PARAMETER_DECL_ID = 8;

    public static final int LABEL_DECL_ID = 9;

    public static final int LABEL_ID = 10;

    public static final int FIELD_ID = 11;

    public static final int METHOD_ID = 12;

    public static final int TYPE_ID = 13;

    public static final int QUALIFIED_PART_14 = 14;

    public static final int QUALIFIED_PART_15 = 15;

    public static final int QUALIFIED_PART_16 = 16;

    public static final int QUALIFIED_PART_17 = 17;

    /**
     * Roles 1 to 3 mean declaredItem applies (isItemRoleValue), other positive roles mean rawItem
     * applies, and 0 means neither does.
     */
    public int role = 0;

    /**
     * Compared against the *_ID constants above by the subkind predicates and printSubkindNames.
     */
    public int subkind = 0;

    ClassInfo declaredItem = null;

    ChainLink rawItem = null;

    SyntaxNode2 cachedFirst = null;

    SyntaxNode2 cachedLast = null;

    /**
     * Backward chain that findOwner2 follows until it reaches an opening node with parent8.
     */
    SyntaxNode2 chainPrev = null;

    /**
     * Enclosing node read by clearActive and isVisible; getOwner returns it typed as Token.
     */
    SyntaxNode2 owner = null;

    public final SyntaxNode2 advanceIn(final Resolution list) {
	return successorIn(list);
    }

    /**
     * Uses this node's own index in another list, so it assumes that list is in the same order as
     * tokens; past list.count it returns null.
     */
    public final SyntaxNode2 successorIn(final Resolution list) {
	final int next = this.index + 1;
	if (next >= list.count) {
	    return null;
	}
	return list.nodes[next];
    }

    public final SyntaxNode2 nextToken() {
	final int next = this.index + 1;
	if (next >= this.tokens.count) {
	    return null;
	}
	return this.tokens.nodes[next];
    }

    /**
     * From an opening node the walk resumes just after its closing node, which skips the group's
     * content; landing on a closing node means the enclosing group has ended, so the result is
     * null. With tokens a, open, b, close, c and the open and close linked, the sibling of open is
     * c and the sibling of b is null.
     */
    public final SyntaxNode2 nextSibling2() {
	final SyntaxNode2 result;
	if (isPrefixWithParent()) {
	    result = tokens.nodeAt(parent8.index + 1);
	} else {
	    result = tokens.nodeAt(index + 1);
	}
	if (result != null && result.isSuffixWithParent()) {
	    return null;
	}
	return result;
    }

    /**
     * Mirrors nextSibling2: a closing node starts from the token before its opening node, an
     * opening node found just before marks the group's start and gives null, and a closing node
     * found just before stands for its whole group, so its opening node is returned.
     */
    public final SyntaxNode2 previousSibling() {
	final SyntaxNode2 tmp;
	if (isSuffixWithParent()) {
	    tmp = parent8.previousToken();
	} else {
	    tmp = previousToken();
	}
	if (tmp == null) {
	    return null;
	}
	if (tmp.isPrefixWithParent()) {
	    return null;
	}
	if (tmp.isSuffixWithParent()) {
	    return tmp.parent8;
	} else {
	    return tmp;
	}
    }

    public final SyntaxNode2 nextIfKind(final int kind) {
	if (this.kind != kind) {
	    return null;
	}
	return nextSibling2();
    }

    /**
     * Tests the kind of the next sibling, giving false at the end of a group.
     */
    public final boolean getOffset(final int kind) {
	final SyntaxNode2 next = nextSibling2();
	if (next != null) {
	    return next.kind == kind;
	}
	return false;
    }

    /**
     * Both of the following siblings must exist; getAlias and the range-marker walks call this
     * with 32 then 8 to find another name part after a separator.
     */
    public final boolean nextKindsMatch(final int kind1, final int kind2) {
	final SyntaxNode2 tmp = nextSibling2();
	if (tmp != null) {
	    final SyntaxNode2 tmp2 = tmp.nextSibling2();
	    if (tmp2 != null) {
		return tmp.kind == kind1 && tmp2.kind == kind2;
	    }
	}
	return false;
    }

    /**
     * kind1 is tested on the nearer earlier sibling and kind2 on the one before it.
     */
    public final boolean previousKindsMatch(final int kind1, final int kind2) {
	final SyntaxNode2 tmp = previousSibling();
	if (tmp != null) {
	    final SyntaxNode2 tmp2 = tmp.previousSibling();
	    if (tmp2 != null) {
		return tmp.kind == kind1 && tmp2.kind == kind2;
	    }
	}
	return false;
    }

    public final SyntaxNode2 predecessorIn(final Resolution list) {
	return previousIn(list);
    }

    public final SyntaxNode2 previousIn(final Resolution list) {
	final int prev = this.index - 1;
	if (prev < 0) {
	    return null;
	}
	return list.nodes[prev];
    }

    public final SyntaxNode2 previousToken() {
	final int prev = this.index - 1;
	if (prev < 0) {
	    return null;
	}
	return this.tokens.nodes[prev];
    }

    public final boolean isOpenBrace() {
	return this.kind == 11;
    }

    public final boolean isCloseBrace() {
	return this.kind == 12;
    }

    public final boolean isSuffixWithParent() {
	return isCloseBrace() && this.parent8 != null;
    }

    public final boolean isPrefixWithParent() {
	return isOpenBrace() && this.parent8 != null;
    }

    public final boolean isPrefixNode() {
	return isPrefixWithParent();
    }

    /**
     * True for an opening node whose closing node follows directly, that is, an empty group.
     */
    public final boolean isPrefixEnd() {
	return isPrefixNode() && nextToken() == this.parent8;
    }

    /**
     * First token inside a non-empty group; an empty group, or a node that is not an opening node,
     * gives null.
     */
    public Token forwardItem() {
	if (!isPrefixNode()) {
	    return null;
	}
	if (isPrefixEnd()) {
	    return null;
	}
	return nextToken();
    }

    /**
     * Last token inside a non-empty group, found just before the closing node.
     */
    public Token backwardItem() {
	if (!isPrefixNode()) {
	    return null;
	}
	if (isPrefixEnd()) {
	    return null;
	}
	return this.parent8.previousToken();
    }

    public Token getNextNode() {
	return nextSibling2();
    }

    public final SyntaxNode2 suffixParent() {
	if (!isCloseBrace()) {
	    return null;
	}
	return this.parent8;
    }

    public final SyntaxNode2 prefixParent() {
	if (!isOpenBrace()) {
	    return null;
	}
	return this.parent8;
    }

    public final int getDefaultWidth() {
	return this.kind;
    }

    /**
     * A set name takes priority; otherwise kind 84 is read from the source characters at offset
     * and length when tokens holds them, and every other kind uses its fixed token image.
     */
    public final String describe() {
	if (this.name == null) {
	    if (this.kind < 0
		    || this.kind > ParserConstants.tokenImages.length) {
		return new StringBuffer()
			.append("tk_ is out of range: ").append(this.kind).toString();
	    }

	    if ((this.kind == 84) && (tokens != null)
		    && (tokens.chars != null)) {
		return new String(tokens.chars, offset, length);
	    } else {

		return ParserConstants.tokenImages[this.kind];
	    }
	}

	return new StringBuffer().append("<").append(this.name.toString())
		.append(">").toString();
    }

    /**
     * Joins the describe text of up to count siblings and stops early at the end of the group.
     */
    public final String getHalf(final int count) {
	final StringBuffer sblocal = new StringBuffer();
	SyntaxNode2 n2local = this;
	for (int i0 = 0; n2local != null && i0 < count; i0++, n2local = n2local
		.nextSibling2()) {
	    sblocal.append(n2local.describe());
	}
	return sblocal.toString();
    }

    public final void markEnd(final SyntaxNode2 last) {
    }

    /** set by the resolve benchmark's walk on a name it resolved, and on the declaration it found */
    public boolean resolved = false, declared = false;

    public final void markResolved() { resolved = true; }

    public final void markDeclared() { declared = true; }

    public final String textBetween(final SyntaxNode2 last) {
	return spanTextTo(last, 0);
    }

    /**
     * Width counts tokens from this node through last by index, so indices 4 and 6 give 3; a last
     * just before this node gives width 0 and empty text, one further back gives null, and a null
     * last gives the text "null".
     */
    public final String spanTextTo(final SyntaxNode2 last, final int rightWidth) {
	if (last == null) {
	    return "null";
	}
	final int width = last.clearRow() - clearRow() + 1;
	if (width >= 0) {
	    return textWithGap(width, rightWidth);
	}
	return null;
    }

    public final String textOfSpan(final int width) {
	return textWithGap(width, 0);
    }

    /**
     * Returns the text of the sibling nodes from this one up to and including
     * the given one.
     * 
     * @param last
     *            The last node to include
     * @return The concatenated text of the nodes
     */
    public final String textUpTo(final SyntaxNode2 last) {
	final StringBuffer sblocal = new StringBuffer();
	SyntaxNode2 n2local = this;
	for (; n2local != null; n2local = n2local.nextSibling2()) {
	    sblocal.append(n2local.describe());
	    if (n2local == last) {
		return sblocal.toString();
	    }
	}
	// Reached only when last is not among the following siblings, so the text then runs to the end
	// of the group.
	return sblocal.toString();
    }

    /**
     * Steps over raw tokens rather than siblings, so group contents are included: leftWidth
     * tokens, then, only if rightWidth is positive, a separator and up to rightWidth of the tokens
     * that follow. Over a b c d, widths 2 and 1 give "ab  -  c".
     */
    public final String textWithGap(final int leftWidth, final int rightWidth) {
	final StringBuffer sblocal = new StringBuffer();
	SyntaxNode2 n2local = this;
	int i0;
	for (i0 = 0; n2local != null && i0 < leftWidth; i0++, n2local = n2local
		.nextToken()) {
	    sblocal.append(n2local.describe());
	}
	if (rightWidth > 0) {
	    sblocal.append("  -  ");
	}
	for (i0 = rightWidth; n2local != null && i0 > 0; i0--, n2local = n2local
		.nextToken()) {
	    sblocal.append(n2local.describe());
	}
	return sblocal.toString();
    }

    /**
     * A closing node defers to its opening node; otherwise the chainPrev links are followed until
     * one is an opening node with parent8, and the result is null if the chain runs out first.
     */
    public final SyntaxNode2 findOwner2() {
	if (isSuffixWithParent()) {
	    return suffixParent().findOwner2();
	}
	if (this.chainPrev == null) {
	    return null;
	}
	if (this.chainPrev.isPrefixWithParent()) {
	    return this.chainPrev;
	}
	return this.chainPrev.findOwner2();
    }

    /**
     * Leaves kind, name, offset, length, parent8, chainPrev, leftType, rightType, resolved and
     * declared untouched, so the node keeps its token identity and pairing.
     */
    final void resetLinks() {
	level = 0;
	isBoundary = false;
	leftBounded = false;
	rightBounded = false;
	isGroupStart = false;
	subkind = 0;
	role = 0;
	this.declaredItem = null;
	this.rawItem = null;
	this.cachedFirst = null;
	this.cachedLast = null;
	this.owner = null;
    }

    public XString hasFlagTwo() {
	return this.tokens.owner.getKey();
    }

    public final CacheItem hasFlagFour() {
	return this.tokens.owner;
    }

    /**
     * Same key as hasFlagTwo, but it returns null instead of dereferencing an absent owner.
     */
    public XString detach() {
	final CacheItem cache = this.tokens.owner;
	return cache == null ? null : cache.getKey();
    }

    /**
     * Climbs the owner links to the first node with an item role (1 to 3) and returns that node's
     * declaredItem, or null once the chain ends.
     */
    public ClassInfo clearActive() {
	final SyntaxNode2 owner = (SyntaxNode2) getOwner();
	if (owner == null) {
	    return null;
	}
	if (owner.isItemRoleKind()) {
	    return owner.declaredItem;
	}
	return owner.clearActive();
    }

    /**
     * Then climbs enclosing ClassInfos to the first top-level one, whereas Item.getOwnerItem goes
     * only one step.
     */
    public ClassInfo isActive() {
	ClassInfo info = clearActive();
	while (info != null) {
	    if (info.isTopLevel()) {
		return info;
	    }
	    info = info.getEnclosingInfo();
	}
	return null;
    }

    /**
     * Returns one of three types: the Resolution's owner CacheItem when there is no owner node,
     * the owner's declaredItem when the owner has an item role, and otherwise the owner node
     * itself.
     */
    public Object isVisible() {
	final SyntaxNode2 owner = (SyntaxNode2) getOwner();
	if (owner == null) {
	    return this.tokens.owner;
	}
	if (owner.isItemRoleKind()) {
	    return owner.declaredItem;
	}
	return owner;
    }

    /**
     * True for an opening node whose role carries no declaredItem.
     */
    public boolean resetRow() {
	return isPrefixNode() && !isItemRoleKind();
    }

    public int clearRow() {
	return index;
    }

    /**
     * Returns the raw item of this token if its role carries one.
     * 
     * @return The raw item, or null
     */
    public final ChainLink isLast() {
	if (hasRawItem()) {
	    return rawItem;
	}
	return null;
    }

    public final ClassInfo markLast() {
	if (isItemRoleKind())
	    return declaredItem;
	else
	    return null;
    }

    /**
     * Only a kind 8 node yields a name; while the next two siblings are kind 32 then kind 8, "."
     * and that next part's name are appended, so parts a, b, c linked this way give a.b.c.
     */
    public final XString getAlias() {
	SyntaxNode2 n2local = this;
	if (n2local != null) {
	    if (n2local.kind == PART_KIND_8) {
		XString result = n2local.name;
		// join a dotted name: "." followed by the next name part
		while (n2local.nextKindsMatch(32, PART_KIND_8)) {
		    n2local = n2local.nextSibling2().nextSibling2();
		    result = result.concat(DOT_NAME).concat(n2local.name);
		}
		return result;
	    }
	}
	return null;
    }

    public Token getOwner() {
	return this.owner;
    }

    public boolean hasItemRole() {
	return isItemRoleKind();
    }

    public boolean setFlipped() {
	return this.isGroupStart;
    }

    public boolean clearFlipped() {
	return this.isBoundary;
    }

    public int getKind() {
	return this.level;
    }

    /**
     * For a group-start node not bounded on the right, returns the next sibling if it is also a
     * group start; findOwnerRoot below is the same test leftwards, checked against leftBounded.
     */
    public Token findOwner() {
	if (!this.isGroupStart) {
	    return null;
	}
	if (this.rightBounded) {
	    return null;
	}
	final SyntaxNode2 n2local = nextSibling2();
	if (!n2local.isGroupStart) {
	    return null;
	}
	return n2local;
    }

    public Token findOwnerRoot() {
	if (!this.isGroupStart) {
	    return null;
	}
	if (this.leftBounded) {
	    return null;
	}
	final SyntaxNode2 n2local = previousSibling();
	if (!n2local.isGroupStart) {
	    return null;
	}
	return n2local;
    }

    /**
     * Nearest earlier sibling that is a group start, scanning back as far as the start of the
     * group.
     */
    public Token getFirstChild() {
	SyntaxNode2 n2local = previousSibling();
	while (n2local != null) {
	    if (n2local.isGroupStart) {
		return n2local;
	    }
	    n2local = n2local.previousSibling();
	}
	return null;
    }

    /**
     * Requires a positive level; if the preceding group-start sibling is a boundary, getLink from
     * that boundary finds its matching level node.
     */
    public Token getDepth() {
	if (this.level <= 0) {
	    throw new RuntimeException(new StringBuffer().append("bug: ")
		    .append(this).toString());
	}
	final SyntaxNode2 n2 = (SyntaxNode2) findOwnerRoot();
	if (n2 != null && n2.isBoundary) {
	    return n2.getLink();
	}
	return null;
    }

    /**
     * Finds the matching boundary with findPreviousSibling, then the group start after it, which
     * is returned only if its level is positive.
     */
    public Token hasLink() {
	final SyntaxNode2 n4 = (SyntaxNode2) findPreviousSibling();
	final SyntaxNode2 n3 = (SyntaxNode2) n4.findOwner();
	if (n3 != null && n3.level > 0) {
	    return n3;
	}
	return null;
    }

    /**
     * Walks backwards to the matching token with a positive level, skipping
     * nested boundary/level pairs.
     */
    public Token getLink() {
	SyntaxNode2 n2 = this;
	// irroot counts the boundaries passed that still wait for their own level node; a positive
	// level first pays one off, and only a level met at zero is returned. With group starts L1,
	// L2, B2, B1 from left to right, starting at B1: B2 raises the count to 1, L2 lowers it to 0,
	// and L1 is returned.
	for (int irroot = 0;;) {
	    final int lvl = n2.level;
	    if (lvl > 0) {
		if (irroot == 0) {
		    return n2;
		}
		irroot--;
	    }
	    n2 = (SyntaxNode2) n2.findOwnerRoot();

	    if (n2.isBoundary) {
		irroot++;
	    }
	}
    }

    /**
     * Walks forwards to the matching boundary token, skipping nested
     * level/boundary pairs.
     */
    public Token findPreviousSibling() {
	SyntaxNode2 n2 = this;
	// irroot counts the level nodes passed after the start, which is itself not counted; with L1,
	// L2, B2, B1 starting at L1, L2 raises the count to 1, B2 lowers it to 0, and B1 is returned.
	int irroot = 0;
	for (;;) {
	    if (n2.isBoundary) {
		if (irroot == 0) {
		    return n2;
		}
		irroot--;
	    }
	    n2 = (SyntaxNode2) n2.findOwner();

	    if (n2.level > 0) {
		irroot++;
	    }
	}
    }

    /**
     * Tests kind, not subkind, against FORMAL_PARAMETER_DECL_ID, so it holds for kind 8 nodes;
     * FormalParamNode's constructor requires it.
     */
    public final boolean isNameNode() {
	return kind == FORMAL_PARAMETER_DECL_ID;
    }

    public XString getNextBar() {
	if (isNameNode()) {
	    return name;
	}
	return null;
    }

    public final int getWidth() {
	return subkind;
    }

    /**
     * This and the predicates that follow hold only for group-start nodes that pass isNameNode,
     * and each then matches one or two subkind values.
     */
    public boolean isImportDecl() {
	if (isNameNode() && isGroupStart) {
	    return subkind == 3;
	}
	return false;
    }

    public boolean isStarImport() {
	if (isNameNode() && isGroupStart) {
	    return subkind == 4;
	}
	return false;
    }

    public boolean isKindOneOrTwo() {
	if (isNameNode() && isGroupStart) {
	    return subkind == 1 || subkind == 2;
	}
	return false;
    }

    public boolean isKindSeven() {
	if (isNameNode() && isGroupStart) {
	    return subkind == 7;
	}
	return false;
    }

    public boolean isKindSix() {
	if (isNameNode() && isGroupStart) {
	    return subkind == 6;
	}
	return false;
    }

    public boolean isPackageDecl() {
	if (isNameNode() && isGroupStart) {
	    return subkind == 5;
	}
	return false;
    }

    public boolean isKindEight() {
	if (isNameNode() && isGroupStart) {
	    return subkind == 8;
	}
	return false;
    }

    public boolean isModifierTagged() {
	return isPrefixNode() && isGroupStart
		&& (role == 4 || role == 5 || role == 8);
    }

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

    public boolean isComma() {
	return kind == 36;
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

    public boolean isSemicolon() {
	return kind == 30;
    }

    public boolean isModifierKind() {
	return FormulaConverter.kindFlaggedA(kind);
    }

    public boolean isTypeKind() {
	return FormulaConverter.kindFlaggedB(kind);
    }

    public final boolean isKindFiveToEight() {
	return subkind == 5 || subkind == 6 || subkind == 7 || subkind == 8;
    }

    public final boolean isItemRoleKind() {
	return isItemRoleValue(role);
    }

    /**
     * Positive roles outside 1 to 3, so role 0 carries neither item; isLast relies on this.
     */
    final boolean hasRawItem() {
	return role > 0 && !isItemRoleValue(role);
    }

    public static boolean isItemRoleValue(final int role0) {
	return role0 == 1 || role0 == 2 || role0 == 3;
    }

    public final boolean isAnonClass() {
	return role == 2;
    }

    public final boolean isStaticInitializer() {
	return role == 6;
    }

    public final boolean isInstanceInitializer() {
	return role == 10;
    }

    public final boolean isKindOneToNine() {
	return subkind >= 1 && subkind <= 9;
    }

    public final boolean isClassOrInterfaceSubkind() {
	return subkind == 1 || subkind == 2;
    }

    public final boolean isFieldSubkind() {
	return subkind == 5;
    }

    public final boolean isNamedDeclSubkind() {
	return subkind == 1 || subkind == 2 || subkind == 3 || subkind == 4;
    }

    /**
     * A kind 8 node whose subkind is one of QUALIFIED_PART 14 to 17; the walks below link only
     * parts that share the same subkind.
     */
    public final boolean isRangeMarker() {
	return kind == 8 && subkind >= 14 && subkind <= 17;
    }

    public final boolean isSingleMarker() {
	return kind == 8 && subkind == 15;
    }

    /**
     * One step only: returns the part two siblings on, past the kind 32 node, if it shares this
     * subkind; printSubkind repeats the same step.
     */
    public final SyntaxNode2 qualifiedTail() {
	if (!isRangeMarker()) {
	    return null;
	}
	final int aKind = subkind;
	SyntaxNode2 n2lcoal = this;
	if (n2lcoal.nextKindsMatch(32, 8)) {
	    final SyntaxNode2 next = n2lcoal.nextSibling2().nextSibling2();
	    if (next.subkind == aKind) {
		return next;
	    }
	}
	return null;
    }

    /**
     * Last part of the same-subkind chain, or this node if no such part follows.
     */
    public final Token printSubkind() {
	if (!isRangeMarker()) {
	    return null;
	}
	final int aKind = subkind;
	SyntaxNode2 n2Front = this;
	while (n2Front.nextKindsMatch(32, 8)) {
	    final SyntaxNode2 next = n2Front.nextSibling2().nextSibling2();
	    if (next.subkind != aKind) {
		break;
	    }
	    n2Front = next;
	}
	return n2Front;
    }

    public final Token getPreviousBar() {
	if (!isRangeMarker()) {
	    return null;
	}
	final int aKind = subkind;
	SyntaxNode2 n2Back = this;
	while (n2Back.previousKindsMatch(32, 8)) {
	    final SyntaxNode2 prev = n2Back.previousSibling().previousSibling();
	    if (prev.subkind != aKind) {
		break;
	    }
	    n2Back = prev;
	}

	return n2Back;
    }

    /**
     * Counts the same-subkind parts before this one, so on c of a.b.c it returns 2, and
     * getPreviousBar returns a.
     */
    public final int getArity() {
	if (!isRangeMarker()) {
	    return 0;
	}
	int count = 0;
	final int aKind = subkind;
	SyntaxNode2 n2Back = this;
	while (n2Back.previousKindsMatch(32, 8)) {
	    final SyntaxNode2 prev = n2Back.previousSibling().previousSibling();
	    if (prev.subkind != aKind) {
		break;
	    }
	    n2Back = prev;
	    count++;
	}
	return count;
    }

    /**
     * Prints one label for each subkind from 1 to 17 and nothing for any other value.
     */
    public final void printSubkindNames() {
	switch (subkind) {
	case CLASS_DECL_ID:
	    System.out.println(" ClassDeclId ");
	    break;
	case INTERFACE_DECL_ID:
	    System.out.println(" InterfaceDeclId ");
	    break;
	case METHOD_DECL_ID:
	    System.out.println(" MethodDeclId ");
	    break;
	case CONSTRUCTOR_DECL_ID:
	    System.out.println(" ConstructorDeclId ");
	    break;
	case FIELD_DECL_ID:
	    System.out.println(" FieldDeclId ");
	    break;
	case LOCAL_VARIABLE_DECL_ID:
	    System.out.println(" LocalVariableDeclId ");
	    break;
	case FOR_INIT_DECL_ID:
	    System.out.println(" ForInitDeclId ");
	    break;
	case FORMAL_PARAMETER_DECL_ID:
	    System.out.println(" FormalParameterDeclId ");
	    break;
	case LABEL_DECL_ID:
	    System.out.println(" LabelDeclId ");
	    break;
	case LABEL_ID:
	    System.out.println(" LabelId ");
	    break;
	case FIELD_ID:
	    System.out.println(" FieldId ");
	    break;
	case METHOD_ID:
	    System.out.println(" MethodId ");
	    break;
	case TYPE_ID:
	    System.out.println(" TypeId ");
	    break;
	case QUALIFIED_PART_14:
	    System.out.println(" cPTponaid ");
	    break;
	case QUALIFIED_PART_15:
	    System.out.println(" Tponaid ");
	    break;
	case QUALIFIED_PART_16:
	    System.out.println(" Vponaid ");
	    break;
	case QUALIFIED_PART_17:
	    System.out.println(" Mponaid ");
	    break;
	default:
	    break;
	}
    }

    /**
     * Only index and tokens are fixed here; every other field starts at its declared default, and
     * reserved is always 0.
     */
    public SyntaxNode2(final int index, final Resolution tokens) {
	this.reserved = 0;
	this.index = index;
	this.tokens = tokens;
    }

    public final int reserved;
}
