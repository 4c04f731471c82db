package app.tree;

import app.archive.ArchiveWriter;
import naja.buffer.GrowableCharBuffer;
import naja.io.LoggingWalker;
import naja.table.XString;

/**
 * Walks the .java entries of a jar or zip file (WalkUtil.walkFile): makes the directory nodes of
 * each entry and parses and stores it, with the snapshot writer when there is one, else in
 * memory. A unit of the same name is replaced. Progress goes to the load's request.
 */
class SpecVisitor extends LoggingWalker
{
    FileEntry file = null;
    LoadRequest request = null;
    ArchiveWriter writer = null;

    private final GrowableCharBuffer scratch = new GrowableCharBuffer(300);
    private final CacheItem.LookupSpec names = new CacheItem.LookupSpec();

    final void begin(FileEntry file, LoadRequest request, ArchiveWriter writer)
    {
        this.file = file;
        this.request = request;
        this.writer = writer;
    }

    final void reset()
    {
        file = null;
        request = null;
        writer = null;
    }

    public boolean isStopped()
    {
        return request != null && request.isCancelled();
    }

    public void onDotJavaRetrievedFromZip(String modifiedEntryPath,
            int codeLength, int localLength, int compressedSize, int uncompressedSize, int localHeaderOffset)
    {
        // entry names are relative to the prefix inside the archive
        IndexedFile.splitClassName(names, modifiedEntryPath, PathVisitor.offsetOf(file.prefix), scratch);
        // The begin callback runs before any work, so every begin is followed by onDone or
        // failZipEntry.
        if (request != null)
            request.beginZipEntry(file, modifiedEntryPath);
        try {
            // The directory nodes of the entry's package must exist before the unit is added under
            // them.
            XString dir = IndexedFile.topLevelName(names.key);
            file.findOrCreate(dir, IndexedFile.simpleNameOrNull(dir));
            CacheItem old = file.findClass(names.key);
            // Replacing keeps one unit per key when an entry appears again.
            if (old != null)
                file.removeClass(old);
            // Only the entry's position and sizes inside the archive are recorded, not its text.
            ChunkItem item = file.createLociRecord(names, localHeaderOffset, localLength, compressedSize, uncompressedSize);
            PathVisitor.encode(file, item, names, codeLength, writer);
            if (request != null)
                request.onDone(modifiedEntryPath, item);
        } catch (Throwable t) {
            // One bad entry is reported and skipped; the walk goes on with the others.
            t.printStackTrace();
            if (request != null)
                request.failZipEntry(modifiedEntryPath);
        }
    }
}
