/*
 * Navigation item that takes its branch from NodeUsageVisitor.nodeOf when built and, when
 * selected, binds that branch with the layout node it was given.
 */
package app.query;

import app.text.core.Branch;
import app.text.core.LayoutNode;

class UsageItem extends ResultNavigator.NavigationItem {

    Branch pe;
    private NodeUsageVisitor nodeUsageVisitor;
    private LayoutNode ln;

    protected final void onSelect() {
        bindItem(pe, ln);
    }

    private final void initElement() {
        pe = NodeUsageVisitor.nodeOf(nodeUsageVisitor);
    }

    UsageItem(NodeUsageVisitor source, LayoutNode ln, ResultNavigator target) {
        super(target);
        this.ln = ln;
        this.nodeUsageVisitor = source;
        // Must follow the assignment of nodeUsageVisitor, because initElement reads from it.
        initElement();
        attach(source, target);
    }

    private final void attach(NodeUsageVisitor v, ResultNavigator wow) {
    }
}
