/*
 * Turns the AWT events of one JavaWindow into calls on that window's InputEventListener, and keeps
 * the pointer, button and modifier state that JavaWindow's getters read back. handleMessage runs
 * dispatchEvent and turns any throwable into a logged error and a result of 0. dispatchEvent
 * records the modifier keys, shifts mouse coordinates by the frame insets so they are relative to
 * the content area, then branches on the event id. Each mouse button keeps the time and place of
 * its last two presses, so a new press can be classed as single, double or triple, and a release
 * straight after a press at the same spot also reports a click.
 */
package naja.awt.javaimpl;

import app.view.AppFiles;
import app.view.BrowserWindow;
import app.board.input.Bounds;
import naja.awt.InputEventListener;
import naja.awt.Rect;
import naja.awt.font.WindowBase;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.PaintEvent;

final class EventHandler {

    /**
     * Longest gap in milliseconds, inclusive, between two presses of one button for them to count
     * as one multi-press sequence.
     */
    private static final int DOUBLE_CLICK_MILLIS = 250;
    /**
     * Largest distance in pixels, checked separately on each axis and inclusive, between two
     * presses of one button in the same sequence.
     */
    private static final int CLICK_TOLERANCE = 3;
    private final Bounds bounds;
    private final Rect rect;
    private final JavaWindow window;
    /**
     * Thread that dispatched the previous event, shared by every handler and only read or written
     * when AppFiles.debug is on, to warn when events arrive from more than one thread.
     */
    static Thread dispatchThread = null;

    /**
     * True while the pointer is taken to be over the frame; only changes made by updateMouseState
     * are reported, through notifyHoverChanged.
     */
    private boolean pointerInside;
    /**
     * Each armed flag is set by a press of its button and cleared by any other pressed, released,
     * moved or dragged event, so a click is reported only when the release is the next such event
     * after the press.
     */
    private boolean leftClickArmed;
    private boolean middleClickArmed;
    private boolean rightClickArmed;
    /**
     * True only while dispatchEvent runs the listener callbacks for a mouse event, so getPointerX
     * and getPointerY then give that event's position; at other times they give lastX and lastY.
     */
    private boolean pointerFromEvent;
    private int pointerX, pointerY;
    /**
     * Content-relative position of the last pressed, released, moved or dragged event handled with
     * a listener present; written after the callbacks, so during them it still holds the previous
     * event's position.
     */
    private int lastX, lastY;
    private boolean button1Down, button2Down, button3Down;
    private boolean controlDown, altDown, shiftDown;
    /**
     * Time and place of the most recent (Last) and the one before it (Older) left press; times
     * come from MouseEvent.getWhen and the constructor starts all of them at zero.
     */
    private long leftOlderTime, leftLastTime; // left click
    private int leftOlderX, leftOlderY, leftLastX, leftLastY;

    private long middleOlderTime, middleLastTime; // mouse middle click
    private int middleOlderX, middleOlderY, middleLastX, middleLastY;

    private long rightOlderTime, rightLastTime; // right click
    private int rightOlderX, rightOlderY, rightLastX, rightLastY;

    /**
     * Tracks in pointerInside whether the pointer is inside the frame.
     */
    private void updateMouseState(MouseEvent e) {
        // A drag counts as inside even when the pointer has left the frame; enter and exit set the
        // state directly, and any other event asks the frame whether its already translated point
        // lies within it.
        boolean oldPointerInside = pointerInside;
        int i = e.getID();
        if (i == MouseEvent.MOUSE_DRAGGED) {
            pointerInside = true;
        } else if (i == MouseEvent.MOUSE_EXITED) {
            pointerInside = false;
        } else if (i == MouseEvent.MOUSE_ENTERED) {
            pointerInside = true;
        } else {
            pointerInside = window.frame.containsPoint(e.getX(), e.getY());
        }
        notifyHoverChanged(oldPointerInside, pointerInside);
    }

    /**
     * Nothing happens unless the state flipped, and only the inside-to-outside change reaches the
     * listener, as a call to started; entering the frame calls nothing.
     */
    private void notifyHoverChanged(boolean oldPointerInside, boolean pointerInside) {
        if (oldPointerInside == pointerInside) {
            return;
        }
        if (!pointerInside) {
            if (window.getListener() != null) {
                window.getListener().started();
            }
        }
    }

    final void setPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * During a mouse event's callbacks this is the event's x; at any other time it is the x of the
     * last handled mouse event.
     */
    public final int getPointerX() {
        return pointerFromEvent ? pointerX : lastX;
    }

    public final int getPointerY() {
        return pointerFromEvent ? pointerY : lastY;
    }

    public final int getLastX() {
        return lastX;
    }

    public final int getLastY() {
        return lastY;
    }

    public final boolean isButton1Down() {
        return button1Down;
    }

    public final boolean isButton2Down() {
        return button2Down;
    }

    public final boolean isButton3Down() {
        return button3Down;
    }

    /**
     * Called for every input event before any branching, so the flags read by the key and mouse
     * branches and by the is...Down getters match the event being handled.
     */
    private void updateModifiers(InputEvent e) {
        controlDown = e.isControlDown();
        shiftDown = e.isShiftDown();
        altDown = e.isAltDown();
    }

    public final boolean isControlDown() {
        return controlDown;
    }

    public final boolean isAltDown() {
        return altDown;
    }

    public final boolean isShiftDown() {
        return shiftDown;
    }

    // 1 = single, 2 = double, 3 = triple press
    private int computeMouseClickState(int x, int y, long e) {
        // Two checks decide the count: brushTied says the new press is within CLICK_TOLERANCE
        // pixels on each axis and DOUBLE_CLICK_MILLIS of the last left press, and oneTwo says the
        // same of the last press against the one before. Example: presses at (10,10) at 0 ms,
        // (11,10) at 200 ms and (12,11) at 400 ms make the third a triple, since each step is 1
        // pixel and 200 ms; a fourth press at (12,11) at 600 ms also returns 3, because only the
        // last two presses are compared.
        boolean brushTied, oneTwo;
        brushTied = isNearPrevious(x, y, e, leftLastX, leftLastY, leftLastTime);
        oneTwo = isNearPrevious(leftLastX, leftLastY, leftLastTime, leftOlderX,
                leftOlderY, leftOlderTime);
        if (oneTwo && brushTied) {
            return 3;
        }
        if (brushTied) {
            return 2;
        }
        return 1;
    }

    /**
     * Same rule as computeMouseClickState over the middle button's own press history, so presses
     * of different buttons never combine into one sequence.
     */
    private int computeMiddleClickState(int x, int y, long e) {
        boolean brushTied, oneTwo;
        brushTied = isNearPrevious(x, y, e, middleLastX, middleLastY, middleLastTime);
        oneTwo = isNearPrevious(middleLastX, middleLastY, middleLastTime, middleOlderX,
                middleOlderY, middleOlderTime);
        if (oneTwo && brushTied) {
            return 3;
        }
        if (brushTied) {
            return 2;
        }
        return 1;
    }

    /**
     * Same rule again, over the right button's press history.
     */
    private int computeRightClickState(int x, int y, long e) {
        boolean brushTied, oneTwo;
        brushTied = isNearPrevious(x, y, e, rightLastX, rightLastY, rightLastTime);
        oneTwo = isNearPrevious(rightLastX, rightLastY, rightLastTime, rightOlderX,
                rightOlderY, rightOlderTime);
        if (oneTwo && brushTied) {
            return 3;
        }
        if (brushTied) {
            return 2;
        }
        return 1;
    }

    /**
     * Distances are taken as absolute values and every bound is inclusive, so a press exactly 3
     * pixels away and exactly 250 ms later still counts as near; the zero times a new handler
     * starts with lie far from event timestamps, so its first press yields 1.
     */
    private boolean isNearPrevious(int x, int y, long e, int ox, int oy, long oe) {
        return ((x > ox ? x - ox : ox - x) <= CLICK_TOLERANCE && (y > oy ? y - oy : oy - y)
                <= CLICK_TOLERANCE) && (e - oe) <= DOUBLE_CLICK_MILLIS;
    }

    /**
     * Entry point for events: any throwable from dispatching, including one thrown by a listener,
     * is printed, passed to AppFiles.logException and turned into a result of 0, so it does not
     * propagate to the caller.
     */
    final int handleMessage(AWTEvent e) {
        int ret = -1;
        try {
            return this.dispatchEvent(e);
        } catch (Throwable xyz) {
            System.out.println("Error during message handling:");
            xyz.printStackTrace();
            AppFiles.logException(xyz);
            return 0;
        }
    }

    /**
     * Returns 0 on the early exits (resize, close request, block scroll, empty or premature paint)
     * and -1 on every other path, including events handled normally and ids not listed.
     */
    private final int dispatchEvent(AWTEvent e) {

        // Debug-only check that compares against the thread of the previous event across all
        // handlers, then records the current one.
        if (AppFiles.debug) {
            Thread current = Thread.currentThread();
            if (dispatchThread != current) {
                System.out.println("merde, _handlemessage called from several threads: "
                        + current + ", e: " + e);
            }
            dispatchThread = current;
        }

        // The listener is read once here, so a listener set during a callback is used from the
        // next event on.
        final WindowBase w = window;
        final Rect r = rect;
        final InputEventListener listener = w.getListener();

        int j = 0;
        InputEvent x;
        int id = e.getID();
        if (e instanceof InputEvent) {
            x = (InputEvent) e;
            updateModifiers(x);
        }
        // Mouse positions move from frame to content coordinates by subtracting the insets
        // returned by updateInsets before any other use; JavaWindow.createGraphics shifts painting
        // by the same insets, so pointer and painted positions agree.
        if (e instanceof MouseEvent) {
            ((MouseEvent) e).translatePoint(-window.frame.updateInsets().left, -window.frame.updateInsets().top);
        }

        // Tick events are recognised by type before the id switch, so their id plays no part.
        if (e instanceof ManagedFrame.TickEvent) {
            if (listener != null) {
                listener.tick();
            }
        } else {
            switch (id) {

                case java.awt.event.ComponentEvent.COMPONENT_RESIZED: {
                    final ManagedFrame frame = window.frame;
                    final int x2 = frame.getContentWidth();
                    final int y2 = frame.getContentHeight();
                    // The new content size is sent through setContentSize, which stores it and
                    // calls listener.resized.
                    window.setContentSize(x2, y2);
                    return 0;
                }

                // An inactive listener vetoes closing: the event is swallowed and the owner stays.
                // With no listener, or an active one, the owner window is disposed.
                case java.awt.event.WindowEvent.WINDOW_CLOSING:
                    if (listener != null && !listener.isActive()) {
                        return 0;
                    }
                    window.getOwner().dispose();
                    return 0;

                case java.awt.event.WindowEvent.WINDOW_ACTIVATED: {
                    if (listener != null) {
                        listener.resumed();
                    }
                    break;
                }
                case java.awt.event.WindowEvent.WINDOW_DEACTIVATED: {
                    if (listener != null) {
                        listener.paused();
                    }
                    break;
                }
                case java.awt.event.FocusEvent.FOCUS_GAINED:
                    if (listener != null) {
                        listener.focusGained();
                    }
                    break;
                case java.awt.event.FocusEvent.FOCUS_LOST:
                    if (listener != null) {
                        listener.focusLost();
                    }
                    break;
                // Key presses are dropped when no listener is set; otherwise shortcuts, named
                // command keys and printable characters are tried in that order.
                case java.awt.event.KeyEvent.KEY_PRESSED: {
                    if (listener != null) {
                        final KeyEvent k = (KeyEvent) e;
                        final int keyCodeToken = k.getKeyCode();
                        final boolean control = controlDown;
                        final boolean alt = altDown;
                        final boolean shift = shiftDown;
                        final boolean a = control;
                        final boolean b = alt;
                        final boolean c = shift;
                        boolean handled = true;
                        // letters typed with control and/or alt are shortcuts
                        if ((keyCodeToken >= 65 && keyCodeToken <= 90) && (a || b)) {
                            // Example: Ctrl+Alt+S has key code 83 and goes to
                            // pressedCtrlAltExtendedCommandKey(83), while Alt alone with a letter
                            // goes to the Alt variant; Shift does not change the route.
                            if (control && alt) {
                                listener.pressedCtrlAltExtendedCommandKey(keyCodeToken);
                            } else if (control) {
                                listener.pressedCtrlExtendedCommandKey(keyCodeToken);
                            } else {
                                listener.pressedAltExtendedCommandKey(keyCodeToken);
                            }
                        } else {
                            // Named keys map to fixed command numbers: Enter 1, Tab 2, Backspace
                            // 3, arrows left, right, up, down as 4 to 7, Page Up and Page Down 8
                            // and 9, Escape 10, and F1 to F10 as 11 to 20; the flags are passed as
                            // alt, shift, control, in that order.
                            switch (keyCodeToken) {
                                case java.awt.event.KeyEvent.VK_BACK_SPACE:
                                    listener.pressedPrimaryCommandKey(3, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_TAB:
                                    listener.pressedPrimaryCommandKey(2, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_ENTER:
                                    listener.pressedPrimaryCommandKey(1, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_ESCAPE:
                                    listener.pressedPrimaryCommandKey(10, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_PAGE_UP:
                                    listener.pressedPrimaryCommandKey(8, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_PAGE_DOWN:
                                    listener.pressedPrimaryCommandKey(9, b, c, a);
                                    break;

                                case java.awt.event.KeyEvent.VK_LEFT:
                                    listener.pressedPrimaryCommandKey(4, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_UP:
                                    listener.pressedPrimaryCommandKey(6, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_RIGHT:
                                    listener.pressedPrimaryCommandKey(5, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_DOWN:
                                    listener.pressedPrimaryCommandKey(7, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F1:
                                    listener.pressedPrimaryCommandKey(11, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F2:
                                    listener.pressedPrimaryCommandKey(12, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F3:
                                    listener.pressedPrimaryCommandKey(13, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F4:
                                    listener.pressedPrimaryCommandKey(14, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F5:
                                    listener.pressedPrimaryCommandKey(15, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F6:
                                    listener.pressedPrimaryCommandKey(16, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F7:
                                    listener.pressedPrimaryCommandKey(17, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F8:
                                    listener.pressedPrimaryCommandKey(18, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F9:
                                    listener.pressedPrimaryCommandKey(19, b, c, a);
                                    break;
                                case java.awt.event.KeyEvent.VK_F10:
                                    listener.pressedPrimaryCommandKey(20, b, c, a);
                                    break;

                                default:
                                    handled = false;
                                    break;
                            }
                        }
                        // Keys routed above never also send a character; any other key sends its
                        // key char when AWT gives one, so keys such as Shift or Home, whose char
                        // is CHAR_UNDEFINED, produce no call.
                        if (handled) {
                            break;
                        }
                        char car = k.getKeyChar();
                        if (car != KeyEvent.CHAR_UNDEFINED) {
                            listener.pressedPrintableLatin1CharGeneratingKey(car);
                        }
                    }
                    break;
                }
                // Each key release reports only its key code, with no modifier or character
                // handling.
                case java.awt.event.KeyEvent.KEY_RELEASED:
                    listener.pressedKeyCode(((KeyEvent) e).getKeyCode());
                    break;

                case java.awt.event.MouseEvent.MOUSE_PRESSED:
                case java.awt.event.MouseEvent.MOUSE_RELEASED:
                case java.awt.event.MouseEvent.MOUSE_MOVED:
                case java.awt.event.MouseEvent.MOUSE_DRAGGED:
                    MouseEvent m = (MouseEvent) e;
                    // Hover state is updated before the listener check, so it stays current
                    // without a listener; with no listener nothing else below runs, not even the
                    // press history update.
                    updateMouseState(m);
                    if(listener == null) {
                        break;
                    }
                    int xx = m.getX();
                    int yy = m.getY();
                    
                    // Pointer fields are set before any callback so a listener asking the window
                    // for the pointer position gets this event's position.
                    pointerFromEvent = true;
                    pointerX = xx;
                    pointerY = yy;

                    // The held-button flags come from the extended modifier mask, so they describe
                    // every button held during this event, not only the one that changed.
                    final int modifiers = m.getModifiersEx();
                    final boolean b1 = (modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0;
                    final boolean b2 = (modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0;
                    final boolean b3 = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;
                    button1Down = b1;
                    button2Down = b2;
                    button3Down = b3;

                    final boolean c = shiftDown;
                    final boolean ctrl = controlDown;

                    // getButton names the button whose state changed; pairing it with the id picks
                    // out exactly one press or release edge, and all six flags are false for moves
                    // and drags.
                    final int but = m.getButton();
                    final boolean b1Down = but == MouseEvent.BUTTON1 && id == MouseEvent.MOUSE_PRESSED;
                    final boolean b2Down = but == MouseEvent.BUTTON2 && id == MouseEvent.MOUSE_PRESSED;
                    final boolean b3Down = but == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED;
                    final boolean b1Up = but == MouseEvent.BUTTON1 && id == MouseEvent.MOUSE_RELEASED;
                    final boolean b2Up = but == MouseEvent.BUTTON2 && id == MouseEvent.MOUSE_RELEASED;
                    final boolean b3Up = but == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_RELEASED;

                    final long ct = m.getWhen();
                    switch (id) {
                        // The class of a press is computed against the history before this press
                        // is stored below, which is why the history update comes after this
                        // switch.
                        case java.awt.event.MouseEvent.MOUSE_PRESSED: {
                            if (b1Down) {
                                int a = computeMouseClickState(xx, yy, ct);
                                if (a == 3) {
                                    listener.triplePressedLeftMouseButton(xx, yy, c, ctrl);
                                } else if (a == 2) {
                                    listener.doublePressedLeftMouseButton(xx, yy, c, ctrl);
                                } else {
                                    listener.pressedLeftMouseButton(xx, yy, c, ctrl);
                                }
                            } else if (b2Down) {
                                // Middle and right presses follow the same single, double and
                                // triple scheme, each with its own three listener methods taking
                                // position, shift and control.
                                int a = computeMiddleClickState(xx, yy, ct);
                                if (a == 3) {
                                    listener.selectionChanged(xx, yy, c, ctrl);
                                } else if (a == 2) {
                                    listener.focusLost(xx, yy, c, ctrl);
                                } else {
                                    listener.enteredWindow(xx, yy, c, ctrl);
                                }
                            } else if (b3Down) {
                                int a = computeRightClickState(xx, yy, ct);
                                if (a == 3) {
                                    listener.wheelRotated(xx, yy, c, ctrl);
                                } else if (a == 2) {
                                    listener.movedWithButtonHeld(xx, yy, c, ctrl);
                                } else {
                                    listener.pressedRightMouseButton(xx, yy, c, ctrl);
                                }
                            }
                            break;
                        }

                        case java.awt.event.MouseEvent.MOUSE_RELEASED: {
                            // a click follows a release at the spot of the last press
                            if (b1Up) {
                                listener.releasedLeftMouseButton(xx, yy, c, ctrl);
                                // lastX and lastY still hold the previous handled mouse event
                                // here, and the armed flag survives only if that event was this
                                // button's press, so a click needs a release straight after the
                                // press at identical coordinates; any move in between, even back
                                // to the same spot, cancels it.
                                if (leftClickArmed && xx == lastX && yy == lastY) {
                                    listener.clickedLeftMouseButton(xx, yy, c, ctrl);
                                }
                            } else if (b2Up) {
                                listener.exitedWindow(xx, yy, c, ctrl);
                                if (middleClickArmed && xx == lastX && yy == lastY) {
                                    listener.focusGained(xx, yy, c, ctrl);
                                }

                            } else if (b3Up) {
                                listener.releasedRightMouseButton(xx, yy, c, ctrl);
                                if (rightClickArmed && xx == lastX && yy == lastY) {
                                    listener.clickedRightMouseButton(xx, yy, c, ctrl);
                                }
                            }
                            break;
                        }
                        case java.awt.event.MouseEvent.MOUSE_DRAGGED:
                        case java.awt.event.MouseEvent.MOUSE_MOVED:
                            // Moves and drags share one callback; the listener can tell them apart
                            // through the window's button getters, updated above.
                            listener.mouseMovedOrDragged(xx, yy, c, ctrl);
                            break;
                        default:
                            break;

                    }
                    // Callbacks are done: from here the pointer getters fall back to lastX and
                    // lastY, which now hold this event's position.
                    pointerFromEvent = false;
                    lastX = xx;
                    lastY = yy;
                    // Only a press arms its button and shifts that button's history by one,
                    // dropping the Older entry; every other event disarms all three buttons.
                    if (b1Down) {
                        leftClickArmed = true;
                        middleClickArmed = false;
                        rightClickArmed = false;
                        leftOlderTime = leftLastTime;
                        leftOlderX = leftLastX;
                        leftOlderY = leftLastY;
                        leftLastTime = ct;
                        leftLastX = xx;
                        leftLastY = yy;

                    } else if (b2Down) {

                        leftClickArmed = false;
                        middleClickArmed = true;
                        rightClickArmed = false;
                        
                        middleOlderTime = middleLastTime;
                        middleOlderX = middleLastX;
                        middleOlderY = middleLastY;
                        
                        middleLastTime = ct;
                        middleLastX = xx;
                        middleLastY = yy;

                    } else if (b3Down) {

                        leftClickArmed = false;
                        middleClickArmed = false;
                        rightClickArmed = true;

                        rightOlderTime = rightLastTime;
                        rightOlderX = rightLastX;
                        rightOlderY = rightLastY;

                        rightLastTime = ct;
                        rightLastX = xx;
                        rightLastY = yy;

                    } else {
                        leftClickArmed = false;
                        middleClickArmed = false;
                        rightClickArmed = false;
                    }                    
                    break;
                case java.awt.event.MouseEvent.MOUSE_ENTERED:
                case java.awt.event.MouseEvent.MOUSE_EXITED: {
                    MouseEvent crossing = (MouseEvent) e;
                    int crossingModifiers = crossing.getModifiersEx();
                    // enter and exit are ignored while a button is held
                    if ((crossingModifiers & InputEvent.BUTTON1_DOWN_MASK) != 0
                            || (crossingModifiers & InputEvent.BUTTON2_DOWN_MASK) != 0
                            || (crossingModifiers & InputEvent.BUTTON3_DOWN_MASK) != 0) {
                        break;
                    }
                    // Crossings with no button held set pointerInside directly, and an exit calls
                    // listener.started through notifyHoverChanged.
                    updateMouseState(crossing);
                    break;
                }
                case MouseWheelEvent.MOUSE_WHEEL: {
                    if(listener == null) {
                        break;
                    }
                    MouseWheelEvent mw = (MouseWheelEvent) e;
                    // Block (page) scrolling is swallowed with no callback.
                    if (mw.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
                        return 0;
                    }
                    // Each wheel step is scaled by the platform scroll amount and 40, then
                    // negated, so rotating toward the user gives a negative value: one notch with
                    // a scroll amount of 3 gives -120, passed with the content-relative point.
                    int rot = mw.getScrollAmount() * 40 * mw.getWheelRotation();
                    rot = -rot;
                    int _x = mw.getX();
                    int _y = mw.getY();
                    if(listener != null) {
                        listener.keyRepeated(_x, _y, rot);
                    }
                    break;
                }
                case PaintEvent.PAINT: {
                    PaintEvent p = (PaintEvent) e;
                    Rectangle rec = p.getUpdateRect();
                    // An empty update area needs no repaint.
                    if (rec.width <= 0 || rec.height <= 0) {
                        return 0;
                    }
                    BrowserWindow b = (BrowserWindow) window.getOwner();
                    // The native frame can post a paint before its constructor returns, while the
                    // window that owns it is still being made; that window paints when shown.
                    if (b == null || b.session == null) return 0;
                    // The whole session is repainted, whatever the update rectangle covers.
                    b.session.repaintAll();
                    break;
                }
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * The constructor must not use window.frame: JavaWindow builds this handler before its frame
     * exists. All history starts at zero with every button disarmed.
     */
    EventHandler(JavaWindow window) {
        bounds = new Bounds();
        pointerInside = false;
        leftClickArmed = false;
        middleClickArmed = false;
        rightClickArmed = false;
        leftOlderTime = 0L;
        leftOlderX = 0;
        leftOlderY = 0;
        leftLastTime = 0L;
        leftLastX = 0;
        leftLastY = 0;
        middleOlderTime = 0L;
        middleOlderX = 0;
        middleOlderY = 0;
        middleLastTime = 0L;
        middleLastX = 0;
        middleLastY = 0;
        rightOlderTime = 0L;
        rightOlderX = 0;
        rightOlderY = 0;
        rightLastTime = 0L;
        rightLastX = 0;
        rightLastY = 0;

        rect = new Rect();
        this.window = window;
    }
}
