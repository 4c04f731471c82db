/*
 * A MultiArrowIcon with only its fourth flag set that records a fixed indent depth.
 */
package app.query.tree;

import app.diagram.nodes.MultiArrowIcon;

public class IndentBox extends MultiArrowIcon
{
	IndentBox(int indent)
	{
		super(false, false, false, true);
		this.depth3 = indent;
	}

	final int depth3;
}
