package app.graph.layout;

import app.diagram.nodes.MultiArrowIcon;
import app.list.ListOps;
import app.query.SupertypeNode;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import naja.table.CharString;

/**
 * Text box heading the uses of one package (a SupertypeNode) in the NodeView; pressing it folds
 * or unfolds the uses below it. The arrow icon before it on the line shows the state. The twin of
 * app.query.tree.BlockBox.
 */
public class IndentedQuery extends ConstantNode {

    public final SupertypeNode block;
    /** The uses are listed without the label filter, as for subquery results. */
    public final boolean indent;

    private boolean open = false;

    /**
     * Keeps the arrow icon in step with the state; with no icon on the line only the flag changes.
     */
    private void setOpen(boolean open) {
        this.open = open;

        MultiArrowIcon check;

        // The arrow is looked for backwards from this box to the start of its line. Open points it
        // right; folded points it down.
        if ((check = findArrow()) != null) {
            check.down = !open;
            check.right = open;
        }
    }

    /**
     * Reapplies the current state so a newly placed icon gets the right direction.
     */
    public final void hasFlagTwo() {
        setOpen(open);
    }

    /**
     * The Pin of this line.
     */
    public final Pin hasFlagFour() {
        LayoutNode head = firstInLine();

        // The walk stops at the line's first node, so a Pin on an earlier line is never returned.
        for (LayoutNode f = this; f != null; f = f.prevNode()) {
            if (f instanceof Pin) {
                return (Pin) f;
            } else if (f == head) {
                break;
            }
        }

        return null;
    }

    private MultiArrowIcon findArrow() {
        LayoutNode head = firstInLine();

        for (LayoutNode f = this; f != null; f = f.prevNode()) {
            if (f instanceof MultiArrowIcon) {
                return (MultiArrowIcon) f;
            } else if (f == head) {
                break;
            }
        }

        return null;
    }

    private static IndentedQuery findFrom(Pin n) {
        LayoutNode tail = n.lastInLine();

        // The search runs forward from the Pin to the end of its line. A header found there marks
        // where the next block starts.
        for (LayoutNode k = n; k != null; k = k.nextNode()) {
            if (k instanceof IndentedQuery) {
                return (IndentedQuery) k;
            } else if (k == tail) {
                break;
            }
        }

        return null;
    }

    /**
     * Whether the uses are shown below the header.
     */
    public final boolean isLeafFlag() {
        return open;
    }

    final void attachTo(NodeView view) {
        // Rows are inserted and the flag set before computeOffset runs. findEnd returns null while
        // folded, so computeOffset would otherwise fall back to the current scroll.
        view.insertEndpointsAfterHeader(this);
        setOpen(true);
        view.moveTo(true, computeOffset(view));
    }

    /**
     * Removes the lines after this one up to the block's last line and keeps the current scroll.
     */
    final void detachFrom(NodeView view) {
        LayoutNode n;

        // If no end is found, or nothing follows this line, the flag and arrow are left unchanged.
        if ((n = findEnd()) == null) {
            return;
        }

        LayoutNode k = lastInLine().nextVisible();

        if (k == null) {
            return;
        }

        ListOps.removeRange(k, n);

        // The scroll is read after the removal and set again, so the view keeps its place.
        int y0 = view.getScrollY();

        setOpen(false);
        view.moveTo(true, y0);
    }

    /**
     * Show the block's end if it fits, else scroll no further than this box's own position.
     */
    private int computeOffset(BaseTimelineView v) {
        LayoutNode k;

        if ((k = findEnd()) == null) {
            return v.getScrollY();
        }

        int metric = v.getMetricsCopy().lineHeight;

        Position a = v.findFirstFor(this);
        Position b = v.findFirstFor(k);

        int y2 = a.offsetY;
        int y3 = b.offsetY + metric;
        int y1 = v.getScrollY();
        int y4 = v.getHeight();

        // Example with lineHeight 20: the box is at 100 and the end line at 380, so y3 is 400;
        // scroll is 0 and height 300. 420 does not fit in 300, so the result is min(420 - 300,
        // 100) = 100.
        if (y3 + metric <= y1 + y4) {
            return y1;
        }

        y4 = (y3 + metric) - y4;

        return y4 <= y2 ? y4 : y2;
    }

    /**
     * The last node of the block: follows the sibling rows up to the one holding the next header.
     * Null when folded or when there is no next sibling.
     */
    private LayoutNode findEnd() {
        if (!open) {
            return null;
        }

        Pin ownerNode = hasFlagFour();

        if (ownerNode == null || (ownerNode = ownerNode.findNextSibling()) == null) {
            return null;
        }

        Pin tail = null;

        // Moves along siblings until one whose line holds another header. tail becomes the sibling
        // before it, or the last sibling if no header follows.
        for (; ownerNode != null; tail = ownerNode, ownerNode = ownerNode.findNextSibling()) {
            if (findFrom(ownerNode) != null) {
                break;
            }
        }

        // Null when the very next sibling already starts another block.
        if (tail == null) {
            return null;
        }

        // A nested tail is widened to its subtree end so the whole nested subtree is included.
        if (tail.findFirstChild() != null) {
            return tail.findSubtreeEnd().lastInLine();
        }

        return tail.lastInLine();
    }

    public IndentedQuery(CharString text, SupertypeNode block, boolean indent, boolean open) {
        super(text);
        this.block = block;
        this.indent = indent;

        setOpen(open);
    }
}
