/*
 * Copies the used part of a character buffer to the system clipboard and reads clipboard text
 * back, in both cases through DesktopUtil.
 */
package naja.io;

import naja.buffer.GrowableCharBuffer;

public final class ClipboardUtil
{

  public static boolean setClipboard(GrowableCharBuffer buf)
  {
    char[] chars = buf.getChars();
    int len = buf.getLength();
    // A missing array or a zero length returns true without touching the clipboard.
    if ( !(( chars != null ) && ( len != 0 ))  )
    {
      return true;
    }
    return DesktopUtil.setClipboard(chars, len);
  }//end method


  public static String getClipboard()
  {
    return DesktopUtil.getClipboard();
  }//end method

}//end class
