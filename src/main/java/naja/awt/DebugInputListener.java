/*
 * Prints each keyboard, mouse and minimize event it gets to standard output, one value per line.
 * It also counts calls to tick and prints the count about once per interval. The handlers it does
 * not override, such as wheelRotated, focusLost and pressedKeyCode, keep the empty bodies of
 * InputEventListener and print nothing. The tick state lives in instance fields, so each instance
 * keeps its own count.
 */
package naja.awt;

/**
 * Debugging listener that prints the events it receives to standard output, and reports the tick rate about once
 * per second.
 */
final public class DebugInputListener extends InputEventListener
{
  /**
   * Prints the event name, then the key code and the alt, shift and ctrl flags, each on its own
   * line.
   */
  public void pressedPrimaryCommandKey(int vkcode, boolean altDown, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("pressedPrimaryCommandKey");
    System.out.println("           vkcode: " + vkcode);
    System.out.println("           altDown: " + altDown);
    System.out.println("           shiftDown: " + shiftDown);
    System.out.println("           ctrlDown: " + ctrlDown);
  }

  public void pressedAltExtendedCommandKey(int vkcode)
  {
    System.out.println("pressedAltExtendedCommandKey");
    System.out.println("           vkcode: " + vkcode);
  }

  public void pressedCtrlExtendedCommandKey(int vkcode)
  {
    System.out.println("pressedCtrlExtendedCommandKey");
    System.out.println("           vkcode: " + vkcode);
  }

  public void pressedCtrlAltExtendedCommandKey(int vkcode)
  {
    System.out.println("pressedCtrlAltExtendedCommandKey");
    System.out.println("           vkcode: " + vkcode);
  }

  public void pressedPrintableLatin1CharGeneratingKey(char ch)
  {
    System.out.println("pressedPrintableLatin1CharGeneratingKey: " + ch);
  }

  /**
   * The "sd, cd" line shows the shift and ctrl flags in that order; the mouse handlers below print
   * the same three lines.
   */
  public void mouseMovedOrDragged(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("mouseMovedOrDragged");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void pressedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("pressedLeftMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void releasedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("releasedLeftMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void clickedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("clickedLeftMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void doublePressedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("doublePressedLeftMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void triplePressedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("triplePressedLeftMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void pressedRightMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("pressedRightMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void releasedRightMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("releasedRightMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  public void clickedRightMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
  {
    System.out.println("clickedRightMouseButton");
    System.out.println("x, y: " + x + ", " + y);
    System.out.println("sd, cd: " + shiftDown + ", " + ctrlDown);
  }

  /**
   * Time of the last report, or -1 before the first tick.
   */
  long lastTickTime = -1;
  /**
   * Ticks counted since the last report, including the tick that triggers the report.
   */
  int tickCount = 0;
  /**
   * Static and not final, so a change affects every instance.
   */
  static long tickIntervalMillis = 1000;

  /**
   * Example: the first call at t=0 only records the time. Sixty more calls 17 ms apart reach
   * d=1020 on the sixtieth call, which prints "Received 60 ticks in 1020ms" and starts a new
   * count.
   */
  public void tick()
  {
    // The first call does not count as a tick; it only sets the start time.
    if (lastTickTime == -1) {
      lastTickTime = System.currentTimeMillis();
      return ;
    }
    long d = System.currentTimeMillis() - lastTickTime;
    tickCount ++;
    if (d >= tickIntervalMillis) {
      System.out.println("  ----  Received " + tickCount + " ticks in " + d + "ms");
      tickCount = 0;
      // The clock is read a second time here, so the next interval starts after the print rather
      // than at the time used for d.
      lastTickTime = System.currentTimeMillis();
    }
  }


  /**
   * Minimize and restore are printed as single lines with no values.
   */
  public void aboutToCarryOutMinimizeRequest()
  {
    System.out.println("just aboutToCarryOutMinimizeRequest");
  }

  public void restoredFromMinimized()
  {
    System.out.println("just restored from minimized");
  }

}
