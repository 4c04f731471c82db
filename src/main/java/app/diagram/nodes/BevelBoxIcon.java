package app.diagram.nodes;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

/**
 * Icon node (the Stop button's) that paints a raised square, sized like CircleIcon; the face is
 * filled only when enabled.
 */
public class BevelBoxIcon extends LayoutNode {

    public boolean enabled = true;

    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        // Four fifths of the ascent, divided first: an ascent of 12 gives 12/5*4 = 8.
        int cs = arow.maxAscent / 5 * 4;
        // Centered in the width; the bottom edge lands on y, since cy+cs-1 = y.
        int cx = x + (width - cs) / 2, cy = y - cs + 1;
        if (enabled) {
            g.setColor(bg);
            g.fillRect(cx, cy, cs, cs);
        }
        // Light top and left edges, dark bottom and right edges.
        g.setColor(bg.mix(ColorSpec.LIGHT, 60));
        // The bevel is drawn even when disabled; only the face fill depends on enabled.
        g.drawLine(cx, cy, cx + cs - 1, cy);
        g.drawLine(cx, cy, cx, cy + cs - 1);
        g.setColor(bg.mix(ColorSpec.SHADE, 60));
        g.drawLine(cx, cy + cs - 1, cx + cs - 1, cy + cs - 1);
        g.drawLine(cx + cs - 1, cy, cx + cs - 1, cy + cs - 1);
    }

    public BevelBoxIcon(boolean enabled) {
        this.enabled = enabled;
    }

    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        // The width equals the ascent, which leaves a margin beside the smaller square.
        return arow.maxAscent;
    }
}
