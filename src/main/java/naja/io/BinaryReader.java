/*
 * Decodes big-endian primitives, a few little-endian integers and length-prefixed modified UTF-8,
 * all on top of three abstract byte-level methods that subclasses supply. Each fixed-width reader
 * pulls bytes one at a time through read(), treats any negative result as end of input and throws
 * the shared EOF signal. Wider values are built from narrower readers, as readLong is from two
 * readInt calls. The UTF readers check each byte pattern and throw the shared MALFORMED instance,
 * refreshing its stack trace before every throw.
 */
package naja.io;

import naja.buffer.GrowableCharBuffer;

public abstract class BinaryReader
{
  // StopSignals definitions
  //
  // IO-layer end of byte stream
  public static final ReadEndSignal EOF = ReadEndSignal.INSTANCE;

  // Malformed modified-UTF-8 input
  public static final WriteEndSignal MALFORMED = WriteEndSignal.INSTANCE;


  // Methods

  public abstract int read();
  public abstract int readBytes(byte[] b, int offset, int length);
  public abstract int skip(int numToSkip);

  // Reads into the whole array; returns what readBytes returns
  //
  public final int readFully(byte[] b)
  {
    return readBytes(b, 0, b.length);
  }

  public final boolean readBoolean()
      throws StopSignal
  {
    final int ch = read();
    if ( ch < 0 )  throw EOF;
    // Any nonzero byte counts as true, not just 1.
    return (ch != 0);
  }

  public final byte readByte()
      throws StopSignal
  {
    final int ch = read();
    if ( ch < 0 )  throw EOF;
    return (byte) (ch);
  }

  public final int readUnsignedByte()
      throws StopSignal
  {
    final int ch = read();
    if ( ch < 0 )  throw EOF;
    return ch;
  }

  public final short readShort()
      throws StopSignal
  {
    final int ch1 = read();
    final int ch2 = read();
    // Both bytes are read before the check; OR-ing them is negative if either read was negative,
    // so one test covers both. For example, 0x12 then 0x34 gives 0x1234, and the short cast turns
    // 0xFF 0xFE into -2.
    final int ch = ch1 | ch2;
    if ( ch < 0 )  throw EOF;
    return (short) ((ch1 << 8) | (ch2 << 0));
  }

  public final int readUnsignedShort()
      throws StopSignal
  {
    final int ch1 = read();
    final int ch2 = read();
    final int ch = ch1 | ch2;
    if ( ch < 0 )  throw EOF;
    return ((ch1 << 8) | (ch2 << 0));
  }

  public final int readUnsignedShortLE()
      throws StopSignal
  {
    final int ch1 = read();
    final int ch2 = read();
    final int ch = ch1 | ch2;
    if ( ch < 0 )  throw EOF;
    // The first byte is the low half, so bytes 0x34 0x12 give 0x1234.
    return ((ch2 << 8) | (ch1 << 0));
  }

  public final long readUnsignedIntLE()
      throws StopSignal
  {
    // Java evaluates operands left to right, so the first short read is the low 16 bits: bytes 01
    // 02 03 04 give 0x04030201. The long keeps results above 0x7FFFFFFF positive.
    final long result =
        readUnsignedShortLE() | ((long) (readUnsignedShortLE()) << 16L);
    return result;
  }

  public final char readChar()
      throws StopSignal
  {
    final int ch1 = read();
    final int ch2 = read();
    final int ch = ch1 | ch2;
    if ( ch < 0 )  throw EOF;
    // Using + instead of | gives the same value, because each byte is at most 0xFF and the shifted
    // halves never overlap.
    return (char) ((ch1 << 8) + (ch2 << 0));
  }

  public final int readInt()
      throws StopSignal
  {
    final int ch1 = read();
    final int ch2 = read();
    final int ch3 = read();
    final int ch4 = read();
    final int ch = (ch1 | ch2 | ch3 | ch4);
    if ( ch < 0 )  throw EOF;
    return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
  }

  public final long readUnsignedInt()
      throws StopSignal
  {
    // Bytes are widened to long so that ch1 << 24 cannot turn negative; four 0xFF bytes give
    // 4294967295 rather than -1.
    final long ch1 = read();
    final long ch2 = read();
    final long ch3 = read();
    final long ch4 = read();
    final long ch = (ch1 | ch2 | ch3 | ch4);
    if ( ch < 0L )  throw EOF;
    return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
  }

  public final long readLong()
      throws StopSignal
  {
    // The low word is masked to 32 bits. Without the mask, a negative low int would sign-extend
    // and subtract from the high word.
    final long retLong = ((long) (readInt()) << 32L) + ((long) readInt() & 0xFFFFFFFFL);
    return retLong;
  }

  public final float readFloat()
      throws StopSignal
  {
    final float retFloat = Float.intBitsToFloat(readInt());
    return retFloat;
  }

  public final double readDouble()
      throws StopSignal
  {
    final double retDouble = Double.longBitsToDouble(readLong());
    return retDouble;
  }

  public final GrowableCharBuffer readUTF(GrowableCharBuffer buf)
      throws StopSignal
  {
    return readUTFInto(this, buf);
  }

  public static final GrowableCharBuffer readUTFInto(BinaryReader is, GrowableCharBuffer buf)
      throws StopSignal
  {
    // The two-byte prefix counts encoded bytes, not chars. count tracks the bytes consumed, so the
    // loop stops exactly at that length.
    int utflen = is.readUnsignedShort();

    int count = 0;
    /* how many bytes have been consumed */

    countloop:
    while ( count < utflen )
    {
      // get next character
      final int c = is.readUnsignedByte();
      // The high nibble selects the form: 0-7 is one byte 0xxxxxxx, 12-13 is 110xxxxx plus one
      // continuation byte, and 14 is 1110xxxx plus two. Every other nibble falls to default.
      switch (c >> 4)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        {
          count++;
          // With a null buf the bytes are still consumed, so the string is skipped rather than
          // stored.
          if ( buf != null )  buf.appendChar((char) c);
          continue countloop;
        }//end case

        case 12:
        case 13:
        {
          count += 2;
          // count is raised before the continuation bytes are read, so a sequence that runs past
          // the declared length is rejected without consuming them.
          if ( count > utflen )  {  MALFORMED.fillInStackTrace();  throw MALFORMED;  }

          final int char2 = is.readUnsignedByte();
          if ( (char2 & 0xC0) != 0x80 )  {  MALFORMED.fillInStackTrace();  throw MALFORMED;  }
          // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
          if ( buf != null )  buf.appendChar((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
          continue countloop;
        }//end case

        case 14:
        {
          count += 3;
          if ( count > utflen )  {  MALFORMED.fillInStackTrace();  throw MALFORMED;  }

          final int char2 = is.readUnsignedByte();
          final int char3 = is.readUnsignedByte();
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
          {
            MALFORMED.fillInStackTrace();
            throw MALFORMED;
          }
          // For example, E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
          if ( buf != null )  buf.appendChar((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
          continue countloop;
        }//end case

        default:
        {
          // 10xxxxxx, 1111xxxx
          MALFORMED.fillInStackTrace();
          throw MALFORMED;
        }//end case
      }//end switch
    }//end while
    return buf;
  }//end method


  public static final String decodeUTF(byte[] byteArr)
      throws WriteEndSignal
  {
    final int byteCount        = byteArr.length;
    // The array is sized by the byte count, since every char takes at least one byte. sChar counts
    // the entries actually filled.
    final char[] charByteArr   = new char[byteCount];
    int count = 0;
    int byteCounter = 0;
    int sChar = 0;

    while ( count < byteCount )
    {
      // get next character
      byte onebyte = byteArr[byteCounter++];
      // Java bytes are signed, so the value is masked first; 0xC3 then yields nibble 12 instead of
      // a negative shift result.
      switch ((onebyte & 0xFF) >> 4)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          count++;
          charByteArr[sChar++] = (char) onebyte;
          continue;

        case 12:
        case 13:
        {
          count += 2;
          if ( count > byteCount )  {  MALFORMED.fillInStackTrace();  throw MALFORMED;  }

          // The byte sign-extends when widened to int, but the 0xC0 mask still sees the top bits:
          // 0xA9 becomes -87, and -87 & 0xC0 is 0x80.
          final int char2 = byteArr[byteCounter++];
          if ( (char2 & 0xC0) != 0x80 )  {  MALFORMED.fillInStackTrace();  throw MALFORMED;  }
          charByteArr[sChar++] = (char) (((onebyte & 0x1F) << 6) | (char2 & 0x3F));
          continue;
        }//end case

        case 14:
        {
          count += 3;
          if ( count > byteCount )  {  MALFORMED.fillInStackTrace();  throw MALFORMED;  }

          final int char2 = byteArr[byteCounter++];
          final int char3 = byteArr[byteCounter++];
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
          {
            MALFORMED.fillInStackTrace();
            throw MALFORMED;
          }
          charByteArr[sChar++] = (char) (((onebyte & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
          continue;
        }//end case

        default:
        {
          // 10xxxxxx, 1111xxxx
          MALFORMED.fillInStackTrace();
          throw MALFORMED;
        }//end case
      }
    }

    // Only the first sChar entries hold decoded chars.
    return new String(charByteArr, 0, sChar);
  }//end method
}//end class
