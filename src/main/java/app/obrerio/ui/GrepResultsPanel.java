/*
 * Builds a multi-pane search panel: a script tree beside a query text editor, a package tree next
 * to a swappable center card, and a compilation-unit view that shows a unit and flags the matching
 * node. startQuery turns the editor text into a PathPattern and walks the cached tree with a
 * GrepWalker on a RetryWorker, while ProgressListener pushes partial and final results into the
 * package tree. Widget events reach handleEvent, which dispatches on source type and message.
 * Package selection swaps the card to a class hierarchy or a query editor, and selections in those
 * views end in applyResult or applySelection, which load a unit snapshot into matchesTable and
 * flag one node. Divider positions live in static fields, so saveLayout on one panel feeds
 * restoreLayout in the next panel built.
 */
package app.obrerio.ui;

import app.colorize.Colorizer;
import app.colorize.DetailsView;
import app.colorize.DetailsView2;
import app.colorize.JavaJump;
import app.colorize.SchematicTool;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;
import app.view.SettingsStore;
import app.query.ClassTreeBuilder;
import app.query.CuiWalk;
import app.query.ResolverBenchmark;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.MarkedTree;
import app.tree.SyntaxNode;
import app.tree.TreeNode;
import app.query.tree.InlineBox;
import app.query.tree.QueryTreeEditor;
import app.query.tree.QueryTreeEditor.EditorHost;
import app.query.tree.RetryWorker;
import app.query.tree.ThreadRegistry;
import app.pattern.GrepWalker;
import app.pattern.PathPattern;
import app.explorer.UsageTreeView;
import app.browser.nodes.SourceSelectionStyles;
import app.gate.ui.HierarchyView;
import app.layout.flags.BasePainter;
import app.layout.flags.PageView;
import app.ui.style.FontSet;
import app.javadoc.ParagraphLayout;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.board.input.SceneNode;
import app.board.input.Widget;
import ui.layout.EdgeSplitPanel;
import ui.layout.ImagePanel;
import ui.layout.ProportionalLayout;
import ui.layout.SplitPanel;
import ui.layout.Wrapper;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;
import naja.table.XString;

public class GrepResultsPanel extends Wrapper implements EditorHost
{
  /**
   * Assigned only false, here and in saveLayout, so restoreLayout always passes false to
   * setCollapseFirst and replaces the true set in createContent.
   */
  private static boolean savedExpanded;

  /**
   * Static, so all panels share them: the positions saveLayout stores from one instance are the
   * ones restoreLayout applies to the next instance built.
   */
  public static int savedTopDivider;
  public static int savedBottomDivider;

  /**
   * Seeds the shared divider values from SettingsStore until some panel saves its own.
   */
  static
  {
    savedTopDivider = SettingsStore.pbaTopLeftLeftPercent;
    savedExpanded = false;
    savedBottomDivider = SettingsStore.pbaTbTopPercent;
  }

  /**
   * Query editor whose contents startQuery parses into the search pattern; the new-script message
   * clears it.
   */
  LeafArea resultsModel;
  ScriptArea searchTree;

  /**
   * Package tree whose selected node drives refreshResults and showResults; ProgressListener
   * repopulates it with the walker's cuContext while a query runs.
   */
  UsageTreeView packageList;
  /**
   * Its center is swapped between a query editor and a hierarchy view, and it receives the prevuse
   * and nextuse messages.
   */
  Wrapper cardPanel;
  /**
   * Node last flagged with setFlagTwo(true), kept so that the next selection can unflag it.
   */
  private LayoutNode highlightedEntry = null;
  /**
   * Shows the current unit snapshot; when its branch is an Anchor, that anchor's source tells
   * applyResult and applySelection which item is already displayed.
   */
  public SchematicTool matchesTable;

  public SplitPanel upperLayout;
  public EdgeSplitPanel mainSplit;
  /**
   * Cu panel whose header area applyResult and applySelection find by JovView.cuControlAreaVpaId,
   * so createContent must assign it before any selection arrives.
   */
  public SceneNode scopeComponent;

  // thread running the current query
  private RetryWorker queryThread = null;
  /**
   * Holds tasks started by attachValue; startQuery and cancelPending interrupt them.
   */
  private final ThreadRegistry pendingQueue = new ThreadRegistry();

  /**
   * Dereferences upperLayout and mainSplit without a check, so it only works after createContent
   * has assigned both.
   */
  private void restoreLayout()
  {
    int topDivider = savedTopDivider;
    boolean expanded = savedExpanded;
    int bottomDivider = savedBottomDivider;

    upperLayout.setPositionPixels(topDivider);
    upperLayout.setCollapseFirst(expanded);
    mainSplit.setPosition(bottomDivider);
  }

  public final void saveLayout()
  {
    // Before createContent has built the splits there is nothing to read, so the shared values
    // stay as they are.
    if (upperLayout == null || mainSplit == null)
    {
      return;
    }

    savedTopDivider = upperLayout.getPosition();
    savedExpanded = false;
    savedBottomDivider = mainSplit.getPosition();
  }

  final SceneNode createContent(FontSet fontSet, GrepArea area, BrowserWindow window)
  {
    // Passed to buildCuPanel and used to keep the main split from being compact.
    boolean flag = true;

    // shared styling
    ColorSpec defaultStyle = HierarchyView.defaultStyle;

    // left side outliner
    UsageTreeView packageTree = new UsageTreeView(fontSet, "Packages containing matches", true, true, 2);

    SceneNode packageScope = Launcher.newFragmenter(packageTree, 0, 0, 0, 0);
    packageList = packageTree;

    // top right panel
    Wrapper cardWrap = new Wrapper(Launcher.newFragmenter(new QueryTreeEditor(this, fontSet), 0, 0, 0, 0));
    cardPanel = cardWrap;

    // bottom: cu panel above the matches view
    SyntaxNode.Anchor emptyAnchor = new SyntaxNode.Anchor(null);

    // Starts on an anchor built with no item, so the table has a branch before the first
    // selection.
    SchematicTool schematic = new SchematicTool(null, 0, Colorizer.BACKGROUND, emptyAnchor, fontSet, window.margin);
    matchesTable = schematic;

    SceneNode matchesScope = Launcher.newFragmenter(schematic, 15, 0, 0, 0);

    // The cu panel gets weights 0,0 and the matches view 100,100; scopeComponent is assigned
    // inline here because the header lookups search it later.
    ProportionalLayout sizes = new ProportionalLayout(new ProportionalLayout.ProportionalItem[]
        {
            new ProportionalLayout.ProportionalItem(scopeComponent = JovView.buildCuPanel(schematic, flag), 0, 0),
            new ProportionalLayout.ProportionalItem(matchesScope, 100, 100)
        });

    // upper split: package list vs query editor
    SplitPanel upper = new SplitPanel(packageScope, cardWrap);
    // These literal positions, and 66 below, are defaults that restoreLayout overwrites a few
    // lines later.
    upper.setPositionPixels(34);
    upper.setCollapseFirst(true);

    // main split (rows: upper, bottom)
    EdgeSplitPanel main = new EdgeSplitPanel(upper, sizes);
    main.setPosition(66);
    main.compact = !flag;

    upperLayout = upper;
    mainSplit = main;

    // Must come after upperLayout and mainSplit are assigned, since restoreLayout dereferences
    // both.
    restoreLayout();

    // outer split holds top-level rows
    ColorSpec colorA = Launcher.colorA;
    ColorSpec colorC = Launcher.colorC;
    ColorSpec colorB = Launcher.colorB;
    ColorSpec unusedColor = colorA;

    ProportionalLayout resultsLayout = new ProportionalLayout(new ProportionalLayout.ProportionalItem[]
        {
            new ProportionalLayout.ProportionalItem(createResultsView(fontSet), 0, 0),
            new ProportionalLayout.ProportionalItem(JovView.buildObrerioControlPanel(), 0, 0)
        });

    // First row holds the script/results view stacked over the control panel; the second row is
    // the main split built above.
    EdgeSplitPanel outer = new EdgeSplitPanel(resultsLayout, main);
    outer.setPosition(33);
    outer.compact = false;

    return outer;
  }

  private SceneNode createResultsView(FontSet fontSet)
  {
    // The editor starts with empty content; startQuery reads its text when a query runs.
    this.resultsModel = new LeafArea(Colorizer.BACKGROUND, new LeafArea.LeafContent(null), fontSet);

    // script tree + controls column
    ColorSpec background = SourceSelectionStyles.DEFAULT_BACKGROUND;
    this.searchTree = new ScriptArea(this, null, ScriptArea.createScriptsTree(), background, fontSet);

    ScriptArea tree = this.searchTree;
    SceneNode scriptPanel = JovView.buildObrerioScriptPanel(this);

    SceneNode resultsScope = Launcher.newFragmenter(this.resultsModel, 15, 0, 1, 1);


    // A fixed image strip with weights 0,0 sits above the script tree, which takes the 100,100
    // item.
    ProportionalLayout treeColumn = new ProportionalLayout(new ProportionalLayout.ProportionalItem[]
        {
            new ProportionalLayout.ProportionalItem(new ImagePanel(0, 30, 100, 30, ColorSpec.PANEL_FILL), 0, 0),
            new ProportionalLayout.ProportionalItem(Launcher.newFragmenter(tree, 0, 0, 0, 0), 100, 100)
        });

    ProportionalLayout editorColumn = new ProportionalLayout(new ProportionalLayout.ProportionalItem[]
        {
            new ProportionalLayout.ProportionalItem(scriptPanel, 0, 0),
            new ProportionalLayout.ProportionalItem(resultsScope, 100, 100)
        });

    SplitPanel split = new SplitPanel(treeColumn, editorColumn);
    split.setPositionPixels(34);
    split.setCollapseFirst(false);


    return split;
  }

  public ColorSpec getBackgroundColor()
  {
    return null;
  }

  /**
   * Dispatches first on the source's type. Each typed branch returns false for any message it does
   * not know, so those events are not consumed, and only sources of none of the four types reach
   * the plain message checks. Selection branches use margin 8 unless the root view has a delegate
   * supplying one.
   */
  public boolean handleEvent(Widget source, String message, Object payload)
  {
    if (source instanceof UsageTreeView)
    {
      UsageTreeView usageTree = (UsageTreeView) source;
      FontSet fontSet = (FontSet) usageTree.getMetrics();

      if (message == "MESSAGE_SHOWUSESINSELECTED")
      {
        // Rebuilds the query editor card for the package tree's current selection and flag.
        refreshResults(true);

        return true;
      }

      return false;
    }
    else if (source instanceof HierarchyView)
    {
      HierarchyView hierarchy = (HierarchyView) source;
      FontSet fontSet = (FontSet) hierarchy.getMetrics();

      if (message == "SELECTED_Ti")
      {
        ClassTreeBuilder.Node node = (ClassTreeBuilder.Node) payload;
        int margin = 8;

        JovView view = (JovView) findRootGroup();

        if (view != null && view.delegate != null)
        {
          margin = view.delegate.margin;
        }

        updateSelection(true, node, margin);

        return true;
      }

      return false;
    }
    else if (source instanceof DetailsView)
    {
      DetailsView details = (DetailsView) source;
      FontSet fontSet = (FontSet) details.getMetrics();

      if (message == "SELECTED_Cui")
      {
        CacheItem item = (CacheItem) payload;
        int margin = 8;

        JovView view = (JovView) findRootGroup();

        if (view != null && view.delegate != null)
        {
          margin = view.delegate.margin;
        }

        updateSearchResult(true, item, margin);

        return true;
      }

      return false;
    }
    else if (source instanceof DetailsView2)
    {
      DetailsView2 infoView = (DetailsView2) source;
      FontSet fontSet = (FontSet) infoView.getMetrics();

      if (message == "SELECTED_Tinfo")
      {
        ClassInfo info = (ClassInfo) payload;
        int margin = 8;

        JovView view = (JovView) findRootGroup();

        if (view != null && view.delegate != null)
        {
          margin = view.delegate.margin;
        }

        updateUsage(true, info, margin);

        return true;
      }

      return false;
    }
    else if (message == "prevuse")
    {
      // Forwarded to whatever the card currently holds, query editor or hierarchy view.
      this.cardPanel.broadcastEvent(message, payload);

      return true;
    }
    else if (message == "nextuse")
    {
      this.cardPanel.broadcastEvent(message, payload);

      return true;
    }
    else if (message == "editcu")
    {
      JovView view = (JovView) findRootGroup();

      view.delegate.editCompilationUnit();

      return true;
    }
    else if (message == "RUNJGREPSCRIPT")
    {
      System.out.println("handle MESSAGE_RUNJGREPSCRIPT");
      System.out.println("temporarily interpreting MESSAGE_RUNJGREPSCRIPT to test FastResolver");

      // Times ResolverBenchmark.benchmarkResolveAll over the cached tree in milliseconds (start
      // 1000, end 1250 prints 250), then runs the real query from the editor text.
      long startTime = System.currentTimeMillis();
      ResolverBenchmark.benchmarkResolveAll(Launcher.getListener());

      long elapsed = System.currentTimeMillis() - startTime;
      long elapsedCopy = elapsed;
      System.out.println(new StringBuffer("just walking and retrieving all took: ").append(elapsed).toString());

      startQuery();

      return true;
    }
    else if (message == JovView.obrerioScriptNameMsg)
    {
      // saves the script under the name typed in the name field, as Enter in that field does
      TreeArea nameView = (TreeArea) Widget.findNextNamed("jgrepscriptnamevpa", this);
      if (nameView != null) nameView.getBranch().findOwnerRoot().defaultTarget();

      return true;
    }
    else if (message == JovView.newObrerioScriptMsg)
    {
      // a new script starts empty and without a file, so naming it writes a new file
      this.resultsModel.setText(null);
      this.resultsModel.getBranch().insert(null);
      this.resultsModel.moveTo(true, 0);

      return true;
    }

    return false;
  }

  public final void initLayout()
  {
    JovView.invalidateContainerOf(this);
  }

  final void selectPackage(TreeNode node)
  {
    // Nothing is shown without a cached tree or its rootMark.
    if (Launcher.getListener() == null || Launcher.getListener().rootMark == null)
    {
      return;
    }

    TreeNode rootNode = Launcher.getListener().rootMark;
    TreeNode selected = null;

    if (rootNode != null)
    {
      // The node becomes the tree's selection only if it lies within rootMark; otherwise the
      // selection is cleared, yet showResults below still builds the hierarchy for the node.
      if (UsageTreeView.containsNode(node, rootNode))
      {
        selected = node;
      }
    }

    this.packageList.selectedNode = selected;
    this.packageList.selectionFlag = false;
    this.packageList.setNode(rootNode);

    showResults(node, true);
  }

  /**
   * Builds a class tree for the node from the cached tree and places a new HierarchyView, with
   * this panel as its handler, into the card in place of the query editor; its selections come
   * back through handleEvent.
   */
  final void showResults(TreeNode node, boolean refresh)
  {
    ClassTreeBuilder treeBuilder = new ClassTreeBuilder();

    treeBuilder.buildTreeFor(Launcher.getListener(), node);

    HierarchyView hierarchy = new HierarchyView(this, (FontSet) this.packageList.getMetrics());
    hierarchy.updateSelection(treeBuilder, this.packageList.getSelectedNode(), false);

    SceneNode hierarchyScope = Launcher.newFragmenter(hierarchy, 0, 0, 0, 0);

    cardPanel.setCenter(hierarchyScope);

    if (refresh)
    {
      JovView view = (JovView) findRootGroup();

      (view.getDisplayable()).syncCanvasSize();
      (view.getDisplayable()).refreshSkin();
    }
  }

  /**
   * A null node yields null info, which leads applyResult to item null and index -1, so only the
   * obsolete header is shown.
   */
  public final void updateSelection(boolean refresh, ClassTreeBuilder.Node node, int margin)
  {
    ClassInfo info = null;

    if (node != null)
    {
      info = node.cls;
    }

    updateUsage(refresh, info, margin);
  }

  /**
   * Takes the node index from the class's depth and the unit from its binding; null info gives
   * item null and index -1.
   */
  private final void updateUsage(boolean refresh, ClassInfo info, int margin)
  {
    CacheItem item = null;
    int index = -1;

    if (info != null)
    {
      index = info.depth;
    }

    if (info != null)
    {
      item = info.getBinding();
    }

    applyResult(refresh, item, index, margin);
  }

  /**
   * Works the other way round from updateUsage: the class info comes from the item's getChildren,
   * and its depth becomes the index.
   */
  public final void updateSearchResult(boolean refresh, CacheItem item, int margin)
  {
    ClassInfo info = null;
    int index = -1;

    if (item != null)
    {
      info = item.getChildren();
    }

    if (info != null)
    {
      index = info.depth;
    }

    applyResult(refresh, item, index, margin);
  }

  /**
   * Reuses the displayed snapshot when the same item is selected again, otherwise builds one with
   * createSnapshot using width, then writes the header, loads the table and flags the node at
   * index with an exact search.
   */
  private final void applyResult(boolean refresh, CacheItem item, int index, int width)
  {
    CacheItem current = null;

    if (matchesTable.getBranch() instanceof SyntaxNode.Anchor)
    {
      SyntaxNode.Anchor anchorCursor = (SyntaxNode.Anchor) matchesTable.getBranch();

      current = anchorCursor.source;
    }

    SyntaxNode.Anchor anchor;

    if (item == null)
    {
      anchor = null;
    }
    else if (current == item)
    {
      anchor = (SyntaxNode.Anchor) matchesTable.getBranch();
    }
    else
    {
      anchor = JavaJump.createSnapshot(item, false, width);

      if (anchor != null)
      {
        // From here the snapshot's own source is used, both for the header and for the same-item
        // check on the next call.
        item = anchor.source;
      }
    }

    String header;

    if (item != null && anchor != null)
    {
      XString fullName = item.owner == null ? null : item.owner.getFullName();

      // Example: altName Foo with owner full name a.b gives "<b>Foo</b>&nbsp;&nbsp;a.b"; with no
      // owner the header ends after the two spaces.
      header = new StringBuffer().append("<b>").append(item.altName).append("</b>").append("&nbsp;&nbsp;").append(fullName == null ? "" : fullName.toString()).toString();
    }
    else
    {
      // Used when the item is null or no snapshot could be made.
      header = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
    }

    Wrapper controlArea = (Wrapper) this.scopeComponent.findNamed(JovView.cuControlAreaVpaId);
    PageView page = (PageView) controlArea.getChild();

    if (page != null)
    {
      page.setContent(false, new DecoratedBranch(ParagraphLayout.parseRaw(header)));
    }

    // show the unit and flag the matching node
    if (item != null)
    {
      if (anchor == null)
      {
        // A failed snapshot leaves an empty anchor in the table rather than the previous unit.
        SyntaxNode.Anchor emptyAnchor = new SyntaxNode.Anchor(null);

        matchesTable.setContent(false, emptyAnchor);
      }
      else
      {
        EditorFacade.resetAll();
        anchor.setEnabled(true);
        matchesTable.setContent(false, anchor);

        // With index -1 no node is searched and highlightedEntry is left as it was.
        if (index >= 0)
        {
          LayoutNode found = JavaJump.findTarget(0, matchesTable, index, true);

          if (found != null)
          {
            found.setFlagTwo(true);
          }
          else
          {
            // When no node matches the index, the unit is only redrawn.
            matchesTable.refreshCurrent();
          }

          // Unflags the previous node unless it is the one just found, so one node at most keeps
          // the flag from these calls.
          if (highlightedEntry != null && highlightedEntry != found)
          {
            highlightedEntry.setFlagTwo(false);
          }

          highlightedEntry = found;
        }
        else
        {
          matchesTable.refreshCurrent();
        }
      }
    }

    if (refresh)
    {
      JovView view = (JovView) findRootGroup();

      (view.getDisplayable()).refreshSkin();
    }
  }

  private final SceneNode createQueryPanel(int index, CuiWalk.Item selection, boolean flagged, FontSet fontSet)
  {
    // The editor is seeded with insertUses for the given index, selection and flag before being
    // wrapped in a fragmenter.
    QueryTreeEditor editor = new QueryTreeEditor(this, fontSet);

    editor.insertUses(index, selection, flagged);

    BasePainter painter = editor;

    if (painter == null)
    {
      painter = new PageView(this.packageList.getBackground(), ParagraphLayout.parseRaw("Ooops... bug?"), fontSet, false);
    }

    return Launcher.newFragmenter(painter, 0, 0, 0, 0);
  }

  public final void refreshResults(boolean refresh)
  {
    // Index -1 with the package tree's selected node, flag and font metrics.
    SceneNode panel = createQueryPanel(-1, (CuiWalk.Item) this.packageList.getSelectedNode(), this.packageList.isSelectionFlagged(), (FontSet) this.packageList.getMetrics());

    this.cardPanel.setCenter(panel);

    if (refresh)
    {
      JovView view = (JovView) findRootGroup();

      (view.getDisplayable()).syncCanvasSize();
      (view.getDisplayable()).refreshSkin();
    }
  }

  public final void hideResults(boolean refresh)
  {
    setLayoutFlags(refresh, false);
  }

  public final void setLayoutFlags(boolean refresh, boolean flag)
  {
  }

  /**
   * A null selection falls back to the group's first entry; with group null the item is null, the
   * index stays -1 and only the header changes.
   */
  public final void updateFromSelection(boolean refresh, CuiWalk.Group group, CuiWalk.Group.Entry selection)
  {
    if (selection == null)
    {
      if (group != null)
      {
        selection = group.first();
      }
    }

    int index = -1;

    if (selection != null)
    {
      index = selection.index;
    }

    applySelection(refresh, group == null ? null : group.item, index, false);
  }

  /**
   * Same steps as applyResult, except it looks up the margin itself, passes true to
   * createSnapshot, honours exact, and unflags the old node whenever a snapshot is shown, so index
   * -1 leaves highlightedEntry null.
   */
  private final void applySelection(boolean refresh, CacheItem item, int index, boolean exact)
  {
    CacheItem current = null;

    if (matchesTable.getBranch() instanceof SyntaxNode.Anchor)
    {
      SyntaxNode.Anchor anchorCursor = (SyntaxNode.Anchor) matchesTable.getBranch();

      current = anchorCursor.source;
    }

    SyntaxNode.Anchor anchor;

    if (item == null)
    {
      anchor = null;
    }
    else if (current == item)
    {
      anchor = (SyntaxNode.Anchor) matchesTable.getBranch();
    }
    else
    {
      int margin = 8;
      JovView view = (JovView) findRootGroup();

      if (view != null && view.delegate != null)
      {
        margin = view.delegate.margin;
      }

      anchor = JavaJump.createSnapshot(item, true, margin);

      if (anchor != null)
      {
        item = anchor.source;
      }
    }

    String header;

    if (item != null && anchor != null)
    {
      XString fullName = item.owner == null ? null : item.owner.getFullName();

      header = new StringBuffer().append("<b>").append(item.altName).append("</b>").append("&nbsp;&nbsp;").append(fullName == null ? "" : fullName.toString()).toString();
    }
    else
    {
      header = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
    }

    Wrapper controlArea = (Wrapper) this.scopeComponent.findNamed(JovView.cuControlAreaVpaId);
    PageView page = (PageView) controlArea.getChild();

    if (page != null)
    {
      page.setContent(false, new DecoratedBranch(ParagraphLayout.parseRaw(header)));
    }

    // show the unit and flag the matching node
    if (item != null)
    {
      if (anchor == null)
      {
        SyntaxNode.Anchor emptyAnchor = new SyntaxNode.Anchor(null);

        matchesTable.setContent(false, emptyAnchor);
      }
      else
      {
        EditorFacade.resetAll();
        anchor.setEnabled(true);
        matchesTable.setContent(false, anchor);

        LayoutNode found = null;

        if (index >= 0)
        {
          found = JavaJump.findTarget(0, matchesTable, index, exact);

          if (found != null)
          {
            found.setFlagTwo(true);
          }
          else
          {
            matchesTable.refreshCurrent();
          }
        }
        else
        {
          matchesTable.refreshCurrent();
        }

        if (highlightedEntry != null && highlightedEntry != found)
        {
          highlightedEntry.setFlagTwo(false);
        }

        highlightedEntry = found;
      }
    }

    if (refresh)
    {
      JovView view = (JovView) findRootGroup();

      (view.getDisplayable()).refreshSkin();
    }
  }

  public final InlineBox getNode()
  {
    // Label for the root row of the query editor.
    return new InlineBox("Matches in selected package(s):");
  }

  public final void attach(QueryTreeEditor editor, InlineBox box)
  {
    GrepResultsPanel panel = this;
    InlineBox current = box;

    if (current != null)
    {
      // A box whose resetRow returns true hides results; otherwise its node and the editor's
      // current endpoint select a unit.
      if (current.resetRow())
      {
        panel.hideResults(true);
      }
      else
      {
        panel.updateFromSelection(true, current.node, editor.getCurrentEndpoint());
      }
    }
  }

  public final void attachValue(Object payload, InlineBox box)
  {
    queueValue(payload, box);
  }

  private final void queueValue(Object payload, InlineBox box)
  {
    // While a query worker is set, the value is dropped; the message prints only when
    // AppFiles.debug is on.
    if (this.queryThread != null)
    {
      if (AppFiles.debug)
      {
        System.out.println("zut, issue, what to do with query thread?");
      }

      return;
    }

    pendingQueue.runTask(payload, box);
  }

  final boolean cancelPending()
  {
    // Example: no running worker and interruptAll returning false leaves the count at 0, so the
    // result is false.
    int cancelled = 0;

    if (this.queryThread != null)
    {
      this.queryThread.cancel();
      this.queryThread = null;
      cancelled++;
    }

    if (pendingQueue.interruptAll())
    {
      cancelled++;
    }

    return cancelled > 0;
  }

  // receives live query result updates
  class ProgressListener extends GrepWalker.WalkCallback implements RetryWorker.Callback
  {
    RetryWorker thread;
    private GrepResultsPanel owner;
    public GrepWalker searchWorker;

    /**
     * Polled during the walk: true once the worker is cancelled; otherwise it calls runIfDue, and
     * does nothing while thread is null.
     */
    public boolean shouldStop()
    {
      if (thread != null && thread.isCancelled())
      {
        return true;
      }

      if (thread != null)
      {
        thread.runIfDue();
      }

      return false;
    }

    public final void onRun()
    {
      // Prints node, match and unit counts, then shows the walker's current cuContext in the
      // package tree.
      System.out.println(new StringBuffer().append(" ... ").append(searchWorker.nodeCount).append(", ").append(searchWorker.matchTotal).append(" matches in ").append(searchWorker.matchedCuiCount).append(" cus.").toString());

      owner.packageList.setNode(searchWorker.cuContext);
      owner.packageList.updateLayout();
    }

    public final void onFail()
    {
      // Same update as onRun, printed with DONE.
      System.out.println(new StringBuffer().append(" DONE ").append(searchWorker.nodeCount).append(", ").append(searchWorker.matchTotal).append(" matches in ").append(searchWorker.matchedCuiCount).append(" cus.").toString());

      owner.packageList.setNode(searchWorker.cuContext);
      owner.packageList.updateLayout();
    }

    public void onWalkDone()
    {
      // Dereferences thread without a check, so startQuery assigns it before starting the worker.
      thread.forced = true;
      thread.runIfDue();
    }

    public void onWalkAborted()
    {
      thread.forced = true;
      thread.runIfDue();
    }

    private final void setOwner(GrepResultsPanel outer, GrepResultsPanel panel)
    {
      this.owner = panel;
    }

    ProgressListener(GrepResultsPanel panel)
    {
      // Only the panel argument is kept as owner.
      setOwner(GrepResultsPanel.this, panel);
    }
  }

  public final void startQuery()
  {
    MarkedTree cacheTree = Launcher.getListener();

    // With no cached tree there is nothing to walk, and any running query is left alone.
    if (cacheTree == null)
    {
      return;
    }

    if (queryThread != null)
    {
      queryThread.cancel();
      queryThread = null;
    }

    // Pending attachValue tasks are interrupted as well, as cancelPending does.
    pendingQueue.interruptAll();

    GrepResultsPanel self = this; // local, to supply the class with its instance access

    ProgressListener walkListener = self.new ProgressListener(self);
    final GrepWalker walker = new GrepWalker(walkListener, true);

    // Back link needed because the listener's progress output reads the walker's counters.
    walkListener.searchWorker = walker;

    LeafArea editor = this.resultsModel;

    final GrepResultsPanel owner = this;

    // Captures the editor, tree and walker when created, but builds the pattern inside run on the
    // worker, from the editor contents at that time.
    Runnable r2 = new Runnable()
    {
      private final LeafArea editorState;
      private final MarkedTree markedTree;
      private final GrepWalker searchWalker;

      {
        this.editorState = editor;
        this.markedTree = cacheTree;
        this.searchWalker = walker;
        attachOwner(owner);
      }

      public void run()
      {
        XString name = XString.intern("java");
        boolean flag = true;
        PathPattern pattern = QueryBuilder.buildQuery(this.editorState);

        this.searchWalker.walk(this.markedTree, name, flag, pattern);
        // Clears queryThread once the walk returns, if it still holds this worker, so queueValue
        // stops refusing work and cancelPending stops counting this worker.
        if (GrepResultsPanel.getQueryThread(owner) == walkListener.thread)
        {
          GrepResultsPanel.setQueryThread(owner, null);
        }
      }

      private final void attachOwner(GrepResultsPanel panel)
      {
      }
    };


    // thread and queryThread are both set before startWorker, so the callbacks and queueValue see
    // this worker from the first moment it runs.
    RetryWorker worker = new RetryWorker(r2, walkListener, false);

    walkListener.thread = worker;
    this.queryThread = worker;
    worker.startWorker();
  }

  /**
   * Static accessors through which the worker's run reads and clears the field.
   */
  static RetryWorker getQueryThread(GrepResultsPanel panel)
  {
    return panel.queryThread;
  }

  static void setQueryThread(GrepResultsPanel panel, RetryWorker thread)
  {
    panel.queryThread = thread;
  }

  public GrepResultsPanel(FontSet fontSet, GrepArea area, BrowserWindow window)
  {
    // Constructed with no center first; createContent needs this instance, since it assigns fields
    // and passes this to child views.
    super((SceneNode) null);
    setCenter(createContent(fontSet, area, window));
  }
}
