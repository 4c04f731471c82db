/*
 * Holds a SourceNode in a MultiArrowIcon that is built with four fixed constructor flags.
 */
package app.colorize;

import app.diagram.nodes.MultiArrowIcon;

public class AnnotationNode extends MultiArrowIcon {

    public final SourceNode node;

    public AnnotationNode(SourceNode node_) {
        super(false,false,true,true);
        node = node_;
    }
}
