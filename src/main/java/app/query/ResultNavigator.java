/*
 * Keeps a lazily built list of NavigationItem matches, filled by a subclass's collect, and a
 * cursor (position) that canNavigate moves toward index 0 and canRefresh moves toward the end.
 * highlightUse selects the item at the cursor and records it in currentIndex for clearHighlight.
 * Locking sets forward mode, where each step moves by exactly one; unlocked, steps skip according
 * to isSelectableAt, and populate selects every match up front. Items read the owner's forward and
 * backward flags through static accessors to choose how the view scrolls to them.
 */
package app.query;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import naja.buffer.ObjectList;
import app.colorize.SchematicTool;
import app.graph.layout.QueryVisualizerPanel;

/**
 * Steps through the matches of a query and highlights the current one.
 */
public abstract class ResultNavigator extends QueryVisualizerPanel.UseCallback {

    public ResultNavigator() {
        currentIndex = -1;
        position = 0;
    }

    /**
     * Returns false with position unchanged at index 0 or with no items. Otherwise it steps down
     * by one, or, when the current item is selectable and unlocked, scans lower indexes. Example:
     * position 3, with 3 and 2 selectable and 1 not, ends at position 1 with true.
     */
    public boolean canNavigate() {

        if (position == 0 || items.size() == 0) {
            return false;
        }
        if (forward) {
            position--;
            return true;
        } else if (!isSelectableAt(position)) {
            position--;
            return true;
        } else {
            return scanBackward();
        }
    }

    /**
     * Mirrors canNavigate toward the last index: it fails there or with no items, and otherwise
     * steps up by one or scans upward.
     */
    public boolean canRefresh() {

        if (position == items.size() - 1 || items.size() == 0) {
            return false;
        }
        if (forward) {
            position++;
            return true;
        } else if (!isSelectableAt(position)) {
            position++;
            return true;
        } else {
            return scanForward();
        }
    }

    /**
     * True only when the item has a node bound by bindItemWith during its last setSelected, and
     * that node reports isInside().
     */
    private boolean isSelectableAt(int i) {

        if (items == null || items.size() == 0) {
            return false;
        }
        LayoutNode linkedinfoelement = NavigationItem.selectedItemOf((NavigationItem)items.get(i));
        if (linkedinfoelement == null) {
            return false;
        } else {
            return linkedinfoelement.isInside();
        }
    }

    /**
     * Stops at the first index after position whose item is not selectable. If every later item is
     * selectable, the cursor is clamped to the last index and false is returned; backward is
     * cleared only on success.
     */
    private boolean scanForward() {

        int i;
        for (i = position + 1; i < items.size() && isSelectableAt(i); i++) {
        }
        if (i >= items.size()) {
            position = items.size() - 1;
            return false;
        } else {
            backward = false;
            position = i;
            return true;
        }
    }

    private boolean scanBackward() {

        int i;
        for (i = position - 1; i >= 0 && isSelectableAt(i); i--) {
        }
        if (i == -1) {
            position = 0;
            return false;
        } else {
            backward = true;
            position = i;
            return true;
        }
    }

    private void deselectAll() {

        if (items == null || locked) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            NavigationItem navigationitem = (NavigationItem)items.get(i);
            // disabled is set only while setSelected runs, so any bindItemWith call made from
            // onSelect tries node.detach() before collapsing.
            navigationitem.disabled = true;
            navigationitem.setSelected(false);
            navigationitem.disabled = false;
        }

    }

    public void onShow() {

        // -1 makes highlightUse start from the last item; backward makes that item scroll to the
        // bottom unless the navigator is locked.
        position = -1;
        backward = true;
    }

    public void onHide() {

        deselectAll();
    }

    public final void setLocked(boolean flag) {

        locked = flag;
        if (locked) {
            forward = true;
            return;
        } else {
            forward = false;
            return;
        }
    }

    private void populate(SchematicTool typographytool) {

        // The list is built only once; a null tool leaves items null, so a later highlightUse can
        // retry.
        if (items != null) {
            return;
        }
        if (typographytool == null) {
            return;
        }
        items = new ObjectList(100);
        collect(typographytool, items);
        for (int i = 0; i < items.size(); i++) {
            NavigationItem navigationitem = (NavigationItem)items.get(i);
            navigationitem.context = typographytool;
            navigationitem.disabled = false;
            if (!locked) {
                navigationitem.disabled = true;
                navigationitem.setSelected(true);
                navigationitem.disabled = false;
            }
        }

    }

    protected abstract void collect(SchematicTool typographytool, ObjectList list);

    public final boolean highlightUse(SchematicTool typographytool, boolean flag) {

        if (items == null) {
            populate(typographytool);
        }
        if (items == null) {
            return false;
        }
        if (items.size() == 0) {
            return false;
        }
        if (position == -1) {
            position = items.size() - 1;
        }
        // currentIndex lets clearHighlight deselect this item even after the cursor moves; both
        // branches below select it and return false.
        currentIndex = position;
        if (position == 0) {
            ((NavigationItem)items.get(position)).setSelected(true);
            return false;
        } else {
            ((NavigationItem)items.get(position)).setSelected(true);
            return false;
        }
    }

    public final void clearHighlight(SchematicTool typographytool) {

        if (currentIndex == -1) {
            return;
        }
        if (items != null) {
            ((NavigationItem)items.get(currentIndex)).setSelected(false);
            return;
        } else {
            return;
        }
    }

    private static final boolean TRACE = false;
    private boolean forward;
    private boolean locked;
    private boolean backward;
    private ObjectList items;
    private int currentIndex;
    private int position;

    static boolean isForward(ResultNavigator navigator) {

        return navigator.forward;
    }

    static boolean isBackward(ResultNavigator navigator) {

        return navigator.backward;
    }

    {
        forward = false;
        locked = false;
        backward = false;
        currentIndex = -1;
        position = 0;
    }

    public static abstract class NavigationItem {

        public final void setSelected(boolean flag) {

            // Both references are cleared before onSelect, so the view moves only if onSelect
            // binds a node again. Scrolling needs the item to be selected, bound, enabled and
            // given a tool; it is top-aligned in forward mode, bottom-aligned in backward mode,
            // and otherwise simply selected.
            selectedItem = null;
            selectedNode = null;
            selected = flag;
            onSelect();
            if (selected && selectedItem != null && !disabled) {
                if (context == null) {
                    return;
                }
                context.moveTo(false, 0);
                context.scrollXAnimated(0, false);
                if (ResultNavigator.isForward(owner)) {
                    context.ensureVisibleTop(selectedItem, false);
                } else if (ResultNavigator.isBackward(owner)) {
                    context.ensureVisibleBottom(selectedItem, false);
                } else {
                    context.selectItem(selectedItem, false);
                }
            }
        }

        protected abstract void onSelect();

        public final void bindItem(Branch node, LayoutNode item) {
            bindItemWith(node, item, false);
        }


        public final void bindItemWith(Branch node, LayoutNode plainlayoutnode, boolean flag) {
            if (selectedItem == null) {
                selectedItem = plainlayoutnode;
                selectedNode = node;
            }
            // flag chooses which of the node's two flags mirrors selected. Only the flag-false
            // path collapses; with disabled set, it first calls node.detach() and collapses only
            // if that returns false or node is null.
            if (flag) {
                plainlayoutnode.setFlagTwo(selected);
            } else {
                plainlayoutnode.setFlagFour(selected);
            }
            if (!flag
                && (!disabled || node == null || !node.detach())) {
                Branch.collapseUntil(plainlayoutnode, (Branch) null);
            }
        }

        static LayoutNode selectedItemOf(NavigationItem item) {

            return item.selectedItem;
        }

        public final ResultNavigator owner;
        public SchematicTool context;
        {
            disabled = false;
            pending = false;
            selectedItem = null;
            selectedNode = null;
        }
        protected boolean disabled;
        private boolean pending;
        private LayoutNode selectedItem;
        private Branch selectedNode;

        private boolean selected;

        protected NavigationItem(ResultNavigator navigator) {
            owner = navigator;
        }
    }

}
