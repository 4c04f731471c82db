/*
 * A layer that follows the pointer after it leaves a canvas widget and ends itself when the
 * pointer comes back over the canvas, when it wanders off, or when any key or mouse button is
 * pressed. mouseMovedOrDragged runs the clearance test in checkClearance, which reads the previous
 * and current pointer positions from the canvas's skin. It then either pops the layer or hands the
 * move to onDrag. The subclass hooks onReset, onDeactivate and onPointerInside run after the layer
 * is popped. The clearance test also writes the shared adjusted flag, which subclasses can read in
 * onDrag.
 */
package app.drag;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.Widget;

import naja.awt.Rect;

public class DragTool extends Layer {

    /**
     * The widget the tool works for; its skin owns the layer stack this tool is pushed onto and
     * popped from.
     */
    protected final Widget canvas;

    /** bounds of the canvas when the tool was created */
    protected final Rect clipRect;

    protected final Rect unitRect = new Rect(0, 0, 1, 1);

    /**
     * Second box for the clearance test: the current pointer must lie inside it or inside the
     * canvas for the drag to go on, and a null target waives that check.
     */
    protected final Widget target;

    /** whether the last move crossed the line between the two corners facing the previous point */
    protected boolean adjusted = false;

    /**
     * Hook run after the layer is popped; by default both onDeactivate and onPointerInside fall
     * through to it.
     */
    public void onReset() {
    }

    /**
     * Runs only from cancelIfCurrent, after the pop, so the tool is already off the stack when
     * this is called.
     */
    protected void onDeactivate() {
        onReset();
    }

    /**
     * Runs when the pointer re-enters the canvas bounds captured at construction, after the layer
     * has been popped.
     */
    protected void onPointerInside() {
        onReset();
    }

    protected final void handleLegacy(
        boolean wasBtn1,
        boolean wasBtn2,
        int x,
        int y,
        boolean wasModifiers1,
        boolean wasModifiers2
    ) {
        throw new RuntimeException("override below, obsolete");
    }

    /**
     * Receives each move that passes the clearance test; adjusted has already been updated for
     * this move when it is called.
     */
    protected void onDrag(
        int x,
        int y,

        boolean modifiedByShift,
        boolean modifiedByControl
    ) {
    }

    /**
     * The clearance test ignores x and y and reads pointer positions from the canvas's skin
     * instead; only the canvas-bounds check and onDrag use x and y.
     */
    public void mouseMovedOrDragged(
        int x,
        int y,

        boolean modifiedByShift,
        boolean modifiedByControl
    ) {
        // Compares against the bounds snapshot taken in the constructor, so a canvas that has
        // moved or resized since then is still tested at its old place.
        if (clipRect.containsPoint(x, y)) {
            canvas.getSkin().popLayer();
            onPointerInside();

        } else if (!checkClearance(this, canvas, target)) {
            // Reached when the pointer left both boxes or moved further away from the canvas; this
            // pop does not first check that this tool is the top layer.
            canvas.getSkin().popLayer();
            onReset();

        } else {
            onDrag(
                x,
                y,

                modifiedByShift,
                modifiedByControl
            );
        }
    }

    /**
     * Each key or button handler below ends the drag the same way, through cancelIfCurrent.
     */
    public void pressedPrimaryCommandKey(
        int key,

        boolean modifiedByShift,
        boolean modifiedByAlt,
        boolean modifiedByControl
    ) {
        cancelIfCurrent();
    }

    public void pressedAltExtendedCommandKey(int key) {
        cancelIfCurrent();
    }

    public void pressedCtrlExtendedCommandKey(int key) {
        cancelIfCurrent();
    }

    public void pressedCtrlAltExtendedCommandKey(int key) {
        cancelIfCurrent();
    }

    public void pressedPrintableLatin1CharGeneratingKey(char key) {
        cancelIfCurrent();
    }

    public void pressedLeftMouseButton(
        int x,
        int y,

        boolean clickCount1,
        boolean wasModifiers1
    ) {
        cancelIfCurrent();
    }

    public void pressedRightMouseButton(
        int x,
        int y,

        boolean clickCount1,
        boolean wasModifiers1
    ) {
        cancelIfCurrent();
    }

    /**
     * Releases the layer only when this tool is the skin's top layer, so a press while another
     * layer is on top changes nothing.
     */
    private void cancelIfCurrent() {
        if (canvas.getSkin().peekLayer() == this) {
            canvas.getSkin().popLayer();
            onDeactivate();
        }
    }

    /**
     * Runs the same clearance test without a tool, so no adjusted flag is written.
     */
    public static boolean isClear(Widget box1, Widget box2) {
        return checkClearance(null, box1, box2);
    }

    /**
     * Returns true while the drag should go on. Both boxes are widened to nothing: a null box1 or
     * a box1 without a skin fails at once.
     */
    private static boolean checkClearance(
        DragTool sheet,
        Widget box1,
        Widget box2
    ) {
        if (box1 == null) return false;
        Container2 window = box1.getSkin();
        if (window == null) return false;
        // The code's own comment treats (s1x, s1y) as the previous pointer position and (sx, sy)
        // as the current one.
        int s1x = window.getLength();
        int s1y = window.getCapacity();
        int sx = window.getDepth();
        int sy = window.getOffset();
        int tx1 = box1.getX();
        int ty1 = box1.getY();
        int tx2 = box1.getWidth();
        int ty2 = box1.getHeight();

        if (
            box2 == null ||

            Rect.containsPoint(box2.getX(), box2.getY(), box2.getWidth(), box2.getHeight(), sx, sy) ||

            Rect.containsPoint(tx1, ty1, tx2, ty2, sx, sy)
        ) {
            // the pointer is inside one of the boxes
        } else {
            // The current pointer lies in neither box, so the drag ends.
            return false;
        }

        // The zone of the previous point around box1 picks the corners and offsets used below; a
        // previous point inside box1 always passes.
        int insideBox = classifyPosition(tx1, ty1, tx2, ty2, s1x, s1y);
        if (insideBox == 0) return true;

        // The current point is compared with the previous one, not with the box: in zone 1,
        // up-left of the box, any step up or left fails.
        boolean offLeft = sx < s1x;
        boolean offRight = sx > s1x;
        boolean offUp = sy < s1y;
        boolean offDown = sy > s1y;

        // moving further away from the canvas fails
        switch (insideBox) {
          case 0:
            break;
          case 1:
            if (offUp || offLeft) {
              return false;
            }
            break;
          case 2:
            if (offUp) {
              return false;
            }
            break;
          case 3:
            if (offUp || offRight) {
              return false;
            }
            break;
          case 4:
            if (offRight) {
              return false;
            }
            break;
          case 5:
            if (offDown || offRight) {
              return false;
            }
            break;
          case 6:
            if (offDown) {
              return false;
            }
            break;
          case 7:
            if (offDown || offLeft) {
              return false;
            }
            break;
          case 8:
            if (offLeft) {
              return false;
            }
            break;
        }

        // Offset in pixels for the two probe points placed beside the previous position.
        int inwardLap = 8;
        int line1a = 0;
        int line1b = 0;
        // For each zone the two corners facing the previous point are picked, so zone 1 (up-left)
        // uses corner 2, top right, and corner 4, bottom left.
        switch (insideBox) {
          case 0:
            return true;
          default:
            return true;

          case 1:
            line1a = 2;
            line1b = 4;
            break;
          case 2:
            line1a = 2;
            line1b = 1;
            break;
          case 3:
            line1a = 3;
            line1b = 1;
            break;
          case 4:
            line1a = 3;
            line1b = 2;
            break;
          case 5:
            line1a = 4;
            line1b = 2;
            break;
          case 6:
            line1a = 4;
            line1b = 3;
            break;
          case 7:
            line1a = 1;
            line1b = 3;
            break;
          case 8:
            line1a = 1;
            line1b = 4;
            break;
        }

        // corners: 1 top left, 2 top right, 3 bottom right, 4 bottom left
        int lineStartX;
        int lineStartY;
        // Corner numbers map to box1 corners as the comment above gives, with anything other than
        // 1, 2 or 3 taken as 4.
        switch (line1a) {
          case 1:
            lineStartX = tx1;
            lineStartY = ty1;
            break;
          case 2:
            lineStartX = tx1 + tx2;
            lineStartY = ty1;
            break;
          case 3:
            lineStartX = tx1 + tx2;
            lineStartY = ty1 + ty2;
            break;

          default:
            lineStartX = tx1;
            lineStartY = ty1 + ty2;
            break;
        }

        int lineEndX;
        int lineEndY;
        switch (line1b) {
          case 1:
            lineEndX = tx1;
            lineEndY = ty1;
            break;
          case 2:
            lineEndX = tx1 + tx2;
            lineEndY = ty1;
            break;
          case 3:
            lineEndX = tx1 + tx2;
            lineEndY = ty1 + ty2;
            break;

          default:
            lineEndX = tx1;
            lineEndY = ty1 + ty2;
            break;
        }

        // two points shifted from the previous pointer position
        int p1x;
        int p1y;
        int p2x;
        int p2y;

        // For zone 1 with the previous point at (100, 100), p1 is (100, 92) and p2 is (92, 100),
        // each 8 pixels toward a side of the box.
        switch (insideBox) {
          case 1:
            p1x = s1x + 0;
            p1y = s1y - inwardLap;
            p2x = s1x - inwardLap;
            p2y = s1y + 0;
            break;
          case 2:
            p1x = s1x + inwardLap;
            p1y = s1y - inwardLap;
            p2x = s1x - inwardLap;
            p2y = s1y - inwardLap;
            break;
          case 3:
            p1x = s1x + inwardLap;
            p1y = s1y + 0;
            p2x = s1x + 0;
            p2y = s1y - inwardLap;
            break;
          case 4:
            p1x = s1x + inwardLap;
            p1y = s1y + inwardLap;
            p2x = s1x + inwardLap;
            p2y = s1y - inwardLap;
            break;
          case 5:
            p1x = s1x + 0;
            p1y = s1y + inwardLap;
            p2x = s1x + inwardLap;
            p2y = s1y + 0;
            break;
          case 6:
            p1x = s1x - inwardLap;
            p1y = s1y + inwardLap;
            p2x = s1x + inwardLap;
            p2y = s1y + inwardLap;
            break;
          case 7:
            p1x = s1x - inwardLap;
            p1y = s1y + 0;
            p2x = s1x + 0;
            p2y = s1y + inwardLap;
            break;
          default:
            p1x = s1x - inwardLap;
            p1y = s1y - inwardLap;
            p2x = s1x - inwardLap;
            p2y = s1y + inwardLap;
            break;
        }

        // The current point passes only if it lies on the clockwise side of the line from p1 to
        // the start corner and on the counter-clockwise side of the line from p2 to the end
        // corner, which is a wedge opening from the previous position toward the box.
        boolean inScope =
            (
               !isCounterClockwise(p1x, p1y, lineStartX, lineStartY, sx, sy)
            ) &&
            (
                isCounterClockwise(p2x, p2y, lineEndX, lineEndY, sx, sy)
            );

        if (sheet != null) {
            if (inScope) {
                // True when the previous and current points fall on opposite sides of the line
                // joining the two corners, that is, when this move crossed it.
                sheet.adjusted = isCounterClockwise(s1x, s1y, lineStartX, lineStartY, lineEndX, lineEndY) !=
                    isCounterClockwise(sx, sy, lineStartX, lineStartY, lineEndX, lineEndY);
            } else {
                sheet.adjusted = false;
            }
        }

        return inScope;
    }

    /**
      * Returns 0 when the point lies inside the box, else the zone
      * around it, clockwise from the top left:
      * 1-2-3
      * 8 0 4
      * 7-6-5
      */
    private static int classifyPosition(
        int tx1,
        int ty1,
        int tx2,
        int ty2,
        int sx,
        int sy
    ) {
        // The bounds are half-open, so a box at (10, 10) with size 20 by 20 holds x from 10 to 29:
        // the point (30, 15) is off to the right and mid-height, which gives zone 4.
        int gt = ty1;
        int lt = ty1 + ty2;
        boolean offUp = sy < gt;
        boolean offDown = sy >= lt;
        boolean offMid = !(offUp || offDown);

        int gtX = tx1;
        int ltX = tx1 + tx2;
        boolean offLeft = sx < gtX;
        boolean offRight = sx >= ltX;
        boolean offCol = !(offLeft || offRight);

        if (offCol && offMid) return 0;

        if (offUp && offLeft) return 1;
        if (offUp && offCol) return 2;
        if (offUp && offRight) return 3;
        if (offMid && offRight) return 4;
        if (offDown && offRight) return 5;
        if (offDown && offCol) return 6;
        if (offDown && offLeft) return 7;
        if (offMid && offLeft) return 8;

        return 0; // center
    }

    private static boolean isLeft(
        int s1x,
        int s1y,
        int sx,
        int sy,
        int tx,
        int ty
    ) {
        // Same orientation test with the arguments in the same order.
        return isCounterClockwise(
            s1x,
            s1y,
            sx,
            sy,
            tx,
            ty
        );
    }

    /** is counter-clockwise */
    public static boolean isCounterClockwise(
        int x1,
        int y1,
        int x2,
        int y2,
        int x3,
        int y3
    ) {
        // The sign is the cross product of (p2 − p1) and (p3 − p1), negated: for (0,0), (0,1),
        // (1,0) the value is 1 and the result is true, while for (0,0), (1,0), (0,1) it is −1 and
        // false. Collinear points give false.
        long value = ((x3 - x1) * (y2 - y1) - (x2 - x1) * (y3 - y1));
        return value > 0;
    }

    /**
     * Bounds are copied once here; later changes to the canvas do not update clipRect.
     */
    public DragTool(Widget localTree, Widget globalTree) {
        canvas = localTree;
        clipRect = new Rect(
            localTree.getX(),
            localTree.getY(),
            localTree.getWidth(),
            localTree.getHeight()
        );
        target = globalTree;
    }

}
