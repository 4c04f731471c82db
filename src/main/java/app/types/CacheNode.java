/*
 * Holds a value, a dirty flag and a growable list of child nodes; reset, child lookup and append
 * are synchronized on the node.
 */
package app.types;

import naja.buffer.ObjectList;

/**
 * A node holding a value and a list of child nodes.
 */

final class CacheNode {
    
    Object value;
    
    private final ObjectList children = new ObjectList(10);

    boolean dirty;
    
    { this.dirty = false; }
    
    public final synchronized void reset() {

        this.children.clear();
        
        this.value = null;
        
        this.dirty = false;
        
    }
    
    public final synchronized CacheNode getChild(int i) {
        
        // An index at or past the end yields null rather than an error.
        if(i >= this.children.size()) return null;
        
        return (CacheNode) this.children.get(i);
    }
    
    final synchronized void addChild(CacheNode child) {
        children.add(child);
    }
}
