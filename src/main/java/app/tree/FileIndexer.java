package app.tree;

/**
 * Rescans one directory of a source tree (MarkWalkers.walkDirectory, from DirLocation.update):
 * with skipJava a .java file whose size and date are unchanged keeps its unit, which is unmarked
 * so the flush that follows leaves it; others are parsed again. Sub directories are only
 * registered here, not entered.
 */
final class FileIndexer extends PathVisitor
{
    private boolean skipJava = false;

    final void init(TreeEntry directory, boolean skipJava)
    {
        beginPlain(directory, null);
        this.skipJava = skipJava;
    }

    /**
     * True means the file is parsed again; false keeps the old unit as it is.
     */
    public boolean onDotJavaFromDir(String path, int size, long lastModified)
    {
        IndexedFile.splitClassName(names, path, offset, scratch);
        CacheItem old = archive.findClass(names.key);
        // Only a LoadedItem carries the size and date compared here; any other cached kind is
        // always parsed again.
        if (skipJava && old instanceof LoadedItem
            && ((LoadedItem) old).size == size && ((LoadedItem) old).timestamp == lastModified) {
            // Clearing the mark is what keeps the unit through the flush that follows.
            old.marked = false;
            return false;
        }
        return true;
    }

    /** A directory already known stays KIND_ACTIVE, to be updated on its own; a new one is added. */
    public boolean onDirEntered(String dirPath, long dirCode)
    {
        // An offset + 1 at the end of dirPath gives a null key, and findDir then returns the root,
        // so the entry counts as known.
        return archive.findDir(IndexedFile.substringPath(dirPath, offset + 1, scratch)) != null
            || super.onDirEntered(dirPath, dirCode);
    }
}
