/*
 * Shows text for a SchematicTool under a title. Every ChainNode break in its content is replaced
 * by an OverflowRule, both at construction and after replaceLines. Shown items are forwarded to
 * EditorFacade, breaks as a mode point and other items as layout, and the enclosing JovView's help
 * line is refreshed when the condition in onItemShown holds.
 */
package app.colorize;

import app.diagram.nodes.CompositeView;
import app.text.core.LayoutNode;
import app.text.core.Branch;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.list.ListOps;
import app.board.input.Bounds;
import editor.control.EditorFacade;
import app.view.JovView;
import app.ui.style.FontSet;
import naja.awt.ColorSpec;

public class ReferenceView extends CompositeView
{
    public final SchematicTool content;
    private final String title;

    public final String getTitle() { return title; }

    // Replaces each line break with an overflow rule
    private void wrapLines(LayoutNode node)
    {
        for (LayoutNode line = node; line != null; line = line.nextNode())
            if (line instanceof ChainNode) {
                // prev is taken before unlinking, and the loop continues from the new rule, so the
                // nodes after the replaced break are still visited. Each break must have a node
                // before it.
                LayoutNode prev = line.prevNode();
                ListOps.unlink(line);
                line = new OverflowRule();
                ListOps.insertAfter(prev, line);
            }
    }

    /// Replace current contents with new data

    public final void replaceLines(LayoutNode node)
    {
        Branch text = getBranch();
        LayoutNode start = text.resetRow();
        LayoutNode end = text.isLast();
        // Only a non-empty branch is cleared; the removed range runs from the node after the head
        // to the node before the tail.
        if (start.nextNode() != end)
            ListOps.removeRange(start.nextNode(), end.prevNode());
        ListOps.insertAfter(start, node);
        // Starting at the head makes wrapLines cover the newly inserted nodes; the view then
        // scrolls back to 0.
        wrapLines(start);
        moveTo(false, 0);
    }

    public void onItemShown(LayoutNode item, int row, int m_height, int offset_x, int offset_y)
    {
        // Captured before the item is applied to EditorFacade.
        boolean isCurrentHandler = (EditorFacade.currentHandler() == this);
        if (item instanceof ChainNode ||
            item instanceof OverflowRule) {
            EditorFacade.applyMode(this, row+offset_x, m_height+offset_y);
        } else {
            EditorFacade.applyLayout(item, this, offset_x, offset_x, offset_y);
        }

        // The condition reduces to: this view is not the current handler, or the item is a break.
        // The enclosing root group must be a JovView for the cast to hold.
        if (isCurrentHandler == false ||
            (isCurrentHandler == true &&
             ((item instanceof ChainNode) || (item instanceof OverflowRule)))) {
            EditorFacade.selectAll();
            JovView m_toolview = (JovView)findRootGroup();
            m_toolview.delegate.refreshHelpLine();
        }
    }

    // a press beside the text (an empty line has no node there) puts the caret in the line
    protected void onRangeInserted(int x, int y)
    {
        EditorFacade.applyMode(this, x, y);
    }

    public void measure(Bounds outBounds)
    {
        int width = getWidth();
        int min_height = getMetrics().lineHeight;
        int min_width = 15*getMetrics().charWidth;
        if (width < min_width) {
            width = min_width;
        }
        // Reports 15 character widths and one line height, then min_width and min_height twice.
        // Example: with a char width of 8, min_width is 120.
        outBounds.setAll(15*getMetrics().charWidth, getMetrics().lineHeight,
                         min_width, min_height, min_width, min_height);
    }

    public ReferenceView(SchematicTool content, String title,
                         ColorSpec backColor, ViewContainer listener,
                         FontSet fonts)
    {
        super(SymbolStyles.createStyles(backColor), backColor,
              listener, fonts, new SelectionTracker());
        this.title = title;
        this.content = content;
        // Breaks already present in the listener's content are converted once, after the
        // superclass is set up.
        wrapLines(listener.resetRow());
    }
}
