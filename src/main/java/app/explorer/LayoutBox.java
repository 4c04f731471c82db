/*
 * Represents one labelled row in a chain of layout nodes, tied to a TreeNode, an optional parent
 * box and a depth. Every query and action first walks backward to the nearest Pin. render toggles
 * that pin's entries. When the pin already has a first child, the range from that child to the
 * pin's subtree end is cut out. Otherwise new entries are inserted after the pin's line, or after
 * the last of any following linked bars, and the view is scrolled to show them.
 */
package app.explorer;

import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.AbstractLink;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.tree.TreeNode;
import app.tree.draw.Pin;

public class LayoutBox extends ConstantNode {

    final TreeNode context;

    final LayoutBox parent;

    public final int depth;

    /**
     * Returns the parent box given at construction, or null for a box built with the root
     * constructor.
     */
    public final LayoutBox hasFlagTwo() {
        return parent;
    }

    /**
     * True only when a pin is found and that pin has a first child, which is the same test as
     * isActive.
     */
    public final boolean hasFlagFour() {
        Pin pin = clearActive();
        if(pin == null) {
            return false;
        }
        if(pin.findFirstChild() != null) {
            return true;
        }
        return false;
    }

    /**
     * False when no pin is found; otherwise reports that pin's own visibility.
     */
    public final boolean detach() {
        Pin pin = clearActive();
        if(pin == null) {
            return false;
        }
        return pin.isVisible();
    }

    public final void setChunk(UsageTreeView treeView) {
        render(treeView, true);
    }

    public final void render(UsageTreeView treeView, boolean screenUpdate) {
        lastInLine().nextNode();
        Pin pin = clearActive();
        if(pin == null) {
            return;
        }
        // A pin that has a first child is treated as shown, so its entries are removed; otherwise they
        // are inserted and scrolled into view.
        if(pin.findFirstChild() != null) {
            removeFromChain((BaseTimelineView)treeView);
        }
        else {
            adjustPosition(treeView);
            treeView.applyNodeSettings(this);
        }
        if(screenUpdate) {
            treeView.updateLayout();
        }
    }

    final void removeFromChain(BaseTimelineView baseTimelineView) {
        Pin pin = clearActive();
        if(pin == null) {
            return;
        }
        Pin firstChild = pin.findFirstChild();
        Pin root = pin.findSubtreeEnd();
        // Both ends must exist; if either is missing, nothing is removed.
        if(firstChild == null || root == null) {
            return;
        }
        // drop the nodes lying between the first child and the root
        LayoutNode layoutNode = firstChild.firstInLine();
        LayoutNode layoutNode1 = root.lastInLine();
        // Link nodes at either end are stepped over, so only the nodes strictly inside them are
        // removed and the bounding links stay in the chain.
        if(layoutNode instanceof AbstractLink) {
            layoutNode = layoutNode.nextNode();
        }
        if(layoutNode1 instanceof AbstractLink) {
            layoutNode1 = layoutNode1.prevNode();
        }
        ListOps.removeRange(layoutNode, layoutNode1);
        // Re-applies the current scroll offset once the chain has shrunk.
        baseTimelineView.moveTo(false, baseTimelineView.getScrollY());
    }

    /**
     * Only called from render after a pin has been found, so clearActive here returns that pin.
     */
    private void adjustPosition(UsageTreeView treeView) {
    	treeView.getBranch().resetRow();
        LayoutNode layoutNode = this;
        // Walks forward past consecutive next bars that have links, so the insertion point
        // follows the line of the last such bar.
        Pin pin = clearActive().getNextBar();
        if( pin != null && pin.hasLink()) {
            while(pin.getNextBar() != null && pin.getNextBar().hasLink()) {
                pin = pin.getNextBar();
            }
            layoutNode = pin;
        }
        LayoutNode layoutNode1 = layoutNode.lastInLine();
        // A trailing TailLink is stepped back over, so the insertion point lands before it.
        if(layoutNode1 instanceof TailLink) {
            layoutNode1 = layoutNode1.prevNode();
        }
        LayoutNode layoutNode2 = layoutNode1.nextNode();
        Pin layoutNode3 = clearActive();
        treeView.addNodeEntries(layoutNode2, layoutNode3, this);
        // Example: lineHeight 20, this node at offsetY 100, last child at 400, view height 300,
        // scroll 0. thisRight is 420 and 440 exceeds 300, so left becomes 140, then is capped to
        // 100.
        int i = treeView.getMetrics().lineHeight;
        Position treeNodePosition = treeView.findVisible(this);
        Position thisPosition = treeView.findVisible(clearActive().findLastChild());
        int thisLeft = treeNodePosition.offsetY;
        int thisRight = thisPosition.offsetY + i;
        int left = treeView.getScrollY();
        int right = treeView.getHeight();
        // scroll so the new entries fit, but never past this node
        if(thisRight + i > left + right) {
            left = (thisRight + i) - right;
            if(left > thisLeft) {
                left = thisLeft;
            }
        }
        treeView.moveTo(false, left);
    }

    /**
     * Walks prevNode links starting from this node itself, returning the first Pin met, or null
     * when the start of the chain is reached without one.
     */
    public final Pin clearActive() {
        LayoutNode layoutNode = this;
        while(layoutNode != null) {
            if(layoutNode instanceof Pin) {
                return (Pin)layoutNode;
            }
            layoutNode = layoutNode.prevNode();
        }
        return null;
    }

    public final boolean isActive() {
        Pin pin = clearActive();
        if(pin != null) {
            return pin.findFirstChild() != null;
        } else {
            return false;
        }
    }



    public LayoutBox(LayoutBox parent, TreeNode context, int depth) {
        super(context.getName());
        this.context = context;
        this.parent = parent;
        this.depth = depth;
    }

    /**
     * Builds a top-level box with the given text, no parent and depth zero.
     */
    public LayoutBox(TreeNode context, String root) {
        super(root);
        this.context = context;
        this.parent = null;
        this.depth = 0;
    }
}
