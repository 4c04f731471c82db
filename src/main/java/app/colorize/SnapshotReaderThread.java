/*
 * Daemon thread that builds the children of a MarkedTree from a list of FileSpecs. For each spec
 * it first tries SnapshotLoader.loadSnapshot; if that finds nothing, it creates a TreeEntry for a
 * non-archive spec or a FileEntry for an archive spec from the spec's path. A ProgressWalkListener
 * tied to this thread reports progress and carries the cancellation state. The collected entries
 * replace the root's children and the listener gets onComplete, unless walkListener.ready is set,
 * in which case the children are left alone and onCancel is called. run always ends with onFinish,
 * even when reading throws.
 */
package app.colorize;

import app.archive.ArchiveWriter;
import app.archive.SnapshotLoader;
import app.tree.FileEntry;
import app.tree.IndexedFile;
import app.tree.MarkedTree;
import app.tree.TreeEntry;
import app.view.AppFiles;
import app.view.FileSpec;
import app.view.HoverTracker;
import naja.buffer.ObjectList;

public class SnapshotReaderThread extends Thread {

    /**
     * At most one of onComplete and onCancel is called, and onFinish always follows it.
     */
    public static class ReaderListener {
        public void onComplete() {
        }
        public void onCancel() {
        }
        public void onFinish() {
        }
    }

    public final ReaderListener listener;
    public MarkedTree root = null;

    private HomeJump monitor = null;
    private MonitoredDirsPanel progress = null;

    private ObjectList pending = null;

    final HoverTracker tracker;

    boolean stopped = false;

    /**
     * Reading counts as cancelled once stopped is set or the tracker is armed.
     */
    public final boolean isCancelled(){
        return stopped || tracker.isArmed();
    }


    public final void run() {
        try {
            readSnapshots(pending);
        } catch (Throwable e) {
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    private void readSnapshots(ObjectList jars_) {

        ObjectList jars = jars_;
        // Local copy, so the field can be cleared at the end while this method still uses the
        // tree.
        MarkedTree root = this.root;

        SnapshotLoader loader = new SnapshotLoader();
        // Existing snapshots are refreshed before any spec is loaded.
        loader.actualizeExistingSnapshots();

        ArchiveWriter archiveWriter = new ArchiveWriter();

        ProgressWalkListener walkListener = new ProgressWalkListener(
            this, monitor, progress);
        ObjectList result = new ObjectList(50);

        if (jars != null) {
            // The size is read again on each pass; null specs are skipped.
            for (int ji=0;ji!=jars.size();ji++) {
                FileSpec spec = (FileSpec)jars.get(ji);
                if (spec == null) {
                    continue;
                }
                // Non-archive specs are read as TreeEntry and archive specs as FileEntry. Both
                // take the same path: load, otherwise create, then check for interruption.
                if (!spec.archive) {
                    walkListener.startWalk(spec);

                    TreeEntry item = (TreeEntry)loader.loadSnapshot(spec, root,
                                                        walkListener);

                    if (item != null) {
                        // an existing snapshot was read: update it and write it again
                        if (AppFiles.debug) {
                            System.out.println("read in from .snap: "+
                                               spec.describe());
                        }

                        if (AppFiles.debug) {
                            System.out.println(
                                "updating xcpm: TODO: provide visual feedback");
                        }

                        long now = System.currentTimeMillis();
                        // A loaded tree snapshot is brought up to date and then always written
                        // again through the archive writer, even when nothing changed.
                        item.load(walkListener);
                        now = System.currentTimeMillis() - now;
                        if (AppFiles.debug) {
                            System.out.println("done updating xcpm (took "+now+
                                               "), about to reserialize it (even if unchanged, reswizzling)");
                        }

                        now = System.currentTimeMillis();
                        archiveWriter.
                            visit(loader, item);


                        now = System.currentTimeMillis() - now;
                        if (AppFiles.debug) {
                            System.out.println("done reserializing, took "+now);
                        }
                    } else {

                        // No snapshot was found, so the entry is built from the spec's path, with
                        // the archive writer passed in.
                        item = TreeEntry.
                            create(
                                root,
                                spec.path,walkListener,
                                archiveWriter);
                        if (AppFiles.debug) {
                            System.out.println("read in from scratch: "+
                                               spec.describe());
                        }
                    }
                    // On cancellation the current entry is dropped, onWalkEnter is called instead
                    // of finishWalk, and no further specs are read.
                    if (walkListener.isCancelled()) {
                        walkListener.onWalkEnter(spec);
                        if (AppFiles.debug) {
                            System.out.println("GOGO todo: check for delete-serialized on interrupt");
                        }
                        break;
                    }
                    walkListener.finishWalk(spec);
                    if (item != null) {
                        result.add(item);
                    }
                } else if (spec.archive) {
                    walkListener.startWalk(spec);
                    FileEntry fileEntry = (FileEntry)loader.
                        loadSnapshot(spec, root,walkListener);
                    if (fileEntry != null) {
                        if (AppFiles.debug) {
                            System.out.println("read in from .snap: "+
                                               spec.describe());
                        }
                    } else {
                        // Archive entries are also created with the spec's suffix.
                        fileEntry = FileEntry.create(
                                root, spec.path,  spec.suffix,walkListener,
                                archiveWriter);
                        if (AppFiles.debug) {
                            System.out.println("read in from scratch: "+
                                               spec.describe());
                        }
                    }


                    // For archive specs the stop test is walkListener.ready rather than
                    // isCancelled.
                    if (walkListener.ready) {

                        walkListener.onWalkEnter(spec);

                        if (AppFiles.debug) {
                            System.out.println("GOGO todo: check for delete-serialized on interrupt");
                        }
                        break;
                    }
                    walkListener.finishWalk(spec);


                    if (fileEntry != null) {
                        result.add(fileEntry);
                    }
                }
            }
        }
        // The entries are copied into an IndexedFile array; with no entries the array stays null,
        // so setChildren below receives null.
        int jarCount = result.size();
        IndexedFile[] jarResult = null;
        if (jarCount > 0) {
            jarResult = new IndexedFile[jarCount];
            for (int ji=0;ji<jarCount;ji++) {
                jarResult[ji] = (IndexedFile)result.get(ji);
            }
        }

        // Whether the run counts as cancelled depends only on walkListener.ready, even when the
        // loop ended through isCancelled.
        if (walkListener.ready) {
            if (AppFiles.debug) {
                System.out.println(" figure out, interrupted in progressmonitor ... ");
            }
            if (listener != null) {
                listener.onCancel();
            }
	} else {
            root.setChildren(jarResult);
            if (listener != null) {
                listener.onComplete();
            }
        }

        // The walk listener is flushed whether the read completed or was cancelled.
        walkListener.flush();


        if (walkListener.debug) {
            AppFiles.closeLog();
        }

        // After a read that reaches this point, the thread keeps no reference to the spec list or
        // the tree.
        pending = null;
        this.root = null;
    }

    public SnapshotReaderThread(ReaderListener lr, HoverTracker owner,
                                HomeJump monitor, MonitoredDirsPanel progress,
                                MarkedTree root,ObjectList treesAndJars) {

        this.listener = lr;
        this.tracker = owner;
        this.monitor = monitor;
        this.progress = progress;
        this.root = root;
        this.pending = treesAndJars;
        // Daemon status must be set before start, so it is done here; the thread then does not
        // keep the JVM running.
        setDaemon(true);
        setPriority(Thread.NORM_PRIORITY);
    }

}
