/*
 * Keeps the constant pool in memory while a class is read. The entry count creates a ConstantPool,
 * each store hook puts an entry at its index, and the start of the class body calls finishEntries.
 * Later attribute readers look names up directly in pool.entries, so the pool must be complete
 * before they run.
 */
package bytecode.parse;

abstract class ConstantPoolBuilder extends ConstantReader {
    
    protected ConstantPool pool;

    /**
     * Reached through ConstantReader.visitCount; a second count replaces the pool and loses the
     * earlier entries.
     */
    public final void visitEntryCount(int size) { this.pool = new ConstantPool(size); }

    /**
     * A later store at the same index replaces the earlier entry.
     */
    public final void storeUtf8(int index, byte[] bytes) { this.pool.entries[index] = new ConstantPool.Utf8Constant(bytes); }
    public final void storeBytes(int index, byte[] bytes) { this.pool.entries[index] = new ConstantPool.ModifiedUtf8Constant(bytes); }

    public final void storeInteger(int index, int value) { this.pool.entries[index] = new ConstantPool.IntConstant(value); }
    public final void storeFloat(int index, float value) { this.pool.entries[index] = new ConstantPool.FloatConstant(value); }
    public final void storeLong(int index, long value) { this.pool.entries[index] = new ConstantPool.LongConstant(value); }
    public final void storeDouble(int index, double value) { this.pool.entries[index] = new ConstantPool.DoubleConstant(value); }
    public final void storeClassRef(int index, int nameRef) { this.pool.entries[index] = new ConstantPool.ClassRef(nameRef); }
    public final void storeStringRef(int index, int utf8Ref) { this.pool.entries[index] = new ConstantPool.StringRef(utf8Ref); }

    public final void storeFieldRef(int index, int classRef, int nameRef) { this.pool.entries[index] = new ConstantPool.NameAndTypeRef(classRef, nameRef); }
    public final void storeMethodRef(int index, int classRef, int nameRef) { this.pool.entries[index] = new ConstantPool.FieldRef(classRef, nameRef); }
    public final void storeInterfaceMethodRef(int index, int classRef, int nameRef) { this.pool.entries[index] = new ConstantPool.MethodRef(classRef, nameRef); }
    public final void storeNameAndType(int index, int nameRef, int typeRef) { this.pool.entries[index] = new ConstantPool.InterfaceMethodRef(nameRef, typeRef); }

    /**
     * Marks the end of the pool; subclasses complete their setup in finishEntries.
     */
    public final void visitClassStart() { finishEntries(); }

    public abstract void finishEntries();

    

}
