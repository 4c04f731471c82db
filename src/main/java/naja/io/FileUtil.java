/*
 * Static path and file helpers: separator constants, root detection, whole-file character reads
 * and writes, creation and existence checks, and deletion of a chain of nested directories.
 * Failures are reported as null or false rather than thrown.
 */
package naja.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectList;

public final class FileUtil
{
  public static final char SEPARATOR =  File.separatorChar;

  /**
   * Both separator names hold the same platform character.
   */
  public static final char SEPARATOR_ALIAS =  SEPARATOR;

  public static final char PATH_SEPARATOR = File.pathSeparatorChar;

  public static final char PATH_SEPARATOR_ALIAS = File.pathSeparatorChar;


  public static int rootLength(String path)
  {
    if ( path == null )  return -1;

    // For a UNC path, the root ends at the first / or \ after the leading pair. "//host/share"
    // gives 6; with no later separator, the whole length is the root.
    if ( path.startsWith("//") || path.startsWith("\\\\") )
    {
      int i = path.indexOf('/', 2);
      int j = path.indexOf('\\', 2);
      int k = -1;
      if (i == -1)
        k = j;
      else if (j == -1)
        k = i;
      else
        k = i >= j ? j : i;
      if (k == -1)
        k = path.length();
      return k;
    }

    int firstTrunk = path.indexOf(':');
    if (firstTrunk != -1)
      return (firstTrunk + 1);// firstTrunk is index position before incrementing counter
    else
      return -1;

  }//end method



  public static char[] readChars(String absPath)
  {
    File file = new File(absPath);
    char[] arr = null;
    if ( file.exists() && file.isFile() )
    {
      try
      {
        // The array is sized by byte length and filled by one read call. Fewer chars can arrive,
        // for example with multi-byte encodings, and any remaining entries stay zero.
        int size = (int) file.length();
        char[] chars = new char[size];
        FileReader reader = new FileReader(file);
        reader.read(chars, 0, chars.length);
        reader.close();
        arr = chars;
      }
      catch (FileNotFoundException e1) { }
      catch (IOException ex) { }
    }
    return arr;
  }//end method


  public static boolean readInto(String absPath, GrowableCharBuffer buf)
  {
    File file = new File(absPath);
    boolean done = false;
    if ( file.exists() && file.isFile() )
    {
      try
      {
        int size = (int) file.length();

        // Reserve room for the whole file before reading into the backing array.
        buf.clearAndReserve(size);

        char[] chars = buf.getChars();
        FileReader reader = new FileReader(file);
        reader.read(chars, 0, size);
        reader.close();
        // The length is set to the byte count whatever the read returned. On failure the buffer is
        // cleared so no partial content is left.
        buf.setLength(size);
        done = true;
      }
      catch (FileNotFoundException e1)  {  buf.clear();  }
      catch (IOException e1)  {  buf.clear();  }
    }
    return done;
  }//end method


  public static boolean writeChars(String absPath, GrowableCharBuffer buf)
  {
    File file = new File(absPath);
    boolean done = false;
    try
    {
      FileWriter writer = new FileWriter(file, false);
      writer.write(buf.getChars(), 0, buf.getLength());
      writer.flush();
      writer.close();
      done = true;
    }
    catch (IOException e)  {  }
    return done;
  }//end method



  public static boolean deleteUpTo(File upTo, File dir)
  {
    boolean done = false;

    if ( dir != null && dir.exists() && dir.isDirectory() )
    {
      individualDelete:
      {
        File curDir;
        {
          File maxPath = null;
          File pathIter = null;
          try
          {
            // Both paths are canonicalized so that the equals checks below compare resolved
            // directories. An IOException here leaves done false.
            maxPath  = (upTo == null) ? null : upTo.getCanonicalFile();
            pathIter = (dir == null)  ? null : dir.getCanonicalFile();
          }
          catch (IOException ex)  {  break individualDelete;  }//error: io exception

          ObjectList toDelete = new ObjectList(20);
          // Collects dir and each ancestor up to but not including upTo, deepest first. With a
          // null upTo, the walk runs up to the file-system root.
          while ( pathIter != null && !pathIter.equals(maxPath) )
          {
            toDelete.add(pathIter);
            pathIter = pathIter.getParentFile();
          }

          curDir = pathIter;
          if ( curDir == null && maxPath != null )  break individualDelete;
          if ( curDir != null && maxPath == null )  break individualDelete;
          // Reached only when both are null or both non-null; both null means the whole chain is
          // deleted.
          if ( curDir != null && !curDir.equals(maxPath) )  break individualDelete;

          // Delete from the deepest directory upward, stopping at the first one that is not deleted
          for (int n = 0, len = toDelete.size(); n < len; ++n)
          {
            File fileIter = (File) toDelete.get(n);
            if ( !fileIter.delete() )
            {
              // File.delete refuses non-empty directories, so stopping here leaves every ancestor
              // of the failed entry in place.
              break;
            }
          }
        }
        // done means the chain check passed, not that every directory was deleted.
        done = true;
      }
    }
    return done;
  }



  public static boolean isFile(String absPath)
  {
    if ( absPath == null )  return false;
    File file = new File(absPath);
    return ( file.exists() && file.isFile() );
  }


  public static boolean isDirectory(String absPath)
  {
    if ( absPath == null )  return false;
    File file = new File(absPath);
    return ( file.exists() && file.isDirectory() );
  }


  public static boolean createFile(String absPath)
  {
    if ( absPath == null )  return false;
    // An existing file gives false, so true means this call created the file.
    if ( isFile(absPath) )  return false;
    return DesktopUtil.createNewFile2(absPath);
  }


  public static boolean createDirectory(String absPath)
  {
    if ( absPath == null )  return false;
    if ( isDirectory(absPath) )  return false;
    boolean success = false;
    try
    {
      File dirFile = new File(absPath);
      // mkdir creates only the last path segment, so a missing parent yields false. If it throws,
      // the result reports whether the directory exists anyway.
      success = dirFile.mkdir();
    }
    catch (Throwable ex)  {  success = isDirectory(absPath);  }
    return success;
  }

}//end class
