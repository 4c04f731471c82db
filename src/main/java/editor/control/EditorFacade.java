/*
 * Gives the input code one static entry point over the caret layer: CaretController for caret
 * state, TextEditOps for placing the caret and editing nodes, CaretMover for movement, EditActions
 * for typed and shortcut edits, and CaretPainter for blinking and painting. Each method forwards
 * its arguments in the order it receives them and keeps no state of its own, so a call's effect
 * depends on the caret state those classes hold. KeyRouter checks isActive before it calls any of
 * the move or edit methods.
 */
package editor.control;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;
import editor.caret.CaretController;
import editor.caret.CaretMover;
import editor.caret.CaretPainter;
import editor.caret.EditActions;
import editor.caret.TextEditOps;

public final class EditorFacade {

    // === current handler / context ===
    public static BaseTimelineView currentHandler() {
        // The view returned is the text view CaretController holds; KeyRouter reads its height and
        // line height to size page moves.
        return CaretController.getTextView();
    }

    public static LayoutNode currentNode() {
        return CaretController.getCaretBlock();
    }

    /** Whether a caret is active. */
    public static boolean isActive() {
        return CaretController.hasCaret();
    }

    // === selection / common context predicates ===
    public static boolean isSelectionEditable() {
        // Without a caret there is no block to resolve, so the answer is false before any lookup.
        if (!CaretController.hasCaret()) return false;

        // caretBlock -> line -> root (EditMode)
        Branch caretLine = CaretController.getLineOfBlock(CaretController.getCaretBlock());
        // A block with no line, or a line with no owning edit mode, also yields false; otherwise
        // the edit mode's own hasSelection decides.
        EditMode root = (caretLine != null) ? caretLine.findOwnerRoot() : null;
        if (root == null) return false;

        return root.hasSelection();
    }

    // === active caret layer (CaretController) -> behavior ===

    public static void applyIndent(
            LayoutNode caretBlock,
            BaseTimelineView view,
            int lineIndex1,
            int extra,
            int currentLo) {
        // The indent, outdent and layout methods pass their five arguments through unchanged, to
        // removeNode, skipNode and positionCaretOnNode respectively.
        TextEditOps.removeNode(caretBlock, view, lineIndex1, extra, currentLo);
    }

    public static void applyOutdent(
            LayoutNode caretBlock,
            BaseTimelineView view,
            int lineIndex1,
            int extra,
            int currentLo) {
        TextEditOps.skipNode(caretBlock, view, lineIndex1, extra, currentLo);
    }

    public static void applyLayout(
            LayoutNode caretBlock,
            BaseTimelineView view,
            int lineIndex1,
            int extra,
            int currentLo) {
        TextEditOps.positionCaretOnNode(caretBlock, view, lineIndex1, extra, currentLo);
    }

    public static void applyMode(BaseTimelineView view, int currentLo, int currentHi) {
        TextEditOps.positionCaret(view, currentLo, currentHi);
    }

    public static void applyFlag(LayoutNode caretBlock, int flags, BaseTimelineView view) {
        // flags goes to setCaret as its second argument.
        TextEditOps.setCaret(caretBlock, flags);
    }

    public static void applyToNode(LayoutNode node) {
        // Passes the node's length as setCaret's second argument; a null node throws
        // NullPointerException here, before setCaret is reached.
        TextEditOps.setCaret(node, node.getLength());
    }

    public static void applyToNode(LayoutNode node, BaseTimelineView view) {
        TextEditOps.setCaret(node, node.getLength());
    }

    public static void applyTo(BaseTimelineView view, Branch line) {
        TextEditOps.insertNode(view, line);
    }

    // === move/edit behaviors ===

    public static void moveLeft(boolean tableMode, boolean shift, boolean ctrl) {
        CaretMover.moveCaretBackward(tableMode, shift, ctrl);
    }

    public static void moveRight(boolean tableMode, boolean shift, boolean ctrl) {
        CaretMover.moveCaretForward(tableMode, shift, ctrl);
    }

    public static void moveUp(boolean tableMode, boolean shift, boolean ctrl) {
        // For Page Up and Page Down, KeyRouter calls moveUp and moveDown once per visible line,
        // less one.
        CaretMover.moveCaretToWordEnd(tableMode, shift, ctrl);
    }

    public static void moveDown(boolean tableMode, boolean shift, boolean ctrl) {
        CaretMover.moveCaretToWordStart(tableMode, shift, ctrl);
    }

    public static void newline(boolean ctrl, boolean alt, boolean shift) {
        EditActions.setSelection(ctrl, alt, shift);
    }

    public static void typeCharacter(char typedChar) {
        EditActions.typeChar(typedChar);
    }

    public static void selectAll() {
        // ctrl+A
        EditActions.trimSelection();
    }

    public static void copy() {
        // ctrl+C
        EditActions.refresh();
    }

    public static void paste() {
        // ctrl+V
        EditActions.insertAtCaret();
    }

    public static void cut() {
        // ctrl+X
        EditActions.syncAll();
    }

    public static void undo() {
        // Tab (action code 2): the edit mode's tab node, as EditActions.deleteChar inserts it
        EditActions.deleteChar();
    }

    public static void redo() {
        // KeyRouter reaches this for action code 2 when Alt is held, and reaches undo otherwise.
        EditActions.flushPending();
    }

    public static void backspace() {
        // deletes the selection, or the character before the caret (RangeDeleter)
        EditActions.sync();
    }

    // === reset / resume ===

    /** Clears the caret. */
    public static void resetAll() {
        CaretController.clearCaret();
    }

    /** Clears the caret only if the active text view is the one of doc. */
    public static void resetIfCurrent(Branch doc) {
        // The view is compared by reference, so only the very instance CaretController holds
        // counts; a null doc throws NullPointerException.
        if (doc.getBoxContainer() == CaretController.getTextView()) {
            resetAll();
        }
    }

    // === caret blink / paint ===
    public static void suspendBlink() {
        // Each suspend method has a matching start or resume method below; the facade keeps no
        // count, so any nesting of suspends is left to CaretPainter.
        CaretPainter.suspendBlink();
    }

    public static void startCaretBlink() {
        CaretPainter.startCaretBlink();
    }

    public static void suspendBlinkForScroll() {
        CaretPainter.suspendBlinkForScroll();
    }

    public static void resumeAfterScrolling() {
        CaretPainter.resumeAfterScrolling();
    }

    public static void suspendBlinkForResize() {
        CaretPainter.suspendBlinkForResize();
    }

    public static void resumeAfterResize() {
        CaretPainter.resumeAfterResize();
    }

    public static void paintCaretNow() {
        CaretPainter.paintCaretNow();
    }
}
