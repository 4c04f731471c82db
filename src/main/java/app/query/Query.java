/*
 * Runs a query over the tree from Launcher.getListener and keeps its result and outcome. execute
 * wraps a run in a RetryWorker whose task calls run2, which evaluates the tree, has the subclass
 * store results, and sets one of the states below. Results are kept in rootNode, lookup and
 * counts, which addUse fills. A run is stale when the tree version changed while it ran, and
 * deferred when the callback reports completion. Subclasses supply evaluation, storage, labels and
 * names, and resolveLink turns a stored match into a follow-up UsedByQuery or DependsOnQuery.
 */
package app.query;

import app.query.tree.RetryWorker;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.ObjectKeyedTable;
import app.tree.TypedItem;
import app.view.AppFiles;
import app.view.Launcher;

public abstract class Query {

   public SupertypeNode rootNode ;
   public ObjectKeyedTable lookup ;

   public int[] counts ;

   /**
    * Only STATE_IDLE allows execute. ERROR and STALE both count as failed, while SUCCESS and
    * DEFERRED both count as finished and keep their results.
    */
   private static final int
      STATE_IDLE = 0 ,
      STATE_RUNNING = 1 ,
      STATE_DEFERRED = 2 ,
      STATE_ERROR = 3,
      STATE_STALE = 4,
      STATE_SUCCESS = 5;

   private static final boolean DEBUG = false ;
   private RetryWorker     future = null;
   private long       elapsedMillis ;
   private int             state = STATE_IDLE ;
   /**
    * Tree version read at the start of the latest run; hasLabel compares against it.
    */
   private int             startVersion = -1 ;
   private QueryCallback   callback = null ;
   private final boolean   usesCache ;
   private String[]        labels ;

   /**
    * Accepted only while idle with no worker pending, otherwise it throws. aCallback must be
    * non-null because attach is called on it. The task runs without reuse and, even if the run
    * throws, calls onRelease and clears the future.
    */
   public final synchronized RetryWorker execute(final QueryCallback aCallback){
      if (isIdle() && future == null) {
         final Runnable task = new Runnable() {
            private final QueryCallback callback;
            private final Query query;

            public synchronized void run() {
               try {
                  runQuery(query, callback, false);
               } finally {
                  if (callback != null) {
                     callback.onRelease(query);
                  }
                  setFutureOf(query, null);
               }
            }
            {
               this.callback = aCallback;
               query  = Query.this;
      bindOwner(Query.this);
            }
      private final void bindOwner(final Query owner) {
      }

         };

         future = new RetryWorker(task, aCallback, false);
         aCallback.attach(this, future);
         return future;
      }
      throw new RuntimeException("ABUSE 8ubbaoihdf 809: "+
            isIdle() + ", "+future);
   }

   public abstract SourceMatch.FileFlags getFuture();

   public abstract int maxLabel();

   /**
    * Returns 0 when no counts exist or the label is out of range, e.g. label 5 with three counts.
    */
   public final int countOf(final int label){
      if (counts != null)
      if (label >= 0 && label < counts.length)
         return counts[label];
      return 0;
   }

   public final int totalCount() {
      int total =0;
      if (counts != null)
      for (int i=0 ; i<counts.length ; i++)
         total+=counts[i];
      return total;
   }

   /**
    * True only when the latest run succeeded and started at the given tree version.
    */
   public final boolean hasLabel(final int version) {
      return isSuccess() && this.startVersion == version;
   }

   public final boolean isSuccess(){
      return this.state == STATE_SUCCESS;
   }

   public final boolean isDeferred(){
      return this.state == STATE_DEFERRED;
   }

   public final boolean isRunning(){
      return this.state == STATE_RUNNING;
   }

   public final boolean isIdle(){
      return this.state == STATE_IDLE;
   }

   public final boolean isFailed(){
      return this.state == STATE_ERROR || this.state == STATE_STALE;
   }

   public final boolean isFinished(){
      return this.isSuccess() || this.isDeferred();
   }

   public final int getState() {
      return this.state;
   }

   /**
    * Only meaningful during a run, since run2 sets callback at the start and clears it at the end;
    * each poll also makes the worker runIfDue.
    */
   protected final boolean isCancelled(){
      return this.callback != null &&
            this.callback.isComplete();
   }

   protected abstract boolean evaluate(final MarkedTree tree);
   protected abstract void store(final MarkedTree tree);
   protected abstract void onFinished();

   final synchronized boolean runWith(final QueryCallback aCallback) {
      return run2(aCallback, false);
   }

   /**
    * Records the start version and evaluates the tree. Only when evaluate returns true does it
    * allocate counts, plus a fresh rootNode and lookup unless reusing, before store fills them.
    * The end state is chosen in priority order: a thrown failure is an error, then a version
    * change is stale, then a completed callback is deferred, else success.
    */
   private final synchronized boolean run2(
      final QueryCallback aCallback,
      final boolean aReuse) {
      long startMillis= System.currentTimeMillis();
      this.elapsedMillis = 0;
      this.state = STATE_RUNNING;

      Throwable failure = null;
      final MarkedTree tree = Launcher.getListener();
      final int version = tree.nextVersion();
      startVersion = version;
      try {
         callback = aCallback;
         if (evaluate(tree)) {
            // Sized maxLabel()+1 so labels 0..maxLabel index directly, e.g. maxLabel 2 gives three
            // slots.
            counts   = new int[this.maxLabel()+1];
            // With aReuse the previous rootNode and lookup are kept and store adds to them;
            // execute and runWith always pass false.
            if(!aReuse){
               this.rootNode = new SupertypeNode();
               this.lookup = new ObjectKeyedTable(1000, 1.0f);
            }
            store(tree);
         }
      } catch (final Throwable t) {
         // Throwable is caught so that state, timing and callbacks are still handled; the failure
         // is printed at the end.
         failure = t;
      } finally {
         // Cleared before the state is set, so isCancelled is false once the run ends.
         this.callback = null;
         startMillis = System.currentTimeMillis() - startMillis;
         this.elapsedMillis = startMillis;
         final int endVersion= tree.nextVersion();

         // a different version means the tree changed while the query ran
         if (failure != null) {
            this.state = STATE_ERROR;
         } else if (endVersion != version) {
            this.state = STATE_STALE;
         } else if (aCallback != null && aCallback.isComplete()) {
            this.state = STATE_DEFERRED;
         } else {
            this.state = STATE_SUCCESS;
         }
      }

      // Error and stale runs drop rootNode, lookup and counts.
      if (!isFinished()){
         this.rootNode = null;
         this.lookup = null;
         this.counts = null;
      }

      try {
         // onFail is called after every run whatever its outcome. Its exceptions are swallowed and
         // printed only with AppFiles.debug, and onFinished still runs.
         if (aCallback != null) aCallback.onFail();
      } catch (final Throwable t) {
         if (AppFiles.debug) {
            System.out.println("Exception during step2 in query, maybe report this?");
            t.printStackTrace();
         }
      } finally {
         onFinished();
      }

      if (failure != null) {
         System.out.println("Exception during query, maybe report this?");
         failure.printStackTrace();
      }
      // A deferred run returns false even though it keeps its results.
      return this.state == STATE_SUCCESS;
   }

   /**
    * Requires counts and lookup from a storing run, and match.fileIndex below counts.length. It
    * bumps that label's count, attaches the item's node under rootNode, and appends the match to
    * the item's NodeChain, creating the chain on first use.
    */
   public final void addUse(final CacheItem item, final SourceMatch match) {
      final int index = match.fileIndex;
      ++counts[index];
      final SupertypeNode node = (SupertypeNode)
         SupertypeNode.attach(item, this.lookup, rootNode);
      NodeChain chain = (NodeChain) node.entries2.get(item);
      if (chain == null) {
         chain = new NodeChain(node, item);
         node.entries2.put(item, chain);
      }
      chain.addItem(match);
   }

   /**
    * Maps whatever the match resolves to within the chain to a UsedByQuery on it; empty or
    * plain-object results leave null. The one-element array lets the anonymous visitor hand its
    * result back.
    */
   protected final Query resolveTarget(final NodeChain chain,
      final SourceMatch match) {
      if (chain == null || match == null)
         return null;
      final Query[] targets = new Query[1];
      match.resolveWith(chain, new SourceMatch.MatchVisitor() {
         private final Query[] found;

         public void visitEmpty(){}
         public void visitObject(final Object obj){}

         public void visitUsedBy(final CacheItem item) { found[0] = new UsedByQuery(item); }
         public void visitType(final ClassInfo info) { found[0] = new UsedByQuery(info); }
         public void visitClass(final TypedItem typed) { found[0] = new UsedByQuery(typed); }
         public void visitMethod(final MethodItem method) { found[0] = new UsedByQuery(method); }
         public void visitField(final FieldItem field) { found[0] = new UsedByQuery(field); }

         {
            this.found = targets;
      bindOwner(Query.this);
         }
      private final void bindOwner(final Query owner) {
      }

      });
      return targets[0];
   }

   /**
    * Works like resolveTarget but builds a DependsOnQuery.
    */
   protected final Query resolveSource(
      final NodeChain chain, final SourceMatch match) {
      if (chain == null || match == null) return null;
      final Query[] targets = new Query[1];
      match.resolveWith(chain, new SourceMatch.MatchVisitor() {
         private final Query[] found;

         public void visitEmpty(){}
         public void visitObject(final Object obj){}

         public void visitUsedBy(final CacheItem item) { found[0] = new DependsOnQuery(item); }
         public void visitType(final ClassInfo info) { found[0] = new DependsOnQuery(info); }
         public void visitClass(final TypedItem typed) { found[0] = new DependsOnQuery(typed); }
         public void visitMethod(final MethodItem method) { found[0] = new DependsOnQuery(method); }
         public void visitField(final FieldItem field) { found[0] = new DependsOnQuery(field); }

         {
            this.found = targets;
      bindOwner(Query.this);
         }
      private final void bindOwner(final Query owner) {
      }

      });
      return targets[0];
   }

   /**
    * Columns 8, 3 and 4 have no link; any other column is named after this query's kind.
    */
   public final String describeLink(final NodeChain chain, final SourceMatch match){
      if (match.column == 8) {
         return null;
      } else if (match.column == 3 ||
            match.column == 4) {
         return null;
      } else
         if (this instanceof DependsOnQuery) 
            return "DependsOn";
         else //UsedBy
            return "UsedBy";
   }

   /**
    * Uses the same column rule: a DependsOnQuery resolves through resolveSource, any other query
    * through resolveTarget.
    */
   public final Query resolveLink(final NodeChain chain, final SourceMatch match){
      if (match.column == 8) {
         return null;
      } else if (match.column == 3 ||
            match.column == 4) {
         return null;
      } else
         if (this instanceof DependsOnQuery) 
            return resolveSource(chain, match);
         else //UsedBy
            return resolveTarget(chain, match);
   }

   public final byte kind(){
      if (this instanceof DependsOnQuery) return 4;
      else return 2;
   }

   public abstract String getName();
   public abstract String getDescription();
   public boolean isSupported() { return true; }

   public abstract String[] buildLabels();
   /**
    * Builds labels once, on first use. It throws if maxLabel() >= 0 and there are not exactly
    * maxLabel()+1 labels; e.g. maxLabel 2 needs three. An out-of-range label yields a message
    * string instead of an exception.
    */
   public String labelOf(final int label){
      if (labels == null) labels = buildLabels();
      if (maxLabel() >= 0 && (labels == null || labels.length != maxLabel()+1))
         throw new RuntimeException("you must provide a valid labelToStringMap");
      if (label >= 0 && label < labels.length)
         return labels[label];
      return "BUG, label not part of this query: "+label;
   }

   
   public abstract String getKey();

   static RetryWorker getFutureOf(final Query query) {
      return query.future;
   }

   static void setFutureOf(final Query query, final RetryWorker worker) {
      query.future = worker;
   }

   static boolean isDebugEnabled() {
      return DEBUG;
   }

   static boolean runQuery(final Query query, final QueryCallback aCallback, final boolean aReuse) {
      return query.run2(aCallback, aReuse);
   }

   public Query(){
      super();
      this.usesCache = false;
   }

   /**
    * Couples a query to its worker through attach. isComplete reports true once the worker is
    * cancelled, and otherwise calls runIfDue on it each time it is polled.
    */
   public static class QueryCallback implements RetryWorker.Callback {

   protected RetryWorker worker = null;
   protected Query query = null;

   final void  attach (final Query aQuery, final RetryWorker aWorker)
      { query = aQuery; worker = aWorker; }

   public final boolean isComplete() {
      if (worker != null && worker.isCancelled()) return true;
      if (worker != null) worker.runIfDue();
      return false;
   }
   public void onRun(){}
   public void onFail(){}
   public void onRelease(final Query aQuery){}
}


}
