/*
 * Startup entry point: takes a home directory and a scripts path from the first two arguments,
 * putting fixed values in their place when fewer than two are given, and stores them in AppFiles.
 * It then copies its static version fields into AppFiles settings and reads each file in the
 * licenses directory as a signed license. Next it calls validate on those whose major version
 * equals major. Finally it hands all arguments to Launcher.main.
 */
package juliet3;

import app.view.AppFiles;
import app.view.ArgShifter;
import app.view.Launcher;

import java.io.File;
import java.util.Vector;

public class Main
{
  public static long startTime_    = 1007477164906L;
  public static long validForMs_   = 32486400000L;
  public static String  name       = "Juliet";
  public static int     major      = 4;
  /**
   * A negative minor marks a beta: buildPrintableVersionInfo turns 4, -2, 0 into "4.beta2.0".
   */
  public static int     minor      = -2;
  public static int     build      = 0;

  public static void main(java.lang.String [] args)
  {
    final int expectedArgs = 2;
    if (AppFiles.debug) {
    System.out.println("Starting Juliet: debug==" + AppFiles.debug);
    System.out.println("Juliet expects at least " + expectedArgs +
        " arguments: HomeDirectory DefaultEditor");
    System.out.println("Juliet expects at least " + expectedArgs +
                       " arguments: HomeDirectory DefaultEditor");
    }
    // Missing arguments are replaced by the whole fixed array, so any extra arguments given are
    // dropped too.
    if (args == null || args.length < expectedArgs) {
      System.out.println("You did not specify the required args, maybe you are debugging,");
      System.out.println("so I'll try and be sensible and set them for you.");
      final String [] borgArgs = {
        "C:\\dummyJuliet", "C:\\Program Files\\jEdit 4.1pre2\\jedit.exe" };
      args = borgArgs;
    }
    // Checks the count again before args[0] and args[1] are indexed; on failure it prints what was
    // given and exits with status 1.
    if (args == null || args.length < expectedArgs) {
      System.out.println("You did not specify the " + expectedArgs +
        " required args, will exit.");
      if (args != null) {
        for (int i=0; i<args.length; i++) {
          System.out.println("args[" + i + "] = " + args[i]);
        }
      }
      System.exit(1);
    }
    if (AppFiles.debug) {
      if (args != null) {
        for (int i=0; i<args.length; i++) {
          System.out.println("args[" + i + "] = " + args[i]);
        }
      }
    }

    String  tempHomeDir     = args[0];
    String  tempScriptsDir  = args[1];
    String  tempStartDir    = null;
    AppFiles.baseDir     = tempHomeDir;
    AppFiles.scriptsDir  = tempScriptsDir;
    ArgShifter.sendArgsToServer(args, 2);

    AppFiles.portNumber         = major;
    AppFiles.maxSnapshots       = minor;
    AppFiles.user               = name;
    AppFiles.profileName        = AppFiles.user;
    // The version string is derived from the same fields, so it must be built after they are
    // final; it is also reused as locale.
    AppFiles.version            = License.buildPrintableVersionInfo(major, minor, build);
    AppFiles.locale             = AppFiles.version;

    final File licensesDirFile = new File(AppFiles.licensesDir());
    final Vector allLicensesVec = new Vector(10);
    // listFiles returns null when the directory is missing or unreadable; then no license is
    // loaded and startup continues.
    final File [] licenseFiles = licensesDirFile.listFiles();
    if (licenseFiles != null) {
      System.out.println("There is a licenses directory: " +
                         licensesDirFile.getAbsolutePath());
      for (int fi=0; fi<licenseFiles.length; fi++) {
        final File lFile = licenseFiles[fi];
        // Subdirectories are skipped; a file that fails to read or verify is reported and left out
        // of the list.
        if (lFile.isFile()) {
          final License l = License.tryReadLicenseFrom(lFile);
          if (l == null) {
            System.out.println(lFile.getName() + " is NOT a valid license.");
          }
          else {
            System.out.println(lFile.getName() + " looks like a valid license.");
            allLicensesVec.addElement(l);
          }
        }
      }
    }
    // Licenses of other major versions stay in the list passed to validate but are not validated
    // themselves.
    for (int li=0; li<allLicensesVec.size(); li++) {
      final License currLicense = (License)allLicensesVec.elementAt(li);
      if (currLicense.major == major) {
        currLicense.validate(allLicensesVec);
        System.out.println("Just validated a license: " + currLicense.description);
      }
    }

    Launcher.main(args);
  }
}
