package app.browser.nodes;

import app.view.FileSpec;
import naja.table.CharString;

// A file row of a DirectoryNode; made with no file and no label it is the "(empty)" row.
public class SourceEntryItem 
extends ReadOnlyNode
{
	private static final CharString EMPTY=CharString.fromString("(empty)");
	final FileSpec file;
	final CharString label;
	
	/**
	 * A null label falls back to the shared "(empty)" text, so getText never returns null.
	 */
	public final CharString getText() { return label==null?EMPTY:label; }
	/**
	 * A null file means a press on this row expands it rather than selecting it.
	 */
	public final FileSpec isVisible() { return file; }
	
	public SourceEntryItem(LayoutNode parent,FileSpec file,CharString label) {
		super(parent);
		this.file=file;
		this.label=label;
	}
}
