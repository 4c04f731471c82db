/*
 * Static desktop helpers for reading and writing text files, the system clipboard, opening URLs or
 * scripts, and querying file-system roots. The file-comparison and scanning methods pass their
 * arguments unchanged to FileScanner or ZipScanner and return those results. Most methods absorb
 * failures and report them as false or null instead of throwing.
 */
package naja.io;

import app.view.AppFiles;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import naja.buffer.GrowableCharBuffer;
import naja.io.scan.FileScanner;
import naja.io.scan.ZipScanner;

public final class DesktopUtil
{
  public static final char[] readChars(File file)
  {
    char[] chars = null;
    if ( file != null && file.exists() && file.isFile() )
    {
      FileReader reader = null;
      try
      {
        reader = new FileReader(file);
        // The buffer is sized from the file's byte length. The result is kept only when a single
        // read fills it exactly; otherwise, or on any exception, null is returned.
        char[] buffer = new char[(int) file.length()];
        if ( reader.read(buffer) == buffer.length )
        {
          chars = buffer;
        }
      }
      catch (Throwable ex)  {  chars = null;  }
      finally
      {
        try  {  if(reader != null)  reader.close();  }
        catch (Throwable ex)  {  }
      }
    }
    return chars;
  }


  public static final boolean writeText(File file, GrowableCharBuffer buffer)
  {
    if ( file == null )  return false;
    boolean success = false;

    FileOutputStream fop = null;
    FileWriter writer    = null;
    try
    {
      // Truncate the file first, then reopen it for writing
      fop = new FileOutputStream(file, false);
      // Opening with append set to false already empties the file. The stream is then truncated,
      // closed, and reopened, and the writer uses the descriptor of the second stream.
      fop.getChannel().truncate(0);
      fop.close();
      fop = new FileOutputStream(file, false);

      writer = new FileWriter(fop.getFD());
      String text = (buffer != null) ?  buffer.toString()  :  null;
      if ( text != null )  writer.write(text);
    }
    catch (Throwable e1)  {  }
    finally
    {
      if ( writer != null )
      {
        try  {  writer.flush();  }  catch (Throwable ex1) {  }
        try  {  writer.flush();  }  catch (Throwable ex1) {  }
        try  {  writer.close();  }  catch (Throwable ex2) {  }
        // success is set whenever the writer was created, so it reflects that the file was opened
        // rather than that the text was written. A null buffer leaves the file empty.
        success = true;
      }
    }
    return success;
  }


  static boolean setClipboard(char[] chars, int length)
  {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Clipboard clipboard = toolkit.getSystemClipboard();
    // Only the first length chars are copied into the clipboard string.
    String str = new String(chars, 0, length);
    StringSelection strSel = new StringSelection(str);
    // A null owner means no callback runs when another program replaces the contents.
    clipboard.setContents(strSel, null);
    return true;
  }


  static String getClipboard()
  {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Clipboard clipboard = toolkit.getSystemClipboard();
    Transferable trans = clipboard.getContents(null);
    String result = null;
    try
    {
      // This returns null whenever the clipboard holds no string flavor or the transfer throws.
      result = (String) trans.getTransferData(DataFlavor.stringFlavor);
      return result;
    }
    catch (Throwable ex)  {  return null;  }
  }//end method


  public static boolean openUrl(String url)
  {
    boolean success = true;
    if ( url.startsWith("http://") )
    {
      try
      {
        UrlOpener.open(url);
      }
      catch (java.io.IOException ex)  {  success = false;  }
    }
    else
    {
      String loc = AppFiles.scriptsDir;
      success = ProcessRunner.execArgs(new String[] {loc, url}) != null;
    }
    return success;
  }



  static boolean createNewFile2(String fullpath)
  {
    if ( fullpath == null )  return false;
    boolean esito = false;
    // createNewFile returns false when the file already exists; an IOException also leaves the
    // result false.
    try  {  esito = (new File(fullpath)).createNewFile();  }
    catch (IOException ex)  {  }
    return esito;
  }


  public static int diffFiles(
    ArchiveWalker walker,
    String fullpath1, String fullpath2,
    boolean normalize, boolean ignoreCase, boolean ignoreWhiteSpace,
    boolean changesOnly)
  {
    int errors = ZipScanner.scanMapped(walker,
      fullpath1, fullpath2,
      normalize, ignoreCase, ignoreWhiteSpace, changesOnly);

    if ( AppFiles.debug ) System.out.println("errors: "+errors);

    return errors;
  }//end method


  public static long countBytes(ArchiveWalker walker,
      String fullpath, boolean isTarget)
  {
    return FileScanner.loadFile(walker, fullpath, isTarget);
  }


  public static int checkErrors(
      ArchiveWalker walker, String fullpath, boolean recurseInto,
      boolean normalize, boolean ignoreCase, boolean ignoreWhiteSpace,
      boolean changesOnly)
  {
    return checkErrorsReport(
        walker, fullpath, recurseInto, normalize, ignoreCase,
        ignoreWhiteSpace, changesOnly);
  }


  public static int checkErrorsReport(
      ArchiveWalker walker, String fullpath, boolean recurseInto,
      boolean normalize, boolean ignoreCase, boolean ignoreWhiteSpace,
      boolean changesOnly)
  {
    int errors = FileScanner.scanDirectory(walker, fullpath, recurseInto,
        normalize, ignoreCase, ignoreWhiteSpace, changesOnly);

    // The count is printed only when it is positive and debug output is on; the value is returned
    // either way.
    if ( errors > 0 )
    {
      if ( AppFiles.debug )  System.out.println("errors: "+errors);
    }
    return errors;
  }


  public static long countBytesLimit(ArchiveWalker walker,
      String fullpath, boolean isDiffMode,
      int maxBytesPerIteration, long fileOffset)
  {
    return FileScanner.loadFileIfChanged(walker, fullpath, isDiffMode,
        maxBytesPerIteration, fileOffset);
  }//end method


  public static long compareBinary(
      ArchiveWalker walker, String fullpath, long fileOffset,
         int maxBytesPerIteration, long isTarget,
         long maxLimit, boolean doClear)
  {
    // The int casts keep only the low 32 bits of each long argument, so offsets or limits beyond
    // the int range wrap.
    return ZipScanner.findEntryOffsetInFile(walker, fullpath, (int) fileOffset,
        maxBytesPerIteration, (int) isTarget, (int) maxLimit, doClear);
  }


  public static File[] listRoots() { return File.listRoots(); }
  public static boolean isFloppyDrive2(File drive)
  {
    FileSystemView view = FileSystemView.getFileSystemView();
    return view.isFloppyDrive(drive);
  }

  public static String displayName(File file)
  {
    FileSystemView view = FileSystemView.getFileSystemView();
    String name = view.getSystemDisplayName(file);
    // The system display name may be null, in which case the raw path is shown instead.
    return (name != null) ? name : file.getPath();
  }


  // ------------- Main --------------

  public static void main(String[] args)
  {
  }//end method

}//end class
