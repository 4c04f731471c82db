package app.tree;

import app.view.FileSpec;

/** Empty implementations of all LoadRequest callbacks, so that clients
    only override the ones they need. */
public abstract class WalkListener extends LoadRequest
   {
   /**
    * Every callback is empty, and isCancelled stays false from LoadRequest. The class is still
    * abstract, so it must be subclassed.
    */
   public void onStepStart (String p)
      {
      }

   public void rejectPath (String p)
      {
      }

   public void beforeTree (IndexedFile f)
      {
      }

   public void afterTree (IndexedFile f)
      {
      }

   public void beforeFile (IndexedFile c)
      {
      }

   public void afterFile (IndexedFile f)
      {
      }

   public void failZipEntry (String path)
      {
      }

   public void failDirEntry (String path)
      {
      }

   /**
    * Gets the unit just stored; both failure callbacks get only the path.
    */
   public void onDone (String path, CacheItem file)
      {
      }

   public void beginZipEntry (IndexedFile f, String path)
      {
      }

   public void beginDirEntry (IndexedFile f, String path)
      {
      }

   // one walk per class-path spec: start, enter (when interrupted), finish
   public void startWalk (FileSpec spec)
      {
      }

   /**
    * These three are not part of LoadRequest, so only callers holding a WalkListener can reach
    * them.
    */
   public void finishWalk (FileSpec spec)
      {
      }

   public void onWalkEnter (FileSpec spec)
      {
      }
   };
