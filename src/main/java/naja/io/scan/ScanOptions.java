/*
 * Settings and sink read by FileScanner.FileScanCallbacks; scanDirectory resets this object and
 * fills it in again for each scan.
 */
package naja.io.scan;

class ScanOptions
{
    // ########################################
    // ####  data members
    // ####

    boolean stripBom;
    /**
     * Must be true for scanFiles to descend into any subdirectory.
     */
    boolean requireMatch;
    boolean ignoreCase;
    boolean scanArchives;
    naja.io.ArchiveWalker sink;
    /**
     * When false, shouldStop returns false without touching sink.
     */
    boolean active;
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
        this.requireMatch = false;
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
