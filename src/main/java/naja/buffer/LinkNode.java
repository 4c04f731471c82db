package naja.buffer;

/**
  LinkNode: base node of a linked structure. A plain LinkNode
  returns itself as its successor.
*/ 

public class LinkNode {  
    protected LinkNode next;
        
    /**
     * A plain node is its own successor, so getNext never returns null.
     */
    public LinkNode getNext() { return this; }
}
