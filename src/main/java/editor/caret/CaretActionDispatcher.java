/*
 * Holds mode codes for page and word caret actions, and a static dispatch method that returns at
 * once while there is no caret block or a selection's moving end is set.
 */
package editor.caret;

final class CaretActionDispatcher {

    static final int PAGE_PREV = 4;
    static final int PAGE_NEXT = 5;
    static final int WORD_END = 6;
    static final int WORD_START = 7;

    static void dispatch(int mode, boolean reverse) {
        if (CaretController.getCaretBlock() == null || CaretController.getMovingEnd() != null) return;

        switch (mode) {
            default:
        }
    }

    // constructor
    private CaretActionDispatcher() { }
}
