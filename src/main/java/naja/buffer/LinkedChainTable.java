package naja.buffer;

/**
 * Generic LinkNode table for maintaining sets of objects keyed
 * by objects. Entries put with the same key as an entry already in the
 * table are grouped together in a circular list hanging off that entry.
 * @see #putEntry(Object, Object, RingNode)
 * @see AbstractChainTable
 */
public abstract class LinkedChainTable extends AbstractChainTable {

/**
 * RingNode arrays are needed because every slot holds the head of a ring group.
 */
protected final LinkNode[] newTable(int len) {
	return new RingNode[len];
}


/**
 * This is used to put nodes into the table so that if the key is the
 * same as a node already put into the table, it is added to the 
 * existing nodes group. Otherwise, it creates a new group.
 * put is used when a set of nodes are placed against the same key.
 * @see #putEntry(Object, Object, RingNode)
 */
public final void put(Object key, RingNode e) {
	putEntry(key, null, e);
}

/**
 * Inserts the entry, keyed by the object and properties. If an entry with the
 * same key already exists, it is placed into the same group as that
 * node. All nodes in the same group get the same key.
 * The entry provided is always placed into the hash table, no matter
 * what.
 */
public final void putEntry(Object key1, Object key2, RingNode e) {
	// Make sure the value is not null
	if (e == null || key1 == null) throw new NullPointerException();

	// Look for an existing group with the same key
	LinkNode tab[] = this.table;
	int hash = (key2 == null) ? hashOf(key1) : hashOf(key1, key2);
	int index = (hash & 0x7FFFFFFF) % tab.length;
	
	LinkNode el = tab[index];
	LinkNode prior = null, old = null;

	while (el != null) {
		if( ((key2 == null && keyMatches(el, key1))  ||
			  (key2 != null && keyMatches(el, key1, key2))))
		{
			// Insert the entry into the group
			// right after the node we found with the
			// same key.
			RingNode ring = (RingNode)el;
			// The new node is spliced in right after the head, so the group's count and the chain
			// are unchanged.
			e.ringNext = ring.ringNext;
			ring.ringNext = e;
			return;
		}

		prior = el;
		el = el.next;
	}

	if (this.count >= threshold) {
		// Rehash is needed if threshold is exceeded
		rehash();
		putEntry(key1, key2, e);
		return;
	}
	
	// Creates the new entry.
	e.next = tab[index];
	// A group of one is a ring that points to itself.
	e.ringNext = e;
	tab[index] = e;
	this.count++;
	
	return;
}

/**
 * Removes the supplied entry from the hash table. If it is in a group
 * with other entries, it is removed from the group and can no longer
 * be retrieved via the table.
 */
public final LinkNode removeNode(LinkNode in) {

	RingNode obj = (RingNode)in;
	if (obj == null) return null;

	final LinkNode tab[] = this.table;	
	int index = (hashOf(obj) & 0x7FFFFFFF) % tab.length;
	LinkNode e = tab[index];
	LinkNode prev = null, old = null;
	
	// Removing a head unlinks it from the bucket chain. If its ring has other members, the next
	// member takes its place in the chain.
	while (e != null) {
		if(e == obj) {
			RingNode head = obj.ringNext;
			if (head != obj) {
				// Promote the next ring member to be the group head
				RingNode last = head;
				while (last.ringNext != obj) last = last.ringNext;
				last.ringNext = head;
				head.next = e.next;
				if (prev != null) prev.next = head; else tab[index] = head;
				obj.ringNext = null;
				return obj;
			}
		if (prev != null) {
			prev.next = e.next;
		} else {
			tab[index] = e.next;
		}
		
			count--;	
			return obj;
			}
		
		// Only the first node with the same key is searched. A miss in its ring returns null
		// instead of scanning further down the chain.
		if(sameKey(e, obj)) {
			// Found an object with the same key info,
			// so scan for the entry to remove
			RingNode prevRing = null;
			RingNode ring = (RingNode)e;
			while(ring.ringNext != e) {
				prevRing = ring;
				ring = ring.ringNext;
		
				if(ring == obj){
					// Remove from ring
					prevRing.ringNext = obj.ringNext;
					// A member that is removed has ringNext set to null, so it must be put again
					// before it can be used.
					obj.ringNext = null;
					
					return obj;
				}
			}
		
			return null;
		}
		prev = e;
		e = e.next; 
		}

	return null;
}


public LinkedChainTable(int initialCapacity, float loadFactor) {
	super(initialCapacity, loadFactor);
}

public LinkedChainTable(int size) {
	this(size, 0.75f);
}

}
