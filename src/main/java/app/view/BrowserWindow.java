package app.view;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.Widget;
import app.diagram.nodes.ModeSwitchNode;
import app.match.search.SearchView;
import app.tree.CacheItem;
import app.tree.IndexedFile;
import app.tree.MarkedTree;
import app.tree.TreeNode;
import app.ui.style.FontSet;
import editor.caret.CaretController;
import editor.control.EditorFacade;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectList;
import naja.awt.javaimpl.DragDrop;
import naja.io.DesktopUtil;

/**
 * A top-level window: its content is a JovView that shows one page at a time, with the back and
 * forward history of copies of the pages shown before.
 */
public class BrowserWindow extends Container2 {

    /**
     * Something dropped on, or handed to, a window.
     */
    public interface WindowListener {
        void dispatch(BrowserWindow window);
    }

    /**
     * What a press on an entry does: open its page here (also when dropped on a window), act on
     * the entry in its own view, or open its page in a new window (Ctrl).
     */
    public static abstract class NodeWindowListener implements WindowListener {
        public abstract void dispatch(BrowserWindow window);

        public abstract void onOwn(BrowserWindow window);

        public abstract void onOther(BrowserWindow window);

        protected final void attachPage(BrowserWindow window, PageNode page) {
            window.openInNewWindow(page);
        }
    }

    /**
     * A NodeWindowListener for one page.
     */
    public static class NodeAction extends NodeWindowListener {
        private final PageNode page;

        public void dispatch(BrowserWindow window) {
            // A drop or plain dispatch opens the page here, adding to the history.
            window.goTo(page);
        }

        /**
         * Nothing happens here, so a plain press only arms the drag.
         */
        public void onOwn(BrowserWindow window) {
        }

        public void onOther(BrowserWindow window) {
            attachPage(window, page);
        }

        public NodeAction(PageNode page) {
            this.page = page;
        }
    }

    /**
     * What the window peer reports: the window was shown, or its content must be painted again.
     */
    public final class Session {
        /**
         * Lays out the content to the window's size as soon as the peer shows it.
         */
        public void shown() {
            setPointer(getWidth(), getHeight());
        }

        public void repaintAll() {
            invalidateAll();
        }
    }

    /**
     * Every open window, in the order opened; stopWindow takes the next current window from its
     * end.
     */
    private static final ObjectList windows = new ObjectList(5);

    private static BrowserWindow currentWindow = null;

    public final Session session = new Session();

    public final JovView view;

    /**
     * Spaces per tab in source views.
     */
    public int margin;

    public FontSet fontSet;

    public boolean prettyPrintJavadoc;

    private boolean floating;

    private PageNode current = null;

    /**
     * Holds the copies made by isVisible, not the live pages, so going back restores the scroll
     * position a page had when it was left.
     */
    private final ObjectCache backPages = new ObjectCache(20, 20);

    private final ObjectCache forwardPages = new ObjectCache(20, 20);

    /**
     * The busy layer while a page loads in the background; null otherwise.
     */
    private HoverTracker busy = null;

    public static BrowserWindow getCurrentWindow() {
        return currentWindow;
    }

    public static int getActiveCount() {
        return windows.size();
    }

    // ---------------------------------------------------------------- pages

    public final PageNode getCurrentPage() {
        return current;
    }

    /**
     * Drops the view of the current page and shows the given one.
     */
    private void display(PageNode page) {
        // The old page saves its state and stops its work before its view is replaced below.
        if (current != null) {
            current.isLast();
        }
        // the caret stays in no field of the page left
        for (Widget w = CaretController.getTextView(); w != null; w = w.getParent()) {
            // This compares against the view still on show, so it must run before setDisplayable
            // replaces it.
            if (w == view.getDisplayable()) {
                EditorFacade.resetAll();
                break;
            }
        }
        // The page must not be null; every caller checks or pops a page pushed by this class.
        current = page;
        view.setDisplayable(page.createView(this, fontSet));
        setTitle(page.resetRow());
        if (page.clearRow()) {
            page.attach(this);
        }
        // the toolbar gains the trail's line with the first page in the history and loses it with
        // the last; then the content is laid out again, else the line alone is drawn again
        view.bindTrail(this);
        Widget trail = view.findNamedFrom("trailava", null);
        // The line is redrawn in full only when its visibility changes. On the first page the back
        // history is empty and the line's height is 0, so both agree and only a repaint is done.
        if (trail != null && (trail.getHeight() == 0) != backPages.empty()) {
            setPointer(getWidth(), getHeight());
        } else if (trail != null) {
            trail.paintSkin();
        }
    }

    /**
     * Shows the page; the page shown before goes to the back history.
     */
    public final void goTo(PageNode page) {
        // A null page leaves both the page and the history untouched.
        if (page == null) {
            return;
        }
        if (current != null) {
            backPages.push(current.isVisible());
        }
        // Any new page ends the forward history, as going back and then following a link does in a
        // browser.
        forwardPages.clear();
        display(page);
    }

    /**
     * Shows the page in place of the current one, leaving the history as it is.
     */
    public final void replaceCurrent(PageNode page) {
        if (page != null) {
            display(page);
        }
    }

    /**
     * Opens the page in a new window when Ctrl is down, else here.
     */
    public final void openAt(PageNode page, int x, int y) {
        if (page == null) {
            return;
        }
        if (isOpen()) {
            openInNewWindow(page);
        } else {
            goTo(page);
        }
    }

    /**
     * A press on an entry: Ctrl opens its page in a new window, else the entry acts in its view
     * and, once the pointer moves with the button held, a drag of it starts, which opens its page
     * in the window it is dropped on.
     */
    public final void showAt(NodeWindowListener listener, int x, int y) {
        if (isOpen()) {
            listener.onOther(this);
        } else {
            // A plain press first lets the entry act, then arms a drag that a click alone never
            // starts.
            listener.onOwn(this);
            addLayer(new EntryDrag(listener, x, y));
        }
    }

    /**
     * The pressed entry's drag: started by a move of more than 5 pixels with the button held,
     * given up when the button is let go, so a click starts none.
     */
    private final class EntryDrag extends Layer {
        private final NodeWindowListener entry;
        private final int x;
        private final int y;
        /**
         * -1 marks that no move has been seen yet, so the first move sets the start point instead
         * of the press point. With a first move at (102, 101), the drag starts once x passes 107
         * or 96, or y passes 106 or 95.
         */
        private int fromX = -1;
        private int fromY;

        EntryDrag(NodeWindowListener entry, int x, int y) {
            this.entry = entry;
            this.x = x;
            this.y = y;
        }

        public boolean isActive2() {
            return true;
        }

        public void mouseMovedOrDragged(int mx, int my, boolean shift, boolean ctrl) {
            if (fromX < 0) {
                fromX = mx;
                fromY = my;
            } else if (isReady() && (Math.abs(mx - fromX) > 5 || Math.abs(my - fromY) > 5)) {
                // The layer goes before the drag starts, so it sees no further moves.
                popLayer();
                // The drag carries the press point, not the point the pointer has reached.
                DragDrop.startDrag(BrowserWindow.this, x, y, entry);
            }
        }

        public void onReset() {
            // The layer is popped only while it is on top, so a layer pushed above it is never
            // removed in its place.
            if (!isReady() && peekLayer() == this) {
                popLayer();
            }
        }
    }

    /**
     * A new window, offset from this one, showing the page.
     */
    public final void openInNewWindow(PageNode page) {
        if (page == null) {
            return;
        }
        // The new window sits 20 pixels right and down and inherits this window's settings. Its
        // constructor registers it and makes it the current window.
        new BrowserWindow(false, page, floating, margin, prettyPrintJavadoc, fontSet,
            getX() + 20, getY() + 20, getSize(), getLimit());
    }

    public final void duplicateWindow() {
        if (current != null) {
            // It passes a history copy, so the new window opens at the same scroll position.
            openInNewWindow(current.isVisible());
        }
    }

    /**
     * The pages of the back history, oldest first.
     */
    public final PageNode[] getTrail() {
        // This is never null; with no history the array is empty.
        PageNode[] pages = new PageNode[backPages.size()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = (PageNode) backPages.get(i);
        }
        return pages;
    }

    public final boolean canGoBack() {
        return !backPages.empty();
    }

    public final boolean canGoForward() {
        return !forwardPages.empty();
    }

    public final boolean canGoUp() {
        return current != null && current.hasFlagFour();
    }

    public final void goBack() {
        if (!canGoBack()) {
            return;
        }
        if (current != null) {
            // Going back keeps the forward history and adds the page just left to it.
            forwardPages.push(current.isVisible());
        }
        // display, not goTo, so the page popped is not pushed again and the forward history stays.
        display((PageNode) backPages.pop());
    }

    public final void goForward() {
        if (!canGoForward()) {
            return;
        }
        if (current != null) {
            backPages.push(current.isVisible());
        }
        display((PageNode) forwardPages.pop());
    }

    public final void goUp() {
        if (canGoUp()) {
            // goTo puts the current page on the back history and clears the forward one, as any
            // new page does.
            goTo(current.detach());
        }
    }

    /**
     * Reads the monitored locations again: the home page loading them.
     */
    public final void resync() {
        // Each call makes a new home page, so the page shown goes to the back history. With no
        // snapshot the specs are null.
        goTo(PageNode.fromSpecs(currentSpecs()));
    }

    /**
     * The locations of the snapshot in use; null when there are none.
     */
    static FileSpec[] currentSpecs() {
        MarkedTree tree = Launcher.getListener();
        // No snapshot and a snapshot without children both give null.
        IndexedFile[] roots = tree == null ? null : tree.getChildren();
        if (roots == null) {
            return null;
        }
        FileSpec[] specs = new FileSpec[roots.length];
        for (int i = 0; i < roots.length; i++) {
            // Each root gives one spec, in the same order.
            specs[i] = FileSpec.fromSpec(roots[i]);
        }
        return specs;
    }

    // ---------------------------------------------------------------- busy layer

    /**
     * Puts up the busy layer for a page that loads in the background; popDepth takes it down.
     */
    public final HoverTracker getHoverTracker() {
        // Only one busy layer exists per window; later calls return the same one until popDepth.
        if (busy == null) {
            busy = new HoverTracker(this, (ModeSwitchNode) view.findNamedFrom(JovView.stopCmd, null));
            addLayer(busy);
        }
        return busy;
    }

    /**
     * The background load has ended.
     */
    public final void popDepth() {
        // The reference is cleared even when another layer sits on top, so the next load makes a
        // new busy layer.
        if (busy != null && peekLayer() == busy) {
            popLayer();
        }
        busy = null;
    }

    /**
     * Stop pressed: a background load ends at its next check.
     */
    public final void stopLoading() {
        if (busy != null) {
            // This does nothing while no page loads.
            busy.armed = true;
        }
    }

    // ---------------------------------------------------------------- compilation unit

    public final boolean canEditCompilationUnit() {
        return current != null && current.findOwnerRoot();
    }

    /**
     * Opens the page's file with the editor command.
     */
    public final void editCompilationUnit() {
        if (canEditCompilationUnit()) {
            DesktopUtil.openUrl(current.findOwner());
        }
    }

    public final void gotoPackageOfCompilationUnit() {
        CacheItem unit = current == null ? null : current.getFirstChild();
        MarkedTree tree = Launcher.getListener();
        // Null when there is no unit, no snapshot, or no tree node for the unit.
        TreeNode node = unit == null || tree == null ? null : tree.markOf(unit);
        if (node != null) {
            goTo(PageNode.newTreeNode(node));
        }
    }

    /**
     * The query page about the page's compilation unit; null without one.
     */
    public final PageNode getCompilationUnitInfo() {
        CacheItem unit = current == null ? null : current.getFirstChild();
        return unit == null ? null : PageNode.newCacheNode(unit);
    }

    // ---------------------------------------------------------------- window

    /**
     * Updates the help line at once.
     */
    public final void refreshHelpLine() {
        view.refreshBlinker();
    }

    /**
     * Each tick of the input router updates the help line.
     */
    public void onShow() {
        view.refreshBlinker();
    }

    public final void setTopWindow(boolean top) {
        // Any call makes this the current window; only a window brought to the top is rendered
        // again.
        currentWindow = this;
        if (top) {
            render();
        }
    }

    /**
     * Puts the caret in the address line.
     */
    public final void openAddressLine() {
        Object line = view.findNamedFrom(JovView.addressLineKey, null);
        if (line instanceof SearchView) {
            ((SearchView) line).runSearch();
        }
    }

    /**
     * Alt+LEFT, or BACKSPACE with no caret, goes back; Alt+RIGHT goes forward; other keys go to
     * the caret.
     */
    public void onKeyDown(int code, boolean alt, boolean shift, boolean ctrl) {
        // The check on the editor keeps the key without Alt for editing text while a field is
        // active.
        if ((alt && code == 4) || (code == 3 && !EditorFacade.isActive())) {
            goBack();
        } else if (alt && code == 5) {
            goForward();
        } else {
            super.onKeyDown(code, alt, shift, ctrl);
        }
    }

    /**
     * Ctrl+N duplicates the window, Ctrl+E opens the file in the editor, Ctrl+F puts the caret in
     * the address line; other Ctrl keys go to the caret.
     */
    public void onKeyUp(int code) {
        if (code == java.awt.event.KeyEvent.VK_N) {
            duplicateWindow();
        } else if (code == java.awt.event.KeyEvent.VK_E) {
            editCompilationUnit();
        } else if (code == java.awt.event.KeyEvent.VK_F) {
            openAddressLine();
        } else {
            super.onKeyUp(code);
        }
    }

    public final void toggleFloating() {
        floating = !floating;
        // The enabled state follows floating here and in the constructor alike.
        setEnabled(floating);
    }

    /**
     * The content follows the size of the window.
     */
    public final void setPointer(int width, int height) {
        view.resize(width, height);
    }

    /**
     * Closes this window.
     */
    public final void stopWindow() {
        // The window leaves the list first, so it cannot be picked as its own successor.
        windows.remove(this);
        if (currentWindow == this) {
            // The most recently opened remaining window takes over; with none left it is null.
            currentWindow = windows.isEmpty() ? null : (BrowserWindow) windows.last();
        }
        dispose();
    }

    public BrowserWindow(boolean checkMultiProcess, PageNode start, boolean floating, int margin,
        boolean prettyPrintJavadoc, FontSet fontSet, int x, int y, int w, int h) {
        super(Launcher.colorA, null, AppFiles.user, true, false, false, false, false, false, false,
            x, y, w, h);
        this.margin = margin;
        this.prettyPrintJavadoc = prettyPrintJavadoc;
        this.fontSet = fontSet;
        this.floating = floating;
        setEnabled(floating);
        view = new JovView(this, Launcher.colorA);
        // the window's size events reach the view only once it exists
        setViewport(new QuitHandler(this));
        appendElement(view);
        // The window is registered and made current before the first page is shown.
        windows.add(this);
        currentWindow = this;
        render();
        // With a null start page the window stays without a page.
        goTo(start);
    }
}
