package app.tree;

import naja.table.XString;

/**
 * A compilation unit read from a jar or zip file; the offsets and sizes locate its entry.
 */
public final class ChunkItem extends CacheItem {

    public final long blobOffset;
    public final int blobSize;
    public final long pkgOffset;
    public final long pkgSize;

    /**
     * All four values are stored as given; nothing here checks their range or that they lie inside
     * the archive.
     */
    public ChunkItem(XString name, XString altName, long blobOffset, int blobSize, long pkgOffset, long pkgSize) {
        super(name, altName);
        this.blobOffset = blobOffset;
        this.blobSize = blobSize;
        this.pkgOffset = pkgOffset;
        this.pkgSize = pkgSize;
    }
}
