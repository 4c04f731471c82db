/*
 * Describes one history page for a query target. The target's cache item is identified by root,
 * prefix, jar flag and name, and is looked up again through JavaJump on each use, with index
 * locating the object inside it. createView builds a UsesPanel or reuses the cached one when the
 * listener version matches. attach either shows the remembered command or starts a background
 * query, and isLast tears the view down and keeps it for reuse. The copy constructor snapshots a
 * live view's selection so that a later attach can restore it once.
 */
package app.query.tree;

import app.board.input.SceneNode;
import app.colorize.JavaJump;
import app.layout.flags.LayoutBits;
import app.list.ListOps;
import app.match.search.SearchTree;
import app.query.ClassTreeBuilder;
import app.query.CuiWalk;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.IndexedFile;
import app.tree.Item;
import app.tree.Locator;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.SyntaxNode;
import app.tree.TreeNode;
import app.tree.TypedItem;
import app.ui.style.FontSet;
import app.view.BrowserWindow;
import app.view.HoverTracker;
import app.view.Launcher;
import app.view.AppFiles;
import app.view.PageNode;
import naja.io.FileUtil;
import naja.table.CharString;
import naja.table.XString;

public class RenderContext extends PageNode
{
	/**
	 * These four identify the cache item and are all null or false when it has no root.
	 */
	public final XString primaryPart;
	public final XString secondaryPart;
	public final boolean isSecure;
	public final XString extra;

	public final int index;

	/**
	 * Selection snapshot taken by the copy constructor and consumed by the first attach that
	 * reuses the command.
	 */
	private boolean hasSavedState = false;
	private int savedIndex = -1;
	private TreeNode savedSnapshot = null;
	private boolean savedFlag = false;
	int lastPosition;

	/**
	 * Listener version recorded when the query started, or -1 without a listener; cached results
	 * and views are valid only while it still matches.
	 */
	private int cachedKey = -1;
	public UsesPanel view = null;
	private UsesPanel cachedView = null;

	/**
	 * Object to query on the next attach; when null, it is resolved from the cache item through
	 * index.
	 */
	private Object pendingObject = null;
	CuiWalk pendingCommand = null;
	private Object cachedObject = null;

	private boolean firstUse = true;
	private boolean stopped = false;

	public RenderContext(ClassInfo classInfo)
	{
		this(classInfo, classInfo.getBinding(), classInfo.depth);
	}

	public RenderContext(Item item)
	{
		this(item, item.getScope(), item.lineNo);
	}

	private RenderContext(Object pendingObject, CacheItem info, int lin)
	{
		this.pendingObject = pendingObject;
		this.index = lin;

		CacheItem r;
		IndexedFile root = (r = info).getRoot();

		if (root == null)
		{
			primaryPart = null;
			secondaryPart = null;
			isSecure = false;
			extra = null;
		}
		else
		{
			primaryPart = root.rootName;
			secondaryPart = root.prefixName;
			isSecure = root.isJar();
			extra = r.getName();
		}
	}

	/**
	 * Copies identity and the cached command but not the view or pendingObject. When the source
	 * has no snapshot yet but a live view, its dividers, selected tree id, package node and flag
	 * are captured here.
	 */
	private RenderContext(RenderContext d)
	{
		this.primaryPart = d.primaryPart;
		this.secondaryPart = d.secondaryPart;
		this.isSecure = d.isSecure;
		this.extra = d.extra;
		this.index = d.index;
		this.lastPosition = d.lastPosition;
		this.cachedKey = d.cachedKey;
		this.pendingCommand = d.pendingCommand;
		this.cachedObject = d.cachedObject;

		this.hasSavedState = d.hasSavedState;
		this.savedIndex = d.savedIndex;
		this.savedSnapshot = d.savedSnapshot;
		this.savedFlag = d.savedFlag;

		if (!d.hasSavedState &&  d.view != null)
		{

			d.view.saveDividerPositions();

			int qid = d.view.treeView.getSelectedId();

			TreeNode cont = d.view.packageList.getSelectedNode();

			boolean m1 = d.view.packageList.isSelectionFlagged();

			hasSavedState = true;
			savedIndex = qid;
			savedSnapshot = cont;
			savedFlag = m1;

		}
	}

	public final CacheItem getLink()
	{
		CacheItem ops = JavaJump.lookupSnapshot(primaryPart, secondaryPart, isSecure, extra);

		return ops;
	}

	/**
	 * Resolves the target inside the current cache item by index; null once that item can no
	 * longer be found.
	 */
	final Object findPreviousSibling()
	{
		CacheItem r;

		if ((r = getLink()) == null)
			return null;

		return r.findByKind(index);
	}

	public PageNode[] hasFlagTwo()
	{
		return null;
	}

	public boolean hasFlagFour()
	{
		return true;
	}

	/**
	 * Null if any step fails: no cache item, no listener, or no marked tree node for it.
	 */
	public PageNode detach()
	{
		CacheItem r;

		if ((r = getLink()) == null)
			return null;

		MarkedTree c;

		if ((c = Launcher.getListener()) == null)
			return null;

		TreeNode cont;

		if ((cont = c.markOf(r)) == null)
			return null;

		return newTreeNode(cont);
	}

	public PageNode isVisible()
	{
		return new RenderContext(this);
	}

	public LayoutNode clearActive()
	{
		Object q = ( (pendingObject == null) ? findPreviousSibling() : pendingObject );
		return buildView(q, getLink());
	}

	/**
	 * Nodes are inserted before the temporary anchor n, so they end up in call order. Rewinding
	 * from n and unlinking it yields the first node. Example: a method in root lib with prefix p
	 * gives name, parameters, ": ", return type, "  ", lib, "/", p, "/" and then the item name. A
	 * bare CacheItem gets only the location part, and other types throw.
	 */
	public static LayoutNode buildView(Object j, CacheItem r)
	{
		if (j == null)
			return new ConstantNode("<inf no longer valid>");

		if (r == null)
			return new ConstantNode("<cui no longer valid>");

		LayoutNode n = new LayoutNode();

		ConstantNode k = null;

		if (j instanceof MethodItem)
		{
			MethodItem m = (MethodItem)j;

			k = new ConstantNode(m.nameValue);
			LayoutBits.setModeTwo(k);
			ListOps.insertBefore(n, k);

			ListOps.insertBefore(n, SearchTree.parameterList(m.parameterType) );
			ListOps.insertBefore(n, new ConstantNode(": ") );
			ListOps.insertBefore(n, SearchTree.setHeader(m.returnType) );
		}
		else
		if (j instanceof TypedItem)
		{
			TypedItem v = (TypedItem)j;

			k = new ConstantNode(v.nameValue);
			LayoutBits.setModeTwo(k);
			ListOps.insertBefore(n, k);

			ListOps.insertBefore(n, SearchTree.parameterList(v.descriptor) );
		}
		else
		if (j instanceof FieldItem)
		{
			FieldItem f = (FieldItem)j;

			k = new ConstantNode(f.nameValue);
			LayoutBits.setModeTwo(k);
			ListOps.insertBefore(n, k);

			ListOps.insertBefore(n, new ConstantNode(": ") );
			ListOps.insertBefore(n, SearchTree.setHeader(f.ownerName) );
		}
		else
		if (j instanceof ClassInfo)
		{
			ClassInfo cc = (ClassInfo)j;

			k = new ConstantNode(cc.simpleName);
			LayoutBits.setModeTwo(k);
			ListOps.insertBefore(n, k);
		}
		else
		if (j instanceof Locator.Anchor)
		{
			Locator.Anchor ch = (Locator.Anchor)j;

			k = new ConstantNode(ch.ref);
			LayoutBits.setModeThree(k);
			ListOps.insertBefore(n, k);
		}
		else
		if (j instanceof CacheItem)
		{
		}
		else
			throw new RuntimeException("hu?");

		{
			IndexedFile root;

			if ((root = r.getRoot()) != null)
			{
				ListOps.insertBefore(n, new ConstantNode("  ") );
				ListOps.insertBefore(n, new ConstantNode(root.rootName) );

				if (root.prefixName != null)
				{
					ListOps.insertBefore(n, new ConstantNode("/") );
					ListOps.insertBefore(n, new ConstantNode(root.prefixName) );
				}

				ListOps.insertBefore(n, new ConstantNode("/") );
			}

			ListOps.insertBefore(n, new ConstantNode(r.name) );
		}

		LayoutNode q;

		// rewind to the first node of the built chain before dropping the anchor
		for (q = n; q.prevNode() != null; q = q.prevNode())
		{
		}

		ListOps.unlink(n);

		return q;
	}

	/**
	 * Uses only the first node's text, falling back to "[invalid]".
	 */
	public String isActive()
	{
		LayoutNode q = clearActive();

		CharString w;

		if (q != null)
			w = q.getText();
		else
			w = null;

		return w != null ? w.toString() : "[invalid]";
	}

	/**
	 * Short label: " ... " when the target or its cache item is gone, " ? " for an unnamed object.
	 */
	public String resetRow()
	{
		Object j = ( (pendingObject == null) ? findPreviousSibling() : pendingObject );

		CacheItem r;

		if ((r = getLink()) == null || r.altName == null || j == null)
			return " ... ";

		if (j instanceof Item && ((Item)j).nameValue != null)
			return ((Item)j).nameValue.toString();
		else
		if (j instanceof ClassInfo && ((ClassInfo)j).asType() != null)
			return ((ClassInfo)j).asType().toString();

		return " ? ";
	}

	/**
	 * firstUse is false only when the cached view is reused, which clearRow reports once.
	 */
	public SceneNode createView(BrowserWindow u, FontSet fonts)
	{
		MarkedTree c = Launcher.getListener();

		if (cachedView != null && c != null && c.getVersion() == cachedKey)
		{
			view = cachedView;
			firstUse = false;
		}
		else
		{
			view = new UsesPanel(fonts, this, u);
			cachedView = null;
			firstUse = true;
		}

		stopped = false;

		return view;
	}





	/**
	 * Returns the flag and resets it to true, so a second call reports a fresh view.
	 */
	public boolean clearRow()
	{

		boolean s = firstUse;
		firstUse = true;

		return s;
	}

	/**
	 * A cached command is shown again only for the same object and unchanged version; otherwise a
	 * background query starts. That branch records version -1 when there is no listener.
	 */
	public void attach(BrowserWindow u)
	{


		// pendingObject is cleared before use, so a repeated attach falls back to looking the
		// object up by index.
		if (pendingObject == null)
		{
			pendingObject = findPreviousSibling();
		}

		if (pendingObject == null)
		{
			return;
		}

		Object j = pendingObject;
		pendingObject = null;

		view.refreshQueryResults(true, true);

		MarkedTree c = Launcher.getListener();

		if (pendingCommand != null && j == cachedObject && c != null && c.getVersion() == cachedKey)
		{
			if (hasSavedState)
			{
				view.showQueryWithState(pendingCommand, savedIndex, savedSnapshot, savedFlag);

				// The snapshot is applied only once; later attaches show the plain command.
				hasSavedState = false;
				savedSnapshot = null;
			}
			else
			{
				view.showQuery(pendingCommand);

			}

			return;
		}
		{
			// The cached command is dropped and the current object and version are recorded, so a
			// later attach can reuse results only while both match.
			view.startBackgroundQuery(j);


			pendingCommand = null;
			cachedKey = (c != null) ? c.getVersion() : -1;
			cachedObject = j;

			pendingObject = null;
		}
	}



	/**
	 * Cancels work, remembers the scroll and dividers, and keeps the panel in cachedView for
	 * createView to reuse.
	 */
	public void isLast()
	{
		if (view != null)
			stopped = view.cancelPending(false);

		if (view != null)
			lastPosition = view.treeView.getScrollY();

		cachedView = view;

		if (view != null)
			view.saveDividerPositions();

		view = null;
	}

	/**
	 * Stop-button path: cancels with true, where teardown passes false.
	 */
	public void getDepth()
	{
		if (AppFiles.debug)
			System.out.println("NOT ignoring userPressedStopButton, jurl: " + this);

		if (view != null)
			stopped = view.cancelPending(true );

	}

	/**
	 * view must be set; the path is returned only when the result's anchor source is linked.
	 */
	public final String findOwner()
	{
		CacheItem u = null;


		if (view.resultsView != null && view.resultsView.getParentCopy() instanceof SyntaxNode.Anchor)
			u = ((SyntaxNode.Anchor)view.resultsView.getParentCopy()).source;


		String path = null;

		if (u != null && u.isLinked())
			path = u.getPathWithSlash();

		return path;
	}

	public final boolean findOwnerRoot()
	{
		String f = findOwner();

		return f == null ? false : FileUtil.isFile(f);
	}

	public CacheItem getFirstChild()
	{
		CacheItem q = null;

		if (view.resultsView != null && view.resultsView.getParentCopy() instanceof SyntaxNode.Anchor)
			q = ((SyntaxNode.Anchor)view.resultsView.getParentCopy()).source;

		return q;
	}

	public final BaseTimelineView hasLink()
	{
		return view != null ? view.resultsView : null;
	}


	/**
	 * Progress callback polled by a running walk. isCancelled returns true when the window is
	 * armed. Otherwise it redraws the owner with loader once idleLimit ms have passed since the
	 * last redraw, or once every item is done. Example: with total 5, the fifth onItemDone sets
	 * dirty and the next poll redraws.
	 */
	public static class RefreshTimer extends CuiWalk.Listener implements Progress
	{
		private static long    idleLimit = 100000;
		private static long poll_intervall = 50 ;


		public boolean isCancelled()
		{
			if (window != null && window.armed == true)
				return true;

			long nu = System.currentTimeMillis();

			if (nu - lastRun >= idleLimit || dirty)
			{
				owner.showQuery(loader);
				dirty = false;

				lastRun = System.currentTimeMillis();
			}

			if (window != null && nu - lastPoll >= poll_intervall && window.isArmed() == true)
				return true;

			return false;
		}

		public int getTotal()
		{
			return total;
		}

		public int getDone()
		{
			return done;
		}

		public void setTotalCount(int n)
		{
			total = n;
		}

		private long lastRun = 0L;
		private boolean dirty = false;

		private long lastPoll = 0L;
		public final HoverTracker window;
		private final UsesPanel owner;
		CuiWalk loader;

		public void onStart(CacheItem p)
		{

		}

		/**
		 * dirty is set only when done lands exactly on total, so setTotalCount must come before
		 * items finish.
		 */
		public void onItemDone(CacheItem p)
		{

			if (++done == total)
				dirty = true;
		}

		RefreshTimer(UsesPanel owner, HoverTracker w)
		{
			super();

			this.owner = owner;
			this.window = w;
		}

		int total = 0, done = 0;
	}

	public interface Progress
	{
		int getTotal();
		int getDone();
	}

	/**
	 * For each class reported, asks the CuiWalk to walk that class's cache item against target at
	 * the class's depth.
	 */
	public static class CommandHandler extends ClassTreeBuilder.ClassListener
	{
		public void onClass(ClassInfo cc)
		{
			CacheItem r = cc.getBinding();

			owner.walkClass(target, r, cc, cc.depth, 21);
		}

		public CommandHandler(ClassInfo target, CuiWalk l)
		{
			this.owner = l;
			this.target = target;
		}

		public final CuiWalk owner;
		private final ClassInfo target;
	}
}
