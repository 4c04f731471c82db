/*
 * Drives drag selection in a text view. refreshState caches the view's bounds and caret node,
 * takes an anchor from the skin container and adds the listener layer, which routes pointer events
 * to onMouseDrag and onMouseRelease. Inside the cached bounds, moveCursor maps the pointer to a
 * node and index and moves the selection's moving end. Outside them, one of four accelerator
 * singletons is picked by the side the pointer left by, and each tick steps it. On release any
 * accelerator is committed, the selection collapses to the caret and a layer is popped. All state
 * is static and shared, so refreshState must run before a drag, because editor is null until then.
 */
package editor.caret;

import app.board.input.Container2;
import app.board.input.Layer;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import naja.awt.GlyphRow;

/**
 * FACT: this class is called when mouse is draged.
 */
final class MouseHandler {

    /**
     * Forwards the container's callbacks to the static handlers. start and stop bracket the drag
     * with beginEdit and endEdit on the skin, and tick calls onCancel, which steps the active
     * accelerator.
     */
    static final Layer listener = new Layer() {

        public void mouseMovedOrDragged(int pointerX, int pointerY, boolean isInside,
                boolean isCanceled) {
            MouseHandler.onMouseDrag(pointerX, pointerY, isInside, isCanceled);
        }

        public void releasedLeftMouseButton(int pointerX, int pointerY, boolean isInside,
                boolean isCanceled) {
            MouseHandler.onMouseRelease(pointerX, pointerY, isInside, isCanceled);
        }

        public void tick() {
            MouseHandler.onCancel();
        }

        public void start() {
            editor.getSkin().beginEdit();
        }

        public void stop() {
            editor.getSkin().endEdit();
        }

    };

    /**
     * The accelerator for the side the pointer left the view by, or null while the pointer is
     * inside; a running one is committed before it is replaced or dropped.
     */
    static Accelerator handler;
    /**
     * The last pointer position relative to the view's top-left corner, written on every drag that
     * gets past the tolerance check.
     */
    static transient int offsetX;
    static transient int offsetY;

    /**
     * View bounds cached by refreshState and used by onMouseDrag to test whether the pointer is
     * inside.
     */
    private static int left, top, width, height;

    static BaseTimelineView editor;

    private static LayoutNode cursorNode;

    // while set, drags within the tolerance of the anchor are ignored
    private static boolean tracking;
    /**
     * refreshState sets this to 2, so a change of at most 1 on both axes is ignored, while a
     * change of 2 on either axis ends tracking.
     */
    private static int tolerance;

    // pointer position when tracking started
    private static int anchorX, anchorY;

    /**
     * Scratch positions reused by moveCursor for row and in-row lookups, shared by every call
     * rather than allocated per event.
     */
    static Position tmpPosition = new Position();
    static Position tmpResult = new Position();

    static {
        tracking = false;
        tolerance = 0;
    }

    /**
     * Caches the view bounds and starts listening to the pointer.
     */
    static void refreshState() {
        // Runs at the start and again after every successful caret move, so the bounds and caret
        // node follow the controller. If the skin is null, the bounds are still cached, but
        // tracking is not armed and no layer is added.
        editor = CaretController.getTextView();
        cursorNode = CaretController.getCaretBlock();
        left = editor.getX();
        top = editor.getY();
        width = editor.getWidth();
        height = editor.getHeight();

        Container2 container = editor.getSkin();
        if (container == null) {
            return;
        }

        // The anchor comes from the container's depth and offset, not from the pointer, and
        // onMouseDrag compares those same two values against it.
        tracking = true;
        tolerance = 2;
        anchorX = container.getDepth();
        anchorY = container.getOffset();
        container.addLayer(listener);

    }

    /**
     * Moves the moving end to the character edge nearest x within the node: on a character's left
     * half, before it, which before the node's first character is the end of the node before.
     */
    static void onNodeHit(LayoutNode node, BaseTimelineView textView, int x) {
        // fitCharsWith gives the 1-based index of the character under x. left is the previous
        // character's measured edge plus one, or 0 for index 1, and the test 2*x < left + right +
        // 1 asks whether x lies in the character's left half. Example: with a previous edge of 9
        // and this edge of 19, left is 10 and the sum is 30; x=14 gives 28, so the index steps
        // back, while x=15 gives 30 and the index stays.
        GlyphRow metrics = textView.getMetrics();
        int index = node.fitCharsWith(textView, x, metrics);
        int width = textView.getWidth();
        int at = node.measureBefore(textView, metrics, width);
        int scroll = textView.getScrollX();
        int left = index > 1 ? node.measure(textView, index - 1, metrics, at, scroll, width) + 1 : 0;
        if (2 * x < left + node.measure(textView, index, metrics, at, scroll, width) + 1) {
            // On a node's first character the edge becomes the end of the previous visible node;
            // with no such node the index stays at 1.
            if (index == 1 && node.prevVisible() != null) {
                node = node.prevVisible();
                index = node.getLength();
            } else if (index != 1) {
                index--;
            }
        }
        // The cached state is refreshed only when the controller reports that the moving end
        // moved.
        if (CaretController.moveMovingEndTo(node, index)) {
            refreshState();
        }
    }

    /**
     * Like onNodeHit, but the offset is given, so nothing is measured.
     */
    static void onNodeIndexHit(LayoutNode node, int offset, BaseTimelineView textView) {
        if (CaretController.moveMovingEndTo(node, offset)) {
            refreshState();
        }
    }

    /**
     * Places the caret by view coordinates through the controller and refreshes the cached state
     * on success.
     */
    static void onViewHit(BaseTimelineView textView, int x, int y) {
        if (CaretController.setCaretAtLine(textView, x, y)) {
            refreshState();
        }
    }

    /**
     * called while the pointer is dragged.
     */
    static void onMouseDrag(int pointerX, int pointerY, boolean isInside, boolean isCanceled) {

        // FACT: ignore first several drags
        if (tracking) {
            // Once either axis reaches the tolerance, tracking clears, and every later drag is
            // handled until refreshState arms it again.
            Container2 container = editor.getSkin();
            int dx = Math.abs((container.getDepth() - anchorX));
            int dy = Math.abs((container.getOffset() - anchorY));
            if (dx < tolerance && dy < tolerance) {
                return;
            }

            tracking = false;
        }

        // The bounds test below uses absolute coordinates; only moveCursor receives these
        // view-relative ones.
        int x = pointerX - left;
        int y = pointerY - top;

        offsetX = x;
        offsetY = y;

        // The branch order sets priority: above and below are tested before right and left, so a
        // pointer above and to the left of the view picks SpeedDownAccelerator.
        if (pointerY >= top && pointerY < top + height && pointerX >= left && pointerX < left + width) {
            // while it's in the canvas
            if (handler != null) {
                handler.commit();
                handler = null;
            }
            moveCursor(x, y);
        } else if (pointerY < top) {
            // The same accelerator keeps running across drags on one side; only a change of side
            // commits the old one and calls update on the new one.
            if (handler == null) {
                handler = SpeedDownAccelerator.INSTANCE;
                handler.update();
            } else if (!(handler instanceof SpeedDownAccelerator)) {
                handler.commit();
                handler = SpeedDownAccelerator.INSTANCE;
                handler.update();
            }
        } else if (pointerY >= top + height) {
            if (handler == null) {
                handler = SpeedUpAccelerator.INSTANCE;
                handler.update();
            } else if (!(handler instanceof SpeedUpAccelerator)) {
                handler.commit();
                handler = SpeedUpAccelerator.INSTANCE;
                handler.update();
            }
        } else if (pointerX >= left + width) {
            if (handler == null) {
                handler = RightAccelerator.INSTANCE;
                handler.update();
            } else if (!(handler instanceof RightAccelerator)) {
                handler.commit();
                handler = RightAccelerator.INSTANCE;
                handler.update();
            }
        } else if (pointerX < left) {
            if (handler == null) {
                handler = LeftAccelerator.INSTANCE;
                handler.update();
            } else if (!(handler instanceof LeftAccelerator)) {
                handler.commit();
                handler = LeftAccelerator.INSTANCE;
                handler.update();
            }
        }
    }

    /**
     * when user finished selection.
     */
    static void onMouseRelease(int pointerX, int pointerY, boolean isInside, boolean isCanceled) {
        // clean-up
        if (handler != null) {
            // Clearing the handler here means the next drag starts with no accelerator.
            handler.commit();
            handler = null;
        }

        // The selection collapses to the caret before the skin's top layer is popped.
        CaretController.collapseToCaret();

        editor.getSkin().popLayer();

    }

    /**
     * Does nothing while the pointer is inside the view, because handler is null then.
     */
    static void onCancel() {
        if (handler != null) {
            handler.step();
        }
    }

    static void moveCursor(int x, int y) {

        // Rows outside 0 to height-1 leave the selection unchanged.
        if (y < 0 || y > editor.getHeight() - 1) {
            return;
        }

        // FACT: calc new position
        LayoutNode hitNode = editor.locateRow(y, tmpPosition).node;

        LayoutNode newNode;
        int newIndex;

        // FACT: find target LayoutNode
        if (hitNode == null) {
            // no line at this height
            newNode = editor.getParentCopy().isLast().prevVisible();
            // With no row at height y, the target is the end of the node that prevVisible returns
            // from the parent copy's isLast.
            newIndex = newNode.getLength();
        } else {
            // Horizontal scroll is added so that the in-row lookup works in content coordinates.
            // When a node is found, fitChars gets x minus that node's offsetX, which gives an
            // index within the node. Otherwise the target is the end of the hit node when x < 0,
            // or the end of the row's last node.
            editor.locateInRow(hitNode, x + editor.getScrollX(), tmpResult);

            if (tmpResult.node != null) {
                // found a position
                newNode = tmpResult.node;
                newIndex = newNode.fitChars(editor, x - tmpResult.offsetX);
            } else {
                // line found
                if (x < 0) {

                    hitNode.prevVisible();

                    newNode = hitNode;
                    newIndex = newNode.getLength();
                } else {
                    newNode = hitNode.lastInLine();
                    newIndex = newNode.getLength();
                }
            }
        }

        // FACT: find reverse direction
        boolean hasReversed = (comparePositions(newNode, newIndex, CaretController.getMovingEnd(),
                CaretController.getMovingEndIndex()) < 0);

        // With x ≤ 0, moving forward and the caret away from the moving end, the target moves to
        // the end of the previous visible node. This happens only when the comparison with the
        // moving end keeps the same sign; if it flips, the first target is restored.
        if (x <= 0 && CaretController.isMovingForward() && !CaretController.isCaretAtMovingEnd()) {

            // keep previous position
            LayoutNode oldNewNode = newNode;
            int oldNewIndex = newIndex;
            boolean oldHasReversed = hasReversed;

            if (newNode.prevVisible() != null) {
                newNode = newNode.prevVisible();
                newIndex = newNode.getLength();

                hasReversed = (comparePositions(newNode, newIndex, CaretController.getMovingEnd(),
                        CaretController.getMovingEndIndex()) < 0);

                // the direction changed: keep the previous position
                if (oldHasReversed != hasReversed) {
                    newNode = oldNewNode;
                    newIndex = oldNewIndex;
                    hasReversed = oldHasReversed;
                }
            }

        }

        // The caret is the fixed end. When it equals the moving end the selection is empty, and
        // the direction is treated as forward.
        LayoutNode selNode = CaretController.getCaretBlock();
        int selIndex = CaretController.getCaretIndex();
        LayoutNode movingEndNode = CaretController.getMovingEnd();
        int movingEndIndex = CaretController.getMovingEndIndex();
        boolean isMovingBackward = !CaretController.isMovingForward();

        if (movingEndNode == selNode && movingEndIndex == selIndex) {
            isMovingBackward = false;
        }

        /**
         * if need move newPosition to prevVisible element
         */
        boolean needReverse = false;

        // needReverse decides whether the target steps back one character. Inside the caret's
        // node, a ChainNode always steps back; any other node steps back when the target index is
        // before the caret's index, or equal to it with x left of the caret's measured x. Across
        // nodes, the choice follows hasReversed and the direction, and isBetween settles the mixed
        // cases.
        if (newNode == selNode) {
            if (selNode instanceof ChainNode) {
                needReverse = true;
            } else {
                // obtain the caret's x position
                BaseTimelineView view = editor;
                int viewScrollY = view.getScrollX();

                int clearX = CaretController.getCaretX();
                int x1 = selNode.measure(view, selIndex, view.getMetrics(), clearX + viewScrollY, viewScrollY,
                        view.getWidth());
                x1 = clearX + x1;

                if ((newIndex < selIndex) || (newIndex == selIndex && x < x1)) {
                    needReverse = true;
                }
            }
        } else if (hasReversed && isMovingBackward) {
            needReverse = true;
        } else if (!isMovingBackward && !hasReversed) {
            needReverse = false;
        } else if (!hasReversed && isMovingBackward) {
            if (SelectionUpdater.isBetween(selNode, selIndex, movingEndNode, movingEndIndex, newNode, newIndex)) {
                needReverse = false;
            } else {
                needReverse = true;
            }
        } else if (hasReversed && !isMovingBackward) {
            if (SelectionUpdater.isBetween(selNode, selIndex, newNode, newIndex, movingEndNode, movingEndIndex)) {
                needReverse = true;
            } else {
                needReverse = false;
            }
        }

        if (needReverse) {

            boolean isAtHeadOfMovingEnd = false;

            // If the target sits exactly on the moving end, a step back forces hasReversed true,
            // so setMovingEnd is used instead of setMovingEndBackward.
            if (newNode == movingEndNode && newIndex == movingEndIndex) {
                isAtHeadOfMovingEnd = true;
            }

            // step back one position
            if (newIndex == 1 && newNode.prevVisible() != null) {
                newNode = newNode.prevVisible();
                newIndex = newNode.getLength();
                if (isAtHeadOfMovingEnd) {
                    hasReversed = true;
                }
            } else if (newIndex != 1) {
                newIndex--;
                if (isAtHeadOfMovingEnd) {
                    hasReversed = true;
                }
            }
        }
        // hasReversed is true when the target lies before the old moving end, and that choice
        // picks which controller setter receives it.
        if (!hasReversed) {
            CaretController.setMovingEndBackward(newNode, newIndex, true);
        } else {
            CaretController.setMovingEnd(newNode, newIndex, true);
        }
    }

    // returns -1, 0 or 1 as position1 is before, at or after position2
    static int comparePositions(LayoutNode position1Node, int position1Index, LayoutNode position2Node,
            int position2Index) {
        // For the same node the indices decide. For different nodes, walks forward from each
        // node's successor in lockstep: reaching position2Node first returns -1, and meeting
        // position1Node on the other walk returns 1. A walk that reaches null stops advancing, and
        // if both end without meeting, an exception is thrown. Cost grows with the distance
        // between the nodes.
        if (position1Node == position2Node) {
            if (position1Index == position2Index) {
                return 0;
            } else if (position1Index < position2Index) {
                return -1;
            }
            return 1;
        } else {
            // search forward from both nodes
            LayoutNode position1Search = position1Node.nextVisible();
            LayoutNode position2Search = position2Node.nextVisible();

            while (position1Search != position2Node) {
                if (position2Search == position1Node) {
                    // position2 < position1
                    return 1;
                }

                if (position1Search == null && position2Search == null) {
                    throw new RuntimeException("haha, they should have been reachable");
                }

                if (position1Search != null) {
                    position1Search = position1Search.nextVisible();
                }
                if (position2Search != null) {
                    position2Search = position2Search.nextVisible();
                }
            }

            // position1 < position2
            return -1;
        }
    }

    private MouseHandler() {
    }
}
