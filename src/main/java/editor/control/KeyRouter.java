package editor.control;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import editor.caret.CaretController;
import java.awt.event.KeyEvent;

/**
 * Central keyboard input dispatcher that translates key codes into editing operations.
 *
 * <p>Key routing hierarchy:
 * <ul>
 *   <li>{@link #dispatchAction(int, boolean, boolean, boolean)} — newline, undo/redo, backspace and caret movement</li>
 *   <li>{@link #dispatchCommand(int)} — keyboard command shortcuts (select all, copy, paste, cut)</li>
 *   <li>{@link #typeChar(char)} — printable character insertion</li>
 * </ul>
 */
public final class KeyRouter {

    /**
     * Dispatches action events while a caret is active.
     *
     * @param keyCode action code (1 to 7)
     * @param shift   true if Shift was pressed during the event
     * @param alt     true if Alt was pressed during the event
     * @param ctrl    true if Ctrl was pressed during the event
     */
    public static void dispatchAction(int keyCode, boolean shift, boolean alt, boolean ctrl) {
        // Every action is dropped while no caret exists, so input before the caret is placed is
        // lost silently.
        if (!EditorFacade.isActive()) return;

        switch (keyCode) {
            // Arguments go in ctrl, alt, shift order, but the facade names its parameters
            // differently; they are matched by position.
            case 1 -> EditorFacade.newline(ctrl, alt, shift);
            case 2 -> {
                // Alt chooses redo over undo; Ctrl and Shift do not affect this key.
                if (alt) EditorFacade.redo();
                else EditorFacade.undo();
            }
            case 3 -> EditorFacade.backspace();
            // Codes 4 to 7 map to moveLeft, moveRight, moveUp and moveDown; any other code but the
            // page keys is ignored.
            case 4 -> EditorFacade.moveLeft(ctrl, alt, shift);
            case 5 -> EditorFacade.moveRight(ctrl, alt, shift);
            case 6 -> EditorFacade.moveUp(ctrl, alt, shift);
            case 7 -> EditorFacade.moveDown(ctrl, alt, shift);
            // Page Up and Page Down (8, 9) move by the lines the view shows, less one.
            case 8, 9 -> {
                BaseTimelineView view = EditorFacade.currentHandler();
                for (int i = Math.max(1, view.getHeight() / view.getMetrics().lineHeight - 1); i > 0; i--) {
                    if (keyCode == 8) EditorFacade.moveUp(false, alt, false);
                    else EditorFacade.moveDown(false, alt, false);
                }
            }
            default -> { /* unused action code */ }
        }
    }

    /**
     * Handles simple key events; no key is mapped yet.
     */
    public static void dispatchSimple(int keyCode) {
        if (!EditorFacade.isActive()) return;
        switch (keyCode) {
            default -> { /* unused simple key mapping */ }
        }
    }

    /**
     * No-op.
     */
    public static void onIdle(int keyCode) {
    }

    /**
     * Dispatches keyboard command shortcuts while a caret is active.
     */
    public static void dispatchCommand(int keyCode) {
        // This first switch has no cases and does nothing; the caret check below happens for every
        // key.
        switch (keyCode) {
            default:
                break;
        }
        if (!EditorFacade.isActive()) {
            return;
        }

        switch (keyCode) {
            // Only the key code is checked, so these fire whatever modifiers the caller saw.
            case KeyEvent.VK_C -> { // Ctrl+C (copy)
                EditorFacade.copy();
            }
            case KeyEvent.VK_X -> { // Ctrl+X (cut)
                EditorFacade.cut();
            }
            case KeyEvent.VK_V -> { // Ctrl+V (paste)
                EditorFacade.paste();
            }
            case KeyEvent.VK_A -> {   // Ctrl+A (select all)
                EditorFacade.selectAll();
            }
            default -> {
            }
        }
    }

    // --- character input ---

    public static void typeChar(char selectedChar) {
        if (!EditorFacade.isActive()) return;
        // Delete comes as its character: it takes the selection, or the character after the caret
        if (selectedChar == KeyEvent.VK_DELETE) {
            LayoutNode at = EditorFacade.currentNode();
            int index = CaretController.getCaretIndex();
            boolean selected = CaretController.hasSelection();
            if (!selected) EditorFacade.moveRight(false, false, false);
            if (selected || at != EditorFacade.currentNode() || index != CaretController.getCaretIndex()) {
                EditorFacade.backspace();
            }
            return;
        }
        EditorFacade.typeCharacter(selectedChar);
    }

    private KeyRouter() {}
}
