/*
 * Base for the head and tail markers that bracket a branch's children: it keeps two neighbour
 * slots for the DualLinked list protocol and the Branch that owns it, which is fixed once
 * constructed.
 */
package app.text.core;

import app.list.Anchor;
import app.list.DualLinked;
import app.list.Labeled;

public abstract class AbstractLink extends LayoutNode
    implements Labeled, Marker, DualLinked {

    @Override
    public final DualLinked getLinkA() {
        return (DualLinked) head;
    }

    @Override
    public final void setLinkA(DualLinked link) {
        // A link stored here must be a LayoutNode, or the cast throws ClassCastException.
        this.head = (LayoutNode) link;
    }

    @Override
    public final DualLinked getLinkB() {
        return (DualLinked) tail;
    }

    @Override
    public final void setLinkB(DualLinked link) {
        this.tail = (LayoutNode) link;
    }

    protected final Anchor getChunk() {
        return owner;
    }

    public final Branch getPage() {
        return owner;
    }

    protected AbstractLink(Branch page) {
        this.owner = page;
    }

    private LayoutNode tail;
    private LayoutNode head;
    private final Branch owner;
}
