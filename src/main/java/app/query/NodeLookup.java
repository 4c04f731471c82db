/*
 * Navigation item holding the resolve task's entries and a pattern built by PathPattern.copyStrict
 * from the given one. When selected, it visits that built pattern with a LinkUpdater over this
 * item and its child items, not the pattern passed in.
 */
package app.query;

import app.text.core.LayoutNode;
import app.pattern.PathPattern;

class NodeLookup extends ResultNavigator.NavigationItem {

    final LayoutNode[] elements;
    final PathPattern result;
    private PathPattern source;
    private ResolveTask task;
    private ResultNavigator.NavigationItem[] children;

    protected final void onSelect() {
        PathPattern.visit(result, new LinkUpdater(this, children));
    }

    NodeLookup(ResolveTask sourceIndex, PathPattern pattern,
               ResultNavigator.NavigationItem[] children, ResultNavigator mine) {
        super(mine);
        this.source = pattern;
        this.children = children;
        this.task = sourceIndex;
        this.elements = this.task.entries;
        this.result = PathPattern.copyStrict(source);
        attach(sourceIndex, mine);
    }

    private final void attach(ResolveTask sourceIndex, ResultNavigator wow) {
    }
}
