package app.graph.layout;

import app.diagram.nodes.MultiArrowIcon;
import app.query.Query;

/**
 * Icon heading a query's line in the QueryView; the model is null for the stale current query.
 * Pressing it selects the query, or resets the label filter when the query is the current one.
 */
public class HighlightCell extends MultiArrowIcon {

    public final Query model;

    /** Set by EdgeStyleSheet while styling: the cell heads the current query. */
    public boolean highlight = false;

    /**
     * Only code in this package creates cells, and model may be null.
     */
    HighlightCell(Query model) {
        super(false, false, false, true);
        this.model = model;
    }
}
