package naja.buffer;

public class DualKeyTable
{
	  /**
     * The hash table data.
     */
    protected transient DualKeyEntry table[];
    
    /**
     * The total number of entries in the hash table.
     */
    private transient int count;

    /**
     * Rehashes the table when count reaches this threshold.
     */
    private int threshold;

    /**
     * Load factor of the table.
     */
    private float loadFactor;

 
    /**
     * Returns the number of keys in this hashtable.
     *
     * @return  the number of keys in this hashtable.
     */
    public int size() {
        return count;
    }

    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return  <code>true</code> if this hashtable maps no keys to values;
     *          <code>false</code> otherwise.
     */
    public boolean isEmpty() {
	return count == 0;
    }

	/**
	 * Tests if some key maps into the specified value in this hashtable.
	 * This operation is more expensive than the <code>containsKey</code>
	 * method.
	 *
	 * @param      value   a value to search for.
	 * @return     <code>true</code> if and only if some key maps to the
	 *             <code>value</code> argument in this hashtable;
	 *             <code>false</code> otherwise.
	 */
	public boolean containsValue(Object value) {
		// containsValue scans every chain. Null is rejected because stored values are never null.
		if (value == null) throw new NullPointerException();

		DualKeyEntry tab[] = table;
		for (int i = tab.length ; i-- > 0 ;)
			for (DualKeyEntry e = tab[i] ; e != null ; e = e.next)
				if (e.value.equals(value))
					return true;

		return false;
	}

	/**
	 * Tests if the specified object is a key in this hashtable.
	 *
	 * @param   key0   possible keys 0
	 * @param   key1   possible keys 1
	 * @return  <code>true</code> if and only if the specified object
	 *          is a key in this hashtable, as determined by the
	 *          <code>equals</code> method; <code>false</code> otherwise.
	 */
	public boolean containsKey(Object key0, Object key1) {
		DualKeyEntry tab[] = table;
		int hash = hashOf(key0, key1);
		// Masking the sign bit keeps the index non-negative for negative hash codes.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (DualKeyEntry e = tab[index] ; e != null ; e = e.next)
			if ((e.hash == hash) && e.key0.equals(key0) && e.key1.equals(key1))
				return true;

		return false;
	}

	/**
	 * Returns the value to which the specified key is mapped in this
	 * hashtable.
	 *
	 * @param   key0   a key in the hashtable0.
	 * @param   key1   a key in the hashtable1.
	 * @return  the value to which the key is mapped in this hashtable;
	 *          <code>null</code> if the key is not mapped to any value in
	 *          this hashtable.
	 */
	public Object get(Object key0, Object key1) {
		DualKeyEntry tab[] = table;
		int hash = hashOf(key0, key1);
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (DualKeyEntry e = tab[index] ; e != null ; e = e.next) {
			if ((e.hash == hash) && e.key0.equals(key0) && e.key1.equals(key1)) {
				return e.value;
			}
		}
		return null;
	}

	/**
	 * Rehashes the contents of the hashtable into a hashtable with a
	 * larger capacity. This method is called automatically when the
	 * number of keys in the hashtable exceeds this hashtable's capacity
	 * and load factor.
	 */
	protected void rehash() {
		int oldCapacity = table.length;
		DualKeyEntry[] oldMap = table;

		int newCapacity = (oldCapacity * 2) + 1;
		DualKeyEntry[] newMap = newEntryArray(newCapacity);

		threshold = (int)(newCapacity * loadFactor);
		table = newMap;

		

		// Entries are moved, not copied, and each chain ends up in reverse order.
		for (int i = oldCapacity ; i-- > 0 ;) {
			for (DualKeyEntry old = oldMap[i] ; old != null ; ) {
				DualKeyEntry e = old;
				old = old.next;

				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	/**
	 * Maps the specified <code>key0</code> and <code>key1</code> to the
	 * specified <code>value</code> in this hashtable. Neither the key
	 * nor the value can be <code>null</code>. <p>
	 *
	 * The value can be retrieved by calling the <code>get</code> method
	 * with the same key objects.
	 *
	 * @param   key0     the hashtable0 key.
	 * @param   key1     the hashtable1 key.
	 * @param   value   the value.
	 * @see     #get(Object, Object)
	 */
	public Object put(Object key0, Object key1, Object value) {
		// Make sure the value is not null
		if (value == null) {
			throw new NullPointerException();
		}

		// Makes sure the key is not already in the hashtable.
		DualKeyEntry tab[] = table;
		int hash = hashOf(key0, key1);
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (DualKeyEntry e = tab[index] ; e != null ; e = e.next) {
			if ((e.hash == hash) && e.key0.equals(key0) && e.key1.equals(key1)) {
				Object old = e.value;
				e.value = value;
				return old;
			}
		}

		// The check comes before an insert, so count can reach the threshold but not pass it.
		// Retrying after the rehash recomputes the index against the new table.
		if (count >= threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();
			return put(key0, key1, value);
		}
	// Creates the new entry.
	DualKeyEntry e = acquireEntry();
	e.hash = hash;
	e.key0 = key0;
	e.key1 = key1;
	e.value = value;
	// New entries go at the head of their chain.
	e.next = tab[index];
	tab[index] = e;
	count++;
	return null;
}

	
	
	/**
	 * Maps the specified <code>key0</code> and <code>key1</code> to the
	 * specified <code>value</code> in this hashtable. Neither the key
	 * nor the value can be <code>null</code>. <p>
	 *
	 * The value can be retrieved by calling the <code>get</code> method
	 * with the same key objects.
	 *
	 * @param   key0     the hashtable0 key.
	 * @param   key1     the hashtable1 key.
	 * @param   value   the value.
	 * @see     #get(Object, Object)
	 */
	public DualKeyEntry putAndGetEntry(Object key0, Object key1, Object value) {
		// Make sure the value is not null
		if (value == null) {
			throw new NullPointerException();
		}

		// Makes sure the key is not already in the hashtable.
		DualKeyEntry tab[] = table;
		int hash = hashOf(key0, key1);
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (DualKeyEntry e = tab[index] ; e != null ; e = e.next) {
			if ((e.hash == hash) && e.key0.equals(key0) && e.key1.equals(key1)) {
				Object old = e.value;
				e.value = value;
				return e;
			}
		}

		if (count >= threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();
			return putAndGetEntry(key0, key1, value);
		}
	// Creates the new entry.
	DualKeyEntry e = acquireEntry();
	e.hash = hash;
	e.key0 = key0;
	e.key1 = key1;
	e.value = value;
	e.next = tab[index];
	tab[index] = e;
	count++;
	return e;
}

	/**
	 * Removes the key (and its corresponding value) from this
	 * hashtable. This method does nothing if the key is not in the hashtable.
	 *
	 * @param   key0   the hashtable0 key.
	 * @param   key1   the hashtable1 key.
	 * @return  the value to which the key had been mapped in this hashtable,
	 *          or <code>null</code> if the key did not have a mapping.
	 */
	public Object remove(Object key0, Object key1) {
		DualKeyEntry tab[] = table;
		int hash = hashOf(key0, key1);
		int index = (hash & 0x7FFFFFFF) % tab.length;
		DualKeyEntry e = tab[index];
		for (DualKeyEntry prev = null ; e != null ; prev = e, e = e.next) {
			if ((e.hash == hash) && e.key0.equals(key0) && e.key1.equals(key1)) {
				if (prev != null) {
					prev.next = e.next;
				} else {
					tab[index] = e.next;
				}
				count--;
				Object oldValue = e.value;
				// The removed entry is reset but stays in the pool, so its slot is used again only
				// after clear().
				e.reset();				
				return oldValue;
			}
		}
		return null;
	}

	
protected DualKeyEntry newEntry() {
	return new DualKeyEntry();
}

protected DualKeyEntry[] newEntryArray(int length) {
	return new DualKeyEntry[length];
}

/**
 * A simple pooling mechanism for cutting down on the number of objects
 *  allocated.
 */
private int poolUsed = 0;
private DualKeyEntry[] pool = null;

protected final DualKeyEntry acquireEntry() {
    // allocate nodes from here
    if(pool == null) {
        // Entries are handed out in order and returned only by clear(). A table with many puts and
        // removes keeps growing its pool until it is cleared.
        pool = newEntryArray(table.length);
    }

    if(poolUsed >= pool.length) {
        // grow array
        DualKeyEntry[] newTab = newEntryArray((pool.length * 2) + 1);
        System.arraycopy(pool, 0, newTab, 0, pool.length);
        pool = newTab;
		}

		DualKeyEntry e = pool[poolUsed++];
		if(e == null) {
			e = newEntry();
			pool[poolUsed - 1] = e;
	}
	return e;
}

/**
 * Clears this hashtable so that it contains no keys.
 */
	public void clear() {
		DualKeyEntry tab[] = table;
		for (int index = tab.length; --index >= 0; )
			tab[index] = null;
		count = 0;
		// reset nodes
		for(int i=0;i< poolUsed;i++) {
			pool[i].reset();
		}
		poolUsed = 0;
	}


private final int hashOf(Object key0, Object key1) {
	// The hash is a sum, so swapping the two keys gives the same bucket. equals still tells the
	// two apart.
	return key0.hashCode() + key1.hashCode();
}



	public DualKeyTable(int initialCapacity, float loadFactor) {
		// A capacity of zero is rejected because the index uses modulo the table length.
		if (initialCapacity <= 0 || loadFactor <= 0.0) {
			throw new IllegalArgumentException();
		}

		this.loadFactor = loadFactor;
		table = newEntryArray(initialCapacity);
		// For example, capacity 101 with load 0.75 gives a threshold of 75.
		threshold = (int)(initialCapacity * loadFactor);
	}

	public DualKeyTable(int initialCapacity) {
		this(initialCapacity, 0.75f);
}

	public DualKeyTable() {
		this(101, 0.75f); // default size
}

}
