package naja.awt;

import app.board.input.Bounds;
import naja.awt.font.EntityTable;
import naja.buffer.ObjectCache;

/**
 * Almost every call is forwarded to the peer created by Toolkit2 in the constructor.
 */
public class DragSource2
{
/**
 * Starts with capacity 5 and grows by 5 at a time.
 */
public final ObjectCache stack = new ObjectCache(5, 5);

public final EntityTable peer;

public final MethodEntry getHead() { return peer.getHead(); }

public final MethodEntry getTail() { return peer.getTail(); }

public final Visitor getModel() { return peer.getModel(); }

private final String name;

public final String getName() { return name; 	}

public DragSource2(
	   InputEventListener newHandler,
	   String sourceName,
	   int left, int top, int length, int depth)
{
super();
// The peer must exist before setHandler, which forwards to it.
peer = Toolkit2.getDefault().createPeer(sourceName, left, top, length, depth);
this.setHandler(newHandler);
// Assigned before the peer receives this source.
this.name = sourceName;
// let the peer know which source it belongs to
peer.setSource(this);
}

/**
 * Always false, whatever bounds are passed.
 */
public boolean handles(Bounds bounds)
{
return false;
}

private InputEventListener handler;

/**
 * The local handler and the peer's handler stay the same only when both are set here.
 */
public final void setHandler(InputEventListener handler)
{
this.handler = handler;
peer.setHandler(handler);
}

// the peer is started only once
public boolean started = false;
public final void start()
{
// Later calls return without touching the peer.
if (started) { return; }
started = true;
peer.start();
}

public final void update()	{ peer.update(); }

public final void render()	{ peer.render(); }

public final void reset()	{ peer.reset(); }

public final void refresh()	{ peer.refresh(); }

public final void dispose()	{ peer.dispose(); }

public final Visitor findAt(int i, int j)	{ return peer.findAt(i, j); }

/**
 * Does nothing; nothing is forwarded to the peer.
 */
public final void flush() {}

////////////////////////////////////////////////////////////////////////////////

public final int getCount() 	{ return peer.getCount(); }
public final int getIndex() 	{ return peer.getIndex(); }
public final int getSize() 	{ return peer.getSize(); }
public final int getLimit()	{ return peer.getLimit(); }
public final boolean isReady()	{ return peer.isReady(); }
public final boolean isLoaded()	{ return peer.isLoaded(); }
public final boolean isActive()	{ return peer.isActive(); }
public final boolean isClosed()	{ return peer.isClosed(); }
public final boolean isOpen()	{ return peer.isOpen(); }

////////////////////////////////////////////////////////////////////////////////

public final boolean isLocked() { return false; }
/**
 * Like isLocked, always false; the peer is not consulted.
 */
public final boolean isHidden() { return false; }

////////////////////////////////////////////////////////////////////////////////

public final int getMin() { return peer.getMin(); }
public final int getMax() { return peer.getMax(); }

////////////////////////////////////////////////////////////////////////////////

public final boolean accepts(int x, int y)
{
return peer.accepts(x, y);
}
public final int getWidth() 	{ return peer.getWidth(); }
public final int getHeight()	{ return peer.getHeight(); }
public final int getDepth()	{ return peer.getDepth(); }
public final int getOffset()	{ return peer.getOffset(); 	}
public final int getLength()	{ return peer.getLength(); 	}

////////////////////////////////////////////////////////////////////////////////

public final void setEnabled(boolean maskIO) { peer.setEnabled(maskIO); }

////////////////////////////////////////////////////////////////////////////////

public final void setTitle(String title)	{ peer.setTitle(title); }


////////////////////////////////////////////////////////////////////////////////

public final int getCapacity() { return peer.getCapacity(); }

////////////////////////////////////////////////////////////////////////////////

public final boolean isDone()
{
return peer.isDone();
}

}//  End DragSource2
