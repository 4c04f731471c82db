/*
 * Toggles the caret on a fixed period using only static state. tick must be called repeatedly;
 * each call made after a full period has passed either erases the caret with
 * CaretPainter.paintCaretNow or redraws it with paintCaret, alternating. activate draws the caret
 * and restarts the timer, and suspend erases it once and stops the toggling until the next
 * activate.
 */
package editor.caret;

public class CaretBlinker {

    private static final long blinkPeriod = 500L;
    private static long blinkDelay = blinkPeriod;
    private static long lastBlinkTime = 0;
    /**
     * False means the caret is currently drawn and the next due toggle erases it; activate leaves
     * it false right after drawing.
     */
    private static boolean blinkPhaseOn = true;
    private static boolean caretSuspended = true;

    public final boolean isSuspended() {
        return caretSuspended;
    }

    public static void suspend() {
        if (caretSuspended) return;
        blinkPhaseOn = false;
        blinkDelay = 0L;
        lastBlinkTime = System.currentTimeMillis() - blinkPeriod;
        caretSuspended = true;
        CaretPainter.paintCaretNow();
    }

    public static void activate() {
        CaretPainter.paintCaret();
        blinkPhaseOn = false;
        blinkDelay = blinkPeriod;
        lastBlinkTime = System.currentTimeMillis();
        caretSuspended = false;
    }

    /**
     * Blinks only while active (caretSuspended false); suspend erases the caret once.
     */
    public static void tick() {
        if (!caretSuspended) blink();
    }

    private static void blink() {
        long elapsed = System.currentTimeMillis() - lastBlinkTime;
        // Example: 200 ms after the last toggle, blinkDelay becomes 300 and nothing is painted.
        if (elapsed < blinkPeriod) {
            blinkDelay = blinkPeriod - elapsed;
            return;
        }
        blinkDelay = blinkPeriod;
        lastBlinkTime = System.currentTimeMillis();
        if (!blinkPhaseOn) CaretPainter.paintCaretNow();
        else CaretPainter.paintCaret();
        blinkPhaseOn = !blinkPhaseOn;
    }
}
