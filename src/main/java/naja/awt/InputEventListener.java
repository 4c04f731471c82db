/*
 * Base listener for keyboard, mouse, wheel, focus, tick and window events. Subclasses override
 * only the handlers they need, as DebugInputListener does. Mouse-style handlers take a position
 * and the shift and ctrl state. Window-wide focus events use the overloads without parameters.
 */
package naja.awt;

/*
 Receives keyboard, mouse, tick and window lifecycle events.
 Every handler does nothing by default; the is* queries answer true.
*/
public class InputEventListener
{
  /**
   * Each CODE_n constant equals n.
   */
  public static final int CODE_1 = 1;
  public static final int CODE_2 = 2;
  public static final int CODE_3 = 3;
  public static final int CODE_4 = 4;
  public static final int CODE_5 = 5;
  public static final int CODE_6 = 6;
  public static final int CODE_7 = 7;
  public static final int CODE_8 = 8;
  public static final int CODE_9 = 9;
  public static final int CODE_10 = 10;
  public static final int CODE_11 = 11;
  public static final int CODE_12 = 12;
  public static final int CODE_13 = 13;
  public static final int CODE_14 = 14;
  public static final int CODE_15 = 15;
  public static final int CODE_16 = 16;
  public static final int CODE_17 = 17;
  public static final int CODE_18 = 18;
  public static final int CODE_19 = 19;
  public static final int CODE_20 = 20;

  /**
   * Each CHAR_ constant holds the char code of its uppercase letter as an int.
   */
  public static final int CHAR_A= 'A';
  public static final int CHAR_B= 'B';
  public static final int CHAR_C= 'C';
  public static final int CHAR_D= 'D';
  public static final int CHAR_E= 'E';
  public static final int CHAR_F= 'F';
  public static final int CHAR_G= 'G';
  public static final int CHAR_H= 'H';
  public static final int CHAR_I= 'I';
  public static final int CHAR_J= 'J';
  public static final int CHAR_K= 'K';
  public static final int CHAR_L= 'L';
  public static final int CHAR_M= 'M';
  public static final int CHAR_N= 'N';
  public static final int CHAR_O= 'O';
  public static final int CHAR_P= 'P';
  public static final int CHAR_Q= 'Q';
  public static final int CHAR_R= 'R';
  public static final int CHAR_S= 'S';
  public static final int CHAR_T= 'T';
  public static final int CHAR_U= 'U';
  public static final int CHAR_V= 'V';
  public static final int CHAR_W= 'W';
  public static final int CHAR_X= 'X';
  public static final int CHAR_Y= 'Y';
  public static final int CHAR_Z= 'Z';

  /**
   * Receives a key code together with the state of each of the three modifier keys.
   */
  public void pressedPrimaryCommandKey(int vkcode, boolean altDown, boolean shiftDown, boolean ctrlDown)
    { }

  public void pressedAltExtendedCommandKey(int vkcode)
    { }

  public void pressedCtrlExtendedCommandKey(int vkcode)
    { }

  public void pressedCtrlAltExtendedCommandKey(int vkcode)
    { }

  /**
   * Receives the character itself rather than a key code.
   */
  public void pressedPrintableLatin1CharGeneratingKey(char ch)
    { }

  public void pressedKeyCode(int vkcode)
    { }


  public void started()
    { }


  public void mouseMovedOrDragged(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }


  /**
   * The meaning of a and b is not fixed here; the base body ignores them.
   */
  public void keyRepeated(int vkcode, int a, int b)
    { }


  public void pressedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void releasedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void clickedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void doublePressedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void triplePressedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }


  public void pressedRightMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void releasedRightMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void clickedRightMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }


  /**
   * Takes the same position and modifier parameters as mouseMovedOrDragged.
   */
  public void movedWithButtonHeld(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }


  /**
   * Receives both units and notchedUnits from the caller, together with the shift and ctrl state.
   */
  public void wheelRotated(int units, int notchedUnits, boolean shiftDown, boolean ctrlDown)
    { }


  public void enteredWindow(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void exitedWindow(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }


  /**
   * Positioned form of focus events; the overloads without parameters below are separate methods,
   * and overriding one does not affect the other.
   */
  public void focusGained(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void focusLost(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  public void selectionChanged(int x, int y, boolean shiftDown, boolean ctrlDown)
    { }

  /**
   * Keyboard focus of the whole window, without a position; empty by default.
   */
  public void focusGained()
    { }

  public void focusLost()
    { }


  /**
   * Has an empty body here; DebugInputListener overrides it to count calls and report the rate.
   */
  public void tick()
  { }


  /**
   * These queries answer true unless a subclass overrides them.
   */
  public boolean isActive()
    { return true; }

  public boolean isVisible()
    { return true; }

  public boolean isFocused()
    { return true; }


  public void aboutToCarryOutMinimizeRequest()
  { }

  public void restoredFromMinimized()
  { }


  /**
   * Receives the new width and height.
   */
  public void resized(int newWidth, int newHeight)
  { }


  public void closed()
    { }

  public void opened()
    { }


  public void paused()
    { }

  public void resumed()
    { }


}
