package app.list;

import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;

/**
 * Static operations on chains of LinkedNodes
 */
public abstract class ListOps {

   //---------------------------------------------------------------------------
   /**
    * check node and next, fallback on rev scan
    */
   private static Anchor findChunk(final LinkedNode start) {
      // X is a label node
      if (start instanceof Marker) return(start.getChunk());
      // X.next is a label node
      if (start.next instanceof Marker) return(start.next.getChunk());
      // scan in reverse until X is a label node
      LinkedNode anchor = start.prev;
      // The chunk comes from start, then start.next, then the nearest Marker before start; the
      // result is null when none is found. start must not be null.
      while (anchor != null) {
         if (anchor instanceof Marker) return(anchor.getChunk());
         anchor = anchor.prev;
      }
      return(null);
   }

   //---------------------------------------------------------------------------
   /**
    * @param start the first new node
    */
   private static void propagateChunk(final LinkedNode onward, final LinkedNode start) {
      // The chunk is read from the existing chain, and only Attachable nodes from start to the
      // chain end receive it. When no chunk is found, nothing changes.
      final Anchor chunk = findChunk(onward);
      if (chunk != null) {
         LinkedNode attachment = start;
         while (attachment != null) {
            if (attachment instanceof Attachable)
               attachment.setChunk(chunk);
            attachment = attachment.next;
         }
      }
   }

   //---------------------------------------------------------------------------
   private static void clearChunks(final LinkedNode start) {
      // Walks to the chain end, so callers cut the range off first; otherwise nodes still in the
      // list would lose their chunk.
      LinkedNode linkage = start;
      while (linkage != null) {
         if (linkage instanceof Attachable)
            linkage.setChunk(null);
         linkage = linkage.next;
      }
   }

   //---------------------------------------------------------------------------
   /**
    * fwd scan until fail or stop or next DualLinked node
    * @return null on miss
    */
   private static DualLinked findPeerUntil(final LinkedNode nodeX, final LinkedNode stop) {
      // The stop node itself is still tested as a DualLinked before the scan ends.
      if (nodeX != null) {
         LinkedNode scan = nodeX;
         while (scan != null) {
            if (scan instanceof DualLinked) return((DualLinked)scan);
            if (scan == stop) return(null);
            scan = scan.next;
         }
      }
      return(null);
   }

   //---------------------------------------------------------------------------
   /**
    * rev scan until fail or stop or prev DualLinked node
    * @return null on miss
    */
   private static DualLinked findPeerBefore(final LinkedNode stop, final LinkedNode nodeB) {
      // Scans backward; stop is tested before the scan ends, so a DualLinked at stop is returned.
      LinkedNode scan = nodeB;
      while (scan != null) {
         if (scan instanceof DualLinked) return((DualLinked)scan);
         if (scan == stop) break;
         scan = scan.prev;
      }
      return(null);
   }


   //---------------------------------------------------------------------------
   /**
    * @param o a node or null
    * @return the node or a dual "near" the node
    */
   private static DualLinked peerOrPrev(final LinkedNode o) {
      if (o instanceof DualLinked) {
         return((DualLinked)o);
      }
      return(findPrevPeer(o));
   }

   //---------------------------------------------------------------------------
   /**
    * @param o a node or null
    * @return the node or a dual "near" the node
    */
   private static DualLinked peerOrNext(final LinkedNode o) {
      if (o instanceof DualLinked) {
         return((DualLinked)o);
      }
      return(findNextPeer(o));
   }

   //---------------------------------------------------------------------------
   /**
    * @param o a node or null
    * @return null on miss (no peer prev such node)
    */
   private static DualLinked findPrevPeer(final LinkedNode o) {
      // Starts at o.prev, so o itself is never returned; a miss casts null and yields null.
      LinkedNode before = o;
      if (before != null) {
         before = before.prev;
         while ((before != null) && !(before instanceof DualLinked)) {
            before = before.prev;
         }
      }
      return((DualLinked)before);
   }

   //---------------------------------------------------------------------------
   /**
    * @param o a node or null
    * @return null on miss (no next such node)
    */
   private static DualLinked findNextPeer(final LinkedNode o) {
      LinkedNode after = o;
      if (after != null) {
         after = after.next;
         while ((after != null) && !(after instanceof DualLinked)) {
            after = after.next;
         }
      }
      return((DualLinked)after);
   }

   //---------------------------------------------------------------------------
   /**
    * propagate linking to/among a set of LinkedNodes
    * null prevNode and null nextNode
    * denote the edges of the chain
    *
    * @param prevNode anchor or null
    * @param start head of new nodes
    * @param nextNode anchor or null
    */
   private static void linkPeers(final LinkedNode prevNode,
                                 final LinkedNode start,
                                 final LinkedNode nextNode) {

      // a single plain inserted node has no peers to link
      if ( ((start.next != null) && ((nextNode == null) || (nextNode.prev != start))) || 
           (start instanceof DualLinked) ) {
         // peerA is the nearest DualLinked at or before the insertion point, and peerX the nearest
         // at or after it.
         DualLinked peerA = null;
         DualLinked peerX = null;
         if (prevNode != null)
            peerA = peerOrPrev(prevNode);
         if (nextNode != null)
            peerX = peerOrNext(nextNode);

         // nextNode.prev is already the inserted tail, so the scan stays inside the new nodes;
         // with no nextNode it runs to the chain end.
         DualLinked peerS1 = findPeerUntil(start, (nextNode == null) ? null : nextNode.prev);
         if ((peerA != null) && (peerS1 != null)) {
            // A < S
            peerA.setLinkB(peerS1);
            peerS1.setLinkA(peerA);
         }

         if (peerX != null) {
            // Finds the last DualLinked of the inserted nodes, which may be the same node as
            // peerS1.
            DualLinked peerY = findPeerBefore(start, nextNode.prev);
            if (peerY != null) {
               // Y < X
               peerX.setLinkA(peerY);
               peerY.setLinkB(peerX);
            }
         }
      }

   }

   //---------------------------------------------------------------------------
   /**
    * unlink a set of LinkedNodes
    * @param start head of old nodes
    */
   private static void unlinkPeers(final LinkedNode start, final LinkedNode end) {
      // the single case is two ptrs with no dual marker
      if ((start == end) && !(start instanceof DualLinked)) return;

      DualLinked peerS = peerOrNext(start);
      // No DualLinked at or after start means there are no peer links to detach.
      if (peerS == null) return;
      DualLinked peerE = peerOrPrev(end);
      DualLinked peerA = peerS.getLinkA();
      // peerE is taken as non-null once peerS exists.
      DualLinked peerX = peerE.getLinkB();
      // sanity check
      if ( ((peerA != null) && (peerA.getLinkB() != peerS)) ||
           ((peerX != null) && (peerX.getLinkA() != peerE)) ) {
         // Neighbouring peers that do not point back mean the peer links disagree with the chain.
         throw new RuntimeException("critical dllhandling bug");
      }

      // A and X are bridged around the removed group, and only the group's outer links are nulled,
      // so its internal peer links remain.
      if (peerA != null) peerA.setLinkB(peerX);
      peerS.setLinkA(null);
      if (peerX != null) peerX.setLinkA(peerA);
      peerE.setLinkB(null);
   }


   //===========================================================================
   /**
    * Insert a chain after the indicated Node
    *
    * @param nodeA Node to insert after
    * @param nodeX first Node of insert chain
    */
   public static final synchronized void insertAfter(final LinkedNode nodeA, final LinkedNode nodeX) {
      if (nodeX == null) return;
      if (nodeA == null) return;
      // nodeX must head its chain; the whole chain, up to its null next, is inserted.
      if (nodeX.prev != null) throw new RuntimeException("must currently point to the first element ");

      LinkedNode nodeB;

      // force group association tracking on entire chain
      ListOps.propagateChunk(nodeA, nodeX);

      // The old successor is saved before nodeA.next is overwritten, for linkPeers.
      nodeB = nodeA.next;

      if (nodeA.next != null) {
         LinkedNode chainTail = nodeX;
         while (chainTail.next != null) chainTail = chainTail.next;
         // The tail of the inserted chain is spliced onto the old successor before nodeA points at
         // nodeX.
         chainTail.next = nodeA.next;
         nodeA.next.prev = chainTail;
      }
      // attach first new element to actual insertion point
      nodeX.prev = nodeA;

      nodeA.next = nodeX;
      // peerA < inserted < peerB
      ListOps.linkPeers(nodeA, nodeX, nodeB);
   }

   //---------------------------------------------------------------------------
   /**
    * Insert two chains before the indicated Node
    */
   public static final synchronized void insertBeforeBoth(final LinkedNode nodeA, final LinkedNode nodeL0, final LinkedNode nodeR0) {
      // The second chain is inserted between the first chain and nodeA, giving the order: L0
      // chain, R0 chain, nodeA.
      ListOps.insertBefore(nodeA,nodeL0);
      ListOps.insertBefore(nodeA,nodeR0);
   }

   //---------------------------------------------------------------------------
   /**
    * Insert a chain before the indicated Node
    *
    * @param nodeA Node to insert before
    * @param nodeX first Node of insert chain
    */
   public static final synchronized void insertBefore(final LinkedNode nodeA, final LinkedNode nodeX) {
      if (nodeX == null) return;
      if (nodeA == null) return;
      if (nodeX.prev != null) throw new RuntimeException("must currently point to the first element ");

      LinkedNode nodeP;

      // force group association tracking on entire chain
      ListOps.propagateChunk(nodeA, nodeX);
      // The old predecessor is saved before nodeA.prev is rewritten, for linkPeers.
      nodeP = nodeA.prev;
      if (nodeA.prev != null) {
         // base A has a preceeding node
         nodeX.prev = nodeA.prev;
         nodeX.prev.next = nodeX;
      }

      LinkedNode chainTail = nodeX;
      while (chainTail.next != null) chainTail = chainTail.next;

      // The whole inserted chain sits before nodeA, so the tail links to nodeA.
      chainTail.next = nodeA;
      // attach base pegged element to (anchor) ending element
      nodeA.prev = chainTail;

      // peerP < inserted < peerA
      ListOps.linkPeers(nodeP, nodeX, nodeA);
   }

   //---------------------------------------------------------------------------
   /**
    * Detach a single node, clearing its links, chunk and peer links
    */
   public static final synchronized void unlink(final LinkedNode nodeUnlinkable) {
      // skip out gracefully on null
      if (nodeUnlinkable == null) return;
      // The neighbours are joined before this node's pointers are nulled.
      if (nodeUnlinkable.prev != null) {
         nodeUnlinkable.prev.next = nodeUnlinkable.next;
      }
      if (nodeUnlinkable.next != null) {
         nodeUnlinkable.next.prev = nodeUnlinkable.prev;
      }
      // null the ptrs!!
      nodeUnlinkable.prev = null;
      nodeUnlinkable.next = null;

      // and the chunk
      clearChunks(nodeUnlinkable);

      // clear dlhandles
      unlinkPeers(nodeUnlinkable, nodeUnlinkable);
   }


   //---------------------------------------------------------------------------
   /**
    * Detach the range based..end from its chain
    *
    * prev = based.prev, next = end.next are joined
    *
    * @param based start of old nodes
    * @param end end of old nodes
    */
   public static final synchronized void removeRange(final LinkedNode based, final LinkedNode end) {
      // skip out gracefully on total nullity
      if ((based == null) && (end == null)) return;
      // shortcut to single point unlink
      if (based == end) {
         unlink(based);
         return;
      }

      // Unless both are null, both must be non-null, and based must reach end through next on one
      // chain.
      final LinkedNode before = based.prev;
      final LinkedNode after = end.next;
      // cut before
      if (before != null) before.next = after;
      // and then after
      if (after != null) after.prev = before;
      // undo prev ahead/behind refs
      based.prev = null;
      // end.next is nulled so clearChunks stops at end.
      end.next = null;

      // and now those chunk links
      clearChunks(based);

      // clear dlhandles
      unlinkPeers(based, end);
   }

   //---------------------------------------------------------------------------
   public static synchronized int size(final LinkedNode start) {
      // An empty chain counts 0; counting starts at start, not at the head.
      if (start == null) return(0);
      int count = 0;
      LinkedNode scan = start;
      while (scan != null) {
         count++;
         scan = scan.next;
      }
      return(count);
   }

   //---------------------------------------------------------------------------
   private static LinkedNode[] toArray(final LinkedNode start) {
      if (start == null) return(null);
      final LinkedNode[] nodes = new LinkedNode[size(start)];
      int scanIdx = 0;
      LinkedNode scan = start;
      while (scan != null) {
         nodes[scanIdx++] = scan;
         scan = scan.next;
      }
      return(nodes);
   }

   //---------------------------------------------------------------------------
   /**
    * @param nodes at least one node, else null is returned
    */
   private static LinkedNode chainArray(final LinkedNode[] nodes) {
      if ( (nodes == null) || (nodes.length < 1) ) return(null);

      LinkedNode tail = null;
      for (int idx = 0; idx < nodes.length; idx++) {
         final LinkedNode cursor = nodes[idx];
         // Each node is detached first so it can be appended behind the previous one.
         ListOps.unlink(cursor);
         // link to last inserted node
         ListOps.insertAfter(tail, cursor);
         tail = cursor;
      }
      return(nodes[0]);
   }

   //---------------------------------------------------------------------------
   //  sort head node with an order def
   //---------------------------------------------------------------------------
   /**
    * sort in place
    * @return new head
    */
   public static synchronized LinkedNode sortChain(final LinkedNode start, final ObjectComparator cmp) {
      if (start == null) return(null);
      if (start.prev != null) throw new RuntimeException("must currently point to the first element ");
      // The chain is sorted through an array, then relinked in the sorted order.
      final LinkedNode[] nodes = toArray(start);
      ArraySorter.sort(nodes, cmp);
      return(ListOps.chainArray(nodes));
   }

   private ListOps() {}

}
