/*
 * Chained hash table of CacheItem nodes keyed by name. Keys are matched by XString reference, so
 * callers need to pass the same instance, for example an interned one. The sub-key plays no part.
 */
package app.tree;

import naja.buffer.AbstractChainTable;
import naja.buffer.LinkNode;
import naja.table.XString;

public final class PackageNameTable extends AbstractChainTable {

    protected final int hashOf(final Object key) {
        return ((XString)key).hashCode();
    }
    protected final int hashOf(final Object key, final Object subKey) {
        return ((XString)key).hashCode();
    }
    protected final int hashOf(final LinkNode node) {
        return hashOf(((CacheItem)node).getName());
    }
    protected final boolean keyMatches(final LinkNode node, final Object key) {
        // Matching is by reference, so a name with equal text but a different instance misses.
        return ((CacheItem)node).getName() == (XString)key;
    }
    protected final boolean keyMatches(final LinkNode node, final Object key, final Object subKey) {
        return keyMatches(node, key);
    }
    protected final boolean sameKey(final LinkNode node, final LinkNode newNode) {
        // Two nodes are duplicates only when they share the same name instance.
        return ((CacheItem)node).getName() == ((CacheItem)newNode).getName();
    }

    public PackageNameTable(final int initialCapacity, final float loadFactor) {
        super(initialCapacity, loadFactor);
    }
}
