package app.graph.layout;

import app.query.NodeChain;
import app.text.core.LayoutNode;
import naja.table.CharString;

/**
 * Layout node whose text is the name of the file a chain of matches lies in; the chain's file must
 * be non-null when the text is read. The twin of app.query.tree.NodeBox.
 */
public class SourceNode extends LayoutNode {

    final NodeChain chain;

    SourceNode(NodeChain chain) {
        this.chain = chain;
    }

    public final CharString getText() {
        // The name is read from the chain's file on every call, so a null file fails here.
        return chain.state.altName;
    }
}
