/*
 * Routes window input to a stack of Layer handlers and then to the widgets of a Container2 map.
 * Most event methods first give the event to the top handler. If that handler changed the stack,
 * the event is replayed as a pointer move; if it reports isActive2 false, the event stops there.
 * Otherwise the map is hit-tested, the widget found and each of its ancestors are told, or the map
 * itself is told when nothing was hit, and the handler then gets onReset. The fields selected,
 * offsetX and offsetY are shared by every dispatcher and rewritten by each hit test. The stack
 * methods are synchronized, but the dispatchers read the stack without a lock.
 */
package app.board.input;

import naja.awt.InputEventListener;
import naja.awt.Toolkit2;

/**
 * Every event dispatcher here captures the top handler before dispatching, so the later checks
 * compare against the handler that actually received the event and not whatever a callback left on
 * top.
 */
public class InputRouter extends InputEventListener {

    /**
     * The container used for all hit tests and map-level callbacks. It stays null until setMap is
     * called. Most dispatchers check for null, but keyRepeated, started and cursorCellChanged
     * dereference it directly and throw without it.
     */
    private Container2 map = null;

    /**
     * Head of the handler stack, as a singly linked list. Null means the stack is empty, and the
     * dispatchers then pass events straight to the map.
     */
    private ChildLink handlers = null;

    /**
     * Result of the most recent hit test: null after a miss or when no map is set. cellChangedAt
     * and the change checks compare it by identity against a fresh lookup, so it has to reflect
     * the last dispatched position.
     */
    private Widget selected = null;

    /**
     * Column of the pointer relative to the left edge of selected. It is written only on a hit, so
     * after a miss it still holds the offset from the previous widget.
     */
    private int offsetX = 0;

    /**
     * Row of the pointer relative to the top edge of selected, kept under the same rule as
     * offsetX: it is unchanged after a miss.
     */
    private int offsetY = 0;

    /**
     * No null check and no reset of selected, so after a swap the next pointer move compares the
     * old map's widget against the new map's result and sends it the leave notices.
     */
    public final void setMap(Container2 map) {
        this.map = map;
    }

    /**
     * Returns the widget from the last hit test without looking again, so it can be stale if
     * widgets moved since the last event.
     */
    final Widget getSelected() {
        return selected;
    }

    /**
     * Called by Container2.updateViewport. The router keeps no bounds of its own, since every hit
     * test goes through the map, so this does nothing.
     */
    final void setBounds(int x, int y, int width, int height) {
    }

    /**
     * Updates the selection and, when a widget is hit, the pointer offset inside it. Example: a
     * hit at column 12, row 5 on a widget placed at (10, 3) gives offsets (2, 2). On a miss the
     * offsets keep their previous values and selected becomes null.
     */
    private void selectCellAt(int columnNo, int rowNo) {
        // Without a map nothing can be hit, so the selection is cleared. The offsets are left
        // untouched, as on a miss.
        if (map == null) {
            this.selected = null;
        } else {
            Widget value =
                    map.findComponentAt(columnNo, rowNo);
            if (value != null) {
                offsetX = columnNo - value.getX();
                offsetY = rowNo - value.getY();
            }
            this.selected = value;
        }
    }

    /**
     * Same lookup as selectCellAt, but it changes no state, so the change checks and tick can
     * probe a cell without disturbing the current selection.
     */
    private Widget cellAt(int columnNo, int rowNo) {
        if (map == null) {
            return null;
        } else {
            return map.findComponentAt(columnNo, rowNo);
        }
    }

    /**
     * True when the widget at the given cell is no longer the current selection, such as after a
     * callback moved or removed widgets.
     */
    private boolean cellChangedAt(int columnNo, int rowNo) {
        // A different widget object at the cell, or null where a widget was selected, counts as a
        // change. Null against null is no change.
        Widget old = this.selected;
        return (this.cellAt(columnNo, rowNo) != old);
    }

    /**
     * True when the top of the handler stack is no longer the given handler, which means a
     * callback pushed or popped a layer. A null argument matches an empty stack.
     */
    private boolean differsFromTop(Layer handler) {
        // Reference comparison: pushing and then popping the same layer inside one callback leaves
        // the top unchanged and is not detected as a change.
        return ((this.handlers != null
                ? this.handlers.item
                : null) != handler);
    }

    /**
     * Reads the map cursor without a null check, so map must be set before this is called.
     */
    private boolean cursorCellChanged() {
        int x = this.map.getDepth();
        int y = this.map.getOffset();
        Widget old = this.selected;
        return (this.cellAt(x, y) != old);
    }

    /**
     * Handlers form a stack held as a linked list whose head is the top, and only the top one
     * receives events. A null item is neither pushed nor started.
     */
    public final synchronized void pushHandler(Layer item) {
        // Pushing a null would put a null item on top and break the dispatchers' null-means-empty
        // test, which is why the guard sits here.
        if (item != null) {
            // The new node links to the old head, so pushing costs one allocation and leaves the
            // rest of the stack untouched.
            this.handlers = new ChildLink(item, this.handlers);
            // start runs after the item is linked in, so the item is already on top during start,
            // and any layer pushed from inside start lands above it.
            item.start();
        }
    }

    /**
     * Removes and stops the top handler. On an empty stack nothing is removed and null is
     * returned.
     */
    public final synchronized Layer popHandler() {
        Layer result = null;
        if (this.handlers != null) {
            // The head is read before unlinking so that the removed handler can be returned and
            // stopped.
            result = this.handlers.item;
            this.handlers = this.handlers.next;
            // stop runs after the unlink, so during stop the next handler down is already the top,
            // and peekHandler would return it.
            result.stop();
        }
        return result;
    }

    /**
     * Shares the lock with push and pop, so it never sees a half-updated head while another thread
     * changes the stack.
     */
    public final synchronized Layer peekHandler() {
        if (this.handlers != null) {
            return this.handlers.item;
        } else {
            return null;
        }
    }

    public void pressedPrimaryCommandKey(int keyCode,
                                         boolean shiftDown,
                                         boolean controlDown,
                                         boolean menuDown) {
        // Key events carry no position, so the pointer position stands in for it and is used later
        // to detect a changed selection. With no map it is taken as (0, 0).
        int opsX, opsY;
        // The modifiers are copied so that a replayed move passes controlDown and menuDown as its
        // shiftDown and controlDown arguments. The key methods below use false for both.
        boolean db = controlDown;
        boolean wb = menuDown;
        if (this.map != null) {
            opsX = this.map.getDepth();
            opsY = this.map.getOffset();
        } else {
            opsX = 0;
            opsY = 0;
        }
        // Captured once before dispatch: every later differsFromTop call compares against this
        // handler to see whether its callback pushed or popped a layer.
        Layer handler = (this.handlers != null
                ? this.handlers.item
                : null);
        if (handler != null) {
            handler.pressedPrimaryCommandKey(keyCode,
                    shiftDown, controlDown, menuDown);
            // When the handler changed the stack, the map skips the key and a pointer move is
            // replayed so the new top handler and the hover state catch up.
            if (this.differsFromTop(handler)) {
                // The replay uses the position read before the handler ran. Returning here means
                // the map never sees the key and the old handler gets no onReset.
                this.mouseMovedOrDragged(opsX, opsY, db, wb);
                return;
            }
            // An inactive handler consumes the key: no map callback, no onReset and no replay
            // follow.
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Only reached when the stack is empty or its top handler is still active after seeing
            // the key.
            this.map.onKeyDown(keyCode, shiftDown, controlDown, menuDown);
        }
        // onReset runs after the map has handled the event, so the handler sees a reset for each
        // event it let through.
        if (handler != null) {
            handler.onReset();
        }
        // A key may have pushed a layer or moved widgets under the pointer, so hover state is
        // refreshed from the pointer position.
        if (this.differsFromTop(handler)
                || this.cellChangedAt(opsX, opsY)) {
            this.mouseMovedOrDragged(opsX, opsY, db, wb);
            return;
        }
    }

    /**
     * Follows the same sequence as pressedPrimaryCommandKey. The map receives the channel id
     * through onCharCode, and any replayed move carries no modifiers.
     */
    public void pressedAltExtendedCommandKey(int channelId) {
        int opsX, opsY;
        // Channel events carry no modifier state, so any replayed move is sent with both flags
        // false.
        boolean db = false;
        boolean wb = false;
        if (this.map != null) {
            opsX = this.map.getDepth();
            opsY = this.map.getOffset();
        } else {
            opsX = 0;
            opsY = 0;
        }
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.pressedAltExtendedCommandKey(channelId);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(opsX, opsY, db, wb);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Reached only when no handler exists or the top handler stayed on the stack and is
            // still active.
            this.map.onCharCode(channelId);
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(opsX, opsY)) {
            this.mouseMovedOrDragged(opsX, opsY, db, wb);
            return;
        }
    }

    /**
     * Same dispatch sequence as the other channel methods. Here the map step is onKeyUp with the
     * channel id.
     */
    public void pressedCtrlExtendedCommandKey(int channelId) {
        int opsX, opsY;
        boolean db = false;
        boolean wb = false;
        if (this.map != null) {
            opsX = this.map.getDepth();
            opsY = this.map.getOffset();
        } else {
            opsX = 0;
            opsY = 0;
        }
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.pressedCtrlExtendedCommandKey(channelId);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(opsX, opsY, db, wb);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // The map handles the channel id after the handler has had first refusal.
            this.map.onKeyUp(channelId);
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(opsX, opsY)) {
            this.mouseMovedOrDragged(opsX, opsY, db, wb);
            return;
        }
    }

    /**
     * Same dispatch sequence as the other channel methods. Here the map step is onKeyRepeat with
     * the channel id.
     */
    public void pressedCtrlAltExtendedCommandKey(int channelId) {
        int opsX, opsY;
        boolean db = false;
        boolean wb = false;
        if (this.map != null) {
            opsX = this.map.getDepth();
            opsY = this.map.getOffset();
        } else {
            opsX = 0;
            opsY = 0;
        }
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.pressedCtrlAltExtendedCommandKey(channelId);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(opsX, opsY, db, wb);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Map step for this event, run only if the handler let the event through.
            this.map.onKeyRepeat(channelId);
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(opsX, opsY)) {
            this.mouseMovedOrDragged(opsX, opsY, db, wb);
            return;
        }
    }

    /**
     * Same dispatch sequence as the key methods above. The typed character reaches the map through
     * onCharTyped, and modifiers are false in any replay.
     */
    public void pressedPrintableLatin1CharGeneratingKey(char c) {
        int opsX, opsY;
        boolean db = false;
        boolean wb = false;
        if (this.map != null) {
            opsX = this.map.getDepth();
            opsY = this.map.getOffset();
        } else {
            opsX = 0;
            opsY = 0;
        }
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.pressedPrintableLatin1CharGeneratingKey(c);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(opsX, opsY, db, wb);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // The character is passed to the map unchanged; the router does not filter it.
            this.map.onCharTyped(c);
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(opsX, opsY)) {
            this.mouseMovedOrDragged(opsX, opsY, db, wb);
            return;
        }
    }

    /**
     * Same dispatch sequence as the key methods above, with the raw key code passed to the map
     * through onKeyTyped.
     */
    public void pressedKeyCode(int keyCode) {
        int opsX, opsY;
        boolean db = false;
        boolean wb = false;
        if (this.map != null) {
            opsX = this.map.getDepth();
            opsY = this.map.getOffset();
        } else {
            opsX = 0;
            opsY = 0;
        }
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.pressedKeyCode(keyCode);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(opsX, opsY, db, wb);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // The key code reaches the map only if the handler let it through.
            this.map.onKeyTyped(keyCode);
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(opsX, opsY)) {
            this.mouseMovedOrDragged(opsX, opsY, db, wb);
            return;
        }
    }

    /**
     * Unlike the key handlers above, this always replays a pointer move at the end and reads
     * modifiers from the map. The map is dereferenced there without a null check, so it must be
     * set.
     */
    public void keyRepeated(int x,
                            int y,
                            int keyCode) {
        // Unlike the key methods, this event carries its own position, so the hit test and any
        // replay use x and y directly instead of the map cursor.
        Layer handler = (this.handlers != null
                ? this.handlers.item
                : null);
        if (handler != null) {
            handler.keyRepeated(x, y, keyCode);
            if (this.differsFromTop(handler)) {
                // The replay's two flags are read from map.isClosed and map.isOpen, so this branch
                // needs a non-null map as well.
                this.mouseMovedOrDragged(x, y,
                        this.map.isClosed(),
                        this.map.isOpen());
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit-tests the event position, which also refreshes offsetX and offsetY when a widget
            // is found.
            this.selectCellAt(x, y);
            if (this.selected != null) {
                // The widget gets the offset inside itself together with the key code, not the map
                // coordinates.
                this.selected.onScrolled(this.offsetX, this.offsetY, keyCode);
                // Each ancestor from the nearest parent outward is told, with the offset inside
                // the selected widget.
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildResized(this.selected, this.offsetX, this.offsetY, keyCode);
                }
            } else {
                // With no widget hit, the map handles the event itself, using the map coordinates
                // rather than an offset.
                this.map.onLayoutChanged(x, y, keyCode);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        // The replay runs even when nothing changed, so every repeat also refreshes hover state at
        // (x, y). It runs with a null map too, and then throws.
        this.mouseMovedOrDragged(x, y,
                this.map.isClosed(), this.map.isOpen());
    }

    public final void started() {
        // Returns before touching handlers if the map is disposed; a null map makes this throw.
        if (this.map.isDone()) {
            return;
        }
        // The handler is told, but unlike the dispatchers its stack change or inactivity is not
        // checked, so the clearing move below runs in any case.
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.started();
        }
        // Position (-1, -1) lies outside every cell and edge test, so this clears or refreshes the
        // selection before the map is unregistered.
        this.mouseMovedOrDragged(-1, -1,
                this.map.isClosed(),
                this.map.isOpen());
        // The map's cursor is set to 0 through the Toolkit2 singleton, after the clearing move has
        // updated the selection.
        Toolkit2.getInstance()
                .setCursor(this.map, 0);
    }

    /**
     * Entry point for hover tracking. It is also the common replay target that the other
     * dispatchers call after a stack or widget change, and it is the only method that loops
     * instead of recursing.
     */
    public final void mouseMovedOrDragged(int columnNo, int rowNo,
                                          boolean shiftDown,
                                          boolean controlDown) {
        // repeats while the top handler or the widget under the pointer keeps changing
        while (true) {
            // The top handler is read again on each pass, so a layer pushed during the previous
            // pass receives the same event.
            Layer handler = (this.handlers != null ? this.handlers.item : null);
            if (handler != null) {
                handler.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                // A handler that replaced itself on the stack hands the same event to the new top
                // handler on the next pass.
                if (this.differsFromTop(handler)) {
                    continue;
                }
                // An inactive top handler swallows the event, so the map and its widgets never see
                // it.
                if (!handler.isActive2()) {
                    return;
                }
            }
            // Saved before the hit test below overwrites selected.
            Widget old = this.selected;
            if (this.map != null) {
                // The edge tests below only call the map's state queries; the empty block means
                // the result never changes which branch runs next.
                int maxX = this.map.getWidth() - 1;
                // Example: a map 80 wide and 25 high gives maxX 79 and maxY 24, so column 79 or
                // beyond counts as the right edge and row 24 or beyond as the bottom edge in the
                // tests below.
                int maxY = this.map.getHeight() - 1;
                // the edge checks are evaluated but have no effect
                if ((columnNo != 0 && rowNo != 0 && columnNo < maxX && rowNo < maxY)
                        || (columnNo == 0 && rowNo == 0 && this.map.isClipped())
                        || (columnNo >= maxX && rowNo == 0 && this.map.isOpaque())
                        || (columnNo >= maxX && rowNo >= maxY && this.map.isFocusable())
                        || (columnNo == 0 && rowNo >= maxY && this.map.isEnabled())
                        || (columnNo == 0 && rowNo >= 1 && rowNo < maxY && this.map.isLocked())
                        || (columnNo >= maxX && rowNo >= 1 && rowNo < maxY && this.map.isModal())
                        || (rowNo == 0 && columnNo >= 1 && columnNo < maxX && this.map.isTransparent())
                        || (rowNo < maxY || columnNo < 1 || columnNo >= maxX || this.map.isDropTarget())) {

                }
                // The previous selection is held in old first, so the branches below can tell
                // whether the pointer entered a widget, left one, moved between two, or stayed on
                // the same one.
                this.selectCellAt(columnNo, rowNo);
                // Pointer over empty space both before and after, so only the map hears the move,
                // in map coordinates.
                if (old == null && this.selected == null) {
                    this.map.onPointerDown(columnNo, rowNo, shiftDown, controlDown);
                } else if (old == null && this.selected != null) {
                    // Entering a widget from empty map space: ancestors are told first, nearest
                    // parent outward, then the widget itself, then the ancestors again.
                    for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                        // Each ancestor gets the new widget and the offset inside it, walking
                        // parent links until the root's null parent.
                        p.onChildMousePressed(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                    }
                    // The entered widget's own callback runs between the two ancestor walks, so
                    // ancestors see one notice before it and one after it.
                    this.selected.onMouseReleased(this.offsetX, this.offsetY, shiftDown, controlDown);
                    for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                        p.onChildMouseClicked(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                    }
                } else if (old != null && this.selected == null) {
                    // Leaving a widget for empty space: the old widget is told with a null
                    // successor, then its ancestors, and the map gets the event last.
                    old.onChildMouseReleased(null, columnNo, rowNo, shiftDown, controlDown);
                    for (Widget p = old.getParent(); p != null; p = p.getParent()) {
                        // Each ancestor of the old widget learns that it was left, with null as
                        // the replacement.
                        p.onChildReordered(old, null, columnNo, rowNo, shiftDown, controlDown);
                    }
                    // The map is told last, once the old widget's chain has been notified.
                    this.map.onPointerDown(columnNo, rowNo, shiftDown, controlDown);
                } else if (old != this.selected) {
                    // Moving between two widgets: the old widget and its ancestors are notified
                    // before the new one, so the new widget is always told after the old one has
                    // seen its replacement.
                    old.onChildMouseReleased(this.selected, columnNo, rowNo, shiftDown, controlDown);
                    for (Widget p = old.getParent(); p != null; p = p.getParent()) {
                        // Ancestors of the old widget are told the pair (old, new) in map
                        // coordinates.
                        p.onChildReordered(old, this.selected, columnNo, rowNo, shiftDown, controlDown);
                    }
                    for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                        // Then the new widget is announced exactly as in the enter-from-empty
                        // branch: ancestors, widget, ancestors.
                        p.onChildMousePressed(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                    }
                    this.selected.onMouseReleased(this.offsetX, this.offsetY, shiftDown, controlDown);
                    for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                        p.onChildMouseClicked(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                    }
                } else {
                    // Same widget as before, so only that widget hears the move, with the offset
                    // from this position.
                    this.selected.onMousePressed(this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            }
            if (handler != null) {
                // onReset follows the map step on each pass, including passes repeated by the
                // loop.
                handler.onReset();
            }
            // If the handler pushed or popped a layer, or a callback moved widgets so the pointer
            // now sits over another one, the loop runs again with the same coordinates until both
            // settle. A handler or widget that changes this on every pass keeps the loop from
            // ending.
            if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
                continue;
            }
            // Both the top handler and the widget under the pointer are unchanged, so the state
            // has settled.
            return;
        }
    }

    /**
     * Follows the standard dispatch sequence. A hit widget gets onMouseDragged and its ancestors
     * onChildMouseMoved; a miss goes to map.onPointerUp.
     */
    public void pressedLeftMouseButton(int columnNo, int rowNo,
                                       boolean shiftDown,
                                       boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.pressedLeftMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            int maxX = this.map.getWidth() - 1;
            // Same edge classification as in mouseMovedOrDragged, here querying a different set of
            // map states.
            int maxY = this.map.getHeight() - 1;
            // the edge checks are evaluated but have no effect
            if ((columnNo != 0 && rowNo != 0 && columnNo < maxX && rowNo < maxY)
                    || (columnNo == 0 && rowNo == 0 && this.map.isSelectable())
                    || (columnNo >= maxX && rowNo == 0 && this.map.isResizable())
                    || (columnNo >= maxX && rowNo >= maxY && this.map.isMovable())
                    || (columnNo == 0 && rowNo >= maxY && this.map.isReadOnly())
                    || (columnNo == 0 && rowNo >= 1 && rowNo < maxY && this.map.isHighlighted())
                    || (columnNo >= maxX && rowNo >= 1 && rowNo < maxY && this.map.isExpanded())
                    || (rowNo == 0 && columnNo >= 1 && columnNo < maxX && this.map.isScrollable())
                    || (rowNo < maxY || columnNo < 1 || columnNo >= maxX || this.map.isSelected())) {

            }
            // Hit-tests the press position; the offsets below come from this call.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                // The widget gets the position inside itself; ancestors then get the same offsets
                // along with the widget.
                this.selected.onMouseDragged(this.offsetX, this.offsetY, shiftDown, controlDown);
                // The drag callback may change selected through a reentrant event, so it is
                // checked again before the parents are walked.
                if (this.selected != null) {
                    for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                        p.onChildMouseMoved(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                    }
                }
            } else if (this.map != null) {
                // On a miss the map gets the press in map coordinates.
                this.map.onPointerUp(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        // If the press pushed a layer or moved widgets under the pointer, hover state is rebuilt
        // at the press position through the replay loop.
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo,
                    shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onMouseExited and its ancestors
     * onChildMouseWheel; a miss goes to map.onPointerDoubleClick.
     */
    public void releasedLeftMouseButton(int columnNo, int rowNo,
                                        boolean shiftDown,
                                        boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.releasedLeftMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the release position, which updates selected and the offsets.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onMouseExited(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildMouseWheel(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                // On a miss, map coordinates are passed unchanged.
                this.map.onPointerDoubleClick(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        // Same settle check as the other dispatchers, using the release position as the replay
        // point.
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo,
                    shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onMouseWheel and its ancestors
     * onChildKeyPressed; a miss goes to map.onPointerEnter.
     */
    public void clickedLeftMouseButton(int columnNo, int rowNo,
                                       boolean shiftDown,
                                       boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.clickedLeftMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the click position.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onMouseWheel(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildKeyPressed(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerEnter(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        // Replays a move at the click position if the click changed the stack or the widget under
        // it.
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onMouseMoved and its ancestors
     * onChildMouseEntered; a miss goes to map.onPointerDrag.
     */
    public void doublePressedLeftMouseButton(int columnNo, int rowNo,
                                             boolean shiftDown,
                                             boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.doublePressedLeftMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the double-press position.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onMouseMoved(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildMouseEntered(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerDrag(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onMouseEntered and its ancestors
     * onChildMouseExited; a miss goes to map.onPointerClick.
     */
    public void triplePressedLeftMouseButton(int columnNo, int rowNo,
                                             boolean shiftDown,
                                             boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.triplePressedLeftMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the triple-press position.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onMouseEntered(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildMouseExited(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerClick(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onKeyPressed and its ancestors
     * onChildHoverStart; a miss goes to map.onPointerCancel.
     */
    public void pressedRightMouseButton(int columnNo, int rowNo,
                                        boolean shiftDown,
                                        boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.pressedRightMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the press position.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onKeyPressed(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildHoverStart(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerCancel(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onFocusGained and its ancestors
     * onChildDragStart; a miss goes to map.onPointerIdle.
     */
    public void releasedRightMouseButton(int columnNo, int rowNo,
                                         boolean shiftDown,
                                         boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.releasedRightMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the release position.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onFocusGained(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildDragStart(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerIdle(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onFocusLost and its ancestors onChildScrolled;
     * a miss goes to map.onPointerGesture.
     */
    public void clickedRightMouseButton(int columnNo, int rowNo,
                                        boolean shiftDown,
                                        boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.clickedRightMouseButton(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the click position.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onFocusLost(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildScrolled(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerGesture(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onKeyReleased and its ancestors
     * onChildHoverEnd; a miss goes to map.onPointerHover.
     */
    public void movedWithButtonHeld(int columnNo, int rowNo,
                                    boolean shiftDown,
                                    boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.movedWithButtonHeld(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Each drag step hit-tests again, so the widget receiving it follows the pointer and
            // can differ from the one where the drag began.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onKeyReleased(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildHoverEnd(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerHover(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onKeyTyped and its ancestors onChildDragEnd; a
     * miss goes to map.onPointerSecondaryDrag.
     */
    public void wheelRotated(int columnNo, int rowNo,
                             boolean shiftDown,
                             boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.wheelRotated(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the wheel position.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onKeyTyped(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildDragEnd(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerSecondaryDrag(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onDoubleClick and its ancestors
     * onChildKeyReleased; a miss goes to map.onPointerLeave.
     */
    public void enteredWindow(int columnNo, int rowNo,
                              boolean shiftDown,
                              boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.enteredWindow(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the entry position, so the widget there becomes selected before any
            // replay.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onDoubleClick(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildKeyReleased(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerLeave(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onDragEnd and its ancestors onChildFocusLost;
     * a miss goes to map.onPointerRightDown.
     */
    public void exitedWindow(int columnNo, int rowNo,
                             boolean shiftDown,
                             boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.exitedWindow(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // The exit position is still hit-tested, so selected may hold a widget after the
            // pointer leaves.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onDragEnd(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildFocusLost(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerRightDown(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onDragStart and its ancestors
     * onChildDoubleClick; a miss goes to map.onPointerRightUp.
     */
    public void focusGained(int columnNo, int rowNo,
                            boolean shiftDown,
                            boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.focusGained(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the given position, updating selected and the offsets.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onDragStart(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildDoubleClick(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerRightUp(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onHoverStart and its ancestors
     * onChildKeyTyped; a miss goes to map.onPointerMove.
     */
    public void focusLost(int columnNo, int rowNo,
                          boolean shiftDown,
                          boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.focusLost(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the given position, updating selected and the offsets.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onHoverStart(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildKeyTyped(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerMove(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Standard dispatch sequence. A hit widget gets onHoverEnd and its ancestors
     * onChildFocusGained; a miss goes to map.onPointerWheel.
     */
    public void selectionChanged(int columnNo, int rowNo,
                                 boolean shiftDown,
                                 boolean controlDown) {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.selectionChanged(columnNo, rowNo, shiftDown, controlDown);
            if (this.differsFromTop(handler)) {
                this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // Hit test at the given position, updating selected and the offsets.
            this.selectCellAt(columnNo, rowNo);
            if (this.selected != null) {
                this.selected.onHoverEnd(this.offsetX, this.offsetY, shiftDown, controlDown);
                for (Widget p = this.selected.getParent(); p != null; p = p.getParent()) {
                    p.onChildFocusGained(this.selected, this.offsetX, this.offsetY, shiftDown, controlDown);
                }
            } else {
                this.map.onPointerWheel(columnNo, rowNo, shiftDown, controlDown);
            }
        }
        if (handler != null) {
            handler.onReset();
        }
        if (this.differsFromTop(handler) || this.cellChangedAt(columnNo, rowNo)) {
            this.mouseMovedOrDragged(columnNo, rowNo, shiftDown, controlDown);
            return;
        }
    }

    /**
     * Periodic dispatch: the top handler ticks first, then the map gets onShow and the widget
     * under the map cursor receives onLocationChanged. No settle check follows the map step, so a
     * layer pushed during the widget callbacks is picked up by the next event.
     */
    public void tick() {
        int opsX;
        int opsY;
        if (this.map != null) {
            opsX = this.map.getDepth();
            opsY = this.map.getOffset();
        } else {
            opsX = 0;
            opsY = 0;
        }
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.tick();
            // The move is replayed only when a map exists, because it reads the map's shift and
            // alt state.
            if (this.differsFromTop(handler) && this.map != null) {
                this.mouseMovedOrDragged(opsX, opsY, false, false);
                return;
            }
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // The map is notified before the widget lookup, so any layout change it makes is
            // already in place when the widget under the pointer is found.
            this.map.onShow();
            // The widget under the pointer is found again each tick rather than read from
            // selected, so a widget that moved since the last event still gets the tick. The
            // offsets are worked out as in selectCellAt, without changing the selection.
            Widget child = this.cellAt(opsX, opsY);
            // Both start at 0; they are only passed on when a widget was found, so the zeros never
            // reach a callback.
            int oldX = 0;
            int oldY = 0;
            if (child != null) {
                // Example: cursor at (12, 5) over a widget placed at (10, 3) gives (2, 2),
                // matching what selectCellAt would store.
                oldX = opsX - child.getX();
                oldY = opsY - child.getY();
            }
            if (child != null) {
                child.onLocationChanged(oldX, oldY);
                for (Widget p = child.getParent(); p != null; p = p.getParent()) {
                    // Ancestors get the child and its inner offset, nearest parent first.
                    p.onChildLocationChanged(child, oldX, oldY);
                }
            }
        }
        if (handler != null) {
            // Runs whether or not a map exists, so an active handler is reset once per tick.
            handler.onReset();
        }
    }

    /**
     * Always true, so this listener never opts out of events itself; whether an event gets through
     * is decided by the top handler's isActive2.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Constant true: the router does not hide itself from the event source.
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * Constant true, like isActive and isVisible, so gating is left entirely to the top handler's
     * isActive2.
     */
    public boolean isFocused() {
        return true;
    }

    /**
     * No pointer replay follows here, since minimizing does not move the pointer.
     */
    public void aboutToCarryOutMinimizeRequest() {
        // Handler first, as elsewhere, but a stack change made here is not checked, so if the
        // handler stays active the map still gets onHide.
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.aboutToCarryOutMinimizeRequest();
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // The map reacts to the minimize only after the handler has seen it.
            this.map.onHide();
        }
        if (handler != null) {
            handler.onReset();
        }
    }

    /**
     * Mirrors the minimize path: handler first, then map.onResize if the handler is still active,
     * then onReset, with no pointer replay.
     */
    public void restoredFromMinimized() {
        Layer handler = (this.handlers != null ? this.handlers.item : null);
        if (handler != null) {
            handler.restoredFromMinimized();
            if (!handler.isActive2()) {
                return;
            }
        }
        if (this.map != null) {
            // The map handles the restore through its resize hook.
            this.map.onResize();
        }
        if (handler != null) {
            handler.onReset();
        }
    }
}
