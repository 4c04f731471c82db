/*
 * Hands out map entries from a pool that grows on demand and is rewound by clear, so entries are
 * reused instead of being reallocated.
 */
package naja.buffer;

public class PooledTable extends ObjectHashMap {

/**
 * Create a table to hold a mapping of objects.
 */
public PooledTable(int size, float fillratio) {
	super(size, fillratio);
}


private int count2 = 0;

private PooledEntry[] pool = null;

protected PooledEntry newEntry() {
	return new PooledEntry();
}

protected PooledEntry[] createTable(int length) {
	return new PooledEntry[length];
}

protected final PooledEntry createEntry() {
	// allocate nodes from here
	if(pool == null) {
		pool = createTable(table.length);
	}

	// A full pool grows to twice its length plus one, e.g. 101 slots to 203, keeping existing
	// entries.
	if(count2 >= pool.length) {
		// grow array
		PooledEntry[] newTab = createTable((pool.length * 2) + 1);
		System.arraycopy(pool, 0, newTab, 0, pool.length);
		pool = newTab;
	}

	PooledEntry e = pool[count2++];
	if(e == null) {
		e = newEntry();
		pool[count2 - 1] = e;
	}
	return e;
}

public void clear() {
	super.clear();
	// reset nodes

	for(int i=0;i< count2;i++) {
		// Only slots handed out since the last clear are reset.
		pool[i].reset();
	}
	count2 = 0;
}

}
