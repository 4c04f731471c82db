/*
 * Shows a filesystem directory as an expandable tree row whose child rows are built from a listing
 * of its path. Expanding calls populateDirectory, which adds plain files first and then
 * subdirectories, each group ordered by name ignoring case. It recurses into subdirectories that
 * the StateBase reports as expanded. A DirectoryNodeFilter, found by walking up the parent chain,
 * can drop entries, and collapsing removes the child rows again.
 */
package app.browser.nodes;

import app.view.FileSpec;
import app.list.ListOps;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.table.CharString;
import app.text.rule.ChainNode;
import app.tree.draw.Pin;
import app.scroll.timeline.BaseTimelineView;

import java.io.File;

/*
 * A directory node implementation; elements are files or folders; 
 * suitable for use at filesystem tree traversal.
 */

public class DirectoryNode extends LayoutNode {
	/**
	 * Returns this node's own filter, or else asks the parent, so a filter set on an ancestor
	 * applies to the whole subtree below it; the cast needs every parent in that chain to be a
	 * DirectoryNode.
	 */
	public final DirectoryNodeFilter findOwner() { return filter==null && clearFlipped()!=null? ((DirectoryNode)clearFlipped()).findOwner():filter; }
	private DirectoryNodeFilter filter=null;
	public final void accept(DirectoryNodeFilter f) { filter=f; }
	/**
	 * The base filter accepts everything; a subclass overrides either method to hide files or
	 * directories.
	 */
	public static  class DirectoryNodeFilter {
		public boolean acceptFile(File f) { return true; }
		public boolean acceptDirectory(File f) { return true; }
	}
	final FileSpec source;
	/**
	 * A node without a source reports true here and false for both isDirectory and isPlainFile.
	 */
	public final boolean resetRow() { return source==null; }
	public final FileSpec isVisible() { return source; }
	public final boolean clearRow() { return false; }
	public final boolean isDirectory()  { return source==null?false:source.directory; }
	public final boolean isPlainFile() { return source==null?false:!source.archive&&!source.directory; }                                        
	public final boolean clearLast() { return false ; }                                     
	public final boolean markLast() { return false ; }
	public final boolean setFlipped() { return false; }                                                          
	

	
	/**
	 * The call toggles the node: if the pin already has a first child, the children are collapsed;
	 * otherwise they are laid out and recorded as expanded.
	 */
	public final void populate(StateBase view) {
		app.text.core.LayoutNode end=lastInLine();
		end.nextNode();
		// Without a pin before this node there is nothing to toggle, so the call returns without
		// even a refresh.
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
		
	protected final void populateInto(Pin owner,LayoutNode root,app.text.core.LayoutNode end,StateBase ts) {
		populateDirectory(owner,(DirectoryNode)root,end,ts);
	}
	private boolean acceptFile(File f) { return true;  }
	
	private void populateDirectory(Pin pin,DirectoryNode start,app.text.core.LayoutNode end,StateBase ts)
	{
		File[] files=new File(  source.path).listFiles();
		if(files!=null && files.length==0 )  files=null;  // an empty directory is treated like an unreadable one
		
		DirectoryNodeFilter filter=findOwner();
		// Rows are collected between two temporary marker nodes and are only linked in before end
		// at the close, so nothing partial appears while the listing is walked.
		app.text.core.LayoutNode head=new app.text.core.LayoutNode();
		app.text.core.LayoutNode tail=new app.text.core.LayoutNode();
		ListOps.insertAfter(head,tail);
		Pin pin2=null;
		if (files!=null) sortFiles(files);
		int s=0;
		if (files!=null){ for (int q=0;q<files.length;q++) {
			File f=files[q];
			if (!f.isFile() ) continue;
			if (filter!=null && !filter.acceptFile(f)) continue;
			s++;
			// File rows get depth 0 pins, while directory rows below get depth 1 pins.
			pin2=new Pin(false,pin);  pin2.setDepth(0);
			app.text.core.LayoutNode msnode=new SourceEntryItem(   start, FileSpec.fromDir(f.getPath()),  CharString.fromString(f.getName()));
			ListOps.insertBefore(tail,pin2);
			ListOps.insertBefore(tail,msnode);
			ListOps.insertBefore(tail,new ChainNode(false));
		}
		}
		int t=0;
		if (files!=null){ for (int q=0;q<files.length;q++) {
			File f=files[q];
			if (! f.isDirectory() ) continue;
			if (filter!=null && !filter.acceptDirectory(f))
				continue;
			if (acceptFile(f)) {
				t++;
				DirectoryNode msnode=new DirectoryNode(start, FileSpec.fromDir(f.getPath()),  
						CharString.fromString(f.getName())  );
				pin2=new Pin(false,pin);  pin2.setDepth(1);
				ListOps.insertBefore(tail,pin2);
				ListOps.insertBefore(tail, msnode);
				ListOps.insertBefore(tail,new ChainNode(false));
				// When ts gives a positive expansion for the new directory, its own listing is
				// built at once and inserted before tail, directly after its row, and it is marked
				// expanded again, so rebuilt levels keep open subfolders open.
				int canTraverse=ts.expansionOf(msnode);
				if (canTraverse>0) {
					msnode.populateDirectory(pin2,this,tail,ts);
					ts.markExpanded(msnode);  
				}
			}
		}
		}
		// When no file or directory passed, including an empty or unlisted directory, one
		// placeholder row with no source and no label is added, so this level always holds at
		// least one row.
		if (t==0 && s==0) {
			pin2=new Pin(false,pin);  pin2.setDepth(0);
			SourceEntryItem msn=new SourceEntryItem(   start, null, null   );
			ListOps.insertBefore(tail,pin2);
			ListOps.insertBefore(tail,msn);
			ListOps.insertBefore(tail,new ChainNode(false));
		}
		// Marks the pin of the final row at this level; pins created by nested calls stay local to
		// those calls.
		if (pin2!=null) pin2.markLast();
		app.text.core.LayoutNode nod1=head.nextNode();
		ListOps.unlink(head);
		if (nod1 == tail) return;
		ListOps.unlink(tail);
		ListOps.insertBefore(end,nod1);
	}
	
	
	/**
	 * Orders by name ignoring case; for example "b.txt" and "A.txt" come out as A.txt, then b.txt.
	 */
	private static void sortFiles(File[] ar)
	{ArraySorter.sort(ar,new ObjectComparator (){ 
		public int compare(Object o1, Object o2) {
			return ((File)o1).getName().compareToIgnoreCase(((File)o2).getName());
		}
	});
	}

	
	public DirectoryNode(DirectoryNode parent,FileSpec source,CharString label) {
		super(parent,label);
		this.source=source;
		// A FileSpec whose archive flag is set is refused, so sources with that flag cannot be
		// used to build this node.
		if (source.archive) throw new RuntimeException("DirInfoBB bug, no support for jars");
	}
  
}
