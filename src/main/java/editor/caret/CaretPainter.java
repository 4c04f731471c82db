/*
 * Draws and erases the text caret straight onto the screen for the view held by CaretController.
 * paintCaret draws a line one unit wide and as tall as the caret into the back buffer, repaints
 * the view's subtree over the clip, and copies that area to the primary buffer. paintCaretNow
 * repaints the view into the same area without the line, which erases it. Both hold
 * RepaintManager.lock and share static clip and dirty rectangles. They call endPaint on an
 * acquired buffer even when drawing throws, since every Throwable inside is caught and dropped.
 */
package editor.caret;

import app.board.input.Container2;
import app.board.input.RepaintManager;
import app.layout.flags.Theme;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.scroll.timeline.BaseTimelineView;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.Painter;
import naja.awt.Rect;
import naja.awt.RenderContext;

public final class CaretPainter {

    private final static RenderContext renderer = RenderContext.current();
    /**
     * Clip area shared by both paint methods; it is filled from the view, then intersected with
     * the caret box, and is only written while RepaintManager.lock is held.
     */
    private static final Rect clipRect = new Rect();
    private static final Rect dirtyRect = new Rect();
    private static int frameCount = 0;

    // draws the caret line into the back buffer and copies that area to the screen
    static void paintCaret() {
        CaretController.validateCaret();
        Container2 container;
        BaseTimelineView item = CaretController.getTextView();
        if (item == null || (container = item.getSkin()) == null) return;
        if (item.getWidth() <= 0) return;

        int viewX = item.getX();
        int viewY = item.getY();
        int caretLen = 1;
        int lineHeight = item.getCellWidth();
        int paintH = lineHeight + item.getLeadingGap() + item.getTrailingGap();
        ColorSpec caretColor = Theme.defaultGc();
        Theme.defaultOpacity();
        int caretLine = CaretController.getCaretLineInView();
        int caretOff = CaretController.getCaretOffset();
        int lineStride = item.getMetrics().lineHeight;
        int caretSkin = caretLine * lineStride - item.getScrollY() + item.getCellWidth();
        int startX = CaretController.getCaretX();
        int caretNx = startX;
        LayoutNode caretNode = CaretController.getCaretBlock();
        int caretOffset = CaretController.getCaretIndex();
        // measure gets the scroll-adjusted start x, and its return value for caretIndex is added
        // to the unscrolled caret x.
        startX += item.getScrollX();
        caretNx += caretNode.measure(item, caretOffset, item.getMetrics(), startX,
                item.getScrollX(), item.getWidth());
        int caretWf;

        // On a ChainNode the caret is drawn at the start of the next line: x is the left edge
        // minus the horizontal scroll, and y is one line stride lower.
        if (caretNode instanceof ChainNode) {
            caretNx = -item.getScrollX();
            caretWf = caretSkin + lineStride;
        } else {
            caretWf = caretSkin;
        }

        synchronized (RepaintManager.lock) {
            RepaintManager buffer = RepaintManager.acquire(container);
            if (buffer == null) return;
            try {
                Painter g = buffer.getSecondaryBuffer();
                caretNx += viewX;
                // Turns the baseline into the top of the line; with viewY 100 the example gives
                // 100 + 50 - 12 = 138.
                caretWf += viewY - lineHeight;
                // startX and caretSkin are reused here as the caret box's width of 1 and height of
                // paintH.
                startX = caretLen;
                caretSkin = paintH;
                item.fillRect(clipRect);
                Rect.intersectInto(clipRect, caretNx, caretWf, startX, caretSkin, clipRect);

                // Nothing is drawn or copied when the caret box lies outside the view area.
                if (!clipRect.isEmpty()) {
                    g.setClipArea(clipRect);
                    g.setColor(caretColor);
                    g.drawLine(caretNx, caretWf, caretNx, caretWf + caretSkin);
                    buffer.paintSubtree(container, item, clipRect, g, dirtyRect);
                    Painter v = buffer.getPrimaryBuffer();
                    v.drawImageRegion(buffer.getSurface(), clipRect.x, clipRect.y, clipRect.x + clipRect.width,
                            clipRect.y + clipRect.height, clipRect.x, clipRect.y,
                            clipRect.x + clipRect.width, clipRect.y + clipRect.height);
                }
            } catch (Throwable e) {
            }
            buffer.endPaint();
        }
    }

    /**
     * All the suspend variants call CaretBlinker.suspend, which erases the caret once.
     */
    public static void suspendBlink() {
        CaretBlinker.suspend();
    }

    public static void startCaretBlink() {
        CaretBlinker.activate();
    }

    public static void suspendBlinkForScroll() {
        CaretBlinker.suspend();
    }

    public static void resumeAfterScrolling() {
        System.out.println("see how to reimplement resumeCaretAnimationAfterScrolling");
    }

    public static void suspendBlinkForResize() {
        CaretBlinker.suspend();
    }

    public static void resumeAfterResize() {
        System.out.println("see how to reimplement resumeCaretAnimationAfterResize");
    }

    // repaints the view under the caret area, which erases the caret line
    public static void paintCaretNow() {
        // Uses the same geometry as paintCaret, but takes the buffer from the root group's skin
        // and paints even when the clip is empty.
        CaretController.validateCaret();

        BaseTimelineView TextView = CaretController.getTextView();
        if (TextView == null || TextView.getSkin() == null) return;

        GlyphRow metrics = TextView.getMetrics();
        Container2 Skin = TextView.findRootGroup().getSkin();
        int caretHeight = TextView.getCellWidth() + TextView.getLeadingGap() + TextView.getTrailingGap();
        int indentAmt = 1;
        int y = CaretController.getCaretLineInView();
        int caretOff = CaretController.getCaretOffset();
        int lineStride =  metrics.lineHeight;
        // Here scrollX holds the view's vertical scroll and scrollY its horizontal one; startX is
        // the caret's baseline y and startY the caret x.
        int scrollX = TextView.getScrollY();
        int scrollY = TextView.getScrollX();
        int startX = lineStride * y - scrollX + TextView.getCellWidth();
        int startY = CaretController.getCaretX();
        LayoutNode caretNode = CaretController.getCaretBlock();
        int caretOffset = CaretController.getCaretIndex();
        int width = TextView.getWidth();
        int lastCaretX = startY + caretNode.measure(TextView, caretOffset, TextView.getMetrics(),
                startY + scrollY, scrollY, width);
        int endY;

        if (caretNode instanceof ChainNode) {
            lastCaretX = -scrollY;
            endY = startX + lineStride;
        } else {
            endY = startX;
        }

        synchronized (RepaintManager.lock) {
            RepaintManager buffer = RepaintManager.acquire(Skin);
            if (buffer == null) return;
            try {
                Painter g = buffer.getSecondaryBuffer();
                int tvX = TextView.getX() + lastCaretX;
                int tvY = TextView.getY() + endY - TextView.getCellWidth();
                TextView.fillRect(clipRect);
                Rect.intersectInto(clipRect, tvX, tvY, indentAmt, caretHeight, clipRect);
                g.setClipArea(clipRect);
                // Repainting the view inside the clip overwrites the caret line before the subtree
                // is painted and the area copied to the screen.
                TextView.paint(g, TextView.getX(), TextView.getY(),
                        clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                buffer.paintSubtree(Skin, TextView, clipRect, g, dirtyRect);
                Painter v = buffer.getPrimaryBuffer();
                v.drawImageRegion(buffer.getSurface(), clipRect.x, clipRect.y, clipRect.x + clipRect.width,
                        clipRect.y + clipRect.height, clipRect.x, clipRect.y,
                        clipRect.x + clipRect.width, clipRect.y + clipRect.height);
            } catch (Throwable th) {
            }
            buffer.endPaint();
        }
    }

    // constructor
    private CaretPainter() {}
}
