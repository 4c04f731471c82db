/*
 * Annotates a source branch in the background with BoxIcon markers. buildList walks the branch's
 * layout rows, puts a new BoxIcon before each FormalParamNode whose isOtherKind is true, and
 * returns the first icon; the thread, started through start2 with that head, follows the chain
 * through hasFlagFour. run first fills in type and method counts for every icon and refreshes the
 * view. It then processes the root document with a CuiWalk and applies the resulting draw states
 * to the icons after every 20 finished items and once more at the end.
 */
package app.colorize;

import app.list.ListOps;
import app.query.ClassTreeBuilder;
import app.query.CuiWalk;
import app.query.ResolutionCache;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FormalParamNode;
import app.tree.Item;
import app.tree.Leaf;
import app.tree.SyntaxNode2;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.Token;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.diagram.nodes.BoxIcon;
import app.scroll.timeline.BaseTimelineView;
import app.view.AppFiles;
import app.view.Launcher;
import naja.table.XString;

public final class SourceAnnotatingThread extends Thread {

    private final CacheItem rootDocument;
    private final Branch rootNode;
    private final BoxIcon annotationHead;

    // flipped on every pass of annotateTree
    private boolean useFirst = true;

    /**
     * Reused for every method icon in annotateNode; each use first sets its source to the tree.
     */
    ResolutionCache cmCache = new ResolutionCache(null);


    private final void refresh() {
        // A DecoratedBranch supplies its view through getStyle and any other branch through
        // getBoxContainer; with no view there is nothing to refresh.
        BaseTimelineView c = rootNode instanceof DecoratedBranch?
            ((DecoratedBranch) rootNode).getStyle():rootNode.getBoxContainer();

        if (c != null) {
            c.refreshSelection();
        }

    }




    public static final void start2(CacheItem node, Branch rootNode, BoxIcon icon) {
        // No thread is started when the document or the branch is null; a null icon head is
        // allowed, and then no icon is filled in or styled.
        if (node != null && rootNode != null) {
            new SourceAnnotatingThread(node, rootNode, icon).start();
        }
    }


    public void run() {
        long now = System.currentTimeMillis();
        class WalkListener extends CuiWalk.Listener {
            CuiWalk walk;
            int count = 0;
            public void onStep(int branchDepth) {
                System.out.println("need to do: "+branchDepth);
            };
            public void onItemDone(CacheItem item) {
                // count starts at 0 and only goes down, so count % 20 is 0 at -20, -40 and so on,
                // and the icons are restyled after every 20th finished item.
                count--;
                if (count % 20 == 0) {

                    System.out.println("did 20: "+Thread.currentThread());
                    updateFrom(annotationHead,walk,rootDocument,rootNode);

                }
            }
        }
        WalkListener listener = new WalkListener();
        MarkedTree t = Launcher.getListener();
        // Counts are filled in before the walk, so the first refresh shows them before any draw
        // state exists.
        annotateAll(t, rootDocument);
        refresh();

        CuiWalk walk = new CuiWalk(t,listener,true);
        // The walk is stored before process so that onItemDone can pass it to updateFrom.
        listener.walk = walk;



        walk.process(rootDocument);

        boolean confirm=true;
        walk.finish(confirm);



        now = System.currentTimeMillis() - now;
        System.out.println(" full cu query in thread took: "+now);


        now = System.currentTimeMillis();
        // A last pass covers items that finished after the most recent multiple of 20.
        updateFrom(annotationHead,walk,rootDocument,rootNode);
        now = System.currentTimeMillis() - now;

        System.out.println("updateFrom took");
        System.out.println("and as an aside: xstrings: "+
                XString.internCount);

    }


    private void runLoop(){
        while (rootNode != null && rootDocument != null) {
            annotateTree();
            try {
                Thread.sleep(500L);
            } catch (Throwable e) {
            }
        }
    }

    // toggles the marker on every annotated node of the branch
    private void annotateTree() {
        CacheItem rootItem = rootDocument;
        Branch rootNode = this.rootNode;
        // Same row walk as in buildList: a TailLink is unwrapped, and reaching the branch again
        // ends the pass; a Leaf.Anchor is replaced by what its resetRow returns before the
        // FormalParamNode test.
        LayoutNode node = rootNode.resetRow();


        while (node != null) {
            if (node instanceof TailLink) {
                node = node.unwrap();
                if (node == rootNode) {
                    break;
                }
            } else {
                // continue with the node held by a lazy wrapper
                if (node instanceof Leaf.Anchor) {
                    node = ((Leaf.Anchor)node).resetRow();
                }
                if (node instanceof FormalParamNode) {
                    FormalParamNode g = (FormalParamNode) node;
                    if (g.isOtherKind()) {
                        // Because useFirst flips after each pass, flag two alternates between
                        // passes while flag eight stays set.
                        node.setFlagTwo(useFirst);
                        node.setFlagEight(true);
                    }
                }
            }

            node = node.nextNode();
        }

        useFirst = !useFirst;
        refresh();
    }

    // returns the head of a chain of icons, one for each annotated node
    public static BoxIcon buildList(CacheItem rootItem, Branch rootBranch){
        if (rootItem == null && rootBranch == null){
            return null;
        }
        int resolveables = 0, fields = 0, params = 0, locals = 0;
        long now =System.currentTimeMillis();
        BoxIcon result = null;
        BoxIcon last = null;

        LayoutNode node = rootBranch.resetRow();
        while (node != null) {
            if (node instanceof TailLink) {
                node = node.unwrap();
                if (node == rootBranch) {
                    break;
                }
            } else {
                if (node instanceof Leaf.Anchor) {
                    node = ((Leaf.Anchor)node).resetRow();
                }
                if (node instanceof FormalParamNode) {
                    {
                        FormalParamNode g = (FormalParamNode) node;
                        if (g.isOtherKind()) {
                            // Each new icon is built with the one before it, and result keeps the
                            // first icon, which is the head the other methods walk.
                            last = new BoxIcon(last, g);

                            if (result == null) {
                                result = last;
                            }

                            ListOps.insertBefore(g, last);

                        }
                    }
                    fields++;
                }
            }

            node = node.nextNode();
        }
        if (result != null && result.hasFlagTwo() != null) {
            throw new RuntimeException("bug");
        }
        return result;
    }

    public void updateFrom(BoxIcon annotationHead_, CuiWalk walk, CacheItem rootItem, Branch rootBranch){
        if (annotationHead_ == null) {
            return;
        }

        BoxIcon more = annotationHead_;
        while (more != null) {
            BoxIcon next = more;
            // The next icon is taken before any continue below, so a skipped icon does not stop
            // the walk.
            more = more.hasFlagFour();


            // The lookup position is the icon node's position, or the clearRow value of its
            // previous bar token when there is one.
            int testPos = next.edge.position;
            Token t = next.edge.getPreviousBar();
            if (t != null) {
                testPos = t.clearRow();
            }
            Object o = rootItem.findByKind(testPos);
            if (o == null) {
                if (AppFiles.debug) {
                    System.out.println("bug 32189982 in sourcecodeannotatingthread");
                }
                continue;
            }

            // The walk's result for the object is cast to a DrawState and applied; an icon with no
            // found object or no result keeps its earlier style.
            Object ua = walk.lookup(o);
            if (ua == null) {
                if (AppFiles.debug) {
                    System.out.println("bug 32189983, ua null for: "+Item.describeObject(o));
                }
                continue;
            }
            next.applyStyle((CuiWalk.DrawState)ua);
            next.setFlagEight(true);
        }
        refresh();
    }

    private final void annotateAll(MarkedTree t, CacheItem rootItem) {


        BoxIcon node = annotationHead;
        // The chain is followed the same way as in updateFrom, advancing before each node is
        // annotated.
        while (node != null) {
            BoxIcon nodeNext = node;
            node = node.hasFlagFour();
            annotateNode(t, nodeNext, rootItem);
        }
    }



    // fills in the counts shown by the icon
    private final void annotateNode(MarkedTree t, BoxIcon icon, CacheItem rootItem) {

        FormalParamNode formalParamNode = icon.edge;

        // Type identifiers get ClassTreeBuilder.countRelated for the ClassInfo found at the
        // previous bar token's position; method identifiers get left and right counts from the
        // resolution cache; other subcategories are left as they are.
        if (formalParamNode.getSubcategory() == SyntaxNode2.TYPE_ID) {

            Token t0 = formalParamNode.getPreviousBar();
            ClassInfo cc = (t0 != null) ?
                (ClassInfo)rootItem.findByKind(t0.clearRow()):
                null;
        
            if (cc != null) {
                int cc2 = ClassTreeBuilder.countRelated(cc, t);
                // A zero count leaves bottomCount as it was.
                if (cc2 > 0) {
                    icon.bottomCount = cc2;
                }
            } else {
                if (AppFiles.debug) {
                    System.out.println(" in SourcceCodeAnnotatingThread, bug 1habxc7??");
                }
            }



        } else if (formalParamNode.getSubcategory() == SyntaxNode2.METHOD_ID) {

            int wiredLeft = 0, wiredRight = 0;
            MethodItem mi = (MethodItem)rootItem.findByKind(formalParamNode.position);
            if (mi == null) {
                if (AppFiles.debug) {
                    System.out.println(" in SourcceCodeAnnotatingThread, bug 1ha76152bxc7??");
                }
                return;
            }

            // Abstract and native methods get no counts, so their icons keep their earlier values.
            if (mi.isAbstract() || mi.isNative()) {
                return;
            }

            {
                cmCache.setSource(t);
                cmCache.collectExclusions(mi);

                // rightCount is the size of the cache's winners after collectExclusions and
                // leftCount the size of its leftSet; both are read right after the call because
                // the cache is shared across icons.
                wiredRight = cmCache.winners.size();
                wiredLeft = cmCache.leftSet.size();
                icon.leftCount = wiredLeft;
                icon.rightCount = wiredRight;

            }
        }

    }

    private SourceAnnotatingThread(CacheItem item, Branch rootNode,BoxIcon annotationHead_) {
        rootDocument = item;
        this.rootNode = rootNode;
        this.annotationHead = annotationHead_;

        // Runs just above minimum priority as a daemon; the constructor is private, so start2 is
        // the only way to create one.
        setPriority(Thread.MIN_PRIORITY + 1);
        setDaemon(true);
    }
}
