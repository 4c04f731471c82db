/*
 * Holds one snapshot: the indexed files (children), a linked list of path nodes in creation or
 * caller-chosen order, a map from node names to those nodes, and an index of marks by binding.
 * Name lookups try the path nodes in list order before any child that is not loaded yet. The
 * static visit methods walk a child's folder tree, then its slots and, when deep, the cells below
 * each slot, calling a Visitor's hooks. A version number shared by all instances moves on when
 * children change or pending work ends. clearAll drops everything so it can be garbage collected.
 */
package app.tree;

import app.cache.PageCache;
import app.types.TypeRelation;
import app.types.DescriptorTypes.ParamVisitor;
import app.view.AppFiles;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.table.XString;

/**
 * Top-level of a snapshot. The snapshot holds the indexed files and
 * the path nodes created for them.
 */

public class MarkedTree
{
    /**
     * Static, so every MarkedTree shares it, and it is guarded by versionLock. It only ever grows.
     */
    private static int version = 0;
    /**
     * True between startUsingCuMarks and stopUsingCuMarks; while set, isUpdating reports true.
     */
    private boolean usingCuMarks_ = false;

    public final Object syncLock = new Object();

    private static final Object versionLock = new Object();
    /**
     * Number of beginPending calls not yet matched by endPending; while it is above zero, every
     * nextVersion call yields a new version.
     */
    private int pendingCount = 0;
    /**
     * Set by endPending so that the next nextVersion call moves the version on once, after which
     * it is cleared.
     */
    private boolean dirty = false;

    private final HelperThreadLocal helperCache;

    private TypeRelation cachedHelper;

    /**
     * Head of the path-node list. Each node's parent field points to the next node in the list,
     * not to an enclosing node, and the last node's parent is null.
     */
    public PathNode firstNode = null;
    /**
     * Tail of that list, so new nodes are appended without walking it.
     */
    private PathNode lastNode = null;
    /**
     * Maps node names to registered path nodes; nodeCount, replaceNodes and rebuildOrder compare
     * its count against the list.
     */
    private final ObjectHashMap nodeMap = new ObjectHashMap(100, 1.0f);

    public final TreeNode rootMark = new TreeNode();

    /**
     * Maps bindings to their TreeNode marks; markFor, containsMark and collectMark read it and
     * clearAll empties it.
     */
    public final ObjectKeyedTable markIndex = new ObjectKeyedTable(5000, 1.0f);

    private PageCache subscriptions;

    /**
     * Files that update loads and that the find and visit methods search; null until setChildren
     * or addChild.
     */
    private IndexedFile[] children;

    // set while an update is running
    private boolean visiting = false;

    /**
     * Must be paired with stopUsingCuMarks: a second start without a stop throws, and so does a
     * stop without a start.
     */
    public final synchronized void startUsingCuMarks()
    {
        if (usingCuMarks_)
            throw new RuntimeException("already usingCuMarks_, bug");

        usingCuMarks_ = true;
    }
    public final synchronized void stopUsingCuMarks()
    {
        if (!usingCuMarks_)
            throw new RuntimeException("not usingCuMarks_, bug");

        usingCuMarks_ = false;
    }

    public final int getVersion()
    {
        return nextVersion();
    }
    /**
     * Example: with no pending work and dirty false, two calls return the same number. After
     * beginPending and endPending, the next call returns one more and clears dirty, so the call
     * after it returns that same number again. While a beginPending is unmatched, each call
     * returns a new number.
     */
    public final int nextVersion()
    {
        synchronized (versionLock)
        {
            if (pendingCount > 0 || dirty)
            {
                ++version;
            }
            dirty = false;
            return version;
        }
    }

    /**
     * Moves the version on unconditionally and clears dirty, so the next nextVersion call does not
     * move it a second time.
     */
    private void bumpVersion()
    {
        synchronized (versionLock)
        {
            ++version;
            dirty = false;
        }
    }

    public final void beginPending()
    {
        synchronized (versionLock)
        {
            ++pendingCount;
        }
    }
    public final void endPending()
    {
        synchronized (versionLock)
        {
            // dirty is set even while other pending work is still open, so one more version step
            // follows once the count drops back to zero.
            dirty = true;
            --pendingCount;
        }
    }

    /**
     * Returns a TypeRelation view for use by the current thread. Do not keep
     * (call this method as required for use).
     */
    public final TypeRelation acquireHelper()
    {
        // The ThreadLocal builds the helper on this thread's first call only; setVersion(this)
        // runs on every acquisition.
        TypeRelation helper = (TypeRelation) helperCache.get();
        helper.setVersion(this);
        return helper;
    }

    // a null binding gives the root mark
    public final TreeNode markFor(
        final XString binding)
    {
        if (binding == null)
            return rootMark;
        // Returns null when no mark is indexed under the binding.
        return (TreeNode) markIndex.getEntry(binding);
    }
    public final TreeNode markOf(
        final CacheItem item)
    {
        return TreeNode.find(item, markIndex);
    }

    public final int nodeCount()
    {
        return (nodeMap == null
            ? 0 : nodeMap.getCount());
    }

    public final PathNode getOrCreateEntry(
        final IndexedFile archive,
        final XString key,
        final CacheItem stem)
    {
        // A null key bypasses the map and picks one of the archive's own indexes: the package
        // index when the stem has no key, otherwise the type index.
        PathNode locus = key == null
            ? (stem.key == null
               ? archive.packageIndex
               : archive.typeIndex)
            : (PathNode) nodeMap.get(key);

        if (locus == null)
        {
            // A missing node is created and appended at the tail, so the list keeps creation
            // order; for example, creating A then B gives firstNode A, A.parent B and lastNode B.
            locus = new PathNode(this, archive, key);
            if (lastNode != null)
                lastNode.parent = locus;
            lastNode = locus;
            if (firstNode == null)
                firstNode = locus;

            // Registering under the key makes later calls with the same key return this node
            // instead of creating another.
            nodeMap.put(key, locus);
        }

        return locus;
    }

    public final PathNode findEntry(
        final IndexedFile file,
        final XString key,
        final CacheItem stem)
    {
        // Same lookup as getOrCreateEntry, but it never creates a node; an unknown key gives null.
        return key == null
            ? (stem.key == null
               ? file.packageIndex
               : file.typeIndex)
            : (PathNode) nodeMap.get(key);
    }

    private PathNode lookupEntry(
        final IndexedFile archive,
        final XString key)
    {
        return findInMap(nodeMap, key);
    }

    private PathNode findInMap(
        final ObjectHashMap map,
        final XString key)
    {
        // A null key throws rather than returning null, so any caller that passes an unnamed node
        // through here gets an exception.
        if (key == null)
        {
            throw new RuntimeException("nope, not retrofittable");
        }

        return (PathNode) map.get(key);
    }

    public final void removeNode(
        final PathNode theNode)
    {
        // null name means can't remove (e.g. package index)
        if (theNode.name == null)
            return;

        if (theNode == null)
            return;

        // Nodes registered with another tree are left alone.
        if (theNode.registry != this)
            return;

        // if lockers or has contents, can't remove
        if (theNode.openCount > 0 || !theNode.isEmpty())
            return;

        // One pass over the whole list: on meeting the node, it links the previous node past it,
        // and prev ends on the last node other than the removed one, which becomes the new tail.
        // Removing B from A, B, C sets A.parent to C and lastNode to C; removing C instead sets
        // B.parent to null and lastNode to B.
        PathNode prev = null;
        for (PathNode node = firstNode; node != null; node = node.parent)
        {
            if (node == theNode && prev != null)
            {
                prev.parent = theNode.parent;
            }
            if (node != theNode)
                prev = node;
        }

        // The head has no previous node, so removing it moves firstNode instead.
        if (firstNode == theNode)
            firstNode = theNode.parent;

        theNode.parent = null;
        lastNode = prev;
        // A null prev means the list held only the removed node, so firstNode, now null, also
        // becomes the tail.
        if (lastNode == null)
            lastNode = firstNode;

        // Dropping the map entry keeps nodeCount equal to the list length.
        nodeMap.remove(theNode.name);
    }

    /**
     * replaces the node order with the given nodes, which must be
     * exactly the registered ones
     */
    public final boolean replaceNodes(
        final PathNode[] nodes)
    {
        if (nodes == null)
            return false;
        // All checks run before any link changes, so a false return leaves the order untouched;
        // the array must hold exactly as many nodes as are registered.
        if (nodes.length != nodeCount())
            return false;

        for (int ii = 0;  ii < nodes.length; ii++)
        {
            if (nodes[ii] == null)
                return false;

            // Each node must be the one registered under its own name; a node with a null name
            // makes lookupEntry throw rather than return false.
            if (lookupEntry(nodes[ii].container, nodes[ii].name)
                != nodes[ii])
                return false;
        }

        // every name has only one node (should be the case anyway)
        final ObjectHashMap tmp = new ObjectHashMap(nodes.length);
        for (int ii = 0; ii < nodes.length; ii++)
        {
            // put returns the earlier value when a name repeats, and that rejects the array.
            if (tmp.put(nodes[ii].name, nodes[ii]) != null)
                return false;
        }

        PathNode prev = null;
        // Relinks in array order, so for [C, A, B] the list becomes C, A, B with firstNode C and
        // lastNode B.
        for (int ii = 0; ii < nodes.length; ii++)
        {
            final PathNode node = nodes[ii];
            if (ii == 0)
                firstNode = node;
            if (ii == nodes.length-1)
                lastNode = node;

            // Cleared first so that the final node ends the list.
            node.parent = null;
            if (prev != null)
                prev.parent = node;

            prev = node;
        }

        return true;
    }

    public final ObjectList toNodeList()
    {
        // Copies the list into an ObjectList in list order, using the map count as the size hint.
        final ObjectList nodes = new ObjectList(nodeCount());
        for (PathNode node = firstNode; node != null; node = node.parent)
            nodes.add(node);

        return nodes;
    }

    /**
     * package entries have null keys (null names), so they are left out
     */
    public final XString[] collectKeys()
    {
        final ObjectList nodes = toNodeList();

        // remove nodes with a null key (can't return null key)
        for (int ii = 0; ii < nodes.size(); ii++)
        {
            if (((PathNode) nodes.get(ii)).name == null)
            {
                // ii-- keeps the index on the element that slid into the removed slot.
                nodes.remove(ii--);
            }
        }
        // Returns null, not an empty array, when there are no nodes or none of them has a name.
        if (nodes.size() == 0)
            return null;

        // The array gets nodeCount() slots, so when unnamed nodes were filtered out, its trailing
        // slots stay null.
        final XString[] keys = new XString[nodeCount()];
        for (int ii = 0; ii < nodes.size(); ii++)
            keys[ii] = ((PathNode) nodes.get(ii)).name;

        return keys;
    }
    public final boolean rebuildOrder(
        final XString[] keys)
    {
        // Null or empty keys return false without touching the list.
        if (keys == null || keys.length == 0)
            return false;

        // this is in order
        final ObjectList existing = toNodeList();
        final ObjectList ordered = new ObjectList(keys.length);

        // take non-null keys not yet seen
        final ObjectHashMap seen = new ObjectHashMap(keys.length*2);
        // The keys set the order first; null keys, names not in the map and repeated names are
        // skipped. For example, with list A, B, C, D and keys [C, null, A, X, C], ordered becomes
        // C, A and existing keeps B, D.
        for (int ii = 0; ii < keys.length; ii++)
        {
            final XString key = keys[ii];
            System.out.println(" --> " + ii + ": "+key);

            // skip nulls (package nodes)
            if (key == null)
                continue;
            // only use unseen
            if (findInMap(seen, key) != null)
                continue;

            final PathNode node = findInMap(nodeMap, key);
            if (node != null)
            {
                // Removed from existing so that the second pass does not add it again.
                existing.remove(node);
                ordered.add(node);
                seen.put(node.name, node);
            }
        }

        // now append the nodes not named by the keys
        for (int ii = 0; ii < existing.size(); ii++)
        {
            // Nodes that no key named follow in their old list order; in the example that is B
            // then D, giving C, A, B, D.
            final PathNode node = (PathNode) existing.get(ii);

            if (findInMap(seen, node.name) != null)
                continue;

            ordered.add(node);
            seen.put(node.name, node);
        }

        // should be no dups
        if (nodeMap.getCount() != ordered.size())
        {
            // ordered must hold every registered node exactly once; a count mismatch throws before
            // any link is changed.
            throw new RuntimeException("serious bug 09unn1lib3r0': "
                + nodeMap.getCount() + " != " + ordered.size());
        }

        // rebuild the linked list
        firstNode = (PathNode) ordered.get(0);
        lastNode = (PathNode) ordered.get(ordered.size()-1);

        // Each node's parent is pointed at the next one and the newcomer's parent is cleared, so
        // the last node ends the list.
        PathNode curr = firstNode;
        PathNode prev = null;
        for (int ii = 1; ii < ordered.size(); ii++)
        {
            final PathNode node = (PathNode) ordered.get(ii);
            curr.parent = node;
            node.parent = null;

            curr = node;
        }

        return true;
    }

    public final IndexedFile[] getChildren()
    {
        return this.children;
    }

    public final PageCache getSubscriptions()
    {
        return this.subscriptions;
    }

    public final void setChildren(
        final IndexedFile[] children)
    {
        // Every change to the children, here or in addChild, moves the shared version on.
        this.children = children;
        bumpVersion();
    }

    public final void addChild(
        final IndexedFile child)
    {
        // Copies into a new array one slot longer, so an array returned earlier by getChildren is
        // not modified.
        final IndexedFile[] newChildren =
            new IndexedFile[children==null ? 1 : children.length+1];
        for (int ii = 0; ii < newChildren.length-1; ii++)
        {
            newChildren[ii] = children[ii];
        }
        newChildren[newChildren.length-1] = child;
        children = newChildren;

        bumpVersion();
    }

    public final boolean isUpdating()
    {
        // True while update runs or while cu marks are in use.
        return visiting || usingCuMarks_;
    }

    public final void update(final LoadRequest info)
    {
        // The flag brackets doUpdate so that isUpdating reports true during the load.
        visiting = true;
        doUpdate(info);
        visiting = false;
    }

    /*
    * updates the snapshot by loading each child
    */
    private final void doUpdate(final LoadRequest info)
    {
        // timing for debug output
        long start = 0;
        long total = 0;
        if (AppFiles.debug)
            start = System.currentTimeMillis();

        if (children != null)
        {
            // Children load one at a time, in array order, with the same request.
            for (int ii = 0; ii < children.length; ii++)
            children[ii].load(info);
        }

        if (AppFiles.debug)
        {
            total = System.currentTimeMillis() - start;
            System.out.println(new StringBuffer("updating snapshot took: ")
                .append(total).toString());
        }
    }

    public final boolean containsMark(final XString binding)
    {
        return markIndex.getEntry(binding) != null;
    }

    public final void collectFrom(
        final XString name,
        final ObjectList list)
    {
        // walk through the preexisting nodes first
        for (PathNode node = firstNode; node != null; node = node.parent)
        {
            // Path nodes are tried in list order, and the first one that knows the name supplies
            // all results; the method then returns without looking at the children.
            ClassInfo rider = node.get(name);
            if (rider != null)
            {
                rider.visitAll(list);
                return;
            }
        }
        // then the unloaded children
        if (children == null)
            return;
        for (int ii = 0; ii < children.length; ii++)
        {
            final IndexedFile child = children[ii];
            final PathNode index = child.typeIndex;
            // Only children not yet loaded are searched, and every match among them is added, not
            // only the first.
            if (!child.loaded)
            {
                ClassInfo rider = index.get(name);
                if (rider != null)
                    rider.visitAll(list);
            }
        }
    }

    /*
    * does the mark index
    */
    public final void collectMark(
        final XString bindingKey,
        final ObjectList list)
    {
        // A null binding key adds nothing.
        if (this == null || bindingKey == null)
            return;

        // An unknown key, or a mark without entries, adds nothing to the list.
        final TreeNode node = (TreeNode) markIndex.getEntry(bindingKey);
        if (node != null && node.getEntries() != null)
            node.getEntries().addEntriesTo(list);
    }

    public final void visitMarks(
        final XString name,
        final ParamVisitor visitor,
        final Object o1,
        final Object o2,
        final Object o3,
        final Object o4)
    {
        for (PathNode node = firstNode;
            node != null; node = node.parent)
        {
            // Same search order as collectFrom. On a match, the visitor gets the found ClassInfo
            // and then each one reached through getParentClass, stopping when the chain returns to
            // the first; o1 to o4 are passed through unchanged.
            ClassInfo rider = node.get(name);
            if (rider != null)
            {
                ClassInfo start = rider;
                ClassInfo curr = rider;
                visitor.visit(curr, o1, o2, o3, o4);
                while ((curr=curr.getParentClass()) != start)
                {
                    visitor.visit(curr, o1, o2, o3, o4);
                }
                return;
            }
        }

        // then the unloaded children
        if (children == null)
            return;
        for (int ii = 0; ii < children.length; ii++)
        {
            final IndexedFile child = children[ii];
            final PathNode index = child.typeIndex;
            // Every unloaded child with a match is visited, each with its own chain, whereas a
            // path-node match ends the search.
            if (!child.loaded)
            {
                ClassInfo rider = index.get(name);
                if (rider != null)
                {
                    ClassInfo start = rider;
                    ClassInfo curr = rider;
                    visitor.visit(curr, o1, o2, o3, o4);
                    while ((curr=curr.getParentClass()) != start)
                    {
                        visitor.visit(curr, o1, o2, o3, o4);
                    }
                }
            }
        }
    }


    /*
    * finds the first instance of a mark
    */
    public final ClassInfo findNodeMark(final XString name)
    {
        // walk through the preexisting nodes first
        for (PathNode node = firstNode; node != null; node = node.parent)
        {
            ClassInfo rider = node.get(name);
            if (rider != null)
                return rider;
        }
        // then the unloaded children
        if (children == null)
            return null;
        for (int ii = 0; ii < children.length; ii++)
        {
            // only check unloaded ones
            final IndexedFile child = children[ii];
            // Loaded children are skipped. The first match among the others, in array order, is
            // returned, and null means nothing has the name.
            if (child.loaded)
                continue;

            final PathNode index = child.typeIndex;
            final ClassInfo rider = index.get(name);
            if (rider != null)
                return rider;
        }

        return null;
    }

    public final void visit(final Visitor visitor)
    {
        visitRecursive(visitor, false);
    }
    // deep visiting recurses on marks
    public final void visitRecursive(
        final Visitor visitor,
        final boolean deep)
    {
        if (children == null)
            return;

        // visit uses this with deep false, so cells are skipped. For each child, stop is checked,
        // then onLayer runs, then the folder tree from rootDir is walked, then afterLayer runs.
        for (int ii = 0; ii < children.length; ii++)
        {
            if (visitor.stop)
                return;

            final IndexedFile child = children[ii];
            visitor.onLayer(child);
            visitNodeDeep(child.rootDir, visitor, deep);
            visitor.afterLayer(child);
        }
    }

    public final int countNodes()
    {
        // A one-element array holds the count because the anonymous visitor cannot assign a local
        // variable. Only slots are counted, since visit does not descend into cells.
        final int[] arr = new int[1];
        visit(new Visitor()
        {
            public void onSlot(final CacheItem item)
            {
                arr[0]++;
            }
        });

        return arr[0];
    }

    public final void visitChildren(final Visitor visitor)
    {
        if (children == null)
            return;

        for (int ii=0;  ii < children.length; ii++)
        {
            if (visitor.stop)
                return;

            final IndexedFile child = children[ii];
            visitor.onLayer(child);
            // visitPostOrder handles each root folder after its subfolders, unlike visitRecursive,
            // which starts with the folder.
            visitPostOrder(child.rootDir, visitor);
            visitor.afterLayer(child);
        }
    }

    public final static void visitSubtree(
        final IndexedFile subtree,
        final Visitor visitor)
    {
        // A null file is ignored; otherwise the file is walked shallow between onLayer and
        // afterLayer, with no stop check before it starts.
        if (subtree == null)
            return;

        visitor.onLayer(subtree);
        visitNode(subtree.rootDir, visitor);
        visitor.afterLayer(subtree);
    }

    public static void visitNode(final ItemLink item, final Visitor visitor)
    {
        visitNodeDeep(item, visitor, false);
    }

    public static void visitPostOrder(
        final ItemLink parent,
        final Visitor visitor)
    {
        // depth-first
        for (ItemLink child = parent.firstChild();
            child != null; child = child.getSibling())
        {
            if (visitor.stop)
                return;

            // Only the top folder is post-order: each subfolder goes through visitNode, which
            // handles a folder before its own subfolders.
            visitNode(child, visitor);
        }

        // now this node
        visitor.onTree(parent);

        // visit children that are on the tree
        final ItemLink tree = parent;
        for (CacheItem item = tree.firstSlot();
            item != null; item = item.getNext2())
        {
            if (visitor.stop)
                return;

            visitor.onSlot(item);
        }
    }

    public static void visitNodeDeep(
        final ItemLink item,
        final Visitor visitor,
        final boolean deep)
    {
        // Pre-order: the folder comes first, then its slots, and only then its subfolders.
        visitor.onTree(item);

        // visit children that are on the tree
        final ItemLink tree = item;
        for (CacheItem stem = tree.firstSlot();
            stem != null; stem = stem.getNext2())
        {
            // stop is checked before each slot and each subfolder; once set, the walk returns
            // without visiting the rest of this folder.
            if (visitor.stop)
                return;

            visitor.onSlot(stem);

            // deep visiting also walks the cells
            if (!deep)
                continue;

            // Cells are followed through getNextSibling from the stem's first child.
            for (LinkedInfo cell = stem.getChildren();
                cell != null; cell = cell.getNextSibling())
            {
                visitCell(cell, visitor);
            }
        }

        // then the child folders
        for (ItemLink child = tree.firstChild();
            child != null; child = child.getSibling())
        {
            if (visitor.stop)
                return;

            visitNodeDeep(child, visitor, deep);
        }
    }

    public static void visitCell(final LinkedInfo mark, final Visitor visitor)
    {
        // if class, then mark node
        if (mark instanceof ClassInfo)
            visitor.onCell((ClassInfo) mark);

        // Children of a cell start at getFirstChild and continue through getNextSibling.
        for (LinkedInfo child = mark.getFirstChild();
            child != null; child = child.getNextSibling())
        {
            if (visitor.stop)
                return;

            visitCell(child, visitor);
        }
    }

    public static int countMarks(
        final TreeNode mark,
        final MarkCallback callback)
    {
        // now visit all
        final CountingVisitor counter = new CountingVisitor(mark, callback);

        // A null mark, or one without entries, gives zero. Otherwise each entry's owner folder is
        // walked deep, and the counter counts the ClassInfo cells it finds there.
        if (mark != null && mark.getEntries() != null)
        {
            final int count = mark.getEntries().size();
            final ObjectList entries = new ObjectList(count);
            mark.getEntries().addEntriesTo(entries);
            for (int ii = 0; ii < count; ii++)
            {
                final ItemLink start = ((TreeNode.NodeEntry) entries.get(ii))
                    .owner;
                visitNodeDeep(start, counter, true);
            }
        }

        return counter.count;
    }
    public static int countMarksIn(
        final TreeNode mark,
        final ItemLink subtree,
        final MarkCallback callback)
    {
        // now visit all
        final CountingVisitor counter = new CountingVisitor(mark, callback);

        // Only the given subtree is walked, deep; the mark's own entries are not consulted.
        final ItemLink start = subtree;
        if (start == subtree)
            visitNodeDeep(start, counter, true);

        return counter.count;
    }
    public static boolean checkMarks(
        final TreeNode mark,
        final boolean deep,
        final ObjectList temp,
        final MarkFilter filter)
    {
        // loop through def nodes
        temp.clear();
        // temp is cleared and refilled here, and recursive calls reuse it; this works because the
        // loop over temp finishes before any recursion starts.
        if (mark.getEntries() != null)
        {
            mark.getEntries().addEntriesTo(temp);
            for (int ii = 0; ii < temp.size(); ii++)
            {
                for (CacheItem it = ((TreeNode.NodeEntry) temp.get(ii))
                    .owner.firstSlot();
                    it != null; it = it.getNext2())
                {
                    // Only slots that the mark represents go to the filter, and the first one
                    // rejected makes the whole check false. A null filter accepts every slot.
                    if (mark.represents(it))
                    {
                        if (filter != null && !filter.accept(mark, it))
                            return false;
                    }
                }
            }
        }

        // check named children
        if (deep)
        {
            if (mark.namedChildren != null)
            {
                for (int ii = 0; ii < mark.namedChildren.size(); ii++)
                {
                    if (!checkMarks((TreeNode) mark.namedChildren.get(ii),
                        deep, temp, filter))
                        return false;
                }
            }
            if (mark.anonChildren != null)
            {
                for (int ii = 0; ii < mark.anonChildren.size(); ii++)
                {
                    if (!checkMarks((TreeNode) mark.anonChildren.get(ii),
                        deep, temp, filter))
                        return false;
                }

                return true;
            }
        }

        return true;
    }

    /*
    * nulls all the cached objects/cells for gc.
    */
    public final void clearAll()
    {
        // trash whole mark index
        markIndex.clear();
        // getSubscriptions returns null from here on.
        subscriptions = null;

        // Post-order walk: within each slot, cells are cleared children first, then the slot's
        // owner and offsets. afterLayer closes each child's archive once its folders are done.
        // This must run before children is nulled, because visitChildren reads it.
        visitChildren(new Visitor()
        {
            public void onSlot(final CacheItem stem)
            {
                for (LinkedInfo mark = stem.getChildren();
                    mark != null; mark = mark.getNextSibling())
                    clearCell(mark);

                stem.clearOwner();
                stem.clearOffsets();
            }
            private final void clearCell(final LinkedInfo mark)
            {
                // post order depth first
                for (LinkedInfo next = mark.getFirstChild(); next != null;
                    next = next.getNextSibling())
                    clearCell(next);

                mark.parent = null;
                mark.clearLinks();

                // drop class references for gc
                if (mark instanceof ClassInfo)
                {
                    final ClassInfo ci = (ClassInfo) mark;
                    ci.source = null;
                    ci.constructors = null;
                    ci.methods = null;
                    ci.fields = null;
                }
            }
            public void afterLayer(IndexedFile archive)
            {
                // trash it all
                archive.close();
            }
        });
        this.children = null;

        // The path nodes are cleared while their parent links still exist; the list and map are
        // emptied only afterwards.
        for (PathNode node = firstNode; node != null; node = node.parent)
        {
            node.clear();
        }

        firstNode = null;
        lastNode = null;
        nodeMap.clear();
    }


    /*========================================================================
     * everything below here is for visiting
     *======================================================================*/

    public static class Visitor
    {
        /**
         * Set by a subclass to end a walk; the walkers test it between children, slots, subfolders
         * and cells, never inside a callback.
         */
        protected boolean stop = false;

        public void onLayer(IndexedFile archive) { }
        public void onTree(ItemLink folder) { }
        public void onSlot(CacheItem stem) { }
        public void onCell(ClassInfo mark) { }

        public void afterLayer(IndexedFile archive) { }
    }

    public static class CountingVisitor extends Visitor
    {
        public int count = 0;
        public final TreeNode rootMark;
        public final MarkCallback callback;

        public void onTree(ItemLink folder) { }
        public void onSlot(CacheItem stem) { }
        /**
         * Only cells count, since the folder and slot hooks do nothing. A cell needs a qualified
         * name and a binding that the root mark represents; each such cell adds one and is passed
         * to the callback when one is set.
         */
        public void onCell(final ClassInfo mark)
        {
            if (mark.getQualifiedName() == null)
                return;

            if (!rootMark.represents(mark.getBinding()))
                return;

            count++;
            if (callback != null)
                callback.onMark(rootMark, mark);
        }
        public CountingVisitor(final TreeNode mark, final MarkCallback callback)
        {
            this.rootMark = mark;
            this.callback = callback;
        }
    }

    public static class MarkCallback
    {
        /**
         * Default does nothing, so subclasses override only what they need.
         */
        public void onMark(final TreeNode mark, final ClassInfo dec) { }
    }
    public static class MarkFilter
    {
        /**
         * Default accepts every slot, so checkMarks with this filter always returns true.
         */
        public boolean accept(final TreeNode mark, final CacheItem stem)
        {
            return true;
        }
    }

    public MarkedTree()
    {
        new TreeAdapter(this);
        // Each thread's helper is built lazily, over a TreeAdapter of its own for this tree.
        helperCache = new HelperThreadLocal(this);
        subscriptions = new PageCache();
    }

    private static class HelperThreadLocal extends ThreadLocal
    {
        private final MarkedTree owner;

        /**
         * Runs once per thread, on its first get, giving that thread a TypeRelation over a fresh
         * TreeAdapter.
         */
        public Object initialValue()
        {
            final TreeAdapter adapter = new TreeAdapter(owner);
            return new TypeRelation(adapter);
        }
        public HelperThreadLocal(MarkedTree tree)
        {
            this.owner = tree;
        }
    }
}
