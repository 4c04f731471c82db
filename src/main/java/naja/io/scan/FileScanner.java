/*
 * Walks a directory tree on disk through one shared FileScanCallbacks. Each accepted ".java" file
 * is read whole into a ByteBuffer, decoded by TextDecoder and reported to an ArchiveWalker sink.
 * Files ending in .zip, .jar, .war or .ear are only reported and are never read. scanDirectory
 * fills the shared ScanOptions and starts the recursive scanFiles, which asks the callbacks
 * whether to stop, descend or read, and counts the files it could not read. loadFile and
 * loadFileIfChanged read and decode one file into the sink without the callbacks, and main prints
 * directory and root listings.
 */
package naja.io.scan;

import app.view.AppFiles;
import app.archive.SnapshotLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.filechooser.FileSystemView;

// ############################################################
// ##
// ##  class FileScanner
// ##
// ############################################################

public class FileScanner
{

    // ########
    // ####
    // ####  Reading files
    // ####
    // ########


         
        private static final FileScanCallbacks sharedReader = new FileScanCallbacks();


        /**
         * Returns the error count from scanFiles. All options are reset and then set on the one
         * static sharedReader, so scans that run at the same time would share options and buffer.
         */
        public static int scanDirectory
            (   naja.io.ArchiveWalker sink,
                final String dirpath,
                final boolean requireMatch,
                final boolean stripBom,
                final boolean reportPaths,
                final boolean ignoreCase,
                final boolean scanArchives
            )
        {
            final ScanOptions d = sharedReader.options;
            d.reset();
            d.requireMatch = requireMatch;
            d.stripBom = stripBom;
            d.ignoreCase = ignoreCase;
            d.scanArchives = scanArchives;
            d.sink = sink;
            d.active = true;
            d.reportPaths = reportPaths;
            final ScanCallbacks callbacks = sharedReader;
            // A path such as "d:" gets File.separator appended and becomes the drive root "d:\";
            // "d:\", "src" and single-character paths are left as they are.
            final String mydirpath = (dirpath.length()>1 && dirpath.charAt(dirpath.length()-1)==':') ? dirpath + File.separator : dirpath;
            // The debug print fires only for paths of length 0 or 1.
            if (AppFiles.debug && mydirpath.length()<=1) {
                System.out.println("dirpath: "+mydirpath);
            }
            final File dirfile = new File(mydirpath);
            return scanFiles(new File(mydirpath), callbacks);
        }


        /**
         * Recursion depth follows directory nesting. The return value counts the files that could
         * not be read. If anything escapes the per-file catch, for example from listFiles, the
         * result becomes 1 and any count gathered so far is discarded.
         */
        private static int scanFiles(final File dir, final ScanCallbacks callbacks)
        {
            int numErrors = 0;
            FileInputStream fis = null;
            FileChannel fc = null;

            try {
                final File[] files = dir.listFiles();
                // listFiles returns null when dir is not a directory or cannot be listed, and then
                // the result is 0.
                if (files==null) {
                    // nothing to do here
                }
                else {
                    for (int ii =0; ii<files.length; ii++) {
                        // Hidden entries are skipped before the stop check and are never passed to
                        // the callbacks.
                        if (!files[ii].isHidden()) {
                            // The stop check runs before each visible entry, so a stop takes
                            // effect between files and the partial error count is returned.
                            if (callbacks!=null && callbacks.shouldStop()) {
                                break;
                            }
                            final File file = files[ii];
                            final String filename = file.getPath();
                            final String namename = file.getName();
                            final long lastModified = file.lastModified();
                            // A directory that acceptDirectory rejects falls through to acceptFile
                            // as if it were a file. endDirectory is called only after a descent.
                            if (file.isDirectory() && callbacks.acceptDirectory(filename, namename, lastModified)) {
                                numErrors += scanFiles(file, callbacks);
                                callbacks.endDirectory(filename);
                            } else if (callbacks.acceptFile(file, namename, (int)file.length(), lastModified)) {
                                try {
                                    fis = new FileInputStream(file);
                                    fc = fis.getChannel();
                                    final int fileSize = (int)fc.size();
                                    // The buffer comes from SnapshotLoader.allocateBuffer, which
                                    // is given the previous buffer and the size. The result is
                                    // stored back in callbacks.buffer, so the next file passes it
                                    // in again.
                                    callbacks.buffer = SnapshotLoader.allocateBuffer(callbacks.buffer, fileSize, true);
                                    final ByteBuffer byteBuffer = callbacks.buffer;
                                    // Position 0 and limit fileSize let the read fill exactly the
                                    // first fileSize bytes: a 3000-byte file lands in 0..2999 even
                                    // when the buffer's capacity is larger.
                                    byteBuffer.position(0);
                                    byteBuffer.limit(fileSize);
                                        // There is a single read call, and if it returns fewer
                                        // bytes than the size, the file counts as one error and
                                        // processFile is not called.
                                        final int numRead = fc.read(byteBuffer);
                                    if (numRead!=fileSize) {
                                        numErrors += 1;
                                    }
                                    else {
                                        // processFile gets the whole file at offset 0, and any
                                        // decoding failure inside it is not added to numErrors.
                                        callbacks.processFile(file, byteBuffer, 0, fileSize, lastModified);
                                    }
                                } catch (final Throwable t) {
                                    // a file that cannot be read is counted as an error
                                    numErrors += 1;
                                }
                                // Closing the stream also closes the channel obtained from it.
                                // This runs after each file so that handles are not held through
                                // the loop; the finally block handles the outer exit.
                                if (fis!=null) {
                                    try { fis.close(); } catch (final IOException e) { }
                                }
                                fis = null;
                            }
                        }
                    } // end loop
                }
            } catch (final Throwable t) {
                // fatal error, reported as a single error
                numErrors = 1;
            } finally {
                if (fis!=null) {
                    try { fis.close(); } catch (final IOException e) { }
                } 
                fis = null;
                fc = null;
            } // end try

            return numErrors;

        } // end function




        /**
         * Load and decode a single file into the sink; returns the number
         * of decoded chars, or -1 on failure.
         */
        public static long loadFile(naja.io.ArchiveWalker sink, final String filepath, final boolean stripBom)
        {
            // checkUnchanged is false, so the expected size and time are ignored and the file is
            // always loaded.
            return loadFileInternal(sink, filepath, stripBom, false, 0, 0L);
        }

        /**
         * Load and decode a single file only if its size and lastModified
         * equal the expected values. Returns the number of decoded chars,
         * or -1 if the file does not match or on error.
         */
        public static long loadFileIfChanged(naja.io.ArchiveWalker sink, final String filepath, final boolean stripBom, final int expectedSize, final long expectedLastModified)
        {
            // Either value differing returns -1 without the file being opened.
            return loadFileInternal(sink, filepath, stripBom, true, expectedSize, expectedLastModified);
        }

        private static long loadFileInternal(
            naja.io.ArchiveWalker sink, 
            final String filepath, 
            final boolean stripBom, 
            final boolean checkUnchanged,
            final int expectedSize,
            final long expectedLastModified)
        {
            // ret stays -1 unless decoding succeeds, so a skipped load, a short read and any
            // exception all give -1.
            int ret = -1;

            FileInputStream fis = null;
            FileChannel fc = null;

            try {
                final File file             = new File(filepath);
                final String path           = file.getPath();
                final String namename       = file.getName();

                // These values come from File before the file is opened. The int cast of the
                // length is what is compared with expectedSize and later stored through setLimit.
                final int tempSize = (int)file.length();
                final long lastModified = file.lastModified();

                final boolean shouldLoad = !checkUnchanged
                    || (tempSize==expectedSize && lastModified==expectedLastModified);

                if (shouldLoad) {
                    fis = new FileInputStream(file);
                    fc = fis.getChannel();
                    final int fileSizeInt = (int)fc.size();
                    ((naja.io.LoggingWalker) sink).byteBuffer = SnapshotLoader.allocateBuffer(((naja.io.LoggingWalker) sink).byteBuffer, fileSizeInt, true);
                    // The sink must be a naja.io.LoggingWalker; otherwise the cast throws
                    // ClassCastException, which the catch below turns into -1.
                    final ByteBuffer byteBuffer = ((naja.io.LoggingWalker) sink).byteBuffer;

                    byteBuffer.position(0);
                    byteBuffer.limit(fileSizeInt);
                        final int numRead = fc.read(byteBuffer);
                    if (numRead!=fileSizeInt) {
                        ret = -1;
                    }
                    else {
                        // file successfully loaded, now decode it to chars
                        ret = TextDecoder.decodeToChars(byteBuffer, 0, fileSizeInt, sink); // at offset 0
                    }

                    // On success, the decoded count is reduced by countStripped when stripBom is
                    // set. The sink then records the file's size through setLimit and its
                    // lastModified through setOffset.
                    if (ret!=-1) {
                        final char[] decoded = sink.getBuffer();
                        if (stripBom) {
                            final int numStripped = TextDecoder.countStripped(decoded, 0, decoded, 0, ret);
                            ret -= numStripped;
                        }
                        sink.setLimit(tempSize);
                        sink.setOffset(lastModified);
                    }
                }
            } catch (final Throwable t) {
                // a file that cannot be read is reported as -1
                ret = -1;
            } finally {
                // Closing the stream also closes fc, on every path out of the try.
                if (fis!=null) {
                    try { fis.close(); } catch (final IOException e) { }
                } 
                fis = null;
                fc = null;
            } // end try

            return ret;

        } // end function



        /**
         * The concrete callbacks used by scanDirectory; every decision they make depends on
         * options and on the sink's answers.
         */
        public static class FileScanCallbacks extends ScanCallbacks
        {
            public final ScanOptions options = new ScanOptions();
            final boolean shouldStop()
            {
                if (options.active) {
                    return options.sink.isStopped();
                } else {
                    return false;
                }
            } // end function
            /**
             * Example: "Foo.java" has length 8, its last five chars match ".java", and with
             * ignoreCase set hasNoDotChars is also checked over the first 3 chars, "Foo". The name
             * must be longer than 5, so a bare ".java" is rejected.
             */
            final boolean acceptFile(final File dir, final String name, final int size, final long lastModified)
            {
                final int ii = name.length();
                char ch_a;
                char ch_v;
                char ch_a2;
                char ch_j;
                if (ii>5 
                    && ((ch_a = name.charAt(ii-1))=='a' || ch_a=='A') 
                    && ((ch_v = name.charAt(ii-2))=='v' || ch_v=='V') 
                    && ((ch_a2 = name.charAt(ii-3))=='a' || ch_a2=='A')
                    && ((ch_j = name.charAt(ii-4))=='j' || ch_j=='J')
                    && name.charAt(ii-5)=='.'
                    && (!options.ignoreCase || ZipScanner.hasNoDotChars(name, 0, ii-5)) 
                    )
                {
                    // With reportPaths set, the sink decides through onDotJavaFromDir; otherwise
                    // every matching name is read.
                    if (options.reportPaths) {
                        final String path = dir.getPath();
                        return options.sink.onDotJavaFromDir(path, size, lastModified);
                    }
                    return true;
                } // end if
                else if (options.scanArchives && ii>4) {
                    final int end = ii;
                    final char ch_p1 = name.charAt(end-1);
                    final char ch_i1 = name.charAt(end-2);
                    final char ch_z1 = name.charAt(end-3);
                    final char ch_d1 = name.charAt(end-4);
                    // Four 4-char suffixes are tested, .zip, .jar, .war and .ear, with letters in
                    // either case and an exact dot.
                    if (
                        ((ch_p1=='p' || ch_p1=='P')
                            && (ch_i1=='i' || ch_i1=='I') 
                            && (ch_z1=='z' || ch_z1=='Z') 
                            && ch_d1=='.')
                        || ((ch_p1=='r' || ch_p1=='R') 
                            && (ch_i1=='a' || ch_i1=='A') 
                            && (ch_z1=='j' || ch_z1=='J') 
                            && ch_d1=='.')
                        || ((ch_p1=='r' || ch_p1=='R') 
                            && (ch_i1=='a' || ch_i1=='A') 
                            && (ch_z1=='w' || ch_z1=='W') 
                            && ch_d1=='.')
                        || ((ch_p1=='r' || ch_p1=='R') 
                            && (ch_i1=='a' || ch_i1=='A') 
                            && (ch_z1=='e' || ch_z1=='E') 
                            && ch_d1=='.')
                        )
                    {
                        final String path = dir.getPath();
                        // The archive is reported with its path, size and time, and the result of
                        // onJarInDir is not used.
                        options.sink.onJarInDir(path, size, lastModified);
                    }
                }
                // Every name not accepted above, archives included, returns false here, so
                // scanFiles never reads archive files.
                return false;
            } // end function
            final void processFile
                (   final File dir, 
                    final ByteBuffer byteBuffer, 
                    final int fileOffset,
                    final int fileSize, 
                    final long lastModified
                )
            {
                // Offset 0 is passed whatever fileOffset holds; scanFiles also always passes 0.
                final String path = dir.getPath();
                // at this point we know we want to read this file
                decodeInto(options, path, byteBuffer, 0, fileSize, lastModified);
            } // end function
            private static void decodeInto
                (   final ScanOptions options, 
                    final String path, 
                    final ByteBuffer byteBuffer, 
                    final int fileOffset,
                    final int fileSize, 
                    final long lastModified
                )
            {
                int ret = -1;
                // decodeToChars writes chars into the sink's buffer and returns the end index, or
                // -1 on failure.
                ret = TextDecoder.decodeToChars(byteBuffer, fileOffset, fileSize, options.sink);
                // A failed decode reports nothing to the sink and is not counted by scanFiles.
                if (ret==-1) {
                    // error, unable to decode file to char[]
                } else {
                    final char[] decoded = options.sink.getBuffer();
                    if (options.stripBom) {
                        final int numStripped = TextDecoder.countStripped(decoded, 0, decoded, 0, ret);
                        ret -= numStripped;
                    }
                    // Reports the char count after stripping, together with the byte size and the
                    // time.
                    options.sink.onDotJavaRetrievedFromDir(path, ret, fileSize, lastModified);
                }
            } // end function
            final boolean acceptDirectory(final String path, final String name, final long lastModified)
            {
                // With ignoreCase set, a name that fails hasNoDotChars is rejected without the
                // sink being told.
                if (options.ignoreCase && !ZipScanner.hasNoDotChars(name, 0, name.length())) {
                    return false;
                } else {
                    // onDirEntered is called for every other visible directory, even when
                    // requireMatch is false. Descending needs both requireMatch and a true answer
                    // from the sink, so with requireMatch false no subdirectory is scanned.
                    final boolean ret = options.sink.onDirEntered(path, lastModified);
                    return options.requireMatch && ret;
                }
            } // end function
            final void endDirectory(final String path)
            {
                // Runs only after scanFiles returns from a directory that was descended into, so
                // it pairs with an onDirEntered call that returned true.
                options.sink.onDirExited(path);
            } // end function
        } // end class


    /**
     * Diagnostic entry point that prints the listing of a fixed drive path and the file system
     * roots; it does not use the scanning code.
     */
    public static void main(final String [] argvec)
    {
        final String path = "d:\\";
        final File file = new File(path);
        final File[] files = file.listFiles();
        // listFiles gives null when the path does not exist or is not a directory, and then
        // nothing is printed.
        if (files!=null) {
            for (int ii =0; ii<files.length; ii++) {
                if (!files[ii].isHidden()) {
                    System.out.println("--: "+files[ii].getPath());
                }
            }
        }



        final FileSystemView fsv = FileSystemView.getFileSystemView();

        System.out.println("-----------------------now trying File.listRoots()");
        File[] rootfiles = File.listRoots();
        if (rootfiles!=null) {
            for (int ii =0; ii<rootfiles.length; ii++) {
                final File file2 = rootfiles[ii];
                // FileSystemView supplies the display name and the floppy and drive flags for each
                // root.
                final String displayname = fsv.getSystemDisplayName(file2);
                final boolean floppy = fsv.isFloppyDrive(file2);
                final boolean drive = fsv.isDrive(file2);
                System.out.println("--"+ii+": "+file2.getPath()+", "+file2.getName()+", "+displayname+", floppy: "+floppy+", hd: "+drive);
                System.out.println("--: "+ii);
            }
        }


        System.out.println("-----------------------now trying getFileSystemView().getRoots()");
        // getRoots returns the roots of the file system view, which can differ from
        // File.listRoots.
        rootfiles = FileSystemView.getFileSystemView().getRoots();
        if (rootfiles!=null) {
            for (int ii =0; ii<rootfiles.length; ii++) {
                final File file2 = rootfiles[ii];
                System.out.println("--: "+file2.getPath());
            }
        }


    } // end main


    // ########
    // ####
    // ####  end Reading files
    // ####
    // ########


}
