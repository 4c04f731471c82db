package naja.io.scan;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Converts byte buffers to char arrays.
 */
class TextDecoder
    implements CharConstants
{

    /**
     * Room past the decoded text for the leading newline and the trailing newline, SUB and NUL
     * written by decodeToChars.
     */
    static final int EXTRA_CHARS = 4;
 

    private static final CharsetDecoder decoder;
    
    static {
        // The first charset that has a decoder wins: the file.encoding property, then ISO-8859-1.
        CharsetDecoder dec = null;
        final String defaultCharsetName = System.getProperty("file.encoding", "ISO-8859-1");
        final String[] charsetNamesInOrderOfPreference = 
            new String[] 
            {   
                defaultCharsetName
                , "ISO-8859-1"
            };
        Charset charset = null;
        for (int ii=0; ii<charsetNamesInOrderOfPreference.length; ii++) {
            final String name = charsetNamesInOrderOfPreference[ii];
            if (Charset.isSupported(name)) {
                try { charset = Charset.forName(name); } catch (final UnsupportedCharsetException e) { charset = null; }    // fail
            }
            if (charset==null) {
                System.out.println("Problem, unsupported charset: "+name);
                continue;
            }
            try { dec = charset.newDecoder(); } catch (final Throwable t) { 
                System.out.println("Problem, no decoder for this charset: "+name+", "+charset);
                t.printStackTrace(System.out);
                dec = null;    // fail
            }
            if (dec!=null) { break; } // it worked
        }
        // Ends the whole process when neither charset has a decoder.
        if (dec==null) { 
            System.out.println("FATAL PROBLEM: java.nio does not support your charset ... ???");
            System.exit(0); 
        }
        decoder = dec;
        // Bad or unmappable bytes become replacement chars, so decoding goes on instead of
        // failing.
        decoder.onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
    Returns true for all characters in the ranges 0..9, a..f, and A..F.
    */
    public static final boolean isHexDigit(final char ch)
    {
        return (ch>='0' && ch<='9')
            || (ch>='a' && ch<='f')
            || (ch>='A' && ch<='F')
            ;
    } // end function

    /**
     * ByteBuffer.get returns a signed byte (-128..127), so each byte is masked to 0..255 before
     * the compare.
     */
    public static boolean isUtf16LeBom(final ByteBuffer bb, final int offset)
    {
        return (bb.get(offset+0)&0xff)==255 && (bb.get(offset+1)&0xff)==254;
    } // end function

    public static boolean isUtf16BeBom(final ByteBuffer bb, final int offset)
    {
        return (bb.get(offset+0)&0xff)==254 && (bb.get(offset+1)&0xff)==255;
    } // end function


    /**
     * Decode file from bytes to chars into the sink's buffer and
     * terminate it with newline, SUB and NUL chars as needed.
     *
     * @return the end index of the decoded chars, or -1 if decoding failed
     * @param numBytes The number of bytes in file byteBuffer to decode
     * @param byteBuffer A byte buffer to read from
    */
    static final int decodeToChars
        (   final ByteBuffer byteBuffer,
            final int bufferOffset,
            final int numBytes,
            final naja.io.ArchiveWalker sink
        )
    {
        // Returns the end index in the sink's buffer, or -1. The UTF-16 branches need an even byte
        // count after the BOM, so an odd one gives -1.
        int ret = 0;
        int offset = bufferOffset;
        int size = numBytes;
        if (size>=2 && isUtf16LeBom(byteBuffer, offset)) {
            offset += 2; // advance past 2-byte BOM mark
            size -= 2; // advance past 2-byte BOM mark

            if (size%2==1) {
                return -1;
            } // not well-formed
            // Half the byte count in chars, plus EXTRA_CHARS; for 10 bytes after the BOM, 5 + 4 =
            // 9.
            final char[] clobber_chars = sink.allocateBuffer((size/2) + EXTRA_CHARS);
            ret = 0;
            // Index 0 holds a leading newline, so text starts at index 1.
            clobber_chars[ret++]  = '\n';

            if (size>0) {
                for (int ii=0; ii<size-1; ii+=2) {
                    clobber_chars[ret+ii/2] = (char)((byteBuffer.get(offset+ii)&0xff) | (byteBuffer.get(offset+ii+1)&0xff)<<8);
                }
            }
            ret = size/2;
        } else if (size>=2 && isUtf16BeBom(byteBuffer, offset)) {
            offset += 2; // advance past 2-byte BOM mark
            size -= 2; // advance past 2-byte BOM mark

            if (size%2==1) {
                return -1;
            } // not well-formed
            final char[] clobber_chars = sink.allocateBuffer((size/2) + EXTRA_CHARS);
            ret = 0;
            clobber_chars[ret++]  = '\n';

            if (size>0) {
                final int max = size-2;
                for (int ii=0; ii<=max; ii+=2) {
                    clobber_chars[ret+ii/2] = (char)((byteBuffer.get(offset+ii)&0xff)<<8 | (byteBuffer.get(offset+ii+1)&0xff));
                }
            }
            ret = size/2;
        } else {
            ret = decodeWithDecoder(byteBuffer, offset, size, sink);
            if (ret==-1) {
                return -1;
            }
        } // end if

        // Terminators follow the last char: a newline if it is not already one, then SUB, then
        // NUL, and the returned index is that of the NUL. If the last char is already SUB, only
        // NUL is added.
        final char[] cbuf2 = sink.getBuffer();
        // append newline, SUB and NUL terminators as needed
        int bump = 0;
        ret += bump;
        if (cbuf2[ret] != '\032') {
            if (cbuf2[ret] != '\012') {
                bump += 1;
                cbuf2[ret+bump] = '\012';
            }
            bump += 1; 
            cbuf2[ret+bump] = '\032';
        } // endif
        bump += 1;
        cbuf2[ret+bump] = (char)0;
        ret += bump;

        return ret;

    } // end function


    /**
     * Decodes with the charset decoder into the sink's char buffer,
     * growing that buffer on overflow.
     */
    private static int decodeWithDecoder
        (   final ByteBuffer byteBuffer,
            final int bufferOffset, 
            final int size,
            final naja.io.ArchiveWalker sink
        )
    {
        decoder.reset();
        // The first guess uses the decoder's average chars per byte plus EXTRA_CHARS; overflow
        // below doubles it.
        int charCapacity = (int)(size*decoder.averageCharsPerByte());
        charCapacity += EXTRA_CHARS;
        sink.allocateBuffer(charCapacity);
        CharBuffer cb = sink.getCharBuffer();
        // Slot 0 holds a leading newline, as in the UTF-16 branches.
        cb.put(0, '\n');
        final int bytesToDecode = size;
        CoderResult result;
        // Empty input returns 0, the index of that newline, with nothing decoded.
        if (bytesToDecode==0) {
            return 0;
        }
        // Decoding starts at 0 and overwrites that newline, because put(0, ...) does not move the
        // position.
        cb.position(0);
        final int bb_initialPosition = byteBuffer.position();
        final int bb_initialLimit = byteBuffer.limit();
        byteBuffer.position(bufferOffset);
        byteBuffer.limit(bufferOffset+size);
        while (true) {
            if (byteBuffer.hasRemaining()) {
                // endOfInput is true because the whole file is in byteBuffer.
                result = decoder.decode(byteBuffer, cb, true);
            } else {
                result = decoder.flush(cb);
            }
            if (result.isUnderflow()) {
                break;
            } // end if
            else if (result.isOverflow()) {
                // Doubling keeps what was decoded so far; the new buffer is handed to the sink so
                // getBuffer sees it.
                charCapacity *= 2;
                final CharBuffer cb2 = CharBuffer.allocate(charCapacity);
                cb.flip();
                cb2.put(cb);
                cb = cb2;
                sink.setCharBuffer(cb);
            } // end elseif
            else {
                byteBuffer.position(bb_initialPosition);
                byteBuffer.limit(bb_initialLimit);
                return -1;
            }
        } // end while
        // The caller's position and limit come back on every exit, since byteBuffer may be the
        // loader's shared buffer.
        byteBuffer.position(bb_initialPosition);
        byteBuffer.limit(bb_initialLimit);
        // Position minus one is the index of the last decoded char.
        return cb.position() - 1;
    } // end function


    /**
     * Maps 0-9, a-f and A-F to 0..15; any other char gives ch - '0', so callers check isHexDigit
     * first.
     */
    private static int hexDigitValue(final char ch)
    {
        final int rrr;
        switch (ch) {
            case 'a':
            case 'A': {
                rrr = 10;
                break;
            }
            case 'b':
            case 'B': {
                rrr = 11;
                break;
            }
            case 'c':
            case 'C': {
                rrr = 12;
                break;
            }
            case 'd':
            case 'D': {
                rrr = 13;
                break;
            }
            case 'e':
            case 'E': {
                rrr = 14;
                break;
            }
            case 'f':
            case 'F': {
                rrr = 15;
                break;
            }
            default: {
                rrr = ch - '0';
                break;
            }
        }
        return rrr;
    } // end function


    /**
     * Returns 0 for every input, so stripBom removes nothing.
     */
    static final int countStripped
        (   final char[] cbuf1,
            final int j_ulim,
            final char[] cbuf2, 
            final int i_ulim,
            final int offset
        )
    {
        final int nStripped = 0;
        return nStripped;
    } // end function


    /**
     * @return The number of parsed characters on success, -1 on unsuccessful decoding
     * @param in The input byte array
     */
    static int decodeFile(final ScanOptions d, final ByteBuffer in, final int numBytes)
    {
        int ret = decodeToChars(in, 0, numBytes, d.sink);
        if (ret==-1) {
            return -1;
        }
        final char[] cdata = d.sink.getBuffer();
        if (d.stripBom) {
            final int numStripped = countStripped(cdata, 0, cdata, 0, ret);
            ret -= numStripped;
        }
        return ret;
    } // end function


     private TextDecoder() 
     {
     } // end constructor


} // end class
