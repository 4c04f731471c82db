/*
 * Lists the owner tree's selected locations as rows, one per key, in the order given. Both classes
 * share owner.selectedPaths. Pressing a row first removes its location from that map, then
 * rebuilds the rows from the remaining keys, dispatches the empty or non-empty change event, and
 * restyles the owner tree.
 */
package app.browser.nodes;

import app.drag.Handle;
import app.layout.flags.BasePainter;
import app.list.ListOps;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.ui.style.FontSet;
import app.view.FileSpec;
import naja.awt.ColorSpec;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectHashMap;
import naja.buffer.SlotIterator;
import naja.table.CharString;

/*
 * The "Currently selected locations" list under the source-path browser: one LabelledNode row per
 * selected location. Pressing a row removes that location from the owner's selection.
 */
public class SrcPathSelectionBrowser extends BasePainter
{
	public static final ColorSpec defaultStyle=SourceSelectionStyles.headerColor;
	
	final SourceSelectionTree owner;
	
	// the keys of a selection map, in name order
	public static Object[] keysOf(ObjectHashMap map) {
		// The array is sized from the count, and the loop stops at whichever bound comes first.
		Object[] keys=new Object[map.getCount()];
		SlotIterator e=map.keys();
		for (int i=0;i<keys.length && e.hasNext();i++) keys[i]=e.next();
		ArraySorter.sort(keys,new ObjectComparator (){ 
			public int compare(Object o1, Object o2) {
				// Keys are the display-name Strings from makeKey, compared ignoring case, so "a"
				// and "B" sort as a, B.
				return ((String)o1).compareToIgnoreCase((String)o2);
			}
		});
		return keys;
	}
	
	// rebuilds the rows for the given keys of the owner's selection
	public final void refresh(boolean move,Object[] keys) {
		DecoratedBranch rows=new DecoratedBranch(null);
		// Each insertBefore on the tail link appends a row, so rows keep the order of the keys.
		TailLink end=rows.clearRow();
		for (int i=0;keys!=null && i<keys.length;i++) {
			FileSpec path=(FileSpec)owner.selectedPaths.get(keys[i]);
			// A key no longer in the owner's map gives no row.
			if (path==null) continue;
			ListOps.insertBefore(end,new LabelledNode(path,CharString.fromString(path.displayName())));
			// This ChainNode breaks the line, putting each location on a row of its own.
			ListOps.insertBefore(end,new ChainNode(false));
		}
		setParentAndMoveAt(move,rows,getScrollY());
	}
	
	protected boolean isSelectableCell(LayoutNode cell) { return cell instanceof LabelledNode; }
	
	protected Handle createSelectionHandle(LayoutNode cell,int i) { return null; }
	
	protected Handle createHoverHandle(LayoutNode cell,int i) { return null; }
	
	protected boolean canPressSelectedHandle() { return selectedCell instanceof LabelledNode; }
	
	protected void onSelectedHandlePressed(int x,int y) {
		if (!(selectedCell instanceof LabelledNode)) return;
		LabelledNode row=(LabelledNode)selectedCell;
		clearSelection();
		// The key is rebuilt from the row's location with the owner's makeKey, so it matches the
		// map entry.
		owner.selectedPaths.remove(SrcPathBrowserBase.makeKey(row.source));
		refresh(false,keysOf(owner.selectedPaths));
		if (owner.selectedPaths.getCount()==0)
			owner.dispatchEvent(SourceSelectionPanel.CHANGED_EMPTY_KEY);
		else
			owner.dispatchEvent(SourceSelectionPanel.CHANGED_NOTEMPTY_KEY);
		// Restyles the tree so the removed location's node no longer shows as selected.
		owner.refresh();
		onItemDetached(row);
	}
	
	public SrcPathSelectionBrowser(SourceSelectionTree owner,Object[] keys,FontSet fonts) {
		super(SourceSelectionStyles.createLayouts(defaultStyle),new DecoratedBranch(null),defaultStyle,fonts);
		this.owner=owner;
		refresh(false,keys);
	}
}
