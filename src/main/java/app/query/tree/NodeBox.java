/*
 * A layout node whose text is its group item's altName, so both must be non-null when text is
 * read.
 */
package app.query.tree;

import app.query.CuiWalk;
import app.text.core.LayoutNode;
import naja.table.CharString;


public class NodeBox extends LayoutNode
{
	final CuiWalk.Group node;


	NodeBox(CuiWalk.Group p)
	{
		this.node = p;
	}

	public final CharString getText()
	{
		return node.item.altName;
	}
}
