/*
 * A LayoutNode for a CacheItem whose text is the item's getAltName value, read once at
 * construction, with public line and column range fields.
 */
package app.colorize;

import app.text.core.LayoutNode;
import app.tree.CacheItem;
import naja.table.CharString;

public class TokenNode extends LayoutNode {
	public final CacheItem source; // CacheItem
	final CharString text;

	public int lineStart;
	public int lineEnd;

	public int columnStart;
	public int columnEnd;

	@Override
	public final CharString getText() {
		return this.text;
	}

	public TokenNode (CacheItem source) {
		this.source = source;
		this.text = source.getAltName();
	}

}
