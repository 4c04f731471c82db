package app.tree;

import naja.buffer.LinkNode;
import naja.table.XString;

/**
 * One compilation unit (a .java file) of a class path element. It hangs in the unit list of its
 * directory (owner), holds its top level classes (children) and knows where its encoded tokens
 * are: in memory (contents) or as a block of the snapshot file (offsets).
 */
public abstract class CacheItem extends LinkNode implements Tagged {

    public final XString name;     // path relative to the class path element, key of the unit cache
    public final XString altName;  // the file name, e.g. "List.java"
    public XString key = null;     // dotted package name, null for the default package

    public ItemLink owner = null;  // the directory, null once detached
    CacheItem next6 = null;        // next unit of the same directory

    ClassInfo children = null;     // top level classes, chained through getNextSibling()

    public int kind = 0;           // source lines counted by the lexer
    public XString[] startKeys = null; // names collected before the first type declaration
    public XString[] endKeys = null;
    public boolean loaded = false;
    boolean marked = false;        // set by ItemLink.markAll, cleared when a rescan finds the unit

    private byte[] contents = null;
    private int offsetStart = -1;  // block in the snapshot file
    private int offsetEnd = -1;    // length of that block; negative when there is none

    protected CacheItem(XString name, XString altName) {
        this.name = name;
        this.altName = altName;
    }

    public final XString getName() { return name; }
    public final XString getAltName() { return altName; }
    public final XString getKey() { return key; }
    public final CacheItem getNext2() { return next6; }
    public final ClassInfo getChildren() { return children; }

    /** the class path element this unit belongs to, or null when detached */
    public final IndexedFile getRoot() {
        // A detached unit has no owner and so no root.
        return (owner != null) ? owner.getRoot() : null;
    }

    public final MarkedTree getRootArchive() {
        IndexedFile root = getRoot();
        return (root != null) ? root.container : null;
    }

    public final byte[] getContents() { return contents; }
    public final void setContents(byte[] bytes) { contents = bytes; }

    public final int getOffsetStart() { return offsetStart; }
    public final int getOffsetEnd() { return offsetEnd; }
    /**
     * The second value is the block's length, not its end.
     */
    public final void setOffsets(int pos, int len) {
        offsetStart = pos;
        offsetEnd = len;
    }
    public final void clearOffsets() {
        offsetStart = -1;
        offsetEnd = -1;
    }

    /**
     * Drops only this unit's own links; the directory's list still points at it, so taking a unit
     * out goes through unlink.
     */
    public final void clearOwner() {
        owner = null;
        next6 = null;
    }

    /** takes this unit out of its directory's unit list */
    public final void unlink() {
        // A detached unit is only cleared.
        if (owner != null) {
            if (owner.firstCui == this) {
                owner.firstCui = next6;
            } else {
                // The list is singly linked, so the predecessor is found by walking from the head;
                // a unit not in the list leaves the list as it is.
                for (CacheItem c = owner.firstCui; c != null; c = c.next6) {
                    if (c.next6 == this) {
                        c.next6 = next6;
                        break;
                    }
                }
            }
        }
        // Must come after the relinking above, which reads next6.
        clearOwner();
    }

    /** the path of the unit below its class path element, for messages */
    public final String getRelativePath() {
        return String.valueOf(name);
    }

    /** true while the unit hangs in a source directory, so that it is a file of its own */
    public final boolean isLinked() {
        IndexedFile root = getRoot();
        // A unit inside a jar is not a file of its own.
        return root != null && !root.isJar();
    }

    /** the unit's file: its class path element's path, a slash, then its relative path */
    public final String getPathWithSlash() {
        IndexedFile root = getRoot();
        // null once detached.
        return (root == null) ? null : root.filePath + "/" + name;
    }

    /**
     * The class, constructor, method or field of this unit declared at the given token index
     * (ClassInfo.depth, Item.lineNo), nested classes included; null when none is.
     */
    public final Object findByKind(int index) {
        // The first match in class order is returned.
        for (LinkedInfo c = children; c != null; c = c.getNextSibling()) {
            Object found = findIn(c, index);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Object findIn(LinkedInfo info, int index) {
        if (info instanceof ClassInfo) {
            ClassInfo ci = (ClassInfo) info;
            // Anonymous classes are never returned themselves, but their members and nested
            // classes are still searched.
            if (ci.depth == index && !ci.isAnonymousClass()) {
                return ci;
            }
            // The members of a class are looked at before its nested classes.
            Object member = ci.findMember(index);
            if (member != null) {
                return member;
            }
        }
        for (LinkedInfo n = info.getFirstChild(); n != null; n = n.getNextSibling()) {
            Object found = findIn(n, index);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Visits the classes of this unit, nested ones too, and their constructors, methods and
     * fields, as far as the filter asks for them. Stops as soon as an accept returns false.
     */
    public final boolean visitAll(ItemFilter filter) {
        for (LinkedInfo c = children; c != null; c = c.getNextSibling()) {
            if (!visitInfo(c, filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean visitInfo(LinkedInfo info, ItemFilter filter) {
        if (info instanceof ClassInfo) {
            ClassInfo ci = (ClassInfo) info;
            // A class is offered before its members; a false from any accept ends the whole walk,
            // not just this class.
            if (filter.visitClasses && !filter.acceptNode(ci)) {
                return false;
            }
            // Members are chained through each item's owner field, and a cleared flag skips that
            // chain without walking it. Each entry is cast to the type its accept method takes.
            for (Item t = ci.constructors; filter.visitConstructors && t != null; t = t.owner) {
                if (!filter.acceptEntry((TypedItem) t)) {
                    return false;
                }
            }
            for (Item m = ci.methods; filter.visitMethods && m != null; m = m.owner) {
                if (!filter.acceptLink((MethodItem) m)) {
                    return false;
                }
            }
            for (Item f = ci.fields; filter.visitFields && f != null; f = f.owner) {
                if (!filter.acceptOther((FieldItem) f)) {
                    return false;
                }
            }
        }
        // Nested classes come after all members of their parent, depth first.
        for (LinkedInfo n = info.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!visitInfo(n, filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The key names a unit is registered under: key is the relative path, altKey the file name.
     */
    public static final class LookupSpec {
        public XString key;
        public XString altKey;
        public int depthLimit;
    }

    /**
     * A unit's full name and the suffix (file name) it ends with.
     */
    public static final class NameRef {
        public XString fullName;
        public XString suffix;
    }

    /**
     * What visitAll hands the members of a unit to: classes, constructors, methods and fields,
     * each only when its flag is set. An accept that returns false ends the walk.
     */
    public static class ItemFilter {
        final boolean visitClasses;
        final boolean visitConstructors;
        final boolean visitMethods;
        final boolean visitFields;

        /**
         * The flags follow the order of the visit: classes, constructors, methods, fields.
         */
        public ItemFilter(boolean classes, boolean constructors, boolean methods, boolean fields) {
            visitClasses = classes;
            visitConstructors = constructors;
            visitMethods = methods;
            visitFields = fields;
        }

        /**
         * Every accept lets everything through, so a subclass overrides only what it needs.
         */
        public boolean acceptNode(ClassInfo c) { return true; }
        public boolean acceptEntry(TypedItem t) { return true; }
        public boolean acceptLink(MethodItem m) { return true; }
        public boolean acceptOther(FieldItem f) { return true; }
    }
}
