package naja.io;

import java.io.File;

/**
 * Tracks a path's existence and modification time, reporting whether either changed since the last
 * check.
 */
public final class FileWatcher
{
  private File file;
  private boolean tracking;

  private boolean exists;
  private boolean hasTime;
  private long lastModified;


  public FileWatcher()
  {
    file = null;
    tracking = false;
    exists = hasTime = false;
  }//end constructor


  public FileWatcher(String pathname)
  {
    this();
    setPath(pathname);
  }//end constructor



  public final String getPath()
  {
    // Throws if no path has been set, since file is null until then.
    return file.getPath();
  }//end method


  public final void setPath(String pathname)
  {
    reset();

    tracking = true;
    file = new File(pathname);

    // This branch returns early, and lastModified becomes the value File gives for a missing
    // file.
    if ( !file.exists() )
    {
      exists = hasTime = false;
      lastModified = file.lastModified();
      return;
    }

    exists = true;
    lastModified = file.lastModified();
    hasTime = (lastModified != 0L);
  }//end method


  public final boolean hasChanged()
  {
    if ( !tracking )  return false;

    boolean lastExist = exists;
    boolean lastTime  = hasTime;
    long lastHold     = lastModified;

    exists    = file.exists();
    lastModified = file.lastModified();
    hasTime = (lastModified != 0L);

    // Each call moves the snapshot forward, so one change is reported only once.
    return ( (exists != lastExist) || (hasTime != lastTime) || (lastModified != lastHold) );
  }//end method


  public final void reset()
  {
    clearTracking();
  }//end method


  private final void clearTracking()
  {
    tracking = false;
  }//end method

}//end class
