package app.browser.nodes;

import app.drag.Handle;
import app.layout.flags.BasePainter;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;
import app.view.FileSpec;
import app.view.JovView;
import naja.awt.ColorSpec;
import naja.buffer.ObjectHashMap;
import naja.buffer.SlotIterator;

/*
 * Base of the source-path browsers (SourceSelectionTree, obrerio ScriptArea): a tree of browser
 * nodes over the file system. Pressing a row's label selects or deselects its location; pressing
 * elsewhere on the row, or on a row without a location of its own, expands or collapses it.
 */
public abstract class SrcPathBrowserBase extends BasePainter implements StateBase
{
	// selected locations, keyed by makeKey
	protected final ObjectHashMap selectedPaths=new ObjectHashMap();
	// locations of the nodes expanded so far, re-expanded when their parent is rebuilt
	private final ObjectHashMap expanded=new ObjectHashMap();
	
	// builds what the subclass shows beside the tree
	protected abstract void initTreeModel(FontSet fonts);
	// may the node's location be selected
	protected abstract boolean setChunk(TreeNode node);
	// called after the node's location was selected
	protected abstract void getNextNodeWithin(TreeNode node);
	// called after the node's location was deselected
	protected abstract void onNodeRemoved(TreeNode node);
	// true: a press toggles the node and keeps the other selections; false: the node replaces them
	protected abstract boolean acceptsNode(TreeNode node);
	// may a location inside a selected one be selected too
	protected abstract boolean isMultiSelect();
	
	/**
	 * Keys are display names, so two paths with the same display name share one selection and one
	 * expansion entry.
	 */
	protected static Object makeKey(FileSpec path) { return path.displayName(); }
	
	protected final void clearSelections() { selectedPaths.clear(); }
	
	boolean isSelected(TreeNode node) {
		FileSpec path=node.isVisible();
		return path!=null && selectedPaths.containsKey(makeKey(path));
	}
	
	// True when a selected location contains the node's location.
	final boolean hasSelectedAncestor(TreeNode node) {
		FileSpec path=node.isVisible();
		// Rows without a location and an empty selection return false before any scan.
		if (path==null || selectedPaths.getCount()==0) return false;
		SlotIterator e=selectedPaths.values();
		while (e.hasNext()) {
			// Linear in the number of selected locations.
			if (path.isUnder((FileSpec)e.next())) return true;
		}
		return false;
	}
	
	public final void markExpanded(TreeNode node) {
		FileSpec path=node.isVisible();
		// Nothing in this class removes entries, so a node expanded once keeps reporting 1.
		if (path!=null) expanded.put(makeKey(path),path);
	}
	
	public final int expansionOf(TreeNode node) {
		FileSpec path=node.isVisible();
		// Only ever 0 or 1.
		return path!=null && expanded.containsKey(makeKey(path))?1:0;
	}
	
	// restyles the rows after a change of selection or expansion, lays the page out again (rows and
	// the selected locations may have changed) and repaints it
	public final void refresh() {
		SourceSelectionStyles.applyNodeStyles(this,getBranch());
		JovView.invalidateContainerOf(this);
		if (findRootGroup()!=null) findRootGroup().refreshSkin();
	}
	
	protected boolean isSelectableCell(LayoutNode cell) { return cell instanceof TreeNode; }
	
	protected Handle createSelectionHandle(LayoutNode cell,int i) { return null; }
	
	protected Handle createHoverHandle(LayoutNode cell,int i) { return null; }
	
	protected boolean canPressSelectedHandle() { return selectedCell instanceof TreeNode; }
	
	protected void onSelectedHandlePressed(int x,int y) {
		if (!(selectedCell instanceof TreeNode)) return;
		TreeNode node=(TreeNode)selectedCell;
		clearSelection();
		FileSpec path=node.isVisible();
		// Falls back to expanding when the row has no location, the subclass refuses it, or
		// single-select mode already has a selected location containing it.
		if (path==null || !setChunk(node) || (!isMultiSelect() && hasSelectedAncestor(node))) {
			node.populate(this);
		} else {
			Object key=makeKey(path);
			// Deselects only in toggle mode; in replace mode, pressing a selected row clears
			// everything and selects it again.
			if (selectedPaths.containsKey(key) && acceptsNode(node)) {
				selectedPaths.remove(key);
				onNodeRemoved(node);
			} else {
				if (!acceptsNode(node)) clearSelections();
				selectedPaths.put(key,path);
				getNextNodeWithin(node);
			}
			// Fires only after a selection change, never after a plain expand.
			if (selectedPaths.getCount()==0)
				dispatchEvent(SourceSelectionPanel.CHANGED_EMPTY_KEY);
			else
				dispatchEvent(SourceSelectionPanel.CHANGED_NOTEMPTY_KEY);
		}
		// The row is detached and centered before the restyle and relayout. The handle is rebuilt
		// last, against the new layout.
		onItemDetached(node);
		setCenter(node);
		refresh();
		ensureSelectedHandle();
	}
	
	protected boolean canDragHoverHandle() { return selectedCell instanceof TreeNode; }
	
	// a press on the row outside its label expands or collapses the row
	protected void onHoverHandleDragged(int x,int y) {
		if (!(selectedCell instanceof TreeNode)) return;
		TreeNode node=(TreeNode)selectedCell;
		clearSelection();
		node.populate(this);
		ensureSelectedHandle();
	}
	
	public SrcPathBrowserBase(FileSpec[] paths,DecoratedBranch tree,ColorSpec bg,FontSet fonts) {
		super(SourceSelectionStyles.createLayouts(bg),tree,bg,fonts);
		// A null array and null entries are skipped; paths with the same display name collapse to
		// one entry.
		if (paths!=null) for (int i=0;i<paths.length;i++) {
			if (paths[i]!=null) selectedPaths.put(makeKey(paths[i]),paths[i]);
		}
		// The initial selection is in place before the subclass builds its model, and styles are
		// applied only after that.
		initTreeModel(fonts);
		SourceSelectionStyles.applyNodeStyles(this,tree);
	}
}
