/*
 * Draws small square arrow icons. drawArrow fills a triangle with one-pixel lines inside a
 * cs-by-cs cell whose top-left corner is (cx, cy), optionally over an antialiased shaded oval.
 * drawOutlinedArrow instead draws a triangle from three lines in two colors. The per-direction
 * helpers only fix the flags passed to drawArrow, and the icon nodes in this package call them
 * from their paint methods. As a layout node, ArrowIcon centers an up-flag arrow in a cell as wide
 * as the row's ascent plus descent.
 */
package app.diagram.nodes;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.awt.javaimpl.JavaGraphics;

public class ArrowIcon extends LayoutNode {

    public boolean enabled = true;

    /**
     * Sizes the icon to the row's full height less one pixel of padding at top and bottom, forced
     * odd so the triangle has a center pixel, then centers it in width. y is the baseline, so the
     * cell top is y minus maxAscent. For ascent 11 and descent 3, maxx is 12, made 11, and a width
     * of 20 gives px 4.
     */
    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        int pad = 1;
        int maxx = arow.maxAscent + arow.maxDescent - pad * 2;
        if (maxx % 2 == 0) maxx--;
        int px = (width - maxx) / 2;
        int cx = x + px;
        int cy = y - arow.maxAscent + pad;

        drawUpArrow(g, bg, cx, cy, maxx);


    }

    public ArrowIcon(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the same extent paint uses before padding, so the icon cell is as wide as the line
     * is tall.
     */
    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return arow.maxAscent + arow.maxDescent;
    }

    public static final void drawUpArrow(Painter g, ColorSpec color, int cx, int cy, int cs) {
        drawArrow(g, color, cx, cy, cs, true, false, false, false, true);
    }

    public static final void drawUpArrow(Painter g, ColorSpec color, int cx, int cy, int cs, boolean antialiased) {
        drawArrow(g, color, cx, cy, cs, true, false, false, false, antialiased);
    }

    public static final void drawLeftArrow(Painter g, ColorSpec color, int cx, int cy, int cs) {
        drawArrow(g, color, cx, cy, cs, false, true, false, false, true);
    }

    public static final void drawLeftArrow(Painter g, ColorSpec color, int cx, int cy, int cs, boolean antialiased) {
        drawArrow(g, color, cx, cy, cs, false, true, false, false, antialiased);
    }

    public static final void drawRightArrow(Painter g, ColorSpec color, int cx, int cy, int cs, boolean antialiased) {
        drawArrow(g, color, cx, cy, cs, false, false, true, false, antialiased);
    }

    public static final void drawRightArrow(Painter g, ColorSpec color, int cx, int cy, int cs) {
        drawArrow(g, color, cx, cy, cs, false, false, true, false, true);
    }

    public static final void drawDownArrow(Painter g, ColorSpec color, int cx, int cy, int cs) {
        drawArrow(g, color, cx, cy, cs, false, false, false, true, true);
    }

    public static final void drawDownArrow(Painter g, ColorSpec color, int cx, int cy, int cs, boolean antialiased) {
        drawArrow(g, color, cx, cy, cs, false, false, false, true, antialiased);
    }

    /**
     * An even cs is reduced by one so that w, the half size, lands on the middle pixel. For cs 9,
     * w is 4 and the triangle's base spans nine pixels. The first set flag in the order up, left,
     * right, down wins. With none set, only the oval is drawn, and only when antialiased.
     */
    public static final void drawArrow(Painter painter, ColorSpec color, int cx, int cy, int cs, boolean up, boolean left, boolean right, boolean down, boolean antialiased) {
        int neg = 1;
        if (cs % 2 == 0) cs--;
        int w = cs / 2;
        int m = 1;
        int m0 = m, m1 = 0;
        int x0 = cx, y0 = cy;

        // The Painter is assumed to be a JavaGraphics, otherwise the cast throws. The previous
        // antialias hint is restored after the oval background is filled.
        if (antialiased) {
            Graphics2D g2 = (Graphics2D) ((JavaGraphics) painter).graphics;
            Object oldval = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


            if (true) {
                // The backdrop is the arrow color mixed with the shade color at 65, filled before
                // the triangle so the triangle draws over it.
                painter.setColor(color.mix(ColorSpec.SHADE, 65));
                painter.fillOval(cx, cy, cs, cs);
            }
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldval);
        }

        int x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;
        if (up) {
            x1 = cx;
            y1 = cy + w;
            x2 = cx + w;
            y2 = cy;

            x3 = x2;
            y3 = cy + cs - neg;
            painter.setColor(color);
            // Column cx+ss runs from y1-ss to y1+ss. The first column is the single pixel (cx,
            // cy+w), and the last, at cx+w, spans cy to cy+2w.
            for (int ss = 0; ss <= w; ss++) {
                int npx = x1 + ss;
                m0 = y1 - ss;
                m1 = y1 + ss;
                painter.drawLine(npx, m0, npx, m1);
            }
        } else if (left) {
            x1 = cx + w;
            y1 = cy;

            x2 = cx + w;
            y2 = cy + cs - neg;


            x3 = cx + cs - neg;
            y3 = cy + w;


            painter.setColor(color);
            // Columns start full height at x3-w and shrink to the single tip pixel on the right
            // edge, x3 = cx+cs-1.
            for (int ss = w; ss >= 0; ss--) {
                int npx = x3 - ss;
                m0 = y3 - ss;
                m1 = y3 + ss;
                painter.drawLine(npx, m0, npx, m1);
            }

        } else if (right) {
            x1 = cx;
            y1 = cy + w;

            x2 = cx + w;
            y2 = cy;

            x3 = cx + cs - neg;
            y3 = cy + w;


            painter.setColor(color);
            // Rows grow from the single pixel (cx+w, cy) to a row 2w+1 wide at cy+w, so the tip
            // sits on the top edge.
            for (int ii = 0; ii <= w; ii++) {
                m0 = x2 - ii;
                m1 = x2 + ii;
                int npy = y2 + ii;
                painter.drawLine(m0, npy, m1, npy);
            }
        } else if (down) {
            x1 = cx;
            y1 = cy + w;

            x2 = cx + w;
            y2 = cy + cs - neg;

            x3 = cx + cs - neg;
            y3 = cy + w;


            painter.setColor(color);
            // Rows shrink from 2w+1 pixels at cy+w to the single tip pixel on the bottom edge,
            // cy+cs-1.
            for (int ii = w; ii >= 0; ii--) {
                m0 = x2 - ii;
                m1 = x2 + ii;
                int npy = y2 - ii;
                painter.drawLine(m0, npy, m1, npy);
            }
        }

        // Leaves the painter set to the arrow color, even when no flag matched and the oval's
        // mixed color was the last one set.
        painter.setColor(color);
    }

    /**
     * Draws one side in color and the others in borderColor, then restores the painter's previous
     * color; cs is made odd as in drawArrow. The final else runs for down and also when no flag is
     * set.
     */
    public static final void drawOutlinedArrow(Painter g, ColorSpec color, ColorSpec
            borderColor, int cx, int cy, int cs, boolean up, boolean left, boolean right, boolean down) {

        ColorSpec restoreLine = g.getColor();
        int neg = 1;
        if (cs % 2 == 0) cs--;
        int w = cs / 2;
        int ix0, iy0, ix1, iy1;
        int x0 = cx, y0 = cy;


        int x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;
        if (up) {
            x1 = cx;
            y1 = cy + w;

            x2 = cx + w;
            y2 = cy;


            x3 = cx + w;
            y3 = cy + w + w;

            g.setColor(color);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(borderColor);
            // The border lines start one pixel off the vertices that the colored edge already
            // covers.
            g.drawLine(x1 + 1, y1 + 1, x3, y3);
            g.drawLine(x2, y2 + 1, x3, y3);
        } else if (left) {
            x1 = cx + cs - 1;
            y1 = cy + w;

            x2 = cx + cs - 1 - w;
            y2 = cy;


            x3 = cx + cs - 1 - w;
            y3 = cy + w + w;
            g.setColor(color);

            g.drawLine(x2, y2, x3, y3);
            g.setColor(borderColor);
            g.drawLine(x3 + 1, y3 - 1, x1, y1);
            g.drawLine(x2 + 1, y2 + 1, x1, y1);

        } else if (right) {
            x1 = cx + w;
            y1 = cy;

            x2 = cx + w - w;
            y2 = cy + w;


            x3 = cx + w + w;
            y3 = cy + w;

            g.setColor(color);
            g.drawLine(x2, y2, x1, y1);
            g.setColor(borderColor);
            g.drawLine(x2 + 1, y2, x3, y3);
            g.drawLine(x1 + 1, y1 + 1, x3, y3);

        } else {
            x1 = cx + w;
            y1 = cy + cs - 1;

            x2 = cx + w - w;
            y2 = cy + cs - 1 - w;


            x3 = cx + w + w;
            y3 = cy + cs - 1 - w;
            g.setColor(color);
            g.drawLine(x2, y2, x1, y1);
            g.drawLine(x2, y2, x3, y3);
            g.setColor(borderColor);
            g.drawLine(x1 + 1, y1 - 1, x3 - 1, y3 + 1);

        }

        g.setColor(restoreLine);
    }
}
