/*
 * Paints the browser window's page trail as selectable CacheNode cells. Pressing a selected cell
 * sends the root JovView's delegate to that cell's page. The constructor builds the branch from
 * BrowserWindow.getTrail(), and attachTo rebuilds it for another window. Selection styling writes
 * the normal or selected state into slot A of a node and sets its eighth flag, while
 * ItemStyles.applyStyles sets slot B whenever the bounds change. Only CacheNode cells can be
 * selected, and no selection or hover handles are created here.
 */
package app.view2;

import app.view.BrowserWindow;
import app.view.JovView;
import app.view.PageNode;

import app.layout.flags.BasePainter;
import app.layout.flags.LayoutBits;
import app.ui.style.FontSet;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.board.input.Bounds;
import app.board.input.Widget;
import app.drag.Handle;
import app.list.ListOps;

import naja.awt.ColorSpec;
import naja.awt.Toolkit2;

public class CachePanel extends BasePainter {
    private static ItemStyles style;
    private final String label;
    /**
     * Copied from ItemStyles when the class is initialized: 0 for normal and 1 for selected.
     */
    protected static int normalState = ItemStyles.firstState;
    protected static int selectedState = ItemStyles.secondState;

    public final String getName() {
        return label;
    }

    /**
     * One node per page of the window's back history, oldest first; empty without a window.
     */
    static DecoratedBranch createBranch(BrowserWindow window) {
        DecoratedBranch branch = new DecoratedBranch(null);
        PageNode[] pages = window == null ? null : window.getTrail();
        for (int i = 0; pages != null && i < pages.length; i++) {
            // Each label is the page's resetRow() result with one space on each side.
            ListOps.insertBefore(branch.isLast(), new CacheNode(pages[i], " " + pages[i].resetRow() + " "));
        }
        return branch;
    }

    public void measure(Bounds bounds) {
        int w = getContentBreadth();
        int h = getContentLength();

        // When getBranch().clearLast() returns true, the panel reports zero height.
        if (getBranch().clearLast()) {
            h = 0;
        }

        bounds.setAll(0, h, w, h, Integer.MAX_VALUE, h < h ? h : h);
    }

    protected void onLayout() {
    }

    public void onSizeChanged(int x, int y) {
    }

    public void onBoundsChanged(int x, int y, int width, int height) {
        ItemStyles.applyStyles(getBranch());
    }

    /**
     * Gets the model associated with this view.
     */
    public final Widget getModel() {
        // Returns the selected handle only while it has a skin, and null otherwise.
        return ((selectedHandle != null) && (selectedHandle.getSkin() != null)) ?
                selectedHandle :
                null;
    }

    protected boolean isSelectableCell(LayoutNode d) {
        return (d instanceof CacheNode);
    }

    protected final LayoutNode asCacheNode(LayoutNode d) {
        return isSelectableCell(d) ? d : null;
    }


    protected boolean isSingleCellSelection() {
        return false;
    }


    protected Handle createSelectionHandle(LayoutNode d, int buttonId) {
        return null;
    }


    protected Handle createHoverHandle(LayoutNode d, int buttonId) {
        return null;
    }

    protected boolean canDragHoverHandle() {
        return false;
    }


    protected void onHoverHandleDragged(int dx, int dy) {
    }

    protected boolean canPressSelectedHandle() {
        return (selectedCell instanceof CacheNode);
    }

    /**
     * Clears the selection and resets the cursor before navigating. findRootGroup() must return a
     * JovView or the cast fails.
     */
    protected void onSelectedHandlePressed(int modifiers, int clickCount) {
        if (!(selectedCell instanceof CacheNode)) {
            return;
        }

        CacheNode cacheNode = (CacheNode) selectedCell;

        clearSelection();
        onItemDetached(cacheNode);
        ((JovView) findRootGroup()).delegate.goTo(cacheNode.item);
    }


    protected final boolean canDragSelectedHandle() {
        return true;
    }

    /**
     * A null node is ignored, so marking with no selected cell does nothing.
     */
    protected void styleHandle(LayoutNode d, int state) {
        if (d == null) {
            return;
        }
        LayoutBits.setSlotA(d, state);
        d.setFlagEight(true);
    }

    protected void markCellsSelected() {
        styleHandle(selectedCell, selectedState);
    }

    protected void markCellsUnselected(LayoutNode changed) {
        styleHandle(changed, normalState);
    }


    public void setCenter(LayoutNode affected) {
        final Toolkit2 toolkit = Toolkit2.getInstance();
        // Uses cursor id 5 over a CacheNode and 0 elsewhere.
        if (affected instanceof CacheNode) {
            toolkit.setCursor(getSkin(), 5);
        }
        else {
            toolkit.setCursor(getSkin(), 0);
        }
    }

    public void onItemDetached(LayoutNode affected) {
        Toolkit2.getInstance().setCursor(getSkin(), 0);
    }

    /**
     * Replaces the content with a branch built from frame's trail; a null frame gives an empty
     * branch.
     */
    public final void attachTo(BrowserWindow frame) {
        setContent(false, createBranch(frame));
    }


    public CachePanel(
            String label, ColorSpec c1, ColorSpec c2, ColorSpec c3, BrowserWindow window, FontSet fx) {
        // createStyles supplies two color sets, the second blended toward the highlight color.
        super(ItemStyles.createStyles(c1, c2, c3), createBranch(window), c1, fx);
        this.label = label;
    }
}
