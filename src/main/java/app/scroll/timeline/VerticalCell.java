/*
 * Vertical counterpart of HorizontalCell: a container whose extent and offset come from the view's
 * computeScrollSize and computeOffset, through measureExtent and measureFragment, with top and
 * bottom MarkerViews at its ends. layoutContents paints the view background into the secondary
 * buffer, lays out and paints the markers, then draws the surface's matching region onto the
 * primary buffer. Sizes derive from the header size and canScrollDown instead of the footer size
 * and canScrollRight.
 */
package app.scroll.timeline;

import app.board.input.ContainerNode;
import app.board.input.RepaintManager;
import app.board.input.Widget2;
import naja.awt.ImageSource;
import naja.awt.Painter;
import naja.awt.RenderContext;

public abstract class VerticalCell extends ContainerNode implements MarkerView.MarkerHost {
    protected final RenderContext topClip = RenderContext.current();
    protected final RenderContext bottomClip = RenderContext.current();

    final MarkerView topMarker;
    final MarkerView bottomMarker;
    protected BaseTimelineView style;

    /**
     * The flags live only on VerticalItem; other subclasses report false.
     */
    public final boolean isActive() {
        if (this instanceof VerticalItem) {
            return ((VerticalItem)this).active;
        }
        return false;
    }

    public final boolean isSelected() {
        if (this instanceof VerticalItem) {
            return ((VerticalItem)this).selected;
        }
        return false;
    }

    /**
     * Both offsets are the header size, which MarkerView.measure uses as the marker size.
     */
    public final int getStartOffset() {
        return style.getHeaderSize();
    }

    public final int getEndOffset() {
        return style.getHeaderSize();
    }

    public final BaseTimelineView getStyle() {
        return style;
    }

    /**
     * Puts the top marker at y offset and the bottom marker so its lower edge meets offset +
     * extent, both at x 0 and header-sized, or 0 when the extent is 0. Example: offset 30, extent
     * 90, header 10 put them at y 30 and 110; an extent below 10 stacks both at 30.
     */
    public final void layoutChildren(final int width, final int height) {
        final int contentSize = computeTopGap();
        final int start = contentSize == 0 ? 0 : getStartOffset();

        final int top = computeBottomGap();
        topMarker.setBounds(0, top, start, start);
        if (top + contentSize - start >= top) {
            bottomMarker.setBounds(0, top + contentSize - start, start, start);
        }
        else {
            bottomMarker.setBounds(0, top, start, start);
        }
    }

    public final boolean shouldPaintChildren() { return true; }

    public void setStyle(BaseTimelineView newStyle) { this.style = newStyle; }

    public final boolean isStyleEnabled() { return style != null && style.canScrollDown(); }
    /**
     * True whenever a style is set.
     */
    public final boolean isLocked() { return style != null; }

    @Override
    public final boolean isFocusable() { return true; }

    public final boolean isVisible() { return false; }

    public final void onBeforePaint(final Painter g, final int qx, final int qy, int x, int y, int w, int h) {
        paintSelf(g, qx, qy);
    }

    public final void paintAt(final Painter g, final int sx, final int sy, int x, int y) {
        paintSelf(g, sx, sy);
    }

    protected final void layout(final RepaintManager mgr) { layoutContents(mgr); }

    /**
     * The markers are positioned before they are painted, so they reflect the current scroll
     * state; both painter contexts are set at the start and restored at the end.
     */
    private void layoutContents(final RepaintManager mgr) {
        final Painter g = mgr.getSecondaryBuffer();
        final Painter backup = mgr.getPrimaryBuffer();
        final ImageSource buff = mgr.getSurface();
        g.setContext(topClip);
        backup.setContext(bottomClip);
        g.beginPaint();
        backup.beginPaint();
        final Widget2 last = getParent2();
        // Absolute position from the parent's offset plus this cell's absolute position.
        final int ax = last.getOffsetX3() + getAbsoluteX2();
        final int ay = last.getOffsetY3() + getAbsoluteY2();
        final int width = getWidth();
        final int height = getHeight();
        final int sx = style.getX();
        final int sy = style.getY();
        final int ax2 = sx + style.getWidth() - width;

        // bg
        style.paint(g, sx, sy, ax, ay, width, height);
        paintSelfDecorated(g, ax, ay, false);

        // layout children invoked
        layoutChildren(width, height);
        bottomMarker.paint(g, bottomMarker.getX(), bottomMarker.getY(),
                ax + bottomMarker.getAbsoluteX2(), ay + bottomMarker.getAbsoluteY2(), bottomMarker.getWidth(), bottomMarker.getHeight()
        );
        topMarker.paint(g, topMarker.getX(), topMarker.getY(),
                ax + topMarker.getAbsoluteX2(), ay + topMarker.getAbsoluteY2(), topMarker.getWidth(), topMarker.getHeight()
        );
        // Source and target use the same absolute rectangle.
        backup.drawImageRegion(buff, ax, ay, ax + width, ay + height, ax, ay, ax + width, ay + height);
        g.restoreContext(topClip);
        backup.restoreContext(bottomClip);
    }

    final void paintSelfDecorated(final Painter g, final int px, final int py, boolean mark) {}
    private void paintSelf(final Painter g, final int px, final int py) {
        paintSelfDecorated(g, px, py, true);
    }

    /**
     * Returns the extent for the content length and view height with this cell's height as
     * capacity, or 0 without a style or vertical scrolling.
     */
    private int computeTopGap() {
        if (style != null && style.canScrollDown()) {
            final int contentSize = style.getContentLength();
            final int viewSize = style.getHeight();
            final int startPos = getHeight();
            final int capacity = style.getScrollY();
            final int thumbSize = this.measureExtent(contentSize, viewSize, startPos);
            final int offset = this.measureFragment(contentSize, viewSize, capacity, startPos);
            final int header = style.getHeaderSize();
            if (thumbSize == 0) return 0;
            return thumbSize;
        }
        return 0;
    }

    /**
     * Returns the offset for the current scrollY, passed as pos with this cell's height as
     * capacity; layoutChildren uses it as the top marker's y.
     */
    private int computeBottomGap() {
        if (style != null && style.canScrollDown()) {
            final int contentSize = style.getContentLength();
            final int viewSize = style.getHeight();
            final int startPos = getHeight();
            final int capacity = style.getScrollY();
            final int thumbSize = this.measureExtent(contentSize, viewSize, startPos);
            final int offset = this.measureFragment(contentSize, viewSize, capacity, startPos);
            final int header = style.getHeaderSize();
            return offset;
        }
        return 0;
    }

    /**
     * Hit-tests only y against [offset, offset + extent); x is ignored. Example: offset 30 and
     * extent 90 accept y 30 through 119. Requires a style.
     */
    protected final boolean containsPoint(final int x, final int y) {
        final int contentSize = style.getContentLength();
        final int viewSize = style.getHeight();
        final int startPos = getHeight();
        final int capacity = style.getScrollY();
        final int thumbSize = this.measureExtent(contentSize, viewSize, startPos);
        final int offset = this.measureFragment(contentSize, viewSize, capacity, startPos);
        final int header = style.getHeaderSize();
        return y >= offset && y < offset + thumbSize;
    }

    public final int measureExtent(final int contentSize, final int viewSize, final int capacity) {
        return style.computeScrollSize(contentSize, viewSize, capacity);
    }

    public final int getMinHeight() { return style.getMinThumb(); }
    /**
     * Extent for the current content length and view height, with this cell's height as capacity.
     */
    public final int getPreferredHeight() { return measureExtent(style.getContentLength(), style.getHeight(), getHeight()); }

    public final int measureFragment(final int contentSize, final int viewSize, final int pos, final int capacity) {
        return style.computeOffset(contentSize, viewSize, pos, capacity);
    }

    /**
     * Both markers are vertical, and top is appended before bottom.
     */
    public VerticalCell(final BaseTimelineView newStyle) {
        this.style = newStyle;

        this.topMarker = new MarkerView(this, false);
        this.bottomMarker = new MarkerView(this, false);
        appendChild(topMarker);
        appendChild(bottomMarker);
    }

    /**
     * Leaves style null, so setStyle must follow before layout, painting or hit-testing.
     */
    public VerticalCell() { this(null); }
}
