/*
 * Layout node that overlays ArrowIcon triangles in one cell, making one drawArrow call per set
 * flag. Every call shares the same odd size and centering as ArrowIcon.paint.
 */
package app.diagram.nodes;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

public class MultiArrowIcon extends LayoutNode {

    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean antialias;

    /**
     * The four-flag form turns antialiasing off, so drawArrow fills no oval behind the triangles.
     */
    public MultiArrowIcon(boolean up, boolean down, boolean left, boolean right) {
        this(up, down, left, right, false);
    }

    public MultiArrowIcon(boolean up, boolean down, boolean left, boolean right, boolean antialias) {
        this.up = up;
        this.down = down;
        this.left = left;
        this.right = right;
        this.antialias = antialias;
    }

    public void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        int pad = 1;
        int maxx = arow.maxAscent + arow.maxDescent - pad * 2;
        if (maxx % 2 == 0) maxx--;
        int px = (width - maxx) / 2;
        int cx = x + px;
        int cy = y - arow.maxAscent + pad;
        boolean aa = antialias;
        if (up) {
            ArrowIcon.drawArrow(g, bg, cx, cy, maxx, true, false, false, false, aa);
        }
        if (down) {
            ArrowIcon.drawArrow(g, bg, cx, cy, maxx, false, true, false, false, aa);
        }
        if (left) {
            ArrowIcon.drawArrow(g, bg, cx, cy, maxx, false, false, true, false, aa);
        }
        if (right) {
            ArrowIcon.drawArrow(g, bg, cx, cy, maxx, false, false, false, true, aa);
        }
        // With no flag set, drawArrow still runs with all flags false. That draws the shaded oval
        // when antialias is on and otherwise nothing visible.
        if (!up && !down && !left && !right) {
            ArrowIcon.drawArrow(g, bg, cx, cy, maxx, false, false, false, false, aa);
        }
    }

    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return arow.maxAscent + arow.maxDescent;
    }
}
