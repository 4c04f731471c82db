/*
 * Reads the next object as a License; SerializedLicense calls it through a copy defined in the
 * license's class loader.
 */
package juliet3;

import java.io.IOException;
import java.io.ObjectInputStream;

public class LoaderHack implements LoaderHackInterface
{
  public License readLicense(final ObjectInputStream oos)
      throws IOException, ClassNotFoundException
  {
    return (License)oos.readObject();
  }
}
