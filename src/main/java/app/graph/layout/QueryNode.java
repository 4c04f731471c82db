package app.graph.layout;

import app.list.ListOps;
import app.query.NodeChain;
import app.query.SourceMatch;
import app.query.SupertypeNode;
import app.query.tree.RetryWorker;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.AbstractLink;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import naja.table.CharString;

/**
 * Text box of a NodeView row: one use, that is a chain and the match at one source position, or
 * a free payload object such as the element a query page is about; payload boxes leave spec and
 * filter null. Pressing the row's Pin runs the subquery that expands the row. The twin of
 * app.query.tree.InlineBox.
 */
public class QueryNode extends ConstantNode {
    public final NodeChain spec;
    public final SourceMatch filter;

    private final boolean endpoint;
    private Object payload = null;

    /**
     * The worker of the running subquery; TaskRunner sets it and QueryCompletionHandler clears it.
     */
    RetryWorker pending = null;

    public final boolean isEndpoint() {
        return endpoint;
    }

    public final Object detach() {
        return payload;
    }

    /**
     * The payload, else the entity the use resolves to.
     */
    public final Object isActive() {
        if (payload != null) {
            return payload;
        }
        // A use box with no match resolves to null.
        return (filter != null) ? filter.getElement(spec) : null;
    }

    /**
     * True only for payload-style boxes built without chain and match.
     */
    public final boolean isVisible() {
        return spec == null && filter == null;
    }

    /**
     * The Pin of this row, searched backwards within the current line only.
     */
    public final Pin resetRow() {
        LayoutNode head = firstInLine();

        for (LayoutNode f = this; f != null; f = f.prevNode()) {
            if (f instanceof Pin) {
                return (Pin) f;
            } else if (f == head) {
                break;
            }
        }

        return null;
    }

    /**
     * True when the row has rows of its own below it, that is, when it is expanded.
     */
    public final boolean clearRow() {
        Pin b;

        if ((b = resetRow()) != null) {
            return b.findFirstChild() != null;
        }

        return false;
    }

    /**
     * The smallest match at this row's position that comes after match and passes flags; null
     * flags pass every label. Null when nothing comes after it.
     */
    public final SourceMatch findMin(SourceMatch match, SourceMatch.FileFlags flags) {
        if (spec == null) {
            return null;
        }

        SourceMatch found = null;

        // Scans the whole chain and keeps only matches at this row's location. Of those, it keeps
        // the least one after match.
        for (SourceMatch j = spec.getHead(); j != null; j = j.next) {
            if ((flags == null || flags.isSet(j))
                    && (filter == null || j.sameLocation(filter))
                    && (match == null || j.compareWith(match) > 0)
                    && (found == null || j.compareWith(found) < 0)) {
                found = j;
            }
        }

        return found == match ? null : found;
    }

    /**
     * Mirror of findMin: the largest match before the given one.
     */
    public final SourceMatch findMax(SourceMatch match, SourceMatch.FileFlags flags) {
        if (spec == null) {
            return null;
        }

        SourceMatch found = null;

        for (SourceMatch j = spec.getHead(); j != null; j = j.next) {
            if ((flags == null || flags.isSet(j))
                    && (filter == null || j.sameLocation(filter))
                    && (match == null || j.compareWith(match) < 0)
                    && (found == null || j.compareWith(found) > 0)) {
                found = j;
            }
        }

        return found == match ? null : found;
    }

    /**
     * True when a row further down already shows the same file and position, or when next is a
     * payload box whose payload is the entity this use resolves to, compared by identity.
     */
    public final boolean accept(QueryNode next) {
        Pin n = resetRow();

        if (n == null) {
            return false;
        }

        // The search starts at the Pin after this row's, so the row itself never counts as an
        // overlap.
        if (findOverlap(n.getNextBar(), this) != null) {
            return true;
        }

        // The two boxes must be of opposite kinds: this one a use box, next a payload box.
        return next != null && next.isVisible() && next.payload != null
                && !isVisible() && isActive() == next.payload;
    }

    private static QueryNode findOverlap(Pin n, QueryNode candidate) {
        for (; n != null; n = n.getNextBar()) {
            QueryNode m = findNode(n);

            if (m != null && sameSpan(m, candidate)) {
                return m;
            }
        }

        return null;
    }

    private static boolean sameSpan(QueryNode a, QueryNode b) {
        // Payload boxes have no chain or match, so they never share a span.
        if (a.spec == null || b.spec == null || a.filter == null || b.filter == null) {
            return false;
        }

        // Files are compared by identity.
        return a.spec.state == b.spec.state && a.filter.sameLocation(b.filter);
    }

    /**
     * The first QueryNode on the line of the Pin.
     */
    private static QueryNode findNode(Pin n) {
        LayoutNode tail = n.lastInLine();

        for (LayoutNode k = n.firstInLine(); k != null; k = k.nextNode()) {
            if (k instanceof QueryNode) {
                return (QueryNode) k;
            } else if (k == tail) {
                break;
            }
        }

        return null;
    }

    /**
     * The subquery finished: its result tree goes below this row.
     */
    final void accept(Object root) {
        // The box must sit in a NodeView, or the cast fails.
        NodeView view = (NodeView) getBoxContainer();
        view.insertEndpoints((SupertypeNode) root, this);
        view.moveTo(true, computeOffset(view));
    }

    /**
     * The subquery started: a "hang on" row goes below this row.
     */
    final void refresh() {
        NodeView view = (NodeView) getBoxContainer();
        view.insertHangOn(this);
        view.moveTo(true, computeOffset(view));
    }

    /**
     * Scroll value that brings the end of this row's subtree into view while keeping this box
     * visible.
     */
    private int computeOffset(BaseTimelineView view) {
        int metric = view.getMetricsCopy().lineHeight;

        Position a = view.findFirstFor(this);
        // Needs a Pin on this line with a last child. Both callers insert rows below before
        // calling this.
        Position b = view.findFirstFor(resetRow().findLastChild());

        int y2 = a.offsetY;
        int y3 = b.offsetY + metric;
        int y1 = view.getScrollY();
        int y4 = view.getHeight();

        // If the subtree end plus one more line already fits in the view, the scroll is kept.
        if (y3 + metric <= y1 + y4) {
            return y1;
        }

        y4 = (y3 + metric) - y4;

        return y4 <= y2 ? y4 : y2;
    }

    /**
     * Removes the expanded rows, then stops a running subquery.
     */
    final void collapse(NodeView view) {
        // Rows are removed first and then the worker is cancelled. Clearing pending stops a later
        // collapse from cancelling it again.
        relink(view, true);

        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    /**
     * Removes the rows below this one, such as the "hang on" row, before the result comes in.
     */
    final void isNotLast() {
        BaseTimelineView view = getBoxContainer();

        if (view != null) {
            // Without a container the box is in no view, so there is nothing to remove.
            relink(view, false);
        }
    }

    private void relink(BaseTimelineView view, boolean purge) {
        Pin n = resetRow();

        if (n == null) {
            return;
        }

        // The depth is set before the child check, so it applies even when no rows are below.
        n.setDepth(1);

        Pin head, tail;

        if ((head = n.findFirstChild()) == null || (tail = n.findSubtreeEnd()) == null) {
            return;
        }

        // Link nodes at either end belong to the neighbouring rows and are kept.
        LayoutNode k = head.firstInLine();
        LayoutNode l = tail.lastInLine();

        if (k instanceof AbstractLink) {
            k = k.nextNode();
        }

        if (l instanceof AbstractLink) {
            l = l.prevNode();
        }

        ListOps.removeRange(k, l);

        // purge is true from collapse and false from isNotLast. The scroll position is kept.
        view.moveTo(purge, view.getScrollY());
    }

    public QueryNode(CharString text, NodeChain spec, SourceMatch filter, boolean endpoint) {
        super(text);

        this.spec = spec;
        this.filter = filter;
        this.endpoint = endpoint;
    }

    public QueryNode(CharString text, Object payload) {
        // Payload boxes have no chain or match and are never endpoints, so isVisible is true for
        // them.
        this(text, null, null, false);
        this.payload = payload;
    }
}
