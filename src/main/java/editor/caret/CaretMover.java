/*
 * Moves the caret, or the moving end of a selection, one step over a chain of LayoutNodes and
 * writes the new node and offset back through CaretController. The public methods read caret and
 * moving-end state from CaretController and pick a target with computePrevious, computeNext,
 * computeVerticalUp or computeVerticalDown. When reverse is set, they hand a mode code to
 * CaretActionDispatcher instead. The last two find a column on another line through resolveColumn,
 * which asks the text view for the node under the pending x offset. Results go into one shared
 * static HitResult, so each must be read before the next computation overwrites it.
 */
package editor.caret;

import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;

public final class CaretMover {

    /**
     * Scratch result reused by every public move method; its node is null when no position exists
     * in the requested direction.
     */
    private static HitResult scratchPosition = new HitResult();
    /**
     * Receives the hit node and its x offset from BaseTimelineView.locateInRow inside
     * resolveColumn.
     */
    private static final Position scratchLock = new Position();

    public static void moveCaretBackward(boolean forward, boolean vertical, boolean reverse) {
        if (!CaretController.hasCaret()) return;
        // With reverse set, the request becomes a PAGE_PREV dispatch and no position is computed
        // here.
        if (reverse) {
            CaretActionDispatcher.dispatch(CaretActionDispatcher.PAGE_PREV, forward);
            return;
        }
        // Without vertical, an existing selection is handed to moveCaretPrevious; otherwise the
        // caret itself steps one position back.
        if (!vertical) {
            if (CaretController.getMovingEnd() != null) {
                CaretController.moveCaretPrevious();
            } else {
                HitResult result = computePrevious(forward,
                        CaretController.getCaretBlock(), CaretController.getCaretIndex(), scratchPosition);
                CaretController.moveCaretBackwardQuiet(result.node, result.offset);
            }
        } else {
            // With vertical, the selection's moving end moves instead, starting from the moving
            // end when one exists, else from the caret.
            LayoutNode anchorNode;
            int anchorOffset;
            if (CaretController.getMovingEnd() != null) {
                anchorNode = CaretController.getMovingEnd();
                anchorOffset = CaretController.getMovingEndIndex();
            } else {
                anchorNode = CaretController.getCaretBlock();
                anchorOffset = CaretController.getCaretIndex();
            }
            HitResult result = computePrevious(forward, anchorNode, anchorOffset, scratchPosition);
            if (result.node == null) return;
            // Landing exactly on the caret would leave an empty selection, so the selection is
            // collapsed instead.
            if (result.node == CaretController.getCaretBlock() && result.offset == CaretController.getCaretIndex()) {
                CaretController.collapseSelection();
            } else {
                CaretController.setMovingEnd(result.node, result.offset, false);
            }
        }
    }

    /**
     * Mirrors moveCaretBackward, using computeNext, a PAGE_NEXT dispatch and setMovingEndBackward.
     */
    public static void moveCaretForward(boolean forward, boolean vertical, boolean reverse) {
        if (reverse) {
            CaretActionDispatcher.dispatch(CaretActionDispatcher.PAGE_NEXT, forward);
            return;
        }
        if (!vertical) {
            if (CaretController.getMovingEnd() != null) {
                CaretController.moveCaretNext();
            } else {
                HitResult result = computeNext(forward,
                        CaretController.getCaretBlock(), CaretController.getCaretIndex(), scratchPosition);
                CaretController.moveCaretForwardQuiet(result.node, result.offset);
            }
        } else {
            LayoutNode anchorNode;
            int anchorOffset;
            if (CaretController.getMovingEnd() != null) {
                anchorNode = CaretController.getMovingEnd();
                anchorOffset = CaretController.getMovingEndIndex();
            } else {
                anchorNode = CaretController.getCaretBlock();
                anchorOffset = CaretController.getCaretIndex();
            }
            HitResult result = computeNext(forward, anchorNode, anchorOffset, scratchPosition);
            if (result.node == null) return;
            if (result.node == CaretController.getCaretBlock() && result.offset == CaretController.getCaretIndex()) {
                CaretController.collapseSelection();
            } else {
                CaretController.setMovingEndBackward(result.node, result.offset, false);
            }
        }
    }

    /**
     * When moving the caret, this calls computeVerticalUp with vertical false, so the moving end
     * is never the anchor; with vertical set, the result becomes the new moving end through
     * setMovingEndBackward.
     */
    public static void moveCaretToWordStart(boolean forward, boolean vertical, boolean reverse) {
        if (reverse) {
            CaretActionDispatcher.dispatch(CaretActionDispatcher.WORD_START, forward);
        } else if (!vertical) {
            if (CaretController.getMovingEnd() != null) {
                CaretController.moveCaretNext();
            } else {
                computeVerticalUp(vertical, forward, scratchPosition);
                CaretController.moveCaretForward(scratchPosition.node, scratchPosition.offset);
            }
        } else {
            computeVerticalUp(vertical, forward, scratchPosition);
            CaretController.setMovingEndBackward(scratchPosition.node, scratchPosition.offset, false);
        }
    }

    /**
     * Mirrors moveCaretToWordStart, using computeVerticalDown, moveCaretPrevious,
     * moveCaretBackward and setMovingEnd.
     */
    public static void moveCaretToWordEnd(boolean forward, boolean vertical, boolean reverse) {
        if (reverse) {
            CaretActionDispatcher.dispatch(CaretActionDispatcher.WORD_END, forward);
        } else if (!vertical) {
            if (CaretController.getMovingEnd() != null) {
                CaretController.moveCaretPrevious();
            } else {
                computeVerticalDown(vertical, forward, scratchPosition);
                CaretController.moveCaretBackward(scratchPosition.node, scratchPosition.offset);
            }
        } else {
            computeVerticalDown(vertical, forward, scratchPosition);
            CaretController.setMovingEnd(scratchPosition.node, scratchPosition.offset, false);
        }
    }

    /**
     * Returns the position one step before offset in node. Offsets 1 to getLength() lie inside a
     * node, so an offset of 1 or below moves to the end of the previous visible node; when
     * result.node becomes null, result.offset keeps its earlier value.
     */
    private static HitResult computePrevious(boolean forward, LayoutNode node, int offset, HitResult result) {
        // forward moves to the end of a previous visible node, first walking back past
        // FullWidthRule and GridRule nodes as long as no ChainNode is reached. Example: for X, A,
        // R with R a GridRule, starting at R steps past A and returns X at X.getLength().
        if (forward) {
            LayoutNode prev = node.prevVisible();
            LayoutNode cur = node;
            while (prev != null && !(prev instanceof ChainNode) &&
                    (cur instanceof FullWidthRule || cur instanceof GridRule)) {
                cur = prev;
                prev = prev.prevVisible();
            }
            result.node = prev;
            if (prev != null) result.offset = prev.getLength();
            return result;
        }
        // Example: offset 3 gives the same node at 2; offset 1 gives the previous node at its
        // length.
        if (offset - 1 < 1) {
            LayoutNode prev = node.prevVisible();
            result.node = prev;
            if (prev != null) result.offset = prev.getLength();
        } else {
            result.node = node;
            result.offset = offset - 1;
        }
        return result;
    }

    /**
     * Returns the position one step after offset; past the node's length it moves to offset 1 of
     * the next visible node.
     */
    private static HitResult computeNext(boolean forward, LayoutNode node, int offset, HitResult result) {
        if (forward) {
            // At the end of node, the walk starts from the next visible node. It then advances
            // while the following node is a FullWidthRule or GridRule and the current one is not a
            // ChainNode, and lands at the end of the last node reached.
            LayoutNode cur = (offset + 1 > node.getLength()) ? node.nextVisible() : node;
            LayoutNode next;
            while (cur != null) {
                next = cur.nextVisible();
                if (next == null || cur instanceof ChainNode ||
                        (!(next instanceof FullWidthRule) && !(next instanceof GridRule))) {
                    break;
                }
                cur = next;
            }
            result.node = cur;
            if (cur != null) result.offset = cur.getLength();
            return result;
        }
        // Example: for a node of length 5, offset 5 gives the next visible node at offset 1, while
        // offset 2 gives the same node at 3.
        if (offset + 1 > node.getLength() || forward) {
            LayoutNode next = node.nextVisible();
            result.node = next;
            if (next != null) result.offset = 1;
        } else {
            result.node = node;
            if (node != null) result.offset = offset + 1;
        }
        return result;
    }

    /**
     * Finds the target for moveCaretToWordStart, anchored at the moving end only when vertical is
     * set and a selection exists; result.node stays null when no target exists.
     */
    static HitResult computeVerticalUp(boolean vertical, boolean forward, HitResult result) {
        LayoutNode caretNode = CaretController.getCaretBlock();
        LayoutNode movingEnd = CaretController.getMovingEnd();
        int caretOffset = CaretController.getCaretIndex();
        int caretEndOffset = CaretController.getMovingEndIndex();

        LayoutNode anchorNode;
        int anchorOffset;
        if (vertical && movingEnd != null) {
            anchorNode = movingEnd;
            anchorOffset = caretEndOffset;
        } else {
            anchorNode = caretNode;
            anchorOffset = caretOffset;
        }

        result.node = null;
        // Without forward, the target lies on the line after the anchor's line, at the column
        // chosen by resolveColumn.
        if (!forward) {
            LayoutNode candidate;
            if (!vertical && anchorNode instanceof ChainNode) {
                anchorNode = anchorNode.nextVisible();
            }
            LayoutNode last = anchorNode.lastInLine();
            // The anchor's line is the last one, so there is no next line and result.node stays
            // null.
            if (last.nextVisible() == null) return result;
            candidate = last.nextVisible().firstInLine();
            resolveColumn(candidate, result);
            // With vertical, a ChainNode hit is replaced by the last node of the line that follows
            // it.
            if (vertical && result.node instanceof ChainNode && result.node.nextVisible() != null) {
                result.node = result.node.nextVisible().lastInLine();
            }
        } else {
            // With forward, the target is the end of a node on the anchor's line. Without vertical
            // it is the line's last node if that is a ChainNode, else the anchor itself. With
            // vertical it starts from the node after the anchor, moves to the end of that node's
            // line, and prefers a ChainNode that ends it.
            if (anchorNode instanceof ChainNode) {
                anchorNode = anchorNode.nextVisible();
            }
            LayoutNode candidate;
            if (!vertical) {
                candidate = anchorNode.lastInLine();
                if (!(candidate instanceof ChainNode)) {
                    candidate = anchorNode;
                }
            } else {
                candidate = anchorNode.nextVisible();
                if (candidate == null) return result;
                if (!(candidate instanceof ChainNode)) candidate = candidate.lastInLine();
                if (!(candidate instanceof ChainNode) && candidate.nextVisible() instanceof ChainNode) {
                    candidate = candidate.nextVisible();
                }
            }
            result.node = candidate;
            result.offset = candidate.getLength();
        }
        return result;
    }

    /**
     * Counterpart of computeVerticalUp for moveCaretToWordEnd, looking toward earlier nodes
     * instead of later ones.
     */
    static HitResult computeVerticalDown(boolean vertical, boolean forward, HitResult result) {
        LayoutNode caretNode = CaretController.getCaretBlock();
        LayoutNode movingEnd = CaretController.getMovingEnd();
        int caretOffset = CaretController.getCaretIndex();
        int caretEndOffset = CaretController.getMovingEndIndex();

        LayoutNode anchorNode;
        int anchorOffset;
        if (vertical && movingEnd != null) {
            anchorNode = movingEnd;
            anchorOffset = caretEndOffset;
        } else {
            anchorNode = caretNode;
            anchorOffset = caretOffset;
        }

        result.node = null;
        // Without forward, the target lies on the line before the anchor's, at the column picked
        // by resolveColumn; on the first line, result.node stays null.
        if (!forward) {
            if (anchorNode instanceof ChainNode) {
                anchorNode = anchorNode.nextVisible();
            }
            LayoutNode first = anchorNode.firstInLine();
            if (first.prevVisible() == null) return result;
            resolveColumn(first.prevVisible().firstInLine(), result);
        } else {
            LayoutNode candidate;
            // The condition reduces to vertical being set and the anchor's line having either no
            // previous node or one with isFlagTwo set. It is evaluated before the ChainNode step
            // below changes the anchor.
            if (vertical && (!vertical || anchorNode.firstInLine().prevVisible() == null
                    || anchorNode.firstInLine().prevVisible().isFlagTwo())) {
                if (movingEnd == null && anchorNode instanceof ChainNode) {
                    anchorNode = anchorNode.nextVisible();
                }
                candidate = anchorNode.firstInLine().prevVisible();
                // In this branch a line with no previous node yields no target, while the other
                // branch falls back to the line start itself at its length.
                if (candidate == null) return result;
            } else {
                LayoutNode lineStart = anchorNode.firstInLine();
                candidate = lineStart.prevVisible();
                if (candidate == null) candidate = lineStart;
            }
            result.node = candidate;
            if (candidate != null) result.offset = candidate.getLength();
        }
        return result;
    }

    /**
     * Picks the node and offset on targetLine that lie under the pending x offset from
     * CaretController.
     */
    private static HitResult resolveColumn(LayoutNode targetLine, HitResult result) {
        BaseTimelineView view = CaretController.getTextView();
        LayoutNode node = targetLine;
        LayoutNode lastInLine = targetLine.lastInLine();
        int offset = 0;
        int caretX = CaretController.getPendingOffset();
        // A pending offset of 0 means the line start: offset 1 of targetLine, or of the ChainNode
        // just before it.
        if (caretX == 0) {
            if (targetLine.prevVisible() instanceof ChainNode) {
                node = targetLine.prevVisible();
            }
            offset = 1;
        } else {
            view.locateInRow(node, caretX, scratchLock);
            LayoutNode hit = scratchLock.node;
            // No hit means the x lies past the row's content, so the line's last node is used.
            if (hit == null) {
                node = lastInLine;
            } else {
                node = hit;
            }
            // A ChainNode ending the line is never the target; the caret goes to the end of the
            // node before it.
            if (node == lastInLine && lastInLine instanceof ChainNode) {
                node = node.prevVisible();
                offset = node.getLength();
            } else if (scratchLock.node == null) {
                offset = node.getLength();
            } else {
                node = scratchLock.node;
                // Converts x to a character count within the hit node; example: caretX 120, scroll
                // 20 and offsetX 40 pass 60 to fitChars.
                offset = node.fitChars(view, caretX - view.getScrollX() - scratchLock.offsetX);
            }
        }
        result.node = node;
        result.offset = offset;
        return result;
    }

    // constructor
    private CaretMover() { }
}
