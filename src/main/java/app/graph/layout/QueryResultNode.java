/*
 * Represents the results page for one code element (a file, class, constructor, field, method,
 * token or local variable anchor) together with the queries offered for it. Each public
 * constructor turns the element into a Locator held in stableSpec. It then installs a QuerySet
 * whose first selection is the element's usage query. Every later read of the element, its file or
 * its index goes back through stableSpec against the current Launcher listener, so these lookups
 * can return null once the snapshot no longer resolves, and the page then shows obsolete or
 * placeholder text. Copies made by isVisible and withFilter share the same Locator.
 */
package app.graph.layout;

import app.view.Launcher;
import app.view.PageNode;
import app.gate.ui.HierarchyView;
import app.query.tree.RenderContext;
import app.board.input.SceneNode;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.Locator;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.Token;
import app.tree.TreeNode;
import app.tree.TypedItem;
import app.query.DependsOnQuery;
import app.query.LocalUsedByQuery;
import app.query.Query;
import app.query.SourceMatch.FileFlags;
import app.query.SupertypeNode;
import app.query.TokenNameFormatter;
import app.query.TypeHierarchyQuery2;
import app.query.UsedByMethodQuery;
import app.query.UsedByQuery;
import app.ui.style.FontSet;
import app.layout.flags.LayoutBits;
import app.list.ListOps;
import naja.table.CharString;
import naja.table.XString;

/**
 * Query results page for a single code element (file, class, member,
 * token or local variable), together with the queries that apply to it.
 */
public class QueryResultNode extends BaseQuery {
    /** the stable spec: used to lookup java model data */
    private final Locator stableSpec;

    /**
     * Chooses the renderer. The tree view is used only when the current query is a
     * TypeHierarchyQuery2 and candidates reports all flags set. Every other case, including a
     * hierarchy query with a partial candidate set, uses the flat item list. Both views are
     * wrapped by Launcher.newFragmenter with zero offsets.
     */
    protected SceneNode buildView(Query current, FileFlags candidates,
            SupertypeNode stopList, boolean setFlags,
            QueryVisualizerPanel panel, FontSet fonts) {
        if (current instanceof TypeHierarchyQuery2 && candidates.isAllSet()) {
            HierarchyView superViewer = new HierarchyView(panel, fonts);
            // Caps how many hierarchy entries the tree view is asked to show.
            int maxVisible = 250;
            superViewer.updateTree(maxVisible,
                    ((TypeHierarchyQuery2) current).hierarchy, stopList,
                    setFlags);
            return Launcher.newFragmenter(superViewer, 0, 0, 0, 0);
        } else {
            NodeView substanceViewer = new NodeView(panel, fonts);
            substanceViewer.showItems(candidates, stopList, setFlags);
            return Launcher.newFragmenter(substanceViewer, 0, 0, 0, 0);
        }
    }

    /**
     * Shows the use index of this node's file in the given panel.
     */
    public final void addSpec(QueryVisualizerPanel r, boolean only,
            boolean in) {
        // The index is looked up even when the file does not resolve, but it is passed on only
        // when a file was found.
        int i = getIndex();
        CacheItem f = getFile();
        if (f != null) {
            r.showUseIndex(only, f, i, in);
        }
    }

    /**
     * The href placed on the element's name in the HTML built by getLink, so a click on that name
     * can be recognised by this key.
     */
    public static final String PRESSED_LINK_KEY =
            "MESSAGE_PRETENDPRESSEDOVERORIGIN";

    /**
     * Builds the HTML header line from the resolved element: its kind in italics, then its name as
     * a bold link, then an argument list for constructors and methods, then the package path and,
     * except for files, the file name. The element and its file must both resolve, or the
     * obsolete-snapshot message is returned. Example for a method in Foo.java of package
     * app/tree/: <i>method</i>, the linked name, the formatted parameters, then
     * app/tree/<b>Foo.java</b>.
     */
    protected String getLink() {
        Object k = getObject();
        CacheItem f = getFile();
        if (k != null && f != null) {
            XString link = null;
            String kind = null, args = null, box = null;
            if (k instanceof Item) {
                link = ((Item) k).nameValue;
                // TypedItem is tested before MethodItem here and in the kind checks below, so an
                // object that matches both is formatted from its descriptor and labelled
                // constructor.
                if (k instanceof TypedItem) {
                    args = TokenNameFormatter
                            .toParenthesizedString(((TypedItem) k).descriptor);
                } else if (k instanceof MethodItem) {
                    args =
                            TokenNameFormatter
                            .toParenthesizedString(((MethodItem) k).parameterType);
                }
            } else if (k instanceof ClassInfo) {
                link = ((ClassInfo) k).simpleName;
            } else if (k instanceof CacheItem) {
                link = ((CacheItem) k).altName;
            } else if (k instanceof Locator.Anchor) {
                link = ((Locator.Anchor) k).ref;
            } else {
                // Any other element kind is rejected with an unchecked exception rather than given
                // a generic label.
                throw new RuntimeException(
                        "move into stableSpec, and implement for: " + k);
            }
            // Elements other than constructors and methods have no argument text; the empty string
            // keeps the word null out of the HTML.
            if (args == null) {
                args = "";
            }
            if (k instanceof TypedItem) {
                box = "constructor";
            } else if (k instanceof MethodItem) {
                box = "method";
            } else if (k instanceof FieldItem) {
                box = "field";
            } else if (k instanceof Locator.Anchor) {
                box = "localvar";
            } else if (k instanceof CacheItem) {
                box = "file";
            } else if (k instanceof ClassInfo) {
                // A ClassInfo that reports neither kind leaves box null and is labelled ??? below.
                if (((ClassInfo) k).isNotInterface()) {
                    box = "class";
                } else if (((ClassInfo) k).isInterfaceKind()) {
                    box = "interface";
                }
            }
            if (box == null) {
                box = "???";
            }

            // The package comes from the file's owner. A file with no owner, or an owner with no
            // full name, gives an empty package string.
            XString package_ = f.owner == null ? null : f.owner
                    .getFullName();
            String pack = package_ == null ? "" : package_.toString();
            // Strips one trailing slash so the separator added for non-file elements is not
            // doubled: app/tree/ becomes app/tree. A package of a single character is left
            // unchanged.
            if (pack.length() > 1 && pack.charAt(pack.length() - 1) == '/') {
                pack = pack.substring(0, pack.length() - 1);
            }
            String ret = null;
            // For a file element the link text already names the file, so the file name is not
            // appended after the package.
            if (k instanceof CacheItem) {
                ret =
                        "<i>"
                        + box
                        + "</i>&nbsp;&nbsp;"
                        + "<a href=\""
                        + PRESSED_LINK_KEY
                        + "\"><b>" + link + "</b></a>" + args
                        + "&nbsp;&nbsp;&nbsp;&nbsp;" + pack;
            } else {
                ret =
                        "<i>"
                        + box
                        + "</i>&nbsp;&nbsp;"
                        + "<a href=\""
                        + PRESSED_LINK_KEY
                        + "\"><b>" + link + "</b></a>" + args
                        + "&nbsp;&nbsp;&nbsp;&nbsp;" + pack + "/" + "<b>"
                        + f.altName + "</b>";
            }
            return ret;
        }
        return "<i><b>obsolete</b>, press refresh to update the snapshot "
                + "and rerun the query</i>";
    }

    /**
     * Builds the page heading: a draggable QueryNode carrying the element's name, followed in the
     * node list by a constant caption. The element is resolved again here, and a null element or a
     * null name gives a placeholder label instead of failing.
     */
    public QueryNode findPreviousSibling() {
        Object k = getObject();
        CharString link = null;
        if (k == null) {
            // The element no longer resolves; the placeholder label below is used.
            link = null;
        } else if (k instanceof Item) {
            link = ((Item) k).nameValue;
        } else if (k instanceof ClassInfo) {
            link = ((ClassInfo) k).simpleName;
        } else if (k instanceof CacheItem) {
            link = ((CacheItem) k).altName;
        } else if (k instanceof Locator.Anchor) {
            link = ((Locator.Anchor) k).ref;
        } else {
            throw new RuntimeException(
                    "move into stableSpec, and implement for: " + k);
        }
        if (link == null) {
            link = CharString.fromString("<obsolete or bug>");
        }
        // headLabel keeps the resolved element itself, which may be null.
        QueryNode headLabel = new QueryNode(link, k);
        ConstantNode intrinsicText = new ConstantNode(" <selected query results>:");
        ChainNode pad = new ChainNode(false);
        LayoutBits.setSlotB(headLabel, NodeStyleSheet.NODE_DRAG);
        LayoutBits.setModeTwo(headLabel);
        LayoutBits.setSlotB(intrinsicText, NodeStyleSheet.NODE_HOVER);
        LayoutBits.setSlotB(pad, NodeStyleSheet.NODE_HOVER);
        // Links the caption after the label, so the returned label is the head of that chain.
        ListOps.insertAfter(headLabel, intrinsicText);
        return headLabel;
    }

    /**
     * Each setup method below builds the query list for one element kind. The usage query is
     * assigned inside the array initializer, so the same instance appears in the list and is also
     * passed to QuerySet as the query selected first.
     */
    private void setupFileRules(CacheItem f) {
        UsedByQuery usage = null;
        Query[] r = {
                usage = new UsedByQuery(f), 
                new DependsOnQuery(f)};
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    private void setupClassRules(ClassInfo k) {
        UsedByQuery usage = null;
        // Classes get two UsedByQuery entries; the second is built with the extra true argument,
        // and only the first is the default selection.
        Query[] r = {
                usage = new UsedByQuery(k),
                new TypeHierarchyQuery2(k),
                new UsedByQuery(k, true),
                new DependsOnQuery(k)};
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    private void setupConstructorRules(TypedItem dconst) {
        UsedByQuery usage = null;
        Query[] r = {usage = new UsedByQuery(dconst),
                new DependsOnQuery(dconst)};
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    private void setupMethodRules(MethodItem m) {
        UsedByMethodQuery usage = null;
        // Array initializer elements are evaluated left to right, so usage is already assigned
        // when its flags, overriddenQuery and overridingQuery members are read for the following
        // slots.
        Query[] r = {usage = new UsedByMethodQuery(m), usage.flags,
                usage.overriddenQuery, usage.overridingQuery,
                new DependsOnQuery(m)};
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    private void setupFieldRules(FieldItem f) {
        UsedByQuery usage = null;
        Query[] r = {usage = new UsedByQuery(f), new DependsOnQuery(f)};
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    private void setupPackageRules(Token memberKey) {
        LocalUsedByQuery usage = null;
        // Tokens and local variables get a single LocalUsedByQuery, which is therefore always the
        // selected query.
        Query[] r = {usage = new LocalUsedByQuery(memberKey)};
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    private void setupLocalVarRules(Locator.Anchor lowerItem) {
        LocalUsedByQuery usage = null;
        Query[] r = {usage = new LocalUsedByQuery(lowerItem)};
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    /**
     * Resolves the element's file against the current Launcher listener on every call. Nothing is
     * cached, so the result follows the live snapshot and may be null.
     */
    public final CacheItem getFile() {
        return stableSpec.lookupNode(Launcher.getListener());
    }

    final Object getObject() {
        return stableSpec.lookupValue(Launcher.getListener());
    }

    /**
     * This is the element's index as resolved by stableSpec; addSpec passes it to the use index
     * display.
     */
    final int getIndex() {
        return stableSpec.lookupIndex(Launcher.getListener());
    }

    public PageNode[] hasFlagTwo() {
        return null;
    }

    public boolean hasFlagFour() {
        return true;
    }

    /**
     * Finds the tree node that marks this element's file and wraps it as a page. The chain can
     * stop at three points (no file, no listener, or no mark for the file), and each of them gives
     * null.
     */
    public PageNode detach() {
        CacheItem f = getFile();
        if (f == null) {
            return null;
        }
        MarkedTree listener = Launcher.getListener();
        if (listener == null) {
            return null;
        }
        TreeNode top = listener.markOf(f);
        if (top == null) {
            return null;
        }
        PageNode pointer = PageNode.newTreeNode(top);
        return pointer;
    }

    /**
     * Returns a copy that shares stableSpec, and the superclass copy constructor receives the
     * original.
     */
    public PageNode isVisible() {
        return new QueryResultNode(this);
    }

    /**
     * Renders the element with its file through RenderContext. Both values come from fresh lookups
     * and may be null.
     */
    public LayoutNode clearActive() {
        Object k = getObject();
        CacheItem f = getFile();
        return RenderContext.buildView(k, f);
    }

    /**
     * Returns the text of clearActive's layout, or [invalid] when no layout or no text is
     * produced.
     */
    public String isActive() {
        LayoutNode l = clearActive();
        CharString arr = l != null ? l.getText() : null;
        if (arr != null) {
            return arr.toString();
        }
        return "[invalid]";
    }

    /**
     * Gives a short label for the element. A file that does not resolve or has no name, or an
     * element that does not resolve, gives " ... ". An Item whose name is null is not shown by
     * name and falls through to the later type checks.
     */
    public String resetRow() {
        Object k = getObject();
        CacheItem f = getFile();
        if (f == null || f.altName == null) {
            return " ... ";
        }
        if (k == null) {
            return " ... ";
        }
        if (k instanceof Item && ((Item) k).nameValue != null) {
            return ((Item) k).nameValue.toString();
        } else if (k instanceof ClassInfo && ((ClassInfo) k).asType() != null) {
            return ((ClassInfo) k).asType().toString();
        } else if (k instanceof CacheItem) {
            return ((CacheItem) k).altName.toString();
        } else if (k instanceof Locator.Anchor) {
            return ((Locator.Anchor) k).ref.toString();
        } else {
            /* not implemented */
            return " ???<BUG, please report this to " +
                    "support@tools.example>??? ";
        }
    }

    /**
     * Returns a copy of this page whose query list comes from getNextBar and whose selected query
     * is q.
     */
    protected BaseQuery withFilter(Query q) {
        return new QueryResultNode(this, q);
    }

    /* **** constructors **** */
    public QueryResultNode(CacheItem f) {
        // A file locates itself: the same CacheItem serves as both node and value.
        stableSpec = Locator.forSameNode(f, f);
        setupFileRules(f);
    }

    public QueryResultNode(ClassInfo k) {
        // Each element kind uses its own Locator factory keyed by its binding or scope, and later
        // reads go through that Locator rather than the object passed here.
        stableSpec = Locator.forCell(k.getBinding(), k);
        setupClassRules(k);
    }

    public QueryResultNode(TypedItem dconst) {
        stableSpec = Locator.forIndex(dconst.getScope(), dconst);
        setupConstructorRules(dconst);
    }

    public QueryResultNode(MethodItem r) {
        stableSpec = Locator.forLine(r.getScope(), r);
        setupMethodRules(r);
    }

    public QueryResultNode(FieldItem f) {
        stableSpec = Locator.forKey(f.getScope(), f);
        setupFieldRules(f);
    }

    public QueryResultNode(Token memberKey) {
        stableSpec = Locator.forCursor(memberKey.hasFlagFour(), memberKey);
        setupPackageRules(memberKey);
    }

    public QueryResultNode(Locator.Anchor lowerItem) {
        stableSpec = Locator.forAnchor(lowerItem);
        setupLocalVarRules(lowerItem);
    }

    private QueryResultNode(QueryResultNode basis) {
        super(basis);
        this.stableSpec = basis.stableSpec;
    }

    /** Copy of basis with newActive as the selected query. */
    private QueryResultNode(QueryResultNode basis, Query newActive) {
        // Unlike the copy used by isVisible, this constructor does not pass basis to the
        // superclass; only the Locator and the query list are carried over.
        this.stableSpec = basis.stableSpec;
        QuerySet basis2 = new QuerySet(basis.getNextBar(), newActive);
        setQuerySet(basis2);
    }
}
