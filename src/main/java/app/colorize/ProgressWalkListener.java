/*
 * Receives callbacks from a file-tree walk run by a SnapshotReaderThread and turns them into
 * throttled refreshes of a MonitoredDirsPanel. Each finished item in onDone updates counters, and
 * flushIfDue refreshes the panel and the root view only once the scheduled time has passed, with
 * the gap adapting to how long refreshes take. Entering and leaving a tree ticks the walker's
 * tracker, and when logging is on, start, finish and per-entry events are written to the
 * application log. The walk reports itself cancelled once the owning page stops being the current
 * page or the walker is cancelled.
 */
package app.colorize;

import app.tree.CacheItem;
import app.tree.IndexedFile;
import app.tree.WalkListener;
import app.view.AppFiles;
import app.view.FileSpec;
import app.view.JovView;
import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectHashMap;

class ProgressWalkListener extends WalkListener
   {
   /**
    * Lower bound in milliseconds on the gap between refreshes, and the share of time refreshing
    * may take; both are used in scheduleNextFlush.
    */
   private static long minInterval=100;
   private static float smoothing=0.15F;

   private final SnapshotReaderThread walker;
   private final HomeJump owner;
   private final MonitoredDirsPanel context;

   /**
    * Set from AppFiles.openLog() in the constructor; it gates every log write, and each write
    * reuses the one buffer by clearing it first.
    */
   public final boolean debug;
   private final GrowableCharBuffer log=new GrowableCharBuffer(3000);

   boolean ready=false;
   private final ObjectHashMap seen=new ObjectHashMap(200);
   /**
    * Per-walk counters zeroed by startWalk: completed items, items with and without a key, and the
    * sum of their kind values.
    */
   int completed, startCount, missingCount, presentCount, totalSize;

   /**
    * flushCount and totalElapsed are not reset by startWalk, so the average carries over between
    * walks; nextFlushTime starts at zero, so the first onDone refreshes at once.
    */
   private long lastTimestamp, nextFlushTime;
   private int flushCount;
   private long totalElapsed;


   /**
    * Cancelled when the owning page is no longer current, including when no root view is found, or
    * when the walker is cancelled; the result is also kept in ready.
    */
   @Override
   public boolean isCancelled()
      {
      ready=!isCurrentDocument() || walker.isCancelled();
      return (ready? true: ready);
      }

   private boolean isCurrentDocument()
      {
      JovView view=(JovView)context.findRootGroup();
      if (view==null) return (false);
      return (view.delegate.getCurrentPage()==owner);
      }

   /**
    * Measures the refresh that began at timeStart and spaces the next one so refreshing takes
    * about 15 percent of the time. Example: after three refreshes totalling 300 ms, 300 / 3 = 100
    * and 100 / 0.15 gives 666 ms, which is then raised to at least minInterval.
    */
   private void scheduleNextFlush(long timeStart)
      {
      long timeEnd=System.currentTimeMillis();
      lastTimestamp=timeEnd;
      long interval=timeEnd-timeStart;
      if (interval<0) interval=0;
      flushCount++;
      totalElapsed+=interval;
      interval=(long)(totalElapsed/flushCount/smoothing);
      if (interval<minInterval) interval=minInterval;
      nextFlushTime=timeEnd+interval;
      }

   @Override
   public void startWalk(final FileSpec spec)
      {
      if (debug)
         {
         log.clear();
         log.write("[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[");
         log.write("\r\n");
         log.write("STARTING WALK: ");
         log.write(spec==null? "null": spec.path);
         log.write("/");
         log.write(spec==null? "null": spec.suffix);
         log.write("\r\n");
         log.write("==============================================================================");
         log.write("\r\n");
         AppFiles.writeLog(log);
         }
      // Clears the per-walk state; the refresh timing statistics are left as they are.
      seen.clear();
      completed=startCount=missingCount=presentCount=totalSize=0;
      lastTimestamp=0;
      }

   @Override
   public void finishWalk(FileSpec spec)
      {
      // Refreshes unconditionally so the final counts are shown even if the last onDone fell
      // inside the throttle gap.
      flush();
      if (debug)
         {
         log.clear();
         log.write("==============================================================================");
         log.write("\r\n");
         log.write("FINISHED WALK: ");
         log.write(spec==null? "null": spec.path);
         log.write("/");
         log.write(spec==null? "null": spec.suffix);
         log.write("\r\n");
         log.write("]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
         log.write("\r\n");
         log.write("\r\n");
         log.write("\r\n");
         log.write("\r\n");
         log.write("\r\n");
         log.write("\r\n");
         AppFiles.writeLog(log);
         }
      }

   @Override
   public void onWalkEnter(FileSpec spec)
      { /* do nothing */ }

   @Override
   public void onStepStart(String step)
      { /* do nothing */ }

   @Override
   public void beforeTree(IndexedFile item)
      { walker.tracker.tick(); }

   @Override
   public void beforeFile(IndexedFile item)
      { /* do nothing */ }

   @Override
   public void rejectPath(String step)
      { /* do nothing */ }

   @Override
   public void failZipEntry(String step)
      { /* do nothing */ }

   @Override
   public void afterTree(IndexedFile item)
      { walker.tracker.tick(); }

   @Override
   public void afterFile(IndexedFile item)
      { /* do nothing */ }

   @Override
   public void failDirEntry(String step)
      { /* do nothing */ }

   @Override
   public void beginZipEntry(IndexedFile item,String step)
      {
      if (debug)
         {
         log.clear();
         log.write("doing: ");
         log.appendText(item.fullName);
         log.write(", ");
         log.write(step);
         log.write("\r\n");
         AppFiles.writeLog(log);
         }
      }

   @Override
   public void beginDirEntry(IndexedFile item,String msg)
      {
      if (debug)
         {
         log.clear();
         log.write("doing: ");
         log.appendText(item.fullName);
         log.write(", ");
         log.write(msg);
         log.write("\r\n");
         AppFiles.writeLog(log);
         }
      }

   @Override
   public void onDone(String step,CacheItem item)
      {
      if (debug)
         {
         log.clear();
         log.write(" done: ");
         log.write(step);
         log.write("\r\n");
         AppFiles.writeLog(log);
         }
      // Counts the item, adds its kind to totalSize and classes it by whether getKey returns null.
      completed++;
      totalSize+=item.kind;
      if (item.getKey()==null) missingCount++;
      else presentCount++;
      flushIfDue();
      }

   /**
    * Checks the clock on every completed item but refreshes only once nextFlushTime is reached,
    * then schedules the next refresh from the time read before this one.
    */
   final void flushIfDue()
      {
      long timeNow=System.currentTimeMillis();
      if (timeNow>=nextFlushTime)
         {
         flush();
         scheduleNextFlush(timeNow);
         }
      }

   final void flush()
      {
      // A failing refresh is printed and swallowed so the walk keeps running.
      try { context.refreshContent(); }
      catch (Throwable exc) { exc.printStackTrace(); }
      JovView view=(JovView)context.findRootGroup();
      // With no active view there is nothing to refresh.
      if (view!=null) view.getDisplayable().refreshSkin();
      }

   ProgressWalkListener(SnapshotReaderThread walker,HomeJump owner,MonitoredDirsPanel context)
      {
      this.walker=walker;
      this.owner=owner;
      this.context=context;
      debug=AppFiles.openLog();
      }
   }
