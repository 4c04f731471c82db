/*
 * Page node for ObreRio result pages that owns one GrepResultsPanel as its view. createView builds
 * a new panel and clears the ready flag, which clearRow then reports once and sets back to true.
 * isLast cancels pending work and drops the panel into oldPane, so hasLink returns null until
 * createView runs again. findOwner and getFirstChild read pane directly and so must only be called
 * while a panel is shown.
 */
package app.obrerio.ui;

import app.board.input.SceneNode;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.SyntaxNode;
import app.ui.style.FontSet;
import app.view.BrowserWindow;
import app.view.AppFiles;
import app.view.PageNode;
import naja.io.FileUtil;

/**
 * Page node for ObreRio pages.
 **/

public class GrepArea extends PageNode {

  private GrepResultsPanel pane = null;
  private GrepResultsPanel oldPane = null;

  public GrepArea() { }
  private GrepArea(GrepArea old) { }

  /**
   * Stop request: only a live panel is cancelled, and its cancelPending result is kept in stopped.
   */
  public void getDepth() {
    if (AppFiles.debug)
      System.out.println("ignoring userPressedStopButton, jurl: " + this);

    if (pane != null)
      stopped = pane.cancelPending();
  }

  private boolean stopped=false;

  public PageNode[] hasFlagTwo() { return null; }

  public boolean hasFlagFour() {
    return false;
  }

  public PageNode detach() { return null; }

  /**
   * The private constructor copies nothing, so the returned page starts with no panel and ready
   * set to true.
   */
  public PageNode isVisible() { return new GrepArea(this); }

  private boolean ready=true;
  /**
   * Returns false only on the first call after createView; every later call returns true until the
   * next createView.
   */
  public boolean clearRow() {
    boolean is=ready;
    ready=true;
    return is;
  }

  public SceneNode createView(BrowserWindow u, FontSet views) {
    pane = new GrepResultsPanel(views,this,u);
    ready=false;
    stopped = false;

    return pane;
  }

  public LayoutNode clearActive() { return new ConstantNode("<ObreRio>"); }

  public String isActive() { return "[ObreRio]"; }

  public void attach(BrowserWindow u) {
    System.out.println("how come? called finishConstructingArea on: " + this);
  }

  /**
   * Cancels before detaching, so the panel kept in oldPane has no pending work started by this
   * page.
   */
  public void isLast() {
    if (pane != null)
      stopped = pane.cancelPending();
    if (pane != null) {
    }
    oldPane = pane; // recycle for next request
    pane = null;
  }

  // path of the source behind the results, if it is linked
  public final String findOwner() {
    // Yields a path only when the table's parent is a SyntaxNode.Anchor whose source is linked;
    // any other case returns null.
    CacheItem jar = null;

    if (pane.matchesTable != null && (pane.matchesTable.getParentCopy() instanceof SyntaxNode.Anchor))
      jar = ((SyntaxNode.Anchor)pane.matchesTable.getParentCopy()).source;

    String path = null;
    if (jar != null && jar.isLinked()) {
      path = jar.getPathWithSlash();
    }
    return path;
  }

  /**
   * False both when no linked source exists and when its path does not name a file.
   */
  public final boolean findOwnerRoot() {
    String path = findOwner();
    if (path == null)
      return false;
    return FileUtil.isFile(path);
  }

  /**
   * Same anchor lookup as findOwner but without the linked check, so an unlinked source is still
   * returned.
   */
  public CacheItem getFirstChild() {
    CacheItem jar = null;

    if (pane.matchesTable != null && (pane.matchesTable.getParentCopy() instanceof SyntaxNode.Anchor))
      jar = ((SyntaxNode.Anchor)pane.matchesTable.getParentCopy()).source;

    return jar;
  }

  public final BaseTimelineView hasLink() {
    return
      pane != null ? pane.matchesTable : null;
  }

  public String resetRow() { return "<ObreRio>"; }
}
