package app.tree;

import app.archive.ArchiveWriter;
import app.view.AppFiles;

/**
 * top-level utility for visiting; the visitors are cached here
 */

final class WalkUtil
{
    static final NullVisitor nullVisitor = new NullVisitor();

    private static final SpecVisitor specVisitor = new SpecVisitor();

    /*
    * walks the given file and calls the given callback
    */
    public static void walkFile(
        final FileEntry file,
        final LoadRequest info,
        final ArchiveWriter callback)
    {
        long start = 0;
        long total = 0;
        if (AppFiles.debug)
        {
            System.out.println(" ----> WALKING: "
                + file.filePath + ", " + file.prefix);
            start = System.currentTimeMillis();
        }

        // The callback brackets the walk with start and finish around the shared spec visitor.
        callback.start(file);
        specVisitor.begin(file, info, callback);
        specVisitor.scanPair(file.filePath,
            file.prefix, true, true, 0, false, false);
        callback.finish(file);

        if (AppFiles.debug)
        {
            total = System.currentTimeMillis() - start;
            System.out.println(" ----> DONE WALKING: "
                + file.filePath + ", " + file.prefix);
            System.out.println(" ---->         took: " + total);
        }
    }

    /*
    * walks the given file again without a writer, as a rescan does
    */
    public static void walkPlain(
        final FileEntry file,
        final LoadRequest info)
    {
        nullVisitor.beginPlain(file, info);
        nullVisitor.scanPair(file.filePath,
            file.prefix, true, true, 0, false, false);
        nullVisitor.reset();
    }
}
