/*
 * Tree browser for choosing source locations, built on SrcPathBrowserBase, whose selectedPaths map
 * holds the chosen paths. A jar-set row counts as selected only when the whole selection equals
 * its set. Pressing that row replaces the selection with the set, or clears it if the set was
 * already selected. Each change refreshes the companion fileTree list from the selection keys. A
 * jar-set press also dispatches an empty or non-empty key to the enclosing panel.
 * createSourceSelectionTree builds the initial rows that the constructor takes.
 */
package app.browser.nodes;

import app.list.ListOps;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.tree.draw.Pin;
import app.ui.style.FontSet;
import app.view.ElementSet;
import app.view.FileSpec;
import app.view.Launcher;
import app.view.SettingsStore;
import naja.awt.ColorSpec;
import naja.buffer.ObjectList;

public class SourceSelectionTree extends SrcPathBrowserBase {
	public SrcPathSelectionBrowser fileTree;

	final boolean isSelected(TreeNode node) {
		if (node instanceof JarSetNode) {
			return onFocus((JarSetNode) node);
		} else
			return super.isSelected(node);
	}

	/**
	 * Rebuilds an ElementSet from the values in selectedPaths and compares it with the node's set,
	 * so a selection that is a subset or superset of the jar set gives false. A null node, a node
	 * without a set, or an empty selection also gives false.
	 */
	public final boolean onFocus(JarSetNode node) {
		if (node == null || node.jarSet == null)
			return false;
		else if (selectedPaths == null || selectedPaths.getCount() == 0)
			return false;
		else {
			ObjectList paths = new ObjectList(selectedPaths.getCount());
			selectedPaths.visitValues(paths);
			ElementSet jarSet = ElementSet.create(paths, 0L);
			if (jarSet == null)
				return false;
			else {
				return jarSet.equals(node.jarSet);
			}
		}
	}

	// a jar-set entry toggles all of its paths at once
	protected void onSelectedHandlePressed(int x, int y) {
		if (!(selectedCell instanceof JarSetNode)) {
			super.onSelectedHandlePressed(x, y);
			return;
		}

		JarSetNode node = (JarSetNode) selectedCell;
		clearSelection();
		// This must be read before clearSelections empties selectedPaths. Otherwise every press
		// would look like a first press, and the set could never be toggled off.
		boolean alreadySelected = onFocus(node);
		clearSelections();
		// Example: pressing a set of three paths that is not yet selected leaves exactly those
		// three keys; pressing it again leaves none.
		if (!alreadySelected) {
			for (int i = 0; i < node.jarSet.pages.length; i++) {
				FileSpec path = node.jarSet.pages[i];
				selectedPaths.put(makeKey(path), path);
			}
		}

		// update source selection page
		fileTree.refresh(false, SrcPathSelectionBrowser.keysOf(selectedPaths));
		// Runs after the refresh, so the event reflects the new count; SourceSelectionPanel
		// consumes both keys.
		if (selectedPaths.getCount() == 0)
			dispatchEvent(SourceSelectionPanel.CHANGED_EMPTY_KEY);
		else
			dispatchEvent(SourceSelectionPanel.CHANGED_NOTEMPTY_KEY);

		onItemDetached(node);
		setCenter(node);
		refresh();
		ensureSelectedHandle();
	}

	// adds one entry per stored jar set
	static private void addSourceJars(Branch b, Pin separator) {
		SettingsStore s = Launcher.getState();
		if (s == null)
			return;
		ElementSet[] jars = s.getSortedSets();
		if (jars == null || jars.length == 0)
			return;
		TailLink nxt = b.clearRow();

		for (int i = 0; i < jars.length; i++) {
			ElementSet jclips = jars[i];
			ListOps.insertBeforeBoth(nxt, new Pin(false, separator).setDepth(1), new JarSetNode(jclips));
			ListOps.insertBefore(nxt, new ChainNode(false));
		}
	}

	@Override
	protected void initTreeModel(FontSet fonts) {
		// Builds the selected-locations list from the keys of the current selection.
		fileTree = new SrcPathSelectionBrowser(this, SrcPathSelectionBrowser.keysOf(selectedPaths), fonts);
	}

	@Override
	protected final boolean setChunk(TreeNode root) {
		// Equivalent to !root.setFlipped().
		return root.setFlipped() ? false : true;
	}

	@Override
	protected void getNextNodeWithin(TreeNode root) {
		fileTree.refresh(false, SrcPathSelectionBrowser.keysOf(selectedPaths));
	}

	@Override
	protected final void onNodeRemoved(TreeNode root) {
		fileTree.refresh(false, SrcPathSelectionBrowser.keysOf(selectedPaths));
	}

	@Override
	protected final boolean acceptsNode(TreeNode root) {
		return true;
	}

	@Override
	protected final boolean isMultiSelect() {
		return false;
	}

	// static util
	public static DecoratedBranch createSourceSelectionTree() {
		// Each section is a depth-1 Pin, a content node and a ChainNode; the ChainNode ends the
		// run that applyNodeStyles colours. topSeparator is passed to the later pins and then
		// detached once all sections are in place, so the returned branch no longer contains it.
		DecoratedBranch source = new DecoratedBranch(null);
		TailLink nxt = source.clearRow();

		// top part
		Pin topSeparator = new Pin(true, null);
		topSeparator.setDepth(1);
		ListOps.insertBefore(nxt, topSeparator);
		ListOps.insertBefore(nxt, new ConstantNode("Specify where to look for .java files"));
		ListOps.insertBefore(nxt, new ChainNode(false));

		// middle part
		app.filetree.TreeNode r0 = app.filetree.TreeNode.createRoot();
		SourcePathNode location_node = new SourcePathNode(null, r0);
		Pin x0 = new Pin(true, topSeparator);
		x0.setDepth(1);
		ListOps.insertBefore(nxt, x0);
		ListOps.insertBefore(nxt, location_node);
		ListOps.insertBefore(nxt, new ChainNode(false));

		// recent directories
		Pin sep_sources = new Pin(false, topSeparator);
		sep_sources.setDepth(1);
		ListOps.insertBefore(nxt, sep_sources);
		ListOps.insertBefore(nxt, new RecentDirsNode());
		ListOps.insertBefore(nxt, new ChainNode(false));

		// separator
		Pin separator = new Pin(false, topSeparator);
		separator.setDepth(1);
		ListOps.insertBefore(nxt, separator);

		// add recently modified paths
		RecentPathsNode last_modified = new RecentPathsNode();
		ListOps.insertBefore(nxt, last_modified);
		ListOps.insertBefore(nxt, new ChainNode(false));
		// Runs only after last_modified is in the list, and receives the separator inserted just
		// before it.
		last_modified.populateInto(separator, null, source.isLast(), null);

		topSeparator.detach();
		return source;
	}

	public SourceSelectionTree(FileSpec[] path, DecoratedBranch r, ColorSpec bg, FontSet fonts) {
		super(path, r, bg, fonts);
	}
}
