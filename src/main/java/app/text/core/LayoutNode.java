/*
 * A node in a doubly linked layout list, with flag bits, page lookup, navigation, width measuring
 * and view callbacks. Navigation enters a Branch through the node its resetRow() or isLast()
 * returns and leaves it at a TailLink or HeadLink sentinel, whose getPage gives the branch to
 * continue from; the visible walk also skips empty nodes. Lines run between ChainNode nodes, and
 * widths come from the font's textWidth for text nodes or from the overridable measure hook for
 * textless ones such as CharNode. The void hooks at the end forward events to BaseTimelineView.
 */
package app.text.core;

import app.list.BitFlags;
import app.list.DualLinked;
import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.scroll.timeline.StyleSet;
import app.text.rule.ChainNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.awt.Rect;
import naja.table.CharString;

public class LayoutNode extends BitFlags {
    /**
     * Bit values in the BitFlags word. A node with FLAG_ONE set (isLeaf) is cast to Branch by
     * nextVisible and prevVisible, so only Branch instances may carry it; FLAG_EIGHT is the mark
     * set by selectRange and selectAndRun.
     */
    static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_FOUR = 4;
    private static final int FLAG_EIGHT = 8;

    public final void setFlagTwo(boolean value) {
        setFlag(FLAG_TWO, value);
    }

    public final boolean isFlagTwo() {
        return hasFlags(2);
    }

    public void setFlagFour(boolean value) {
        setFlag(4, value);
    }

    public boolean isFlagFour() {
        return hasFlags(4);
    }

    public final void setFlagEight(boolean value) {
        setFlag(8, value);
    }

    public final boolean isFlagEight() {
        return hasFlags(8);
    }

    public void onDepthChanged(int depth) {
    }

    public boolean isSentinel() {
        return false;
    }

    public final boolean isLeaf() {
        return hasFlags(FLAG_ONE);
    }

    /**
     * Only a DecoratedBranch has a style; any other node gives null.
     */
    public final BaseTimelineView getBox() {
        if (this instanceof DecoratedBranch) {
            return ((DecoratedBranch) this).style;
        }
        return null;
    }

    public Branch getParentPage() {
        LayoutNode node;
        // Walks backwards through prevNode to the closest Marker; that marker's getPage
        // gives the page.
        for (node = this; node != null && !(node instanceof Marker); node = node.prevNode()) {
        }
        // Reached when no Marker exists at or before this node; a Marker itself answers with its
        // own getPage, since the walk starts at this.
        if (node == null) {
            return null;
        }
        return node.getPage();
    }

    /**
     * getParentPage calls this only on a Marker, so Marker must override it; on any other node it
     * throws.
     */
    protected Branch getPage() {
        throw new RuntimeException("can't call on: " + this);
    }

    /**
     * With recursive false only the directly enclosing page counts; with true the check climbs
     * page by page, so a node inside page P, itself inside Q, is in Q.
     */
    public final boolean isInPage(Branch entity, boolean recursive) {
        Branch page = getParentPage();
        if (page == null) {
            return false;
        }
        if (page == entity) {
            return true;
        }
        return recursive && page.isInPage(entity, recursive);
    }

    public final BaseTimelineView getBoxContainer() {
        Branch page = getParentPage();
        // Climbs while the page has FLAG_ONE and is not a DecoratedBranch with a non-null box; the
        // first page failing that test decides the result, and only a DecoratedBranch returns its
        // style.
        while (page != null && page.isLeaf() && (!(page instanceof DecoratedBranch) || ((DecoratedBranch) page).getBox() == null)) {
            page = page.getParentPage();
        }
        if (page == null || !(page instanceof DecoratedBranch)) {
            return null;
        }
        return ((DecoratedBranch) page).style;
    }

    public final boolean isInside() {
        BaseTimelineView view = getBoxContainer();
        if (view == null) {
            return false;
        }
        // findVisible must report this very node, otherwise the node counts as not on screen.
        Position pos = view.findVisible(this);
        if (pos == null || pos.node != this) {
            return false;
        }
        int offsetX = pos.offsetX;
        int offsetY = pos.offsetY;
        int viewX = view.getScrollX();
        int viewY = view.getScrollY();
        int viewW = view.getWidth();
        int viewH = view.getHeight();
        int gap = view.getCellWidth();
        int margin = view.getLeadingGap();
        view.getCellHeight();
        // The node's rectangle is its measured width wide and getCellWidth() plus getLeadingGap()
        // high, shifted down by the vertical scroll; it is inside only if the viewport clips
        // nothing off it. Viewport x 0 to 100 and node x 90, width 20 give an intersection 10
        // wide, unequal, so false.
        Rect rect = new Rect(offsetX, offsetY + viewY, measure(view, view.getMetrics(), 0, viewY, viewW), gap + margin);
        Rect intersect = new Rect(viewX, viewY, viewW, viewH).intersection(rect);
        return intersect.equals(rect);
    }

    public final void selectBox() {
        BaseTimelineView view = getBoxContainer();
        if (view != null && view.getSkin() != null) {
            view.revalidate();
        }
    }

    /**
     * Marks with FLAG_EIGHT every visible node of this node's line, ends included; the loop has no
     * null check, so lastInLine must be reachable from firstInLine through nextVisible.
     */
    public final void selectRange() {
        LayoutNode first = firstInLine();
        LayoutNode last = lastInLine();
        LayoutNode current = first;
        while (true) {
            current.setFlagEight(true);
            if (current == last) {
                break;
            }
            current = current.nextVisible();
        }
    }

    public final void selectAndRun() {
        BaseTimelineView view = getBoxContainer();
        // The flag is only set when a view with a skin exists, so without one the node stays
        // unmarked.
        if (view != null && view.getSkin() != null) {
            setFlagEight(true);
            view.revalidate();
        }
    }

    public final void selectNext() {
        BaseTimelineView view = getBoxContainer();
        if (view != null && view.getSkin() != null) {
            view.paintSkin();
        }
    }

    /**
     * Nearest DecoratedBranch among the enclosing pages, or null when the climb runs out.
     */
    public final DecoratedBranch getEnclosingGroup() {
        Branch parent = getParentPage();
        Branch result = parent;
        while (result != null && !(result instanceof DecoratedBranch)) {
            result = result.getParentPage();
        }
        if (result instanceof DecoratedBranch) {
            return (DecoratedBranch) result;
        }
        return null;
    }

    public CharString getText() {
        return null;
    }

    public final int measure(Painter painter, int offsetX, int offsetY, int viewHeight, ColorSpec colorSpec, GlyphRow glyphRow, int index) {
        return 7;
    }

    /**
     * Draws nothing by default; CharNode overrides it to draw its character.
     */
    public void paint(Painter painter, int offsetX, int offsetY, int viewWidth, ColorSpec colorSpec, GlyphRow glyphRow, MeasuredFont currentFont, int pageHeight) {
    }

    public final void place(BaseTimelineView view, GlyphRow glyphRow, int x, int y) {
    }

    public final void placeWithFont(BaseTimelineView view, GlyphRow glyphRow, MeasuredFont font, int x, int y) {
    }

    /**
     * Fills spec for layout: font from the view's item view, falling back to glyphRow.current;
     * text nodes are sized with textWidth, textless ones through the measure hook, e.g. a CharNode
     * for 'W' gets the font's width of 'W'.
     */
    public final void layoutInto(BaseTimelineView view, StyleSet spec, GlyphRow glyphRow, int pageWidth, int pageHeight, int position) {
        spec.text = getText();
        spec.font = view.getItemView(this, glyphRow);
        if (spec.font == null) {
            spec.font = glyphRow.current;
        }
        if (spec.text == null) {
            spec.size = measure(view, glyphRow, spec.font, pageWidth, pageHeight, position);
        } else {
            spec.size = spec.font.textWidth(spec.text);
        }
    }

    /**
     * Sentinels are refused. The replacement is linked after this before this is unlinked, while
     * this still anchors the spot; a null replacement just removes this node and null is returned.
     */
    public final LayoutNode replaceWith(LayoutNode replacement) {
        if (this instanceof AbstractLink) {
            throw new RuntimeException("can't use on sentinels: " + this);
        }
        if (replacement != null) {
            ListOps.insertAfter(this, replacement);
        }
        ListOps.unlink(this);
        return replacement;
    }

    public final LayoutNode nextLeaf() {
        return nextSibling();
    }

    /**
     * Steps backward through childOrPrev and returns the earliest node reached before the list
     * start or a ChainNode; the recursion grows one frame per step.
     */
    public final LayoutNode nextSibling() {
        LayoutNode next = childOrPrev();
        if (next == null || (next instanceof ChainNode)) {
            return this;
        }
        return next.nextSibling();
    }

    public final LayoutNode lastLeaf() {
        return firstLeaf();
    }

    /**
     * A ChainNode returns itself; otherwise walks forward via childOrNext, entering branches, and
     * returns the first ChainNode met or the last node before the list runs out.
     */
    public final LayoutNode firstLeaf() {
        if (this instanceof ChainNode) {
            return this;
        }
        LayoutNode next = childOrNext();
        if (next == null) {
            return this;
        }
        return next.firstLeaf();
    }

    /**
     * At a TailLink the walk leaves the branch and continues after the Branch its getPage returns;
     * a Branch ahead is entered at the node its resetRow() returns.
     */
    public final LayoutNode childOrNext() {
        if (this instanceof TailLink) {
            return ((AbstractLink) this).getPage().childOrNext();
        }
        LayoutNode next = nextNode();
        if (next instanceof Branch) {
            next = ((Branch) next).resetRow();
        }
        return next;
    }

    /**
     * Mirror of childOrNext: a HeadLink continues before its Branch, and a Branch behind is
     * entered at the node its isLast() returns.
     */
    public final LayoutNode childOrPrev() {
        if (this instanceof HeadLink) {
            return ((AbstractLink) this).getPage().childOrPrev();
        }
        LayoutNode prev = prevNode();
        if (prev instanceof Branch) {
            prev = ((Branch) prev).isLast();
        }
        return prev;
    }

    public final LayoutNode childOrNextWithin(Branch limit) {
        if (limit == null) {
            return childOrNext();
        }
        // The limit's tail sentinel from clearRow() is a hard stop: being on it or stepping onto
        // it gives null, so the walk never leaves the limit branch forwards.
        if (this instanceof TailLink && this == limit.clearRow()) {
            return null;
        }
        LayoutNode next = childOrNext();
        if (next instanceof TailLink && next == limit.clearRow()) {
            return null;
        }
        return next;
    }

    public final LayoutNode childOrPrevWithin(Branch limit) {
        if (limit == null) {
            return childOrPrev();
        }
        // Mirror of childOrNextWithin, stopping at the limit's head sentinel from isVisible().
        if (this instanceof HeadLink && this == limit.isVisible()) {
            return null;
        }
        LayoutNode prev = childOrPrev();
        if (prev instanceof HeadLink && prev == limit.isVisible()) {
            return null;
        }
        return prev;
    }

    /**
     * Scans forward through nextNode to the next DualLinked node, or null when none follows.
     */
    public final LayoutNode prevSibling() {
        LayoutNode next = nextNode();
        while (next != null && !(next instanceof DualLinked)) {
            next = next.nextNode();
        }
        return next;
    }

    /**
     * Scans backward through prevNode to the previous DualLinked node, or null.
     */
    public final LayoutNode nextSiblingOf() {
        LayoutNode prev = prevNode();
        while (prev != null && !(prev instanceof DualLinked)) {
            prev = prev.prevNode();
        }
        return prev;
    }

    /**
     * A DualLinked node follows its own linkB; any other node gives the next DualLinked node
     * ahead.
     */
    public final LayoutNode firstSibling() {
        if (!(this instanceof DualLinked)) {
            return prevSibling();
        }
        return (LayoutNode) getLinkB();
    }

    public final LayoutNode lastSibling() {
        if (!(this instanceof DualLinked)) {
            return nextSiblingOf();
        }
        return (LayoutNode) getLinkA();
    }

    /**
     * Starts from this node if DualLinked, else from the next DualLinked one, and follows its
     * linkB; at a TailLink it continues from the owning branch. A Branch target is entered through
     * resetRow(), which must yield a DualLinked node or this throws.
     */
    public final LayoutNode nextBlock() {
        LayoutNode current = this;
        if (!(this instanceof DualLinked)) {
            current = prevSibling();
        }
        if (current instanceof TailLink) {
            return ((AbstractLink) current).getPage().nextBlock();
        }
        LayoutNode next = (LayoutNode) current.getLinkB();
        if (next instanceof Branch) {
            next = ((Branch) next).resetRow();
            if (!(next instanceof DualLinked)) {
                throw new RuntimeException("bug, assuming sentinels are skips");
            }
        }
        return next;
    }

    public final LayoutNode prevBlock() {
        LayoutNode current = this;
        if (!(this instanceof DualLinked)) {
            current = nextSiblingOf();
        }
        // This tests current, like nextBlock.
        if (current instanceof HeadLink) {
            return ((AbstractLink) current).getPage().prevBlock();
        }
        // Same as nextBlock in reverse, via linkA and the branch's isLast().
        LayoutNode prev = (LayoutNode) current.getLinkA();
        if (prev instanceof Branch) {
            prev = ((Branch) prev).isLast();
            if (!(prev instanceof DualLinked)) {
                throw new RuntimeException("bug, assuming sentinels are skips");
            }
        }
        return prev;
    }

    /**
     * Lines end at ChainNode nodes, which belong to the line they close: for A B C D E with C a
     * ChainNode, firstInLine from E gives D and lastInLine from A gives C.
     */
    public final LayoutNode firstInLine() {
        LayoutNode prev = prevVisible();
        if (prev == null || (prev instanceof ChainNode)) {
            return this;
        }
        return prev.firstInLine();
    }

    public final LayoutNode lastInLine() {
        if (this instanceof ChainNode) {
            return this;
        }
        LayoutNode next = nextVisible();
        if (next == null) {
            return this;
        }
        return next.lastInLine();
    }

    /**
     * The first visible node of the following line, or null at the end.
     */
    public final LayoutNode nextAfterLast() {
        return lastInLine().nextVisible();
    }

    /**
     * Font comes from the view's item view, falling back to glyphRow.current; text nodes use
     * textWidth, textless nodes the overridable measure hook.
     */
    public final int measure(BaseTimelineView view, GlyphRow glyphRow, int height, int width, int offset) {
        CharString text = getText();
        MeasuredFont current = view.getItemView(this, glyphRow);
        if (current == null) {
            current = glyphRow.current;
        }
        if (text == null) {
            return measure(view, glyphRow, current, height, width, offset);
        }
        return current.textWidth(text);
    }

    public int getDefaultWidth() {
        return -17;
    }

    /**
     * Unlike measure, there is no fallback to glyphRow.current, so the result is null when
     * getItemView gives none.
     */
    public final MeasuredFont fontFor(BaseTimelineView view, GlyphRow fallback) {
        getText();
        MeasuredFont result = view.getItemView(this, fallback);
        return result;
    }

    /**
     * Sums the widths of visible nodes from the line start up to, not including, this one, passing
     * the running total and scrollX on to each measure call; widths 5 and 7 before this give 12.
     * Sentinels are not skipped here, unlike measureAll, and if this is never reached the walk
     * runs on until nextVisible gives null.
     */
    public final int measureBefore(BaseTimelineView view, GlyphRow glyphRow, int offset) {
        LayoutNode current;
        LayoutNode first = firstInLine();
        int position = view.getScrollX();
        int total = 0;
        for (current = first; current != null; current = current.nextVisible()) {
            if (current == this) {
                return total;
            }
            total += current.measure(view, glyphRow, total, position, offset);
        }
        return total;
    }

    public final int measureBeforeGap(BaseTimelineView view, GlyphRow glyphRow, int offset) {
        // Subtracts the horizontal scroll to get a view-relative x: 12 with scrollX 4 gives 8.
        return measureBefore(view, glyphRow, offset) - view.getScrollX();
    }

    /**
     * Right edge of this node, its start plus its own width: with 12 before it and width 3, 15.
     */
    public final int measureEnd(BaseTimelineView view, GlyphRow glyphRow, int offset) {
        int total = measureBefore(view, glyphRow, offset);
        return total + measure(view, glyphRow, total, view.getScrollX(), offset);
    }

    public final int measureEndGap(BaseTimelineView view, GlyphRow glyphRow, int offset) {
        int total = measureBeforeGap(view, glyphRow, offset);
        return total + measure(view, glyphRow, total, view.getScrollX(), offset);
    }

    /**
     * Total width of this node's whole line, first to last inclusive, sentinel nodes excluded.
     */
    public final int measureAll(BaseTimelineView view, GlyphRow glyphRow) {
        LayoutNode first = firstInLine();
        LayoutNode last = lastInLine();
        int position = view.getScrollX();
        LayoutNode current = first;
        int total = 0;
        while (true) {
            if (!current.isSentinel()) {
                total += current.measure(view, glyphRow, total, position, 0);
            }
            if (current == last) {
                return total;
            }
            current = current.nextVisible();
        }
    }

    public final LayoutNode nextVisible() {
        // At a TailLink the walk continues after the branch only if that branch has FLAG_ONE;
        // otherwise null, so unflagged branches bound the visible walk. A flagged node ahead is
        // entered at its resetRow() node, and empty nodes are skipped by recursing past them.
        if (this instanceof TailLink) {
            Branch parent = ((AbstractLink) this).getPage();
            if (!parent.isLeaf()) {
                return null;
            }
            return parent.nextVisible();
        }
        LayoutNode result = nextNode();
        if (result != null && result.isLeaf()) {
            result = ((Branch) result).resetRow();
        }
        if (result == null || !result.isEmpty()) {
            return result;
        }
        return result.nextVisible();
    }

    public final LayoutNode prevVisible() {
        // Mirror of nextVisible using HeadLink, isLast() and prevNode.
        if (this instanceof HeadLink) {
            Branch branch = ((AbstractLink) this).getPage();
            if (!branch.isLeaf()) {
                return null;
            }
            return branch.prevVisible();
        }
        LayoutNode result = prevNode();
        if (result != null && result.isLeaf()) {
            result = ((Branch) result).isLast();
        }
        if (result == null || !result.isEmpty()) {
            return result;
        }
        return result.prevVisible();
    }

    /**
     * Empty nodes count 0, textless ones such as CharNode count 1, and text nodes their text
     * length.
     */
    public final int getLength() {
        if (isEmpty()) {
            return 0;
        }
        CharString text = getText();
        if (text == null) {
            return 1;
        }
        return text.length();
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * Replaces a text node with one CharNode per character, linked in order from head, puts head
     * before this, unlinks this and returns head; "ab" becomes CharNode 'a' then 'b'. Textless
     * nodes, branches and sentinels are returned unchanged.
     */
    public final LayoutNode expandToChars() {
        CharString text = getText();
        if (text == null) {
            return this;
        }
        if ((this instanceof Branch) || (this instanceof AbstractLink)) {
            return this;
        }
        int length = text.length();
        LayoutNode head = new CharNode(text.charAt(0));
        LayoutNode tail = head;
        int i = 1;
        while (i < length) {
            ListOps.insertAfter(tail, new CharNode(text.charAt(i)));
            tail = tail.nextNode();
            i++;
        }
        ListOps.insertBefore(this, head);
        ListOps.unlink(this);
        return head;
    }

    /**
     * Width hook for textless nodes; 0 by default, while CharNode returns its character's width.
     */
    public int measure(BaseTimelineView view, GlyphRow glyphRow, MeasuredFont currentFont, int height, int width, int offset) {
        return 0;
    }

    public final int fitChars(BaseTimelineView view, int width) {
        return fitCharsWith(view, width, view.getMetrics());
    }

    /**
     * Returns how many leading characters reach the first one that overflows width, counting that
     * one, or the full length if all fit; textless nodes give 1. With 4-pixel characters and width
     * 10, prefixes measure 4, 8 and 12, so the result is 3.
     */
    public final int fitCharsWith(BaseTimelineView view, int width, GlyphRow glyphRow) {
        CharString text = getText();
        if (text == null) {
            return 1;
        }
        MeasuredFont current = view.getItemView(this, glyphRow);
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (current.textWidthRange(text, 0, i + 1) > width) {
                return i + 1;
            }
        }
        return length;
    }

    /**
     * Here width is a character count: the result is the pixel width of the first width characters
     * minus 1, the last pixel they cover. Textless nodes use the hook's extent minus 1, floored at
     * 0.
     */
    public final int measure(BaseTimelineView view, int width, GlyphRow glyphRow, int height, int x, int y) {
        CharString text = getText();
        MeasuredFont current = view.getItemView(this, glyphRow);
        if (text == null) {
            int extent = measure(view, glyphRow, current, height, x, y);
            if (extent < 1) {
                return 0;
            }
            return extent - 1;
        }
        return current.textWidthRange(text, 0, width) - 1;
    }

    /**
     * Same rule with an explicit font: i characters of charString, or width minus 1 (floored at 0)
     * when there is no text.
     */
    public final int measure(int i, CharString charString, MeasuredFont font, int width) {
        if (charString == null) {
            if (width < 1) {
                return 0;
            }
            return width - 1;
        }
        return font.textWidthRange(charString, 0, i) - 1;
    }

    public final LayoutNode nextNode() {
        return (LayoutNode) getNext();
    }

    public final LayoutNode prevNode() {
        return (LayoutNode) getPrev();
    }

    /**
     * A TailLink stands for its branch, so it unwraps to getPage(); any other node is itself.
     */
    public final LayoutNode unwrap() {
        if (!(this instanceof TailLink)) {
            return this;
        }
        return ((TailLink) this).getPage();
    }

    /**
     * This and the hooks below pass their arguments unchanged to a BaseTimelineView callback with
     * this node as the item, under names that differ from the callbacks, e.g. leave calls
     * onItemShown and climb calls onItemPressed; subclasses may override them.
     */
    public void enter(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemMeasured(this, width, height, x, y);
    }

    protected final int baseWidth(BaseTimelineView view, int width, int height) {
        return 17;
    }

    public void exit(BaseTimelineView view, LayoutNode other, int width, int height) {
        view.onItemSwapped(this, other, width, height);
    }

    public final int baseHeight(BaseTimelineView view, int width, int height, int x, int y) {
        return 17;
    }

    public void updateItem(BaseTimelineView view, boolean height, boolean width, int x, int y, int widthVal, int heightVal) {
        view.onItemUpdated(this, height, width, x, y, widthVal, heightVal);
    }

    public void leave(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemShown(this, width, height, x, y);
    }

    public void hideItem(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemHidden(this, width, height, x, y);
    }

    public void moveForward(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemSelected(this, width, height, x, y);
    }

    public void lower(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemDeselected(this, width, height, x, y);
    }

    public void extendForward(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemFocused(this, width, height, x, y);
    }

    public void extendBack(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemBlurred(this, width, height, x, y);
    }

    public void climb(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemPressed(this, width, height, x, y);
    }

    public void moveBackward(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemReleased(this, width, height, x, y);
    }

    public void raise(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemLongPressed(this, width, height, x, y);
    }

    public void release(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemClicked(this, width, height, x, y);
    }

    public void advanceBackward(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemDoubleTapped(this, width, height, x, y);
    }

    public void endOf(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemDragStarted(this, width, height, x, y);
    }

    public void stay(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemDragged(this, width, height, x, y);
    }

    public void startOf(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemDragEnded(this, width, height, x, y);
    }

    public void descend(BaseTimelineView view, int width, int height, int x, int y) {
        view.onItemDropped(this, width, height, x, y);
    }

    public final int dropBase(BaseTimelineView view, int width, int height, int x, int y) {
        return 17;
    }

    public final void detach2() {
        Branch.collapseUntil(this, null);
    }
}
