/*
 * Holds process-wide static settings and file helpers: output flags, licence queries, a depth
 * counter, paths under the base directory, and two log files. Every path is built from baseDir,
 * which Launcher.launch sets from its optional argument. If it is never set, string concatenation
 * makes the paths begin with "null". Each open method closes and drops any writer it replaces, so
 * at most one log writer and one exception writer exist at a time.
 */
package app.view;

import java.io.PrintWriter;

import naja.buffer.GrowableCharBuffer;
import naja.io.FileSink;
import naja.io.FileUtil;

public final class AppFiles {

    /**
     * Only incremented here; getStackDepth reads it.
     */
    private static int depth = 0;

    public static boolean verbose = true;

    /**
     * Gates diagnostic output here, in CommentMatcher2.printState and in Launcher.launch.
     */
    public static boolean debug = false;
    
    public static boolean trace = false;

    /**
     * @return Whether the level 0 license counts as valid.
     */
    private static final boolean isLevel0Valid() {
        if (debug) {
            System.out.println("remember to change validLevel0License back!");
        }
        // Returns true whatever the debug setting.
        return true;
    }

    /**
     * @return Whether the level 1 license counts as valid.
     */
    public static final boolean isLevel1Valid() {
        if (debug) {
            System.out.println("remember to change validLevel1License back!");
        }
        return true;
    }

    /**
     * @return Indicates that a valid license is <b>not</b> present.
     */
    public static final boolean isUnlicensed() {
        // Both level checks return true, so this always yields false.
        return !isLevel0Valid() && !isLevel1Valid();
    }

    public static final void incrementDepth(String src) {
        depth++;
    }

    public static final int getStackDepth() {
        return depth;
    }

    public static boolean isTrial() {
        // Launcher.main prints caught errors only when this is false, which it always is.
        return false;
    }

    public static final String VENDOR_NAME = "examplevendor";

    public static final String APP_NAME = "examplevendor";

    public static String user;

    public static String profileName;

    public static String version;
    
    public static String locale;

    public static int portNumber;

    public static int maxSnapshots;

    public static String baseDir = null;
    
    public static String scriptsDir = null;

    private static String getBaseDir() {
        return baseDir;
    }

    private static final boolean ENABLED = false;

    private static final String LOG_FILE_NAME = "log.txt";

    private static FileSink logWriter = null;

    /**
     * Returns false without opening anything when log.txt does not already exist, unlike
     * openExceptionLog, which creates its file. An existing file is truncated, so earlier contents
     * are lost on each open.
     */
    public static boolean openLog() {
        if (logWriter != null) {
            logWriter.close();
        }
        logWriter = null;
        String logDir = getBaseDir();
        String path = logDir + FileUtil.SEPARATOR_ALIAS + LOG_FILE_NAME;
        if (!FileUtil.isFile(path)) {
            return false;
        }
        FileSink writer = new FileSink();
        if (!writer.openTruncate(path)) {
            return false;
        }
        logWriter = writer;
        return true;
    }

    public static void closeLog() {
        if (logWriter != null) {
            logWriter.close();
        }
        logWriter = null;
    }

    public static void writeLog(GrowableCharBuffer buffer) {
        // Writes are dropped silently while no log is open.
        if (logWriter != null) {
            logWriter.writeBuffer(buffer);
        }
    }

    private static final String EXCEPTION_FILE_NAME = "exceptions.txt";

    private static FileSink exceptionWriter = null;

    private static final GrowableCharBuffer exceptionBuffer = (new GrowableCharBuffer(
            1000));

    /**
     * Stack traces are printed into exceptionBuffer through this writer, then copied to the
     * exception file.
     */
    private static final PrintWriter exceptionPrinter = new PrintWriter(
            exceptionBuffer);

    /**
     * Creates exceptions.txt when it is missing and opens it for appending, so traces accumulate
     * across runs.
     */
    public static boolean openExceptionLog() {
        if (exceptionWriter != null) {
            exceptionWriter.close();
        }
        exceptionWriter = null;
        String logDir = getBaseDir();
        String path = logDir + FileUtil.SEPARATOR_ALIAS
                + EXCEPTION_FILE_NAME;
        if (!FileUtil.isFile(path)) {
            FileUtil.createFile(path);
        }
        FileSink writer = new FileSink();
        if (!writer.openAppend(path)) {
            return false;
        }
        exceptionWriter = writer;
        return true;
    }

    public static void closeExceptionLog() {
        if (exceptionWriter != null) {
            exceptionWriter.close();
        }
        exceptionWriter = null;
    }

    /**
     * Opens the exception log on first use; if that fails, the trace is dropped. The buffer is
     * cleared before printing and again after writing, so one trace never leaks into the next.
     */
    public static void logException(Throwable t) {
        if (exceptionWriter == null) {
            openExceptionLog();
        }
        if (exceptionWriter != null) {
            exceptionBuffer.clear();
            t.printStackTrace(exceptionPrinter);
            exceptionWriter.writeBuffer(exceptionBuffer);
            exceptionBuffer.clear();
        }
    }

    static String propertiesPath() {
        // With baseDir "/data" and profileName "main", this gives "/data/main.properties".
        return getBaseDir() + "/" + profileName + ".properties";
    }

    static String portPath() {
        return getBaseDir() + "/" + "port";
    }

    public static String licensesDir() {
        return getBaseDir() + "/" + "licenses";
    }

    public static String snapshotsDir() {
        return getBaseDir() + "/" + "snapshots";
    }

    public static String getSnapshotSuffix() {
        return null;
    }

    /**
     * Returns true when the directory already exists; otherwise returns whatever createDirectory
     * reports.
     */
    public static boolean ensureSnapshotsDir() {
        String dir = snapshotsDir();
        if (!FileUtil.isDirectory(dir)) {
            return FileUtil.createDirectory(dir);
        }
        return true;
    }

    /**
     * Built from the base directory; the static scriptsDir field is not read here.
     */
    public static String scriptsDir() {
        return getBaseDir() + "/" + "scripts";
    }

    public static String scriptExtension() {
        return ".txt";
    }

    public static boolean ensureScriptsDir() {
        String dir = scriptsDir();
        if (!FileUtil.isDirectory(dir)) {
            return FileUtil.createDirectory(dir);
        }
        return true;
    }

    /**
     * Turns a dotted name into a relative path: "a.b.c" becomes scriptsDir() + "/a/b/c.txt". A
     * null name returns null.
     */
    public static String scriptPathFor(String name) {
        if (name == null) {
            return null;
        }
        String restored = name.replace('.', '/');
        return scriptsDir() + "/" + restored + scriptExtension();
    }
}
