package app.diagram.nodes;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

/**
 * Icon node (the Resync button's) that paints a square outline, sized like CircleIcon, with a
 * check mark inside when enabled.
 */
public class CheckBoxIcon extends LayoutNode {

    public boolean enabled = true;

    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        // Same sizing as BevelBoxIcon: an ascent of 15 gives 15/5*4 = 12.
        int cs = arow.maxAscent / 5 * 4;
        int cx = x + (width - cs) / 2, cy = y - cs + 1;
        g.setColor(bg);
        // With cs-1, the outline covers exactly cs pixels.
        g.drawRect(cx, cy, cs - 1, cs - 1);
        if (enabled) {
            // A short stroke down to the lowest point, then a long one up to the right.
            int mx = cx + cs / 3, my = cy + cs - 3;
            // With cs=12, the stroke runs from (cx+2, cy+5) down to (cx+4, cy+9), then up to
            // (cx+9, cy+2).
            g.drawLine(cx + 2, my - cs / 3, mx, my);
            g.drawLine(mx, my, cx + cs - 3, cy + 2);
        }
    }

    public CheckBoxIcon(boolean enabled) {
        this.enabled = enabled;
    }

    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return arow.maxAscent;
    }
}
