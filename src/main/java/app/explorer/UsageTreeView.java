/*
 * Displays a tree of usages as a scrollable text layout whose rows can be selected, with an
 * optional search summary above the tree. setNode or setNodeWithFilter rebuilds the row chain from
 * a TreeNode: buildSearchResults writes the header and root row, then addUses, addUseList and
 * addUseItem walk the children recursively, applying the scope filter and following the current
 * selection. relayout and onBoundsChanged lay every row out again at a width. When a selected
 * row's handle is pressed, the popup routine picked by popupMode computes a pending choice;
 * onSelectedHandlePressed then applies it to selectedNode, selectionFlag and selectionKey and
 * dispatches the key.
 */
package app.explorer;

import app.list.ListOps;

import app.view.BrowserWindow;
import app.view.JovView;
import app.pattern.GrepWalker;
import app.tree.Leaf;
import app.diagram.nodes.GroupedIntNode;

import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.ComponentBundle;
import app.layout.flags.Indenter;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;

import app.tree.MarkedTree;
import app.tree.TreeNode;

import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;

import app.tree.draw.Pin;
import app.text.rule.ChainNode;

import app.javadoc.FlowLayout;
import app.javadoc.ParagraphLayout;

import app.drag.Handle;
import app.drag.ModelHandle;

import app.ui.style.FontSet;

import editor.control.EditorFacade;

import app.board.input.Bounds;
import app.board.input.Widget2;

import naja.awt.ColorSpec;
import naja.awt.MenuItemData;
import naja.awt.PopupMenuHandler;
import naja.awt.Toolkit2;

import naja.buffer.ObjectList;
import naja.table.CharString;

public class UsageTreeView extends BasePainter {
    private static final int MODE_NONE = 1;

    private static final int MODE_SINGLE = 1;

    static final ColorSpec defaultColor = PackageTreeStyles.BACKGROUND;

    /**
     * Style sets shared by every instance; the static style indices below are drawn from the same
     * PackageTreeStyles and are passed to applyStyleChain and Indenter as style ids.
     */
    private static ColorSet[] styles = PackageTreeStyles.createStyleSets(defaultColor);

    private static final int GAP_LARGE = 14;

    private static final int GAP_MEDIUM = 15;

    private static final int GAP_SMALL = 16;

    private static PackageTreeStyles context;

    protected static int normalStyle = PackageTreeStyles.baseSetIndex;

    protected static int hoverStyle = PackageTreeStyles.secondEmphasisSetIndex;

    protected static int labelStyle = PackageTreeStyles.closingSetIndex;

    protected static int focusStyle = PackageTreeStyles.treeSetIndex;

    public static final int FLAG_ONE = MODE_SINGLE;

    public static final int FLAG_TWO = 2;

    public static final String MESSAGE_SHOWUSESINSELECTED = "MESSAGE_SHOWUSESINSELECTED";

    public static final String MESSAGE_FILEVIEW = "MESSAGE_FILEVIEW";

    public static final String MESSAGE_HIERARCHY = "MESSAGE_HIERARCHY";

    /**
     * Text of the top row; the constructor turns a null label into "Root".
     */
    public final String rootLabel;

    /**
     * When false, the root row can get no selection handle, cursor or selection, and pressing it
     * does nothing.
     */
    public final boolean includeAll;

    /**
     * Picks the popup routine: 2 uses the show-uses toggle, 1 the file-view and hierarchy toggle.
     * Any other value is stored without a check and throws only when a row is pressed or tested
     * for a popup.
     */
    public final int popupMode;

    public final boolean recursive;

    /**
     * Node whose tree was last built; it is set before the rows are rebuilt, so addUseList already
     * compares against the new value.
     */
    public TreeNode currentNode;

    /**
     * Filter that decides which children are listed, counted and weighed; it is read while rows
     * are built, so set it before calling setNode.
     */
    public TreeNode.NodeFilter scope = null;

    public TreeNode selectedNode = null;

    public boolean selectionFlag = false;

    /**
     * Row of the selected node, recorded while rows are built; a build that finds no such row
     * leaves the earlier value in place.
     */
    private LayoutBox selectedView = null;

    private boolean popupShown = false;

    /**
     * Message key of the last choice applied; compared by identity against the MESSAGE_ constants.
     */
    private String selectionKey;
    // ******
    // Context menu data
    // ******
    private final MenuItemData leftCell = null;

    private final MenuItemData rightCell = null;

    private final MenuItemData topCell = null;

    private final MenuItemData bottomCell = null;

    private final MenuItemData[] leftCells = { null, null };

    private final MenuItemData[] rightCells = { null, null };

    private final PopupMenuHandler leftLayout = new PopupMenuHandler(
            leftCells);

    private final PopupMenuHandler rightLayout = new PopupMenuHandler(
            rightCells);

    // popup choice that is applied once the selected handle is pressed
    private TreeNode pendingNode = null;

    private boolean pendingFlag = false;

    private String pendingKey = null;

    /**
     * The content starts as an empty branch, so the relayout call only lays out that empty chain;
     * rows appear after setNode.
     */
    public UsageTreeView(FontSet fonts, String label,
            boolean includeAll, boolean recursive, int popupMode) {
        super(styles, new DecoratedBranch(null), defaultColor, fonts);
        this.rootLabel = (label == null) ? "Root" : label;
        this.includeAll = includeAll;
        this.recursive = recursive;
        this.popupMode = popupMode;
        relayout();
    }

    public final TreeNode getCurrentNode() {
        return this.currentNode;
    }

    /**
     * Rebuilds the full tree with no search summary.
     */
    public final void setNode(TreeNode node) {
        setNodeWithFilter(node, false, null);
    }

    /**
     * enableFiltering reaches buildSearchResults as displayOnly; when true only the summary header
     * is built and the tree rows are left out.
     */
    public final void setNodeWithFilter(TreeNode node, boolean enableFiltering,
            GrepWalker grepWalker) {
        this.currentNode = node;
        DecoratedBranch chain = buildSearchResults(node, enableFiltering,
                        grepWalker);
        setContent(false, chain);
        // When a different node was selected and a row was recorded for it, that row is handed
        // back to selectItem with false so the selection survives the rebuild.
        if (this.selectedNode != null && this.selectedNode != node
                        && this.selectedView != null) {
            selectItem(this.selectedView, false);
        }
    }

		/**
		 * Lays out again at the current width; onBoundsChanged does the same with the new width.
		 */
		public void relayout() {
			notifyChildren(getWidth());
		}
    /**
     * Walks the top-level rows, lays out each paragraph or flow node at the given width and goes
     * into nested branches; styles are applied only after every row has its geometry.
     */
    private void notifyChildren(int indentLevel) {
        LayoutNode node = getBranch().resetRow();
        while (node != null) {
            if (node instanceof ParagraphLayout) {
                ((ParagraphLayout) node).layoutLineAt(this, indentLevel, 0);
            } else if (node instanceof FlowLayout) {
                ((FlowLayout) node).layoutLineAt(this,
                                indentLevel, 0);
            } else if (node instanceof Branch) {
                notifyChildrenOf((Branch) node, indentLevel);
            }
            node = node.nextNode();
        }
        PackageTreeStyles.applyStyles(this, getBranch());
        // Scrolls back to the current vertical offset, since the new layout may change row
        // positions.
        moveTo(false, getScrollY(), false);
    }

    /**
     * Same walk as notifyChildren for one nested branch, without applying styles or scrolling.
     */
    private void notifyChildrenOf(Branch branch, int indentLevel) {
        LayoutNode node = branch.resetRow();
        while (node != null) {
            if (node instanceof ParagraphLayout) {
                ((ParagraphLayout) node).layoutLineAt(this, indentLevel, 0);
            } else if (node instanceof FlowLayout) {
                ((FlowLayout) node).layoutLineAt(this,
                                indentLevel, 0);
            } else if (node instanceof Branch) {
                notifyChildrenOf((Branch) node, indentLevel);
            }
            node = node.nextNode();
        }
    }

    /**
     * Every node is inserted before the branch's tail link, so rows appear in the order they are
     * added.
     */
    private DecoratedBranch buildSearchResults(
            TreeNode node, boolean displayOnly,
            GrepWalker summary) {
        DecoratedBranch branch = new DecoratedBranch(null);
        TailLink link = branch.isLast();
        Pin last = null;
        // The header reads like "Found 3 matches in 2 src files:"; the singular word is chosen
        // when a count is exactly 1.
        if (summary != null) {
            int searchCount = summary.cuiCount;
            int pathCount = summary.nodeCount;
            int matchCount = summary.matchTotal;
            int fileCount = summary.matchedCuiCount;
            GroupedIntNode matches = new GroupedIntNode(matchCount);
            GroupedIntNode searches = new GroupedIntNode(fileCount);
            LayoutBits.setModeTwo(searches);
            ListOps.insertBefore(link, new ConstantNode("Found "));
            ListOps.insertBefore(link, matches);
            if (matchCount == 1) {
                ListOps.insertBefore(link, new ConstantNode(" match in "));
            } else {
                ListOps.insertBefore(link, new ConstantNode(" matches in "));
            }
            ListOps.insertBefore(link, searches);
            if (fileCount == 1) {
                ListOps.insertBefore(link,
                                new ConstantNode(" src file:  "));
            } else {
                ListOps.insertBefore(link,
                                new ConstantNode(" src files:  "));
            }
            ChainNode sticky = new ChainNode(false);
            ListOps.insertBefore(link, sticky);
            // Shown only when fewer units were searched than exist; for example nodeCount 10 and
            // cuiCount 7 give "(but must scan 3 more files)".
            if (searchCount < pathCount) {
                int skipped = pathCount - searchCount;
                GroupedIntNode skipNode = new GroupedIntNode(skipped);
                ListOps.insertBefore(link,
                                new ConstantNode(
                                                "    "));
                ListOps.insertBefore(link,
                                new ConstantNode(
                                                "("));
                ListOps.insertBefore(link,
                                new ConstantNode(
                                                "but must scan "));
                ListOps.insertBefore(link, skipNode);
                ListOps.insertBefore(link,
                                new ConstantNode(
                                                " more files)"));
                ChainNode trail = new ChainNode(false);
                ListOps.insertBefore(link, trail);
            }
        }
        // Header-only mode returns before any tree rows are added.
        if (displayOnly) {
            return branch;
        }
        // The root row gets a pin with no parent pin and depth 1; child pins link to the pin of
        // their parent row.
        last = new Pin(true, null);
        last.setDepth(1);
        ListOps.insertBefore(link, last);
        // The root row is recorded as selectedView when the root is the selected node.
        LayoutBox box = new LayoutBox(node, this.rootLabel);
        if (node == this.selectedNode) {
            this.selectedView = box;
        }
        ListOps.insertBefore(link, box);
        ChainNode holdNode = new ChainNode(false);
        ListOps.insertBefore(link, holdNode);
        // The root's children are expanded starting from the root pin and root row.
        addNodeEntries(link, last, box);
        return branch;
    }

    /**
     * Delegates to TreeNode.isAncestor with the arguments in the same order.
     */
    public static boolean containsNode(TreeNode root, TreeNode targetNode) {
        return TreeNode.isAncestor(root, targetNode);
    }

    /**
     * The recursive flag is true only when the row belongs to the root node and the view was built
     * with recursive set.
     */
    final void addNodeEntries(LayoutNode link, Pin pin, LayoutBox node) {
        addUses(node.context != null && node.context.isRoot() && this.recursive,
                        link, pin, node);
    }

    /**
     * A row with no node adds nothing. Named children are listed before anonymous ones.
     */
    private final void addUses(boolean recursive, LayoutNode link, Pin pin,
            LayoutBox node) {
        final TreeNode root = node.context;
        if (root == null) {
            return;
        }
        Pin last = null;
        if (root.namedChildren != null) {
            last = addUseList(recursive, root.namedChildren, link, pin, node);
        }
        // Clears the last-marker on the final named child's pin before the anonymous children are
        // added, so only the pin of the very last sibling keeps it.
        if (root.anonChildren != null) {
            if (last != null) {
                last.clearLast();
            }
            last = addUseList(recursive, root.anonChildren, link, pin, node);
        }
    }

    /**
     * Returns the pin of the last listed child, marked as last, or null when none match the scope.
     */
    private Pin addUseList(boolean recursive, ObjectList srcList,
            LayoutNode link, Pin pin, LayoutBox parent) {
        ObjectList finalList = new ObjectList((srcList == null) ? 0 : srcList
                        .size());
        // Only children that pass the scope are listed; the copy starts with room for every source
        // entry.
        TreeNode.copyMatching(srcList, this.scope, finalList);
        ObjectList useList = finalList;
        Pin last = null;
        if (useList != null) {
            int limit = useList.size();
            for (int i = 0; i < limit; i++) {
                final TreeNode useNode = (TreeNode) useList.get(i);
                LayoutBox nodeRef = addUseItem(link, pin, useNode, parent);
                if (this.selectedNode == useNode) {
                    this.selectedView = nodeRef;
                }
                last = nodeRef.clearActive();
                // A child is expanded when there is no selection, when the current node is
                // selected, when the child itself is selected, or when containsNode holds for the
                // selected node and this child; other subtrees show only their own row.
                if ((this.selectedNode != null && containsNode(
                                this.selectedNode, useNode)) ||
                                this.selectedNode == null ||
                                this.selectedNode == this.currentNode ||
                                this.selectedNode == useNode) {
                    addUses(recursive, link, last, nodeRef);
                    applyNodeSettings(parent);
                }
            }
        }
        // Marks the final sibling's pin after the loop, because only then is it known which child
        // came last.
        if (last != null) {
            last.markLast();
        }
        return last;
    }

    /**
     * Adds one child row: pin, labelled row, an optional ":" with the weight, and a closing
     * ChainNode, as the header and root rows also end.
     */
    private LayoutBox addUseItem(LayoutNode link, Pin pin,
            TreeNode useNode, LayoutBox parent) {
        TreeNode root = useNode;
        Pin last = new Pin(false, pin);
        // The pin depth is the number of named children that pass the scope, not the depth in the
        // tree.
        last.setDepth(TreeNode.countMatching(root.namedChildren, this.scope));
        ListOps.insertBefore(link, last);
        int weight = root.weigh(this.scope);
        LayoutBox parentRef = new LayoutBox(parent, root, weight);
        ListOps.insertBefore(link, parentRef);
        // The count is shown only for a positive weight; a weight of 4 appends ":" and 4, a weight
        // of 0 appends nothing.
        if (weight > 0) {
            ListOps.insertBefore(link, new ConstantNode(":"));
            ListOps.insertBefore(link, new GroupedIntNode(weight));
        }
        ChainNode tail = new ChainNode(false);
        ListOps.insertBefore(link, tail);
        return parentRef;
    }

    /**
     * Reports a minimum height of five lines and a preferred height at least that large; for a
     * line height of 12 the minimum is 60, and a current height of 40 is raised to 60. The
     * maximums are unbounded.
     */
    public void measure(Bounds bounds) {
        int currentJustify = getWidth();
        int offsetX = getHeight();
        int minHeight = 5 * getMetrics().lineHeight;
        if (offsetX < minHeight) {
            offsetX = minHeight;
        }
        bounds.setAll(0, minHeight, currentJustify, offsetX, Integer.MAX_VALUE,
                        Integer.MAX_VALUE);
    }

    public void layoutChildren(int width, int metrics) {
    }

    /**
     * Relays out at the new width so rows wrap to the new bounds.
     */
    public void onBoundsChanged(int x, int y, int width, int height) {
        notifyChildren(width);
    }

    protected boolean isSelectableCell(LayoutNode cell) {
        return (cell instanceof LayoutBox);
    }

    protected boolean isSingleCellSelection() {
        return false;
    }

    /**
     * Returns no handle for rows that are not tree entries, for the root when includeAll is false,
     * and for rows that the popup routine rejects.
     */
    protected Handle createSelectionHandle(LayoutNode cell, int numSpaces) {
        if (!(cell instanceof LayoutBox)) {
            return null;
        }
        LayoutBox layoutRef = (LayoutBox) cell;
        if (layoutRef.context.isRoot() && !this.includeAll) {
            return null;
        }
        if (!canShowPopup(layoutRef)) {
            return null;
        }
        CharString label = layoutRef.getText();
        ConstantNode gap = new ConstantNode(label);
        LayoutBits.copyState(layoutRef, gap);
        FontSet gc = (FontSet) getMetrics();
        DecoratedBranch target = new DecoratedBranch(gap);
        // The copied label takes the row's own left-side color, so the handle looks like the row.
        ColorSpec background = LayoutBits.getLeftColor(cell, this.layers);
        final ComponentBundle outline = new ComponentBundle(this.layers, target,
                        background, gc);
        ColorSpec frame = Theme.frameGc;
        int outlineWidth = MODE_SINGLE;
        int gap2x = gc.spacing;
        ModelHandle handle = new ModelHandle(this, outline, frame, outlineWidth,
                        gap2x);
        handle.autoSizeDefault();
        // The row is placed at its indent plus the horizontal scroll offset before the handle is
        // moved.
        int indent = cell.measureBefore(this, gc, getWidth());
        int padding = getScrollX();
        cell.place(this, gc, indent + padding, padding);
        // The handle is shifted left and up by the outline width plus the spacing so its frame
        // encloses the label; with indent 40, outline 1 and spacing 3 it starts at getX() + 36.
        handle.moveTo(getX() + indent - outlineWidth - gap2x, getY() + numSpaces - gap2x
                - outlineWidth);
        handle.setTracking(true);
        return handle;
    }

    protected Handle createHoverHandle(LayoutNode cell, int modifiers) {
        return null;
    }

    protected boolean canDragHoverHandle() {
        return this.selectedCell instanceof LayoutBox;
    }

    /**
     * A selected handle is released first so only one handle is active while dragging.
     */
    protected void onHoverHandleDragged(int x, int y) {
        if (hasSelectedHandle()) {
            releaseSelectedHandle();
        }
        if (this.selectedCell instanceof LayoutBox) {
            LayoutBox context = (LayoutBox) this.selectedCell;
            context.setChunk(this);
            onItemDetached(getHoverCell());
            setCenter(getHoverCell());
        }
    }

    /**
     * The color comes from the row's active node and layer 16, but the depth is cleared on the
     * currently selected cell, not on the row passed in.
     */
    public final void applyNodeSettings(LayoutBox node) {
        ColorSpec bg = LayoutBits.getColorAt(node.clearActive(),
                        this.layers, 16);
        Indenter.clearDepth(this.selectedCell, bg, labelStyle);
    }

    /**
     * Re-sends the root group's current size to itself and refreshes the skin inside one edit, so
     * the whole window lays out again without changing size.
     */
    public void updateLayout() {
        getSkin().beginEdit();
        Widget2 blackboard = findRootGroup();
        int x = blackboard.getWidth(), y = blackboard.getHeight();
        blackboard.onSizeChanged(x, y);
        blackboard.refreshSkin();
        getSkin().endEdit();
    }

    protected boolean canPressSelectedHandle() {
        return this.selectedCell instanceof LayoutBox;
    }

    /**
     * Rows that can show a popup are handled first; pins, anchors and links are handled by the
     * later branches.
     */
    protected void onSelectedHandlePressed(int x, int y) {
        if ((this.selectedCell instanceof LayoutBox)
                        && canShowPopup((LayoutBox) this.selectedCell)) {
            LayoutBox selected = (LayoutBox) this.selectedCell;
            final TreeNode selectedContext = ((LayoutBox) this.selectedCell).context;
            if (selected.context.isRoot() && !this.includeAll) {
                return;
            }
            applyPopupAction((LayoutBox) this.selectedCell);
            // Returns when the popup routine produced the same node, flag and key as the current
            // selection, so a press with no available choice changes nothing.
            if (this.pendingNode == this.selectedNode
                            && this.pendingFlag == this.selectionFlag && this.pendingKey == this.selectionKey) {
                return;
            }
            // Returns unless the pending choice targets this row's node.
            if (selected.context != this.pendingNode) {
                return;
            }
            // Selection, cursor reset, relayout and dispatch happen inside one skin edit;
            // selectionKey is stored after dispatch, so during dispatch getSelectionKey still
            // returns the previous key.
            getSkin().beginEdit();
            selectNode(selected);
            this.selectionFlag = this.pendingFlag;
            onItemDetached((LayoutNode) selected);
            setCenter((LayoutNode) selected);
            updateLayout();
            if (this.pendingKey != null) {
                dispatchEvent(this.pendingKey);
            }
            this.selectionKey = this.pendingKey;
            getSkin().endEdit();
        } else if ((this.selectedCell instanceof Pin)
                        && this.selectedCell.nextVisible() instanceof LayoutBox
                        || this.selectedCell instanceof LayoutBox) {
            // Reached for a pin followed by a tree row, or for a tree row that cannot show a
            // popup; the target is the row itself or the row after the pin.
            LayoutBox context = (this.selectedCell instanceof LayoutBox) ? (LayoutBox) this.selectedCell
                            : (LayoutBox) this.selectedCell.nextVisible();
						if (context != null) {
							context.setChunk(this);
							onItemDetached(getHoverCell());
							setCenter(getHoverCell());
						}
        } else if (this.selectedCell instanceof Leaf.Anchor) {
            // A pressed anchor is enabled and the layout redone; a pressed link whose page is an
            // anchor disables that page instead.
            Branch branch = (Leaf.Anchor) this.selectedCell;
            EditorFacade.resetIfCurrent(branch);
            branch.setEnabled(true);
            relayout();
            refreshSelection();
        } else if ((this.selectedCell instanceof AbstractLink)
                        && ((AbstractLink) this.selectedCell).getPage() instanceof Leaf.Anchor) {
            Branch branch = ((AbstractLink) this.selectedCell).getPage();
            EditorFacade.resetIfCurrent(branch);
            branch.setEnabled(false);
            relayout();
            refreshSelection();
        }
    }

    protected final boolean canDragSelectedHandle() {
        return true;
    }

    protected void applyStyleChain(LayoutNode link, int styleId) {
        if (link == null) {
            return;
        }
        link.firstInLine();
        link.lastInLine();
        LayoutNode last = link;
        LayoutNode current = link;
        // walks from the node up to the last one, which is the node itself
        while (true) {
            LayoutBits.setSlotA(current, styleId);
            current.setFlagEight(true);
            if (current == last) {
                return;
            }
            current = current.nextNode();
        }
    }

    /**
     * Selected cells get the focus style, and tree rows also get label styling; unselected cells
     * return to the normal style.
     */
    protected void markCellsSelected() {
        applyStyleChain(this.selectedCell, focusStyle);
        if (this.selectedCell != null) {
            updateLabelStyle(this.selectedCell);
        }
    }

    protected void markCellsUnselected(LayoutNode link) {
        applyStyleChain(link, normalStyle);
        if (link != null) {
            clearStyle(link);
        }
    }

    /**
     * Only rows preceded by a pin, that is tree entries, are restyled; header text is left as it
     * is.
     */
    protected void updateLabelStyle(LayoutNode action) {
        if (action == null) {
            return;
        }
        if (!(action.prevNode() instanceof Pin)) {
            return;
        }
        Pin startCell = (Pin) action.prevNode();
        ColorSpec fullDescriptor = LayoutBits.getColorAt(
                        action, this.layers, 16);
        ColorSpec prefix = LayoutBits.getColorAt(
                        action, this.layers, 15);
        // The level takes the layer 15 color with the hover style, while the depth takes the layer
        // 16 color with the label style.
        Indenter.applyLevel(action, prefix, hoverStyle);
        Indenter.clearDepth(action, fullDescriptor, labelStyle);
    }

    protected void clearStyle(LayoutNode cell) {
        Indenter.applyDepth(cell, normalStyle);
        Indenter.clearDepth(cell, normalStyle);
    }

    public final boolean isPopupShown() {
        return this.popupShown;
    }

    /**
     * Picks the cursor for a row and sets popupShown. Rows that cannot open a popup get cursor id
     * 13 or 12 from the nearest selectable cell's flags, otherwise 0; popup rows get 5 and set
     * popupShown, except the root when includeAll is false.
     */
    public void setCenter(LayoutNode action) {
        this.popupShown = false;
        Toolkit2 gfx2d = Toolkit2.getInstance();
        // A null row takes this branch and is passed to findSelectableCell.
        if ((action == null) || !isSelectableCell(action)
                        || !(action instanceof LayoutBox)
                        || !canShowPopup((LayoutBox) action)) {
            LayoutNode popupOwner = findSelectableCell(action);
            if (popupOwner == null) {
                gfx2d.setCursor(getSkin(),
                                0);
            } else if (popupOwner instanceof LayoutBox) {
                if (((LayoutBox) popupOwner).hasFlagFour()) {
                    gfx2d
                                    .setCursor(
                                                    getSkin(),
                                                    13);
                } else if (((LayoutBox) popupOwner).detach()) {
                    gfx2d
                                    .setCursor(
                                                    getSkin(),
                                                    12);
                } else {
                    gfx2d.setCursor(
                                    getSkin(),
                                    0);
                }
            } else {
                gfx2d.setCursor(getSkin(),
                                0);
            }
        } else {
            if ((((LayoutBox) action).context.isRoot() && !this.includeAll)) {
                gfx2d.setCursor(getSkin(),
                                0);
                return;
            }
            gfx2d
                            .setCursor(
                                            getSkin(),
                                            5);
            this.popupShown = true;
        }
    }

    /**
     * Restores cursor 0 and clears popupShown; the press and drag handlers call this before
     * setCenter recomputes both.
     */
    public void onItemDetached(LayoutNode action) {
        Toolkit2 gfx2d = Toolkit2.getInstance();
        gfx2d.setCursor(getSkin(), 0);
        this.popupShown = false;
    }

    public final TreeNode getSelectedNode() {
        return this.selectedNode;
    }

    public final boolean isSelectionFlagged() {
        return this.selectionFlag;
    }

    public final String getSelectionKey() {
        return this.selectionKey;
    }

    final boolean isSelected(LayoutBox cell) {
        return this.selectedNode == cell.context;
    }

    /**
     * A row with no node, or the root when includeAll is false, leaves the selection unchanged.
     */
    private void selectNode(LayoutBox cell) {
        if (cell.context == null
                        || (cell.context.isRoot() && !this.includeAll)) {
            return;
        }
        if (this.selectedNode != null) {
            unselectNode(this.selectedNode);
        }
        this.selectedNode = cell.context;
    }

    void clearSelectedNode(LayoutBox cell) {
        this.selectedNode = null;
    }

    void unselectNode(TreeNode node) {
        this.selectedNode = null;
    }

    /**
     * Walks up through the chain returned by hasFlagTwo and returns true as soon as one ancestor's
     * slot-B type is 2, 3, 5, 6, 8 or 9; returns false when the chain ends.
     */
    final boolean hasUsedAncestor(LayoutBox action) {
        LayoutBox context = null;
        LayoutBox ancestor = action.hasFlagTwo();
        while (ancestor != null) {
            int type = LayoutBits.getSlotB(ancestor);
            if (type == 2 || type == 3 || type == 8
                            || type == 9 || type == 5 || type == 6) {
                return true;
            }
            ancestor = ancestor.hasFlagTwo();
        }
        return false;
    }

    /**
     * popupMode 2 uses the show-uses toggle and 1 the file-view and hierarchy toggle; any other
     * mode throws.
     */
    private void applyPopupAction(LayoutBox parent) {
        if (this.popupMode == 2) {
            setPendingPopupState(parent);
        } else if (this.popupMode == 1) {
            setHierarchyPopupState(parent);
        } else {
            throw new RuntimeException("unknown popup routine: " + this.popupMode);
        }
    }

    /**
     * Mode 2 allows a popup on every row; mode 1 only on rows that hasUsages accepts.
     */
    private boolean canShowPopup(LayoutBox parent) {
        if (this.popupMode == 2) {
            return true;
        } else if (this.popupMode == 1) {
            return hasUsages(parent);
        } else {
            throw new RuntimeException("unknown popup routine: " + this.popupMode);
        }
    }

    /**
     * Computes the pending choice as a toggle on selectionFlag. With weight 2 and 3 matching
     * children, the first press selects the node with flag false, the next sets the flag to true,
     * the next clears it again; every change uses MESSAGE_SHOWUSESINSELECTED.
     */
    private void setPendingPopupState(LayoutBox parent) {
        TreeNode context = parent.context;
        int weight = context.weigh(this.scope);
        int usageCount = TreeNode.countMatching(context.namedChildren,
                        this.scope)
                        + TreeNode.countMatching(context.anonChildren,
                                        this.scope);
        boolean canFilter = weight > 0;
        boolean canShow = usageCount > 0;
        boolean canRemove = this.selectedNode == context
                        && !this.selectionFlag;
        boolean canRemoveAll = this.selectedNode == context
                        && this.selectionFlag;
        BrowserWindow dispatcher = ((JovView) findRootGroup()).delegate;
        // The pending state starts as a copy of the current selection, so when no case below
        // applies the press is a no-op.
        this.pendingNode = this.selectedNode;
        this.pendingFlag = this.selectionFlag;
        this.pendingKey = this.selectionKey;
        if (!canRemove && !canRemoveAll) {
            if (canFilter) {
                this.pendingNode = context;
                this.pendingFlag = false;
                this.pendingKey = MESSAGE_SHOWUSESINSELECTED;
            } else if (canShow) {
                this.pendingNode = context;
                this.pendingFlag = true;
                this.pendingKey = MESSAGE_SHOWUSESINSELECTED;
            }
        } else if (canRemove && canShow) {
            // Already selected without the flag: switch the flag on if the node has matching
            // children. Selected with the flag: switch it off if the weight is positive.
            this.pendingNode = context;
            this.pendingFlag = true;
            this.pendingKey = MESSAGE_SHOWUSESINSELECTED;
        } else if (canRemoveAll && weight > 0) {
            this.pendingNode = context;
            this.pendingFlag = false;
            this.pendingKey = MESSAGE_SHOWUSESINSELECTED;
        }
    }

    // the menu cells are always null, so the writes below fail
    private void setPopupStateSlots(LayoutBox parent) {
        final PopupMenuHandler model = this.rightLayout;
        TreeNode context = parent.context;
        int weight = context.weigh(this.scope);
        int usageCount = TreeNode.countMatching(context.namedChildren,
                        this.scope)
                        + TreeNode.countMatching(context.anonChildren,
                                        this.scope);
        this.rightCell.enabled = weight > 0;
        this.rightCell.enabled = usageCount > 0;
        this.rightCell.checked = this.selectedNode == context
                        && !this.selectionFlag;
        this.rightCell.checked = this.selectedNode == context
                        && this.selectionFlag;
        BrowserWindow dispatcher = ((JovView) findRootGroup()).delegate;
    }

    /**
     * The result depends on a positive weight: weight 3 gives true whatever the mark count, weight
     * 0 gives false.
     */
    private boolean hasUsages(LayoutBox parent) {
        TreeNode context = parent.context;
        int weight = context.weigh(this.scope);
        int uses = MarkedTree.countMarks(context, null);
        boolean canFilter = weight > 0;
        return canFilter || ((weight > 0) && (uses > 0));
    }

    /**
     * Computes the pending choice between file view and hierarchy, always with the flag false.
     * With weight 2 and 1 mark, the first press picks MESSAGE_HIERARCHY, the next
     * MESSAGE_FILEVIEW, the next MESSAGE_HIERARCHY again; with no marks only MESSAGE_FILEVIEW is
     * available.
     */
    private void setHierarchyPopupState(LayoutBox parent) {
        final PopupMenuHandler model = this.leftLayout;
        TreeNode context = parent.context;
        int weight = context.weigh(this.scope);
        int uses = MarkedTree.countMarks(context, null);
        boolean canFilter = weight > 0;
        boolean canShow = (weight > 0) && (uses > 0);
        // Compared by identity: selectionKey is only assigned from pendingKey, which holds null or
        // one of these constants.
        boolean canRemove = this.selectedNode == context
                        && this.selectionKey == MESSAGE_FILEVIEW;
        boolean canRemoveAll = this.selectedNode == context
                        && this.selectionKey == MESSAGE_HIERARCHY;
        BrowserWindow dispatcher = ((JovView) findRootGroup()).delegate;
        // The pending state starts as a copy of the current selection, so when no case applies the
        // press changes nothing.
        this.pendingNode = this.selectedNode;
        this.pendingFlag = this.selectionFlag;
        this.pendingKey = this.selectionKey;
        if (!canRemove && !canRemoveAll) {
            if (canShow) {
                this.pendingNode = context;
                this.pendingFlag = false;
                this.pendingKey = MESSAGE_HIERARCHY;
            } else if (canFilter) {
                this.pendingNode = context;
                this.pendingFlag = false;
                this.pendingKey = MESSAGE_FILEVIEW;
            }
        } else if (canRemove && canShow) {
            this.pendingNode = context;
            this.pendingFlag = false;
            this.pendingKey = MESSAGE_HIERARCHY;
        } else if (canRemoveAll && canFilter) {
            this.pendingNode = context;
            this.pendingFlag = false;
            this.pendingKey = MESSAGE_FILEVIEW;
        }
    }

    // the menu cells are always null, so the writes below fail
    private void setPopupFlags(LayoutBox parent) {
        final PopupMenuHandler model = this.leftLayout;
        TreeNode context = parent.context;
        int weight = context.weigh(this.scope);
        int uses = MarkedTree.countMarks(context, null);
        this.leftCell.enabled = weight > 0;
        this.leftCell.enabled = (weight > 0) && (uses > 0);
        this.leftCell.checked = this.selectedNode == context
                        && this.selectionKey == MESSAGE_FILEVIEW;
        this.leftCell.checked = this.selectedNode == context
                        && this.selectionKey == MESSAGE_HIERARCHY;
        BrowserWindow dispatcher = ((JovView) findRootGroup()).delegate;
    }
}
