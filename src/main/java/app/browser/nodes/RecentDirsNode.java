/*
 * Lists the recent pages kept in the launcher settings under a root row that expands into one
 * SourcePathNode row per usable entry. Each FileSpec is wrapped in an app.filetree.TreeNode
 * labelled by its interned display name. The nodes are sorted with SourcePathNode.sortEntries and
 * added at depth 1 through SourcePathNode.createPinFor.
 */
package app.browser.nodes;

import app.view.FileSpec;
import app.view.Launcher;
import app.view.SettingsStore;
import app.filetree.TreeNode;
import app.filetree.TreeBuilder;
import app.list.ListOps;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XString;
import app.text.rule.ChainNode;
import app.tree.draw.Pin;
import app.scroll.timeline.BaseTimelineView;

/*
 * Lists the recently selected directories and archives.
 */
public class RecentDirsNode 
extends LayoutNode 
{
	 public void expandRecent(StateBase view)  {
		 populateRecent(view,true);
	}; 
	 
	 
	public void populate(StateBase view)  {
		 populateRecent(view,true);
	}; 
	
	
	  /**
	   * Lays out the children and marks the node expanded when its pin has no first child, and
	   * otherwise removes them; toplevel only decides whether the view refreshes, and both public
	   * callers pass true.
	   */
	  private void populateRecent(StateBase view,boolean toplevel) {
		app.text.core.LayoutNode end=lastInLine();
		end.nextNode();
			Pin pin=detach(); if (pin==null) return;
			
				if (pin.findFirstChild()==null)  {
					layoutChildren((BaseTimelineView)view,view);
					view.markExpanded(this);
				} else syncLayout((BaseTimelineView) view);
				if (toplevel) view.refresh(); 	
		   
		   }
	  
	  protected void populateInto(Pin pin,LayoutNode root,app.text.core.LayoutNode end,StateBase ts) {
		  SettingsStore  sdir=Launcher.getState();
			   // With no settings store nothing is inserted, and buildChildren then finds its two
			   // markers still adjacent and links nothing in.
			   if (sdir==null) return;
			   boolean rootresolv=false;
			   boolean deep=false;
		       TreeBuilder b2=null;
			   if (rootresolv) {
				    b2=new TreeBuilder();
			   }
			   FileSpec[] ss=sdir.getRecentPages();
			   ObjectList buf2=new ObjectList(50);
			   if (ss!=null)
			   for (int ii=0;ii<ss.length;ii++) {
		     	FileSpec xarchive=ss[ii];
		     	 if (xarchive==null) continue;
		     	 // Entries that are null or lack a path are left out of the list entirely.
		     	 if (xarchive.path==null) continue;
		     	 XString key2=XString.intern(  xarchive.displayName()  );
	 		TreeNode n1=new TreeNode(   false,  xarchive, key2  );
	 			   if (rootresolv) {
	 				   if (xarchive.archive) {
					    b2.aw.scanBaseWith(xarchive.path,xarchive.suffix,n1,deep); }
				    else {
				    	b2.fw.scanDirectory( xarchive.path,n1,deep);
				     }
					if (n1.count>0 || n1.children!=null) {
					 	buf2.add(n1);
					    }
					
						n1.reset();
				} else {
					 buf2.add(n1);
				}
			     }
			   Pin pin2=null; int s=0;
			   // Rows go straight before end, without the temporary markers the other nodes use,
			   // and when no entry remains no placeholder row is added.
			   if (buf2.size()>0) {
			   TreeNode[] fileNodes= new TreeNode[buf2.size()];
			   		buf2.copyInto(fileNodes);
			   		 SourcePathNode.sortEntries(fileNodes);
				     for (int q=0;q<fileNodes.length;q++) {
				        pin2=    SourcePathNode.createPinFor( end, pin, new SourcePathNode(null,  fileNodes[q] ), 1);
				     	s++;  
				   }
				     if (s==0) {  	
					     	pin2=new Pin(false,pin);  pin2.setDepth(0);
						     	FieldEntry msn=new FieldEntry(   null, 0   );
						     	ListOps.insertBefore(end,pin2);
						     	ListOps.insertBefore(end,msn);
						     	ListOps.insertBefore(end,new ChainNode(false));
					     }
					    // The pin of the last sorted entry is marked last.
					    if (pin2!=null) pin2.markLast();
		}
		  }

		 public FileSpec isVisible() {return null;}
		 /**
		  * Unlike the file and directory nodes, this root reports true for resetRow.
		  */
		 public boolean resetRow() {return true;} 
		 public boolean clearRow() {return false;}
		 public boolean isDirectory() {return false;}
		public boolean isPlainFile() {return false;}                                        
		public boolean clearLast() {return false;}                                     
		public boolean markLast() {return false;}                                        
		public boolean setFlipped() {return false;}                                                          
		 
		 public RecentDirsNode()
		 {
		 	super(null,CharString.fromString("Recently selected dirs/jars:")); 
		 }
	  }
