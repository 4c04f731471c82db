/*
 * Tracks whether the pointer is over one ModeSwitchNode while this layer is installed, and shows a
 * hover cursor on the owning window while it runs. Each input callback clears the pending flag,
 * and isActive2 answers at most once per batch of events. It answers true only when a hit test at
 * the coordinates from the container's getDepth and getOffset lands on the target. start and stop
 * bracket the cursor change, and stop also refreshes the target. tick stamps the time and passes
 * each call on to the target's cooldown toggle.
 */
package app.view;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.Widget;
import app.diagram.nodes.ModeSwitchNode;

public class HoverTracker extends Layer {
    private ModeSwitchNode target;
    private final BrowserWindow cursorOwner;
    public boolean armed = false;
    /**
     * Starts true and is cleared by started() or any input event. isActive2 sets it again, so each
     * query needs a fresh event before it can report the target.
     */
    private boolean pending = true;
    /**
     * Set to the current time at construction and again on each tick.
     */
    private long lastClickTime;

    @Override
    public void start() {
        setHoverCursor();
    }

    @Override
    public void stop() {
        clearHoverCursor();
        if (target != null) {
            target.refreshAll();
        }
    }

    private void setHoverCursor() {
        naja.awt.Toolkit2 toolkit = naja.awt.Toolkit2.getInstance();
        // Skips the call when the window already shows cursor 29, so repeated mouse moves do not
        // set it again.
        if (toolkit.stateOf(cursorOwner) != 29) {
            toolkit.setCursor(cursorOwner, 29);
        }
    }

    private void clearHoverCursor() {
        naja.awt.Toolkit2 toolkit = naja.awt.Toolkit2.getInstance();
        // Restores cursor 0 only while the window still shows cursor 29, so any other cursor set
        // in the meantime stays in place.
        if (toolkit.stateOf(cursorOwner) == 29) {
            toolkit.setCursor(cursorOwner, 0);
        }
    }

    public final boolean isArmed() {
        return armed;
    }

    @Override
    public void started() {
        pending = false;
    }

    @Override
    public void mouseMovedOrDragged(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
        // Reapplies cursor 29 on every move, so a cursor changed elsewhere comes back as soon as
        // the pointer moves.
        setHoverCursor();
    }

    @Override
    public void keyRepeated(int keyCode, int ignored, int modifierMask) {
        pending = false;
    }

    @Override
    public void pressedLeftMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void releasedLeftMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void clickedLeftMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void doublePressedLeftMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void triplePressedLeftMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void pressedRightMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void releasedRightMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void clickedRightMouseButton(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void movedWithButtonHeld(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void wheelRotated(int notches, int step, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void enteredWindow(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void exitedWindow(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void focusGained(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void focusLost(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void selectionChanged(int mode, int aux, boolean ignored, boolean ctrl) {
        pending = false;
    }

    private boolean isTargetUnderPointer() {
        if (target == null) {
            return false;
        }
        Container2 container = target.getSkin();
        if (container == null) {
            return false;
        }
        // Hit-tests at the x and y given by the container's getDepth and getOffset. The target
        // counts as hovered when the hit widget is the target itself, or when calling setChunk on
        // it with the target returns true.
        Widget hit = container.findComponentAt(container.getDepth(), container.getOffset());
        if (hit == null || target == null) {
            return false;
        }
        if (hit == target || hit.setChunk(target)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive2() {
        // Short-circuit: while pending is true the hit test does not run. Example: a key event
        // arrives, then isActive2 runs the hit test; a second call with no event in between
        // returns false.
        boolean underPointer = !pending && isTargetUnderPointer();
        pending = true;
        return underPointer;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void tick() {
        long previous = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        if (target != null) {
            // Runs on every tick whether or not input arrived; the target itself decides whether
            // its cooldown has passed.
            target.toggleIfCooldownPassed();
        }
    }

    public HoverTracker(BrowserWindow cursorOwner, ModeSwitchNode target) {
        this.cursorOwner = cursorOwner;
        this.target = target;
        this.lastClickTime = System.currentTimeMillis();
    }
}
