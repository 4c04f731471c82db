package naja.awt;

import naja.awt.font.FontProvider;
import naja.awt.font.WindowBase;
import naja.awt.javaimpl.JavaToolkit;

/**
 * Window system back end: screen, fonts, drawing contexts, window peers, system colours and
 * cursors. The only implementation is JavaToolkit.
 */
public abstract class Toolkit2
{

  /**
   * The JavaToolkit singleton, created on first use.
   */
  public static Toolkit2 getInstance()
    { return JavaToolkit.getInstance(); }

  /**
   * This class has no fields, so the screen size is asked of the back end on every call.
   */
  public abstract int getScreenWidth();

  public abstract int getScreenHeight();

  /**
   * The name, style and size are handed to the back end as given; nothing is checked here.
   */
  public abstract FontProvider createFont(String name, int style, int size);

  public abstract RenderContext createRenderContext();

  /**
   * Creates the peer of a new window at the given screen bounds.
   */
  public abstract WindowBase createWindow(String title, int x, int y, int w, int h);

  /**
   * System colour by Windows GetSysColor index (0 scrollbar, 15 control face, 16 shadow,
   * 18 control text, 20 highlight, ...).
   */
  public abstract ColorSpec createColor(int index);

  /**
   * Cursor ids 0 to 29; 0 is the default arrow.
   */
  public abstract void setCursor(DragSource2 window, int cursorId);

  /**
   * The id last given to setCursor for this window.
   */
  public abstract int stateOf(DragSource2 window);

}
