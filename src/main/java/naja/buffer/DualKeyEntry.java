/*
 * Hash-chain node holding a value under two keys; reset leaves hash.
 */
package naja.buffer;

class DualKeyEntry
{
	int hash;
	Object key0;
	Object key1;
	Object value;
	DualKeyEntry next;
	
public void reset() {
	key0 = null;
	key1 = null;
	value = null;
	next = null;
}

}
