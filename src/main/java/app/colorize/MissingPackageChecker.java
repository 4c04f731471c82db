/*
 * Walks every slot of a MarkedTree and passes each of the slot's start and end keys to the tree's
 * TypeRelation helper, which reports back through a MissingPackageCollector. The collector turns
 * those callbacks into truncated names and keeps each name once in one of two maps for the whole
 * walk. It also keeps a count per slot, and a slot whose count is nonzero is counted as flagged.
 * hasMissingPackages stops after the first flagged slot. check visits all slots, hands each
 * flagged slot to CheckResult.onSnapshot and stores the number of distinct missing names in
 * CheckResult.result.
 */
package app.colorize;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.types.TypeRelation;
import app.view.AppFiles;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.buffer.SlotIterator;
import naja.table.XString;

public class MissingPackageChecker {

    public final boolean hasMissingPackages(final MarkedTree t){
        return checkPackages(t, null,true) > 0;
    }

    public final void check(MarkedTree t, final CheckResult result){
        checkPackages(t, result,false);
    }

    /**
     * Returns the number of flagged slots, or 0 for a null tree without touching result; when
     * stopAtFirst is true the count is at most 1.
     */
    public final int checkPackages(final MarkedTree t,
                                     final CheckResult result, final boolean stopAtFirst) {
        if (t == null){
            return 0;
        }
        long now = System.currentTimeMillis();

        final MissingPackageCollector collector = new MissingPackageCollector();

        // A one-element array lets the anonymous visitor increment the count, because captured
        // locals must be effectively final.
        final int[] counter = new int[1];
        final TypeRelation relation = t.acquireHelper();

        t.visit(new MarkedTree.Visitor() {
            public void onTree(ItemLink branch) {
            }
            public void onCell(ClassInfo cc) {
            }
            public void onSlot(CacheItem cacheItem) {
                // Once the first flagged slot sets stop, every later slot returns here at once.
                if (stop)
                    return;
                // Only the per-slot count is cleared; the two maps keep growing across slots, so a
                // name missing in several slots is stored once but still counted in each of them.
                collector.resetCount(cacheItem);

                XString[] s = cacheItem.startKeys;
                XString[] e = cacheItem.endKeys;
                visitKeys(s);
                visitKeys(e);
                if (collector.count > 0) {
                    counter[0]++;
                    if (result != null) {
                        result.onSnapshot(cacheItem);
                    }


                    if (stopAtFirst) {
                        stop = true;
                    }
                }

            }

            private void visitKeys(XString[] xs) {
                if (xs == null) {
                    return;
                }
                for (int ki=0;ki<xs.length;ki++) {
                    XString xs0 = xs[ki];
                    // Setting the name also resets the collector state, so each key can record at
                    // most one name.
                    collector.setCurrentName(xs0);
                    relation.resolveSuper(xs0,null, collector);
                }
            }
        });

        // The total counts distinct names over all visited slots, not the number of flagged slots.
        if (result != null) {
            result.result = collector.getMissingCount();
        }


        if (AppFiles.debug) {
            System.out.println("*******::: check took "+(
                    System.currentTimeMillis() - now));
            System.out.println("missingTopLevelPackages_: "+
                    collector.missingTopLevelPackages.getCount());
            System.out.println("missingPackagesOrTopLevelTypes_: "+
                    collector.missingPackagesOrTopLevelTypes.getCount());
            SlotIterator itr =
                    collector.missingTopLevelPackages.values();
            while (itr.hasNext()) {
                System.out.println(
                        "tlp: "+(XString)itr.next());
            }
            itr = collector.missingPackagesOrTopLevelTypes.values();
            while (itr.hasNext()) {
                System.out.println("port: "+
                        (XString)itr.next());
            }
        }
        return counter[0];
    }


    /**
     * Listener fed by TypeRelation.resolveSuper. Each key is first announced through
     * setCurrentName, then onExit or onDescriptor may change the state, and the first onIndex
     * decides where the name is recorded, if anywhere.
     */
    public static class MissingPackageCollector
            extends TypeRelation.Listener {

        public int count = 0;
        public final ObjectHashMap
                missingTopLevelPackages =
                new ObjectHashMap(1000,2f);
        public final ObjectHashMap
                missingPackagesOrTopLevelTypes =
                new ObjectHashMap(1000,2f);


        /**
         * Adds the sizes of both maps, so a name present in both is counted twice.
         */
        public final int getMissingCount() {
            return
                    missingTopLevelPackages.getCount() +
            missingPackagesOrTopLevelTypes.getCount();
        }


        /**
         * The item argument is not used.
         */
        public final void resetCount(CacheItem item) {
            count = 0;
        }


        private XString currentName_;
        private static final int
                STATE_START = 0,
                STATE_EXIT = 1,
                STATE_DESCRIPTOR = 2,
                STATE_DONE = 3;

        private int state_ = STATE_START;

        public final void setCurrentName(XString currentName){
            currentName_ = currentName;
            state_ = STATE_START;
        }
        // prefix of the current name, cut before the (truncateTo + 1)th dot
        private XString truncateName(int truncateTo) {
            int index = 0;
            char[] chars = currentName_.chars;
            // Example: for "a.b.c" with truncateTo 1, the first dot only lowers truncateTo to 0,
            // and the second dot lowers it to -1 and stops at index 3, giving "a.b"; a name with
            // fewer dots is returned whole.
            while (index < chars.length &&
                   (chars[index] != '.' || --truncateTo != -1)) {
                index++;
            }
            return currentName_.substring(0,index);
        }

        public void onExit(int indexToBubbleTo,ObjectList itr2) {
            state_ = STATE_EXIT;
        }

        public void onDescriptor(int indexToBubbleTo, XString currentName) {
            state_ = STATE_DESCRIPTOR;
        }

        /**
         * With no callback since setCurrentName, the prefix goes to missingTopLevelPackages; after
         * onDescriptor it goes to missingPackagesOrTopLevelTypes; after onExit nothing is stored.
         * A name is added only when it is not already present, but count rises either way.
         */
        public void onIndex(int indexToBubbleTo) {
            if (state_ == STATE_START) {
                XString newName =
                        truncateName(indexToBubbleTo);
                Object val =
                        missingTopLevelPackages.get(newName);
                if (val == null){
                    missingTopLevelPackages.put(newName,newName);
                }
                count++;
            } else if (state_ == STATE_EXIT) {
                // nothing to record
            } else if (state_ == STATE_DESCRIPTOR) {
                XString newName =
                        truncateName(indexToBubbleTo);
                Object val =
                        missingPackagesOrTopLevelTypes.get(newName);
                if (val == null){
                    missingPackagesOrTopLevelTypes.put(newName,newName);
                }
                count++;
            }
            // STATE_DONE makes further onIndex calls for the same key record nothing until
            // setCurrentName resets the state.
            state_ = STATE_DONE;
        }

    }

    /**
     * setFlagged sets the flag and any onIndex call clears it, so isFlagged reports whether
     * setFlagged came after the last onIndex.
     */
    public static class FlaggedVisitor extends TypeRelation.Listener {
        private boolean flagged;
        public final boolean isFlagged(){
            return flagged;
        }
        public final void setFlagged(XString currentName){
            flagged=true;
        }
        public void onIndex(int indexToBubbleTo) {
            flagged=false;
        }

    }


    /**
     * Receives one onSnapshot call per flagged slot during the walk and, after the walk, the
     * distinct missing-name total in result; onSnapshot does nothing unless overridden.
     */
    public static class CheckResult {
        public int result;

        public void onSnapshot(CacheItem cacheItem) {
        }
    }



}
