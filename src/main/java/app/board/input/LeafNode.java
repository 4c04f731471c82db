/*
 * Scene node whose pre-paint hook is fixed as a no-op and whose children are always painted; it
 * reports itself focusable unless overridden.
 */
package app.board.input;

import naja.awt.Painter;

public abstract class LeafNode extends ContainerNode {
    public final void onBeforePaint(Painter painter, int offsetX, int offsetY, int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight) {
    }

    public final boolean shouldPaintChildren() {
        return true;
    }

    public boolean isFocusable() {
        return true;
    }
}
