package app.tree;

/** Empty implementations of all TreeListener callbacks, so that clients
    only override the ones they need. */
public abstract class TreeListenerAdapter extends TreeListener
   {
   /**
    * Every callback is empty, and getFuture stays false from TreeListener. The class is still
    * abstract, so it must be subclassed.
    */
   public void compilePattern (String p)
      {
      }

   public void setPattern (String p)
      {
      }

   public void onNodeStart (IndexedFile f)
      {
      }

   public void onNodeEnd (IndexedFile f)
      {
      }

   public void onNodeVisit (IndexedFile c)
      {
      }

   public void onNodeSkip (IndexedFile f)
      {
      }

   public void onDirStart (String path)
      {
      }

   public void onDirEnd (String path)
      {
      }

   public void onFileMatch (String path, CacheItem file)
      {
      }

   public void onNodeText (IndexedFile f, String path)
      {
      }

   public void onNodeTextEnd (IndexedFile f, String path)
      {
      }
   };
