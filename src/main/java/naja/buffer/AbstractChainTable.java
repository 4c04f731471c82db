package naja.buffer;

/**
 * Abstract class of chained entry hash table. This version implements
 * a very generic mechanism to store objects against keys, by providing
 * the key objects separately to the LinkNode node implemented for the 
 * entries.
 */
public abstract class AbstractChainTable {

	/** table to put it in */	
	protected transient LinkNode[] table;
	/** count of entries */
	protected transient int count;
	
	protected abstract int hashOf(LinkNode lobj);
	protected abstract int hashOf(Object key);
	protected abstract int hashOf(Object key1, Object key2);

	protected abstract boolean keyMatches(LinkNode node, Object key);

	protected abstract boolean keyMatches(LinkNode node, Object key1, Object key2);

	/**
	 * Check if two nodes in the table have the same key.
	 */
	protected abstract boolean sameKey(LinkNode node1, LinkNode node2);
	
    protected int threshold;
	protected float loadFactor;

/**
 * Allocate a suitable table.
 */	
protected LinkNode[] newTable(int len) {
	return new LinkNode[len];
}

/**
 * Returns the number of nodes in this table.
 */
public final int size() {
    return count;
}
 
 /**
  * Tests if this table maps no keys to values.
  */
 public final boolean isEmpty() {
	return count == 0;
}


/**
 * Get an object by key.
 */
public final LinkNode getEntry(Object key) {
	final LinkNode[] tab = this.table;
	final int index = (hashOf(key) & 0x7FFFFFFF) % tab.length;
	for (LinkNode obj = tab[index] ; obj != null ; obj = obj.next) {
		if (keyMatches(obj, key)) {
			return obj;
		}
	}

	return null;
}

/**
 * Get an object by key pair.
 */
public final LinkNode getEntry(Object key1, Object key2) {
	final LinkNode[] tab = this.table;
	final int index = (hashOf(key1, key2) & 0x7FFFFFFF) % tab.length;
	for (LinkNode obj = tab[index] ; obj != null ; obj = obj.next) {
		if (keyMatches(obj, key1, key2)) {
			return obj;
		}
	}

	return null;
}

/**
 * Grows the table and redistributes the nodes.
 */
protected final void rehash() {
	final int oldCapacity = table.length;
	final LinkNode[] oldMap = table;

	final int newCapacity = (oldCapacity * 2) + 1;
	final LinkNode[] newMap = newTable(newCapacity);

	threshold = (int)(newCapacity * loadFactor);
	table = newMap;

	for (int i = oldCapacity ; i-- > 0 ;) {
		for (LinkNode old = oldMap[i] ; old != null ; ) {
			final LinkNode e = old;
			old = old.next;

			// Each node is rehashed from its own key, because nodes store no hash.
			final int index = (hashOf(e) & 0x7FFFFFFF) % newCapacity;
			e.next = newMap[index];
			newMap[index] = e;
		}
	}
}

/**
 * Removes all mappings from this map.
 */
public final void clear() {
	final LinkNode[] tab = this.table;
	// Clearing empties the buckets only; the nodes keep their next links.
	for (int index = tab.length; --index >= 0; )
		tab[index] = null;
	count = 0;
}

/**
 * Adds the LinkNode provided into the table, with the key. Replaces the existing mapping
 * for a key if it already exists.
 */
public final LinkNode putEntry(Object key, LinkNode lobj) {

	return putEntry(key,null, lobj);
}

/**
 * Adds the LinkNode provided into the table, with the key. Replaces the existing mapping
 * for a keypair if it already exists.
 */
public final LinkNode putEntry(Object key1, Object key2, LinkNode lobj) {
	// Make sure the value is not null
	if (lobj == null || key1 == null) throw new NullPointerException();

	// Makes sure the key is not already in the hashtable. ..replace if it is
	final LinkNode tab[] = this.table;
	// A null key2 means single-key mode, so a real key pair can never have a null second key.
	final int hash = (key2 == null) ? hashOf(key1) : hashOf(key1, key2);
	final int index = (hash & 0x7FFFFFFF) % tab.length;
	
	LinkNode e = tab[index];
	LinkNode prior = null;

	while (e != null) {
		// The old node is taken out and the new one goes to the head of the chain. The old node is
		// returned and its next link is left as it was. count is unchanged.
		if ((key2 == null && keyMatches(e, key1))  ||
			(key2 != null && keyMatches(e, key1, key2)))
		{
			// Remove e from the chain, and add
			// it back to the start
			final LinkNode old = e;
			
			if (prior != null) {
				prior.next = e.next;
			} else {
				tab[index] = e.next;
			}
			lobj.next = tab[index];
			tab[index] = lobj;
			
			return old;
		}

		prior = e;
		e = e.next;
	}

	// A rehash happens only when a new key is added.
	if (count >= threshold) {
		// Rehash is needed if threshold is exceeded
		rehash();
		return putEntry(key1, key2, lobj);
	}
	
	// Creates the new entry.
	lobj.next = tab[index];
	tab[index] = lobj;
	count++;
	
	return null;
}


public final LinkNode removeEntry(Object key) {
	return removeEntry(key,null);
}

public final LinkNode removeEntry(Object key1, Object key2) {
	final LinkNode tab[] = this.table;
	final int hash = (key2 == null) ? hashOf(key1) : hashOf(key1, key2);
	final int index = (hash & 0x7FFFFFFF) % tab.length;
	LinkNode e = tab[index];
	LinkNode prev = null;
	
	for ( ; e != null ; prev = e, e = e.next) {
		if ( ((key2 == null && keyMatches(e, key1))  ||
			  (key2 != null && keyMatches(e, key1, key2))) )
		{
			if (prev != null) {
				prev.next = e.next;
			} else {
				tab[index] = e.next;
			}
			
			count--;
			return e;
		}
	}

	return null;
}

/**
 * Removes the supplied entry without reference to key.
 */
public LinkNode removeNode(LinkNode obj) {
	if (obj == null) return null;

	final LinkNode tab[] = this.table;	
	final int index = (hashOf(obj) & 0x7FFFFFFF) % tab.length;
	LinkNode e = tab[index];
	LinkNode prev = null;
	
	while (e != null) {
		// Nodes are matched by identity. A node that is equal but not the same object is not
		// removed.
		if(e == obj) {
		if (prev != null) {
			prev.next = e.next;
		} else {
			tab[index] = e.next;
		}
			count--;	
			return obj;
			}
		prev = e;
		e = e.next; 
		}

	return null;
}



public final void addEntriesTo(ObjectList into) {
	if(size() < 1) return;
	
		// Nodes are added bucket by bucket from the last bucket down, and chains are not flattened
		// into rings.
		for(int i=table.length;i-- > 0;) {
			for(LinkNode n = table[i]; n != null ; n = n.next) {
				into.add(n);
			}
		}
	}


public AbstractChainTable(int initialCapacity, float loadFactor) {

	if (initialCapacity <= 0 ||
		loadFactor <= 0.0) throw new IllegalArgumentException();
		
	this.loadFactor = loadFactor;
	this.table = newTable(initialCapacity);
	this.threshold = (int)(initialCapacity * loadFactor);
}

public AbstractChainTable(int size) {
	this(size, 0.75f);
}

}
