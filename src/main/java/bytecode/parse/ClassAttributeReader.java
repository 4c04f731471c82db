/*
 * Turns the attribute sections of a class file into typed callbacks, reading from a BinaryReader
 * and resolving every name through the constant pool that ConstantPoolBuilder fills.
 * readMethodBody consumes a field's attributes and reports the field once, choosing an onField
 * variant by the kind of its ConstantValue entry. readFieldBody reports a method and then its
 * Exceptions and Synthetic attributes. visitFieldStart records the current class name, which
 * readAttributeBody needs in order to sort InnerClasses entries into this class's own nesting and
 * the classes it declares.
 */
package bytecode.parse;

import bytecode.parse.ClassReader.ParseException;
import naja.io.BinaryReader;
import naja.io.StopSignal;
import naja.io.WriteEndSignal;
import naja.table.XString;

public abstract
class ClassAttributeReader extends ConstantPoolBuilder {

    /**
     * Reports a field without a ConstantValue attribute; the onFieldX variants below carry the
     * constant decoded from the pool instead.
     */
    public abstract void onField(int access, int attrCount, String name, String signature, boolean synthetic);
    public abstract void onFieldInt(int access, int attrCount, String name, String signature, boolean synthetic, int value);
    public abstract void onFieldLong(int access, int attrCount, String name, String signature, boolean synthetic, long value);
    public abstract void onFieldFloat(int access, int attrCount, String name, String signature, boolean synthetic, float value);
    public abstract void onFieldDouble(int access, int attrCount, String name, String signature, boolean synthetic, double value);
    public abstract void onFieldString(int access, int attrCount, String name, String signature, boolean synthetic, String value);

    /**
     * Reads attributeCount attributes that follow a field header and then fires at most one
     * onField callback. Only ConstantValue and Synthetic are interpreted; any other attribute is
     * skipped by its declared length, so the reader ends at the next member. A pool index that
     * names the wrong kind of entry fails with a ClassCastException from the casts.
     */
    public final boolean readMethodBody(int access, int attrCount, int nameIndex, int argIndex, int attributeCount, BinaryReader read) throws StopSignal, ParseException {
        boolean synthetic = false;
        ConstantPool.Constant value = null;
        for (int i = 0; i < attributeCount; ++i) {
            int nameRef = read.readUnsignedShort();
            int length = read.readInt();
            // Each attribute header is a u2 pool index of its name followed by a u4 byte length.
            String name = ((ConstantPool.Utf8Constant)this.pool.entries[nameRef]).getText();
            if (name.equals("ConstantValue")) {
                // A ConstantValue body is one u2 pool index, so any other length is rejected with
                // the shared ParseException.
                if (length != 2) throw ParseException.INSTANCE;
                int valueRef = read.readUnsignedShort();
                // If the attribute repeats, the last index read wins.
                value = this.pool.entries[valueRef];
            }
            else if (name.equals("Synthetic")) {
                // Synthetic has no body, so a non-zero length is rejected.
                if (length != 0) throw ParseException.INSTANCE;
                synthetic = true;
            } 
            else {
                // Unknown attributes are skipped whole, keeping the stream aligned with the next
                // attribute header.
                read.skip(length);
            }
        }
        String signature = ((ConstantPool.Utf8Constant)this.pool.entries[nameIndex]).getText();
        String argSignature = ((ConstantPool.Utf8Constant)this.pool.entries[argIndex]).getText();
        // The callback is chosen by the runtime class of the pool entry: IntConstant goes to
        // onFieldInt, LongConstant to onFieldLong, and so on. A StringRef is followed once more to
        // its Utf8 text, and any other kind raises ParseException with no callback fired.
        if (value != null) {
            if (value instanceof ConstantPool.IntConstant) {
                int ivalue = ((ConstantPool.IntConstant)value).value;
                this.onFieldInt(access, attrCount, signature, argSignature, synthetic, ivalue);
            } else if (value instanceof ConstantPool.LongConstant) {
                long lvalue = ((ConstantPool.LongConstant)value).value;
                this.onFieldLong(access, attrCount, signature, argSignature, synthetic, lvalue);
            } else if (value instanceof ConstantPool.FloatConstant) {
                float fvalue = ((ConstantPool.FloatConstant)value).value;
                this.onFieldFloat(access, attrCount, signature, argSignature, synthetic, fvalue);
            } else if (value instanceof ConstantPool.DoubleConstant) {
                double dvalue = ((ConstantPool.DoubleConstant)value).value;
                this.onFieldDouble(access, attrCount, signature, argSignature, synthetic, dvalue);
            } else if (value instanceof ConstantPool.StringRef) {
                int utf8Ref = ((ConstantPool.StringRef)value).textIndex;
                String svalue;
                try {
                    svalue = ((ConstantPool.Utf8Constant)this.pool.entries[utf8Ref]).getText();
                } catch (WriteEndSignal ws) {svalue = null;}
                this.onFieldString(access, attrCount, signature, argSignature, synthetic, svalue);
            }
            else throw ParseException.INSTANCE;
        }
        else {
            this.onField(access, attrCount, signature, argSignature, synthetic);
        }
        // The ClassEventVisitor default returns true; this override returns false after consuming
        // the attributes itself.
        return false;
    }

    //дополнительные события
    public abstract void onMethod(int access, int attrCount, String name, String signature);
    public abstract void onSynthetic(int access);
    public abstract void onExceptionCount(int attrCount, int length);
    public abstract void onExceptionName(int attrCount, int index, String name);

    /**
     * Reports the method header through onMethod before its attributes are read, then walks
     * attributeCount attributes. Exceptions becomes onExceptionCount and onExceptionName calls,
     * Synthetic fires onSynthetic, and anything else is skipped by length.
     */
    public final boolean readFieldBody(int access, int attrCount, int nameIndex, int argIndex, int attributeCount, BinaryReader read) throws StopSignal, ParseException {
        String name = ((ConstantPool.Utf8Constant)this.pool.entries[nameIndex]).getText();
        String signature = ((ConstantPool.Utf8Constant)this.pool.entries[argIndex]).getText();
        this.onMethod(access, attrCount, name, signature);
        for (int i = 0; i < attributeCount; ++i) {
            int nameRef = read.readUnsignedShort();
            int length = read.readInt();
            // The variable now holds the attribute name; the method name has already gone to
            // onMethod.
            name = ((ConstantPool.Utf8Constant)this.pool.entries[nameRef]).getText();
            if (name.equals("Exceptions")) {
                // The Exceptions body is a u2 count followed by that many u2 ClassRef indexes, all
                // read before any pool lookup.
                int exceptionCount = read.readUnsignedShort();
                int[] exceptionRef = new int[exceptionCount];
                for (int exceptionIndex = 0; exceptionIndex < exceptionCount; ++exceptionIndex) {
                    exceptionRef[exceptionIndex] = read.readUnsignedShort();
                }
                // Zero indexes are not counted and never resolved. For refs {5, 0, 7} the count
                // becomes 2, and the two names go out at positions 0 and 1.
                int count = exceptionCount;
                for (int exceptionIndex = 0; exceptionIndex < exceptionCount; ++exceptionIndex) {
                    if (exceptionRef[exceptionIndex] == 0) --count;
                }
                // With an empty list or only zero indexes, no exception callback fires.
                if (count > 0) {
                    this.onExceptionCount(access, count);
                    count = 0;
                    for (int exceptionIndex = 0; exceptionIndex < exceptionCount; ++exceptionIndex) {
                        int classRef = exceptionRef[exceptionIndex];
                        if (classRef == 0) continue;
                        // Each entry is a ClassRef whose nameIndex leads to the Utf8 class name.
                        ConstantPool.ClassRef cls = (ConstantPool.ClassRef) this.pool.entries[classRef];
                        String clsName = ((ConstantPool.Utf8Constant)this.pool.entries[cls.nameIndex]).getText();
                        onExceptionName(access, count++, clsName);
                    }  
                }
                XString[] exceptions = null;
                
            }
            else if (name.equals("Synthetic")) {
                if (length != 0) throw ParseException.INSTANCE;
                this.onSynthetic(access);
            }
            else {
                read.skip(length);
            }
        }
        return false;
    }

    

    /**
     * Internal name of the class being parsed, set by visitFieldStart and compared against every
     * InnerClasses entry.
     */
    protected String thisClassName;

    /**
     * The argument is a pool index of a ClassRef; its name becomes thisClassName, and the same
     * number is passed on to onInnerClassesStart. readAttributeBody calls equals on thisClassName,
     * so this must run before any InnerClasses attribute is read.
     */
    public final void visitFieldStart(int attrCount) throws StopSignal {
        int nameRef = ((ConstantPool.ClassRef)this.pool.entries[attrCount]).nameIndex;
        thisClassName = ((ConstantPool.Utf8Constant)this.pool.entries[nameRef]).getText();
        this.onInnerClassesStart(attrCount);
    }
    public abstract void onInnerClassesStart(int size);
    public abstract void onNestedClass(String name, int innerAccess);
    public abstract void onOuterNestedClass(String outerName, String simpleName, int innerAccess);
    public abstract void onInnerClassOf(String innerName, String simpleName, int innerAccess);
    public abstract void onClassSynthetic();
    public abstract void onSourceFile(String file);




    /**
     * Does nothing, and being final it leaves subclasses no hook at the end of a constant.
     */
    public final void visitConstantEnd(int index) { 
    }

    

    /**
     * Handles one class-level attribute whose header the caller has already consumed.
     * InnerClasses, Synthetic and SourceFile become callbacks, and any other kind is skipped by
     * length.
     */
    public final void readAttributeBody(int index, int nameIndex, int length, BinaryReader read) throws StopSignal, ParseException {
        String name = ((ConstantPool.Utf8Constant)this.pool.entries[nameIndex]).getText();
        if (name.equals("InnerClasses")) {
            // InnerClasses holds a u2 count and then that many records of four u2 values: inner
            // class, outer class, simple name and access flags.
            int count = read.readUnsignedShort();
            for (int i = 0; i < count; ++i) {
                int innerIndex = read.readUnsignedShort();
                int outerIndex = read.readUnsignedShort();
                int simpleIndex = read.readUnsignedShort();
                int innerAccess = read.readUnsignedShort();
                int innerNameIndex = ((ConstantPool.ClassRef)this.pool.entries[innerIndex]).nameIndex;
                String innerName = ((ConstantPool.Utf8Constant)this.pool.entries[innerNameIndex]).getText();
                String outerName = null;
                // An outer or simple-name index of 0 means absent; the value stays null and the
                // pool is not touched.
                if (outerIndex != 0) {
                    int outerNameIndex = ((ConstantPool.ClassRef)this.pool.entries[outerIndex]).nameIndex;
                    outerName = ((ConstantPool.Utf8Constant)this.pool.entries[outerNameIndex]).getText();
                }
                String simpleName = null;
                if (simpleIndex != 0) {
                    simpleName = ((ConstantPool.Utf8Constant)this.pool.entries[simpleIndex]).getText();
                }
                // Empty names count as absent, so later checks test only for null; an empty inner
                // name can then never match thisClassName.
                if (innerName.length() == 0) innerName = null;
                if (outerName != null && outerName.length() == 0) outerName = null;
                if (simpleName != null && simpleName.length() == 0) simpleName = null;
                // For an entry that describes this class, onNestedClass is called (its name may be
                // null) unless both the outer and the simple name are present, in which case
                // onOuterNestedClass is called.
                if (thisClassName.equals(innerName)) {
                    if (outerName == null || simpleName == null) {
                        this.onNestedClass(simpleName, innerAccess);
                    }
                    else {
                        if (outerName != null && simpleName != null) {
                            this.onOuterNestedClass(outerName, simpleName, innerAccess);
                        }
                    }
                }
                else {
                    // An entry for another class is reported through onInnerClassOf only when its
                    // outer class is this class and it has a simple name. Entries about unrelated
                    // classes are dropped.
                    if (outerName != null) {
                        if (thisClassName.equals(outerName)) {
                            if (simpleName != null) {
                                this.onInnerClassOf(innerName, simpleName, innerAccess);
                            }
                        }
                    }
                }
                
            }
        }
        else if (name.equals("Synthetic")) {
            if (length != 0) throw ParseException.INSTANCE;
            this.onClassSynthetic();
        }
        else if (name.equals("SourceFile")) {
            // SourceFile carries one u2 index of the Utf8 file name, so its length must be 2.
            if (length != 2) throw ParseException.INSTANCE;
            
            int nameRef = read.readUnsignedShort();
            onSourceFile(((ConstantPool.Utf8Constant)this.pool.entries[nameRef]).getText());
        } else {
            read.skip(length);
        }
    }


}
