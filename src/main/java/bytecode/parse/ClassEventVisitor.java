/*
 * Base visitor for a class-file reader, in which every callback is a no-op default so that
 * subclasses override only the events they need. The read* methods receive the BinaryReader
 * positioned at an entry and return true without reading anything. Visitors that consume the bytes
 * themselves override them and, as ConstantReader does, return false.
 */
package bytecode.parse;

import bytecode.parse.ClassReader.ParseException;
import naja.io.BinaryReader;
import naja.io.StopSignal;

public
class ClassEventVisitor {

    public void visitVersion(int accessFlags, int majorVersion, int minorVersion) { }

    public void visitCount(int size) { }
    public void visitTag(int tag) { }

    /**
     * The index is the entry's position in the constant pool.
     */
    public boolean readUtf8(int index, BinaryReader read) throws StopSignal { return true; }

    public boolean readInteger(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readFloat(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readLong(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readDouble(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readClassRef(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readStringRef(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readFieldRef(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readMethodRef(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readInterfaceMethodRef(int index, BinaryReader read) throws StopSignal { return true; }
    public boolean readNameAndType(int index, BinaryReader read) throws StopSignal { return true; }

    public boolean readMethodHandle(int index, BinaryReader read) throws StopSignal { return true; }

    public void visitClassStart() { }
    public void visitAttributesEnd() { }
    public boolean needsMore() { return true; }
    public void visitMethodEnd() { }

    public void visitAllEnd() { }

    public void visitEnd() { }
    
    public void visitInterfaceStart(int size) { }
    public void visitClassEnd(int count) throws StopSignal { }

    public void visitFieldCount(int count) { }
    public void visitFieldStart(int attrCount) throws StopSignal { }

    public void visitMethodStart(int attrCount) throws StopSignal { }

    public void visitAttributeCount(int size) { }
    public void visitAttribute(int index, int nameIndex) throws StopSignal { }

    public void visitConstantEnd(int index) { }

    /**
     * The default leaves the member's attributes unread and returns true.
     */
    public boolean readMethodBody(int access, int index, int nameIndex, int descriptorIndex, int attrCount, BinaryReader read) 
    throws StopSignal, ParseException {
        return true; 
    }
    public boolean readFieldBody(int access, int index, int nameIndex, int descriptorIndex, int attrCount, BinaryReader read) 
    throws StopSignal, ParseException {
        return true; 
    }

    /**
     * Unlike the other defaults, this one consumes input. It skips the attribute body and raises
     * the shared StopSignal when fewer than length bytes could be skipped.
     */
    public void readAttributeBody(int index, int nameIndex, int length, BinaryReader read) 
    throws StopSignal, ParseException {
        if (read.skip(length) != length) throw StopSignal.instance;
    }

}
