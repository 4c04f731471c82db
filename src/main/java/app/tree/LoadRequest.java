package app.tree;

/** Callbacks for the events of a tree traversal: the progress listener a load reports to. */
public abstract class LoadRequest
   {
   /**
    * Returns false unless a subclass overrides it.
    */
   public boolean isCancelled ()
      {
      // PathVisitor and SpecVisitor poll this through isStopped. Overriding it is the only way to
      // stop a walk.
      return false;
      }

   public abstract void onStepStart (String p);
   public abstract void rejectPath (String p);
   /**
    * The start and end callbacks bracket the walk of a directory tree; they get the TreeEntry
    * built for that directory path.
    */
   public abstract void beforeTree (IndexedFile directory);
   public abstract void afterTree (IndexedFile directory);

   public abstract void beforeFile (IndexedFile c);
   public abstract void afterFile (IndexedFile c);
   public abstract void failZipEntry (String path);
   public abstract void failDirEntry (String path);
   /**
    * Called with the unit only after it is parsed and stored. A failed entry gets failZipEntry or
    * failDirEntry instead.
    */
   public abstract void onDone (String path, CacheItem file);

   public abstract void beginZipEntry (IndexedFile f, String path);
   public abstract void beginDirEntry (IndexedFile f, String path);
   };
