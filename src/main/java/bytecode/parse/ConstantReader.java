/*
 * Decodes the payload of each constant-pool entry from the BinaryReader and forwards the values to
 * store hooks, which are empty here and meant to be overridden. The read* overrides are final, and
 * each returns false after consuming its entry. visitCount is forwarded to visitEntryCount.
 */
package bytecode.parse;

import naja.io.BinaryReader;
import naja.io.StopSignal;

public
class ConstantReader extends ClassEventVisitor {

    /** уничтожение лишних информационных событий */
    public final void visitCount(int size) { this.visitEntryCount(size); }
    public final void visitTag(int tag) {  }

    /** подписка на интересующие события */
    public final boolean readUtf8(int index, BinaryReader read) throws StopSignal {
        // A Utf8 entry is a u2 byte count followed by that many bytes, stored undecoded; a zero
        // count stores an empty array.
        int length = read.readUnsignedShort();
        byte[] bytes = new byte[length];
        read.readFully(bytes);
        this.storeUtf8(index, bytes);
        return false;
    }

    /**
     * The three bytes are stored raw through storeBytes and are not decoded.
     */
    public final boolean readMethodHandle(int index, BinaryReader read) throws StopSignal {
        // reference_kind (u1) followed by reference_index (u2)
        byte[] bytes = new byte[3];
        read.readFully(bytes);
        this.storeBytes(index, bytes);
        return false;
    }

    /**
     * Numeric payloads are read with the matching BinaryReader method and stored unchanged.
     */
    public final boolean readInteger(int index, BinaryReader read) throws StopSignal {
        int value = read.readInt();
        this.storeInteger(index, value);
        return false;
    }

    public final boolean readFloat(int index, BinaryReader read) throws StopSignal {
        float value = read.readFloat();
        this.storeFloat(index, value);
        return false;
    }

    public final boolean readLong(int index, BinaryReader read) throws StopSignal {
        long value = read.readLong();
        this.storeLong(index, value);
        return false;
    }

    public final boolean readDouble(int index, BinaryReader read) throws StopSignal {
        double value = read.readDouble();
        this.storeDouble(index, value);
        return false;
    }

    /**
     * Class and string entries carry one u2 pool index, read unsigned so it falls in 0..65535.
     */
    public final boolean readClassRef(int index, BinaryReader read) throws StopSignal {
        int value = read.readUnsignedShort();
        this.storeClassRef(index, value);
        return false;
    }

    public final boolean readStringRef(int index, BinaryReader read) throws StopSignal {
        int value = read.readUnsignedShort();
        this.storeStringRef(index, value);
        return false;
    }

    /**
     * Entries of this shape carry two u2 indexes, which are passed on in stream order.
     */
    public final boolean readFieldRef(int index, BinaryReader read) throws StopSignal {
        int v0 = read.readUnsignedShort();
        int v1 = read.readUnsignedShort();
        this.storeFieldRef(index, v0, v1);
        return false;
    }

    public final boolean readMethodRef(int index, BinaryReader read) throws StopSignal {
        int v0 = read.readUnsignedShort();
        int v1 = read.readUnsignedShort();
        this.storeMethodRef(index, v0, v1);
        return false;
    }

    public final boolean readInterfaceMethodRef(int index, BinaryReader read) throws StopSignal {
        int v0 = read.readUnsignedShort();
        int v1 = read.readUnsignedShort();
        this.storeMethodRef(index, v0, v1);
        return false;
    }

    public final boolean readNameAndType(int index, BinaryReader read) throws StopSignal {
        int v0 = read.readUnsignedShort();
        int v1 = read.readUnsignedShort();
        this.storeMethodRef(index, v0, v1);
        return false;
    }

    


    /** события, рекомендуемые для переопределения */
    public void visitEntryCount(int size) { }

    /**
     * Each hook defaults to doing nothing, so a subclass that overrides none of them reads the
     * whole pool and keeps nothing.
     */
    public void storeUtf8(int index, byte[] bytes) { }
    public void storeBytes(int index, byte[] bytes) { }

    public void storeInteger(int index, int value) { }
    public void storeFloat(int index, float value) { }
    public void storeLong(int index, long value) { }
    public void storeDouble(int index, double value) { }
    public void storeClassRef(int index, int nameRef) { }
    public void storeStringRef(int index, int utf8Ref) { }

    public void storeFieldRef(int index, int classRef, int nameRef) { }
    public void storeMethodRef(int index, int classRef, int nameRef) { }
    public void storeInterfaceMethodRef(int index, int classRef, int nameRef) { }
    public void storeNameAndType(int index, int nameRef, int typeRef) { }

    /**
     * Called when the class body starts; ConstantPoolBuilder overrides it to close the pool.
     */
    public void visitClassStart() { }
    

}
