/*
 * Chained hash table of ClassInfo nodes keyed by qualified name. Keys are compared with ==, so a
 * lookup matches only when it passes the same XString instance, such as an interned one, that the
 * node holds. The sub-key is ignored in both hashing and matching.
 */
package app.tree;

import naja.buffer.LinkNode;
import naja.buffer.LinkedChainTable;
import naja.table.XString;

public final class ClassNameTable extends LinkedChainTable {

    protected final int hashOf(final Object key) {
        return ((XString)key).hashCode();
    }
    protected final int hashOf(final Object key, final Object subKey) {
        return ((XString)key).hashCode();
    }
    protected final int hashOf(final LinkNode node) {
        // A node is hashed through its qualified name, so a node with a null qualified name cannot
        // be hashed here.
        return hashOf(((ClassInfo)node).getQualifiedName());
    }
    protected final boolean keyMatches(final LinkNode node, final Object key) {
        return ((ClassInfo)node).getQualifiedName() == (XString)key;
    }
    protected final boolean keyMatches(final LinkNode node, final Object key, final Object subKey) {
        return keyMatches(node, key);
    }
    protected final boolean sameKey(final LinkNode node, final LinkNode newNode) {
        // Two nodes count as duplicates only when they hold the same qualified-name instance.
        return ((ClassInfo)node).getQualifiedName() == ((ClassInfo)newNode).getQualifiedName();
    }

    public ClassNameTable(final int initialCapacity, final float loadFactor) {
        super(initialCapacity, loadFactor);
    }
}
