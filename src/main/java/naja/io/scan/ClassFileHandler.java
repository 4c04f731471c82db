/*
 * Decides whether an archive entry's name ends in ".class" and passes the data of matching entries
 * to the walker held in state. matchesClassName tests the name bytes and, when reportPaths is set,
 * lets the sink's onJarInZip give the answer. handleClassFile then turns the name into a String
 * and hands the data region, with the same position values, to onDataChunk. shouldStop asks the
 * sink whether to stop, but only while state.active is set. The fields of state, including the
 * sink, are set by the caller before these methods run.
 */
package naja.io.scan;

import java.nio.ByteBuffer;

/**
 * Implements the abstract hooks of DecodeBufferBase and takes its scratch buffers and
 * ensureCapacity from there.
 */
public class ClassFileHandler
     extends DecodeBufferBase
{

     // ########################################
     // ####  data members
     // ####

     public final DecodeOptions state = new DecodeOptions();

     // ####
     // ####  end data members
     // ####
     // ########################################


     // ########################################
     // ####  methods
     // ####

    final boolean shouldStop()
    {
        // When inactive, this returns false without reading sink, so sink may be null while active
        // is false.
        if (state.active) {
            return state.sink.isStopped();
        } else {
            return false;
        }
    } // end function


    final boolean matchesClassName
        (   
            final ByteBuffer source, 
            final int nameOffset,
            final int nameLength,
            final int baseNameOffset, 
            final int blockNumberForLogging, 
            final int zipHeaderStart, 
            final int dataOffsetFromArchiveStart, 
            final int compressedSize
        )
    {
        // The suffix is compared from the end with absolute get calls, which leave the source
        // position untouched. Letters match in either case, and the dot must match exactly.
        // nameLength must exceed 6, so a bare ".class" is rejected. With ignoreCase set,
        // ZipScanner.hasNoDotBytes must also pass over the part from baseNameOffset up to the
        // suffix: for "a/B.class" (length 9) with baseNameOffset 2, that part is 9-2-6 = 1 byte,
        // "B".
        if (
            nameLength>(".class".length())
            && (source.get(nameOffset+nameLength-1)=='s' || source.get(nameOffset+nameLength-1)=='S')
            && (source.get(nameOffset+nameLength-2)=='s' || source.get(nameOffset+nameLength-2)=='S')
            && (source.get(nameOffset+nameLength-3)=='a' || source.get(nameOffset+nameLength-3)=='A')
            && (source.get(nameOffset+nameLength-4)=='l' || source.get(nameOffset+nameLength-4)=='L')
            && (source.get(nameOffset+nameLength-5)=='c' || source.get(nameOffset+nameLength-5)=='C')
            && source.get(nameOffset+nameLength-6)=='.'
            && (!state.ignoreCase || ZipScanner.hasNoDotBytes(source, nameOffset+baseNameOffset, nameLength-baseNameOffset-6)) 
            )
        {
            // With reportPaths set, the sink's return value decides; otherwise every name that
            // matches is accepted.
            if (state.reportPaths) {
                final String path = ZipScanner.readString(source, nameOffset, nameLength);
                return state.sink.onJarInZip(path, blockNumberForLogging, zipHeaderStart, dataOffsetFromArchiveStart, compressedSize);
            } // end if
            return true;
        } // end if
        else {
            return false;
        }
    } // end function


    final void handleClassFile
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
        )
    {
        // The name is read from source while the data comes from byteBuffer, and these may be
        // different buffers.
        final String path = ZipScanner.readString(source, nameOffset, nameLength);
        dispatchClass(state, path, byteBuffer, dataOffset, dataSize, blockNumberForLogging, zipHeaderStart, dataOffsetFromArchiveStart, compressedSize);
    } // end function


    private static void dispatchClass
        (
            final DecodeOptions d, 
            final String path, 
            final ByteBuffer byteBuffer,
            final int offset,
            final int size,
            final int blockNumberForLogging, 
            final int zipHeaderStart, 
            final int dataOffsetFromArchiveStart, 
            final int compressedSize
        )
    {
        // The data is passed on as a buffer, an offset and a size, and is not copied here.
        d.sink.onDataChunk
            (   path, 
                blockNumberForLogging, 
                zipHeaderStart, 
                dataOffsetFromArchiveStart, 
                compressedSize, 
                byteBuffer, 
                offset,
                size
            );
    } // end function


    // ####
    // ####  END methods
    // ####
    // ########################################




} // end class
