/*
 * Keeps one global caret, and optionally a selection's moving end, over layout nodes in a
 * BaseTimelineView, all held in static fields that the methods share. placeCaret checks a node and
 * index, drops the old caret and selection, records block, line, view and pixel position through
 * setCaretState, then scrolls to the caret and tells the old line's EditMode when the line
 * changes. A selection starts with its moving end copied from the caret and is then walked node by
 * node through prevVisible or nextVisible, counting ChainNodes passed to shift its y and row,
 * while movingForward records which end comes later. findLineOfBlock decides which nodes may hold
 * the caret or moving end, and the offset helpers convert between nodes and character offsets
 * within a line.
 */
package editor.caret;

import app.layout.flags.Theme;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.LayoutPainter;
import app.scroll.timeline.Position;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import editor.control.EditMode;
import naja.awt.ColorSpec;
import naja.awt.Painter;
import naja.awt.Point2;

/**
 * Because all state is static, only one caret and one selection exist at a time across every view;
 * textView records which view currently owns them.
 */
public final class CaretController
{
    /**
     * Index used when a walk stops on a node other than the requested one in the forward caret
     * shift, the backward caret shift and setMovingEnd, and the value getCaretPosition returns
     * when there is no caret.
     */
    private static final int DEFAULT_INDEX = 1;

    /**
     * Caret pixel position, stored with the view's scroll included; getCaretX subtracts scrollX to
     * give a view-relative x, while getCaretY returns offsetY as stored.
     */
    private static final Position caretPoint = new Position();
    /**
     * Moving-end pixel position in the same coordinates as caretPoint; resetMovingEndToCaret
     * copies it from caretPoint when a selection starts.
     */
    private static final Point2 movingEndPoint = new Point2();
    /**
     * Scratch Position handed to locateRow in setCaretAtLine.
     */
    private static Position tempPoint = new Position();
    private static final ColorSpec metrics = Theme.defaultGc();

    private CaretController() {}

    /**
     * Set by setCaretState and nulled by releaseCaret, so it is non-null exactly while caretBlock
     * is non-null.
     */
    private static BaseTimelineView textView;
    /**
     * Null means there is no caret; hasCaret and most mutators test this first.
     */
    private static LayoutNode caretBlock = null;
    private static Branch caretLine;
    private static EditMode caretLayout;
    /**
     * Null means there is no selection; when set, movingEndIndex, movingEndPoint,
     * movingEndLineInView and movingEndOffset describe it.
     */
    private static LayoutNode movingEnd = null;

    /**
     * Row of the caret, first computed from its y in setCaretState and afterwards adjusted by the
     * number of lines crossed.
     */
    private static int caretLineInView;
    private static int movingEndLineInView;
    private static int movingEndOffset;
    /**
     * Character offset of the caret from the first node of its line, as returned by
     * computeCaretOffset.
     */
    private static int caretOffset;
    private static int caretBlockLength = -1;
    /**
     * Remembered x used by getCaretPosition; the quiet shift variants leave it untouched so it
     * survives a step between lines.
     */
    private static int pendingOffset;
    private static int caretIndex = -1;
    private static int movingEndIndex;
    private static int visibleTop;
    private static int visibleBottom;
    /**
     * True when the moving end lies after the caret, as decided by isMovingEndAhead; reset to
     * false whenever the selection is restarted at the caret.
     */
    private static boolean movingForward;

    /**
     * Writes the caret and moving-end fields to standard output.
     */
    public static void printDebugState()
    {
        System.out.println("[......debugprint holygrail");
        System.out.println("    ...caretsBB_: " + caretBlock);
        System.out.println("    ...caretsLineInView_: " + caretLineInView);
        System.out.println("    ...movingEnd_: " + movingEnd);
        System.out.println("    ...movingEndsLineInView_: " + movingEndLineInView);
        System.out.println("    ...movingEndPosInView_: " + movingEndPoint);
        System.out.println("]");
    }

    /**
     * pendingOffset becomes the caret x plus the width measure reports for caretIndex, or 0 when
     * the caret sits on a ChainNode; with no view or caret the old value is kept.
     */
    private static void updateOffset()
    {
        if (textView == null || caretBlock == null) return;

        if (caretBlock instanceof ChainNode) {
            pendingOffset = 0;
            return;
        }

        pendingOffset = caretPoint.offsetX +
            caretBlock.measure(textView, caretIndex,
                textView.getMetrics(), caretPoint.offsetX,
                textView.getScrollX(), textView.getWidth());
    }

    public static BaseTimelineView getTextView()
    {
        return textView;
    }

    public static LayoutNode getCaretBlock()
    {
        return caretBlock;
    }

    public static LayoutNode getMovingEnd()
    {
        return movingEnd;
    }

    public static Branch getCaretLine()
    {
        return caretLine;
    }

    public static int getCaretIndex()
    {
        return caretIndex;
    }

    public static int getCaretOffset()
    {
        return caretOffset;
    }

    public static int getCaretLineInView()
    {
        return caretLineInView;
    }

    public static int getMovingEndIndex()
    {
        return movingEndIndex;
    }

    public static boolean isMovingForward()
    {
        return movingForward;
    }

    public static int getMovingEndY()
    {
        return movingEndPoint.y;
    }

    public static int getCaretY()
    {
        return caretPoint.offsetY;
    }

    /**
     * Returns x relative to the visible area; with no view the stored x is returned unchanged.
     */
    public static int getCaretX()
    {
        return caretPoint.offsetX -
            (textView != null ? textView.getScrollX() : 0);
    }

    public static int getMovingEndX()
    {
        return movingEndPoint.x -
            (textView != null ? textView.getScrollX() : 0);
    }

    public static boolean hasCaret()
    {
        return caretBlock != null;
    }

    public static boolean hasSelection()
    {
        return caretBlock != null && movingEnd != null;
    }

    /**
     * True only for an empty selection, where both ends name the same node and index.
     */
    public static boolean isCaretAtMovingEnd()
    {
        return hasSelection() && movingEnd == caretBlock
               && movingEndIndex == caretIndex;
    }

    /**
     * Draws a caret only while a selection exists in this view and its later end sits on a
     * ChainNode: the moving end when movingForward, the caret block otherwise.
     */
    public static void paintCaret(BaseTimelineView view, Painter group, int offsetX, int offsetY)
    {
        if (view != textView || movingEnd == null) return;

        boolean moveblock = movingForward && movingEnd instanceof ChainNode;
        boolean blockMoving = !movingForward && caretBlock instanceof ChainNode;
        if (!moveblock && !blockMoving) return;

        int scrollX = view.getScrollX();
        int scrollY = view.getScrollY();
        int vwidth = view.getWidth();

        int caretRelX;
        int caretRelY;
        if (moveblock) {
            // Example: movingEndPoint.x 120, scrollX 20 and a measure of 8 give b_xPos 100 and
            // caretRelX 107, one pixel inside the measured width.
            int b_xPos = movingEndPoint.x - scrollX;
            int b_yPos = movingEndPoint.y;
            caretRelX = b_xPos + 
                (movingEnd.measure(view, view.getMetrics(), 
                    b_xPos + scrollX, scrollX, vwidth) - 1);
            // The y adds the view's getCellWidth() value, the same value setCaretState stores as
            // visibleTop, and removes the vertical scroll.
            caretRelY = b_yPos + view.getCellWidth() - scrollY;
        } else {
            int e_xPos = caretPoint.offsetX - scrollX;
            int e_yPos = caretPoint.offsetY;
            caretRelX = e_xPos +
                (caretBlock.measure(view, view.getMetrics(), 
                    e_xPos + scrollX, scrollX, vwidth) - 1);
            caretRelY = e_yPos + view.getCellWidth() - scrollY;
        }

        // The caller's offsets are applied last, after scroll has been removed.
        caretRelX += offsetX;
        caretRelY += offsetY;

        LayoutPainter.paintCaretAt(view, group, caretRelX, caretRelY);
    }

    public static int getPendingOffset()
    {
        return pendingOffset;
    }

    /**
     * Converts the remembered x into a character position in the caret block through fitChars.
     */
    public static int getCaretPosition()
    {
        if (textView == null || caretBlock == null) return DEFAULT_INDEX;

        return caretBlock.fitChars(textView, pendingOffset);
    }

    /**
     * Drops the caret when its block no longer has an eligible line, or its container is not
     * textView or has no skin.
     */
    static void validateCaret()
    {
        if (caretBlock == null) return;

        if (findLineOfBlock(caretBlock) == null) {
            clearCaret();
            return;
        }

        BaseTimelineView container = caretBlock.getBoxContainer();
        // A null container differs from the non-null textView, so the || short-circuits before
        // getSkin is called.
        if (container != textView || container.getSkin() == null) {
            clearCaret();
        }
    }

    static boolean setCaretBlock(LayoutNode b, int index)
    {
        return placeCaret(true, b, index);
    }

    /**
     * Accepts index 0 through b.getLength(); for a node of length 5, index 6 is rejected and the
     * current caret is left as it was.
     */
    static boolean placeCaret(boolean resetTimer, LayoutNode b, int index)
    {
        if (b == null) return false;

        BaseTimelineView container = b.getBoxContainer();
        if (container == null || index < 0 || index > b.getLength()) {
            return false;
        }

        Branch line = findLineOfBlock(b);
        if (line == null) return false;

        // Old line and view are read before releaseCaret nulls them, since notifyLineChange needs
        // them afterwards.
        Branch oldLine = caretLine;
        BaseTimelineView oldView = textView;
        releaseCaret();
        // Any selection is dropped, both here and in the container's selectionStart and
        // selectionEnd.
        movingEnd = null;
        container.selectionStart = null;
        container.selectionEnd = null;
        // setCaretState must run before updateOffset and scrollToCaret, which read textView and
        // caretPoint.
        setCaretState(b, index, container, line);
        updateOffset();
        scrollToCaret();

        // releaseCaret suspended the blinker, so with resetTimer false it stays suspended here.
        if (resetTimer) {
            CaretBlinker.activate();
        }
        if (line != oldLine) {
            notifyLineChange(oldLine, oldView);
        }
        return true;
    }

    /**
     * Releases the caret and still notifies the EditMode of the line it was on.
     */
    public static void clearCaret()
    {
        if (caretBlock == null) return;

        Branch oldLine = caretLine;
        BaseTimelineView oldView = textView;
        releaseCaret();
        notifyLineChange(oldLine, oldView);
    }

    /**
     * Places the caret, then extends the moving end forward to endB and endI; unless the end lands
     * exactly there, the caret is cleared and false returned.
     */
    static boolean placeCaretAndEnd(LayoutNode caretB, int caretI,
        LayoutNode endB, int endI)
    {
        if (!canMoveMovingEnd(caretB, caretI)) return false;

        // When endB and endI equal the caret position, collapseToCaret drops movingEnd, so this
        // check fails and the caret is cleared.
        if (!setMovingEndBackward(endB, endI, false)
            || movingEnd != endB || movingEndIndex != endI) {
            clearCaret();
            return false;
        }
        return true;
    }

    /**
     * Places a fresh caret at endB and endI without restarting the blinker, starts an empty
     * selection there and repaints.
     */
    static boolean moveMovingEndTo(LayoutNode endB, int endI)
    {
        return moveMovingEnd(true, endB, endI);
    }

    private static boolean canMoveMovingEnd(LayoutNode caretB, int caretI)
    {
        return moveMovingEnd(false, caretB, caretI);
    }

    /**
     * The flag only controls the repaint; on success the moving end equals the caret and
     * movingForward is false.
     */
    private static boolean moveMovingEnd(boolean placeCaret, LayoutNode b, int index)
    {
        if (!placeCaret(false, b, index)) return false;

        resetMovingEndToCaret();
        if (placeCaret) {
            CaretPainter.paintCaret();
        }
        return true;
    }

    /**
     * Puts an empty selection at the end of an eligible node on the row under yPos, the leftmost
     * such node when xPos is negative and the rightmost otherwise.
     */
    static boolean setCaretAtLine(BaseTimelineView view, int xPos, int yPos)
    {
        Branch line = null;
        int vph = view.getHeight();
        // A negative y becomes 1 and one at or past the height moves up by a single pixel, so 400
        // in a view 400 high becomes 399.
        if (yPos < 0) {
            yPos = 1;
        } else if (yPos > vph - 1) {
            yPos--;
        }

        // When the node before the located one is a ChainNode, the walk starts at that ChainNode.
        LayoutNode caretLeft = view.locateRow(yPos, tempPoint).node;
        if (caretLeft != null) {
            LayoutNode prevCaret = caretLeft.prevVisible();
            if (prevCaret instanceof ChainNode) {
                caretLeft = prevCaret;
            }
        }
        // With no node on the row, the walk starts at the first node in the line of
        // getParentCopy().isLast().
        LayoutNode left = caretLeft != null ? caretLeft : 
            view.getParentCopy().isLast().firstInLine();
        // a ChainNode is its own line's last node, so the row's end is found from the node after it
        LayoutNode right = (left instanceof ChainNode ? left.nextVisible() : left).lastInLine();
        LayoutNode candidate = left;
        if (xPos < 0) {
            while (true) {
                if (findLineOfBlock(candidate) != null) {
                    break;
                }
                if (candidate == right) {
                    candidate = null;
                    break;
                }
                candidate = candidate.nextVisible();
            }
        } else {
            // search from the end of the line back towards its start
            candidate = right;
            while (true) {
                if (findLineOfBlock(candidate) != null) {
                    break;
                }
                if (candidate == left) {
                    candidate = null;
                    break;
                }
                candidate = candidate.prevVisible();
            }
        }

        // No eligible node between left and right leaves the caret untouched.
        if (candidate == null) return false;

        return moveMovingEndTo(candidate, candidate.getLength());
    }

    /**
     * Ends a selection with the caret at its earlier end: when movingForward is false the moving
     * end comes first, so the caret takes its position.
     */
    static boolean moveCaretPrevious()
    {
        if (caretBlock == null || movingEnd == null) return false;

        Branch oldLine = caretLine;
        if (!movingForward) {
            resetCaretToMovingEnd();
        }
        movingEnd = null;
        updateOffset();
        SelectionUpdater.clearSelection(textView);
        scrollToCaret();
        CaretBlinker.activate();

        // Compared after the caret may have moved to the moving end's line.
        if (oldLine != caretLine) {
            notifyLineChange(oldLine, textView);
        }
        return true;
    }

    /**
     * Ends a selection with the caret at its later end, taking the moving end's position when
     * movingForward is true.
     */
    static boolean moveCaretNext()
    {
        if (caretBlock == null || movingEnd == null) return false;

        Branch oldLine = caretLine;
        if (movingForward) {
            resetCaretToMovingEnd();
        }
        movingEnd = null;
        updateOffset();
        SelectionUpdater.clearSelection(textView);
        scrollToCaret();
        CaretBlinker.activate();

        if (oldLine != caretLine) {
            notifyLineChange(oldLine, textView);
        }
        return true;
    }

    /**
     * Ends a selection and leaves the caret where it is.
     */
    static boolean collapseSelection()
    {
        if (caretBlock == null || movingEnd == null) return false;

        movingEnd = null;
        updateOffset();
        SelectionUpdater.clearSelection(textView);
        scrollToCaret();
        CaretBlinker.activate();
        return true;
    }

    /**
     * The quiet variants skip updateOffset, keeping pendingOffset for later steps.
     */
    static boolean moveCaretForwardQuiet(LayoutNode b, int index)
    {
        return shiftCaretForward(true, b, index);
    }

    static boolean moveCaretForward(LayoutNode b, int index)
    {
        return shiftCaretForward(false, b, index);
    }

    /**
     * Moves a caret that has no selection forward to b and index; index 0 is rejected, so the
     * lowest accepted index is 1.
     */
    private static boolean shiftCaretForward(boolean forStep, LayoutNode b, int index)
    {
        if (caretBlock == null || movingEnd != null) return false;
        if (b == null || index <= 0 || index > b.getLength()) return false;

        // Walks back from b toward the caret until an eligible node is found, stopping at the
        // caret block itself.
        LayoutNode candidate = b;
        while (candidate != caretBlock) {
            if (findLineOfBlock(candidate) != null) break;
            candidate = candidate.prevVisible();
        }

        int lineDelta = 0;
        // Each node after the caret whose predecessor is a ChainNode counts one line crossed, so
        // starting on a ChainNode already counts one.
        if (candidate != caretBlock) {
            LayoutNode scan = caretBlock.nextVisible();
            while (true) {
                if (scan.prevVisible() instanceof ChainNode) {
                    lineDelta++;
                }
                if (scan == candidate) break;
                scan = scan.nextVisible();
            }
        }

        // When the walk stopped short of b the caret goes to index DEFAULT_INDEX of the node
        // reached.
        int newIndex = DEFAULT_INDEX;
        if (b == candidate) {
            newIndex = index;
        }
        if (candidate == caretBlock && newIndex == caretIndex) return true;
        // Within the caret block only a larger index moves it; a smaller one returns false.
        if (candidate == caretBlock && newIndex <= caretIndex) return false;

        // Blinking is suspended while the caret fields are inconsistent and reactivated once they
        // are updated.
        CaretBlinker.suspend();
        LayoutNode oldCaret = caretBlock;
        Branch oldLine = caretLine;
        int oldIndex = caretIndex;
        caretBlock = candidate;
        caretIndex = newIndex;
        caretLine = lineOfBlock(caretBlock);
        caretLayout = caretLine.findOwnerRoot();
        caretOffset = computeCaretOffset(caretBlock, caretIndex);
        // Example: caret at row 3 and y 40 with lineHeight 20, crossing two ChainNodes, ends at
        // row 5 and y 80; x is measured afresh.
        caretLineInView += lineDelta;
        int cellHeight = textView.getMetrics().lineHeight;
        caretPoint.offsetY += lineDelta * cellHeight;
        caretPoint.offsetX = caretBlock.measureBefore(textView,
                    textView.getMetrics(), textView.getWidth());
        if (!forStep) {
            updateOffset();
        }
        scrollToCaret();
        CaretBlinker.activate();
        if (oldLine != caretLine) {
            notifyLineChange(oldLine, textView);
        }
        return true;
    }

    static boolean moveCaretBackwardQuiet(LayoutNode b, int index)
    {
        return shiftCaretBackward(true, b, index);
    }

    static boolean moveCaretBackward(LayoutNode b, int index)
    {
        return shiftCaretBackward(false, b, index);
    }

    /**
     * Mirror of shiftCaretForward walking toward earlier nodes, except that any different index
     * within the caret block is accepted.
     */
    private static boolean shiftCaretBackward(boolean forStep, LayoutNode b, int index)
    {
        if (caretBlock == null || movingEnd != null) return false;
        if (b == null || index <= 0 || index > b.getLength()) return false;

        LayoutNode candidate = b;
        while (candidate != caretBlock) {
            if (findLineOfBlock(candidate) != null) break;
            candidate = candidate.nextVisible();
        }

        int lineDelta = 0;
        // Every ChainNode from the node before the caret back to the candidate, the candidate
        // included, counts one line crossed.
        if (candidate != caretBlock) {
            LayoutNode scan = caretBlock.prevVisible();
            while (scan != null) {
                if (scan instanceof ChainNode) {
                    lineDelta++;
                }
                if (scan == candidate) break;
                scan = scan.prevVisible();
            }
        }

        int newIndex = DEFAULT_INDEX;
        if (b == candidate) {
            newIndex = index;
        }
        if (candidate == caretBlock && newIndex == caretIndex) return true;

        CaretBlinker.suspend();
        LayoutNode oldCaret = caretBlock;
        Branch oldLine = caretLine;
        int oldIndex = caretIndex;
        caretBlock = candidate;
        caretIndex = newIndex;
        caretLine = lineOfBlock(caretBlock);
        caretLayout = caretLine.findOwnerRoot();
        caretOffset = computeCaretOffset(caretBlock, caretIndex);
        caretLineInView -= lineDelta;
        int cellHeight = textView.getMetrics().lineHeight;
        caretPoint.offsetY -= lineDelta * cellHeight;
        caretPoint.offsetX = caretBlock.measureBefore(textView, 
                textView.getMetrics(), textView.getWidth());
        if (!forStep) {
            updateOffset();
        }
        scrollToCaret();
        CaretBlinker.activate();
        if (oldLine != caretLine) {
            notifyLineChange(oldLine, textView);
        }
        return true;
    }

    /**
     * Moves the moving end backward through prevVisible toward b, starting an empty selection at
     * the caret when none exists.
     */
    static boolean setMovingEnd(LayoutNode b, int index, boolean suppressMove)
    {
        if (caretBlock == null) return false;
        if (b == null || index <= 0 || index > b.getLength()) {
            return false;
        }

        if (movingEnd == null) {
            CaretBlinker.suspend();
            resetMovingEndToCaret();
        }
        
        // Steps out of a HeadLink or TailLink only when its predecessor has an eligible line and
        // isCaretMovable allows the link; otherwise the walk ends at the link.
        LayoutNode candidate = movingEnd;
        int lineDelta = 0;
        if (candidate != b) {
            while (true) {
                LayoutNode next = candidate.prevVisible();
                if (next == null) break;

                // links may only be crossed where the caret can move; other nodes are passed over
                if (candidate instanceof HeadLink) {
                    if (findLineOfBlock(next) == null || !isCaretMovable((AbstractLink) candidate)) {
                        break;
                    }
                } else if (candidate instanceof TailLink) {
                    if (findLineOfBlock(next) == null || !isCaretMovable((AbstractLink) candidate)) {
                        break;
                    }
                }
                candidate = next;
                // Landing on a ChainNode counts one line crossed.
                if (candidate instanceof ChainNode) {
                    lineDelta++;
                }
                if (candidate == b) break;
            }
        }

        // Stopping short of b leaves the end at index DEFAULT_INDEX of the node reached.
        int newIndex = DEFAULT_INDEX;
        if (b == candidate) {
            newIndex = index;
        }
        // An unchanged end collapses an empty selection unless suppressMove is set.
        if (movingEnd == candidate && newIndex == movingEndIndex) {
            if (!suppressMove) collapseToCaret();
            return true;
        }

        LayoutNode oldEnd = movingEnd;
        int oldIndex = movingEndIndex;
        boolean oldForward = movingForward;
        movingEnd = candidate;
        movingEndIndex = newIndex;
        // When the new end meets the caret the selection is collapsed and the position fields are
        // not updated.
        if (!suppressMove) {
            if (collapseToCaret()) return true;
        }
        // The y moves up one lineHeight per line crossed and x is measured afresh, before the
        // direction is recomputed from the new y.
        movingEndOffset = computeCaretOffset(movingEnd, movingEndIndex);
        int cellHeight = textView.getMetrics().lineHeight;
        movingEndPoint.y -= lineDelta * cellHeight;
        movingEndPoint.x = movingEnd.measureBefore(textView,
            textView.getMetrics(), textView.getWidth());
        movingForward = isMovingEndAhead();
        movingEndLineInView -= lineDelta;
        // SelectionUpdater receives the previous end, index and direction.
        SelectionUpdater.moveCaret(oldEnd, oldIndex, oldForward);
        if (!suppressMove) {
            scrollToMovingEnd();
        }
        return true;
    }

    /**
     * Walks the moving end forward through nextVisible toward b; link and line handling mirror
     * setMovingEnd, but the link tested is the node about to be entered.
     */
    static boolean setMovingEndBackward(LayoutNode b, int index, boolean suppressMove)
    {
        if (caretBlock == null) return false;
        if (b == null || index <= 0 || index > b.getLength()) {
            return false;
        }

        if (movingEnd == null) {
            CaretBlinker.suspend();
            resetMovingEndToCaret();
        }
        LayoutNode candidate = movingEnd;
        int lineDelta = 0;
        if (candidate != b) {
            while (true) {
                LayoutNode next = candidate.nextVisible();
                if (next == null) break;
                // links may only be crossed where the caret can move; other nodes are passed over
                if (next instanceof HeadLink) {
                    if (findLineOfBlock(next) == null || !isCaretMovable((AbstractLink) next)) {
                        break;
                    }
                } else if (next instanceof TailLink) {
                    if (findLineOfBlock(next) == null || !isCaretMovable((AbstractLink) next)) {
                        break;
                    }
                }
                // A ChainNode being left counts one line crossed.
                if (next.prevVisible() instanceof ChainNode) {
                    lineDelta++;
                }
                candidate = next;
                if (candidate == b) break;
            }
        }

        // Stopping short of b puts the end after the last character of the node reached.
        int newIndex = index;
        if (b != candidate) {
            newIndex = candidate.getLength();
        }
        if (movingEnd == candidate && newIndex == movingEndIndex) {
            if (!suppressMove) collapseToCaret();
            return true;
        }
        LayoutNode oldEnd = movingEnd;
        int oldIndex = movingEndIndex;
        boolean oldForward = movingForward;
        movingEnd = candidate;
        movingEndIndex = newIndex;
        if (!suppressMove) {
            if (collapseToCaret()) return true;
        }
        movingEndOffset = computeCaretOffset(movingEnd, movingEndIndex);
        int cellHeight = textView.getMetrics().lineHeight;
        movingEndPoint.y += lineDelta * cellHeight;
        movingEndPoint.x = movingEnd.measureBefore(textView,
                textView.getMetrics(), textView.getWidth());
        movingForward = isMovingEndAhead();
        movingEndLineInView += lineDelta;
        SelectionUpdater.moveCaret(oldEnd, oldIndex, oldForward);
        if (!suppressMove) {
            scrollToMovingEnd();
        }
        return true;
    }

    /**
     * Collapses only an empty selection, where both ends coincide; returns whether it did.
     */
    static boolean collapseToCaret()
    {
        if (movingEnd == null || caretBlock == null) return false;
        if (movingEnd == caretBlock && movingEndIndex == caretIndex) {
            SelectionUpdater.clearSelection(getTextView());
            movingEnd = null;
            updateOffset();
            CaretBlinker.activate();
            return true;
        }
        return false;
    }

    private static void scrollToMovingEnd()
    {
        scrollToPoint(movingEnd, movingEndIndex,
            getMovingEndX(), getMovingEndY());
    }

    static void scrollToCaret()
    {
        scrollToPoint(caretBlock, caretIndex, getCaretX(), getCaretY());
    }

    /**
     * Scrolls smoothly just enough to bring the node's position at index into the visible band;
     * xPos is view-relative while yPos still includes the vertical scroll.
     */
    private static void scrollToPoint(LayoutNode b, int index, int xPos, int yPos)
    {
        if (b == null) return;

        BaseTimelineView view = textView;
        // The variable scrollY holds getScrollX() and scrollX holds getScrollY(); the lines below
        // use them under these names.
        int scrollY = view.getScrollX();
        int scrollX = view.getScrollY();
        int vwidth = view.getWidth();
        int vph = view.getHeight();
        int top = view.getCellWidth();
        int bottom = view.getLeadingGap();
        int cellHeight = view.getCellHeight();

        int l_x = xPos;
        // A ChainNode without flagTwo is placed at the left edge and one cell lower; other nodes
        // add the measured width at index.
        int b_xPos = b instanceof ChainNode && !b.isFlagTwo() ? 
            -scrollY : l_x + b.measure(view, index, 
                view.getMetrics(), l_x + scrollY, 
                scrollY, view.getWidth());
        int b_yPos = yPos - scrollX;
        b_yPos += top;
        if (b instanceof ChainNode && !b.isFlagTwo()) {
            b_yPos += cellHeight;
        }
        boolean outsideX = b_xPos > vwidth - 1 || b_xPos < 0;
        boolean outsideY = b_yPos < top ||
            b_yPos > vph - bottom;
        // Scrolls by the exact overshoot; with height 400, bottom 30 and b_yPos 390 the delta is
        // 20.
        if (outsideY) {
            if (b_yPos < top) {
                int delta = top - b_yPos;
                textView.smoothScrollY(-delta);
            } else {
                int delta = bottom - (vph - b_yPos);
                textView.smoothScrollY(delta);
            }
        }
        // Example: width 300 and b_xPos 310 give a delta of 11, bringing the point to column 299.
        if (outsideX) {
            if (b_xPos < 0) {
                int delta = -b_xPos;
                textView.smoothScrollReversed(-delta);
            } else {
                int delta = 1 - (vwidth - b_xPos);
                textView.smoothScrollReversed(delta);
            }
        }
    }

    /**
     * Compares y first; on the same row it compares indexes within one block, or walks the row
     * from its first node and reports ahead when the caret block is met first.
     */
    private static boolean isMovingEndAhead()
    {
        if (caretBlock == null || movingEnd == null) {
            return false;
        }

        if (caretPoint.offsetY != movingEndPoint.y) {
            return movingEndPoint.y > caretPoint.offsetY;
        }
        if (movingEnd == caretBlock) {
            return movingEndIndex > caretIndex;
        }
        LayoutNode candidate = movingEnd.firstInLine();
        while (candidate != movingEnd && candidate != caretBlock) {
            candidate = candidate.nextVisible();
        }
        return candidate == caretBlock;
    }

    /**
     * Starts an empty selection exactly at the caret.
     */
    private static void resetMovingEndToCaret()
    {
        movingEnd = caretBlock;
        movingEndIndex = caretIndex;
        movingForward = false;
        movingEndPoint.x = caretPoint.offsetX;
        movingEndPoint.y = caretPoint.offsetY;
        movingEndLineInView = caretLineInView;
        movingEndOffset = caretOffset;
    }

    /**
     * Copies every moving-end field into the caret fields; caretLayout becomes null when no line
     * is found.
     */
    private static void resetCaretToMovingEnd()
    {
        caretBlock = movingEnd;
        caretIndex = movingEndIndex;
        caretLine = lineOfBlock(caretBlock);
        if (caretLine == null) {
            System.out.println("fuck :(, serious bug for: " + caretBlock);
        }
        if (caretLine == null) {
            caretLayout = null;
        } else {
            caretLayout = caretLine.findOwnerRoot();
        }
        caretBlockLength = caretBlock.getLength();
        caretPoint.offsetX = movingEndPoint.x;
        caretPoint.offsetY = movingEndPoint.y;
        caretLineInView = movingEndLineInView;
        caretOffset = movingEndOffset;
    }

    /**
     * Clears the selection display while textView is still set, then nulls block, line, view and
     * layout; index and pixel fields keep their old values.
     */
    private static void releaseCaret()
    {
        if (caretBlock == null) return;

        if (movingEnd != null) {
            SelectionUpdater.clearSelection(textView);
        }
        CaretBlinker.suspend();
        caretBlock = null;
        caretLine = null;
        textView = null;
        caretLayout = null;
    }

    /**
     * caretPoint is filled from the view: when findVisible reports a node the scroll offsets are
     * added, otherwise findFirstFor is used and its result is taken unchanged.
     */
    private static void setCaretState(LayoutNode b, int index,
        BaseTimelineView view, Branch line)
    {
        caretBlock = b;
        caretIndex = index;
        textView = view;
        caretLine = line;
        caretLayout = caretLine.findOwnerRoot();
        caretBlockLength = caretBlock.getLength();

        visibleTop = textView.getCellWidth();
        visibleBottom = textView.getLeadingGap() + visibleTop;

        Position pos = textView.findVisible(caretBlock, caretPoint);
        if (pos.node == null) pos = null;

        if (pos != null) {
            caretPoint.offsetY += textView.getScrollY();
            caretPoint.offsetX += textView.getScrollX();
        } else {
            pos = textView.findFirstFor(caretBlock, caretPoint);
        }
        if (pos == null) {
            // A caret whose block cannot be located in the view at all is not accepted.
            throw new RuntimeException("that's not the promise");
        }

        int cellHeight = textView.getMetrics().lineHeight;
        // Example: lineHeight 20 gives row 1 for y 19 and row 2 for y 39.
        caretLineInView = (caretPoint.offsetY + 1) / cellHeight;
        caretOffset = computeCaretOffset(caretBlock, caretIndex);
    }

    /**
     * A TailLink's line is the parent page of its page; any other node's line is its own parent
     * page.
     */
    private static Branch lineOfBlock(LayoutNode b)
    {
        if (b == null) return null;

        if (!(b instanceof TailLink)) {
            return b.getParentPage();
        }

        LayoutNode node = ((TailLink) b).getPage();
        if (!(node instanceof LayoutNode)) return null;

        LayoutNode root = node;
        if (root == null) {
            throw new RuntimeException("what are you doing? in TSM, with caretsBB_: "
                                        + b);
        }
        return root.getParentPage();
    }

    public static final Branch getLineOfBlock(LayoutNode b)
    {
        return findLineOfBlock(b);
    }

    /**
     * Gate for where the caret or moving end may rest; a null or detached node, or a line that
     * fails these checks, gives null.
     */
    public static Branch findLineOfBlock(LayoutNode b)
    {
        Branch line;
        if (b instanceof Branch) {
            Branch key = (Branch) b;
            if (key.detach()) {
                return null;
            }
        }

        line = lineOfBlock(b);
        if (line == null) return line;

        // A TailLink qualifies only when its page has no style and the page's parent passes
        // setFlipped.
        if (b instanceof TailLink) {
            AbstractLink caretlink = (AbstractLink) b;
            Branch p = caretlink.getPage();
            if (p instanceof DecoratedBranch) {
                DecoratedBranch header = (DecoratedBranch) p;
                if (header.getStyle() != null) {
                    return null;
                }
            }
            Branch grandparent = p.getParentPage();
            if (grandparent == null || !grandparent.setFlipped()) {
                return null;
            }
        } else {
            if (!line.setFlipped()) return null;
        }
        return line;
    }

    /**
     * A link may be crossed only when its page has no style, clearFlipped succeeds and the page's
     * parent reports it among its branches.
     */
    static boolean isCaretMovable(AbstractLink l)
    {
        boolean result = false;
        Branch parent = null;
        Branch movingEndParam = l.getPage();
        if (movingEndParam instanceof DecoratedBranch) {
            DecoratedBranch decorated = (DecoratedBranch) movingEndParam;
            if (decorated.getStyle() != null) {
                return result;
            }
        }

        if (movingEndParam.clearFlipped()) {
            parent = movingEndParam.getParentPage();
            if (parent != null && parent.containsBranch(movingEndParam)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Lets the EditMode owning the line react, given the view the caret was in.
     */
    private static void notifyLineChange(Branch line, BaseTimelineView view)
    {
        if (line == null) return;

        EditMode mode = line.findOwnerRoot();
        if (mode == null) return;

        mode.onActivate(line, view);
    }

    /**
     * Sums the lengths of the nodes from the line start up to b, then adds index; lengths 4 and 3
     * before b with index 2 give 9.
     */
    private static int computeCaretOffset(LayoutNode b, int index)
    {
        int offset = 0;
        LayoutNode start = b.firstInLine();
        for (LayoutNode lb = start; lb != b; lb = lb.nextVisible()) {
            offset += lb.getLength();
        }
        return offset + index;
    }

    /**
     * Returns the first node whose end reaches the offset, or the last node of the line; with
     * lengths 4, 3 and 5, offset 7 returns the second node.
     */
    public static LayoutNode findBlockAtOffset(LayoutNode line, int offset)
    {
        if (line == null) return null;

        int used = 0;
        int requested = offset;
        LayoutNode it = line.firstInLine();
        LayoutNode last = it.lastInLine();
        while (used + it.getLength() < requested) {
            used += it.getLength();
            if (it == last) break;
            it = it.nextVisible();
        }
        return it;
    }

    /**
     * Walks outward through parents, adding up lengths, until the running total passes the offset
     * or a ChainNode is met. A Branch is first replaced by resetRow(), and a TailLink by its page,
     * before the climb. A null parent ends the walk on the current node.
     */
    public static LayoutNode findTextBlockAt(LayoutNode line, int offset)
    {
        if (line == null) return null;

        LayoutNode b = line;
        int used = 0;
        int requested = offset;
        // A ChainNode ends the walk at once, even when it is the starting node.
        while (!(b instanceof ChainNode)) {
            LayoutNode tmp = b;
            if (tmp instanceof Branch) {
                tmp = ((Branch) tmp).resetRow();
            }
            b = tmp;
            // The strict comparison sends an offset on a node boundary to the following node,
            // unlike findBlockAtOffset.
            if (used + b.getLength() > requested) break;

            used += b.getLength();
            if (b instanceof TailLink) {
                LayoutNode tmp2 = ((TailLink) b).getPage();
                b = tmp2;
            }
            // Each step uses nextNode(); when there is none, the walk ends on the current node.
            if (b.nextNode() == null) break;
            b = b.nextNode();
        }
        return b;
    }
}
