/*
 * Builds and shows a summary of how often something is used, as a list of layout nodes holding
 * counts and labels, and handles selecting those rows. showUsages turns the counts of a CuiWalk
 * into a fresh DecoratedBranch. Rows that can be selected are IndentBox cells, and each one
 * carries a usage-kind index in depth3. Selection handling moves that index toward the owning
 * UsesPanel. The nested UsageRowFilter reads selectedId on every call, so the tree's nodes are
 * filtered and weighted by whichever kind is selected at that moment.
 */
package app.query.tree;

import app.board.input.Bounds;
import app.board.input.Widget2;
import app.drag.Handle;
import app.drag.ModelHandle;
import app.diagram.nodes.GroupedIntNode;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.ComponentBundle;
import app.layout.flags.Indenter;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.list.ListOps;
import app.query.ClassTreeBuilder;
import app.query.CuiWalk;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.text.rule.ScaledWidthRule;
import app.tree.ClassInfo;
import app.tree.TreeNode;
import app.tree.draw.Pin;
import app.ui.style.FontSet;
import app.ui.style.layout.ChainedElement;
import app.view.BrowserWindow;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.table.CharString;

public class UsageTreeView extends BasePainter
{
    public static final int noSelectionId = -2;

    private static final int defaultDepth = 1;
    private static final int baseIndent = 1;

    /**
     * White blended toward the accent colour by 6. This one value is the base style for the column
     * layouts below and is also passed to the superclass constructor.
     */
    static final ColorSpec rowStyle = ColorSpec.WHITE.blend(ColorSpec.ACCENT, 6);
    /**
     * Built once when the class loads from rowStyle, then handed to every instance's superclass
     * constructor.
     */
    static ColorSet[] columns = SceneBuilder.buildLayouts(rowStyle);

    private static final int typeColumnIndex = 14;
    private static final int countColumnIndex = 15;
    private static final int nameColumnIndex = 16;

    static final int catchClauseKind = 10;
    static final int throwsKind = 5;

    private static SceneBuilder styles;
    /**
     * Style roles used when painting rows. defaultRole is for plain rows, countStyle and linkStyle
     * colour rows that follow a Pin, and fallbackRole is used when the selected cell is not an
     * IndentBox.
     */
    protected static int defaultRole = SceneBuilder.STATE_NONE;
    protected static int countStyle = SceneBuilder.STATE_THIRD;
    protected static int linkStyle = SceneBuilder.STATE_FOURTH;
    protected static int fallbackRole = SceneBuilder.STATE_FIRST;

    private final UsesPanel treePane;
    /**
     * Holds this view and asks getSelectedId on every accept and weight call, so a change to
     * selectedId takes effect at the next filtering pass without building a new filter.
     */
    public final UsageRowFilter filter = new UsageRowFilter(this);

    /**
     * A value of -1 makes the filter show every item without flag 21. Any other value is treated
     * as a usage-kind index. markCellsUnselected also reads it to keep the active row marked.
     */
    int selectedId = -1;

    private BrowserWindow pendingResult = null;

    private void repaintRow(int which)
    {
        // Restyles the nodes of the current branch through SceneBuilder, measured against
        // selectedId.
        SceneBuilder.styleNodes(getBranch(), selectedId);
    }

    public final int getSelectedId()
    {
        return selectedId;
    }

    public final void selectRow(int which)
    {
        // Selection goes through the owning panel, which receives the row's kind index.
        treePane.refreshSelection(true, which);
    }

    final void showUsages(CuiWalk walk, boolean sort)
    {
        // Replaces the shown content with a newly built summary, so nodes from an earlier walk are
        // never reused.
        UsageTreeView.this.setContent(false, buildUsageTree(walk, sort));
    }

    /**
     * Returns an empty root when the walk or its progress is null. Otherwise it writes a header
     * line, an optional line about files still to scan and, only when sort is false, one row per
     * nonzero kind, a qualified-name row and a Type Hierarchy row.
     */
    private DecoratedBranch buildUsageTree(CuiWalk walk, boolean sort)
    {
        DecoratedBranch newRoot = new DecoratedBranch(null);
        // p is the tail of the line list, and each insertBefore(p, ...) appends in front of it, so
        // nodes come out in the order they are inserted.
        LayoutNode p = newRoot.isLast();
        LayoutNode t = null;
        if (walk == null) {
            return newRoot;
        }
        // The cast throws ClassCastException if the walk's progress is of any other type.
        RenderContext.Progress scannedProgress =
            (RenderContext.Progress)walk.progress;
        if (scannedProgress == null)
            return newRoot;
        CuiWalk.UsageCounts counts =
            walk.counts;
        int total = 0;

        // Sums every qualified-name use, so qualifiedUses {2, 3} gives total 5.
        for (int i = 0; i < counts.qualifiedUses.length; i++ ) {
            total += counts.qualifiedUses[ i ];
        }
        int localTotal = 0;
        // kind 21 counts subtypes, not direct uses
        for (int i = 0; i < counts.kindUses.length; i++ ) {
            if (i == 21) {
                continue;
            }
            localTotal += counts.kindUses[ i ];
        }
        // With baseIndent 1 this is 2, the width of the indent rule at the start of each row.
        int indentStep = baseIndent * 2;
        // Adds qualified and direct uses, so a total of 5 and a localTotal of 3 reads "Directly
        // used 8 times in".
        GroupedIntNode tempTotal = new GroupedIntNode(total + localTotal);
        GroupedIntNode fileCount =
            new GroupedIntNode(walk.counts.fileCount(21));
        LayoutBits.setModeTwo(fileCount);

        // The header is a selectable row only when not sorting. Its depth3 of -1 is what
        // isRootUsage looks for.
        if (!sort) {
            ListOps.insertBefore(p, new IndentBox(-1));
            ListOps.insertBefore(p, new ScaledWidthRule(indentStep));
        }
        ListOps.insertBefore(p, new ConstantNode("Directly used "));
        // A count of exactly 1 prints "once in " and leaves out the number itself.
        if (tempTotal.getValue() == 1) {
            ListOps.insertBefore(p, new ConstantNode("once in "));
        }
        else {
            ListOps.insertBefore(p, tempTotal);
            ListOps.insertBefore(p, new ConstantNode(" times in "));
        }
        ListOps.insertBefore(p, fileCount);
        if (fileCount.getValue() == 1) {
            ListOps.insertBefore(p, new ConstantNode(" src file:  "));
        }
        else {
            ListOps.insertBefore(p, new ConstantNode(" src files:  "));
        }
        // A ChainNode(false) closes each line. The step after the rows replaces the last one.
        ListOps.insertBefore(p, new ChainNode(false));
        // Shown only while the scan is incomplete. For example, total 10 and done 7 adds "(but
        // must scan 3 more files)".
        if (scannedProgress.getDone() < scannedProgress.getTotal()) {
            GroupedIntNode numStale =
                new GroupedIntNode(scannedProgress.getTotal() - scannedProgress.getDone());
            ListOps.insertBefore(p, new ConstantNode("    "));
            ListOps.insertBefore(p, new ConstantNode("("));
            ListOps.insertBefore(p, new ConstantNode("but must scan "));
            ListOps.insertBefore(p, numStale);
            ListOps.insertBefore(p, new ConstantNode(" more files)"));
            ListOps.insertBefore(p, new ChainNode(false));
        }
        // Each row's ChainedElement links to the one before it, so all the bars are chained. The
        // same bar rule is held by the ChainedElement and also placed after the count.
        ChainedElement umbrella = null;
        if (!sort) {
            // Kind 21 is skipped here and shown as the hierarchy row, and kinds with a count of
            // zero get no row. IndentBox(i) stores the kind index that later becomes selectedId.
            for (int i = 0; i < counts.kindUses.length; i++ ) {
                if (i == 21) {
                    continue;
                }
                if (counts.kindUses[ i ] > 0) {
                    ListOps.insertBefore(p, new IndentBox(i));
                    ListOps.insertBefore(p, new ScaledWidthRule(indentStep));
                    ScaledWidthRule bar = new ScaledWidthRule(3);
                    ListOps.insertBefore(p, umbrella = new ChainedElement(umbrella, bar));
                    ListOps.insertBefore(p, new GroupedIntNode(counts.kindUses[ i ]));
                    ListOps.insertBefore(p, bar);
                    ListOps.insertBefore(p, new ConstantNode(describeUsageKind(i)));
                    ListOps.insertBefore(p, new ChainNode(false));
                }
            }
            if (total > 0) {
                // 1000 marks the qualified-name row with a depth3 that differs from every kind
                // index and from -1.
                ListOps.insertBefore(p, new IndentBox(1000));
                ListOps.insertBefore(p, new ScaledWidthRule(indentStep));
                ScaledWidthRule bar = new ScaledWidthRule(3);
                ListOps.insertBefore(p, umbrella = new ChainedElement(umbrella, bar));
                ListOps.insertBefore(p, new GroupedIntNode(total));
                ListOps.insertBefore(p, bar);
                ListOps.insertBefore(p, new ConstantNode("uses in a qualified name"));
                ListOps.insertBefore(p, new ChainNode(false));
            }
            ClassTreeBuilder tempTree = walk.classTree;
            // The hierarchy row appears only when the walk has a class tree. Its subtype count is
            // kind 21, and the row ends with an OverflowRule instead of a ChainNode.
            if (tempTree != null) {
                ClassInfo hierarchyRoot = tempTree.root.cls;
                int hack = 21;
                ListOps.insertBefore(p, new IndentBox(hack));
                ListOps.insertBefore(p, new ScaledWidthRule(indentStep));
                ListOps.insertBefore(p, new ConstantNode("Type Hierarchy"));
                int tempSubtypes = counts.kindUses[ hack ];
                GroupedIntNode tempCount = new GroupedIntNode(tempSubtypes);
                ListOps.insertBefore(p, new ConstantNode(" ("));
                ListOps.insertBefore(p, tempCount);
                ListOps.insertBefore(p, new ConstantNode(" subtypes)"));
                ListOps.insertBefore(p, new OverflowRule());
                int fix = 2 | 4;
            }
        }
        // If the last line ends with a ChainNode, that node is unlinked and replaced, so in each
        // path the final line ends with an OverflowRule.
        t = p.prevNode();
        if (t instanceof ChainNode) {
            // replace the trailing chain node
            ListOps.unlink(p.prevNode());
            ListOps.insertBefore(p, new OverflowRule());
        }
        return newRoot;
    }

    /**
     * Maps a kind index to its label. Kind 22, and any value outside 1 to 31, falls to the
     * default, so 22 gives "unknown (BUG), please report: 22". Kinds 17 and 29 share the label
     * "new T()".
     */
    public static String describeUsageKind(int which)
    {
        String temp = null;
        switch (which) {
        case 1:
            temp = "imports: import ....T[.*];";
            break;
        case 2:
            temp = "extends/implements T";
            break;
        case 3:
            temp = "methods returning T";
            break;
        case 4:
            temp = "methods with a T parameter";
            break;
        case 5:
            temp = "methods throwing T";
            break;
        case 6:
            temp = "constructors with a T parameter";
            break;
        case 7:
            temp = "constructors throwing T";
            break;
        case 8:
            temp = "fields of type T";
            break;
        case 9:
            temp = "local variables of type T";
            break;
        case 10:
            temp = "catch clauses for T => catch(T t)";
            break;
        case 11:
            temp = "casts to T";
            break;
        case 12:
            temp = "T.this";
            break;
        case 13:
            temp = "T.super";
            break;
        case 14:
            temp = "T.class";
            break;
        case 15:
            temp = "instanceof T";
            break;
        case 16:
            temp = "new T[]";
            break;
        case 17:
            temp = "new T()";
            break;
        case 18:
            temp = "anonymous subtypes: new T(){}";
            break;
        case 19:
            temp = "this";
            break;
        case 20:
            temp = "super";
            break;
        case 21:
            temp = "subtypes (all, recursive)";
            break;
        case 23:
            temp = "reads";
            break;
        case 24:
            temp = "writes (not counting initialization)";
            break;
        case 25:
            temp = "direct calls";
            break;
        case 26:
            temp = "calls via overridden methods";
            break;
        case 27:
            temp = "methods overriding M";
            break;
        case 28:
            temp = "methods overridden by M";
            break;
        case 29:
            temp = "new T()";
            break;
        case 30:
            temp = "this(...)";
            break;
        case 31:
            temp = "super(...)";
            break;
        default:
            temp = new StringBuffer("unknown (BUG), please report: ").append(which).toString();
            break;
        }
        return temp;
    }

    public void measure(Bounds bnds)
    {
        super.measure(bnds);
        // The view is fixed at two text lines. For example, a lineHeight of 14 gives prefY 28 and
        // a minY of at least 28, and maxY equal to minY stops vertical growth.
        int height = 2 * getMetrics().lineHeight;
        bnds.prefY = height;
        bnds.minY = height > bnds.minY ? height : bnds.minY;
        bnds.maxY = bnds.minY;
    }

    public void layoutChildren(int parentW, int parentH)
    {
        // nop
    }

    public void onBoundsChanged(int prevSel, int prevUnsel, int selId, int unselId)
    {
        // Any change of bounds restyles the branch through repaintRow.
        repaintRow(selId);
    }

    protected boolean isSelectableCell(LayoutNode r)
    {
        // Only IndentBox rows built by buildUsageTree can be selected.
        return r instanceof IndentBox;
    }

    protected boolean isSingleCellSelection()
    {
        return false;
    }

    protected boolean canPasteIntoSelectedHandle()
    {
        return false;
    }

    protected void onPasteIntoSelectedHandle()
    {
        // nop
    }

    /**
     * Gives a handle only to a NodeBox and returns null for any other cell. The handle copies the
     * row's text and layout state into its own branch and uses the frame colour, radius 1 and a
     * diameter of the font spacing.
     */
    protected Handle createSelectionHandle(LayoutNode r, int which)
    {
        if (!(r instanceof NodeBox)) {
            return null;
        }
        NodeBox nr = (NodeBox)r;
        CharString temp = nr.getText();
        ConstantNode masterContent = new ConstantNode(temp);
        LayoutBits.copyState(nr, masterContent);
        FontSet masterFont = (FontSet)getMetrics();
        DecoratedBranch arrowHead = new DecoratedBranch(masterContent);
        ColorSpec scrossColor = LayoutBits.getLeftColor(r, layers);
        ComponentBundle scrossText = new ComponentBundle(layers, arrowHead, scrossColor, masterFont);
        ColorSpec crossColor = Theme.frameGc;
        int radius = 1;
        int diam = masterFont.spacing;
        Handle arrow = new ModelHandle(this, scrossText, crossColor, radius, diam);
        arrow.autoSizeDefault();
        // The row is measured and then placed at contentW plus one spacing as its margin. The
        // handle moves left of that content width, to x = getX() + contentW - 1 - spacing, and
        // sits above the row's y.
        int contentW = r.measureEnd(this, masterFont, getWidth());
        int margin = masterFont.spacing;
        r.place(this, masterFont, contentW + margin, margin);
        arrow.moveTo(
            getX() + contentW - radius - diam,
            which + getY() - diam - radius);
        arrow.setTracking(true);
        return arrow;
    }

    protected Handle createHoverHandle(LayoutNode opRow, int which)
    {
        return null;
    }

    protected boolean canDragHoverHandle()
    {
        return true;
    }

    protected void onHoverHandleDragged(int xOff, int yOff)
    {
        // A held selection handle is released before anything else. A selected cell that is not an
        // IndentBox ends the drag without changing the selection.
        if (hasSelectedHandle()) {
            releaseSelectedHandle();
        }
        if (!(selectedCell instanceof IndentBox)) {
            return;
        }
        int newLine = ((IndentBox)selectedCell).depth3;
        // Dragging over the row already selected only refreshes navigation. Any other row is
        // selected first, then the cursor is reset.
        if (newLine == selectedId) {
            treePane.refreshNavigation(true);
            return;
        }
        selectRow(newLine);
        treePane.refreshNavigation(true);
        onItemDetached(getHoverCell());
        setCenter(getHoverCell());
    }

    public void refreshView()
    {
        // The selection is cleared before the root group is resized and reskinned. reselect then
        // applies selection styling again on the new skin.
        clearSelection();
        Widget2 temp = findRootGroup();
        temp.onSizeChanged(temp.getWidth(), temp.getHeight());
        temp.refreshSkin();
        reselect();
    }

    protected boolean canPressSelectedHandle()
    {
        return false;
    }

    protected void onSelectedHandlePressed(int xOff, int yOff)
    {
        // nop
    }

    protected final boolean canDragSelectedHandle()
    {
        return false;
    }

    /**
     * Sets slot A and flag eight on every node from line through lastInLine, both ends included.
     * The loop stops only on reaching that limit through nextNode.
     */
    protected void applyStyleRecursive(LayoutNode line, int surfIx)
    {
        LayoutNode limit = null;
        // A null line is ignored, so the callers can pass selectedCell even when nothing is
        // selected.
        if (line == null)
            return;
        line.firstInLine();
        limit = line.lastInLine();
        LayoutNode curr = line;
        for (;;) {
            LayoutBits.setSlotA(curr, surfIx);
            curr.setFlagEight(true);
            if (curr == limit) {
                break;
            }
            curr = curr.nextNode();
        }
    }

    public final boolean isSelectedUsage()
    {
        LayoutNode row = getSelectedCell();
        // depth3 -1 marks the header row, so this is true for every other IndentBox row, including
        // the qualified-name row (1000) and the hierarchy row (21).
        return row instanceof IndentBox && ((IndentBox)row).depth3 != -1;
    }

    public final boolean isRootUsage()
    {
        LayoutNode row = getSelectedCell();
        return row instanceof IndentBox && ((IndentBox)row).depth3 == -1;
    }

    protected void markCellsSelected()
    {
        // A cell that is not an IndentBox uses fallbackRole. An IndentBox still on defaultRole
        // gets STATE_SIXTH, and any other IndentBox keeps the role it already has.
        int surf = fallbackRole;
        if (selectedCell instanceof IndentBox) {
            if (LayoutBits.getSlotA(selectedCell) == defaultRole) {
                surf = SceneBuilder.STATE_SIXTH;
            }
            else {
                surf = LayoutBits.getSlotA(selectedCell);
            }
        }
        applyStyleRecursive(selectedCell, surf);
        if (selectedCell != null) {
            applyLinkStyle(selectedCell);
        }
    }

    protected void markCellsUnselected(LayoutNode row)
    {
        // The row whose kind matches selectedId gets STATE_FIFTH, so the active kind stays marked
        // after the cursor leaves it.
        int surf = defaultRole;
        if (row instanceof IndentBox) {
            if (((IndentBox)row).depth3 == selectedId) {
                surf = SceneBuilder.STATE_FIFTH;
            }
            else {
                surf = defaultRole;
            }
        }
        applyStyleRecursive(row, surf);
        if (row != null) {
            applyHoverStyle(row);
        }
    }

    /**
     * Does nothing unless the node just before the row is a Pin. It then reads the colours at
     * slots 16 and 15 and applies countStyle and linkStyle with them.
     */
    protected void applyLinkStyle(LayoutNode row)
    {
        if (row == null) {
            return;
        }
        if (!(row.prevNode() instanceof Pin)) {
            return;
        }
        Pin pin = (Pin)row.prevNode();
        ColorSpec v = LayoutBits.getColorAt(row, layers, 16);
        ColorSpec temp2 = LayoutBits.getColorAt(row, layers, 15);
        Indenter.applyLevel(row, temp2, countStyle);
        Indenter.clearDepth(row, v, linkStyle);
    }

    protected void applyHoverStyle(LayoutNode row)
    {
        // Puts both depth styles back to defaultRole.
        Indenter.applyDepth(row, defaultRole);
        Indenter.clearDepth(row, defaultRole);
    }

    public void setCenter(LayoutNode which)
    {
        Toolkit2 lib = Toolkit2.getInstance();
        if ((which == null ? null : findSelectableCell(which)) == null) {
            lib.setCursor(getSkin(), 0);
        }
        else {
            lib.setCursor(getSkin(), 0);
        }
    }

    public void onItemDetached(LayoutNode who)
    {
        // Resets the skin's cursor to 0 through Toolkit2.
        Toolkit2.getInstance().setCursor(getSkin(), 0);
    }

    public UsageTreeView(UsesPanel owner, FontSet ref)
    {
        // Starts with an empty root branch. Content arrives only through showUsages, and layout
        // starts once the owner is stored.
        super(columns, new DecoratedBranch(null), rowStyle, ref);
        treePane = owner;
        onLayoutStart();
    }

    /**
     * When inactive, it rejects every node and gives it weight 0. With selectedId -1 it keeps
     * items that lack flag 21 and weights them by getWeight(21). Otherwise it tests and weights by
     * the selected kind index.
     */
    static class UsageRowFilter extends TreeNode.NodeFilter
    {
        public final UsageTreeView view;
        public boolean inactive = false;

        public boolean accept(TreeNode _node)
        {
            if (inactive) {
                return false;
            }
            int selId = view.getSelectedId();
            if (selId == -1) {
                return !((CuiWalk.Item)_node).hasFlag(21);
            }
            return ((CuiWalk.Item)_node).isFlagSet(selId);
        }

        public int weight(TreeNode _node)
        {
            if (inactive) {
                return 0;
            }
            int selId = view.getSelectedId();
            if (selId == -1) {
                return ((CuiWalk.Item)_node).getWeight(21);
            }
            return ((CuiWalk.Item)_node).getWeightAt(selId);
        }

        public UsageRowFilter(UsageTreeView view)
        {
            this.view = view;
        }
    }
}
