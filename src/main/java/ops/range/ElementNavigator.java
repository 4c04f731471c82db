/*
 * Steps forward or backward through linked layout nodes and stops only at nodes that are tree
 * Nodes and fail all three LayoutBits tests. isAccepted is the single filter, nextNode and
 * previousNode walk the raw links through it, and the Node wrappers add a null check.
 */
package ops.range;

import app.layout.flags.LayoutBits;
import app.text.core.LayoutNode;
import app.tree.Node;

public class ElementNavigator extends NodeNavigator {
    private final boolean enabled;

    @Override
    public boolean isAccepted(LayoutNode node) {
        // Rejects null, anything that is not a Node, and any node for which one of the three flag
        // tests is true.
        return (node == null || !(node instanceof Node) || LayoutBits.isFlags17To19(node) || LayoutBits.isFlags18And19(node) || LayoutBits.isFlag19(node)) ? false : true;
    }

    @Override
    public LayoutNode nextNode(LayoutNode node) {
        LayoutNode nextNode;
        // Starts at the raw successor, so the argument itself is never returned; null means the
        // chain ended before an accepted node.
        for (nextNode = node != null ? node.nextNode() : null; nextNode != null && !isAccepted(nextNode); nextNode = nextNode.nextNode()) {
        }
        return nextNode;
    }

    @Override
    public LayoutNode previousNode(LayoutNode node) {
        LayoutNode prevNode;
        for (prevNode = node != null ? node.prevNode() : null; prevNode != null && !isAccepted(prevNode); prevNode = prevNode.prevNode()) {
        }
        return prevNode;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns the same constructor flag as isEnabled.
     */
    public final boolean isSkipping() {
        return this.enabled;
    }

    public final Node nextOf(Node node) {
        if (node == null) {
            return null;
        }
        return (Node) nextNode((LayoutNode) node);
    }

    public final Node previousOf(Node node) {
        if (node == null) {
            return null;
        }
        return (Node) previousNode((LayoutNode) node);
    }

    /**
     * Returns 0 for null and getDefaultWidth otherwise; a Node that is not a LayoutNode makes the
     * cast throw ClassCastException.
     */
    public final int kindOf(Node node) {
        if (node == null) {
            return 0;
        }
        return ((LayoutNode) node).getDefaultWidth();
    }

    public ElementNavigator(boolean enabled) {
        this.enabled = enabled;
    }
}
