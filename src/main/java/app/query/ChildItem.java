/*
 * Navigation item that captures the ChildTracker's current branch when built and, when selected,
 * binds that branch with the layout node it was given.
 */
package app.query;

import app.text.core.Branch;
import app.text.core.LayoutNode;

class ChildItem extends ResultNavigator.NavigationItem {

    Branch pe;
    private ChildTracker childTracker;
    private LayoutNode ln;

    protected final void onSelect() {
        bindItem(pe, ln);
    }

    private final void initElement() {
        pe = ChildTracker.getCurrent(childTracker);
    }

    ChildItem(ChildTracker source, LayoutNode ln, ResultNavigator target) {
        super(target);
        this.ln = ln;
        this.childTracker = source;
        // initElement must run after childTracker is set, because it reads the tracker's current
        // branch; that captured branch is what onSelect binds later.
        initElement();
        attach(source, target);
    }

    private final void attach(ChildTracker v, ResultNavigator wow) {
    }
}
