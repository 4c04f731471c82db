/*
 * Abstract styled view that tracks the line of layout cells under the pointer, flags its cells as
 * selected and shows up to two handles over it: a selection handle and a hover handle, both made
 * by subclass factories. Each mouse handler records the pointer, works out whether it lies on the
 * selected cell (onX) or anywhere on its row (onY), and dispatches to can/on hook pairs that
 * default to false or no-op, falling back to the superclass. Selection changes go through
 * onItemSwapped, which picks the line's first selectable cell, flags cells, creates handles, hands
 * old handles over and attaches the new ones. clearStaleHandles drops handles that lost their
 * skin; clearSelection also clears nested tools inside handles.
 */
package app.drag;

import app.board.input.Container2;
import app.board.input.ContainerNode;
import app.board.input.SceneNode;
import app.board.input.Widget;
import app.board.input.Widget2;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.scroll.timeline.Position;
import app.ui.style.BorderedStyle;
import app.ui.style.FontSet;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.awt.Rect;
import naja.awt.Toolkit2;

public abstract class SelectionTool extends BorderedStyle
{
    /**
     * Hit tests shrink the cell rectangle to 90 percent of its width and height, centred, unless
     * other percentages are given.
     */
    protected static final int DEFAULT_HIT_X = 90;
    protected static final int DEFAULT_HIT_Y = 90;
    /**
     * True only while createHoverHandle runs inside onItemSwapped, so a subclass can tell that a
     * hover handle is being built there.
     */
    protected boolean previewing = false;
    /**
     * First selectable cell of the line last reported under the pointer; it is null when the tool
     * has no skin.
     */
    private LayoutNode        hoverCell    = null;
    protected LayoutNode        selectedCell = null;
    /**
     * X of the selected cell's start, from measureBefore, and the row's top y; together they place
     * the onX box in the mouse handlers.
     */
    protected int             selectedOffset = 0;
    protected int             selectedIndex = 0;
    protected Handle          selectedHandle = null;
    protected Handle          hoverHandle = null;
    /**
     * Selected cell recorded when the hover handle was last set; updateHoverHandle uses it to
     * avoid rebuilding a handle for the same cell.
     */
    private LayoutNode		  hoverCellAtSet = null;
    /**
     * Pointer position in the parent's coordinates (getX() plus the local x); -1 until the first
     * event.
     */
    private int lastX = -1;
    private int lastY = -1;
    /**
     * Set by drags and by non-preview moves and cleared by onMouseExited; together with the pane
     * being ready it marks a pressed drag.
     */
    private boolean pressed = false;
    /**
     * Reused for each drag hit test; its node is read right after findItemAtWithin fills it.
     */
    private final Position hitPath = new Position();

    public SelectionTool(final DecoratedBranch owner, final ColorSpec contents, final FontSet fontset)
    {
        super(owner, contents, fontset);
    }
    
    protected abstract boolean isSelectableCell(LayoutNode cell);

    protected abstract Handle createSelectionHandle(LayoutNode cell, int i);

    protected abstract Handle createHoverHandle(LayoutNode cell, int i);
    
    /**
     * When true, which is the default, plain mouse moves are handled exactly like drags.
     */
    protected boolean isPreviewEnabled()
    {
    	return true;
    }

    protected Handle createExtraHandle(final LayoutNode cell, final int i)
    {
    	return null;
    }

    protected boolean isSingleCellSelection()
    {
        return false;
    }

    public final LayoutNode getSelectedCell()
    {
        return this.selectedCell;
    }

    public final LayoutNode getHoverCell()
    {
    	return this.hoverCell;
    }
    
    
    public final boolean hasSelectedHandle()
    {
    	return this.selectedHandle != null;
    }

    /**
     * Identity test of the given widget against the current selection handle.
     */
    public final boolean attachParent(final Widget2 w2)
    {
        return this.selectedHandle == w2;
    }

    public final void releaseSelectedHandle()
    {
        // Nested tools inside the handle are cleared before the handle is removed and forgotten.
        SelectionTool.disposeHandle(this.selectedHandle);
        if (this.selectedHandle != null) {
            this.selectedHandle.detachFromView();
        }
        this.selectedHandle = null;
    }


    public final boolean hasHoverHandle()
    {
    	return this.hoverHandle != null;
    }

    public final boolean isHoverHandle(final Widget2 w2)
    {
        return this.hoverHandle == w2;
    }
    

    public final void releaseHoverHandle()
    {
        SelectionTool.disposeHandle(this.hoverHandle);
        if (this.hoverHandle != null) {
            this.hoverHandle.detachFromView();
        }
        this.hoverHandle = null;
    }

    public final void releaseAllHandles()
    {
        if (this.selectedHandle != null) {
            this.releaseSelectedHandle();
        }
        if (this.hoverHandle != null) {
            // The hover handle is only sent behind and stays referenced and shown, while the
            // selection handle is removed.
            this.hoverHandle.releaseHandle();
        }
    }

    /**
     * handOverHandles(null, null) detaches both handles from the view; the fields are then nulled
     * again as a guard even though handOverHandles already clears them.
     */
    public final void clearSelection()
    {
        // Nested tools inside the handles are cleared first, while the handles are still
        // referenced.
        this.disposeHandles();
        this.handOverHandles(null, null);
        this.hoverHandle = (this.selectedHandle = null);
    }


    public final void disposeHandles()
    {
        SelectionTool.disposeHandle(this.hoverHandle);
        SelectionTool.disposeHandle(this.selectedHandle);
    }


    private static void disposeHandle(final Handle handle)
    {
        if (handle != null)
        {
            // Visits only the handle's direct children; releaseNode descends further.
            for (SceneNode childBox = handle.getFirstChild3(); childBox != null; childBox = childBox.getNextSibling2())
            {
                SelectionTool.releaseNode(childBox);
            }
        }
    }

    private static void releaseNode(final SceneNode childBox)
    {
        // Container children are visited recursively. Any nested SelectionTool has its handles
        // disposed and its selection cleared. Other leaf nodes are left as they are.
        if (childBox != null)
        {
            if (childBox instanceof ContainerNode)
            {
                for (SceneNode child = ((ContainerNode)childBox).getFirstChild(); child != null; child = child.getNextSibling2()) {
                    SelectionTool.releaseNode(child);
                }
            }
            else if (childBox instanceof SelectionTool)
            {
                ((SelectionTool)childBox).disposeHandles();
                ((SelectionTool)childBox).clearSelection();
            }
        }
    }

    private void clearStaleHandles()
    {
        // A handle without a skin has already been detached by other code, for example by its own
        // child-release handling, so only the reference is dropped here.
        if (this.selectedHandle != null && this.selectedHandle.getSkin() == null) {
            this.selectedHandle = null;
        }
        if (this.hoverHandle != null && this.hoverHandle.getSkin() == null) {
            this.hoverHandle = null;
        }
    }

    protected final boolean hitsCell(final LayoutNode cell, final int paragraphsBefore)
    {
        return this.hitsCellWithin(cell, paragraphsBefore, DEFAULT_HIT_X, DEFAULT_HIT_Y);
    }

    /**
     * The rectangle starts at this widget's x plus the width measured before the cell, and at y
     * plus paragraphsBefore. Its width is the cell's measured width and its height is the font's
     * ascent plus descent; for example, ascent 12 and descent 4 give 16.
     */
    protected final boolean hitsCellWithin(final LayoutNode cell, final int paragraphsBefore, final int percentW, final int percentH)
    {
        if (cell == null) {
            return false;
        }
        final GlyphRow row = this.getMetrics();
        final int a = this.getWidth();
        final int b = this.getX() + cell.measureBefore(this, row, a);
        final int c = this.getY() + paragraphsBefore;
        final int d = cell.measure(this, row, 0, this.getScrollX(), a);
        final MeasuredFont fontMetrics = cell.fontFor(this, row);
        final int e = fontMetrics.getAscent() + fontMetrics.getDescent();
        return this.isClearOfHandles(percentW, percentH, new Rect(b, c, d, e));
    }

    protected final boolean hitsCellRow(final LayoutNode cell, final int paragraphsBefore)
    {
        return this.hitsCellRowWithin(cell, paragraphsBefore, DEFAULT_HIT_X, DEFAULT_HIT_Y);
    }

    protected final boolean hitsCellRowWithin(final LayoutNode cell, final int paragraphsBefore, final int percentW, final int percentH)
    {
        // Returns false whenever no cell is selected; the rectangle spans the whole widget width
        // with the row's maximum ascent plus descent as height.
        if (this.selectedCell == null) {
            return false;
        }
        final int b = this.getX();
        final int c = this.getY() + paragraphsBefore;
        final GlyphRow row = this.getMetrics();
        final int a = this.getWidth();
        final int d = row.maxAscent + row.maxDescent;
        return this.isClearOfHandles(percentW, percentH, new Rect(b, c, a, d));
    }

    // Shrinks the rectangle to the given percentages around its centre, then checks that it lies
    // inside this widget and overlaps no preceding sibling other than the own handles.
    private boolean isClearOfHandles(final int scalePrimary, final int scaleSecondary, final Rect rect)
    {
        if (rect == null) {
            return false;
        }
        final int x = this.getX();
        final int y = this.getY();
        final int a = this.getWidth();
        final int b = this.getHeight();
        final int rectWidth = rect.width;
        final int rectHeight = rect.height;
        // Example: width 100 at 90 percent gives (int)(100 / 100f * 90) = 90, and the x below
        // moves right by (100 - 90) / 2 = 5. The value 100 skips the float arithmetic.
        final int scaledWidth = (scalePrimary == 100) ? rectWidth : ((int)(rectWidth / 100.0f * scalePrimary));
        final int scaledHeight = (scaleSecondary == 100) ? rectHeight : ((int)(rectHeight / 100.0f * scaleSecondary));
        rect.x += (rectWidth - scaledWidth) / 2;
        rect.y += (rectHeight - scaledHeight) / 2;
        rect.width = scaledWidth;
        rect.height = scaledHeight;
        // The intersection equals the rectangle only when the rectangle lies entirely within this
        // widget's bounds.
        if (!rect.intersection(x, y, a, b).equals(rect)) {
            return false;
        }
        boolean okay = true;
        // Walks back through the preceding siblings. Any sibling whose root group is not one of
        // this tool's handles and that overlaps the rectangle fails the test.
        Widget w2 = this.getPreviousSiblingUnwrapped();
        while (w2 != null) {
            final Widget2 group = w2.findRootGroup();
            if (group != this.selectedHandle && group != this.hoverHandle && Rect.intersects(w2.getX(), w2.getY(), w2.getWidth(), w2.getHeight(), rect)) {
                okay = false;
                break;
            }
            w2 = w2.getPreviousSiblingUnwrapped();
        }
        return okay;
    }

    protected LayoutNode findSelectableCell(LayoutNode cell)
    {
        if (cell == null)
        {
            return null;
        }
        // Scans the cell's line from its first cell through nextVisible and stops at the last
        // cell. It returns the first cell the subclass accepts, or null when none does.
        final LayoutNode first = cell.firstInLine();
        final LayoutNode last = cell.lastInLine();
        LayoutNode result = first;
        while (!this.isSelectableCell(result))
        {
            if (result == last)
            {
                result = null;
                break;
            }
            result = result.nextVisible();
        }
        return result;
    }

    protected void onSelectionChanged()
    {
    }

    protected void markCellsSelected()
    {
        if (this.selectedCell == null)
        {
            return;
        }
        // Sets flag four and flag eight on every cell of the selected line, from first to last in
        // line.
        LayoutNode cell = this.selectedCell.firstInLine();
        final LayoutNode last = this.selectedCell.lastInLine();
        while (true)
        {
            cell.setFlagFour(true);
            cell.setFlagEight(true);
            if (cell == last)
            {
                break;
            }
            cell = cell.nextVisible();
        }
    }

    protected void markCellsUnselected(LayoutNode cell)
    {
        // Does nothing for a null or non-selectable cell. Otherwise it clears flag four on the
        // whole line but still sets flag eight.
        if (cell == null || !this.isSelectableCell(cell))
        {
            return;
        }
        final LayoutNode first = cell.firstInLine();
        final LayoutNode last = cell.lastInLine();
        cell = first;
        while (true)
        {
            cell.setFlagFour(false);
            cell.setFlagEight(true);
            if (cell == last)
            {
                break;
            }
            cell = cell.nextVisible();
        }
    }

    protected void isVisible(final Painter g2)
    {
        // Only the null-painter form is supported: it revalidates, while any non-null painter
        // makes it throw a RuntimeException.
        if (g2 == null)
        {
            this.revalidate();
        }
        else if (g2 != null)
        {
            throw new RuntimeException("prejavaport_nolongersuppportedafter10012002_redrawAllJustHighlitAndUnhighlit");
        }
    }

    protected void ensureSelectedHandle()
    {
        if (this.selectedCell == null)
        {
            return;
        }
        // Creates a selection handle only when none exists; if the factory returns null, nothing
        // is attached and the field stays null.
        if (this.selectedHandle == null)
        {
            this.selectedHandle = this.createSelectionHandle(this.selectedCell, this.selectedIndex);
            if (this.selectedHandle == null)
            {
                return;
            }
            this.selectedHandle.attachToView(this.getSkin());
        }
    }

    protected void reselect()
    {
        // Requires a skin. It clears everything and then replays a press at the pane's
        // getDepth/getOffset point, converted to local coordinates by subtracting this widget's
        // position, before ensuring a selection handle.
        this.clearSelection();
        final Container2 pane = this.getSkin();
        this.onMousePressed(pane.getDepth() - this.getX(), pane.getOffset() - this.getY(), false, false);
        this.ensureSelectedHandle();
    }

    protected void setSelectedHandle(final Handle h)
    {
        if (this.selectedCell == null)
        {
            return;
        }
        // The given handle is used only when a cell is selected and no selection handle exists
        // yet; otherwise it is neither stored nor attached.
        if (this.selectedHandle == null)
        {
            this.selectedHandle = h;
            if (this.selectedHandle == null)
            {
                return;
            }
            this.selectedHandle.attachToView(this.getSkin());
        }
    }

    private void setExtraHoverHandle()
    {
        if (this.selectedCell == null)
        {
            return;
        }
        // createExtraHandle returns null by default, so by default this simply removes the current
        // hover handle through setHoverHandle(null).
        this.setHoverHandle(this.createExtraHandle(this.selectedCell, this.selectedIndex));
    }

    public void updateHoverHandle()
    {
        if (this.selectedCell == null)
        {
            return;
        }
        // Skips rebuilding when the hover handle is shown and was made for the current selected
        // cell.
        if (this.hoverHandle != null && this.hoverHandle.getSkin() != null && this.hoverCellAtSet == this.selectedCell)
        {
            return;
        }
        this.setHoverHandle(this.createHoverHandle(this.selectedCell, this.selectedIndex));
    }

    protected void setHoverHandle(final Handle h)
    {
        // Re-setting the handle that is already shown changes nothing.
        if (this.hoverHandle == h && h != null && h.getSkin() != null)
        {
            return;
        }
        if (this.hoverHandle != null)
        {
            this.hoverHandle.detachFromView();
        }
        this.hoverHandle = h;
        // Records which selected cell this hover handle belongs to, for updateHoverHandle.
        this.hoverCellAtSet = this.selectedCell;
        if (this.hoverHandle == null)
        {
            return;
        }
        boolean intersects = false;
        if (this.selectedHandle != null)
        {
            intersects = this.selectedHandle.fillRect(new Rect()).intersects(this.hoverHandle.fillRect(new Rect()));
        }
        // If the new hover handle overlaps the selection handle, the selection handle makes way
        // (it is removed) and is forgotten, so the two are never shown overlapping.
        if (intersects)
        {
            this.selectedHandle.attachToHandle(this.hoverHandle);
            this.selectedHandle = null;
        }
        this.hoverHandle.attachToView(this.getSkin());
    }

    protected final boolean isPointerOnHoverHandle()
    {
        return DragTool.isClear(this.hoverHandle, this);
    }

    protected final boolean isNearHoverHandle()
    {
        final Container2 pane = this.getSkin();
        if (pane == null)
        {
            return false;
        }
        // (x, y) come from the pane's getLength/getCapacity and the pointer (x_, y_) from
        // getDepth/getOffset; the pointer must first lie on this widget or on the hover handle.
        final int x = pane.getLength();
        final int y = pane.getCapacity();
        final int x_ = pane.getDepth();
        final int y_ = pane.getOffset();
        final Handle handle = this.hoverHandle;
        if (handle == null)
        {
            return false;
        }
        final int h1x = handle.getX();
        final int h1y = handle.getY();
        final int h1a = handle.getWidth();
        final int h1b = handle.getHeight();
        final boolean touching = Rect.containsPoint(this.getX(), this.getY(), this.getWidth(), this.getHeight(), x_, y_) || Rect.containsPoint(h1x, h1y, h1a, h1b, x_, y_);
        if (!touching)
        {
            return false;
        }
        // RIGHT means the last position lay at or beyond the handle's right edge, so the handle is
        // to its left. Movement away from the handle ends the test: x_ > x when RIGHT, x_ < x
        // otherwise. Example: not RIGHT with x 100 and x_ 90 returns false.
        final boolean RIGHT = this.lastX >= this.hoverHandle.getX() + this.hoverHandle.getWidth();
        if (!RIGHT && x_ < x)
        {
            return false;
        }
        if (RIGHT && x_ > x)
        {
            return false;
        }
        // The two wedge apexes sit 8 pixels away from the handle and 8 pixels above and below the
        // start point, so a pointer still near the start counts as inside the wedge.
        final int m = 8;
        final int srcA;
        final int srcB;
        final int dstA;
        final int dstB;
        // src is the top and dst the bottom of the handle's near edge: its right edge when RIGHT,
        // its left edge otherwise.
        if (RIGHT)
        {
            srcA = h1x + h1a;
            srcB = h1y;
            dstA = srcA;
            dstB = srcB + h1b;
        }
        else
        {
            srcA = h1x;
            srcB = h1y;
            dstA = srcA;
            dstB = srcB + h1b;
        }
        // the pointer must lie inside the wedge spanned from the previous position to the handle's near edge
        if (RIGHT)
        {
            return isLeftTurn(x + m, y - m, srcA, srcB, x_, y_) && !SelectionTool.isLeftTurn(x + m, y + m, dstA, dstB, x_, y_);
        }
        return !isLeftTurn(x - m, y - m, srcA, srcB, x_, y_) && SelectionTool.isLeftTurn(x - m, y + m, dstA, dstB, x_, y_);
    }

    private void handOverHandles(final Handle h1, final Handle h2)
    {
        // Each existing handle is either removed (null replacement) or made to give way to its
        // replacement, and the field is then nulled; the caller stores the new handles.
        if (this.selectedHandle != null)
        {
            if (h1 == null)
            {
                this.selectedHandle.detachFromView();
            }
            else
            {
                this.selectedHandle.attachToHandle(h1);
            }
            this.selectedHandle = null;
        }
        if (this.hoverHandle != null)
        {
            if (h2 == null)
            {
                this.hoverHandle.detachFromView();
            }
            else
            {
                this.hoverHandle.attachToHandle(h2);
            }
            this.hoverHandle = null;
        }
    }

    private void clearHoverHandle()
    {
        if (this.hoverHandle != null)
        {
            this.hoverHandle.detachFromView();
            this.hoverHandle = null;
        }
    }

    /**
     * The can/on pairs below default to false and no-op; a subclass enables a branch of the mouse
     * handlers by overriding both methods of a pair.
     */
    protected boolean canDragSelectedHandle()
    {
        return false;
    }

    protected boolean canDragHoverHandle()
    {
        return false;
    }

    protected void onHoverHandleDragged(final int a, final int b)
    {
    }

    protected boolean canPressSelectedHandle()
    {
        return false;
    }

    protected void onSelectedHandlePressed(final int a, final int b)
    {
    }

    protected boolean canSelectCell(final LayoutNode cell)
    {
        return false;
    }

    protected void onCellSelected(final LayoutNode cell)
    {
    }

    protected boolean canMoveHoverHandle()
    {
        return false;
    }

    protected void onHoverHandleMoved(final int a, final int b)
    {
    }

    protected boolean canMoveSelectedHandle()
    {
        return false;
    }

    protected void onSelectedHandleMoved(final int a, final int b)
    {
    }

    protected boolean canReleaseHandle()
    {
        return false;
    }

    protected void onHandleReleased(final int a, final int b)
    {
    }

    protected boolean canReleaseSelectedHandle()
    {
        return false;
    }

    protected void onSelectedHandleReleased(final int a, final int b)
    {
    }

    public final void onMouseExited(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        // The pressed state is captured before it is cleared, so the press hook only sees exits
        // that followed a drag or move.
        final boolean doublePass = this.pressed;
        this.pressed = false;
        this.lastX = this.getX() + a;
        this.lastY = this.getY() + b;
        this.clearStaleHandles();
        boolean onX = false;
        boolean onY = false;
        if (this.selectedCell != null)
        {
            final GlyphRow row = this.getMetrics();
            final int itemHeight = row.lineHeight;
            final int ind = this.getScrollX();
            final int startX = this.selectedOffset + ind;
            final int endX = startX + this.selectedCell.measure(this, this.getMetrics(), startX, ind, this.getWidth());
            // onX is the selected cell's box and onY its whole row. Example: offset 40, measured
            // width 30, row top 20 and line height 16 make (50, 25) onX; (5, 25) is only onY.
            onX = Rect.containsPoint(this.selectedOffset, this.selectedIndex, endX - startX, itemHeight, a, b);
            onY = Rect.containsPoint(0, this.selectedIndex, this.getWidth(), itemHeight, a, b);
        }
        boolean valve = false;
        // The subclass can take over only after a pressed pass on the cell or its row; otherwise
        // the superclass handles the exit.
        if (doublePass && (onX || onY))
        {
            valve = this.canHandlePress(onX, onY);
        }
        if (!valve)
        {
            super.onMouseExited(a, b, isRightClick, m);
        }
    }

    protected boolean canHandlePress(final boolean onX, final boolean onY)
    {
        return false;
    }

    public final void onMouseEntered(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        // Entering is handled like a drag, which records the pointer and may update the selection.
        this.onMouseDragged(a, b, isRightClick, m);
    }

    public final void onMouseMoved(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        if (isPreviewEnabled())
        {
        	this.onMouseDragged(a, b, isRightClick, m);
        	return;
        }
        this.pressed = true;
        this.lastX = this.getX() + a;
        this.lastY = this.getY() + b;
        this.clearStaleHandles();
        boolean onX = false;
        boolean onY = false;
        if (this.selectedCell != null)
        {
            final GlyphRow row = this.getMetrics();
            final int itemHeight = row.lineHeight;
            final int ind = this.getScrollX();
            final int startX = this.selectedOffset + ind;
            final int endX = startX + this.selectedCell.measure(this, this.getMetrics(), startX, ind, this.getWidth());
            onX = Rect.containsPoint(this.selectedOffset, this.selectedIndex, endX - startX, itemHeight, a, b);
            onY = Rect.containsPoint(0, this.selectedIndex, this.getWidth(), itemHeight, a, b);
        }
        // The checks run in order: selected-handle move, then hover-handle move, then showing an
        // extra hover handle on the row; anything else goes to the superclass.
        if (onX && this.canMoveSelectedHandle())
        {
            this.clearHoverHandle();
            this.onSelectedHandleMoved(a, b);
        }
        else if (onY && this.canMoveHoverHandle())
        {
            this.clearHoverHandle();
            this.onHoverHandleMoved(a, b);
        }
        else if (onY)
        {
            this.setExtraHoverHandle();
        }
        else
        {
            super.onMouseMoved(a, b, isRightClick, m);
        }
    }

    public final void onMouseDragged(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        this.pressed = true;
        this.lastX = this.getX() + a;
        this.lastY = this.getY() + b;
        this.clearStaleHandles();
        boolean onX = false;
        boolean onY = false;
        if (this.selectedCell != null)
        {
            final GlyphRow row = this.getMetrics();
            final int itemHeight = row.lineHeight;
            final int ind = this.getScrollX();
            final int startX = this.selectedOffset + ind;
            final int endX = startX + this.selectedCell.measure(this, this.getMetrics(), startX, ind, this.getWidth());
            onX = Rect.containsPoint(this.selectedOffset, this.selectedIndex, endX - startX, itemHeight, a, b);
            onY = Rect.containsPoint(0, this.selectedIndex, this.getWidth(), itemHeight, a, b);
        }
        // The hit test runs on every drag, so cell selection can react even off the selected row.
        this.findItemAtWithin(a, b, this.hitPath);
        final LayoutNode cell = this.hitPath.node;
        // The branches run in order: pressing the selected handle, selecting the hit cell,
        // dragging the hover handle, then refreshing the hover handle on the row. Both remaining
        // branches pass the drag to the superclass.
        if (onX && this.canPressSelectedHandle())
        {
            this.clearHoverHandle();
            this.onSelectedHandlePressed(a, b);
        }
        else if (this.canSelectCell(cell))
        {
            this.clearHoverHandle();
            this.onCellSelected(cell);
        }
        else if (onY && this.canDragHoverHandle())
        {
            this.clearHoverHandle();
            this.onHoverHandleDragged(a, b);
        }
        else if (onY)
        {
            this.updateHoverHandle();
        }
        else if (onX)
        {
            super.onMouseDragged(a, b, isRightClick, m);
        }
        else
        {
        	super.onMouseDragged(a, b, isRightClick, m);
        }
    }

    public void onItemShown(final LayoutNode cell, final int k8, final int k6, final int m1, final int m2)
    {
        // Treats the shown item as the new pointer target, with k6 becoming the row top.
        this.onItemSwapped(this.selectedCell, cell, k8, k6);
    }

    public final void onRightMousePressed(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        // Right and middle presses run the same release-hook logic as onKeyPressed.
        this.onKeyPressed(a, b, isRightClick, m);
    }

    public final void onMiddleMousePressed(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        this.onKeyPressed(a, b, isRightClick, m);
    }

    /**
     * Acts on release-style hooks; right and middle presses are routed here too.
     */
    public final void onKeyPressed(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        this.clearStaleHandles();
        boolean onX = false;
        if (this.selectedCell != null)
        {
            final GlyphRow row = this.getMetrics();
            final int itemHeight = row.lineHeight;
            final int ind = this.getScrollX();
            final int startX = this.selectedOffset + ind;
            final int endX = startX + this.selectedCell.measure(this, this.getMetrics(), startX, ind, this.getWidth());
            onX = Rect.containsPoint(this.selectedOffset, this.selectedIndex, endX - startX, itemHeight, a, b);
        }
        // A release on the selected cell goes to its hook first; otherwise the general release
        // hook runs whenever any cell is selected.
        if (onX && this.canReleaseSelectedHandle())
        {
            this.clearHoverHandle();
            this.onSelectedHandleReleased(a, b);
        }
        else if (this.selectedCell != null && this.canReleaseHandle())
        {
            this.clearHoverHandle();
            this.onHandleReleased(a, b);
        }
    }

    public final void onItemMeasured(final LayoutNode cell, final int a, final int b, final int m1, final int m2)
    {
        this.clearStaleHandles();
        this.onItemSwapped(this.selectedCell, cell, a, b);
    }

    public final void onItemSwapped(final LayoutNode deadNode, final LayoutNode liveHighlightedNode, final int containerWidth, final int containerHeight)
    {
        this.clearStaleHandles();
        if (this.getSkin() == null)
        {
            // Without a skin, only the hover cell is cleared; the selection and handles stay as
            // they are.
            this.hoverCell = null;
            return;
        }
        final boolean dragging = this.getSkin().isReady();
        // hover is true only during a pressed drag in a ready pane, and only then is a hover
        // handle built.
        final boolean hover = dragging && pressed;
        final LayoutNode newHoverCell = findSelectableCell(liveHighlightedNode);
        this.hoverCell = newHoverCell;
        // While the pointer rests on the hover handle and the selected handle may be dragged,
        // nothing changes unless a pressed drag has reached a different line.
        if (this.hoverHandle != null && this.canDragSelectedHandle() && this.isPointerOnHoverHandle() && (newHoverCell == this.selectedCell || !hover))
        {
            return;
        }
        // Returns early only when the line is unchanged and the handle set already fits. Example:
        // with a selection handle shown, no drag and multi-cell mode, the same line is kept.
        // Without a selection handle in multi-cell mode, the same line goes on to create one.
        if (this.selectedCell == newHoverCell && (!hover || this.hoverHandle != null) && (this.selectedHandle != null || liveHighlightedNode != this.selectedCell) && (this.selectedHandle == null || !this.isSingleCellSelection() || liveHighlightedNode == this.selectedCell) && (this.selectedHandle != null || this.isSingleCellSelection() || newHoverCell != this.selectedCell))
        {
            return;
        }
        final LayoutNode oldSelectedCell = this.selectedCell;
        this.selectedCell = newHoverCell;
        this.selectedOffset = ((this.selectedCell == null) ? 0 : this.selectedCell.measureBefore(this, this.getMetrics(), this.getWidth()));
        // The row top comes from containerHeight; containerWidth is not consulted.
        this.selectedIndex = containerHeight;
        this.onSelectionChanged();
        // The old line is unflagged before the new one is flagged; when the line is unchanged, the
        // unflagging is skipped and the line is simply flagged again.
        if (oldSelectedCell != newHoverCell && oldSelectedCell != null)
        {
            this.markCellsUnselected(oldSelectedCell);
        }
        if (newHoverCell != null)
        {
            this.markCellsSelected();
        }

        // No selection handle is made without a live node or, in single-cell mode, when the
        // pointer is not on the selectable cell itself. Subclass factories can receive a null cell
        // when the hovered line has no selectable cell.
        final Handle newSelectedHandle = (liveHighlightedNode == null || (this.isSingleCellSelection() && newHoverCell != liveHighlightedNode)) ? null : this.createSelectionHandle(newHoverCell, containerHeight);
        Handle newHoverHandle = null;
        if (hover && newHoverCell != null)
        {
        	this.previewing = true;
            newHoverHandle = this.createHoverHandle(newHoverCell, containerHeight);
            this.previewing = false;
        }
        // The current handles are collapsed to zero size for the revalidation and restored
        // straight after, so the revalidation sees them at zero size.
        if (this.selectedHandle != null) this.selectedHandle.setPreview(true);
        if (this.hoverHandle != null) this.hoverHandle.setPreview(true);
        this.isVisible(null);
        if (this.selectedHandle != null) this.selectedHandle.setPreview(false);
        if (this.hoverHandle != null) this.hoverHandle.setPreview(false);
        // Old handles are removed, or made to give way to the new ones, before the fields are
        // replaced.
        this.handOverHandles(newSelectedHandle, newHoverHandle);
        this.selectedHandle = newSelectedHandle;
        this.hoverHandle = newHoverHandle;
        // When the new handles overlap, the selection handle is dropped before it is ever
        // attached.
        if (this.selectedHandle != null && this.hoverHandle != null && this.selectedHandle.fillRect(new Rect()).intersects(this.hoverHandle.fillRect(new Rect())))
        {
            this.selectedHandle = null;
        }
        if (this.selectedHandle != null)
        {
            this.selectedHandle.attachToView(this.getSkin());
        }
        if (newHoverHandle != null)
        {
            this.hoverHandle.attachToView(this.getSkin());
        }
    }

    private static boolean isLeftOfEdge(final int b, final int c, final int a, final int d, final int b2, final int d2)
    {
        return SelectionTool.isLeftTurn(b, c, a, d, b2, d2);
    }

    // sign of the cross product of (a - origin) and (b - origin)
    private static boolean isLeftTurn(final int onX, final int onY, final int a1, final int a2, final int b1, final int b2)
    {
        return (b1 - onX) * (a2 - onY) - (a1 - onX) * (b2 - onY) > 0;
    }

	public void onMousePressed(int x, int y, boolean isRightClick, boolean m)
	{
		// Pointer position in the parent's coordinates, comparable with lastX and lastY; a skin is
		// required here.
		final int x_ = this.getX() + x;
		final int y_ = this.getY() + y;
		final Container2 pane = this.getSkin();
		final boolean dragging = pane.isReady();
		// This covers everything except a pressed drag in a ready pane.
		if ((dragging && !pressed) || !dragging)
		{
			if (this.hoverHandle != null)
			{
				// A move of more than 1 pixel from the last recorded point, for example lastX 100
				// against x_ 102, releases the hover handle unless the pointer is on it or heading
				// into its wedge.
				if (lastX < x_-1
				|| lastX > x_+1
				|| lastY < y_-1
				|| lastY > y_+1
				)
				{
					if (!isPointerOnHoverHandle() && !isNearHoverHandle())
					{
						this.releaseHoverHandle();
					}
				}
			}
		}
		super.onMousePressed(x, y, isRightClick, m);
	}

    public void onCellRelocated(final LayoutNode cell, final int a, final int lastLastY, final int b, final int m1)
    {
        // A swap runs only when the selectable cell of the relocated line differs; lastLastY
        // becomes the new row top.
        this.hoverCell = this.findSelectableCell(cell);
        if (this.hoverCell != this.selectedCell)
        {
            this.onItemSwapped(this.selectedCell, this.hoverCell, lastLastY, lastLastY);
        }
    }

    public void onMouseReleased(final int a, final int b, final boolean isRightClick, final boolean m)
    {
        // Every release ends the selection and removes both handles before the superclass sees it.
        this.clearSelection();
        super.onMouseReleased(a, b, isRightClick, m);
    }

    public final void resetSelection()
    {
        // A null widget always reaches the superclass handler.
        this.onChildMouseReleased(null, 0, 0, false, false);
    }

    public final void onChildMouseReleased(final Widget w, final int a, final int b, final boolean isRightClick, final boolean m)
    {
        this.clearStaleHandles();
        // Releases that come from this tool's own handles are swallowed; all others, and null, go
        // to the superclass.
        if (w == null || w.findRootGroup() != this.selectedHandle && w.findRootGroup() != this.hoverHandle)
        {
            super.onChildMouseReleased(w, a, b, isRightClick, m);
        }
    }

    public void setCenter(final LayoutNode cell)
    {
        final Toolkit2 tk = Toolkit2.getInstance();
        // Cursor code 0 is used for a null or non-selectable cell and code 5 for a selectable one.
        if (cell == null || !this.isSelectableCell(cell))
        {
            tk.setCursor(this.getSkin(), 0);
        }
        else
        {
            tk.setCursor(this.getSkin(), 5);
        }
    }

    public void onItemDetached(final LayoutNode cell)
    {
        final Toolkit2 tk = Toolkit2.getInstance();
        // Sets cursor code 0, the same code used for a non-selectable cell.
        tk.setCursor(this.getSkin(), 0);
    }

    public void onScrolled(final int a0, final int ay1, final int a1)
    {
        // Selection and handles are cleared before scrolling, so no handle stays at positions
        // measured for the old scroll offset.
        this.clearSelection();
        super.onScrolled(a0, ay1, a1);
    }

}
