/*
 * Describes one method through its raw descriptor, a name-plus-parameters signature derived from
 * that descriptor, and optional parameter names and exceptions, with tests for constructors and
 * static initializers.
 */
package bytecode.parse;

import naja.table.XString;

public
class MethodInfo extends AccessItem {

    /**
     * A one-element array that holds null, not an empty array.
     */
    public final static XString[] EMPTY_EXCEPTIONS = {null};

    public final String descriptor;
    public final String signature;
    public String[] parameterNames;
    public XString[] exceptions = null;

    /**
     * For name add and descriptor (II)V this returns add(II); a descriptor with no ')' past index
     * 0 gives null.
     */
    private 
    static String buildSignature(String name, String descriptor) {
        int end = descriptor.lastIndexOf(")");
        if (end <= 0) return null;
        return name + descriptor.substring(0, end+1);
    }

    /**
     * Must run before setParameterName, which writes into this array.
     */
    void allocateParameterNames(int size) {
        this.parameterNames = new String[size];
    }

    void setParameterName(int index, String name) {
        this.parameterNames[index] = name;
    }

    /**
     * Returns the derived signature, not the bare name.
     */
    public final String getName() { return signature; }

    public final boolean isConstructor() {
        return name.equals("<init>");
    }

    public final boolean isRegularMethod() {
        return !name.equals("<init>") && !name.equals("<clinit>");
    }

    /**
     * True only for a constructor whose owner has an outer class and is not static.
     */
    public final boolean isOuterConstructor() {
        if (!isConstructor()) return false;
        ClassInfo owner = this.owner;
        if (owner != null 
        && owner.getOuterClass() != null 
        && !owner.isStatic()) {
            return true;
        }
        return false;
    }

    String describeMethod() {
        return "(" + owner + ", " + name + ", " + descriptor + ", " + parameterNamesText() + ")";
    }

    /**
     * Each name is followed by a space. Every element must be non-null, since toString is called
     * on it.
     */
    String parameterNamesText() {
        if (this.parameterNames == null) return "none";
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < this.parameterNames.length; ++i) {
            buff.append(this.parameterNames[i].toString() + 
                        " ");
        }
        return buff.toString();
    }

    public
    MethodInfo(int access, String name, String signature) {
        super(name, access);
        this.descriptor = signature;
        this.signature = buildSignature(name, signature);
    }

}
