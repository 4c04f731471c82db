/*
 * Shows the launcher's sorted element sets under a root row labelled as recently used source
 * paths. Expanding adds one JarSetNode row per set, each after a depth 1 pin and followed by a
 * chain node, straight before end.
 */
package app.browser.nodes;

import app.view.ElementSet;
import app.view.FileSpec;
import app.view.Launcher;
import app.view.SettingsStore;
import app.list.ListOps;
import naja.table.CharString;
import app.text.rule.ChainNode;
import app.tree.draw.Pin;
import app.scroll.timeline.BaseTimelineView;

	public class RecentPathsNode extends LayoutNode 
	{
		 public void expandRecent(StateBase view) {  populateRecent(view,true); };
		 public void populate(StateBase p1) {  populateRecent(p1,true); };
		 /**
		  * toplevel controls only whether the view refreshes after the toggle; both callers pass
		  * true.
		  */
		 private void populateRecent(StateBase view,boolean toplevel)
		 {
			app.text.core.LayoutNode end=lastInLine();
			end.nextNode();
			Pin pin=detach(); 
			if (pin==null) return;
				
			if (pin.findFirstChild()==null)  {
				layoutChildren((BaseTimelineView)view,view);
				view.markExpanded(this);
			} else syncLayout( (BaseTimelineView)view);
			if (toplevel) view.refresh(); 	
			       
		 }
		 protected void populateInto(Pin pin,LayoutNode root,app.text.core.LayoutNode end,StateBase ts) {
			   SettingsStore  sdir=Launcher.getState();
				   if (sdir==null) return;
				   ElementSet[] vs=sdir.getSortedSets();
				   // No settings, a null array or an empty one all leave the row with no children.
				   if (vs==null || vs.length==0) return;
				 
				   Pin pin2=null;int s=0 ;
				   for (int ii=0;ii<vs.length;ii++) {
					   ElementSet el=vs[ii]; 
				     	// setDepth returns the pin, so pin2 ends up holding the pin of the last
				     	// set's row, which is marked last below.
				     	ListOps.insertBeforeBoth(end,pin2=new Pin(false,pin).setDepth(1),new JarSetNode(el)  ); 
				     	ListOps.insertBefore(end,new ChainNode(false)  );
				     	s++;
				   }
				     if (s==0) {  	
					     	pin2=new Pin(false,pin);  pin2.setDepth(0);
						     	FieldEntry msn=new FieldEntry(   null, 0   );
						     	ListOps.insertBefore(end,pin2);
						     	ListOps.insertBefore(end,msn);
						     	ListOps.insertBefore(end,new ChainNode(false));
					     }
					    if (pin2!=null) pin2.markLast();
		}
		public FileSpec isVisible() { return null; }
		/**
		 * This root reports true for resetRow, as the recent dirs root does.
		 */
		public boolean resetRow() { return true; } 
		public boolean clearRow() { return false; }
		public boolean isDirectory()  { return false; }
		public boolean isPlainFile() { return false; }
		public boolean clearLast() {return false;}
		public boolean markLast() { return false; }
		public boolean setFlipped() { return false; }     

		public RecentPathsNode()
		{
			super(null,CharString.fromString("Recently used sourcepaths:")); 
		}
		
	}
