/*
 * A LayoutNode whose text is the name of the PathNode it is built from; getText and hasFlagTwo
 * both return that text.
 */
package app.colorize;

import app.text.core.LayoutNode;
import app.tree.PathNode;
import naja.table.CharString;

public class ContentNode extends LayoutNode {
	public final PathNode source;
	final CharString text;

	@Override
	public final CharString getText() {
		return this.text;
	}
	
    public final CharString hasFlagTwo() {
		return this.text;
	}

	public ContentNode(PathNode source) {
		this.source = source;
		this.text = source.name;
	}

}
