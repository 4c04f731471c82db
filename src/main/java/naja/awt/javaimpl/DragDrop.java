/*
 * Carries in-process objects between windows by drag and drop. startDrag fakes the drag gesture
 * from a position and wraps the payload in a transferable that exposes it only under a JVM-local
 * object flavor. The drop listener on each managed frame reads the payload back and hands it to
 * the owning browser window. All drags go through the platform's default DragSource and use the
 * link action only.
 */
package naja.awt.javaimpl;

import app.view.AppFiles;
import app.view.BrowserWindow;

import naja.awt.DragSource2;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class DragDrop
{

private static final DragSource dragSource
= DragSource.getDefaultDragSource();

private static class LocalObjectFlavor
	extends DataFlavor
	{
	public LocalObjectFlavor()
	    throws ClassNotFoundException
	{
	super("application/x-java-jvm-local-objectref");
	}
	}

public static final class LocalTransferable
	implements Transferable
	{
    /**
     * Initialized when this class is first used, after DragDrop's static block has set
     * localFlavor, which is null if the flavor could not be built.
     */
    private static final DataFlavor[] flavors
        = new DataFlavor[]{DragDrop.localFlavor};

	private final Object data;

	/**
	 * Returns the payload for any LocalObjectFlavor and null for other flavors instead of
	 * throwing.
	 */
	public Object getTransferData(DataFlavor arg0)
	{
	if(arg0 instanceof LocalObjectFlavor)
	    return data;
	else
	    return null;
	}

	public DataFlavor[] getTransferDataFlavors()
	{ return flavors; }

	public boolean isDataFlavorSupported(DataFlavor arg0)
	{ return (arg0 instanceof LocalObjectFlavor); }


	public LocalTransferable(Object arg0)
	{ data = arg0; }
	}

public static final LocalObjectFlavor localFlavor;

public static class CustomDropTarget
	extends DropTarget
	{
	public ManagedFrame target;
  public static class DropListener
  implements DropTargetListener
  {
      public final ManagedFrame target;

	public void dragEnter(DropTargetDragEvent arg0)
	{ if(AppFiles.debug) {} }

	public void dragOver(DropTargetDragEvent arg0)
	{ if(AppFiles.debug) {} }

	public void dropActionChanged(DropTargetDragEvent arg0)
	{  }

	public void dragExit(DropTargetEvent arg0)
	{ if(AppFiles.debug) {} }


	public void drop(DropTargetDropEvent arg0)
	{
	if(AppFiles.debug) {}

	Object payload=null;

	DragSource2 ds = null;

	try {
	    // Only the first advertised flavor is read; any failure here reports the drop as failed
	    // and leaves ds null, so nothing is dispatched.
	    DataFlavor local = arg0.getTransferable().getTransferDataFlavors()[0];
	    if(AppFiles.debug) {}
	    payload = arg0.getTransferable().getTransferData(local);
	    ds = target.context.getOwner();
	    arg0.dropComplete(true);
	} catch(Throwable tv4) {
	    arg0.dropComplete(false);
	}

	if(AppFiles.debug) {}

	// The payload acts only when the frame's owner is a browser window and the payload is its
	// window listener type; other completed drops are reported as successful but have no effect.
	if(ds instanceof BrowserWindow &&
	        payload instanceof BrowserWindow.WindowListener)
	    ((BrowserWindow.WindowListener)payload).dispatch(((BrowserWindow)ds));
	}

	public DropListener(ManagedFrame arg0)
	    { this.target = arg0;  }
  }

  CustomDropTarget(ManagedFrame arg0)
      {
      // Registers on the frame as an active drop target that accepts only link drops.
      super(
        arg0,DnDConstants.ACTION_LINK,
        new DropListener(arg0),true,null
        );
      this.target = arg0;
  }
	}

static
{
LocalObjectFlavor f;

try          { f = new LocalObjectFlavor(); }
catch(ClassNotFoundException cnfe)
	{ f = null; }

localFlavor = f;
}

public static void startDrag(
                             DragSource2 arg0,
                             int x, int y,
                             Object payload)
{
try {

DragGestureListener dgl=new DragGestureListener()
{

public void dragGestureRecognized(DragGestureEvent arg0)
	{
	}

{
}
};

ArrayList events = new ArrayList(1);
// A synthetic drag event, offset 10 pixels from the start point and dated 200 ms back, stands in
// for the user's gesture; arg0.window must be a JavaWindow.
MouseEvent x1 = new MouseEvent(((JavaWindow)arg0.window).frame,
    MouseEvent.MOUSE_DRAGGED,
    System.currentTimeMillis()-200,
    0,x+10,y+10,
    0,false);
events.add(x1);

JavaDragRecognizer r = new JavaDragRecognizer(arg0,x1);

DragGestureEvent event = new DragGestureEvent(r,
DnDConstants.ACTION_LINK,
new Point(x,y),
    events

);

Transferable trans = new LocalTransferable(payload);

DragSourceListener dsl=new DragSourceListener()
{
    {}
    
public void dragEnter(DragSourceDragEvent arg0)
    { }

public void dragOver(DragSourceDragEvent arg0)
    { }

public void dropActionChanged(DragSourceDragEvent arg0)
{}

public void dragExit(DragSourceEvent arg0)
{ }

public void dragDropEnd(DragSourceDropEvent arg0)
{
	if(AppFiles.debug) {}
				}
};

// Null cursor, image and offset leave the drag with the default cursor and no drag image; an
// invalid drag state is swallowed and only logged in debug mode.
dragSource.startDrag(event,null,null,null,trans,dsl,null);

} catch(InvalidDnDOperationException idoe) {
    if(AppFiles.debug) {
	System.out.println("failed: "+idoe);
	idoe.printStackTrace();
    }
}
}

static DragSource getDragSource() { return dragSource; }

}
