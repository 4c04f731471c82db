/*
 * Shows an ElementSet as an expandable row. Expanding lists every non-null FileSpec in its pages
 * as a depth 1 SourcePathNode row, followed by a full-width rule and an ItemRenderer. When the set
 * has none, a FieldEntry placeholder is shown instead. populate toggles between expansion and
 * collapse, and every row-kind flag reports false.
 */
package app.browser.nodes;

import app.view.ElementSet;
import app.view.FileSpec;
import app.filetree.TreeNode;
import app.list.ListOps;
import naja.buffer.ArraySorter;
import naja.table.CharString;
import naja.table.XString;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.tree.draw.Pin;
import app.scroll.timeline.BaseTimelineView;

/*
 *A collection view, comprising an arbitrary number of related files.
 */

public class JarSetNode
extends LayoutNode  
{
	public final ElementSet jarSet;
	
	JarSetNode(ElementSet jar)  {
		// The key of the set becomes the label that is shown.
		super(   null,CharString.fromString( jar.key ) );
		this.jarSet=jar;
	}	  
	
	/**
	 * This toggles the node: it collapses when the pin has a first child, and otherwise it expands and
	 * is marked as expanded.
	 */
	public void populate(StateBase view) {
		app.text.core.LayoutNode end=lastInLine();
		end.nextNode();
		Pin pin=detach(); if (pin==null) return;
		
		
		if (pin.findFirstChild()!=null) { 
			syncLayout((BaseTimelineView)view);
		}
		
		else  { 
			layoutChildren((BaseTimelineView)view,view);
			view.markExpanded(this);
		}
		view.refresh();
	}

		protected void populateInto(Pin owner,LayoutNode root,app.text.core.LayoutNode end,StateBase ts) {
			 app.text.core.LayoutNode head=new app.text.core.LayoutNode();
		     app.text.core.LayoutNode tail=new app.text.core.LayoutNode();
		     ListOps.insertAfter(head,tail);
		     Pin pin2=null;
		     int t=0;
		     FileSpec[] pages=jarSet.pages;
		     if (pages!=null)
		     for (int ii=0;ii<pages.length;ii++) {
		     	FileSpec xarchive=pages[ii];
		     	// Null slots are skipped and not counted, so a pages array holding only nulls
		     	// still yields the placeholder.
		     	if (xarchive==null) continue;
		     	t++;
		     	
		     	TreeNode mball;
		    	// TreeNode here is the imported app.filetree.TreeNode, which shadows this
		    	// package's type of the same name; it wraps the spec under its interned display
		    	// name.
		    	mball=new TreeNode( xarchive, XString.intern(xarchive.displayName()));
		     	SourcePathNode mball2= new SourcePathNode(null,  mball);
		     	
		     		pin2=new Pin(false,owner); 
		     		pin2.setDepth(1);
		     		ListOps.insertBefore(tail,pin2);
			     	ListOps.insertBefore(tail,mball2);
			     	ListOps.insertBefore(tail,new FullWidthRule()  );
			     	ListOps.insertBefore(tail,new ItemRenderer(mball2)  );
				    ListOps.insertBefore(tail,new ChainNode(false)  );
		     }
		     // The placeholder is a FieldEntry with no owner and a count of 0, pinned at depth 0.
		     if (t==0  ) {  	
		     	pin2=new Pin(false,owner);  pin2.setDepth(0);
			     	FieldEntry msn=new FieldEntry(   null, 0   );
			     	ListOps.insertBefore(tail,pin2);
			     	ListOps.insertBefore(tail,msn);
			     	ListOps.insertBefore(tail,new ChainNode(false));
		     }
		    // Only the pin of the last row added is marked last.
		    if (pin2!=null) pin2.markLast();
		    app.text.core.LayoutNode nod1=head.nextNode();
		    ListOps.unlink(head);
		    // Either page rows or the placeholder were added, so the collected run is never empty
		    // here and is always linked in before end.
		    if (nod1 == tail) return;
		    ListOps.unlink(tail);
		    ListOps.insertBefore(end,nod1);
		   }

		private static void sortSources(FileSpec[] fss) {
			if (fss==null||fss.length==0 ) return;
			ArraySorter.sort(fss,new FileSpec.SpecComparator());
		}
	
		public boolean setFlipped() {return false;}
		public boolean resetRow() {return false;}
		public FileSpec isVisible() {return null;}
		public boolean clearRow() {return false;}
		public boolean isDirectory() {return false;}
		public boolean isPlainFile() {return false;}
		public boolean clearLast() {return false;}
		public boolean markLast() {return false;}
	
}
