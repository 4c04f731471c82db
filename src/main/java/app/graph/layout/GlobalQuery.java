package app.graph.layout;

import app.board.input.SceneNode;
import app.layout.flags.LayoutBits;
import app.match.search.SearchResultsView;
import app.match.search.SearchUrl;
import app.query.AllTypesQuery;
import app.query.CommentQuery;
import app.query.EntitySearchHelp;
import app.query.FileSearchHelp;
import app.query.FindCommentsQuery;
import app.query.FindEntitiesQuery;
import app.query.Query;
import app.query.SourceMatch;
import app.query.StandardGrepQuery;
import app.query.StandardPhraseQuery;
import app.query.StringLiteralQuery;
import app.query.SupertypeNode;
import app.query.TypeHierarchyQuery;
import app.query.UnresolvedImportQuery;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.MethodItem;
import app.tree.TreeNode;
import app.ui.style.FontSet;
import app.view.Launcher;
import app.view.PageNode;
import naja.buffer.ObjectList;
import naja.table.CharString;

/**
 * Query page for a text typed in the address line: the queries that search the whole source
 * tree (grep, phrase, comments, string literals, type hierarchies, all files, unresolved
 * imports, entity searches), with the one at index scope selected.
 */
public class GlobalQuery extends BaseQuery {

    /** Index of the UnresolvedImportQuery in the query set. */
    private static final int UNRESOLVED_IMPORTS = 7;

    /**
     * What the page is made from: the text and the index of the selected query.
     */
    public static final class State {
        public final CharString text;
        public final int scope;

        State(CharString text, int scope) {
            this.text = text;
            this.scope = scope;
        }
    }

    private final State state;

    public final State getState() {
        return state;
    }

    /**
     * The page with the unresolved imports query selected.
     */
    public static GlobalQuery unresolvedImports(CharString text) {
        // UNRESOLVED_IMPORTS must match the position of UnresolvedImportQuery in the constructor's
        // array.
        return new GlobalQuery(text, UNRESOLVED_IMPORTS);
    }

    protected SceneNode buildView(Query current, SourceMatch.FileFlags candidates,
            SupertypeNode stopList, boolean setFlags,
            QueryVisualizerPanel panel, FontSet fonts) {
        // The entity search keeps its hits in its collector, shown by its own view.
        if (current instanceof EntitySearchHelp && ((EntitySearchHelp) current).collector != null) {
            SearchResultsView results = new SearchResultsView(panel, fonts);
            results.displayResults(kindsShown((EntitySearchHelp) current, candidates));
            return Launcher.newFragmenter(results, 0, 0, 0, 0);
        }
        NodeView view = new NodeView(panel, fonts);
        view.showItems(candidates, stopList, setFlags);
        return Launcher.newFragmenter(view, 0, 0, 0, 0);
    }

    /** The entity search's hits of the kinds the label filter lets through, taken as its collector takes them. */
    private static EntitySearchHelp.SearchCollector kindsShown(EntitySearchHelp query, SourceMatch.FileFlags filter) {
        EntitySearchHelp.SearchCollector all = query.collector;
        // No filter, or every label set: the collector is returned as is, without a copy.
        if (filter == null || filter.isAllSet()) {
            return all;
        }
        // The new collector is primed with the same codebase and class count before any hit is
        // fed.
        EntitySearchHelp.SearchCollector some = new EntitySearchHelp.SearchCollector(query);
        some.beforeResolve(null, all.codebase);
        some.classCount = all.classCount;
        // by label: named and anonymous packages, types, constructors (none found), methods, fields
        ObjectList[] lists = {all.namedPackageList, all.anonymousPackageList, all.methodList, null, all.fieldList, all.entityList};
        for (int kind = 0; kind < lists.length; kind++) {
            // A switched-off label or a null list adds nothing.
            for (int i = 0; lists[kind] != null && filter.isFlagSet(kind) && i < lists[kind].size(); i++) {
                Object hit = lists[kind].get(i);
                // The casts tie each index to its list's element type; reordering the lists breaks
                // them.
                if (kind < 2) {
                    some.onMethodMatch((TreeNode) hit);
                } else if (kind == 2) {
                    some.onCommentMatch((ClassInfo) hit);
                } else if (kind == 4) {
                    some.onLinkMatch((MethodItem) hit);
                } else {
                    some.onRefMatch((FieldItem) hit);
                }
            }
        }
        return some;
    }

    public final void addSpec(QueryVisualizerPanel r, boolean only, boolean in) {
        r.showUseIndex(only, null, -1, in);
    }

    protected String getLink() {
        // A null text shows nothing between the bold tags.
        return "<i>global queries</i>&nbsp;&nbsp;<b>"
                + (state.text == null ? "" : state.text.toString())
                + "</b>&nbsp;&nbsp;&nbsp;&nbsp;select one on the left";
    }

    public QueryNode findPreviousSibling() {
        QueryNode m = new QueryNode(CharString.fromString("Query results:"), null);
        LayoutBits.setSlotB(m, NodeStyleSheet.NODE_DRAG);
        LayoutBits.setModeTwo(m);
        return m;
    }

    /**
     * FindEntitiesQuery stands for the fast navigation page on the same text.
     */
    protected PageNode createChildNode(QueryVisualizerPanel all, Query q) {
        if (q instanceof FindEntitiesQuery) {
            // Gives a separate page on the same text, not a copy of this one.
            return new SearchUrl(state.text);
        }
        return null;
    }

    /**
     * The copy keeps the queries, and so their results.
     */
    protected BaseQuery withFilter(Query q) {
        return new GlobalQuery(this, q);
    }

    public PageNode[] hasFlagTwo() {
        return null;
    }

    public boolean hasFlagFour() {
        return true;
    }

    public PageNode isVisible() {
        // The copy keeps the state and, through BaseQuery, the shown panel's package selection.
        return new GlobalQuery(this);
    }

    public LayoutNode clearActive() {
        return new ConstantNode(state.text);
    }

    public String isActive() {
        return "[Global Queries]";
    }

    public String resetRow() {
        return "<Global Queries>";
    }

    /* **** constructors **** */
    public GlobalQuery(CharString text) {
        this(text, 0);
    }

    /**
     * A scope outside the set selects the first query.
     */
    public GlobalQuery(CharString text, int scope) {
        // Order fixes the indices: scope and UNRESOLVED_IMPORTS refer to positions here.
        Query[] r = {
                new StandardGrepQuery(text),
                new StandardPhraseQuery(text),
                new CommentQuery(text),
                new FindCommentsQuery(text),
                new StringLiteralQuery(text),
                new TypeHierarchyQuery(text),
                new AllTypesQuery(text),
                new UnresolvedImportQuery(text),
                new EntitySearchHelp(text),
                new FileSearchHelp(text),
                new FindEntitiesQuery(text)};
        // e.g. scope 11 or -1 gives 0, the grep query; state records the corrected scope.
        if (scope < 0 || scope >= r.length) {
            scope = 0;
        }
        state = new State(text, scope);
        setQuerySet(new QuerySet(r, r[scope]));
    }

    private GlobalQuery(GlobalQuery basis) {
        super(basis);
        // State has only final fields, so the copy shares it.
        this.state = basis.state;
    }

    /** Copy of basis with newActive as the selected query. */
    private GlobalQuery(GlobalQuery basis, Query newActive) {
        // Does not copy basis's package selection; cursorMarker and dirty start unset.
        this.state = new State(basis.state.text, basis.getQuerySet().indexOfQuery(newActive));
        // Same query array as basis, so results already found are kept.
        setQuerySet(new QuerySet(basis.getNextBar(), newActive));
    }
}
