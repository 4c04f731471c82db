package ops.range;

import app.text.core.LayoutNode;
import app.text.tree.Node;

public abstract class NodeNavigator {
    public abstract Node nextElement2(Node node);

    public abstract Node previousElement2(Node node);

    public abstract int indexOf(Node node);

    public abstract boolean accepts(LayoutNode layoutNode);

    public abstract LayoutNode nextMatch(LayoutNode layoutNode);

    public abstract LayoutNode previousMatch(LayoutNode layoutNode);

    /**
     * These three final adapters cast their Node argument to LayoutNode. A Node that is not a
     * LayoutNode throws ClassCastException before the subclass hook is reached. A null passes
     * through the casts and goes to the hook unchanged.
     */
    public final boolean isElement(Node element) {
        return accepts((LayoutNode) element);
    }

    public final Node nextElement(Node element) {
        return (Node) nextMatch((LayoutNode) element);
    }

    public final Node previousElement(Node element) {
        return (Node) previousMatch((LayoutNode) element);
    }

    /**
     * Subclasses decide what the enabled state means; this class never reads it.
     */
    public abstract boolean isEnabled();
}
