/*
 * Concrete horizontal cell that holds the selected and active flags HorizontalCell reports to its
 * markers, and turns input into cursor changes and HorizontalScroller layers.
 */
package app.scroll.timeline;

import app.board.input.Bounds;
import app.board.input.Container2;
import naja.awt.Toolkit2;

public class HorizontalItem extends HorizontalCell {
    public boolean selected = false;
    public boolean active = false;

    public final void refreshMarkers() {
        startMarker.refresh();
        endMarker.refresh();
    }

    public void setStyle(final BaseTimelineView newStyle) { this.style = newStyle; }

    @Override
    public void measure(final Bounds out) {
        final int max = style.getFooterSize();
        // The footer size fills the second, fourth and sixth slots; getMinWidth fills the first
        // and Integer.MAX_VALUE the others.
        out.setAll(getMinWidth(), max, Integer.MAX_VALUE, max, Integer.MAX_VALUE, max);
    }

    @Override
    public void onMouseReleased(int x, int y, boolean left, boolean right) {
        // A release marks the item active; the cursor changes only if the view scrolls right, but
        // the markers always repaint.
        active = true;
        final Toolkit2 awt = Toolkit2.getInstance();
        if (style.canScrollRight()) {
            awt.setCursor(getSkin(), 23);
        }
        refreshMarkers();
    }

    @Override
    public void onStateChanged(boolean left, boolean right) {
        active = false;
        final Toolkit2 awt = Toolkit2.getInstance();
        if (style.canScrollRight()) {
            awt.setCursor(getSkin(), 0);
        }
        refreshMarkers();
    }

    @Override
    public void onMouseDragged(int x, int y, boolean left, boolean right) {
        final Container2 skin = style.getSkin();
        if (skin != null && style.canScrollRight()) {
            // The scroller gets the pointer's absolute x: the parent's offset plus this item's
            // absolute x plus the local x.
            skin.addLayer(new HorizontalScroller(skin,
                    style, getParent2().getOffsetX3() + getAbsoluteX2() + x
            ));
        }
    }

    @Override
    public void onDoubleClick(int x, int y, boolean left, boolean right) { onMouseDragged(x, y, left, right); }
    @Override
    public void onKeyPressed(int key, int mods, boolean consumed, boolean pressed) { onMouseDragged(key, mods, consumed, pressed); }

    public HorizontalItem(final BaseTimelineView style) { setStyle(style); }
    public HorizontalItem() {}
}
