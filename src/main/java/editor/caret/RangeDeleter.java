/*
 * Deletes the current selection, or the node at the caret, for an editing range, then puts the
 * caret back at the same text position. performDelete records that position as a cumulative
 * length, counted from the start of the run (a HeadLink or ChainNode) through the node just before
 * the deleted content. It then lets the owning EditMode handle the event and walks the run again
 * to find the node and offset holding that length. A caret on an AbstractLink or Branch with no
 * selection goes to checkDeletable instead.
 */
package editor.caret;

import editor.control.EditMode;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.scroll.timeline.BaseTimelineView;
import app.list.ListOps;

final class RangeDeleter {

    public static void deleteRange(Branch range) {
        performDelete(range);
    }

    private static void performDelete(Branch range) {

        EditMode target = range.findOwnerRoot();
        // Nothing happens without an owning EditMode that reports a selection.
        if (target == null) return;
        boolean result = target.hasSelection();
        if (!result) return;

        BaseTimelineView view = CaretController.getTextView();
        LayoutNode caretNode = CaretController.getCaretBlock();
        int caretOffset = CaretController.getCaretIndex();
        LayoutNode endNode = CaretController.getMovingEnd();
        boolean atInput = CaretController.isMovingForward();

        // This branch runs when a moving end exists or the caret is on a node that is neither an
        // AbstractLink nor a Branch; the else branch covers exactly the remaining case.
        if (endNode != null || (!(caretNode instanceof AbstractLink) && !(caretNode instanceof Branch))) {
            LayoutNode page;
            CaretPainter.suspendBlink();
            boolean crossesBoundary = false;
            if (endNode != null) {
                LayoutNode current = view.selectionStart;
                while (true) {
                    if (current instanceof ChainNode) {
                        crossesBoundary = true;
                        break;
                    } else if (!(current instanceof HeadLink && !((HeadLink) current).hasFlagTwo().isFlagTwo())
                            && !(current instanceof TailLink && !((TailLink) current).hasFlagTwo().isFlagTwo())) {
                        if (current == view.selectionEnd) break;
                        current = current.nextVisible();
                    } else {
                        crossesBoundary = true;
                        break;
                    }
                }
            } else {
                if (caretNode instanceof ChainNode && endNode == null) {
                    crossesBoundary = true;
                }
            }
            int contentLenHeader = 0;
            LayoutNode heightTail;
            // heightTail is the node just before the removed content: either what deleteSelection
            // returns, or the previous visible node of the node found by walkItems, which is
            // unlinked.
            if (endNode != null) {
                heightTail = SelectionDeleter.deleteSelection(view);
                contentLenHeader = heightTail.getLength();
            } else {
                LayoutNode curNode2 = view.walkItems(caretNode, caretOffset);
                heightTail = curNode2.prevVisible();
                ListOps.unlink(curNode2);
                contentLenHeader = heightTail.getLength();
            }
            LayoutNode endNodeTest = heightTail;

            LayoutNode curNode;
            int curLen;
            if (endNodeTest instanceof TailLink) {
                endNodeTest = ((TailLink) endNodeTest).getPage();
            }
            curNode = endNodeTest;
            // Walks back to the start of the run; the loop needs a HeadLink or ChainNode to exist
            // before endNodeTest.
            while (!(curNode instanceof HeadLink) && !(curNode instanceof ChainNode)) {
                curNode = curNode.prevNode();
            }
            // length from the start of the run up to the end node
            curLen = 0;
            page = curNode;
            while (page != endNodeTest) {
                curLen += page.getLength();
                page = page.nextNode();
            }
            // Example: lengths 1 and 4 before endNodeTest and 3 for it give curLen 5 and
            // targetSize 8.
            int targetSize = curLen + endNodeTest.getLength();

            EditMode.setSpecialMode(false);
            LayoutNode startNode = endNodeTest;
            if (startNode instanceof TailLink) {
                startNode = ((TailLink) startNode).getPage();
            }
            // A ChainNode is not passed to handleEvent; the node after it is used instead.
            if (startNode instanceof ChainNode) {
                startNode = startNode.nextVisible();
            }
            target.handleEvent(startNode, startNode, range, view);
            // after the edit, find the node holding the same cumulative length
            LayoutNode curNode2 = curNode;
            int prevLen = 0;
            curLen = curNode.getLength();
            // Continuing the example, if the run after the edit has lengths 1, 6 and 3, the loop
            // stops on the third node with prevLen 7, giving offset 8 - 7 = 1.
            while (curLen < targetSize) {
                prevLen = curLen;
                curNode2 = curNode2.nextNode();
                curLen += curNode2.getLength();
            }

            int deleteResidueLen = targetSize - prevLen;
            // A leaf is cast to Branch and replaced by the TailLink from isLast, keeping the same
            // offset.
            if (curNode2.isLeaf()) {
                curNode2 = ((Branch) curNode2).isLast();
            }
            int finalLen = deleteResidueLen;

            view.moveTo(true, view.getScrollY());
            CaretController.scrollToCaret();
            CaretController.setCaretBlock(curNode2, finalLen);
        } else {
            checkDeletable();
        }
    }

    /**
     * Returns normally only when the caret is on an AbstractLink that
     * CaretController.isCaretMovable rejects. Every other case throws a RuntimeException,
     * including the first check, which only fires for the state performDelete handles itself.
     */
    private static void checkDeletable() {
        BaseTimelineView view = CaretController.getTextView();
        LayoutNode caretNode = CaretController.getCaretBlock();
        int caretOffset = CaretController.getCaretIndex();
        LayoutNode endNode = CaretController.getMovingEnd();
        boolean atInput = CaretController.isMovingForward();

        if (endNode != null || (!(caretNode instanceof AbstractLink) && !(caretNode instanceof Branch))) {
            throw new RuntimeException("what are you doing?");
        }

        if (!(caretNode instanceof Branch)) {
            ((AbstractLink) caretNode).getPage();
        }

        if (caretNode instanceof AbstractLink) {
            if (!CaretController.isCaretMovable((AbstractLink) caretNode)) return;
        }

        if (caretNode instanceof Branch) {
            throw new RuntimeException("rethink this, new protocol, check old_Deleter for ... old, yeah right");
        } else {
            throw new RuntimeException("not supported right now ,check old_Deleter");
        }
    }

    // constructor
    private RangeDeleter() { }
}
