/*
 * Square arrow nodes that a MarkerHost places at the ends of its extent. paint draws a right arrow
 * for horizontal markers or an up arrow for vertical ones, plus an outlined arrow, using faint
 * colours while the host is selected. Input handlers change the cursor. On drag, double click or
 * key press they add a HorizontalScroller or VerticalScroller layer to the host view's skin, and
 * measure sizes the marker from the host's offsets.
 */
package app.scroll.timeline;

import app.board.input.Bounds;
import app.board.input.Container2;
import app.board.input.SceneNode;
import app.view.Launcher;
import app.diagram.nodes.ArrowIcon;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import naja.awt.ColorSpec;
import naja.awt.Painter;
import naja.awt.Toolkit2;
import naja.awt.javaimpl.JavaGraphics;

/**
 * Arrow marker placed at either end of a {@link VerticalCell} or
 * {@link HorizontalCell}. It is drawn in faint colours while the host is
 * selected.
 */
public class MarkerView extends SceneNode {

    /** Colours used for the marker's arrow in its normal state. */
    static final ColorSpec leftIcon  = Launcher.colorA;
    static final ColorSpec centerIcon = Launcher.colorB;
    static final ColorSpec rightIcon  = Launcher.colorC;
    /** Faint variants shown while the host is selected. */
    static final ColorSpec faintLeftIcon   = Launcher.colorA.blend(ColorSpec.ALPHA, 60);
    static final ColorSpec faintCenterIcon = Launcher.colorB.blend(ColorSpec.ALPHA, 60);
    static final ColorSpec faintRightIcon  = Launcher.colorC.blend(ColorSpec.ALPHA, 60);

    /**
     * Source of the style and selection state; a marker has no style of its own.
     */
    private final MarkerHost host;
    /** {@code true} for markers of a horizontal cell, {@code false} for a vertical one. */
    private final boolean horizontal;
    private boolean focused = false;

    /** Repaints the marker. */
    public final void refresh() {
        this.paintSkin();
    }

    /** Returns the host's current style. */
    private BaseTimelineView getHostStyle() {
        return host.getStyle();
    }

    /**
     * Paints the marker's arrow. Nothing is drawn when the marker has no area
     * or the host's style is not enabled for this direction.
     */
    public final void paint(Painter g, int px, int py, int ax, int ay, int width, int height) {
        // Returns early for an empty marker or for a direction the host's style cannot scroll; the
        // host must have a style.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        if (horizontal && !host.getStyle().canScrollRight()) return;
        if (!horizontal && !host.getStyle().canScrollDown()) return;

        final boolean trueNative = true;

        Composite restore = null;
        // Requires g to be a JavaGraphics painter, or the cast fails.
        Graphics2D g2 = (Graphics2D) ((JavaGraphics) g).graphics;
        if (!trueNative) {
            restore = g2.getComposite();
        }

        final int inset = 0;
        final int base = getHeight();
        final int ox = px;
        // The arrow square is as wide as the marker and sits at its bottom. Example: width 12,
        // height 16, py 0 give size 12 and oy 4.
        final int size = getWidth() - 2*inset;
        final int oy = py + base - size;

        final ColorSpec primaryIcon, topIcon, rightArrow;
        if (host.isSelected()) {
            primaryIcon = faintLeftIcon;
            topIcon = faintCenterIcon;
            rightArrow = faintRightIcon;
        }
        else {
            primaryIcon = leftIcon;
            topIcon = centerIcon;
            rightArrow = rightIcon;
        }

        if (!trueNative) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        }

        // Horizontal arrows are centred vertically at oy + size/2, and vertical ones horizontally
        // at ox + size/2.
        if (horizontal) {
            ArrowIcon.drawRightArrow(g, primaryIcon, ox, oy + size/2, size, false);
            ArrowIcon.drawOutlinedArrow(g, rightArrow, topIcon, ox, oy + size/2, size,
                    false, false, true, false);
        } else {
            ArrowIcon.drawUpArrow(g, primaryIcon, ox + size/2, oy, size, false);
            ArrowIcon.drawOutlinedArrow(g, rightArrow, topIcon, ox + size/2, oy, size,
                    true, false, false, false);
        }

        if (!trueNative) {
            g2.setComposite(restore);
        }
    }

    public MarkerView(final MarkerHost host, final boolean horizontal) {
        this.host = host;
        this.horizontal = horizontal;
    }

    /**
     * Implemented by HorizontalCell and VerticalCell; the start and end offsets give the marker's
     * size.
     */
    public interface MarkerHost {
        boolean isActive();
        boolean isSelected();
        int getStartOffset();
        int getEndOffset();
        BaseTimelineView getStyle();
    }

    @Override
    public void onMouseReleased(int x, int y, boolean left, boolean right) {
        focused = true;
        final Toolkit2 awt = Toolkit2.getInstance();
        // The cursor changes only when the marker's direction can scroll; refresh runs either way.
        if (horizontal && getHostStyle().canScrollRight()) {
            awt.setCursor(getSkin(), 23);
        }
        else if (!horizontal && getHostStyle().canScrollDown()) {
            awt.setCursor(getSkin(), 22);
        }
        refresh();
    }

    @Override
    public void onStateChanged(boolean left, boolean right) {
        focused = false;
        final Toolkit2 awt = Toolkit2.getInstance();
        if (horizontal && getHostStyle().canScrollRight()) {
            awt.setCursor(getSkin(), 0);
        }
        else if (!horizontal && getHostStyle().canScrollDown()) {
            awt.setCursor(getSkin(), 0);
        }
        refresh();
    }

    @Override
    public void onMouseDragged(int x, int y, boolean left, boolean right) {
        // The scroller receives an absolute coordinate along the marker's axis: the parent's
        // offset plus the marker's absolute position plus the local x or y.
        final Container2 skin = getHostStyle().getSkin();
        if (skin != null && horizontal && getHostStyle().canScrollRight()) {
            skin.addLayer(new HorizontalScroller(skin,
                    getHostStyle(), getParent2().getOffsetX3() + getAbsoluteX2() + x
            ));
        } else if (skin != null && !horizontal && getHostStyle().canScrollDown()) {
            skin.addLayer(new VerticalScroller(skin,
                    getHostStyle(), getParent2().getOffsetY3() + getAbsoluteY2() + y
            ));
        }
    }

    @Override
    public void onDoubleClick(int x, int y, boolean left, boolean right) { onMouseDragged(x, y, left, right); }
    @Override
    public void onKeyPressed(int key, int modifiers, boolean consumed, boolean pressed) { onMouseDragged(key, modifiers, consumed, pressed); }

    /**
     * Always true, unlike the cells, which depend on having a style.
     */
    public final boolean isLocked() { return true; }

    @Override
    public void measure(final Bounds out) {
        // Both shown hosts return the same value for start and end, so each slot gets the footer
        // or header size.
        final int start = host.getStartOffset();
        final int end = host.getEndOffset();
        out.setAll(start, end, start, end, start, end);
    }
}
