/*
 * Match visitor that turns every reported match into a NodeLookup built from the pattern and
 * navigator, and appends it to a table supplied by the caller; beginFile and endFile do nothing.
 */
package app.query;

import app.pattern.PathPattern;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.SyntaxNode2;
import naja.buffer.ObjectList;

class ResolveTask extends ObreRioQuery.MatchVisitor {

    public void beginFile(CacheItem f) {
    }

    public void endFile(CacheItem f, int i) {
    }

    public void reportMatch(
            CacheItem f, PathPattern pp,
            SyntaxNode2 s, SyntaxNode2 e) {
        // The lookup is given the one-element array that holds it. The file and the start and end
        // nodes of the match are not used.
        ResultNavigator.NavigationItem[] h = new ResultNavigator.NavigationItem[1];
        h[0] = new NodeLookup(this, pp, h, scope);
        table.add(h[0]);

    }

    private final LayoutNode[] sources;
    final LayoutNode[] entries;

    private final ResultNavigator scope;
    private final ObjectList table;


    private final ObreRioQuery.TokenMatcher owner;

    ResolveTask(ObreRioQuery.TokenMatcher o, LayoutNode[] jobs,
            ResultNavigator sca, ObjectList table) {
        super();
        this.sources = jobs;
        this.scope = sca;
        this.table = table;
        this.owner = o;
        // entries and sources refer to the same array passed in as jobs.
        this.entries = sources;
    }

}
