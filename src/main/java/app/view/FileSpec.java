/*
 * Describes a file location as an immutable canonical path plus an optional suffix path within it,
 * with directory and archive flags. Constructors canonicalise the path through the file system and
 * only normalise the suffix. Equality and hashing look at path and suffix, isUnder tests
 * containment, and SpecComparator gives a sort order. Static factories choose which flags a new
 * spec gets.
 */
package app.view;

import java.io.File;
import java.io.IOException;

import app.tree.IndexedFile;
import naja.buffer.ObjectComparator;
import naja.table.CharString;
import naja.table.XString;

public class FileSpec {

    /**
     * Turns backslashes into slashes, drops one trailing slash unless the whole string is "/", and
     * maps an empty result to null. For example, "C:\a\b\" becomes "C:/a/b", "a//" becomes "a/",
     * and "" becomes null.
     */
    public static String normalizePath(String path) {
        if (path != null) {
            path = path.replace('\\', '/');
        }
        if (path != null && path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        if (path != null && path.length() == 0) {
            path = null;
        }
        return path;
    }

    public static String canonicalPath(String path) {
        if (path != null) {
            try {
                File f;
                f = new File(path);
                // On IOException the input path is kept as given and only normalised; null passes
                // straight through to normalizePath.
                path = f.getCanonicalPath();
            } catch (IOException e) {
            }
        }
        return normalizePath(path);
    }

    public final String describe() {
        // "//" marks an archive, as in "a/b// null" for an archive with no suffix.
        return path + (archive ? "//" : "") + " " + suffix;
    }

    /**
     * Appends the suffix after "//" whenever one exists, regardless of the archive flag. Path
     * "/a/lib.jar" with suffix "x/y" shows as "/a/lib.jar//x/y".
     */
    public final String displayName() {
        if (path == null) {
            return "<null>";
        }
        String str = path;
        if (suffix != null) {
            str = str + "//" + suffix;
        }
        return str;
    }

    public final String path;
    public final String suffix;
    public final boolean directory;
    public final boolean archive;

    /**
     * Gives directory true and archive false with no suffix.
     */
    public static FileSpec fromFile(String path) {
        return new FileSpec(true, false, path, null);
    }

    public static FileSpec fromDir(String path) {
        // Uses the three-argument constructor, so directory is false.
        return new FileSpec(false, path, null);
    }

    /**
     * Gives archive true and directory false.
     */
    public static FileSpec fromPathAndSuffix(String path, String suffix) {
        return new FileSpec(true, path, suffix);
    }

    /**
     * The archive flag comes from isJar and the suffix from the indexed file's prefix.
     */
    public static FileSpec fromSpec(IndexedFile spec) {
        return new FileSpec(spec.isJar(), spec.filePath, spec.prefix);
    }

    /**
     * Equality and hashCode use only path and suffix. The directory and archive flags are ignored.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof FileSpec) {
            FileSpec other = (FileSpec) obj;
            return other.path.equals(this.path)
                    && ((this.suffix == null && other.suffix == null) || (this.suffix != null
                            && other.suffix != null && suffix
                            .equals(other.suffix)));
        }
        return false;
    }

    public final int hashCode() {
        // Combines the same two fields that equals compares, so equal specs hash alike.
        return XString.hashStrings(path, suffix);
    }

    /**
     * A null rule returns false. With the same path, this must be archive whenever the rule is,
     * must have a suffix, and must have a suffix that extends the rule's by "/" plus at least one
     * character. Rule suffix "a" holds "a/b" (length 3 ≥ 1 + 2), not "ab". With different paths,
     * suffixes and flags are ignored: rule "/x" holds "/x/y" but not "/xy", and rule "/" holds any
     * path starting with "/".
     */
    public final boolean isUnder(FileSpec rule) {
        if (rule == null) {
            return false;
        } else if (path.equals(rule.path)) {
            if (!archive && rule.archive) {
                return false;
            } else if (suffix == null) {
                return false;
            } else if (suffix != null && rule.suffix == null) {
                return true;
            } else if (suffix.length() < rule.suffix.length() + 2) {
                return false;
            } else if (!suffix.startsWith(rule.suffix + "/")) {
                return false;
            }
            return true;
        } else if (path.length() < rule.path.length() + 1) {
            return false;
        } else if (rule.path.equals("/")) {
            return path.startsWith(rule.path);
        } else if (!path.startsWith(rule.path + "/")) {
            return false;
        }
        return true;
    }

    public static class SpecComparator implements ObjectComparator {
        public SpecComparator() {
        }

        /**
         * Sorts by path ignoring case, then no suffix before any suffix, then suffix ignoring
         * case, then non-archives before archives. If either path is null, the result is 0.
         */
        public int compare(Object obj, Object obj1) {
            FileSpec file1 = (FileSpec) obj;
            FileSpec file2 = (FileSpec) obj1;
            int ret = 0;
            if (file1.path != null && file2.path != null) {
                ret = CharString.compareIgnoreCase(file1.path, file2.path);

                if (ret == 0) {
                    if (file1.suffix == null && file2.suffix == null) {
                        ret = compareFlags(file1.archive, file2.archive);
                    } else if (file1.suffix == null && file2.suffix != null) {
                        ret = -1;
                    } else if (file1.suffix != null && file2.suffix == null) {
                        ret = 1;
                    } else if (file1.suffix != null && file2.suffix != null) {
                        ret = CharString.compareIgnoreCase(file1.suffix,
                                file2.suffix);
                        if (ret == 0) {
                            ret = compareFlags(file1.archive, file2.archive);
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Orders false before true; it is used for the archive flag.
         */
        private static int compareFlags(boolean b1, boolean b2) {
            if (b1 == b2) {
                return 0;
            } else if (b1) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * The path is resolved against the file system, while the suffix is only normalised.
     */
    public FileSpec(boolean directory, boolean archive, String path, String suffix) {
        this.directory = directory;
        this.archive = archive;
        this.path = canonicalPath(path);
        this.suffix = normalizePath(suffix);
    }

    /**
     * Copies every field as is, without canonicalising again.
     */
    public FileSpec(FileSpec o) {
        this.directory = o.directory;
        this.archive = o.archive;
        this.path = o.path;
        this.suffix = o.suffix;
    }

    /**
     * Directory is always false for specs built this way.
     */
    public FileSpec(boolean archive, String path, String suffix) {
        this.directory = false;
        this.archive = archive;
        this.path = canonicalPath(path);
        this.suffix = normalizePath(suffix);
    }
}
