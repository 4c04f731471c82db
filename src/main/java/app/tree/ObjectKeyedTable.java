/*
 * Chained hash table of TreeNode entries keyed by their anchor object. Buckets are chosen with the
 * key's own hashCode, but matching uses ==, so only the very same anchor object finds an entry.
 */
package app.tree;

import naja.buffer.AbstractChainTable;
import naja.buffer.LinkNode;

public final class ObjectKeyedTable extends AbstractChainTable {

    protected final int hashOf(final Object key) {
        // The key is dereferenced here, so a null key throws NullPointerException.
        return key.hashCode();
    }
    protected final int hashOf(final Object key, final Object subKey) {
        return key.hashCode();
    }
    protected final int hashOf(final LinkNode node) {
        return hashOf(((TreeNode)node).getAnchor());
    }
    protected final boolean keyMatches(final LinkNode node, final Object key) {
        // An anchor that is equal but a different object does not match.
        return ((TreeNode)node).getAnchor() == key;
    }
    protected final boolean keyMatches(final LinkNode node, final Object key, final Object subKey) {
        return keyMatches(node, key);
    }
    protected final boolean sameKey(final LinkNode node, final LinkNode newNode) {
        return ((TreeNode)node).getAnchor() == ((TreeNode)newNode).getAnchor();
    }

    public ObjectKeyedTable(final int initialCapacity, final float loadFactor) {
        super(initialCapacity, loadFactor);
    }
}
