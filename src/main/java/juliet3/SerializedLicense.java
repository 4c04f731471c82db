/*
 * Serializable wrapper that writes a license's class name and class file bytes ahead of the
 * license itself, so a reader without that License subclass can still rebuild it. writeObject
 * emits the name, the bytes and then the license. readObject defines the bytes in a private loader
 * and reads the license through a LoaderHack copy living in that loader.
 */
package juliet3;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializedLicense implements Serializable
{
  public String     className_;
  public transient byte[]     classData_;
  public transient License    license_;
  private static Class loaderHackClass;

  private void writeObject(final ObjectOutputStream oos) throws IOException
  {
    oos.defaultWriteObject();
    oos.writeObject(classData_);
    oos.writeObject(license_);
  }

  /**
   * Any failure, including null or empty bytes that leave loadedClass null, is printed and
   * rethrown as a plain IOException, which makes License.tryReadLicenseFrom return null.
   */
  private void readObject(final ObjectInputStream ois) throws IOException
  {
    try {
      ois.defaultReadObject();
      final byte[] classBytes = (byte[])ois.readObject();
      final Class loadedClass = License.tryLoadYourClassIfExtendedLicense(className_, classBytes);
      final Class loaderHackClass =
          (SerializedLicense.loaderHackClass != null) ?
          SerializedLicense.loaderHackClass :
          (SerializedLicense.loaderHackClass = SerializedLicense.classForName("juliet3.LoaderHack"));
      final ClassLoader loader = loadedClass.getClassLoader();
      final Class xLoaderHackClass = loader.loadClass(loaderHackClass.getName());
      final LoaderHackInterface lhackI = (LoaderHackInterface)(xLoaderHackClass.newInstance());
      final License the_license_ = lhackI.readLicense(ois);
      classData_ = null;
      license_ = the_license_;
    }
    catch(final Throwable gtfo) {
      System.out.println(gtfo);
      gtfo.printStackTrace(System.out);
      throw new IOException();
    }
  }

  static Class classForName(final String name) {
    try {
      return (Class.forName(name));
    }
    catch(final ClassNotFoundException gtfo) {
      throw new NoClassDefFoundError(gtfo.getMessage());
    }
  }

  /**
   * The class bytes come from classdata and may be null when the class file cannot be read.
   */
  public SerializedLicense(final License license)
  {
    className_ = license.getClass().getName();
    classData_ = license.classdata();
    license_   = license;
  }
}
