/*
 * Builds tree entries for directory or archive roots, whose DirLocation nodes are added on demand.
 * create walks the entry with MarkWalkers between the optional LoadRequest's beforeTree and
 * afterTree callbacks, while createPlain only builds it. lookup and lookupRef add locations under
 * the shared SyncGuard lock. lookup requires the parent to exist already and adds a locus without
 * searching for one, whereas lookupRef finds an existing locus or creates it, along with any
 * missing ancestors, through createNode.
 */
package app.tree;

import naja.io.FinalizeGuard;
import naja.table.XString;
import app.archive.ArchiveWriter;

/**
 * Tree entry without an open file handle; its locations are created on demand.
 */
public class TreeEntry extends IndexedFile {

    /**
     * Both factories leave this null.
     */
    FinalizeGuard ioHandle = null;

    public static TreeEntry create(MarkedTree tree, String dirPath, LoadRequest walkRequest, ArchiveWriter dest) {
        boolean pathMode = (walkRequest != null);
        // Root location with size 0 and no parent, name or suffix.
        DirLocation start = DirLocation.create(0, null, null, null);
        TreeEntry out = new TreeEntry(start, tree, dirPath);
        FinalizeGuard ioHandle = null;
        out.ioHandle = ioHandle;

        if (pathMode) {
            walkRequest.beforeTree(out);
        }
        // With a null walkRequest the walk still runs, but no callbacks fire.
        MarkWalkers.walkArchive(out, walkRequest, dest);

        if (pathMode) {
            walkRequest.afterTree(out);
        }

        return out;
    }

    /**
     * Builds the same root as create but skips the walk and the callbacks.
     */
    public static TreeEntry createPlain(MarkedTree tree, String dirPath, LoadRequest walkRequest) {
        boolean pathMode = (walkRequest != null);
        DirLocation start = DirLocation.create(0, null, null, null);
        TreeEntry out = new TreeEntry(start, tree, dirPath);
        FinalizeGuard ioHandle = null;
        out.ioHandle = ioHandle;
        return out;
    }

    public final DirLocation lookup(String dirPath, long sizeHint, XString sn, XString rln) {
        // Runs under the same lock as findOrCreate, so additions from the two paths do not
        // interleave.
        synchronized (SyncGuard.LOCK) {
            SyncGuard.enter();
            try {
                return lookupByKey(dirPath, sizeHint, sn, rln);
            } finally {
                SyncGuard.exit();
            }
        }
    }

    private DirLocation lookupByKey(String dirPath, long sizeHint, XString sn, XString rln) {
        // findDir must already know the parent; when it is missing, addLocus throws.
        XString dirSn = IndexedFile.removeSuffix(sn, rln);
        ItemLink parent = findDir(dirSn);
        DirLocation loci = addLocus(parent, sizeHint, sn, rln);
        return loci;
    }

    public final DirLocation lookupRef(CacheItem.NameRef ref) {
        // The locus is for the container of the referenced name: the suffix is removed first, and
        // the simple name of what remains becomes the new locus's suffix.
        XString sn = IndexedFile.removeSuffix(ref.fullName, ref.suffix);
        XString childSn = IndexedFile.simpleNameOrNull(sn);

        DirLocation loci = findOrCreate(sn, childSn);
        return loci;
    }

    /**
     * Appends without searching, so calling it twice for one name adds two loci.
     */
    private DirLocation addLocus(ItemLink parent, long sizeHint, XString sn, XString rln) {
        // no node search here: only adds the locus and registers it

        if (parent == null) {
            throw new RuntimeException("bad mistake: " + ", rln, sn: " + sn + ", " + rln);
        }

        DirLocation info = DirLocation.create(sizeHint, parent, sn, rln);
        // DirLocation.create may return null; in that case nothing is linked or registered.
        if (info == null) {
            return null;
        }
        // Pushed onto the front of the parent's child list, so siblings end up in reverse order of
        // creation.
        info.sibling = parent.firstChild;
        parent.firstChild = info;

        // register the new locus
        lociCache.putEntry(sn, info);

        if (verbose) {
           System.out.println(" ADDED loci: " + info.suffix);
        }

        return info;
    }

    private DirLocation findOrCreate(XString sn, XString rln) {
        // Lookup and creation share one lock, so concurrent callers cannot both miss a name and
        // then both add it.
        synchronized (SyncGuard.LOCK) {
            SyncGuard.enter();
            try {
                ItemLink loci = findDir(sn);
                if (loci != null) {
                   return (DirLocation) loci;
                }

                return createNode(sn, rln);

            } finally {
                SyncGuard.exit();
            }
        }
    }

    // locking is assumed around this method
    private DirLocation createNode(XString sn, XString rln) {
        XString dirSn = IndexedFile.removeSuffix(sn, rln);

        // Missing ancestors are built first by recursion, each with its simple name as suffix.
        ItemLink parent = findDir(dirSn);
        if (parent == null) {
            parent = createNode(dirSn, IndexedFile.simpleNameOrNull(dirSn));
        }
        if (parent == null) {
            throw new RuntimeException("bad bug: " + sn);
        }

        // Every locus created this way gets a size hint of -1.
        DirLocation loci = this.addLocus(parent, -1, sn, rln);
        return loci;
    }

    private TreeEntry(DirLocation start, MarkedTree tree, String dirPath_) {
        super(start, tree, dirPath_);
    }

}
