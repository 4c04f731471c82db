/*
 * SyntaxNode built only from a SyntaxNode2 that passes isNameNode, and otherwise the constructor
 * throws; it copies that node's subkind and returns it from both getters.
 */
package app.tree;

public class FormalParamNode extends SyntaxNode {

    public final int subkind;

    public FormalParamNode(SyntaxNode2 n) {
	super(n);
	if (n.isNameNode()) {
	    subkind = n.subkind;
	} else {
	    throw new RuntimeException("haha: " + n + " => " + n.describe());
	}
    }

    public final int getSubcategory() {
	return subkind;
    }

    public final int getWidth() {
	return subkind;
    }

}
