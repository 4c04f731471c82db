/*
 * Wraps a separator token from SyntaxNode2 as a syntax node that holds a left and a right layout
 * node, and throws for any other token.
 */
package app.tree;

import app.text.core.LayoutNode;

public class NameBinding extends SyntaxNode {

	public LayoutNode leftNode;
	public LayoutNode rightNode;

	public NameBinding(SyntaxNode2 n, LayoutNode leftNode, LayoutNode rightNode) {
		super(n);

		if (!n.isSeparator()) {
			throw new RuntimeException(new StringBuffer().append("haha: ").append(n).append(" => ").append(n.describe()).toString());
		}

		this.leftNode = leftNode;
		this.rightNode = rightNode;
	}

}
