/*
 * Renders a list of queries as a layout tree, each with a header cell and a one-line description,
 * and turns clicks on those cells into changes of the host panel's label filter. updateQuery
 * rebuilds the tree through buildTree, which also stores the current query and the filter that
 * selectItem, matchesFilter and ViewFilter read later. For the current query, buildTree adds a
 * status line and, once results are in, one clickable label line per result label with its count.
 * Hover-handle activation either opens browser pages for a query or applies a label click and
 * reloads the host's results. The selection hooks recolor cells by style state, so the current
 * query and its filtered labels stay marked after deselection.
 */
package app.graph.layout;

import app.board.input.Bounds;
import app.board.input.Container2;
import app.diagram.nodes.GroupedIntNode;
import app.drag.Handle;
import app.drag.ModelHandle;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.ComponentBundle;
import app.layout.flags.Indenter;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.query.Query;
import app.query.SourceMatch;
import app.query.SupertypeNode;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.text.rule.ScaledWidthRule;
import app.tree.TreeNode;
import app.tree.draw.Pin;
import app.ui.style.FontSet;
import app.ui.style.layout.ChainedElement;
import app.list.ListOps;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.PageNode;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.table.CharString;

/**
 * View listing queries with their descriptions. For the current query it also
 * shows a status line and one line per label with its result count; clicking
 * a label changes the label filter of the {@link QueryVisualizerPanel}.
 */
public class QueryView extends BasePainter {
    /** Base color the style set is created from. */
    static final ColorSpec defaultStyle = EdgeStyleSheet.defaultFont;
    /** Style set created from {@link #defaultStyle}. */
    static ColorSet[] styles = EdgeStyleSheet.createStyles(defaultStyle);
    private static final int padding = 16;
    /** Color slot passed to {@link Indenter#applyLevel}. */
    private static final int labelIndex = 17;
    /** Color slot passed to {@link Indenter#clearDepth}. */
    private static final int countIndex = 18;
    private static EdgeStyleSheet renderer;
    /** Style index for entries in their default state. */
    protected static int colorNormal = EdgeStyleSheet.STATE_OFF;
    /**
     * Style states used as colors; colorQuery and colorLabel feed applyFilterStyle, and colorCount
     * is the state markCellsSelected swaps for the pending state.
     */
    protected static int colorQuery = EdgeStyleSheet.STATE_LOCKED;
    protected static int colorLabel = EdgeStyleSheet.STATE_HIDDEN;
    protected static int colorCount = EdgeStyleSheet.STATE_FADING;
    protected static int colorError = EdgeStyleSheet.STATE_PENDING;
    protected static int colorHighlight = EdgeStyleSheet.STATE_ACTIVE;
    /** Current query; set when the tree is rebuilt. */
    private Query query;
    /** Active label filter; null means no filtering. */
    private SourceMatch.FileFlags filters;
    /** Enclosing method-entry view that owns this query panel. */
    private final QueryVisualizerPanel host;
    /** Header cell of the current query, if any. */
    private HighlightCell selectedLabel = null;
    /**
     * Tree-node filter bound to this view, so tree code can read the current label filter through
     * ViewFilter without reaching private fields.
     */
    public final ViewFilter filterAdapter = new ViewFilter(this);
    private BrowserWindow popup = null;

    /**
     * Rebuild the tree from the given queries and refresh the highlight of the
     * current query's header.
     */
    final void updateQuery(Query[] xs, Query query, SourceMatch.FileFlags filters, boolean stale) {
        // selectedLabel is reassigned inside buildTree when the current query appears in xs, so
        // the highlight below applies to the new header cell; if the current query is absent, the
        // header kept from an earlier build is used.
        setContent(false, buildTree(xs, query, filters, stale));
        if (selectedLabel != null) {
            // A header only changes the filter when its model is still the current query, so this
            // sets every label flag and refreshes the host.
            selectItem(selectedLabel, false);
        }
    }

    private void fitToWidth(int width) {
        // The width is not used; the edge marks are recomputed over the whole current branch each
        // time the bounds change.
        EdgeStyleSheet.applyEdgeMarks(this, getBranch());
    }

    /**
     * Apply a click on {@code node} to the label filter.
     * For the current query's {@link HighlightCell}: the whole filter is selected.
     * For one of its {@link ArrowShape} labels: only that label is selected, or it
     * is toggled while the host's input state is active.
     */
    private void selectItem(LayoutNode node) {
        if (node instanceof HighlightCell) {
            // Clicks on another query's header are ignored here; onHoverHandleDragged opens a page
            // for them instead.
            if ( !isHighlightOf((HighlightCell) node) ) {
                return;
            }
            filters.setAll();
            host.refresh( true);
        } else {
            if (node instanceof ArrowShape) {
                final ArrowShape arrow = (ArrowShape) node;
                // Status-line arrows are built with a null owner, so this check fails for them and
                // a click on a status line leaves the filter unchanged.
                if ( !isHighlightOf(arrow.owner) ) {
                    return;
                }
                final Container2 state = host.getSkin();
                // Example with flags {0,2}: clicking label 1 while the state is closed leaves only
                // {1}, and while it is open it toggles to {0,1,2}.
                final boolean active = state != null && state.isOpen();
                if (active == false) {
                    filters.clear();
                    filters.setFlag( arrow.index, true);
                } else {
                    filters.toggleFlag( arrow.index);
                }
                host.refresh( true);
            }
        }
    }

    /**
     * Build the layout tree for the query set.
     * For each query: a header cell and its description line.
     * For the current query additionally an optional status line and, once the
     * query has finished and is not stale, one {@link ArrowShape} line per label
     * with its result count.
     * A trailing {@link ChainNode} is replaced by an {@link OverflowRule}.
     */
    private DecoratedBranch buildTree(Query[] xs, Query query, SourceMatch.FileFlags filters, boolean stale) {
        ScaledWidthRule rule;
        DecoratedBranch root = new DecoratedBranch( null);
        LayoutNode tail = root.isLast();
        // Query and filter are stored before the loop, so isHighlightOf and matchesFilter already
        // compare against the new values while the cells are built.
        this.query = query;
        this.filters = filters;
        // Every header and label arrow is followed by a width rule with this scale, and each count
        // column uses a rule of scale 3.
        int scale = 2;
        if (xs != null && xs.length != 0) {
            for (int i = 0; i < xs.length; i++) {
                final Query item = xs[i];
                HighlightCell cell;
                // a stale current query gets a header cell without a model
                if (item == query && ( item != query || stale)) {
                    // With a non-null current query, a null model makes isHighlightOf false for
                    // this header, so clicks on it neither reset the filter nor open the listener,
                    // and no label lines are added for it.
                    cell = new HighlightCell( null);
                    ListOps.insertBefore( tail, cell);
                    ListOps.insertBefore( tail, new ScaledWidthRule( scale));
                } else {
                    cell = new HighlightCell( item);
                    ListOps.insertBefore( tail, cell);
                    ListOps.insertBefore( tail, new ScaledWidthRule( scale));
                }
                if ( cell != null && item == query) {
                    // Kept so updateQuery can highlight the current query's header right after the
                    // rebuild.
                    selectedLabel = cell;
                }
                String text = item.getName();
                // A query without a name still gets a description line, filled with a placeholder
                // text.
                if (text == null) {
                    text = "BUG --> you should override queryDescriptionInOneLine";
                }
                ListOps.insertBefore( tail, new ConstantNode( text));
                ListOps.insertBefore( tail, new ChainNode( false));
                if (item == query) {
                    // Only deferred and running queries show their own description, and failed
                    // ones show a fixed message; success, idle and any other state add no status
                    // line.
                    String message = null;
                    if (item.isDeferred()) {
                        message = item.getDescription();
                    } else if (item.isFailed()) {
                        message = "query couldn't execute successfully";
                    } else if (item.isSuccess()) {
                        message = null;
                    } else if (item.isIdle()) {
                        message = null;
                    } else if (item.isRunning()) {
                        message = item.getDescription();
                    }
                    if (message != null) {
                        // Index -2 and a null owner keep this status line out of every filter
                        // test, and it is indented by four spaces under the description.
                        ListOps.insertBefore( tail, new ArrowShape( 0, null, -2));
                        ListOps.insertBefore( tail, new ConstantNode( "    (" + message + ")"));
                        ListOps.insertBefore( tail, new ChainNode( false));
                    }
                }
                ChainedElement chained = null;
                // Labels appear only for the current query and only after it has finished; a stale
                // current query shows its header and status but no counts.
                if (item == query && !stale && item.isFinished() && cell != null) {
                    int count = item.maxLabel();
                    int j = 0;
                    // The bound is inclusive: with maxLabel() equal to 2, labels 0, 1 and 2 are
                    // checked.
                    while (j <= count) {
                        int n = item.countOf(j);
                        // A label with zero results is still listed when the query reports
                        // support; otherwise only labels with at least one result get a line.
                        if (n > 0 || item.isSupported()) {
                            ListOps.insertBefore( tail, new ArrowShape( n, cell, j));
                            ListOps.insertBefore( tail, new ScaledWidthRule( scale));
                            rule = new ScaledWidthRule( 3);
                            // Each ChainedElement links to the one built for the previous label
                            // and to its own scale-3 rule, which is inserted after the count so
                            // the rule follows the number it belongs to.
                            ListOps.insertBefore( tail, chained = new ChainedElement( chained, rule));
                            ListOps.insertBefore( tail, new GroupedIntNode( n));
                            ListOps.insertBefore( tail, rule);
                            ListOps.insertBefore( tail, new ConstantNode( item.labelOf(j)));
                            ListOps.insertBefore( tail, new ChainNode( false));
                        }
                        j++;
                    }
                }
            }
            // Only a ChainNode that ends the last line is swapped; an empty or null query array
            // leaves the root with no children.
            if ( tail.prevNode() instanceof ChainNode) {
                ListOps.unlink( tail.prevNode());
                ListOps.insertBefore( tail, new OverflowRule());
            }
            return root;
        }
        return root;
    }

    public void measure(Bounds bounds) {
        super.measure( bounds);
        // Example with a line height of 14: the preferred height becomes 28, the minimum is raised
        // to at least 28, and the maximum is pinned to that minimum so the view never grows past
        // it.
        int height = 2 * getMetrics().lineHeight;
        bounds.prefY = height;
        bounds.minY = height > bounds.minY ? height : bounds.minY;
        bounds.maxY = bounds.minY;
    }

    public void layoutChildren(int width, int height) {
        // nop
    }

    public void onBoundsChanged(int x, int y, int width, int height) {
        fitToWidth( width);
    }

    protected boolean isSelectableCell(LayoutNode node) {
        return node instanceof ArrowShape || node instanceof HighlightCell;
    }

    protected boolean isSingleCellSelection() {
        return false;
    }

    protected Handle createSelectionHandle(LayoutNode node, int yOffset) {
        // Only SourceNode cells get a selection handle; any other cell gets none.
        if (node instanceof SourceNode == false) return null;

        final SourceNode source = (SourceNode) node;
        final CharString text = source.getText();

        ConstantNode label = new ConstantNode( text);

        // The copied state makes the label inside the handle keep the style flags of the cell it
        // stands for.
        LayoutBits.copyState( source, label);

        FontSet fonts = (FontSet) this.getMetrics();
        final DecoratedBranch branch = new DecoratedBranch( label);
        ColorSpec color = LayoutBits.getLeftColor( node, layers);

        final ComponentBundle bundle = new ComponentBundle( layers, branch, color, fonts);

        final ColorSpec frameColor = Theme.frameGc;

        final int border = 1, inset = fonts.spacing;
        final Handle handle = new ModelHandle( this, bundle, frameColor, border, inset);

        handle.autoSizeDefault();

        // The node is measured against the view width and then placed one spacing unit further
        // right, so the handle sits just past the cell's text.
        int width = node.measureEnd( this, fonts, getWidth());
        int spacing = fonts.spacing;

        node.place( this, fonts, width + spacing, spacing);
        int x = getX();
        getY();
        // Example with width 100, border 1 and inset 4: the handle moves to the view's x plus 95,
        // and its top is raised by 5 above the cell's y offset so the frame surrounds the text.
        handle.moveTo( x + width - border - inset, getY() + yOffset - inset - border);

        handle.setTracking( true);
        return handle;
    }

    protected Handle createHoverHandle(LayoutNode node, int yOffset) {
        return null;
    }

    protected boolean canDragHoverHandle() {
        return true;
    }

    /**
     * Activate the currently selected item at ({@code x, y}).
     * For the current query's {@link HighlightCell}: shows a listener in the
     * {@link BrowserWindow} that works on the host's first page.
     * For another query's {@link HighlightCell}: shows the host's page for that
     * query in the {@link BrowserWindow}.
     * For an {@link ArrowShape} of the current query: calls {@link #selectItem}
     * and updates the host.
     */
    protected void onHoverHandleDragged(int x, int y) {
        // The selection handle is released first so it is not left over the page or menu opened
        // below.
        if ( hasSelectedHandle()) {
            releaseSelectedHandle();
        }
        // Only headers with a model react; the header of a stale current query has none and falls
        // through without any action.
        if (selectedCell instanceof HighlightCell && ((HighlightCell) selectedCell).model != null) {
            final HighlightCell selected = (HighlightCell) this.selectedCell;
            if (isHighlightOf( selected)) {
                final BrowserWindow.NodeWindowListener listener = new BrowserWindow.NodeWindowListener() {
                    private final HighlightCell cell;

                    {
                        this.cell = selected;
                        attachTo( QueryView.this);
                    }

                    private PageNode currentNode() {
                        // Asks the host's query state for its visible page at the time of each
                        // callback, not when the listener was created.
                        return getHost( QueryView.this).queryState.isVisible();
                    }

                    public void dispatch(BrowserWindow window) {
                        final PageNode page = currentNode();
                        if (page != null) {
                            window.goTo( page);
                        }
                    }

                    public void onOwn(BrowserWindow window) {
                        // Choosing this view resets the filter to all labels through selectItem
                        // and then reloads the host's results with the new filter.
                        QueryView.selectFrom( QueryView.this, cell);
                        getHost( QueryView.this).reloadResults();
                        QueryView.this.onItemDetached( QueryView.this.getHoverCell());
                        QueryView.this.setCenter( QueryView.this.getHoverCell());
                    }

                    public void onOther(BrowserWindow window) {
                        final PageNode page = currentNode();
                        if (page != null) {
                            attachPage( window, page);
                        }
                    }

                    private final void attachTo(QueryView view) {
                        // nop
                    }
                };
                final JovView view = (JovView) findRootGroup();
                final BrowserWindow window = view == null ? null : view.delegate;
                if (window != null) {
                    window.showAt( listener, getX() + x, getY() + y);
                }
            } else {
                // A child page for the clicked query is tried first; if none is created, a page
                // from the host's query state filtered by that query is used.
                PageNode page = host.queryState.createChildNode( host, selected.model);
                if (page == null) {
                    page = host.queryState.withFilter( selected.model);
                }
                if (page != null) {
                    final JovView view = (JovView) findRootGroup();
                    final BrowserWindow window = view == null ? null : view.delegate;
                    if (window != null) {
                        window.openAt( page, getX() + x,
                                getY() + y);
                    }
                }
            }
        } else if (selectedCell instanceof ArrowShape) {
            final ArrowShape selected = (ArrowShape) this.selectedCell;
            // Label arrows are only built for the current query, so the other branch is reached
            // only when the current query changed after the tree was built.
            if (isHighlightOf( selected.owner)) {
                selectItem( selected);
                host.reloadResults();
                onItemDetached( getHoverCell());
                setCenter( getHoverCell());
            } else {
                System.out.println(
                        "tiens, since when are non-mainq labels displayable?");
            }
        }
    }

    public void relayout() {
        // Selection is cleared before the container is refreshed, and reselect runs afterwards so
        // the selection is reapplied to the refreshed viewport.
        clearSelection();
        final Container2 container = getSkin();
        container.updateViewport();
        container.invalidateAll();

        reselect();
    }

    protected boolean canPressSelectedHandle() {
        return false;
    }

    protected void onSelectedHandlePressed(int width, int height) {
        // nop
    }

    protected final boolean canDragSelectedHandle() {
        return false;
    }

    /**
     * Set the style state {@code state} for all nodes from {@code node} to its
     * {@link LayoutNode#lastNode} inclusive.
     */
    protected void fillState(LayoutNode node, int state) {
        if ( node == null) return;
        // The walk assumes lastInLine() is reached by following nextNode() from node; each visited
        // node gets the state and flag eight.
        node.firstInLine();
        final LayoutNode last = node.lastInLine();
        LayoutNode cur = node;
        while (true) {
            LayoutBits.setSlotA( cur, state);
            cur.setFlagEight( true);
            if ( cur == last) {
                return;
            }
            cur = cur.nextNode();
        }
    }

    protected void markCellsSelected() {
        // Selected headers and arrows in the normal state take the active state and those in the
        // count state take the pending state; any other state is kept, and other cells get the
        // normal state.
        int color = colorNormal;
        if (selectedCell instanceof HighlightCell || selectedCell instanceof ArrowShape) {
            if (LayoutBits.getSlotA( selectedCell) == colorNormal) {
                color = EdgeStyleSheet.STATE_ACTIVE;
            } else {
                if (LayoutBits.getSlotA( selectedCell) == colorCount) {
                    color = EdgeStyleSheet.STATE_PENDING;
                } else {
                    color = LayoutBits.getSlotA( selectedCell);
                }
            }
        }
        // A null selection returns early in fillState, and the filter styling below is skipped for
        // it.
        fillState( selectedCell, color);

        if ( selectedCell != null)
            applyFilterStyle( selectedCell);
    }

    protected void markCellsUnselected(LayoutNode node) {
        int color = colorNormal;
        if (node instanceof HighlightCell) {
            final int state = EdgeStyleSheet.STATE_FADING;
            // The current query's header and every label arrow that passes the filter stay in the
            // fading state after deselection, so the active query and filter remain visible.
            if ( ( (HighlightCell) node).model == query) {
                color = EdgeStyleSheet.STATE_FADING;
            } else color = colorNormal;
        } else if (node instanceof ArrowShape) {
            if (matchesFilter( (ArrowShape) node)) {
                color = EdgeStyleSheet.STATE_FADING;
            } else color = colorNormal;
        }
        fillState( node, color);

        if ( node != null) applyBorders( node);
    }

    protected void applyFilterStyle(LayoutNode node) {
        if (node == null) return;
        // Filter colors are applied only to a node directly preceded by a Pin; otherwise the node
        // keeps the colors set by fillState.
        if (node.prevNode() instanceof Pin == false) return;

        final Pin pin = (Pin) node.prevNode();
        // The label and count colors come from fixed color slots of the node's layers, paired with
        // the query and label style states.
        final ColorSpec countColor
                = LayoutBits.getColorAt( node, layers, countIndex);
        Indenter.applyLevel( node,
                LayoutBits.getColorAt( node, layers, labelIndex), colorQuery);

        Indenter.clearDepth( node, countColor, colorLabel);
    }

    protected void applyBorders(LayoutNode node) {
        Indenter.applyDepth( node, colorNormal);
        Indenter.clearDepth( node, colorNormal);
    }

    public void setCenter(LayoutNode node) {
        final Toolkit2 toolkit = Toolkit2.getInstance();
        // The cursor is set to 0 through the toolkit whether or not the node lies inside a
        // selectable cell.
        if ((node == null ? null : findSelectableCell( node)) == null) {
            toolkit.setCursor( getSkin(), 0);
        } else {
            toolkit.setCursor( getSkin(), 0);
        }
    }

    public void onItemDetached(LayoutNode node) {
        Toolkit2.getInstance().setCursor( getSkin(), 0);
    }

    /**
     * Return true if arrow {@code arrow} belongs to the current query and there
     * is no filter or its label is set in the filter.
     */
    public final boolean matchesFilter(ArrowShape arrow) {
        // A null filter matches every label of the current query; arrows of other queries or with
        // a null owner never match.
        return isHighlightOf( arrow.owner)
                && ( filters == null || filters.isFlagSet( arrow.index));
    }

    public final boolean isHighlightOf(HighlightCell cell) {
        // The models are compared by identity, so only the exact query object stored by buildTree
        // counts.
        return cell != null && cell.model == query;
    }

    /**
     * Static accessors used by the anonymous listener and ViewFilter to reach this view's private
     * host, selection and filter.
     */
    static QueryVisualizerPanel getHost(QueryView view) {
        return view.host;
    }

    static void selectFrom(QueryView view, LayoutNode node) {
        view.selectItem( node);
    }

    static SourceMatch.FileFlags filtersOf(QueryView view) {
        return view.filters;
    }

    public QueryView(QueryVisualizerPanel host, FontSet fonts) {
        // The view starts with an empty branch; content appears only after updateQuery calls
        // setContent.
        super( styles, new DecoratedBranch( null), defaultStyle, fonts);
        this.host = host;
        onLayoutStart();
    }

    static class ViewFilter extends TreeNode.NodeFilter {
        public final QueryView owner;

        public boolean accept(TreeNode node) {
            final SourceMatch.FileFlags flags
                    = filtersOf( owner);
            // With no filter every node is accepted; otherwise each node must be a SupertypeNode,
            // and any other type fails the cast.
            if ( flags == null) return true;
            final SupertypeNode cs = (SupertypeNode) node;
            return cs.hasMatch( flags);
        }

        public int weight(TreeNode node) {
            final SourceMatch.FileFlags flags
                    = filtersOf( owner);
            final SupertypeNode cs = (SupertypeNode) node;
            // The weight is the node's count of matches for the current flags, which are read
            // again on each call.
            return cs.countMatches( flags);
        }

        public ViewFilter(QueryView view) {
            owner = view;
        }
    }
}
