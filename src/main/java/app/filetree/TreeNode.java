/*
 * Holds one node of the browsing tree: a location (null for the placeholder root), a display
 * label, a file count and the children a walker attached. load resets the node and hands it to a
 * new TreeBuilder, whose walkers call setChildren and setSelection. setChildren links each child
 * back to this node, and reset unlinks them. dump prints the subtree, indenting two more spaces
 * per level.
 */
package app.filetree;

import app.view.FileSpec;

import naja.table.XString;

public class TreeNode {
  public final static TreeNode createRoot() {
    // A null location makes the root a placeholder, which TreeBuilder expands into home and the
    // roots.
    XString label = XString.intern("FileSystem Roots:");
    return new TreeNode(null, label);
  }
  private TreeNode parent = null;
  public final FileSpec location;
  public final XString label;
  public final boolean virtual;
  /**
   * count is the walker's top-level file count, not the number of children. selected and
   * selectedCount hold the most frequent collected name and its tally.
   */
  public int count = 0;
  public XString selected = null;
  public int selectedCount = 0;
  public TreeNode[] children = null;
  public final boolean isPlaceholder() { return location == null; }
  public final boolean isFolder() { return location != null && location.directory; }
  public final boolean isArchive() { return location != null && location.archive; }
  public final boolean isFile() { return location != null && !location.archive && !location.directory; }
  public final boolean isArchiveRoot() { return location != null && location.archive; }
  /**
   * Old children lose their parent link before the array is dropped, so detached nodes do not
   * point back here.
   */
  public final void reset() {
    this.count = 0;
    this.selected = null;
    this.selectedCount = 0;
    if (children != null) {
      for (int i = 0; i < children.length; i++) children[i].parent = null;
    }
    this.children = null;
    this.loaded = false;
  }
  final void setChildren(int fileCount, TreeNode[] nodes) { 
    this.count = fileCount; 
    this.children = nodes; 
    if (children != null) {
      for (int i = 0; i < this.children.length; i++) this.children[i].parent = this;
    }
  }
  final void setSelection(XString sel, int selCount) { this.selected = sel; this.selectedCount = selCount; }
  private boolean loaded = false;
  /**
   * Each load builds a new TreeBuilder, so walker state never carries over between loads.
   */
  public final void load(boolean recursive) {
    this.reset();
    (new TreeBuilder()).expand(this, recursive);
    this.loaded = true;
  }

  public final void dump(String prefix) {
    if (prefix == null) prefix = "  ";
    String childPrefix = prefix + "  ";
    // The count is shown only when positive: a count of 3 appends " 3" after the label, and 0
    // appends nothing.
    String numFiles = this.count > 0 ? (new StringBuffer(" ")).append(count).toString() : "";
    System.out.println(prefix + label + numFiles);
    if (children != null) {
      for (int i = 0; i < children.length; i++) children[i].dump(childPrefix);
    }
  }

  public TreeNode(FileSpec spec, XString lab) { this(false, spec, lab); }
  /**
   * recent sets virtual, and the two-argument constructor passes false.
   */
  public TreeNode(boolean recent, FileSpec spec, XString lab) {
    this.location = spec;
    this.label = lab;
    this.virtual = recent;
  }
}
