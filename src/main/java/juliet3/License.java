/*
 * A serializable product license (creation time, name, description, major and minor version) plus
 * static helpers that sign it to a file and verify it back. tryWriteLicenseTo wraps the license in
 * a SerializedLicense, signs it with a DSA private key and serializes the SignedObject.
 * tryReadLicenseFrom reads that object, checks it against the public key and unwraps the license.
 * classdata supplies the concrete subclass's class file bytes for the wrapper to carry, and
 * tryLoadYourClassIfExtendedLicense defines those bytes in a fresh loader when reading. validate
 * is a hook that Main calls on licenses of the matching major version.
 */
package juliet3;

import app.view.AppFiles;
import app.view.LicenseKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignedObject;
import java.util.Vector;

public abstract class License implements Serializable {
  static final long serialVersionUID = 1L;

  public long    created;
  public String  name;
  public String  description;
  public int     major;
  public int     minor;

  /**
   * Transient, so it is never serialized; it starts empty, which makes classdata fall through to
   * reading the class resource.
   */
  public transient byte[] classData_ = new byte[0];

/**
 * Stores every argument except name, which is always set to "Juliet"; it returns this so the call
 * can be chained after construction.
 */
public License init(final long created, final String name,
			    final String desc, final int major, final int minor)
	{
		this.created     = created;
		this.name        = "Juliet";
		this.description = desc;
		this.major       = major;
		this.minor       = minor;

		return this;
	}

  /**
   * Uses absolute values of all three numbers; a negative minor marks a beta and inserts "beta"
   * before it. Example: (4, -2, 0) gives "4." then "4.beta" then "4.beta2." and finally
   * "4.beta2.0".
   */
  public static final String buildPrintableVersionInfo(final int major,
                                                       final int minor, final int build)
  {
    final int maj =  (major >= 0 ? major : -major);
    final int min =  (minor >= 0 ? minor : -minor);
    final int bui =  (build >= 0 ? build : -build);
    String version = Integer.toString(maj) + ".";
    if (minor < 0) version = version + "beta";
    version = version + Integer.toString(min) + ".";
    version = version + Integer.toString(bui);
    return version;
  }

  /**
   * Empty hook; Main passes the whole list of loaded licenses so an override can compare against
   * the others.
   */
  public void validate(final Vector licenses) { }

  /**
   * Returns the cached bytes when non-empty; otherwise it reads this object's concrete class file
   * as a resource of its own loader. Returns null when the resource is missing or reading throws.
   */
  public final byte[] classdata()
  {
    if (classData_ != null && classData_.length > 0) return classData_;

    final Class c = this.getClass();
    final String cls = c.getName();
    final String rsrc = cls.replace('.','/') + ".class";
    final ClassLoader loader = c.getClassLoader();
    final URL classURL = loader.getResource(rsrc);
    if (classURL == null) return null;
    try {
      final InputStream classIn = (InputStream)classURL.getContent();
      final byte[] classBytes = new byte[classIn.available()];
      classIn.read(classBytes);
      return classBytes;
    }
    catch(final Throwable gtfo) { System.out.println(gtfo); }
    return null;
  }

  /**
   * Same resource lookup for any class, but it also returns null when the resource content is not
   * an InputStream.
   */
  public static final byte[] classdata(final Class class_)
  {
    final String name = class_.getName();
    final String rsrcName = name.replace('.','/') + ".class";
    final ClassLoader loader = class_.getClassLoader();
    final URL rsrcURL = loader.getResource(rsrcName);
    if (rsrcURL == null) return null;
    try {
      final Object content = rsrcURL.getContent();
      byte[] classBytes = null;
      if (content instanceof InputStream) {
        final InputStream classIn = (InputStream)content;
        classBytes = new byte[classIn.available()];
        classIn.read(classBytes);
      }
      return classBytes;
    }
    catch(final Throwable gtfo) { System.out.println(gtfo); }
    return null;
  }

  /**
   * Cached LoaderHack class, filled on the first loadClass call of any custom loader.
   */
  private static Class loaderHackClass;

  /**
   * Returns null for null or empty bytes, or when loading fails. The loader's parent is the system
   * class loader and is asked first, so the supplied bytes are used only when the system loader
   * cannot find className.
   */
  public static final Class tryLoadYourClassIfExtendedLicense(
    final String className, final byte[] classBytes)
  {
    if (classBytes == null || classBytes.length==0)
      { return null; }

    final ClassLoader parent = ClassLoader.getSystemClassLoader();
    final ClassLoader loader = new ClassLoader(parent) {

      private final byte[] bytes;
      private String loadedName;
      private Class  loadedClass;
      private Class helperClass;

      private final void initLoader(final ClassLoader loader)
        { }

      {
        bytes = classBytes;
        loadedName  = null;
        loadedClass = null;
        helperClass = null;
        initLoader(parent);
      }

      // A request for LoaderHack gets a copy defined inside this loader from LoaderHack's own
      // class file, cached in helperClass. Code in that copy resolves classes through this loader,
      // so it can deserialize a license whose class exists only in the supplied bytes. Every other
      // name goes through normal parent-first delegation.
      public Class loadClass(final String name, final boolean resolve)
          throws ClassNotFoundException
      {
        final Class loaderHackClass =
            (License.loaderHackClass != null) ?
            License.loaderHackClass :
            (License.loaderHackClass = License.classForName("juliet3.LoaderHack"));

        // the LoaderHack helper is defined in this loader so it can see the license class
        if (name.equals(loaderHackClass.getName())) {
          if (helperClass != null) return helperClass;
          final Class hackClass = (License.loaderHackClass != null) ?
                     License.loaderHackClass :
                     (License.loaderHackClass = License.classForName("juliet3.LoaderHack"));
          final byte[] hackBytes = License.classdata(hackClass);
          helperClass = defineClass(name, hackBytes, 0, hackBytes.length);
          if (helperClass != null) resolveClass(helperClass);
          return helperClass;
        }
        return super.loadClass(name, resolve);
      }

      // Defines the bytes under the first name asked for and remembers it. Later calls return that
      // class only for the same name, otherwise null; a failed define also yields null.
      protected Class findClass(final String name) throws ClassNotFoundException {
        Class lclass = null;
        try {
          if (loadedName == null) {
            loadedName  = name;
            loadedClass = defineClass(name, bytes, 0, bytes.length);
            lclass = loadedClass;
            return lclass;
          }
          else {
            lclass = loadedName.equals(name) ? loadedClass : null;
          }
        }
        catch(final Throwable gtfo) { lclass = null; }
        return lclass;
      }

    };

    Class class_ = null;
    try {
      class_ = loader.loadClass(className);
    }
    catch(final ClassNotFoundException gtfo) {
      gtfo.printStackTrace(System.out);
    }

    return class_;
  }

  public void debugs()
  {
    System.out.println("----------: " + this);
    System.out.println("created: " + this.created);
    System.out.println("name: " + this.name);
    System.out.println("description: " + this.description);
    System.out.println("major: " + this.major);
    System.out.println("minor: " + this.minor);
  }

  /**
   * Returns null when the signature does not verify and when any step throws, such as a missing
   * file, a wrong object type or a failing key lookup. getObject deserializes a SerializedLicense,
   * whose readObject rebuilds the concrete License.
   */
  public static License tryReadLicenseFrom(final File file)
  {
    License license_;
    try {
      final PublicKey publicKey = LicenseKeys.publicKey();
      if (AppFiles.debug) System.out.println("got public key: " + publicKey);
      final Signature signature  = Signature.getInstance("SHA1withDSA");
      final InputStream is = new FileInputStream(file);
      final ObjectInputStream ois = new ObjectInputStream(is);
      final SignedObject signedObject = (SignedObject)ois.readObject();
      ois.close();
      if (signedObject.verify(publicKey, signature)) {
        final SerializedLicense sLicense = (SerializedLicense)signedObject.getObject();
        license_ = sLicense.license_;
        if (AppFiles.debug) {
          System.out.println("success :) ");
          license_.debugs();
        }
      }
      else return null;
    }
    catch(final Throwable gtfo) {
      System.out.println(gtfo);
      license_ = null;
    }
    return license_;
  }

  /**
   * Returns true only after the signed object has been written, flushed and closed; any exception
   * leaves it false.
   */
  public static boolean tryWriteLicenseTo(final License license, final File file)
  {
    boolean licenseWritten = false;
    try {
      final PrivateKey privateKey = LicenseKeys.
          privateKey(LicenseKeys.privateKeyBytes);
      if (AppFiles.debug) System.out.println("got private key");
      final Signature signature  = Signature.getInstance("SHA1withDSA");
      final SignedObject signedObject =
        new SignedObject(new SerializedLicense(license), privateKey, signature);
      final OutputStream os = new FileOutputStream(file);
      final ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeObject(signedObject);
      oos.flush();
      oos.close();
      licenseWritten = true;
      if (AppFiles.debug)
        System.out.println("OK, generated license file to: " + file.getAbsolutePath());
    }
    catch(final Throwable gtfo){
      if (AppFiles.debug)
        System.out.println(gtfo);
    }
    return licenseWritten;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so callers need not handle a checked
   * exception.
   */
  static Class classForName(final String name) {
    try {
      return (Class.forName(name));
    }
    catch(final ClassNotFoundException gtfo) {
      throw new NoClassDefFoundError(gtfo.getMessage());
    }
  }

  //////////////////////////////////////////////////
  //
  // boilerplate
  //
  //////////////////////////////////////////////////

  public License() { }

  /**
   * Like init, it ignores the name argument and stores "Juliet".
   */
  public License(
      final long    created,     final String  name,
      final String  description, final int     major,
      final int     minor)
	{
    this.created     = created;
    this.name        = "Juliet";
    this.description = description;
    this.major       = major;
    this.minor       = minor;
  }

}
