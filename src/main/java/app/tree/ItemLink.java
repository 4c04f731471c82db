package app.tree;

import naja.buffer.LinkNode;
import naja.table.XString;

/**
 * A directory (package folder) of a class path element. It holds its sub directories (firstChild,
 * chained through sibling) and its compilation units (firstCui, chained through next6).
 * The root directory has the IndexedFile as parent.
 */
public abstract class ItemLink extends LinkNode implements Tagged {

    /**
     * Directories set to this kind by a rescan are not walked again on their own.
     */
    static final int KIND_DONE = 0;   // rescanned with its parent, nothing below it changed
    /**
     * markAll sets this on each direct child; a directory walk that enters the child sets it back
     * to KIND_DONE.
     */
    static final int KIND_ACTIVE = 1; // still to be updated on its own

    /**
     * A null suffix stands for the class path element itself; getFullName then returns the
     * element's full name alone.
     */
    public final XString suffix;  // path relative to the class path element, key of the loci cache
    public final XString prefix;  // last segment of that path
    public Object parent;         // the ItemLink above, or the IndexedFile for the root

    public ItemLink firstChild = null;
    public ItemLink sibling = null;
    public CacheItem firstCui = null;

    public int kind = KIND_DONE;

    protected ItemLink(XString suffix, XString prefix, ItemLink parent) {
        this.suffix = suffix;
        this.prefix = prefix;
        this.parent = parent;
    }

    protected abstract void build();

    public final XString getSuffix() { return suffix; }
    public final Object getParent() { return parent; }
    public final ItemLink firstChild() { return firstChild; }
    public final ItemLink getSibling() { return sibling; }
    public final CacheItem firstSlot() { return firstCui; }

    /** the class path element this directory belongs to */
    public final IndexedFile getRoot() {
        Object p = parent;
        // Climbs the ItemLink chain; the first parent that is not an ItemLink ends the walk.
        while (p instanceof ItemLink) {
            p = ((ItemLink) p).parent;
        }
        // A null at the top gives null. A top that is neither null nor an IndexedFile throws
        // ClassCastException.
        return (IndexedFile) p;
    }

    /** the directory's full path: its class path element's full name, a slash, then suffix */
    public final XString getFullName() {
        IndexedFile root = getRoot();
        if (root == null) {
            return suffix;
        }
        // The path is built as root.fullName, separator, suffix, so a suffix of a/b under element
        // E gives E, separator, a/b.
        return (suffix == null) ? root.fullName : root.fullName.concat(IndexedFile.separator, suffix);
    }

    /** takes this directory out of its parent's child list */
    public final void detach() {
        // A root directory's parent is the IndexedFile, which keeps no child list, so only its
        // sibling link is cleared.
        if (parent instanceof ItemLink) {
            ItemLink par = (ItemLink) parent;
            if (par.firstChild == this) {
                par.firstChild = sibling;
            } else {
                // Linear search from the first child. If this node is not in the list, the list is
                // left unchanged.
                for (ItemLink c = par.firstChild; c != null; c = c.sibling) {
                    if (c.sibling == this) {
                        c.sibling = sibling;
                        break;
                    }
                }
            }
        }
        // Cleared in every case, so the detached node no longer leads into its old siblings.
        sibling = null;
    }

    /**
     * Marks the units of this directory, and with deep the sub directories (kind KIND_ACTIVE) and
     * their units too, as not seen. The walk that follows clears the mark of every unit it finds
     * again and sets the directories it walks to KIND_DONE.
     */
    final void markAll(boolean deep) {
        for (CacheItem c = firstCui; c != null; c = c.next6) {
            c.marked = true;
        }
        for (ItemLink d = firstChild; d != null; d = d.sibling) {
            // Direct children are set to KIND_ACTIVE even without deep, so each is updated on its
            // own later.
            d.kind = KIND_ACTIVE;
            if (deep) {
                d.markAll(deep);
            }
        }
    }

    /**
     * Removes the units that are still marked after a rescan, with deep also below this directory.
     */
    final void flushItems(IndexedFile archive, boolean deep) {
        for (CacheItem c = firstCui; c != null; ) {
            // The next link is read before removeClass, so the walk does not rely on c's own link
            // once c is removed.
            CacheItem next = c.next6;
            if (c.marked) {
                archive.removeClass(c);
            }
            c = next;
        }
        for (ItemLink d = firstChild; d != null; d = d.sibling) {
            if (deep) {
                d.flushItems(archive, deep);
            }
        }
    }
}
