package app.tree;

import app.archive.ArchiveWriter;
import naja.buffer.GrowableCharBuffer;
import naja.io.LoggingWalker;
import naja.table.XString;

/**
 * Walks a source directory tree (MarkWalkers.walkArchive and walkPath): registers each directory
 * it enters and parses and stores each .java file it reads, with the snapshot writer when there
 * is one, else in memory. Progress goes to the load's request.
 */
class PathVisitor extends LoggingWalker
{
    TreeEntry archive = null;
    LoadRequest request = null;
    ArchiveWriter writer = null;
    /** where the relative paths start in the full ones */
    int offset = 0;

    final GrowableCharBuffer scratch = new GrowableCharBuffer(300);
    final CacheItem.LookupSpec names = new CacheItem.LookupSpec();

    final void begin(TreeEntry archive, LoadRequest request, ArchiveWriter writer)
    {
        this.archive = archive;
        this.request = request;
        this.writer = writer;
        // Fixed once per walk. Every path passed in later must start with archive.filePath.
        offset = offsetOf(archive.filePath);
    }

    /**
     * Index of the separator before the relative part of a path under root (the last char of a
     * root that ends with one); -1 for no root.
     */
    static int offsetOf(String root)
    {
        // An empty or null root returns -1, so offset + 1 is 0 and the whole path counts as
        // relative.
        int n = (root == null) ? 0 : root.length();
        if (n == 0)
            return -1;
        char last = root.charAt(n - 1);
        // Example: "/src/" (length 5) gives 4, and "/src" gives 4 as well. Either way the result
        // points at the separator before the relative part.
        return (last == '/' || last == '\\') ? n - 1 : n;
    }

    final void beginPlain(TreeEntry archive, LoadRequest request)
    {
        begin(archive, request, null);
    }

    final void reset()
    {
        archive = null;
        request = null;
        writer = null;
    }

    public boolean isStopped()
    {
        return request != null && request.isCancelled();
    }

    /**
     * Finds or adds the directory node; a new one goes to the writer. A directory walked here is
     * done, so a rescan does not walk it again on its own.
     */
    public boolean onDirEntered(String dirPath, long dirCode)
    {
        // offset + 1 skips the separator. With no root this is 0.
        XString sn = IndexedFile.substringPath(dirPath, offset + 1, scratch);
        ItemLink dir = archive.findDir(sn);
        if (dir == null) {
            dir = archive.lookup(dirPath, dirCode, sn, IndexedFile.simpleNameOrNull(sn));
            // Only newly made directories go to the writer; one found by findDir is already in the
            // snapshot.
            if (writer != null && dir != null)
                writer.append2(dir);
        } else {
            // The directory was found again, so it is no longer left for a walk of its own.
            dir.kind = ItemLink.KIND_DONE;
        }
        // False when lookup gave no node for this directory.
        return dir != null;
    }

    public void onDirExited(String dirPath)
    {
    }

    public void onDotJavaRetrievedFromDir(String path, int length, int size, long lastModified)
    {
        IndexedFile.splitClassName(names, path, offset, scratch);
        if (request != null)
            request.beginDirEntry(archive, path);
        try {
            // An older unit with the same key is removed first, so the key ends up with exactly
            // one unit.
            CacheItem old = archive.findClass(names.key);
            if (old != null)
                archive.removeClass(old);
            LoadedItem item = archive.createClassRecord(names, size, lastModified);
            encode(archive, item, names, length, writer);
            if (request != null)
                request.onDone(path, item);
        } catch (Throwable t) {
            t.printStackTrace();
            if (request != null)
                request.failDirEntry(path);
        }
    }

    /** Parses the chars just read into the unit and stores it, in the snapshot or in memory. */
    static void encode(IndexedFile root, CacheItem item, CacheItem.LookupSpec names, int length, ArchiveWriter writer)
    {
        if (writer != null)
            ParseContext.current().encodeEntry(root, item, names, LoggingWalker.buffer, length, writer);
        else
            ParseContext.current().encodeEntry(root, item, names, LoggingWalker.buffer, length);
    }
}
