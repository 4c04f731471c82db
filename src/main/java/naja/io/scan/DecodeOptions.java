/*
 * Holds the settings and the sink that ClassFileHandler reads; reset puts every field back to
 * false or null.
 */
package naja.io.scan;

class DecodeOptions
{
     // ########################################
     // ####  data members
     // ####

     boolean stripBom;
     boolean ignoreCase;
     boolean scanArchives;
     naja.io.ArchiveWalker sink;
     /**
      * When false, ClassFileHandler.shouldStop returns false without touching sink.
      */
     boolean active;
     /**
      * When true, matching names go to sink, and its answer decides whether they are accepted.
      */
     boolean reportPaths;

     // ####
     // ####  end data members
     // ####
     // ########################################


    // ########################################
    // ####  typical methods
    // ####


    public final void reset()
    {
        this.stripBom = false;
        this.ignoreCase = false;
        this.scanArchives = false;
        this.sink = null;
        this.active = false;
        this.reportPaths = false;
    } // end function


    // ####
    // ####  END typical methods
    // ####
    // ########################################

} // end class
