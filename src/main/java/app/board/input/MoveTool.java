package app.board.input;

import naja.awt.Painter;

/**
 * Drag-to-move behavior for widget elements, built on {@link RepeatingTool}.
 * 
 * <p>Keeps the initial offset between the cursor and the element's position
 * and applies that offset when the element is moved.</p>
 */
public class MoveTool extends RepeatingTool {
    /** Target widget element being moved */
    protected final Widget2 element;
    
    /** X offset between cursor and element */
    private int offsetX;
    
    /** Y offset between cursor and element */
    private int offsetY;
    
    /** Whether to use relative positioning */
    private boolean relative;

    /**
     * Called when the target widget changes during tool operation.
     * 
     * <p>Clears the current tool.</p>
     * 
     * @param target The target widget
     * @param mx Current mouse X position
     * @param my Current mouse Y position
     */
    @Override
    protected void onHit(Widget2 target, int mx, int my) {
        setTool(null);
    }

    /**
     * Called when a move operation completes.
     * 
     * <p>Not used for move tool behavior.</p>
     */
    @Override
    protected void onEnd() {}

    /**
     * Called when the element is dropped at a new position.
     * 
     * <p>Moves the element to the position calculated from the cursor
     * position and the stored offset, or removes it from its view when the
     * cursor lies outside the container.</p>
     * 
     * @param target The element under the cursor
     * @param mx Current mouse X position
     * @param my Current mouse Y position
     */
    @Override
    protected void onDrag(Widget2 target, int mx, int my) {
        // Only a drop strictly inside the container (1 pixel in from every edge) moves the
        // element.
        if (mx > 0 && mx < element.getSkin().getWidth() - 1 &&
                my < element.getSkin().getHeight() - 1 && my > 0) {
            if (relative) {
                // Relative mode passes a delta: for cursor 100, offset 10, current x 60, it moves
                // by 30 to reach x 90.
                element.translateWithRepaint(
                    mx - offsetX - element.getOffsetX3(),
                    my - offsetY - element.getOffsetY3()
                );
            } else {
                // Absolute mode passes the target position directly, the cursor minus the grab
                // offset.
                element.moveTo(mx - offsetX, my - offsetY);
            }
        } else {
            element.removeFromViewAndRepaint();
        }
    }

    /**
     * Called when entering a tool state.
     * 
     * <p>Not used for move tool behavior.</p>
     */
    @Override
    protected void onToolEnter(Painter tool) {}

    /**
     * Called when exiting a tool state.
     * 
     * <p>Not used for move tool behavior.</p>
     */
    @Override
    protected void onToolExit(Painter tool) {}

    /**
     * Handles mouse movement by delegating to {@link RepeatingTool}.
     * 
     * @param x Current X position
     * @param y Current Y position
     * @param b Mouse button state
     * @param c Modifier keys
     */
    @Override
    public void mouseMovedOrDragged(int x, int y, boolean b, boolean c) {
        super.mouseMovedOrDragged(x, y, b, c);
    }

    /**
     * Creates a move tool with relative positioning enabled.
     * 
     * @param element The element to move
     * @param mx Initial mouse X position
     * @param my Initial mouse Y position
     * @param startOffsetX Starting offset X
     * @param startOffsetY Starting offset Y
     */
    public MoveTool(Widget2 element, int mx, int my, int startOffsetX, int startOffsetY) {
        this(true, element, mx, my, startOffsetX, startOffsetY);
    }

    /**
     * Creates a move tool with relative positioning and calculated offsets.
     * 
     * @param element The element to move
     * @param mx Initial mouse X position
     * @param my Initial mouse Y position
     */
    public MoveTool(Widget2 element, int mx, int my) {
        this(true, element, mx, my);
    }

    /**
     * Creates a move tool whose offsets are calculated from the element position.
     * 
     * @param relative Whether to use relative positioning
     * @param element The element to move
     * @param mx Initial mouse X position
     * @param my Initial mouse Y position
     */
    public MoveTool(boolean relative, Widget2 element, int mx, int my) {
        // The grab offset is where the cursor sits within the element; a cursor at 50 on an
        // element at 40 gives 10.
        this(relative, element, mx, my, mx - element.getOffsetX3(), my - element.getOffsetY3());
    }

    /**
     * Creates a fully configured move tool.
     * 
     * @param relative Whether to use relative positioning
     * @param element The element to move
     * @param mx Initial mouse X position
     * @param my Initial mouse Y position
     * @param startOffsetX Offset X
     * @param startOffsetY Offset Y
     */
    public MoveTool(boolean relative, Widget2 element, int mx, int my, int startOffsetX, int startOffsetY) {
        super(element.getSkin());
        this.relative = relative;
        this.element = element;
        offsetX = startOffsetX;
        offsetY = startOffsetY;
        // Called last, so element and offsets are set before beginAt fires onHit and the first
        // step.
        beginAt(mx, my);
    }
}
