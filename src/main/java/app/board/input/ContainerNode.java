/*
 * Gives a scene node an ordered list of child scene nodes, starting at firstChild and linked
 * through the nodes' own sibling pointers by ListOps. Every add path stamps each added node and
 * its descendants with the enclosing WidgetContainer as owner and this node as container, and
 * removal clears both. Painting runs the before-hook, then paints the intersecting children from
 * last to first so the first child ends up on top, then runs the after-hook. Subclasses supply
 * layoutChildren.
 */
package app.board.input;

import app.list.ListOps;
import naja.awt.Painter;
import naja.awt.Rect;

public abstract class ContainerNode extends SceneNode {
    private SceneNode firstChild;

    protected final void appendChild(SceneNode node) {
        if (node == null) {
            return;
        }

        // node may head a chain, so every node from it onward through its next siblings is
        // adopted, not just the first one.
        for (SceneNode child = node; child != null; child = child.getNextSibling2()) {
            assignOwners(child, this.getParent2(), this);
        }

        if (this.firstChild == null) {
            this.firstChild = node;
        } else {
            ListOps.insertAfter(this.getLastChild(), node);
        }
    }

    protected final void removeChild(SceneNode node) {
        if (node == null || node.getParent() != this) {
            return;
        }
        // The head is moved to the successor before ListOps.unlink runs, so firstChild never keeps
        // pointing at a detached node.
        if (this.firstChild == node) {
            this.firstChild = node.getNextSibling2();
        }

        ListOps.unlink(node);
        assignOwners(node, null, null);
    }

    // Sets the owning widget and container of a node and, recursively, of its descendants.
    private void assignOwners(SceneNode node, WidgetContainer owner, ContainerNode parent) {
        node.parent = owner;
        node.container = parent;
        if (node instanceof ContainerNode) {
            for (SceneNode child = ((ContainerNode) node).getFirstChild();
                 child != null;
                 child = child.getNextSibling2()) {
                assignOwners(child, owner, (ContainerNode) node);
            }
        }
    }

    protected final void prependChild(SceneNode node) {
        if (node == null) {
            return;
        }
        // Walks to the chain's tail and then back toward its head, moving each node to the front.
        // Chain A,B,C ahead of old children X gives C,X, then B,C,X, then A,B,C,X, so the chain
        // keeps its order.
        SceneNode tail = node;

        while (tail.getNextSibling2() != null) {
            tail = tail.getNextSibling2();
        }

        SceneNode walker = tail;
        while (walker != null) {
            // prev is read before walker is unlinked from its chain.
            SceneNode prev = walker.getPreviousSibling2();
            ListOps.unlink(walker);
            ListOps.insertBefore(firstChild, walker);
            firstChild = walker;
            assignOwners(walker, this.getParent2(), this);
            walker = prev;
        }

    }

    public final SceneNode getFirstChild() {
        return this.firstChild;
    }

    /**
     * Linear walk along the sibling links; appendChild and paint both call it, so each costs time
     * proportional to the child count.
     */
    public final SceneNode getLastChild() {
        if (this.firstChild == null) {
            return null;
        }
        SceneNode last = this.firstChild;

        while (last.getNextSibling2() != null) {
            last = last.getNextSibling2();
        }

        return last;
    }

    public abstract void layoutChildren(int width, int height);

    public void onBeforePaint(Painter painter, int offsetX, int offsetY, int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight) {
    }

    public void onAfterPaint(Painter painter, int offsetX, int offsetY, int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight) {
    }

    public boolean shouldPaintChildren() {
        return true;
    }

    public final void paint(Painter painter, int offsetX, int offsetY, int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight) {
        this.onBeforePaint(painter, offsetX, offsetY, clipRectX, clipRectY, clipRectWidth, clipRectHeight);
        if (this.shouldPaintChildren()) {
            for (SceneNode child = this.getLastChild();
                 child != null;
                 child = child.getPreviousSibling2()) {
                // Child offsets are relative to this node, so they are added to this node's
                // painted position; the clip rectangle is passed down unchanged.
                int childOffsetX = offsetX + child.getOffsetX2();
                int childOffsetY = offsetY + child.getOffsetY2();
                if (Rect.intersects(clipRectX, clipRectY, clipRectWidth, clipRectHeight, childOffsetX, childOffsetY, child.getWidth(), child.getHeight())) {
                    child.paint(painter, childOffsetX, childOffsetY, clipRectX, clipRectY, clipRectWidth, clipRectHeight);
                }
            }
        }

        this.onAfterPaint(painter, offsetX, offsetY, clipRectX, clipRectY, clipRectWidth, clipRectHeight);
    }
}
