/*
 * Maps keys to groups of values by identity: all entries for a key share one ring in a KeyedTable,
 * and put adds an entry only when no entry in that key's ring already holds the identical value.
 */
package naja.buffer;

/**
 * Simple map implementation to associate a key with a value.
 */
public final class ObjectMap {


	private final KeyedTable table;

public final void clear() {
	if(table != null) table.clear();
}


public final void put(Object key, Object value) {

	MapEntry e = (MapEntry)table.getEntry(key);

	if(e != null) {
		MapEntry ent = e;
		// Walks the ring with getNext until a value match, a null link or a return to the first
		// entry; e ends null when no entry holds the value.
		for(;;) {
			if(e.value == value) break;
			e = (MapEntry)e.getNext();
			// every entry of the group is compared
			if(e == null || e == ent) {
				e = null;
				break;
			}
		}
	}
	
	if(e == null) {
		table.putEntry(key, value, new MapEntry(key, value));
	}
	
}

/**
 * Get the entry associated with a particular key.
 */
public final MapEntry get(Object key) {
	return (MapEntry)table.getEntry(key);
}


public static final class MapEntry extends RingNode
{
public final Object key;
public final Object value;

public MapEntry(Object key, Object value) {
	this.key = key;
	this.value = value;
}

}

public static class KeyedTable extends LinkedChainTable {

protected final int hashOf(Object key) {
	return key.hashCode();
}

/**
 * Ignores key2, so putEntry(key, value, ...) hashes by key alone and joins that key's ring.
 */
protected final int hashOf(Object key1, Object key2) {
	return key1.hashCode();
}

protected final int hashOf(LinkNode ln) {
	return hashOf( ((MapEntry)ln).key);
}

protected final boolean keyMatches(LinkNode node, Object key) {
	return ((MapEntry)node).key == key;
}

protected final boolean keyMatches(LinkNode node, Object key1, Object key2) {
	return keyMatches(node, key1);
}

protected final boolean sameKey(LinkNode node1, LinkNode node2) {
	return ( ((MapEntry)node1).key == ((MapEntry)node2).key );
}

public KeyedTable(int size) {
	super(size);
}

}

public ObjectMap(int size) {
	table = new KeyedTable(size);
}

}
