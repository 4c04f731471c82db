package app.graph.layout;

import app.board.input.SceneNode;
import app.query.Query;
import app.query.SourceMatch;
import app.query.SupertypeNode;
import app.scroll.timeline.BaseTimelineView;
import app.tree.CacheItem;
import app.tree.TreeNode;
import app.ui.style.FontSet;
import app.view.BrowserWindow;
import app.view.PageNode;
import naja.io.FileUtil;

/**
 * Query page: a set of queries with the selected one, the label filter its results are shown
 * with, and while the page is shown the QueryVisualizerPanel that runs and shows them.
 * Subclasses make the queries and build the result view. The twin of
 * app.query.tree.RenderContext.
 */
public abstract class BaseQuery extends PageNode {

    /**
     * Null until setQuerySet; getNextBar and findNextSibling dereference it.
     */
    private QuerySet querySet = null;

    /** Label filter of the selected query; all labels are set at first. */
    private SourceMatch.FileFlags filter = null;

    /**
     * Package list selection of the page this copy was made from; the panel selects the node
     * with the same key once, then clears it.
     */
    TreeNode cursorMarker = null;
    /**
     * Whether that selection was flagged; copied and refreshed together with cursorMarker.
     */
    boolean dirty = false;

    /** The panel while the page is shown; null otherwise. */
    QueryVisualizerPanel currentFrame = null;

    public final QuerySet getQuerySet() {
        return querySet;
    }

    protected final void setQuerySet(QuerySet set) {
        querySet = set;
        // Every call turns all labels back on in the filter the selected query gives, so earlier
        // narrowing is undone.
        filter = set.mainQuery.getFuture();
        filter.setAll();
    }

    /**
     * All queries of the page.
     */
    public final Query[] getNextBar() {
        return querySet.queries;
    }

    /**
     * The selected query.
     */
    public final Query findNextSibling() {
        return querySet.mainQuery;
    }

    /**
     * The label filter of the selected query.
     */
    public final SourceMatch.FileFlags getPreviousBar() {
        return filter;
    }

    /**
     * The view of the results under the selected package.
     */
    protected abstract SceneNode buildView(Query current, SourceMatch.FileFlags candidates,
            SupertypeNode stopList, boolean setFlags,
            QueryVisualizerPanel panel, FontSet fonts);

    /**
     * Shows the page's own source in the panel's canvas.
     */
    public abstract void addSpec(QueryVisualizerPanel panel, boolean repaint, boolean cache);

    /**
     * The HTML header of the page.
     */
    protected abstract String getLink();

    /**
     * The label heading the result tree.
     */
    public abstract QueryNode findPreviousSibling();

    /**
     * A copy of the page with q as the selected query.
     */
    protected abstract BaseQuery withFilter(Query q);

    /**
     * A page of its own for q, tried before withFilter; null for none.
     */
    protected PageNode createChildNode(QueryVisualizerPanel panel, Query q) {
        return null;
    }

    /**
     * The home page; pages about one element go to its package instead.
     */
    public PageNode detach() {
        return PageNode.home();
    }

    public SceneNode createView(BrowserWindow window, FontSet fonts) {
        // A new panel on each call; the previous one is not reused.
        currentFrame = new QueryVisualizerPanel(fonts, this, window);
        return currentFrame;
    }

    public boolean clearRow() {
        return true;
    }

    /**
     * Shows the page's own source, then runs the selected query, or shows its results when it
     * has run already.
     */
    public void attach(BrowserWindow window) {
        // Source is shown before the query starts.
        currentFrame.refreshTree(true, true);
        currentFrame.startQuery();
    }

    /**
     * Leaving the page keeps the divider positions and stops the query.
     */
    public void isLast() {
        // Divider positions are saved before the query stops; the panel is then dropped, so
        // hasLink gives null until createView runs again.
        if (currentFrame != null) {
            currentFrame.saveState();
            currentFrame.stopQuery(false);
        }
        currentFrame = null;
    }

    public void getDepth() {
        // Stops the query but keeps the panel, unlike isLast.
        if (currentFrame != null) {
            currentFrame.stopQuery(true);
        }
    }

    public final BaseTimelineView hasLink() {
        return currentFrame == null ? null : currentFrame.graphCanvas;
    }

    public final String findOwner() {
        CacheItem unit = getFirstChild();

        // Only a linked unit has a path; otherwise null, and findOwnerRoot is false.
        if (unit != null && unit.isLinked()) {
            return unit.getPathWithSlash();
        }
        return null;
    }

    public final boolean findOwnerRoot() {
        String f = findOwner();

        // True only when FileUtil.isFile accepts the path.
        return f == null ? false : FileUtil.isFile(f);
    }

    protected BaseQuery() {
    }

    /**
     * Copy for the history. A copy of the shown page also keeps its package list selection.
     */
    protected BaseQuery(BaseQuery basis) {
        // The query set and filter objects are shared with basis, so the copy sees the same
        // queries and labels.
        this.querySet = basis.querySet;
        this.filter = basis.filter;
        this.cursorMarker = basis.cursorMarker;
        this.dirty = basis.dirty;

        // For a shown page the panel state is saved first, then the live selection overrides the
        // fields copied above.
        if (basis.currentFrame != null) {
            basis.currentFrame.saveState();
            cursorMarker = basis.currentFrame.packageListView.getSelectedNode();
            dirty = basis.currentFrame.packageListView.isSelectionFlagged();
        }
    }
}
