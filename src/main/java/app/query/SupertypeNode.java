/*
 * A TreeNode whose entries2 map holds NodeChain entries at each node, with lists of named and
 * anonymous children below it. hasMatch and visitAll walk the subtree depth-first: first this
 * node's entries, then each child list from its last element to its first. countMatches,
 * matchingEntries and allEntries look only at this node's own entries. Arrays returned to callers
 * are sorted by name, or null when empty. newChild and newChildByKey make TreeNode build
 * SupertypeNode children, so the casts in the traversals hold.
 */
package app.query;

import app.tree.TreeNode;
import naja.table.XString;

/**
 * Class-supertypes tree, tree of references to supertypes.
 */
public class SupertypeNode extends TreeNode {

    /**
     * Prints one line for the node, then one ' * ' line per entry with its state's name and
     * altName, then recurses into the children with extra indent. A node without a handle prints
     * as the fake root.
     */
    public final void printTree(String index) {
        if (index == null) index = "";
        naja.table.XString name1 = getHandle();
        if (name1 != null) System.out.println(index + name1);
        else System.out.println(index + "FAKE SUPERTYPES ROOT");
        naja.buffer.SlotIterator iterator = entries2.values();

        for( ; iterator != null && iterator.hasNext(); ) {
            NodeChain backreferences1 = (NodeChain)iterator.next();
            System.out.println(index + " * " + backreferences1.state.name + ", " + backreferences1.state.altName);
        }

        naja.buffer.ObjectList trees1 = namedChildren;
        if (trees1 != null) {
            index = index + "  ";
            for(int i = 0; i < trees1.size(); i++)
            {
                SupertypeNode tree11 = (SupertypeNode)trees1.get(i);
                tree11.printTree(index);
            }
        }
        trees1 = anonChildren;
        if (trees1 != null) {
            String index1 = index + "  ";
            for(int i = 0; i < trees1.size(); i++)
            {
                SupertypeNode tree11 = (SupertypeNode)trees1.get(i);
                tree11.printTree(index1);
            }
        }
    }

    public final SupertypeNode[] getSortedNamedChildren() { return sortedArray(namedChildren); }

    public final SupertypeNode[] getSortedAnonChildren() { return sortedArray(anonChildren); }

    /**
     * Returns null rather than an empty array for a missing or empty list. Otherwise it returns a
     * sorted copy ordered by getName(), leaving the child list in its own order.
     */
    private SupertypeNode[] sortedArray(naja.buffer.ObjectList list) {
        if(list == null || list.size() == 0) return null;
        SupertypeNode[] nodes = new SupertypeNode[list.size()];
        list.copyInto(nodes);
        naja.buffer.ArraySorter.sort(nodes, supertypeOrder);
        return nodes;
    }

    private static final naja.buffer.ObjectComparator supertypeOrder = new naja.buffer.ObjectComparator() {

            public int compare(Object obj, Object obj1) {
                return ((SupertypeNode)obj).getName().compareTo(((SupertypeNode)obj1).getName());
            }

        };


    /**
     * Every constructor creates entries2 with capacity 10, so entries2 is set for any node built
     * here.
     */
    public SupertypeNode() {
        level = 0;
        entries2 = new naja.buffer.ObjectHashMap(10);
    }

    /**
     * Builds children as SupertypeNode; the parent passed in is cast, so it must itself be a
     * SupertypeNode.
     */
    protected TreeNode newChild(TreeNode tree, app.tree.ItemLink linkedinfoelementlike) {
        return new SupertypeNode((SupertypeNode)tree, linkedinfoelementlike);
    }

    protected TreeNode newChildByKey(TreeNode tree, XString xstring1, XString xstring2) {
        return new SupertypeNode((SupertypeNode)tree, xstring1, xstring2);
    }

    protected SupertypeNode(SupertypeNode parent, app.tree.ItemLink linkedinfoelementlike) {
        super(parent, linkedinfoelementlike);
        level = 0;
        entries2 = new naja.buffer.ObjectHashMap(10);
    }

    protected SupertypeNode(SupertypeNode parent, XString name, XString xstring) {
        super(parent, name, xstring);
        level = 0;
        entries2 = new naja.buffer.ObjectHashMap(10);
    }

    /**
     * Without a filter, the weight is the number of entries in this node alone, e.g. 3 chains
     * weigh 3; with a filter, weight(this) decides.
     */
    public int weigh(NodeFilter treepredicate1) {
        if(entries2 == null) return 0;
        if(treepredicate1 == null) return entries2.getCount();
        else return treepredicate1.weight(this);
    }

    /**
     * Whether this node or any of its children has a match for the given flags.
     */
    public final boolean hasMatch(SourceMatch.FileFlags fileflags1) {
        // Returns on the first chain whose hasMatching holds, before any child is examined.
        if(entries2 != null && entries2.getCount() > 0) {
            naja.buffer.SlotIterator iterator = entries2.values();
            if(iterator == null) ;
            else {
                NodeChain chain = null;
                while(iterator.hasNext()) {
                    chain = (NodeChain)iterator.next();
                    if(chain.hasMatching(fileflags1)) return true;
                }
            }
        }
        naja.buffer.ObjectList list1 = namedChildren;
        if(list1 != null && list1.size() > 0) {
            SupertypeNode child = null;
            // i-- > 0 walks from the last child down to index 0, e.g. size 3 visits 2, 1, 0.
            for(int i = list1.size(); i-- > 0; ) {
                child = (SupertypeNode)list1.get(i);
                if(child.hasMatch(fileflags1)) return true;
            }
        }
        list1 = anonChildren;
        if(list1 != null && list1.size() > 0) {
            SupertypeNode child1 = null;
            for(int j = list1.size(); j-- > 0; ) {
                child1 = (SupertypeNode)list1.get(j);
                if(child1.hasMatch(fileflags1)) return true;
            }
        }
        return false;
    }

    /**
     * Visit this node's entries and, if asked, all its children.
     */
    public final void visitAll(SourceMatch.FileFlags fileflags1, TreeVisitor treevisitor1, boolean flag) {
        // Once stop is true, the walk returns at the next check without calling exitNode.
        // enterNode and exitNode are therefore paired only for walks that finish.
        if(treevisitor1.stop) return;
        treevisitor1.enterNode(this);
        if(entries2 != null && entries2.getCount() > 0) {
            naja.buffer.SlotIterator iterator = entries2.values();
            if(iterator == null) ;
            else {
                NodeChain chain = null;
                while(iterator.hasNext()) {
                    if(treevisitor1.stop) return;
                    chain = (NodeChain)iterator.next();
                    // Each chain is passed to visitEntry before collectMatching receives the
                    // visitor for it.
                    treevisitor1.visitEntry(chain);
                    chain.collectMatching(fileflags1, treevisitor1);
                }
            }
        }
        // Children are visited only when flag is true, and each gets the same flag, so false
        // limits the walk to this node.
        if(flag) {
            naja.buffer.ObjectList list1 = namedChildren;
            if(list1 != null && list1.size() > 0) {
                SupertypeNode child = null;
                for(int i = list1.size(); i-- > 0; ) {
                    if(treevisitor1.stop) return;
                    child = (SupertypeNode)list1.get(i);
                    child.visitAll(fileflags1, treevisitor1, flag);
                }
            }
            list1 = anonChildren;
            if(list1 != null && list1.size() > 0) {
                SupertypeNode child1 = null;
                for(int j = list1.size(); j-- > 0; ) {
                    if(treevisitor1.stop) return;
                    child1 = (SupertypeNode)list1.get(j);
                    child1.visitAll(fileflags1, treevisitor1, flag);
                }
            }
        }
        treevisitor1.exitNode(this);
    }

    /**
     * Count matching backreference chains.
     */
    public final int countMatches(SourceMatch.FileFlags fileflags1) {
        // Counts only this node's chains that have a match; unlike hasMatch, it does not look at
        // children.
        int i = 0;
        if(entries2 != null && entries2.getCount() > 0) {
            naja.buffer.SlotIterator iterator = entries2.values();
            if(iterator == null) ;
            else {
                NodeChain chain = null;
                while(iterator.hasNext()) {
                    chain = (NodeChain)iterator.next();
                    if(chain.hasMatching(fileflags1)) i++;
                }
            }
        }
        return i;
    }

    /**
     * Get every NodeChain matching the given flags.
     */
    public final NodeChain[] matchingEntries(SourceMatch.FileFlags fileflags1) {
        // A null flag set means no filter and yields all entries. The result is null when nothing
        // matches, never an empty array, and is sorted by state.name.
        if(fileflags1 == null) return allEntries();
        if(entries2 == null || entries2.getCount() == 0) return null;
        naja.buffer.ObjectList list1 = new naja.buffer.ObjectList(entries2.getCount());
        naja.buffer.SlotIterator iterator = entries2.values();
        if(iterator == null) ;
        else {
            NodeChain chain2 = null;
            while(iterator.hasNext()) {
                chain2 = (NodeChain)iterator.next();
                if(chain2.hasMatching(fileflags1)) list1.add(chain2);
            }
        }
        if(list1.size() == 0) return null;
        NodeChain chainary[] = new NodeChain[list1.size()];
        list1.copyInto(chainary);
        naja.buffer.ArraySorter.sort(chainary, cwOrder);
        return chainary;
    }

    /**
     * Copies every chain out of entries2 and sorts it by state.name; returns null when there are
     * none.
     */
    public final NodeChain[] allEntries() {
        if(entries2 == null || entries2.getCount() == 0) return null;
        NodeChain chainary[] = new NodeChain[entries2.getCount()];
        entries2.copyValuesInto(chainary);
        naja.buffer.ArraySorter.sort(chainary, cwOrder);
        return chainary;
    }

    public int level;
    public final naja.buffer.ObjectHashMap entries2;
    private static final naja.buffer.ObjectComparator cwOrder = new naja.buffer.ObjectComparator() {

            public int compare(Object obj, Object obj1) {
                return ((NodeChain)obj).state.name.compareTo(((NodeChain)obj1).state.name);
            }

        };

    /**
     * No-op visitor base for visitAll: subclasses override the hooks they need and set stop to end
     * the walk at the next check.
     */
    public static class TreeVisitor {

        public TreeVisitor() {
            stop = false;
        }

        public void visitRoot(SourceMatch link) { }

        public void enterNode(SupertypeNode node) { }

        public void exitNode(SupertypeNode node) { }

        public void visitEntry(NodeChain entry) { }

        public boolean stop;
    }

}
