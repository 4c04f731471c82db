/*
 * Concrete vertical cell that holds the selected and active flags read through VerticalCell, and
 * turns input into cursor changes, VerticalScroller layers and WheelScroller layers.
 */
package app.scroll.timeline;

import app.board.input.Bounds;
import app.board.input.Container2;
import naja.awt.Toolkit2;

public class VerticalItem extends VerticalCell {
    public boolean selected = false;
    public boolean active = false;

    public final void refreshMarkers() {
        topMarker.refresh();
        bottomMarker.refresh();
    }

    public void setStyle(final BaseTimelineView newStyle) { this.style = newStyle; }

    @Override
    public void onScrolled(int x, int y, int direction) {
        // A wheel event adds a WheelScroller carrying the direction, but only when the view
        // scrolls down and has a skin.
        final Container2 skin = style.getSkin();
        if (style.canScrollDown() && skin != null) {
            skin.addLayer(new WheelScroller(skin, style, direction));
        }
    }

    @Override
    public void measure(final Bounds out) {
        final int height = style.getHeaderSize();
        // The header size fills the first, third and fifth slots; getMinHeight fills the second
        // and Integer.MAX_VALUE the rest.
        out.setAll(height, getMinHeight(), height, Integer.MAX_VALUE, height, Integer.MAX_VALUE);
    }

    @Override
    public void onMouseReleased(int x, int y, boolean left, boolean right) {
        // A release marks the item active; the cursor changes only if the view scrolls down, but
        // the markers always repaint.
        active = true;
        final Toolkit2 awt = Toolkit2.getInstance();
        if (style.canScrollDown()) {
            awt.setCursor(getSkin(), 22);
        }
        refreshMarkers();
    }

    @Override
    public void onStateChanged(boolean left, boolean right) {
        active = false;
        final Toolkit2 awt = Toolkit2.getInstance();
        if (style.canScrollDown()) {
            awt.setCursor(getSkin(), 0);
        }
        refreshMarkers();
    }

    @Override
    public void onMouseDragged(int x, int y, boolean left, boolean right) {
        final Container2 skin = style.getSkin();
        if (skin != null && style.canScrollDown()) {
            // The scroller gets the pointer's absolute y: the parent's offset plus this item's
            // absolute y plus the local y.
            skin.addLayer(new VerticalScroller(skin,
                    style, getParent2().getOffsetY3() + getAbsoluteY2() + y
            ));
        }
    }

    @Override
    public void onKeyPressed(int key, int mods, boolean consumed, boolean pressed) { onMouseDragged(key, mods, consumed, pressed); }
    @Override
    public void onDoubleClick(int x, int y, boolean left, boolean right) { onMouseDragged(x, y, left, right); }

    public VerticalItem(final BaseTimelineView style) { setStyle(style); }
    public VerticalItem() {}
}
