/*
 * Declares the filter and the raw next and previous walks that subclasses supply. The final
 * element methods only cast a Node to LayoutNode, delegate, and cast back, without a null check,
 * so each argument must be a LayoutNode or null.
 */
package ops.range;

import app.text.core.LayoutNode;
import app.tree.Node;

public abstract class NodeNavigator {
    public abstract Node nextOf(Node node);

    public abstract Node previousOf(Node node);

    public abstract int kindOf(Node node);

    public abstract boolean isAccepted(LayoutNode layoutNode);

    public abstract LayoutNode nextNode(LayoutNode layoutNode);

    public abstract LayoutNode previousNode(LayoutNode layoutNode);

    public final boolean isElement(Node element) {
        return isAccepted((LayoutNode) element);
    }

    public final Node nextElement(Node element) {
        return (Node) nextNode((LayoutNode) element);
    }

    public final Node previousElement(Node element) {
        return (Node) previousNode((LayoutNode) element);
    }

    public abstract boolean isEnabled();
}
