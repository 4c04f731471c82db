/*
 * Wraps an app.filetree.TreeNode entry as a tree row whose flags are read from that entry.
 * Expanding loads the entry and builds its rows with populateTree: first a FieldEntry carrying the
 * entry's count when that is positive, then one row per sorted child made by createPinFor. It
 * recurses into children the StateBase reports as expanded. Collapsing resets the entry and
 * removes the rows, and sortEntries and createPinFor are shared with the recent dirs node.
 */
package app.browser.nodes;

import app.view.FileSpec;
import app.filetree.TreeNode;
import app.list.ListOps;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.table.CharString;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.tree.draw.Pin;
import app.scroll.timeline.BaseTimelineView;

/*
 * Tree element node, wraps a file tree entry.
 */

public class SourcePathNode
extends LayoutNode   
{
  public final TreeNode entry;
  public final boolean resetRow() { return entry==null?false:entry.isPlaceholder(); }
  public final FileSpec isVisible() { return entry==null?null: entry.location; }
  /**
   * True only for a file entry flagged virtual; with no entry, each flag here is false.
   */
  public final boolean clearRow() { return entry==null?false: entry.isFile() && entry.virtual;  }
  public final boolean isDirectory()  { return entry==null?false:entry.isFolder();  }
  public final boolean isPlainFile() { return entry==null?false:entry.isFile();  }                                        
  public final boolean clearLast() { 
	 return entry==null?false:entry.isArchive();
  }                                     
  public final boolean markLast() { 
	  return entry==null?false: entry.isArchiveRoot(); 
  }
  public final boolean setFlipped() { return false; }                                                          
  
  public final void populate(StateBase view) {
	   
		app.text.core.LayoutNode end=lastInLine();
		end.nextNode();
		Pin pin=detach(); if (pin==null) return;
		
		
		if (pin.findFirstChild()!=null) { 
			
			entry.reset();
			syncLayout((BaseTimelineView)view);
		}
		
		else  { 
			// load(true) runs before layout because populateTree reads the entry's count and
			// children array.
			entry.load(true);
			layoutChildren((BaseTimelineView)view,view);
			view.markExpanded(this);
		}
		view.refresh();
			
  }
	protected final void populateInto(Pin owner,LayoutNode root,app.text.core.LayoutNode end,StateBase ts) {
		populateTree(owner,(SourcePathNode)root,end,ts);
		}

	
	private static boolean acceptEntry(TreeNode n) {
		return true;
	}
	
     static void populateTree(Pin pin,SourcePathNode start,app.text.core.LayoutNode end,StateBase ts)
     {
    	 
 	 // start must have an entry, since its count and children are read before anything else.
 	 int q1 = start.entry.count;
 	 TreeNode[] chil=start.entry.children;
 	 app.text.core.LayoutNode head=new app.text.core.LayoutNode();
	 app.text.core.LayoutNode tail=new app.text.core.LayoutNode();
	 	ListOps.insertAfter(head,tail);
   	 Pin pin2=null;
     if (q1>0) {
     	pin2=new Pin(false,pin);  pin2.setDepth(0);
	     	FieldEntry msnode=new FieldEntry(   start, q1  );
	     	ListOps.insertBefore(tail,pin2);
	     	ListOps.insertBefore(tail,msnode);
	     	ListOps.insertBefore(tail,new ChainNode(false));
     }
     int t=0;
     if (chil!=null) {
	     sortEntries(chil);
	     for (int q=0;q<chil.length;q++) {
	     	// acceptEntry accepts every child, so canTraverse is 1 and each child's pin gets depth
	     	// 1.
	     	int canTraverse=acceptEntry(chil[q])?1:0;
	     	if (canTraverse==0)  continue;
	     	t++;  
	     	 SourcePathNode msnode=new SourcePathNode(start,  chil[q]);
	     	 
	     	 pin2=createPinFor( tail, pin , msnode, canTraverse);
	     	  
	     	 // Recursion is skipped under a placeholder entry; otherwise a child with positive
	     	 // expansion in ts is loaded, filled in before tail right after its own row, and
	     	 // marked expanded again.
	     	 if (start!=null && !start.resetRow())
		     	if (ts.expansionOf(msnode)>0) {
		    	    	msnode.entry.load(true);
			    	populateTree(pin2,msnode,tail,ts);
			    	ts.markExpanded(msnode);  
				}
	     }
     }
     // When the entry has no count and no children, a FieldEntry with count 0 stands in, so this
     // level is never empty.
     if (t==0 && q1==0) {
     	pin2=new Pin(false,pin);  pin2.setDepth(0);
	     	FieldEntry msn=new FieldEntry(   start, 0   );
	     	ListOps.insertBefore(tail,pin2);
	     	ListOps.insertBefore(tail,msn);
	     	ListOps.insertBefore(tail,new ChainNode(false));
     }
    if (pin2!=null) pin2.markLast();
    app.text.core.LayoutNode nod1=head.nextNode();
    ListOps.unlink(head);
    if (nod1 == tail) return;
    ListOps.unlink(tail);
    ListOps.insertBefore(end,nod1);
     }

   // Inserts pin, node, rule, renderer and chain node before lineend.
   public static Pin createPinFor(app.text.core.LayoutNode lineend,Pin pin,SourcePathNode msnode,int state) {

  	   // state becomes the new pin's depth, and the pin is returned so callers can mark it last or
  	   // nest rows under it.
  	   Pin pin2=new Pin(false,pin);
  	   pin2.setDepth(state);
    	ListOps.insertBefore(lineend,pin2);
    	ListOps.insertBefore(lineend,msnode);
    	ListOps.insertBefore(lineend,new FullWidthRule()  );
    	ListOps.insertBefore(lineend,new ItemRenderer(msnode)  );
    	ListOps.insertBefore(lineend,new ChainNode(false)  );
    	return pin2;
	}
   
      
   // Virtual entries first, folders by path, the rest by label.
   public static void sortEntries(TreeNode[] ad)
	 {
		ArraySorter.sort(ad,new ObjectComparator (){ 
			public int compare(Object o1, Object o2) {
				{
					// For example, a virtual "zeta" against a non-virtual folder "alpha" returns
					// -1; a folder against a file falls through to the label comparison, as two
					// files do.
					TreeNode wena2=( (TreeNode)o1),wena3=( (TreeNode)o2);
					if (wena2.virtual && wena3.virtual) {
						return wena2.label.compareToIgnoreCase( wena3.label);							
					}
					if (wena2.virtual) return -1;
					else if (wena3.virtual) return +1;
					
					
					if (wena2.isFolder() && wena3.isFolder()) {
						
							return CharString.compareIgnoreCase( wena2.location.path,wena3.location.path);
						
						
					}
				 return wena2.label.compareToIgnoreCase( wena3.label);
				 
				}     
				
			}
			});
	 }

	   
		public SourcePathNode(SourcePathNode parent, TreeNode treeElement) {
			super(parent,treeElement.label); 
			this.entry=treeElement;
		}

 
}
