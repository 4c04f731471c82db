/*
 * Lays out the visible fragments of a line-based node chain one at a time and measures the widest
 * line of a node range. begin caches viewport bounds and row metrics and lays out the first
 * fragment. Each advance moves to the next visible node: right within a row, or one lineSpan down
 * after a ChainNode. It continues until nodes run out or rows pass the viewport bottom, and the
 * last call fills gapBounds and trailingBounds. The static methods measure on their own,
 * optionally through a FlowVisitor.
 */
package app.scroll.timeline;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import naja.awt.GlyphRow;
import naja.awt.Rect;

/**
 * State object for line layout traversal.
 */
public final class FlowState {
    private final BaseTimelineView style;
    /**
     * null once traversal has ended or begin found nothing visible.
     */
    public LayoutNode current = null;

    // ==== Document position ====
    public int position;

    // ==== Line metrics ====
    public GlyphRow metrics;
    /**
     * A row spans from position - ascent down to position + descent + leading.
     */
    public int ascent;
    public int descent;
    public int leading;

    // ==== Viewport geometry ====
    private final Rect bounds = new Rect(0, 0, 0, 0);
    /**
     * Bottom edge of the viewport; advance stops laying out once a row's top exceeds it.
     */
    public int totalHeight;

    // Total line height (ascent + descent + leading)
    public int lineSpan;

    // ==== Current fragment output ====
    public final StyleSet fragmentInfo = new StyleSet();

    /**
     * x is viewport-relative (a row starts at -viewportX) and y is the row's top.
     */
    public final Rect fragmentBounds = new Rect(0, 0, 0, 0);
    /**
     * Strip to the right of the final fragment, set by the last advance.
     */
    public final Rect gapBounds = new Rect(0, 0, 0, 0);
    public final Rect trailingBounds = new Rect(0, 0, 0, 0);

    /**
     * Call before advance; a null start only clears current and leaves the other fields as they
     * were.
     */
    public final void begin(final LayoutNode start, final int lineY,
                            final int viewportX, final int viewportY, final int viewportW,
                            final int viewportH, final GlyphRow metrics) {
        if (start == null) {
            current = null;
            return;
        }

        bounds.x = viewportX;
        bounds.y = viewportY;
        bounds.width = viewportW;
        this.bounds.height = viewportH;
        this.totalHeight = viewportY + viewportH;

        // Cache metrics
        this.metrics = metrics;
        // Ascent, descent and leading are taken from maxAscent, maxDescent and spacing of the row
        // metrics.
        this.ascent = metrics.maxAscent;
        this.descent = metrics.maxDescent;
        this.leading = metrics.spacing;
        this.lineSpan = ascent + descent + leading;

        current = start.firstInLine();
        this.position = lineY;

        // Lay out the first fragment if the line meets the viewport
        if (bounds.y <= position + descent + leading && position - ascent <= bounds.y + bounds.height) {
            // Reached when the row overlaps the viewport. Example: viewportY 100, height 200,
            // ascent 12, descent 4, leading 2: lineY 99 spans 87..105 and is laid out; lineY 90
            // ends at 96 and is not.
            current.layoutInto(style, fragmentInfo, metrics, 0, bounds.x, bounds.width);
            fragmentBounds.x = -bounds.x;
            fragmentBounds.y = position - ascent;
            fragmentBounds.width = fragmentInfo.size;
            fragmentBounds.height = lineSpan;
        } else {
            current = null;
            fragmentBounds.width = 0;
            fragmentBounds.height = 0;
        }
    }

    public final void advance() {
        if (current == null) return;

        LayoutNode previous = this.current;
        current = current.nextVisible();

        boolean chunkBreak = false;
        // A ChainNode ends its row, so the next fragment restarts at the row's left edge one
        // lineSpan lower.
        if (previous instanceof ChainNode) {
            chunkBreak = true;
            fragmentBounds.x = -bounds.x;
            position += lineSpan;
            fragmentBounds.y += lineSpan;
        } else {
            fragmentBounds.x += fragmentBounds.width;
        }

        if (current != null && fragmentBounds.y <= totalHeight) {

            // Adding the viewport x turns the viewport-relative x back into an x measured from the
            // row start.
            current.layoutInto(style, fragmentInfo, metrics,
                fragmentBounds.x + bounds.x,
                bounds.x,
                bounds.width
            );

            fragmentBounds.width = fragmentInfo.size;
        } else if (current != null) {
            current = null;
            fragmentBounds.width = 0;
            fragmentBounds.height = 0;
            gapBounds.setBounds(0, 0, 0, 0);
            trailingBounds.setBounds(0, 0, 0, 0);
        } else {
            final int viewW = bounds.width;
            if (fragmentBounds.x < viewW) {
                gapBounds.moveTo(fragmentBounds.x, fragmentBounds.y);
                gapBounds.resize(viewW - fragmentBounds.x, lineSpan);
            } else {
                gapBounds.setRect(0, 0, 0, 0);
            }

            // After a ChainNode, y already marks the new empty row. Example: totalHeight 300, y
            // 250, lineSpan 18, no break: the trailing area starts at 268 with height 32.
            final int gap = chunkBreak ? fragmentBounds.y : fragmentBounds.y + lineSpan;
            final int tailGap = totalHeight - gap;
            if (tailGap > 0) {
                trailingBounds.moveTo(0, gap);
                trailingBounds.resize(viewW, tailGap);
            } else {
                trailingBounds.resize(0, 0);
            }
        }
    }


    /**
     * Measures the widest line of the block's node range.
     *
     * @param block The block to measure
     * @param style The view supplying the metrics
     * @return The width of the widest line in pixels
     */
    public static int measureBlock(final Branch block, final BaseTimelineView style) {
        return measureBlockWith(block, style, null);
    }

    /**
     * accepts picks the nodes whose width visitNode supplies; visitRange receives each line's
     * first node, last node and width.
     */
    public static abstract class FlowVisitor {
        public abstract boolean accepts(final LayoutNode item);
        public abstract int visitNode(final LayoutNode item, final BaseTimelineView style, final GlyphRow metrics, final int cumulativeWidth, final int rangeAccum);
        public abstract void visitRange(final LayoutNode current, final LayoutNode before, final int result);
    }

    /**
     * Measures from the node given by block.resetRow() through the node given by block.isLast().
     */
    public static int measureBlockWith(final Branch block, final BaseTimelineView style, final FlowVisitor visitor) {
        return measureRangeWith(block.resetRow(), block.isLast(), style, visitor);
    }

    public static int measureRange(final LayoutNode alt, final LayoutNode sel, final BaseTimelineView style) {
        return measureRangeWith(alt, sel, style, null);
    }

    /**
     * A line ends at a ChainNode, at initialTail, or where nextVisible returns null; within a line
     * each node gets the width so far as its start x. Example: nodes 40, 25, ChainNode, 70 give
     * lines of 65 and 70, so the result is 70. A null initialTail runs to the end of the chain.
     */
    public static int measureRangeWith(
            final LayoutNode start, final LayoutNode initialTail,
            final BaseTimelineView style, final FlowVisitor visitor
    ) {
        final GlyphRow metrics = style.getMetricsCopy();
        int baseOffset = 0;
        int result = 0;

        LayoutNode current = start;
        LayoutNode sentinel = initialTail;
        LayoutNode next = null;
        final int overflowLimit = style.getScrollX();

        do {
            final LayoutNode line = current;
            int cumulative = 0;
            while (true) {
                // Sentinel nodes are not measured
                if (!current.isSentinel()) {
                    if (visitor != null && visitor.accepts(current)) {
                        cumulative += visitor.visitNode(current, style, metrics, cumulative, baseOffset);
                    } else {
                        cumulative += current.measure(style, metrics, cumulative, overflowLimit, baseOffset);
                    }
                }
                // Checked after measuring, so initialTail itself is counted.
                if (current == sentinel) {
                    break;
                }
                next = current.nextVisible();
                // A chain node ends the current line
                if (current instanceof ChainNode || next == null) {
                    break;
                }
                current = next;
            }

            if (result < cumulative) {
                result = cumulative;
            }
            if (visitor != null) {
                visitor.visitRange(line, current, cumulative);
            }
        } while ((current != sentinel) && (current = next) != null);

        return result;
    }

    /**
     * Creates a new state for the given view.
     *
     * @param style The view whose nodes are laid out.
     */
    FlowState(final BaseTimelineView style) {
        this.style = style;
    }
}
