/*
 * Runs two shared static scanners over archives, plain paths and directories, with a 256 KB
 * buffer. Each walk first primes its scanner with begin, beginPlain or init, and then calls
 * scanFileEx. Because both scanners are single static instances, every walk reuses the same
 * object.
 */
package app.tree;

import app.archive.ArchiveWriter;

/**
 * top-level utility for visiting; the visitors are cached here
 */

public final class MarkWalkers
{
    public static final FileIndexer fileIndexer = new FileIndexer();
    private static final PathVisitor pathVisitor = new PathVisitor();

    /**
     * 256 * 1024 = 262144 bytes.
     */
    private static final int BUFFER_SIZE = 256*1024; // standard buffer size (256k)

    /**
     * visits the given archive and its files
     */
    public static void walkArchive(
        final TreeEntry file,
        final LoadRequest info,
        final ArchiveWriter callback)
    {
        // The writer's start and finish calls bracket the scan, and the shared visitor is reset in
        // between, before finish runs.
        callback.start(file);
        pathVisitor.begin(file, info, callback);
        pathVisitor.scanFileEx(file.filePath,
            true, true, BUFFER_SIZE, false, false, false);
        pathVisitor.reset();
        callback.finish(file);
    }
    public static void walkPath(
        final TreeEntry archive,
        final String filePath,
        final LoadRequest info)
    {
        pathVisitor.beginPlain(archive, info);
        pathVisitor.scanFileEx(filePath, true, true, BUFFER_SIZE, false, false, false);
        pathVisitor.reset();
    }

    /**
     * indexes the files under the given directory
     */
    public static void walkDirectory(
        final TreeEntry directory,
        final String dirPath,
        final boolean skipJava)
    {
        // init must come first so the indexer knows which directory entry to fill and whether to
        // skip Java files.
        fileIndexer.init(directory, skipJava);
        fileIndexer.scanFileEx(dirPath,
            false, true, BUFFER_SIZE, true, false, false);
    }
}
