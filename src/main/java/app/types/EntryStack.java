package app.types;

import naja.buffer.ObjectList;

/** A reusable stack of {@link PathState} entries, each paired with an
  * object and a key. Entries can be deactivated in place. */
public class EntryStack {

    private static final int INITIAL_CAPACITY = 200;

    private PathState[] entries;           // Pool of PathState objects
    private ObjectList objects; // Aparejado
    private ObjectList keys;
    private int size;
        
    /** Returns the next available PathState entry from the pool,
      * expanding the pool when necessary. */
    private PathState acquire() {
          	        	
        // The array grows by INITIAL_CAPACITY at a time, for example from 200 to 400. The
        // PathState objects already made are kept and reused.
        if(size >= entries.length) {
        	PathState[] not = new PathState[entries.length + INITIAL_CAPACITY];
            System.arraycopy(entries, 0, not, 0, entries.length);
            entries = not;
        }
        
        // Entries cleared by reset or pop are reused rather than reallocated, so each slot keeps
        // its PathState for the life of the stack.
        if(entries[size] == null) entries[size] = new PathState();
            
        return entries[size++];
    }
    
    {
        
        entries = new PathState[INITIAL_CAPACITY];
        
        objects = new ObjectList(INITIAL_CAPACITY);
        keys = new ObjectList(INITIAL_CAPACITY);
    }
    
    { this.size = 0; }
    
    
    /** Resets this entry stack for reuse. The pool of entries is retained. */
    public final void reset() {
            
        for(int i = 0; i < size; i++) entries[i].clear();
        
        this.size = 0;
        
        objects.clear();
        
        keys.clear();
    }

    // Modifying methods ...............

    public final void push(Object eqtv, PathState path) {

        pushPair(eqtv, null, path);
    }
    
    /** Copies the PATH into the first unused PathState (either new or reused)
     * and records the OBJECT and KEY with it. */
    public final void pushPair(Object eqtv, Object key, PathState path) {

        final PathState dirt = acquire();
        
        dirt.copyFrom(path);
        
        objects.add(eqtv);
        keys.add(key);
    }
    
    /** Returns TRUE if a key in the stack is identical to EQTV. */
    public final boolean containsObject(Object eqtv) {
        
        // Only keys are compared here, not objects, and by identity. Deactivated entries still
        // count.
        for(int j = 0; j < size; j++) {
        	
            if(keys.get(j) == eqtv) return true;
        }

        return false;
    }
    
    /** Removes n elements from the stack. */
    public final void pop(int ell) {
        
        // Popping more entries than are held drives size below zero and fails on the array access;
        // callers must pass at most count().
        while(ell > 0) {
            
            --size;
            
            entries[size].clear();
            
            objects.removeLast();
            keys.removeLast();
            --ell;
        }
    }
    
    // Access methods ..................
    
    /** Returns the number of entries, including deactivated ones. */
    final int count() {
        
        return this.size;
    }
    
    /** Returns the number of ACTIVE entries (that is, ignores all
     * deactivated entries). */
    final int countActive() {
        
        int count = 0;
        
        for(int j = 0; j < size; j++) {
        	
            if(!entries[j].deleted) count += 1;
        }
        
        return count;
    }

    /** Returns the PathState at the given index, or null if the index is
     * out of range or the entry is deactivated. */
    final PathState getEntry(final int i) {

        if(i < 0 || i >= size) return null;
        
        return entries[i].deleted ? null : entries[i];

    }
    
    /** Returns the object at the given index, or null if the index is
     * out of range or the entry is deactivated. */
    final Object getObject(int i) {
        
        if(i < 0 || i >= size) return null;
        
        return entries[i].deleted ? null : objects.get(i);
    }
    
    final Object getKey(int i) {
        
        if(i < 0 || i >= size) return null;
        
        return entries[i].deleted ? null : keys.get(i);
    }
    
    /** Marks the PathState at the given index as deactivated. */
    final void deactivate(final int i) {
        
        if(i < 0 || i >= size) return;
        
        entries[i].deleted = true;
    }    
    
    /** Returns TRUE if an entry whose object is not OBJ (when given)
     *  has the same path as PTH; otherwise returns FALSE. */
    public final boolean anyMatch(PathState path, Object key) {
        
        for(int j = 0; j < size; j++) {
        	
            // With a key, entries whose object is that very key are skipped; with null, every
            // entry takes part. Both checks are by identity, and deactivated entries are included.
            if((key == null || objects.get(j) != key) && path.equalsTo(entries[j])) return true;
        }

        return false;
    }
}
