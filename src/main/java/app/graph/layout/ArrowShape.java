package app.graph.layout;

import app.diagram.nodes.MultiArrowIcon;

/**
 * Arrow icon heading one label line of the current query in the QueryView: the label's index and
 * result count, and the header cell of its query. Pressing it changes the label filter. The twin
 * of app.query.tree.IndentBox.
 */
public class ArrowShape extends MultiArrowIcon {

    public final int size;
    public final HighlightCell owner;
    public final int index;

    /**
     * Package-private, so only app.graph.layout makes these; size, owner and index never change
     * afterwards.
     */
    ArrowShape(int size, HighlightCell owner, int index) {
        super(false, false, false, true);
        this.size = size;
        this.owner = owner;
        this.index = index;
    }
}
