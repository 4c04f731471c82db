/*
 * A node in a doubly linked chain that pads its measured width so the nodes of one chain line up
 * on the largest cached measurement among them. Each node caches the result of measureBefore
 * together with the font kind it was computed for. propagateBest refreshes those caches across the
 * whole chain and shares the winning node with every member.
 */
package app.layout;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

public class AlignedNode extends LayoutNode {

    private AlignedNode previous = null;
    private AlignedNode next = null;
    /**
     * −1 marks an empty cache; it is refilled on the next computeCached call.
     */
    private int cachedValue = -1;
    private FontSet.FontKind cachedState;
    private AlignedNode bestChild;

    public final int indent;

    /**
     * Recomputes only when the cache is empty or the font kind of doc has changed since the last
     * fill. doc must be a FontSet.
     */
    private int computeCached(
        BaseTimelineView container,
        GlyphRow doc,
        int cellX
    ) {
        FontSet.FontKind state = ((FontSet) doc).getKind();
        if (cachedValue == -1 || cachedState != state) {
            cachedValue = measureBefore(container, doc, cellX);
            cachedState = ((FontSet) doc).getKind();
        }
        return cachedValue;
    }

    /**
     * Unhooks this node from its old predecessor before linking to the new one; a null parent
     * leaves the node as a chain head.
     */
    public void accept(AlignedNode parent) {
        if (previous != null) previous.next = null;
        previous = parent;
        if (previous != null) previous.next = this;
    }

    public void paint(
        Painter display,
        int lx,
        int ly,
        int rx,
        ColorSpec context,
        GlyphRow doc,
        MeasuredFont metrics,
        int baselineY
    ) {

    }

    public int measure(
        BaseTimelineView container,
        GlyphRow doc,
        MeasuredFont metrics,
        int cellOffset,
        int leftDefault,
        int cellX
    ) {
        final int start = cellOffset;
        int r;
        FontSet.FontKind state = ((FontSet) doc).getKind();

        if (bestChild == null || state != cachedState) {
            propagateBest(false, container, doc, cellX);
        }

        // With indent 2 and a space width of 7 this is 14.
        final int advance = indent == 0 ? 0 : indent * metrics.spaceWidth;

        if (bestChild == null || bestChild == this) return advance;

        int s = bestChild.computeCached(container, doc, cellX);
        // With a best value of 50 and cellOffset 30, r is 20 plus the advance; with an advance of
        // 14 the width is 34, and it never drops below the advance.
        r = s - start + advance;

        if (r < advance) {
            r = advance;
        }

        return r > 0 ? r : 0;
    }

    /**
     * Walks to the head, then over every node, clearing the caches when clear is set. The best is
     * the first node with the strictly largest positive value. If no value is above 0, this node's
     * old bestChild is kept and copied to all. Returns the chain's tail.
     */
    public final AlignedNode propagateBest(
        boolean clear,
        BaseTimelineView container,
        GlyphRow doc,
        int x
    ) {
        AlignedNode r = null;

        AlignedNode head = this;

        while (head.previous != null) head = head.previous;

        int max = 0;

        for (AlignedNode node = head; node != null; node = node.next) {
            if (clear) node.cachedValue = -1;
            int value = node.computeCached(container, doc, x);
            if (value > max) {
                bestChild = node;
                max = value;
            }
            if (node.next == null) r = node;
        }

        AlignedNode ref = bestChild;
        for (AlignedNode node = head; node != null; node = node.next) {
            node.bestChild = ref;
        }

        return r;
    }

    public AlignedNode(AlignedNode tree) {
        previous = tree;
        next = null;
        if (previous != null) {
            previous.next = this;
        }
        indent = 0;
    }

    /**
     * Negative indents are stored as 0.
     */
    public AlignedNode(
        AlignedNode tree,
        int indent
    ) {
        previous = tree;
        next = null;
        if (previous != null) {
            previous.next = this;
        }
        this.indent = indent > 0 ? indent : 0;
    }

}
