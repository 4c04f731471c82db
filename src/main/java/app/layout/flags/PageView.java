/*
 * Paged view over a branch of paragraph nodes. disposeHandle swaps the content between the
 * branch's head and tail. Each layout or refresh reflows every paragraph to the view width,
 * restores the scroll position and reapplies the background. Cells are selectable when ScopeMarker
 * finds a match for them with the arguments 6 and 7, and pressing the selected handle dispatches
 * that marker's text.
 */
package app.layout.flags;

import app.board.input.Bounds;
import app.drag.Handle;
import app.javadoc.ParagraphLayout;
import app.javadoc.PayloadNode;
import app.javadoc.ScopeMarker;
import app.list.ListOps;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;

import naja.awt.ColorSpec;

public class PageView extends PagedRenderer {

    /**
     * When set, measure reports zero height.
     */
    public boolean fitToWidth = false;

    public final PayloadNode getDocument() {
        return (PayloadNode) getBranch();
    }

    /**
      * Replaces the nodes between the head and the tail of the branch
      * with the given paragraph, if any.
      */
    public final void disposeHandle(ParagraphLayout doc) {
        // Nodes strictly between resetRow and isLast are removed; an empty range is skipped, since
        // the two ends are then adjacent.
        DecoratedBranch lamina = getBranch();
        LayoutNode launchPad = lamina.resetRow();
        LayoutNode laterPad = lamina.isLast();
        if (launchPad.nextNode() != laterPad) {
            ListOps.removeRange(launchPad.nextNode(), laterPad.prevNode());
        }
        if (doc != null) {
            ListOps.insertAfter(launchPad, doc);
        }
        // Scrolls back to the start once the content has changed.
        moveTo(false, 0);
    }

    protected final void onClearPage() {
        updatePage(getWidth());
    }

    public final void refreshPages() {
        updatePage(getWidth());
    }

    protected void layoutChildren(int width, int viewportStartY) {
        updatePage(width);
    }

    /**
     * Only ParagraphLayout nodes are reflowed; other nodes in the branch are skipped. Scrolling
     * and the background are updated after every paragraph has been laid out.
     */
    private void updatePage(int width) {
        for (
            LayoutNode scope = getBranch().resetRow();
            scope != null;
            scope = scope.nextNode()
        ) {

            if (!(scope instanceof ParagraphLayout)) continue;

            ParagraphLayout paragraph = (ParagraphLayout) scope;

            paragraph.layoutLine(this, width);

        }

        moveTo(false, getScrollX(), false);

        PageStyles.applyBackground(getBranch(), getBackground());
    }

    protected boolean isSelectableCell(LayoutNode scope) {
        ScopeMarker at = ScopeMarker.findMatch(scope, 6, 7);
        if (at == null) return false;
        return true;
    }

    protected final LayoutNode findSelectableCell(LayoutNode scope) {
        if (isSelectableCell(scope)) return scope;
        return null;
    }

    protected final void markCellsSelected() {
        ScopeMarker at = null;
        if ((at = ScopeMarker.findMatch(selectedCell, 6, 7)) != null) {
            PageStyles.select(at);
        }
    }

    protected final void markCellsUnselected(LayoutNode node) {
        ScopeMarker at = null;
        if ((at = ScopeMarker.findMatch(node, 6, 7)) != null) {
            PageStyles.deselect(at);
        }
    }

    protected Handle createSelectionHandle(
        LayoutNode target,
        int rx
    ) {
        return null;
    }

    protected Handle createHoverHandle(
        LayoutNode target,
        int rx
    ) {
        return null;
    }

    /**
     * Returns true whenever a cell is selected, whether or not a marker matches it.
     */
    protected boolean canPressSelectedHandle() {
        if (selectedCell == null) return false;
        return true;
    }

    protected void onSelectedHandlePressed(int x, int y) {
        ScopeMarker box = null;
        if ((box = ScopeMarker.findMatch(selectedCell, 6, 7)) != null) {
            dispatchEvent(box.text);
        }
    }

    public void measure(Bounds out) {
        super.measure(out);
        if (!fitToWidth) return;
        // Collapses the height to zero so only the width is used.
        out.maxY = out.minY;
    }

    public PageView(ColorSpec color, ParagraphLayout sample, FontSet fset) {
        super(PageStyles.layersFor(color), new DecoratedBranch(sample), color, fset);
    }

    public PageView(ColorSpec color, ParagraphLayout sample, FontSet fset, boolean fitToWidth) {
        super(PageStyles.layersFor(color), new DecoratedBranch(sample), color, fset);
        this.fitToWidth = fitToWidth;
    }

}
