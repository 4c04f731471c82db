/*
 * Steps through the nodes of a Resolution's array, confined to an inclusive index window set by
 * setRange, and treats a node and its parent8 partner as a single step. nextNode jumps from an
 * open brace past its partner, previousNode lands on the partner of a close brace, and kindOf
 * reports such an open brace as kind 2. Any index outside the window yields null.
 */
package app.tree;

import app.tree.Node;
import app.text.core.LayoutNode;
import ops.range.NodeNavigator;

// ================================================================
//  NodeRange — navigates the nodes of a resolution within an
//  index range
// ================================================================
public class NodeRange extends NodeNavigator {
    private SyntaxNode2[] nodes;
    private int low  = 0;
    private int high = 0;

    public boolean isAccepted(LayoutNode node) { return true; }

    public LayoutNode nextNode(LayoutNode node) {
        if (node == null) return null;
        SyntaxNode2 meta = (SyntaxNode2) node;
        if (meta.isOpenBrace() && meta.parent8 != null) {
            // Example: window 0 to 9, an open brace at 3 whose parent8 is at 7 gives node 8,
            // skipping 4 to 7.
            return nodeAt(meta.parent8.index + 1);
        }
        return nodeAt(meta.index + 1);
    }

    public LayoutNode previousNode(LayoutNode node) {
        if (node == null) return null;
        SyntaxNode2 meta = (SyntaxNode2) node;
        SyntaxNode2 prev = nodeAt(meta.index - 1);
        if (prev == null) return null;
        if (prev.isCloseBrace() && prev.parent8 != null) {
            // Walking back from node 8 with a close brace at 7 whose parent8 is at 3 returns node
            // 3, mirroring nextNode.
            return nodeAt(prev.parent8.index);
        }
        return prev;
    }

    final int getLow()   { return low; }
    final int getHigh()  { return high; }

    public final void setRange(Resolution resolution, int lo, int hi) {
        this.nodes = resolution.nodes;
        this.low   = lo;
        this.high  = hi;
    }

    private SyntaxNode2 nodeAt(int idx) {
        // Both bounds are inclusive, so high is the last valid index, not one past it.
        if (idx < low || idx > high) return null;
        return nodes[idx];
    }

    // ----- NodeNavigator overrides -----
    public final boolean isReadOnly() { return false; }
    public final boolean isEnabled()  { return false; }

    public final Node nextOf(Node period) {
        if (period == null) return null;
        return (Node) nextNode((LayoutNode) period);
    }

    public final Node previousOf(Node period) {
        if (period == null) return null;
        return (Node) previousNode((LayoutNode) period);
    }

    public final int kindOf(Node period) {
        if (period == null) return 0;
        SyntaxNode2 meta = (SyntaxNode2) period;
        if (meta.isOpenBrace() && meta.parent8 != null) return 2;
        return meta.kind;
    }
}
