/*
 * Base for leaf rows in the browser tree: each row-kind flag is false, setFlipped is true, and
 * populating neither adds nor removes rows, leaving the label and file spec to subclasses.
 */
package app.browser.nodes;

import app.view.FileSpec;
import naja.table.CharString;
import app.tree.draw.Pin;

// A leaf tree node; populating it adds nothing.
abstract public class ReadOnlyNode 
extends TreeNode
{
	final public LayoutNode clearFlipped()  { return (LayoutNode)hasFlagTwo(); }
	public abstract CharString getText();
	
	public abstract FileSpec isVisible();
	public final boolean resetRow() { return false; }
	public final boolean clearRow() { return false; }
	public final boolean isDirectory()  { return false; }
	public final boolean isPlainFile() { return false; }                                        
	public final boolean clearLast() { return false ; }                                     
	public final boolean markLast() { return false ; }                                        

	public final boolean setFlipped() { return true; }       

	
	/**
	 * Toggling such a node has no effect and does not refresh the view.
	 */
	public final void populate(StateBase view) {
	}
	
	protected final void populateInto(Pin owner,LayoutNode root,app.text.core.LayoutNode end,StateBase ts) {
	}
	
	   
	 	public ReadOnlyNode (LayoutNode parent)  { super(parent);  }
    
  
}
