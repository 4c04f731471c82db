/*
 * Lists the direct children of one folder inside an archive and fills a TreeNode with them.
 * scanBaseWith resets every per-scan field, trims the base prefix and runs the inherited scanPair
 * walk. During that walk, onDotJavaFromZip sorts each reported entry into a top-level file count
 * or a distinct child folder name, and onDotJavaRetrievedFromZip tallies parsed names. The child
 * names then become TreeNodes, and in collection mode the most frequent tallied name becomes the
 * parent's selection.
 */
package app.filetree;

import app.view.FileSpec;

import app.tree.ParseContext;

import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.io.LoggingWalker;
import naja.table.XString;

public class ArchiveWalker extends LoggingWalker {
  /**
   * Counts matching entries that have no further '/' after the base, and becomes the parent's
   * count.
   */
  private int fileCount = 0;
  private String basePath = null;
  private int baseLength = 0;
  /**
   * seen dedupes child folder names, and dirs keeps them in first-seen order for the child array.
   */
  private final ObjectHashMap seen = new ObjectHashMap(10);
  private final ObjectList dirs = new ObjectList(10);
  private boolean collectAll;
  /**
   * counts maps a parsed name, or the key " " when parsing gave null, to its PathCount. countList
   * keeps insertion order for the max search.
   */
  private final ObjectHashMap counts = new ObjectHashMap(10);
  private final ObjectList countList = new ObjectList(10);
  private final ObjectList unusedList = new ObjectList(10);

  /**
   * With base "src" (baseLength 3) and path "src/app/X.java", charAt(3) is '/', the next '/' is at
   * 7, and the range 4..6 gives "app". With no base, "app/X.java" gives "app" the same way. A path
   * with no further '/' is a direct file and yields null.
   */
  private final XString childName(String path) {
    if (this.baseLength != 0 && path.charAt(this.baseLength) != '/') return null;
    int begin = this.baseLength == 0 ? -1 : this.baseLength;
    int index = path.indexOf('/', begin + 1);
    if (index == -1) return null;
    return XString.internRange(path, begin + 1, index - (begin + 1));
  }
  private void scanBase(String path, String base, TreeNode parent) {
    scanBaseWith(path, base, parent, false);
  }
  public final void scanBaseWith(String path, String base, TreeNode parent, boolean collectEntries) {
    this.fileCount = 0;
    this.seen.clear();
    this.dirs.clear();
    this.collectAll = collectEntries;
    this.counts.clear();
    this.countList.clear();
    // An empty base means the archive root. A trailing slash is dropped so that baseLength points
    // at the separator, e.g. "src/" becomes "src" with baseLength 3.
    if (base != null && base.length() == 0) base = null;
    if (base != null && base.endsWith("/")) { 
      base = base.substring(0, base.length() - 1);
    }
    this.basePath = base;
    this.baseLength = this.basePath == null ? 0 : this.basePath.length();
    scanPair(path, this.basePath, true, true, 0, true, false);
    // Strict > keeps the first name in countList on ties. With no tallies the selection stays null
    // with count 0.
    XString mostEntries = null; int max = 0;
    if (collectAll) {
      for (int i = 0; i < countList.size(); i++) {
        TreeWalker.PathCount pc = (TreeWalker.PathCount)countList.get(i);
        if (pc.count > max) {
          max = pc.count;
          mostEntries = pc.name;
        }
      }
    }
    int numEntries = this.dirs.size();
    // No children gives null rather than an empty array, and callers test children != null.
    TreeNode[] childNodes = numEntries == 0 ? null : new TreeNode[numEntries];
    if (numEntries > 0) {
      int index = 0;
      for (int i = 0; i < dirs.size(); i++, index++) {
        XString s = (XString)dirs.get(i);
        FileSpec spec = FileSpec.fromPathAndSuffix(path, base == null ? s.toString() : 
                                                   base + "/" + s.toString());
        childNodes[index] = new TreeNode(spec, s);
      }
    }
    parent.setChildren(this.fileCount, childNodes);
    if (collectEntries) parent.setSelection(mostEntries, max);
  }

  /**
   * With base "src", "src/A.java" has no '/' from index 4 on, so it is top level and counted,
   * while "src/app/B.java" yields child "app". Top-level entries return collectAll, and all other
   * paths return false.
   */
  public boolean onDotJavaFromZip(String path, int start, int dataLength, int discpos, int discnum) {
    if (!TreeWalker.isFolderName(path)) return false;
    int pos = path.indexOf('/', this.baseLength + 1);
    boolean atTopLevel = pos == -1;
    if (atTopLevel) {
      this.fileCount++;
      return collectAll;
    } else {
      XString s = childName(path);
      if (s == null) return false;
      // put returns null only for a new name, so each folder enters dirs once.
      boolean changed = seen.put(s, s) == null;
      if (changed) dirs.add(s);
    }
    return false;
  }

  public void onDotJavaRetrievedFromZip(String path, int start, int length, int dataLength, int discpos, int discnum) {
    // A null parse result is tallied under " ", but its PathCount keeps null as its name, so a
    // winning null leaves the selection null.
    XString s = ParseContext.current().parseChars(buffer, start);
    XString entryIsDir;
    if (s == null) entryIsDir = XString.intern(" "); else entryIsDir = s;
    TreeWalker.PathCount pc = (TreeWalker.PathCount)counts.get(entryIsDir);
    if (pc == null) {
      pc = new TreeWalker.PathCount(s);
      counts.put(entryIsDir, pc);
      countList.add(pc);
    }
    pc.count++;
  }
}
