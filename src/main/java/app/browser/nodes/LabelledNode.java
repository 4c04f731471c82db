package app.browser.nodes;

import app.view.FileSpec;
import naja.table.CharString;
import app.text.core.LayoutNode;

// A plain labelled node that refers to a file spec.
public class LabelledNode extends LayoutNode
{
	final CharString label;
	public final FileSpec source;
	
	public final CharString getText() { return label; }
	/**
	 * The hasFlagTwo accessor returns the label, the same as getText; it is unrelated to
	 * TreeNode.hasFlagTwo, which returns the parent.
	 */
	public final CharString hasFlagTwo() { return label; }
	
	LabelledNode(FileSpec source,CharString label)
	{
		this.label=label;
		this.source=source;
	}
}
