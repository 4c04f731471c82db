/*
 * A constant text node built from a plain string, adding nothing to its base.
 */
package app.match.search;

import app.text.core.ConstantNode;

public class NamedNode extends ConstantNode {
    public NamedNode(String str) {
        super(str);
    }


}
