/*
 * Layout node that shows ArrowIcon's left-flag triangle over the antialiased shaded oval, sized
 * and centered as in ArrowIcon.paint.
 */
package app.diagram.nodes;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

public class LeftArrowIcon extends LayoutNode {

    public boolean enabled = true;

    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        int pad = 1;
        int maxx = arow.maxAscent + arow.maxDescent - pad * 2;
        if (maxx % 2 == 0) maxx--;
        int px = (width - maxx) / 2;
        int cx = x + px;
        int cy = y - arow.maxAscent + pad;

        ArrowIcon.drawLeftArrow(g, bg, cx, cy, maxx);
    }

    public LeftArrowIcon(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reports the line's ascent plus descent, so the cell is square with the line height.
     */
    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return arow.maxAscent + arow.maxDescent;
    }
}
