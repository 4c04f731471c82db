/*
 * Builds and drives a three-pane grep results view: a package tree of matches in the upper left, a
 * list of uses for the selected packages in the upper right, and below them a source view under a
 * one-line header. A package tree event rebuilds the uses list through refreshResults. Selections
 * from the class and details views, and rows chosen in the uses editor, go to showSelectedNodeAt
 * or showNodeAndMarkSelection. These load a source snapshot into resultsTree and flag the chosen
 * use. runQueryInBackground cancels any running query, then starts a RetryWorker whose runnable
 * walks the tree with a GrepWalker and whose callback pushes results into the package tree.
 * Divider positions are kept in static fields, so each newly built panel starts from the positions
 * last captured.
 */
package app.obrerio.ui;

import app.colorize.DetailsView2;
import app.colorize.Colorizer;
import app.colorize.DetailsView;
import app.colorize.JavaJump;
import app.colorize.SchematicTool;
import app.explorer.UsageTreeView;
import app.gate.ui.HierarchyView;
import app.javadoc.ParagraphLayout;
import app.layout.flags.BasePainter;
import app.layout.flags.PageView;
import app.pattern.GrepWalker;
import app.pattern.PathPattern;
import app.query.ClassTreeBuilder;
import app.query.CuiWalk;
import app.query.tree.InlineBox;
import app.query.tree.QueryTreeEditor;
import app.query.tree.RetryWorker;
import app.query.tree.ThreadRegistry;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.SyntaxNode;
import app.ui.style.FontSet;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;
import app.view.SettingsStore;
import app.board.input.SceneNode;
import app.board.input.Widget;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;
import naja.table.XString;
import ui.layout.EdgeSplitPanel;
import ui.layout.ProportionalLayout;
import ui.layout.SplitPanel;
import ui.layout.Wrapper;

/* Shows the packages containing matches, the uses in the selected
   packages, and the source of the selected use.
*/
public
class GrepResultsPanel2 extends Wrapper
    implements QueryTreeEditor.EditorHost
{
    /**
     * Left pane. refreshResults reads its selected node and selection flag, and the background
     * query's callback fills it.
     */
    UsageTreeView packageTree;
    /**
     * Holds the uses editor in its center. refreshResults replaces that center on each call, and
     * prevuse/nextuse events are broadcast into it.
     */
    Wrapper resultsPanel;
    
    /**
     * Source view. When its branch is a SyntaxNode.Anchor, that anchor's source tells the show
     * methods which CacheItem is already displayed, so selecting the same item again reuses the
     * snapshot.
     */
    public SchematicTool resultsTree;

    /**
     * Built by JovView.buildCuPanel. Both show methods look up the header PageView inside it under
     * JovView.cuControlAreaVpaId.
     */
    public SceneNode tabContainer;
    // divider positions, shared between panel instances
    public static int dividerLocation = SettingsStore.pbaTopLeftLeftPercent;
    /**
     * captureDividers always resets this to false, and applyDividers passes it to
     * setCollapseFirst. After buildView, the upper split's collapse setting therefore follows this
     * field, not the true set earlier in buildView.
     */
    private static boolean resetPending = false;
    public static int dividerSize = SettingsStore.pbaTbTopPercent;

    public SplitPanel upperSplit;
    public EdgeSplitPanel mainSplit;
    
    /**
     * Pushes the static divider values onto this panel's two splits. Both fields must already be
     * assigned, and the call overrides the fixed 34 and 66 set in buildView.
     */
    private void applyDividers() {
        int ms_ = GrepResultsPanel2.dividerLocation;
        boolean cc0_ = GrepResultsPanel2.resetPending;
        int size_ = GrepResultsPanel2.dividerSize;
        this.upperSplit.setPositionPixels(ms_);
        this.upperSplit.setCollapseFirst(cc0_);
        this.mainSplit.setPosition(size_);
    }

    /**
     * Saves this panel's current divider positions into the statics for the next panel. It does
     * nothing until buildView has assigned both splits.
     */
    public final void captureDividers() {
        if (this.upperSplit == null || mainSplit == null)
            return;
        GrepResultsPanel2.dividerLocation = this.upperSplit.getPosition();
        GrepResultsPanel2.resetPending = false;
        GrepResultsPanel2.dividerSize = mainSplit.getPosition();
    }
    
    /**
     * Puts the package tree and the uses editor side by side in upperSplit. It stacks the header
     * panel and the source view in a ProportionalLayout, then joins the two halves with an
     * EdgeSplitPanel, which is returned.
     */
    final SceneNode buildView(FontSet fonts_, GrepPanel files, BrowserWindow w_) {
        final boolean useOnlySyntaxTree = true;
        final ColorSpec bColumnBackground = HierarchyView.defaultStyle;
        
        UsageTreeView usageTree = new UsageTreeView(fonts_, "Packages containing matches", true, true, 2);
        SceneNode upperLeftNode = Launcher.newFragmenter(usageTree, 0, 0, 0, 0);
        this.packageTree = usageTree;
    
        this.resultsPanel = new Wrapper(Launcher.newFragmenter( 
            new QueryTreeEditor(this, fonts_),
            0, 0, 0, 0));

        // The source view starts on an anchor with no source, so the first selection finds no
        // matching item and builds a snapshot.
        SyntaxNode.Anchor nullAnchor = new SyntaxNode.Anchor(null);
        this.resultsTree = new SchematicTool(null,
                                            0, Colorizer.BACKGROUND,
                                            nullAnchor, fonts_, w_.margin);
        SceneNode lowerNode = Launcher.newFragmenter(resultsTree, 15, 0, 0, 0);
        
        final int cursorRowHeight = 0;
        // tabContainer is assigned inside this expression, so it is set before any show method can
        // look up the header in it.
        ProportionalLayout sLayout = new ProportionalLayout (new ProportionalLayout.ProportionalItem[]{
                new ProportionalLayout.ProportionalItem
                (
                     this.tabContainer = JovView.buildCuPanel(resultsTree, useOnlySyntaxTree),
                    0, cursorRowHeight
                ),
                new ProportionalLayout.ProportionalItem (lowerNode,
                    100,
                    100)
        });

        final int MATCHES_PANE_RATIO_WIDTH = 34;
        SplitPanel upperSplit = new SplitPanel (upperLeftNode, resultsPanel);
        // This value and the 66 below are replaced by applyDividers at the end of this method.
        upperSplit.setPositionPixels (MATCHES_PANE_RATIO_WIDTH);
        upperSplit.setCollapseFirst (true);
        final EdgeSplitPanel splitPanel = new EdgeSplitPanel (upperSplit, sLayout);
        final int MATCHES_PANE_RATIO_HEIGHT = 66;
        splitPanel.setPosition (MATCHES_PANE_RATIO_HEIGHT);
        // useOnlySyntaxTree is the constant true, so compact is always false.
        splitPanel.compact = !useOnlySyntaxTree;
        
        this.upperSplit = upperSplit;
        this.mainSplit = splitPanel;
        // Must follow the two field assignments above, because applyDividers reads them.
        applyDividers();
        
        return splitPanel;
    }


    /**
     * Use node currently flagged in the source view. The show methods clear its flag when a
     * different node gets flagged, so one use stays highlighted at a time.
     */
    private LayoutNode selectedNode = null;
    /**
     * Dispatches first on the widget's class, then on the event name. Names are compared with ==,
     * so they match only when the caller passes the same interned string, as string literals are.
     * An event from one of the four view types that is not that view's selection event returns
     * false and never reaches the prevuse/nextuse/editcu branches. Returns true when the event was
     * consumed.
     */
    public boolean handleEvent(Widget w_, String evt_, Object val_) {
        boolean handled = false;
        if (w_ instanceof UsageTreeView) {
            FontSet fonts_ = (FontSet)((UsageTreeView)w_).getMetrics();
            if (evt_ == "MESSAGE_SHOWUSESINSELECTED") {
                final boolean updateScreen = true;
                refreshResults(updateScreen);
                handled = true;
            }
        }
        else 
        if (w_ instanceof HierarchyView) {
            FontSet fonts_ = (FontSet)((HierarchyView)w_).getMetrics();
            if (evt_ == "SELECTED_Ti") {
                ClassTreeBuilder.Node g1 = (ClassTreeBuilder.Node)val_;      
                // The margin defaults to 8 and becomes the root JovView delegate's margin when a
                // delegate exists. The next two branches do the same.
                int indent = 8;
                if (this.findRootGroup() != null && ((JovView)this.findRootGroup()).delegate != null) {
                    indent = ((JovView)this.findRootGroup()).delegate.margin;
                }
                showSelectedFromTreeNode(true, g1, indent);
                handled = true;
            }
        }
        else
        if (w_ instanceof DetailsView) {
            FontSet fonts_ = (FontSet)((DetailsView)w_).getMetrics();
            if (evt_ == "SELECTED_Cui") {
                CacheItem bs_ = (CacheItem)val_;
                int indent = 8;
                if (this.findRootGroup() != null && ((JovView)this.findRootGroup()).delegate != null) {
                    indent = ((JovView)this.findRootGroup()).delegate.margin;
                }
                showSelectedBindingNode(true, bs_, indent);
                handled = true;
            }
        }
        else
        if (w_ instanceof DetailsView2) {
            FontSet fonts_ = (FontSet)((DetailsView2)w_).getMetrics();
            if (evt_ == "SELECTED_Tinfo") {
                ClassInfo cc_ = (ClassInfo)val_;
                int indent = 8;
                if (this.findRootGroup() != null && ((JovView)this.findRootGroup()).delegate != null) {
                    indent = ((JovView)this.findRootGroup()).delegate.margin;
                }
                showSelectedFromTreeNodeAt(true, cc_, indent);
                handled = true;
            }
        }
        else if (evt_ == "prevuse") {
            resultsPanel.broadcastEvent(evt_, val_);
            handled = true;
        }
        else if (evt_ == "nextuse") {
            resultsPanel.broadcastEvent(evt_, val_);
            handled = true;
        }
        else if (evt_ == "editcu") {
            ((JovView)this.findRootGroup()).delegate.editCompilationUnit();
            handled = true;
        }
        else if (evt_ == "RUNJGREPSCRIPT") {
            // This event is only logged; no script is run here.
            System.out.println("handle MESSAGE_RUNJGREPSCRIPT");
            handled = true;
        }
        return handled;
    }


    public ColorSpec getBackgroundColor() {
        return null;
    }

    /**
     * Invalidates the enclosing JovView container, so it is laid out and drawn again.
     */
    public final void refreshSource() {
        JovView.invalidateContainerOf(this);
    }

    /**
     * Passes on the node's class, or null for a null node, which shows the obsolete header.
     */
    public final void showSelectedFromTreeNode(boolean canvasUpdate, ClassTreeBuilder.Node g_, int margin) {
        showSelectedFromTreeNodeAt(canvasUpdate, g_ == null ? null : g_.cls, margin);
    }
    
    /**
     * The class's depth serves as the item id to locate in the snapshot. It is -1 without a class,
     * which skips the lookup.
     */
    private final void showSelectedFromTreeNodeAt(boolean canvasUpdate, ClassInfo cc_, int margin) {
        int cuId = -1;
        if (cc_ != null) {
            cuId = cc_.depth;
        }
        showSelectedNodeAt(canvasUpdate, cc_ == null ? null : cc_.getBinding(), cuId, margin);
    }

    /**
     * The id comes from the depth of the item's children ClassInfo, and stays -1 when the item or
     * that ClassInfo is null.
     */
    public final void showSelectedBindingNode(boolean canvasUpdate, CacheItem bs_, int margin) {
        int cuId = -1;
        ClassInfo cc_ = (bs_ == null) ? null : bs_.getChildren();
        if (cc_ != null) {
            cuId = cc_.depth;
        }
        showSelectedNodeAt(canvasUpdate, bs_, cuId, margin);
    }


    /**
     * Three cases decide what shows. A null bs_ gives the obsolete header and leaves the source
     * view as it is. A bs_ that is already displayed reuses the current anchor. Any other bs_ gets
     * a new snapshot from JavaJump.createSnapshot, with false as its flag. When snapshot creation
     * returns null, the header reads obsolete and the source view gets an empty anchor.
     */
    private final void showSelectedNodeAt(boolean canvasUpdate, CacheItem bs_,
                                              final int itemId, final int margin) {
        SyntaxNode.Anchor bs2 = null;
        CacheItem olcs = null;
        if (this.resultsTree.getBranch() instanceof SyntaxNode.Anchor) {
            olcs = ((SyntaxNode.Anchor)this.resultsTree.getBranch()).source;
        }
        
        if (bs_ == null) {
            bs2 = null;
        }
        else if (olcs == bs_) {
            bs2 = (SyntaxNode.Anchor) this.resultsTree.getBranch();
        }
        else {
            bs2 = JavaJump.createSnapshot(bs_, false, margin);

            if (bs2 != null) {
                // The snapshot's own source replaces bs_, so the header name and owner come from
                // what is actually displayed.
                bs_ = bs2.source;
            }
        }

        String path = null;
        if (bs_ != null && bs2 != null) {
            ItemLink ci_ = bs_.owner;
            XString es1 = (ci_ == null) ? null : (ci_.getFullName());
            StringBuffer strbuf = new StringBuffer();
            // For altName "run" and owner full name "p.Q", the header is
            // "<b>run</b>&nbsp;&nbsp;p.Q". Without an owner, nothing follows the two spaces.
            strbuf.append("<b>").append((Object) bs_.altName).append("</b>");
            strbuf.append("&nbsp;&nbsp;").append((es1 == null) ? "" : es1.toString());
            path = strbuf.toString();
        }
        else {
            final String msg = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
            path = msg;
        }
        PageView vpacu = (PageView) ((Wrapper)tabContainer.findNamed(
                                                    JovView.cuControlAreaVpaId)).getChild();
        if (vpacu != null) {
            DecoratedBranch dn = new DecoratedBranch(ParagraphLayout.parseRaw(path));
            vpacu.setContent(canvasUpdate, dn);
        }
        

        if (bs_ != null) {
            if (bs2 == null) {
                SyntaxNode.Anchor nn = new SyntaxNode.Anchor(null);
                this.resultsTree.setContent(false, nn);
            }
            else {
                // Editor state is reset before the content swap, and the snapshot is enabled
                // before it is set as content.
                EditorFacade.resetAll();
                bs2.setEnabled(true);
                this.resultsTree.setContent(false, bs2);
                // A negative id skips the search and only refreshes the current view. In that case
                // selectedNode and its flag are left untouched.
                if (itemId >= 0) {
                    LayoutNode curr_ = JavaJump.findTarget(0, this.resultsTree, itemId, true);
                    if (curr_ != null) {
                        // highlight the selected use
                        curr_.setFlagTwo(true);
                    }
                    else {
                        this.resultsTree.refreshCurrent();
                    }
                    // Only a different node is unflagged, so picking the same use again keeps its
                    // highlight. If no node was found, the old one is unflagged and selectedNode
                    // becomes null.
                    if (this.selectedNode != null && (this.selectedNode != curr_)) {
                        this.selectedNode.setFlagTwo(false);
                    }
                    this.selectedNode = curr_;
                }
                else {
                    this.resultsTree.refreshCurrent();
                }
            }
        }
        
        // The source view is repainted only when the caller asks for it.
        if (canvasUpdate) {
            SchematicTool tree = this.resultsTree;
            tree.refreshSkin();
        }
    }
   
    /**
     * Builds a fresh QueryTreeEditor filled with the uses for usageRef_, and wraps it with zero
     * insets.
     */
    private final SceneNode buildUsageView(final int itemId, CuiWalk.Item usageRef_,
                                                       boolean ppa, FontSet fonts1_) {
        BasePainter view1 = new QueryTreeEditor(this, fonts1_);
        ((QueryTreeEditor)view1).insertUses(itemId, usageRef_, ppa);
        if (view1 == null) {
            view1 = new PageView(packageTree.getBackground(),
                                          ParagraphLayout.parseRaw("Ooops... bug?"), fonts1_, false);
        }        
        return Launcher.newFragmenter(view1, 0, 0, 0, 0);
    }

    /**
     * Rebuilds the uses list from the package tree's current selection and flag, with id -1. With
     * updateScreen, the root view first resyncs its canvas size, then repaints. This step assumes
     * the root group is a JovView.
     */
    public final void refreshResults(boolean updateScreen) {
        SceneNode usageView = buildUsageView(-1,
                                 (CuiWalk.Item)packageTree.getSelectedNode(),
                                 packageTree.isSelectionFlagged(),
                                 (FontSet)packageTree.getMetrics());
        resultsPanel.setCenter(usageView);
        if (updateScreen) {
            ((JovView)this.findRootGroup()).getDisplayable().syncCanvasSize();
            ((JovView)this.findRootGroup()).getDisplayable().refreshSkin();
        }
    }


    public final void displaySourceForQuery(boolean updateScreen) {
        // Forwards with udtVersion false.
        displaySourceForQueryOptions(updateScreen, false);
    }
    
    public final void displaySourceForQueryOptions(boolean updateScreen, boolean udtVersion) {
        System.out.println("KLHG LKGH LKJG LKJG LKJG displaySourceForQuery");
    }
    
    /**
     * Without an anchor, the group's first entry is used. The index stays -1 when neither is
     * available, so no use is highlighted.
     */
    public final void showQueryUsage(boolean canvasUpdate, CuiWalk.Group queryNode, CuiWalk.Group.Entry anchor) {
        if (anchor == null && queryNode != null) {
            anchor = queryNode.first();
        }
        int idx = -1;
        if (anchor != null) {
            idx = anchor.index;
        }
        showNodeAndMarkSelection (canvasUpdate, (queryNode == null) ? null : queryNode.item, idx, false);
    }
    
    /**
     * Works like showSelectedNodeAt with three differences. The margin comes from the root
     * delegate, and createSnapshot gets true. findTarget gets mainVersion. selectedNode is updated
     * even for a negative idx, so the old highlight is cleared and selectedNode becomes null.
     */
    private final void showNodeAndMarkSelection(boolean canvasUpdate, CacheItem bs_, int idx, boolean mainVersion) {
        SyntaxNode.Anchor bs2 = null;
        CacheItem olcs = null;
        if (this.resultsTree.getBranch() instanceof SyntaxNode.Anchor) {
            olcs = ((SyntaxNode.Anchor)this.resultsTree.getBranch()).source;
        }
        
        if (bs_ == null) {
            bs2 = null;
        }
        else if (olcs == bs_) {
            bs2 = (SyntaxNode.Anchor) this.resultsTree.getBranch();
        }
        else {
            int margin = 8;
            if (this.findRootGroup() != null && ((JovView)this.findRootGroup()).delegate != null) {
                margin = ((JovView)this.findRootGroup()).delegate.margin;
            }

            bs2 = JavaJump.createSnapshot(bs_, true, margin);

            if (bs2 != null) {
                bs_ = bs2.source;
            }
        }

        String path = null;
        if (bs_ != null && bs2 != null) {
            ItemLink ci_ = bs_.owner;
            XString es1 = (ci_ == null) ? null : (ci_.getFullName());
            StringBuffer strbuf = new StringBuffer();
            strbuf.append("<b>").append((Object) bs_.altName).append("</b>");
            strbuf.append("&nbsp;&nbsp;").append((es1 == null) ? "" : es1.toString());
            path = strbuf.toString();
        }
        else {
            final String msg = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
            path = msg;
        }
        PageView vpacu = (PageView) ((Wrapper)tabContainer.findNamed(
                                                    JovView.cuControlAreaVpaId)).getChild();
        if (vpacu != null) {
            DecoratedBranch dn = new DecoratedBranch(ParagraphLayout.parseRaw(path));
            vpacu.setContent(canvasUpdate, dn);
        }
        

        if (bs_ != null) {
            if (bs2 == null) {
                SyntaxNode.Anchor nn = new SyntaxNode.Anchor(null);
                this.resultsTree.setContent(false, nn);
            }
            else {
                EditorFacade.resetAll();
                bs2.setEnabled(true);
                this.resultsTree.setContent(false, bs2);
                LayoutNode curr_ = null;
                if (idx >= 0) {
                    curr_ = JavaJump.findTarget(0, this.resultsTree, idx, mainVersion);
                    if (curr_ != null) {
                        // highlight the selected use
                        curr_.setFlagTwo(true);
                    }
                    else {
                        this.resultsTree.refreshCurrent();
                    }
                }
                else {
                    this.resultsTree.refreshCurrent();
                }
                if (this.selectedNode != null && (this.selectedNode != curr_)) {
                    this.selectedNode.setFlagTwo(false);
                }
                this.selectedNode = curr_;
            }
        }
        
        if (canvasUpdate) {
            SchematicTool tree = this.resultsTree;
            tree.refreshSkin();
        }
    }
   
    /**
     * Title row the uses editor places above its matches.
     */
    public final InlineBox getNode() {
        return new InlineBox("Matches in selected package(s):");
    }

    /**
     * Called by the uses editor for a chosen row. A row whose resetRow() is true goes to
     * displaySourceForQuery. Any other row shows its group at the editor's current endpoint, with
     * a repaint.
     */
    public final void attach(QueryTreeEditor view, InlineBox row) {
        if (row != null) {
            if (row.resetRow()) {
                boolean updateScreen = true;
                displaySourceForQuery(updateScreen);
            }
            else {
                boolean updateScreen = true;
                showQueryUsage(updateScreen, row.node, view.getCurrentEndpoint());
            }
        }
    }
    public final void attachValue(Object value, InlineBox row) {
        runOrQueue(value, row);
    }

    /**
     * While a query worker is set, the value is dropped, with a log line in debug mode. Otherwise
     * pendingQueue runs it.
     */
    private final void runOrQueue(Object value, InlineBox row) {
        if (queryThread != null) {
            if (AppFiles.debug) {
                System.out.println("zut, issue, what to do with query thread?");
            }
            return;
        }
        else {
            this.pendingQueue.runTask(value, row);
        }
    }

    /**
     * Set when runQueryInBackground starts a worker. It is cleared by cancelPending, by the next
     * runQueryInBackground, or by the runnable when its own walk ends.
     */
    private RetryWorker queryThread = null;
    private final ThreadRegistry pendingQueue =
                new ThreadRegistry();

    /**
     * Counts what was stopped: one for a running worker, one more if pendingQueue.interruptAll
     * reports an interrupt. With no worker and nothing interrupted the count stays 0 and the
     * result is false.
     */
    final boolean cancelPending() {
        int nConnected = 0;
        if (queryThread != null) {
            queryThread.cancel();
            queryThread = null;
            nConnected++;
        }
        if (pendingQueue.interruptAll()) {
            nConnected++;
        }
        return nConnected > 0;
    }

    /**
     * Does nothing without the Launcher listener tree. In that case any earlier query keeps
     * running. Otherwise the old worker and pending tasks are stopped before the callback, walker,
     * runnable and new worker are wired together.
     */
    public final void runQueryInBackground(BaseTimelineView editor) {

        MarkedTree listener = Launcher.getListener();
        if (listener == null) {
            return;
        }

        if (queryThread != null) {
            queryThread.cancel();
            queryThread = null;
        }

        pendingQueue.interruptAll();

        // One object serves as the walker's callback and as the worker's callback. The walker
        // polls shouldStop, and the worker calls onRun and onFail.
        class QueryCallback extends GrepWalker.WalkCallback implements RetryWorker.Callback  {
            RetryWorker worker;

            private GrepResultsPanel2 panel;

            public GrepWalker walker;

            /**
             * Returns true once the worker is cancelled. Otherwise it lets the worker run any step
             * that is due, so results can appear while the walk goes on.
             */
            public boolean shouldStop() {
                if (this.worker != null && this.worker.isCancelled()) {
                    return true;
                }
                
                if (this.worker != null) {
                    this.worker.runIfDue();
                }
                
                return false;
            }

            public final void onRun() {
                // Feeds the walker's current context into the package tree with the filter flag
                // true, then lays the tree out again.
                this.panel.packageTree.setNodeWithFilter(walker.cuContext, true, walker);
                this.panel.packageTree.relayout();
            }
            
            /**
             * Selects and flags the walker's context, then sets it with the filter flag false. It
             * rebuilds the uses list without repainting, then resyncs and repaints the root view
             * once.
             */
            public final void onFail() {
                this.panel.packageTree.selectedNode = this.walker.cuContext;
                this.panel.packageTree.selectionFlag = true;

                this.panel.packageTree.setNodeWithFilter(walker.cuContext, false, walker);
                final boolean updateScreen = false;
                this.panel.refreshResults(updateScreen);

                ((JovView)GrepResultsPanel2.this.findRootGroup()).getDisplayable().syncCanvasSize();
                ((JovView)GrepResultsPanel2.this.findRootGroup()).getDisplayable().refreshSkin();
            }

            public void onWalkDone() {
                if (this.worker != null) {
                    // Setting forced makes runIfDue run its step now, so the final results show
                    // when the walk ends. onWalkAborted does the same.
                    this.worker.forced = true;
                    this.worker.runIfDue();
                }
            }

            public void onWalkAborted() {
                if (this.worker != null) {                    
                    this.worker.forced = true;
                    this.worker.runIfDue();
                }
            }
            QueryCallback(GrepResultsPanel2 panel) {
                bind(panel);
            }
            private final void bind (GrepResultsPanel2 panel) {
                this.panel = panel;
            }
        }

        // The walker needs the callback when it is built, and the callback needs the walker, so
        // the walker field is filled in afterwards.
        final QueryCallback callback = new QueryCallback(this);
        GrepWalker walker = new GrepWalker(callback, true);
        callback.walker = walker;
        
        class QueryRunnable implements Runnable {
            GrepResultsPanel2 panel;
            private final BaseTimelineView timeline;
            private final MarkedTree tree;
            private final GrepWalker walker;
            
            public void run() {
                XString enclosingCaller = null;
                boolean includeDecl = true;

                // The pattern is built from the editor's contents. The walk starts from the
                // listener tree, includes declarations and has no enclosing-caller filter.
                PathPattern q = QueryBuilder.buildQuery(this.timeline);
                
                this.walker.walk(this.tree, enclosingCaller, 
                                     includeDecl, q);

                // The field is cleared when this worker's walk ends, so runOrQueue accepts new values again.
                if (this.panel.queryThread == callback.worker) {
                    this.panel.queryThread = null;
                }
            }
            
            QueryRunnable(GrepResultsPanel2 view, BaseTimelineView timelineRef, MarkedTree treeRef, GrepWalker walkerRef) {
                this.timeline = timelineRef;
                this.tree = treeRef;
                this.walker = walkerRef;
                bind(view);
            }
            private final void bind (GrepResultsPanel2 view) {
                this.panel = view;
            }
        }
        // One expression assigns both queryThread and callback.worker. The worker must be known
        // before startWorker, because shouldStop and the runnable's identity check read it.
        this.queryThread = callback.worker = new RetryWorker(new QueryRunnable(this,
                                                                               editor, listener, walker), callback, false);
        callback.worker.startWorker();
    }

    /**
     * Passes no child to the superclass, then installs the view from buildView as its center.
     */
    public GrepResultsPanel2(FontSet fonts_, GrepPanel files, BrowserWindow w_) {
        super (null);

        setCenter (buildView(fonts_, files, w_));

    }
}
