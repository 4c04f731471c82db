/*
 * Keeps a collapsible tree inside a flat node list: a branch holds its children between a HeadLink
 * and the TailLink paired with it. The head is created on first use through isActive, or up front
 * by the body constructor. insert and hasFlagFour replace or remove the content between the two
 * links, and accept and acceptFrom walk the nested lists with a Visitor. A group of recursive
 * methods sets flag 1 on branches below, and insertAt splices a branch out of its list, moving its
 * children to where it stood.
 */
package app.text.core;

import app.list.Anchor;
import app.list.Attachable;
import app.list.DualLinked;
import app.list.ListOps;
import editor.control.EditMode;

public class Branch extends LayoutNode implements Anchor, Attachable, Marker, DualLinked {

    public final DualLinked getLinkA() {
        return (DualLinked) head;
    }

    public final void setLinkA(DualLinked link) {
        this.head = (LayoutNode) link;
    }

    public final DualLinked getLinkB() {
        return (DualLinked) tail;
    }

    public final void setLinkB(DualLinked link) {
        this.tail = (LayoutNode) link;
    }

    protected final Anchor getChunk() {
        return owner;
    }

    protected final void setChunk(Anchor value) {
        this.owner = (Branch) value;
    }

    protected final Branch getPage() {
        return owner;
    }

    protected HeadLink hasFlagTwo() {
        return new HeadLink(this, new TailLink(this));
    }

    /**
     * Replaces all current children with node. With children A and B between head H and tail T,
     * the range A..B is removed and node is then inserted right after H.
     */
    public final void insert(LayoutNode node) {
        LayoutNode start = isVisible();
        LayoutNode insertPoint = clearRow();

        if (start.nextNode() != insertPoint) {
            ListOps.removeRange(start.nextNode(), insertPoint.prevNode());
        }

        ListOps.insertAfter(start, node);
    }

    /**
     * Removes every child and returns the first one, the node that followed the head; returns null
     * when head and tail are already adjacent.
     */
    public final LayoutNode hasFlagFour() {
        LayoutNode start = isVisible();
        LayoutNode end = clearRow();

        if (start.nextNode() == end) {
            return null;
        }

        LayoutNode removed = start.nextNode();
        ListOps.removeRange(start.nextNode(), end.prevNode());
        return removed;
    }

    /**
     * Hooks do nothing by default; setting stopped ends a walk after the current step, and both
     * walks clear it on entry.
     */
    public static class Visitor {

        public boolean stopped = false;

        public void visitBranch(Branch page) {

        }

        public void visitElement(LayoutNode element) {

        }

        public boolean shouldEnter(Branch page) {
            return true;
        }

        public void leaveBranch(Branch page) {

        }
    }

    public final void accept(Visitor visitor) {
        if (visitor == null) {
            return;
        }

        visitor.stopped = false;
        visitor.visitBranch(this);

        // The walk starts at this branch's head link, which is visited as an element, and ends
        // before its own tail, which is not visited.
        LayoutNode current = resetRow();
        TailLink stopAt = isLast();

        while (!visitor.stopped && current != stopAt && current != null) {
            // A nested branch's tail is visited, then the walk resumes at that branch node itself
            // so the next step moves past it, and leaveBranch reports the exit.
            if (current instanceof TailLink) {
                visitor.visitElement(current);
                current = ((AbstractLink) current).getPage();
                visitor.leaveBranch((Branch) current);
            } else if (current instanceof Branch) {
                // Entering jumps to the nested head link and visits it; a branch that is not
                // entered is skipped with all its children, and nested branch nodes never reach
                // visitElement or visitBranch.
                if (visitor.shouldEnter((Branch) current)) {
                    current = ((Branch) current).resetRow();
                    visitor.visitElement(current);
                }
            } else {
                visitor.visitElement(current);
            }

            current = current.nextNode();
        }
    }

    /**
     * Walks forward from start with no end bound: start is not visited, and a tail leads on to the
     * node after its owning branch, so the walk climbs out until nextNode returns null or stopped
     * is set.
     */
    public static final void acceptFrom(LayoutNode start, Visitor visitor) {
        if (visitor == null || start == null) {
            return;
        }

        visitor.stopped = false;

        LayoutNode current = start;

        while (!visitor.stopped && current != null) {
            if (current instanceof TailLink) {
                if (current != start) {
                    visitor.visitElement(current);
                }
                current = ((AbstractLink) current).getPage();
            } else if (current instanceof Branch) {
                // A start that is a branch is stepped over, not entered; entered branches skip
                // their head link, unlike accept.
                if (current != start && visitor.shouldEnter((Branch) current)) {
                    current = ((Branch) current).resetRow();
                }
            } else if (current != start) {
                visitor.visitElement(current);
            }

            current = current.nextNode();
        }
    }

    /**
     * Writes the argument into flag 1 unless canChange vetoes it; canChange always allows by
     * default.
     */
    public final void setEnabled(boolean collapsed) {
        if (!canChange(collapsed)) {
            return;
        }
        setFlag(1, collapsed);
    }

    public final boolean detach() {
        return hasFlags(1);
    }

    public boolean clearActive() {
        return true;
    }

    public boolean canChange(boolean collapsed) {
        return true;
    }

    /**
     * Hook that supplies the head link on demand; returning null, the default, leaves a branch
     * built without a body with no child list.
     */
    protected HeadLink isActive() {
        return null;
    }

    public final HeadLink isVisible() {
        return resetRow();
    }

    // Lazily creates the head link on first access
    public final HeadLink resetRow() {
        if (anchor == null) {
            anchor = isActive();
        }
        return anchor;
    }

    public final TailLink clearRow() {
        return isLast();
    }

    public final TailLink isLast() {
        HeadLink head = resetRow();
        if (head != null) {
            return head.hasFlagTwo();
        }
        return null;
    }

    public final boolean isNotLast() {
        return anchor != null;
    }

    /**
     * True when the first visible node after the head is the tail, meaning no visible children;
     * false when there is no head.
     */
    public final boolean clearLast() {
        return resetRow() != null && resetRow().nextVisible() == isLast();
    }

    /**
     * True when every visible node from the head up to the tail is a link or a Spacer, so the
     * branch holds no other content; also true when there is no head.
     */
    public final boolean markLast() {
        TailLink lastLink = isLast();
        LayoutNode current = resetRow();
        while (current != null && current != lastLink) {
            if (current instanceof AbstractLink || current instanceof Spacer) {
                current = current.nextVisible();
            } else {
                return false;
            }
        }

        return true;
    }

    public boolean setFlipped() {
        return false;
    }

    public boolean clearFlipped() {
        return false;
    }

    public final boolean containsBranch(Branch branch) {
        EditMode buffer = findOwnerRoot();
        return buffer != null && buffer.canHandle(branch);
    }

    public LayoutNode findRoot() {
        return null;
    }

    public LayoutNode findOwner() {
        return null;
    }

    /**
     * Removes this branch from its list, putting before, then its children, then after in its
     * place, and returns a neighbour for the caller to continue from.
     */
    public final LayoutNode insertAt(LayoutNode before, LayoutNode after) {
        LayoutNode result = null;

        LayoutNode startPrev = this.prevNode();
        LayoutNode endNext = null;

        if (before != null) {
            ListOps.insertBefore(this, before);
        }

        // Children are moved only when some are visible; the range runs from the node after the
        // head to the node before the tail, and endNext keeps that last child.
        if (!clearLast()) {
            LayoutNode startChild = isVisible().nextNode();
            endNext = clearRow().prevNode();

            ListOps.removeRange(startChild, endNext);

            ListOps.insertBefore(this, startChild);
        }

        if (after != null) {
            ListOps.insertBefore(this, after);
        }

        ListOps.unlink(this);

        // Result priority: after, else the last moved child, else before, else the old
        // predecessor; with only children moved, the former last child is returned.
        if (after != null) {
            result = after;
        } else if (endNext != null) {
            result = endNext;
        } else if (before != null) {
            result = before;
        } else if (startPrev != null) {
            result = startPrev;
        }

        return result;
    }

    public EditMode findOwnerRoot() {
        return null;
    }

    public final int getFirstChild() {
        return 1789;
    }

    public final int getDepth() {
        return 13;
    }

    public final int hasLink() {
        return 12;
    }

    public final int getLink() {
        return 13;
    }

    /**
     * Walks the children from head to tail, setting flag 1 on each nested branch to the negation
     * of its clearActive result, false by default, and recursing into branches whose isLeaf holds.
     */
    public final void findPreviousSibling() {
        if ((anchor) == null) {
            return;
        }

        final TailLink end = this.anchor.hasFlagTwo();

        for (LayoutNode current = this.anchor; current != end; current = current.nextNode()) {
            if (current instanceof Branch) {
                Branch branch = (Branch) current;
                branch.setEnabled(!branch.clearActive());
                if (branch.isLeaf()) {
                    branch.findPreviousSibling();
                }
            } else if (current.isLeaf()) {
                ((Branch) current).findPreviousSibling();
            }
        }
    }

    /**
     * Sets flag 1 on every ancestor of start from its parent page up to, but excluding, page; page
     * must be on that ancestor chain or null.
     */
    public static void collapseUntil(LayoutNode start, Branch page) {
        Branch node = start.getParentPage();
        while (node != page) {
            if (node instanceof Branch) {
                node.setEnabled(true);
            }
            node = node.getParentPage();
        }
    }

    /**
     * Clears flag 1 on every branch reached through nextNode from the head, recursing into each;
     * the loop runs until nextNode returns null rather than stopping at the tail.
     */
    public final void findNextSibling() {
        if ((anchor) == null) {
            return;
        }

        for (LayoutNode current = this.anchor; current != null; current = current.nextNode()) {
            if (current instanceof Branch) {
                ((Branch) current).setEnabled(false);
                ((Branch) current).findNextSibling();
            }
        }
    }

    public final void getPreviousBar() {
        setEnabled(true);
        getNextBar();
    }

    public final void getNextBar() {
        if ((anchor) == null) {
            return;
        }

        for (LayoutNode current = this.anchor; current != null; current = current.nextNode()) {
            if (current instanceof Branch) {
                ((Branch) current).setEnabled(true);
                ((Branch) current).getNextBar();
            }
        }
    }

    private LayoutNode tail;
    private LayoutNode head;
    private Branch owner = null;

    private HeadLink anchor;

    public Branch() {
    }

    /**
     * Creates the head/tail pair immediately and places body between them.
     */
    public Branch(LayoutNode body) {
        this.anchor = hasFlagTwo();
        ListOps.insertAfter(this.anchor, body);
    }
}
