package app.browser.nodes;

import app.view.FileSpec;
import naja.table.CharString;

// The summary row of an expanded entry: "N files", or "(empty)" when the count is 0.
public class FieldEntry 
extends ReadOnlyNode
{
	final int count;
	private final CharString label;
	
	public final CharString getText() { return label; }
	/**
	 * No location of its own, so pressing this row expands it instead of selecting.
	 */
	public final FileSpec isVisible() { return null; }
	
	public FieldEntry(LayoutNode parent,int count) {
		super(parent);
		this.count=count;
		// Only a count of exactly 1 takes the singular; zero and negative counts both read
		// "(empty)".
		this.label=CharString.fromString(count>0?count+(count==1?" file":" files"):"(empty)");
	}
}
