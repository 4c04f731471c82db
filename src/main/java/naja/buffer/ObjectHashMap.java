package naja.buffer;

/**
 * This class implements a hashtable, which maps keys to values. Any 
 * non-null object can be used as a key or as a value.
 * <p>
 * Keys are compared with their <code>hashCode</code> and
 * <code>equals</code> methods.
 * <p>
 * The table has two parameters that affect its performance:
 * <i>initial capacity</i> and <i>load factor</i>. The capacity is the
 * number of <i>buckets</i> in the hash table. The table is <i>open</i>:
 * in the case of a hash collision, a single bucket stores multiple
 * entries, which are searched sequentially.  The <i>load factor</i> is a
 * measure of how full the hash table is allowed to get before its
 * capacity is automatically increased. 
 * <p>
 * Subclasses may supply their own entries and bucket arrays by
 * overriding <code>createEntry</code> and <code>createTable</code>.
 */
public class ObjectHashMap
    
{
     /**
     * The hash table data.
     */
    protected transient PooledEntry table[];
    protected PooledEntry createEntry() { return new PooledEntry(); }
    protected PooledEntry[] createTable(int tableCapacity) { 
        return new PooledEntry[tableCapacity]; 
    }
    /**
     * The total number of entries in the hash table.
     */
    private transient int count;
    /**
     * The load factor for the hashtable.
     */
    private float loadFactor;
    public int getCount() { return count; }
    public boolean isEmpty() { return count == 0; }
    /**
     * Returns an iterator over the keys in this hashtable.
     * @see #values()
     */
    public SlotIterator keys() {
        return HashEnumerator.keys(table);
    }

    /**
     * Returns an iterator over the values in this hashtable.
     *
     * @return  an iterator over the values in this hashtable.
     * @see #keys()
     */
    public SlotIterator values() {     	
        return HashEnumerator.values(table); 
    }
    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>get</code> method.  
     * @param value a value to search for.
     * @return      <code>true</code> if and only if some key maps to the
     *		<code>value</code> argument in this hashtable as 
     *		determined by the <tt>equals</tt> method;
     *		<code>false</code> otherwise.
     * @exception  NullPointerException  if the value is <code>null</code>.
     * @see	   #containsKey(Object)
     */
    public boolean containsValue(Object value) {
	    PooledEntry tab[] = table;
	    if(value == null) throw new NullPointerException();
        // Counts down through all buckets; every stored value is non-null because put rejects null
        // values.
        for (int i = tab.length; i-- > 0;) {
		    for(PooledEntry e = tab[i]; e!= null; e = e.next) {
			    if (e.value.equals(value))  return true;
		    }
	    }
	    return false;
    }
    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param   key   possible key.
     * @return  <code>true</code> if and only if the specified object is a key 
     *          in this hashtable.
     * @see     java.lang.Object#equals(java.lang.Object)
     */
    public boolean containsKey(Object key) {
	PooledEntry tab[] = table;
	// A null key throws here, as in the other key lookups.
	int hash = key.hashCode();
	// Masking the sign bit keeps the bucket index non-negative for negative hash codes.
	for(PooledEntry e = tab[(hash & 0x7FFFFFFF) % tab.length]; 
	      e!= null; e = e.next) {
	    // Comparing stored hashes first skips equals for most non-matching entries.
	    if ( (e.hash == hash) && (e.key.equals(key))) {
		return true;
	    }
	}
	return false;
    }
    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable.
     * @return  the value to which the key is mapped in this hashtable; 
     *          <code>null</code> if the key is not mapped to any value in 
     *          this hashtable.
     * @see     #put(java.lang.Object, java.lang.Object)
     */
    public Object get(Object key) {
	PooledEntry tab[] = table;
	int hash = key.hashCode();
	for(PooledEntry e = tab[(hash & 0x7FFFFFFF) % tab.length]; 
	      e!= null; e = e.next) {
	    if((e.hash == hash) && (e.key.equals(key))) {
		return e.value;
	    }
	}
	return null;
    }
    /**
     * Entry count at which the table is rehashed.
     */
    private	int threshold;
    /**
     * Increases the capacity of and internally reorganizes 
     *    this hashtable, in order to accommodate and access its entries more 
     *    efficiently.  This method is called automatically when the 
     *    number of keys in the hashtable reaches the threshold given by
     *    its capacity and load factor. 
     */
    protected void rehash() {
	int oldCapacity = table.length;
	PooledEntry oldMap[] = table;
	// Odd capacities, e.g. 101 to 203, spread modulo-based indexes better than powers of two.
	int newCapacity = oldCapacity * 2 + 1;
	PooledEntry newMap[] = createTable(newCapacity);
	threshold = (int)(newCapacity * loadFactor);
	table = newMap;
	// Entries are relinked, not copied, so PooledEntry objects handed out by putEntry stay valid.
	for (int i = oldCapacity; i-- > 0; ) {
	    for (PooledEntry old = oldMap[i]; old != null; ) {
		PooledEntry e = old;
		old = old.next;
		int index = (e.hash & 0x7FFFFFFF) % newCapacity;
		e.next = newMap[index];
		newMap[index] = e;
	    }
	}
    }
    /**
     * Maps the specified <code>key</code> to the specified 
     * <code>value</code> in this hashtable. The key cannot be 
     * <code>null</code>. <p>
     *
     * The value can be retrieved by calling the <code>get</code> method 
     * with a key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value of the specified key in this hashtable,
     *             or <code>null</code> if it did not have one.
     * @exception  NullPointerException  if the key or value is 
     *               <code>null</code>.
     * @see     #get(java.lang.Object)
     */
    public Object put(Object key, Object value) {
		if (value == null) {
	    	throw new NullPointerException();
		}
		// Makes sure the key is not already in the hashtable.
		PooledEntry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for(PooledEntry e = tab[index]; e != null; e = e.next) {
		    if((e.hash == hash) && (e.key.equals(key))) {
				Object old = e.value;
                e.value = value;
		    	return old;
		    }
		}
		// Checked only when adding a new key; replacing an existing value never rehashes.
		if (count >= threshold) {
		    // Rehash the table if the threshold is exceeded
		    rehash();
		    // Retries after rehash because the bucket index depends on the new table length.
		    return put(key, value);
		} 	
		// Creates the new entry.
		PooledEntry e;
		e = createEntry();
		e.hash = hash;
		e.key = key;
		e.value = value;
		// New entries go to the front of the bucket chain.
		e.next = tab[index];
		tab[index] = e;
		count++;	
		return null;
    }

    /**
     * Like put, but returns the entry holding the mapping.
     *
     * @param      key     the hashtable key.
     * @param      value   the given value.
     * @return     the created or updated PooledEntry.
     * @exception  NullPointerException  if the key or value is 
     *               <code>null</code>.
     * @see     #get(java.lang.Object)
     */
    public PooledEntry putEntry(Object key, Object value) {
		if (value == null) {
	    	throw new NullPointerException();
		}
		// Makes sure the key is not already in the hashtable.
		PooledEntry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for(PooledEntry e = tab[index]; e != null; e = e.next) {
		    if((e.hash == hash) && (e.key.equals(key))) {
				Object old = e.value;
                e.value = value;
		    	return e;
		    }
		}
		if (count >= threshold) {
		    // Rehash the table if the threshold is exceeded
		    rehash();
		    return putEntry(key, value);
		} 	
		// Creates the new entry.
		PooledEntry e;
		e = createEntry();
		e.hash = hash;
		e.key = key;
		e.value = value;
		e.next = tab[index];
		tab[index] = e;
		count++;	
		return e;
    }
    /**
     * Removes the key (and its corresponding value) from this 
     * hashtable. This method does nothing if the key is not present in the 
     * hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable, 
     *          or <code>null</code> if the key did not have a mapping.
     */
    public Object remove(Object key) {
		PooledEntry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		PooledEntry e = tab[index];
		PooledEntry prev = null;
		while (e != null) {
		    if((e.hash == hash) && (e.key.equals(key))) {
				if (prev != null) {
				    prev.next = e.next;
				} else {
				    tab[index] = e.next;
				}
				count--;
				Object oldValue = e.value;
				// The entry is reset after unlinking, so holders of it from putEntry see it
				// cleared.
				e.reset();
				return oldValue;
		    }
		    prev = e;
		    e = e.next;
		}
		return null;
    }
    /**
     * Clears this hashtable so that it contains no keys.
     */
    public void clear() {
		PooledEntry tab[] = table;
		// Buckets are cleared but the capacity is kept.
		for(int index = tab.length; --index >= 0; ) tab[index] = null;
		count = 0;
    }
    /**
     * Returns a string representation of this hashtable
     * in the form of a set of entries, enclosed in braces  
     * and separated by the ASCII characters "<tt>,&nbsp;</tt>" (comma and space). 
     * Each entry is rendered as the key, an equals sign <tt>=</tt>, and the 
     * associated element, where the <tt>toString</tt> method is used to 
     * convert the key and element to strings.
     * @return  a string representation of this hashtable.
     */
    public String toString() {
        int i      = 0;
        int max    = getCount()-1;
        SlotIterator skeys       = keys();
        SlotIterator svals       = values();        
        StringBuffer b       = new StringBuffer(); 
        Object key;
        Object val;
        String s;
        String p    = null;
        b.append("{");
        // Relies on keys and values iterating in the same order so pairs line up.
        while(i <= max) {
            key = skeys.next();
            val = svals.next();
            s   = key.toString();
            p   = val.toString();
            b.append(s);
            b.append("=");
            b.append(p);           
            if(i < max) b.append(", ");            
            i++;                   
        }
        b.append("}");        
        return b.toString();
    }    
    public final void copyValuesInto (Object[] array) {
       // The array must be exactly the entry count long.
       if(!(array != null && array.length ==  getCount())) {
       	    throw new RuntimeException("abuse mabuse copyAllInto"); 
	   }
	   int i = 0;
	   int count = getCount();
	   Object k;
	   SlotIterator e = values();        	  	    																					
	   // An empty table returns without writing.
	   if(e.hasNext() == false || count < 1) return;	
	   for(;;) {
			k = e.next();
			array[i++] = k;
			if(!e.hasNext()) { break; }
	   }
	
    }
    /** 
    Passes every value of this table to the given list.
    */
    public final void visitValues(ObjectList h) {
	   if(h == null) { 
       	    throw new RuntimeException("abuse mabuse addAllTo"); 
	   }
	   int i = 0;
	   int count = getCount();
	   Object k;
	   SlotIterator e = values();        	  	    																					
	   if(e.hasNext() == false || count < 1) return;	
	   for(;;) {
			k = e.next();
			h.add(k);
			i++;
			if(!e.hasNext()) { break; }
	   }
	
    }
    public ObjectHashMap(int initialCapacity, float loadFactor) {
		// Zero capacity would make the modulo in lookups divide by zero, so it is refused.
		if(initialCapacity <= 0 || loadFactor <= 0.0) {
	    	throw new IllegalArgumentException();
		}
		this.loadFactor = loadFactor;
		table = createTable(initialCapacity);
		// With the defaults, 101 * 0.75 gives a threshold of 75 entries.
		threshold = (int)(initialCapacity * loadFactor);
    }
    public ObjectHashMap(int initialCapacity) {
		this(initialCapacity, 0.75f);
    }
    public ObjectHashMap() {
		this(101, 0.75f);
    }
}
