package app.board.input;

import naja.awt.Painter;

/**
 * Abstract base class for tools that capture a target and repeat an action
 * at regular intervals.
 *
 * <h2>How It Works</h2>
 * <ol>
 *   <li>{@link #beginAt(int, int)} captures the initial target and starts repeating</li>
 *   <li>Subsequent mouse events update the target via {@link #onHit(Widget2, int, int)}</li>
 *   <li>The repeat loop executes {@link #stepTool(int)} at regular intervals</li>
 *   <li>{@link #finish()} stops the loop and calls {@link #onEnd()}</li>
 * </ol>
 */
public abstract class RepeatingTool extends Layer {
    /** Milliseconds between repeat steps */
    private static final int REPEAT_DELAY_MS = 500;

    protected Container2 container;
    protected Painter currentTool = null;

    private Painter previousTool = null;
    private boolean inProgress = false;
    private boolean stopped = false;
    private int repeatCount = 0;
    private long nextDelay;
    private long lastTime;
    private final naja.awt.Rect workRect1 = new naja.awt.Rect();
    private final naja.awt.Rect workRect2 = new naja.awt.Rect();

    /** Called when the target widget changes during tool operation */
    protected abstract void onHit(Widget2 target, int x, int y);
    
    /** Called when a tool operation finishes */
    protected abstract void onEnd();
    
    /** Called when the pointer is released over a potential target */
    protected abstract void onDrag(Widget2 target, int x, int y);
    
    /** Called on even repeat steps */
    protected abstract void onToolEnter(Painter tool);
    
    /** Called on odd repeat steps and when repeating stops */
    protected abstract void onToolExit(Painter tool);

    /**
     * Initializes the tool at the given position and begins repeating.
     * 
     * <p>Captures the initial target and starts the repeat loop. Does nothing
     * if the tool is already in progress.</p>
     * 
     * @param mx X coordinate of mouse/cursor position
     * @param my Y coordinate of mouse/cursor position
     */
    protected void beginAt(int mx, int my) {
        // Guards against a second begin; inProgress is never reset, so a tool begins only once.
        if (inProgress) return;

        container.beginEdit();
        inProgress = true;

        Widget2 target = container.findElementAt(mx, my);
        onHit(target, mx, my);

        onPointerDone(mx, my);
        startRepeat();
    }

    /**
     * Finishes the tool operation.
     * 
     * <p>Stops the repeat loop, removes this layer if it is on top of the
     * container's layer stack, and calls {@link #onEnd()}.</p>
     */
    public final void finish() {
        stopRepeat();
        if (container.peekLayer() == this) {
            // Pops only when this layer is on top, so another layer's entry is not removed.
            container.popLayer();
        }
        onEnd();
        container.endEdit();
    }

    /** True when none of the container's buttons is down */
    private boolean isIdleContainer() {
        Container2 target = container;
        return !target.isReady() && !target.isLoaded() && !target.isActive();
    }

    public void releasedRightMouseButton(int mx, int my, boolean a, boolean b) {
        if (isIdleContainer()) {
            dispatchToElement(mx, my);
        }
    }

    public void releasedLeftMouseButton(int mx, int my, boolean a, boolean b) {
        if (isIdleContainer()) {
            dispatchToElement(mx, my);
        }
    }

    public void exitedWindow(int mx, int my, boolean a, boolean b) {
        if (isIdleContainer()) {
            dispatchToElement(mx, my);
        }
    }

    private void dispatchToElement(int mx, int my) {
        try {
            Widget2 target = container.findElementAt(mx, my);
            // The target is found before the repeat stops and the layer pops, then the drop is
            // delivered.
            stopRepeat();
            if (container.peekLayer() == this) {
                container.popLayer();
            }
            onDrag(target, mx, my);
        } catch (Error err) {
            finish();
            throw err;
        } catch (RuntimeException rux) {
            finish();
            throw rux;
        }
    }

    public void started() {
        finish();
    }

    public void mouseMovedOrDragged(int mx, int my, boolean a, boolean b) {
        try {
            Widget2 target = container.findElementAt(mx, my);
            onHit(target, mx, my);
            onPointerDone(mx, my);
        } catch (Error err) {
            finish();
            throw err;
        } catch (RuntimeException rux) {
            finish();
            throw rux;
        }
    }

    public void pressedPrintableLatin1CharGeneratingKey(char key) {
        finish();
    }

    private void startRepeat() {
        // The flag name is inverted: true means the loop is running; scheduleRepeat returns at
        // once when it is false.
        stopped = true;
        repeatCount = 0;
        nextDelay = 0L;
        lastTime = System.currentTimeMillis();
        scheduleRepeat();
    }

    private void scheduleRepeat() {
        if (stopped) return;

        long elapsed = System.currentTimeMillis() - lastTime;
        // After the first step, a tick before 500 ms have passed only updates the remaining delay;
        // e.g. 120 ms elapsed gives 380.
        if (nextDelay > 0 && elapsed < REPEAT_DELAY_MS) {
            nextDelay = REPEAT_DELAY_MS - elapsed;
        } else {
            long now = System.currentTimeMillis();
            long elapsedMs = now - lastTime;
            lastTime = now;
            // The first tick runs at once because nextDelay starts at 0; steps alternate enter and
            // exit by parity.
            stepTool(repeatCount);
            ++repeatCount;
            // Time spent in the step is subtracted from the next delay, never going below 0.
            nextDelay = Math.max(0L, REPEAT_DELAY_MS - (System.currentTimeMillis() - now));
        }
    }

    /**
     * Tick event for timer ports.
     * Advances the repeat loop when the delay has expired.
     */
    public final void tick() {
        scheduleRepeat();
    }

    /** Called after pointer events; does nothing */
    protected final void onPointerDone(int mx, int my) {
    }

    /**
     * Sets the current tool and remembers the previous one.
     * 
     * @param newTool The new tool to use
     */
    protected final void setTool(Painter newTool) {
        previousTool = currentTool;
        currentTool = newTool;
    }

    /**
     * Executes one step in the repeat sequence.
     * 
     * <p>If the step number is even, calls {@link #onToolEnter};
     * if odd, calls {@link #onToolExit}.</p>
     * 
     * @param stepNum The current step number (0-based)
     */
    public final void stepTool(int stepNum) {
        if (stepNum % 2 == 0) {
            onToolEnter(currentTool);
        } else {
            onToolExit(currentTool);
        }
    }

    /**
     * Stops the repeating steps and calls {@link #onToolExit}.
     */
    public final void stopRepeat() {
        // Ends the loop and always sends an exit, so a tool left mid-enter is closed.
        stopped = false;
        onToolExit(currentTool);
    }

    /**
     * Creates a new repeating tool attached to the given container.
     * 
     * @param container The container to attach to
     */
    protected RepeatingTool(Container2 container) {
        this.container = container;
    }
}
