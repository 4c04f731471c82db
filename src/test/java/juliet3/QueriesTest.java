/*
 * Exercises element queries and address-line global queries over a package p written under qsrc
 * and loaded as a source path. The package has three classes: Base with a field count, two
 * constructors, run and get; Sub, which extends Base and overrides run; and User, which uses both
 * and imports a type that no file defines. open goes to a query page and waits on its selected
 * query. counts and files turn a result into comparable strings: counts keeps only the labels with
 * a positive count, and files gathers the file names from the whole result tree, sorted. pageWith
 * switches a page to another of its queries through BaseQuery's private withFilter. Any test that
 * reloads sources must refresh the shared tree field afterwards.
 */
package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.board.input.Widget;
import app.graph.layout.BaseQuery;
import app.graph.layout.GlobalQuery;
import app.graph.layout.QueryResultNode;
import app.graph.layout.QueryVisualizerPanel;
import app.match.search.SearchResultsView;
import app.query.EntitySearchHelp;
import app.query.NodeChain;
import app.query.Query;
import app.query.SourceMatch;
import app.query.SupertypeNode;
import app.query.UsedByMethodQuery;
import app.text.core.LayoutNode;
import app.tree.ClassInfo;
import app.tree.Item;
import app.tree.MarkedTree;
import app.view.FileSpec;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;

import java.io.File;
import java.util.TreeSet;

import naja.table.CharString;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The element queries as the source view opens them (query pages from PageNode), and the
 * global queries of the address line, over a small tree loaded as the source-path page loads it.
 */
public class QueriesTest {

    /**
     * The loaded tree that base() and the stop test read; it has to be replaced whenever the
     * sources are loaded again.
     */
    static MarkedTree tree;

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
        File src = new File(home, "qsrc");
        write("qsrc/p/Base.java", "package p;\n\n/** The base of all, alpha beta. */\npublic class Base {\n"
                + "    protected int count;\n\n    public Base() {\n    }\n\n    public Base(int c) {\n        count = c;\n    }\n\n"
                + "    public void run(int x) {\n        count = count + x;\n    }\n\n    public int get() {\n        return count;\n    }\n}\n");
        write("qsrc/p/Sub.java", "package p;\n\n// only alpha here\npublic class Sub extends Base {\n"
                + "    public Sub() {\n        super(3);\n    }\n\n    public void run(int x) {\n        super.run(x);\n        count++;\n    }\n}\n");
        // User imports zz.Missing, which no written file declares, and holds the only string
        // literal, "hello world"; the unresolved-import and literal searches both rely on these.
        write("qsrc/p/User.java", "package p;\n\nimport zz.Missing;\n\npublic class User {\n    Base b;\n\n"
                + "    public int use() {\n        Base local = new Sub();\n        local.run(2);\n        int total = local.get();\n"
                + "        total = total + 1;\n        b = new Base(total);\n        b.count = 5;\n        String s = \"hello world\";\n"
                + "        return total + b.get();\n    }\n}\n");
        // load returns before the listener is ready, so the poll waits until the listener itself
        // resolves p.User and only then keeps that tree.
        load(FileSpec.fromDir(src.getPath()));
        waitFor(() -> type(Launcher.getListener(), "p.User") != null);
        tree = Launcher.getListener();
    }

    /** Goes to the query page as a link does and waits for its selected query to end. */
    static Query open(BaseQuery page) throws Exception {
        goTo(page);
        // The query is taken before the wait so that the same object is polled.
        Query q = page.findNextSibling();
        // Failure also ends the wait, so a failing query is reported by the test's assertions
        // rather than by a timeout.
        waitFor(() -> q.isFinished() || q.isFailed());
        return q;
    }

    /** The labels with results and their counts, as the page lists them. */
    static String counts(Query q) {
        StringBuilder b = new StringBuilder();
        // When counts is null the loop does not run and the result is "".
        for (int i = 0; q.counts != null && i < q.counts.length; i++) {
            if (q.counts[i] > 0) {
                b.append(q.labelOf(i)).append('=').append(q.counts[i]).append("; ");
            }
        }
        // This drops the trailing "; ", so reads 2 and writes 4 become "reads=2; writes (not
        // counting initialization)=4".
        return b.length() == 0 ? "" : b.substring(0, b.length() - 2);
    }

    /** The files with hits under the label filter (null: all), sorted. */
    static String files(Query q, SourceMatch.FileFlags filter) {
        // The TreeSet sorts the names and keeps a file that appears under several nodes only once.
        TreeSet<String> names = new TreeSet<>();
        collect(q.rootNode, filter, names);
        return String.join(" ", names);
    }

    static void collect(SupertypeNode n, SourceMatch.FileFlags filter, TreeSet<String> names) {
        // A null node contributes nothing; each matching entry's state name is a file path such as
        // p/Sub.java.
        NodeChain[] es = n == null ? null : n.matchingEntries(filter);
        for (int i = 0; es != null && i < es.length; i++) {
            names.add(es[i].state.getName().toString());
        }
        // Named children are walked first and then anonymous ones. A null node iterates over an
        // empty array, which stops the recursion.
        for (SupertypeNode[] kids : n == null ? new SupertypeNode[0][] : new SupertypeNode[][] {
                n.getSortedNamedChildren(), n.getSortedAnonChildren()}) {
            for (int i = 0; kids != null && i < kids.length; i++) {
                collect(kids[i], filter, names);
            }
        }
    }

    static ClassInfo base() {
        return type(tree, "p.Base");
    }

    static Item member(Item first, String name) {
        // This follows the getOwner chain starting at first and returns the first item with an
        // equal name, or null if there is none.
        for (Item m = first; m != null; m = m.getOwner()) {
            if (m.nameValue.toString().equals(name)) {
                return m;
            }
        }
        return null;
    }

    static QueryVisualizerPanel panel() {
        // The search walks the widgets from the window's view through getNextNode and returns the
        // first query panel, or null.
        for (Widget w = window.view; w != null; w = w.getNextNode()) {
            if (w instanceof QueryVisualizerPanel) {
                return (QueryVisualizerPanel) w;
            }
        }
        return null;
    }

    static app.tree.Token token(app.text.core.Branch b, String text) {
        // The search is depth-first: a nested branch is searched before the rest of its siblings,
        // so the first matching token in source order wins.
        for (LayoutNode n = b.resetRow(); n != null; n = n.nextNode()) {
            if (n instanceof app.tree.Token && text.equals(String.valueOf(n.getText()))) {
                return (app.tree.Token) n;
            }
            app.tree.Token t = n instanceof app.text.core.Branch ? token((app.text.core.Branch) n, text) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Sends a command of the window's buttons to the query panel, as its button does. */
    static void command(String key) throws Exception {
        onAwt(() -> panel().handleEvent(null, key, null));
    }

    /** The source view's file and the text of its highlighted node, if any. */
    static String highlight(BaseQuery page) {
        StringBuilder b = new StringBuilder();
        // Each highlighted node adds its text and its identity hash, so two highlights of the same
        // word, such as two "count" tokens, still give different strings.
        for (LayoutNode n = page.hasLink().getBranch().resetRow(); n != null; n = n.nextVisible()) {
            if (n.isFlagFour()) {
                b.append(n.getText()).append('@').append(System.identityHashCode(n));
            }
        }
        return b.toString();
    }

    // ---- element queries ----

    @Test
    public void usedByOfAClassAndInItsOwnBody() throws Exception {
        // Base is extended by Sub, typed by User's field b and its local variable local, created
        // by new Base(total) and called by Sub's super(3), so each label counts 1.
        BaseQuery page = PageNode.newClassNode(base());
        Query q = open(page);
        assertTrue(q.isSuccess());
        assertEquals("extends/implements T=1; fields of type T=1; local variables of type T=1; new T()=1; super=1",
                counts(q));
        assertEquals("p/Sub.java p/User.java", files(q, null));
        Query body = open((BaseQuery) pageWith(page, 2));
        assertEquals("reads=2; writes (not counting initialization)=4; direct calls=4; new T()=1; super(...)=1",
                counts(body));
        assertEquals("p/Base.java p/Sub.java p/User.java", files(body, null));
    }

    /** The copy of the page with the query at index selected, as clicking its header makes. */
    static PageNode pageWith(BaseQuery page, int index) throws Exception {
        final PageNode[] made = new PageNode[1];
        // getNextBar lists the page's queries by index, and the copy is made on the AWT thread.
        onAwt(() -> made[0] = invokeWithFilter(page, page.getNextBar()[index]));
        return made[0];
    }

    static PageNode invokeWithFilter(BaseQuery page, Query q) {
        try {
            // withFilter is not public, so it is looked up reflectively and opened; any reflective
            // failure is rethrown unchecked and fails the test.
            java.lang.reflect.Method m = BaseQuery.class.getDeclaredMethod("withFilter", Query.class);
            m.setAccessible(true);
            return (PageNode) m.invoke(page, q);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void usesOfAMethodWithOverridingOverriddenAndCallsThroughThem() throws Exception {
        // Base.run is called by Sub's super.run(x) and by User's local.run(2), which makes two
        // direct calls in two files.
        Item run = member(base().methods, "run");
        BaseQuery page = PageNode.newItemNode(run);
        Query q = open(page);
        assertTrue(q instanceof UsedByMethodQuery);
        assertEquals("direct calls=2", counts(q));
        assertEquals("p/Sub.java p/User.java", files(q, null));
        // Only Sub.run overrides Base.run, so the query at index 3 finds Sub.java alone.
        Query overriding = open((BaseQuery) pageWith(page, 3));
        assertEquals("p/Sub.java", files(overriding, null));
        Item subRun = member(type(tree, "p.Sub").methods, "run");
        BaseQuery subPage = PageNode.newItemNode(subRun);
        open(subPage);
        Query overridden = open((BaseQuery) pageWith(subPage, 2));
        assertEquals("p/Base.java", files(overridden, null));
        // The same two calls, super.run(x) and local.run(2), reach Sub.run through the method it
        // overrides.
        Query via = open((BaseQuery) pageWith(subPage, 1));
        assertEquals("calls via overridden methods=2", counts(via));
        assertEquals("p/Sub.java p/User.java", files(via, null));
    }

    @Test
    public void dependsOnOfAClass() throws Exception {
        BaseQuery page = PageNode.newClassNode(type(tree, "p.User"));
        // For User, the query at index 3 counts new Sub and new Base as creations, and run plus
        // two get calls as method calls.
        Query q = open((BaseQuery) pageWith(page, 3));
        assertTrue(q.isSuccess());
        assertEquals("uses of Types: creation=2; uses of Types: non-creation=2; uses of Constructors=2; "
                + "uses of Methods (calls)=3; uses of Fields: reads=2; uses of Fields: writes=2", counts(q));
    }

    @Test
    public void typeHierarchyWithItsView() throws Exception {
        BaseQuery page = PageNode.newClassNode(base());
        BaseQuery hier = (BaseQuery) pageWith(page, 1);
        Query q = open(hier);
        assertTrue(q.isSuccess());
        // The one pair Base.run and Sub.run accounts for each count of 1.
        assertEquals("methods (in BASE) overridden by methods in subtypes=1; methods (in subtypes) overriding methods in base=1; "
                + "subtypes overriding methods in base=1", counts(q));
        assertEquals("p/Base.java p/Sub.java", files(q, null));
        waitFor(() -> first(app.gate.ui.HierarchyView.class) != null);
    }

    @Test
    public void usesOfALocalVariable() throws Exception {
        BaseQuery user = PageNode.newClassNode(type(tree, "p.User"));
        open(user);
        // the first token "local" in User's source, its declaration, as a click there finds it
        app.tree.Token local = token(user.hasLink().getBranch(), "local");
        assertNotNull(local);
        Query q = open(PageNode.newTokenNode(local));
        assertTrue(q.isSuccess());
        // local is read twice, in local.run(2) and in local.get().
        assertEquals("reads=2", counts(q));
        assertEquals("p/User.java", files(q, null));
    }

    @Test
    public void labelFilterNextPreviousAndExplain() throws Exception {
        // count is written four times: count = c, count = count + x, count++ and b.count = 5. Its
        // two reads, in count + x and in return count, are both in Base.
        Item count = member(base().fields, "count");
        BaseQuery page = PageNode.newItemNode(count);
        Query q = open(page);
        assertEquals("reads=2; writes (not counting initialization)=4", counts(q));
        assertEquals("p/Base.java p/Sub.java p/User.java", files(q, null));
        // The page's label filter is cleared so that only reads is set, and the refresh applies it
        // to the listing.
        SourceMatch.FileFlags filter = page.getPreviousBar();
        onAwt(() -> {
            filter.clear();
            filter.setFlag(labelIndex(q, "reads"), true);
            panel().refresh(true);
        });
        assertEquals("p/Base.java", files(q, filter));
        onAwt(() -> {
            // setAll restores every label before the test steps through the uses.
            filter.setAll();
            panel().refresh(true);
        });
        // Next, Next and then Previous has to land back on the first highlight, which must be
        // non-empty.
        command(JovView.nextUseCmd);
        String first = highlight(page);
        command(JovView.nextUseCmd);
        String second = highlight(page);
        command(JovView.prevUseCmd);
        assertFalse(first.isEmpty());
        assertNotEquals(first, second);
        assertEquals(first, highlight(page));
        // Explain swaps in another results component, and Back to results has to restore the very
        // same object.
        Object results = panel().getResultsComponent();
        command(JovView.explainMainCmd);
        assertNotSame(results, panel().getResultsComponent());
        command(JovView.backToResultsCmd);
        assertSame(results, panel().getResultsComponent());
    }

    static int labelIndex(Query q, String prefix) {
        // The bound includes maxLabel itself; a prefix that is not found gives -1.
        for (int i = 0; i <= q.maxLabel(); i++) {
            if (q.labelOf(i) != null && q.labelOf(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void headerOfAPageWhoseElementNoLongerResolves() throws Exception {
        File src = new File(home, "qgone");
        write("qgone/g/Gone.java", "package g;\npublic class Gone { }\n");
        try {
            // The page is built against the first load, in which g.Gone exists.
            QueryResultNode page = new QueryResultNode(type(load(FileSpec.fromDir(src.getPath())), "g.Gone"));
            // The rewrite renames the class, and the modification time set ten seconds ahead makes
            // the file newer than the copy already loaded.
            write("qgone/g/Gone.java", "package g;\npublic class Other { }\n")
                .setLastModified(System.currentTimeMillis() + 10000);
            load(FileSpec.fromDir(src.getPath()));
            waitFor(() -> type(Launcher.getListener(), "g.Other") != null);
            // the page kept in the history is shown again: its header says the element is gone
            assertEquals("<obsolete or bug>", String.valueOf(page.findPreviousSibling().getText()));
        } finally {
            // qsrc is reloaded and tree refreshed even when an assertion fails, so the following
            // tests still see package p.
            load(FileSpec.fromDir(new File(home, "qsrc").getPath()));
            waitFor(() -> type(Launcher.getListener(), "p.User") != null);
            tree = Launcher.getListener();
        }
    }

    // ---- global queries of the address line ----

    static Query global(String text, int scope) throws Exception {
        return open(new GlobalQuery(CharString.fromString(text), scope));
    }

    @Test
    public void grepAndPhrase() throws Exception {
        // Under scope 0 the pattern al.ha matches "alpha" in Base's javadoc and in Sub's line
        // comment; under scope 1 the phrase "alpha beta" occurs only in Base.
        assertEquals("p/Base.java p/Sub.java", files(global("al.ha", 0), null));
        assertEquals("p/Base.java", files(global("alpha beta", 1), null));
    }

    @Test
    public void commentsAllWordsAnyWordAndStringLiterals() throws Exception {
        // Scope 2 needs both words in a comment, which only Base has; scope 3 accepts either word,
        // which also takes in Sub's "only alpha here".
        assertEquals("p/Base.java", files(global("alpha beta", 2), null));
        assertEquals("p/Base.java p/Sub.java", files(global("alpha beta", 3), null));
        // "hello" appears only in User's string literal.
        assertEquals("p/User.java", files(global("hello", 4), null));
    }

    @Test
    public void typeHierarchiesAllTypesAndUnresolvedImports() throws Exception {
        Query h = global("", 5);
        // Base, Sub and User are the three concrete classes.
        assertEquals("concrete classes=3", counts(h));
        assertEquals("p/Base.java p/Sub.java p/User.java", files(h, null));
        assertEquals("p/Base.java p/Sub.java p/User.java", files(global("", 6), null));
        // Only User imports a type that cannot be resolved.
        Query u = open(GlobalQuery.unresolvedImports(CharString.fromString("")));
        assertEquals("p/User.java", files(u, null));
    }

    @Test
    public void theTwoEntitySearches() throws Exception {
        // the collector's lists are named off by one kind: files in constructorList, types in methodList
        EntitySearchHelp e = (EntitySearchHelp) global("Base", 8);
        assertEquals("Types=1", counts(e));
        assertEquals(1, e.collector.constructorList.size());
        assertEquals("Base.java", ((app.tree.CacheItem) e.collector.constructorList.get(0)).altName.toString());
        assertEquals(1, e.collector.methodList.size());
        assertSame(base(), e.collector.methodList.get(0));
        // "use" names the type User and its method use(); the Methods label keeps the method alone
        GlobalQuery page = new GlobalQuery(CharString.fromString("use"), 8);
        Query u = open(page);
        assertEquals("Types=1; Methods=1", counts(u));
        waitFor(() -> text(first(SearchResultsView.class)).replace("\n", "").contains("qsrc/p/User.java"));
        onAwt(() -> {
            // Only the Methods label is left set, after which the listing has to show use( and no
            // Types section.
            page.getPreviousBar().clear();
            page.getPreviousBar().setFlag(labelIndex(u, "Methods"), true);
            panel().refresh(true);
        });
        waitFor(() -> text(first(SearchResultsView.class)).contains("use(")
            && !text(first(SearchResultsView.class)).contains("Types"));
        // a click on the found method opens its page, as in fast navigation
        clickOn(first(SearchResultsView.class), "use");
        waitFor(() -> window.getCurrentPage() instanceof QueryResultNode);
        assertEquals("use", window.getCurrentPage().resetRow());
        // Scope 9 with "Sub" finds both the file Sub.java and the type Sub.
        Query f = global("Sub", 9);
        assertEquals("Files=1; Types=1", counts(f));
        assertEquals("p/Sub.java", files(f, null));
    }

    // ---- rules and error paths ----

    @Test
    public void aRegexThatDoesNotCompile() throws Exception {
        // The unbalanced parenthesis keeps the pattern from compiling.
        Query q = global("al(pha", 0);
        // the pattern is rejected: the query ends without hits rather than failing
        assertTrue(q.isSuccess());
        assertEquals(0, q.totalCount());
    }

    @Test
    public void aNameThatMatchesNothing() throws Exception {
        assertEquals(0, global("nosuchword", 0).totalCount());
        assertEquals(0, global("nosuchword", 2).totalCount());
        EntitySearchHelp e = (EntitySearchHelp) global("Zzzz", 8);
        // No type, method or field matches "Zzzz", so all three counters sum to 0.
        assertEquals(0, e.collector.typeCount + e.collector.methodCount + e.collector.fieldTypeCount);
    }

    @Test
    public void commentAndStringLiteralQueriesOfOnlySpacesEndWithoutHits() throws Exception {
        // the text parses into no words: the queries end without hits rather than failing
        Query c = global("  ", 2);
        assertTrue(c.isSuccess());
        assertEquals(0, c.totalCount());
        Query s = global("  ", 4);
        assertTrue(s.isSuccess());
        assertEquals(0, s.totalCount());
    }

    @Test
    public void aQueryStoppedMidway() throws Exception {
        // the stop button pressed while the grep waits to read the first file of the snapshot
        GlobalQuery page = new GlobalQuery(CharString.fromString("a"), 0);
        // The query is taken before goTo so that the test watches the same object the page runs.
        Query q = page.findNextSibling();
        // Holding the monitor of the tree's first child keeps the grep waiting at that file, so
        // Stop is pressed while the query runs. The monitor is released afterwards so the query
        // can end.
        synchronized (tree.getChildren()[0]) {
            goTo(page);
            waitFor(() -> q.isRunning());
            press(window, JovView.stopCmd);
        }
        // A query that is neither running nor idle has ended; it has to end deferred and with
        // fewer than three hits.
        waitFor(() -> !q.isRunning() && !q.isIdle());
        assertTrue(q.isDeferred());
        assertTrue(q.totalCount() < 3);
    }
}
