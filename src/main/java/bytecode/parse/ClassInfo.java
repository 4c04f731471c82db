/*
 * Builds a class model from class-file bytes and offers helpers that take apart JVM internal names
 * such as a/b/Outer$Inner. parse runs ClassReader over one static TreeBuilder, moves the constant
 * pool into the result, makes the class the owner of its members and nested classes, and fills the
 * derived names. Because the builder and the flag are static, only one parse can be in progress at
 * a time. The string helpers split on the last '$' or, if there is none, the last '/'.
 */
package bytecode.parse;

import app.list.BitOps;
import naja.io.BinaryReader;
import naja.table.CharString;

public
class ClassInfo extends MemberItem {
    
    /**
     * Shared by all calls. parse hands it the new tree and the deep flag, and it clears the
     * builder's tree and pool again after either outcome of ClassReader.read, so the builder keeps
     * no parsed data between calls.
     */
    private static final TreeBuilder parseState = new TreeBuilder();
    private static boolean parsing = false;

    /**
     * The pool taken over from the builder after a successful parse.
     */
    private ConstantPool constantPool;

    String sourceFile = null;
    protected String packageName;
    int accessFlags;
    boolean nested;
    String simpleName;
    String internalName;
    String declaringClassName;
    boolean synthetic = false;

    String superClassName;
    String[] interfaceNames;
    /**
     * The interned internal name, set as the last step of parse.
     */
    String interned;

    FieldInfo[] fields;
    MethodInfo[] methods;
    
    MemberItem[] nestedClasses;

    /**
     * Returns null when ClassReader.read reports failure. With deep false, the field and method
     * arrays are dropped, so getFields and getMethods return null. Nested classes are linked in
     * both modes.
     */
    public static final 
    ClassInfo parse(BinaryReader binReader, boolean deep) {
        // A nested or concurrent call aborts with a shared exception instead of corrupting the
        // shared parse state. The flag is reset on every exit, including an exception escaping
        // ClassReader.read.
        if (parsing) throw ParseAbort.INSTANCE;
        parsing = true;
        try {
        ClassInfo tree = new ClassInfo();
        parseState.tree = tree;
        parseState.active = deep;

        boolean ok = ClassReader.read(binReader, parseState);
        if (!ok) {
            tree = null;
            parseState.pool = null;
            parseState.tree = null;
        }
        else {
            tree.constantPool = parseState.pool;
            parseState.pool = null;
            parseState.tree = null;
            if (deep) {
                tree.linkFields(tree.fields);
                tree.linkMethods(tree.methods);
            }
            else {
                tree.methods = null;
                tree.fields = null;
            }
            tree.linkNestedClasses(tree.nestedClasses);
            // When the parse left simpleName unset, it is cut from the internal name.
            if (tree.simpleName == null) {
                tree.simpleName = simpleNameOf(tree.internalName);
            }
            tree.packageName = packageOf(tree.internalName);
            // init receives the names resolved above, so it has to run after them.
            tree.init(tree.simpleName, tree.accessFlags, tree.synthetic);
            tree.interned = tree.internalName.intern();
        }

        return tree;
        } finally {
            parsing = false;
        }
    }

    /**
     * Returns a dotted name for display: a/b/Outer$Inner becomes a.b.Outer.Inner, and null yields
     * null.
     */
    public static final
    String toClassName(String internalName) {
        if (internalName == null) return null;
        String name = internalName.replace('/', '.');
        return name.replace('$', '.');
    }

    /**
     * Returns the text after the last '$', or else after the last '/': a/b/C$D gives D and a/b/C
     * gives C. With no separator, or one only at index 0, the whole name is returned.
     */
    public static final
    String simpleNameOf(String internalName) {
        int idx = internalName.lastIndexOf('$');
        if (idx < 0) idx = internalName.lastIndexOf('/');
        if (idx > 0) {
            return internalName.substring(idx+1, internalName.length());
        } else {
            return internalName;
        }
    }
    
    /**
     * a/b/C gives a/b; a name with no '/' past index 0 gives null.
     */
    public static final
    String packageOf(String internalName) {
        int idx = internalName.lastIndexOf('/');
        if (idx > 0) {
            return internalName.substring(0, idx);
        }
        else {
            return null;
        }
    }
    
    /**
     * Drops the package and turns '$' into '.': a/b/C$D gives C.D.
     */
    public static final
    String toSourceName(String internalName) {
        int idx = internalName.lastIndexOf('/');
        if (idx > 0) {
            return internalName.substring(idx+1, internalName.length()).replace('$', '.');
        }
        else {
            return internalName.replace('$', '.');
        }
    }
    
    /**
     * Returns the prefix before the last '$' or '/': a/b/C$D gives a/b/C, while a top-level a/b/C
     * gives its package a/b. It returns null when there is no separator past index 0.
     */
    public static final
    CharString outerClassRef(String internalName) {
        int idx = internalName.lastIndexOf('$');
        if (idx < 0) idx = internalName.lastIndexOf('/');
        if (idx > 0) {
            return CharString.fromStringRange(internalName, 0, idx);
        }
        else {
            return null;
        }
    }
    
    /**
     * Uses the same split as outerClassRef, with '/' replaced by '.' in the kept range.
     */
    public static final
    CharString outerClassRefDotted(String internalName) {
        int idx = internalName.lastIndexOf('$');
        if (idx < 0) idx = internalName.lastIndexOf('/');
        if (idx <= 0) return null;
        return CharString.replaceRange(internalName, 0, idx,     '/', '.');
    }

    /**
     * Dotted form of the same prefix: a/b/C$D gives a.b.C.
     */
    public static final
    String outerClassName(String internalName) {
        int idx = internalName.lastIndexOf('$');
        if (idx < 0) idx = internalName.lastIndexOf('/');
        if (idx > 0) {
            return internalName.substring(0, idx).replace('/', '.').replace('$', '.');
        }
        else {
            return null;
        }
    }

    /**
     * Returns the first segment of a slash-separated package: a/b gives a.
     */
    static final
    String topPackage(String packageName) {
        int idx = packageName.indexOf('/');
        if (idx > 0) {
            return packageName.substring(0, idx);
        }
        else {
            return packageName;
        }
    }

    /**
     * A single preallocated instance is thrown, so its stack trace is the one captured when it was
     * created, not that of the failed call.
     */
    private static final
    class ParseAbort extends RuntimeException {
        public static final ParseAbort INSTANCE = new ParseAbort();
    }

    /** Иерархические связи */

    private 
    void linkFields(FieldInfo[] fields) {
        // Makes this class the owner of each field; parse calls it only in deep mode.
        if (fields == null) return;
        for (int i = 0; i < fields.length; ++i) {
            fields[i].owner = this;
        }
    }

    private 
    void linkMethods(MethodInfo[] methods) {
        if (methods == null) return;
        for (int i = 0; i < methods.length; ++i) {
            methods[i].owner = this;
        }
    }
    
    private 
    void linkNestedClasses(MemberItem[] nestedClasses) {
        if (nestedClasses == null) return;
        for (int i = 0; i < nestedClasses.length; ++i) {
            nestedClasses[i].owner = this;
        }
    }

    public final String getSourceFile() { return this.sourceFile; }
    public final String getPackageName() { return this.packageName; }
    public final String getSimpleName() { return this.simpleName; }
    public final String getInternalName() { return this.internalName; }
    
    public final String getSuperClassName() { return this.superClassName; }
    public final String[] getInterfaceNames() { return this.interfaceNames; }
    public final MemberItem[] getNestedClasses() { return this.nestedClasses; }
    public final MethodInfo[] getMethods() { return this.methods; }
    public final FieldInfo[] getFields() { return this.fields; }
    
    public final int getAccessFlags() { return this.accessFlags; }
    
    public final boolean isNested() { return this.nested; }
    
    /**
     * True when a declaring class name was recorded during parsing.
     */
    public final boolean hasDeclaringClass() { 
        return declaringClassName != null; 
    }

    public final String getDeclaringClassName() { return declaringClassName; }

    /**
     * Returns the inherited owner field, which linkNestedClasses assigns to the items in a class's
     * nested list.
     */
    public final ClassInfo getOuterClass() { return this.owner; }

    /**
     * Prints every field to standard output; each array appears first through its default toString
     * and then as one numbered line per element.
     */
    public final void dump() {
        System.out.println("originalAccessAndModifierFlags_ " + this.accessFlags );
        System.out.println("thisVMName_ " + this.internalName);
        System.out.println("isNestedClass_ " + this.nested);
        System.out.println("originalSimpleNameIfInnerClass_ " + this.simpleName);
        System.out.println("declaringClassVMNameIfDirectlyDeclaredWithinC0rI_ " + this.declaringClassName);
        System.out.println("superClassVMName_ " + this.superClassName);
        System.out.println("superInterfacesVMNames_ " + this.interfaceNames);
        if (this.interfaceNames != null) {
            for (int i = 0; i < this.interfaceNames.length; ++i) {
                System.out.println("  " + i + ": " + this.interfaceNames[i]);
            }
        }
        System.out.println("fields_ " + this.fields);
        if (this.fields != null) {
            for (int i = 0; i < this.fields.length; ++i) {
                System.out.println("  " + i + ": " + this.fields[i].describeField());
            }
        }
        System.out.println("methods_ " + this.methods);
        if (this.methods != null) {
            for (int i = 0; i < this.methods.length; ++i) {
                System.out.println("  " + i + ": " + this.methods[i].describeMethod());
            }
        }
        System.out.println("classesAndInterfaces_ " + this.nestedClasses);
        if (this.nestedClasses != null) {
            for (int i = 0; i < this.nestedClasses.length; ++i) {
                System.out.println("  " + i + ": " + this.nestedClasses[i].describe());
            }
        }
    }

    /**
     * Instances come from parse.
     */
    protected ClassInfo() { }

    
}
