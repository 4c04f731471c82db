/*
 * Holds either a source selection panel or a list of file specs, and reads those files into a
 * fresh MarkedTree on a SnapshotReaderThread while a MonitoredDirsPanel shows progress. createView
 * must run before attach: it creates the empty tree that startWorker insists on and picks up the
 * hover tracker the thread is given. attach gathers the file specs and starts the read. When the
 * read completes, the filled tree becomes the Launcher's listener tree and the settings store is
 * updated and saved; on cancel the partial tree is cleared. The scroll offsets of the panel's two
 * views are kept across isLast, createView and isVisible.
 */
package app.colorize;

import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.FileSpec;
import app.view.HoverTracker;
import app.view.Launcher;
import app.view.PageNode;
import app.view.SettingsStore;
import app.browser.nodes.LabelledNode;
import app.browser.nodes.SourceSelectionPanel;
import app.tree.IndexedFile;
import app.tree.MarkedTree;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;
import app.board.input.SceneNode;
import app.ui.style.FontSet;
import naja.buffer.ObjectList;
import naja.table.CharString;

public class HomeJump extends PageNode {

    /**
     * While a read is in progress, the page's own snapshot differs from the launcher's tree and is
     * returned; otherwise the launcher's tree is returned, which may be null.
     */
    public final MarkedTree getLink() {
        MarkedTree al = Launcher.getListener();
        if (snapshot != al && snapshot != null) {
            return snapshot;
        } else {
            return al;
        }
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

    /**
     * The copy carries only the two scroll offsets, so it has no source or list, clearRow is
     * false, and it never starts a reader.
     */
    public PageNode isVisible() {
        if (view != null) {
            return new HomeJump(view.monitoredView.getScrollY(), view.deducedView.getScrollY());
        } else {
            return new HomeJump(savedStart, savedEnd);
        }
    }

    public LayoutNode clearActive() {
        return new ConstantNode(CharString.fromString(resetRow()));
    }

    public String isActive() {
        return null;
    }

    public String resetRow() {
        return "<Home>";
    }

    /**
     * view is set by createView and dropped by isLast; snapshot, source and list are all nulled
     * once a read completes or is cancelled.
     */
    private MonitoredDirsPanel view = null;
    private SourceSelectionPanel source = null;
    private MarkedTree snapshot = null;
    private ObjectList list = null;
    /**
     * Scroll offsets for monitoredView and deducedView, restored by createView.
     */
    private int savedStart = 0, savedEnd = 0;

    public HomeJump() {
    }

    public HomeJump(int start, int end) {
        savedStart = start;
        savedEnd = end;
    }

    public HomeJump(SourceSelectionPanel source) {
        this.source = source;
    }

    public HomeJump(FileSpec[] list) {
        // A null array still yields a non-null, empty list, so clearRow reports true and a read of
        // zero files is started.
        this.list = new ObjectList(list == null ? 0 : list.length);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                this.list.add(list[i]);
            }
        }
    }

    private HoverTracker uiHandle;
    private SnapshotReaderThread worker = null;

    public SceneNode createView(BrowserWindow win_, FontSet cs) {
        // Only a page with something to read gets a new tree to fill and keeps the hover tracker
        // for the reader thread.
        if (source != null || list != null) {
            snapshot = new MarkedTree();
            snapshot.setChildren((IndexedFile[]) null);
            this.uiHandle = win_.getHoverTracker();
        }
        view = new MonitoredDirsPanel(this, cs);

        // Restores offsets saved by isLast or passed to the two-int constructor; both are zero for
        // the other constructors.
        view.monitoredView.moveTo(false, savedStart);
        view.deducedView.moveTo(false, savedEnd);

        return view;
    }

    public boolean clearRow() {
        return source != null || list != null;
    }

    public void attach(final BrowserWindow ac) {
        final ObjectList source2;
        if (source != null) {
            // collect the files of the selected source entries
            source2 = new ObjectList(50);
            // Follows nextVisible from the file tree's first row and keeps the FileSpec of each
            // LabelledNode that has one.
            LayoutNode tl2 = source.selector.fileTree.getBranch().resetRow();
            while (tl2 != null) {
                if (tl2 instanceof LabelledNode) {
                    LabelledNode tl = (LabelledNode) tl2;
                    FileSpec p = tl.source;
                    if (p != null) {
                        source2.add(p);
                    }
                }
                tl2 = tl2.nextVisible();
            }
        } else if (list != null) {
            source2 = list;
        } else {
            source2 = null;
        }
        // uiHandle is null unless createView ran with a source or list set.
        startWorker(uiHandle, ac, source2);
    }

    private void startWorker(final HoverTracker handle, final BrowserWindow ac, ObjectList source2) {
        // After a completed or cancelled read, source and list are null, so a later attach returns
        // here before the snapshot check.
        if (source == null && list == null) {
            return;
        }
        // Reached when attach runs without a prior createView, because only createView creates the
        // snapshot.
        if (snapshot == null) {
            throw new RuntimeException("bug, newsnap_ is null");
        }
        // release the current tree before the new snapshot is read
        if (Launcher.getListener() != null) {
            // The current tree is emptied and unset before the new one is read, so the two trees
            // do not both stay in memory; the gc call below is only a request to the JVM.
            Launcher.getListener().clearAll();
        }

        Launcher.setListener(null);

        Runtime.getRuntime().gc();

        // The callbacks reach the page's fields through the static accessors below; notified_
        // makes sure that popDepth runs at most once across onComplete, onCancel and onFinish.
        SnapshotReaderThread.ReaderListener listener = new SnapshotReaderThread.ReaderListener() {

            public HomeJump owner;
            {
                this.owner = HomeJump.this;
            }

            // Publishes the filled tree and drops the page's references, so the same page cannot
            // start a second read.
            public void onComplete() {
                Launcher.setListener(getSnapshot(HomeJump.this));
                setSnapshot(HomeJump.this, null);
                setSource(HomeJump.this, null);
                setList(HomeJump.this, null);

                if (!notified_) {
                    ac.popDepth();
                    notified_ = true;
                }

                SettingsStore tool = Launcher.getState();
                if (tool != null) {
                    tool.updateSet();
                    tool.save(null);
                }
            }

            private boolean notified_;

            {
                notified_ = false;
            }

            // Empties the partial tree before dropping it; source and list are cleared so no
            // further read starts.
            public void onCancel() {
                if (getSnapshot(HomeJump.this) != null) {
                    getSnapshot(HomeJump.this).clearAll();
                    setSnapshot(HomeJump.this, null);
                    Runtime.getRuntime().gc();
                }
                setSnapshot(HomeJump.this, null);
                setSource(HomeJump.this, null);
                setList(HomeJump.this, null);
                if (!notified_) {
                    ac.popDepth();
                    notified_ = true;
                }
            }

            // Clears the page's worker reference.
            public void onFinish() {
                if (!notified_) {
                    ac.popDepth();
                    notified_ = true;
                }
                setWorker(this.owner, null);
            }
        };
        // The thread gets the listener, hover tracker, this page, the panel, the tree to fill and
        // the collected file specs, which are null when neither source nor list is set.
        new SnapshotReaderThread(listener, handle, this, view, snapshot, source2).start();
    }

    /**
     * Asks any worker to stop through its stopped flag, saves both offsets or zeros when there is
     * no view, then drops the view so that createView builds a new one.
     */
    public void isLast() {
        if (worker != null) {
            worker.stopped = true;
            worker = null;
        }

        if (view != null) {
            savedStart = view.monitoredView.getScrollY();
            savedEnd = view.deducedView.getScrollY();
        } else {
            savedStart = 0;
            savedEnd = 0;
        }
        view = null;
    }

    /**
     * Stop request: flags the worker to stop but keeps the view and the offsets.
     */
    public void getDepth() {
        if (AppFiles.debug) {
            System.out.println("NOT ignoring userPressedStopButton, jurl: " + this);
        }
        if (worker != null) {
            worker.stopped = true;
            worker = null;
        }
    }

    public BaseTimelineView hasLink() {
        return null;
    }

    /**
     * Static accessors used by the anonymous reader listener to read and clear this page's fields.
     */
    static MarkedTree getSnapshot(HomeJump instance) {
        return instance.snapshot;
    }

    static void setSnapshot(HomeJump instance, MarkedTree value) {
        instance.snapshot = value;
    }

    static SourceSelectionPanel getSource(HomeJump instance) {
        return instance.source;
    }

    static void setSource(HomeJump instance, SourceSelectionPanel value) {
        instance.source = value;
    }

    static ObjectList getList(HomeJump instance) {
        return instance.list;
    }

    static void setList(HomeJump instance, ObjectList value) {
        instance.list = value;
    }

    static SnapshotReaderThread getWorker(HomeJump instance) {
        return instance.worker;
    }

    static void setWorker(HomeJump instance, SnapshotReaderThread value) {
        instance.worker = value;
    }
}
