/*
 * A toolbar-style composite view holding one editable text row for search input. reselectNodes
 * swaps the content between the branch's start and end markers for a given node, and both it and
 * the constructor strip chain and overflow rows. runSearch installs a "<search>" placeholder node,
 * hands it to the editor and selects it all. onItemShown and onRangeInserted pass presses on to
 * the editor.
 */
package app.match.search;

import app.board.input.Bounds;
import app.diagram.nodes.CompositeView;
import app.list.ListOps;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.ui.style.FontSet;
import app.view.JovView;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;

public class SearchView extends CompositeView {

    private final String searchName;

    public final String getName() {
        return searchName;
    }

    /**
     * The old range is removed only when something lies between the markers; the node then goes
     * right after the start, and moveTo(false, 0) returns the view to the top.
     */
    public final void reselectNodes(LayoutNode node) {
        Branch group = getBranch();
        LayoutNode start = group.resetRow(), end = group.isLast();
        if (start.nextNode() != end) {
            ListOps.removeRange(start.nextNode(), end.prevNode());
        }
        ListOps.insertAfter(start, node);
        // Chain and overflow rows in the rebuilt range are unlinked so that only the inserted
        // content stays.
        for (LayoutNode tokenRow = start; tokenRow != end; tokenRow = tokenRow.nextVisible()) {
            if (tokenRow instanceof ChainNode || tokenRow instanceof OverflowRule) {
                tokenRow.prevVisible();
                ListOps.unlink(tokenRow);
            }
        }
        moveTo(false, 0);

    }

    public void runSearch() {
        LayoutNode last = null;
        ConstantNode node = new ConstantNode("<search>");
        reselectNodes(node);

        // The node must already be in the list before the editor is applied to it, which is why
        // reselectNodes runs first.
        EditorFacade.applyToNode(node, this);
        EditorFacade.selectAll();
        ((JovView) findRootGroup()).delegate.refreshHelpLine();
    }

    public void onItemShown(LayoutNode node, int x, int y, int childX, int childY) {
        LayoutNode last = null;
        boolean isActive = EditorFacade.currentHandler() == this;
        // Chain and overflow rows get the absolute point, the press offset plus the child offset;
        // other nodes get the child-relative offsets.
        if (node instanceof ChainNode || node instanceof OverflowRule) {
            EditorFacade.applyMode(this, x + childX, y + childY);
        } else {
            EditorFacade.applyLayout(node, this, childX, childX, childY);
        }

        // Selects all and refreshes the help line when this was not the active handler, or when a
        // chain row was dropped.
        if (!isActive || node instanceof ChainNode) {
            EditorFacade.selectAll();
            ((JovView) findRootGroup()).delegate.refreshHelpLine();
        }
    }

    // a press beside the text (an empty line has no node there) puts the caret in the line
    protected void onRangeInserted(int x, int y) {
        EditorFacade.applyMode(this, x, y);
    }

    public void measure(Bounds bounds) {
        // height holds the current width, raised to at least 15 character widths: with charWidth 8
        // and a width of 90 it becomes 120. The line height fills three slots of the bounds, with
        // Integer.MAX_VALUE as the remaining limit.
        int height = getWidth();
        int x = getMetrics().lineHeight;
        int right = 15 * getMetrics().charWidth;
        if (height < right) {
            height = right;
        }
        bounds.setAll(15 * getMetrics().charWidth, getMetrics().lineHeight, height, x, Integer.MAX_VALUE, x);

    }

    public SearchView(String searchName, ColorSpec gradientBg, CompositeView.ViewContainer group, FontSet fonts) {

        // Toolbar rows are built from the background colour, and the view gets its own new
        // SearchTool.
        super(ToolbarTheme.buildToolbarRows(gradientBg), gradientBg, group, fonts, new SearchTool());
        LayoutNode token = group.resetRow();
        TailLink last = group.isLast();
        // Same stripping of chain and overflow rows as in reselectNodes, run once on the group's
        // initial rows.
        while (token != last) {
            if (token instanceof ChainNode || token instanceof OverflowRule) {
                token.prevVisible();
                ListOps.unlink(token);
            }
            token = token.nextVisible();
        }
        this.searchName = searchName;

    }


}
