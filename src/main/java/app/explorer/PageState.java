/*
 * Records which package tree node a page points at and manages the PackageExplorer shown for it.
 * The location is kept either as a handle in requestUrl or as four fields taken from the selected
 * node's indexed root. getLink turns either form back into a TreeNode through the listener's mark
 * index. The expected cycle is createView, then attach, then isLast: createView reuses the view
 * cached by isLast while the listener's version still equals cachedKey, attach selects the stored
 * node and records that version, and isLast saves scroll offsets and the selection before caching
 * the view.
 */
package app.explorer;

import app.board.input.SceneNode;
import app.colorize.WatchedLocation;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.IndexedFile;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.SyntaxNode;
import app.tree.TreeNode;
import app.ui.style.FontSet;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.Launcher;
import app.view.PageNode;
import naja.io.FileUtil;
import naja.table.XString;

public class PageState extends PageNode {

    public XString baseUrl = null;

    public XString fullUrl = null;

    public boolean isSecure = false;

    public XString referrerUrl = null;

    public XString requestUrl = null;

    /**
     * Scroll offsets saved by isLast, for the package tree, the detail panel and the source viewer
     * in that order.
     */
    int leftPos;

    int topPos;

    int rightPos;

    private PackageExplorer currentView = null;

    private PackageExplorer cachedView = null;

    private int cachedKey = -1;

    /**
     * True when createView built a new view rather than reusing the cache; it is read through
     * clearRow.
     */
    private boolean freshLoad = true;

    private void applyPageState(TreeNode node) {
        // All location fields are cleared first so values from an earlier node never mix with the
        // new ones; a null node leaves the page pointing nowhere.
        this.baseUrl = null;
        this.fullUrl = null;
        this.isSecure = false;
        this.referrerUrl = null;
        this.requestUrl = null;
        if(node == null) {
            return;
        }
        // A node handle takes priority; the root-based fields are filled only when there is no
        // handle.
        if(node.handle != null) {
            this.requestUrl = node.handle;
        }
        else if(node.owner != null && node.owner.getRoot() != null) {
            IndexedFile item = node.owner.getRoot();
            this.baseUrl = item.rootName;
            this.fullUrl = item.prefixName;
            this.isSecure = item.isJar();
            this.referrerUrl = node.owner.getSuffix();
        }
    }

    private TreeNode getLink() {
        MarkedTree indexWindow = Launcher.getListener();
        if(indexWindow == null) {
            return null;
        }
        // A stored handle is looked up directly; otherwise an ItemLink is rebuilt from the four
        // location fields, and the result is null when there is nothing to look up.
        Object obj = this.requestUrl == null ? findPreviousSibling() : this.requestUrl;
        TreeNode node = obj == null ? null : (TreeNode)Launcher.getListener().markIndex.getEntry(obj);
        return node;
    }

    private ItemLink findPreviousSibling() {
        if(this.requestUrl != null) {
            return null;
        }
        return WatchedLocation.findItemLink(this.baseUrl, this.fullUrl, this.isSecure, this.referrerUrl);
    }

    public PageNode[] hasFlagTwo() {
        return null;
    }

    public boolean hasFlagFour() {
        return false;
    }

    public PageNode detach() {
        return null;
    }

    public LayoutNode clearActive() {
        return new ConstantNode("<Packages>");
    }

    public String resetRow() {
        return "<Packages>";
    }

    public String isActive() {
        return "[Packages]";
    }

    public PageNode isVisible() {
        return new PageState(this);
    }

    public SceneNode createView(BrowserWindow jb, FontSet fontSet) {
        MarkedTree indexWindow = Launcher.getListener();

        // The view is rebuilt when nothing is cached, there is no listener, or the version changed
        // since the last attach; the old cached view is then dropped.
        if(cachedView == null || indexWindow == null || indexWindow.getVersion() != cachedKey) {
            currentView = new PackageExplorer(fontSet, this, jb);
            cachedView = null;
            freshLoad = true;
        } else {
            currentView = cachedView;
            freshLoad = false;
        }
        return currentView;
    }

    public boolean clearRow() {
        // Returns the flag and resets it to true, so a second call without a new createView
        // reports a fresh load.
        boolean ret = freshLoad;
        freshLoad = true;
        return ret;
    }

    public void attach(BrowserWindow jb) {
        // Relies on currentView set by a preceding createView.
        TreeNode note = getLink();
        currentView.selectUnit(note);

        MarkedTree indexWindow = Launcher.getListener();
        if(indexWindow != null) {
            cachedKey = indexWindow.getVersion();
        }
    }

    public void isLast() {
        if(currentView != null) {
            this.leftPos = currentView.packageTree.getScrollY();
            {
                SceneNode view = currentView.detailPanel.getChild();
                if(view instanceof BaseTimelineView) {
                    this.topPos = ((BaseTimelineView)view).getScrollY();
                }
            }
            this.rightPos = currentView.sourceViewer.getScrollY();
            if(currentView.packageTree != null) {
                applyPageState(currentView.packageTree.getSelectedNode());
            }
            currentView.saveDividerPositions();
        }
        // Runs even when currentView is null, in which case the cache is cleared and the next
        // createView rebuilds.
        this.cachedView = currentView;
        this.currentView = null;
    }

    public final String findOwner() {
        CacheItem recompConfig = null;
        // A path is returned only when the viewer holds an anchor whose source is linked;
        // otherwise the result is null.
        if(currentView.sourceViewer != null && currentView.sourceViewer.getParentCopy() instanceof SyntaxNode.Anchor) {
            recompConfig = ((SyntaxNode.Anchor)currentView.sourceViewer.getParentCopy()).source;
        }
        String filename = null;
        if(recompConfig != null && recompConfig.isLinked()) {
            filename = recompConfig.getPathWithSlash();
        }
        return filename;
    }

    public final boolean findOwnerRoot() {
        String owner = findOwner();
        if(owner == null)
            return false;
        return FileUtil.isFile(owner);
    }

    public CacheItem getFirstChild() {
        CacheItem jl = null;
        if(currentView.sourceViewer != null && currentView.sourceViewer.getParentCopy() instanceof SyntaxNode.Anchor) {
            jl = ((SyntaxNode.Anchor)currentView.sourceViewer.getParentCopy()).source;
        }
        return jl;
    }

    public void getDepth() {
        if (AppFiles.debug) {
            System.out.println("ignoring userPressedStopButton, jurl: " + this);
        }
    }

    /**
     * Null between isLast and the next createView, because isLast clears currentView.
     */
    public final BaseTimelineView hasLink() {
        if(currentView != null) {
            return currentView.sourceViewer;
        } else {
            return null;
        }
    }

    public PageState() {
    }

    /**
     * Sets only requestUrl, so getLink resolves this handle directly.
     */
    public PageState(XString ref) {
        this.requestUrl = ref;
    }

    public PageState(TreeNode node) {
        applyPageState(node);
    }

    public PageState(XString url, XString refUrl, boolean secure, XString suffix) {
        this.baseUrl = url;
        this.fullUrl = refUrl;
        this.isSecure = secure;
        this.referrerUrl = suffix;
    }

    /**
     * Copies the location and scroll fields; if the source still has a live view, the location is
     * then replaced from that view's current selection and its divider positions are saved.
     */
    private PageState(PageState jurl) {
        this.baseUrl = jurl.baseUrl;
        this.fullUrl = jurl.fullUrl;
        this.isSecure = jurl.isSecure;
        this.referrerUrl = jurl.referrerUrl;
        this.requestUrl = jurl.requestUrl;
        this.leftPos = jurl.leftPos;
        this.topPos = jurl.topPos;
        this.rightPos = jurl.rightPos;
        if(jurl.currentView != null) {
            if(jurl.currentView.packageTree != null) {
                applyPageState(jurl.currentView.packageTree.getSelectedNode());
            }
            jurl.currentView.saveDividerPositions();
        }
    }
}
