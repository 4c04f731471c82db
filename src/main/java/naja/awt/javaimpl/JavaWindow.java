/*
 * Implements WindowBase over AWT by pairing a ManagedFrame with an EventHandler; the handler calls
 * the listener set here and answers the pointer, button and modifier queries this class forwards
 * to it. Content size is cached in fields that setContentSize updates and reports to the listener.
 * Drawing goes either straight to the frame through createGraphics or into one screen-sized back
 * buffer that is static, so shared by every window, made on first need and checked for lost
 * contents on each getGraphics call.
 */
package naja.awt.javaimpl;

import app.view.AppFiles;
import app.view.BrowserWindow;
import naja.awt.FontFactory;
import naja.awt.ImageSource;
import naja.awt.InputEventListener;
import naja.awt.Painter;
import naja.awt.Toolkit2;
import naja.awt.font.WindowBase;

import java.awt.Graphics;
import java.awt.image.VolatileImage;

public final class JavaWindow extends WindowBase {

    public final ManagedFrame frame;
    private static ImageSource backBuffer;
    private static int backBufferWidth, backBufferHeight;
    /**
     * Cached content size, set from the frame in the constructor and on each resize through
     * setContentSize; the getters return it without asking the frame.
     */
    private int contentWidth, contentHeight;
    /**
     * Index last applied by JavaToolkit.setCursor, read back by JavaToolkit.stateOf.
     */
    int cursorId;
    private InputEventListener listener;
    private Painter graphics;
    final EventHandler eventHandler;

    public final void setListener(InputEventListener e) {
        listener = e;
    }

    public final InputEventListener getListener() {
        return listener;
    }

    public final void revalidate() {
        frame.makeVisible();
    }

    /**
     * Non-positive sizes give null rather than an image.
     */
    public final ImageSource createImage(int w, int h) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        return JavaImage.wrap(frame.createImage(w, h));
    }

    /**
     * With bestCompat the image is a VolatileImage from the frame, which can lose its contents;
     * getGraphics checks for that.
     */
    public final ImageSource createImage(int w, int h, boolean bestCompat) {
        if (!bestCompat) {
            return createImage(w, h);
        }
        if (w <= 0 || h <= 0) {
            return null;
        }
        return JavaImage.wrap(frame.createVolatileImage(w, h));
    }
    
    /**
     * Paints directly on the frame: the AWT Graphics is shifted by the insets so (0,0) is the
     * content's top-left, matching the translated mouse coordinates in EventHandler, and the new
     * painter replaces the stored one.
     */
    public final Painter createGraphics() {
        if(frame != null) {
            Graphics g = frame.getGraphics();
            g.translate(frame.updateInsets().left, frame.updateInsets().top);
            graphics = JavaGraphics.wrapBorrowed(g, FontFactory.getDefaultFont());
        }
        return graphics;
    }  

    public final Painter getGraphics() {
        // validate(null) returns IMAGE_RESTORED when a lost VolatileImage surface had to be
        // restored, and its contents then need redrawing; ensureSurface is then called on the
        // JavaImage before a painter is handed out. Each call returns a new painter.
        ensureBackBuffer(this, getContentWidth(), getContentHeight());
        if(((JavaImage) backBuffer).image2 instanceof VolatileImage) {
            if(((VolatileImage) ((JavaImage) backBuffer).image2).validate(null) == VolatileImage.IMAGE_RESTORED) {
                ((JavaImage) backBuffer).ensureSurface();
            }
        }
        return backBuffer.newPainter();
    }

    /**
     * Same lazy allocation as getGraphics, but without the lost-contents check.
     */
    public final ImageSource getBackBuffer() {
        ensureBackBuffer(this, getContentWidth(), getContentHeight());
        return backBuffer;
    }

    public final int getX() {
        return frame.getFrameX();
    }

    public final int getY() {
        return frame.getFrameY();
    }

    public final int getFrameWidth() {
        return frame.getFrameWidth();
    }

    public final int getFrameHeight() {
        return frame.getFrameHeight();
    }

    public final int getContentX() {
        return frame.getContentX();
    }

    public final int getContentY() {
        return frame.getContentY();
    }

    public final int getContentWidth() {
        return contentWidth;
    }

    public final int getContentHeight() {
        return contentHeight;
    }

    /**
     * Stores the size before telling the listener, so a listener reading getContentWidth or
     * getContentHeight inside resized sees the new values; EventHandler calls this on each resize.
     */
    final void setContentSize(int x, int y) {
        contentWidth = x;
        contentHeight = y;
        if(listener != null) {
            listener.resized(x, y);
        }
    }

    /**
     * Pointer and button queries are answered from the EventHandler's state, with positions
     * relative to the content area.
     */
    public final int getPointerX() {
        return eventHandler.getPointerX();
    }

    public final int getPointerY() {
        return eventHandler.getPointerY();
    }

    public final int getLastX() {
        return eventHandler.getLastX();
    }

    public final int getLastY() {
        return eventHandler.getLastY();
    }

    public final boolean isButton1Down() {
        return eventHandler.isButton1Down();
    }
    
    public final boolean isButton2Down() {
        return eventHandler.isButton2Down();
    }
    
    public final boolean isButton3Down() {
        return eventHandler.isButton3Down();
    }

    public final boolean isShiftDown() {
         return eventHandler.isShiftDown();
    }

    public final boolean isControlDown() {
        return eventHandler.isControlDown();
    }

    /**
     * Adds the content origin to the point and returns what AwtHelper.mouseMove gives for the
     * result.
     */
    public final boolean containsPoint(int x, int y) {
        return AwtHelper.mouseMove(x + frame.getContentX(), y + frame.getContentY());
    }

    /**
     * The listener hears closed before the frame is iconified; nothing is disposed here.
     */
    public final void close() {
        if(listener != null) {
            listener.closed();
        }
        frame.iconify();
    }

    /**
     * Showing an already visible window does nothing, so the owner's session hears shown once per
     * change from hidden to visible; the cast and call need the owner to be a BrowserWindow with a
     * session.
     */
    public final void show() {
        if (frame.isVisible()) {
            return;
        }
        frame.makeVisible();
        ((BrowserWindow)getOwner()).session.shown();
    }
    
    public final void refresh() {
        frame.makeVisible();
    }

    public final void minimize() {
        frame.hideFrame();
    }

    public final void maximize() {
        frame.closeFrame();
    }

    protected void finalize() {
    }

    public final void setAlwaysOnTop(boolean always) {
        if(always && AppFiles.debug) {
            System.out.println("always topmost? bug sun with this, not me");
        }
    }
    
    
    
    public final void setTitle(String title) {
        frame.setTitle(title);
    }

    public final boolean isResizable() {
        return false;
    }

    public JavaWindow(String title, int x, int y, int w, int h) {
        // The handler is built first, so it already exists when the frame receives this window.
        eventHandler = new EventHandler(this);
        frame = new ManagedFrame(this);
        frame.setTitle(title);
        frame.addNotify();
        frame.setBounds(x, y, w, h);
        // The cached content size is read from the frame after setBounds has placed it.
        contentWidth = frame.getContentWidth();
        contentHeight = frame.getContentHeight();
        graphics = createGraphics();
        // For the first window this allocates the shared back buffer and throws a RuntimeException
        // if the frame gives no volatile image; later windows reuse it.
        ensureBackBuffer(this, w, h);
    }

    // the back buffer is shared by all windows and sized to the screen
    private static void ensureBackBuffer(JavaWindow window, int w, int h) {
        if (backBuffer == null) {
            if (AppFiles.debug) {
                System.out.println("reallocating buffer");
            }
            if (backBuffer != null) {
                backBuffer.flush();
                backBuffer = null;
            }
            Toolkit2 toolkit = Toolkit2.getInstance();
            int width = toolkit.getScreenWidth();
            int height = toolkit.getScreenHeight();
            if (AppFiles.debug) {
                System.out.println("new buffer size: " + width + ", " + height);
            }
            backBuffer = window.createImage(width, height, true);
            if (backBuffer == null) {
                System.out.println(" MERDE, buffer null: " + w + ", " + h);
                throw new RuntimeException("serious bug, can't allocate backbuffer");
            }
            JavaWindow.backBufferWidth = width;
            JavaWindow.backBufferHeight = height;
        }
    }

    private static final boolean CLASS_LOADED_FLAG = true;
    static {
        // In debug mode, prints Java2D system property hints once, when the class is loaded.
        if(AppFiles.debug) {
            System.out.println(" use (on win, Merlin 1.4 (RC1 or later) ): -Dsun.awt.noerasebackground=true ");
            System.out.println(" ");
            System.out.println(" Other flags you need: http://java.sun.com/products/java-media/2D/perf_graphics.html");
            System.out.println(" ");
            System.out.println(" ALso use (unless they fix it): -Dsun.awt.noerasebackground=true ");
            System.out.println(" ");
            System.out.println("     -Dsun.java2d.noddraw=true");
            System.out.println("     -Dsun.java2d.ddoffscreen=false");
            System.out.println(" ");
            System.out.println(" using the above two makes blitting a lot slower (than it already is anyhow), ");
            System.out.println(" but get rid of the annoying whole-screen-refresh when moving any window over ");
            System.out.println(" a JFrame. ");
        }
    }
}
