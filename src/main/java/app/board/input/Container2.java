/*
 * Container2 keeps a linked chain of Widget2 elements starting at firstElement, answers hit tests
 * over that chain and over Widget trees, and forwards key input to editor.control.KeyRouter. Its
 * InputRouter is installed as the event handler and holds a stack of Layer objects. Any change to
 * the chain or its bounds turns into an area invalidation, which
 * RepaintManager.repaintContainerArea paints at once under its lock. The background colour is
 * static, so the most recently constructed container sets it for every instance.
 */
package app.board.input;

import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import app.list.ListOps;

/**
 * A rectangular container for Widget2 instances.
 *
 * Holds a list of elements and manages hit testing,
 * repainting, and input routing.
 */
public class Container2 extends naja.awt.DragSource2 {

    /** Back-buffer color used during painting */
    private static ColorSpec buffer;

    /** Input router that manages the popup/layer stack */
    private InputRouter viewport;

    /** Render context of the parent */
    private naja.awt.RenderContext clip = naja.awt.RenderContext.current();

    /**
     * Head of the element chain, where null means the container is empty. Later elements are
     * reached through getNextWidget, so finding the tail takes a walk over every element.
     */
    private Widget2 firstElement = null;

    public final InputRouter getViewport() { return viewport; }

    /**
     * Yields null when no router is installed, and otherwise the router's selected widget.
     */
    public final Widget getRootComponent() { return viewport == null ? null : viewport.getSelected(); }

    /**
     * The value is the static field, so it is whichever colour the last call to initialize stored.
     */
    public final ColorSpec getBuffer() { return buffer; }

    /**
     * Each call overwrites the colour for all containers, not only this one. A null router is
     * replaced with a fresh InputRouter, so a container built through these constructors always
     * ends up with a viewport.
     */
    private final void initialize(ColorSpec bg, InputRouter v) {
        Container2.buffer = bg;
        // fall back to a fresh router when none is given
        if (v == null) v = new InputRouter();
        if (v != null) setViewport(v);
    }

    /**
     * The router becomes the event handler before it is stored and given this container as its
     * map. addLayer, popLayer, peekLayer and updateViewport all dereference viewport, so they need
     * a non-null one.
     */
    public final void setViewport(InputRouter v) {
        this.setHandler((naja.awt.InputEventListener)v);
        this.viewport = v;
        if (v != null) v.setMap(this);
    }

    /** Push a new layer onto the input router */
    public final void addLayer(Layer l) { viewport.pushHandler(l); }

    /** Pop and return the top layer */
    public final Layer popLayer() { return viewport.popHandler(); }

    /** Return the layer on top of the stack without removing it */
    public final Layer peekLayer() { return viewport.peekHandler(); }

    // =====================
    // Input event handling
    // =====================

    public void onKeyDown(int m, boolean c1, boolean s, boolean c2) { editor.control.KeyRouter.dispatchAction(m, c1, s, c2); }
    /**
     * Only key down, key up and typed characters reach KeyRouter. Every other key and pointer
     * callback here has an empty body that a subclass may override.
     */
    public void onCharCode(int code) {}
    public void onKeyUp(int code) { editor.control.KeyRouter.dispatchCommand(code); }
    public void onKeyRepeat(int code) {}
    public void onCharTyped(char c) { editor.control.KeyRouter.typeChar(c); }
    public void onKeyTyped(int code) {}
    public void onPointerDown(int b, int m, boolean press, boolean print) {}
    public void onPointerUp(int b, int m, boolean state, boolean force) {}
    public void onPointerDrag(int x, int y, boolean c, boolean force) {}
    public void onPointerClick(int b, int m, boolean c1, boolean c2) {}
    public void onPointerDoubleClick(int b, int m, boolean c, boolean force) {}
    public void onPointerEnter(int b, int m, boolean c, boolean force) {}
    public void onPointerLeave(int b, int m, boolean c, boolean force) {}
    public void onPointerMove(int m, int x, boolean c, boolean force) {}
    public void onPointerWheel(int a, int b, boolean c, boolean force) {}
    public void onPointerRightDown(int a, int b, boolean c, boolean force) {}
    public void onPointerRightUp(int a, int b, boolean c, boolean force) {}
    public void onPointerCancel(int a, int b, boolean c, boolean force) {}
    public void onPointerHover(int a, int b, boolean c, boolean force) {}
    public void onPointerSecondaryDrag(int b, int m, boolean c, boolean force) {}
    public void onPointerIdle(int b, int m, boolean c, boolean force) {}
    public void onPointerGesture(int a, int b, boolean c, boolean force) {}

    // =====================
    // State query methods
    // =====================

    public boolean isClipped() { return false; }
    /**
     * Every state query answers false at this level. None of them is final, so subclasses decide
     * the real state.
     */
    public boolean isOpaque() { return false; }
    public boolean isFocusable() { return false; }
    public boolean isEnabled() { return false; }
    public boolean isSelectable() { return false; }
    public boolean isResizable() { return false; }
    public boolean isMovable() { return false; }
    public boolean isReadOnly() { return false; }
    public boolean isTransparent() { return false; }
    public boolean isModal() { return false; }
    public boolean isDropTarget() { return false; }
    public boolean isScrollable() { return false; }
    public boolean isExpanded() { return false; }
    public boolean isSelected() { return false; }
    public boolean isHighlighted() { return false; }

    // =====================
    // Layout / lifecycle
    // =====================

    public void onShow() { editor.caret.CaretBlinker.tick(); }
    public void onHide() {}
    public void onResize() {}

    /** Drop the element list and repaint everything */
    public final void clearElements() {
        // Only the head reference is dropped, and then the whole container rectangle is repainted.
        firstElement = null;
        invalidateAll();
    }

    /** Acquire the primary painter */
    public final naja.awt.Painter acquireBuffer() {
        // The head painter is already inside beginPaint when it is returned. initBuffers in
        // RepaintManager begins the same painter in the same way.
        naja.awt.Painter b = getHead();
        b.beginPaint();
        return b;
    }

    /** Acquire the secondary painter */
    public final naja.awt.Painter acquireSecondaryBuffer() {
        naja.awt.Painter b = getTail();
        b.beginPaint();
        return b;
    }

    /** Return the image surface for this container */
    public final naja.awt.ImageSource getSurface() { return getModel(); }

    // =====================
    // Hit testing
    // =====================

    /** Find finest-granularity element at coordinates */
    public final Widget findComponentAt(int x, int y) {
        return findComponentIn((Widget)getFirstElement(), x, y);
    }

    /**
     * Siblings are scanned from el onward. A sibling qualifies when it contains the point and is
     * either a leaf or not focusable-and-visible. For a qualifying sibling, a hit among its
     * children is returned first. If there is none, a focusable sibling or a WidgetContainer is
     * passed over and the scan goes on, and any other sibling is returned. When the scan runs off
     * the end, c is null, so a miss returns null.
     */
    private final Widget findComponentIn(Widget el, int x, int y) {
        if (el == null) return null;
        Widget c;
        for (c = el; c != null; c = c.getNextSibling()) {
            if (naja.awt.Rect.containsPoint(c.getX(), c.getY(), c.getWidth(), c.getHeight(), x, y)
                    && (c.isLeaf() || !c.isFocusableAndVisible())) {
                el = findComponentIn(c.getFirstChild2(), x, y);
                if (el != null) return el;
                if (c.isFocusable() || c instanceof WidgetContainer) continue;
                return c;
            }
        }
        return c;
    }

    /** Find an enabled, visible element at coordinates */
    public final Widget findEnabledComponentAt(int x, int y) {
        return findComponentInTree(getFirstElement(), x, y, true);
    }

    private Widget findAnyComponentAt(int x, int y) {
        return findComponentInTree(getFirstElement(), x, y, false);
    }

    /**
     * With checkEnabled false, every sibling containing the point is searched, any hit among its
     * children is returned, and structural siblings are skipped. With checkEnabled true, siblings
     * that are focusable and visible are not entered at all, a child hit is returned only if it is
     * not focusable, and focusable siblings are skipped as well. As in findComponentIn, a miss
     * leaves e null.
     */
    private Widget findComponentInTree(Widget root, int x, int y, boolean checkEnabled) {
        if (root == null) return null;
        Widget e;
        for (e = root; e != null; e = e.getNextSibling()) {
            if (!naja.awt.Rect.containsPoint(e.getX(), e.getY(), e.getWidth(), e.getHeight(), x, y)) continue;
            if (!checkEnabled || !e.isFocusableAndVisible()) {
                Widget t = findComponentInTree(e.getFirstChildUnwrapped(), x, y, checkEnabled);
                if (t != null && (!checkEnabled || !t.isFocusable())) return t;
                if (e.isStructural() || checkEnabled && e.isFocusable()) continue;
                return e;
            }
        }
        return e;
    }

    /** Find element inside the element hierarchy at coordinates */
    public final Widget2 findElementAt(int x, int y) {
        Widget2 e;
        // The first element whose bounds contain the point wins; the search moves toward the tail
        // through getNextWidget, and a miss returns null.
        for (e = firstElement;
             e != null && !naja.awt.Rect.containsPoint(
                 e.getOffsetX3(), e.getOffsetY3(), e.getWidth(), e.getHeight(), x, y);
             e = e.getNextWidget());
        return e;
    }

    /** Find element at coordinates, starting the search at the given element */
    public final Widget2 findElementIn(Widget2 container, int x, int y) {
        // Precondition: the starting element must report this container as its skin, otherwise a
        // RuntimeException is thrown before any search.
        if (container.getSkin() != this) throw new RuntimeException("you gotta bug here");
        Widget2 e;
        for (e = container;
             e != null && !naja.awt.Rect.containsPoint(
                 e.getOffsetX3(), e.getOffsetY3(), e.getWidth(), e.getHeight(), x, y);
             e = e.getNextWidget());
        return e;
    }

    /** Return the inner child of the first element */
    public final Widget getFirstComponent() {
        // Returns null for an empty container.
        return firstElement == null ? null : firstElement.getInnerChildOrSelf();
    }

    public final Widget2 getFirstElement() { return firstElement; }

    public final Widget2 getLastElement() {
        if (firstElement == null) return null;
        Widget2 el = firstElement;
        while (el.getNextWidget() != null) el = el.getNextWidget();
        return el;
    }

    // =====================
    // Element manipulation
    // =====================

    public final void appendElement(Widget2 el) {
        // On a non-empty chain, el is attached after the tail by insertAfter, with no swap hook
        // and no view assignment here. On an empty chain, el becomes the head: the hook fires with
        // (null, el), el is detached from any previous view with a repaint, and only then is view
        // pointed here and its skin painted.
        Widget2 e = firstElement;
        if (e != null) {
            while (e.getNextWidget() != null) e = e.getNextWidget();
            e.insertAfter(el);
        } else {
            onElementsSwapped(null, el);
            el.removeFromViewAndRepaint();
            firstElement = el;
            el.view = this;
            el.paintSkin();
        }
    }

    private void appendElementUnchecked(Widget2 el) {
        Widget2 e = firstElement;
        if (e != null) {
            while (e.getNextWidget() != null) e = e.getNextWidget();
            e.insertBefore(el);
        } else {
            // This is the empty-chain case. It differs from appendElement in that el is detached
            // without a repaint and its skin is not painted.
            onElementsSwapped(null, el);
            removeElement(el);
            firstElement = el;
            el.view = this;
        }
    }

    /**
     * Example with the chain A→B→C: setFirstElement(C) calls the hook with (A, C), unlinks C and
     * invalidates C's old area, then inserts C before A, giving C→A→B with C as head. An element
     * that is already the head returns at once with no hook call.
     */
    public final void setFirstElement(Widget2 el) {
        if (firstElement == el) return;
        onElementsSwapped(firstElement, el);
        removeElementAndRepaint(el);
        if (firstElement != null) ListOps.insertBefore(firstElement, el);
        firstElement = el;
        el.view = this;
        el.paintSkin();
    }

    /**
     * Same sequence as setFirstElement, but nothing is repainted and paintSkin is not called.
     */
    public final void setFirstElementSafe(Widget2 el) {
        if (firstElement == el) return;
        onElementsSwapped(firstElement, el);
        removeElement(el);
        if (firstElement != null) ListOps.insertBefore(firstElement, el);
        firstElement = el;
        el.view = this;
    }

    /**
     * Unlike setFirstElement, el is unlinked directly, skipping the focus check, the
     * detached-element check and the repaint of its old area.
     */
    final void placeFirstElement(Widget2 el) {
        if (firstElement == el) return;
        onElementsSwapped(firstElement, el);
        ListOps.unlink(el);
        ListOps.insertBefore(firstElement, el);
        firstElement = el;
        el.view = this;
        el.paintSkin();
    }

    /**
     * Returns at once when el is already last. After relinking, only el's own rectangle is
     * invalidated.
     */
    final void moveToEnd(Widget2 el) {
        if (getLastElement() == el) return;
        removeElement(el);
        appendElementUnchecked(el);
        invalidateArea(el.getOffsetX3(), el.getOffsetY3(), el.getWidth(), el.getHeight());
    }

    /**
     * Same relinking as setFirstElement, but without painting el's skin.
     */
    final void replaceHead(Widget2 el) {
        if (firstElement == el) return;
        onElementsSwapped(firstElement, el);
        removeElementAndRepaint(el);
        ListOps.insertBefore(firstElement, el);
        firstElement = el;
        el.view = this;
    }

    /**
     * A null or detached element (view null) is ignored. Removing the head advances firstElement
     * to its successor and fires the hook with the old and new head before the element is
     * unlinked.
     */
    public final void removeElement(Widget2 el) {
        if (el == null || el.view == null) return;
        if (el == getFocusedElement()) clearFocus();
        if (firstElement == el) {
            onElementsSwapped(firstElement, firstElement.getNextWidget());
            firstElement = firstElement.getNextWidget();
        }
        ListOps.unlink(el);
        el.view = null;
    }

    public final void removeElementAndRepaint(Widget2 el) {
        if (el == null || el.view == null) return;
        if (el == getFocusedElement()) clearFocus();
        if (firstElement == el) {
            onElementsSwapped(firstElement, firstElement.getNextWidget());
            firstElement = firstElement.getNextWidget();
        }
        // The size is read before unlinking. The old area is then invalidated so the region the
        // element covered gets repainted.
        int w = el.getWidth();
        int h = el.getHeight();
        ListOps.unlink(el);
        el.view = null;
        invalidateArea(el.getOffsetX3(), el.getOffsetY3(), w, h);
    }

    // =====================
    // Invalidation / repaint
    // =====================

    public final void invalidateRect(naja.awt.Rect r) {
        invalidateArea(r.x, r.y, r.width, r.height);
    }

    public final void invalidateArea(int x, int y, int w, int h) {
        // Painting happens synchronously: the area is filled with getBuffer's colour, elements are
        // painted from the tail backward, and the result is copied to the head painter, with one
        // retry if the surface lost its contents. Calling this while a repaint is already running
        // throws from beginRepaint.
        RepaintManager.repaintContainerArea(this, x, y, w, h);
    }

    public final void invalidateAll() {
        // Covers the full width and height measured from the origin.
        invalidateArea(0, 0, getWidth(), getHeight());
    }

    /**
     * With no focused element here, the focus checks in the remove methods only match when a
     * subclass overrides this.
     */
    public Widget2 getFocusedElement() { return null; }

    public void clearFocus() {}
    public void onAttach() {}
    public void onDetach() {}
    public void beginEdit() {}
    public void endEdit() {}
    public void onBeforePaint() {}
    public void onAfterPaint() {}
    /**
     * Receives the old head and the new head, either of which may be null.
     */
    public void onElementsSwapped(Widget2 a, Widget2 b) {}
    public void onLayoutChanged(int generation, int depth, int flags) {}

    /** Update the viewport to match the container's current bounds */
    public final void updateViewport() {
        // Copies the position plus getSize and getLimit into the router's bounds, so it needs a
        // viewport.
        getViewport().setBounds(getX(), getY(), getSize(), getLimit());
    }

    // =====================
    // Construction
    // =====================

    public Container2(boolean b, ColorSpec bg) {
        // Delegates to the screen-filling constructor with a null title.
        this(b, bg, null);
    }

    public Container2(ColorSpec bg, InputRouter mi, String t,
                      boolean c1, boolean c2, boolean c3, boolean c4,
                      boolean c5, boolean c6, boolean c7, int x, int y, int w, int h) {
        this(bg, null, mi, t, c1, c2, c3, c4, c5, c6, c7, x, y, w, h, null);
    }

    public Container2(ColorSpec bg, InputRouter mi, String t,
                      boolean c1, boolean c2, boolean c3, boolean c4,
                      boolean c5, boolean c6, boolean c7, int x, int y, int w, int h,
                      naja.awt.ImageSource img) {
        this(bg, null, mi, t, c1, c2, c3, c4, c5, c6, c7, x, y, w, h, img);
    }

    public Container2(ColorSpec bg, naja.awt.DragSource2 parent, InputRouter mi, String t,
                      boolean c1, boolean c2, boolean c3, boolean c4,
                      boolean c5, boolean c6, boolean c7, int x, int y, int w, int h,
                      naja.awt.ImageSource img) {
        super(mi, t, x, y, w, h);
        flush(); // the peer always paints through its back buffer
        // Runs after super and flush, storing the shared colour and installing the router, or a
        // fresh one when mi is null.
        initialize(bg, mi);
    }

    /** Convenience: fill the entire screen (optionally 300 pixels less high) */
    public Container2(boolean fullWidth, ColorSpec bg, String t) {
        // Starts at the origin with full screen width. When the flag is true the height is the
        // screen height minus 300, otherwise it is the full screen height.
        this(bg, null, t, true, false, false, false, false, false, false,
             0, 0,
             Toolkit2.getInstance().getScreenWidth(),
             fullWidth ? Toolkit2.getInstance().getScreenHeight() - 300 : Toolkit2.getInstance().getScreenHeight());
    }
}
