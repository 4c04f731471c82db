/*
 * Page node that names a watched location by package, name, jar flag and suffix, and resolves it
 * against the current tree's children each time it is needed, so a location whose file is gone
 * reads as "obsolete". A null package marks the top-level node, which has no parent, view or link.
 * detach moves up to the parent link, or to a HomeJump when the parent is a file. isVisible copies
 * the node with the view's current scroll offset, createView builds a DetailsPanel scrolled back
 * to the saved offset, and isLast saves that offset and drops the panel.
 */
package app.colorize;

import app.tree.CacheItem;
import app.tree.IndexedFile;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.view.BrowserWindow;
import app.view.Launcher;
import app.view.PageNode;
import app.view.AppFiles;
import app.ui.style.FontSet;
import app.scroll.timeline.BaseTimelineView;
import app.board.input.SceneNode;
import naja.awt.ColorSpec;
import naja.table.CharString;
import naja.table.XString;

public class WatchedLocation
    extends PageNode {


    private final XString watchedPackage;
    private final XString watchedName;
    private final boolean recursive;
    private final XString suffix;


    /**
     * Scroll position restored by createView; it is set by isLast or by the copy constructor.
     */
    private int savedOffset = 0;


    public static CacheItem findSnapshot(XString watchedPackage,
                                               XString watchedName,
                                               boolean recursive,
                                               XString suffix
                                               ){
        MarkedTree t = Launcher.getListener();
        if (t == null) {
            return null;
        }
        IndexedFile[] files = t.getChildren();
        if (files == null) {
            return null;
        }
        for (int i=0;i<files.length;i++) {
            IndexedFile f = files[i];
            // Names are compared with ==, so only the same XString instances match; the first
            // matching file that contains the class wins.
            if (f.rootName == watchedPackage &&
                f.isJar() == recursive &&
                f.prefixName == watchedName ) {
                if (f.findClass(suffix) != null) {
                    return f.findClass(suffix);
                }
            }
        }
        return null;
    }

    private ItemLink getLink() {
        return findItemLink(watchedPackage,watchedName,
                            recursive,suffix);
    }

    public static ItemLink findItemLink(XString watchedPackage,
                                              XString watchedName,
                                              boolean recursive,
                                              XString suffix
                                              ){
        MarkedTree t = Launcher.getListener();
        if (t == null) {
            return null;
        }
        IndexedFile[] files = t.getChildren();
        if (files == null) {
            return null;
        }
        for (int i=0;i<files.length;i++) {
            IndexedFile f = files[i];
            if (f.rootName == watchedPackage &&
                f.isJar() == recursive &&
                f.prefixName == watchedName ) {
                // Same match as findSnapshot, except that the file is asked for a directory with
                // the suffix.
                if (f.findDir(suffix) != null) {
                    return f.findDir(suffix);
                }
            }
        }
        return null;
    }


    public PageNode[] hasFlagTwo() {
        return null;
    }


    public boolean hasFlagFour() {
        return true;
    }

    public PageNode detach() {
        if (watchedPackage == null) {
            return null;
        }
        ItemLink link = getLink();
        if (link == null) {
            return null;
        }
        // A parent that is an IndexedFile ends the climb at HomeJump; any other parent is cast to
        // ItemLink for the new location.
        Object value = link.getParent();
        if (value instanceof IndexedFile) {
            return new HomeJump();
        }
        return new WatchedLocation((ItemLink)value);
    }

    public PageNode isVisible() {
        // Without an open panel the copy starts at offset 0.
        if (annotator != null) {
            return new WatchedLocation(
                this,(annotator.timeline.getScrollY()));
        }
        return new WatchedLocation(
                    this,(0));
    }

    public LayoutNode clearActive() {
        return new ConstantNode(CharString.fromString(resetRow()));
    }

    public String resetRow() {
        if (watchedPackage == null) {
            return "Watched java sourcecode locations";
        }
        // Example: package p, name n and suffix s give "p/n/s"; with no name the result is "p/s";
        // a null suffix leaves a trailing slash.
        return watchedName == null ?
            watchedPackage.toString()+'/'+
                (suffix == null ? "":suffix.toString())
            : watchedPackage.toString()+'/'+watchedName.toString()
            +'/' +(suffix == null ? "":suffix.toString());
    }

    public String isActive() {
        ItemLink link = getLink();
        // "obsolete" marks a location that no longer resolves; a link without a prefix yields
        // null.
        if (link == null) {
            return "obsolete";
        }
        if (link.prefix == null) {
            return null;
        } else {
            return link.prefix.toString();
        }
    }


    public SceneNode createView(BrowserWindow frame,
                                   FontSet name) {

        ColorSpec attrs = WireStyles.baseSize;


        DetailsPanel newView = null;
        if (watchedPackage == null) {
            newView = null;
        } else {
            ItemLink link = getLink();
            if (link == null) {
                newView = null;
            } else {
                newView = new DetailsPanel
                    (name, attrs, link);
            }
        }
        // The panel is kept so that isVisible, isLast and hasLink can read its scroll position; it
        // is null when the package is null or the link no longer resolves.
        annotator = newView;
        if (newView == null) {
            return null;
        }

        // A panel without a timeline keeps its own position.
        if (annotator.timeline != null) {
            annotator.timeline.moveTo(false, savedOffset);
        }
        return newView;
    }


    private DetailsPanel annotator = null;
    /**
     * Saves the scroll offset for the next createView and releases the panel; without a panel the
     * offset resets to 0.
     */
    public void isLast() {
        if (annotator != null) {
            savedOffset = annotator.timeline.getScrollY();
        } else {
            savedOffset = 0;
        }
        annotator = null;
    }

    /**
     * Only logs in debug mode and leaves the node unchanged.
     */
    public void getDepth() {
        if (AppFiles.debug) {
            System.out.println("ignoring userPressedStopButton, jurl: "+this);
        }
    }

    public final BaseTimelineView hasLink() {
        return annotator != null?
            annotator.timeline:null;
    }


    /**
     * A null link, or one without a root file, gives the top-level node with every identity field
     * empty.
     */
    private WatchedLocation(ItemLink link) {
        IndexedFile ndx =
            link == null?null:link.getRoot();
        if (ndx == null) {
            watchedPackage = null;
            watchedName = null;
            recursive = false;
            suffix = null;
        } else {
            watchedPackage = ndx.rootName;
            watchedName = ndx.prefixName;
            recursive = ndx.isJar();
            suffix = link.getSuffix();
        }
    }

    /**
     * Keeps the identity but not the panel, so a view has to be built again through createView.
     */
    private WatchedLocation(WatchedLocation from,int datOffset) {
        watchedPackage = from.watchedPackage;
        watchedName = from.watchedName;
        recursive = from.recursive;
        suffix = from.suffix;
        savedOffset = datOffset;
    }

}
