/*
 * Measures and paints the tree-guide columns at the start of a text row. Each Pin keeps its
 * parentPin, from which the constructor counts its depth, and the tree is recovered by scanning
 * rows: getNextBar and getPreviousBar find the pin on the adjacent row, and the child and sibling
 * searches skip pins that have a link. The lastSibling flag, set by the constructor or refreshed
 * by accept, decides whether a stem stops at its elbow and whether an ancestor's column carries a
 * continuation line. setRow or setRowMode chooses one column to highlight and how its stem is
 * redrawn.
 */
package app.tree.draw;

import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

/**
 * A tree guide drawn in a text row. The chain of parent pins sets the depth, which is the
 * column index; the row index and mode select which column gets highlight colour.
 */
public class Pin extends LayoutNode {

    // Flag constants
    public static final byte FLAG_NONE = 0;
    /**
     * FLAG_TWO enables the wedge at a first child's stem and is on by default; FLAG_FOUR enables
     * the triangle marker beside the elbow.
     */
    public static final byte FLAG_TWO = 1 << 1;
    public static final byte FLAG_FOUR = 1 << 2;

    private byte flags = FLAG_TWO;

    private final boolean hasFlagTwo() {
        return (flags & FLAG_TWO) != 0;
    }

    private final boolean hasFlagFour() {
        return (flags & FLAG_FOUR) != 0;
    }

    // Setters for configuration
    public final void setFlags(byte newFlags) {
        this.flags = newFlags;
    }

    public boolean highlighted;
    private boolean active;
    /**
     * Only compared with zero: a positive thickness together with active lets the node box be
     * drawn.
     */
    private int thickness;

    protected Pin parentPin;
    /**
     * When true, measure reports zero width; paint does not read it.
     */
    public boolean hidden;

    private boolean lastSibling;
    /**
     * Non-null only for pins made with the single-argument constructor, where it equals parentPin;
     * such linked pins are skipped by the child and sibling searches.
     */
    private final Pin parent;
    private int depth;

    public static class Listener {
        public void visit(Pin tok) {

        }
    }

    /**
     * With no listener the walk only refreshes the lastSibling flag of every descendant.
     */
    public final void detach() {
        accept((Listener) null);
    }

    /**
     * Pre-order walk: this pin is visited, then each child subtree in row order.
     */
    public final void accept(Listener listener) {
        if (listener != null) {
            listener.visit(this);
        }

        Pin prev = null;
        Pin tok = findFirstChild();

        while (tok != null) {
            tok.accept(listener);
            prev = tok;
            tok = tok.findNextSibling();
            // Each child is marked last exactly when no further sibling follows it, so a child
            // that stops being last is cleared too.
            prev.lastSibling = (tok == null);
        }
    }

    // --- State Methods ---

    public final Pin setDepth(int thickness) {
        // Activates the pin and stores the argument as thickness; the pin counts as visible only
        // when it is positive.
        this.active = true;
        this.thickness = thickness;
        return this;
    }

    public final void clearActive() {
        this.active = false;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isVisible() {
        return this.active && this.thickness > 0;
    }

    /**
     * Like -1, this never equals a column index, since depth and the indexes compared with it are
     * never negative.
     */
    private static final int ROW_UNSET = -17;

    public final void setRow(int index, boolean fullWidth, ColorSpec color) {
        this.rowIndex = index;
        this.color = color;
        // FULL_WIDTH -> MODE_LEFT, otherwise MODE_NONE
        this.mode = fullWidth ? MODE_LEFT : MODE_NONE;
    }

    private static final int MODE_LEFT = 1;
    private static final int MODE_FULL = 2;
    private static final int MODE_NONE = 0;

    /**
     * hasRight without hasLeft falls to MODE_NONE, the same as neither.
     */
    public final void setRowMode(int index, boolean hasLeft, boolean hasRight,
            ColorSpec color) {
        if (hasLeft && hasRight) {
            this.mode = MODE_FULL;
        } else if (hasLeft && !hasRight) {
            this.mode = MODE_LEFT;
        } else {
            this.mode = MODE_NONE;
        }

        this.rowIndex = index;
        this.color = color;
    }

    public final void resetRow() {
        this.rowIndex = ROW_UNSET;
    }

    /**
     * Column to highlight, compared with depth for this pin's stem and with each ancestor's
     * column.
     */
    private int rowIndex = -1;

    private int mode;

    private ColorSpec color;

    public final void clearRow() {
        this.rowIndex = -1;
    }

    public final boolean isLast() {
        return lastSibling;
    }

    public final boolean isNotLast() {
        return !isLast();
    }

    public final void clearLast() {
        this.lastSibling = false;
    }

    public final void markLast() {
        this.lastSibling = true;
    }

    // --- Hierarchy & Drawing ---

    public static int computeSize(GlyphRow ctx, boolean isActive) {
        // With maxAscent 10 an active pin uses (10/2)*3+1 = 16 pixels per column and an inactive
        // one 10.
        if (isActive) {
            return (ctx.maxAscent / 2) * 3 + 1;
        } else {
            return ctx.maxAscent;
        }
    }

    /**
     * Centres the stem within a column: with size 16 the offset is 8/2+1 = 5.
     */
    protected int getOffset(int size) {
        return getHalf(size) / 2 + 1;
    }

    protected int getHalf(int size) {
        return size / 2;
    }

    public final int measure(BaseTimelineView view, GlyphRow ctx,
            MeasuredFont metrics, int spaceWidth, int x, int y) {
        int size = computeSize(ctx, active);

        if (hidden) {
            return 0;
        }

        // One column per ancestor plus one for itself: depth 2 at size 16 gives 48.
        return size * (depth + 1);
    }

    public final void paint(Painter painter, int left, int top, int baseline,
            ColorSpec defaultFg, GlyphRow ctx, MeasuredFont metrics, int y) {

        // Column x for depth d is left + size*d + offset; with left 0, size 16 and depth 2 this
        // pin's stem sits at 37, its parent's column at 21 and the root's at 5.
        int size = computeSize(ctx, active);
        int offset = getOffset(size);

        int lineHeight = ctx.maxAscent + ctx.maxDescent + ctx.spacing;
        int bodyTop = top - ctx.maxAscent; // ascent
        ColorSpec drawColor = defaultFg;

        if (color != null) {
            drawColor = color;
        }

        // drawColor is the highlight colour whenever one is set; the painter starts in defaultFg
        // only when rowIndex is -1 or no colour is given.
        if (rowIndex == -1 || color == null) {
            painter.setColor(defaultFg);
        } else {
            painter.setColor(color);
        }

        // Height of the horizontal elbow, a third of maxAscent above the baseline. With maxAscent 9
        // it sits 3 pixels above.
        int borderY = bodyTop + ctx.maxAscent - ctx.maxAscent / 3;
        int stemH = getHalf(size);

        // 1. Root
        if (parentPin == null) {
            // A root pin draws only its node box, in its own column, and returns.
            int mid = left + size * depth + offset;
            drawDot(drawColor, flipped ? drawColor : defaultFg, true, painter,
                    mid, bodyTop, borderY, stemH, ctx.maxAscent,
                    ctx.maxDescent, ctx.spacing);
            return;
        }

        // 2. Branch Logic (Ancestors)
        Pin leaf = parentPin;

        if (depth > 0) {
            // Ancestors are visited from the parent outward, branchX and d moving one column left
            // per step, so column d always belongs to the ancestor being tested.
            int branchX = left + (depth - 1) * size + offset;
            int d = depth - 1;

            while (leaf != null) {
                // An ancestor with later siblings needs a line through the whole row; it is drawn
                // in drawColor when its column is the highlighted one.
                if (leaf.isNotLast()) {
                    if (rowIndex != d || rowIndex == -1) {
                        painter.setColor(defaultFg);
                        painter.drawLine(branchX, bodyTop, branchX,
                                bodyTop + lineHeight);
                    }

                    if (rowIndex == d) {
                        painter.setColor(drawColor);
                        painter.drawLine(branchX, bodyTop, branchX,
                                bodyTop + lineHeight);
                    }
                }
                leaf = leaf.parentPin;
                branchX -= size;
                d--;
            }
        }

        // 3. Draw Current Node Stem
        int currentX = left + size * depth + offset;

        // A last sibling gets a half stem ending at the elbow; others get a stem through the full
        // row height.
        if (isLast()) {
            drawHalfBar(defaultFg, defaultFg, true, painter, currentX, bodyTop,
                    borderY, stemH, ctx.maxAscent, ctx.maxDescent, ctx.spacing);
        } else {
            drawFullBar(defaultFg, defaultFg, true, painter, currentX, bodyTop,
                    borderY, stemH, ctx.maxAscent, ctx.maxDescent, ctx.spacing);
        }

        // Draw caret highlighting if depth matches row index
        if (rowIndex == depth && rowIndex != -1) {
            // The highlight redraws this pin's stem over the default one, shaped by the mode;
            // MODE_NONE passes closed as false, so no elbow is added.
            if (mode == MODE_LEFT) {
                drawHalfBar(drawColor, flipped ? drawColor : defaultFg, true, painter,
                        currentX, bodyTop, borderY, stemH, ctx.maxAscent,
                        ctx.maxDescent, ctx.spacing);
            } else if (mode == MODE_FULL) {
                drawFullBar(drawColor, defaultFg, true, painter, currentX, bodyTop, borderY,
                        stemH, ctx.maxAscent, ctx.maxDescent, ctx.spacing);
            } else {
                drawFullBar(drawColor, defaultFg, false, painter, currentX, bodyTop, borderY,
                        stemH, ctx.maxAscent, ctx.maxDescent, ctx.spacing);
            }
        }

        // Small wedge at the top of the stem of a parent's first child
        if (hasFlagTwo() && parentPin != null && rowIndex == depth) {
            // Only when this pin opens its parent's chain.
            if (parentPin.findFirstChild() == this) {
                // An upward wedge 1, 3, 5 and 7 pixels wide on the four rows from the top of the
                // stem.
                painter.setColor(drawColor);
                painter.drawLine(currentX, bodyTop, currentX, bodyTop);
                painter.drawLine(currentX - 1, bodyTop + 1, currentX + 1, bodyTop + 1);
                painter.drawLine(currentX - 2, bodyTop + 2, currentX + 2, bodyTop + 2);
                painter.drawLine(currentX - 3, bodyTop + 3, currentX + 3, bodyTop + 3);
            }
        }

        // Triangle marker beside the stem
        if (hasFlagFour() && rowIndex == depth && rowIndex != -1) {
            // Only in MODE_LEFT, when flipped or when the pin is not last, and only for unlinked
            // pins.
            if ((mode == MODE_LEFT && flipped) || (mode == MODE_LEFT && !isLast())) {
                if (!hasLink()) {
                    painter.setColor(drawColor);
                    // The shift moves the triangle one pixel right; it points right, 7, 5, 3 and 1
                    // pixels tall, with its tip just past the elbow's end.
                    currentX++;
                    painter.drawLine(currentX + stemH - 4, borderY - 3, currentX + stemH - 4, borderY + 3);
                    painter.drawLine(currentX + stemH - 3, borderY - 2, currentX + stemH - 3, borderY + 2);
                    painter.drawLine(currentX + stemH - 2, borderY - 1, currentX + stemH - 2, borderY + 1);
                    painter.drawLine(currentX + stemH - 1, borderY, currentX + stemH - 1, borderY);
                    currentX--;
                }
            }
        }
    }

    public final void setFlipped() {
        this.flipped = true;
    }

    public final void clearFlipped() {
        this.flipped = false;
    }

    /**
     * Makes the highlighted node box use the highlight colour instead of defaultFg, and allows the
     * triangle on a last sibling.
     */
    private boolean flipped;

    // Style methods
    protected void drawDot(ColorSpec fg, ColorSpec bg, boolean filled,
            Painter painter, int x, int y, int borderY, int stemH, int fontAscent,
            int fontDescent, int spacing) {

        // The dot is filled for a pin with no first child and drawn as an outline otherwise.
        if (active && thickness > 0) {
            painter.setColor(bg);
            if (findFirstChild() == null) {
                painter.fillRect(x - stemH / 2, borderY - stemH / 2, stemH + 1, stemH + 1);
            } else {
                painter.drawRect(x - stemH / 2, borderY - stemH / 2, stemH, stemH);
            }
        }
    }

    protected void drawHalfBar(ColorSpec fg, ColorSpec bg, boolean closed,
            Painter painter, int x, int y, int borderY, int stemH, int fontAscent,
            int fontDescent, int spacing) {

        Pin firstChild = findFirstChild();

        // The box is centred on the elbow height and drawn in bg, filled when the pin has no first
        // child and outlined otherwise.
        if (active && thickness > 0) {
            painter.setColor(bg);
            if (firstChild == null) {
                // Draws nothing when the linked parent has no first child.
                if (parent == null || parent.findFirstChild() != null) {
                    painter.fillRect(x - stemH / 2, borderY - stemH / 2, stemH + 1, stemH + 1);
                }
            } else {
                painter.drawRect(x - stemH / 2, borderY - stemH / 2, stemH, stemH);
            }
        }

        // For a linked pin, stem and elbow appear only when the linked pin has a first child;
        // unlinked pins always draw them.
        if (parent == null || parent.findFirstChild() != null) {
            painter.setColor(fg);
            painter.drawLine(x, y, x, borderY);
            if (closed) {
                painter.drawLine(x, borderY, x + stemH - 1, borderY);
            }
        }
    }

    protected void drawFullBar(ColorSpec fg, ColorSpec bg, boolean closed,
            Painter painter, int x, int y, int borderY, int stemH, int fontAscent,
            int fontDescent, int spacing) {

        Pin firstChild = findFirstChild();

        if (active && thickness > 0) {
            painter.setColor(bg);
            if (firstChild == null) {
                if (parent == null || parent.findFirstChild() != null) {
                    painter.fillRect(x - stemH / 2, borderY - stemH / 2, stemH + 1, stemH + 1);
                }
            } else {
                painter.drawRect(x - stemH / 2, borderY - stemH / 2, stemH, stemH);
            }
        }

        if (parent == null || parent.findFirstChild() != null) {
            painter.setColor(fg);

            // The stem spans ascent, descent and spacing, the full row height.
            painter.drawLine(x, y, x, y + fontAscent + fontDescent + spacing);

            // Only unlinked pins get an elbow from the full bar; linked pins draw a plain vertical
            // line.
            if (parent == null) {
                if (closed) {
                    painter.drawLine(x, borderY, x + stemH - 1, borderY);
                }
            }
        }
    }

    // --- Navigation ---
    public final Pin findSubtreeEnd() {
        // Returns the last pin row that belongs to this pin's subtree.
        Pin top = this;
        if (findFirstChild() == null) {
            Pin cur = this;
            Pin next;

            // A leaf's subtree extends over the linked pins on the rows directly below it.
            while ((next = cur.getNextBar()) != null && next.hasLink()) {
                cur = next;
            }

            top = cur;
        } else {
            // Otherwise the end is the end of the last child's subtree, found recursively.
            top = findLastChild().findSubtreeEnd();
        }
        return top;
    }

    /**
     * Skips linked pins on later rows. The first unlinked pin is this pin's first child only when
     * this pin is its parentPin.
     */
    public final Pin findFirstChild() {
        Pin x = getNextBar();
        while (x != null && x.hasLink()) {
            x = x.getNextBar();
        }

        if (x == null) {
            return null;
        }

        if (x.parentPin == this) {
            return x;
        }

        return null;
    }

    /**
     * Same search as findFirstChild, but returns the last pin in the first child's sibling chain.
     */
    public final Pin findLastChild() {
        Pin x = getNextBar();
        while (x != null && x.hasLink()) {
            x = x.getNextBar();
        }

        if (x == null) {
            return null;
        }

        if (x.parentPin == this) {
            // Walk to the last sibling in the chain
            Pin y = x;
            while (y.findNextSibling() != null) {
                y = y.findNextSibling();
            }
            return y;
        }

        return null;
    }

    public final Pin getParentPin() {
        return parentPin;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final boolean hasLink() {
        return parent != null;
    }

    public final Pin getLink() {
        return parent;
    }

    /**
     * Searches backward, row by row, through getPreviousBar.
     */
    public final Pin findPreviousSibling() {
        // Returns the nearest earlier pin with the same parentPin that is not a link

        Pin cur = this;
        // Pins with null parentPin count as siblings of one another, and the scan does not stop at
        // the parent's row, so it can run back to the first row.
        Pin parentRef = parentPin;
        Pin prev;

        while ((prev = cur.getPreviousBar()) != null) {
            if (prev.parentPin == parentRef) {
                if (!prev.hasLink()) {
                    return prev;
                }
            }
            cur = prev;
        }

        return null;
    }

    /**
     * Searches forward through getNextBar, the opposite direction to findPreviousSibling.
     */
    public final Pin findNextSibling() {
        // Returns the nearest later pin with the same parentPin that is not a link

        Pin cur = this;
        // The scan runs on past the parent's subtree until a match or the last row.
        Pin parentRef = parentPin;
        Pin next;

        while ((next = cur.getNextBar()) != null) {
            if (next.parentPin == parentRef) {
                if (!next.hasLink()) {
                    return next;
                }
            }
            cur = next;
        }

        return null;
    }

    /**
     * Returns the first Pin on the next visible row, or null when that row has none; rows further
     * on are not searched.
     */
    public final Pin getNextBar() {
        LayoutNode tok = lastInLine().nextVisible();
        if (tok == null) {
            return null;
        }

        LayoutNode tail = tok.lastInLine();

        while (true) {
            if (tok instanceof Pin) {
                return (Pin) tok;
            }
            if (tok == tail) {
                break;
            }
            tok = tok.nextVisible();
        }

        return null;
    }

    /**
     * Backward counterpart, scanning the previous row from its end, so it returns the last Pin on
     * that row.
     */
    public final Pin getPreviousBar() {
        LayoutNode tok = firstInLine().prevVisible();
        if (tok == null) {
            return null;
        }

        LayoutNode tail = tok.firstInLine();

        while (true) {
            if (tok instanceof Pin) {
                return (Pin) tok;
            }
            if (tok == tail) {
                break;
            }
            tok = tok.prevVisible();
        }

        return null;
    }

    // Constructor
    public Pin(Pin parentTok) {
        this.rowIndex = ROW_UNSET;
        this.parentPin = parentTok;
        this.parent = parentTok;

        // Calculate depth
        this.depth = 0;
        // depth counts parentPin links up to a root: a root gets 0, its child 1, a grandchild 2.
        Pin x = this.parentPin;
        while (x != null) {
            this.depth++;
            x = x.parentPin;
        }
    }

    /**
     * Unlinked variant: parent stays null, so hasLink is false, while parentPin still sets the
     * depth.
     */
    public Pin(boolean isLastSibling, Pin parentTok) {
        this.parent = null;
        this.rowIndex = ROW_UNSET;
        this.parentPin = parentTok;
        this.lastSibling = isLastSibling;

        // Calculate depth
        this.depth = 0;
        Pin x = this.parentPin;
        while (x != null) {
            this.depth++;
            x = x.parentPin;
        }
    }
}
