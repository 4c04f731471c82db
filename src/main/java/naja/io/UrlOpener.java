package naja.io;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a web address in the system browser (DesktopUtil.openUrl, for http links).
 */
public final class UrlOpener
{
  /**
   * Throws IOException when there is no desktop, the desktop cannot browse, the address is
   * malformed or the browser cannot be started.
   */
  public static void open(String url) throws IOException
  {
    // This is checked first because getDesktop and browse throw unchecked exceptions when the
    // desktop or the BROWSE action is unsupported; callers get an IOException instead.
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
      throw new IOException("cannot open a browser for " + url);
    try
    {
      Desktop.getDesktop().browse(new URI(url));
    }
    catch (URISyntaxException ex)  {  throw new IOException(ex.toString());  }
  }
}
