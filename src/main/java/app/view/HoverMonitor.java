package app.view;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.Widget;
import app.diagram.nodes.ModeSwitchNode;

public class HoverMonitor extends Layer {
    private ModeSwitchNode target;
    private final BrowserWindow cursorOwner;
    public boolean armed = false;
    private boolean pending = true;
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
        naja.awt.Toolkit2 toolkit = naja.awt.Toolkit2.instance();
        if (toolkit.stateOf(cursorOwner) != 29) {
            toolkit.setState(cursorOwner, 29);
        }
    }

    private void clearHoverCursor() {
        naja.awt.Toolkit2 toolkit = naja.awt.Toolkit2.instance();
        if (toolkit.stateOf(cursorOwner) == 29) {
            toolkit.clearState(cursorOwner);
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
        setHoverCursor();
    }

    @Override
    public void keyRepeated(int keyCode, int ignored, int modifierMask) {
        pending = false;
    }

    @Override
    public void mousePressed(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseReleased(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseClicked(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mousePressedDouble(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mousePressedTriple(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mousePressedRight(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseReleasedRight(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseClickedRight(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseDragged(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseWheelMoved(int notches, int step, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseEntered(int x, int y, boolean ignored, boolean ctrl) {
        pending = false;
    }

    @Override
    public void mouseExited(int x, int y, boolean ignored, boolean ctrl) {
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
        Widget hit = container.findComponentAt(container.pointerX(), container.pointerY());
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
            target.toggleIfCooldownPassed();
        }
    }

    public HoverMonitor(BrowserWindow cursorOwner, ModeSwitchNode target) {
        this.cursorOwner = cursorOwner;
        this.target = target;
        this.lastClickTime = System.currentTimeMillis();
    }
}
