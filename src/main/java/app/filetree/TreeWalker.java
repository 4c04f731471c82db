/*
 * Lists a plain directory into TreeNodes in one of two modes, chosen by initialPass. listTree
 * (initialPass true) runs scanFileEx, records entered directory names and onJarInDir paths, counts
 * files and can tally parsed names to pick a selection. doScan tracks entered directories in
 * pending and names a top-level directory only when a matching file lies below it. It also defers
 * onJarInDir paths below the top level to scanDeferred, which probes each through scanPair and
 * keeps its folder only if onDotJavaFromZip sets hasChildren. Both modes place entry nodes before
 * directory nodes.
 */
package app.filetree;

import app.view.FileSpec;

import app.tree.ParseContext;

import naja.buffer.ObjectCache;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.io.LoggingWalker;
import naja.table.XString;

public class TreeWalker extends LoggingWalker {
  static String normalize(String s) { return FileSpec.normalizePath(s); }
  /**
   * "/" has length 1 and is kept whole. Otherwise the last segment is taken: for "/home/u/lib.jar"
   * the last '/' is at 7, giving "lib.jar".
   */
  final XString toEntryName(String fullPath) {
    String path = normalize(fullPath);
    XString result;
    if (path.length() == 1) result = XString.intern(path);
    else {
      int begin = path.lastIndexOf('/') + 1;
      result = XString.internRange(path, begin, path.length() - begin);
    }
    return result;
  }
  /**
   * True only while listTree runs. The callbacks switch behaviour on it, and doScan clears it.
   */
  private boolean initialPass = true;
  private boolean recursive;
  private int fileCount = 0;
  /**
   * Holds names pushed by onDirEntered and popped by onDirExited during doScan, so it is empty at
   * the top level.
   */
  private final ObjectCache pending = new ObjectCache(10);
  private final ObjectHashMap seen = new ObjectHashMap(10);
  private final ObjectList dirs = new ObjectList(10);
  private boolean collectEntries;
  private final ObjectHashMap counts = new ObjectHashMap(10);
  private final ObjectList countList = new ObjectList(10);
  /**
   * rootPaths gets onJarInDir paths at the top level (all of them in listTree). deferredPaths gets
   * deeper ones found in doScan.
   */
  private final ObjectList rootPaths = new ObjectList(10);
  private final ObjectList deferredPaths = new ObjectList(10);
  private final ObjectList entries = new ObjectList(10);
  public final void scanDirectory(String path, TreeNode parent, boolean recursively) {
    doScan(path, parent, recursively, false);
  }
  /**
   * seen and dirs are cleared here but not in listTree, because only doScan's callbacks and
   * scanDeferred fill them.
   */
  private void doScan(String path, TreeNode parent, boolean recursively, boolean collectEntries) {
    String normalizedPath = normalize(path);
    this.initialPass = false;
    this.recursive = recursively;
    this.fileCount = 0;
    this.pending.clear();
    this.seen.clear();
    this.dirs.clear();
    this.collectEntries = collectEntries;
    this.counts.clear();
    this.countList.clear();
    this.rootPaths.clear();
    this.deferredPaths.clear();
    this.scanFileEx(normalizedPath, true, true, 0, true, false, true);
    if (collectEntries) {
      PathCount[] topLevels = countList.size() == 0 ? null : new PathCount[countList.size()];
      for (int i = 0; i < countList.size(); i++) {
        topLevels[i] = (PathCount)countList.get(i);
      }
    }
    // entries is rebuilt from rootPaths after the walk. scanDeferred then appends further folder
    // names to dirs.
    entries.clear();
    this.addRootEntries();
    scanDeferred(normalizedPath);
    int numChildren = entries.size() + dirs.size();
    TreeNode[] nodes = numChildren == 0 ? null : new TreeNode[numChildren];
    if (numChildren > 0) {
      int index = 0;
      // Avoids a double slash: at "/" the child "etc" gives "/etc", and elsewhere "/home" with "u"
      // gives "/home/u".
      boolean isRoot = normalizedPath != null && normalizedPath.equals("/");
      for (int i = 0; i < entries.size(); i++, index++) {
        XString f = (XString)entries.get(i);
        String s = isRoot ? normalizedPath + f.toString() : normalizedPath + "/" + f.toString();
        FileSpec spec = FileSpec.fromPathAndSuffix(s, null);
        nodes[index] = new TreeNode(spec, f);
      }
      for (int i = 0; i < dirs.size(); i++, index++) {
        XString dir = (XString)dirs.get(i);
        String s = isRoot ? normalizedPath + dir.toString() : normalizedPath + "/" + dir.toString();
        FileSpec spec = FileSpec.fromDir(s);
        nodes[index] = new TreeNode(spec, dir);
      }
    }
    parent.setChildren(this.fileCount, nodes);
  }
  private final void scanDeferred(String parentPath) {
    int pathLength = parentPath.length();
    // For parent "/home/u" (length 7), nameStart is 8. "/home/u/lib/a.jar" has a '/' at 11, so its
    // folder is "lib". Paths with no '/' after nameStart are passed over.
    int nameStart = parentPath.endsWith("/") ? pathLength : pathLength + 1;
    for (int i = 0; i < deferredPaths.size(); i++) {
      String path = normalize((String)deferredPaths.get(i));
      int index = path.indexOf('/', nameStart);
      if (index != -1) {
        XString dir = XString.internRange(path, nameStart, index - nameStart);
        if (seen.get(dir) == null) {
          // The flag is cleared before each probe because onDotJavaFromZip only ever sets it.
          hasChildren = false;
          scanPair(path, null, true, true, 0, true, false);
          if (hasChildren) {
            seen.put(dir, dir);
            dirs.add(dir);
          }
        }
      }
    }
  }
  boolean hasChildren = false;
  /**
   * Runs the same archive probe as scanDeferred for one path: true when any reported entry passes
   * isFolderName.
   */
  public final boolean hasSubEntries(String path) {
    path = normalize(path);
    hasChildren = false;
    scanPair(path, null, true, true, 0, true, false);
    return hasChildren;
  }
  private void addRootEntries() {
    for (int i = 0; i < rootPaths.size(); i++) {
      String path = (String)rootPaths.get(i);
      path = normalize(path);
      entries.add(toEntryName(path));
    }
  }
  // true if the last path segment has no '.' before its final five characters
  static boolean isFolderName(String path) {
    path = normalize(path);
    int begin = path.lastIndexOf('/') + 1;
    int len = path.length();
    // "a/Foo.java": begin 2, len 10, end 5, indices 2..4 hold "Foo" with no dot, so true.
    // "a/b.c.java" checks "b.c", so false. A segment of five characters or fewer checks nothing
    // and gives true.
    int end = len - 5;
    for (int i = begin; i < end; i++) {
      if (path.charAt(i) == '.') return false;
    }
    return true;
  }
  boolean pendingFound = false;
  int fileEvents = 0;
  int dirEvents = 0;
  boolean skipped = false;
  boolean hasChildrenUnused = false;
  /**
   * In listTree, each entered directory is recorded in files and false is returned. In doScan, the
   * name is pushed and true is returned unless a skip is active.
   */
  public boolean onDirEntered(String path, long time) {
    if (initialPass) {
      files.add(toEntryName(path));
      return false;
    }
    // Entering at the top level ends a skip, so each top-level directory starts fresh.
    if (pending.isEmpty()) skipped = false;
    // In recursive mode, once a match is recorded under the current top-level directory, further
    // directories are declined and not pushed.
    boolean root = this.recursive && skipped;
    if (root) return false;
    pending.push(toEntryName(path));
    fileEvents++;
    return true;
  }
  public void onDirExited(String path) { if (!initialPass) pending.pop(); }
  public boolean onDotJavaFromDir(String path, int start, long time) {
    if (initialPass) {
      this.fileCount++;
      return collectEntries && isFolderName(path);
    }
    // Top-level folder-named files count toward fileCount, while nested ones mark a directory
    // instead.
    if (pending.isEmpty() && isFolderName(path)) fileCount++;
    if (!isFolderName(path)) return false;
    if (pending.isEmpty()) return collectEntries;
    dirEvents++;
    // The name at pending index 0 is recorded. put returns null only the first time, so dirs gets
    // it once.
    boolean changed = seen.put(pending.get(0), pending.get(0)) == null;
    if (changed) dirs.add(pending.get(0));
    skipped = true;
    return false;
  }
  /**
   * name may be null when parsing gave null, and counts keys such a tally by " ".
   */
  static class PathCount {
    final XString name;
    int count = 0;
    PathCount(XString n) { name = n; }
  }
  public void onDotJavaRetrievedFromDir(String path, int start, int length, long timestamp) {
    XString s = ParseContext.current().parseChars(buffer, start);
    XString entryIsDir;
    if (s == null) entryIsDir = XString.intern(" "); else entryIsDir = s;
    PathCount pc = (PathCount)counts.get(entryIsDir);
    if (pc == null) {
      pc = new PathCount(s);
      counts.put(entryIsDir, pc);
      countList.add(pc);
    }
    pc.count++;
  }
  /**
   * A nested path is deferred so that scanDeferred can probe it after the walk.
   */
  public void onJarInDir(String path, int start, long time) {
    if (this.initialPass) rootPaths.add(path);
    else {
      if (pending.isEmpty()) rootPaths.add(path);
      else deferredPaths.add(path);
    }
  }

  /**
   * During a probe, any folder-named entry marks the archive as having children.
   */
  public boolean onDotJavaFromZip(String path, int start, int dataLength, int discpos, int discnum) {
    if (!TreeWalker.isFolderName(path)) return false;
    hasChildren = true;
    return false;
  }


  /**
   * Directory names recorded by onDirEntered during listTree, listed after entries as folder
   * nodes.
   */
  private final ObjectList files = new ObjectList(30);
  /**
   * Leaves pending, seen and dirs untouched, because its directory names come from files.
   */
  public void listTree(String path, TreeNode parent, boolean collectEntries) {
    path = normalize(path);
    this.initialPass = true;
    this.collectEntries = collectEntries;
    counts.clear(); countList.clear();
    this.fileCount = 0;
    files.clear();
    rootPaths.clear();
    entries.clear();
    scanFileEx(path, true, true, 0, true, false, true);
    entries.clear(); 
    this.addRootEntries();
    // Strict > keeps the first tallied name on ties, and no tallies leave null with count 0.
    XString mostEntries = null; int max = 0;
    if (collectEntries) {
      for (int i = 0; i < countList.size(); i++) {
        PathCount pc = (PathCount)countList.get(i);
        if (pc.count > max) {
          max = pc.count;
          mostEntries = pc.name;
        }
      }
    }
    int numEntries = entries.size() + files.size();
    TreeNode[] nodes = numEntries == 0 ? null : new TreeNode[numEntries];
    if (numEntries > 0) {
      int index = 0;
      boolean isRoot = path != null && path.equals("/");
      for (int i = 0; i < entries.size(); i++, index++) {
        XString f = (XString)entries.get(i);
        String s = isRoot ? path + f.toString() : path + "/" + f.toString();
        FileSpec spec = FileSpec.fromPathAndSuffix(s, null);
        nodes[index] = new TreeNode(spec, f);
      }
      for (int i = 0; i < files.size(); i++, index++) {
        XString file = (XString)files.get(i);
        String s = isRoot ? path + file.toString() : path + "/" + file.toString();
        // Directory names become fromDir specs, while entries use fromPathAndSuffix with no
        // suffix.
        FileSpec spec = FileSpec.fromDir(s);
        nodes[index] = new TreeNode(spec, file);
      }
    }
    parent.setChildren(this.fileCount, nodes);
    if (collectEntries) parent.setSelection(mostEntries, max);
  }
  
}
