/*
 * Builds and shows a type tree from a ClassTreeBuilder, one line per type. Each line holds a pin,
 * a gate and an inline list of the node's child array. updateTreeFull stores the tree and picks
 * either a hint page or the real tree. buildTree records the package filter in fields that
 * buildSubtree, addNodeEntry and the later layout pass (expandTree, via refreshGates) all read, so
 * buildTree must run before them. Pressing a gate opens a SelectAction popup, while
 * "prevuse"/"nextuse" events step a cursor through the gates with wrap-around and report the
 * chosen node to the listener, or up the widget tree when there is no listener. Marker and toggle
 * states are copied into flags by cv before each rebuild, so the new rows start in the same open
 * or closed state.
 */
package app.gate.ui;

import app.list.ListOps;

import app.view.BrowserWindow;
import app.view.JovView;
import app.view.PageNode;
import app.diagram.nodes.CircleIcon;
import app.diagram.nodes.GroupedIntNode;
import app.widget.MarkerNode;

import editor.control.EditorFacade;
import app.ui.style.FontSet;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.Indenter;
import app.layout.flags.LayoutBits;
import app.javadoc.FlowLayout;
import app.javadoc.ParagraphLayout;
import app.drag.Handle;
import app.board.input.Bounds;
import app.board.input.SceneNode;
import app.board.input.Widget;
import app.board.input.Widget2;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.tree.draw.Pin;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.text.rule.ScaledWidthRule;
import app.tree.MethodItem;
import app.tree.TreeNode;
import app.query.ClassTreeBuilder;

import naja.awt.ColorSpec;
import naja.awt.MenuItemData;
import naja.awt.PopupMenuHandler;
import naja.awt.Toolkit2;
import naja.buffer.ObjectList;
import naja.table.XString;

/**
 * Displays a type hierarchy as a tree of gates,
 * one line per type.
 */
public class HierarchyView extends BasePainter {

	private static final int INIT_MODE = 1;

	private static final int INIT_LEVEL = 1;

	/**
	 * Base color of the view; it feeds the shared style table below and is passed to the
	 * superclass constructor.
	 */
	public static final ColorSpec defaultStyle = GateStyles.BACKGROUND_COLOR;

	/**
	 * Built once when the class loads and shared by every instance through the constructor.
	 */
	private static ColorSet[] styles =
		GateStyles.buildIcons(defaultStyle);

	/**
	 * Only ICON_ID_B and ICON_ID_C are read here, as keys for color lookups in highlightCell.
	 */
	private static final int ICON_ID_A = 14;

	private static final int ICON_ID_B = 15;

	private static final int ICON_ID_C = 16;

	/**
	 * event key sent when a type gets selected
	 */
	public static final String SELECTED_KEY = "SELECTED_Ti";

	private static GateStyles styleFactory;

	/**
	 * Style painted onto a line when it is unselected; clearCellHighlight also uses it as its
	 * level argument.
	 */
	protected static int upIconStyle = GateStyles.STYLE_PLAIN;

	/**
	 * Level argument of the first call in highlightCell.
	 */
	protected static int upIconWidth = GateStyles.STYLE_UNDERLINE;

	/**
	 * Level argument of the second call in highlightCell.
	 */
	protected static int upIconHeight = GateStyles.STYLE_SMALL;

	/**
	 * Style painted onto the lines of the selected gate by markCellsSelected.
	 */
	protected static int marginStyle = GateStyles.STYLE_BOLD;

	/**
	 * Created by addMarkers each time rows are built; cv reads their open state back into the show
	 * flags.
	 */
	private MarkerNode overridingMarker = null;

	private MarkerNode overriddenMarker = null;
	private MarkerNode overUpMarker = null;

	/**
	 * Hold marker states across rebuilds: cv fills them, and addMarkers uses them as the starting
	 * state of newly created markers.
	 */
	private boolean
		showOverriding = false,
		showOverridden = false,
		showOverUpDown = false;

	/**
	 * The one CircleIcon that rebuilds the tree when pressed; its enabled flag becomes
	 * showSupertypes, which gates the supertype rows in addMarkers.
	 */
	private CircleIcon toggleNode = null;
	private boolean showSupertypes = false;

	/**
	 * expandAll makes buildSubtree recurse into every kept child, not only into the path that
	 * leads to the selected node.
	 */
	private boolean
		showSubtypesOnly = true,
		hideInternal = false,
		expandAll = true;

	/**
	 * the hierarchy graph
	 */
	private ClassTreeBuilder rootQuery = null;

	/**
	 * the selected graph node, i.e. the node we focus on
	 */
	private ClassTreeBuilder.Node selectedGraphNode = null;

	/**
	 * Wrapper of the node identical to selectedGraphNode, recorded during the build; applyCurrent
	 * and the first navigation step start from it.
	 */
	private GateWrapper selectedItem = null;

	/**
	 * Null means no filter: every child is kept and pin depths use the plain child count.
	 */
	private XString filterName = null;

	private boolean
		filterFlagA = true;

	private boolean
		filterFlagB = true;

	/**
	 * receives the selection events, may be null
	 */
	public final SceneNode listener;

	/**
	 * Node that currently carries flag two; setCurrentNode clears it before moving the flag to a
	 * new node.
	 */
	LayoutNode currentNode = null;
	/**
	 * Position of "prevuse"/"nextuse" navigation; while null, the next step jumps to selectedItem
	 * instead of moving on.
	 */
	private LayoutNode cursorNode = null;

	private final MenuItemData sourceOption = MenuItemData.plainItem(true, "sourcecode");
	private final MenuItemData hierarchyOption = MenuItemData.plainItem(true, "hierarchy");

	/**
	 * The popup lists its entries in this array order, hierarchy first.
	 */
	private final MenuItemData[] optionList = {
			hierarchyOption,
			sourceOption,
	};

	private final PopupMenuHandler optionSet = new PopupMenuHandler(
		optionList);

	/**
	 * Counts descendants of the root that match the package of selection; exact is passed through
	 * unchanged. A missing tree or root counts as zero, and a null or root selection means no
	 * package filter.
	 */
	public final int countSubtypes(
			ClassTreeBuilder q2, TreeNode selection, boolean exact){

		if (q2 == null || q2.root == null) {
			return 0;
		}

		// no package filter if the root is selected
		XString pac = selection == null
			? null : selection.isRoot()
		 	? null : selection.getHandle();

		boolean isType = (selection == null)
			? false : selection.hasName();

		return q2.root.countDescendants(pac, isType, exact);
	}

	/**
	 * A limit of -1 fails the limit > 0 test in updateTreeFull, so the full tree is always built
	 * and the hint page is never shown.
	 */
	public final void updateSelection(ClassTreeBuilder q2, TreeNode parent, boolean isType){

		final int limit = -1;
		updateTree(limit, q2, parent, isType);
	}

	/**
	 * autoExpand is false here, so the hint page appears only when the limit check in
	 * updateTreeFull asks for it.
	 */
	public final void updateTree(int limit, ClassTreeBuilder q2, TreeNode parent, boolean isType){

		boolean autoExpand = false;

		updateTreeFull(limit, autoExpand, q2, parent, isType);
	}

	/**
	 * rebuilds the view from the given tree;
	 * when there are more than limit subtypes only a hint is shown
	 */
	public final void updateTreeFull(int limit, boolean autoExpand, ClassTreeBuilder q2, TreeNode parent, boolean isType){

		// q2 is dereferenced right away, so unlike countSubtypes this method needs a non-null
		// tree.
		rootQuery = q2;
		selectedGraphNode = q2.root;

		XString name = parent == null
			? null : parent.isRoot()
		 	? null : parent.getHandle();

		boolean isType2 = (parent == null)
			? false : parent.hasName();

		// Despite its name, expand chooses the hint page in buildTree. Example: with limit 100,
		// 250 matching subtypes and the matches spread over several packages, the hint is shown;
		// with 250 matches in a single package, the tree is built.
		boolean expand = false;

		if (autoExpand){
			expand = true;
		}
		else if (q2.root != null && limit > 0 && countSubtypes(q2, parent, isType) > limit) {

			expand = q2.root.hasSeveralPackages(name, isType2, isType);
		}

		DecoratedBranch view = buildTree(expand, q2, name, isType2, isType);

		// Replaces the whole content; the layout pass later lays the new branch out.
		setContent(false, view);
	}

	/**
	 * copies the open states of the markers into the flags
	 */
	private void cv(){

		// A marker that was never created leaves its flag at the previous value.
		if (overridingMarker != null){
			showOverriding =
				overridingMarker.isOpen();
		}

		if (overriddenMarker != null){
			showOverridden =
				overriddenMarker.isOpen();
		}

		if (overUpMarker != null){
			showOverUpDown = overUpMarker.isOpen();
		}

		if (toggleNode != null){
			showSupertypes =
				toggleNode.enabled;
		}
	}

	public void onLayoutStart(){

		// Also runs from the constructor, when the content is still an empty branch.
		expandTree(getWidth());
	}

	/**
	 * Walks the top-level nodes and lays out each paragraph or flow line at lineDepth, recursing
	 * into nested branches; other node kinds are left alone. The gates are then refreshed against
	 * the stored filter, and the view scrolls to its current Y so the position is kept after
	 * relayout.
	 */
	private void expandTree(int lineDepth){

		for (LayoutNode w =
			getBranch().resetRow(); w != null;
				w = w.nextNode()){

			if (w instanceof ParagraphLayout){
				((ParagraphLayout)w).layoutLineAt(this, lineDepth, 0);
			}
			else if (w instanceof FlowLayout){

				((FlowLayout)w).
					layoutLineAt(this,  lineDepth, 0);
			}
			else if (w instanceof Branch){

				expandBranch((Branch)w, lineDepth);
			}
		}

		GateStyles.refreshGates(getBranch(),
			filterName, filterFlagA, filterFlagB);

		moveTo(false, getScrollY(), false);
	}

	/**
	 * Same dispatch as expandTree but for a nested branch; the gate refresh and the scroll run
	 * only once, at the top level.
	 */
	private void expandBranch(Branch b, int lineDepth){

		for (LayoutNode w = b.resetRow();
				w != null; w = w.nextNode()){

			if (w instanceof ParagraphLayout){
				((ParagraphLayout)w).layoutLineAt(this, lineDepth, 0);
			}
			else if (w instanceof FlowLayout){

				((FlowLayout)w).layoutLineAt(this, lineDepth, 0);
			}
			else if (w instanceof Branch){

				expandBranch((Branch)w, lineDepth);
			}
		}
	}

	/**
	 * Used when the toggle icon rebuilds the tree with the stored filter; it never shows the hint
	 * page.
	 */
	private DecoratedBranch buildTreeFor(ClassTreeBuilder q2, XString parentPackage, boolean isType, boolean exact){

		boolean autoExpand = false;

		return buildTree(autoExpand, q2, parentPackage, isType, exact);
	}

	/**
	 * builds the view content starting at the topmost node;
	 * if autoExpand is set only a hint to filter the results is shown
	 */
	private DecoratedBranch buildTree(
			boolean autoExpand,
				ClassTreeBuilder q2, XString name, boolean isType, boolean exact){

		// The filter is stored before the null check, so refreshGates sees the new filter even
		// when an empty view is returned.
		filterName = name;
		filterFlagA = isType;
		filterFlagB = exact;

		DecoratedBranch view
			= new DecoratedBranch(null);

		// body is the tail of the new branch; each insertBefore(body, …) appends, so nodes appear
		// in call order.
		TailLink body = view.isLast();

		Pin b_ = null;

		if (q2 == null || q2.root == null){
			return view;
		}

		// The hint takes two rows, each started by a chain node and indented by a scaled rule
		// before its text.
		if (autoExpand){
			String dummy = "Too many subtypes for a meaningful display,";

			ListOps.insertBefore(body,
				new ChainNode(false));

			ListOps.insertBefore(body, new ScaledWidthRule(4));
			ListOps.insertBefore(body, new ConstantNode(dummy));
			ListOps.insertBefore(body,
				new ChainNode(false));
			ListOps.insertBefore(body, new ScaledWidthRule(4));
			ListOps.insertBefore(body, new ConstantNode("please filter the query results (on the left)."));

			return view;
		}

		// Climbs from the root of the query to its topmost parent, so the display starts above the
		// focus node and shows the chain down to it.
		ClassTreeBuilder.Node selectedNode = q2.root;

		while (selectedNode.parent != null){
			selectedNode = selectedNode.parent;
		}

		// The top line has no parent pin and no siblings, so its pin is marked last at once.
		b_ = addNodeEntry(body, null, selectedNode);
		b_.markLast();

		buildSubtree(body, b_, selectedNode);

		return view;
	}

	/**
	 * adds the matching children of parent, recursing into
	 * the ancestors of the selected node, the selected node itself
	 * and, if expandAll is set, all others
	 */
	void buildSubtree(LayoutNode d_, Pin b_, ClassTreeBuilder.Node parent){

		// Copies of the filter fields that buildTree set for this build.
		XString htmlTerm = filterName;
		boolean author_filterOnType = filterFlagA;
		boolean downOnly = filterFlagB;

		ObjectList children = parent.children;

		Pin q0 = null;

		if (children != null){

			int size2 = children.size();

			for (int i = 0; i < size2; i++){

				ClassTreeBuilder.Node child =
					(ClassTreeBuilder.Node)children.get(i);

				boolean choice = true;

				// A child is kept if it matches itself or if any descendant matches, so the paths
				// down to matches stay visible. Example: with filter a.b, a child in package x
				// that has a grandchild in a.b is kept.
				if (htmlTerm != null){

					choice = child.isInPackage(htmlTerm, author_filterOnType, downOnly);

					if (! (choice) ){

						choice = child.hasInDescendants(
							htmlTerm, author_filterOnType, downOnly);
					}
				}

				if (! choice){
					continue;
				}

				// When showSubtypesOnly is cleared, children without a compilation unit are dropped.
				if (! showSubtypesOnly){
					if(child.cls.getBinding() == null){

						continue;
					}
				}

				// With hideInternal set, children whose class reports the public bit are
				// skipped.
				if (hideInternal){

					if(child.cls != null){

						if(child.cls.isPublic()){
							continue;
						}
					}
				}

				// Every kept child gets a line; the checks below only decide whether its own
				// children are added.
				q0 = addNodeEntry(d_, b_, child);

				// Children that lie above the selected node are always expanded, as is the
				// selected node itself; any other child is expanded only when expandAll is set.
				if (! isAncestor(selectedGraphNode, child)){

					if (selectedGraphNode == child || expandAll){

						buildSubtree(d_, q0, child);
					}
				}
				else {
					buildSubtree(d_, q0, child);
				}
			}
		}

		// q0 holds the pin of the last child added at this level; marking it last ends the sibling
		// connector there.
		if (q0 != null){

			q0.markLast();
		}
	}

	/**
	 * adds pin, gate and child list of one node
	 * @return the pin of the new line
	 */
	private Pin addNodeEntry(
		LayoutNode d_, Pin b_, ClassTreeBuilder.Node child){

		GateWrapper vp = null;

		// Identity comparison: only the exact node object that is selected in the graph becomes
		// selectedItem.
		boolean isSelected = (
			selectedGraphNode == child);

		vp = new GateWrapper(child);

		if (isSelected){
			selectedItem = vp;
		}

		// Linked to the parent's pin; b_ is null for the top line.
		Pin pin = new Pin(false, b_);

		// The pin depth is the number of children, or only the matching ones when a filter is
		// active. Example: 5 children, 2 in the filtered package, gives a depth of 2.
		int cc0 = (filterName == null)
			? child.childCount()
			: child.countMatchingChildren(filterName, filterFlagA, filterFlagB);

		pin.setDepth(cc0);

		// The pin must directly precede the gate: highlightCell returns early unless the gate's
		// previous node is a Pin.
		ListOps.insertBefore(d_, pin);
	  	ListOps.insertBefore(d_, vp);

		buildChildren(d_, pin, child, true);

		// Closes the line so the next entry starts on a new row.
		ListOps.insertBefore(d_,
			new ChainNode(false));

		return pin;
	}

	/**
	 * adds the comma separated list of the child array,
	 * nested lists in parentheses
	 */
	private void buildChildren(LayoutNode d_, Pin b_, ClassTreeBuilder.Node parent, boolean firstChild){

		ClassTreeBuilder.Node[] children =
			parent.childArray;

		// A node without a child array adds nothing to the line.
		if (children == null){

			return;
		}

		int itemCount = 0;

		for (int i = 0; i < children.length; i++){

			ClassTreeBuilder.Node child = children[i];

			// skip the type of the grandparent
			if(parent.parent != null && child.cls == parent.parent.cls){

				continue;
			}

			// The first item emitted at the top level opens a FlowLayout, and d_ is moved to its
			// tail so all later items, nested ones included, land inside it. If every child is
			// skipped, no flow is created.
			if (firstChild){

				if(itemCount == 0){

					FlowLayout fl = new FlowLayout(null);

					TailLink tl = fl.isLast();

		  		  	ListOps.insertBefore(d_, fl);
		  		  	d_ = tl;

					XString smallLineTab = XString.intern("  ");
					XString prefix = XString.intern("- ");

		  		  	ListOps.insertBefore(d_, new ConstantNode(smallLineTab));
		  		  	ListOps.insertBefore(d_,
		  		  		new ScaledWidthRule(0));

					ListOps.insertBefore(d_, new ConstantNode(prefix));
				}
			}

			// Items after the first are separated by a comma and a full-width rule.
			if(itemCount > 0){

				ListOps.insertBefore(d_, new ConstantNode(","));
	  		  			ListOps.insertBefore(d_,
	  		  				new FullWidthRule());
			}

		  	itemCount++;

	  		ListOps.insertBefore(d_, new GateNode(child));

		  	// A child with its own array is followed by its items in parentheses, written into the
		  	// same flow. Example: children [B, C] where B has [D] give "- B (D), C".
		  	if (child.childArray != null){

		  		if (child.parent != null){
					System.out.println("weird, violating zuguhu assumption: "
						+child.toString());
		  		}

		  		ListOps.insertBefore(d_,
	  				new FullWidthRule());

		  		ListOps.insertBefore(d_, new ConstantNode("("));

		  		buildChildren(d_,
					b_, child, false);

			  	ListOps.insertBefore(d_, new ConstantNode(")"));
			}
		}
	}

	/**
	 * True only if ancestor is a strict ancestor of descendant, found by following parent links;
	 * it is false for nulls and for the node itself.
	 */
	private static boolean isAncestor(
			ClassTreeBuilder.Node descendant,
				ClassTreeBuilder.Node ancestor){

		if (descendant == null || ancestor == null){
			return false;
		}

		ClassTreeBuilder.Node y = descendant.parent;

		while (y != null) {

			if (y == ancestor){
				return true;
			}

			y = y.parent;
		}

		return false;
	}

	/**
	 * adds the reference rows of a node: supertypes for nodes
	 * outside the selected path, method lists for the selected node
	 */
	private void addMarkers(LayoutNode d_, Pin b_, ClassTreeBuilder.Node child){

		// Adds nothing when the node has no references.
		ObjectList qa = child.refs;

		if (qa == null){
			return;
		}

		int N = qa.size();

		if  (N < 0) {
			return;
		}

		boolean isSelected = (
			selectedGraphNode == child);

		boolean isAncestor = false;

		if (!isSelected){

			isAncestor = isAncestor(selectedGraphNode, child);
		}

		boolean uphierarchy =
			!isSelected && !isAncestor;

		// Nodes above the selected one get no reference rows.
		if(isAncestor){
			return;
		}
		else if(uphierarchy){

			// Supertype rows appear only while the toggle icon is enabled.
			if(! showSupertypes){
				return;
			}

			FlowLayout entry = buildRefList(qa, 1);

			if (entry != null){

				ListOps.insertBefore(d_,
					new ChainNode(false));

				// Each extra row gets its own pin linked to the entry's pin, with depth 0 because
				// it has no children.
				Pin y = new Pin(b_);

				y.setDepth(0);

				ListOps.insertBefore(d_, y);
				ListOps.insertBefore(d_, (LayoutNode)entry);
			}
		}
		else{
			// Kinds are matched by equality in buildRefList and buildMethodList, so 6 selects only
			// references whose kind is exactly 6, not those of kind 2 or 4.
			int flags1 = 2;
			int flags2 = 4;
			int flags3 = flags1 | flags2;

			FlowLayout entry;

			entry = buildRefList(qa, flags1);
			FlowLayout entry2 = buildRefList(qa, flags2);
			FlowLayout entry3 = buildRefList(qa, flags3);

			FlowLayout entry5;

			if (entry == null && entry2 == null && entry3 == null){
				System.out.println("looks like a bug 9wsm34b37x");
				return;
			}

			// The two method-list rows always start closed; the rows below start in the state the
			// flags kept from the last rebuild.
			entry5 = buildMethodList(qa, flags1);

			if(entry5 != null){
				ListOps.insertBefore(d_,
					new ChainNode(false));

				Pin y = new Pin(b_);

				y.setDepth(0);

				ListOps.insertBefore(d_, y);

		  		ListOps.insertBefore(d_, new ConstantNode(
		  			"misInSupertypes overridden by up only: "));

				// prevNode of the tail is the label just inserted, so only the label gets this
				// mode.
				LayoutBits.setModeTwo(d_.prevNode());

				entry5.setEnabled(true);

				overUpMarker = new MarkerNode(entry5);

				overUpMarker.setEnabled(false);

				ListOps.insertBefore(d_,
					(LayoutNode)overUpMarker);
			}

			entry5 = buildMethodList(qa, flags3);

			if(entry5 != null){
				ListOps.insertBefore(d_,
					new ChainNode(false));

				Pin y = new Pin(b_);

				y.setDepth(0);

				ListOps.insertBefore(d_, y);

		  		ListOps.insertBefore(d_, new ConstantNode(
		  			"misInSupertypes overridden by updown only: "));

				LayoutBits.setModeTwo(d_.prevNode());

				entry5.setEnabled(true);

				overUpMarker = new MarkerNode(entry5);

				overUpMarker.setEnabled(false);

				ListOps.insertBefore(d_,
					(LayoutNode)overUpMarker);
			}

			if(entry != null){
				ListOps.insertBefore(d_,
					new ChainNode(false));

				Pin y = new Pin(b_);

				y.setDepth(0);

				ListOps.insertBefore(d_, y);

		  		ListOps.insertBefore(d_, new ConstantNode("Overriding methods: "));

				LayoutBits.setModeTwo(d_.prevNode());

				entry.setEnabled(true);

				overridingMarker = new MarkerNode(entry);

				// showOverriding holds the state cv copied before the rebuild, so an open list
				// stays open.
				overridingMarker.setEnabled(showOverriding);

				ListOps.insertBefore(d_,
					(LayoutNode)overridingMarker);
			}


			if(entry3 != null){
				ListOps.insertBefore(d_,
					new ChainNode(false));

				Pin y = new Pin(b_);

				y.setDepth(0);

				ListOps.insertBefore(d_, y);

		  		ListOps.insertBefore(d_, new ConstantNode(
		  			"Over(riding&ridden) methods: "));

				LayoutBits.setModeTwo(d_.prevNode());

				entry3.setEnabled(true);

				overriddenMarker = new MarkerNode(entry3);

				overriddenMarker.setEnabled(showOverridden);

				ListOps.insertBefore(d_,
					(LayoutNode)overriddenMarker);
			}

			if(entry2 != null){
				ListOps.insertBefore(d_,
					new ChainNode(false));

				Pin y = new Pin(b_);

				y.setDepth(0);

				ListOps.insertBefore(d_, y);

		  		ListOps.insertBefore(d_, new ConstantNode("Overridden methods: "));

				LayoutBits.setModeTwo(d_.prevNode());

				entry2.setEnabled(true);

				overUpMarker = new MarkerNode(entry2);

				overUpMarker.setEnabled(showOverUpDown);

				ListOps.insertBefore(d_,
					(LayoutNode)overUpMarker);
			}
		}
	}

	/**
	 * @return a line listing the references of the given kind, or null if there are none
	 */
	private FlowLayout buildRefList(
			ObjectList qa,
				int flags){

		// A null or empty list yields null, as does a list with no entry of the requested kind.
		int size2 = qa == null ? 0 : qa.size();

		if (0 == size2) {
			return null;
		}

		FlowLayout entry = new
			FlowLayout(null);

		TailLink ref = entry.isLast();

		int itemCount = 0;

		for(int i = 0; i < size2; i++){

			ClassTreeBuilder.Ref mt = (ClassTreeBuilder.Ref)qa.get(i);

			if (mt.kind == flags){

				// The size of the right-hand list is shown after a slash. Example: a reference
				// whose right list holds 3 items reads "name/3"; with 0 items only the name is
				// shown.
				int q = mt.right == null ? 0 : mt.right.size();

				GroupedIntNode rule = q == 0
					? null : new GroupedIntNode(q);

				if (itemCount > 0){

					ListOps.insertBefore(ref,
						new ConstantNode(","));

					  	ListOps.insertBefore(ref,
					  		new FullWidthRule());
				}

				PortNode lhs = new PortNode(mt);

				ListOps.insertBefore(ref, lhs);

				if (rule != null){

					ListOps.insertBefore(ref,
						new ConstantNode("/"));

			  		ListOps.insertBefore(ref, rule);
				}

				itemCount++;
			}
		}

		// Returning null lets the caller skip the row together with its label and pin.
		if(itemCount == 0){
			return null;
		}

		return entry;
	}

	/**
	 * @return a line listing the methods of the references of the given kind, or null if there are none
	 */
	private FlowLayout buildMethodList(
			ObjectList qa,
				int flags){

		int size2 = qa == null ? 0 : qa.size();

		if (0 == size2) {
			return null;
		}

		FlowLayout entry = new
			FlowLayout(null);

		TailLink ref = entry.isLast();

		int itemCount = 0;

		for(int i = 0; i < size2; i++){

			ClassTreeBuilder.Ref mt = (ClassTreeBuilder.Ref)qa.get(i);

			if (mt.kind == flags){

				// Each matching reference gives "port:" followed by its methods.
				PortNode lhs = new PortNode(mt);

				LayoutBits.setModeThree(lhs);

				ListOps.insertBefore(ref, lhs);

				ListOps.insertBefore(ref,
					new ConstantNode(":"));

		  	 	ListOps.insertBefore(ref,
		  	 		new FullWidthRule());

				ObjectList targets = mt.left;

				if (targets != null && targets.size() != 0){

					int q = targets.size();

					// The left list is walked from its last item to its first, so the methods
					// appear in reverse list order.
					while (q-- > 0){

						MethodItem m = null;
						m = (MethodItem)targets.get(q);

						XString tmpClassLabel = null;

						// Methods that have a scope are shown as "Scope::name/value"; those
						// without one are shown as "name/value".
						if (m.getScope() != null){
							tmpClassLabel = TreeNode.keyOf(m.getScope());
						}

						if (tmpClassLabel != null){

							ListOps.insertBefore(ref,
								new ConstantNode(tmpClassLabel));

							ListOps.insertBefore(ref,
								new ConstantNode("::"));
						}

					 	ListOps.insertBefore(ref,
					 		new ConstantNode(m.item.getName()));

						ListOps.insertBefore(ref,
							new ConstantNode("/"));

						ListOps.insertBefore(
							ref, new ConstantNode(m.nameValue));

					 	ListOps.insertBefore(ref,
					 		new FullWidthRule());
					}
				}
				else {

					System.out.println("bug 82hdbcms82");

					ListOps.insertBefore(ref,
						new ConstantNode("[bug, should be > 0]"));
				}

				itemCount++;
			}
		}

		if(itemCount == 0){
			return null;
		}

		return entry;
	}

	public void measure(Bounds size){

		// Example: with lineHeight 16 the minimum height is 80, so content 50 pixels tall is
		// reported as 80 tall. Width is the content breadth, and both maxima are unbounded.
		int cw = getContentBreadth();
		int ch = getContentLength();

		int minHeight = 5 *
			getMetrics().lineHeight;

		if (ch < minHeight){
			ch = minHeight;
		}

		size.setAll(0,
			minHeight, cw, ch,
			Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void onResized(int width, int height){
	}

	/**
	 * Lays the lines out again for the new line depth.
	 */
	public void onBoundsChanged(int orientation, int width, int lineDepth, int height){

		expandTree(lineDepth);
	}

	protected LayoutNode findSelectableCell(LayoutNode r){

		return r;
	}

	/**
	 * finds the gate on the line of the given node,
	 * following the link of a pin to its line
	 */
	private GateWrapper findGateNear(LayoutNode modelNode){

		if (modelNode == null){
			return null;
		}

		LayoutNode node = modelNode;
		LayoutNode W = node.firstInLine();
		LayoutNode last = node.lastInLine();

		long now = 0;

		for (LayoutNode w = last; w != null; w = w.prevVisible()){

			if(w instanceof GateWrapper){

				return (GateWrapper)w;
			}

			if(w instanceof Pin){

				Pin pin = (Pin)w;

				if(pin.hasLink()){

					w = pin.getLink();

					LayoutNode linkLast = w.lastInLine();

					for (; w != null; w = w.nextVisible()){

						if (w instanceof GateWrapper){
							return (GateWrapper)w;
						}

						if (w == linkLast){
							return null;
						}
					}
				}
			}

			if(w == W){
				return null;
			}
		}

		return null;
	}

	/**
	 * Matches the kinds that onSelectedHandlePressed acts on; a link counts only when its page is
	 * a marker.
	 */
	protected boolean isSelectableCell(LayoutNode node){

		return node instanceof GateWrapper ||
			node instanceof PortNode ||
			node instanceof GateNode ||
			node instanceof CircleIcon ||
 			node instanceof MarkerNode ||
			(node instanceof AbstractLink
				&& ((AbstractLink)node).getPage()
					 instanceof MarkerNode);
	}

	protected boolean isSingleCellSelection(){
		return false;
	}

	protected Handle createSelectionHandle(LayoutNode node, int event){
		return null;
	}

	protected Handle createHoverHandle(LayoutNode node, int event){
		return null;
	}

	protected boolean canDragHoverHandle(){

		return true;
	}

	/**
	 * Drops any held selection handle. If the selected cell is a pin, it finds that pin's gate and
	 * calls insert on it with this view, then resets the cursor and sets it again from the hover
	 * cell.
	 */
	protected void onHoverHandleDragged(int offsetX, int offsetY){

		if (hasSelectedHandle()){

			releaseSelectedHandle();
		}

		GateWrapper cell = null;

		if (selectedCell instanceof Pin){

			Pin pin = (Pin)selectedCell;

			cell = findGateNear(pin);

		}

		if (cell != null){
			cell.insert(this);

			onItemDetached(getHoverCell());

			setCenter(getHoverCell());
		}
	}

	public final void onGateChanged(GateWrapper item){
	}

	/**
	 * The root group is resized to its own size to force a new layout before the selected lines
	 * are painted; the skin refresh and reselect come after that painting.
	 */
	public void reloadView(){

		clearSelection();

		Widget2 painter = findRootGroup();

		painter.onSizeChanged(
			painter.getWidth(), painter.getHeight());

		markCellsSelected();

		painter.refreshSkin();

		reselect();
	}

	/**
	 * Puts the current marker on the gate of the selected graph node.
	 */
	final void applyCurrent(){
	    	setCurrentNode(selectedItem);
	}

	/**
	 * moves the current marker to node and scrolls it into view
	 */
	final void setCurrentNode(LayoutNode node){

		// The old node loses flag two; both the old and the new node get flag eight. A null node
		// only clears the marker.
		if (currentNode != null){
			currentNode.setFlagTwo(false);
			currentNode.setFlagEight(true);
		}

		currentNode = node;

		if (currentNode != null){
			currentNode.setFlagTwo(true);
			currentNode.setFlagEight(true);
		}

		// Horizontal scroll is reset to 0 before the node is selected.
		scrollXAnimated(0, false);
		selectItem(node, true);
	}

	final void onEnterEdit(){
	}

	final void onLeaveEdit(){
	}

	final void onStartEdit(){
	}

	final void onEndEdit(){
	}

	public boolean handleEvent(
			Widget widget, String x, Object optarg){

		// Commands are compared by reference, so a caller must pass these same interned literals;
		// an equal string built at runtime does not match.
		if(x == "prevuse"){

			selectPrevious();

			// Selection is reported only when the cursor lands on a gate; the command counts as
			// handled either way.
			if (cursorNode instanceof GateWrapper){
				selectNode(cursorNode,
					((GateWrapper)cursorNode).source);
			}

			return true;
		}
		else if(x == "nextuse"){

			selectNext();

			if (cursorNode instanceof GateWrapper){
				selectNode(cursorNode,
					((GateWrapper)cursorNode).source);
			}

			return true;
		}

		return false;
	}

	private void selectNode(LayoutNode item, ClassTreeBuilder.Node node){

		this.setCurrentNode(item);

		// The listener takes precedence; otherwise the event travels up the widget tree.
		if (listener != null){
			listener.handleEvent(
				this, SELECTED_KEY, node);
		}
		else {
			dispatchEventUp(SELECTED_KEY, node);
		}
	}

	/**
	 * next gate after r, wrapping around to the start
	 */
	private GateWrapper findNextMarker(LayoutNode r){

		LayoutNode blockFirst = getBranch().resetRow();

		if (r == null || r.getBoxContainer() == null){
			r = blockFirst;
		}

		LayoutNode node = r.nextVisible();

		while (node != null){

			if(node instanceof GateWrapper){

				return (GateWrapper)node;
			}

			node = node.nextVisible();
		}

		if (r != blockFirst){
			return findNextMarker(
				blockFirst);
		}

		return null;
	}

	/**
	 * previous gate before r, wrapping around to the end
	 */
	private GateWrapper findPreviousMarker(LayoutNode r){

		LayoutNode blockLast = getBranch().isLast();

		if (r == null || r.getBoxContainer() == null){
			r = blockLast;
		}

		LayoutNode node = r.prevVisible();

		while (node != null){

			if(node instanceof GateWrapper){

				return (GateWrapper)node;
			}

			node = node.prevVisible();
		}

		if (r != blockLast){
			return findPreviousMarker(blockLast);
		}

		return null;
	}

	private void selectNext(){

		// The first step lands on the selected item rather than moving past it.
		if (cursorNode == null){
			cursorNode = selectedItem;
		}
		else{

			cursorNode = findNextMarker(cursorNode);
		}
	}

	private void selectPrevious(){

		if (cursorNode == null){
			cursorNode = selectedItem;
		}
		else {
			cursorNode = findPreviousMarker(cursorNode);
		}
	}

	protected boolean canPressSelectedHandle(){

		return isSelectableCell(selectedCell);
	}

	/**
	 * Ports call handlePort. Gates become the cursor and the current node, and open a SelectAction
	 * popup at the press position offset by the view position. The toggle icon flips its state and
	 * rebuilds with the stored filter. A marker opens its list, and a link whose page is a marker
	 * closes it; each reloads afterwards.
	 */
	protected void onSelectedHandlePressed(int x, int y){

		if (selectedCell instanceof PortNode){
			handlePort((PortNode)selectedCell);
		}
		else if (selectedCell instanceof GateWrapper ||
				selectedCell instanceof GateNode){

			cursorNode = selectedCell;

			ClassTreeBuilder.Node node = selectedCell instanceof GateWrapper
				? ((GateWrapper)selectedCell).source
				: ((GateNode)selectedCell).node;

			setCurrentNode(selectedCell);

			SelectAction cmd = new SelectAction(this, node,
				PageNode.newClassNode(node.cls));

			((JovView)findRootGroup()).delegate.showAt(cmd,
				getX() + x,
				getY() + y);
		}
		else if (selectedCell instanceof CircleIcon){

			CircleIcon icon = ((CircleIcon)
				selectedCell);

			if (selectedCell == toggleNode){

				icon.enabled =
					!icon.enabled;

				// cv must run before the rebuild so the new markers start with the current states.
				cv();

				setContent(
					false, buildTreeFor(rootQuery,
						filterName, filterFlagA, filterFlagB));
				reloadView();
			}
		}
		else if (selectedCell instanceof MarkerNode){

			Branch b = (Branch)selectedCell;

			// Called before the enabled state of the branch changes.
			EditorFacade.resetIfCurrent(b);

			b.setEnabled(true);

			cv();

			reloadView();
		}
		else if (selectedCell instanceof
				AbstractLink && (((AbstractLink)selectedCell)
					.getPage() instanceof MarkerNode)){

			Branch b = ((AbstractLink)selectedCell).getPage();

			EditorFacade.resetIfCurrent(b);

			b.setEnabled(false);

			cv();

			reloadView();
		}
	}

	protected final boolean canDragSelectedHandle(){

		return false;
	}

	/**
	 * applies the style to every node of the line of node,
	 * then continues on the line of the parent pin if it is linked
	 */
	protected void paintLine(LayoutNode node, int style){

		if (node == null){
			return;
		}

		node.firstInLine();

		LayoutNode last = node.lastInLine();

		LayoutNode w = node;

		while (true){

			LayoutBits.setSlotA(w, style);

			w.setFlagEight(true);

			if (w == last){

				if (node instanceof GateWrapper){
					node = ((GateWrapper)node).detach();
				}

				if (node instanceof Pin){

					Pin parentPin = ((Pin)node).getLink();

					if (parentPin != null && parentPin.hasLink()){
						paintLine(parentPin, style);
					}
				}

				return;
			}

			w = w.nextVisible();
		}
	}

	protected void markCellsSelected(){

		int style = marginStyle;

		// The selected line and its ancestors are painted with marginStyle; the gate is then
		// highlighted.
		GateWrapper gate = findGateNear(selectedCell);

		paintLine(gate, style);

		if (gate != null){
			highlightCell(gate);
		}
	}

	protected void markCellsUnselected(LayoutNode node){

		int style = upIconStyle;

		// Counterpart of markCellsSelected: repaints with upIconStyle and clears the highlight.
		GateWrapper gate = findGateNear(node);

		paintLine(gate, style);

		if (gate != null){
			clearCellHighlight(gate);
		}
	}

	protected void highlightCell(LayoutNode node){

		if (node == null){
			return;
		}

		// Only gates placed directly after their pin, as addNodeEntry does, are highlighted.
		if (!(node.prevNode() instanceof Pin)){
			return;
		}

		Pin pin = (Pin)node.prevNode();

		ColorSpec right = LayoutBits.getColorAt(node, layers, ICON_ID_C);

		Indenter.applyLevel(node, LayoutBits.getColorAt(node, layers, ICON_ID_B), upIconWidth);
		Indenter.clearDepth(node, right, upIconHeight);
	}

	protected void clearCellHighlight(LayoutNode node){

		Indenter.applyDepth(node, upIconStyle);
		Indenter.clearDepth(node, upIconStyle);
	}

	private void handlePort(PortNode portNode){
	}

	/**
	 * Sets the cursor from the hovered node. Clickable cells get code 5. A pin takes its code from
	 * its gate: 13 if the gate has flag two, 12 if it has flag four, else 0. Everything else gets
	 * 0.
	 */
	public void setCenter(LayoutNode w){

		Toolkit2 toolkit = Toolkit2.getInstance();

		if (w == null){
			toolkit.setCursor(getSkin(), 0);
		}
		else if (w instanceof GateWrapper ||
				w instanceof GateNode ||
				w instanceof PortNode ||
				w instanceof CircleIcon){

			toolkit.setCursor(getSkin(), 5);
		}
		else if ((w instanceof MarkerNode ||
				(w instanceof AbstractLink
					&& (((AbstractLink)w).getPage()
						 instanceof MarkerNode)))){

			toolkit.setCursor(getSkin(), 5);
		}
		else{

			GateWrapper gate = null;

			if (w instanceof Pin){

				Pin pin = (Pin)w;

				gate = findGateNear(pin);
			}

			if (gate == null){
				toolkit.setCursor(getSkin(), 0);
			}
			else if (gate.hasFlagTwo()){
				toolkit.setCursor(getSkin(), 13);
			}
			else if (gate.hasFlagFour()){
				toolkit.setCursor(getSkin(), 12);
			}
			else{
				toolkit.setCursor(getSkin(), 0);
			}
		}
	}

	public void onItemDetached(LayoutNode node){
		// Resets the cursor to code 0.
		Toolkit2.getInstance().setCursor(getSkin(), 0);
	}

	private void bindDelegate(GateWrapper gate){

		BrowserWindow delegate =
			((JovView)findRootGroup()).delegate;
	}

	/**
	 * The listener may be null, in which case selections go up the widget tree. The initial
	 * content is an empty branch, laid out right away.
	 */
	public HierarchyView(SceneNode l, FontSet f_){

		super(styles, new DecoratedBranch(
			null), defaultStyle, f_);

		listener = l;

		onLayoutStart();
	}
}
