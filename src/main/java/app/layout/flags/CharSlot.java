/*
 * A layout node with two separate links. Constructors chain slots through parent and child, and
 * the new slot becomes the given slot's child. link builds a circular ring through ringNext and
 * stores an index with it. The ring is what the renderer walks for markers, and the child chain is
 * what it walks for rows.
 */
package app.layout.flags;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

public class CharSlot extends LayoutNode {

    /**
     * Symbol stored for slots built without a character.
     */
    private static final char EMPTY_CHAR = '\uffff';

    private boolean visible = true;
    private CharSlot ringNext = null;
    private int index = -1;
    private CharSlot parent = null;
    private CharSlot child = null;
    char symbol = EMPTY_CHAR;
    private ColorSpec brush = null;

    public final boolean hasFlagTwo() {
        return ringNext != null;
    }

    public final CharSlot hasFlagFour() {
        return ringNext;
    }

    public final int detach() {
        return index;
    }

    /**
     * Splices this slot into the ring right after oldTail. A null oldTail starts a one-slot ring
     * that points to itself, so a walk over ringNext always returns to its start.
     */
    public final void link(CharSlot oldTail, int key) {
        index = key;
        if (oldTail != null) {
            ringNext = oldTail.ringNext;
            oldTail.ringNext = this;
        } else {
            ringNext = this;
        }
    }

    /* unlinks this slot from its ring */
    public final void clearActive() {
        // Only this slot's pointer is dropped; its predecessor in the ring still points here.
        ringNext = null;
    }

    public final CharSlot isActive() {
        return child;
    }

    public final CharSlot isVisible() {
        return parent;
    }

    public final void setSymbol(char symbol1) {
        symbol = symbol1;
    }

    public final boolean matchesEither(char a, char b) {
        return symbol == a || symbol == b;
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

    /**
     * Every slot reports the same width, taken from the metrics of doc regardless of its symbol.
     */
    public final int measure(
        BaseTimelineView container,
        GlyphRow doc,
        MeasuredFont metrics,
        int cellOffset,
        int leftDefault,
        int cellX
    ) {
        return ScrollbarStyle.getSquareWidth(doc);
    }

    public CharSlot(CharSlot tree, char symbol) {
        // Slots built this way are hidden.
        this(tree, symbol, false);
    }

    /**
     * A non-null tree gets this slot as its child, replacing any child it had before.
     */
    public CharSlot(CharSlot tree, char symbol, boolean visible) {
        this.symbol = symbol;
        this.visible = visible;

        if (tree != null) {
            tree.child = this;
            parent = tree;
        }
    }

    public CharSlot(CharSlot tree) {
        symbol = EMPTY_CHAR;
        visible = false;

        if (tree != null) {
            tree.child = this;
            parent = tree;
        }
    }

}
