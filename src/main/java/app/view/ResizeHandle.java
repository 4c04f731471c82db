/*
 * Turns a press on a widget into a drag resize of a timeline view. installHandle pushes a
 * ResizeHandle layer onto the root group's container and opens an edit there. The handle then
 * waits until the pointer leaves a small square around the press point. Based on the strip the
 * pointer left through and the directions the view can scroll, it releases itself and pushes a
 * vertical, horizontal or diagonal scroller layer. The header and footer items stay marked active
 * until that layer stops. A right-button release, or leaving the window, instead releases the
 * handle and shows the popup menu for the widget.
 */
package app.view;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.Widget;
import app.board.input.Widget2;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.DragScroller;
import app.scroll.timeline.HorizontalItem;
import app.scroll.timeline.HorizontalScroller;
import app.scroll.timeline.VerticalItem;
import app.scroll.timeline.VerticalScroller;

public class ResizeHandle extends Layer {
    protected final Container2 host;
    private final Widget target;
    private final boolean reversed;
    private final int originX;
    private final int originY;
    private final naja.awt.Rect centerZone;
    private final naja.awt.Rect verticalZone;
    private final naja.awt.Rect horizontalZone;

    /**
     * Installs a non-reversed handle. Nothing happens for a null widget or for one with no root
     * group.
     */
    public static void attachResize(Widget widget, int x, int y, boolean forward, boolean reverse) {
        attachResizeChecked(false, widget, x, y, forward, reverse);
    }

    public static void attachResizeChecked(boolean reversed, Widget widget, int x, int y, boolean forward, boolean reverse) {
        if (widget == null) {
            return;
        }
        Widget2 rootGroup = widget.findRootGroup();
        if (rootGroup == null) {
            return;
        }
        installHandle(reversed, widget, x, y);
    }

    public static void rejectResize(Widget2 delivery, int containingX, int containingY) {
        throw new RuntimeException("unsupported. if needed, vmdisp must be passed se to be threadsafe");
    }

    public void mouseMovedOrDragged(int x, int y, boolean ignored, boolean ctrl) {
        // Moves inside the 11 by 11 square around the press point are ignored, so a small jitter
        // never starts a resize.
        if (centerZone.containsPoint(x, y)) {
            return;
        }
        // The handle pops itself before a direction is chosen, so it handles only the first move
        // that leaves the dead zone.
        releaseHandle();
        Widget2 rootGroup = target.findRootGroup();
        // In reversed mode the direction of the move does not matter: any view that can scroll
        // down or right starts a resize, and dispatchResize picks the axes.
        if (reversed) {
            if (target instanceof BaseTimelineView
                    && (((BaseTimelineView) target).canScrollDown()
                    || ((BaseTimelineView) target).canScrollRight())) {
                startResize((BaseTimelineView) target, x, y);
            }
        } else if (verticalZone.containsPoint(x, y)
                && (target instanceof BaseTimelineView)
                && ((BaseTimelineView) target).canScrollDown()) {
            // Leaving through the vertical strip means the move was mostly vertical. Example: with
            // a press at (100,40), the pointer at (102,80) lies in x 95 to 105, so a resize starts
            // if the view can scroll down.
            startResize((BaseTimelineView) target, x, y);
        } else if (horizontalZone.containsPoint(x, y)
                && (target instanceof BaseTimelineView)
                && ((BaseTimelineView) target).canScrollRight()) {
            // Leaving through the horizontal strip means the move was mostly sideways. Example:
            // the pointer at (150,42) lies in y 35 to 45, so a resize starts if the view can
            // scroll right.
            startResize((BaseTimelineView) target, x, y);
        } else {
            rejectResize(rootGroup, originX - rootGroup.getX(), originY - rootGroup.getY());
        }
    }

    public void startResize(BaseTimelineView probably, int x, int y) {
        // The flag is inverted on the way to the scroller layers, so a non-reversed handle passes
        // true.
        dispatchResize(!reversed, probably, x, y);
    }

    private static void dispatchResize(boolean flag, BaseTimelineView probably, int x, int y) {
        if (probably == null) {
            return;
        }
        Container2 view = probably.getSkin();
        if (view == null) {
            return;
        }
        Layer resizeLayer = null;
        // Layer choice: both directions give DiagonalResize, right only gives HorizontalResize,
        // and down only gives VerticalResize. With neither, no item is marked and no layer is
        // added.
        boolean hasLast = probably.canScrollRight();
        boolean hasDown = probably.canScrollDown();
        if (hasLast && hasDown) {
            resizeLayer = new DiagonalResize(view, flag, probably, x, y);
        } else if (hasLast && !hasDown) {
            resizeLayer = new HorizontalResize(view, flag, probably, x);
        } else if (!hasLast && hasDown) {
            resizeLayer = new VerticalResize(view, flag, probably, y);
        }
        VerticalItem layoutFrame1 = !hasDown ? null : (VerticalItem) probably.getHeaderView();
        if (layoutFrame1 != null) {
            // The header and footer items stay active for as long as the scroller layer runs; the
            // stop methods of the nested Resize classes clear the flags again.
            layoutFrame1.active = true;
            layoutFrame1.refreshMarkers();
        }
        HorizontalItem layoutFrame2 = !hasLast ? null : (HorizontalItem) probably.getFooterView();
        if (layoutFrame2 != null) {
            layoutFrame2.active = true;
            layoutFrame2.refreshMarkers();
        }
        Container2 dom;
        if (resizeLayer != null) {
            dom = probably.getSkin();
            if (dom != null) {
                dom.addLayer(resizeLayer);
            }
        }
    }

    @Override
    public void started() {
        // Releases the handle when started is delivered, if the handle is still the top layer.
        releaseHandle();
    }

    @Override
    public void exitedWindow(int x, int y, boolean ignored, boolean ctrl) {
        // Leaving the window is handled like a right-button release: the root skin is refreshed,
        // the handle released and a popup shown.
        releasedRightMouseButton(x, y, ignored, ctrl);
    }

    @Override
    public void releasedRightMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        Widget2 rootGroup = target.findRootGroup();
        if (rootGroup != null) {
            rootGroup.refreshSkin();
        }
        releaseHandle();
        // The popup appears only when the root group is a JovView; the root skin is refreshed
        // before that either way.
        if (rootGroup instanceof JovView) {
            ((JovView) rootGroup).showPopupMenu(target);
        }
    }

    private void releaseHandle() {
        // Pops the layer and closes the edit only while this handle is the top layer, which pairs
        // with the beginEdit in the constructor.
        if (host.peekLayer() == this) {
            host.popLayer();
            host.endEdit();
        }
    }

    @Override
    public void start() {
        naja.awt.Toolkit2 toolkit = naja.awt.Toolkit2.getInstance();
        boolean showVertical = target instanceof BaseTimelineView
                && ((BaseTimelineView) target).canScrollDown();
        boolean showHorizontal = target instanceof BaseTimelineView
                && ((BaseTimelineView) target).canScrollRight();
        Widget2 dom = target.findRootGroup();
        BrowserWindow browserWindow = dom == null ? null : ((JovView) dom).delegate;
        // The cursor code depends on the directions the view can scroll and on reversed. Example:
        // both directions and not reversed gives 19; neither direction gives 20 or 21.
        if (showVertical && showHorizontal) {
            if (reversed) {
                toolkit.setCursor(browserWindow, 16);
            } else {
                toolkit.setCursor(browserWindow, 19);
            }
        } else if (showVertical && !showHorizontal) {
            if (reversed) {
                toolkit.setCursor(browserWindow, 14);
            } else {
                toolkit.setCursor(browserWindow, 17);
            }
        } else if (!showVertical && showHorizontal) {
            if (reversed) {
                toolkit.setCursor(browserWindow, 15);
            } else {
                toolkit.setCursor(browserWindow, 18);
            }
        } else {
            if (reversed) {
                toolkit.setCursor(browserWindow, 20);
            } else {
                toolkit.setCursor(browserWindow, 21);
            }
        }
    }

    @Override
    public void stop() {
        naja.awt.Toolkit2 toolkit = naja.awt.Toolkit2.getInstance();
        Widget2 dom = target.findRootGroup();
        BrowserWindow browserWindow = dom == null ? null : ((JovView) dom).delegate;
        if (target instanceof BaseTimelineView
                && (((BaseTimelineView) target).canScrollDown()
                || ((BaseTimelineView) target).canScrollRight())) {
            toolkit.setCursor(browserWindow, 0);
        } else {
            toolkit.setCursor(browserWindow, 0);
        }
    }

    private static void installHandle(boolean flag, Widget widget, int x, int y) {
        Widget2 dom = widget.findRootGroup();
        Container2 view = dom == null ? null : dom.getSkin();
        if (view != null) {
            view.addLayer(new ResizeHandle(view, flag, widget, x, y));
        }
    }

    private ResizeHandle(Container2 host, boolean flag, Widget widget, int x, int y) {
        this.host = host;
        // The edit opened here is closed by releaseHandle when the handle pops itself.
        host.beginEdit();
        reversed = flag;
        // The origin is the widget position plus the press offset. Example: a widget at (90,30)
        // pressed at (10,10) gives (100,40).
        originX = widget.getX() + x;
        originY = widget.getY() + y;
        target = widget;
        // small dead zone around the press point; the two strips extend it across the view
        int halfX = 5;
        int halfY = 5;
        int centerWidth = halfX;
        int centerHeight = halfY;
        int targetW = host.getWidth();
        int targetH = host.getHeight();
        // With a half size of 5 the square spans 11 pixels each way, so origin (100,40) gives
        // (95,35,11,11). The strips become (95,0,11,height) and (0,35,width,11), using the host's
        // size.
        centerZone = new naja.awt.Rect(originX - centerWidth, originY - centerHeight,
                centerWidth * 2 + 1, centerHeight * 2 + 1);
        verticalZone = new naja.awt.Rect(centerZone.x, 0, centerZone.width, targetH);
        horizontalZone = new naja.awt.Rect(0, centerZone.y, targetW, centerZone.height);
    }

    /**
     * Vertical scroller layer. On stop it clears the header item's active flag and refreshes its
     * markers before the base stop runs.
     */
    private static class VerticalResize extends VerticalScroller {
        @Override
        public final void stop() {
            VerticalItem verticalFrameItem = (VerticalItem) host.getHeaderView();
            if (verticalFrameItem != null) {
                verticalFrameItem.active = false;
                verticalFrameItem.refreshMarkers();
            }
            super.stop();
        }

        public VerticalResize(Container2 host, boolean flag, BaseTimelineView baseTimelineView, int y) {
            super(host, flag, baseTimelineView, y);
        }
    }

    /**
     * Horizontal scroller layer. On stop it clears the footer item's active flag and refreshes its
     * markers before the base stop runs.
     */
    private static class HorizontalResize extends HorizontalScroller {
        @Override
        public final void stop() {
            HorizontalItem horizontalFrameItem = (HorizontalItem) host.getFooterView();
            if (horizontalFrameItem != null) {
                horizontalFrameItem.active = false;
                horizontalFrameItem.refreshMarkers();
            }
            super.stop();
        }

        public HorizontalResize(Container2 host, boolean flag, BaseTimelineView baseTimelineView, int x) {
            super(host, flag, baseTimelineView, x);
        }
    }

    /**
     * Two-axis scroller layer. On stop it clears both the header and the footer items before the
     * base stop runs.
     */
    private static class DiagonalResize extends DragScroller {
        @Override
        public final void stop() {
            VerticalItem verticalFrameItem = (VerticalItem) host.getHeaderView();
            if (verticalFrameItem != null) {
                verticalFrameItem.active = false;
                verticalFrameItem.refreshMarkers();
            }
            HorizontalItem horizontalFrameItem = (HorizontalItem) host.getFooterView();
            if (horizontalFrameItem != null) {
                horizontalFrameItem.active = false;
                horizontalFrameItem.refreshMarkers();
            }
            super.stop();
        }

        public DiagonalResize(Container2 host, boolean flag, BaseTimelineView baseTimelineView, int x, int y) {
            super(host, flag, baseTimelineView, x, y);
        }
    }
}
