/*
 * Gives SerializedLicense one shared type for calling a LoaderHack copy from another loader.
 */
package juliet3;

import java.io.IOException;
import java.io.ObjectInputStream;

public interface LoaderHackInterface {
  public License readLicense(final ObjectInputStream ois) throws IOException, ClassNotFoundException;
}
