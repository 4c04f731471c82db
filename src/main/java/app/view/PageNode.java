package app.view;

import app.board.input.SceneNode;
import app.browser.nodes.SourceSelectionPanel;
import app.colorize.HomeJump;
import app.explorer.PageState;
import app.graph.layout.GlobalQuery;
import app.graph.layout.QueryResultNode;
import app.graph.layout.ScriptsNode;
import app.help.HelpPage;
import app.help.SearchHelpPage;
import app.match.search.SearchUrl;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.MethodItem;
import app.tree.SyntaxNode;
import app.tree.Token;
import app.tree.TreeNode;
import app.tree.TypedItem;
import app.ui.style.FontSet;

/**
 * One page a BrowserWindow shows: its titles, its place in the page tree, the copy kept in the
 * history, and the view built for it each time it is shown. The static methods make the pages
 * that links, buttons and client commands open.
 */
public abstract class PageNode {

    /**
     * Title shown for the page, e.g. "<Home>".
     */
    public abstract String resetRow();

    /**
     * The title as a layout node.
     */
    public abstract LayoutNode clearActive();

    /**
     * Short tag, e.g. "[Packages]"; null for none.
     */
    public abstract String isActive();

    /**
     * Child pages; null for none.
     */
    public abstract PageNode[] hasFlagTwo();

    /**
     * Whether the page has a parent page to go up to.
     */
    public abstract boolean hasFlagFour();

    /**
     * The parent page; null for none.
     */
    public abstract PageNode detach();

    /**
     * The copy of this page kept in the history, with the scroll position of its view.
     */
    public abstract PageNode isVisible();

    /**
     * Builds the view shown in the window's page area; null shows nothing.
     */
    public abstract SceneNode createView(BrowserWindow window, FontSet fonts);

    /**
     * The view is being dropped: save its state and stop its work.
     */
    public abstract void isLast();

    /**
     * The main scroll view of the page; null for none.
     */
    public abstract BaseTimelineView hasLink();

    /**
     * Whether attach has work to do once the view is shown.
     */
    public boolean clearRow() {
        // By default attach is never called after the view is shown.
        return false;
    }

    /**
     * Called after the view is shown when clearRow is true.
     */
    public void attach(BrowserWindow window) {
    }

    /**
     * The Stop button was pressed.
     */
    public void getDepth() {
    }

    /**
     * Path of the file the page shows, for the editor; null for none.
     */
    public String findOwner() {
        // With no file, canEditCompilationUnit is false and Ctrl+E does nothing.
        return null;
    }

    /**
     * Whether findOwner names an existing file.
     */
    public boolean findOwnerRoot() {
        return false;
    }

    /**
     * The compilation unit behind the page's main view, if that view shows one.
     */
    public CacheItem getFirstChild() {
        BaseTimelineView view = hasLink();
        // The instanceof test also rejects a null branch. Only a view showing a source anchor
        // yields a unit, so the package and query commands get null otherwise.
        if (view != null && view.getBranch() instanceof SyntaxNode.Anchor) {
            return ((SyntaxNode.Anchor) view.getBranch()).source;
        }
        return null;
    }

    // ---------------------------------------------------------------- pages

    /**
     * The home page that loads the given locations.
     */
    public static HomeJump fromSpecs(FileSpec[] specs) {
        // The specs may be null when no snapshot is loaded; they are passed on as they are.
        return new HomeJump(specs);
    }

    /**
     * The home page, loading nothing.
     */
    public static PageNode home() {
        return new HomeJump();
    }

    /**
     * The home page that loads what the source-path panel selects.
     */
    public static PageNode continueFrom(SourceSelectionPanel panel) {
        return new HomeJump(panel);
    }

    public static PageNode sourcepath() {
        return new SourcePathPage();
    }

    public static PageNode help() {
        return new HelpPage();
    }

    public static PageNode searchExplanation() {
        return new SearchHelpPage();
    }

    public static PageNode obrerioScripts() {
        return new ScriptsNode(0);
    }

    /**
     * The fast navigation page for the text in the view's address line.
     */
    public static PageNode newDocNode(JovView view) {
        // The address field is read when the page is made, not when it is shown.
        return new SearchUrl(view.getAddressField());
    }

    /**
     * The global queries page for the text in the view's address line.
     */
    public static GlobalQuery globalQuery(JovView view) {
        return new GlobalQuery(view.getAddressField());
    }

    /**
     * The global queries page showing the files with unresolved imports.
     */
    public static GlobalQuery problematicImportsQuery(JovView view) {
        return GlobalQuery.unresolvedImports(view.getAddressField());
    }

    /**
     * The query page about a compilation unit.
     */
    public static QueryResultNode newCacheNode(CacheItem unit) {
        return new QueryResultNode(unit);
    }

    /**
     * The query page about a class.
     */
    public static QueryResultNode newClassNode(ClassInfo info) {
        return new QueryResultNode(info);
    }

    /**
     * The query page about a constructor, method or field.
     */
    public static QueryResultNode newItemNode(Item item) {
        // The runtime type picks the constructor. Anything else is cast to TypedItem, so a null
        // item goes there and another type throws ClassCastException.
        if (item instanceof MethodItem) {
            return new QueryResultNode((MethodItem) item);
        } else if (item instanceof FieldItem) {
            return new QueryResultNode((FieldItem) item);
        }
        return new QueryResultNode((TypedItem) item);
    }

    /**
     * The query page about the entity a token names.
     */
    public static QueryResultNode newTokenNode(Token token) {
        return new QueryResultNode(token);
    }

    /**
     * The package browser at a directory or package node.
     */
    public static PageNode newTreeNode(TreeNode node) {
        // The package browser's page is made by PageState for directory and package nodes alike.
        return new PageState(node);
    }
}
