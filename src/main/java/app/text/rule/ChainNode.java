/*
 * Layout node that ends a line: FlowState starts a new row after it and, because isSentinel is
 * always true, never measures it in measureRangeWith.
 */
package app.text.rule;

import app.list.Anchor;
import app.list.Attachable;
import app.list.DualLinked;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.core.Marker;
import app.text.core.Spacer;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public class ChainNode extends Spacer implements Attachable,Marker,DualLinked {
    private LayoutNode head;
    private LayoutNode tail;
    private Branch block = null;
    private boolean compact;

    /**
     * Link A is the tail and link B the head; stored values must be both DualLinked and
     * LayoutNode, or the casts fail.
     */
    public final DualLinked getLinkA() { return (DualLinked) tail; }
    public final void setLinkA(DualLinked h1) { tail = (LayoutNode) h1; }
    public final DualLinked getLinkB() { return (DualLinked) head; }
    public final void setLinkB(DualLinked h1) { head = (LayoutNode) h1; }

    protected final Anchor getChunk() { return block; }
    protected final void setChunk(Anchor chunk) { block = (Branch)chunk; }
    protected final Branch getPage() { return block; }

    public final boolean isSentinel() { return true; }
    public final int measure(
            BaseTimelineView style, GlyphRow metrics, MeasuredFont fm,
            int startX, int visStart, int visEnd
    ) {
        // Width left to visEnd after shifting startX by visStart, never negative. Example: startX
        // 30, visStart 10, visEnd 50 give 30.
        if (visEnd > startX - visStart) {
            return visEnd - startX + visStart;
        }
        return 0;
    }

    public ChainNode(boolean compact) {
        this.compact = compact;
    }
}
