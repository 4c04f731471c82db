/*
 * Visitor that ignores per-match reports and acts only when a file ends: if that file had any
 * hits, it increments the search's hit count and adds one MatchSearch for the file carrying the
 * pattern given at construction.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.SyntaxNode2;
import app.pattern.PathPattern;

/**
 * Records a match for every file that had at least one hit.
 */
class MatchCollector extends ObreRioQuery.MatchVisitor {

    final PathPattern collector;
    private PathPattern source;
    private ObreRioQuery search;

    public final void beginFile(CacheItem source) {
    }

    public final void reportMatch(CacheItem rootItem, PathPattern hit, SyntaxNode2 top, SyntaxNode2 bottom) {
    }

    public void endFile(CacheItem source, int currentHits) {
        // A file with zero hits adds nothing and leaves hitCount unchanged.
        if (currentHits > 0) {
            search.hitCount++;
            search.addUse(source, new ObreRioQuery.MatchSearch(0, source, collector));
        }
    }

    MatchCollector(ObreRioQuery search, PathPattern source) {
        this.source = source;
        this.search = search;
        // collector and source refer to the same pattern object.
        this.collector = this.source;
        init(search);
    }

    private final void init(ObreRioQuery search) {
    }
}
