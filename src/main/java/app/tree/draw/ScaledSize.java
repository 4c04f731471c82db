package app.tree.draw;

import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

/**
 * A node with no paint whose width is scale times the inactive pin size.
 */
public class ScaledSize extends LayoutNode {

    public final int measure(BaseTimelineView view, GlyphRow ctx,
            MeasuredFont metrics, int spaceWidth, int x, int y) {

        // Always uses the inactive size, so the result does not depend on any pin's state. With
        // maxAscent 8 and scale 3 it gives 24.
        int size = Pin.computeSize(ctx, false);

        return size * scale;
    }

    public final void paint(Painter painter, int left, int top, int baseline,
            ColorSpec fg, GlyphRow ctx, MeasuredFont metrics, int y) {
    }

    public ScaledSize(int size) {
        this.scale = size;
    }

    public int scale;
}
