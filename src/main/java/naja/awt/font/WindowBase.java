/*
 * Abstract toolkit peer of a single window. It keeps a back-reference to the DragSource2 that owns
 * it and declares the geometry, pointer, mouse-button, modifier-key, painting and window-state
 * operations an implementation must supply. The owner is held here, while everything else is left
 * to the subclass. getOwner is only meaningful after setSource has been called.
 */
package naja.awt.font;

import naja.awt.DragSource2;
import naja.awt.ImageSource;
import naja.awt.InputEventListener;
import naja.awt.Painter;

/**
 * Toolkit peer of one window, made by Toolkit2.createWindow; the DragSource2 that owns it
 * forwards to it. The only implementation is javaimpl.JavaWindow.
 */
public abstract class WindowBase {

    /**
     * Null until setSource runs; nothing here clears it again.
     */
    private DragSource2 owner;

    /**
     * Called once by the DragSource2 constructor.
     */
    public final void setSource(DragSource2 source) {
        // Overwrites any earlier owner, since nothing here prevents a second call.
        owner = source;
    }

    /**
     * Returns null if it is called before setSource.
     */
    public final DragSource2 getOwner() {
        return owner;
    }

    public abstract void setListener(InputEventListener e);

    public abstract InputEventListener getListener();

    public abstract ImageSource createImage(int w, int h);

    public abstract Painter createGraphics();

    public abstract Painter getGraphics();

    public abstract ImageSource getBackBuffer();

    public abstract int getX();

    public abstract int getY();

    public abstract int getFrameWidth();

    public abstract int getFrameHeight();

    public abstract int getContentX();

    public abstract int getContentY();

    public abstract int getContentWidth();

    public abstract int getContentHeight();

    public abstract int getPointerX();

    public abstract int getPointerY();

    public abstract int getLastX();

    public abstract int getLastY();

    public abstract boolean isButton1Down();

    public abstract boolean isButton2Down();

    public abstract boolean isButton3Down();

    public abstract boolean isShiftDown();

    public abstract boolean isControlDown();

    public abstract boolean isResizable();

    public abstract boolean containsPoint(int x, int y);

    public abstract void revalidate();

    public abstract void close();

    public abstract void show();

    public abstract void refresh();

    public abstract void minimize();

    public abstract void maximize();

    public abstract void setAlwaysOnTop(boolean always);

    public abstract void setTitle(String title);
}
