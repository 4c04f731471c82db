/*
 * Panel that shows the selected uses of one query element: a left area with a usage tree, a
 * package list and a navigator, beside a source view that jumps to the chosen use. A query runs
 * off the UI thread, either on a RetryWorker or on a plain low-priority thread, and its progress
 * listener pushes partial results into the usage tree until the final item forces a full
 * showQuery. Selections in the usage tree and package list feed applySelection, which rebuilds the
 * navigator; navigator and hierarchy events then call showResultSet to load and highlight source.
 * Divider positions live in static fields shared by all panels, read on each build and written by
 * saveDividerPositions.
 */
package app.query.tree;

import app.board.input.RepaintManager;
import app.board.input.SceneNode;
import app.board.input.Widget;
import app.colorize.Colorizer;
import app.colorize.JavaJump;
import app.colorize.SchematicTool;
import app.gate.ui.HierarchyView;
import app.javadoc.ParagraphLayout;
import app.layout.flags.BasePainter;
import app.layout.flags.LayoutBits;
import app.layout.flags.PageView;
import app.list.ListOps;
import app.query.ClassTreeBuilder;
import app.query.CuiWalk;
import app.query.DependsOnQuery;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.SyntaxNode;
import app.tree.TreeNode;
import app.tree.TypedItem;
import app.ui.style.FontSet;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;
import app.view.SettingsStore;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;
import naja.table.CharString;
import naja.table.XString;
import ui.layout.EdgeSplitPanel;
import ui.layout.FlexBox;
import ui.layout.ProportionalLayout;
import ui.layout.Row;
import ui.layout.SplitPanel;
import ui.layout.Wrapper;

public class UsesPanel
    extends Wrapper
    implements QueryTreeEditor.EditorHost {
  /**
   * Last walk passed to showQueryWithState; null until the first one, in which case
   * refreshNavigation passes a null class tree.
   */
  private CuiWalk currentSearch;
  /**
   * The query this panel displays; it supplies the header key, the link to the result source and
   * the index used by refreshQueryResults.
   */
  final RenderContext query;
  UsageTreeView treeView;
  app.explorer.UsageTreeView packageList;
  Wrapper navigator;
  public SchematicTool resultsView;
  public SceneNode scrollPane;
  public EdgeSplitPanel leftSplit;
  public SplitPanel outerSplit;
  public EdgeSplitPanel mainSplit;
  /**
   * Static, so every panel built later starts from the last saved layout; initialised from
   * settings and overwritten only by saveDividerPositions.
   */
  public static int topDividerPos = SettingsStore.uiqraTopLeftTbTopPercent;
  /**
   * saveDividerPositions always writes true here and false into bottomDividerFixed, so both fixed
   * flags keep constant values after a save.
   */
  private static boolean topDividerFixed = true;
  public static int bottomDividerPos = SettingsStore.uiqraTopLeftLeftPercent;
  private static boolean bottomDividerFixed = false;
  public static int centerDividerPos = SettingsStore.uiqraTbTopPercent;
  /**
   * Node in the result view currently marked with flag two; showResultSet unmarks it when a
   * different target is chosen.
   */
  private LayoutNode activeResult = null;

  /**
   * Shows the queried element and its compilation unit in the header area.
   */
  protected void updateHeader(RenderContext q) {
    // The header key is an Item (its nameValue) or a ClassInfo (its simpleName); any other key, or
    // a null name, falls back to a placeholder text.
    Object key = q.findPreviousSibling();
    CharString base = null;
    if (key instanceof Item) {
      base = ((Item) key).nameValue;
    } else if (key instanceof ClassInfo) {
      base = ((ClassInfo) key).simpleName;
    }
    if (base == null) {
      base = CharString.fromString("<obsolete or bug>");
    }
    // A null link means the result no longer maps to a source, so the header asks for a refresh;
    // otherwise the label is the bold name, an arrow, the link's alt name and the owner's full
    // name if there is one, e.g. "<b>foo</b>&nbsp;&gt;&nbsp;Bar&nbsp;&nbsp;" followed by the path.
    CacheItem link = q.getLink();
    String label;
    if (link == null) {
      label = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
    } else {
      XString path = link.owner == null ? null : link.owner.getFullName();
      label = "<b>" + base + "</b>" + "&nbsp;&gt;&nbsp;" + link.altName
          + "&nbsp;&nbsp;" + (path == null ? "" : path.toString());
    }
    // The header is written into the PageView held by the widget named declInfoAreaVpaId, found
    // from this panel; if that wrapper has no child the header is skipped.
    PageView tc = (PageView) ((Wrapper) Widget.findNextNamed(
        JovView.declInfoAreaVpaId, this)).getChild();
    if (tc != null) {
      tc.setContent(false,
          new DecoratedBranch(
              ParagraphLayout.parseRaw(
                  label)));
    }
  }

  /**
   * Sets the position of all dividers from a snapshot.
   */
  private void applyDividerPositions() {
    // Capture current values from static fields
    int ltb = topDividerPos;
    // The static values are copied first and then applied as left split percent, outer split in
    // pixels and fixed flags, then main split percent.
    boolean ltbFixed = topDividerFixed;
    int ltl = bottomDividerPos;
    boolean ltlFixed = bottomDividerFixed;
    int center = centerDividerPos;

    leftSplit.setPosition(ltb);
    leftSplit.setFixedSize(ltbFixed);
    outerSplit.setPositionPixels(ltl);
    outerSplit.setCollapseFirst(ltlFixed);
    mainSplit.setPosition(center);
  }

  /**
   * Updates the static divider snapshots from the current UI state.
   */
  public final void saveDividerPositions() {
    // Does nothing until buildMainLayout has created all three splits, so a panel saved before its
    // layout exists leaves the snapshot unchanged.
    if (leftSplit != null && outerSplit != null && mainSplit != null) {
      topDividerPos = leftSplit.getPosition();
      topDividerFixed = true;
      bottomDividerPos = outerSplit.getPosition();
      bottomDividerFixed = false;
      centerDividerPos = mainSplit.getPosition();
    }
  }

  private static SceneNode wrapWithSpacers(SceneNode center) {
    // Left spacer
    SceneNode leftSp = JovView.buildDeclInfoPanel(false, 5);

    // The center item takes weight 100 and the two bevel boxes weight 0, so the content gets all
    // spare space between them; the row puts the decl info panel before this stack.
    FlexBox justStack = new FlexBox(
        new FlexBox.Item[] {
            new FlexBox.Item(new JovView.BevelBox(), 0, 0),
            new FlexBox.Item(center, 100, 100), // Main content stretches
            new FlexBox.Item(new JovView.BevelBox(), 0, 0)
        });
    return new Row(leftSp, justStack);
  }

  /**
   * Builds the panel layout holding the treeView, packageList and navigator
   * beside the source resultsView.
   */
  final SceneNode buildMainLayout(FontSet st, RenderContext q, BrowserWindow w) {
    // cu is always true, so buildCuPanel gets true and mainSplit.compact ends up false.
    boolean cu = true;
    ColorSpec col = UsageTreeView.rowStyle;
    UsageTreeView treeSidePanel = new UsageTreeView(this, st);
    treeView = treeSidePanel;
    // Each left panel is wrapped by Launcher.newFragmenter with zero insets; only the result page
    // below gets 15 as its first inset.
    SceneNode usageTreeData = Launcher.newFragmenter(treeSidePanel, 0, 0, 0, 0);
    app.explorer.UsageTreeView packageListPage = new app.explorer.UsageTreeView(st,
        "Packages containing selected uses",
        true, true, 2);
    SceneNode packageListData = Launcher.newFragmenter(packageListPage, 0, 0, 0, 0);
    packageList = packageListPage;
    Wrapper navPage = new Wrapper(Launcher.newFragmenter(new QueryTreeEditor(this, st),
        0, 0, 0, 0));
    navigator = navPage;
    SyntaxNode.Anchor vpa = new SyntaxNode.Anchor(null);
    SchematicTool vr = new SchematicTool(null, 0, Colorizer.BACKGROUND, vpa, st,
        w.margin);
    resultsView = vr;
    ColorSpec colA = Launcher.colorA;
    ColorSpec colC = Launcher.colorC;
    ColorSpec colB = Launcher.colorB;
    SceneNode resultPage = Launcher.newFragmenter(vr, 15, 0, 0, 0);
    // scrollPane is assigned inside this expression; showResultSet later searches it for
    // cuControlAreaVpaId, so this method must run before any result is shown.
    ProportionalLayout noCtrlPanel = new ProportionalLayout(
        new ProportionalLayout.ProportionalItem[] {
            new ProportionalLayout.ProportionalItem(
                scrollPane = JovView.buildCuPanel(vr, cu),
                0, 0),
            new ProportionalLayout.ProportionalItem(resultPage, 100, 100)
        });
    // 1. Use tree vs package list
    EdgeSplitPanel ltb = new EdgeSplitPanel(usageTreeData, packageListData);
    // These defaults (75 percent, 34 pixels, collapse first, 66 percent) are replaced right away
    // by applyDividerPositions below.
    ltb.setPosition(75);
    ltb.setFixedSize(true);
    // 2. Use tree and package list vs navigator
    SplitPanel ltl = new SplitPanel(ltb, navPage);
    ltl.setPositionPixels(34);
    ltl.setCollapseFirst(true);
    // 3. Left panels vs source view
    EdgeSplitPanel mainSplit = new EdgeSplitPanel(
        wrapWithSpacers(ltl),
        noCtrlPanel);
    mainSplit.setPosition(66);
    mainSplit.compact = !cu;
    // Save references to newly created splits and apply saved positions.
    leftSplit = ltb;
    outerSplit = ltl;
    this.mainSplit = mainSplit;
    applyDividerPositions();
    return mainSplit;
  }

  // ----------------------------------------------------------------
  // Framework hook overrides from Wrapper
  // ----------------------------------------------------------------
  public ColorSpec getBackgroundColor() {
    return null;
  }

  public final void revalidateView() {
    JovView.invalidateContainerOf(this);
  }

  public UsesPanel(FontSet i0, RenderContext q, BrowserWindow w) {
    // The header is filled only here; nothing else in this class calls updateHeader, so it
    // reflects the query given at construction.
    super(null);
    query = q;
    setCenter(buildMainLayout(i0, q, w));
    updateHeader(q);
  }

  final void showQuery(CuiWalk a0) {
    // Carries over the current tree id and package selection, so redisplaying a walk keeps the
    // user's place.
    showQueryWithState(a0, treeView.getSelectedId(),
        packageList.getSelectedNode(),
        packageList.isSelectionFlagged());
  }

  final void showQueryWithState(CuiWalk a0, int a1,
      TreeNode a2, boolean a3) {
    // Order matters: the selected id is set before showUsages renders, the package list is pointed
    // at the walk's root use, then the selection is checked against the new data before the canvas
    // is resized and repainted.
    currentSearch = a0;
    treeView.selectedId = a1;
    treeView.showUsages(a0, false);
    packageList.currentNode = a0.rootUse;
    applyCurrentSelection(a0, a2, a3);
    ((JovView) findRootGroup()).getDisplayable().syncCanvasSize();
    ((JovView) findRootGroup()).getDisplayable().paintSkin();
  }

  private final void applyCurrentSelection(CuiWalk a0, TreeNode a1,
      boolean a2) {
    // Passes false for repaint because showQueryWithState repaints the whole view itself
    // afterwards.
    applySelection(false, treeView.getSelectedId(), a1, a2);
  }

  public final void refreshSelection(boolean a0, int a1) {
    // Keeps the package list selection and flag as they are and only changes the tree id and
    // repaint flag.
    applySelection(a0, a1, packageList.getSelectedNode(),
        packageList.isSelectionFlagged());
  }

  public final void applySelection(boolean a0, int a1, TreeNode a2,
      boolean a3) {
    // The incoming node and flag are stored first and then read back through the getters, and the
    // final choice is stored again below.
    packageList.selectedNode = a2;
    packageList.selectionFlag = a3;
    treeView.selectedId = a1;
    UsageTreeView.UsageRowFilter us = treeView.filter;
    if (us != null) {
      // An id of -2 or lower marks the row filter inactive, e.g. -1 keeps it active and -3 makes
      // it inactive.
      us.inactive = (a1 <= -2);
    }
    TreeNode sel = packageList.getSelectedNode();
    boolean f0 = packageList.isSelectionFlagged();
    // With no selected node, or one whose flag for this id is not set, the package list falls back
    // to its current node, flagged only if it has at least one child under the filter.
    if (sel == null) {
      TreeNode cur = packageList.getCurrentNode();
      a2 = cur;
      a3 = cur.countChildren(us) > 0;
    } else if (!(((CuiWalk.Item) sel)).isFlagSet(a1)) {
      TreeNode cur = packageList.getCurrentNode();
      a2 = cur;
      a3 = cur.countChildren(us) > 0;
    } else {
      a2 = sel;
      a3 = f0;
      // A kept selection is corrected: a flagged node with no children under the filter is
      // unflagged, and an unflagged node whose filter weight is 0 becomes flagged.
      if (a3) {
        if (a2.countChildren(us) == 0) {
          a3 = false;
        }
      } else if (!a3) {
        if (us.weight(a2) == 0) {
          a3 = true;
        }
      }
    }
    packageList.selectedNode = a2;
    packageList.selectionFlag = a3;
    // The filter becomes the package list scope and the list is rebuilt from its current node
    // before the navigator is refreshed with the caller's repaint flag.
    packageList.scope = us;
    packageList.setNode(packageList.getCurrentNode());
    refreshNavigation(a0);
  }

  public final void refreshNavigation(boolean a0) {
    // A new navigator panel is built each time from the tree id, the package selection and flag,
    // the current walk's class tree and the tree view's metrics.
    SceneNode fr = createResultPanel(treeView.getSelectedId(),
        (CuiWalk.Item) packageList.getSelectedNode(),
        packageList.isSelectionFlagged(),
        currentSearch == null ? null : currentSearch.classTree,
        (FontSet) treeView.getMetrics());
    navigator.setCenter(fr);
    // Repainting is left to the caller when a0 is false, as applySelection does when called from
    // showQueryWithState.
    if (a0) {
      ((JovView) findRootGroup()).getDisplayable().syncCanvasSize();
      ((JovView) findRootGroup()).getDisplayable().paintSkin();
    }
  }

  public final void showSelectedUse(boolean a0, CuiWalk.Group a1,
      CuiWalk.Group.Entry a2) {
    // With no entry given, the group's first entry is used; with neither, the index stays -1,
    // which showResultSet treats as no jump target.
    if (a2 == null && a1 != null) {
      a2 = a1.first();
    }
    int ix = -1;
    if (a2 != null) {
      ix = a2.index;
    }
    showResultSet(a0, a1 == null ? null : a1.item, ix, false);
  }

  public final void showSelectedItem(boolean a0, ClassTreeBuilder.Node a1) {
    int ix = -1;
    // For a class node the class depth is used as the jump index; a null node or class clears the
    // view with index -1.
    ClassInfo c = a1 == null ? null : a1.cls;
    if (c != null) {
      ix = c.depth;
    }
    showResultSet(a0, c == null ? null : c.getBinding(), ix, false);
  }

  public final void refreshQueryView(boolean a0) {
    refreshQueryResults(a0, false);
  }

  public final void refreshQueryResults(boolean a0, boolean a1) {
    // Reuses the query's own link and index; when the link is null the result is stale and the
    // view is left untouched.
    int ix = query.index;
    CacheItem c = query.getLink();
    if (c != null) {
      showResultSet(a0, c, ix, a1);
    }
  }

  private final void showResultSet(boolean a0, CacheItem a1, int a2, boolean buildTree) {
    // If the view already shows an anchor for the same source it is reused, so repeated jumps in
    // one unit don't rebuild the snapshot.
    CacheItem currentSrc = null;
    if (resultsView.getBranch() instanceof SyntaxNode.Anchor) {
      currentSrc = ((SyntaxNode.Anchor) resultsView.getBranch()).source;
    }
    SyntaxNode.Anchor vpa = null;
    if (a1 == null) {
      vpa = null;
    } else if (currentSrc == a1) {
      vpa = (SyntaxNode.Anchor) resultsView.getBranch();
    } else {
      // Snapshot width defaults to 8 and is taken from the root view's delegate margin when both
      // exist; the snapshot's own source then replaces a1.
      int tw = 8;
      if (findRootGroup() != null) {
        JovView jv = (JovView) findRootGroup();
        if (jv.delegate != null) {
          tw = jv.delegate.margin;
        }
      }
      vpa = JavaJump.createSnapshot(a1, true, tw);
      if (vpa != null) {
        a1 = vpa.source;
      }
    }
    String cuLab;
    // Without a snapshot the label says the result is obsolete, even when a source was given.
    if (a1 != null && vpa != null) {
      XString path = a1.owner == null ? null : a1.owner.getFullName();
      cuLab = "<b>" + a1.altName + "</b>&nbsp;&nbsp;"
          + (path == null ? "" : path.toString());
    } else {
      cuLab = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
    }
    // The label goes into the child of the named control area inside scrollPane, set by
    // buildMainLayout.
    Wrapper acl = (Wrapper) scrollPane.findNamed(JovView.cuControlAreaVpaId);
    PageView tc = (PageView) acl.getChild();
    if (tc != null) {
      tc.setContent(a0,
          new DecoratedBranch(
              ParagraphLayout.parseRaw(
                  cuLab)));
    }
    if (a1 != null) {
      // A source with no snapshot shows an empty anchor; a null source leaves the view content as
      // it was.
      if (vpa == null) {
        vpa = new SyntaxNode.Anchor(null);
        resultsView.setContent(false, vpa);
      } else {
        // Editor state is reset and the anchor enabled before it becomes the view content.
        EditorFacade.resetAll();
        vpa.setEnabled(true);
        resultsView.setContent(false, vpa);
        LayoutNode b0 = null;
        // Only a non-negative index looks up a target; a found node is marked with flag two,
        // otherwise the current view is just refreshed.
        if (a2 >= 0) {
          b0 = JavaJump.findTarget(0, resultsView, a2, buildTree);
          if (b0 != null) {
            b0.setFlagTwo(true);
          } else {
            resultsView.refreshCurrent();
          }
        } else {
          resultsView.refreshCurrent();
        }
        // The previous mark is cleared unless the same node was found again; activeResult becomes
        // null when no target was found.
        if (activeResult != null && (activeResult != b0)) {
          activeResult.setFlagTwo(false);
        }
        activeResult = b0;
      }
    }
    // a0 chooses whether the result view repaints now or waits for a later repaint.
    if (a0) {
      resultsView.refreshSkin();
    }
  }

  // ----------------------------------------------------------------
  // event services
  // ----------------------------------------------------------------
  public boolean handleEvent(Widget a0, String type,
      Object val) {
    // Events are routed by source first: package list and hierarchy view each handle one type and
    // return false for any other.
    if (a0 instanceof app.explorer.UsageTreeView) {
      FontSet i0 = (FontSet) ((app.explorer.UsageTreeView) a0).getMetrics();
      if (type == "MESSAGE_SHOWUSESINSELECTED") {
        refreshNavigation(true);
        return true;
      }
      return false;
    }
    if (a0 instanceof HierarchyView) {
      FontSet i0 = (FontSet) ((HierarchyView) a0).getMetrics();
      if (type == "SELECTED_Ti") {
        showSelectedItem(true, (ClassTreeBuilder.Node) val);
        return true;
      }
      return false;
    }
    // toolbar buttons
    if (type == "prevuse") {
      navigator.broadcastEvent(type, val);
      return true;
    }
    if (type == "nextuse") {
      navigator.broadcastEvent(type, val);
      return true;
    }
    if (type == "editcu") {
      ((JovView) findRootGroup()).delegate.editCompilationUnit();
      return true;
    }
    return false;
  }

  // ----------------------------------------------------------------
  // left panel
  // ----------------------------------------------------------------
  private final SceneNode createResultPanel(int sel, CuiWalk.Item sq,
      boolean iflat, ClassTreeBuilder cq, FontSet i0) {
    // Id 21 builds a class hierarchy view over the walk's class tree; any other id builds a query
    // tree editor listing the uses for that id.
    BasePainter fr;
    // 21 selects the class hierarchy view
    if (sel == 21) {
      fr = new HierarchyView(this, i0);
      ((HierarchyView) fr).updateTree(250, cq, sq, iflat);
    } else {
      fr = new QueryTreeEditor(this, i0);
      ((QueryTreeEditor) fr).insertUses(sel, sq, iflat);
    }
    if (fr == null) {
      fr = new PageView(treeView.getBackground(),
          ParagraphLayout.parseRaw("Ooops... bug?"), i0, false);
    }
    return Launcher.newFragmenter(fr, 0, 0, 0, 0);
  }

  // ----------------------------------------------------------------
  public final void startBackgroundQuery(Object target) {
    // Without a tree from Launcher.getListener no query is started.
    MarkedTree mt = Launcher.getListener();
    if (mt == null) {
      return;
    }
    // Any pending worker is cancelled and queued requests interrupted so only this query feeds the
    // panel.
    if (pendingQuery != null) {
      pendingQuery.cancel();
      pendingQuery = null;
    }
    requestQueue.interruptAll();
    // Progress listener driven by a RetryWorker: each isCancelled poll lets the worker run its
    // update when due, onRun repaints partial usages and onFail falls back to a full showQuery.
    class ResultCounter
        extends CuiWalk.Listener
        implements RenderContext.Progress, RetryWorker.Callback {
      RetryWorker worker;
      private UsesPanel owner;

      public boolean isCancelled() {
        if (worker != null && worker.isCancelled()) {
          return true;
        }
        if (worker != null) {
          worker.runIfDue();
        }
        return false;
      }

      public void onStart(CacheItem a0) {
      }

      int total = 0;
      int shown = 0;
      CuiWalk query;

      /**
       * Sets the worker's forced flag on the last item; worker is assigned before startWorker, so
       * it is present when items finish.
       */
      public void onItemDone(CacheItem a0) {
        shown++;
        if (shown == total) {
          worker.forced = true;
        }
      }

      public final void onRun() {
        owner.treeView.showUsages(query, true);
        owner.treeView.paintSkin();
      }

      public final void onFail() {
        owner.showQuery(query);
      }

      public int getTotal() {
        return total;
      }

      public int getDone() {
        return shown;
      }

      public void setTotalCount(int a0) {
        total = a0;
      }

      ResultCounter(UsesPanel o) {
        bindOwner(o);
      }

      private final void bindOwner(UsesPanel o) {
        owner = o;
      }
    }
    final ResultCounter tm = new ResultCounter(this);
    // The walk and its listener refer to each other, so the walk is set on the listener right
    // after construction.
    final CuiWalk q = new CuiWalk(mt, tm);
    tm.query = q;

    class TimedCancelledTask
        implements Runnable {
      /**
       * Visits the target as a class, method, field or typed item; any other target type throws a
       * RuntimeException.
       */
      public void run() {
        if (target instanceof ClassInfo) {
          ClassInfo ci = (ClassInfo) target;
          q.visitClass(ci);
        } else if (target instanceof MethodItem) {
          MethodItem mi = (MethodItem) target;
          q.visitMethod(mi);
        } else if (target instanceof FieldItem) {
          FieldItem fi = (FieldItem) target;
          q.visitField(fi);
        } else {
          if (!(target instanceof TypedItem)) {
            throw new RuntimeException("524431 unknown inf: " + target);
          }
          TypedItem tti = (TypedItem) target;
          q.visitTyped(tti);
        }
        // For a class target, a class tree is also built; each class is walked through
        // SelectedUsesTask and the tree is kept on the walk for the hierarchy view.
        if (target instanceof ClassInfo) {
          ClassInfo ci = (ClassInfo) target;
          SelectedUsesTask ut = new SelectedUsesTask(UsesPanel.this, ci, q);
          ClassTreeBuilder cq = new ClassTreeBuilder();
          cq.buildTree(mt, ci, ut);
          q.classTree = cq;
        }
        // pendingQuery is cleared under the panel lock only if it still holds this worker, so a
        // newer query started meanwhile is not dropped.
        q.finish(true);
        synchronized (UsesPanel.this) {
          if (pendingQuery == tm.worker) {
            pendingQuery = null;
          }
        }
      }
    }
    final TimedCancelledTask w2 = new TimedCancelledTask();
    synchronized (this) {
      // Assigned under the same lock as the check in the task, so the task cannot see the field
      // before it holds this worker.
      pendingQuery = tm.worker = new RetryWorker(w2, tm, false);
    }
    tm.worker.startWorker();
  }

  // ----------------------------------------------------------------
  public final void startQueryThread(Object target) {
    // Same start-up as startBackgroundQuery, but the walk runs on a ResultThread and progress is
    // paced by elapsed time.
    MarkedTree mt = Launcher.getListener();
    if (mt == null) {
      return;
    }
    if (pendingQuery != null) {
      pendingQuery.cancel();
      pendingQuery = null;
    }
    requestQueue.interruptAll();
    class TimedProgress
        extends CuiWalk.Listener
        implements RenderContext.Progress {
      private static final long TIME_QUANTUM = 100L;
      private static final float SMOOTHING = 0.15f;
      private static final long UPDATE_TRICK_TM = TIME_QUANTUM / 2;
      private long lastTime = 0;
      private UsesPanel owner;
      Thread updater;

      /**
       * Spaces paints by the average paint time divided by 0.15, at least 100 ms: paints of 30, 30
       * and 30 ms give 90 / 3 = 30, then 30 / 0.15 = 200 ms until the next paint; an average of 10
       * ms gives about 66, raised to 100.
       */
      private void recordTiming(long c0) {
        lastTime = System.currentTimeMillis();
        long l0 = lastTime - c0;
        // A negative duration, from a clock step back, counts as zero.
        if (l0 < 0) {
          l0 = 0;
        }
        evTime += l0;
        nTime++;
        // smooth by averaging too
        long l1 = (long) (evTime / nTime / SMOOTHING);
        if (l1 < TIME_QUANTUM) {
          l1 = TIME_QUANTUM;
        }
        nextPaint = lastTime + l1;
      }

      public boolean isCancelled() {
        if (updater != null && updater.isInterrupted()) {
          return true;
        }
        pushUpdate();
        return false;
      }

      private void pushUpdate() {
        long c0 = System.currentTimeMillis();
        // A paint runs when the interval has passed or forced; an unforced paint also waits for
        // RepaintManager to be idle, a forced one does not.
        if (c0 > nextPaint || force) {
          if (force || RepaintManager.isIdle()) {
            synchronized (RepaintManager.lock) {
              try {
                // A forced update, set by the last item, does a full showQuery; otherwise only the
                // usage tree is redrawn with partial results.
                boolean tr = !force;
                if (!tr) {
                  owner.showQuery(query);
                } else {
                  owner.treeView.showUsages(query, tr);
                  owner.treeView.paintSkin();
                }
                recordTiming(c0);
                force = false;
                lastTime = System.currentTimeMillis();
              } catch (Throwable th) {
                if (force) {
                  // the update can be aborted during paint: retry once
                  try {
                    owner.showQuery(query);
                    force = false;
                    lastTime = System.currentTimeMillis();
                  } catch (Throwable th2) {
                  }
                }
              }
            }
          }
        }
      }

      private long evTime;
      private int nTime;
      private long nextPaint;
      CuiWalk query;
      private boolean force = false;

      private long startTime = 0;

      public int getTotal() {
        return total;
      }

      public int getDone() {
        return shown;
      }

      int total = 0;
      int shown = 0;

      public void setTotalCount(int a0) {
        total = a0;
      }

      public void onStart(CacheItem a0) {
      }

      public void onItemDone(CacheItem a0) {
        shown++;
        // Force makes the next poll paint the final result regardless of interval or repaint
        // idleness.
        if (shown == total) {
          force = true;
        }
      }

      TimedProgress(UsesPanel o) {
        bindOwner(o);
      }

      private final void bindOwner(UsesPanel o) {
        owner = o;
      }
    }
    final TimedProgress tm = new TimedProgress(UsesPanel.this);
    final CuiWalk q = new CuiWalk(mt, tm);
    tm.query = q;

    // Daemon thread at just above minimum priority; interrupting it is what makes isCancelled
    // report true.
    tm.updater = new ResultThread(this, target, q, mt);
    tm.updater.setDaemon(true);
    tm.updater.setPriority(Thread.MIN_PRIORITY + 1);
    workerThread = tm.updater;
    tm.updater.start();
  }

  private Thread workerThread = null;
  private RetryWorker pendingQuery = null;

  /**
   * Static accessors let other classes in this package read and replace the pending worker.
   */
  static RetryWorker pendingQueryOf(UsesPanel a0) {
    return a0.pendingQuery;
  }

  static void setPendingQuery(UsesPanel a0, RetryWorker a1) {
    a0.pendingQuery = a1;
  }

  private DependsOnQuery cachedSession = null;
  /**
   * Registry of per-request threads; interruptAll reports whether anything was interrupted, which
   * cancelPending counts.
   */
  private final ThreadRegistry requestQueue = new ThreadRegistry();

  private final void queueRequest(Object target, InlineBox cc) {
    // While a RetryWorker query is pending, new requests are dropped, with a message only in debug
    // mode.
    if (pendingQuery != null) {
      if (AppFiles.debug) {
        System.out.println("zut, issue, what to do with query thread?");
      }
      return;
    }
    requestQueue.runTask(target, cc);
  }

  /**
   * Returns true if at least something was cancelled.
   */
  final boolean cancelPending(boolean silently) {
    // Counts the pending worker and the interrupted registry as one each, so the result is true if
    // either was cancelled.
    int n = 0;
    if (pendingQuery != null) {
      pendingQuery.cancelNow(silently);
      pendingQuery = null;
      n++;
    }
    if (requestQueue.interruptAll()) {
      n++;
    }
    return n > 0;
  }

  public final InlineBox getNode() {
    // Builds the inline label for this panel: a box holding the element name and key, followed by
    // the constant text inserted after it.
    Object key = query.findPreviousSibling();
    CharString base = null;
    if (key instanceof Item) {
      base = ((Item) key).nameValue;
    } else if (key instanceof ClassInfo) {
      base = ((ClassInfo) key).simpleName;
    }
    if (base == null) {
      base = CharString.fromString("<obsolete or bug>");
    }
    final InlineBox cpi = new InlineBox(base, key);
    ConstantNode cg = new ConstantNode(" <selected uses of>:");
    ChainNode ac = new ChainNode(false);
    LayoutBits.setSlotB(cpi, PanelBuilder.STATE_FIVE);
    LayoutBits.setModeTwo(cpi);
    LayoutBits.setSlotB(cg, PanelBuilder.STATE_SIX);
    LayoutBits.setSlotB(ac, PanelBuilder.STATE_SIX);
    ListOps.insertAfter(cpi, cg);
    return cpi;
  }

  public final void attach(QueryTreeEditor jg, InlineBox cc) {
    // A null box is ignored; a box whose row resets refreshes the whole query result, otherwise
    // the source view jumps to the box's use at the editor's current endpoint.
    if (cc != null) {
      if (cc.resetRow()) {
        refreshQueryView(true);
      } else {
        showSelectedUse(true, cc.node, jg.getCurrentEndpoint());
      }
    }
  }

  public final void attachValue(Object key, final InlineBox cpi) {
    // Hands the key and box to queueRequest, which drops them while a worker query is pending.
    queueRequest(key, cpi);
  }
}
