/*
 * Progress listener for a query walk that counts finished items against a total. The walk polls
 * isCancelled, which reports interruption of the worker thread and, at most every 100 ms or right
 * after the last item, resets the dirty flag and prints a debug line. The interrupt state seen at
 * the last poll is kept for wasCancelled, and the target box is reached through static accessors.
 */
package app.query.tree;

import app.query.CuiWalk;
import app.tree.CacheItem;
import app.view.AppFiles;

class SubqueryProgress
    extends CuiWalk.Listener
    implements RenderContext.Progress {
  private static final long UPDATE_INTERVAL_MS = 100L;
  private static final long MIN_UPDATE_MS = UPDATE_INTERVAL_MS / 2;
  private long lastUpdate = 0;
  private boolean dirty;
  private final ThreadRegistry owner;
  private long startTime = 0;
  private boolean cancelled = false;
  private InlineBox target;

  public final boolean isCancelled() {
    // Records the interrupt state on every poll, so wasCancelled reflects the most recent check
    // rather than a permanent latch.
    cancelled = worker != null && worker.isInterrupted();
    if (worker != null && worker.isInterrupted()) {
      return true;
    }
    // The dirty flag bypasses the 100 ms interval, so the poll right after the final item always
    // takes this branch.
    if (System.currentTimeMillis() - lastUpdate >= UPDATE_INTERVAL_MS || dirty) {
      if (AppFiles.debug) {
        System.out.println("update subequery: " + total + "/" + shown);
      }
      dirty = false;
      lastUpdate = System.currentTimeMillis();
    }
    return false;
  }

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
    // Only the exact last item sets dirty; with a total of 0 the count goes to 1 on the first item
    // and never matches.
    if (shown == total) {
      dirty = true;
    }
  }

  Thread worker;
  CuiWalk query;

  SubqueryProgress(ThreadRegistry o0,
      InlineBox a1) {
    // Resets every counter and flag so a new instance starts with no recorded progress, no
    // cancellation and no previous update time.
    owner = o0;
    lastUpdate = 0;
    dirty = false;
    startTime = 0;
    cancelled = false;
    total = 0;
    shown = 0;
    bindTarget(o0, a1);
  }

  static boolean wasCancelled(SubqueryProgress a0) {
    return a0.cancelled;
  }

  static InlineBox getTarget(SubqueryProgress a0) {
    return a0.target;
  }

  static void setTarget(SubqueryProgress a0, InlineBox a1) {
    a0.target = a1;
  }

  private final void bindTarget(ThreadRegistry o0, InlineBox a1) {
    target = a1;
  }
}
