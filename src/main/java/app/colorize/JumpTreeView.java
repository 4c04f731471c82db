/*
 * Paints a MarkedTree's path nodes as a row of ContentNode cells separated by ChainNodes, using
 * colours, styles and inset values taken from SymbolStyles. Only ContentNode cells count as
 * selectable. Marking a cell selected or unselected restyles it through styleChain with
 * bottomInset or topInset. createSelectionHandle lays a bordered ModelHandle over a cell, showing
 * a copy of its text. No hover handle is ever made, and setCenter switches the cursor depending on
 * whether the node is a ContentNode.
 */
package app.colorize;

import app.board.input.Bounds;
import app.board.input.Widget;
import app.board.input.Widget2;
import app.drag.Handle;
import app.drag.ModelHandle;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.ComponentBundle;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.list.ListOps;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.tree.MarkedTree;
import app.tree.PathNode;
import app.ui.style.FontSet;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.table.CharString;

public class JumpTreeView extends BasePainter {

    private static final int gap = 1;
    private static final ColorSpec backColor = SymbolStyles.baseSize;
    private static ColorSet[] cells = SymbolStyles.createStyles(backColor);
    private static SymbolStyles styles;

    /**
     * These mode values are also used as the colour slot passed to styleChain.
     */
    protected static int topInset = SymbolStyles.MODE_ZERO;
    protected static int leftInset = SymbolStyles.MODE_TWO;
    protected static int rightInset = SymbolStyles.MODE_THREE;
    protected static int bottomInset = SymbolStyles.MODE_ONE;

    // builds a list with one cell per path node, separated by chain nodes
    public static DecoratedBranch buildTree(MarkedTree list) {
        // Follows parent links from firstNode, inserting each cell and then a chain node before
        // the tail. For example, nodes A then B give A, chain, B, chain. A null tree gives an
        // empty branch.
        DecoratedBranch b = new DecoratedBranch(null);
makeRange: {
            TailLink head = b.isLast();
            if (list == null) {
                break makeRange;
            }
            for (PathNode p = list.firstNode; p != null; p = p.parent) {
                ListOps.insertBefore(head,
                        new ContentNode(p));
                ListOps.insertBefore(head,
                        new ChainNode(false));
            }
        }
        return b;
    }

    public void measure(Bounds size) {
        int width = getWidth();
        int height = getHeight();
        // Reports the current width and height, with five font spacings as the other given size
        // and Integer.MAX_VALUE for the last two.
        size.setAll(0, 5 * this.getMetrics().spacing, width, height, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    protected void onReset() {
    }

    public void layoutChildren(int outheight, int outwidth) {
    }

    public void onBoundsChanged(int x, int y, int outwidth, int outheight) {

    }

    public final Widget getRootWidget() {
        return null;
    }

    protected boolean isSelectableCell(LayoutNode n) {
        return n instanceof ContentNode;
    }

    protected boolean isSelectionAllowed() {
        return false;
    }

    protected Handle createSelectionHandle(LayoutNode n, int index) {
        if (!(n instanceof ContentNode)) {
            return null;
        }

        ContentNode s11 = (ContentNode) n;
        // The handle shows a ConstantNode copy of the cell's text and layout state inside its own
        // branch, coloured with the cell's left colour.
        CharString text = s11.hasFlagTwo();
        ConstantNode file = new ConstantNode(text);
        LayoutBits.copyState(s11, file);
        FontSet config = ((FontSet) getMetrics());
        DecoratedBranch replacement = new DecoratedBranch(file);
        ColorSpec fg2 = LayoutBits.getLeftColor(n, layers);
        ComponentBundle decoration = new ComponentBundle(layers, replacement, fg2, config);
        Handle borders = new ModelHandle(
                this,
                decoration,
                Theme.frameGc,
                1,
                config.spacing);
        borders.autoSizeDefault();

        // The cell is measured to its end and placed before the handle is positioned against it.
        int width = n.measureEnd(this, config, getWidth());

        int height = getScrollX();
        n.place(this, config, width + height, height);

        // place the handle over the cell, inset by border and spacing
        int startX = getX();
        getY();
        // The handle's x lies at the cell's end, less the spacing and one; its y is the view's y
        // plus index, less the spacing and one.
        borders.moveTo(startX + width - 1 - config.spacing, getY() + index - config.spacing - 1);
        borders.setTracking(true);
        return borders;
    }

    protected Handle createHoverHandle(LayoutNode hovered, int startY) {
        return null;
    }

    protected boolean canDragHoverHandle() {
        return false;
    }

    protected void onHandleDragged(int x, int y) {
    }

    /**
     * Selection is cleared before the root group is resized and reskinned, then restored
     * afterwards.
     */
    public void refreshLayout() {
        clearSelection();
        Widget2 container = findRootGroup();
        container.onSizeChanged(container.getWidth(), container.getHeight());
        container.refreshSkin();
        reselect();
    }

    protected boolean canPressSelectedHandle() {
        return selectedCell instanceof ContentNode;
    }

    protected void onSelectedHandlePressed(int x, int y) {
        if (!(selectedCell instanceof ContentNode)) {
            return;
        }
        ContentNode s11 = (ContentNode) selectedCell;
        if (s11.source == null) {
            return;
        }

    }

    protected final boolean canDragSelectedHandle() {
        return true;
    }

    protected void styleChain(LayoutNode o, int colors) {
        if (o == null) {
            return;
        }
        o.firstInLine();
        o.lastInLine();
        // end is o itself, so the loop sets the slot and flag on o alone and then returns.
        LayoutNode end = o;
        LayoutNode apt = o;
        while (true) {
            LayoutBits.setSlotA(apt, colors);
            apt.setFlagEight(true);
            if (apt == end) {
                return;
            }
            apt = apt.nextNode();
        }
    }

    protected void markCellsSelected() {
        styleChain(selectedCell, bottomInset);
        if (selectedCell != null) {
            onCellSelected(selectedCell);
        }
    }

    protected void markCellsUnselected(LayoutNode o) {
        styleChain(o, topInset);
        if (o != null) {
            onCellDeselected(o);
        }
    }

    protected void onCellSelected(LayoutNode n) {
        if (n == null) {
            return;
        }
    }

    protected void onCellDeselected(LayoutNode cell) {
    }

    /**
     * Cursor type 8 is set for a selectable ContentNode and 0 otherwise.
     */
    public void setCenter(LayoutNode n) {
        Toolkit2 toolkit = Toolkit2.getInstance();
        if (n == null || !this.isSelectableCell(n) || !(n instanceof ContentNode)) {
            toolkit.setCursor(getSkin(), 0);
            return;
        }
        ContentNode cell = (ContentNode) n;
        toolkit.setCursor(getSkin(), 8);
    }

    public void onItemDetached(LayoutNode n) {
        Toolkit2.getInstance().setCursor(getSkin(), 0);
    }

    /**
     * onLayoutStart runs once the superclass has the shared cell styles, tree and fonts.
     */
    public JumpTreeView(DecoratedBranch topmost, FontSet layers) {
        super(cells, topmost, backColor, layers);

        onLayoutStart();
    }
}
