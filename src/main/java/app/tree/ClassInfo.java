/*
 * Models one class-like entry in a tree: a class, an interface, an anonymous class or the shared
 * array type, with its names, access flags and chains of constructors, methods and fields. The
 * factory create works out the qualified name from the parent before calling the private
 * constructor, so the name is fixed for the life of the instance. getArrayClass builds one shared
 * array entry on first use and gives it a length field and a clone method. findMember looks for
 * what is declared at a line, checking nested classes first, then methods, then constructors, then
 * fields.
 */
package app.tree;

import app.query.TokenNameFormatter;
import naja.table.CharString;
import naja.table.XString;

public final class ClassInfo extends LinkedInfo {
//----------------------------------------------------------------------------
// STATICS

    // classtypes to flag the classinfo instance with
    static final int KIND_CLASS = 1;
    static final int KIND_INTERFACE = 2;
    static final int KIND_ANONYMOUS = 3;
    /**
     * Kind of the single shared entry returned by getArrayClass; describe reports it as
     * "specialarray".
     */
    static final int KIND_SPECIAL_ARRAY = 4; // 00_Array with clone() and length

    // the name given to dummy classes
    static final XString DUMMY_NAME = XString.intern("dummy");

    // array handling
    private static ClassInfo cachedArrayClass = null;
    private static ClassInfo placeholderClass = null;

    // names to use for concatenating the qualified names
    private final static XString DOT_NAME = XString.intern(".");
    /**
     * Stands in for a class with a null simple name when buildFullName joins the enclosing names.
     */
    private final static XString ANON_NAME = XString.intern("[anon]");
    /**
     * Stands in for each ChainLink level when buildFullName joins the enclosing names.
     */
    private final static XString BLOCK_NAME = XString.intern("{}");


//----------------------------------------------------------------------------

    public final boolean isClass() {
        return (kind == KIND_CLASS);
    }
    public final boolean isInterface() {
        return (kind == KIND_INTERFACE);
    }
    public final boolean isAnonymousClass() {
        return (kind == KIND_ANONYMOUS);
    }
    public final boolean isSpecialArray() {
        return (kind == KIND_SPECIAL_ARRAY);
    }
    public final boolean isNotInterface() {
        // True for every kind except KIND_INTERFACE, so anonymous classes and the array entry
        // count as well.
        return (kind != KIND_INTERFACE);
    }
    public final boolean isInterfaceKind() {
        return (kind == KIND_INTERFACE);
    }

    public final PathNode getSource() {
        return source;
    }


//----------------------------------------------------------------------------
// ATTRIBUTES

    PathNode source = null;

    /* the various names used to identify classes when searching for
     * them
     */
    public final XString simpleName;
    public final XString qualifiedName;

    public final XString genericName;
    public final XString[] interfaceNames; // set in ctor, may be null


//----------------------------------------------------------------------------
// MEMBERS

    public TypedItem constructors = null;
    public MethodItem methods = null;
    public FieldItem fields = null;

    private final int kind;// one of the constants above
    /**
     * Access and modifier bits, read by isPublic through isAbstract.
     */
    private final int flags;

//----------------------------------------------------------------------------
// CONSTRUCTOR + FACTORY

    static ClassInfo create(
        final int kind,
        final Tagged parent,
        final int lineNDX,
        final XString shortName,
        final XString genericName,
        final XString[] ifaces,
        final int flags
    ) {

        // Computed before construction because qualifiedName is final; for example a CacheItem
        // parent with key "a.b" and short name "C" gives "a.b.C".
        final XString name = qualifyName(parent, shortName, kind);

        return new ClassInfo(
            kind, parent, lineNDX, name, shortName, genericName, ifaces, flags
        );
    }

    public static final ClassInfo createDummy() {

        // A dummy has no parent, line -1, public access, no generic name and no interfaces, and
        // uses "dummy" as both its simple and qualified name.
        return new ClassInfo(
            KIND_CLASS, null, -1, DUMMY_NAME, DUMMY_NAME, null, null, Item.publicBit()
        );
    }

    // lazily creates the array class
    static ClassInfo getArrayClass() {

        // Only the first call builds the entry; later calls return the same instance, so the
        // length field and clone method are attached just once.
        if (cachedArrayClass == null) {

            // This one name serves as both the qualified and the simple name of the array entry.
            final XString name = XString.intern("00_Array");
            final XString genericName = null;
            final XString[] ifaces ={
                XString.intern("java.lang.Cloneable"),
                XString.intern("java.io.Serializable"),
            };

            final int flags = Item.publicBit();

            cachedArrayClass = new ClassInfo(
                KIND_SPECIAL_ARRAY, null, -1, name, name, genericName, ifaces, flags
            );

            // "length" field
            final FieldItem field = new FieldItem(cachedArrayClass, -1, XString.intern("length"), flags, Item.nameFour());
            // Links the length field into the array entry it was created for.
            NameUtil.pushLink(cachedArrayClass, field);

            // "clone()" method
            final XString type = Item.nameWithSemicolon("java.lang.Object");

            // clone is declared to return java.lang.Object and takes its descriptor from
            // MethodItem.nullDescriptor.
            final MethodItem cloneM = new MethodItem(cachedArrayClass, -1, XString.intern("clone"), flags, type, MethodItem.nullDescriptor());
            NameUtil.pushLink(cloneM);
        }

        return cachedArrayClass;
    }

    static ClassInfo getNullClass() {

        return null;
    }


    public final boolean hasQualifiedName() {

        // False for anonymous classes, for classes under a ChainLink parent and for classes nested
        // in a class that itself has no qualified name.
        return (qualifiedName != null);
    }

    // qualified name built from the parent's name; null for anonymous
    // classes, classes inside blocks and classes of anonymous parents
    private static XString qualifyName(final Tagged parent, final XString shortName, final int kind) {

        // Anonymous classes never get a qualified name, whatever their parent is.
        if (kind == KIND_ANONYMOUS) {
            return null;
        }

        // A class whose parent is a ChainLink, for example one declared inside a block, also gets
        // no qualified name.
        if (parent instanceof ChainLink) {
            return null;
        }

        // Top-level case: the CacheItem key is the prefix, and a null key leaves the short name
        // unqualified.
        if (parent instanceof CacheItem) {
            final XString qualifier = ((CacheItem)parent).getKey();
            if (qualifier == null) {
                return shortName;
            }
            return qualifier.concat(DOT_NAME, shortName);
        }

        // Nested case: the enclosing class's qualified name becomes the prefix, and a null name
        // there gives null here as well.
        if (parent instanceof ClassInfo) {
            final XString parentName = ((ClassInfo)parent).qualifiedName;
            return (parentName == null) ? null : parentName.concat(DOT_NAME, shortName);
        }

        // Any other parent, including null (which fails every instanceof test), ends here, so
        // create needs a non-null parent of one of the three handled types.
        throw new RuntimeException("you subclassed TinfoParent with: "+parent);
    }

    // the class as a type
    public final CharString asType() {

        // The type text itself is built by TokenNameFormatter.
        return ClassInfo.classToType(this);
    }
    public static CharString classToType(final ClassInfo klass) {

        return TokenNameFormatter.buildName(klass);
    }

    private static XString buildFullName(final Tagged parent) {

        // Walks up from the given parent recursively and stops at a CacheItem or null, so the
        // package is never included; for example a ChainLink inside top-level class "Outer" gives
        // "Outer.{}".
        XString head = null;
        XString tail = null;

        if (parent instanceof CacheItem || parent == null) {
            return null;
        }
        else if (parent instanceof ChainLink) {
            head = buildFullName(((ChainLink)parent).parent);
            tail = BLOCK_NAME;
        }
        else if (parent instanceof ClassInfo) {
            final ClassInfo klass = (ClassInfo)parent;
            head = buildFullName(klass.parent);
            tail = (klass.simpleName == null) ? ANON_NAME : klass.simpleName;
        }
        else {
            throw new RuntimeException("you subclassed TinfoParent with: "+parent);
        }

        // The outermost level has a null head and yields its tail on its own; each deeper level
        // adds "." and its tail.
        return (head == null) ? tail : head.concat(DOT_NAME, tail);
    }

    public final XString getQualifiedName() {
        return qualifiedName;
    }

    public final String getDescription() {
        return describe();
    }

    public final String describe() {

       // Kinds are tested in this order, and any kind value outside the four constants reports
       // "unknown".
       final String kindA = (isAnonymousClass()) ? "anonclass" : ((isSpecialArray()) ? "specialarray" : ((isInterface()) ? "interface" : (isClass() ? "class" : "unknown")));

       // Output has the form kind, space, simple name, the qualified name in angle brackets, then
       // getAlias(), ":-:" and getName().
       return new StringBuffer().append(kindA).append(" ").append(simpleName).append("<").append(qualifiedName).append(">").append(getAlias()).append(":-:").append(getName()).toString();
    }


    public final ClassInfo getEnclosingClass() {
        return (parent instanceof ClassInfo) ? (ClassInfo)parent : null;// this also handles null
    }

    public final boolean isTopLevel() {
        // True only when the direct parent is a CacheItem; classes nested in a class or a
        // ChainLink are not top level.
        return (parent instanceof CacheItem);
    }

    public final boolean isPublic() {
        return ((flags & 0x0001) != 0);// access_public
    }
    public final boolean isPrivate() {
        return ((flags & 0x0002) != 0);// access_private
    }
    public final boolean isProtected() {
        return ((flags & 0x0004) != 0);// access_protected
    }
    public final boolean isStatic() {
        return ((flags & 0x0008) != 0); // static
    }
    public final boolean isFinal() {
        return ((flags & 0x0010) != 0);// final
    }
    public final boolean isAbstract() {
        return ((flags & 0x0400) != 0);// abstract
    }

    final ClassInfo getParentClass() {

        // Casts whatever getNext returns, so the next link has to be a ClassInfo or this throws
        // ClassCastException.
        return (ClassInfo)getNext();
    }

    // finds the nested class, method, constructor or field declared at the given line
    public final Object findMember(final int lineNDX) {

        // Looks at nested classes among the children, skipping anonymous ones unless they are the
        // array kind, and compares each child's depth with the requested line.
        for (LinkedInfo tmp = getFirstChild(); tmp != null; tmp = tmp.getNextSibling()) {
            if (tmp instanceof ClassInfo) {
                final ClassInfo tmpT = (ClassInfo)tmp;
                if ((!tmpT.isAnonymousClass() || tmpT.isSpecialArray()) && tmpT.depth == lineNDX) {
                    return tmpT;
                }
            }
        }

        // The member chains are linked through owner, and the first match is returned; because of
        // the search order, a nested class on the same line wins over a method, constructor or
        // field there.
        for (Item tmp = methods; tmp != null; tmp = tmp.owner) {
            if (tmp.lineNo == lineNDX) {
                return tmp;
            }
        }

        for (Item tmp = constructors; tmp != null; tmp = tmp.owner) {
            if (tmp.lineNo == lineNDX) {
                return tmp;
            }
        }

        for (Item tmp = fields; tmp != null; tmp = tmp.owner) {
            if (tmp.lineNo == lineNDX) {
                return tmp;
            }
        }

        return null;// outcome
    }

//----------------------------------------------------------------------------
// CONSTRUCTOR

    private ClassInfo(final int kind, final Tagged parent, final int lineNo, final XString qualifiedName, final XString simpleName, final XString genericName, final XString[] ifaces, final int flags) {
        // The superclass keeps the parent and the line number.
        super(parent, lineNo);

        this.kind = kind;
        this.qualifiedName = qualifiedName;
        this.simpleName = simpleName;

        this.genericName = genericName;
        // The caller's array is stored by reference and may be null.
        this.interfaceNames = ifaces;

        this.flags = flags;
    }

}
