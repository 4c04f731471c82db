package app.diagram.nodes;

import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.table.CharString;

/**
 * Stands in the node list for one node it wraps and hides that node: it is empty, so views skip
 * it. hasFlagTwo puts it in the wrapped node's place; hasFlagFour puts the wrapped node back and
 * returns it.
 */
public class SplitNode extends LayoutNode {

    private final LayoutNode inner;

    /**
     * Empty even though getText, paint and measure all forward to the wrapped node.
     */
    public boolean isEmpty() {
        return true;
    }

    public final CharString getText() {
        return inner.getText();
    }

    public final void paint(Painter g, int x, int y, int width, ColorSpec bg, GlyphRow arow, MeasuredFont font, int orientation) {
        inner.paint(g, x, y, width, bg, arow, font, orientation);
    }

    public final int measure(BaseTimelineView row, GlyphRow arow, MeasuredFont font, int tabSize, int charSize, int lastWidth) {
        return inner.measure(row, arow, font, tabSize, charSize, lastWidth);
    }

    public final void hasFlagTwo() {
        // This node goes in before inner is unlinked, so inner must still be in a list here.
        ListOps.insertBefore(inner, this);
        ListOps.unlink(inner);
    }

    public final LayoutNode hasFlagFour() {
        // The reverse order: inner returns before this node leaves. Call only after hasFlagTwo.
        ListOps.insertBefore(this, inner);
        ListOps.unlink(this);
        return inner;
    }

    public SplitNode(LayoutNode inner) {
        // Must not be null; every forwarded method uses it.
        this.inner = inner;
    }
}
