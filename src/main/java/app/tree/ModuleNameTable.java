/*
 * Chained hash table of ItemLink nodes. Every overload hashes the key's XString hashCode and
 * matches by reference, so lookups need the same XString instance the node returns.
 */
package app.tree;

import naja.buffer.AbstractChainTable;
import naja.buffer.LinkNode;
import naja.table.XString;

public final class ModuleNameTable extends AbstractChainTable {

    /**
     * Entries are keyed on the ItemLink suffix, and the subKey is always ignored.
     */
    protected final int hashOf(final Object key) {
        return ((XString)key).hashCode();
    }
    protected final int hashOf(final Object key, final Object subKey) {
        return ((XString)key).hashCode();
    }
    protected final int hashOf(final LinkNode node) {
        return hashOf(((ItemLink)node).getSuffix());
    }
    protected final boolean keyMatches(final LinkNode node, final Object key) {
        // A different XString with equal text does not match; only the same instance does.
        return ((ItemLink)node).getSuffix() == (XString)key;
    }
    protected final boolean keyMatches(final LinkNode node, final Object key, final Object subKey) {
        return keyMatches(node, key);
    }
    protected final boolean sameKey(final LinkNode node, final LinkNode newNode) {
        // Duplicate detection uses the same reference comparison of suffixes.
        return ((ItemLink)node).getSuffix() == ((ItemLink)newNode).getSuffix();
    }

    public ModuleNameTable(final int initialcapacity, final float lf) {
        super(initialcapacity, lf);
    }
}
