/*
 * Times whole-tree passes over a MarkedTree and prints the results. Each timing method builds a
 * MarkedTree.Visitor whose onSlot does the work for one CacheItem, times only b.visit with
 * System.currentTimeMillis and prints the elapsed milliseconds. timeRetrieval compiles each slot
 * through lookupType and may walk its tokens with resolveIds; timeResolveAllLinks builds a Branch
 * per slot and runs inline tag processing over it through resolveBlock and scanBlock. timeIndexAll
 * streams each slot into a command sink and also reports heap growth; timeWalkWithoutIndex only
 * counts slots.
 */
package app.query;

import opcode.dispatch.PropertyKinds;
import app.types.TypeRelation;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Composer;
import app.tree.DocTag;
import app.tree.Visitor;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.ParseContext;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import app.tree.TreeAdapter;
import app.tree.OpcodeInterpreter.CommandSink;
import app.tree.OpcodeInterpreter.NoopSink;
import app.cache.PageCache;
import app.colorize.InlineTagProcessor;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectList;
import naja.table.XString;

public class ResolveBenchmark {

    private static ObjectCache cache = new ObjectCache(1000);

    // -- TIME -- == -------------------------
    public final static void timeRetrieval(MarkedTree b, boolean withoutResolve) {
        final Composer index = new Composer();
        final TypeRelation indexNode = b.acquireHelper();
        final ObjectCache cache = new ObjectCache(1000);
        final TypeRelation.Listener listener = new TypeRelation.Listener();
        new CuiWalk(b, null, false);
        MarkedTree.Visitor v = new MarkedTree.Visitor() {

            public void onTree(ItemLink pkg) {
            }

            // A slot that fails to compile gives a null resolution and is skipped; with
            // withoutResolve only the compile is timed.
            public void onSlot(CacheItem cui) {
                Resolution result = lookupType(cui, index);
                if (!withoutResolve && result != null) {
                    // The same Composer, cache and listener serve every slot; resolveIds clears
                    // the cache first on each call.
                    resolveIds(cui, result, indexNode, cache, listener);
                }
            }

            public void onCell(ClassInfo cc) {
            }
        };
        // Setup above, including acquireHelper, falls outside the timed span.
        long current = System.currentTimeMillis();
        b.visit(v);
        long delta = System.currentTimeMillis() - current;
        if (withoutResolve) System.out.println("retrieving WITHOUT resolving " +
                                "all ids took: " + delta);
        else System.out.println("retrieving all and resolving all ids took: " + delta);
    }

    /**
     * Compiles the given item and returns the composer's resolution,
     * or null if nothing was compiled.
     */
    public static Resolution lookupType(CacheItem blk, Composer composer) {
        Composer index = composer;
        if (index.compile(blk) == null) return null;
        // The resolution is read from the composer's result field after compile, so it reflects
        // the latest compile on that composer.
        return index.result;
    }

    /**
     * Walks the tokens of a resolution and skips the nodes whose ids the
     * type relation resolves.
     */
    public static void resolveIds(CacheItem blk, Resolution result,
        TypeRelation indexNode, ObjectCache cache, TypeRelation.Listener listener) {
        int diff = 0;
        SyntaxNode2 prevTok = null;
        int i = 0;
        SyntaxNode2 e = result.nodeAt(i);
        // Clearing first keeps one call's stack from reaching the next, since the caller shares
        // one cache across slots.
        cache.clear();
        while (e != null) {
            // cache works as a stack of tokens with a nonzero level; after a boundary token the
            // top is popped and diff takes the new top's level, or 0 when empty. With A at level
            // 1, then boundary B at level 2, then C, both are pushed, and at C B is popped and
            // diff becomes 1.
            if (prevTok != null) if (prevTok.isBoundary) {
                cache.pop();
                SyntaxNode2 le = (SyntaxNode2)cache.peek();
                if (le != null) diff = le.level;
                else diff = 0;
            }
            if (e.level != 0) cache.push(e);
            // Only tokens for which setFlipped returns true can trigger a skip; when the kind test
            // and containsType both hold, the walk jumps to the node from skipDerefRight, which
            // becomes prevTok, so the tokens between are not visited.
            if (e.setFlipped()) {
                int kind = e.getKind();
                if ((PropertyKinds.isMoveKind(kind) || kind == 40) && indexNode.containsType(e)) {
                    e = (SyntaxNode2)TreeAdapter.skipDerefRight(e);
                }
            }
            prevTok = e;
            e = e.nextToken();
        }
    }

    public final static void timeResolveAllLinks(MarkedTree b) {
        final Composer index = new Composer();
        final CommandSink sink = new NoopSink();
        final TypeRelation headers = b.acquireHelper();
        MarkedTree.Visitor v = new MarkedTree.Visitor() {

            int count = 0;

            public void onTree(ItemLink pkg) {
            }

            public void onSlot(CacheItem cui) {
                count++;
                if (count % 200 == 0) System.out.println("done " + count + " cuis");
                // Each slot gets a fresh Branch from buildFor, which resolveBlock then scans;
                // progress is printed every 200 slots.
                Branch l = index.buildFor(false, cui, true, false);
                resolveBlock(b, headers, cui, l);
            }

            public void onCell(ClassInfo cc) {
            }
        };
        long current = System.currentTimeMillis();
        b.visit(v);
        long delta = System.currentTimeMillis() - current;
        System.out.println("extraSlowRegressionTest_resolveAllJavadocInlineLinkTags" +
                "InAllCuis took: " + delta);
    }

    /**
     * Runs the inline tag processing on every tag below the given branch.
     * @return always -1
     */
    private static int scanBlock(MarkedTree root, TypeRelation decls,
        CacheItem blk, Branch pd) {
        // Walks the rows from resetRow through nextNode, recursing into nested Branches depth
        // first and processing every DocTag met.
        LayoutNode line = pd.resetRow();
        while (line != null) {
            if (line instanceof DocTag == true) {
                DocTag ct = (DocTag)line;
                InlineTagProcessor.processInlineTagsReporting(true, blk, ct, true);
                InlineTagProcessor.processInlineTagsReporting(false, blk, ct, true);
                InlineTagProcessor.processInlineTagsReporting(true, blk, ct, true);
                InlineTagProcessor.processInlineTagsReporting(false, blk, ct, true);
            }
            else if (line instanceof Branch == true) {
                scanBlock(root, decls, blk, (Branch)line);
            }
            line = line.nextNode();
        }
        return -1;
    }

    public final static void timeIndexAll(MarkedTree b, boolean noop) {
        ParseContext.current().getScratch();
        Visitor.printStats();
        new Composer();
        final NoopSink noopSink = new NoopSink();
        final SimulationStats simStats = new SimulationStats();
        final PageCache pageCache = new PageCache();
        // Two gc calls precede each totalMemory reading, here and after the walk; used is the
        // change in the JVM's total heap between them, printed in whole MiB by integer division.
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        rt.gc();
        long before = rt.totalMemory();
        simStats.cache = pageCache;
        // noop selects the NoopSink; otherwise the SimulationStats instance, given a PageCache,
        // receives the streamed commands and gathers the counts printed at the end.
        final CommandSink sinkChoice = noop ? noopSink : simStats;
        b.acquireHelper();
        final ParseContext parseContext = ParseContext.current();
        MarkedTree.Visitor v = new MarkedTree.Visitor() {

            int count = 0;

            public void onTree(ItemLink pkg) {
            }

            public void onSlot(CacheItem cui) {
                count++;
                if (count % 200 == 0) System.out.println("done " + count + " cuis");
                // The stats object is pointed at the current slot before streamEntry runs for it.
                if (sinkChoice instanceof SimulationStats) ((SimulationStats)sinkChoice).item = cui;
                parseContext.streamEntry(cui, sinkChoice, true);
                if (!noop) {
                }
            }

            public void onCell(ClassInfo cc) {
            }
        };
        long current = System.currentTimeMillis();
        b.visit(v);
        long delta = System.currentTimeMillis() - current;
        rt.gc();
        rt.gc();
        long after = rt.totalMemory();
        long used = after - before;
        System.out.println("luceneTest_indexAllComments took: " + delta);
        System.out.println("stringlits_: " + simStats.markCount);
        System.out.println("indexedxss_: " + SimulationStats.totalIndexed);
        System.out.println("maxUniqueIdsPerCui_: " + SimulationStats.maxUniqueIds);
        System.out.println("and seems to consume memory: " + (used / (1024L * 1024L)) + "Mb");
        SimulationStats.printStats();
    }

    public final static void timeWalkWithoutIndex(MarkedTree b) {
        b.acquireHelper();
        // QueryCounter is itself the visitor; getCuiCount reads its count after the walk.
        QueryCounter cur = new QueryCounter();
        long current = System.currentTimeMillis();
        b.visit(cur);
        long delta = System.currentTimeMillis() - current;
        System.out.println("walkAllCuisAndPretendNoIndex took: " + delta +
                           " for " + QueryCounter.getCuiCount(cur) + " cuis.");
    }

    // -- RESOLVE -- == ----------------
    /**
     * Runs the inline tag processing on every tag below the given branch.
     * @return always -1
     */
    static int resolveBlock(MarkedTree root, TypeRelation decls, CacheItem blk, Branch pd) {
        return scanBlock(root, decls, blk, pd);
    }

    /**
     * Listener with empty callbacks; no method shown here changes maxId from -1.
     */
    public static class MaxIdListener extends TypeRelation.Listener {

        public int maxId = -1;

        public void onIds(int kind, ObjectList list) {
        }

        public void onIdsEnd(int kind, ObjectList list) {
        }

        public void onPair(Object first, Object second) {
        }

        public void onPairEnd(Object first, Object second) {
        }

        public void onName(int kind, XString name) {
        }

        public void onMoreIds(int kind, ObjectList list) {
        }

        public void onLevel(int level) {
        }

        public void onOwnerIds(Object owner, ObjectList list) {
        }

        public void onOwnerIdsEnd(Object owner, ObjectList list) {
        }

        public void onMoreOwnerIds(Object owner, ObjectList list) {
        }

        public void onPairIds(Object first, Object second, ObjectList list) {
        }

        public void onPairIdsEnd(Object first, Object second, ObjectList list) {
        }
    }
}
