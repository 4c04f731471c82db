package app.tree.lookup;

import java.io.File;

import app.tree.CacheItem;
import app.tree.IndexedFile;
import app.tree.MarkedTree;
import app.view.FileSpec;
import naja.table.XString;

/**
 * Finds the compilation unit of a source file in a snapshot (ArgShifter's -contextInfo).
 */
public final class Finder {

    /**
     * The unit of the file under one of the tree's source directories; null when there is none.
     */
    public static CacheItem find(MarkedTree tree, File file) {
        if (tree == null || file == null) {
            return null;
        }
        // Both this path and each root go through canonicalPath, so startsWith compares paths of
        // the same form.
        String path = FileSpec.canonicalPath(file.getPath());
        IndexedFile[] roots = tree.getChildren();
        if (path == null || roots == null) {
            return null;
        }
        for (int i = 0; i < roots.length; i++) {
            IndexedFile root = roots[i];
            // Jar and zip roots are skipped, since their units have no file path to match.
            if (root == null || root.isJar()) {
                continue;
            }
            // A unit's key is its path below the directory, as in "a/b/C.java".
            String dir = FileSpec.canonicalPath(root.filePath);
            // The trailing "/" keeps root "/src" from matching "/src2/A.java".
            if (dir != null && path.startsWith(dir + "/")) {
                // For "/src/a/b/C.java" under "/src", the key is "a/b/C.java". The first root in
                // getChildren order that has the unit wins.
                CacheItem unit = root.findClass(XString.intern(path.substring(dir.length() + 1)));
                if (unit != null) {
                    return unit;
                }
            }
        }
        return null;
    }
}
