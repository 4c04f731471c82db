/*
 * Source-path browser over the scripts directory that loads a chosen script into the owner's
 * results model. createScriptsTree builds the tree: it makes sure the directory exists, filters it
 * to script files and identifier-named directories, and chains a depth Pin, the directory node and
 * a ChainNode into one DecoratedBranch. Choosing a file entry reads its characters, parses them
 * with the model's CodeEditor, inserts the result, records the path, recolors and scrolls to the
 * top. showFiles replaces the selection set and the displayed tree together.
 */
package app.obrerio.ui;

import app.board.input.Bounds;
import app.browser.nodes.DirectoryNode;
import app.browser.nodes.SourceEntryItem;
import app.browser.nodes.SrcPathBrowserBase;
import app.browser.nodes.TreeNode;
import app.list.ListOps;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.tree.draw.Pin;
import app.ui.style.FontSet;
import app.view.AppFiles;
import app.view.FileSpec;
import naja.awt.ColorSpec;
import naja.io.FileUtil;
import naja.table.XString;
import syntax.javalexer.JavaLexer;

import java.io.File;

public class ScriptArea extends SrcPathBrowserBase {

  public final GrepResultsPanel owner;

  protected void initTreeModel(FontSet arg1) {
  }

  /**
   * Only a flipped node that also has an entry behind it counts as a chunk.
   */
  protected final boolean setChunk(TreeNode at) {
     return
       at.setFlipped() && at.isVisible() != null;
  }

  // loads the chosen script file into the owner's results model
  protected final void getNextNodeWithin(TreeNode at) {
    SourceEntryItem middle = (SourceEntryItem)at;
    // Only an entry that is a file gets loaded; an archive or an entry with nothing behind it
    // falls through to the message below.
    if (middle.isVisible() != null && !middle.isVisible().archive) {
      String path = middle.isVisible().path;

      // An unreadable file returns silently, leaving the results model unchanged.
      char[] t = FileUtil.readChars(path);

      if (t == null)
        return;

      // The cast requires the model content's delegate to be a CodeEditor; parsing happens before
      // anything in the model changes.
      LayoutNode a = ((CodeEditor)owner.resultsModel.getParentCopy().findOwnerRoot()).parseChars(t);
      owner.resultsModel.getParentCopy().insert(a);
      // Path is set and the content recolored only after insertion, so the colors cover the new
      // nodes; moveTo then returns to the start.
      owner.resultsModel.setText(path);
      owner.resultsModel.releaseContent();
      owner.resultsModel.moveTo(false,0);
      return;
    }

    System.out.println("bug/unsupported: " +middle+", " +middle.isVisible());
  }

  protected final void onNodeRemoved(TreeNode at) {
  }

  /**
   * Always false, so no tree node is accepted by this browser.
   */
  protected final boolean acceptsNode(TreeNode ten) {
     return false;
  }

  protected final boolean isMultiSelect() {
     return true;
  }

  public static DecoratedBranch createScriptsTree() {
    DecoratedBranch rv = null;
    AppFiles.ensureScriptsDir();
    String dirname = AppFiles.scriptsDir();
    XString rootkey = XString.intern("scripts");
    FileSpec fsrc = FileSpec.fromDir(dirname);

    final String scriptEndsWith = AppFiles.scriptExtension();
    // With no extension the length is 0, so the filter checks the whole file name.
    final int scriptEndsLen =
      scriptEndsWith == null ? 0 : scriptEndsWith.length();

    // accepts script files and directories whose names are identifiers
    DirectoryNode.DirectoryNodeFilter scriptsFilter = new DirectoryNode.DirectoryNodeFilter() {

        public boolean acceptFile(File f) {
           String fstr = f.getName();

           if (scriptEndsWith != null && !fstr.endsWith(scriptEndsWith))
              return false;

           // Checks the name without its extension: were the extension ".x", "foo.x" would be
           // tested over its first three characters, "foo".
           return ViewportScriptBuilder.isIdentifier(fstr,0,fstr.length()-scriptEndsLen);
        }
        public boolean acceptDirectory(File f) {
           return JavaLexer.isJavaIdentifier(f.getName());
        }
        { init(); }
        private final void init() { }
    };

    DirectoryNode t = new DirectoryNode(null,fsrc,rootkey);
    t.accept(scriptsFilter);

    // The Pin goes first in the chain and marks depth 1.
    boolean initAtDepth = true;
    Pin depthMarker = new Pin(initAtDepth,null);
    int depth = 1;
    depthMarker.setDepth(depth);

    // Resulting order: depth marker, directory node, then a ChainNode, all wrapped from the
    // marker.
    ListOps.insertAfter(depthMarker,t);
    ChainNode t2 = new ChainNode(false);
    ListOps.insertAfter(t,t2);

    rv = new DecoratedBranch(depthMarker);

    return rv;
  }

  public void measure(Bounds k1) {
    int w = getWidth();
    int h = getHeight();

    int sz = 4*getMetrics().lineHeight;

    if (h < sz)
      h = sz;

    // Height is at least four lines, e.g. 48 with lineHeight 12; the current width is passed
    // through unchanged.
    k1.setAll(0,sz,w,10000,Integer.MAX_VALUE,Integer.MAX_VALUE);
  }

  // shows a new scripts tree, with the given script files as the only selected ones
  public final void showFiles(FileSpec[] selected, DecoratedBranch tree) {
    // Old selections are dropped first; null entries in selected are skipped, and a null array
    // just clears.
    clearSelections();
    if (selected != null) for (int i = 0; i < selected.length; i++) {
      if (selected[i] != null) selectedPaths.put(makeKey(selected[i]), selected[i]);
    }
    setContent(false, tree);
  }

  public ScriptArea(GrepResultsPanel p, FileSpec[] kids, DecoratedBranch root, ColorSpec spec, FontSet views) {
    super(kids,root,spec,views);
    this.owner = p;
  }
}
