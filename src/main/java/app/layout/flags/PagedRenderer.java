/*
 * Renderer that paints a strip of colored rows, one per CharSlot, with scroll markers on top.
 * onBeforePaint finds the first CharSlot in the current line and fills one line-height row per
 * slot down its child chain, then fills the rest with the background. While the renderer is the
 * caret's text view, it then draws a marker for each slot in the ring of currentPage. The static
 * helpers map a position in content length onto the strip's length.
 */
package app.layout.flags;

import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;
import editor.caret.CaretController;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.Painter;

public abstract class PagedRenderer extends BasePainter {

    /**
     * Start of the marker ring; set through setCurrentPage and consumed by onLayoutStart.
     */
    private CharSlot currentPage = null;

    public void onBeforePaint(
        Painter display,
        int leftCornerX,
        int leftCornerY,
        int right,
        int height,
        int viewportStartY,
        int baselineY
    ) {
        // The search stops at lastInLine or at the first CharSlot; if none is found, the whole
        // area is filled with the background.
        LayoutNode scope = getCurrentItem();
        LayoutNode sentinel = scope.lastInLine();
        for (; scope != null; scope = scope.nextNode()) {
            if (scope == sentinel) break;
            if (scope instanceof CharSlot) break;
        }
        if (!(scope instanceof CharSlot)) {
            display.setColor(getBackground());
            display.fillRect(leftCornerX, leftCornerY, right, height);

            paintSlice(baselineY, display, leftCornerX, leftCornerY, right, viewportStartY, height);
            return;
        }
        CharSlot firstField = (CharSlot) scope;
        int tail = getScrollX();
        // The height argument is used as the strip length for all clipping below.
        int canvasWidth = height;
        GlyphRow doc = getMetrics();
        // Rows start at the cell offset, moved up by the font ascent and by the scroll amount, so
        // rows scrolled past the top get a negative start.
        int rowY = getCellOffset() - doc.maxAscent - tail;
        int r = doc.lineHeight;
        boolean mirrored = true;
        int ts = getContentLength();

        // Scroll start and end mapped onto the strip: with a strip of 200 and content of 1000, a
        // scroll of 250 maps to 50 and 450 maps to 90.
        int t = ratioPosition(canvasWidth, ts, tail);
        int t2 = ratioPosition(canvasWidth, ts, tail + canvasWidth);

        int lb = t;
        int len = t2 - lb;
        if (lb + len > t2) { lb = canvasWidth - len; }
        CharSlot field = firstField;
        do {
            ColorSpec page = LayoutBits.getLeftColor(field, layers);
            display.setColor(page);
            int drawStartY = rowY;
            if (rowY < 0) drawStartY = 0;
            // A row partly above the top is cut to the part that is visible, and one that runs
            // past the bottom is cut at the strip's end.
            int drawHeight = rowY < 0 ? r + rowY : r;
            if (drawStartY + drawHeight > canvasWidth) drawHeight = canvasWidth - drawStartY;
            display.fillRect(leftCornerX, leftCornerY + drawStartY, right, drawHeight);
            rowY += r;
            // The loop ends when the strip is full or when the child chain runs out.
            if (rowY >= canvasWidth) break;
            field = field.isActive();

            if (field == null) {
                int empty = canvasWidth - rowY;
                if (empty > 0) {
                    display.setColor(getBackground());
                    display.fillRect(leftCornerX, leftCornerY + rowY, right, empty);
                }
                break;
            }

        } while (true);

        if (hasFocus()) {
            paintSelection(mirrored, display, leftCornerX, leftCornerY, right, height, lb, len);
            paintSlice(len, display, leftCornerX, leftCornerY, right, lb, height);
        }
    }

    private void paintSlice(int slice, Painter display, int lx, int ly, int rx, int stepX, int stepY) {
        super.paintButton(display, lx, ly, rx, stepY, stepX, slice);
    }

    protected final void onLayoutStart() {
        onClearPage();
        if (currentPage == null) return;
        // The slot is cleared before applyChar runs, so the stored slot is used once.
        char c = currentPage.symbol;
        currentPage = null;
        CharSearcher.applyChar(this, c);
    }

    protected void onClearPage() {

    }

    // the renderer has the focus while it is the editor's text view
    protected final boolean hasFocus() {
        return CaretController.getTextView() == this;
    }

    final void setCurrentPage(CharSlot newPage) {
        currentPage = newPage;
    }

    /**
     * Called with stepX as the strip length and with stepY and extent as the visible slice.
     * Markers are drawn for every slot in the ring, starting at currentPage.
     */
    private void paintSelection(boolean mirrored, Painter display, int lx, int ly, int rx, int stepX, int stepY, int extent) {
        if (currentPage == null || !hasFocus()) return;
        GlyphRow doc = getMetrics();
        int tail = doc.maxAscent;
        int r = doc.lineHeight;
        int ts = getContentLength();
        int canvasWidth = stepX;
        int legWidth = ScrollbarStyle.getDoubleSquareWidth(getMetrics());
        int legX = ScrollbarStyle.getSquareInset(getMetrics());
        // Marker height scales with lines per strip: a strip of 200 and content of 1000 with
        // 20-pixel lines gives 200 / 50 + 1 = 5, never less than 2.
        int lg = (canvasWidth / (ts / r)) + 1;
        if (ts % r != 0) lg++;
        if (lg < 2) lg = 2;
        int wm = canvasWidth - lg;
        ColorSpec live = ScrollbarStyle.scrollbarsMarkInside;
        ColorSpec dead = ScrollbarStyle.scrollbarsMarkOutside;
        ColorSpec context = live;
        if (context != null) display.setColor(context);
        CharSlot p = currentPage;
        do {
            // A slot's stored index times the line height gives its content position; the ascent
            // is then added to it.
            int lb = p.detach() * r;
            int markerY;
            if (mirrored) {
                markerY = ratioPosition(wm, ts, lb + tail);
            } else {
                markerY = inverseRatioPosition(wm, ts, lb + tail);
            }

            // markers outside the visible slice use the other color
            if (markerY < stepY || markerY + lg > stepY + extent) {
                if (dead != context) {
                    if (dead != null) display.setColor(dead);
                    context = dead;
                }
            } else {
                if (live != context) {

                    if (live != null) display.setColor(live);
                    context = live;
                }
            }

            if (context != null) {
                display.fillRect(lx + legX, ly + markerY, legWidth, lg);
            }

            p = p.hasFlagFour();

        } while (p != currentPage);
    }

    /**
     * Multiplies a2 by the quotient of a and b, then adds a2 capped at the remainder: a = 10, b =
     * 3, a2 = 2 gives 2 × 3 + min(2, 1) = 7.
     */
    public static int scaledDivide(
        int a,
        int b,
        int a2
    ) {
        int div = a / b;
        int fit = a % b;
        int r = a2 * div;
        if (a2 == b) {
            r = a;
        }
        if (fit > 0) {
            int by = a2 == 0 ? 0 : a2 <= fit ? a2 : fit;
            r += by;
        }
        return r;
    }

    public static int ratioPosition(
        int a0,
        int a1,
        int a2
    ) {
        /* maps a2 from a range of a1 onto a range of a0 */
        float ratio = (float) a1 / a0;
        if (ratio == 0) return a2;
        float pos = a2 / ratio;
        // The end of the range maps exactly to a0, so float rounding cannot stop short of it.
        if (a2 == a1) pos = a0;
        return (int) pos;
    }

    public static int inverseRatioPosition(
        int a0,
        int a1,
        int a2
    ) {
        /* integer mapping of a2 from a range of a1 onto a range of a0 */
        int ratio = a1 / a0;
        if (ratio == 0) return a2;
        int fit = a1 % a0;
        int q = (fit * ratio) + fit;
        int pos;
        if (a2 <= q) {
            ratio++;
            pos = a2 / ratio;
        } else {
            int lq2 = a2 - q;
            pos = fit + (lq2 / ratio);
        }
        if (a2 == a1) pos = a0;
        return pos;
    }

    public PagedRenderer(ColorSet[] layers1, DecoratedBranch path, ColorSpec bgColor, FontSet fset) {
        super(layers1, path, bgColor, fset);
    }

}
