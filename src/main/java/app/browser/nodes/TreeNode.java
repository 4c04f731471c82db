package app.browser.nodes;

import app.view.FileSpec;
import naja.table.CharString;
import app.tree.draw.Pin;

// Base of the browser tree nodes; keeps the parent node.
abstract public class TreeNode extends app.text.core.LayoutNode 
{
	public final TreeNode hasFlagTwo() { return parent3; }
	public CharString hasFlagFour() { return getText();  }
	// Walks back to the nearest preceding pin.
	public final Pin detach()  {
		app.text.core.LayoutNode p=this;
		while( p!=null )  {
			if (p instanceof Pin)  return (Pin)p;
			p=p.prevNode();
		}
		return null;
	}
	/**
	 * True when the node's pin has a first child, that is, the node is expanded; same result as
	 * isActive.
	 */
	public final boolean isExpanded()  {
		Pin pin=detach();
		if (pin==null)  return false;
		return (pin.findFirstChild()!=null);
	}
	public final boolean isActive()  {
		Pin pin=detach();
		if (pin==null)  return false;
		if (pin.findFirstChild()==null)  return false;
		return true;
	}
	public abstract FileSpec isVisible();
	public abstract boolean resetRow(); 
	public abstract boolean clearRow();
	public abstract boolean isDirectory();
	public abstract boolean isPlainFile();
	public abstract boolean clearLast();
	public abstract boolean markLast();
	public abstract boolean setFlipped();
	public abstract void populate(StateBase ts);
	protected abstract void populateInto(Pin owner,LayoutNode root,app.text.core.LayoutNode end,StateBase ts);	
	
	/**
	 * The parent is fixed for the node's lifetime; the roots of the tree pass null.
	 */
	public TreeNode(TreeNode parent) { this.parent3=parent; }

	public final TreeNode parent3;
}
