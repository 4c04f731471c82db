/*
 * Defines the hooks that FileScanner.scanFiles calls for each directory entry, plus a byte buffer
 * held by the implementation. For each visible entry the order is shouldStop, then acceptDirectory
 * or acceptFile. endDirectory follows after a descent, and processFile follows after a full read.
 */
package naja.io.scan;

import java.io.File;
import java.nio.ByteBuffer;

abstract class ScanCallbacks
{

     // ########################################
     // ####  data members
     // ####

     ByteBuffer buffer = null;

     byte[] bytes = null;

     // ####
     // ####  end data members
     // ####
     // ########################################


     // ########################################
     // ####  methods
     // ####


     abstract boolean shouldStop();

     // @return whether or not to read this file
     abstract boolean acceptFile
        (   final File dir,
            final String name, 
            final int size, 
            final long lastModified
        );

     /**
      * Called only after the whole file has been read; the data lies at byteBuffer positions
      * fileOffset up to fileOffset+fileSize.
      */
     abstract void processFile
        (
            final File dir,
            final ByteBuffer byteBuffer,
            final int fileOffset, 
            final int fileSize, 
            final long lastModified
        );


     // @return whether or not to descend into this directory
     abstract boolean acceptDirectory(final String path, final String name, final long lastModified);

     /**
      * Called only for directories that acceptDirectory accepted, after their contents have been
      * scanned.
      */
     abstract void endDirectory(final String path);


    // ####
    // ####  END methods
    // ####
    // ########################################


    // ########################################
    // ####  typical methods
    // ####


    public final void reset()
    {
        this.bytes = null;
        this.buffer = null;
    } // end function


    /**
     * The first call allocates at least 131072 bytes (128*1024): size 1000 gives 131072, and size
     * 200000 gives 200000. A later, larger size replaces the array with one of exactly that size,
     * and the old contents are not copied. After these steps the result is always true.
     */
    public final boolean ensureCapacity(final int size)
    {
        if (this.bytes==null) {
            final int capacity = (size<((128) * 1024)) ? ((128) * 1024) : size;
            this.bytes = new byte[capacity];
            // buffer wraps bytes so that both share storage; FileScanner.scanFiles also replaces
            // buffer directly, and after that the two may differ.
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
