/*
 * Paints a source branch and turns hovering and clicking on its elements into cursor changes,
 * expand or collapse actions, and navigation to pages in the enclosing JovView. On hover,
 * setCenter classifies the node through removeChild and records a hover mode and a cursor. On
 * press, dispatchMove picks an action by node type: leaf anchors and bus-linked doc tags are
 * enabled, links disable what their page points at, and this/super references and formal
 * parameters are traced with TreeWalker into the shared walkListener, which showCandidates then
 * reads to open a page. The static half (traceState with StateTracker, resolveCandidates,
 * resolveObject, resolveFromState) does the same resolution without a view, for callers that
 * supply their own listener or tracker. pendingNode is shared between setPending and
 * markCellsUnselected, and a trace must run before its candidates are read.
 */
package app.colorize;

import app.view.AppFiles;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;
import app.diagram.nodes.BoxIcon;
import app.graph.layout.QueryResultNode;
import editor.control.EditorFacade;
import opcode.dispatch.PropertyKinds;
import app.types.TypeRelation;
import app.ui.style.FontSet;
import app.drag.Handle;
import app.layout.flags.BasePainter;
import app.layout.flags.LayoutBits;
import app.javadoc.InlineTag;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.Spacer;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.GridRule;
import app.scroll.timeline.Position;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.DocTag;
import app.tree.FormalParamNode;
import app.tree.Item;
import app.tree.Leaf;
import app.tree.MarkedTree;
import app.tree.SyntaxNode;
import app.tree.SyntaxNode2;
import app.tree.Token;
import app.tree.TreeNode;
import app.query.TreeWalker;
import app.query.WalkListener;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.buffer.ObjectList;
import naja.table.XString;

// Painter that reacts to hovering and clicking on source elements.
public class SchematicTool extends BasePainter {
	/**
	 * Hover modes and the states returned by removeChild share the values 0 to 3, but setCenter
	 * does not copy one into the other: state one gives mode three, state two gives mode one, and
	 * state three gives mode two.
	 */
	private static final int MODE_ONE = 1, MODE_TWO = 2, MODE_THREE = 3, STATE_NONE = 0, STATE_ONE = 1, STATE_TWO = 2, STATE_THREE = 3;
	/**
	 * Written only by setCenter and onItemDetached, and read by the isModeOne, isModeTwo and
	 * isModeThree tests.
	 */
	private int hoverMode;
	/**
	 * Reused across clicks: traceCell fills it and showCandidates reads its matchedNodes and
	 * pendingNodes, so a trace must run before each read.
	 */
	private final WalkListener walkListener;
	/**
	 * Node whose flag two was raised by setPending; markCellsUnselected releases it when that same
	 * node is unselected.
	 */
	private LayoutNode pendingNode;

	public SchematicTool(char x[], int initMode, ColorSpec spec, DecoratedBranch cssStyle, FontSet font, int n) {
		// attachIndexSetter runs as a super argument, so every GridRule in cssStyle already has
		// period n before the base painter sees the branch.
		super(Colorizer.createStyles(spec), attachIndexSetter(cssStyle, n), spec, font);
		hoverMode = STATE_NONE;
		walkListener = new WalkListener();
		pendingNode = null;
	}

	/**
	 * Visits the whole tree, because shouldEnter always returns true, and writes suffix into the
	 * period of every GridRule it finds. It returns the same doc so that it can be used inline as
	 * a constructor argument.
	 */
	public static DecoratedBranch attachIndexSetter(DecoratedBranch doc, int suffix) {
		IndexSetter supplier = new IndexSetter();
		supplier.index = suffix;
		doc.accept(supplier);
		return doc;
	}

	private static class IndexSetter extends Branch.Visitor {
		public boolean shouldEnter(Branch elem) {
			return true;
		}

		@Override
		public void visitElement(LayoutNode e) {
			if (e instanceof GridRule) {
				GridRule r = (GridRule) e;
				r.period = (index);
			}
		}

		/**
		 * Defaults to -1 through the initializer below; attachIndexSetter overwrites it before
		 * accept runs.
		 */
		public int index;

		{
			this.index = -1;
		}
	}

	/**
	 * doc must be a SyntaxNode.Anchor, or the cast throws ClassCastException. Its source and the
	 * flag go to InlineTagProcessor for every DocTag whose detach() returns true.
	 */
	public static DecoratedBranch attachFlagSetter(DecoratedBranch doc, boolean flagged) {
		ProbeCollector supplier = new ProbeCollector();
		supplier.cu = ((SyntaxNode.Anchor) doc).source;
		supplier.flagged = flagged;
		doc.accept(supplier);
		return doc;
	}

	private static class ProbeCollector extends Branch.Visitor {
		/**
		 * All the work happens here rather than in visitElement. Returning false for a DocTag
		 * stops the visitor from descending into it, so DocTags nested inside another DocTag are
		 * never processed on their own.
		 */
		public boolean shouldEnter(Branch elem) {
			if (elem instanceof DocTag) {
				DocTag pb = ((DocTag) elem);
				if (pb.detach()) {
					InlineTagProcessor.processInlineTags(flagged, cu, pb);
				}
			}
			return !(elem instanceof DocTag);
		}

		@Override
		public void visitElement(LayoutNode e) {
		}

		public CacheItem cu;
		public boolean flagged;

		{
			this.flagged = false;
			this.cu = null;
		}
	}

	/**
	 * With a compilation unit, JavaJump builds the anchor and it is enabled; that call may return
	 * null, which applyCompilationUnit replaces. Without one, an empty anchor with a null source
	 * is returned.
	 */
	private static SyntaxNode.Anchor findOrCreateState(CacheItem cu, int index) {
		SyntaxNode.Anchor anchor;
		if (cu != null) {
			anchor = JavaJump.createSnapshot(cu, true, index);
			if (anchor != null) {
				anchor.setEnabled(true);
			}
		} else {
			anchor = new SyntaxNode.Anchor(null);
		}
		return anchor;
	}

	public final void refreshCurrent() {
		// Re-colours the branch currently shown, through the same Colorizer path as every other
		// redraw.
		dispatchItem(getBranch());
	}

	/** Recomputes the extents after groups open or close, then lays out the bars and repaints. */
	final void refreshAll() {
		moveTo(true, getScrollY());
	}

	void dispatchItem(Branch elem) {
		Colorizer.colorizeWire(this, elem);
	}

	/**
	 * prefs is passed to JavaJump as the snapshot index. The anchor is coloured first and its
	 * inline doc tags are processed afterwards, with the flag set to true.
	 */
	public final void applyCompilationUnit(CacheItem cu, int prefs) {
		SyntaxNode.Anchor ss = findOrCreateState(cu, prefs);
		if (ss == null) {
			ss = new SyntaxNode.Anchor(null);
		}
		dispatchItem(ss);
		SchematicTool.attachFlagSetter(ss, true);
	}

	/**
	 * Null whenever the shown branch is not a SyntaxNode.Anchor, so currentCu also returns null in
	 * that case.
	 */
	private final SyntaxNode.Anchor currentState() {
		if (getBranch() instanceof SyntaxNode.Anchor) {
			return (SyntaxNode.Anchor) getBranch();
		} else {
			return null;
		}
	}

	public final CacheItem currentCu() {
		SyntaxNode.Anchor ss = currentState();
		if (ss == null) {
			return null;
		}
		return ss.source;
	}

	private final boolean isStateFlagged() {
		return currentState() != null && currentState().flagged;
	}

	public void layoutChildren(int leftLimit, int rightLimit) {
	}	// nothing to do.

	protected void onLayoutStart() {
	}

	/**
	 * Always true here, so findSelectableCell hands back its argument unchanged, null included.
	 */
	protected boolean isSelectableCell(LayoutNode child) {
		return true;
	}

	protected final LayoutNode findSelectableCell(LayoutNode cell) {
		if (isSelectableCell(cell)) {
			return cell;
		} else {
			return null;
		}
	}

	public static final boolean isCellType(int type) {
		// Slot-B values 24 and 25 both count as cell parts; setCellSelected also treats 25 as the
		// end of a cell run.
		return type == 24 || type == 25;
	}

	public static final InlineTag asCellOrNull(LayoutNode child) {
		// Null for a null child, for a node that is not of a cell type, or for a cell whose
		// clearActive() yields null, so callers get only cells that have an element to open.
		if (!(child == null || !isCellType(LayoutBits.getSlotB(child)))) {
			InlineTag cell = InlineTag.asInlineTag(child);
			if (cell.clearActive() != null) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * A null cell is ignored.
	 */
	public final void setCellSelected(InlineTag cell, boolean selected) {
		if (cell == null) {
			return;
		}
		// Walks forward with nextNode, setting flag two to selected and flag eight on every node
		// of type 24 or 25, and stops after the first 25, which is included. Types 24, 24, 7, 25,
		// 24 mark the first, second and fourth nodes; the 7 is skipped but does not stop the walk.
		for (LayoutNode e = cell; e != null; e = e.nextNode()) {
			if (isCellType(LayoutBits.getSlotB(e))) {
				e.setFlagTwo(selected);
				e.setFlagEight(true);
			}
			if (LayoutBits.getSlotB(e) == 25) {
				break;
			}
		}
	}

	protected final void markCellsSelected() {
		LayoutNode child = selectedCell;
		// A syntax node is marked only when removeChild rates it state two or three, the same test
		// that gates clicks in dispatchMove.
		if (child instanceof SyntaxNode) {
			SyntaxNode id = (SyntaxNode) child;
			if (appendChild(id)) {
				child.setFlagTwo(true);
				child.setFlagEight(true);
			}
		} else if (isCellType(LayoutBits.getSlotB(child))) {
			InlineTag cell = InlineTag.asInlineTag(child);
			setCellSelected(cell, true);
		}
	}

	protected final void markCellsUnselected(LayoutNode target) {
		if (target instanceof SyntaxNode) {
			SyntaxNode doc = (SyntaxNode) target;
			if (appendChild(doc)) {
				target.setFlagTwo(false);
				target.setFlagEight(true);
			}
		} else if (isCellType(LayoutBits.getSlotB(target))) {
			InlineTag cell = InlineTag.asInlineTag(target);
			setCellSelected(cell, false);
		}
		// clearPending reads pendingNode, so it must run before the reference is dropped; flag
		// eight is set on the pending node as well.
		if (target == pendingNode && (pendingNode != null)) {
			pendingNode.setFlagEight(true);
			clearPending();
			pendingNode = null;
		}
		return;
	}

	protected Handle createSelectionHandle(LayoutNode mark, int mouseButton) {
		if (mark instanceof BoxIcon) {
			BoxIcon mt = (BoxIcon) mark;
			return null;
		} else {
			return null;
		}
	}

	protected Handle createHoverHandle(LayoutNode child, int screenX) {
		return null;
	}

	protected boolean canPressSelectedHandle() {
		// Presses act only while something is selected, and releases are never handled.
		return selectedCell != null;
	}

	protected boolean canReleaseSelectedHandle() {
		return false;
	}

	protected void onSelectedHandleReleased(int ox, int oy) {
	}

	protected void onSelectedHandlePressed(int ox, int oy) {
		// Every press on the selection goes through dispatchMove, which chooses the action from
		// the type of selectedCell.
		dispatchMove(false, ox, oy);
	}

	/**
	 * The branch order matters: Leaf.Anchor, DocTag and AbstractLink are tested before the
	 * SyntaxNode cases, so those types never reach token tracing.
	 */
	private void dispatchMove(boolean toTop, int ox, int oy) {
		// Keeps the original selection for the cell and layout fallback at the end.
		LayoutNode serviceNode = selectedCell;
		QueryResultNode target = null;
		if (selectedCell instanceof Leaf.Anchor) {
			applyLeafSelection(((Leaf.Anchor) selectedCell));
		} else if (selectedCell instanceof DocTag) {
			disposeHandle(((DocTag) selectedCell));
		} else if (selectedCell instanceof AbstractLink) {
			Branch node = ((AbstractLink) selectedCell).getPage();
			if (node instanceof Leaf.Anchor) {
				clearFigure(((Leaf.Anchor) node));
			} else if (node instanceof DocTag) {
				setSelectedHandle(((DocTag) node));
			}
		} else if (selectedCell instanceof SyntaxNode && (((SyntaxNode) selectedCell).isThisRef() || ((SyntaxNode) selectedCell).isSuperRef())) {
			if (isSuppressed()) {
				return;
			}
			SyntaxNode token = (SyntaxNode) selectedCell;
			MarkedTree ma = Launcher.getListener();
			if (ma != null) {
				TypeRelation b = ma.acquireHelper();
				traceCell(((SyntaxNode.Anchor) getBranch()).source, token, b);
				showCandidates(selectedCell, ox, oy);
			}
		} else if (selectedCell instanceof FormalParamNode && appendChild((FormalParamNode) selectedCell)) {
			FormalParamNode fn = (FormalParamNode) selectedCell;
			if (isSuppressed()) {
				return;
			}
			// Kinds six, seven and eight open a query page on the parameter itself, with no
			// lookup.
			if (fn.isKindSix() || fn.isKindSeven() || fn.isKindEight()) {
				target = new QueryResultNode(fn);
				if (findRootGroup() != null) {
					((JovView) findRootGroup()).delegate.openAt(target, getX() + ox, getY() + oy);
				}
				return;
			}
			// The lookup position defaults to the parameter's own position, but an enclosing top
			// block's arity replaces it. A null holder means there is nothing to open.
			if (fn.isKindOneToNine()) {
				int pos = fn.position;
				Token block = fn.findTopBlock();
				if (block != null) {
					pos = block.getArity();
				}
				Object holder = fn.hasFlagFour().findByKind(pos);
				if (holder == null) {
					return;
				}
				JovView app = (JovView) findRootGroup();
				PageNode history = app == null ? null : app.delegate.getCurrentPage();
				MarkedTree ma = Launcher.getListener();
				if (ma == null) {
					return;
				}
				// The holder type selects the page kind; any other type leaves target null, so
				// nothing opens.
				if (holder instanceof ClassInfo) {
					ClassInfo q = (ClassInfo) holder;
					target = PageNode.newClassNode(q);
				} else if (holder instanceof Item) {
					target = PageNode.newItemNode(((Item) holder));
				} else if (holder instanceof CacheItem) {
					CacheItem cu = (CacheItem) holder;
					target = PageNode.newCacheNode(cu);
				}
				if (target != null) {
					if (findRootGroup() != null) {
						((JovView) findRootGroup()).delegate.openAt(target, getX() + ox, getY() + oy);
						return;
					}
				}
			} else {
				// Any other parameter is traced like a this/super reference.
				MarkedTree ma = Launcher.getListener();
				if (ma != null) {
					TypeRelation b = ma.acquireHelper();
					traceCell(((SyntaxNode.Anchor) getBranch()).source, fn, b);
					showCandidates(selectedCell, ox, oy);
					return;
				}
				return;
			}
		} else {
			// Anything else opens the cell menu when it is a cell with an active element, and
			// otherwise goes to EditorFacade with the x offset measured from selectedOffset.
			InlineTag cell = asCellOrNull(serviceNode);
			if (cell != null) {
				showCellMenu(cell, ox, oy);
			} else {
				EditorFacade.applyLayout(serviceNode, this, ox - selectedOffset, getX() + ox, getY() + oy);
			}
		}
	}

	public final boolean isModeOne() {
		return hoverMode == MODE_ONE;
	}

	public final boolean isModeTwo() {
		return hoverMode == MODE_TWO;
	}

	public final boolean isModeThree() {
		return hoverMode == MODE_THREE;
	}

	/**
	 * Called on hover. Mode is reset first, so only the cases below can leave it set.
	 */
	public void setCenter(LayoutNode elem) {
		hoverMode = STATE_NONE;
		Toolkit2 toolkit = Toolkit2.getInstance();
		// For anchors, doc tags and links, the cursor depends on whether the branch (for a link,
		// its page) reports detach().
		if (elem instanceof Leaf.Anchor || elem instanceof DocTag || elem instanceof AbstractLink) {
			Branch pb1 = elem instanceof Branch ? (Branch) elem : ((AbstractLink) elem).getPage();
			if (pb1.detach()) {
				toolkit.setCursor(getSkin(), 13);
			} else {
				toolkit.setCursor(getSkin(), 12);
			}
		} else if (elem instanceof SyntaxNode) {
			SyntaxNode sn = (SyntaxNode) elem;
			// The state from removeChild chooses cursor and mode together; for example, state two
			// gives cursor 5 and mode one.
			switch (removeChild(sn)) {
				case STATE_NONE:
				default:
					toolkit.setCursor(getSkin(), 3);
					break;
				case STATE_ONE:
					toolkit.setCursor(getSkin(), 3);
					hoverMode = STATE_THREE;
					break;
				case STATE_TWO:
					toolkit.setCursor(getSkin(), 5);
					hoverMode = STATE_ONE;
					break;
				case STATE_THREE:
					toolkit.setCursor(getSkin(), 5);
					hoverMode = STATE_TWO;
					break;
			}
		} else if (asCellOrNull(elem) != null) {
			toolkit.setCursor(getSkin(), 5);
			hoverMode = STATE_ONE;
		} else {
			toolkit.setCursor(getSkin(), 3);
		}
		return;
	}

	public void onItemDetached(LayoutNode elem) {
		// Leaving an item clears the mode and restores cursor 0.
		hoverMode = STATE_NONE;
		Toolkit2 toolkit = Toolkit2.getInstance();
		toolkit.setCursor(getSkin(), 0);
	}

	private boolean isActionable(int state) {
		// Only states two and three lead to an action; state one changes the cursor but is never
		// clickable.
		return state != STATE_NONE && state != STATE_ONE;
	}

	private boolean appendChild(SyntaxNode sn) {
		return isActionable(removeChild(sn));
	}

	/**
	 * Rates how a syntax node reacts to hover and click, from STATE_NONE to STATE_THREE.
	 * Parameters of kinds one to nine are rated by what they refer to, other parameters by slot A
	 * and setFlipped(), and every other node only as a flipped this/super reference.
	 */
	private int removeChild(SyntaxNode sn) {
		if (sn instanceof FormalParamNode) {
			FormalParamNode fn = (FormalParamNode) sn;
			if (fn.isKindOneToNine()) {
				MarkedTree ma = Launcher.getListener();
				if (ma == null) {
					return STATE_NONE;
				}
				// Needs a listener first: without one, even kinds six to eight rate as none.
				if (fn.isKindSix() || fn.isKindSeven() || fn.isKindEight()) {
					return STATE_THREE;
				}
				int position = fn.position;
				Token block = fn.findTopBlock();
				if (block != null) {
					position = block.getArity();
				}
				// Same position rule and lookup as dispatchMove; only ClassInfo and Item holders
				// rate state three.
				Object holder = fn.hasFlagFour().findByKind(position);
				if (holder == null) {
					return STATE_NONE;
				}
				if (holder instanceof ClassInfo) {
					return STATE_THREE;
				} else if (holder instanceof Item) {
					return STATE_THREE;
				}
				return STATE_NONE;
			} else {
				// Slot A equal to 1 wins over setFlipped(): such a parameter is always state one.
				if (fn.setFlipped() && LayoutBits.getSlotA(fn) != 1) {
					return STATE_TWO;
				}
				if (LayoutBits.getSlotA(fn) == 1) {
					return STATE_ONE;
				}
				return STATE_NONE;
			}
		} else {
			if (sn.setFlipped() && (sn.isSuperRef() || sn.isThisRef()) && LayoutBits.getSlotA(sn) != 1) {
				return STATE_TWO;
			}
			return STATE_NONE;
		}
	}

	private boolean isTraceable(int category) {
		// Leaf categories listed here stay untouched when applyLeafSelection enables the anchors
		// around them.
		return SyntaxNode2.isItemRoleValue(category) || category == 4 || category == 5 || category == 6 || category == 10 || category == 9;
	}

	/**
	 * Expands a leaf anchor: it is enabled, and every nested leaf anchor of a non-traceable
	 * category between its first row and its isLast terminator is enabled too.
	 */
	private void applyLeafSelection(Leaf.Anchor start) {
		EditorFacade.applyToNode(start);
		start.setEnabled(true);
		TailLink terminator = start.isLast();
		LayoutNode e = start.resetRow();
		while (e != terminator) {
			// After enabling a nested anchor, the walk jumps to that anchor's resetRow node before
			// stepping on. The loop ends only on reaching the terminator.
			if (e instanceof Leaf.Anchor && !(isTraceable(((Leaf.Anchor) e).leaf.getCategory()))) {
				((Branch) e).setEnabled(true);
				e = ((Branch) e).resetRow();
			}
			e = e.nextVisible();
		}
		// Colouring, then the selection refresh, then relayout, so the new extents are measured on
		// the coloured branch.
		dispatchItem(start);
		refreshSelection();
		refreshAll();
	}

	/**
	 * Enables the tag and its bus neighbours and re-colours each one separately.
	 */
	private void disposeHandle(DocTag start) {
		EditorFacade.applyToNode(start);
		ObjectList targets = new ObjectList(30);
		targets.add(start);
		collectBusChain(targets, start);
		int i = 0;
		while (i < targets.size()) {
			((DocTag) targets.get(i)).setEnabled(true);
			dispatchItem(((DocTag) targets.get(i)));
			i++;
		}
		refreshSelection();
		refreshAll();
	}

	/**
	 * Disables the tag and its bus neighbours, then re-colours once from the page of the earliest
	 * bus tag found going backwards, or of start itself.
	 */
	private void setSelectedHandle(DocTag start) {
		EditorFacade.applyToNode(start);
		ObjectList targets = new ObjectList(30);
		targets.add(start);
		DocTag last = collectBusChain(targets, start);
		int i = 0;
		while (i < targets.size()) {
			((DocTag) targets.get(i)).setEnabled(false);
			i++;
		}
		Colorizer.colorizeWire(this, last.getParentPage());
		refreshSelection();
		refreshAll();
	}

	/**
	 * A null branch is ignored. Only leaf anchors are re-coloured, but every branch is disabled
	 * and relaid out.
	 */
	private void clearFigure(Branch start) {
		if (start == null) {
			return;
		}
		EditorFacade.resetIfCurrent(start);
		start.setEnabled(false);
		if (start instanceof Leaf.Anchor) {
			Colorizer.colorizeWire(this, start);
		}
		refreshSelection();
		refreshAll();
	}

	/**
	 * Adds to result the bus DocTags around start, but not start itself, which callers add. It
	 * returns the furthest one found backwards, or start. If start is not a bus, nothing is added.
	 */
	private DocTag collectBusChain(ObjectList result, DocTag start) {
		DocTag last = start;
		if (start.isBus()) {
			boolean lastIsAnchor = false;
			LayoutNode e = start.prevNode();
			// Only Spacers and DocTags are crossed. A non-bus DocTag stops the walk, and so does a
			// second ChainNode with no DocTag after the previous one. For busA, chain, start the
			// walk adds busA and returns it; for busA, chain, chain, start it adds nothing.
			while (e != null && (e instanceof Spacer || e instanceof DocTag)) {
				if (e instanceof ChainNode) {
					if (lastIsAnchor) {
						break;
					}
					lastIsAnchor = true;
				} else if (e instanceof DocTag) {
					lastIsAnchor = false;
					DocTag pb = (DocTag) e;
					if (!pb.isBus()) {
						break;
					}
					result.add(pb);
					last = pb;
				}
				e = e.prevNode();
			}
			lastIsAnchor = false;
			e = start.nextNode();
			// Same rules forward, but last is not moved, so it always names the backward end.
			while (e != null && (e instanceof Spacer || e instanceof DocTag)) {
				if (e instanceof ChainNode) {
					if (lastIsAnchor) {
						break;
					}
					lastIsAnchor = true;
				} else if (e instanceof DocTag) {
					lastIsAnchor = false;
					DocTag pb = (DocTag) e;
					if (!pb.isBus()) {
						break;
					}
					result.add(pb);
				}
				e = e.nextNode();
			}
		}
		return last;
	}

	/**
	 * Writes into the shared walkListener; its matches persist until the next trace.
	 */
	private void traceCell(CacheItem cu, Token token, TypeRelation ap) {
		TreeWalker.processNode(cu, token, ap, walkListener);
	}

	/**
	 * Same walk, but with a listener supplied by the caller, so the view's walkListener stays
	 * untouched.
	 */
	public static void traceCellWith(CacheItem cu, Token token, TypeRelation ap, WalkListener l2) {
		TreeWalker.processNode(cu, token, ap, l2);
	}

	/**
	 * Resolves the declaration or target behind a token into tracker. The branch is chosen by the
	 * token's link kind or declaration width, and it sets the tracker phase that decides which
	 * callbacks are recorded.
	 */
	public static void traceState(CacheItem cu, Token token, TypeRelation relation, StateTracker tracker) {
		// Cleared up front so that early returns and thrown exceptions leave no stale results from
		// an earlier call.
		tracker.results.clear();
		if (!token.setFlipped()) {
			return;
		}
		// A token that is not a name node is handled only as a this/super reference; anything else
		// returns with empty results.
		if (!token.isNameNode()) {
			if (!token.isThisRef() && !token.isSuperRef()) {
				return;
			}
			Token target = token.getLink();
			int kind = target.getKind();
			if (kind != 46 && kind != 62 && kind != 47 && kind != 63) {
				// For these four kinds the climb tests target itself first, so target can be its
				// own scope. The phase is 1 with index 0.
				if (kind == 44 || kind == 50 || kind == 45 || kind == 51) {
					Token scope = target;
					// climb to the nearest enclosing container
					while (!PropertyKinds.isMoveKind(scope.getKind()) && (scope = scope.getDepth()) != null) {
					}
					// Reaching the root without a container is treated as a broken tree and
					// reported as an exception.
					if (scope == null) {
						throw new RuntimeException("very weird");
					}
					tracker.begin(StateTracker.PHASE_1, cu, token, 0);
					relation.resolvePair(scope, target, tracker);
				}
			} else {
				Token scope = target;
				// climb to the nearest enclosing container
				while (!PropertyKinds.isMoveKind(scope.getKind()) && (scope = scope.getDepth()) != null) {
				}
				if (scope == null) {
					throw new RuntimeException("very weird");
				}
				// For the other four kinds the tracker roots on the token's owner, which must be a
				// prefix node.
				Token parent = token.getOwner();
				if (!parent.isPrefixNode()) {
					throw new RuntimeException("mais zut: " + parent.getKind());
				}
				tracker.begin(StateTracker.PHASE_1, cu, parent, 0);
				relation.resolvePair(scope, target, tracker);
				// Ambiguity is judged on constructorNodes when the prefix has no owner with an
				// item role, and on results otherwise. For example, one result with two
				// constructor nodes and no item-role owner counts as ambiguous.
				if (parent.getOwner() == null || !parent.getOwner().hasItemRole()) {
					tracker.ambiguous = tracker.constructorNodes.size() != 1;
				} else {
					tracker.ambiguous = tracker.results.size() != 1;
				}
			}
			return;
		}
		// For name nodes, the width value selects the declaration case. Widths outside 11 to 17
		// return with empty results.
		int declKind = token.getWidth();
		if (declKind != 14 && declKind != 15 && declKind != 13) {
			if (declKind != 16 && declKind != 11) {
				if (declKind == 17 || declKind == 12) {
					if (declKind == 17) {
						Token head = token.printSubkind();
						Token previous = token.getPreviousBar();
						if (previous.getKind() != 48) {
							throw new RuntimeException("huh?: " + previous + ", " + previous.getKind());
						}
						int index = token.getArity();
						// Phase follows position: the head token gets 2, the last index (arity
						// equal to head arity minus 1) gets 8, and any other gets 7. With head
						// arity 3, index 2 gives phase 8 and index 1 gives phase 7.
						if (token == head) {
							tracker.begin(StateTracker.PHASE_2, cu, token, index);
						} else if (index == head.getArity() - 1) {
							tracker.begin(StateTracker.PHASE_8, cu, token, index);
						} else {
							tracker.begin(StateTracker.PHASE_7, cu, token, index);
						}
						relation.resolvePair(previous, previous, tracker);
					} else if (declKind == 12) {
						// The owner root must have kind 60.
						Token scope = token.findOwnerRoot();
						if (scope == null || scope.getKind() != 60) {
							throw new RuntimeException("very weird");
						}
						// This climb steps to the parent before testing, so owner itself is never
						// chosen as scope, unlike the this/super branch above.
						Token owner = scope;
						// climb to the nearest enclosing container
						while ((scope = scope.getDepth()) != null && !PropertyKinds.isMoveKind(scope.getKind())) {
						}
						if (scope == null) {
							throw new RuntimeException("very weird");
						}
						tracker.begin(StateTracker.PHASE_2, cu, token, 0);
						relation.resolvePair(scope, owner, tracker);
					}
				}
			} else if (declKind == 16) {
				Token previous = token.getPreviousBar();
				if (previous.getKind() != 52) {
					throw new RuntimeException("huh?: " + previous + ", " + previous.getKind());
				}
				XString name = previous.getAlias();
				int index = token.getArity();
				// Head tokens record under phase 4, others under phase 7; the family is resolved
				// by the alias name of the previous bar.
				if (token == token.printSubkind()) {
					tracker.begin(StateTracker.PHASE_4, cu, token, index);
				} else {
					tracker.begin(StateTracker.PHASE_7, cu, token, index);
				}
				relation.resolveFamily(name, previous, tracker);
			} else if (declKind == 11) {
				Token scope = token.findOwnerRoot();
				// Mirrors the width-12 case, but the owner root must have kind 61 and the phase is
				// 4.
				if (scope == null || scope.getKind() != 61) {
					throw new RuntimeException("very weird");
				}
				Token owner = scope;
				// climb to the nearest enclosing container
				while ((scope = scope.getDepth()) != null && !PropertyKinds.isMoveKind(scope.getKind())) {
				}
				if (scope == null) {
					throw new RuntimeException("very weird");
				}
				tracker.begin(StateTracker.PHASE_4, cu, token, 0);
				relation.resolvePair(scope, owner, tracker);
			}
		} else if (declKind == 14) {
			Token previous = token.getPreviousBar();
			XString name = previous.getAlias();
			// Phase 6 records descriptors and exits for the token's arity.
			tracker.begin(StateTracker.PHASE_6, cu, token, token.getArity());
			relation.resolveSuper(name, previous, tracker);
		} else if (declKind == 15) {
			Token previous = token.getPreviousBar();
			Token owner = previous.findOwnerRoot();
			// Declarations whose owner root has kind 55 get their own handling; all others fall to
			// the plain resolveWith path below.
			if (owner != null && owner.getKind() == 55) {
				if (owner == null || owner.getKind() != 55) {
					throw new RuntimeException("very weird " + owner + ", " + (owner != null ? owner.getKind() : -9999));
				}
				XString name = previous.getAlias();
				int index = token.getArity();
				// A non-head token only collects by name under phase 6.
				if (token != token.printSubkind()) {
					tracker.begin(StateTracker.PHASE_6, cu, token, index);
					relation.resolveWith(name, previous, tracker);
				} else {
					// The head token resolves the owner pair and then the name. With no
					// constructor nodes, ambiguity follows the prefix-owner rule; with any
					// constructor node it is cleared.
					tracker.begin(StateTracker.PHASE_1, cu, token, index);
					relation.resolvePair(owner, owner, tracker);
					relation.resolveWith(name, previous, tracker);
					if (tracker.constructorNodes.size() == 0) {
						Token parent = previous.printSubkind().getOwner();
						if (!parent.isPrefixNode()) {
							throw new RuntimeException("mais zut: " + parent.getKind());
						}
						if (parent.getOwner() == null || !parent.getOwner().hasItemRole()) {
							tracker.ambiguous = true;
						} else {
							tracker.ambiguous = tracker.results.size() != 1;
						}
					} else {
						tracker.ambiguous = false;
					}
				}
				if (previous.printSubkind().getOwner().getOwner() != null && previous.printSubkind().getOwner().getOwner().getKind() != 37
						&& tracker.constructorNodes.size() != 1 && token == token.printSubkind() && tracker.results.size() == 1) {
				}
			} else {
				XString name = previous.getAlias();
				int index = token.getArity();
				// Head tokens use phase 1 and others phase 6; either way the name is resolved
				// once.
				if (token == token.printSubkind()) {
					tracker.begin(StateTracker.PHASE_1, cu, token, index);
				} else {
					tracker.begin(StateTracker.PHASE_6, cu, token, index);
				}
				relation.resolveWith(name, previous, tracker);
			}
		} else if (declKind == 13) {
			// Two owner levels up must be kind 58. Otherwise diagnostics are printed before the
			// exception, which needs cu to be non-null.
			Token scope = token.findOwnerRoot().findOwnerRoot();
			if (scope == null || scope.getKind() != 58) {
				System.out.println("BUG ... " + scope + ", " + (scope == null ? 99999 : scope.getKind()) + ", cui: " + cu.getName() + ", g.nv(): " + token.getKind());
				throw new RuntimeException("very weird " + scope + ", " + (scope != null ? scope.getKind() : -9999));
			}
			Token owner = scope;
			// climb to the nearest enclosing container
			while ((scope = scope.getDepth()) != null && !PropertyKinds.isMoveKind(scope.getKind())) {
			}
			if (scope == null) {
				throw new RuntimeException("very weird");
			}
			// Two resolutions feed one tracker: the owner pair, then the next bar paired with the
			// token. Both land in the same lists before ambiguity is judged.
			tracker.begin(StateTracker.PHASE_1, cu, token, 0);
			relation.resolvePair(scope, owner, tracker);
			relation.resolvePair(token.getNextBar(), token, tracker);
			Token parent = token.getOwner();
			if (!parent.isPrefixNode()) {
				throw new RuntimeException("mais zut: " + parent.getKind());
			}
			if (parent.getOwner() == null || !parent.getOwner().hasItemRole()) {
				tracker.ambiguous = tracker.constructorNodes.size() != 1;
			} else {
				tracker.ambiguous = tracker.results.size() != 1;
			}
		}
	}

	/**
	 * Collects resolver callbacks for one token. Events keyed by a path count only when the path
	 * equals the index given to begin, and events keyed by a scope count only when the scope is
	 * the root token. A matching event under a phase that does not expect it throws
	 * RuntimeException.
	 */
	public static class StateTracker extends TypeRelation.Listener {
		public static final int PHASE_1 = 1, PHASE_2 = 2, PHASE_4 = 4, PHASE_5 = 5, PHASE_6 = 6, PHASE_7 = 7, PHASE_8 = 8;
		public final ObjectList results, constructorNodes;
		public boolean ambiguous;
		public boolean flagged;
		/**
		 * Set only by begin; phase 0 and index -1 before the first begin.
		 */
		private int phase, initialState;
		private CacheItem cu;
		private Token root;

		{
			this.results = new ObjectList(20);
			this.constructorNodes = new ObjectList(20);
			this.ambiguous = false;
			this.cu = null;
			this.root = null;
			this.initialState = -1;
			this.flagged = false;
			this.phase = 0;
		}

		/**
		 * Entries count for phases 4, 7 and 8; null or empty lists add nothing.
		 */
		public void onEnter(int path, ObjectList ss) {
			requireTargetPhaseAnyOf3(path, PHASE_4, PHASE_7, PHASE_8);
			if (path == initialState) {
				if ((phase == PHASE_4 || phase == PHASE_7 || phase == PHASE_8) && (ss != null) && ss.size() > 0) {
					results.addAll(ss);
				}
			}
		}

		public void onExit(int path, ObjectList ss) {
			// Exits count for phases 1, 6, 7 and 8; a mismatch prints diagnostics before throwing.
			requireTargetPhaseAnyOf4(path, PHASE_1, PHASE_6, PHASE_7, PHASE_8);
			if (path == initialState) {
				if ((phase == PHASE_1 || phase == PHASE_6 || phase == PHASE_7 || phase == PHASE_8) && (ss != null) && ss.size() > 0) {
					results.addAll(ss);
				}
			}
		}

		public void onLink(Object scope, Object item) {
			// Link and unlink events both add their item for the root under phase 1.
			requireNodePhase(scope, PHASE_1);
			if (scope == root) {
				if (phase == PHASE_1) {
					if (item != null) {
						results.add(item);
					}
				}
			}
		}

		public void onUnlink(Object scope, Object item) {
			requireNodePhase(scope, PHASE_1);
			if (scope == root) {
				if (phase == PHASE_1) {
					if (item != null) {
						results.add(item);
					}
				}
			}
		}

		public void onDescriptor(int path, XString name) {
			// Descriptor names count for phases 5, 6 and 7, as XString results that resolveObject
			// later looks up in the mark index.
			requireTargetPhaseAnyOf3(path, PHASE_5, PHASE_6, PHASE_7);
			if (path == initialState) {
				if (name != null && (phase == PHASE_5 || phase == PHASE_6 || phase == PHASE_7)) {
					results.add(name);
				}
			}
		}

		public void onIndex(int path) {
		}

		public void onCandidate(Object scope, ObjectList list) {
			// Candidate lists for the root count under phases 4 and 7.
			requireNodePhaseEither(scope, PHASE_4, PHASE_7);
			if (scope == root) {
				if ((phase == PHASE_4 || phase == PHASE_7)) {
					if ((list != null) && list.size() > 0) {
						results.addAll(list);
					}
				}
			}
		}

		public void onSkip(Object scope, ObjectList list) {
			// Skip lists for the root and member lists for the index count only under phase 2.
			requireNodePhase(scope, PHASE_2);
			if (scope == root) {
				if (phase == PHASE_2) {
					if ((list != null) && list.size() > 0) {
						results.addAll(list);
					}
				}
			}
		}

		public void onMember(int path, ObjectList list) {
			requireTargetPhase(path, PHASE_2);
			if (path == initialState) {
				if (phase == PHASE_2) {
					if ((list != null) && list.size() > 0) {
						results.addAll(list);
					}
				}
			}
		}

		public void onFinish(Object scope, ObjectList list) {
			// Unlike the other callbacks, this one is not filtered: every non-empty list, for any
			// scope and phase, goes into constructorNodes.
			if ((list != null) && list.size() > 0) {
				constructorNodes.addAll(list);
			}
		}

		public void onPair(Object scope, Object node, ObjectList list) {
			// Pair events add the node to results and the list to constructorNodes, for the root
			// under phase 1 only.
			requireNodePhase(scope, PHASE_1);
			if (scope == root) {
				if (phase == PHASE_1) {
					if (node != null) {
						results.add(node);
					}
					if ((list != null) && list.size() > 0) {
						constructorNodes.addAll(list);
					}
				}
			}
		}

		public void onPairDone(Object scope, Object node, ObjectList list) {
			requireNodePhase(scope, PHASE_1);
			if (scope == root) {
				if (phase == PHASE_1) {
					if (node != null) {
						results.add(node);
					}
					if ((list != null) && list.size() > 0) {
						constructorNodes.addAll(list);
					}
				}
			}
		}

		/**
		 * Must be called before each resolve, because it sets what the filters compare against and
		 * empties both lists and the ambiguity flag.
		 */
		public final void begin(int i, CacheItem cu2, Token id2, int n) {
			phase = i;
			cu = cu2;
			root = id2;
			initialState = n;
			flagged = false;
			results.clear();
			constructorNodes.clear();
			ambiguous = false;
		}

		/**
		 * These checks return quietly for events about other scopes or paths, so only events for
		 * this root or index can throw.
		 */
		private void requireNodePhase(Object scope, int state) {
			if (scope != root) {
				return;
			}
			if (state != phase) {
				throw new RuntimeException("wanted: " + phase + ", but got: " + state);
			}
		}

		private void requireNodePhaseEither(Object scope, int a1, int a2) {
			if (scope != root) {
				return;
			}
			if (a1 != phase && a2 != phase) {
				// The message reports the current phase and the first allowed one.
				throw new RuntimeException("wanted: " + phase + ", but got: " + a1);
			}
		}

		private void requireTargetPhase(int path, int requiredPhase) {
			if (initialState != path) {
				return;
			}
			if (requiredPhase != phase) {
				throw new RuntimeException("wanted: " + phase + ", but got: " + requiredPhase);
			}
		}

		private void requireTargetPhaseEither(int path, int a1, int a2) {
			if (initialState != path) {
				return;
			}
			if (a1 != phase && a2 != phase) {
				throw new RuntimeException("wanted: " + phase);
			}
		}

		private void requireTargetPhaseAnyOf3(int path, int a1, int a2, int a3) {
			if (initialState != path) {
				return;
			}
			if (a1 != phase && a2 != phase && a3 != phase) {
				throw new RuntimeException("wanted: " + phase);
			}
		}

		private void requireTargetPhaseAnyOf4(int path, int a1, int a2, int a3, int a4) {
			if (initialState != path) {
				return;
			}
			if (a1 != phase && a2 != phase && a3 != phase && a4 != phase) {
				// Prints context about the root token to standard output before throwing.
				if (root instanceof SyntaxNode2) {
					System.out.println("BUG ... , cui: " + cu.getName() + ", g.nv(): " + root.getKind());
					System.out.println("           : " + ((SyntaxNode2) root.getPreviousBar()).textOfSpan(10));
				}
				System.out.println("           : idgt_: " + ((SyntaxNode2) root).getNextBar());
				System.out.println("           : result_(0): " + results.get(0));
				System.out.println("           : constructors_(0): " + constructorNodes.get(0));
				throw new RuntimeException("wanted: " + phase);
			}
		}
	}

	/**
	 * Lowers flag two but keeps the reference; markCellsUnselected drops it afterwards.
	 */
	private void clearPending() {
		if (pendingNode != null) {
			pendingNode.setFlagTwo(false);
		}
	}

	final void setPending(LayoutNode hit) {
		// An empty hit is replaced by the next visible node; a null result leaves the current
		// pending node as it was.
		if (hit != null && hit.isEmpty()) {
			hit = hit.nextVisible();
		}
		if (hit == null) {
			return;
		}
		pendingNode = (hit);
		pendingNode.setFlagTwo(true);
	}

	private void showCellMenu(InlineTag cell, int relX, int relY) {
		CacheItem cu = ((SyntaxNode.Anchor) getBranch()).source;
		JovView app = (JovView) findRootGroup();
		// Needs a source unit, a root view with a delegate, an active element in the cell and a
		// listener; if any one is missing, nothing opens.
		if (cu == null || (app == null ? null : app.delegate) == null) {
			return;
		}
		Object elem = cell.clearActive();
		if (elem == null) {
			return;
		}
		MarkedTree ma = null;
		ma = Launcher.getListener();
		if (ma == null) {
			return;
		}
		// The element goes through resolveObject, so it must be one of the types that method
		// accepts.
		PageNode dst = resolveObject(ma, cu, elem);
		// Positions are relative to this painter, so getX and getY are added to reach the view's
		// coordinates.
		app.delegate.openAt(dst, getX() + relX, getY() + relY);
	}

	private void showCandidates(LayoutNode hit, int relX, int relY) {
		CacheItem cu = ((SyntaxNode.Anchor) getBranch()).source;
		JovView app = (JovView) findRootGroup();
		if (cu == null || (app == null ? null : app.delegate) == null) {
			return;
		}
		PageNode dst = null;
		// In debug mode, any count other than exactly one is dumped, element by element, to
		// standard output.
		if (walkListener.matchedNodes.size() != 1) {
			if (AppFiles.debug) {
				System.out.println("MERDE :( ... " + walkListener.matchedNodes.size() + ", cui: " + cu.getName());
				int i = 0;
				while (i < walkListener.matchedNodes.size()) {
					Object obj = walkListener.matchedNodes.get(i);
					if (obj instanceof Item) {
						System.out.println("           : [" + i + "] = " + ((Item) obj).describe());
					} else if (obj instanceof ClassInfo) {
						System.out.println("           : [" + i + "] = " + ((ClassInfo) obj).describe());
					} else {
						System.out.println("           : [" + i + "] = " + obj);
					}
					i++;
				}
			}
		}
		if (walkListener.matchedNodes.size() > 0) {
			// The best match wins unless the walk left exactly one pending node, which then takes
			// its place.
			Object elem = pickBest(walkListener.matchedNodes);
			if (walkListener.pendingNodes.size() == 1) {
				elem = pickBest(walkListener.pendingNodes);
			}
			Position base = findVisible(hit);
			int px = getX() - app.getDisplayWidth() + base.offsetX, py = getY() - app.getDisplayHeight() + base.offsetY;
			if (elem instanceof Token) {
				dst = PageNode.newTokenNode(((Token) elem));
				app.delegate.openAt(dst, getX() + relX, getY() + relY);
			} else if (elem instanceof ClassInfo) {
				ClassInfo q = (ClassInfo) elem;
				// Classes are opened only when they are not special arrays and have a binding;
				// otherwise nothing opens.
				if (!q.isSpecialArray() && q.getBinding() != null) {
					boolean local = (q.getBinding() != cu ? false : true);
					discardValue(q);
					if (local) {
						dst = PageNode.newClassNode(q);
					} else {
						dst = PageNode.newClassNode(q);
					}
					app.delegate.openAt(dst, getX() + relX, getY() + relY);
				}
			} else if (elem instanceof Item) {
				Item item = (Item) elem;
				discardValue((item));
				ClassInfo q = ((Item) elem).getItem();
				// An item opens only when its class passes the same test as a class.
				if (q != null && !q.isSpecialArray() && q.getBinding() != null) {
					boolean local = (q.getBinding() != cu ? false : true);
					if (local) {
						dst = PageNode.newItemNode(item);
					} else {
						dst = PageNode.newItemNode(item);
					}
					app.delegate.openAt(dst, getX() + relX, getY() + relY);
				}
			} else if (elem instanceof XString) {
				MarkedTree ma = Launcher.getListener();
				if (ma == null) {
					return;
				}
				XString xs = (XString) elem;
				// Names open the tree node that the listener's mark index holds for them.
				if (xs != null && ma != null && ma.markIndex != null) {
					TreeNode t = (TreeNode) ma.markIndex.getEntry(xs);
					dst = PageNode.newTreeNode(t);
					app.delegate.openAt(dst, getX() + relX, getY() + relY);
				}
			} else {
				// Any other element type is rejected with an exception.
				throw new RuntimeException("unknown: " + elem);
			}
		}
	}

	/**
	 * Returns the first element, except when the list has several and the first is an Item or
	 * ClassInfo. Then it returns the first element of that same type whose unit is non-null and
	 * not loaded. For [class A with a loaded binding, item X, class B with an unloaded binding]
	 * the result is B.
	 */
	public static Object pickBest(ObjectList l) {
		if (l == null) {
			return null;
		}
		Object ret = (l.get(0));
		if (l.size() == 1) {
			return ret;
		}
		if (ret instanceof Item) {
			int i = 0;
			while (i < l.size()) {
				if ((l.get(i)) instanceof Item) {
					Item item = (Item) l.get(i);
					CacheItem good = item.getScope();
					if (good != null && !good.loaded) {
						if (AppFiles.debug) {
							System.out.println("poor man's disambiguation: found good cu: " + good.getRelativePath());
							System.out.println("                                so using: " + item.describe());
						}
						ret = (item);
						return ret;
					}
				}
				i++;
			}
		} else if (ret instanceof ClassInfo) {
			int i = 0;
			while (i < l.size()) {
				if ((l.get(i)) instanceof ClassInfo) {
					ClassInfo item = (ClassInfo) l.get(i);
					CacheItem good = item.getBinding();
					if (good != null && !good.loaded) {
						if (AppFiles.debug) {
							System.out.println("poor man's disambiguation: found good cu: " + good.getRelativePath());
							System.out.println("                                so using: " + item.getDescription());
						}
						ret = (item);
						break;
					}
				}
				i++;
			}
		}
		return ret;
	}

	private boolean isSuppressed() {
		return false;
	}

	private static void discardValue(Object qi) {
	}

	public static PageNode resolveCandidates(MarkedTree ma, CacheItem cu, StateTracker sel) {
		PageNode result;
		// No results gives no page. A single constructor node replaces the best result, mirroring
		// the pending-node rule in showCandidates.
		if (sel.results.size() < 1) {
			return null;
		}
		if (sel.results.size() > 1) {
		}
		result = null;
		if (sel.results.size() > 0) {
			Object elem = pickBest(sel.results);
			if (sel.constructorNodes.size() == 1) {
				elem = pickBest(sel.constructorNodes);
			}
			result = resolveObject(ma, cu, elem);
		}
		return result;
	}

	/**
	 * Turns a resolved element into a page. Classes and items open only when they are not special
	 * arrays and are bound to a unit, and return null otherwise.
	 */
	public static PageNode resolveObject(MarkedTree ma, CacheItem cu, Object elem) {
		PageNode result = null;
		if (elem instanceof SyntaxNode) {
			result = PageNode.newTokenNode(((Token) elem));
		} else if (elem instanceof ClassInfo) {
			ClassInfo q = (ClassInfo) elem;
			if (!q.isSpecialArray() && q.getBinding() != null) {
				boolean local = (q.getBinding() != cu ? false : true);
				discardValue(q);
				if (local) {
					result = PageNode.newClassNode(q);
				} else {
					result = PageNode.newClassNode(q);
				}
			}
		} else if (elem instanceof Item) {
			Item item = (Item) elem;
			discardValue((item));
			ClassInfo q = ((Item) elem).getItem();
			if (q != null && !q.isSpecialArray() && q.getBinding() != null) {
				boolean local = (q.getBinding() != cu ? false : true);
				if (local) {
					result = PageNode.newItemNode(item);
				} else {
					result = PageNode.newItemNode(item);
				}
			}
		} else {
			// Any other type, null included, throws; tree nodes are looked up by their handle,
			// which must be an XString.
			if (!(elem instanceof XString) && !(elem instanceof TreeNode)) {
				throw new RuntimeException("unknown: " + elem);
			}
			XString xs;
			if (elem instanceof TreeNode) {
				TreeNode n = (TreeNode) elem;
				Object k = n.handle;
				if (k == null) {
					return null;
				}
				xs = (XString) k;
			} else {
				xs = (XString) elem;
			}
			// Lookups by name need the listener and its mark index, and return null without them.
			if (ma == null) {
				return null;
			}
			if (xs != null && ma != null && ma.markIndex != null) {
				TreeNode t = (TreeNode) ma.markIndex.getEntry(xs);
				result = PageNode.newTreeNode(t);
			}
		}
		return result;
	}

	// The page of what the walk matched, picked as a click in the source view picks it; null when
	// it matched nothing.
	private static PageNode resolveMatches(MarkedTree ma, CacheItem cu, WalkListener l2) {
		if (l2.matchedNodes.size() < 1) {
			return null;
		}
		// A single pending node wins over the best match, as in showCandidates.
		return resolveObject(ma, cu, pickBest(l2.pendingNodes.size() == 1 ? l2.pendingNodes : l2.matchedNodes));
	}

	/**
	 * Resolves a node to a page without a view, using a fresh listener. A missing MarkedTree gives
	 * null, and so does any node that is neither a this/super reference nor a formal parameter.
	 */
	public static PageNode resolveFromState(SyntaxNode.Anchor anchor, LayoutNode node, MarkedTree ma) {
		WalkListener l2 = new WalkListener();
		CacheItem cu = anchor.source;
		TypeRelation sl = null;
		if (ma == null) {
			return null;
		} else {
			sl = ma.acquireHelper();
		}
		if (node instanceof SyntaxNode && (((SyntaxNode) node).isThisRef() || ((SyntaxNode) node).isSuperRef())) {
			traceCellWith(cu, ((((Token) node))), sl, l2);
			return resolveMatches(ma, cu, l2);
		} else if (node instanceof FormalParamNode) {
			FormalParamNode fn = (FormalParamNode) node;
			// Unlike dispatchMove, kinds six to eight get no special case here. A holder that is
			// neither a class nor an item gives null.
			if (fn.isKindOneToNine()) {
				int pos = fn.position;
				Token block = fn.findTopBlock();
				if (block != null) {
					pos = block.getArity();
				}
				Object holder = fn.hasFlagFour().findByKind(pos);
				QueryResultNode h2 = null;
				if (holder instanceof ClassInfo) {
					h2 = PageNode.newClassNode(((ClassInfo) holder));
				} else if (holder instanceof Item) {
					h2 = PageNode.newItemNode(((Item) holder));
				}
				return h2;
			} else {
				traceCellWith(cu, fn, sl, l2);
				return resolveMatches(ma, cu, l2);
			}
		}
		return null;
	}

}
