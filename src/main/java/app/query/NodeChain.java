/*
 * Keeps a singly linked stack of SourceMatch items, threaded through each item's next field, and
 * scans it to collect items into an ObjectList, test for a match or hand items to a visitor. Items
 * are pushed at the head, so every scan sees them newest first. Building a chain also bumps the
 * level counter of its root node and of each ancestor.
 */
package app.query;

import app.tree.CacheItem;
import naja.buffer.ObjectList;

public class NodeChain {
    public final SupertypeNode root;
    public final CacheItem state;

    private SourceMatch head = null;

    public final SourceMatch getHead() {
        return head;
    }

    /**
     * Pushes match at the head and returns it, and null is ignored and yields null. An item whose
     * next is already set is refused, because relinking it would overwrite next and cut it out of
     * the chain that holds it.
     */
    public final SourceMatch addItem(SourceMatch match) {
        if(match == null) return null;

        if(match.next != null) throw new RuntimeException("ABUSE, already on a list of eps");

        match.next = head;
        return (head = match);
    }

    public final void forEachOfType(int type, ObjectList collected) {
      for(SourceMatch it = getHead(); it != null; it = it.next) {
        if(it.fileIndex != type) continue;
        collected.add(it);
      }
    }

    /**
     * A null filter lets every item through.
     */
    public final void forEachMatching(SourceMatch.FileFlags filter,
        ObjectList collected) {
      for(SourceMatch it = getHead(); it != null; it = it.next) {
        if(filter != null && !filter.isSet(it)) continue;
        collected.add(it);
      }
    }

    public final boolean hasMatching(SourceMatch.FileFlags filter) {
      // returns if there is at least one item that matches filter
      if(filter == null) return getHead() != null;

      for(SourceMatch it = getHead(); it != null; it = it.next) {
        if(filter != null && !filter.isSet(it)) continue;
        return true; //early return
      }
      return false;
    }

    public final void collectMatching(SourceMatch.FileFlags filter,
        SupertypeNode.TreeVisitor visitor) {
      for(SourceMatch it = getHead(); it != null; it = it.next) {
        if(filter != null && !filter.isSet(it)) continue;
        visitor.visitRoot(it);
      }
    }

    /**
     * The loop climbs through getParent, so a chain on a node two levels below the top adds one to
     * three level counters.
     */
    public NodeChain(SupertypeNode tree, CacheItem item) {
        root = tree;
        state = item;

        // count this chain on the node and all of its ancestors
        SupertypeNode node = tree;
        while(node != null) {
            node.level++;
            node = (SupertypeNode) node.getParent();
        }
    }
}
