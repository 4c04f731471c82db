/*
 * Base class for the nodes inside a widget. Each node keeps a size and a position relative to its
 * enclosing ContainerNode, plus a link to its owning WidgetContainer. Absolute positions are found
 * by summing offsets up the container chain, and screen positions add the owner's own offset.
 * setBounds runs the size and bounds hooks, stores the new rectangle, then asks a container to lay
 * out its children with the new size. The input callbacks are empty hooks for subclasses.
 */
package app.board.input;

import naja.awt.Painter;

public abstract class SceneNode
        extends Widget {
    /**
     * Both links are package-private and are written by ContainerNode and WidgetContainer when
     * nodes are added or removed; they are null while the node is detached.
     */
    WidgetContainer parent;
    ContainerNode container;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;

    public abstract void paint(Painter painter, int offsetX, int offsetY, int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight);

    public void onSizeChanged(int newWidth, int newHeight) {
    }

    public void onBoundsChanged(int newX, int newY, int newWidth, int newHeight) {
    }

    public abstract void measure(Bounds bounds);

    public final WidgetContainer getParent2() {
        return this.parent;
    }

    public final ContainerNode getContainer() {
        return this.container;
    }

    public final SceneNode getNextSibling2() {
        return (SceneNode) getNext();
    }

    public final SceneNode getPreviousSibling2() {
        return (SceneNode) getPrev();
    }

    public final int getOffsetX2() {
        return this.offsetX;
    }

    public final int getOffsetY2() {
        return this.offsetY;
    }

    /**
     * Recursive sum up the container chain: a node at offset 5 inside a container at offset 10,
     * whose own container is null, gives 15.
     */
    public final int getAbsoluteX2() {
        return this.container != null ? this.container.getAbsoluteX2() + this.offsetX : this.offsetX;
    }

    public final int getAbsoluteY2() {
        return this.container != null ? this.container.getAbsoluteY2() + this.offsetY : this.offsetY;
    }

    /**
     * onSizeChanged runs only when the size really changes. Like onBoundsChanged, it runs before
     * the fields are updated, so both hooks still see the old rectangle through the getters.
     * Layout of a container's children comes last and uses the new size.
     */
    public void setBounds(int offsetX, int offsetY, int width, int height) {
        if (width != this.width || height != this.height) {
            this.onSizeChanged(width, height);
        }

        this.onBoundsChanged(offsetX, offsetY, width, height);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        if (this instanceof ContainerNode) {
            ((ContainerNode) this).layoutChildren(width, height);
        }

    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Adds the owning widget's offset to the absolute position; without an owner, the result is
     * just the absolute position.
     */
    public final int getX() {
        WidgetContainer parentNode = this.getParent2();
        return this.getAbsoluteX2() + (parentNode == null ? 0 : parentNode.getOffsetX3());
    }

    public final int getY() {
        WidgetContainer parentNode = this.getParent2();
        return this.getAbsoluteY2() + (parentNode == null ? 0 : parentNode.getOffsetY3());
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final Container2 getSkin() {
        return this.parent == null ? null : this.parent.getSkin();
    }

    /**
     * A click is also reported as a state change carrying the shift and ctrl flags.
     */
    public void onMouseClicked(int button, int modifiers, boolean shift, boolean ctrl) {
        this.onStateChanged(shift, ctrl);
    }

    public void onMousePressed(int button, int modifiers, boolean shift, boolean ctrl) {
    }

    public void onMouseReleased(int button, int modifiers, boolean shift, boolean ctrl) {
    }

    public void onStateChanged(boolean shiftDown, boolean ctrlDown) {
    }

    public void onMouseDragged(int x, int y, boolean button, boolean modifiers) {
    }

    public void onMouseMoved(int x, int y, boolean button, boolean modifiers) {
    }

    public void onMouseEntered(int x, int y, boolean button, boolean modifiers) {
    }

    public void onMouseExited(int x, int y, boolean button, boolean modifiers) {
    }

    public void onMouseWheel(int wheelRotation, int scrollType, boolean shift, boolean ctrl) {
    }

    public void onKeyPressed(int keyCode, int modifiers, boolean shift, boolean ctrl) {
    }

    public void onKeyReleased(int keyCode, int modifiers, boolean shift, boolean ctrl) {
    }

    public void onKeyTyped(int keyCode, int modifiers, boolean shift, boolean ctrl) {
    }

    public void onFocusGained(int x, int y, boolean button, boolean modifiers) {
    }

    public void onFocusLost(int x, int y, boolean button, boolean modifiers) {
    }

}
