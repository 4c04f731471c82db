/*
 * Fills one process-wide map from each tree item to a CacheValue that holds the ranges recorded
 * while resolving that item. fill gets the tree from Launcher.getListener() and visits it. For
 * each item not yet cached, it compiles the item with a Composer and walks the compiled node range
 * with TreeWalker into a ValueRecorder. It then freezes the recorded list into a Slot array and
 * stores the value. A version stamp taken at the start guards the whole pass, and every map access
 * is synchronized on the instance.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Composer;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.Resolution;
import app.types.TypeRelation;
import app.view.AppFiles;
import app.view.Launcher;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;

/**
 * Caches the resolution results of the items of the current tree,
 * keyed by item.
 */
public class CuiCache {

    /**
     * Shared instance; fill writes into its map and get reads from it.
     */
    public static final CuiCache instance = new CuiCache();

    /**
     * During resolution, entries holds an ObjectList; once the item is stored, it holds a Slot[]
     * or null when nothing was recorded.
     */
    public static class CacheValue {

        public int count;
        public Object entries = null;

        public static class Slot {

            public Object value;
            public int start;
            public int end;
            public byte kind;
            public byte flags;
        }


        /**
         * Works only while entries is still the ObjectList. kind and flags are cut to a byte, so a
         * kind of 300 is stored as 44.
         */
        private void add(int start, int kind, Object val, int end, int flags) {
            ObjectList lists = (ObjectList) entries;
            count++;
            Slot e = new Slot();
            e.start = start;
            e.end = end;
            e.kind = (byte) kind;
            e.flags = (byte) flags;
            e.value = val;
            lists.add(e);
        }

        /**
         * Static bridge that lets other code in the package reach the private add.
         */
        static void addIn(CacheValue self, int start, int kind, Object val, int end, int flags) {
            self.add(start, kind, val, end, flags);
        }
    }
    /**
     * Maps CacheItem to CacheValue, with an initial capacity of 10000.
     */
    private ObjectHashMap cache = new ObjectHashMap(10000);

    private  synchronized void put(CacheItem ctx, CacheValue v) {
        cache.put(ctx, v);
    }

    private synchronized boolean contains(CacheItem ctx) {
        return cache.get(ctx) != null;
    }

    private synchronized void clear() {
        cache.clear();
    }

    public final synchronized CacheValue get(CacheItem f) {
        return (CacheValue) cache.get(f);
    }

    /**
     * runs fill on a new thread and prints the approximate amount of memory
     * it used.
     */
    public final void measureFootprint() {
        // Runs on its own thread so the caller is not blocked. It collects garbage twice before
        // and after to reduce noise, so the printed difference is only approximate.
        Thread th = new Thread(new Runnable() {
            public void run() {
                Runtime r = Runtime.getRuntime();
                r.gc();
                r.gc();
                long st = r.totalMemory() - r.freeMemory();
                fill();
                r.gc();
                r.gc();
                long e = r.totalMemory() - r.freeMemory();
                System.out.println("filling cache approximately consumes: " + (e - st));
            }
        });
        th.start();

    }

    /**
     * fill the cache by resolving every item of the current tree
     */
    public final void fill() {
        final ObjectCache temp = new ObjectCache(1000);
        final Composer tmpr = new Composer();
        final MarkedTree s = Launcher.getListener();
        // Version stamp for this pass; the visitor compares against it before resolving each item.
        final int initialVersion = s.nextVersion();

        final TypeRelation sem = s.acquireHelper();



        final ValueRecorder tr = new ValueRecorder(this);
        final MarkedTree.Visitor o = new MarkedTree.Visitor() {

            private final ValueRecorder recorderField = tr;
            private final MarkedTree treeField = s;
            private final int versionField = initialVersion;
            private final Composer composerField = tmpr;
            private final TypeRelation relationField = sem;
            private final ObjectCache objectCacheField = temp;

            // One list is reused for every item; it is cleared before and after each resolution
            // instead of being reallocated.
            private ObjectList list = new ObjectList(10000);

            public void onTree(ItemLink o) {
            }

            public void onSlot(CacheItem ctx) {
                //skip the slot if it is already cached
                if (CuiCache.containsIn(CuiCache.this, ctx)) {
                    return;
                }
                // Binds the recorder to the current item and its fresh value before anything is
                // recorded.
                recorderField.bindings = ctx;
                CacheValue cv = new CacheValue();
                recorderField.writer = cv;

                list.clear();
                cv.entries = list;
                // A changed tree version aborts the visit. The catch below then sees the version
                // mismatch and clears the map.
                if (treeField.nextVersion() != versionField) {
                    throw new RuntimeException("oops");
                }
                CuiCache.resolveIntoStatic(CuiCache.this, ctx, composerField, relationField, recorderField,
                        objectCacheField);
                
                // The shared list is swapped out for an exact-size array, so the stored value does
                // not alias the reused list. An item with no results keeps null entries.
                cv.entries = null;
                if (list.size() > 0) {
                    CacheValue.Slot[] slots = new CacheValue.Slot[list.size()];
                    list.copyInto(slots);
                    cv.entries = slots;
                }
                list.clear();

                // Stores the value through the recorder's fields, which were set for this item
                // above.
                CuiCache.putIn(CuiCache.this, recorderField.bindings, recorderField.writer);
            }

            public void onCell(ClassInfo ctx) {
            }
        };

        try {
            long t = System.currentTimeMillis();
            s.visit(o);
            t = System.currentTimeMillis() - t;


            System.out.println("filling cache was successful and took: " + t);
            System.out.println("there are " + cache.getCount() + " resolvedCuis cached.");
            // Integer division, so a count of 25 over 10 cached items prints 2. Any exception
            // thrown here is caught below.
            System.out.println("on average, there are: " + (tr.count / cache.getCount()) + " usingids per cui");

        } catch (Throwable e) {
            // After a version change, everything is dropped, including entries stored earlier in
            // this pass. Otherwise, entries stored before the failure remain.
            if (s.nextVersion() != initialVersion) {
                //just silently clear everything.
                clear();
            } else {
                if (AppFiles.debug) {
                    System.out.println("Exception during cui traversal/resolution, maybe report this?");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the instance lock for the whole walk, so get and put from other threads wait until it
     * finishes. A null compile result records nothing.
     */
    private synchronized void resolveInto(CacheItem ref,
            Composer resolver, TypeRelation relation,
            WalkListener sink, ObjectCache references) {
        Resolution bindings = null;
        bindings = resolver.compile(ref);
        if (bindings != null) {
            TreeWalker.walkRange(null, relation,ref, bindings.nodeAt(0),bindings.lastNode(), sink,references);
        }
    }

    /**
     * Static bridges used by the anonymous visitor in fill.
     */
    static boolean containsIn(CuiCache self, CacheItem ctx) {
        return self.contains(ctx);
    }

    static void resolveIntoStatic(CuiCache self,
            CacheItem ref,
            Composer resolver, TypeRelation relation,
            WalkListener sink, ObjectCache references) {

        self.resolveInto(ref, resolver, relation, sink, references);
    }

    static void putIn(CuiCache self, CacheItem ctx, CacheValue v) {
        self.put(ctx, v);
    }
}
