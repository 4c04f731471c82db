/*
 * Paints an icon of up to two triangles from ArrowIcon.drawArrow, chosen by leftCount, rightCount
 * and bottomCount. An optional mark is inset within the triangles, chosen by the values that
 * applyStyle copies. Each instance keeps the BoxIcon it was built with as a back link and sets
 * that one's child link to itself, so the chain can be walked both ways. paintCross separately
 * draws a cross over a filled oval.
 */
package app.diagram.nodes;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import app.query.CuiWalk;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.tree.FormalParamNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.awt.javaimpl.JavaGraphics;

/**
 * Diagram icon showing an arrow plus an optional cross or square. Instances chain through their
 * parent and child links.
 */
public class BoxIcon extends LayoutNode {
    /**
     * A value of -1 in mode2, style and variant means no style has been applied; paint draws no
     * mark while mode2 is -1.
     */
    public int mode2 = -1;
    private int style = -1;
    private int variant = -1;

    public int leftCount = -1, rightCount = -1, bottomCount = -1;
    public final FormalParamNode edge;
    private final BoxIcon parent4;

    public final BoxIcon hasFlagTwo() {
        return parent4;
    }

    private BoxIcon child = null;

    public final BoxIcon hasFlagFour() {
        return child;
    }

    /**
     * A null state leaves the earlier values in place.
     */
    public final void applyStyle(CuiWalk.DrawState ds) {
        if (ds == null) {
            return;
        }
        mode2 = ds.mode;
        style = ds.style;
        variant = ds.variant;

    }


    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        int pad = 1;
        int maxx = arow.maxAscent + arow.maxDescent - pad * 2;
        if (maxx % 2 == 0) maxx--;
        int px = (width - maxx) / 2;
        int cx = x + px;
        int cy = y - arow.maxAscent + pad;
        //arrow is painted here

        if (leftCount > 0) {
            // antialiased is false here, so drawArrow neither fills its oval nor casts the painter
            // to JavaGraphics.
            ArrowIcon.drawArrow(g, bg, cx, cy, maxx, false, false, true, false, false);
        }

        if (rightCount > 0 || bottomCount > 0) {
            ArrowIcon.drawArrow(g, bg, cx, cy, maxx, false, false, false, true, false);
        }
        ColorSpec fg = bg;
        // The mark box is inset two pixels on each side and the mark is drawn one pixel further
        // in. For maxx 11, the box is 7 and the mark 5 pixels wide.
        cx += 2;
        cy += 2;
        maxx -= 4;
        if (mode2 != -1) {
            // mode2 of 0 draws a cross, style 1 draws nothing, variant 1 an outlined square, and
            // anything else a filled square.
            if (mode2 == 0) {
                g.setColor(ColorSpec.MARK);
                g.drawLine(cx + 1, cy + 1, cx + maxx - 2, cy + maxx - 2);
                g.drawLine(cx + 1, cy + maxx - 2, cx + maxx - 2, cy + 1);

            } else if (style == 1) {

            } else if (variant == 1) {
                g.setColor(bg);
                g.drawRect(cx + 1, cy + 1, maxx - 2, maxx - 2);

            } else {
                g.setColor(bg);
                g.drawRect(cx + 1, cy + 1, maxx - 2, maxx - 2);
                g.fillRect(cx + 1, cy + 1, maxx - 2, maxx - 2);
            }
        }
    }

    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return arow.maxAscent + arow.maxDescent;
    }

    /**
     * Building a second BoxIcon with the same parent replaces that parent's child link with the
     * newer instance.
     */
    public BoxIcon(BoxIcon p, FormalParamNode param) {
        this.parent4 = p;
        if (parent4 != null) {
            this.parent4.child = this;
        }
        this.edge = param;
    }

    /**
     * The oval is w by w, starting at the top of the row at (x, y-maxAscent), and the cross lines
     * run three pixels inside it. The antialias hint and the stroke are restored before returning.
     */
    public final void paintCross(Painter g, int x, int y, int w, ColorSpec bg, GlyphRow row, MeasuredFont font, int orientation) {
        int pad = 3;
        final int inner = w - pad * 2;
        int sx = x + pad, ex = x + w - pad, sy = y - row.maxAscent + pad, ey = y + row.maxDescent - pad;
        Graphics2D g2 = (Graphics2D) ((JavaGraphics) g).graphics;
        Object oldval = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Stroke stroke = g2.getStroke();

        g.setColor(ColorSpec.MARK);
        g.fillOval(sx - pad, sy - pad, w, w);
        g.setColor(bg);

        g.drawLine(sx, sy, ex - 1, ey - 1);
        g.drawLine(sx, ey - 1, ex - 1, sy);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldval);
        g2.setStroke(stroke);
    }
}
