/*
 * Builds and drives a query results panel made of a results list, a package tree that filters it,
 * a swappable holder for the result graph, and a source canvas with a title area for the selected
 * use's compilation unit. Package-tree selections go through updateSelection into refreshGraph,
 * which asks the BaseQuery model for a fresh view. Use selections go through showUse or
 * showSelected into showUseCallback, which loads the file and highlights the use. startQuery runs
 * or polls the main query on a worker, and handleEvent maps widget messages onto these methods.
 * Divider positions live in static fields shared by all panels.
 */
package app.graph.layout;

import app.board.input.SceneNode;
import app.board.input.Widget;
import app.colorize.Colorizer;
import app.colorize.JavaJump;
import app.colorize.SchematicTool;
import app.explorer.UsageTreeView;
import app.gate.ui.HierarchyView;
import app.javadoc.ParagraphLayout;
import app.layout.flags.PageView;
import app.query.ClassTreeBuilder;
import app.query.NodeChain;
import app.query.Query;
import app.query.SourceMatch;
import app.query.SupertypeNode;
import app.query.tree.RetryWorker;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.SyntaxNode;
import app.tree.TreeNode;
import app.ui.style.FontSet;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;
import app.view.SettingsStore;
import naja.awt.ColorSpec;
import naja.table.XString;
import ui.layout.EdgeSplitPanel;
import ui.layout.FlexBox;
import ui.layout.ProportionalLayout;
import ui.layout.Row;
import ui.layout.SplitPanel;
import ui.layout.Wrapper;

public class QueryVisualizerPanel
        extends Wrapper
        implements NodeView.Host {
    /**
     * Divider settings shared by every panel: seeded from SettingsStore, written back by saveState
     * and applied to each newly built panel by applySavedState.
     */
    public static int savedRootDivider = SettingsStore.uiqraTopLeftTbTopPercent;
    private static boolean savedOneTouch = false;
    public static int savedInnerDivider = SettingsStore.uiqraTopLeftLeftPercent;
    private static boolean savedInnerFlag = false;
    public static int savedBottomDivider = SettingsStore.uiqraTbTopPercent;

    private static final boolean DEBUG_ENABLED = false;
    private static final boolean TRACE_ENABLED = false;

    private static final int GAP_SIZE = 4;

    /**
     * The query model shown; the query returned by its findNextSibling is the main query used for
     * results, descriptions, layouts and startQuery.
     */
    final BaseQuery queryState;

    /**
     * Assigned in buildComponent, as are packageListView and resultsHolder. resultsHolder's child
     * is swapped between the result graph and an explanation page.
     */
    QueryView
            resultView;

    UsageTreeView
            packageListView;

    Wrapper
            resultsHolder;

    protected final void showStatusText(BaseQuery findNextSiblingd) {
        // Shows the model's link text in the declaration info area, found by widget id from this
        // panel, so the panel's components must already exist.
        String text = findNextSiblingd.getLink();

        Wrapper findNextNamed = (Wrapper) Widget.findNextNamed(JovView.declInfoAreaVpaId, this);
        PageView statusPanel = (PageView) findNextNamed.getChild();
        if (statusPanel != null) {
            statusPanel.setContent(false, new DecoratedBranch(ParagraphLayout.parseRaw(text)));
        }
    }

    public SceneNode queryArea;
    public SchematicTool graphCanvas;

    public EdgeSplitPanel
            leftSplitter;
    public SplitPanel
            innerSplitter;
    public EdgeSplitPanel
            rootSplitter;

    /**
     * Holds the displaced results view while an explanation page is shown in its place; null
     * otherwise.
     */
    private SceneNode savedResults = null;

    /**
     * The hint whose highlight is currently on the canvas; its highlight is cleared before a new
     * hint is applied.
     */
    private QueryVisualizerPanel.UseCallback currentCallback = null;
    /**
     * Worker of the running query, null when none runs; queueCallback and stopQuery depend on it.
     */
    private RetryWorker queryThread = null;
    private final TaskRunner pendingActions = new TaskRunner();

    private void applySavedState() {
        int rootPosition = savedRootDivider;
        boolean rootFlag = savedOneTouch;
        int innerPosition = savedInnerDivider;
        boolean innerFlag = savedInnerFlag;
        int bottomPosition = savedBottomDivider;
        // Replaces the defaults set in buildComponent (75 with fixed size, 34 pixels collapsing
        // first, 66). The two boolean fields are only ever assigned false, so fixed size and
        // first-collapse end up switched off.
        leftSplitter.setPosition(rootPosition);
        leftSplitter.setFixedSize(rootFlag);
        innerSplitter.setPositionPixels(innerPosition);
        innerSplitter.setCollapseFirst(innerFlag);
        rootSplitter.setPosition(bottomPosition);
    }


    public final void saveState() {
        // Nothing to save before buildComponent has created the splitters.
        if (leftSplitter == null || innerSplitter == null || rootSplitter == null) {
            return;
        }
        savedRootDivider = leftSplitter.getPosition();
        savedOneTouch = false;
        savedInnerDivider = innerSplitter.getPosition();
        savedInnerFlag = false;
        savedBottomDivider = rootSplitter.getPosition();
    }

    private static SceneNode wrapWithPadding(SceneNode content) {

        SceneNode result;

        result = JovView.buildDeclInfoPanel(false, GAP_SIZE);

        return new Row(result, content);
    }

    private static SceneNode passThrough(SceneNode n) {
        return n;
    }

    private static SceneNode wrapWithBorders(SceneNode content) {
        JovView.BevelBox leftEdge;
        JovView.BevelBox rightEdge;

        leftEdge = new JovView.BevelBox(false, true, GAP_SIZE);
        rightEdge = new JovView.BevelBox(false, true, GAP_SIZE);

        FlexBox left = new FlexBox(new FlexBox.Item[]{
                new FlexBox.Item(leftEdge, 0, 0),
                new FlexBox.Item(content, 100, 100),
                new FlexBox.Item(rightEdge, 0, 0),
        });

        return left;
    }

    final SceneNode buildComponent(FontSet font,
                                   BaseQuery q,
                                   BrowserWindow pp) {
        boolean isRightahgnever = false;

        ColorSpec libsyscs = QueryView.defaultStyle;
        QueryView qView = new QueryView(this, font);
        resultView = qView;
        SceneNode result = Launcher.newFragmenter(qView, 0, 0, 0, 0);

        boolean doHierarchy = true;
        UsageTreeView libsView = new UsageTreeView(font,
                "Packages containing selected query results:",
                doHierarchy,
                true,
                2
        );

        SceneNode libsScroll = Launcher.newFragmenter(libsView, 0, 0, 0, 0);
        packageListView = libsView;
        final Wrapper vuePanel;

        // The holder starts with a NodeView hosted by this panel; refreshGraph and showQueryResult
        // later replace its child.
        vuePanel = resultsHolder = new Wrapper(Launcher.newFragmenter(new NodeView(this, font), 0, 0, 0, 0));

        // An anchor with no source, so the canvas starts without a file and showUseCallback finds
        // no current file to reuse.
        SyntaxNode.Anchor anchor = new SyntaxNode.Anchor(null);

        SchematicTool graphCanvas = new SchematicTool(null, 0, Colorizer.BACKGROUND, anchor, font, pp.margin);
        this.graphCanvas = graphCanvas;

        ColorSpec searchForegroundColor = Launcher.colorA;
        ColorSpec replaceForegroundColor = Launcher.colorC;
        ColorSpec extraColor = Launcher.colorB;

        SceneNode vuePanel1 = Launcher.newFragmenter(graphCanvas, 15, 0, 0, 0);

        // queryArea is assigned inside this array because showUseCallback looks up the title label
        // in it.
        ProportionalLayout.ProportionalItem[] fbItems = new ProportionalLayout.ProportionalItem[]{
                new ProportionalLayout.ProportionalItem(queryArea = JovView.buildCuPanel(graphCanvas, isRightahgnever), 0, 0),
                new ProportionalLayout.ProportionalItem(passThrough(vuePanel1), 100, 100),
        };
        ProportionalLayout vuePanel2 = new ProportionalLayout(fbItems);

        // The results list and package tree share leftSplitter. That splitter is paired with the
        // results holder in innerSplitter, and rootSplitter pairs the padded result with the title
        // area and canvas.
        EdgeSplitPanel leftSplitter = new EdgeSplitPanel(result, libsScroll);
        leftSplitter.setPosition(75);
        leftSplitter.setFixedSize(true);

        SplitPanel innerSplitter = new SplitPanel(leftSplitter, vuePanel);
        innerSplitter.setPositionPixels(34);
        innerSplitter.setCollapseFirst(true);

        EdgeSplitPanel rootSplitter = new EdgeSplitPanel(wrapWithPadding(innerSplitter), vuePanel2);
        rootSplitter.setPosition(66);
        rootSplitter.compact = !isRightahgnever;

        // Fields are set before applySavedState, which reads them.
        this.leftSplitter = leftSplitter;
        this.innerSplitter = innerSplitter;
        this.rootSplitter = rootSplitter;

        // the saved divider positions override the defaults set above
        applySavedState();
        return rootSplitter;
    }

    public ColorSpec getBackgroundColor() {
        return null;
    }

    public final void refreshContainer() {
        JovView.invalidateContainerOf(this);
    }

    final void reloadResults() {
        // Re-applies the package tree's present selection and flag.
        showResults(packageListView.getSelectedNode(), packageListView.isSelectionFlagged());
    }

    final void showResults(TreeNode chosen, boolean flagged) {
        // Refreshes the result list, then makes the main query's root node the tree's current
        // node, which the selection logic below falls back to.
        resultView.updateQuery(queryState.getNextBar(), queryState.findNextSibling(), queryState.getPreviousBar(), false);
        packageListView.currentNode = queryState.findNextSibling().rootNode;

        loadResults(chosen, flagged);
        // Resizes and repaints the top-level view only when this panel sits under one.
        JovView top = (JovView) findRootGroup();
        if (top != null) {
            top.getDisplayable().syncCanvasSize();
            top.getDisplayable().paintSkin();
        }
    }

    private final void loadResults(TreeNode n, boolean flagged) {
        updateSelection(false, queryState.getPreviousBar(), n, flagged);
    }

    public final void refresh(boolean repaint) {
        updateSelection(repaint, queryState.getPreviousBar(), packageListView.getSelectedNode(), packageListView.isSelectionFlagged());
    }

    /**
     * Resolves which package node is selected and in which mode, pushes that into packageListView,
     * and rebuilds the graph; fileFlags decides whether a selected node still has matches.
     */
    public final void updateSelection(boolean repaint, SourceMatch.FileFlags fileFlags, TreeNode chosen, boolean flagged) {
        // A pending cursor marker overrides the arguments once. The node under the current root
        // whose handle is the same object as the marker's becomes the selection, flagged with the
        // model's dirty state, and the marker is then cleared.
        if (queryState.cursorMarker != null) {
            final BaseQuery qq1 = queryState;
            final SupertypeNode root = (SupertypeNode) packageListView.getCurrentNode();
            final SupertypeNode[] found = new SupertypeNode[1];
            if (root != null) {
                final XString wanted = qq1.cursorMarker.getHandle();
                root.visitAll(null, new SupertypeNode.TreeVisitor() {
                    public void enterNode(SupertypeNode d) {
                        if (d.getHandle() == wanted) {
                            found[0] = d;
                            // Stops the walk at the first match.
                            stop = true;
                        }
                    }
                }, true);
            }
            SupertypeNode match = found[0];
            if (match != null) {
                packageListView.selectedNode = match;
                packageListView.selectionFlag = qq1.dirty;
            }
            qq1.cursorMarker = null;
            // With no match, chosen becomes null and the fallback below picks the current root.
            chosen = match;
            flagged = qq1.dirty;
        }
        packageListView.selectedNode = chosen;
        packageListView.selectionFlag = flagged;

        {
            QueryView.ViewFilter filter = resultView.filterAdapter;

            final TreeNode selected = packageListView.getSelectedNode();
            final boolean flag = packageListView.isSelectionFlagged();

            final TreeNode chosen1;
            boolean flagged1;
            // With no selection, or one without matches for fileFlags, the current root is used,
            // flagged only when it has children passing the filter.
            if (selected == null) {
                chosen1 = packageListView.getCurrentNode();
                flagged1 = (chosen1.countChildren(filter) > 0) ? true : false;
            }
            else if (!((SupertypeNode) selected).hasMatch(fileFlags)) {
                chosen1 = packageListView.getCurrentNode();
                flagged1 = (chosen1.countChildren(filter) > 0) ? true : false;
            }
            else {
                chosen1 = selected;

                // switch the flag when the chosen mode has nothing to show
                flagged1 = flag;
                // Example: a flagged node with zero filtered children is shown unflagged, and an
                // unflagged node whose filter weight is zero is shown flagged.
                if (flagged1 && chosen1.countChildren(filter) == 0) {
                    flagged1 = false;
                }
                else if (!flagged1 && filter.weight(chosen1) == 0) {
                    flagged1 = true;
                }
            }

            packageListView.selectedNode = chosen1;
            packageListView.selectionFlag = flagged1;
            packageListView.scope = filter;

            // Reloads the tree from its current node so the new selection, flag and filter take
            // effect before the graph is rebuilt.
            packageListView.setNode(packageListView.getCurrentNode());
        }

        refreshGraph(repaint);
    }

    public final void showQueryOf(HighlightCell holder, boolean repaint) {
        if (holder != null && holder.model != null) {
            showQueryResult(holder.model, repaint);
        }
    }

    public final void showQueryResult(Query query, boolean repaint) {
        if (query == null) {
            return;
        }
        String explanation = query.getKey();
        // A query without a key shows only the back link.
        if (explanation == null) {
            explanation = "";
        }
        // The link target is the key that handleEvent routes to goBackToResults.
        String backLink = new StringBuffer().append("[<b><a href=\"")
                .append("go_back_to_query_results_after_explain_main_query")
                .append("\">::::&nbsp;Back&nbsp;to&nbsp;the&nbsp;query&nbsp;results.&nbsp;::::</a></b>]<p>").toString();
        ParagraphLayout content = ParagraphLayout.parse(new StringBuffer().append(backLink).append(explanation).append("<p>").toString());
        FontSet font = (FontSet) resultView.getMetrics();
        SceneNode view = Launcher.newFragmenter(new PageView(resultView.getBackground(), content, font), 1, 0, 0, 0);
        // Keeps the displaced view so goBackToResults can restore it.
        savedResults = resultsHolder.getChild();
        resultsHolder.setCenter(view);
        if (repaint) {
            JovView top = (JovView) findRootGroup();
            if (top != null) {
                top.getDisplayable().syncCanvasSize();
                top.getDisplayable().paintSkin();
            }
        }
    }

    private void goBackToResults() {
        goingBackToResults:
        {
            // Without a saved view there is nothing to restore.
            if (savedResults == null) {
                break goingBackToResults;
            }
            resultsHolder.setCenter(savedResults);
            // Cleared so a second back request does nothing.
            savedResults = null;

            if (true) {
                final JovView top;
                top = (JovView) findRootGroup();
                if (top != null) {
                    top.getDisplayable().syncCanvasSize();
                    top.getDisplayable().paintSkin();
                }
            }
        }
    }

    public final SceneNode getResultsComponent() {
        // Null before buildComponent has run.
        return resultsHolder == null ? null : resultsHolder.getChild();
    }

    public final void refreshGraph(boolean dirty) {
        final SupertypeNode selected = (SupertypeNode) packageListView.getSelectedNode();
        final boolean flag = packageListView.isSelectionFlagged();

        // Replaces whatever the holder shows with a view that the model builds from the main
        // query, the file flags and the tree's selection and flag.
        SceneNode result = queryState.buildView(queryState.findNextSibling(), queryState.getPreviousBar(), selected, flag, this, (FontSet) resultView.getMetrics());
        resultsHolder.setCenter(result);
        if (dirty) {
            final JovView top = (JovView) findRootGroup();
            if (top != null) {
                top.getDisplayable().syncCanvasSize();
                top.getDisplayable().paintSkin();
            }
        }
    }

    public final void showUse(boolean repaint, NodeChain chain, SourceMatch rowIndex, UseCallback hint) {
        // With only a chain, its head becomes the row, and the passed hint is replaced by the
        // head's key, or by null when the chain has no head.
        if (rowIndex == null && chain != null) {
            rowIndex = chain.getHead();
            hint = rowIndex == null ? null : rowIndex.createKey();
        }
        CacheItem cu = null;
        if (rowIndex != null) {
            cu = rowIndex.getEntity(chain);
        }

        showUseCallback(repaint, cu, hint, false);
    }

    public final void showSelected(boolean repaint, ClassTreeBuilder.Node selected) {
        // Stays -1 when no class is selected; IndexUseCallback then highlights nothing.
        int index = -1;
        final ClassInfo selectedCc =
                selected == null ? null : selected.cls;
        if (selectedCc != null) {
            index = selectedCc.depth;
        }

        showUseIndex(repaint,
                selectedCc == null ? null : selectedCc.getBinding(),
                index
                , false);
    }

    public final void refreshAll(boolean repaint) {
        refreshTree(repaint, false);
    }

    public final void refreshTree(boolean repaint, boolean cache) {
        // The model performs the refresh and is given this panel.
        queryState.addSpec(this, repaint, cache);
    }

    final void showUseIndex(boolean dirty, CacheItem cu, int index, boolean cache) {
        showUseCallback(dirty, cu, new IndexUseCallback(index), cache);
    }

    final void showUseCallback(boolean dirty, CacheItem cu, UseCallback hint, boolean cache) {
        // Source of the file already on the canvas, when the canvas holds an anchor.
        CacheItem thisFile = null;
        if (graphCanvas.getBranch() instanceof SyntaxNode.Anchor) {
            thisFile = ((SyntaxNode.Anchor) graphCanvas.getBranch()).source;
        }

        SyntaxNode.Anchor fileNode;
        if (cu == null) {
            fileNode = null;
        }
        else if (thisFile == cu) {
            fileNode = (SyntaxNode.Anchor) graphCanvas.getBranch();
        }
        else {
            // Tab width is 8 unless the root view has a delegate, whose margin is used instead.
            int tabulation = 8;
            if (findRootGroup() != null && ((JovView) findRootGroup()).delegate != null) {
                tabulation =
                        ((JovView) findRootGroup()).delegate.margin;
            }
            fileNode = JavaJump.createSnapshot(cu, true, tabulation);
            if (fileNode != null) {
                // Continues with the snapshot's source rather than the requested item.
                cu = fileNode.source;
            }
        }

        String titleText;
        // The title is a placeholder unless both an item and a snapshot exist; otherwise it links
        // to infoaboutcu and adds the owner's full name.
        if (cu == null || fileNode == null) {
            titleText = "<i>... no <b>.java</b> file selected ...</i>";
        }
        else {
            XString pm = cu.owner == null ? null : cu.owner.getFullName();

            titleText = new StringBuffer().
                    append("<a href=\"").append("infoaboutcu").append("\"><b>").
                    append((Object) cu.altName).append("</b></a>").
                    append("&nbsp;&nbsp;").append(pm == null ? "" : pm.toString()).
                    toString();
        }

        Wrapper findNamed = (Wrapper) queryArea.findNamed(JovView.cuControlAreaVpaId);
        final PageView titleLabel = (PageView) findNamed.getChild();
        if (titleLabel != null) {
            titleLabel.setContent(dirty, new DecoratedBranch(ParagraphLayout.parseRaw(titleText)));
        }

        // Without a snapshot the canvas gets an empty anchor, and the previous hint stays current.
        if (cu == null && fileNode == null) {
            fileNode = new SyntaxNode.Anchor(null);
            graphCanvas.setContent(false, fileNode);
        }
        else if (cu != null) {
            if (fileNode == null) {
                fileNode = new SyntaxNode.Anchor(null);
                graphCanvas.setContent(false, fileNode);
            }
            else {
                fileNode.setEnabled(true);
                graphCanvas.setContent(false, fileNode);

                // The old hint's highlight is removed before the new hint is stored and applied.
                if (currentCallback != null) {
                    currentCallback.clearHighlight(graphCanvas);
                }
                currentCallback = hint;

                boolean doRefresh = true;
                // A hint that finds its target does the positioning; otherwise, or with no hint,
                // the canvas is refreshed as it is.
                if (hint != null && hint.highlightUse(graphCanvas, cache)) {
                    doRefresh = false;
                }
                if (doRefresh) {
                    graphCanvas.refreshCurrent();
                }
            }
        }

        if (dirty) {
            graphCanvas.paintSkin();
        }
    }

    public boolean handleEvent(Widget source, String key, Object value) {
        // Events from a UsageTreeView or HierarchyView are handled only for their own key, and any
        // other key from them returns false. Keys before explain_main_query are compared with ==,
        // so only the same string instance, such as an interned literal, matches.
        if (source instanceof UsageTreeView) {
            FontSet font = (FontSet) ((UsageTreeView) source).getMetrics();
            if (key == "MESSAGE_SHOWUSESINSELECTED") {
                refreshGraph(true);
                return true;
            }
        }
        else if (source instanceof HierarchyView) {
            FontSet font = (FontSet) ((HierarchyView) source).getMetrics();
            if (key == "SELECTED_Ti") {
                ClassTreeBuilder.Node newCc = (ClassTreeBuilder.Node) value;
                showSelected(true, newCc);
                return true;
            }
        }
        else if (key == "prevuse") {
            resultsHolder.broadcastEvent(key, value);
            return true;
        }
        else if (key == "nextuse") {
            resultsHolder.broadcastEvent(key, value);
            return true;
        }
        else if (key == "editcu") {
            ((JovView) findRootGroup()).delegate.editCompilationUnit();
            return true;
        }
        else if (
                key != null && key.equals(
                        "explain_main_query"
                )
        ) {
            showQueryResult(queryState.findNextSibling(), true);
            return true;
        }
        else if (
                key != null && key.equals(
                        "go_back_to_query_results_after_explain_main_query"
                )
        ) {
            goBackToResults();
            return true;
        }
        else if (
                key != null && key.equals(
                        "MESSAGE_PRETENDPRESSEDOVERORIGIN"
                )
        ) {
            // Only a QueryResultNode model handles this key, and only a ScriptsNode handles the
            // script key below; other models return false.
            if (queryState instanceof QueryResultNode) {
                NodeView.attachFormatter(true, (QueryResultNode) queryState,
                        ((QueryResultNode) queryState).getObject(), (JovView) findRootGroup());
                return true;
            }
        }
        else if (
                key != null && key.equals(
                        "MESSAGE_REALLYRUNSCRIPT"
                )
        ) {
            if (queryState instanceof ScriptsNode) {
                ((ScriptsNode) queryState).runActiveEditor();
                return true;
            }
        }
        return false;
    }

    private final SceneNode buildGraph(int mode, SupertypeNode node, boolean flagged, ClassTreeBuilder builder, FontSet font) {
        SceneNode view;

        view = queryState.buildView(queryState.findNextSibling(), queryState.getPreviousBar(), node, flagged, this, font);

        if (view == null) {
            view = Launcher.newFragmenter(new PageView(resultView.getBackground(),
                    ParagraphLayout.parseRaw("Ooops... bug(no graph visualizer)?"),
                    font,
                    false), 0, 0, 0, 0);
        }

        return view;
    }

    public final void startQuery() {
        // Without a launcher listener no query is started.
        if (Launcher.getListener() == null) {
            return;
        }

        // Any earlier worker is cancelled and queued layouts are interrupted before the new run
        // starts.
        if (queryThread != null) {
            queryThread.cancel();
            queryThread = null;
        }

        pendingActions.interruptAll();

        {
            final Query current = queryState.findNextSibling();
            // onRun redraws the results with the query marked as running, and onFail reloads the
            // final results.
            final Query.QueryCallback completion = new Query.QueryCallback() {
                public final void onRun() {
                    resultView.updateQuery(queryState.getNextBar(), queryState.findNextSibling(), queryState.getPreviousBar(), true);
                    resultView.relayout();
                }


                public final void onFail() {
                    reloadResults();
                }

                public final void onRelease(Query q) {
                    // Clears the field only if it still names this worker, so a worker started
                    // later is kept.
                    if (queryThread == worker) {
                        queryThread = null;
                    }
                }
            };

            // An idle query is executed and its worker kept; a query already running is polled
            // instead.
            if (current.isIdle()) {
                queryThread = current.execute(completion);
            }
            else {
                // polls the running query and refreshes the view until it stops
                Runnable worker = new Runnable() {
                    long delay = 100;

                    public synchronized void run() {
                        try {
                            // Every 100 ms while the query runs, the result view is redrawn. When
                            // it stops, onFail reloads the results, and the field is cleared even
                            // if that throws.
                            while (current.isRunning()) {
                                completion.onRun();
                                try {
                                    Thread.sleep(delay);
                                }
                                catch (Throwable e) {
                                }
                            }
                            completion.onFail();
                        }
                        finally {
                            queryThread = null;
                        }
                    }
                };

                queryThread = new RetryWorker(worker, completion, false);
            }
            // execute may return no worker, so a worker is started only when one exists.
            if (queryThread != null) {
                queryThread.startWorker();
            }
        }
    }

    /**
     * A hint for showing a use on the canvas: highlightUse returns true when it found and marked a
     * target, and clearHighlight removes that mark.
     */
    public static abstract class UseCallback {
        public abstract boolean highlightUse(SchematicTool canvas, boolean restorePanningFlag);

        public abstract void clearHighlight(SchematicTool canvas);

        public boolean canNavigate() {
            return false;
        }

        public boolean canRefresh() {
            return false;
        }

        public void onShow() {
        }

        public void onHide() {
        }
    }

    public static class IndexUseCallback
            extends UseCallback {
        private final int index;
        private LayoutNode highlight = null;

        public IndexUseCallback(int i) {
            index = i;
        }

        public final boolean highlightUse(SchematicTool canvas, boolean restorePanningFlag) {
            final LayoutNode highlightNew;
            // A negative index marks nothing and returns false, so showUseCallback refreshes the
            // canvas instead.
            if (index < 0) {
                highlightNew = null;
            }
            else {
                highlightNew = JavaJump.findTarget(0, canvas, index, restorePanningFlag);
                if (highlightNew != null) {
                    highlightNew.setFlagFour(true);
                }
            }
            // Remembered so clearHighlight resets the flag on the same node.
            highlight = highlightNew;
            return highlightNew != null;
        }

        public final void clearHighlight(SchematicTool canvas) {
            if (highlight != null) {
                highlight.setFlagFour(false);
            }
            highlight = null;
        }
    }

    public QueryVisualizerPanel(FontSet font,
                                BaseQuery q,
                                BrowserWindow pp
    ) {
        super(null);
        queryState = q;
        // The component is built before showStatusText, which searches it for the info area.
        setCenter(buildComponent(font, q, pp));

        showStatusText(q);
    }

    public final QueryNode getSelection() {
        return queryState.findPreviousSibling();
    }

    public final void attach(NodeView view, QueryNode node) {
        QueryNode current = node;

        if (current != null) {
            // A visible node refreshes the whole tree; otherwise its spec is shown with the view's
            // span and highlight.
            if (current.isVisible()) {
                refreshAll(true);
            }
            else {
                showUse(true, current.spec, view.getSpan(), view.getHighlight());
            }
        }
    }

    public final void bindValue(Object v, QueryNode pan) {
        queueCallback(pan);
    }

    private final void queueCallback(QueryNode pan) {
        // While a query worker exists the request is dropped, with a note printed in debug mode;
        // otherwise the TaskRunner lays out the main query for the node.
        if (queryThread != null) {
            if (AppFiles.debug) {
                System.out.println("zut, issue, what to do with query thread?");
            }
            return;
        }
        pendingActions.runLayout(queryState.findNextSibling(), pan);
    }

    /**
     * Returns true when a worker was cancelled or queued actions were interrupted. For example, a
     * running worker with nothing queued counts 1 and gives true.
     */
    final boolean stopQuery(boolean wait) {
        int action = 0;

        if (queryThread != null) {
            queryThread.cancelNow(wait);
            queryThread = null;
            action++;
        }

        if (pendingActions.interruptAll()) {
            action++;
        }

        return action > 0;
    }

    public final String textFor(NodeChain spec, SourceMatch match) {
        // Both delegate to the main query and give null or 0 when the model or its main query is
        // absent.
        if (queryState != null && queryState.findNextSibling() != null) {
            return queryState.findNextSibling().describeLink(spec, match);
        }
        return null;
    }

    public final byte getDepth() {
        if (queryState != null && queryState.findNextSibling() != null) {
            return queryState.findNextSibling().kind();
        }
        return 0;
    }
}
