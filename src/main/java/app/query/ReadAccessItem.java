/*
 * Navigation item for a named section: the branch is read from the ReadAccessVisitor at
 * construction, and selection binds it with every visible node from the section's left node
 * through its right node.
 */
package app.query;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.tree.NameBinding;

class ReadAccessItem extends ResultNavigator.NavigationItem {

    Branch pe;
    private ReadAccessVisitor readAccessVisitor;
    private NameBinding section;

    protected final void onSelect() {
        LayoutNode ln = section.leftNode;
        do {
            bindItem(pe, ln);
            // The loop ends only on reaching rightNode, so rightNode must follow leftNode along
            // the nextVisible chain.
            if (ln == section.rightNode) break;
            ln = ln.nextVisible();
        }
        while (true)
            ;
    }

    private final void initElement() {
        // Reads the visitor's current branch, so it must run after readAccessVisitor is assigned.
        pe = ReadAccessVisitor.getCurrent(readAccessVisitor);
    }

    ReadAccessItem(ReadAccessVisitor source, NameBinding section,
                   ResultNavigator target) {
        super(target);
        this.section = section;
        this.readAccessVisitor = source;
        initElement();
        attach(source, target);
    }

    private final void attach(ReadAccessVisitor v, ResultNavigator wow) {
    }
}
