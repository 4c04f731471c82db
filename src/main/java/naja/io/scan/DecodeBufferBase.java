package naja.io.scan;

import java.nio.ByteBuffer;

/**
 * Base for handlers of archive entries: the name of each entry is checked with matchesClassName,
 * then accepted entries go to handleClassFile with their data.
 */
abstract class DecodeBufferBase
{

     // ########################################
     // ####  data members
     // ####


     byte[] scratchBytes = null;
     /**
      * Scratch storage kept apart from bytes and buffer; reset clears both pairs.
      */
     ByteBuffer scratchBuffer = null;

     byte[] bytes = null;
     ByteBuffer buffer = null;

     // ####
     // ####  end data members
     // ####
     // ########################################


     // ########################################
     // ####  methods
     // ####

     abstract boolean shouldStop();

     // @param source The buffer holding the entry name.
     // @param nameOffset The offset of the entry name in the source.
     // @param nameLength The length of the entry name.
     // @param baseNameOffset The offset within the name where the checked part starts.
     // @return whether or not to handle this entry
     abstract boolean matchesClassName
        (   
            final ByteBuffer source, 
            final int nameOffset,
            final int nameLength,
            final int baseNameOffset, 
            final int blockNumberForLogging, 
            final int zipHeaderStart, 
            final int dataOffsetFromArchiveStart, 
            final int compressedSize
        );

     // @param source The buffer holding the entry name.
     // @param nameOffset The offset of the entry name in the source.
     // @param nameLength The length of the entry name.
     // @param byteBuffer The buffer holding the entry data.
     // @param dataOffset The offset of the entry data in byteBuffer.
     // @param dataSize The length of the entry data.
     abstract void handleClassFile
        (   
            final ByteBuffer source, 
            final int nameOffset,
            final int nameLength,
            final ByteBuffer byteBuffer,
            final int dataOffset,
            final int dataSize,
            final int blockNumberForLogging,
            final int zipHeaderStart, 
            final int dataOffsetFromArchiveStart, 
            final int compressedSize
        );


    // ####
    // ####  END methods
    // ####
    // ########################################


    // ########################################
    // ####  typical methods
    // ####


    public final void reset()
    {
        this.scratchBytes = null;
        this.scratchBuffer = null;
        this.bytes = null;
        this.buffer = null;
    } // end function


    /**
     * Not usable yet: every call throws.
     */
    public final boolean reserve(final int size)
    {
        throw new RuntimeException("not done yet");
    } // end function


    /**
     * Same rule as ScanCallbacks.ensureCapacity: at least 128 KiB on first use, exactly size when
     * growing, contents not kept.
     */
    public final boolean ensureCapacity(final int size)
    {
        if (this.bytes==null) {
            final int capacity = (size<((128) * 1024)) ? ((128) * 1024) : size;
            this.bytes = new byte[capacity];
            this.buffer = ByteBuffer.wrap(this.bytes);
       } 
        if (size>this.bytes.length) {
            this.bytes = new byte[size];
            this.buffer = ByteBuffer.wrap(this.bytes);
        }
        return (this.bytes.length>=size);
    } // end function



    // ####
    // ####  END typical methods
    // ####
    // ########################################


} // end class
