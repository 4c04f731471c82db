/*
 * Builds and drives a navigable, indented list of query uses, held as a chain of layout nodes
 * inside a decorated branch. insertUses calls buildTree, which appends the host's node and then
 * recursively inserts, for an item and its filtered children, a header block and one inline box
 * per distinct entry, limited by a running count. The shared cursor's index filters which items
 * and groups are visited: -1 selects slot 21, and several paths set it to -1 for a moment and then
 * restore it. The "prevuse" and "nextuse" messages step currentUse and currentEndpoint through the
 * inline boxes, wrapping around, then restyle the selection and notify the host. Hover-handle
 * drags release a pin, open a browser-window delegate for an inline box, or toggle a block box,
 * and setCenter maps the hovered cell to a cursor shape and the mode field.
 */
package app.query.tree;

import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.PageNode;
import app.diagram.nodes.MultiArrowIcon;
import app.board.input.Bounds;
import app.board.input.Widget;
import editor.control.EditorFacade;
import app.ui.style.FontSet;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.Indenter;
import app.layout.flags.LayoutBits;
import app.drag.Handle;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.tree.draw.Pin;
import app.text.rule.ChainNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Item;
import app.tree.TreeNode;
import app.query.CuiWalk;
import app.query.TokenNameFormatter;
import app.list.ListOps;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XStringBuilder;

public class QueryTreeEditor extends BasePainter
{
	/**
	 * Supplies the root use node and receives attach notifications, both from keyboard navigation
	 * and from hover-handle actions.
	 */
	private final EditorHost host;
	/**
	 * Shared filter for child items and entry groups. buildTree stores the caller's index here,
	 * and the navigation and insertion code read it, so a rebuild changes how later navigation
	 * filters endpoints.
	 */
	private final NodeCursor cursor = new NodeCursor();
	/**
	 * the host's node, set by buildTree
	 */
	private InlineBox activeUse = null;
	/**
	 * Navigation position: the use box now selected and, inside it, the endpoint reached. A null
	 * endpoint means the box is stepped as a whole rather than through its endpoints.
	 */
	private InlineBox currentUse = null;
	private CuiWalk.Group.Entry currentEndpoint;
	private BrowserWindow pendingLink = null;
	/**
	 * Set by setCenter and onItemDetached and read by isModeOne..isModeThree: 0 none, 1 and 2 a
	 * pin before an unblocked use, 3 an inline box.
	 */
	private int mode = 0;
	/**
	 * Scratch storage that every entry clears or refills before use. pairBuffer receives five text
	 * slots from TokenNameFormatter: the main label, the breadcrumb text and three trailing
	 * pieces.
	 */
	private final ObjectList tmpList = new ObjectList(50);
	private final XStringBuilder tmpMap = new XStringBuilder(200);
	private final UseComparator comparator = new UseComparator();
	private final ArraySorter.SortBuffer listCache = new ArraySorter.SortBuffer(200);
	private final ObjectList gatherList = new ObjectList(200);
	private final CharString[] pairBuffer = new CharString[5];

	protected final LayoutNode getHostNode()
	{
		return this.host.getNode();
	}

	protected final void attachUse(QueryTreeEditor editor,InlineBox node)
	{
		this.host.attach(editor,node);
	}

	/**
	 * Replaces the displayed content with a freshly built tree. i becomes the cursor index, so it
	 * also changes how later navigation filters endpoints.
	 */
	public final void insertUses(int i,CuiWalk.Item item,boolean useMatches)
	{
		this.setContent(false,this.buildTree(i,item,useMatches));
	}

	private void refreshView(int pixelsAboveVisible)
	{
		// Re-marks the labels of the current branch through PanelBuilder. This runs on every
		// bounds change.
		PanelBuilder.markLabels(this.getBranch());
	}

	private DecoratedBranch buildTree(int i,CuiWalk.Item item,boolean flag)
	{
		// The branch starts empty. k is its tail link, so each insertBefore(k, ...) appends in
		// call order: optional pin, host node, separator, subtree, closing separator.
		final DecoratedBranch branch = new DecoratedBranch(null);
		final TailLink k = branch.isLast();
		Pin pin = null;
		this.cursor.index = i;
		// In verbose mode a leading pin is created and passed down as the reference pin for pins
		// made during insertion. It is detached once the subtree is in place.
		if(QueryTreeEditor.verbose)
			ListOps.insertBefore(k,pin = new Pin(true,(Pin)null));
		final ChainNode separator = new ChainNode(false);
		// The host's node is remembered as activeUse. Inserted boxes whose accept matches it get
		// mode two, and isBlocked refuses them.
		this.activeUse = ((InlineBox)this.getHostNode());
		ListOps.insertBefore(k,this.activeUse);
		ListOps.insertBefore(k,separator);
		this.insertSubqueryUses(item,flag,k,pin);
		if(pin != null) pin.detach();
		final ChainNode endSeparator = new ChainNode(false);
		ListOps.insertBefore(k,endSeparator);
		return branch;
	}

	public void measure(Bounds k)
	{
		super.measure(k);
	}

	public void layoutChildren(int i,int i2)
	{
	}

	public void onBoundsChanged(int w,int h,int absolutePixels,int relativeLines)
	{
		// Only the pixel offset is passed on. Width, height and line count are not used here.
		this.refreshView(absolutePixels);
	}

	/**
	 * Only pins, inline boxes and block boxes can be selected. Separators, constants and arrow
	 * icons cannot.
	 */
	protected boolean isSelectableCell(LayoutNode node)
	{
		return (node instanceof Pin) || this.isUseNode(node);
	}

	private boolean isUseNode(LayoutNode node)
	{
		return (node instanceof InlineBox) || (node instanceof BlockBox);
	}

	protected LayoutNode findSelectableCell(LayoutNode node)
	{
		// A pin is returned directly. Any other node is resolved to the first use node in its
		// line.
		if(node instanceof Pin) return node;
		if(node == null) return null;
		final LayoutNode first = node.firstInLine();
		final LayoutNode limit = node.lastInLine();
		LayoutNode current;
		// Walks the visible nodes from the first to the last of the line. The limit check comes
		// after the type test, so a use node that is itself the line's last node is still found.
		// Null means the line has no use node.
		for(current = first; !this.isUseNode(current); current = current.nextVisible())
		{
			if(current == limit) return null;
		}
		return current;
	}

	protected boolean isSingleCellSelection()
	{
		return false;
	}

	protected Handle createSelectionHandle(LayoutNode node,int i)
	{
		return null;
	}

	protected Handle createHoverHandle(LayoutNode node,int i)
	{
		return null;
	}

	public boolean handleEvent(Widget source,String message,Object value)
	{
		// Messages are matched by reference with ==, so only interned strings such as literals
		// select these branches.
		if(message ==  "prevuse")
		{
			final InlineBox old = this.currentUse;
			this.movePrev();
			this.setSelection(old,this.currentUse);
			// The host is notified only when navigation landed on a use. When none exists, the
			// selection is still cleared.
			if(this.currentUse != null) this.attachUse(this,this.currentUse);
			return true;
		}
		if(message ==  "nextuse")
		{
			final InlineBox old = this.currentUse;
			this.moveNext();
			this.setSelection(old,this.currentUse);
			if(this.currentUse != null) this.attachUse(this,this.currentUse);
			return true;
		}
		return false;
	}

	public final CuiWalk.Group.Entry getCurrentEndpoint()
	{
		return this.currentEndpoint;
	}

	/**
	 * Returns the next inline box after node whose clearActive() is true, starting from the
	 * branch's first node when node is null. The scan starts after node, so node itself is never
	 * returned on the first pass.
	 */
	public final InlineBox findNextUse(LayoutNode node)
	{
		final LayoutNode firstNode = this.getBranch().resetRow();
		if(node == null) node = firstNode;
		for(LayoutNode next = node.nextVisible(); next != null; next = next.nextVisible())
		{
			if(!(next instanceof InlineBox)) continue;
			if(((InlineBox)next).clearActive()) return (InlineBox)next;
		}
		// wrap around to the start once
		if(node != firstNode) return this.findNextUse(firstNode);
		return null;
	}

	/**
	 * Mirror of findNextUse: walks backwards from node, or from the branch's last node, and wraps
	 * once to the end.
	 */
	private InlineBox findPrevUse(LayoutNode node)
	{
		final LayoutNode lastNode = this.getBranch().isLast();
		if(node == null) node = lastNode;
		for(LayoutNode prev = node.prevVisible(); prev != null; prev = prev.prevVisible())
		{
			if(!(prev instanceof InlineBox)) continue;
			if(((InlineBox)prev).clearActive()) return (InlineBox)prev;
		}
		// wrap around to the end once
		if(node != lastNode) return this.findPrevUse(lastNode);
		return null;
	}

	/**
	 * Advances the endpoint inside the current use and moves on to the next use when it runs out.
	 * Example: with endpoints e1 and e2 and currentEndpoint e2, findNext returns null, so the next
	 * use B is taken with its first endpoint.
	 */
	private void moveNext()
	{
		InlineBox use = this.currentUse;
		CuiWalk.Group.Entry endpoint = this.currentEndpoint;
		// With no current use, or one whose resetRow() is true (stepped whole), the search moves
		// straight to the next use and forgets the endpoint.
		if(use == null || use.resetRow())
		{
			use = this.findNextUse(use);
			endpoint = null;
		}
		// Nothing is found only when no use in the branch qualifies, and then the position is left
		// as it was.
		if(use == null) return;
		if(use.resetRow()) endpoint = null;
		else if((endpoint = use.findNext(endpoint,use.hasFlagTwo() ? (-1) : this.cursor.index)) == null) if((use = this.findNextUse(use)) != null) endpoint = use.findNext((CuiWalk.Group.Entry)null,use.hasFlagTwo() ? (-1) : this.cursor.index);
		this.currentUse = use;
		this.currentEndpoint = endpoint;
	}

	/**
	 * Same stepping as moveNext, backwards, using findPrevious and findPrevUse.
	 */
	private void movePrev()
	{
		InlineBox use = this.currentUse;
		CuiWalk.Group.Entry endpoint = this.currentEndpoint;
		if(use == null || use.resetRow())
		{
			use = this.findPrevUse(use);
			endpoint = null;
		}
		if(use == null) return;
		if(use.resetRow()) endpoint = null;
		else if((endpoint = use.findPrevious(endpoint,use.hasFlagTwo() ? (-1) : this.cursor.index)) == null) if((use = this.findPrevUse(use)) != null) endpoint = use.findPrevious((CuiWalk.Group.Entry)null,use.hasFlagTwo() ? (-1) : this.cursor.index);
		this.currentUse = use;
		this.currentEndpoint = endpoint;
	}

	final void setSelection(LayoutNode prevNode,LayoutNode node)
	{
		// Order matters: the facade is reset before the node flags change, and the base selection
		// is cleared and refreshed before the new node is selected. Flag four moves from prevNode
		// to node, and both nodes get flag eight.
		EditorFacade.resetAll();
		if(prevNode != null)
		{
			prevNode.setFlagFour(false);
			prevNode.setFlagEight(true);
		}
		if(node != null)
		{
			node.setFlagFour(true);
			node.setFlagEight(true);
		}
		this.clearSelection();
		this.refreshSelection();
		this.selectItem(node,true);
	}

	protected boolean canDragHoverHandle()
	{
		return true;
	}

	protected void onHoverHandleDragged(int x,int y)
	{
		if(this.hasSelectedHandle()) this.releaseSelectedHandle();
		// Dispatches on the kind of cell under the handle. A pin releases its following use, an
		// inline box opens a popup delegate, and a block box is toggled.
		if(this.selectedCell instanceof Pin) this.releasePin((Pin)this.selectedCell); else if(this.selectedCell instanceof InlineBox)
		{
			// The delegate reads selectedCell each time one of its callbacks runs, not when it is
			// created, so it acts on whatever cell is selected at that moment.
			final BrowserWindow.NodeWindowListener delegate = new BrowserWindow.NodeWindowListener()
			{
				{
					setOwner(QueryTreeEditor.this);
				}

				private PageNode resolvePage()
				{
					if(!(selectedCell instanceof InlineBox)) return null;
					final InlineBox use = (InlineBox)selectedCell;
					// A box stepped whole yields its content through detach() instead of
					// isVisible(). ClassInfo and Item become a RenderContext page. CacheItem and
					// any other type give null, and then dispatch and onOther do nothing.
					Object content = use.isVisible();
					if(use.resetRow()) content = use.detach();
					PageNode node = null;
					if(content instanceof ClassInfo) node = new RenderContext((ClassInfo)content);
					else if(content instanceof Item) node = new RenderContext((Item)content);
					else if(content instanceof CacheItem)
					{
					}
					return node;
				}

				public void dispatch(BrowserWindow win)
				{
					final PageNode node = this.resolvePage();
					if(node != null) win.goTo(node);
				}

				// Makes the dragged box the current use. A box that is not stepped whole then
				// moves to its first endpoint. After that the selection is updated, the cursor is
				// reset and recomputed, and the host is told.
				public void onOwn(BrowserWindow win)
				{
					final InlineBox use = (InlineBox)selectedCell;
					final InlineBox oldUse = QueryTreeEditor.this.currentUse;
					QueryTreeEditor.this.currentUse = use;
					QueryTreeEditor.this.currentEndpoint = null;
					if(use != null && !use.resetRow()) QueryTreeEditor.this.moveNext();
					QueryTreeEditor.this.setSelection(oldUse,QueryTreeEditor.this.currentUse);
					QueryTreeEditor.this.onItemDetached(QueryTreeEditor.this.selectedCell);
					QueryTreeEditor.this.setCenter(QueryTreeEditor.this.selectedCell);
					if(use != null) QueryTreeEditor.this.attachUse(QueryTreeEditor.this,use);
				}

				public void onOther(BrowserWindow win)
				{
					final PageNode node = this.resolvePage();
					if(node != null) this.attachPage(win,node);
				}

				private final void setOwner(QueryTreeEditor __owner)
				{
				}
			};
			// The popup appears at the editor's own position plus the drag offset, through the
			// root group's delegate, which is cast to JovView.
			final JovView root = (JovView)this.findRootGroup();
			root.delegate.showAt(delegate,this.getX() + x,this.getY() + y);
		}
		else if(this.selectedCell instanceof BlockBox)
		{
			System.out.println(new StringBuffer("NUEVO, handle over: ").append(this.selectedCell).toString());
			System.out.println(new StringBuffer("STILL TO DO: also handle the same if he clicks over treelement of: ").append(this.selectedCell).toString());
			// A block box under the handle is toggled between attached and detached.
			this.setSelectedHandle((BlockBox)this.selectedCell);
		}
	}

	protected boolean canPressSelectedHandle()
	{
		return false;
	}

	protected void onSelectedHandlePressed(int x,int y)
	{
	}

	protected final boolean canDragSelectedHandle()
	{
		return false;
	}

	/**
	 * Sets style slot A and flag eight on every node of start's line, from the first node through
	 * the last inclusive. It follows nextNode, so invisible nodes in the line are included. A null
	 * start does nothing.
	 */
	protected void applyStyle(LayoutNode start,int styleIndex)
	{
		if(start == null) return;
		for(LayoutNode node = start.firstInLine(),end = start.lastInLine();; node = node.nextNode())
		{
			LayoutBits.setSlotA(node,styleIndex);
			node.setFlagEight(true);
			if(node == end) break;
		}
	}

	protected void markCellsSelected()
	{
		// The selected line takes footerStyle and its indenter decoration. Unselected lines go
		// back to headerStyle and have their decoration cleared.
		final int selectedStyle = QueryTreeEditor.footerStyle;
		this.applyStyle(this.selectedCell,selectedStyle);
		if(this.selectedCell != null) this.decorateNode(this.selectedCell);
	}

	protected void markCellsUnselected(LayoutNode node)
	{
		this.applyStyle(node,QueryTreeEditor.headerStyle);
		if(node != null) this.clearDecorations(node);
	}

	/**
	 * Only nodes with an indenter box are decorated. Layer colors 11 and 12 of the node feed the
	 * right and left sides of the highlighter range.
	 */
	protected void decorateNode(LayoutNode node)
	{
		if(Indenter.toBox(node) == null) return;
		final ColorSpec cs = LayoutBits.getColorAt(node,this.layers,12);
		Indenter.applyLevel(node,LayoutBits.getColorAt(node,this.layers,11),QueryTreeEditor.rightStyle,QueryTreeEditor.highlighter);
		Indenter.clearDepth(node,cs,QueryTreeEditor.leftStyle,QueryTreeEditor.highlighter);
	}

	protected void clearDecorations(LayoutNode node)
	{
		if(Indenter.toBox(node) == null) return;
		Indenter.applyDepth(node,QueryTreeEditor.headerStyle,QueryTreeEditor.highlighter);
		Indenter.clearDepth(node,QueryTreeEditor.headerStyle,QueryTreeEditor.highlighter);
	}

	public final boolean isModeOne()
	{
		return this.mode == 1;
	}

	public final boolean isModeTwo()
	{
		return this.mode == 2;
	}

	public final boolean isModeThree()
	{
		return this.mode == 3;
	}

	/**
	 * Cursor 0 and mode 0 are the default. An inline box keeps cursor 0 but sets mode 3. A pin
	 * followed by an unblocked use gives mode 2 with cursor 13 when the use's isLast() is true,
	 * otherwise mode 1 with cursor 12. Example: hovering a pin before a free, non-last use gives
	 * cursor 12 and mode 1.
	 */
	public void setCenter(LayoutNode sel)
	{
		this.mode = 0;
		final Toolkit2 wtk = Toolkit2.getInstance();
		LayoutNode target = sel == null ? null : this.findSelectableCell(sel);
		if(target == null) wtk.setCursor(this.getSkin(),0);
		else if(target instanceof InlineBox)
		{
			wtk.setCursor(this.getSkin(),0);
			this.mode = 3;
		}
		else if(target instanceof Pin)
		{
			final LayoutNode next = this.findSelectableCell(target.nextVisible());
			if(next instanceof InlineBox)
			{
				final InlineBox use = (InlineBox)next;
				if(this.isBlocked(use)) wtk.setCursor(this.getSkin(),0);
				else if(use.isLast())
				{
					wtk.setCursor(this.getSkin(),13);
					this.mode = 2;
				}
				else
				{
					wtk.setCursor(this.getSkin(),12);
					this.mode = 1;
				}
			}
			else wtk.setCursor(this.getSkin(),0);
		}
		else wtk.setCursor(this.getSkin(),0);
	}

	/**
	 * Clears the mode and restores the default cursor. Callers run setCenter straight after, so
	 * the cursor is recomputed for the hover cell.
	 */
	public void onItemDetached(LayoutNode sel)
	{
		this.mode = 0;
		Toolkit2.getInstance().setCursor(this.getSkin(), 0);
	}

	/**
	 * Uses the DEFAULT_DEPTH limit, starting at offset 0.
	 */
	private final int insertSubqueryUses(CuiWalk.Item fromItem,boolean withChildren,LayoutNode refNode,Pin mark)
	{
		// Starts the running count at 0 with DEFAULT_DEPTH, 10, as the limit.
		return this.insertUsesAt(DEFAULT_DEPTH,0,fromItem,withChildren,refNode,mark);
	}

	/**
	 * Inserts uses, not endpoints. showEndpoints is false, and the filter comes from the cursor
	 * index. Each call's offset is startOffset plus what earlier calls added, so the depth check
	 * in insertRecursiveBranches sees the running total.
	 */
	private final int insertUsesAt(int maxDepth,int startOffset,CuiWalk.Item item,boolean withChildren,LayoutNode refNode,Pin mark)
	{
		if(item == null) return 0;
		Pin pin = mark;
		final int filterValue = this.cursor.index;
		final boolean reversed = false;
		int offset = 0;
		// Both branches insert the item itself. Only withChildren also walks the namedChildren and
		// anonChildren lists, each through the cursor filter.
		if(!withChildren)
		{
			offset += this.insertRecursiveBranches(maxDepth,startOffset + offset,reversed,item,(ObjectList)null,refNode,pin,filterValue);
		}
		else
		{
			offset += this.insertRecursiveBranches(maxDepth,startOffset + offset,reversed,item,(ObjectList)null,refNode,pin,filterValue);
			if(item.namedChildren != null) offset += this.insertRecursiveBranches(maxDepth,startOffset + offset,reversed,(CuiWalk.Item)null,item.namedChildren,refNode,pin,filterValue);
			if(item.anonChildren != null) offset += this.insertRecursiveBranches(maxDepth,startOffset + offset,reversed,(CuiWalk.Item)null,item.anonChildren,refNode,pin,filterValue);
		}
		return offset;
	}

	final void insertEndpoints(CuiWalk.Item rootItem,InlineBox use)
	{
		// Requires a pin from clearRow() and a use whose isLast() is false. Otherwise nothing is
		// inserted.
		final Pin pin = use.clearRow();
		Pin pinRef = pin;
		if(pin == null || use.isLast())
		{
			if(AppFiles.debug) System.out.println(new StringBuffer("in EndpointsAVA, problemo 13nfub: ").append(pinRef).append(", ").append(use.isLast()).toString());
			return;
		}
		// New nodes go before the first node after the pin's line, that is, at the start of the
		// following line. When nothing follows, they go before the line's last node.
		LayoutNode node = pinRef.lastInLine();
		if(node.nextVisible() != null) node = node.nextVisible();
		if(AppFiles.debug) System.out.println(new StringBuffer().append("called: \t\tinsertEndpointsForSubquery: ").append(use).append(", ").append(rootItem).append(", ").append(pinRef).append(", ").append(node).toString());
		// The count of inserted nodes is stored as the pin's depth.
		int initialMode = this.insertEndpointsFor(rootItem,pinRef,node);
		pinRef.setDepth(initialMode);
	}

	final void insertSubqueryEndpoints(InlineBox use)
	{
		// Inserts a placeholder line under the use's pin: a depth-0 child pin, a constant text and
		// a separator, at the same position rule as insertEndpoints.
		final Pin pin = use.clearRow();
		if(pin == null || use.isLast())
		{
			if(AppFiles.debug) System.out.println(new StringBuffer().append("in EndpointsAVA, problemo 13nfub: ").append(pin).append(", ").append(use.isLast()).toString());
			return;
		}
		LayoutNode node = pin.lastInLine();
		if(node.nextVisible() != null) node = node.nextVisible();
		final Pin pin_new = new Pin(true,pin);
		pin_new.setDepth(0);
		ListOps.insertBefore(node,pin_new);
		final ConstantNode hangNode = new ConstantNode("hang on ...");
		ListOps.insertBefore(node,hangNode);
		ListOps.insertBefore(node,new ChainNode(false));
	}

	private final int insertEndpointsFor(CuiWalk.Item rootItem,Pin referencePin,LayoutNode refNode)
	{
		return this.insertEndpointsAt(DEFAULT_DEPTH,0,rootItem,referencePin,refNode);
	}

	/**
	 * Endpoint insertion always runs unfiltered (-1) and with showEndpoints true. The reference
	 * pin is detached once the item and its children are in.
	 */
	private final int insertEndpointsAt(int maxDepth,int startOffset,CuiWalk.Item item,Pin referencePin,LayoutNode refNode)
	{
		if(item == null) return 0;
		final boolean reversed = true;
		final int filterValue = -1;
		Pin pin = referencePin;
		int offset = 0;
		offset += this.insertRecursiveBranches(maxDepth,startOffset + offset,reversed,item,(ObjectList)null,refNode,pin,filterValue);
		if(item.namedChildren != null) offset += this.insertRecursiveBranches(maxDepth,startOffset + offset,reversed,(CuiWalk.Item)null,item.namedChildren,refNode,pin,filterValue);
		if(item.anonChildren != null) offset += this.insertRecursiveBranches(maxDepth,startOffset + offset,reversed,(CuiWalk.Item)null,item.anonChildren,refNode,pin,filterValue);
		if(pin != null) pin.detach();
		return offset;
	}

	final void disposeHandle(BlockBox use)
	{
		// hasFlagFour() supplies this block's pin, and its parent pin becomes the reference. No
		// parent, or a true clearActive(), aborts.
		final Pin pin = use.hasFlagFour();
		final Pin pinRef = pin;
		final Pin refPin = pinRef.getParentPin();
		if(refPin == null || use.clearActive())
		{
			if(AppFiles.debug) System.out.println(new StringBuffer().append("in EndpointsAVA, problemo 987626gv in insertEndpointsAfterPHeaderBB: ").append(refPin).append(", ").append(use.clearActive()).toString());
			return;
		}
		LayoutNode node = pinRef.lastInLine();
		if(node.nextVisible() != null) node = node.nextVisible();
		// A forced block lists every entry. Otherwise the cursor index filters them.
		final int visitFilter = use.forced ? (-1) : this.cursor.index;
		final CuiWalk.Item item = use.source;
		// Mode 2 inserts the entry boxes only. The block's header is not repeated.
		this.insertBranch(2,use.forced,use.source,node,refPin,visitFilter);
		if(refPin != null) refPin.detach();
		// The parent pin is detached and this pin's depth reset to 0 once the entries are placed.
		pinRef.setDepth(0);
	}

	/**
	 * Inserts a header block for item, then recurses into the filtered children in endpoint or use
	 * mode, and returns the running count.
	 */
	private final int insertBranches(int maxDepth,int startOffset,boolean showEndpoints,CuiWalk.Item item,ObjectList children,LayoutNode refNode,Pin refPin,int visitFilter)
	{
		final boolean headerOnly = true;
		final boolean groupHeaders = false;
		int added = 0;
		if(item != null)
		{
			CuiWalk.Group[] groups = (CuiWalk.Group[])null;
			// -1 takes every group of the item. Any other value takes only the groups at that
			// index.
			if(visitFilter == (-1)) groups = item.getGroups(); else groups = item.getGroupsAt(visitFilter);
			if(groups != null)
			{
				// The header is labelled by the first group's target. A missing target stops the
				// insertion, and a missing handle gets a placeholder label.
				final CuiWalk.Item target = groups[0].target;
				if(target == null)
				{
					System.out.println(" bug a02m y03j2");
					return added;
				}
				CharString label = target.getHandle();
				if(label == null) label = CharString.fromString("< ??? >");
				final int styleMapIndex = showEndpoints ? PanelBuilder.STATE_TWO : PanelBuilder.STATE_ONE;
				final LayoutNode headerNode = new BlockBox(label,target,showEndpoints,false);
				LayoutBits.setSlotB(headerNode,styleMapIndex);
				if(refPin != null && QueryTreeEditor.verbose)
				{
					final Pin pin_new = new Pin(false,refPin);
					pin_new.setDepth(0);
					ListOps.insertBefore(refNode,pin_new);
				}
				ListOps.insertBefore(refNode,headerNode);
				ListOps.insertBefore(refNode,new ChainNode(false));
				// In use mode every node from the header up to refNode gets the header's style
				// state.
				if(!showEndpoints) for(LayoutNode node = headerNode; node != refNode; node = node.nextNode())
				{
					LayoutBits.setSlotB(node,styleMapIndex);
				}
				if(!headerOnly)
				{
					for(int i = 0; i < groups.length; ++i)
					{
						final CuiWalk.Group srg = groups[i];
						if(groupHeaders)
						{
							if(QueryTreeEditor.verbose)
							{
								final Pin pin_new = new Pin(false,refPin);
								pin_new.setDepth(1);
								ListOps.insertBefore(refNode,pin_new);
								if(refPin == null) pin_new.markLast();
							}
							final CharString altName = srg.item.altName;
							final InlineBox header = new InlineBox(altName,srg,(CuiWalk.Group.Entry)null,showEndpoints);
							++added;
							ListOps.insertBefore(refNode,header);
							ListOps.insertBefore(refNode,new ChainNode(false));
							LayoutBits.setSlotB(header,PanelBuilder.STATE_FIVE);
							if(header.accept(this.activeUse)) LayoutBits.setModeTwo(header);
						}
						else
						{
							this.gatherList.clear();
							if(visitFilter != (-1)) srg.collectAt(visitFilter,this.gatherList); else srg.collect(this.gatherList);
							final int rawCount = this.gatherList.size();
							if(rawCount > 0)
							{
								this.gatherList.sort(this.comparator,this.listCache);
								int lastStart = -777;
								int lastFlag = -777;
								int lastLevel = -777;
								for(int j = 0; j < rawCount; ++j)
								{
									final CuiWalk.Group.Entry entry = (CuiWalk.Group.Entry)this.gatherList.get(j);
									// entries are sorted, so duplicates follow each other
									if(lastStart == entry.start && lastFlag == entry.flag) continue;
									lastStart = entry.start;
									lastFlag = entry.flag;
									this.tmpList.clear();
									this.tmpMap.clear();
									final int currentLevel = TokenNameFormatter.buildSelectionName(this.pairBuffer,srg.item,entry.start,entry.flag,this.tmpList,this.tmpMap);
									CharString major = this.pairBuffer[0];
									final CharString minor = this.pairBuffer[1];
									if(major == null) major = CharString.fromString("<obsolete or bug>");
									ConstantNode breadcrumbs = null;
									final boolean ownLine = false;
									if(minor != null)
									{
										if(currentLevel != (-1) && currentLevel == lastLevel)
										{
											if(ownLine) breadcrumbs = null;
											else
											{
												breadcrumbs = new ConstantNode(minor);
												if(breadcrumbs != null) LayoutBits.setSlotB(breadcrumbs,PanelBuilder.STATE_FOUR);
											}
										}
										else
										{
											breadcrumbs = new ConstantNode(minor);
											LayoutBits.setSlotB(breadcrumbs,PanelBuilder.STATE_THREE);
										}
									}
									if(ownLine && breadcrumbs != null)
									{
										final Pin pin_new = new Pin(false,refPin);
										pin_new.setDepth(0);
										ListOps.insertBefore(refNode,pin_new);
										if(refPin == null) pin_new.markLast();
										ListOps.insertBefore(refNode,breadcrumbs);
										ListOps.insertBefore(refNode,new ChainNode(false));
									}
									if(QueryTreeEditor.verbose)
									{
										final Pin pin_new = new Pin(false,refPin);
										pin_new.setDepth(entry.flag == 1 ? 0 : 1);
										ListOps.insertBefore(refNode,pin_new);
										if(refPin == null) pin_new.markLast();
									}
									lastLevel = currentLevel;
									final InlineBox linked = new InlineBox(major,srg,entry,showEndpoints);
									++added;
									ListOps.insertBefore(refNode,linked);
									if(this.pairBuffer[2] != null)
										ListOps.insertBefore(refNode,new ConstantNode(this.pairBuffer[2]));
									LayoutBits.setSlotB(refNode.prevNode(),PanelBuilder.STATE_SIX);
									if(this.pairBuffer[3] != null)
									{
										ListOps.insertBefore(refNode,new ConstantNode(this.pairBuffer[3]));
										LayoutBits.setSlotB(refNode.prevNode(),PanelBuilder.STATE_SEVEN);
									}
									ListOps.insertBefore(refNode,new ConstantNode(this.pairBuffer[4]));
									LayoutBits.setSlotB(refNode.prevNode(),PanelBuilder.STATE_SIX);
									if(!ownLine && breadcrumbs != null)
										ListOps.insertBefore(linked,breadcrumbs);
									ListOps.insertBefore(refNode,new ChainNode(false));
									LayoutBits.setSlotB(linked,PanelBuilder.STATE_FIVE);
									if(linked.accept(this.activeUse)) LayoutBits.setModeTwo(linked);
								}
							}
						}
					}
				}
			}
		}
		if(children == null || children.size() == 0) return added;
		// Children are copied through the cursor filter. Endpoint mode sets the filter to -1 for
		// the copy and restores it afterwards, so the caller's index survives.
		final ObjectList copy = new ObjectList(children.size());
		if(showEndpoints)
		{
			final int oldFilter = this.cursor.index;
			this.cursor.index = (-1);
			TreeNode.copyMatching(children,this.cursor,copy);
			this.cursor.index = oldFilter;
		}
		else TreeNode.copyMatching(children,this.cursor,copy);
		final ObjectList sublist = copy;
		if(sublist == null) return added;
		final int count = sublist.size();
		for(int subs = 0; subs < count; ++subs)
		{
			final CuiWalk.Item subitem = (CuiWalk.Item)sublist.get(subs);
			if(showEndpoints) added += this.insertEndpointsAt(maxDepth,startOffset + added,subitem,refPin,refNode);
			else added += this.insertUsesAt(maxDepth,startOffset + added,subitem,true,refNode,refPin);
		}
		return added;
	}

	/**
	 * maxDepth bounds the running count, not the tree depth. A negative maxDepth means no limit.
	 * Example: with maxDepth 10 and startOffset 12, shown is false, so only the header goes in
	 * (mode 1) and it counts as 1.
	 */
	private final int insertRecursiveBranches(int maxDepth,int startOffset,boolean showEndpoints,CuiWalk.Item item,ObjectList children,LayoutNode refNode,Pin refPin,int visitFilter)
	{
		int added = 0;
		final boolean shown = maxDepth < 0 || startOffset < maxDepth;
		// within the depth limit the header and its uses, beyond it the header only
		added += this.insertBranch(shown ? 3 : 1,showEndpoints,item,refNode,refPin,visitFilter);
		if(children == null || children.size() == 0) return added;
		// Same child filtering and recursion as in insertBranches, with the index restored after
		// endpoint-mode copies.
		final ObjectList copy = new ObjectList(children.size());
		if(showEndpoints)
		{
			final int oldFilter = this.cursor.index;
			this.cursor.index = (-1);
			TreeNode.copyMatching(children,this.cursor,copy);
			this.cursor.index = oldFilter;
		}
		else TreeNode.copyMatching(children,this.cursor,copy);
		final ObjectList sublist = copy;
		if(sublist == null) return added;
		final int count = sublist.size();
		for(int subs = 0; subs < count; ++subs)
		{
			final CuiWalk.Item subitem = (CuiWalk.Item)sublist.get(subs);
			if(showEndpoints) added += this.insertEndpointsAt(maxDepth,startOffset + added,subitem,refPin,refNode);
			else added += this.insertUsesAt(maxDepth,startOffset + added,subitem,true,refNode,refPin);
		}
		return added;
	}

	/**
	 * mode 1 inserts the header only, mode 2 the entry boxes only, mode 3 both. The result is 1 in
	 * mode 1 and, in modes 2 and 3, the number of inline boxes inserted.
	 */
	private int insertBranch(int mode,boolean showEndpoints,CuiWalk.Item item,LayoutNode refNode,Pin refPin,int visitFilter)
	{
		if(item == null) return 0;
		final boolean insertHeader = mode == 1 || mode == 3;
		final boolean snipLinksOnly = mode == 2 || mode == 3;
		CuiWalk.Group[] groups = (CuiWalk.Group[])null;
		// No groups for this filter means nothing is inserted and the count is 0.
		if(visitFilter == (-1)) groups = item.getGroups(); else groups = item.getGroupsAt(visitFilter);
		if(groups == null) return 0;
		final boolean groupHeaders = false;
		int added = 0;
		if(insertHeader)
		{
			final CuiWalk.Item target = groups[0].target;
			if(target == null)
			{
				System.out.println(" bug a02m y03j2");
				return added;
			}
			CharString label = target.getHandle();
			if(label == null) label = CharString.fromString("< ??? >");
			final int styleMapIndex = showEndpoints ? PanelBuilder.STATE_TWO : PanelBuilder.STATE_ONE;
			final LayoutNode headerNode = new BlockBox(label,target,showEndpoints,snipLinksOnly);
			LayoutBits.setSlotB(headerNode,styleMapIndex);
			if(refPin != null && QueryTreeEditor.verbose)
			{
				final Pin pin_new = new Pin(false,refPin);
				pin_new.setDepth(0);
				ListOps.insertBefore(refNode,pin_new);
			}
			// Each header line is an arrow icon followed by the block box and a separator, with
			// the arrow styled like the header.
			final MultiArrowIcon arrowNode = new MultiArrowIcon(false,true,false,false,true);
			LayoutBits.setSlotB(arrowNode,styleMapIndex);
			ListOps.insertBefore(refNode,arrowNode);
			ListOps.insertBefore(refNode,headerNode);
			ListOps.insertBefore(refNode,new ChainNode(false));
			if(!showEndpoints) for(LayoutNode node = headerNode; node != refNode; node = node.nextNode())
			{
				LayoutBits.setSlotB(node,styleMapIndex);
			}
			((BlockBox)headerNode).hasFlagTwo();
		}
		// In header-only mode the header alone counts as one row toward the limit.
		final boolean lastOfAllAtSameLevel = !snipLinksOnly;
		if(lastOfAllAtSameLevel) ++added;
		if(snipLinksOnly) for(int i = 0; i < groups.length; ++i)
		{
			final CuiWalk.Group srg = groups[i];
			if(groupHeaders)
			{
				if(QueryTreeEditor.verbose)
				{
					final Pin pin_new = new Pin(false,refPin);
					pin_new.setDepth(1);
					ListOps.insertBefore(refNode,pin_new);
					if(refPin == null) pin_new.markLast();
				}
				final CharString altName = srg.item.altName;
				final InlineBox header = new InlineBox(altName,srg,(CuiWalk.Group.Entry)null,showEndpoints);
				++added;
				ListOps.insertBefore(refNode,header);
				ListOps.insertBefore(refNode,new ChainNode(false));
				LayoutBits.setSlotB(header,PanelBuilder.STATE_FIVE);
				if(header.accept(this.activeUse)) LayoutBits.setModeTwo(header);
			}
			else
			{
				// Each group's entries are gathered, filtered by visitFilter unless it is -1, into
				// the shared list, which is cleared first.
				this.gatherList.clear();
				if(visitFilter != (-1)) srg.collectAt(visitFilter,this.gatherList); else srg.collect(this.gatherList);
				final int rawCount = this.gatherList.size();
				if(rawCount <= 0) continue;
				// Sorting puts entries with equal start and flag next to each other, so the check
				// below drops repeats. -777 is a sentinel that matches no first entry.
				this.gatherList.sort(this.comparator,this.listCache);
				int lastStart = -777;
				int lastFlag = -777;
				int lastLevel = -777;
				for(int j = 0; j < rawCount; ++j)
				{
					final CuiWalk.Group.Entry entry = (CuiWalk.Group.Entry)this.gatherList.get(j);
					// entries are sorted, so duplicates follow each other
					if(lastStart == entry.start && lastFlag == entry.flag) continue;
					lastStart = entry.start;
					lastFlag = entry.flag;
					this.tmpList.clear();
					this.tmpMap.clear();
					// Fills pairBuffer and returns a level. When the level equals the previous
					// entry's, the breadcrumb uses STATE_FOUR, otherwise STATE_THREE. A level of
					// -1 never counts as equal.
					final int currentLevel = TokenNameFormatter.buildSelectionName(this.pairBuffer,srg.item,entry.start,entry.flag,this.tmpList,this.tmpMap);
					CharString major = this.pairBuffer[0];
					final CharString minor = this.pairBuffer[1];
					if(major == null) major = CharString.fromString("<obsolete or bug>");
					ConstantNode breadcrumbs = null;
					final boolean ownLine = false;
					if(minor != null)
					{
						if(currentLevel != (-1) && currentLevel == lastLevel)
						{
							if(ownLine) breadcrumbs = null;
							else
							{
								breadcrumbs = new ConstantNode(minor);
								if(breadcrumbs != null) LayoutBits.setSlotB(breadcrumbs,PanelBuilder.STATE_FOUR);
							}
						}
						else
						{
							breadcrumbs = new ConstantNode(minor);
							LayoutBits.setSlotB(breadcrumbs,PanelBuilder.STATE_THREE);
						}
					}
					if(ownLine && breadcrumbs != null)
					{
						final Pin pin_new = new Pin(false,refPin);
						pin_new.setDepth(0);
						ListOps.insertBefore(refNode,pin_new);
						if(refPin == null) pin_new.markLast();
						ListOps.insertBefore(refNode,breadcrumbs);
						ListOps.insertBefore(refNode,new ChainNode(false));
					}
					if(QueryTreeEditor.verbose)
					{
						final Pin pin_new = new Pin(false,refPin);
						// A verbose pin is at depth 0 for entries whose flag is 1 and at depth 1
						// for all others.
						pin_new.setDepth(entry.flag == 1 ? 0 : 1);
						ListOps.insertBefore(refNode,pin_new);
						if(refPin == null) pin_new.markLast();
					}
					lastLevel = currentLevel;
					final InlineBox linked = new InlineBox(major,srg,entry,showEndpoints);
					++added;
					ListOps.insertBefore(refNode,linked);
					if(this.pairBuffer[2] != null)
						ListOps.insertBefore(refNode,new ConstantNode(this.pairBuffer[2]));
					// When slot 2 is empty this styles the box itself, and the STATE_FIVE call
					// below then overrides it.
					LayoutBits.setSlotB(refNode.prevNode(),PanelBuilder.STATE_SIX);
					if(this.pairBuffer[3] != null)
					{
						ListOps.insertBefore(refNode,new ConstantNode(this.pairBuffer[3]));
						LayoutBits.setSlotB(refNode.prevNode(),PanelBuilder.STATE_SEVEN);
					}
					// Slot 4 is always appended. Slots 2 and 3 only when present.
					ListOps.insertBefore(refNode,new ConstantNode(this.pairBuffer[4]));
					LayoutBits.setSlotB(refNode.prevNode(),PanelBuilder.STATE_SIX);
					// The breadcrumb text is placed before the box on the same line.
					if(!ownLine && breadcrumbs != null)
						ListOps.insertBefore(linked,breadcrumbs);
					ListOps.insertBefore(refNode,new ChainNode(false));
					LayoutBits.setSlotB(linked,PanelBuilder.STATE_FIVE);
					// A box matching the host's node is marked with mode two, and isBlocked then
					// refuses it.
					if(linked.accept(this.activeUse)) LayoutBits.setModeTwo(linked);
				}
			}
		}
		return added;
	}

	private final boolean isBlocked(InlineBox use)
	{
		// A use is blocked if it is stepped whole, matches the host's node, or reports
		// hasFlagFour().
		return use.resetRow() || use.accept(this.activeUse) || use.hasFlagFour();
	}

	/**
	 * Acts on the use after the pin. A last use is deactivated and the cursor recomputed, and any
	 * other use is passed to the host with its value. Blocked uses are ignored.
	 */
	private void releasePin(Pin sel)
	{
		if(sel == null) return;
		final LayoutNode next = this.findSelectableCell(sel.nextVisible());
		if(!(next instanceof InlineBox)) return;
		final InlineBox use = (InlineBox)next;
		if(this.isBlocked(use)) return;
		final Object userItem = use.isVisible();
		if(use.isLast())
		{
			use.deactivate(this);
			this.onItemDetached(this.getHoverCell());
			this.setCenter(this.getHoverCell());
		}
		else this.host.attachValue(userItem,use);
	}

	private void setSelectedHandle(BlockBox node)
	{
		// Flips the block between attached and detached, depending on clearActive(), then
		// recomputes the cursor for the hover cell.
		if(node.clearActive()) node.detach(this);
		else node.attach(this);
		this.onItemDetached(this.getHoverCell());
		this.setCenter(this.getHoverCell());
	}

	static
	{
		// verbose is read once, when the class loads. It decides whether pins are inserted around
		// headers and entries.
		QueryTreeEditor.verbose = AppFiles.isLevel1Valid();
	}

	/**
	 * With index -1 an item passes unless it has flag 21, and its weight is slot 21. Otherwise the
	 * flag and weight at index decide.
	 */
	static class NodeCursor extends TreeNode.NodeFilter
	{
		public int index = -1;

		public boolean accept(TreeNode n)
		{
			if(this.index == (-1)) return !((CuiWalk.Item)n).hasFlag(21);
			return ((CuiWalk.Item)n).isFlagSet(this.index);
		}

		public int weight(TreeNode n)
		{
			if(this.index == (-1)) return ((CuiWalk.Item)n).getWeight(21);
			return ((CuiWalk.Item)n).getWeightAt(this.index);
		}
	}

	/**
	 * Orders entries through the compare declared on CuiWalk.Group.Entry. It is used to sort
	 * gathered entries so duplicates sit together.
	 */
	public static final class UseComparator implements ObjectComparator
	{
		public int compare(Object a,Object b)
		{
			return ((CuiWalk.Group.Entry)null).compare((CuiWalk.Group.Entry)a,(CuiWalk.Group.Entry)b);
		}
	}

	/**
	 * Spans from a pin to the first use that follows it in its line.
	 */
	public static final Indenter.Range highlighter = new Indenter.Range()
	{
		// Finds the first inline box from the pin to the end of its line. If the node right after
		// the pin is not that box, the range starts at the node after the pin. When no box is
		// found, both ends stay null.
		public void capture(Pin key)
		{
			LayoutNode scanEnd = key.lastInLine();
			InlineBox header = null;
			for(LayoutNode cursor = key; cursor != null; cursor = cursor.nextVisible())
			{
				if(cursor instanceof InlineBox)
				{
					header = (InlineBox)cursor;
					break;
				}
				if(cursor == scanEnd) break;
			}
			this.first = this.last = header;
			if(this.first != null && key.nextVisible() != this.first) this.first = key.nextVisible();
		}
	};
	private static final int MODE_ONE = 1;
	private static final int MODE_ONE_ALT = 1;
	private static final int MODE_ONE_B = 1;
	private static final int MODE_TWO = 2;
	private static final int MODE_THREE = 3;
	static final ColorSpec defaultStyle = PanelBuilder.baseStyle;
	/**
	 * Built once from the default style and handed to every editor's superclass.
	 */
	private static ColorSet[] styles = PanelBuilder.buildPanels(QueryTreeEditor.defaultStyle);
	private static PanelBuilder renderer;
	protected static int headerStyle = PanelBuilder.MODE_ZERO;
	protected static int rightStyle = PanelBuilder.MODE_TWO;
	protected static int leftStyle = PanelBuilder.MODE_THREE;
	protected static int footerStyle = PanelBuilder.MODE_ONE;
	/**
	 * Limit on the running count of inserted rows used by both the use and endpoint insertion
	 * paths.
	 */
	public static final int DEFAULT_DEPTH = 10;
	public static final int DEFAULT_WIDTH = 10;
	private static boolean verbose;
	private static final boolean FALLBACK_ENABLED = false;
	private static final int KIND_ONE = 1;
	private static final int KIND_TWO = 2;
	private static final int KIND_THREE = 3;

	public QueryTreeEditor(EditorHost host,FontSet fonts)
	{
		// Each editor starts with an empty branch. onLayoutStart runs after host is set.
		super(styles,new DecoratedBranch(null),QueryTreeEditor.defaultStyle,fonts);
		this.host = host;
		this.onLayoutStart();
	}

	/**
	 * Callback owner: getNode supplies the root use for buildTree. attach receives navigation and
	 * drag selections, and attachValue receives released pins' values.
	 */
	public static interface EditorHost
	{
		public InlineBox getNode();

		public void attach(QueryTreeEditor editor,InlineBox use);

		public void attachValue(Object userItem,InlineBox use);
	}
}
