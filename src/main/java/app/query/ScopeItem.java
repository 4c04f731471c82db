/*
 * Navigation item that captures the ScopeChecker's current branch when built and, when selected,
 * binds that branch with the layout node it was given.
 */
package app.query;

import app.text.core.Branch;
import app.text.core.LayoutNode;

class ScopeItem extends ResultNavigator.NavigationItem {

    Branch pe;
    private ScopeChecker scopeChecker;
    private LayoutNode ln;

    protected final void onSelect() {
        bindItem(pe, ln);
    }

    private final void initElement() {
        pe = ScopeChecker.getCurrent(scopeChecker);
    }

    ScopeItem(ScopeChecker source, LayoutNode ln, ResultNavigator target) {
        super(target);
        this.ln = ln;
        this.scopeChecker = source;
        // Must follow the assignment of scopeChecker, because initElement reads its current
        // branch.
        initElement();
        attach(source, target);
    }

    private final void attach(ScopeChecker v, ResultNavigator wow) {
    }
}
