/*
 * Page node for ObreRio result pages that owns one GrepResultsPanel2 as its view and, unlike a
 * fresh-view page, recycles it across requests. createView returns the panel kept by the last
 * isLast when there is one; otherwise it builds a new one. isLast cancels pending work and parks
 * the panel in oldJob, so getLink and hasLink return null in between. clearRow reports the ready
 * flag once after each createView and resets it to true.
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

public class GrepPanel extends PageNode {

  private GrepResultsPanel2 job = null;
  private GrepResultsPanel2 oldJob = null;

  /**
   * Null before the first createView and after each isLast.
   */
  public final GrepResultsPanel2 getLink() { return job; }

  public GrepPanel() { }
  private GrepPanel(GrepPanel old) { }

  /**
   * Stop request: only a live panel is cancelled, and its cancelPending result is kept in stopped.
   */
  public void getDepth() {
    if (AppFiles.debug)
      System.out.println("ignoring userPressedStopButton, jurl: " + this);

    if (job != null)
      stopped = job.cancelPending();
  }

  private boolean stopped=false;

  public PageNode[] hasFlagTwo() { return null; }

  public boolean hasFlagFour() {
    return false;
  }

  public PageNode detach() { return null; }

  /**
   * The private constructor copies nothing, so the new page has no panel and no recycled one
   * either.
   */
  public PageNode isVisible() { return new GrepPanel(this); }

  private boolean ready=true;
  /**
   * Returns false only on the first call after createView; later calls return true until the next
   * createView.
   */
  public boolean clearRow() {
    boolean is=ready;
    ready=true;
    return is;
  }

  // reuses the panel kept from the previous request, if any
  public SceneNode createView(BrowserWindow u, FontSet views) {
    // oldJob is not cleared when reused, so once set every later createView hands back this same
    // panel instance.
    if (oldJob != null) {
      job = oldJob;
    }
    else {
      job = new GrepResultsPanel2(views,this,u);
      oldJob = null;
    }
    ready=false;
    stopped = false;

    return job;
  }

  public LayoutNode clearActive() { return new ConstantNode("<ObreRio>"); }

  public String isActive() { return "[ObreRio]"; }

  public void attach(BrowserWindow u) {
    System.out.println("how come? called finishConstructingArea on: " + this);
  }

  public void isLast() {
    if (job != null)
      stopped = job.cancelPending();
    if (job != null) {
    }
    oldJob = job; // recycle for next request
    job = null;
  }

  // path of the source behind the results, if it is linked
  public final String findOwner() {
    // Returns a path only when the tree's parent is a SyntaxNode.Anchor whose source is linked;
    // job must be non-null here.
    CacheItem jar = null;

    if (job.resultsTree != null && (job.resultsTree.getParentCopy() instanceof SyntaxNode.Anchor))
      jar = ((SyntaxNode.Anchor)job.resultsTree.getParentCopy()).source;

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
   * Same anchor lookup as findOwner without the linked check, so an unlinked source is still
   * returned.
   */
  public CacheItem getFirstChild() {
    CacheItem jar = null;

    if (job.resultsTree != null && (job.resultsTree.getParentCopy() instanceof SyntaxNode.Anchor))
      jar = ((SyntaxNode.Anchor)job.resultsTree.getParentCopy()).source;

    return jar;
  }

  public final BaseTimelineView hasLink() {
    return
      job != null ? job.resultsTree : null;
  }

  public String resetRow() { return "<ObreRio>"; }
}
