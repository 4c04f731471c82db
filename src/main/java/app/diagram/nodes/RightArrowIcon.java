package app.diagram.nodes;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

/**
 * Icon node that paints a right arrow with a filled rectangle over its lower half and a small shaded spot.
 */
public class RightArrowIcon extends LayoutNode {

    public boolean enabled = true;

    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        // No padding, so the icon uses the full row height.
        int pad = 0;
        int maxx = arow.maxAscent + arow.maxDescent - pad * 2;
        if (maxx % 2 == 0) maxx--;
        // Half the odd size: for 9 this is 4, so the rectangle starts at the middle row and is 5 pixels
        // high.
        int ro = maxx / 2;
        int px = (width - maxx) / 2;
        int cx = x + px;
        int cy = y - arow.maxAscent + pad;

        ArrowIcon.drawRightArrow(g, bg, cx, cy, maxx);
        g.setColor(bg);
        g.fillRect(cx, cy + ro, maxx, ro + 1);
        g.setColor(bg.mix(ColorSpec.SHADE, 60));
        g.fillRect(cx + maxx - 5, cy + maxx - 4, 3, 4);
    }

    public RightArrowIcon(boolean enabled) {
        this.enabled = enabled;
    }

    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return arow.maxAscent + arow.maxDescent;
    }
}
