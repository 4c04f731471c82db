package app.tree;

import naja.table.XString;

/**
 * A compilation unit read from a source directory; size and timestamp are the file's.
 */
public final class LoadedItem extends CacheItem {

    public final int size;
    /**
     * The file's last-modified time, as the directory walk reports it.
     */
    public final long timestamp;

    public LoadedItem(XString name, XString altName, int size, long timestamp) {
        super(name, altName);
        this.size = size;
        this.timestamp = timestamp;
    }
}
