/*
 * Builds trees of Node objects that describe a class hierarchy, and attaches member references to
 * those nodes. buildTree starts from one class: buildNode walks up its superclass chain,
 * indexNodes enters every node in a NodeMap, addSubnodes hangs subtypes below it, and
 * collectMemberRefs adds Ref entries. buildTreeFor and buildTreeWithCallback start from the
 * resolver context's root class instead, then pass each marked class to buildNodeFor, which hangs
 * it under every node of its supertypes. Every build ends by visiting the tree with
 * ReferenceCollector, which sorts refs and children by name. The root, nodeMap, buffer and visited
 * fields are shared by all of these calls, while collectClasses and countRelated are static
 * queries that build no tree.
 */
package app.query;

import app.tree.ClassInfo;
import app.tree.CacheItem;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.ItemLink;
import app.tree.TreeNode;
import app.types.ObjectSet;
import app.types.TypeRelation;
import app.view.AppFiles;
import app.cache.PageCache;
import naja.buffer.ArraySorter;
import naja.buffer.LinkNode;
import naja.buffer.LinkedChainTable;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectList;
import naja.buffer.RingNode;
import naja.table.XString;

/**
 * Builds class hierarchy trees from marked tree data and attaches
 * member references to the nodes of the tree.
 */
public class ClassTreeBuilder
{
    /**
     * Scratch list that collectChildren fills from resolver.addInterfaces; it is cleared at the
     * start of every collectChildren call, including the recursive ones.
     */
    private final ObjectList buffer = new ObjectList(100);
    /**
     * Classes on the current collectChildren recursion path; buildChildren empties it before and
     * after each use.
     */
    private final ObjectSet visited = new ObjectSet();

    /**
     * Callback passed to buildTree; addSubnodes calls onClass only for subtypes it adds whose
     * class had no NodeMap entry yet. The default does nothing.
     */
    public static class ClassListener
    {
        public void onClass(ClassInfo cls) {}
    }

    //----------------------------------------------------------------------

    /**
     * Collects the classes found by a subtypes query, rather
     * than building any tree structure.
     */
    public static final class Result
    {
        /**
         * Interfaces reported by the query, that is, marks for which isInterface is true.
         */
        public final ObjectList exact = new ObjectList(100);
        /**
         * Classes that are not subclasses of java.lang.Throwable, or all classes when that type is
         * not found in the tree.
         */
        public final ObjectList matching = new ObjectList(100);
        /**
         * Classes that the resolver reports as subclasses of java.lang.Throwable.
         */
        public final ObjectList related = new ObjectList(100);
        /**
         * Count of marked classes whose attrs are not the queried tree; these are left out of
         * every list.
         */
        public int mismatches = 0;
    }

    //----------------------------------------------------------------------

    public static class Ref
    {
        /**
         * The member this ref stands for; comparator orders refs by its nameValue.
         */
        public final MethodItem member;
        /**
         * Bit set of KIND_* values; collectMemberRefs can OR LEFT and RIGHT together, giving 6.
         */
        public final int kind;

        /**
         * left = related members found through supertypes
         * right = related members found through subtypes
         */
        public ObjectList left, right;

        /**
         * Orders refs by the name of their member; ReferenceCollector sorts each node's refs with
         * it.
         */
        public static final ObjectComparator comparator = new ObjectComparator()
            {
                public int compare(Object a_, Object b_)
                {
                    Ref a = (Ref)a_;
                    Ref b = (Ref)b_;
                    MethodItem am = a.member;
                    MethodItem bm = b.member;
                    return am.nameValue.compareTo(bm.nameValue);
                }
            };


        public static final int KIND_PLAIN = 1;
        public static final int KIND_LEFT = 2;
        public static final int KIND_RIGHT = 4;


        /**
         * Looks only in the right list, so it is false when m is null or no subtype-side members
         * were recorded.
         */
        public final boolean hasMember(MethodItem m)
        {
            return m != null && right != null && right.contains(m);
        }

        /**
         * Leaves left and right null; collectMemberRefs creates them only when it has members to
         * store.
         */
        public Ref(MethodItem m, int type)
        {
            this.member = m;
            this.kind = type;
        }
    }

    //----------------------------------------------------------------------

    // placeholder entered for a class while its supertypes are resolved
    private static class ProxyNode extends Node
    {
        /**
         * Uses the parentless Node constructor, so the proxy has no parent and no childArray.
         */
        public ProxyNode(ClassInfo i)
        {
            super(i);
        }
    }

    /**
     * One class placed in the tree. As a RingNode it is linked to other nodes through nextNode,
     * and callers walk that ring until they come back to the node they started from.
     */
    public static class Node extends RingNode
    {
        /**
         * The class this node shows; fixed at construction, as is parent.
         */
        public final ClassInfo cls;
        public final Node parent;
        /**
         * Created lazily by addChild or addChildNode; null means no children were ever added.
         */
        public ObjectList children = null;
        /**
         * Lazily created list of Ref objects; collectMemberRefs fills it.
         */
        public ObjectList refs = null;  // member refs

        // subtrees collected when the node was created
        public Node[] childArray;

        /**
         * Next node in this node's ring; a node alone in its ring returns itself, which is what
         * the walking loops rely on to stop.
         */
        public final Node nextNode()
        {
            return (Node)this.getNext();
        }

        /**
         * Counts refs whose kind equals the given value exactly, so a ref of kind
         * KIND_LEFT|KIND_RIGHT (6) is not counted by countRefs(KIND_LEFT).
         */
        public final int countRefs(int kind)
        {
            ObjectList refs = this.refs;
            int len = refs == null ? 0 : refs.size();
            int count = 0;

            for (int i = 0; i < len; i++) {
                Ref ref = (Ref)refs.get(i);
                if (ref.kind == kind) {
                    count++;
                }
            }

            return count;
        }

        //////////////////////////////////////////////////////////////////////

        // marks a subtree whose matching classes lie in more than one package
        private static final XString AMBIGUOUS = XString.intern("1");

        /**
         * Package key of the class's binding, or null when the class has no binding.
         */
        public final XString getPackage()
        {
            CacheItem fullName = cls.getBinding();
            if (fullName == null) {
                return null;
            } else {
                return TreeNode.keyOf(fullName);
            }
        }

        /**
         * False for a null pkg or an unbound class. Package keys are first compared by reference;
         * only when subpackages is set does it fall back to XString.endsWith, with '.' or '/' as
         * the separator chosen by dotted.
         */
        public final boolean isInPackage(XString pkg, boolean dotted, boolean subpackages)
        {
            if (pkg == null) {
                return false;
            }

            CacheItem fullName = cls.getBinding();
            if (fullName == null) {
                return false;
            }
            XString clspkg = TreeNode.keyOf(fullName);

            boolean yes = (clspkg == pkg);
            if (!yes && subpackages) {
                if (dotted) {
                    yes = clspkg.endsWith(pkg, '.');
                } else {
                    yes = clspkg.endsWith(pkg, '/');
                }
            }
            return yes;
        }

        /**
         * Depth-first search over descendants only; this node's own package is not tested, and the
         * search stops at the first match.
         */
        public final boolean hasInDescendants(XString pkg, boolean dotted, boolean isSubpackages)
        {
            ObjectList list = children;
            int len = list == null ? 0 : list.size();
            for (int i = 0; i < len; i++) {
                Node child = (Node)list.get(i);
                if (child.isInPackage(pkg, dotted, isSubpackages)) {
                    return true;
                }
                if (child.hasInDescendants(pkg, dotted, isSubpackages)) {
                    return true;
                }
            }
            return false;
        }

        public final int childCount()
        {
            return children == null ? 0 : children.size();
        }

        /**
         * Counts direct children that are in the package or have a descendant in it; each child
         * adds at most one.
         */
        public final int countMatchingChildren(XString pkg, boolean dotted, boolean isSubpackages)
        {
            ObjectList list = children;
            int len = list == null ? 0 : list.size();
            int count = 0;
            for (int i = 0; i < len; i++) {
                Node child = (Node)list.get(i);
                if (child.isInPackage(pkg, dotted, isSubpackages)) {
                    count++;
                } else if (child.hasInDescendants(pkg, dotted, isSubpackages)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Counts descendants that match or lie above a match. Example: a non-matching child with
         * two matching leaf children gives cdc = 2, then adds 1 for the child itself, so 3. With a
         * null pkg every descendant counts.
         */
        public final int countDescendants(XString pkg, boolean dotted, boolean isSubpackages)
        {
            ObjectList list = children;
            int len = list == null ? 0 : list.size();
            int count = 0;
            for (int i = 0; i < len; i++) {
                Node child = (Node)list.get(i);
                int cdc = child.countDescendants(pkg, dotted, isSubpackages);
                count += cdc;
                if (cdc > 0 || pkg == null || child.isInPackage(pkg, dotted, isSubpackages)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * A child in the package counts once and its subtree is not entered. A child outside it
         * adds the count of its own subtree, plus one for itself when that count is above zero.
         * With a null pkg only direct children are counted.
         */
        public final int countNonMatching(XString pkg, boolean dotted, boolean isSubpackages)
        {
            ObjectList list = children;
            int len = list == null ? 0 : list.size();
            int nbsub = 0;
            for (int i = 0; i < len; i++) {
                Node child = (Node)list.get(i);
                if (pkg == null || child.isInPackage(pkg, dotted, isSubpackages)) {
                    nbsub++;
                } else {
                    int cdc = child.countNonMatching(pkg, dotted, isSubpackages);
                    nbsub += cdc;
                    if (cdc > 0) {
                        nbsub++;
                    }
                }
            }
            return nbsub;
        }

        /**
         * True when the matching classes below this node (all descendants when pkg is null) come
         * from at least two different package keys.
         */
        public final boolean hasSeveralPackages(XString pkg, boolean dotted, boolean isSubpackages)
        {
            return findPackage(null, pkg, dotted, isSubpackages) == AMBIGUOUS;
        }

        /**
         * uniquePkg carries the first package seen down the recursion, and package keys are
         * compared by reference. It returns AMBIGUOUS as soon as a second, different key appears,
         * and null when nothing matched.
         */
        private final XString findPackage(XString uniquePkg, XString matchPkg, boolean dotted, boolean isSubpackages)
        {
            ObjectList list = children;
            int len = list == null ? 0 : list.size();
            for (int i = 0; i < len; i++) {
                Node child = (Node)list.get(i);
                if (matchPkg == null || child.isInPackage(matchPkg, dotted, isSubpackages)) {
                    XString newPkg = child.getPackage();
                    if (uniquePkg == null) {
                        uniquePkg = newPkg;
                    } else if (uniquePkg != newPkg) {
                        return AMBIGUOUS; // present in two or more packages
                    }
                }

                // A child call made with a non-null uniquePkg can only return that same value or
                // AMBIGUOUS, because uniquePkg is reassigned only while it is null; the throw
                // below enforces that rule.
                XString res =
                    child.findPackage(uniquePkg, matchPkg, dotted, isSubpackages);
                if (res == AMBIGUOUS) {
                    return AMBIGUOUS;
                } else if (uniquePkg == null) {
                    uniquePkg = res;
                } else if (uniquePkg != res) {
                    throw new RuntimeException(
                        "bug: " + uniquePkg + " != " + res);
                }
            }
            return uniquePkg; // result of loop might be null
        }

        //////////////////////////////////////////////////////////////////////

        final Node addChild(ClassInfo ci, Node[] grandchildren)
        {
            // The list is created before the duplicate check, so a node can end up with an empty
            // children list.
            if (children == null) {
                children = new ObjectList(10);
            }

            // Rejects a class that is this node's own or one of its ancestors' classes, which
            // keeps cyclic relations from nesting forever; callers get null and must not map it.
            if (containsClass(ci)) {
                return null;
            }
            Node node = new Node(this, grandchildren, ci);
            children.add(node);
            return node;
        }

        final void addChildNode(Node node)
        {
            // Same ancestor check as addChild, but a rejected node is dropped silently. The node's
            // parent field was set by its constructor and is not changed here.
            ClassInfo ci = node.cls;
            if (containsClass(ci)) {
                return;
            }

            if (children == null) {
                children = new ObjectList(10);
            }
            children.add(node);
        }

        /**
         * Pre-order walk: the visitor sees a node before any of its children, and a null visitor
         * still walks the whole tree.
         */
        public final void accept(NodeVisitor v)
        {
            if (v != null) {
                v.visit(this);
            }

            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    Node child = (Node)children.get(i);
                    child.accept(v);
                }
            }
        }

        public static class NodeVisitor
        {
            public void visit(Node n)
            {
            }
        }

        /**
         * Compares by reference, walking from this node up through each parent to the root.
         */
        public final boolean containsClass(ClassInfo ci)
            // checks this node and its ancestors
        {
            if (ci == this.cls) {
                return true;
            }
            if (this.parent != null) {
                return parent.containsClass(ci);
            }
            return false;
        }

        public final Node getRoot()
        {
            Node p = this;
            while (p.parent != null) {
                p = p.parent;
            }
            return p;
        }

        //////////////////////////////////////////////////////////////////////

        private static final ObjectComparator nameComparator =
            new ObjectComparator() {
                // Orders by simple class name, with nodes whose class has no simple name sorted
                // after named ones.
                public int compare(Object a_, Object b_)
                {
                    Node a = (Node)a_;
                    Node b = (Node)b_;
                    XString aname = a.cls.simpleName;
                    XString bname = b.cls.simpleName;
                    if (aname == null) {
                        return 1;
                    } else if (bname == null) {
                        return -1;
                    } else {
                        return aname.compareTo(bname);
                    }
                }
            };



        /**
         * childArray holds the subtree built by buildChildren; it is kept apart from children,
         * which the builders fill later.
         */
        public Node(Node parentNode, Node[] kids, ClassInfo classInfo)
        {
            this.parent = parentNode;
            this.childArray = kids;
            this.cls = classInfo;
        }


        /**
         * Used for parentless nodes such as the collectChildren results and proxies; childArray
         * stays null.
         */
        public Node(ClassInfo classInfo)
        {
            this.parent = null;
            this.cls = classInfo;
        }

    }

    //----------------------------------------------------------------------

    public Node root = null;
    /**
     * Maps each ClassInfo to a Node of the most recent build; every build replaces it.
     */
    public NodeMap nodeMap;

    //----------------------------------------------------------------------

    private Node buildNode(TypeRelation resolver, ClassInfo cls)
        // recursive
    {
        // Resolves the superclass first, so a parent node always exists before its child is
        // created. Each call creates new nodes, even for a class built before.
        if (cls == null) {
            return null;
        }


        Node parent;
        {
            ClassInfo ci = (ClassInfo)resolver.getSuperclass(cls);
            parent = (ci == null) ? null : buildNode(resolver, ci);
        }

        // Only after an earlier build has set root: a class without a superclass that the context
        // does not report as nullable is hung below that earlier root.
        if (parent == null && root != null) { // not first run?
            if (!resolver.context.isNullable(cls)) {
                parent = root;
            }
        }

        // Kept in childArray, apart from children; buildChildren also resets the shared visited
        // set.
        Node[] kids = buildChildren(resolver, cls);

        Node node = new Node(parent, kids, cls);

        if (parent != null) {
            parent.addChildNode(node);
        }

        return node;
    }

    //----------------------------------------------------------------------

    private Node[] buildChildren(TypeRelation resolver, final ClassInfo cls)
    {
        // Starting and ending empty means that only the path of the current collectChildren walk
        // counts as visited.
        visited.clear();
        Node[] kids = collectChildren(resolver, cls, visited);
        visited.clear();
        return kids;
    }

    private Node[] collectChildren(TypeRelation resolver,
                                   ClassInfo cls,
                                   ObjectSet visited)
        // protects against cyclic class relations
    {
        // Reuses the shared buffer; a class with no interfaces returns null before it is entered
        // in visited.
        final ObjectList buffer = this.buffer;
        buffer.clear();
        resolver.addInterfaces(cls, buffer);
        int len = buffer.size();
        if (len == 0) {
            return null;
        }

        // The class is already on the current path, so this branch is cut off instead of recursing
        // forever.
        if (!visited.add(cls)) { // already in the set
            return null;
        }

        Node[] kids = new Node[len];

        // The buffer is copied into nodes before recursing because every recursive call clears and
        // refills the same buffer.
        for (int i = 0; i < len; i++) {
            ClassInfo actualChild = (ClassInfo)buffer.get(i);
            kids[i] = new Node(actualChild);
        }

        for (int i = 0; i < len; i++) {
            kids[i].childArray = collectChildren(resolver, kids[i].cls, visited);
        }

        // Removing the class after its subtree is done lets the same class appear again in a
        // sibling branch; for example, with A and B both listing I, I's subtree is built under
        // each.
        visited.remove(cls);
        return kids;
    }

    //----------------------------------------------------------------------

    public final Node buildTree(MarkedTree tree, ClassInfo cls, ClassListener listener)
    {
        // Returns null without building when there is no tree, no subscription cache or no class.
        if (tree == null || tree.getSubscriptions() == null) {
            return null;
        }
        if (cls == null) {
            return null;
        }

        TypeRelation resolver = tree.acquireHelper();
        // Node for cls with its whole superclass chain above it; the tree's root is reached
        // through getRoot.
        Node node = buildNode(resolver, cls);
        this.root = node;

        // Capacity 1000 with load factor 1.
        nodeMap = new NodeMap(1000, 1f);
        indexNodes(node.getRoot(), nodeMap);

        ObjectList subBuffer = new ObjectList(5000);
        // Runs after indexNodes so that the listener fires only for classes that are not already
        // in the superclass chain.
        addSubnodes(node, nodeMap, listener, subBuffer, resolver, tree.getSubscriptions());
        // Runs after addSubnodes so that the declaring classes of related members already have map
        // entries.
        collectMemberRefs(tree, cls, node, nodeMap);

        if (node != null) {
            // Sorts refs and children of every node in the tree, starting from its topmost node.
            node.getRoot().accept(new ReferenceCollector());
        }

        return node;
    }

    /**
     * Walks cls.methods through getOwner, skipping static and private members. For each method the
     * finder fills leftSet and winners; a method with either set non-empty gets a Ref on node, and
     * each winner also gets a KIND_PLAIN ref on the node of its declaring class.
     */
    private void collectMemberRefs(MarkedTree tree, ClassInfo cls, Node node, NodeMap nodes)
    {
        ResolutionCache finder = new ResolutionCache(tree);
        for (MethodItem m = cls.methods; m != null; m = (MethodItem)m.getOwner()) {
            if (m.isStatic() || m.isPrivate()) {
                continue;
            }
            // Re-setting the source before each method lets collectExclusions start again for that
            // member.
            finder.setSource(tree);
            finder.collectExclusions(m);
            boolean hasLeft = finder.leftSet.size() > 0;
            boolean hasRight = finder.winners.size() > 0;
            if (!hasLeft && !hasRight) {
                continue;
            }

            // Example: a method with entries only in winners gets kind KIND_RIGHT (4), and one
            // with entries in both sets gets 6.
            int kind = 0;
            if (hasLeft) {
                kind |= Ref.KIND_LEFT;
            }
            if (hasRight) {
                kind |= Ref.KIND_RIGHT;
            }
            Ref ref = new Ref(m, kind);
            if (node.refs == null) {
                node.refs = new ObjectList(10);
            }
            node.refs.add(ref);

            if (finder.leftSet.size() > 0) {
                if (ref.left == null) {
                    ref.left = new ObjectList(finder.leftSet.size());
                }
                ref.left.addAll(finder.leftSet);
            }

            if (finder.winners.size() > 0) {
                if (ref.right == null) {
                    ref.right = new ObjectList(finder.winners.size());
                }
                ref.right.addAll(finder.winners);

                // mark every node of the declaring classes of the related members
                for (int i = 0; i < finder.winners.size(); i++) {
                    MethodItem related = (MethodItem)finder.winners.get(i);
                    ClassInfo declaring = related.item;
                    if (declaring == null) {
                        continue;
                    }
                    // The map entry is the start of a ring, so the loop below adds a plain ref to
                    // every node in that ring; without an entry the member is reported on standard
                    // output and skipped.
                    Node first = (Node)nodes.getEntry(declaring);
                    if (first == null) {
                        System.out.println("serious bug aisng65 or more likely ZORRO_GLUE_765 not yet fixed: " + related.describe());
                    } else {
                        Node walker = first;
                        do {
                            Ref plain = new Ref(related, Ref.KIND_PLAIN);
                            if (walker.refs == null) {
                                walker.refs = new ObjectList(3);
                            }
                            walker.refs.add(plain);
                            walker = walker.nextNode();
                        } while (walker != first);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------


    public final Node buildTreeFor(MarkedTree tree, TreeNode tnode_)
    {
        // Builds from the context's root class, or from a dummy class when the context has none,
        // then hands every class marked under tnode_ to buildNodeFor through NodeListener.
        if (tree == null) {
            return null;
        }

        TypeRelation resolver = tree.acquireHelper();

        ClassInfo basecls = (ClassInfo)resolver.context.root();
        if (basecls == null) {
            basecls = ClassInfo.createDummy();
        }

        this.root = buildNode(resolver, basecls);

        NodeMap nodes = new NodeMap(1000, 1f);
        this.nodeMap = nodes;
        // Indexing must precede the marks, since buildNodeFor finds existing parents only through
        // this map.
        indexNodes(root.getRoot(), nodes);

        NodeListener nl = new NodeListener(this, nodes, resolver, tnode_);
        MarkedTree.countMarks(tnode_, nl);

        if (root != null) {
            root.getRoot().accept(new ReferenceCollector());
        }

        return root;
    }


    //--------------------------------------------------------------------------------



    public static class NodeMap extends LinkedChainTable
    {
        /**
         * Entries are the Node objects themselves, hashed by their class's hashCode and matched by
         * class reference, so a lookup by ClassInfo finds the node built for it.
         */
        protected final int hashOf(Object k)
        {
            return k.hashCode();
        }

        protected final int hashOf(Object k, Object g)
        {
            return k.hashCode();
        }

        /**
         * Hashes a stored node the same way as its key, so that put and getEntry land in the same
         * chain.
         */
        protected final int hashOf(LinkNode n)
        {
            return hashOf((Object)((Node)n).cls);
        }

        protected final boolean keyMatches(LinkNode n, Object k)
        {
            return ((Node)n).cls == (ClassInfo)k;
        }

        protected final boolean keyMatches(LinkNode n, Object k, Object g)
        {
            return keyMatches(n, k);
        }

        protected final boolean sameKey(LinkNode n1, LinkNode n2)
        {
            return ((Node)n1).cls == ((Node)n2).cls;
        }

        public NodeMap(int cap, float lf)
        {
            super(cap, lf);
        }
    }

    /**
     * Adapter that passes each marked class to buildNodeFor with the builder's map and resolver.
     */
    public static class NodeListener extends MarkedTree.MarkCallback
    {
        public final TypeRelation resolver;
        public final NodeMap nodes;
        public final TreeNode query;
        public final ClassTreeBuilder owner;

        public NodeListener(ClassTreeBuilder owner,
                            NodeMap nodes,
                            TypeRelation resolver,
                            TreeNode query)
        {
            this.nodes = nodes;
            this.owner = owner;
            this.resolver = resolver;
            this.query = query;
        }

        public void onMark(TreeNode tn, ClassInfo ci)
        {
            buildNodeFor(ci, nodes, resolver, owner);
        }
    }

    //----------------------------------------------------------------------

    private static Node buildNodeFor(ClassInfo ci, NodeMap nodes, TypeRelation resolver, ClassTreeBuilder owner)
        // recursive
    {
        // Memoised through the map: an existing entry is returned as it is. Otherwise the class is
        // attached under every node of each supertype, and the final map entry for ci is returned.
        // It may be null when no supertype could be built.
        Node n = (Node)nodes.getEntry(ci);
        if (n == null) {
            ObjectList supers = new ObjectList(20);
            resolver.addSuperclass(ci, supers);

            // A class with no supertypes that the context does not report as nullable is placed
            // under the tree root's class.
            if (supers.size() == 0) {
                // a non-public class without supertypes goes below the root's class
                if (!resolver.context.isNullable(ci)) {
                    if (owner.root.cls != null) {
                        supers.add(owner.root.cls);
                    }
                }
            }

            boolean already_attached = true;
            ProxyNode reentrancyNode = null;
            int len = supers.size();
            for (int i = 0; i < len; i++) {
                final ClassInfo realparent = (ClassInfo)supers.get(i);

                // the proxy node protects against circular supertype chains
                if (reentrancyNode == null) {
                    reentrancyNode = new ProxyNode(ci);
                }
                // A ProxyNode sits in the map while the parent is built, so a circular supertype
                // chain that comes back to ci finds the proxy and returns instead of recursing
                // again.
                nodes.put(ci, reentrancyNode);
                n = buildNodeFor(realparent, nodes, resolver, owner);
                // The proxy is removed before attaching, so the real child node can take ci's map
                // entry.
                nodes.removeNode(reentrancyNode);

                if (n != null) {
                    boolean should_attach = false;
                    Node walker = n;
                    while (true) {
                        if (walker instanceof ProxyNode) {
                            // A proxy is skipped unless already_attached is still true, i is the
                            // last supertype, and the ring returns to n right after the proxy.
                            // Only then is ci hung below the tree root instead.
                            if (!already_attached || i != len - 1 || walker.nextNode() != n) {
                                walker = walker.nextNode();
                                if (walker == n) {
                                    break;
                                }
                                continue;
                            }
                            // only the proxy was found: attach below the root
                            walker = owner.root.getRoot();
                            ClassInfo rootClass = walker == null ? null : walker.cls;
                            should_attach = true;
                        } else {
                            // Set once a real node turns up in any ring, which keeps later proxies
                            // from attaching ci to the root.
                            already_attached = false;
                        }
                        // buildChildren runs once for each parent node, so every copy of ci gets
                        // its own childArray; addChild returns null when ci is already on that
                        // node's ancestor path.
                        Node child = walker.addChild(ci, owner.buildChildren(resolver, ci));
                        if (child != null) {
                            nodes.put(ci, child);
                        }
                        if (should_attach) {
                            break;
                        }

                        walker = walker.nextNode();
                        if (walker == n) {
                            break;
                        }
                    }
                } else {
                    // Only reported when debugging is on; this supertype is then skipped.
                    if (AppFiles.debug) {
                        System.out.println("OGO serious bug aisng66665555 or more likely ZORRO_GLUE_765 not yet fixed: "+realparent.getDescription());
                    }
                }
            }
            // Reads the map again, because the attach loop may have entered new nodes for ci.
            n = (Node)nodes.getEntry(ci);
        }

        return n;
    }


    /**
     * Pre-order: a class found again deeper down overwrites its map entry. Nodes without a class
     * are not entered.
     */
    private void indexNodes(Node n, NodeMap nodes)
        // recursive
    {
        if (n.cls != null) {
            nodes.put(n.cls, n);
        }

        if (n.children == null) {
            return;
        }

        int len = n.children.size();
        for (int i=0; i<len; i++) {
            Node kid = (Node)n.children.get(i);
            indexNodes(kid, nodes);
        }
    }


    //--------------------------------------------------------------------------------

    private void addSubnodes(Node node, NodeMap nodes, ClassListener listener, ObjectList buffer, TypeRelation resolver, PageCache subscriptions)
        // recursive
    {
        // Anonymous classes, special arrays and classes without a simple name get no subnodes, and
        // their children are not visited either.
        ClassInfo ci = node.cls;
        if (ci.isAnonymousClass() || ci.isSpecialArray()) {
            return;
        }
        XString name = ci.simpleName;
        if (name == null) {
            return;
        }
        // Candidates for both flag values are gathered into one list keyed by the simple name. The
        // loop finishes before any recursion clears the buffer again.
        buffer.clear();
        subscriptions.forEachFlaggedRemove(name, buffer, 128);
        subscriptions.forEachFlaggedRemove(name, buffer, 256);

        int len = buffer.size();
        int found = 0;
        for (int i = 0; i < len; i++) {
            ClassInfo zci = (ClassInfo)buffer.get(i);
            // A candidate is accepted when it is a direct subclass of ci, when isAncestor holds,
            // or when it is an interface kind with no interface names and the context reports ci
            // as nullable.
            if (resolver.isDirectSubclass(zci, ci) ||
                resolver.isAncestor(zci, ci) ||
                (zci.isInterfaceKind() &&
                 (zci.interfaceNames == null) &&
                 resolver.context.isNullable(ci))) {
                found++;
                Node child = node.addChild(zci, buildChildren(resolver, zci));
                if (child != null) {
                    // The listener hears only about classes that had no map entry; the new child
                    // then becomes the map entry for zci.
                    if (listener != null && nodes != null && nodes.getEntry(zci) == null) {
                        listener.onClass(zci);
                    }
                    if (nodes != null) {
                        nodes.put(zci, child);
                    }
                }
            }
        }

        // Recursion also reaches children that buildNode had already attached.
        int kids = (node.children == null ? 0 : node.children.size());
        for (int i = 0; i < kids; i++) {
            Node child = (Node)node.children.get(i);
            addSubnodes(child, nodes, listener, buffer, resolver, subscriptions);
        }
    }

    //--------------------------------------------------------------------------------

    public static int countRelated(ClassInfo ci, MarkedTree tree)
    {
        if (tree == null || tree.getSubscriptions() == null) {
            return 0;
        }
        if (ci.isAnonymousClass() || ci.isSpecialArray()) {
            return 0;
        }
        TypeRelation resolver =
            tree.acquireHelper();
        PageCache subscriptions =
            tree.getSubscriptions();
        final XString name = ci.simpleName;
        if (name == null) {
            return 0;
        }

        ObjectList buffer = new ObjectList(500);
        buffer.clear();
        subscriptions.forEachFlaggedRemove(name, buffer, 128);
        subscriptions.forEachFlaggedRemove(name, buffer, 256);

        int len = buffer.size();
        int count = 0;
        for (int i=0; i<len; i++) {
            final ClassInfo zci = (ClassInfo)(buffer.get(i));
            if (resolver.isDirectSubclass(zci, ci) ||
                resolver.isAncestor(zci, ci) ||
                (zci.isInterfaceKind() &&
                 (zci.interfaceNames == null) &&
                 resolver.context.isNullable(ci))) {
                count++;
            }
        }
        return count;
    }

    //--------------------------------------------------------------------------------

    /**
       @return root of tree, or null when the visit was stopped at the cutoff
    */
    public final Node buildTreeWithCallback(final int cutoff,
                                            MarkedTree tree,
                                            SupertypeNode supertypeNode,
                                            final boolean limitRoots,
                                            SourceMatch.FileFlags fileFlags)
    {
        // Builds like buildTreeFor, but takes its classes from visitAll over supertypeNode. If
        // more than cutoff roots are reached while limitRoots is set and two distinct entry roots
        // have been seen, the visit stops and null is returned. Example: with cutoff 10 the
        // eleventh root stops it; a cutoff of 0 never stops.
        final TypeRelation resolver =
            tree.acquireHelper();

        final Node root;
        {
            ClassInfo basecls = (ClassInfo)resolver.context.root();

            if (basecls == null) {
                basecls = ClassInfo.createDummy();
            }
            root = buildNode(resolver, basecls);
            this.root = root;
        }

        final NodeMap nodes = new NodeMap(1000, 1f);
        this.nodeMap = nodes;
        indexNodes(root.getRoot(), nodes);

        // A one-element array, because the anonymous visitor cannot assign to a local of this
        // method.
        final boolean[] stopped = { false };

        supertypeNode.visitAll(
            fileFlags,
            new SupertypeNode.TreeVisitor() {
                { attach(ClassTreeBuilder.this); }

                public void enterNode(SupertypeNode n) {}
                public void exitNode(SupertypeNode n) {}

                NodeChain entry;
                // Keeps the current entry, which visitRoot reads to compare roots.
                public void visitEntry(NodeChain entry)
                {
                    this.entry = entry;
                }

                int count = 0;

                SupertypeNode firstRoot = null;
                SupertypeNode otherRoot = null;

                // Counts every root before the cutoff test, so the root that crosses the cutoff is
                // not built.
                public void visitRoot(SourceMatch result)
                {
                    count++;
                    if (firstRoot == null) {
                        firstRoot = entry.root;
                    } else if ((otherRoot == null) && (firstRoot != entry.root)) {
                        otherRoot = entry.root;
                    }

                    if (cutoff > 0 &&
                        count > cutoff &&
                        limitRoots &&
                        (firstRoot != null) &&
                        (otherRoot != null)) {
                        stop = true;
                        stopped[0] = true;
                        return;
                    }
                    // Only type entries carry a class; other results are counted but produce no
                    // node.
                    if (!(result instanceof TypeHierarchyQuery.TypeEntry)) {
                        return;
                    }
                    ClassInfo ci = ((TypeHierarchyQuery.TypeEntry)result).type;
                    buildNodeFor(ci, nodes, resolver, ClassTreeBuilder.this);
                }

                private final void attach(ClassTreeBuilder owner) {}
        },
            limitRoots
            );

        if (stopped[0]) {
            return null;
        }

        if (root != null) {
            root.getRoot().accept(new ReferenceCollector());
        }

        return root;
    }

    //--------------------------------------------------------------------------------

    public static Result collectClasses(final MarkedTree tree,
                                         TreeNode query,
                                         ItemLink scope,
                                         boolean sorted)
    {
        // Sorts the classes marked under query within scope into the Result lists. With sorted
        // set, each list is ordered by qualified name.
        if (tree == null) {
            return null;
        }
        final Result result = new Result();
        final TypeRelation resolver = tree.acquireHelper();
        // May be null when the tree has no mark for java.lang.Throwable; every class then goes to
        // matching.
        final ClassInfo throwable = tree.findNodeMark(XString.intern("java.lang.Throwable"));

        MarkedTree.countMarksIn(query, scope, new MarkedTree.MarkCallback() {
                { init(); }

                public void onMark(TreeNode node, ClassInfo cls)
                {
                    if (cls.getAttrs() != tree) {
                        if (AppFiles.debug) {
                            System.out.println("error in subtypesquery ... 7vgs52b31");
                        }
                        result.mismatches++;
                        return;
                    }
                    // Marks that are neither an interface nor a class are dropped without being
                    // counted.
                    if (cls.isInterface()) {
                        result.exact.add(cls);
                    } else if (cls.isClass()) {
                        ObjectList list = result.matching;
                        if (throwable != null && resolver.isSubclassOf(cls, throwable)) {
                            list = result.related;
                        }
                        list.add(cls);
                    }
                }

                private final void init() {}
            });

        if (sorted) {
            ObjectComparator byName = new ObjectComparator() {
                    { init(); }

                    public int compare(Object a, Object b)
                    {
                        return ((ClassInfo)a).qualifiedName.compareTo(((ClassInfo)b).qualifiedName);
                    }

                    private final void init() {}
                };
            ObjectList exact = result.exact;
            if (exact.size() >= 0) {
                exact.sort(byName);
            }
            ObjectList matching = result.matching;
            if (matching.size() >= 0) {
                matching.sort(byName);
            }
            ObjectList related = result.related;
            if (related.size() >= 0) {
                related.sort(byName);
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------------

    /**
     * Sorts the member refs and the children of each visited node.
     */
    public static class ReferenceCollector
        extends
            Node.NodeVisitor
    {
        /**
         * Scratch space of 1000 shared by every sort this collector performs across all visited
         * nodes.
         */
        public final ArraySorter.SortBuffer seen =
            new ArraySorter.SortBuffer(1000);

        public ReferenceCollector()
        {
        }


        /**
         * Because accept visits a node before walking its children, the children are sorted by
         * simple name before they are visited, so the walk follows that order.
         */
        public void visit(Node n)
        {
            ObjectList refs = n.refs;
            if (refs != null) {
                refs.sort(Ref.comparator, seen);
            }

            ObjectList children = n.children;
            if (children != null && children.size() != 0) {
                children.sort(Node.nameComparator, seen);
            }
        }
    }
}
