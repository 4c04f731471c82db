package app.browser.nodes;

import app.view.FileSpec;
import app.list.ListOps;
import naja.table.CharString;
import app.text.core.AbstractLink;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.tree.draw.Pin;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;

// A layout node.
public abstract class LayoutNode 
extends TreeNode   
{
	private final CharString label;

	public final LayoutNode clearFlipped() { return (LayoutNode)hasFlagTwo(); }
	public final CharString getText() {return label;  }
	public final CharString hasFlagFour() {return label;  }
	
	// Finds the item renderer on this node's line, if any.
	public final ItemRenderer findRoot()  { 
		app.text.core.LayoutNode first=firstInLine();
		app.text.core.LayoutNode last=lastInLine();
		app.text.core.LayoutNode p=first;
		// If the line holds no ItemRenderer, the loop ends by returning null once it reaches the
		// last node of the line.
		while( ! (p instanceof ItemRenderer) ) {
			if (p==last)  return null;
			p=p.nextVisible();
		}
		return (ItemRenderer)p;
	}
	
	
	public abstract void populate(StateBase view);  
	
	// Removes the expanded children between the first-child pin and the root pin.
	protected final void syncLayout(BaseTimelineView m) {
		// A node without a preceding pin has no expanded range to remove, so the method does
		// nothing.
		Pin pin=detach();
		if (pin==null) return;
		Pin pin2=pin.findFirstChild();
		Pin pin3=pin.findSubtreeEnd();
		if (pin2!=null && pin3!=null) {
			app.text.core.LayoutNode nod2=pin2.firstInLine();
			app.text.core.LayoutNode nod3=pin3.lastInLine();
			// The link nodes at both ends are stepped over, so the range removal keeps the line
			// boundaries intact.
			if (nod2 instanceof AbstractLink)  nod2=nod2.nextNode();
			if (nod3 instanceof AbstractLink)  nod3=nod3.prevNode();
			ListOps.removeRange(nod2,nod3);
			// Scrolling again to the current offset makes the view settle after the rows above it
			// have shrunk.
			m.moveTo(false,m.getScrollY());
		} 	
	}
	
	protected final void layoutChildren(BaseTimelineView m,StateBase t) {
		m.getParentCopy().resetRow();
		app.text.core.LayoutNode nod=lastInLine(); //NB, might be a TailLink
		// The children go after the last real node, in front of any TailLink that closes the line.
		if (nod instanceof TailLink) nod=nod.prevNode();
		nod.nextNode();
		buildChildren(this,nod,t);
		
		int stdOffset=m.getMetricsCopy().lineHeight;
		
		Position pos,pos2;
		pos=m.findFirstFor(this);
		// This throws NullPointerException when the node has no preceding pin; only call it on a
		// node whose pin is known.
		pos2=m.findFirstFor(detach().findLastChild());
		int ownY=pos.offsetY;
		int yoffset=pos2.offsetY;
		yoffset+=stdOffset;
		int scroll=m.getScrollY();
		int height=m.getHeight();
		// scroll down so the new children fit, but not past this node
		m.moveTo(false,
			yoffset+stdOffset>scroll+height?
			Math.min(yoffset+stdOffset-height,ownY)
			:scroll);
	}
	
	/**
	 * Builds the children between temporary markers and links them in after y.
	 */
	protected void buildChildren(LayoutNode node,app.text.core.LayoutNode y,StateBase t) {
		// The children are built between two throwaway markers, so an empty result can be detected
		// and nothing is spliced into the list.
		app.text.core.LayoutNode p=new app.text.core.LayoutNode();
		app.text.core.LayoutNode q=new app.text.core.LayoutNode();
		ListOps.insertAfter(p,q);
		Pin pin;
		pin=(node!=null)?node.detach():null;
		populateInto(pin,node,q,t);
		app.text.core.LayoutNode x=p.nextNode();
		ListOps.unlink(p);
		// When populateInto added nothing, q is still linked and is simply left out of the main
		// list.
		if (x==q) return;
		
		ListOps.unlink(q);  
		// Unlinking p and q first leaves x as the head of the new run, so one insert moves the
		// whole run behind y.
		ListOps.insertAfter(y,x);
	}
	
	public abstract boolean resetRow();
	public abstract FileSpec isVisible();
	public abstract boolean clearRow();
	public abstract boolean isDirectory();
	public abstract boolean isPlainFile();
	public abstract boolean clearLast();
	public abstract boolean markLast();
	
	protected abstract void populateInto(Pin owner,LayoutNode root,app.text.core.LayoutNode end,StateBase ts);
	
	/**
	 * Inserts a new pin before the given node and a chain node after it.
	 * @param pin1 -- group pin
	 * @param mstart -- node to wrap
	 */
	protected static Pin createPin(Pin pin1,app.text.core.LayoutNode mstart) {
		Pin pin=new Pin(false,pin1);
		ListOps.insertBefore(mstart,pin);
		ListOps.insertAfter(mstart,new ChainNode(false));
		
		pin.markLast();
		return pin;
	}
	
	LayoutNode(LayoutNode parent,CharString label)
	{  super(parent); 
		this.label=label;
	}
	
}
