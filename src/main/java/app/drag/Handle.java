/*
 * A widget container that floats over a pane as a marker for the element it was built with. The
 * attach methods position it and insert it into a pane, or into a widget's root group, only while
 * it has no skin. detachFromView takes it out again and resets moved. Child mouse releases that
 * belong neither to the handle nor to its element detach it and forward the release to the
 * element. setPreview collapses it to zero size around a repaint and restores it afterwards.
 */
package app.drag;

import app.board.input.Container2;
import app.board.input.SceneNode;
import app.board.input.Widget;
import app.board.input.Widget2;
import app.board.input.WidgetContainer;
import naja.awt.ColorSpec;

public class Handle extends WidgetContainer
{
    /**
     * The widget this handle stands for; it receives forwarded child releases and may be null,
     * which the forwarding code checks.
     */
    protected final Widget element;
    /**
     * Width and height saved by setPreview(true) and written back by setPreview(false).
     */
    private int savedX = 0;
    private int savedY = 0;
    /**
     * Only decides focusability through isFocusable.
     */
    private boolean tracking = false;
    /**
     * Set by releaseHandle and by a permanent attach, and cleared by a non-permanent attach; while
     * set, releaseHandle does nothing.
     */
    private boolean released = false;
    /**
     * Reset to false whenever detachFromView removes the handle and by updateBounds.
     */
    protected boolean moved = false;
    
    public final Widget getElement()
    {
    	return this.element;
    }

    // collapses the handle to zero size while previewing and restores it afterwards
    public final void setPreview(final boolean preview)
    {
        // Calls must alternate true then false, because a second true in a row would save the
        // already zeroed size.
        if (preview)
        {
            savedX = width;
            savedY =  height;
            width = 0;
            height = 0;
        }
        else
        {
            width = savedX;
            height = savedY;
        }
    }

    public ColorSpec createCanvas()
    {
        return null;
    }

    public final void setTracking(final boolean tracking)
    {
        this.tracking = tracking;
    }

    public boolean isFocusable()
    {
        return this.tracking;
    }

    /**
     * Any release on the handle itself, and any press on one of its children, sends it behind the
     * other elements through releaseHandle.
     */
    public void onMouseReleased(final int x, final int y, final boolean isRightClick, final boolean m)
    {
        this.releaseHandle();
    }

    public void onChildMousePressed(final Widget source, final int a, final int b, final boolean isRightClick, final boolean m)
    {
        this.releaseHandle();
    }

    /**
     * Idempotent: hides once, by moving the handle behind the view's other elements, and records
     * it; attaching the handle non-permanently clears the flag again.
     */
    public final void releaseHandle()
    {
        if (this.released)
        {
            return;
        }
        this.moveToBack();
        this.released = true;
    }

    public void onChildMouseReleased(final Widget source, final int x, final int y, final boolean isRightClick, final boolean m)
    {
        // The handle detaches when the source is null, or when it lies outside this handle and
        // setChunk(element) returns false; setChunk is only called when the root-group test fails.
        // A release inside the handle's own root group leaves it in place.
        if (source == null || (source.findRootGroup() != this && !source.setChunk(this.element)))
        {
            this.detachFromView();
            if (this.element != null)
            {
                this.element.onChildMouseReleased(source, x, y, isRightClick, m);
            }
        }
    }

    public void onChildReordered(final Widget deletee, final Widget source, final int b, final int c, final boolean isRightClick, final boolean m)
    {
        // Same rule as a child release; b and c are passed on to the element as the release
        // coordinates.
        if (source == null || (source.findRootGroup() != this && !source.setChunk(this.element)))
        {
            this.detachFromView();
            if (this.element != null)
            {
                this.element.onChildMouseReleased(source, b, c, isRightClick, m);
            }
        }
    }

    public final boolean isReleased()
    {
        return this.released;
    }

    public final void attachToView(final Container2 pane)
    {
        // Re-attaches at the handle's current offsets, as a non-permanent attach.
        this.attachToViewAt(pane, this.getOffsetX3(), this.getOffsetY3());
    }

    public final void attachToViewAt(final Container2 pane, final int newX, final int newY)
    {
        this.attachToViewOf(false, pane, newX, newY);
    }

    public final void attachToViewOf(final boolean permanent, final Container2 pane, final int newX, final int newY)
    {
        // A skin means the handle is already in a view, so it is neither moved nor inserted a
        // second time.
        if (this.getSkin() != null)
        {
            return;
        }
        this.moveTo(newX, newY);
        // With a null pane the handle is only repositioned.
        if (pane == null)
        {
            return;
        }
        if (!permanent)
        {
            // The non-permanent attach uses the safe insert, paints and clears released. The
            // permanent branch marks the handle released, so a later releaseHandle will not move
            // it behind.
            pane.setFirstElementSafe(this);
            this.paintSkin();
            this.released = false;
        }
        else
        {
            pane.setFirstElement(this);
            this.released = true;
        }
    }

    public final void attachToElement(final Widget widget, final int newX, final int newY)
    {
        final Widget2 rootGroup = widget.getRootGroup();
        final Container2 pane = (rootGroup == null) ? null : rootGroup.getSkin();
        if (this.getSkin() != null)
        {
            return;
        }
        this.moveTo(newX, newY);
        // Unlike attachToViewOf, this inserts the handle into the widget's root group, just before
        // its top element, rather than into a pane.
        rootGroup.insertBeforeTop(this);
        this.paintSkin();
        this.released = false;
    }

    public final void detachFromView()
    {
        // Nothing happens for a handle that is not shown.
        if (this.getSkin() == null)
        {
            return;
        }
        this.moved = false;
        this.removeFromViewAndRepaint();
    }

    public final void attachToHandle(final Handle h)
    {
        // Uses the other handle's offsets as the target position.
        this.attachToHandleAt(h, h.getOffsetX3(), h.getOffsetY3());
    }

    public final void attachToHandleAt(final Handle h, final int newX, final int newY)
    {
        this.onHandleAttached(h, newX, newY);
    }

    private final void onHandleAttached(final Handle h, final int setX, final int setY)
    {
        // A shown handle is removed when another handle takes its place; SelectionTool calls this
        // when it replaces an old handle with a new one.
        if (this.getSkin() == null)
        {
            return;
        }
        this.moved = true;
        this.detachFromView();
    }

    public final void updateBounds(final int p, final int y, final int q, final int x)
    {
        // Clears moved and removes the handle if it is shown.
        this.moved = false;
        if (this.getSkin() == null)
        {
            return;
        }
        this.detachFromView();
    }


    public Handle(final Widget element)
    {
        this.element = element;
    }

    /**
     * Adds the content as a child and sizes the handle to fit it.
     */
    public Handle(final Widget element, final SceneNode content)
    {
        this(element);
        this.appendChild(content);
        this.autoSizeDefault();
    }
}
