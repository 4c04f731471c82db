package app.board.input;

/**
 * Handler layer pushed onto an InputRouter.
 *
 * Extends InputEventListener and only adds overridable hooks
 * (start, stop, isActive2, onReset).
 */
public class Layer extends naja.awt.InputEventListener {

    /**
     * Empty hooks; subclasses override only what they need.
     */
    public void start() {}
    public void stop() {}
    public boolean isActive2() { return false; }
    public void onReset() {}
}
