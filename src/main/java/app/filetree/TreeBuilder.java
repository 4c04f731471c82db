/*
 * Fills TreeNodes with children by choosing a walker per node. The placeholder root gets the home
 * directory and the filesystem roots, an archive node goes to ArchiveWalker with its suffix as
 * base, and any other node goes to TreeWalker.listTree. Candidate top-level nodes are probed with
 * a scan and kept only if that scan found files or children, then reset so they are listed but
 * unloaded. run builds a root and loads the whole tree through loadRecursively.
 */
package app.filetree;

import app.view.FileSpec;
import app.view.Launcher;
import app.view.SettingsStore;

import naja.buffer.ObjectList;
import naja.io.DesktopUtil;
import naja.table.XString;

import java.io.File;

public final class TreeBuilder /* loads Nodes */ {
  public final TreeWalker fw = new TreeWalker();
  public final ArchiveWalker aw = new ArchiveWalker();
  public final void expand(TreeNode node, boolean recursive) {
    expandChildren(node, recursive);
  }
  /**
   * Shallow counterpart of expandChildren: roots are probed with scanDirectory, and archives are
   * scanned without entry collection.
   */
  private void expandNode(TreeNode node) {
    if (node.isPlaceholder()) loadFileRoots(node);
    else {
      FileSpec location = node.location;
      if (location.archive) aw.scanBaseWith(location.path, location.suffix, node, false);
      else fw.scanDirectory(location.path, node, false);
    }    
  }
  private void expandChildren(TreeNode node, boolean recursive) {
    if (node.isPlaceholder()) loadFiles(node, recursive);
    else {
      FileSpec location = node.location;
      // The recursive flag is passed on as the walker's collect-entries switch, which also decides
      // whether a selection is recorded.
      if (location.archive) aw.scanBaseWith(location.path, location.suffix, node, recursive);
      else fw.listTree(location.path, node, recursive);
    }
  }
  /**
   * Gives the placeholder one child per non-floppy filesystem root that scanDirectory finds
   * non-empty. The node's own count is set to 0.
   */
  private void loadFileRoots(TreeNode node) {
    File[] files = DesktopUtil.listRoots();
    ObjectList list = new ObjectList(10);
    if (files != null) for (int i = 0; i < files.length; i++) {
      File p = files[i];
      String path = p.getPath();
      if (!DesktopUtil.isFloppyDrive2(p)) {
        XString label = XString.intern(DesktopUtil.displayName(p));
        FileSpec spec = FileSpec.fromFile(path);
        TreeNode parent = new TreeNode(spec, label);
        fw.scanDirectory(path, parent, true);
        // The probe only decides membership. reset then drops the probed children and count,
        // unlinks those children, and leaves the node unloaded until it is expanded.
        if (parent.count > 0 || parent.children != null) list.add(parent);
        parent.reset();
      }
    }
    int numRoots = list.size();
    TreeNode[] roots = numRoots == 0 ? null : new TreeNode[numRoots];
    if (numRoots > 0) list.copyInto(roots);
    node.setChildren(0, roots);
  }

  /**
   * Lists the home directory first and then the roots in listRoots order. Each is probed with
   * listTree instead of scanDirectory.
   */
  private void loadFiles(TreeNode node, boolean recursive) {
    File[] files = DesktopUtil.listRoots();
    ObjectList list = new ObjectList(10);
    addHomeDir(list, recursive);
    if (files != null) for (int i = 0; i < files.length; i++) {
      File p = files[i];
      if (!DesktopUtil.isFloppyDrive2(p)) {
        String path = p.getPath();
        XString label = XString.intern(DesktopUtil.displayName(p));
        FileSpec spec = FileSpec.fromFile(path);
        TreeNode parent = new TreeNode(spec, label);
        fw.listTree(path, parent, recursive);
        if (parent.count > 0 || parent.children != null) list.add(parent);
        parent.reset();
      }
    }
    int numRoots = list.size();
    TreeNode[] roots = numRoots == 0 ? null : new TreeNode[numRoots];
    if (numRoots > 0) list.copyInto(roots);
    node.setChildren(0, roots);
  }
  private void addHomeDir(ObjectList list, boolean recursive) {
    // Without a user.home property, no home node is added.
    String path = System.getProperty("user.home", null);
    if (path == null) return;
    FileSpec spec = FileSpec.fromDir(path);
    String normPath = spec.path;
    StringBuffer sb = new StringBuffer();
    sb.append("Your home.dir (").append(normPath).append(")");
    XString label = XString.intern(sb.toString());
    // The first argument marks the home node as virtual.
    TreeNode parent = new TreeNode(true, spec, label);
    fw.listTree(path, parent, recursive);
    if (parent.count > 0 || parent.children != null) list.add(parent);
    parent.reset();
  }


  /**
   * Builds a "Recent:" node per stored recent page and skips specs with no path. Each node is
   * probed with the walker matching its kind, and nothing is added when no settings store exists.
   */
  private void addRecent(ObjectList list, boolean recursive) {
    SettingsStore state = Launcher.getState();
    if (state == null) return;
    FileSpec[] files = state.getRecentPages();
    if (files != null) for (int i = 0; i < files.length; i++) {
      FileSpec spec = files[i];
      if (spec == null || spec.path == null) continue;
      String entryName = spec.displayName();
      XString label = XString.intern(new StringBuffer("Recent:    ").append(entryName).toString());
      TreeNode parent = new TreeNode(false, spec, label);
      if (spec.archive) aw.scanBaseWith(spec.path, spec.suffix, parent, recursive);
      else fw.listTree(spec.path, parent, recursive);
      if (parent.count > 0 || parent.children != null) list.add(parent);
      parent.reset();
    }
  }

  /**
   * Prints the home directory and a label built as in addHomeDir, with a shorter prefix.
   */
  public static void main(String[] args) {
    String path = System.getProperty("user.home", null);
    System.out.println(new StringBuffer("homedir: ").append(path).toString());
    FileSpec sn = FileSpec.fromDir(path);
    path = sn.path;
    path = "home.dir (" + path + ")";
    System.out.println("sn: " + path);
  }
  public static void run(String[] args) {
    long start = System.currentTimeMillis();
    // The root has no location, so load takes the placeholder path and lists home plus the roots.
    TreeNode tree = TreeNode.createRoot();    
    tree.load(true);
    
    loadRecursively(tree);
  }
  // loads every node below the given one, skipping archive entries
  private static void loadRecursively(TreeNode node) {
    if (node == null) return;
    // load resets the node first, so every level is rescanned, including the root that run already
    // loaded.
    node.load(true);
    if (node.children != null) {
      for (int i = 0; i < node.children.length; i++) {
        if (node.children[i].location.archive) continue;
        loadRecursively(node.children[i]);
      }
    }    
  }
}
