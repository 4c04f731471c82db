package app.board.input;

import app.view.AppFiles;

import java.awt.image.VolatileImage;

/**
 * RepaintManager — paints containers and their elements into an offscreen
 * buffer and copies the result to the container's painter.
 */
public abstract class RepaintManager {

    /** Lock object for synchronized blocks */
    public static final Object lock = new Object();

    /** Nesting depth for repaint operations (0 = idle, 1 = inside repaint) */
    private static int repaintDepth = 0;

    /** Shared repaint state (dirty rect, paint rect, save clip) */
    private static final RepaintState state = new RepaintState();

    /** The singleton default manager */
    private static final RepaintManager defaultManager = new RepaintManager() {};

    private final naja.awt.RenderContext autoOldClip = naja.awt.RenderContext.current();

    /** Primary painter: receives the finished image from the surface */
    naja.awt.Painter primaryBuffer = null;

    /** Secondary painter: draws into the surface image */
    naja.awt.Painter secondaryBuffer = null;

    /** Surface image obtained from the container */
    naja.awt.ImageSource surface = null;

    /**
     * Returns true when no repaint operation is active.
     */
    public static final boolean isIdle() {
        // Zero means no beginRepaint is outstanding; every successful beginRepaint raises the
        // depth to 1 and the matching endRepaint lowers it back.
        return repaintDepth == 0;
    }

    // -------------------------------------------------------------------------
    // Internal buffer management
    // -------------------------------------------------------------------------

    /**
     * Acquire and initialise the three buffers from a given container.
     *
     * @param rm RepaintManager instance to populate
     * @param se Container to take the buffers from
     * @return true if all three buffers were acquired successfully
     */
    private static final boolean initBuffers(RepaintManager rm, Container2 se) {
        try {
            // Order matters: the primary painter is created first so releaseBuffers, which
            // disposes only the primary, can clean up if a later step throws.
            rm.primaryBuffer = se.getHead();
            rm.primaryBuffer.beginPaint();

            rm.secondaryBuffer = se.getTail();
            rm.secondaryBuffer.beginPaint();

            rm.surface = se.getModel();
        }
        catch (Throwable e) { releaseBuffers(rm); }
        // Any failure leaves all three fields null, so the result is false and the caller skips
        // painting for this attempt.
        return rm.isReady();
    }

    /**
     * Check whether a volatile image has lost its contents.
     */
    private static final boolean isBufferLost(naja.awt.ImageSource img) {
        if (img == null) return false;
        // naja.awt.javaimpl.JavaImage wraps a java.awt.Image
        if (((naja.awt.javaimpl.JavaImage)img).image2 instanceof VolatileImage) {
            VolatileImage vImg = (VolatileImage)((naja.awt.javaimpl.JavaImage)img).image2;
            boolean lost = vImg.contentsLost();
            if (lost && AppFiles.debug)
                System.out.println(" ---=======-----   LOST BUFFER: " + vImg);
            return lost;
        }
        return false;
    }

    /**
     * Release all buffers held by the given manager.
     */
    private static final void releaseBuffers(RepaintManager rm) {
        // Only the primary painter is disposed; the secondary painter and the surface are just
        // dropped.
        if (rm.primaryBuffer != null)
            ((naja.awt.javaimpl.JavaGraphics)rm.primaryBuffer).dispose();
        rm.primaryBuffer = null;
        rm.secondaryBuffer = null;
        rm.surface = null;
    }

    // -------------------------------------------------------------------------
    // Repaint entry points
    // -------------------------------------------------------------------------

    /**
     * Repaint a single component using double buffering.
     * <br>An unlocked component is painted together with the components painted over it;
     * a locked one makes the container's elements repaint instead.
     */
    public static void repaintComponent(Widget c, naja.awt.Rect r) {
        repaintComponentArea(c, r.x, r.y, r.width, r.height);
    }

    /**
     * Actual implementation of repaintComponent.
     */
    public static void repaintComponentArea(Widget c, int x, int y, int w, int h) {
        synchronized (lock) {
            final Container2 se = c.getSkin();
            if (se == null) return; // no container -> don't paint

            final RepaintState s = state;
            // a second attempt is made when the surface lost its contents
            for (int i = 0; i < 2; i++) {
                if (beginRepaint(s, se)) {
                    final naja.awt.ImageSource surface = s.surface;
                    try {
                        final naja.awt.Rect dirtyRect = s.dirtyRect;
                        dirtyRect.setBounds(x, y, w, h);
                        final naja.awt.Rect paintRect = s.targetRect;
                        final int cx = c.getX();
                        final int cy = c.getY();
                        paintRect.setBounds(cx, cy, c.getWidth(), c.getHeight());
                        // Writes the intersection back into targetRect, so paintRect and isec
                        // refer to the same object after this call.
                        final naja.awt.Rect isec = naja.awt.Rect.intersectInto(paintRect, dirtyRect, paintRect);
                        if (!isec.isEmpty()) {
                            s.secondaryBuffer.setClipArea(isec);
                            if (!c.isLocked()) {
                                // An unlocked widget paints itself, then the siblings that lie
                                // over it; a locked one has the container's whole element list
                                // repainted over the area.
                                c.paintTreeClipped(s.secondaryBuffer, cx, cy, isec);
                                s.paintSubtree(se, c, isec, s.secondaryBuffer, s.savedClip);
                            } else {
                                s.paintElements(se, isec, s.secondaryBuffer, s.savedClip);
                            }
                            // Source and destination corners are identical, so the surface region
                            // is copied 1:1 onto the primary painter; for x=10,y=20,w=5,h=5 both
                            // spans are 10..15 by 20..25.
                            s.primaryBuffer.drawImageRegion(
                                surface,
                                isec.x,
                                isec.y,
                                isec.x + isec.width,
                                isec.y + isec.height,
                                isec.x,
                                isec.y,
                                isec.x + isec.width,
                                isec.y + isec.height
                            );
                        }
                    }
                    catch (Throwable e) {}
                    // A true result means the surface kept its contents and the copy is final;
                    // otherwise the loop retries.
                    if (endRepaint(s)) return;
                }
            }
        }
    }

    /**
     * Repaint the elements of the given container inside the given area.
     */
    public static void repaintContainerArea(Container2 aw, int x, int y, int w, int h) {
        if (aw == null) return;
        synchronized (lock) {
            final RepaintState s = state;
            for (int i = 0; i < 2; i++) {
                if (beginRepaint(s, aw)) {
                    try {
                        final naja.awt.Rect paintRect = s.dirtyRect;
                        paintRect.setBounds(x, y, w, h);
                        if (!paintRect.isEmpty()) {
                            s.paintElements(aw, paintRect, s.secondaryBuffer, s.savedClip);
                            s.primaryBuffer.drawImageRegion(
                                s.surface,
                                paintRect.x,
                                paintRect.y,
                                paintRect.x + paintRect.width,
                                paintRect.y + paintRect.height,
                                paintRect.x,
                                paintRect.y,
                                paintRect.x + paintRect.width,
                                paintRect.y + paintRect.height
                            );
                        }
                    } catch (Throwable e) {}
                    if (endRepaint(s)) return;
                }
            }
        }
    }

    /**
     * Repaint an element directly on the primary or on the secondary buffer.
     * Exactly one of secondary and primary painting must be true.
     */
    public static void repaintElementArea(Widget2 el, boolean secondary, boolean primary, int x, int y, int w, int h) {
        final Container2 se = el.getSkin();
        if (se == null) return;
        synchronized (lock) {
            final RepaintState s = state;
            // Equivalent to secondary XOR primary; both true or both false is rejected before any
            // buffer is taken.
            if (!(secondary && !primary || !secondary && primary)) {
                throw new RuntimeException("wrong args: exactly one must be true: " + secondary + ", " + primary);
            }
            for (int i = 0; i < 2; i++) {
                if (beginRepaint(s, se)) {
                    try {
                        final naja.awt.Rect paintRect = s.dirtyRect;
                        paintRect.setBounds(x, y, w, h);
                        final naja.awt.Rect paintRect2 = s.targetRect;
                        final int ex = el.getX();
                        final int ey = el.getY();
                        paintRect2.setBounds(ex, ey, el.getWidth(), el.getHeight());
                        final naja.awt.Rect isec = naja.awt.Rect.intersectInto(paintRect2, paintRect, paintRect2);
                        if (!isec.isEmpty()) {
                            // The null branch cannot be reached because of the check above.
                            final naja.awt.Painter buf = secondary ? s.secondaryBuffer : (primary ? s.primaryBuffer : null);
                            buf.setClipArea(isec);
                            el.paintWithRect(buf, ex, ey, isec);
                            s.paintSubtree(se, el, isec, buf, s.savedClip);
                        }
                    } catch (Throwable e) {}
                    if (endRepaint(s)) return;
                }
            }
        }
    }

    /**
     * Internal method for painting subpart of a container in a buffer.
     */
    public final void paintSubtree(Container2 container, Widget c, naja.awt.Rect paintRect, naja.awt.Painter buf, naja.awt.Rect r) {
        buf.setContext(autoOldClip);
        buf.beginPaint();
        buf.setClipArea(paintRect);
        // Walks the earlier siblings of c and paints each part that overlaps paintRect; r is
        // reused as scratch space for every intersection.
        for (c = c.getPreviousSiblingUnwrapped(); c != null; c = c.getPreviousSiblingUnwrapped()) {
            int cx = c.getX();
            int cy = c.getY();
            int cw = c.getWidth();
            int ch = c.getHeight();
            r = naja.awt.Rect.intersectInto(paintRect, cx, cy, cw, ch, r);
            // Zero-sized siblings are skipped even when the intersection helper reports a
            // non-empty area.
            if (cw > 0 && ch > 0 && !r.isEmpty())
                c.paintTree(buf, c.getX(), c.getY(), r.x, r.y, r.width, r.height);
        }
        buf.restoreContext(autoOldClip);
    }

    /**
     * paint elements of Container that are actually contained in paintRect into a buffer.
     */
    public final void paintElements(Container2 container, naja.awt.Rect paintRect, naja.awt.Painter buf, naja.awt.Rect r) {
        buf.setContext(autoOldClip);
        buf.beginPaint();
        buf.setColor(container.getBuffer());
        // The area is first cleared with the container's back-buffer colour, so elements paint
        // over a fresh background.
        buf.fillRectBounds(paintRect);
        buf.setClipArea(paintRect);
        // Starts at the last element and follows getPreviousWidget links; the traversal order sets
        // which element ends up on top.
        for (Widget2 el = container.getLastElement(); el != null; el = el.getPreviousWidget()) {
            r = naja.awt.Rect.intersectInto(paintRect, el.getX(), el.getY(), el.getWidth(), el.getHeight(), r);
            if (!r.isEmpty()) el.paintTree(buf, el.getX(), el.getY(), r.x, r.y, r.width, r.height);
        }
        buf.restoreContext(autoOldClip);
    }

    /**
     * Shared state bag used by the static repaint helpers.
     */
    static final class RepaintState extends RepaintManager {
        public final naja.awt.Rect dirtyRect = new naja.awt.Rect();
        public final naja.awt.Rect targetRect = new naja.awt.Rect();
        public final naja.awt.Rect savedClip = new naja.awt.Rect();
    }

    // -------------------------------------------------------------------------
    // Instance-level repaint helpers
    // -------------------------------------------------------------------------

    private static boolean beginRepaint(RepaintManager m, Container2 se) {
        if (se == null) throw new java.lang.RuntimeException("can't repaint with null se");
        // A nested begin forces the depth to 1 so the cleanup endRepaint passes its own check,
        // releases the buffers and returns the depth to 0 before the error is thrown.
        if (repaintDepth != 0) {
            repaintDepth = 1;
            endRepaint(m);
            throw new RuntimeException("can't invoke recursively");
        }
        if (initBuffers(m, se)) {
            repaintDepth++;
            return true;
        }
        return false;
    }

    private static boolean endRepaint(RepaintManager m) {
        // An unmatched end is handled the same way: depth is set to 1, cleaned up to 0, then the
        // error is raised.
        if (repaintDepth != 1) {
            repaintDepth = 1;
            endRepaint(m);
            throw new RuntimeException("must pair with _begin");
        }
        // Must be read before releaseBuffers clears the surface field.
        boolean op = isBufferLost(m.surface);
        releaseBuffers(m);
        repaintDepth--;
        return !op;
    }

    /**
     * Acquire the singleton RepaintManager and start a repaint cycle.
     */
    public static final synchronized RepaintManager acquire(Container2 se) {
        // The synchronized here locks the class object, not lock, so it does not serialize with
        // the other repaint entry points.
        if (beginRepaint(defaultManager, se)) return defaultManager;
        return null;
    }

    /**
     * Perform a complete paint cycle (begin + flush + end).
     */
    public final void paint(Container2 se) {
        synchronized (lock) {
            // The result is ignored; if the buffers could not be taken, flush still runs and
            // endRepaint throws because the depth is 0.
            beginRepaint(this, se);
            flush();
            endRepaint(this);
        }
    }

    // -------------------------------------------------------------------------
    // Granular repaint cycle API
    // -------------------------------------------------------------------------

    /**
     * Try to start a paint cycle on the given container.
     */
    public final boolean tryBeginPaint(Container2 se) { return beginRepaint(this, se); }

    /**
     * Hook run by paint(Container2) while the buffers are held.
     */
    protected void flush() {
    }

    /**
     * End the current paint cycle.
     */
    public final boolean endPaint() { return endRepaint(this); }

    /**
     * Return the primary buffer.
     */
    public final naja.awt.Painter getPrimaryBuffer() { return primaryBuffer; }

    /**
     * Return the secondary buffer.
     */
    public final naja.awt.Painter getSecondaryBuffer() { return secondaryBuffer; }

    /**
     * Return the surface image.
     */
    public final naja.awt.ImageSource getSurface() { return surface; }

    /**
     * Return true if all three buffers are acquired.
     */
    public final boolean isReady() {
        return primaryBuffer != null
            && secondaryBuffer != null
            && surface != null;
    }
}
