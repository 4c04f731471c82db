/*
 * Writes bytes and single-byte text to a file stream that the sink owns until close is called or
 * another open replaces it. Each open method builds a stream and hands it to setStream, which
 * closes any previous stream. Write methods return the number of bytes written, or -1 when no
 * stream is open or an IOException occurs.
 */
package naja.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import naja.buffer.GrowableCharBuffer;

public final class FileSink
{

  // Written in place of chars outside the single-byte range
  private static final byte REPLACEMENT = (byte) '?';


  private FileOutputStream stream;
  private int pos;

  public FileSink()
  {
    stream = null;
    // pos is given -1 here and is not read by any method shown.
    pos = -1;
  }

  public final boolean openAppend(String path)
  {
    FileOutputStream fos = null;
    try  {  fos = new FileOutputStream(path, true);  }
    catch (FileNotFoundException ex)  {  }//error: unwritable

    return setStream(fos);
  }


  public final boolean openTruncate(String path)
  {
    FileOutputStream fos = null;
    try
    {
      FileOutputStream fop = new FileOutputStream(path, false);
      fop.getChannel().truncate(0);
      fop.close();
      // Truncating and reopening yields an empty file. On any failure fos stays null, so setStream
      // closes the old stream and the sink is left closed.
      fos = new FileOutputStream(path, false);
    }
    catch (FileNotFoundException ex)  { }
    catch (IOException ex)  { }

    return setStream(fos);
  }


  private final boolean setStream(FileOutputStream outStream)
  {
    // A different stream, including null, closes the current one first, so the sink never holds
    // two streams.
    if ( stream != outStream )  close();
    stream = outStream;
    return stream != null;
  }


  public final void close()
  {
    if ( stream != null )
    {
      try {  stream.close();  }
      catch (IOException ex)  {  }
    }
    stream = null;
  }


  public final int writeByte(byte b)
  {
    int amount = -1;
    try
    {
      if ( stream != null )
      {
        stream.write(b);
        amount = 1;
      }
    }
    catch(IOException ex)  {  amount = -1;  }
    return amount;
  }


  public final int writeBytes(final byte[] bytes, int begin, int reqLen)
  {
    int amount = -1;
    try
    {
      if ( stream != null )
      {
        stream.write(bytes, begin, reqLen);
        amount = reqLen;
      }
    }
    catch (IOException ex)  {  amount = -1;  }
    return amount;
  }


  public final int writeChar(char c)
  {
    if ( stream == null )  return -1;
    byte b;
    // A char is written as its low byte only when its high byte is zero. For example, 'é' (0xE9)
    // becomes the byte 0xE9, while '€' (0x20AC) becomes '?'.
    if ( (c & 0xFF00) == 0 )  {   b = (byte) c;   }
    else  {   b = REPLACEMENT;   }
    return writeByte(b);
  }


  public final int writeChars(final char[] chars, int start, int max)
  {
    if ( stream == null )  return -1;

    // Converts and writes the max chars from start.
    byte[] bytes = new byte[max];
    // All chars are converted into one array first so that the stream receives a single write
    // call.
    for (int i = 0; i < max; ++i)
    {
      char c = chars[start + i];
      byte b;
      if ( (c & 0xFF00) == 0 )  {   b = (byte) c;   }
      else  {   b = REPLACEMENT;   }

      bytes[i] = b;
    }
    return writeBytes(bytes, 0, bytes.length);
  }

  public final int writeBuffer(GrowableCharBuffer buf)
  {
    if ( stream == null )  return -1;

    // Only the used length is written, not the full backing array.
    char[] chars = buf.getChars();
    int count    = buf.getLength();
    return writeChars(chars, 0, count);
  }


  public static void main(String[] args)
  {
  }



}//end class
