/*
 * Lays out lists of types grouped under "Types from:" headings and lets the user step through the
 * type rows, reporting each chosen ClassInfo. buildTypesTree asks ClassTreeBuilder for the classes
 * of each entry of a tree node, turns them into TypeEntry rows with buildEntries, and splices them
 * with headings and breaks into one listing. The "prevuse" and "nextuse" actions move the
 * selectedItem cursor. selectEntry then calls setSelection to move the highlight flags and scroll,
 * and sends SELECTED_INFO_KEY to listener, or up the widget tree when listener is null.
 */
package app.colorize;

import app.view.Launcher;

import app.query.ClassTreeBuilder;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.TreeNode;
import app.tree.ClassInfo;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.text.core.LayoutNode;
import app.text.core.DecoratedBranch;
import app.text.core.TailLink;
import app.text.core.HeadLink;
import app.text.core.ConstantNode;
import app.board.input.Widget;
import app.board.input.SceneNode;
import app.board.input.Bounds;
import app.javadoc.ParagraphLayout;
import app.drag.Handle;
import app.ui.style.FontSet;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.scroll.timeline.BaseTimelineView;
import editor.control.EditorFacade;
import app.match.search.SearchTree;
import app.list.ListOps;
import naja.buffer.ObjectList;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;

public class DetailsView2 extends BasePainter
{
    private static final int PAD_TOP = 1, PAD_BOTTOM = 1;
    public static final ColorSpec defaultStyle = TextStyles.defaultColor;

    private static ColorSet styles[] = TextStyles.createStyles(defaultStyle);

    public static final String SELECTED_INFO_KEY = "SELECTED_Tinfo";

    private static TextStyles renderer;

    // style slots for unselected and selected rows
    protected static int defaultPriority = 0;
    protected static int selectedPriority = 1;

    /**
     * Returns an empty listing when the node has no entries or the launcher has no tree. Otherwise
     * each entry whose owner has a first slot adds one group: a heading row, two breaks, the type
     * rows, and a break before the next group.
     */
    public static DecoratedBranch buildTypesTree(TreeNode pNode)
    {
        DecoratedBranch listing = new DecoratedBranch(null);
        TailLink tail = listing.isLast();
        MarkedTree mt = Launcher.getListener();
        if (pNode.getEntries() == null || mt == null) return listing;
        int count = pNode.getEntries().size();
        // Copies the entries into a list sized to their count so they can be read by index.
        ObjectList children = new ObjectList(count);
        pNode.getEntries().addEntriesTo(children);
        ObjectList notes = new ObjectList(30);

        for (int i = 0; i < count; i++) {
            ItemLink p = ((TreeNode.NodeEntry)children.get(i)).owner;
            // Entries whose owner has no first slot add nothing to the listing.
            if (p.firstSlot() != null) {
                ClassTreeBuilder.Result coordinates = ClassTreeBuilder.collectClasses(mt, pNode, p, true);
                DecoratedBranch rows = buildEntries(coordinates);
                // first is the node right after the head of rows, and seg is the node right before
                // its tail. removeRange cuts that run out of rows so first can be placed into
                // listing further down.
                LayoutNode first = rows.resetRow().nextNode();
                LayoutNode seg = rows.isLast().prevNode();
                ListOps.removeRange(first, seg);
                ParagraphLayout row = new ParagraphLayout(SearchTree.locusNode(p),
                                                   0, false, false);
                ListOps.insertBefore(tail, row);
                // Both inserts go directly after the header, so the later one ends up first and
                // the row reads header, "Types from:", full-width rule.
                HeadLink header = row.resetRow();
                ListOps.insertAfter(header, new FullWidthRule());
                ConstantNode title = new ConstantNode("Types from:");
                ListOps.insertAfter(header, title);
                // Two breaks separate the heading from the type rows of its group.
                ListOps.insertBefore(tail, new ChainNode(false));
                ListOps.insertBefore(tail, new ChainNode(false));
                ListOps.insertBefore(tail, first);
                // i is checked against the last entry index, so no trailing break is added after
                // the final entry.
                if (i != count-1)
                    ListOps.insertBefore(tail, new ChainNode(false));
            }
        }
        return listing;
    }

    /**
     * Emits the exact, matching and related classes in that order, each as a TypeEntry followed by
     * a break, and skips a null list. When the mismatch count is above zero, a warning row comes
     * first.
     */
    private static DecoratedBranch buildEntries(ClassTreeBuilder.Result coordinates)
    {
        DecoratedBranch m_listing = new DecoratedBranch(null);
        TailLink tail = m_listing.isLast();
        if (coordinates.mismatches > 0) {
            ConstantNode mb = new ConstantNode("  <<< mmhh ... problems, try Refresh >>>  ");
            ListOps.insertBefore(tail, mb);
        }

        int counter = 0;
        ObjectList exacts = coordinates.exact;
        if (exacts != null) {
            for (int i = 0, S = exacts.size(); i < S; i++) {
                // counter holds how many entries the earlier lists emitted, so the first entry of
                // a later list gets an extra break, leaving a blank line between non-empty groups.
                // Example: two exact classes and one matching class give entry, break, entry,
                // break, break, entry, break.
                if (i == 0 && counter > 0)
                    ListOps.insertBefore(tail, new ChainNode(false));
                ClassInfo Ti = (ClassInfo)exacts.get(i);
                TypeEntry tb = new TypeEntry(Ti);
                ListOps.insertBefore(tail, tb);
                ListOps.insertBefore(tail, new ChainNode(false));
                counter++;
            }
        }
        ObjectList matchs = coordinates.matching;
        if (matchs != null) {
            for (int i = 0, S = matchs.size(); i < S; i++) {
                if (i == 0 && counter > 0)
                    ListOps.insertBefore(tail, new ChainNode(false));
                ClassInfo Ti = (ClassInfo)matchs.get(i);
                TypeEntry tb = new TypeEntry(Ti);
                ListOps.insertBefore(tail, tb);
                ListOps.insertBefore(tail, new ChainNode(false));
                counter++;
            }
        }
        ObjectList related = coordinates.related;
        if (related != null) {
            for (int i = 0, S = related.size(); i < S; i++) {
                if (i == 0 && counter > 0)
                    ListOps.insertBefore(tail, new ChainNode(false));
                ClassInfo Ti = (ClassInfo)related.get(i);
                TypeEntry tb = new TypeEntry(Ti);
                ListOps.insertBefore(tail, tb);
                ListOps.insertBefore(tail, new ChainNode(false));
                counter++;
            }
        }

        return m_listing;
    }

    /**
     * A row whose text is the value of the type's asType(). It keeps the ClassInfo so that
     * selectEntry can send it with SELECTED_INFO_KEY.
     */
    public static class TypeEntry extends ConstantNode
    {
        ClassInfo info;

        public TypeEntry(ClassInfo Ti)
        {
            super(Ti.asType());
            this.info = Ti;
        }
    }

    private SceneNode createView(BaseTimelineView node)
    {
        return Launcher.newFragmenter(node, 0, 0, 0, 0);
    }

    public final String getTitle()
    {
        return "DetailsViewAVA";
    }

    /**
     * Clamps the height to at least four line heights. It reports zero and that minimum first,
     * then the current width, the clamped height and Integer.MAX_VALUE twice. Example: with a line
     * height of 15 and a height of 40, min_height is 60 and the height passed is 60.
     */
    public void measure(Bounds outBounds)
    {
        int width = getWidth();
        int height = getHeight();
        int min_height = 4*getMetrics().lineHeight;
        if (height < min_height)
            height = min_height;
        int inner_width = width, panel_height = height;
        outBounds.setAll(0, min_height, inner_width, panel_height, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    protected void onLoad()
    {
    }

    public void onResize(int width, int height) {}

    /**
     * Only the horizontal shift dx is used; it becomes the offset at which the rows are laid out
     * again.
     */
    public void onBoundsChanged(int panel_height, int panel_width, int dx, int dy)
    {
        refreshItems(dx);
    }

    /**
     * Lays out each ParagraphLayout row in the branch again at the given horizontal offset and
     * leaves the other rows as they are.
     */
    private void refreshItems(int offset)
    {
        for (LayoutNode row = getBranch().resetRow();
             row != null; row = row.nextNode()) {
            if (row instanceof ParagraphLayout) {
                ParagraphLayout text = (ParagraphLayout)row;
                text.layoutLineAt(this, offset, 0);
            }
        }

        // After the rows change, the scroll position is reapplied at the current scrollY, and the
        // text styles are applied again over the whole branch.
        moveTo(false, getScrollY(), false);
        TextStyles.applyTextStyles(this, getBranch());
    }

    /// Widget overrides

    public final Widget getSelectedInfo()
    {
        // Returns the inherited selectedHandle only while it has a skin, and null otherwise.
        return (selectedHandle != null && selectedHandle.getSkin() != null ? selectedHandle : null);
    }

    /**
     * Scans only the line holding pStartAt, from its first node to its last inclusive, and returns
     * the first TypeEntry. A null start, or a line without such an entry, gives null.
     */
    protected LayoutNode findSelectableCell(LayoutNode pStartAt)
    { 
        if (pStartAt == null) return null;
        LayoutNode start = pStartAt.firstInLine();
        LayoutNode end = pStartAt.lastInLine();
        for (LayoutNode item = start; item != null; item = item.nextNode()) {
            if (isSelectableCell(item)) return item;
            if (item == end) break;
        }
        return null;
    }

    protected boolean isSelectableCell(LayoutNode pRow)
    {
        return (pRow instanceof TypeEntry);
    }

    public boolean isSelectable() { return false; }
    protected boolean isMultiSelect() { return false; }

    protected Handle createSelectionHandle(LayoutNode pItem, int item_height) { return null; }
    protected Handle createHoverHandle(LayoutNode pItem, int item_height) { return null; }
    protected boolean canDragHoverHandle() { return true; }

    /**
     * Dragging the hover handle over a TypeEntry makes it both the stepping cursor and the
     * highlighted selection; over anything else the selection is cleared.
     */
    protected void onHoverHandleDragged(int x, int y)
    {
        if (selectedCell instanceof TypeEntry) {
            TypeEntry selection = (TypeEntry)selectedCell;
            this.selectedItem = selectedCell;
            selectEntry(selection);
        } else {
            clearSelection();
        }
    }

    ////////////////////
    // ACTIONS
    ////////////////////

    public boolean handleEvent(Widget source, String action, Object data)
        {
	// "prevuse" moves backward through the findPrevEntry scan and "nextuse" moves forward through
	// findNextEntry. Both report the action as handled even when no entry exists and the selection
	// becomes null.
	if (action == "prevuse") {
            selectPrev();
            if (this.selectedItem instanceof TypeEntry) {
                TypeEntry textbox = (TypeEntry)this.selectedItem;
                selectEntry(textbox);
            }
            return true;
        } else if (action == "nextuse") {
            selectNext();
            if (this.selectedItem instanceof TypeEntry) {
                TypeEntry textbox = (TypeEntry)this.selectedItem;
                selectEntry(textbox);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans forward from item with nextNode. A null or detached item (no parent)
     * starts from the content begin. If nothing is found after item, the search wraps once from
     * the begin; that second call starts at the begin, so the recursion ends there. Returns null
     * only when the content holds no TypeEntry.
     */
    private TypeEntry findNextEntry(LayoutNode item)
    {
        LayoutNode m_start = getBranch().resetRow();
        if (item == null ||
            item.getBoxContainer() == null)
            item = m_start;
        for (LayoutNode pItem = item.nextNode(); pItem != null; pItem = pItem.nextNode())
            if (pItem instanceof TypeEntry) return (TypeEntry)pItem;
        if (item != m_start)
            return findNextEntry(m_start);
        return null;
    }

    /**
     * Scans backward from item with prevNode. A null or detached item starts from
     * the content tail. If nothing is found before item, the search wraps once from the tail; that
     * second call starts at the tail, so the recursion ends there.
     */
    private TypeEntry findPrevEntry(LayoutNode item)
    {
        LayoutNode m_end = getBranch().isLast();
        if (item == null ||
            item.getBoxContainer() == null)
            item = m_end;
        for (LayoutNode nItem = item.prevNode(); nItem != null; nItem = nItem.prevNode())
            if (nItem instanceof TypeEntry) return (TypeEntry)nItem;
        if (item != m_end)
            return findPrevEntry(m_end);
        return null;
    }

    /**
     * Cursor for stepping with "prevuse" and "nextuse". It is separate from highlighted, which
     * holds the row carrying the selection flags, and hover dragging also sets it.
     */
    private LayoutNode selectedItem = null;

    /**
     * A null cursor starts the scan from the head of the branch, and the entry found, or null,
     * becomes the new cursor.
     */
    private void selectNext()
    {
        LayoutNode item = null;
        if (selectedItem == null) 
            item = findNextEntry(null);
        else
            item = findNextEntry(selectedItem);
        selectedItem = item;
    }

    private void selectPrev()
    {
        LayoutNode item = null;
        if (selectedItem == null) 
            item = findPrevEntry(null);
        else
            item = findPrevEntry(selectedItem);
        selectedItem = item;
    }

    /**
     * Highlights the entry first, then sends its ClassInfo under SELECTED_INFO_KEY to listener, or
     * up the widget tree when listener is null.
     */
    private void selectEntry(TypeEntry pItabEntry)
    {
        setSelection(pItabEntry);
        SceneNode listener = this.listener;
        if (listener == null)
            dispatchEventUp(SELECTED_INFO_KEY, pItabEntry.info);
        else
            listener.handleEvent(this, SELECTED_INFO_KEY, pItabEntry.info);
    }

    LayoutNode highlighted = null;

    /**
     * Runs EditorFacade.resetAll first, then clears flag two on the previous row and sets it on
     * the new one, setting flag eight on both. A null pSelection only clears the old row. The
     * method then refreshes the selection, scrolls horizontally to 0 and centers on pSelection if
     * needed.
     */
    final void setSelection(LayoutNode pSelection)
    {
        EditorFacade.resetAll();
        if (highlighted != null) {
            highlighted.setFlagTwo(false);
            highlighted.setFlagEight(true);
        }
        this.highlighted = pSelection;
        if (highlighted != null) {
            highlighted.setFlagTwo(true);
            highlighted.setFlagEight(true);
        }
        refreshSelection();
        scrollXAnimated(0, false);
        centerOnIfNeeded(pSelection, true);
    }

    protected void onPaint(int pScrollRight, int panel_height) {}

    protected final boolean canScroll() { return true; }

    /**
     * Receives selection events. It is set once in the constructor and may be null, in which case
     * events go through dispatchEventUp.
     */
    public final SceneNode listener;

    /**
     * Walks the line holding pLast through nextVisible, from its first node to its last, writing
     * style into slot A and setting flag eight on each node. The last node must be reachable this
     * way. A null pLast does nothing.
     */
    protected void setRangeStyle(LayoutNode pLast, int style)
    {
        if (pLast == null) return;
        LayoutNode start = pLast.firstInLine();
        LayoutNode end = pLast.lastInLine();
        for (LayoutNode item = start; ; item = item.nextVisible()) {
            LayoutBits.setSlotA(item, style);
            item.setFlagEight(true);
            if (item == end) break;
        }
    }

    /**
     * The selected cell's line gets selectedPriority only when the cell is a TypeEntry; any other
     * cell gets defaultPriority.
     */
    protected void markCellsSelected()
    {
        int style = defaultPriority;
        if (selectedCell instanceof TypeEntry)
            style = selectedPriority;
        setRangeStyle(selectedCell, style);
        if (selectedCell != null)
            onSelected(selectedCell);
    }

    /**
     * Resets the row's line to defaultPriority before calling onDeselected.
     */
    protected void markCellsUnselected(LayoutNode row)
    {
        setRangeStyle(row, defaultPriority);
        if (row != null)
            onDeselected(row);
    }

    protected void onSelected(LayoutNode pLast) 
    {
        if (pLast == null) return;
    }
    protected void onDeselected(LayoutNode pFirst) {}

    /**
     * Sets cursor 5 when the line at anchor holds a selectable cell that is not an AnnotationNode.
     * Otherwise, including when anchor is null, it sets cursor 0.
     */
    public void setCenter(LayoutNode anchor)
    {
        Toolkit2 uiTk = Toolkit2.getInstance();
        LayoutNode row = findSelectableCell(anchor);
        if (row != null && !(row instanceof AnnotationNode))
            uiTk.setCursor(getSkin(), 5);
        else
            uiTk.setCursor(getSkin(), 0);
    }

    /**
     * Leaving an item restores cursor 0.
     */
    public void onItemDetached(LayoutNode anchor)
    {
        Toolkit2 uiTk = Toolkit2.getInstance();
        uiTk.setCursor(getSkin(), 0);
    }

    /**
     * The styles are built from backColor for this instance, and listener is assigned before
     * onLayoutStart runs.
     */
    public DetailsView2(SceneNode pListener, DecoratedBranch listing, 
                        ColorSpec backColor, FontSet fonts)
    {
        super(TextStyles.createStyles(backColor), listing,
              backColor, fonts);
        this.listener = pListener;
        onLayoutStart();
    }
}
