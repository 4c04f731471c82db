/*
 * Enumerates the keys, values or entries of a chained entry array, scanning slots from the last
 * down to the first and following each slot's chain before moving on. The field current holds the
 * next entry to return, and hasNext and next share index and current, so hasNext can be called
 * repeatedly without skipping entries.
 */
package naja.buffer;

class HashEnumerator implements SlotIterator {

	private static final int KEYS = 0;
	private static final int VALUES = 1;
	private static final int ENTRIES = 2;

	
	static HashEnumerator keys(PooledEntry[] t) {
		return new HashEnumerator(t, KEYS);
	}
	
	static HashEnumerator values(PooledEntry[] t) {
		return new HashEnumerator(t, VALUES);
	}
	
	static HashEnumerator entries(PooledEntry[] t) {
		return new HashEnumerator(t, ENTRIES);
	}
	
	private final int type;
	int index;
	PooledEntry[] table;
	PooledEntry current;
	
	public boolean hasNext() {
		if(current != null) return true;
		
		// find the next valid entry in the table
		for(;;) {
			if(index-- <= 0) return false;
			if(( current = table[index] ) != null) return true;
		}
	}
	
	public Object next() {
		
		if(current == null) {
			// Find the next valid entry in the table
			for(;;) {
				if(index-- <= 0) break;
				if((current = table[index]) != null) break;
			}
		}
		
		PooledEntry node = current;
		if(node != null) {
			current = node.next;
			if(type == KEYS) { return node.key; }
			if(type == VALUES) { return node.value; }
			if(type == ENTRIES) { return node; }
			return null;
		}
		
		// Reached only after every slot has been scanned.
		throw new EnumeratorException("HashtableEnumerator");
	}

	private HashEnumerator(PooledEntry[] t, int type) {
		this.table = t;
		this.type = type;
		index = t.length;
	}
	
	
}
