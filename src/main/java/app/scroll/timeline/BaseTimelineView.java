/*
 * Shows the rows of a layout-node chain held by a DecoratedBranch and scrolls them both ways,
 * keeping scrollY and scrollX within the content extents measured by recomputeExtents. moveTo
 * re-measures, clamps both offsets and resets a cached row (currentCell with cellOffset).
 * onScrollYChanged then walks that cache up or down as scrollY changes, so the hit-test walks can
 * start near the visible top instead of the first node. Animated scrolls take RepaintManager.lock,
 * shift the still-visible pixels in a back buffer, repaint only the uncovered strip and copy the
 * view's rectangle to the primary buffer. Hit tests share one FlowState and synchronize on it,
 * while input callbacks are handed to a CaretMover.
 */
package app.scroll.timeline;

import app.board.input.Container2;
import app.board.input.RepaintManager;
import app.board.input.SceneNode;
import app.board.input.Widget2;
import ui.layout.ScrollPane;
import ui.layout.ScrollView;
import editor.caret.CaretController;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.TextChange;
import app.text.rule.ChainNode;
import naja.awt.Rect;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.awt.RenderContext;
import naja.awt.ImageSource;
import naja.awt.Toolkit2;

public abstract class BaseTimelineView extends SceneNode {
    public static final boolean ENABLED = true;

    private static final int STATE_NONE = 0;
    private static final int STATE_SCROLLING = 1;
    private static final int STATE_FLING = 2;

    private final FlowState cursorFinder;
    /**
     * Shared by findItemAtWithin, locateRow, findVisible and findFirstFor. Each of them
     * synchronizes on it and restarts it with begin before advancing, so two callers cannot
     * interleave their walks over the same walker state.
     */
    private final FlowState hitTester;

    private final LayoutPainter painter;

    private final RenderContext tmpRect = RenderContext.current();

    private final CaretMover scrollHandler;

    private final SelectionPainter bufferPainter = new SelectionPainter();
    private final CaretPainter scratch = new CaretPainter();

    /**
     * Optional vertical cell. When set, its height is the track passed to computeScrollSize, its
     * width is taken off the painted width during a vertical scroll, and it is laid out and
     * repainted along with the view.
     */
    private VerticalCell header;
    private HorizontalCell footer;

    /**
     * Taken from the adapter's scroll pane in setAdapter and applied to the repaint manager after
     * header and footer layout in applyScrollY and applyScrollX. It stays null until an adapter is
     * set.
     */
    private ScrollPane.Cursor scroll;

    private ScrollView adapter;

    // background, never changes
    private final ColorSpec fillColor;

    /**
     * While selectionStart is non-null, appendChild throws instead of expanding a node.
     */
    public LayoutNode selectionStart = null;
    public int selectionStartPos;
    public LayoutNode selectionEnd = null;
    public int selectionEndPos;

    protected ColorSpec selectedColor = ColorSpec.SELECTED;
    protected ColorSpec highlightColor = null;

    /**
     * The branch whose rows are shown. attachParent keeps its style field pointing back at this
     * view.
     */
    private DecoratedBranch parent2;
    /**
     * The row step used by the cache walk is maxAscent + maxDescent + spacing, while
     * recomputeExtents uses lineHeight as the row height.
     */
    private GlyphRow metrics;
    private int scrollY = 0;
    /**
     * Stays -1 only until the constructor's recomputeExtents, which sets it to rows * lineHeight.
     */
    private int contentLength = -1; // total
    /**
     * Width of the widest measured row, written by recomputeExtents together with contentLength.
     */
    private int contentBreadth = -1;
    private int scrollX = 0;

    /**
     * Row cache. currentCell is the node just before the first cached row, or null when that row
     * begins at parent2.resetRow(). cellOffset is the content position of that row, with the first
     * row at metrics.maxAscent.
     */
    private ChainNode currentCell;
    private int cellOffset;

    /**
     * paint, applyScrollY and applyScrollX each save and restore their own context. This lets
     * paint nest inside a scroll repaint without sharing state with the caller.
     */
    private final RenderContext clipBounds = RenderContext.current();
    private final RenderContext clipBefore = RenderContext.current();
    private final RenderContext clipAfter = RenderContext.current();

    public final ScrollView getAdapter() {
        return adapter;
    }

    /**
     * Returns cell.expandToChars(). If cell is the cached row, the cache is repointed at the
     * expansion, which is cast to ChainNode, so the cache never holds a node that was replaced.
     */
    public final LayoutNode appendChild(final LayoutNode cell) {
        if (selectionStart != null) {
            throw new RuntimeException(" do NOT use this when there's a selection");
        }

        if (currentCell==cell) {
            currentCell = (ChainNode)cell.expandToChars();
            return currentCell;
        }
        return cell.expandToChars();
    }

    /**
     * n_1 counts from 1: the expanded start is item 1, and each further step follows nextVisible.
     * For example, n_1 = 3 returns the node two steps after the expansion. Values outside
     * 1..start.getLength() throw.
     */
    public final LayoutNode walkItems(final LayoutNode start, final int n_1) {
        if (n_1 < 1 || n_1 > start.getLength()) {
            throw new RuntimeException("very funny: " + start + ", " + n_1 + ", but only has: " + start.getLength());
        }

        LayoutNode current = appendChild(start);
        for (int i2 = 1; i2 != n_1; ++i2) {
            current = current.nextVisible();
        }
        return current;
    }

    private void attachParent(final DecoratedBranch parent) {
        // Clears the old branch's back reference first, so at most one branch set through here
        // still points at this view.
        if (this.parent2 != null) {
            this.parent2.style = null;
        }

        this.parent2 = parent;
        parent.style = this;
    }

    public final Position getScrollHandle() {
        return scrollHandler.snapshot();
    }

    public final void onAttach() {
        this.scrollHandler.refreshPosition();
    }

    /**
     * adapter must be non-null because its scroll pane is read at once. Once it is set, moveTo,
     * revealItem and refreshSelection repaint through the adapter instead of painting the view,
     * header and footer one by one.
     */
    public final void setAdapter(final ScrollView adapter) {
        this.adapter = adapter;
        scroll = adapter.scrollPane.thumb;
    }

    public final boolean canScrollDown() {
        // True only when the measured content is taller than the view. scheduleScroll and the
        // header adjustment in revealItem both depend on it.
        return getHeight() < contentLength;
    }

    // no view pins its scroll position; the scrollers then use their default scroll calls
    public boolean isPinned() {
        return false;
    }

    public final void setHeader(final VerticalCell header) {
        this.header = header;
    }

    /**
     * The thumb length is the visible fraction of the content times the track length, but never
     * less than minThumb. For example, total 1000, max 250, pixelsLeft 400 and minThumb 4 give
     * 250/1000*400 = 100. It returns 0 when everything fits or when the content or the track is
     * shorter than minThumb.
     */
    public final int computeScrollSize(final int total, final int max, final int pixelsLeft) {
        final float pix = pixelsLeft, Max = max, Total = total;
        final int minThumb = getMinThumb();
        if (max >= total) return 0;

        if (total < minThumb || pixelsLeft < minThumb) return 0;
        return Math.max(minThumb, (int) (Max / Total * pix));
    }

    public final int getMinThumb() {
        // With the default getHeaderSize of 0, the minimum thumb is 4 pixels.
        return getHeaderSize() + 2 * 2;
    }

    /**
     * The track length is the header's height when a header exists, and the view height otherwise.
     */
    private int computeLength() {
        if (header != null) {
            return computeScrollSize(getContentLength(), getHeight(), header.getHeight());
        }
        return computeScrollSize(getContentLength(), getHeight(), getHeight());
    }

    /**
     * The thumb's position is the scrolled fraction of the scrollable range times the free track.
     * For example, total 1000, max 250, offset 375 and pixels 400 give sz 100 and 375/750*300 =
     * 150. It is 0 when the thumb fills the track.
     */
    public final int computeOffset(final int total, final int max, final int offset, final int pixels) {
        final int sz = computeScrollSize(total, max, pixels);
        if (pixels - sz <= 0) return 0;
        return (int) ((float) offset / (total - max) * (pixels - sz));
    }

    public final boolean canScrollRight() {
        return getWidth() < contentBreadth;
    }

    public final void setFooter(final HorizontalCell chunk) {
        this.footer = chunk;
    }

    /**
     * Same formula as computeScrollSize, but using the horizontal minimum thumb.
     */
    public final int computeScrollSizeX(final int total, final int max, final int pixelsLeft) {
        final float pix = pixelsLeft, Max = max, Total = total;
        final int minThumb = getMinThumbX();
        if (max >= total) return 0;

        if (total < minThumb || pixelsLeft < minThumb) return 0;
        return Math.max(minThumb, (int) (Max / Total * pix));
    }

    /**
     * By default the horizontal minimum equals the vertical one, including getHeaderSize.
     */
    public final int getMinThumbX() {
        return getMinThumb();
    }

    /**
     * The track is the footer's width when a footer exists, and the view width otherwise.
     */
    private int computeLengthX() {
        if (footer != null) {
            return computeScrollSizeX(getContentBreadth(), getWidth(), footer.getWidth());
        }
        return computeScrollSizeX(getContentBreadth(), getWidth(), getWidth());
    }

    /**
     * Horizontal counterpart of computeOffset. For example, total 800, max 400, offset 200 and
     * pixels 400 give sz 200 and 200/400*200 = 100.
     */
    public final int computeOffsetX(final int total, final int max, final int offset, final int pixels) {
        final int sz = computeScrollSizeX(total, max, pixels);
        if (pixels - sz <= 0) return 0;
        return (int) ((float) offset / (total - max) * (pixels - sz));
    }

    /**
     * Called by the constructor and by moveTo when reflow is true, always before recomputeExtents
     * measures the rows.
     */
    protected void onLayoutStart() {
    }

    /**
     * onSizeChanged calls this first, before it pulls scrollY and scrollX back into the new range.
     */
    protected void layoutChildren(final int width, final int height) {
    }

    public MeasuredFont getItemView(final LayoutNode item, final GlyphRow metrics) {
        return metrics.current;                                              // override me!
    }

    protected void styleItem(final LayoutNode item, final StyleSet h1) {
        // Fills all three colours of the given StyleSet with the ColorSpec defaults, whatever the
        // item is.
        h1.secondaryColor = ColorSpec.SECONDARY;
        h1.accentColor = ColorSpec.ACCENT;
        h1.primaryColor = ColorSpec.PRIMARY;
    }

    public ColorSpec getDefaultColor() {
        return ColorSpec.PRIMARY;
    }

    public ColorSpec getAltColor() {
        return ColorSpec.ALTERNATE;
    }

    public ColorSpec getFallbackColor() {
        return ColorSpec.PRIMARY;
    }

    public final ColorSpec getSelectedColor() {
        // selectedColor starts as ColorSpec.SELECTED. Only when it has been set to null does
        // getAltColor supply the result.
        return selectedColor == null ? getAltColor() : selectedColor;
    }

    public final ColorSpec getHighlightColor() {
        return highlightColor;
    }

    public final void setColors(final ColorSpec textColor, final ColorSpec selectedColor) {
        // The first argument is stored as selectedColor and the second as highlightColor. A null
        // first argument makes getSelectedColor fall back to getAltColor.
        this.selectedColor = textColor;
        this.highlightColor = selectedColor;
    }

    protected void onDrawItem(final LayoutNode nodeAt, final Painter g1, final int width, final int x, final int y, final ColorSpec background, final GlyphRow metrics, final MeasuredFont font, final int iBegin_2) {
    }

    public final int getContentLength() {
        return contentLength;
    }

    public final int getContentBreadth() {
        return contentBreadth;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final int getScrollX() {
        return scrollX;
    }

    /**
     * Returns metrics.maxAscent, the first of the three terms of the row step. onScrollYChanged
     * also treats it as the distance from cellOffset to a row's top.
     */
    public final int getCellWidth() {
        return metrics.maxAscent;
    }

    public final int getLeadingGap() {
        return metrics.maxDescent;
    }

    public final int getTrailingGap() {
        return metrics.spacing;
    }

    public final int getCellHeight() {
        return metrics.lineHeight;
    }

    public final GlyphRow getMetrics() {
        return metrics;
    }

    /**
     * Returns the same GlyphRow reference as getMetrics, so any change to it affects this view.
     */
    public final GlyphRow getMetricsCopy() {
        return metrics;
    }

    public final ColorSpec getBackground() {
        return fillColor;
    }

    public final ColorSpec getBackgroundCopy() {
        return fillColor;
    }

    public final DecoratedBranch getParentCopy() {
        return parent2;
    }

    public final DecoratedBranch getBranch() {
        return parent2;
    }

    public final VerticalCell getHeaderView() {
        return header;
    }

    /**
     * Also feeds getMinThumb and the width adjustment revealItem makes when no adapter is set.
     */
    public int getHeaderSize() {
        return 0;
    }

    public void paintChildrenStub(final Painter g1, final int child1, final int childMax1, final int offsetX1, final int offsetY1, final int w, final int h1) {
    }

    public final HorizontalCell getFooterView() {
        return footer;
    }

    public int getFooterSize() {
        return 0;
    }

    public void onBeforePaintStub(final Painter g1, final int off_x, final int off_y, final int w, final int h1, final int x, final int y) {
    }

    public void onDrawBackground(final Painter g1, final int x, final int x1, final int width, final int height) {
    }

    public void paint(final Painter g1, final int x1, final int y1, final int x, final int y, final int width, final int height) {
        // Clips first to the view's own size at x1,y1 and then to the requested area, so drawing
        // stays inside their intersection. The caret painter draws before the layout painter, and
        // the context is restored afterwards.
        final RenderContext bounds = clipBounds;
        final CaretPainter group = scratch;
        g1.setContext(bounds);
        g1.clipRect(x1, y1, getWidth(), getHeight());
        g1.clipRect(x, y, width, height);
        group.drawCaret(this, x1, y1, x, y, width, height);
        painter.paint(this, cursorFinder, group, g1, x1, y1);
        g1.restoreContext(bounds);
    }

    public void onSizeChanged(final int w, final int h1) {
        // Children are laid out first. Then each offset is lowered if the new size shrank its
        // range. For example, contentLength 500, scrollY 300 and a height growing from 200 to 400
        // give a maximum of 100. scrollY becomes 100, and onScrollYChanged(300, 100) walks the
        // cache back. Offsets are never raised here.
        layoutChildren(w, h1);
        final int sy = remainingY(h1);
        if (scrollY > sy) {
            final int oldValue = scrollY;
            scrollY = sy;
            onScrollYChanged(oldValue, scrollY);
        }

        final int sx = remainingX(w);
        if (scrollX > sx) {
            final int oldValue = scrollX;
            scrollX = sx;
            onScrollXChanged(oldValue, scrollX);
        }
    }

    public final void revalidate() {
        refreshRows(true);
    }

    /**
     * Repaints the whole view into the manager's secondary buffer under RepaintManager.lock. It
     * makes at most two attempts and returns as soon as endPaint reports success. A null manager
     * uses up an attempt, and a Throwable from painting is caught so that endPaint is still
     * reached.
     */
    private void refreshRows(final boolean moveCursor) {
        final Container2 skin = getSkin();
        if (skin == null) {
            return;
        }

        final int max = 2;
        synchronized (RepaintManager.lock) {
            for (int attempt = 0; attempt < max; attempt++) {
                final RepaintManager manager = RepaintManager.acquire(skin);
                if (manager == null) {
                    continue;
                }
                try {
                    final Painter buffer = manager.getSecondaryBuffer();
                    buffer.setClip(getX(), getY(), getWidth(), getHeight());
                    final SelectionPainter bufferPainter = this.bufferPainter;
                    if (false) {
                        manager.getPrimaryBuffer().setClip(getX(), getY(), getWidth(), getHeight());
                        bufferPainter.attach(this, false, manager);
                        painter.paint(this, cursorFinder, bufferPainter, manager.getPrimaryBuffer(), getParent2().getOffsetX3() + getAbsoluteX2(), getParent2().getOffsetY3() + getAbsoluteY2());
                    } else {
                        bufferPainter.attach(this, moveCursor, manager);
                        painter.paint(this, cursorFinder, bufferPainter, buffer, getParent2().getOffsetX3() + getAbsoluteX2(), getParent2().getOffsetY3() + getAbsoluteY2());
                    }
                } catch (final Throwable e) {
                }
                if (manager.endPaint()) {
                    return;
                }
            }
        }
    }

    public final void setMetrics(final GlyphRow met) {
        setMetricsAndScroll(met, true);
    }

    /**
     * Swaps the metrics and keeps the content point at the view's centre in the same relative
     * place. For example, old length 1000, scrollY 300 and height 200 put the centre at 400. A new
     * length of 1500 gives factor 1.5, so the new position is 600 - 100 = 500, clamped to
     * maxScrollY. A null value is ignored.
     */
    public final void setMetricsAndScroll(final GlyphRow met, final boolean move) {
        if (met==null) {
            return;
        }
        final int fTotal = contentLength;
        final int centerFirst = getScrollY() + getHeight() / 2;
        this.metrics = met;
        // moveTo(false, 0) re-measures with the new metrics and resets scrollY and the cache
        // without repainting, so contentLength below already holds the new total.
        moveTo(false, 0);
        final int sTotal = contentLength;
        // When either length is zero, the view stays at the top set by moveTo.
        if (fTotal != 0 && sTotal != 0) {
            // keep the same relative position after the metrics change
            final double factor = (double) sTotal / fTotal;
            int newPosition = (int) ((centerFirst * factor)) - getHeight() / 2;
            if (newPosition < 0) newPosition = 0;
            final int Max = maxScrollY();
            if (newPosition > Max) newPosition = Max;
            // Passing false only moves the cache and scrollY; no repaint is issued for this step.
            scrollToYAnimated(newPosition, false);
        }

        if (move) {
            getParent2().autoSizeDefault();
        }
    }

    public final void scrollToCurrent() {
        // Re-measures and repaints while keeping the current vertical offset, clamped to the new
        // extents.
        scrollToPosition(scrollY);
    }

    public final void scrollToPosition(final int position) {
        moveTo(true, position);
    }

    public final void moveTo(final boolean scroll, final int position) {
        moveTo(scroll, position, true /* reflow */);
    }

    /**
     * The vertical offset comes from position, while the horizontal offset keeps its value and is
     * only clamped again to the new breadth. reflow controls both whether onLayoutStart runs and
     * which repaint the adapter receives.
     */
    public final void moveTo(final boolean scroll, int position, final boolean reflow) {
        final int bottom = contentLength;

        if (reflow) {
            onLayoutStart();
        }

        // Extents must be recomputed before clamping, because maxScrollY and maxScrollX derive
        // from contentLength and contentBreadth.
        recomputeExtents();

        final int height = getHeight();
        int max;
        max = maxScrollY();

        // The position is clamped to 0..maxScrollY(). For example, contentLength 500 and height
        // 200 allow 0..300.
        if (position < 0) position = 0;
        if (position > max) position = max;

        final int oldScroll = scrollY;
        scrollY = position;

        int newScrollX = scrollX;
        max = maxScrollX();

        if (newScrollX < 0) newScrollX = 0;
        if (newScrollX > max) newScrollX = max;
        final int oldScroll2 = scrollX;
        scrollX = newScrollX;

        // This resets the row cache to the top before onScrollYChanged(0, scrollY) walks it
        // forward. Without the reset, the walk would start from a stale row while being told the
        // old position was 0.
        currentCell = null;
        // This matches the constructor's start value, where the first row sits at
        // metrics.maxAscent.
        cellOffset = metrics.maxAscent;

        onScrollYChanged(0, scrollY);
        onScrollXChanged(0, scrollX);
        // Nothing is repainted when scroll is false. The caller must repaint, as
        // setMetricsAndScroll does through later steps.
        if (scroll) {
            if (adapter != null) {
                if (reflow) {
                    adapter.refreshSkin();
                } else {
                    adapter.paintSkin();
                }
            } else {
                paintSkin();
                if (header != null) header.paintSkin();
                if (footer != null) footer.paintSkin();
            }
        }
    }

    public final void setContent(final boolean move, final DecoratedBranch parent) {
        // The branch is attached before moveTo, so the extents and the cache are rebuilt from the
        // new branch's rows.
        attachParent(parent);
        moveTo(move, 0);
    }

    public final void setParentAndMoveAnimated(final boolean move, final DecoratedBranch parent, final boolean reflow) {
        attachParent(parent);
        moveTo(move, 0, reflow);
    }

    public final void setParentAndMoveAt(final boolean move, final DecoratedBranch parent, int scroll) {
        attachParent(parent);
        moveTo(move, scroll);
    }

    public final int remainingY(final int h1) {
        // Never negative: content that fits in h1 gives 0.
        return contentLength > h1 ? (contentLength - h1) : 0;
    }

    public final int remainingX(final int w) {
        return contentBreadth > w ? (contentBreadth - w) : 0;
    }

    public final int maxScrollY() {
        return remainingY(getHeight());
    }

    public final int maxScrollX() {
        return remainingX(getWidth());
    }

    public final int clampY(final int sy) {
        final int maxPossible = maxScrollY();

        int result = sy;
        if (result < 0) {
            result = 0;
        }
        if (result > maxPossible) {
            result = maxPossible;
        }
        return result;
    }

    /**
     * Adds deltaY to the current offset and clamps it. For example, scrollY 280, deltaY 50 and max
     * 300 give 300, while deltaY -400 gives 0.
     */
    public final int offsetClampedY(final int deltaY) {
        final int maxPossible = maxScrollY();

        int result = this.scrollY + deltaY;
        if (result < 0) {
            result = 0;
        }
        if (result > maxPossible) {
            result = maxPossible;
        }
        return result;
    }

    public final int clampX(final int sx) {
        final int maxPossible = maxScrollX();

        int result = sx;
        if (result < 0) {
            result = 0;
        }
        if (result > maxPossible) {
            result = maxPossible;
        }
        return result;
    }

    public final int offsetClampedX(final int deltaX) {
        final int maxPossible = maxScrollX();

        int result = this.scrollX + deltaX;
        if (result < 0) {
            result = 0;
        }
        if (result > maxPossible) {
            result = maxPossible;
        }
        return result;
    }

    /**
     * Returns how far the view really moved, which can be less than dy after clamping and is 0
     * when nothing changed. In that case onScrollYChanged is not called.
     */
    public final int scrollByY(final int dy) {
        final int oldValue = this.scrollY;
        this.scrollY = offsetClampedY(dy);
        if (oldValue==this.scrollY) {
            return 0;
        } else {
            onScrollYChanged(oldValue, this.scrollY);
            return this.scrollY - oldValue;
        }
    }

    /**
     * Returns the first node of the cached row: the branch's first row when the cache is null, and
     * otherwise the node after the cached one.
     */
    public final LayoutNode getCurrentItem() {
        return currentCell == null ? parent2.resetRow() : currentCell.nextVisible();
    }

    public final int getCellOffset() {
        return cellOffset;
    }

    /**
     * Steps row by row from the cached row and stops at the last row for which one more step would
     * pass the view bottom, or at the last row. For example, cellOffset 12, a step of 16, scrollY
     * 0 and height 50 move to 28 and 44, then stop because 60 > 50. The third row is returned.
     */
    public final LayoutNode findFirstVisible() {
        LayoutNode current = getCurrentItem();
        int first = cellOffset;
        final int delta = metrics.maxAscent + metrics.maxDescent + metrics.spacing;
        final int vMax = getScrollY() + getHeight();
        while (true) {
            LayoutNode next = current.lastInLine().nextVisible();
            if (next == null || first + delta > vMax) {
                return current;
            }
            first += delta;
            current = next;
        }
    }

    // moves the cached current row along with the scroll position
    public void onScrollYChanged(int old_1, int e) {
        // An unchanged offset leaves the cache as it is.
        if (old_1 == e) {
            return;
        }

        final int cellW = metrics.maxAscent, gapBefore = metrics.maxDescent, gapAfter = metrics.spacing;
        final int delta = cellW + gapBefore + gapAfter;
        LayoutNode cookie = getCurrentItem();
        // Scrolling up moves back one row while that row's top, cellOffset - cellW, is still below
        // e. For example, cellOffset 60, cellW 12, a step of 16 and e 30 move to 44 (48 > 30),
        // then to 28 (32 > 30), then stop because 16 <= 30. The walk also stops at the first row.
        if (old_1 > e) {
            while (true) {
                if (cellOffset - cellW > e) {
                    LayoutNode prev = cookie.prevVisible();
                    if (prev != null) {
                        cellOffset -= delta;
                        cookie = prev.firstInLine();
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        } else {
            // Scrolling down moves forward while cellOffset plus both gaps is at or above e, as
            // long as one more step stays inside contentLength. For example, cellOffset 12, gaps
            // 4, a step of 16 and e 40 give 28 (16 <= 40), then 44 (32 <= 40), then stop because
            // 48 > 40.
            while (true) {
                if (cellOffset + gapBefore + gapAfter > e || (cellOffset + delta) >= contentLength) {
                    break;
                }
                cellOffset += delta;
                cookie = cookie.lastInLine().nextVisible();
            }
        }
        // The cache keeps the node before the first visible row. A null value means the view
        // starts at parent2.resetRow(), which getCurrentItem relies on.
        LayoutNode prev = cookie.prevVisible();
        if (prev == null) {
            currentCell = null;
        } else {
            currentCell = (ChainNode) prev;
        }
    }

    public void onScrollXChanged(int old_1, int e) {
    }

    /**
     * Scrolls by delta and paints straight into the primary buffer, clipped to the screen. When
     * the view has no parent or skin, nothing moves: neither scrollY nor the cache changes.
     */
    public final void animateScroll(final int delta) {
        final Widget2 parent = getParent2();
        final Container2 surface = getSkin();
        if (parent != null && surface != null) {
            synchronized (RepaintManager.lock) {
                final RepaintManager manager = RepaintManager.acquire(surface);
                if (manager != null) {
                    try {
                        applyScrollY(manager, delta,
                                manager.getPrimaryBuffer(), true, parent.getOffsetX3() + getAbsoluteX2(),
                                parent.getOffsetY3() + getAbsoluteY2());
                    } catch (final Throwable t) {
                    }
                    manager.endPaint();
                }
            }
            return;
        }
    }

    public final void onLayoutChangedStub() {
    }

    public final void smoothScrollY(final int y) {
        // y is passed on as a relative delta, not as a target offset.
        animateScroll(y);
    }

    public final void scrollToY(final int sy) {
        scrollToYAnimated(sy, true /* scroll */);
    }

    /**
     * The target is clamped first, so the delta handed to applyScrollY is already within range.
     * When animated, the view is repainted in the secondary buffer and its rectangle is copied to
     * the primary buffer, with up to two attempts. Without a parent or skin, applyScrollY runs
     * with no buffer and only updates the state.
     */
    public final void scrollToYAnimated(final int sy, final boolean scroll) {
        final int target = clampY(sy);
        final int oldScroll = getScrollY();

        // Without animation, only the row cache and scrollY are updated. No repaint is issued
        // here.
        if (!scroll) {
            onScrollYChanged(oldScroll, target);
            scrollY = target;
            return;
        }

        final Widget2 parent = getParent2();
        final Container2 surface = parent == null ? null : parent.getSkin();
        final int scroll1 = target - oldScroll;
        if (scroll1 == 0) {
            return;
        }

        getWidth();
        getHeight();

        final int runMax = 2;
        if (parent != null && surface != null) {
            synchronized (RepaintManager.lock) {
                for (int i_1 = 0; i_1 < runMax; ++i_1) {
                    final RepaintManager manager = RepaintManager.acquire(surface);
                    if (manager != null) {
                        try {
                            final Painter buffer = manager.getSecondaryBuffer();
                            final ImageSource primary = manager.getSurface();
                            final int offsetX1 = parent.getOffsetX3() + getAbsoluteX2();
                            final int offsetY1 = parent.getOffsetY3() + getAbsoluteY2();
                            final int w1 = getWidth(), h1_1 = getHeight();
                            applyScrollY(manager, scroll1, buffer, false, offsetX1, offsetY1);
                            // The source and destination rectangles are identical, so the view's
                            // area of the manager's surface is copied onto the primary buffer one
                            // to one.
                            manager.getPrimaryBuffer().drawImageRegion(primary,
                                    offsetX1, offsetY1, offsetX1 + w1, offsetY1 + h1_1,
                                    offsetX1, offsetY1, offsetX1 + w1, offsetY1 + h1_1);
                        } catch (final Throwable t) {
                        }
                        if (manager.endPaint()) {
                            return;
                        }
                    }
                }
                return;
            }
        }
        applyScrollY(null, scroll1, null, false, 0, 0);
    }

    // scrolls by delta, copies the still visible rows and repaints only the uncovered strip
    private void applyScrollY(final RepaintManager manager, final int delta, final Painter buffer, final boolean clampToScreen, final int absX, final int absY) {
        // The delta is clamped against the current offset. skip is the absolute distance really
        // moved, and the method returns early when that is 0.
        final int cScroll = offsetClampedY(delta);
        final int skip = cScroll > scrollY ? cScroll - scrollY : (scrollY - cScroll);
        if (skip == 0) {
            return;
        }

        // The row cache is moved before scrollY is updated, because onScrollYChanged receives both
        // old and new values explicitly.
        onScrollYChanged(this.scrollY, cScroll);
        this.scrollY = cScroll;

        if (getParent2() == null) {
            return;
        }

        final Container2 surface = getParent2().getSkin();
        // The header, footer and thumb are refreshed only when a header exists and there is
        // something to paint into.
        if (header != null && surface != null && buffer != null) {
            if (footer != null) {
                footer.layout(manager);
            }
            if (header != null) {
                header.layout(manager);
            }
            if (this.scroll != null) {
                this.scroll.applyTo(manager);
            }
        }

        if (surface != null && buffer != null) {
            // This reads scrollY after the update above, so oldValue already holds the new
            // position.
            final int oldValue = this.scrollY;
            // The view's top in skin coordinates. Negative values mean the view starts above the
            // visible skin.
            final int sy = getParent2().getOffsetY3() + getAbsoluteY2();
            getWidth();
            getHeight();

            final Container2 root = getParent2().getSkin();
            final int topClip = root.getMax();
            final int bottomClip = root.getHeight();
            final int clipWidth = Toolkit2.getInstance().getScreenHeight();

            // scTop is the content y shown at the top of the area being repainted. It moves down
            // together with pixelsTop whenever the top is clipped.
            int scTop = oldValue;
            final int pixelsLeft = absX;
            int pixelsTop = absY;

            final int sc1 = getWidth();
            final int scliph = getHeight();

            final int w = sc1 - (header == null ? 0 : header.getWidth());
            int h1 = scliph - (footer == null ? 0 : footer.getHeight());

            // Trims the part above the skin. For example, sy -30 moves pixelsTop and scTop down by
            // 30 and shortens h1 by 30.
            if (sy < 0) {
                final int skipY3 = -sy;
                pixelsTop += skipY3;
                h1 -= skipY3;
                scTop += skipY3;
            }

            if (sy + h1 > bottomClip) {
                h1 -= sy + h1 - bottomClip;
            }

            // Clips further against the screen, using root.getMax() as the skin's screen offset
            // and Toolkit2's screen height as the limit.
            if (clampToScreen) {
                final int screenY = pixelsTop + topClip;
                if (screenY < 0) {
                    pixelsTop += -screenY;
                    h1 -= -screenY;
                    scTop += -screenY;
                }

                if (screenY + h1 > clipWidth) {
                    h1 -= screenY + h1 - clipWidth;
                }
            }

            // The state has already moved, so a fully hidden view only skips the pixel work.
            if (h1 < 0) {
                return;
            }

            final Painter g1 = buffer;
            g1.setContext(clipBefore);
            g1.setClip(pixelsLeft, pixelsTop, w, h1);
            // The two translations put the painter's origin at pixelsTop - scTop, so the copyArea
            // and paint calls below work in content coordinates.
            g1.moveTo(pixelsLeft, pixelsTop);
            g1.moveTo(0, -scTop);
            // A partial scroll shifts the kept pixels by skip and repaints only the uncovered
            // rows. For example, with h1 200, skip 30 and delta < 0, 170 rows move down 30 and
            // scTop..scTop+30 is redrawn. When skip reaches h1, the whole area is repainted.
            if (skip < h1) {
                if (delta < 0) {
                    g1.copyArea(0, scTop, w, h1 - skip, 0, skip);
                    paintStripY(g1, scTop, scTop + skip);
                } else {
                    g1.copyArea(0, scTop + skip, w, h1 - skip, 0, -skip);
                    paintStripY(g1, scTop + h1 - skip, scTop + h1);
                }
            } else {
                paint(g1, 0, scTop, 0, scTop, w, h1);
            }
            g1.restoreContext(clipBefore);
        }
    }

    private void paintStripY(final Painter g1, final int y1, final int y22) {
        // Repaints the band from y1 to y22 across the full view width, with the origin at the
        // current scrollY.
        paint(g1, 0, scrollY, 0, y1, getWidth(), y22 - y1);
    }

    public final void animateScrollReversed(final int dy) {
        // The horizontal counterpart of animateScroll, painting into the primary buffer with
        // screen clipping. Unlike animateScroll, with no parent or skin it still calls
        // applyScrollX without a buffer, so scrollX and onScrollXChanged still update.
        final Widget2 parent = this.getParent2();
        final Container2 surface = parent == null ? null : parent.getSkin();
        if (parent != null && surface != null) {
            synchronized (RepaintManager.lock) {
                final RepaintManager manager = RepaintManager.acquire(parent.getSkin());
                if (manager != null) {
                    try {
                        applyScrollX(manager, dy, manager.getPrimaryBuffer(), true, parent.getOffsetX3() + getAbsoluteX2(),
                                parent.getOffsetY3() + getAbsoluteY2());
                    } catch (final Throwable t) {
                    }
                    manager.endPaint();
                }
            }
            return;
        }
        applyScrollX(null, dy, null, true, 0, 0);
    }

    public final void smoothScrollReversed(final int y) {
        animateScrollReversed(y);
    }

    public final void scrollXTo(final int sx) {
        scrollXAnimated(sx, true /* scroll */);
    }

    /**
     * The non-animated path clamps sx. The animated path passes the unclamped difference, and
     * applyScrollX clamps it against the current offset.
     */
    public final void scrollXAnimated(final int sx, final boolean scroll) {
        final Widget2 parent = this.getParent2();
        final int oldScroll = this.getScrollX();

        if (!scroll) {
            final int target = clampX(sx);
            onScrollXChanged(oldScroll, target);
            scrollX = target;
            return;
        }

        final int scroll1 = sx - oldScroll;
        if (scroll1 == 0) {
            return;
        }

        final int runMax = 2;
        // Kept outside the try block so that endPaint is reached even after a Throwable. It is
        // only called when a manager was acquired in that attempt.
        RepaintManager h_2 = null;
        getWidth();
        getHeight();
        if (parent != null && parent.getSkin() != null) {
            synchronized (RepaintManager.lock) {
                for (int i_1 = 0; i_1 < runMax; ++i_1) {
                    try {
                        h_2 = RepaintManager.acquire(parent.getSkin());
                        if (h_2 != null) {
                            final Painter buffer = h_2.getSecondaryBuffer();
                            final ImageSource primary = h_2.getSurface();
                            final int offsetX1 = parent.getOffsetX3() + getAbsoluteX2();
                            final int offsetY1 = parent.getOffsetY3() + getAbsoluteY2();
                            final int w1 = getWidth(), h1_1 = getHeight();
                            applyScrollX(h_2, scroll1, buffer, false, offsetX1, offsetY1);
                            h_2.getPrimaryBuffer().drawImageRegion(primary,
                                    offsetX1, offsetY1, offsetX1 + w1, offsetY1 + h1_1,
                                    offsetX1, offsetY1, offsetX1 + w1, offsetY1 + h1_1);
                        }
                    } catch (final Throwable t) {
                    }
                    if (h_2 != null && h_2.endPaint()) {
                        break;
                    }
                }
                return;
            }
        }
        applyScrollX(null, scroll1, null, false, 0, 0);
    }

    // horizontal counterpart of applyScrollY
    private void applyScrollX(final RepaintManager h_2, final int delta, final Painter buffer, final boolean clampToScreen, final int absX, final int absY) {
        // Mirrors applyScrollY. skip is the absolute horizontal distance really moved, and 0 means
        // nothing changes.
        final int cScroll = offsetClampedX(delta);
        final int skip = cScroll > scrollX ? cScroll - scrollX : (scrollX - cScroll);
        if (skip == 0) {
            return;
        }

        onScrollXChanged(this.scrollX, cScroll);
        this.scrollX = cScroll;

        if (getParent2() == null) {
            return;
        }

        final Container2 surface = getParent2().getSkin();
        // Unlike applyScrollY, the header, footer and thumb are refreshed here only when a footer
        // exists.
        if (this.footer != null && surface != null && buffer != null) {
            if (this.footer != null) {
                footer.layout(h_2);
            }
            if (this.header != null) {
                header.layout(h_2);
            }
            if (this.scroll != null) {
                this.scroll.applyTo(h_2);
            }
        }

        if (surface != null && buffer != null) {
            final int oldValue = this.scrollX;
            final int sx = getParent2().getOffsetX3() + getAbsoluteX2();
            getWidth();
            getHeight();

            final Container2 root = getParent2().getSkin();
            // root.getMin() serves as the skin's screen offset on this axis, and Toolkit2's screen
            // width as the screen limit.
            final int leftClip = root.getMin();
            final int rightClip = root.getWidth();
            final int clipHeight = Toolkit2.getInstance().getScreenWidth();

            int scLeft = oldValue;
            int pixelsLeft = absX;
            final int pixelsTop = absY;

            final int sc1 = getWidth();
            final int scliph = getHeight();

            int w = sc1 - (this.header == null ? 0 : header.getWidth());
            final int h1 = scliph - (footer == null ? 0 : footer.getHeight());

            // Trims the part left of the skin. For example, sx -20 moves pixelsLeft and scLeft
            // right by 20 and narrows w by 20.
            if (sx < 0) {
                final int skipX3 = -sx;
                pixelsLeft += skipX3;
                w -= skipX3;
                scLeft += skipX3;
            }

            if (sx + w > rightClip) {
                w -= sx + w - rightClip;
            }

            if (clampToScreen) {
                final int screenX = pixelsLeft + leftClip;
                if (screenX < 0) {
                    pixelsLeft += -screenX;
                    w -= -screenX;
                    scLeft += -screenX;
                }

                if (screenX + w > clipHeight) {
                    w -= screenX + w - clipHeight;
                }
            }

            if (w < 0) {
                return;
            }

            final Painter g1 = buffer;
            g1.setContext(clipAfter);
            g1.setClip(pixelsLeft, pixelsTop, w, h1);
            g1.moveTo(pixelsLeft, pixelsTop);
            g1.moveTo(-scLeft, 0);
            // A partial scroll shifts the kept columns by skip and repaints the uncovered strip. A
            // full repaint happens when skip reaches the width.
            if (skip < w) {
                if (delta < 0) {
                    g1.copyArea(scLeft, 0, w - skip, h1, skip, 0);
                    paintStripX(g1, scLeft, scLeft + skip);
                    // After a leftward scroll the caret is painted again at oldValue, which
                    // already holds the new scrollX.
                    CaretController.paintCaret(this, g1, oldValue, 0);
                } else {
                    g1.copyArea(scLeft + skip, 0, w - skip, h1, -skip, 0);
                    // The repainted strip starts one pixel left of the uncovered area when
                    // possible. For example, scLeft 100, w 300 and skip 40 give eraseX 360,
                    // lowered to 359, and 359..400 is redrawn.
                    int eraseX = scLeft + w - skip;
                    if (eraseX > 0) eraseX -= 1;
                    paintStripX(g1, eraseX, scLeft + w);
                }
            } else {
                paint(g1, scLeft, 0, scLeft, 0, w, h1);
            }
            g1.restoreContext(clipAfter);
        }
    }

    private void paintStripX(final Painter g1, final int x1, final int x2) {
        // Repaints the columns from x1 to x2 over the full view height, with the origin at the
        // current scrollX.
        paint(g1, scrollX, 0, x1, 0, x2 - x1, getHeight());
    }

    // counts the rows and measures the widest one
    private void recomputeExtents() {
        // The count starts at one row. Each ChainNode after the first node starts another row, and
        // non-empty nodes add their measured width to the current row. For example, first, a(20),
        // a ChainNode, b(30), c(10) give 2 rows, a breadth of 40 and a length of 2 * lineHeight.
        // With no first node, the length is still one lineHeight and the breadth is 0.
        final LayoutNode first = parent2.resetRow();
        final TailLink end = parent2.isLast();
        final int rowHeight = metrics.lineHeight;
        int rows = 1;
        int rowWidth = 0;
        int maxWidth = 0;
        final int width = getWidth();
        if (first != null) {
            // The first node itself is never measured. The walk stops at the branch's isLast()
            // node or at the end of the chain.
            for (LayoutNode node = first.nextVisible(); node != null && node != end; node = node.nextVisible()) {
                if (node instanceof ChainNode) {
                    rows++;
                    if (rowWidth > maxWidth) {
                        maxWidth = rowWidth;
                    }
                    rowWidth = 0;
                }
                if (!node.isEmpty()) {
                    // Each node is measured at the running row width, so its width may depend on
                    // where it falls in the row.
                    rowWidth += node.measure(this, metrics, rowWidth, scrollX, width);
                }
            }
        }
        // The last row is only closed here, because no ChainNode follows it.
        if (rowWidth != 0 && rowWidth > maxWidth) {
            maxWidth = rowWidth;
        }
        contentBreadth = maxWidth;
        contentLength = rows * rowHeight;
    }

    public final LayoutNode itemAt(final int x, final int y) {
        // Returns the node under the view point, or null when no fragment from the cached row
        // onward contains it.
        return findItemAtWithin(x, y, new Position()).node;
    }

    /**
     * Adding scrollY turns the view y into content y before the walk from the cached row. Only
     * fragments reached after the cache can match. out.node is null when none does.
     */
    public final Position findItemAtWithin(final int x, final int y, final Position out) {
        synchronized (hitTester) {
            hitTester.begin(getCurrentItem(), cellOffset, scrollX, scrollY, getWidth(), getHeight(), metrics);
            // View y is turned into content y by adding scrollY. The result is turned back by
            // subtracting it, so out.y is relative to the visible top.
            final int contentY = y + scrollY;
            while (hitTester.current != null && !hitTester.fragmentBounds.contains(x, contentY)) {
                hitTester.advance();
            }
            if (hitTester.current == null) {
                out.node = null;
            } else {
                final LayoutNode node = hitTester.current;
                final Rect bounds = hitTester.fragmentBounds;
                out.assign(node, bounds.x, bounds.y - scrollY);
            }
            return out;
        }
    }

    /**
     * Matches by row band only. Each fragment's y with the walker's lineSpan as its height is
     * tested against contentY, so the first fragment of the row containing y wins.
     */
    public final Position locateRow(final int y, final Position out) {
        synchronized (hitTester) {
            hitTester.begin(getCurrentItem(), cellOffset, scrollX, scrollY, getWidth(), getHeight(), metrics);
            final int contentY = y + scrollY;
            final int lineHeight = hitTester.lineSpan;
            while (hitTester.current != null && !Rect.containsPoint(0, hitTester.fragmentBounds.y, 5, lineHeight, 1, contentY)) {
                hitTester.advance();
            }
            if (hitTester.current == null) {
                out.node = null;
            } else {
                final LayoutNode node = hitTester.current;
                final Rect bounds = hitTester.fragmentBounds;
                out.assign(node, bounds.x, bounds.y - scrollY);
            }
            return out;
        }
    }

    /**
     * Widths are summed from the row's first node. The first node whose span passes x is returned,
     * with offsetX shifted left by scrollX and offsetY kept from out. For example, widths 10, 15
     * and 20 with x 18 return the second node at 10 - scrollX. Zero-width nodes never match, and
     * an x past the row's end leaves node null.
     */
    public final Position locateInRow(final LayoutNode item, final int x, final Position out) {
        if (x >= 0 && item != null) {
            final LayoutNode rowStart = item.firstInLine();
            final LayoutNode rowEnd = item.lastInLine();
            int position = 0;
            out.node = null;
            final GlyphRow rowMetrics = getMetrics();
            final int width = getWidth();
            LayoutNode current = rowStart;
            while (true) {
                final int itemWidth = current.measure(this, rowMetrics, position, scrollX, width);
                if (itemWidth != 0 && position + itemWidth > x) {
                    out.assign(current, position - scrollX, out.offsetY);
                    return out;
                }
                if (current == rowEnd) {
                    break;
                }
                position += itemWidth;
                current = current.nextVisible();
            }
            return out;
        }
        out.node = null;
        return out;
    }

    public final Position findVisible(final LayoutNode item) {
        return findVisible(item, new Position());
    }

    /**
     * The walk starts at the cached row within the view's size, so a node above the cache is not
     * found and gives a null node. centerOn and centerOnIfNeeded rely on that result to decide
     * whether to reveal the target first.
     */
    public final Position findVisible(final LayoutNode item, final Position out) {
        synchronized (hitTester) {
            hitTester.begin(getCurrentItem(), cellOffset, scrollX, scrollY, getWidth(), getHeight(), metrics);
            while (hitTester.current != null && hitTester.current != item) {
                hitTester.advance();
            }
            if (hitTester.current == null) {
                out.node = null;
            } else {
                final LayoutNode node = hitTester.current;
                final Rect bounds = hitTester.fragmentBounds;
                out.assign(node, bounds.x, bounds.y - scrollY);
            }
            return out;
        }
    }

    public final Position findFirstFor(final LayoutNode item) {
        return findFirstFor(item, new Position());
    }

    // searches from the first node, in content coordinates
    public final Position findFirstFor(final LayoutNode item, final Position out) {
        synchronized (hitTester) {
            // The walk starts at the branch's first row, at y maxAscent, with no scroll and
            // unbounded size. The result is in content coordinates, not shifted by scrollY.
            hitTester.begin(parent2.resetRow(), metrics.maxAscent, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, metrics);
            while (hitTester.current != null && hitTester.current != item) {
                hitTester.advance();
            }
            if (hitTester.current == null) {
                out.node = null;
            } else {
                final LayoutNode node = hitTester.current;
                final Rect bounds = hitTester.fragmentBounds;
                out.assign(node, bounds.x, bounds.y);
            }
            return out;
        }
    }

    public final void onLayoutChanged(final TextChange change) {
        // Re-measures and repaints at the current vertical offset, clamped to the new extents.
        scrollToPosition(getScrollY());
    }

    protected void onRangeInserted(final int x, final int y) {
    }

    protected void onRangeRemoved(final int x, final int y) {
    }

    protected void onRangeChanged(final int x, final int y) {
    }

    protected void onRangeMoved(final int x, final int y) {
    }

    protected void onRangeFilled(final int x, final int y) {
    }

    protected final int getCursorAt(final int x, final int y) {
        return 18;
    }

    /**
     * Each input callback below passes its arguments unchanged to the CaretMover. The targets do
     * not always match the callback names: onMouseWheel goes to mouseClicked, onKeyTyped to
     * tripleClick and onKeyPressed to contextPressed.
     */
    public void onMousePressed(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.mousePressed(x, y, shift, ctrl);
    }

    public void onStateChanged(final boolean gained, final boolean temporary) {
        scrollHandler.focusChanged(gained, temporary);
    }

    public void onMouseReleased(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.mouseReleased(x, y, shift, ctrl);
    }

    public void onMouseDragged(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.mouseDragged(x, y, shift, ctrl);
    }

    public void onMouseMoved(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.mouseMoved(x, y, shift, ctrl);
    }

    public void onMouseEntered(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.mouseEntered(x, y, shift, ctrl);
    }

    public void onMouseExited(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.mouseExited(x, y, shift, ctrl);
    }

    public void onMouseWheel(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.mouseClicked(x, y, shift, ctrl);
    }

    public void onDoubleClick(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.doubleClick(x, y, shift, ctrl);
    }

    public void onKeyTyped(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.tripleClick(x, y, shift, ctrl);
    }

    public void onKeyReleased(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.longPress(x, y, shift, ctrl);
    }

    public void onDragStart(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.dragStarted(x, y, shift, ctrl);
    }

    public void onDragEnd(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.dragEnded(x, y, shift, ctrl);
    }

    public void scheduleScroll(final int x, final int y, final int amount) {
        // The layer is added only when the content is taller than the view and a skin exists.
        final Container2 skin = getSkin();
        if (canScrollDown() && skin != null) {
            skin.addLayer(new WheelScroller(skin, this, amount));
        }
    }

    // scrolls in steps, adapting the step count so that the whole move takes about the given time
    public final void smoothScrollTimed(final int distance, final long duration) {
        // Works on the absolute distance with a separate sign. remaining is clipped so the
        // animation never asks to go past 0 or maxScrollY().
        final int direction = distance > 0 ? 1 : -1;
        // A distance of 0 gives direction -1 and remaining 0. The loop then never runs.
        int remaining = direction * distance;
        final int max = maxScrollY();
        if (direction > 0) {
            if (scrollY + remaining > max) {
                remaining = max - scrollY;
            }
        } else if (scrollY - remaining < 0) {
            remaining = scrollY;
        }
        // The first step is a tenth of the distance, at least 1 pixel. steps is the ceiling of
        // remaining / step. For example, 95 pixels give step 9 and steps 10 + 1 = 11.
        int step = remaining / 10;
        if (step == 0) {
            step = 1;
        }
        int steps = remaining / step + (remaining % step > 0 ? 1 : 0);
        final long start = System.currentTimeMillis();
        long now = start;
        // This runs on the calling thread, which is blocked until the last step has been issued.
        while (remaining > 0 && steps > 0) {
            animateScroll(direction * step);
            remaining -= step;
            steps--;
            final long before = now;
            // wait for the clock to advance
            while ((now = System.currentTimeMillis()) == before) {
            }
            final long timeLeft = duration - (now - start);
            // Predicts the remaining time as the duration of the last step times the steps left.
            // steps is raised while the prediction is short of timeLeft, up to one step per pixel,
            // and lowered to no fewer than 1 while it overshoots.
            long estimate = (now - before) * steps;
            if (estimate < timeLeft) {
                long next;
                for (; steps <= remaining && estimate < timeLeft; steps++, estimate = next) {
                    next = (now - before) * (steps + 1);
                }
            } else if (estimate > timeLeft) {
                long next;
                for (; steps > 1 && estimate > timeLeft; steps--, estimate = next) {
                    next = (now - before) * (steps - 1);
                }
            }
            // The remaining distance is spread over the adjusted step count. When that leaves a
            // single step, a zero step or one larger than remaining, the next step takes all of
            // remaining.
            step = steps == 0 ? remaining : (int) ((float) remaining / steps);
            if (steps != 1 && step != 0 && step <= remaining) {
                continue;
            }
            step = remaining;
        }
    }

    public void onHoverStart(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.hoverStarted(x, y, shift, ctrl);
    }

    public final void onHoverEnd(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.hoverEnded(x, y, shift, ctrl);
    }

    public void onKeyPressed(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.contextPressed(x, y, shift, ctrl);
    }

    public void onFocusGained(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.contextReleased(x, y, shift, ctrl);
    }

    public void onFocusLost(final int x, final int y, final boolean shift, final boolean ctrl) {
        scrollHandler.secondaryClick(x, y, shift, ctrl);
    }

    public void onItemPressed(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    protected final int getItemCursor(final LayoutNode item, final int x, final int y) {
        return 17;
    }

    public void onItemSwapped(final LayoutNode item, final LayoutNode replacement, final int x, final int y) {
    }

    public void onItemUpdated(final LayoutNode item, final boolean selected, final boolean extend, final int x, final int y, final int width, final int height) {
    }

    public void onItemReleased(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemDragged(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemMeasured(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemShown(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemHidden(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemClicked(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemDoubleTapped(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemDropped(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemLongPressed(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemDragStarted(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemDragEnded(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemFocused(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemBlurred(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemSelected(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public void onItemDeselected(final LayoutNode item, final int x, final int y, final int width, final int height) {
    }

    public final int getItemCursorAt(final LayoutNode item, final int x, final int y, final int width, final int height) {
        return 17;
    }

    public void setCenter(final LayoutNode item) {
    }

    public void onItemDetached(final LayoutNode item) {
    }

    public final void selectItem(final LayoutNode item, final boolean changeCaret) {
        // Scrolls to the nearest edge when needed. changeCaret decides whether to repaint
        // afterwards.
        revealItem(this, item, changeCaret);
    }

    public final void ensureVisibleTop(final LayoutNode target, final boolean moveCaretOnFailure) {
        revealItem(this, target, moveCaretOnFailure, 1);
    }

    public final void ensureVisibleBottom(final LayoutNode target, final boolean moveCaretOnFailure) {
        revealItem(this, target, moveCaretOnFailure, 2);
    }

    public static void revealItem(final BaseTimelineView view, final LayoutNode loc, final boolean moveCaretOnFail) {
        revealItem(view, loc, moveCaretOnFail, 0);
    }

    /**
     * how selects where a vertically hidden item ends up: 0 at the nearest edge, 1 at the top, 2
     * at the bottom. Any other value throws, but only when a vertical move is needed. The
     * horizontal move always goes to the nearest edge, and both scrolls run without animation.
     */
    public static void revealItem(final BaseTimelineView view, final LayoutNode loc, final boolean moveCaretOnFail, final int how) {
        if (loc == null || view == null) {
            return;
        }

        final Position bookmark = view.findFirstFor(loc);
        if (bookmark == null || bookmark.node == null) {
            return;
        }

        final int scrollX_ = view.getScrollX(), scrollY_ = view.getScrollY();
        int w = view.getWidth(), h1 = view.getHeight();
        view.getCellWidth();
        view.getLeadingGap();
        final int mh = view.getCellHeight();
        // Without an adapter, the visible size is corrected for a header or footer about to appear
        // or disappear. A header that is needed but still has zero width takes headerSize off w,
        // and one that is shown but no longer needed gives its width back.
        if (view.adapter == null) {
            final int headerSize = view.canScrollDown() ? view.getHeaderSize() : 0, footerSize = view.canScrollRight() ? view.getFooterSize() : 0;
            if (headerSize > 0 && view.header != null && view.header.getWidth() == 0) {
                w -= headerSize;
            }

            else if (headerSize == 0 && view.header != null && view.header.getWidth() > 0) {
                w += view.header.getWidth();
            }

            if (footerSize > 0 && view.footer != null && view.footer.getHeight() == 0) {
                h1 -= footerSize;
            }

            else if (footerSize == 0 && view.footer != null && view.footer.getHeight() > 0) {
                h1 += view.footer.getHeight();
            }
        }

        final int x = bookmark.offsetX, y = bookmark.offsetY;
        final int visibleX = x - scrollX_, visibleY = y - scrollY_;
        final int itemWidth = loc.measure(view, view.getMetrics(), x, visibleX, w);
        // The item counts as horizontally hidden unless it lies fully within 0..w-1. It counts as
        // vertically hidden unless its whole row height fits in 0..h1.
        final boolean newX = !(visibleX + itemWidth <= w - 1 && visibleX >= 0);
        final boolean newY = !(visibleY >= 0 && visibleY + mh <= h1);
        final boolean needsMovement = moveCaretOnFail && (!newX || !newY);

        if (newY) {
            final boolean animate = false;
            if (how == 0) {
                // nearest edge
                if (visibleY < 0) {
                    // scrollY_ + visibleY equals y, so the row's top lands at the view top. For
                    // example, scrollY 300 and y 250 give 250.
                    view.scrollToYAnimated(scrollY_ + -(-visibleY), animate);
                } else {
                    // Moves just enough to bring the row's bottom to the view bottom. For example,
                    // scrollY 300, h1 200, mh 16 and y 520 give visibleY 220 and a target of 300 +
                    // 36 = 336.
                    view.scrollToYAnimated(scrollY_ + (visibleY + mh - h1), animate);
                }
            } else if (how == 1) {
                // top
                view.scrollToYAnimated(y, animate);
            } else {
                if (how != 2) {
                    throw new RuntimeException("unknown how: " + how);
                }
                // bottom
                view.scrollToYAnimated(y + mh - h1, animate);
            }
        }

        if (newX) {
            final boolean animate = false;
            if (visibleX < 0) {
                view.scrollXAnimated(scrollX_ + -(-visibleX), animate);
            } else {
                // Works out to scrollX_ + visibleX + itemWidth - w + 1, so the item ends at column
                // w - 1. For example, scrollX 0, w 300, visibleX 290 and width 20 give 11.
                view.scrollXAnimated(scrollX_ + (1 - (w - (visibleX + itemWidth))), animate);
            }
        }

        // The scrolls above were not animated and did not repaint, so this is the only repaint,
        // and it happens only when moveCaretOnFail is true.
        if (moveCaretOnFail) {
            if (view.adapter != null) {
                view.adapter.refreshSkin();
            } else {
                view.paintSkin();
                if (view.header != null) view.header.paintSkin();
                if (view.footer != null) view.footer.paintSkin();
            }
        }
    }

    public final void centerOn(final LayoutNode target, final boolean redraw) {
        // A target not found from the cached row is first revealed at the nearest edge and then
        // looked up again. The method gives up if it is still not found.
        Position bookmark = findVisible(target);
        if (bookmark == null || bookmark.node == null) {
            revealItem(this, target, false);
            bookmark = findVisible(target);
            if (bookmark == null || bookmark.node == null) {
                return;
            }
        }

        final int scrollX_ = getScrollY();
        // Places the row's top at half the height minus half a line. For example, height 200 and
        // lineHeight 16 give a margin of 92, so offsetY 150 scrolls by 58. redraw is passed as the
        // animate flag.
        final int marginY = getHeight() / 2 - getMetrics().lineHeight / 2;
        scrollToYAnimated(scrollX_ + (bookmark.offsetY - marginY), redraw);
    }

    /**
     * Only a target missing from the walk from the cached row gets revealed and centred. When the
     * target is found, the view is only repainted, and only if preventAnnoyance is true.
     */
    public final void centerOnIfNeeded(final LayoutNode target, final boolean preventAnnoyance) {
        final Position loc = findVisible(target);
        if (loc == null || loc.node == null) {
            revealItem(this, target, false);
            final Position bookmark = findVisible(target);
            if (bookmark == null || bookmark.node == null) {
                if (preventAnnoyance) paintSkin();
                return;
            }

            final int scrollX_ = getScrollY();
            final int my = getHeight() / 2 - getMetrics().lineHeight / 2;
            scrollToYAnimated(scrollX_ + (bookmark.offsetY - my), preventAnnoyance);
            return;
        }

        if (preventAnnoyance) paintSkin();
    }

    private final boolean isVisible(final Position loc) {
        // True only when the whole line at loc.offsetY fits between 0 and the view height.
        if (loc==null) return false;
        return loc.offsetY >= 0 && loc.offsetY + getMetrics().lineHeight <= getHeight();
    }

    public final Rect fillRect(final Rect io) {
        // Writes the view's position and size into io and returns the same object.
        io.x = getX();
        io.y = getY();
        io.width = getWidth();
        io.height = getHeight();
        return io;
    }

    public final void refreshSelection() {
        // Uses the same repaint routing as moveTo: through the adapter when one is set, and
        // otherwise the view, header and footer each repaint themselves.
        if (adapter != null) {
            adapter.refreshSkin();
        } else {
            paintSkin();
            if (header != null) header.paintSkin();
            if (footer != null) footer.paintSkin();
        }
    }

    protected BaseTimelineView(final DecoratedBranch parent, final GlyphRow metrics, final ColorSpec bg, final VerticalCell header) {
        this(parent, parent, metrics, bg, header);
    }

    protected BaseTimelineView(final DecoratedBranch rootPane, final DecoratedBranch parent, final GlyphRow metrics, final ColorSpec bg, final VerticalCell header) {
        this(rootPane, parent, metrics, bg, header, null);
    }

    protected BaseTimelineView(final DecoratedBranch rootPane, final DecoratedBranch parent, final GlyphRow metrics, final ColorSpec bg, final VerticalCell header, final HorizontalCell footer) {
        // The order matters. The branch is attached and metrics are set before onLayoutStart and
        // recomputeExtents, which walk parent2 and read metrics.lineHeight. A subclass override of
        // onLayoutStart runs here before the subclass's own field initializers, and header and
        // footer are assigned only after measuring.
        attachParent(parent);
        cursorFinder = new FlowState(this);
        hitTester = new FlowState(this);
        painter = new LayoutPainter(this);
        scrollHandler = new CaretMover(this);
        this.metrics = metrics;
        onLayoutStart();
        recomputeExtents();
        scrollY = 0;
        scrollX = 0;
        // Starts the row cache at the first row, matching what moveTo sets.
        currentCell = null;
        cellOffset = metrics.maxAscent;
        this.header = header;
        this.footer = footer;
        fillColor = bg;
    }
}
