package app.diagram.nodes;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

/**
 * Icon node that paints a square sized at four fifths of maxAscent, filled only when enabled.
 */
public class CircleIcon extends LayoutNode {

    public boolean enabled = true;

    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        // Integer division runs first: a maxAscent of 12 gives 12/5*4 = 8.
        int cx = arow.maxAscent / 5 * 4, cy = cx;
        g.setColor(ColorSpec.FILL);
        if (enabled) {
            g.fillRect(x, y - cx + 1, cx, cy);
        }
        g.setColor(bg);
        // One pixel less than the fill so the outline stays inside the fill's bounds.
        g.drawRect(x, y - cx + 1, cx - 1, cy - 1);
    }

    public CircleIcon(boolean enabled) {
        this.enabled = enabled;
    }

    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return arow.maxAscent;
    }
}
