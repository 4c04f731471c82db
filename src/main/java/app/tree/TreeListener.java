package app.tree;

/** Callbacks for the events of a tree traversal. */
public abstract class TreeListener
   {
   /**
    * Returns false unless a subclass overrides it.
    */
   public boolean getFuture ()
      {
      return false;
      }

   public abstract void compilePattern (String p);
   public abstract void setPattern (String p);
   /**
    * The start and end callbacks bracket a node, and they take an IndexedFile despite the
    * parameter name.
    */
   public abstract void onNodeStart (IndexedFile directory);
   public abstract void onNodeEnd (IndexedFile directory);

   public abstract void onNodeVisit (IndexedFile c);
   public abstract void onNodeSkip (IndexedFile c);
   public abstract void onDirStart (String path);
   public abstract void onDirEnd (String path);
   public abstract void onFileMatch (String path, CacheItem file);

   public abstract void onNodeText (IndexedFile f, String path);
   public abstract void onNodeTextEnd (IndexedFile f, String path);
   };
