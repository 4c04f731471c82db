/*
 * Static helpers that place the caret or select nodes by forwarding to MouseHandler and
 * CaretController. insertNode also enables a branch, centers the view on it, and restarts or
 * resets the caret.
 */
package editor.caret;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.scroll.timeline.BaseTimelineView;

public final class TextEditOps {

    // Static facade only. The constructor is private.
    public static void positionCaretOnNode(LayoutNode node, BaseTimelineView view, int skipCount, int ignoredA,
                                           int ignoredB) {
        // A ChainNode gets no caret of its own; the caret goes to the end of the previous visible
        // node, which must exist.
        if (node instanceof ChainNode) {
            LayoutNode prev = node.prevVisible();
            MouseHandler.onNodeIndexHit(prev, prev.getLength(), view);
        } else {
            MouseHandler.onNodeHit(node, view, skipCount);
        }
    }

    /**
     * Selects the whole target by placing the caret at the end of the previous visible node and
     * the moving end at the target's end; nothing happens for a null target or one with no
     * previous node.
     */
    public static void removeNode(LayoutNode target, BaseTimelineView view, int ignoredA, int ignoredB,
                                  int ignoredC) {
        if (target == null) return;
        LayoutNode prev = target.prevVisible();
        if (prev == null) return;
        CaretController.placeCaretAndEnd(prev, prev.getLength(), target, target.getLength());
    }

    public static void skipNode(LayoutNode node, BaseTimelineView view, int ignoredA, int ignoredB,
                                int ignoredC) {
    }

    public static void positionCaret(BaseTimelineView view, int linesUp, int textHeight) {
        MouseHandler.onViewHit(view, linesUp, textHeight);
    }

    public static void setCaret(LayoutNode node, int offset) {
        CaretController.setCaretBlock(node, offset);
    }

    private static boolean isInvalidRange(Branch range) {
        LayoutNode first = range.resetRow();
        TailLink last = range.isLast();
        if (first.isFlagTwo()) return true;
        LayoutNode caret = CaretController.getCaretBlock();
        LayoutNode node = first;
        while (node != last) {
            if (node == caret || node.isFlagTwo()) return true;
            node = node.nextVisible();
        }
        if (last == caret) return true;
        return false;
    }

    public static void insertNode(BaseTimelineView view, Branch branch) {
        // Focusing a different view erases the caret and stops its blinking around onFocus,
        // then draws it and starts blinking again. Focusing the current view clears the caret and
        // puts it at offset 1 of the branch's first row.
        if (view != CaretController.getTextView()) {
            CaretPainter.suspendBlink();
            branch.setEnabled(true);
            view.centerOnIfNeeded(branch, true);
            CaretPainter.startCaretBlink();
        } else {
            CaretController.clearCaret();
            branch.setEnabled(true);
            view.centerOnIfNeeded(branch, true);
            // Offset 1 is the first position inside a node, matching how CaretMover steps through
            // offsets.
            CaretController.setCaretBlock(branch.resetRow(), 1);
        }
    }

    private TextEditOps() { }
}
