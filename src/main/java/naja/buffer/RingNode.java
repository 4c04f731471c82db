package naja.buffer;

/**
  RingNode: a LinkNode whose successors form a ring, so repeated
  calls to getNext() lead back to the start.
*/
public class RingNode extends LinkNode {  
    /**
     * Must be set so the chain returns to this node, or visitAll never ends or hits null.
     */
    RingNode ringNext;
    
    public final LinkNode getNext() { return ringNext; }
    /**
     * Adds this node first, then each successor until the ring returns to the start.
     */
    public final void visitAll(ObjectList h) {
         RingNode i = this;
         RingNode s = i; 
         h.add(i);
         while((i = i.ringNext) != s) {
             h.add(i);
         }
    }
}
