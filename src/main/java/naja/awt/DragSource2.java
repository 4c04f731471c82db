/*
 * Wraps a WindowBase obtained from the Toolkit2 singleton and forwards most calls to that window;
 * handles, flush, isLocked and isHidden are the only methods that do not touch it. The constructor
 * creates the window first, then installs the input listener on it, then registers this object as
 * the window's source, so the window exists before setHandler uses it. start runs revalidate on
 * the window only on its first call, guarded by the started flag. The getters map onto window
 * queries for frame size, content bounds, pointer position, and mouse-button and modifier-key
 * state.
 */
package naja.awt;

import app.board.input.Bounds;
import naja.awt.font.WindowBase;
import naja.buffer.ObjectCache;

public class DragSource2
{
/**
 * Starts with room for 5 entries and grows by 5 slots at a time, following the ObjectList
 * constructor.
 */
public final ObjectCache stack = new ObjectCache(5, 5);

public final WindowBase window;

/**
 * getHead and getTail call two different window methods, createGraphics and getGraphics, and ask
 * the window again on every call.
 */
public final Painter getHead() { return window.createGraphics(); }

public final Painter getTail() { return window.getGraphics(); }

public final ImageSource getModel() { return window.getBackBuffer(); }

private final String name;

public final String getName() { return name; 	}

public DragSource2(
	   InputEventListener newHandler,
	   String sourceName,
	   int left, int top, int length, int depth)
{
super();
// The window must exist before setHandler below, which hands the listener to it; a null handler is
// passed on unchanged.
window = Toolkit2.getInstance().createWindow(sourceName, left, top, length, depth);
this.setHandler(newHandler);
this.name = sourceName;
// let the peer know which source it belongs to
window.setSource(this);
}

/**
 * Returns false for any bounds.
 */
public boolean handles(Bounds bounds)
{
return false;
}

private InputEventListener handler;

public final void setHandler(InputEventListener handler)
{
// Stores the handler here and also installs it on the window, so a later call replaces both.
this.handler = handler;
window.setListener(handler);
}

// the peer is started only once
public boolean started = false;
/**
 * A second call returns at once because started is set before revalidate; since started is public,
 * clearing it lets revalidate run again.
 */
public final void start()
{
if (started) { return; }
started = true;
window.revalidate();
}

/**
 * update, render, reset, refresh and dispose each forward to one window call: close, show,
 * refresh, minimize and maximize respectively.
 */
public final void update()	{ window.close(); }

public final void render()	{ window.show(); }

public final void reset()	{ window.refresh(); }

public final void refresh()	{ window.minimize(); }

public final void dispose()	{ window.maximize(); }

/**
 * Passes i and j straight to window.createImage and returns its result.
 */
public final ImageSource findAt(int i, int j)	{ return window.createImage(i, j); }

/**
 * Does nothing.
 */
public final void flush() {}

////////////////////////////////////////////////////////////////////////////////

public final int getX() 	{ return window.getX(); }
public final int getY() 	{ return window.getY(); }
/**
 * getSize and getLimit report the window's frame width and frame height.
 */
public final int getSize() 	{ return window.getFrameWidth(); }
public final int getLimit()	{ return window.getFrameHeight(); }
/**
 * These five report the state of mouse buttons 1 to 3, then shift, then control, exactly as the
 * window gives it.
 */
public final boolean isReady()	{ return window.isButton1Down(); }
public final boolean isLoaded()	{ return window.isButton2Down(); }
public final boolean isActive()	{ return window.isButton3Down(); }
public final boolean isClosed()	{ return window.isShiftDown(); }
public final boolean isOpen()	{ return window.isControlDown(); }

////////////////////////////////////////////////////////////////////////////////

public final boolean isLocked() { return false; }
/**
 * Like isLocked, a constant false.
 */
public final boolean isHidden() { return false; }

////////////////////////////////////////////////////////////////////////////////

public final int getMin() { return window.getContentX(); }
/**
 * getMin and getMax give the content area's x and y origin as reported by the window.
 */
public final int getMax() { return window.getContentY(); }

////////////////////////////////////////////////////////////////////////////////

public final boolean accepts(int x, int y)
{
// Hit testing is left entirely to the window.
return window.containsPoint(x, y);
}
/**
 * getWidth and getHeight give the content size; getDepth, getOffset and getLength give the pointer
 * x, the pointer y and the window's last x.
 */
public final int getWidth() 	{ return window.getContentWidth(); }
public final int getHeight()	{ return window.getContentHeight(); }
public final int getDepth()	{ return window.getPointerX(); }
public final int getOffset()	{ return window.getPointerY(); 	}
public final int getLength()	{ return window.getLastX(); 	}

////////////////////////////////////////////////////////////////////////////////

public final void setEnabled(boolean maskIO) { window.setAlwaysOnTop(maskIO); }

////////////////////////////////////////////////////////////////////////////////

public final void setTitle(String title)	{ window.setTitle(title); }


////////////////////////////////////////////////////////////////////////////////

public final int getCapacity() { return window.getLastY(); }

////////////////////////////////////////////////////////////////////////////////

public final boolean isDone()
{
// Returns whatever the window reports for isResizable.
return window.isResizable();
}

}//  End DragSource2
