/*
 * Builds tree entries for single files on disk and keeps the tree of FileLocation nodes under each
 * entry. create checks that the path is a file, attaches a FileWatcher, reads the modification
 * time and length from disk, and walks the file between the optional LoadRequest's beforeFile and
 * afterFile callbacks. createWithStats instead takes those two values from the caller, touches the
 * disk only when asked to watch, and runs no walk. findOrCreate looks a location up by name under
 * the shared SyncGuard lock and otherwise builds it, and any missing ancestors, through
 * createNode.
 */
package app.tree;

import java.io.File;
import naja.io.FileUtil;
import naja.io.FileWatcher;
import naja.table.XString;
import app.archive.ArchiveWriter;

/**
 * Tree entry backed by a file on disk.
 */
public class FileEntry extends IndexedFile {

    /**
     * Assigned by both factories after construction; createWithStats leaves it null when watch is
     * false.
     */
    FileWatcher ioHandle = null;

    // cached file attributes
    private long lastModified;
    private long fileLength;

    public final long getLastModified(){
       return lastModified;
    }

    public final long getFileLength(){
       return fileLength;
    }

    public static FileEntry create(MarkedTree tree, String path, String relPath2, LoadRequest walkRequest, ArchiveWriter dest) {
        // A null walkRequest only turns the callbacks off: a rejected path is then dropped without
        // notice, and the walk still runs with the null request.
        boolean pathMode = (walkRequest != null);
        boolean isFile = FileUtil.isFile(path);
        if (!isFile) {
            if (pathMode) {
                walkRequest.rejectPath(path);
            }
            // Directories and missing paths yield null, so callers must check the result.
            return null;
        }

        FileWatcher ioHandle = new FileWatcher();
        ioHandle.setPath(path);

        // The starting location has no parent, name or suffix.
        FileLocation start = new FileLocation(null, null, null);
        FileEntry out = new FileEntry(start, tree, path, relPath2);
        out.ioHandle = ioHandle;

        if (pathMode) {
            walkRequest.beforeFile(out);
        }
        // Runs after beforeFile and before afterFile, with the file attributes already read by the
        // constructor.
        WalkUtil.walkFile(out, walkRequest, dest);

        if (pathMode) {
            walkRequest.afterFile(out);
        }

        return out;
    }

    /*
     * Uses caller-provided data to make the entry; the file is only checked and watched when asked to.
     */
    public static FileEntry createWithStats(MarkedTree tree, String path, String relPath2, long mod, long len, LoadRequest walkRequest, boolean watch) {
        boolean pathMode = (walkRequest != null);
        FileWatcher ioHandle = null;

        // cross-check
        if (watch) {
            // Only this branch checks the disk; with watch false, a path that does not exist still
            // produces an entry.
            boolean isFile = FileUtil.isFile(path);
            if (!isFile) {
                if (pathMode) {
                    walkRequest.rejectPath(path);
                }
                return null;
            }
            ioHandle = new FileWatcher();
            ioHandle.setPath(path);
        }

        FileLocation start = new FileLocation(null, null, null);
        // Unlike create, no walk runs here and rejectPath is the only LoadRequest callback that
        // can fire.
        FileEntry out = new FileEntry(start, tree, path, relPath2, mod, len);
        out.ioHandle = ioHandle;
        return out;

    }

    public final FileLocation findOrCreate(XString sn, XString rln) {
        // Lookup and creation share one lock, so two threads cannot both miss a name and then both
        // add it.
        synchronized (SyncGuard.LOCK) {
            SyncGuard.enter();
            try {
                FileLocation loci = (FileLocation) this.findDir(sn);
                if (loci != null) {
                   return loci;
                }

                return createNode(sn, rln);

            } finally {
                SyncGuard.exit();
            }
        }
    }

    // locking is assumed around this method
    private FileLocation createNode(XString sn, XString rln) {
        // The parent name is sn with rln removed; if findDir cannot find it, it is created first
        // with its simple name as suffix, so every ancestor exists before the child is linked.
        XString dirSn = IndexedFile.removeSuffix(sn, rln);

        FileLocation parent = (FileLocation) this.findDir(dirSn);
        if (parent == null) {
            parent = createNode(dirSn, IndexedFile.simpleNameOrNull(dirSn));
        }
        if (parent == null) {
            // Reached only when the recursive createNode call returns null.
            throw new RuntimeException("bad bug: " + sn);
        }

        FileLocation nl = new FileLocation(parent, sn, rln);

        // create and add the tracking node
        nl.sibling = parent.firstChild;
        // New nodes are pushed onto the front of the parent's child list, so siblings end up in
        // reverse order of creation.
        parent.firstChild = nl;

        // Each new location is registered in lociCache under its full name sn.
        lociCache.putEntry(sn, nl);

        if (verbose) {
           System.out.println(" ADDED loci: " + nl.suffix);
        }

        return nl;
    }

    private FileEntry(FileLocation start, MarkedTree tree, String path, String relPath) {
        super(start, tree, path, relPath);

        // Attributes are read once here; java.io.File returns 0 for both when the file does not
        // exist or cannot be read.
        File file = new File(path);
        this.lastModified = file.lastModified();
        this.fileLength = file.length();
    }

    private FileEntry(FileLocation start, MarkedTree tree, String path, String relPath, long mod, long len) {
        super(start, tree, path, relPath);

        // Values are stored as given, without checking them against the file.
        this.lastModified = mod;
        this.fileLength = len;
    }
}
