/*
 * Horizontal counterpart of VerticalCell: a container whose extent and offset come from the view's
 * computeScrollSizeX and computeOffsetX, with a start and an end MarkerView at its two ends.
 * layoutContents paints the view background into the secondary buffer, places the markers with
 * layoutChildren and paints them. It then draws the surface's matching region onto the primary
 * buffer. The state flags come from the HorizontalItem subclass, and most methods need a non-null
 * style.
 */
package app.scroll.timeline;

import app.board.input.ContainerNode;
import app.board.input.RepaintManager;
import app.board.input.Widget2;
import naja.awt.ImageSource;
import naja.awt.Painter;
import naja.awt.RenderContext;

public abstract class HorizontalCell extends ContainerNode implements MarkerView.MarkerHost {
    protected final RenderContext leftClip = RenderContext.current();
    protected final RenderContext rightClip = RenderContext.current();

    final MarkerView startMarker;
    final MarkerView endMarker;
    protected BaseTimelineView style;

    /**
     * Only HorizontalItem carries active and selected flags; any other subclass reports false.
     */
    public final boolean isActive() {
        if (this instanceof HorizontalItem) {
            return ((HorizontalItem)this).active;
        }
        return false;
    }

    public final boolean isSelected() {
        if (this instanceof HorizontalItem) {
            return ((HorizontalItem)this).selected;
        }
        return false;
    }

    /**
     * The start and end offsets both equal the footer size, which MarkerView.measure uses as the
     * marker size.
     */
    public final int getStartOffset() {
        return style.getFooterSize();
    }

    public final int getEndOffset() {
        return style.getFooterSize();
    }

    public final BaseTimelineView getStyle() {
        return style;
    }

    /**
     * Puts the start marker at the view's offset and the end marker so its right edge meets offset
     * + extent; the markers are footer-sized squares, or 0 when the extent is 0. Example: offset
     * 40, extent 100, footer 12 put the markers at 40 and 128; an extent of 8 puts both at 40.
     */
    public final void layoutChildren(final int width, final int height) {
        final int contentSize = computeLeftGap();
        final int start = contentSize == 0 ? 0 : getStartOffset();

        final int left = computeRightGap();
        startMarker.setBounds(left, 0, start, start);
        if (left + contentSize - start >= left) {
            endMarker.setBounds(left + contentSize - start, 0, start, start);
        }
        else {
            endMarker.setBounds(left, 0, start, start);
        }
    }

    public final boolean shouldPaintChildren() { return true; }

    public void setStyle(BaseTimelineView newStyle) { this.style = newStyle; }

    public final boolean isStyleEnabled() { return style != null && style.canScrollRight(); }
    /**
     * True whenever a style is set, regardless of scrolling.
     */
    public final boolean isLocked() { return style != null; }

    @Override
    public final boolean isFocusable() { return true; }

    public final boolean isVisible() { return false; }

    public final void onBeforePaint(final Painter g, final int offsetX, final int  offsetY, int clipX, int clipY, int clipW, int clipH) {
        paintSelf(g, offsetX, offsetY);
    }

    public final void paintAt(final Painter g, final int px, final int py, int width, int height) {
        paintSelf(g, px, py);
    }

    protected final void layout(final RepaintManager mgr) { layoutContents(mgr); }

    /**
     * The markers are laid out before they are painted, so they use bounds from the current scroll
     * state; both painters have their contexts set at the start and restored at the end.
     */
    protected final void layoutContents(final RepaintManager mgr) {
        final Painter g = mgr.getSecondaryBuffer();
        final Painter backup = mgr.getPrimaryBuffer();
        final ImageSource buff = mgr.getSurface();
        g.setContext(leftClip);
        backup.setContext(rightClip);
        g.beginPaint();
        backup.beginPaint();
        final Widget2 last = getParent2();
        // Absolute position: the parent's offset plus this cell's absolute position.
        final int ax = last.getOffsetX3() + getAbsoluteX2();
        final int ay = last.getOffsetY3() + getAbsoluteY2();
        final int width = getWidth();
        final int height = getHeight();
        final int sx = style.getX();
        final int sy = style.getY();
        final int ay2 = sy + style.getHeight() - height;

        // bg
        style.paint(g, sx, sy, ax, ay, width, height);
        paintBackground(g, ax, ay);

        // layout children invoked
        layoutChildren(width, height);

        endMarker.paint(g, endMarker.getX(), endMarker.getY(),
                ax + endMarker.getAbsoluteX2(), ay + endMarker.getAbsoluteY2(), endMarker.getWidth(), endMarker.getHeight()
        );
        startMarker.paint(g, startMarker.getX(), startMarker.getY(),
                ax + startMarker.getAbsoluteX2(), ay + startMarker.getAbsoluteY2(), startMarker.getWidth(), startMarker.getHeight()
        );

        // Draws the surface's region at the cell's absolute rectangle onto the primary buffer,
        // with identical source and target coordinates.
        backup.drawImageRegion(buff, ax, ay, ax + width, ay + height, ax, ay, ax + width, ay + height);

        g.restoreContext(leftClip);
        backup.restoreContext(rightClip);
    }

    private void paintBackground(final Painter g, final int ax, final int ay) {}
    private void paintSelf(final Painter g, final int px, final int py) {
        paintBackground(g, px, py);
    }

    /**
     * Returns the extent from computeScrollSizeX with this cell's width as capacity, or 0 without
     * a style or horizontal scrolling.
     */
    private int computeLeftGap() {
        if (style != null && style.canScrollRight()) {
            final int contentSize = style.getContentBreadth();
            final int viewSize = style.getWidth();
            final int startPos = style.getScrollX();
            final int thumbSize = style.computeScrollSizeX(contentSize, viewSize, getWidth());
            final int footer = style.getFooterSize();
            final int offset = style.computeOffsetX(contentSize, viewSize, startPos, getWidth());
            if (thumbSize == 0) return 0;
            return thumbSize;
        }
        return 0;
    }

    /**
     * Returns computeOffsetX for the current scrollX, which layoutChildren uses as the start
     * marker's x; 0 without a style or horizontal scrolling.
     */
    private int computeRightGap() {
        if (style != null && style.canScrollRight()) {
            final int contentSize = style.getContentBreadth();
            final int viewSize = style.getWidth();
            final int startPos = style.getScrollX();
            final int thumbSize = style.computeScrollSizeX(contentSize, viewSize, getWidth());
            final int footer = style.getFooterSize();
            final int offset = style.computeOffsetX(contentSize, viewSize, startPos, getWidth());
            return offset;
        }
        return 0;
    }

    /**
     * Hit-tests only x against the span [offset, offset + extent); y is ignored. Example: offset
     * 40 and extent 100 accept x 40 through 139. Requires a style.
     */
    protected final boolean containsPoint(final int x, final int y) {
        final int contentSize = style.getContentBreadth();
        final int viewSize = style.getWidth();
        final int startPos = style.getScrollX();
        final int thumbSize = style.computeScrollSizeX(contentSize, viewSize, getWidth());
        final int offset = style.computeOffsetX(contentSize, viewSize, startPos, getWidth());
        final int footer = style.getFooterSize();
        return x >= offset && x < offset + thumbSize;
    }

    public final int measureExtent(final int contentSize, final int viewSize, final int capacity) {
        return style.computeScrollSizeX(contentSize, viewSize, capacity);
    }

    public final int getMinWidth() { return style.getMinThumbX(); }
    /**
     * Extent for the current content breadth and view width, using this cell's width as capacity.
     */
    public final int getPreferredWidth() { return measureExtent(style.getContentBreadth(), style.getWidth(), getWidth()); }

    public final int measureFragment(final int contentSize, final int viewSize, final int pos, final int capacity) {
        return style.computeOffsetX(contentSize, viewSize, pos, capacity);
    }

    /**
     * Both markers are horizontal, and start is appended before end.
     */
    public HorizontalCell(final BaseTimelineView newStyle) {
        this.style = newStyle;

        this.startMarker = new MarkerView(this, true);
        this.endMarker = new MarkerView(this, true);
        appendChild(startMarker);
        appendChild(endMarker);
    }

    /**
     * Leaves style null, so setStyle must follow before layout, painting or hit-testing.
     */
    public HorizontalCell() { this(null); }
}
