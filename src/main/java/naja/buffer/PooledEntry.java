/*
 * Chain node for a pooled map; reset clears references, not hash.
 */
package naja.buffer;

class PooledEntry
{
	int hash;
	Object key;
	Object value;
	PooledEntry next;
	
public void reset() {
	key = null;
	value = null;
	next = null;
}

}
