/*
 * Lays out query results as one flat linked list of layout nodes inside a DecoratedBranch, and
 * lets the user step through and act on them. showItems calls buildTree, which appends the host's
 * selection row and then walks a SupertypeNode tree through layoutItemsAt, layoutNodesInRange and
 * layoutNodeLevel. These insert header rows (IndentedQuery) and one QueryNode row per distinct
 * source position before a tail node, and recurse into child lists filtered by rangeHolder, whose
 * range field is the filter for the current build. The prevuse and nextuse events move currentUse,
 * currentSpan and currentHighlight together through moveToNext or moveToPrev, then setSelection
 * updates node flags and the host is notified. Pointer handling maps a cell to its row's query
 * node to choose cursor and mode, and dragging the hover handle collapses, binds, shows a page
 * listener for, or toggles a row.
 */
package app.graph.layout;

import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.JovView;
import app.diagram.nodes.MultiArrowIcon;
import app.view.PageNode;
import app.board.input.Bounds;
import app.board.input.Widget;
import app.ui.style.FontSet;
import app.drag.Handle;
import app.drag.ModelHandle;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.ComponentBundle;
import app.layout.flags.Indenter;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.ui.style.layout.SpacerElement;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.tree.draw.Pin;
import app.text.rule.ChainNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Item;
import app.tree.Locator;
import app.tree.TreeNode;
import app.query.NodeChain;
import app.query.SourceMatch;
import app.query.SupertypeNode;
import app.query.TokenNameFormatter;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XStringBuilder;
import app.list.ListOps;

/**
 * Painter over a DecoratedBranch; the row list it paints is replaced by showItems, and navigation
 * state lives in the fields below, so an instance serves one view.
 */
public class NodeView extends BasePainter {

   private static final int LEVEL_ROOT = 0x00000001;
   private static final int LEVEL_CHILD = 0x00000001;

   /**
    * Base colour passed to the superclass constructor and used to build styleArray, so both agree.
    */
   static final ColorSpec defaultStyle = NodeStyleSheet.defaultColor;
   /**
    * Built once when the class loads and handed to every instance's superclass constructor, so all
    * views share these colour sets.
    */
   private static ColorSet [] styleArray = NodeStyleSheet.createStyles(defaultStyle);

   private static NodeStyleSheet styleSet;

   /**
    * Slot styles applied by markRange and the decorate helpers: leadStyle marks the selected row,
    * trailStyle restyles a row when it is unselected or undecorated, and markStyle and endStyle
    * are used by decorateNode. They are static, so a change affects every NodeView.
    */
   protected static int trailStyle = NodeStyleSheet.STATE_OFF;
   protected static int markStyle = NodeStyleSheet.STATE_PARTIAL;
   protected static int endStyle = NodeStyleSheet.STATE_LOCKED;
   protected static int leadStyle = NodeStyleSheet.STATE_ON;

   /**
    *       Range from the node after the pin up to the first query node on the pin's line.
    */
   public static final Indenter.Range nodeLocator = new Indenter.Range ()
   {
      // Walks forward from the pin itself until the first QueryNode or the pin's last node in its
      // line. With a row pin, constant, QueryNode Q, chain, first becomes the constant (the node
      // after the pin) and last becomes Q; if Q directly follows the pin both are Q; with no
      // QueryNode on the line both are null. capture overwrites first and last on every call, so
      // this single shared instance keeps only the latest result.
      public void capture (Pin pin)
      {
         QueryNode node = null;
         LayoutNode fold = pin.lastInLine();
         LayoutNode run;
         for (run = pin ; run != null; run = run.nextNode())
         {
            // The type test comes before the line-end test, so a QueryNode that is itself the last
            // node of the line is still found.
            if (run instanceof QueryNode)
            {
               node = (QueryNode) run;
               break;
            }
            if (run == fold)
            {
               break;
            }
         }
         first = node;
         last = node;

         if (first != null)
         {
            // Widen the range so it starts right after the pin whenever other nodes sit between
            // the pin and the query node.
            if (pin.nextNode() != first)
            {
               first = pin.nextNode();
            }
         }
      }
   };

   /**
    * Values stored in mode by setCenter; 0 means the pointer is over nothing actionable.
    */
   private static final int MODE_ONE = 0x00000001;
   private static final int MODE_TWO = 0x00000002;
   private static final int MODE_THREE = 0x00000003;

   /**
    * Indent limit used for every top-level layout; rows counted past it are laid out as headers
    * only (see layoutNodesInRange).
    */
   public static final int DEFAULT_INDENT = 10;
   public static final int DEFAULT_GAP = 10;
   /**
    * Read once when the class loads; when true, extra Pin nodes are inserted ahead of rows and
    * buildTree adds a root pin.
    */
   private static boolean debugEnabled = AppFiles.isLevel1Valid();

    private static final boolean SHOW_HIDDEN = false;
    /**
     * Phase codes for layoutNodeLevel: PHASE_ONE lays out the header row only, PHASE_TWO the use
     * rows only, PHASE_THREE both.
     */
    private static final int PHASE_ONE = 0x00000001;
    private static final int PHASE_TWO = 0x00000002;
    private static final int PHASE_THREE = 0x00000003;

   /**
    * Supplies the selection, row text, value binding and pin depth mask; set once in the
    * constructor.
    */
   private final Host host;
   /**
    * Its range field is the filter for the current build: buildTree sets it, layout code and the
    * move methods read it, and endpoint layout clears it temporarily.
    */
   private final RangeSorter rangeHolder = new RangeSorter();

   /**
    * The host's selection taken at build time; rows whose node accepts it get setModeTwo,
    * isSkippable excludes it and isCurrentUse compares against it.
    */
   private QueryNode selectedUse = null;
   /**
    * currentUse, currentSpan and currentHighlight are updated together by moveToNext, moveToPrev
    * and the attachUseLabel listener; currentSpan is the match within currentUse, currentHighlight
    * the key created from it.
    */
   private QueryNode currentUse = null;
   private SourceMatch currentSpan;
   private QueryVisualizerPanel.UseCallback currentHighlight;
   private BrowserWindow painter2 = null;

   /**
    * Holds 0 or one of the MODE_ values; setCenter sets it, onItemDetached resets it to 0.
    */
   private int mode = 0;

   /**
    *       Reusable collections, not thread safe; do not trust these to hold contents
    */
   private final ObjectList pooledList = new ObjectList (50);
   /**
    * pooledList and stringCache are cleared before each TokenNameFormatter.buildSelectionName call
    * and passed to it as scratch, so their contents are only meaningful during that call.
    */
   private final XStringBuilder stringCache = new XStringBuilder (200);
   /**
    * Orders spans with SourceMatch.compareWith so that the layout loop sees matches at the same
    * line and column next to each other.
    */
   private final SpanComparator spanComparator = new SpanComparator ();
   /**
    * Scratch buffer passed to every spanList.sort call.
    */
   private final ArraySorter.SortBuffer pairCache = new ArraySorter.SortBuffer (200);
   /**
    * Cleared for each NodeChain, then filled with its matching spans by forEachMatching.
    */
   private final ObjectList spanList = new ObjectList (200);
   /**
    * Filled by buildSelectionName: slot 0 is the row name, slot 1 the segment text, slots 2 and 3
    * are optional pieces shown after the use, and slot 4 is always appended after them.
    */
   private final CharString [] labelBuffer = new CharString [5];

   /**
    * Filter handed to TreeNode.copyMatching when child lists are recursed into; accept and weight
    * both read the range field, which is null while endpoints are collected. Every node it sees is
    * cast to SupertypeNode, so the filtered lists must hold only those.
    */
   static class RangeSorter extends TreeNode.NodeFilter
   {
      public SourceMatch.FileFlags range = null;

      public boolean accept (TreeNode v)
      {
         return ((SupertypeNode) v).hasMatch (range);
      }

      public int weight (TreeNode v)
      {
         return ((SupertypeNode) v).countMatches (range);
      }
   }

   /**
    * Comparator over SourceMatch objects; passing any other type fails with a ClassCastException.
    */
   public static final class SpanComparator implements ObjectComparator
   {
      public int compare (Object o1, Object o2)
      {
         return ((SourceMatch) o1).compareWith ((SourceMatch) o2);
      }
   }

    @SuppressWarnings("unused")
    private boolean isValidTarget (QueryNode node)
    {
        return node != null && !node.isVisible() && !node.accept(selectedUse) &&
                (host.textFor(node.spec, node.filter) != null);
    }

    /**
     * True when the host supplies text for this chain and match; drives the depth of the debug
     * pins and part of isSkippable.
     */
    private boolean hasTextFor (NodeChain chain, SourceMatch match)
    {
        String textFor = host.textFor(chain, match);
        return textFor != null;
    }

    /**
     * Returns host text only for a node that is not visible; a null or visible node yields null,
     * which makes createSelectionHandle give up.
     */
    private String textOf (QueryNode node)
   {
      if (node != null)
      {
         if (!node.isVisible())
         {
            return host.textFor (node.spec, node.filter);
         }
      }
      return null;
   }

    /**
     * A node is skipped when it is null, visible, accepts the build-time selection, or the host
     * has no text for it. setCenter and setSelectedHandle use this to ignore rows that cannot be
     * acted on.
     */
    private final boolean isSkippable (QueryNode node)
    {
        return node == null ||
                node.isVisible() ||
                node.accept(selectedUse) ||
                !hasTextFor(node.spec, node.filter);
    }

   protected final LayoutNode getSelection ()
   {
      return host.getSelection ();
   }

   /**
    * Reports the now-current node to the host; called after keyboard navigation and after the
    * use-label listener makes a node current.
    */
   protected final void notifyHost (NodeView view, QueryNode node)
   {
      host.attach (view, node);
   }

    /**
    *       Builds the tree for the given node and shows it.
    */
   public final void showItems (final SourceMatch.FileFlags flags, final SupertypeNode dd, final boolean endpoints)
   {
      // buildTree also resets selectedUse and rangeHolder.range as side effects, and setContent
      // then replaces the painted branch with the new one.
      DecoratedBranch root = buildTree(flags, dd, endpoints);

      setContent (false, root);
   }

   /**
    * The width is not used; every bounds change just clears node marks on the current branch.
    */
   private void relayout (int width)
   {
      NodeStyleSheet.clearNodeMarks (getBranch ());
   }

    private DecoratedBranch buildTree(SourceMatch.FileFlags flags, SupertypeNode dd , boolean endpoints)
    {
        // Starts from an empty branch; isLast returns the end node, and every insertBefore against
        // it appends, so rows appear in insertion order.
        DecoratedBranch backbone = new DecoratedBranch(null);

        TailLink tail = backbone.isLast ();
        Object selection = null;
        // Must be set before layout, because RangeSorter and the layout methods read
        // rangeHolder.range during the walk.
        rangeHolder.range = flags;

        Pin handle = null;
        if (debugEnabled)
        {
            // Debug root pin; it becomes the handle that nested debug pins are created under, and
            // disposeHandle later applies the host depth mask through it.
            handle = new Pin (true, null);
            ListOps.insertBefore (tail, handle);
        }
        ChainNode bridge = new ChainNode(false);

        // The host returns a QueryNode, so the cast holds; the value becomes both selectedUse and
        // the first row of the new list.
        selection = getSelection ();
        selectedUse = (QueryNode) selection;

        ListOps.insertBefore(tail, selectedUse);
        // Each row in this class is closed by a ChainNode(false); this one closes the selection
        // row.
        ListOps.insertBefore(tail, bridge);

        layoutItems(dd, endpoints, tail, handle);

        // Runs after layout so the pins created during the walk exist when the host depth mask is
        // applied.
        if (handle != null)
        {
            disposeHandle (handle);
        }

        // Closing ChainNode placed after all laid-out rows.
        ListOps.insertBefore (tail, new ChainNode(false));
        return backbone;
    }

   public void measure (Bounds gBounds)
   {
      super.measure (gBounds);
   }

   /**
    * Does no child positioning; size changes are handled in onBoundsChanged.
    */
   public void layoutChildren (int x, int y)
   {
   }

   public void onBoundsChanged (int x, int y, int width, int height)
   {
      relayout (width);
   }

   /**
    * Pins, query nodes and indented headers are the cells a pointer can select.
    */
   protected boolean isSelectableCell (LayoutNode cell)
   {
      return cell instanceof Pin || isNodeOrUse (cell);
   }

   private boolean isNodeOrUse (LayoutNode cell)
   {
      return cell instanceof QueryNode || cell instanceof IndentedQuery;
   }

   /**
    * A pin selects itself; any other cell maps to the first query node or header on its line, or
    * null when the line has none.
    */
   protected LayoutNode findSelectableCell (LayoutNode cell)
   {
      if (cell instanceof Pin)
      {
         return cell;
      }
      return findNextNode (cell);
   }

   /**
    * Like findNextNode but keeps only QueryNode results, so a line that starts with an
    * IndentedQuery header yields null.
    */
   private QueryNode nodeAt (LayoutNode cell)
   {
      LayoutNode node = findNextNode (cell);
      if (node != null)
      {
         if (node instanceof QueryNode)
         {
            return (QueryNode) node;
         }
      }
      return null;
   }

   /**
    *       First query or indented node on the line of the given node, or null.
    */
   private LayoutNode findNextNode (LayoutNode node)
   {
      if (node == null)
      {
         return null;
      }
      LayoutNode s = node.firstInLine ();
      LayoutNode e = node.lastInLine ();

      LayoutNode run = s;
      // Scans from the line's first node and returns the first match; the end test follows the
      // type test, so a query node that is the last node of the line is still returned, and null
      // comes back only when the whole line has none.
      while (!isNodeOrUse (run))
      {
         if (run == e)
         {
            return null;
         }
         run = run.nextNode ();
      }
      return run;
   }

   protected boolean isSingleCellSelection ()
   {
      return false;
   }

   /**
    * Offers a handle only for a pin whose line holds a hidden QueryNode that the host has text
    * for. The handle paints a one-constant branch holding that text and is placed at the right end
    * of the row, just above it.
    */
   protected Handle createSelectionHandle (LayoutNode cell, int position)
   {
      if (!(cell instanceof Pin))
      {
         return null;
      }
      Pin plate = (Pin) cell;
      QueryNode node = nodeAt (cell);
      if (node == null)
      {
         return null;
      }
      String text = textOf (node);
      if (text == null)
      {
         return null;
      }
      CharString build = CharString.fromString (text);
      ConstantNode value = new ConstantNode (build);

      FontSet fonts = (FontSet) getMetrics ();

      DecoratedBranch backbone = new DecoratedBranch(value);
      // The handle's backing colour is taken from the cell's left colour so it matches the row it
      // sits on.
      ColorSpec backing = LayoutBits.getLeftColor (cell, layers);
      ComponentBundle painter = new ComponentBundle (layers, backbone, backing, fonts);

      ColorSpec paperBacking = Theme.frameGc;
      int spread = 1;
      int siz = fonts.spacing;
      Handle handle = new ModelHandle(this, painter, paperBacking, spread, siz);

      // autoSizeDefault must run before positioning, because x is computed from handle.getWidth().
      handle.autoSizeDefault ();

      int indent = cell.measureBefore (this, fonts, getWidth());
      int indentWidth = getScrollX ();
      // Row width left of the scroll offset after the indent. Example: indent 20, measureAll 300,
      // scrollX 0 gives plen 280 and x = getX() + 300 - handleWidth - pinSize, so the handle's
      // right edge sits one pin width inside the row end; with scrollX 40 the handle moves 40
      // further left.
      int plen = cell.measureAll (this, fonts) - indent - indentWidth;

      int x = getX() + indent + plen - handle.getWidth() - Pin.computeSize(fonts, true);
      getY ();
      // Lifts the handle above the row by the font spacing plus the spread of 1.
      int y = getY () + position - siz - spread;

      handle.moveTo (x, y);
      handle.setTracking (true);
      return handle;
   }

   protected Handle createHoverHandle (LayoutNode node, int siz)
   {
      return null;
   }

   public boolean handleEvent (Widget target, String action, Object value)
   {
      // Actions are compared with ==, so a match needs the same String instance as these literals.
      // Each branch remembers the old use, moves, moves the selection flags, notifies the host
      // only if a use is current, and reports the event as handled even when nothing moved.
      if (action == "prevuse")
      {
         QueryNode previous = currentUse;
         moveToPrev();
         setSelection(previous, currentUse);
         if (currentUse != null)
         {
            notifyHost(this, currentUse);
         }
         return true;
      }
      else
      if (action == "nextuse")
      {
         QueryNode previous = currentUse;
         moveToNext();
         setSelection(previous, currentUse);
         if (currentUse != null)
         {
            notifyHost(this, currentUse);
         }
         return true;
      }
      return false;
   }

   /**
    * True only when the navigation cursor sits on the row that was the host's selection at build
    * time.
    */
   public final boolean isCurrentUse()
   {
      return currentUse != null && (currentUse == selectedUse);
   }

   public final boolean hasNoUse ()
   {
      return currentUse == null;
   }

   public final QueryVisualizerPanel.UseCallback getHighlight()
    {
        return currentHighlight;
    }

    public final SourceMatch getSpan()
    {
        return currentSpan;
    }

    /**
     * Next query node after the given one, wrapping around to the start once.
     */
    public final QueryNode findNextUse(LayoutNode node)
    {
        // Scans forward from the node after the given one. If nothing is found and the scan did
        // not already start at the getBranch().resetRow() node, it retries once from there; the
        // retry has node equal to that node, so the recursion ends. A null node starts the scan at
        // that node directly.
        LayoutNode end = getBranch().resetRow();
        if (node == null)
        {
            node = end;
        }
        LayoutNode run = node.nextNode();
        while (run != null)
        {
            if (run instanceof QueryNode)
            {
                QueryNode use = (QueryNode) run;
                return use;
            }
            run = run.nextNode();
        }
        if (node != end)
        {
            return findNextUse(end);
        }
        return null;
    }

    private QueryNode findPrevUse(LayoutNode node)
    {
        // Backward mirror of findNextUse: the wrap point is getBranch().isLast(), and the
        // recursion stops after one retry from it.
        LayoutNode end = getBranch().isLast();
        if (node == null)
        {
            node = end;
        }
        LayoutNode run = node.prevNode();
        while (run != null)
        {
            if (run instanceof QueryNode)
            {
                QueryNode use = (QueryNode) run;
                return use;
            }
            run = run.prevNode();
        }
        if (node != end)
        {
            return findPrevUse(end);
        }
        return null;
    }

    /**
     * Advances the cursor within or across uses. With no current use, or a visible one, it jumps
     * to the next use and drops the span. For a hidden use whose highlight cannot refresh, findMin
     * looks for the next span after the current one; when that runs out it moves to the next use
     * and takes its first span. If no use is found, nothing changes.
     */
    private void moveToNext()
    {
        SourceMatch nextSpan;
        QueryVisualizerPanel.UseCallback nextHighlight = currentHighlight;
        nextSpan = currentSpan;
        QueryNode refer = currentUse;
        if (refer == null || refer.isVisible())
        {
            refer = findNextUse(refer);
            nextSpan = null;
            nextHighlight = null;
        }
        if (refer == null)
        {
            return;
        }

        if (refer.isVisible())
        {
            nextSpan = null;
            nextHighlight = null;
        }
        else
        {
            // A live highlight that canRefresh keeps the current span and use as they are.
            if (nextHighlight == null || !nextHighlight.canRefresh())
            {
                // Endpoint rows search without the range filter, matching how endpoints were laid
                // out; other rows use the build's range.
                nextSpan = refer.findMin(nextSpan, refer.isEndpoint() ? null : rangeHolder.range);
                if (nextSpan == null)
                {
                    refer = findNextUse(refer);
                    if (refer != null)
                    {
                        nextSpan = refer.findMin(null, refer.isEndpoint() ? null : rangeHolder.range);
                    }
                }
                if (nextSpan != null)
                {
                    nextHighlight = nextSpan.createKey();
                }
                else
                {
                    nextHighlight = null;
                }
            }
        }
        currentUse = refer;
        currentSpan = nextSpan;
        // The old highlight is hidden only when it is actually replaced, so keeping the same key
        // does not hide it.
        if (currentHighlight != null && currentHighlight != nextHighlight)
        {
            currentHighlight.onHide();
        }
        currentHighlight = nextHighlight;
    }

    /**
     * Backward mirror of moveToNext: uses findPrevUse, findMax and canNavigate, and calls onShow
     * on a newly created highlight.
     */
    private void moveToPrev()
    {
        SourceMatch nextSpan;
        QueryVisualizerPanel.UseCallback nextHighlight = currentHighlight;
        nextSpan = currentSpan;
        QueryNode refer = currentUse;
        if (refer == null || refer.isVisible())
        {
            refer = findPrevUse(refer);
            nextSpan = null;
            nextHighlight = null;
        }
        if (refer == null)
        {
            return;
        }

        if (refer.isVisible())
        {
            nextSpan = null;
            nextHighlight = null;
        }
        else
        {
            if (nextHighlight == null || !nextHighlight.canNavigate())
            {
                // Starting from nextSpan, findMax yields the span before it; a null start on a new
                // use gives that use's last span.
                nextSpan = refer.findMax(nextSpan, refer.isEndpoint() ? null : rangeHolder.range);
                if (nextSpan == null)
                {
                    refer = findPrevUse(refer);
                    if (refer != null)
                    {
                        nextSpan = refer.findMax(null, refer.isEndpoint() ? null : rangeHolder.range);
                    }
                }
                if (nextSpan != null)
                {
                    nextHighlight = nextSpan.createKey();
                    if (nextHighlight != null)
                    {
                        nextHighlight.onShow();
                    }
                }
                else
                {
                    nextHighlight = null;
                }
            }
        }
        currentUse = refer;
        currentSpan = nextSpan;
        if (currentHighlight != null && currentHighlight != nextHighlight)
        {
            currentHighlight.onHide();
        }
        currentHighlight = nextHighlight;
    }

    /**
     * Moves flag four from the previous node to the next one and sets flag eight on both, as
     * markRange does for each node it restyles. The flags are set before resetSelection and
     * refreshSelection so the refresh sees them; selectItem then selects the new node.
     */
    final void setSelection (LayoutNode prev, LayoutNode next)
    {
        if (prev != null)
        {
            prev.setFlagFour(false);
            prev.setFlagEight(true);
        }
        if (next != null)
        {
            next.setFlagFour(true);
            next.setFlagEight(true);

        }
        resetSelection();
        refreshSelection ();
        selectItem(next, true);
    }

    protected boolean canDragHoverHandle()
    {
        return true;
    }

    /**
     * Any held selected handle is released first. A pin collapses or binds its row, a query node
     * gets a page listener shown in the root group (which must be a JovView for the cast), and an
     * indented header is toggled open or closed.
     */
    protected void onHoverHandleDragged (int x, int y)
    {
        if (hasSelectedHandle())
        {
            releaseSelectedHandle();
        }
        if (selectedCell instanceof Pin)
        {
            Pin pin = (Pin) selectedCell;
            setSelectedHandle(pin);
        }
        else
        if (selectedCell instanceof QueryNode)
        {
            QueryNode use = (QueryNode) selectedCell;
            attachUseLabel(use, (JovView) findRootGroup(), this);
        }
        else
        if (selectedCell instanceof IndentedQuery)
        {
            IndentedQuery indented = (IndentedQuery) selectedCell;
            detachIndentedQuery(indented);
        }
    }

    /**
     * Shows a page listener in otar's delegate at its current depth and offset; with a null otar
     * nothing is shown. The listener resolves a PageNode either from target by its type or, when
     * useResult is set, from sitem.isVisible(). dispatch navigates the window to it, onOther
     * attaches it as a page and onOwn does nothing.
     */
    public static final void attachFormatter(boolean useResult,
                                             QueryResultNode sitem, Object target, JovView otar)
    {
        BrowserWindow.NodeWindowListener pl = new BrowserWindow.NodeWindowListener()
        {
            private final boolean flag;
            private final Object object;
            private final QueryResultNode resultNode;

            {
                this.flag = useResult;
                this.object = target;
                this.resultNode = sitem;
                this.init();
            }

            private PageNode resolveNode()
            {
                PageNode node2 = null;
                if (!this.flag)
                {
                    // Targets of any type other than the four listed resolve to null, and the
                    // window is then left alone.
                    if (this.object instanceof ClassInfo)
                    {
                        node2 = PageNode.newClassNode((ClassInfo) this.object);
                    }
                    else if (this.object instanceof Item)
                    {
                        node2 = PageNode.newItemNode((Item) this.object);
                    }
                    else if (this.object instanceof Locator.Anchor)
                    {
                        node2 = new QueryResultNode((Locator.Anchor) this.object);
                    }
                    else if (this.object instanceof CacheItem)
                    {
                        node2 = new QueryResultNode((CacheItem) this.object);
                    }
                }
                else
                {
                    // sitem is only dereferenced here, so it may be null when useResult is false.
                    node2 = this.resultNode.isVisible();
                }
                return node2;
            }

            public void dispatch(BrowserWindow window)
            {
                PageNode use = resolveNode();
                if (use != null)
                {
                    window.goTo(use);
                }
            }

            public void onOwn(BrowserWindow window)
            {
            }

            public void onOther(BrowserWindow window)
            {
                PageNode pnode = resolveNode();
                if (pnode != null)
                {
                    attachPage(window, pnode);
                }
            }


            private final void init()
            {
            }
        };
        if (otar != null)
        {
            otar.delegate.showAt(pl, otar.delegate.getDepth(), otar.delegate.getOffset());
        }
    }

    /**
     * Like attachFormatter, but the page comes from the query node's value and onOwn makes that
     * node current in the given view. The static accessors below give this listener, created in a
     * static method, access to the view's private navigation fields.
     */
    public static final void attachUseLabel(QueryNode target, JovView otar, NodeView view)
    {
        BrowserWindow.NodeWindowListener pl = new BrowserWindow.NodeWindowListener()
        {
            private final QueryNode node;
            private final NodeView owner;

            {
                this.node = target;
                this.owner = view;
                this.init();
            }

            private PageNode resolveNode()
            {
                // Only false when the captured node is null.
                if (this.node instanceof QueryNode)
                {
                    QueryNode qnode = this.node;
                    // The active value is used unless the node is visible, in which case detach()
                    // is called on each resolve and its result is used.
                    Object target3 = qnode.isActive();
                    if (qnode.isVisible())
                    {
                        target3 = qnode.detach();
                    }

                    QueryResultNode n = null;
                    if (target3 instanceof ClassInfo)
                    {
                        n = PageNode.newClassNode((ClassInfo) target3);
                    }
                    else if (target3 instanceof Item)
                    {
                        n = PageNode.newItemNode((Item) target3);
                    }
                    else if (target3 instanceof Locator.Anchor)
                    {
                        n = new QueryResultNode((Locator.Anchor) target3);
                    }
                    else if (target3 instanceof CacheItem)
                    {
                        n = new QueryResultNode((CacheItem) target3);
                    }
                    return n;
                }
                return null;
            }

            public void dispatch(BrowserWindow window)
            {
                PageNode use = resolveNode();
                if (use != null)
                {
                    window.goTo(use);
                }
            }

            public void onOwn(BrowserWindow window)
            {
                if (this.owner != null)
                {
                    // Makes the clicked node current: the span and highlight are cleared, and the
                    // old highlight hidden, so the move below starts fresh.
                    QueryNode previousCurrent = null;
                    QueryNode sol = this.node;
                    QueryNode old = getCurrentUse(this.owner);
                    setCurrentUse(this.owner, sol);
                    setSpanOf(this.owner, null);
                    if (getHighlightOf(this.owner) != null)
                    {
                        getHighlightOf(this.owner).onHide();
                    }
                    setHighlightOf(this.owner, null);
                    if (sol != null)
                    {
                        // For a hidden node, moveToNext skips its first branch because refer is
                        // hidden, and with a null highlight calls findMin(null, ...), landing on
                        // the node's first span; if the node has none, the cursor moves on to the
                        // next use.
                        if (!sol.isVisible())
                        {
                            advanceCurrent(this.owner);
                        }
                    }
                    // old and the new current use are passed so selection flags move from one to
                    // the other.
                    this.owner.setSelection(old, getCurrentUse(this.owner));
                    this.owner.onItemDetached(this.node);
                    // Resets mode and cursor, then recomputes them for the clicked node.
                    this.owner.setCenter(this.node);
                    if (sol != null)
                    {
                        this.owner.notifyHost(this.owner, sol);
                    }
                }
            }

            public void onOther(BrowserWindow window)
            {
                PageNode pnode = resolveNode();
                if (pnode != null)
                {
                    attachPage(window, pnode);
                }
            }


            private final void init()
            {
            }
        };
        if (otar != null)
        {
            otar.delegate.showAt(pl, otar.delegate.getDepth(), otar.delegate.getOffset());
        }
    }

    protected boolean canPressSelectedHandle()
    {
        return false;
    }

    protected void onSelectedHandlePressed (int x, int y)
    {
    }

    protected final boolean canDragSelectedHandle()
    {
        return false;
    }

   /**
    *       Applies the style to every node on the line of the given node.
    */
   protected void markRange (LayoutNode node, int style)
    {
        // Walks the line through nextVisible, so hidden nodes are not restyled. The loop stops
        // only on reaching the line's last node, so that node must be reachable from the first by
        // nextVisible.
        if (node == null)
        {
            return;
        }
        LayoutNode s = node.firstInLine();

        LayoutNode e = node.lastInLine();

        LayoutNode next = s;

        while (true)
        {
            LayoutBits.setSlotA(next, style);
            next.setFlagEight(true);
            if (next == e)
            {
                return;
            }
            next = next.nextVisible ();
        }
    }

   /**
    * Restyles the whole row of the selected cell, then adds the indentation decoration.
    */
   protected void markCellsSelected ()
   {
        int style = leadStyle;
        markRange(selectedCell, style);
        if (selectedCell != null)
        {
            decorateNode (selectedCell);
        }
   }

   /**
    * Reverses markCellsSelected for the row that lost selection.
    */
   protected void markCellsUnselected (LayoutNode previousRow)
   {
        markRange(previousRow, trailStyle);
        if (previousRow != null)
        {
            undecorateNode (previousRow);
        }
   }

  /**
   * Only nodes that Indenter.toBox resolves are decorated. Two layer colours are read from the
   * cell, and nodeLocator supplies the range from after the row pin to its query node.
   */
  protected void decorateNode (LayoutNode sp)
  {
      if (Indenter.toBox (sp) == null)
      {
          return;
      }
     ColorSpec lastPaper = LayoutBits.getColorAt(sp, layers, 12);
      Indenter.applyLevel(sp, LayoutBits.getColorAt(sp, layers, 11),
              markStyle, nodeLocator);
      Indenter.clearDepth(sp, lastPaper, endStyle, nodeLocator);
  }

  protected void undecorateNode (LayoutNode sp)
  {
      if (Indenter.toBox (sp) == null)
      {
         return;
      }
      // Returns the same range to trailStyle at both the level and the depth.
      Indenter.applyDepth(sp, trailStyle, nodeLocator);
      Indenter.clearDepth(sp, trailStyle, nodeLocator);
  }

   /**
    * Mode queries for the value setCenter last stored.
    */
   public final boolean isModeOne ()
   {
      return mode == MODE_ONE;
   }
   public final boolean isModeTwo ()
   {
      return mode == MODE_TWO;
   }
   public final boolean isModeThree ()
   {
      return mode == MODE_THREE;
   }

    /**
    * 	Sets the cursor and mode for the cell under the pointer.
    */
   public void setCenter (LayoutNode cell)
   {
      // The mode is reset before the checks, so every path that sets no mode leaves 0. A QueryNode
      // sets MODE_THREE. A pin gets a mode only when its line's query node is not skippable:
      // MODE_TWO when clearRow() is true, otherwise MODE_ONE, each with its own cursor.
      mode = 0;
      Toolkit2 api = Toolkit2.getInstance ();

      LayoutNode target;
      target = cell == null ? null : findSelectableCell (cell);
      if (target == null)
      {
         api.setCursor (getSkin (), 0);
      }
      else
      {
         if (target instanceof QueryNode)
         {
            api.setCursor (getSkin (), 0);
            mode = MODE_THREE;
         }
         else if (target instanceof Pin)
         {
            // For a pin, look at the first query node or header on the line of the node after it.
            LayoutNode nextNode = findSelectableCell (target.nextNode ());
            if (nextNode instanceof QueryNode)
            {
               QueryNode use = (QueryNode) nextNode;
               if (isSkippable(use))
               {
                  api.setCursor (getSkin (), 0);
               }
               else
               {
                  if (use.clearRow())
                  {
                     api.setCursor (getSkin (), 13);
                     mode = MODE_TWO;
                  }
                  else
                  {
                     api.setCursor (getSkin (), 12);
                     mode = MODE_ONE;
                  }
               }
            }
            else
            {
               api.setCursor (getSkin (), 0);
            }
         }
         else
         {
            api.setCursor(getSkin(), 0);
         }
      }
   }

   /**
    * The cell argument is not used; mode and cursor are reset to their defaults.
    */
   public void onItemDetached (LayoutNode cell)
   {
       mode = 0;
       Toolkit2.getInstance().setCursor(getSkin(), 0);
   }

   private final int layoutItems (SupertypeNode dd, boolean endpoints,
                                  LayoutNode tail, Pin handle)
    {
        // Top-level layout starts at indent 0 with DEFAULT_INDENT as the limit.
        return layoutItemsAt (DEFAULT_INDENT, 0, dd, endpoints, tail, handle);
    }

    /**
    *     Lays out the node, and with endpoints also its child lists, before the tail.
    */
   private final int layoutItemsAt (int indentLimit, int currentIndent, SupertypeNode dd,
                                    boolean endpoints, LayoutNode tail, Pin handle)
   {
      // The indent passed on grows by the rows counted so far, not by tree depth. Example with
      // limit 10: the node lays out 4 uses (count 4), a child list then starts at 4 and adds 7
      // (count 11), and later lists start at 11, at or past the limit, so they get header rows
      // only.
      if (dd == null)
      {
         return 0;
      }
      int nodeCount = 0;
      boolean flag = false;

      if (!endpoints)
      {
          // endpoint is false here; the endpoints flag only decides whether the node's child lists
          // are walked as well.
          nodeCount += layoutNodesInRange (indentLimit, currentIndent + nodeCount, flag, dd, null, tail, handle, rangeHolder.range);
      }
      else
      {
          nodeCount += layoutNodesInRange (indentLimit, currentIndent + nodeCount, flag, dd, null, tail, handle, rangeHolder.range);
          if (dd.namedChildren != null)
          {
              nodeCount += layoutNodesInRange (indentLimit, currentIndent + nodeCount, flag, null, dd.namedChildren, tail, handle, rangeHolder.range);
          }
          if (dd.anonChildren != null)
          {
              nodeCount += layoutNodesInRange (indentLimit, currentIndent + nodeCount, flag, null, dd.anonChildren, tail, handle, rangeHolder.range);
          }
      }
      return nodeCount;
   }

    /**
    *     Inserts the endpoints after the header of a query node.
    */
   final void insertEndpoints(SupertypeNode dd, QueryNode query)
   {
       // Needs a header pin from resetRow and clearRow() false. The new rows go after the header's
       // line, then the header's depth is set to the count of new rows. Otherwise nothing is
       // inserted, and a message is printed only in debug mode.
       Pin startHeader = query.resetRow();
       Pin header = startHeader;

       if (header != null && !query.clearRow())
       {
           LayoutNode tail = header.lastInLine();
           // If the header line is the last in the list, tail stays that line's last node and the
           // new rows go in before it.
           if ((tail.nextNode() != null))
           {
               tail = tail.nextNode();
           }
           int newCount = layoutEndpoints(dd, header, tail);
           header.setDepth(newCount);
       }
       else
       {
           if (AppFiles.debug)
           {
               System.out.println ("in EndpointsAVA, problemo 13nfub: "
                       + startHeader + ", " + query.clearRow());
           }
       }
    }

    /**
    *     Inserts a placeholder line while the endpoints are being loaded.
    */
    final void insertHangOn(QueryNode query)
    {
        // Same preconditions as insertEndpoints; inserts one placeholder row after the header
        // line: a depth-0 pin under the header, a fixed text constant and a closing ChainNode.
        Pin startHeader = query.resetRow();
        Pin header = startHeader;

        if (header != null && !query.clearRow())
        {
            LayoutNode tail = header.lastInLine();
            if ((tail.nextNode() != null))
            {
                tail = tail.nextNode();
            }
            Pin hPin = new Pin(true, header);
            hPin.setDepth(0);
            ListOps.insertBefore(tail, hPin);
            ConstantNode constant;
            ListOps.insertBefore (tail, constant = new ConstantNode ("hang on ..."));
            ListOps.insertBefore(tail, new ChainNode (false));
        }
        else
        {
            if (AppFiles.debug)
            {
                System.out.println ("in EndpointsAVA, problemo 13nfub: "
                        + startHeader + ", " + query.clearRow());
            }
        }
    }

   private final int layoutEndpoints (SupertypeNode dd, Pin header, LayoutNode tail)
   {
       // Endpoint layout uses the same indent limit as the top-level layout, starting at indent 0.
       return layoutEndpointsAt(DEFAULT_INDENT, 0, dd, header, tail);
   }

    /** recursive; nodeCount is not the size of the tree */
   private final int layoutEndpointsAt (int indentLimit, int currentIndent, SupertypeNode dd, Pin header,
                                        LayoutNode tail)
   {
      // Lays out the node and both child lists as endpoint rows with no range filter. Nested calls
      // pass the same header, so disposeHandle runs on it once per recursion level.
      if (dd == null)
      {
         return 0;
      }
      int nodeCount = 0;
      SourceMatch.FileFlags flag = null;
      boolean flag2 = true;

      nodeCount += layoutNodesInRange (indentLimit, currentIndent + nodeCount, flag2, dd, null, tail, header, flag);
      if (dd.namedChildren != null)
      {
          nodeCount += layoutNodesInRange (indentLimit, currentIndent + nodeCount, flag2, null, dd.namedChildren, tail, header, flag);
      }

      if (dd.anonChildren != null)
      {
          nodeCount += layoutNodesInRange (indentLimit, currentIndent + nodeCount, flag2, null, dd.anonChildren, tail, header, flag);
      }
      if (header != null)
      {
          disposeHandle (header);
      }
      return nodeCount;
   }

    /**
    *     Applies the host's depth flags to the pins below the header.
    */
    private void disposeHandle(final Pin header)
    {
        // The mask is read once from the host; each pin that header.accept passes to visit gets it
        // through setFlags.
        final byte mask = host.getDepth ();
        if (header != null)
        {
            header.accept(new Pin.Listener ()
            {
                private final byte flagBits;

                {
                    this.flagBits = mask;
                    this.bindOwner(NodeView.this);
                }

                public void visit(Pin pin)
                {
                    pin.setFlags (flagBits);
                }

                private final void bindOwner(NodeView owner)
                {
                }
            });
        }
    }

    /**
    *     Inserts the uses after the header of an IndentedQuery.
    */
   final void insertEndpointsAfterHeader(IndentedQuery il)
   {
       // Lays out only the use rows (PHASE_TWO) of il.block after the header line, using the
       // parent pin as the handle for the new pins. Indented entries are laid out unfiltered,
       // others with the build's range. The header depth is then reset to 0.
       Pin startHeader = il.hasFlagFour();
       Pin header = startHeader;
       // The header returned by hasFlagFour is dereferenced unchecked, so it must not be null.
       // Only a missing parent pin or a leaf takes the debug branch.
       Pin indentStart = header.getParentPin();

       if (indentStart != null && !il.isLeafFlag())
       {
           LayoutNode tail = header.lastInLine();
           if ((tail.nextNode() != null))
           {
               tail = tail.nextNode();
           }

           // Mirrors endpoint layout elsewhere: indented entries are not range filtered.
           SourceMatch.FileFlags flag = il.indent ? null : rangeHolder.range;
           SupertypeNode model = il.block;
           int newCount = layoutNodeLevel(PHASE_TWO, il.indent, il.block, tail, indentStart, flag);
           if (indentStart != null)
           {
               disposeHandle (indentStart);
           }

           header.setDepth(0);
       }
       else
       {
           if (AppFiles.debug)
           {
               System.out.println ("in EndpointsAVA, problemo 987626gv in insertEndpointsAfterPHeaderBB: "
                       + indentStart + ", " + il.isLeafFlag());
           }
        }
   }

    private final int layoutNodes(int indentLimit, int currentIndent, boolean endpoint, SupertypeNode currentNode,
                                  ObjectList recurse, LayoutNode tail, Pin handle, SourceMatch.FileFlags flags)
    {
        int nodeCount = 0;
        boolean sitem = true;

        if (currentNode != null)
        {
            NodeChain [] matches;
            if (flags == null)
            {
                matches = currentNode.matchingEntries((SourceMatch.FileFlags) null);
            }
            else
            {
                matches = currentNode.matchingEntries(flags);
            }
            if (matches != null)
            {
                SupertypeNode root = matches [0].root;
                if (root == null)
                {
                    System.out.println (" bug a02m y03j2");
                    return nodeCount;
                }

                CharString sp = root.getHandle ();
                if (sp == null)
                {
                    sp = CharString.fromString ("< ??? >");
                }
                int flagMask = endpoint ? NodeStyleSheet.NODE_SELECTED : NodeStyleSheet.NODE_NONE;
                LayoutNode lay = new IndentedQuery (sp, root, endpoint, false);
                LayoutBits.setSlotB (lay, flagMask);

                if (handle != null)
                {
                    if (NodeView.debugEnabled)
                    {
                        Pin pin = new Pin (false, handle);
                        pin.setDepth(0);
                        ListOps.insertBefore(tail, pin);
                    }
                }
                LayoutNode old = lay;
                ListOps.insertBefore (tail, lay);
                ListOps.insertBefore (tail, new ChainNode(false));

                if (!endpoint)
                {
                    lay = old;
                    while (lay != tail)
                    {
                        LayoutBits.setSlotB (lay, flagMask);
                        lay = lay.nextVisible ();
                    }
                }

                if (!sitem)
                {
                    for (int mx = 0; mx < matches.length; mx++)
                    {
                        NodeChain match = matches [mx];
                        boolean unaryConstructDisabled = flags != null ? false : true;
                        if (false)
                        {
                            if (NodeView.debugEnabled)
                            {
                                Pin pin = new Pin (false, handle);
                                pin.setDepth (1);
                                ListOps.insertBefore (tail, pin);
                                if (handle == null)
                                {
                                    pin.markLast ();
                                }
                            }
                            QueryNode use = new QueryNode (match.state.name, match, null,
                                    endpoint);
                            nodeCount++;
                            ListOps.insertBefore (tail, use);
                            ListOps.insertBefore (tail, new ChainNode(false));
                            LayoutBits.setSlotB(use, NodeStyleSheet.NODE_DRAG);
                            if (use.accept(selectedUse))
                            {
                                LayoutBits.setModeTwo (use);
                            }
                        }
                        else
                        {
                            spanList.clear();
                            if (flags != null)
                            {
                                match.forEachMatching(flags, spanList);
                            }
                            else
                            {
                                match.forEachMatching((SourceMatch.FileFlags) null, spanList);
                            }
                            int num = spanList.size();
                            int currentLine = -777;

                            if (num > 0)
                            {
                                spanList.sort(spanComparator, pairCache);
                                int currentColumn = -777;
                                int lastVector = -777;

                                for (int label = 0; label < num; label++)
                                {

                                    SourceMatch loc = (SourceMatch) spanList.get(label);
                                    if (currentLine != loc.line || currentColumn != loc.column)
                                    {
                                        currentLine = loc.line;
                                        currentColumn = loc.column;
                                        this.pooledList.clear();
                                        this.stringCache.clear();
                                        int vector = TokenNameFormatter.buildSelectionName(labelBuffer, match.state, loc.line,
                                                loc.column, this.pooledList, this.stringCache);
                                        CharString nameSource = labelBuffer[0];
                                        CharString segText = labelBuffer[1];
                                        if (nameSource == null)
                                        {
                                            nameSource = CharString.fromString("<obsolete or bug>");
                                        }
                                        ConstantNode creep = null;
                                        boolean next = true;
                                        boolean hoist = true;
                                        if (segText != null)
                                        {
                                            if (vector != -1 && vector == lastVector)
                                            {
                                                if (next)
                                                {
                                                    creep = null;
                                                }
                                                else
                                                {
                                                    if (hoist)
                                                    {
                                                        creep = new ConstantNode(" ");
                                                    }
                                                    else
                                                    {
                                                        creep = new ConstantNode(segText);
                                                    }
                                                    if (creep != null)
                                                    {
                                                        LayoutBits.setSlotB(creep, NodeStyleSheet.NODE_FOCUS);
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                creep = new ConstantNode(segText);
                                                LayoutBits.setSlotB(creep, NodeStyleSheet.NODE_HIGHLIGHT);
                                            }
                                        }
                                        if (next && creep != null)
                                        {
                                            Pin pin = new Pin(false, handle);
                                            pin.setDepth(0);
                                            ListOps.insertBefore(tail, pin);
                                            if (handle == null)
                                            {
                                                pin.markLast();
                                            }

                                            ListOps.insertBefore(tail, creep);
                                            ListOps.insertBefore(tail, new ChainNode(false));
                                        }
                                        if (NodeView.debugEnabled)
                                        {
                                            Pin pin = new Pin(false, handle);
                                            pin.setDepth(hasTextFor(match, loc) ? 1 : 0);
                                            ListOps.insertBefore(tail, pin);
                                            if (handle == null)
                                            {
                                                pin.markLast();
                                            }
                                        }
                                        lastVector = vector;
                                        QueryNode use = new QueryNode(nameSource, match, loc, endpoint);
                                        nodeCount++;
                                        ListOps.insertBefore (tail, use);
                                        if (labelBuffer[2] != null)
                                        {
                                            ListOps.insertBefore(tail, new ConstantNode(labelBuffer[2]));
                                        }
                                        LayoutBits.setSlotB(tail.prevNode(), NodeStyleSheet.NODE_HOVER);
                                        if (labelBuffer[3] != null)
                                        {
                                            ListOps.insertBefore(tail, new ConstantNode(labelBuffer[3]));
                                            LayoutBits.setSlotB(tail.prevNode(), NodeStyleSheet.NODE_LABEL);
                                        }
                                        ListOps.insertBefore(tail, new ConstantNode(labelBuffer[4]));
                                        LayoutBits.setSlotB(tail.prevNode(), NodeStyleSheet.NODE_HOVER);

                                        if (next == false)
                                        {
                                            if (creep != null)
                                            {
                                                ListOps.insertBefore(use, creep);
                                            }
                                        }

                                        ListOps.insertBefore(tail, new ChainNode(false));

                                        LayoutBits.setSlotB(use, NodeStyleSheet.NODE_DRAG);
                                        if (use.accept(selectedUse))
                                        {
                                            LayoutBits.setModeTwo(use);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (recurse != null)
        {
            int recursionCount = recurse.size();
            if (recursionCount != 0)
            {
                ObjectList copies = new ObjectList(recursionCount);

                if (endpoint == true)
                {
                    // endpoints are collected without the range filter
                    SourceMatch.FileFlags save = rangeHolder.range;
                    rangeHolder.range = null;
                    TreeNode.copyMatching(recurse, rangeHolder, copies);

                    rangeHolder.range = save;
                }
                else
                {
                    TreeNode.copyMatching(recurse, rangeHolder, copies);
                }
                if (copies != null)
                {
                    int num = copies.size();
                    for (int label = 0; label < num; label++)
                    {
                        SupertypeNode unit = (SupertypeNode) copies.get(label);
                        if (endpoint == true)
                        {
                            nodeCount += layoutEndpointsAt(indentLimit, currentIndent + nodeCount, unit, handle, tail);
                        }
                        else
                        {
                            nodeCount += layoutItemsAt(indentLimit, currentIndent + nodeCount, unit, true, tail, handle);
                        }
                    }
                }
            }
        }
        return nodeCount;
    }

    /**
     * indentLimit is the max folding indentation level
     * currentIndent is the level
     */
    private int layoutNodesInRange (int indentLimit, int currentIndent, boolean endpoint, SupertypeNode currentNode,
                                    ObjectList recurse, LayoutNode tail, Pin handle, SourceMatch.FileFlags flags)
    {
        // A negative limit lays out the header and uses at every level. Otherwise, rows counted
        // before the limit get both and later ones the header only; e.g. limit 10 and indent 11
        // give PHASE_ONE.
        int nodeCount = 0;
        int phase;

        // below the limit header and uses are laid out, from the limit on the header only
        if (indentLimit < 0)
        {
            phase = PHASE_THREE;
        }
        else
        {
            phase = currentIndent < indentLimit ? PHASE_THREE : PHASE_ONE;
        }
        nodeCount += layoutNodeLevel(phase, endpoint, currentNode, tail, handle, flags);

        // The child list is filtered into a fresh list through rangeHolder before recursing.
        if (recurse != null)
        {
            int recursionCount = recurse.size();
            if (recursionCount != 0)
            {
                ObjectList copies = new ObjectList(recursionCount);

                if (endpoint == true)
                {
                    // endpoints are collected without the range filter
                    SourceMatch.FileFlags save = rangeHolder.range;
                    // Cleared only for the copy and restored right after, so later non-endpoint
                    // lists are filtered with the build's range again.
                    rangeHolder.range = null;
                    TreeNode.copyMatching(recurse, rangeHolder, copies);

                    rangeHolder.range = save;
                }
                else
                {
                    TreeNode.copyMatching(recurse, rangeHolder, copies);
                }
                if (copies != null)
                {
                    int num = copies.size();
                    for (int label = 0; label < num; label++)
                    {
                        SupertypeNode unit = (SupertypeNode) copies.get(label);
                        // Endpoint children go to layoutEndpointsAt; others go to layoutItemsAt
                        // with endpoints true, so each child's own named and anonymous lists are
                        // walked too.
                        if (endpoint == true)
                        {
                            nodeCount += layoutEndpointsAt(indentLimit, currentIndent + nodeCount, unit, handle, tail);
                        }
                        else
                        {
                            nodeCount += layoutItemsAt(indentLimit, currentIndent + nodeCount, unit, true, tail, handle);
                        }
                    }
                }
            }
        }
        return nodeCount;
    }

    private int layoutNodeLevel(int phase, boolean endpoint, SupertypeNode currentNode, LayoutNode tail,
                                Pin handle, SourceMatch.FileFlags flags)
    {
        // Returns the number of rows it counts: one for a PHASE_ONE header, one per use row
        // otherwise. A null node or no matching entries inserts nothing and returns 0.
        if (currentNode == null)
        {
            return 0;
        }
        int nodeCount = 0;

        // recursion: add the header line; endpointsOnly: list the uses
        boolean endpointsOnly = false;
        // PHASE_ONE sets only recursion, PHASE_TWO only endpointsOnly, PHASE_THREE both; any other
        // phase leaves both false and the method inserts nothing.
        boolean recursion = false;

        switch (phase)
        {
            case PHASE_ONE:
                endpointsOnly = false;
                recursion = true;
                break;
            case PHASE_TWO:
                endpointsOnly = true;
                recursion = false;
                break;
            case PHASE_THREE:
                endpointsOnly = true;
                recursion = true;
                break;
        }

        NodeChain [] matches;

        if (flags == null)
        {
            matches = currentNode.matchingEntries((SourceMatch.FileFlags) null);
        }
        else
        {
            matches = currentNode.matchingEntries(flags);
        }
        if (matches == null)
        {
            return 0;
        }

        if (recursion)
        {
            // The header row is named after the root of the first matching entry, with a
            // placeholder when that root has no handle.
            SupertypeNode root = matches[0].root;
            if (root == null)
            {
                System.out.println(" bug a02m y03j2");
                return 0;
            }

            CharString sp = root.getHandle();
            if (sp == null)
            {
                sp = CharString.fromString("< ??? >");
            }
            // Endpoint headers carry NODE_SELECTED, others NODE_NONE; the same mask goes on the
            // arrow icon.
            int flagMask = endpoint ? NodeStyleSheet.NODE_SELECTED : NodeStyleSheet.NODE_NONE;
            LayoutNode lay = new IndentedQuery(sp, root, endpoint, endpointsOnly);
            LayoutBits.setSlotB(lay, flagMask);

            if (handle != null)
            {
                if (debugEnabled)
                {
                    Pin pin = new Pin(false, handle);
                    pin.setDepth(0);
                    ListOps.insertBefore(tail, pin);
                }
            }

            MultiArrowIcon iconArrows
                    = new MultiArrowIcon(false, true, false, false, true);
            LayoutBits.setSlotB(iconArrows, flagMask);

            // Header row layout: optional debug pin, arrow icon, the IndentedQuery, closing
            // ChainNode.
            ListOps.insertBefore(tail, iconArrows);

            LayoutNode old = lay;
            ListOps.insertBefore(tail, lay);
            ListOps.insertBefore(tail, new ChainNode(false));

            // For non-endpoint headers every visible node from the IndentedQuery up to the tail,
            // its ChainNode included, gets the mask; the icon was set above.
            if (!endpoint)
            {
                while (old != tail)
                {
                    LayoutBits.setSlotB(old, flagMask);
                    old = old.nextVisible ();
                }
            }

            ((IndentedQuery) lay).hasFlagTwo();
            IndentedQuery lay0 = (IndentedQuery) lay;
        }

        // Only a header-only layout counts its header; layouts with use rows count the uses
        // instead.
        if (!endpointsOnly)
        {
            nodeCount++;
        }

        if (endpointsOnly == true)
        {
            for (int mx = 0; mx < matches.length; mx++)
            {
                NodeChain match = matches[mx];

                boolean unaryConstructDisabled = flags != null ? false : true;
                if (false)
                {
                    if (debugEnabled)
                    {
                        Pin pin = new Pin(false, handle);
                        pin.setDepth(1);
                        ListOps.insertBefore(tail, pin);
                        if (handle == null)
                        {
                            pin.markLast();
                        }
                    }
                    QueryNode use = new QueryNode(match.state.name, match, null,
                            endpoint);
                    nodeCount++;
                    ListOps.insertBefore(tail, use);
                    ListOps.insertBefore(tail, new ChainNode(false));
                    LayoutBits.setSlotB(use, NodeStyleSheet.NODE_DRAG);
                    if (use.accept(selectedUse))
                    {
                        LayoutBits.setModeTwo(use);
                    }
                }
                else
                {
                    // spanList is shared scratch, so it is refilled for each NodeChain before use.
                    spanList.clear();
                    if (flags != null)
                    {
                        match.forEachMatching(flags, spanList);
                    }
                    else
                    {
                        match.forEachMatching((SourceMatch.FileFlags) null, spanList);
                    }

                    int num = spanList.size();

                    // A chain with no matching spans adds no rows.
                    if (num <= 0)
                    {
                        continue;
                    }

                    // Sorting puts spans at the same position next to each other, which the
                    // one-row-per-position test below relies on.
                    spanList.sort (spanComparator, pairCache);
                    // Starting values: the first span opens a row unless its line and column both
                    // equal this value.
                    int currentLine = -777;
                    int currentColumn = -777;
                    int lastVector = -777;

                    for (int label = 0; label < num; label++)
                    {
                        SourceMatch loc = (SourceMatch) spanList.get(label);
                        // one line per source position
                        if (currentLine != loc.line || currentColumn != loc.column)
                        {
                            currentLine = loc.line;
                            currentColumn = loc.column;

                            pooledList.clear();
                            stringCache.clear();
                            // Fills labelBuffer; the returned value is compared with the previous
                            // row's to choose how the segment text is styled.
                            int vector = TokenNameFormatter.buildSelectionName(labelBuffer, match.state, loc.line,
                                    loc.column, pooledList, stringCache);

                            CharString nameSource = labelBuffer[0];
                            CharString segText = labelBuffer[1];

                            // Name fallbacks: the span's own source text when it has one, then a
                            // fixed placeholder.
                            if (nameSource == null && loc instanceof SourceMatch.SourceLocated)
                            {
                                nameSource = ((SourceMatch.SourceLocated)loc).getSource ();
                            }

                            if (nameSource == null)
                            {
                                nameSource = CharString.fromString ("<obsolete or bug>");
                            }

                            ConstantNode creep = null;
                            // hover, hoist and final_ stay false here, so a non-null creep is
                            // always inserted before the use below and never on its own row.
                            boolean next = false;
                            boolean hoist = false;
                            boolean hover = false;
                            boolean final_ = false;

                            if (segText != null)
                            {
                                // A row with the same value as the previous one gets the segment
                                // text with NODE_FOCUS; a change of value gets NODE_HIGHLIGHT.
                                // Example: values 5, 5, 7 give highlight, focus, highlight.
                                if (vector == lastVector)
                                {
                                    next = true;
                                    if (hover)
                                    {
                                        creep = null;
                                    }
                                    else
                                    {
                                        if (final_)
                                        {
                                            creep = new ConstantNode("    ");
                                        }
                                        else
                                        {
                                            creep = new ConstantNode(segText);
                                        }
                                        if (creep != null)
                                        {
                                            LayoutBits.setSlotB(creep, NodeStyleSheet.NODE_FOCUS);
                                        }
                                    }
                                }
                                else
                                {
                                    next = false;
                                    creep = new ConstantNode(segText);
                                    LayoutBits.setSlotB(creep, NodeStyleSheet.NODE_HIGHLIGHT);
                                }
                            }

                            if (hover && creep != null)
                            {
                                Pin pin = new Pin(false, handle);
                                pin.setDepth(0);
                                ListOps.insertBefore(tail, pin);
                                if (handle == null)
                                {
                                    pin.markLast();
                                }

                                ListOps.insertBefore(tail, creep);
                                ListOps.insertBefore(tail, new ChainNode(false));
                            }

                            // Debug pin depth is 1 when the host has text for this match and
                            // position, else 0.
                            if (debugEnabled)
                            {
                                Pin pin = new Pin(false, handle);
                                pin.setDepth(hasTextFor(match, loc) ? 1 : 0);
                                ListOps.insertBefore(tail, pin);
                                if (handle == null)
                                {
                                    pin.markLast();
                                }
                            }

                            lastVector = vector;

                            QueryNode use = new QueryNode(nameSource, match, loc,
                                    endpoint);
                            nodeCount++;
                            ListOps.insertBefore(tail, use);

                            if (labelBuffer[2] != null)
                            {
                                ListOps.insertBefore(tail, new ConstantNode(labelBuffer[2]));
                            }
                            // tail.prevNode() is the slot 2 constant if one was added, otherwise
                            // the use itself, which then has NODE_DRAG set below anyway.
                            LayoutBits.setSlotB(tail.prevNode(), NodeStyleSheet.NODE_HOVER);

                            if (labelBuffer[3] != null)
                            {
                                ListOps.insertBefore(tail, new ConstantNode(labelBuffer[3]));
                                LayoutBits.setSlotB(tail.prevNode(), NodeStyleSheet.NODE_LABEL);
                            }

                            // Slot 4 is appended without a null check, so buildSelectionName has
                            // to fill it for every position.
                            ListOps.insertBefore(tail, new ConstantNode(labelBuffer[4]));
                            LayoutBits.setSlotB(tail.prevNode(), NodeStyleSheet.NODE_HOVER);

                            if (hover == false)
                            {
                                if (creep != null)
                                {
                                    if (next == false && hoist)
                                    {
                                        ListOps.insertBefore(tail, new SpacerElement());
                                        ListOps.insertBefore(tail, creep);
                                    }
                                    else
                                    {
                                        // Inserting before the use puts the segment text ahead of
                                        // the name on the same row.
                                        ListOps.insertBefore(use, creep);
                                    }
                                }
                            }

                            ListOps.insertBefore(tail, new ChainNode(false));

                            // Set last, so the use keeps NODE_DRAG even when it took NODE_HOVER
                            // above.
                            LayoutBits.setSlotB(use, NodeStyleSheet.NODE_DRAG);
                            // Rows for the host's build-time selection are marked with mode two.
                            if (use.accept(selectedUse))
                            {
                                LayoutBits.setModeTwo(use);
                            }
                        }
                    }
                }
            }
            return nodeCount;
        }
        return nodeCount;
    }

    /**
    *     Toggles the indented branch and refreshes the cursor state.
    */
   private void detachIndentedQuery(IndentedQuery il)
   {
        // A leaf-flagged header is detached, any other attached. Mode and cursor are then reset
        // and recomputed for the cell under the pointer, because the rows under it may have
        // changed.
        if (il.isLeafFlag())
        {
            il.detachFrom(this);
        }
        else
        {

            il.attachTo(this);
        }
        onItemDetached (getHoverCell());
        setCenter (getHoverCell());
   }

    /**
    *     Collapses an expanded query node, or asks the host to bind its value.
    */
   private void setSelectedHandle (Pin pin)
   {
       // Acts on the first query node on the line after the pin and ignores skippable rows. The
       // value is read before any change. An expanded row (clearRow true) is collapsed and the
       // cursor refreshed; otherwise the host is asked to bind the value to the node.
       if (pin == null)
       {
           return;
       }
       LayoutNode node = findSelectableCell (pin.nextNode ());
       if (!(node instanceof QueryNode))
       {
           return;
       }
       QueryNode node2 = (QueryNode) node;
       if (isSkippable (node2))
       {
           return;
       }
       Object value = node2.isActive();
       if (node2.clearRow())
       {
           node2.collapse(this);
           onItemDetached (getHoverCell());
           setCenter (getHoverCell());
       }
       else
       {
           host.bindValue (value, node2);
       }
   }

   /**
    * Static accessors so listeners created in the static attachUseLabel can reach a given view's
    * private navigation state.
    */
   static /* pkg */ QueryNode getCurrentUse (NodeView target)
   {
       return target.currentUse;
   }

   static /* pkg */ void setCurrentUse (NodeView target, QueryNode value)
   {
       target.currentUse = value;
   }

   static /* pkg */ SourceMatch getSpanOf (NodeView target)
   {
       return target.currentSpan;
   }

   static /* pkg */ void setSpanOf (NodeView target, SourceMatch value)
   {
       target.currentSpan = value;
   }

   static /* pkg */ QueryVisualizerPanel.UseCallback getHighlightOf (NodeView target)
   {
       return target.currentHighlight;
   }

   static /* pkg */ void setHighlightOf (NodeView target, QueryVisualizerPanel.UseCallback value)
   {
       target.currentHighlight = value;
   }

   /**
    * Runs moveToNext on the given view; the attachUseLabel listener calls it after clearing span
    * and highlight.
    */
   static /* pkg */ void advanceCurrent (NodeView target)
   {
       target.moveToNext();
   }

   public NodeView (final Host host, FontSet fonts)
   {
      // Starts with an empty branch until showItems supplies content; host is assigned before
      // onLayoutStart runs.
      super(styleArray, new DecoratedBranch(null), defaultStyle, fonts);
      this.host = host;

      this.onLayoutStart ();
   }

    /**
     * Callbacks this view needs from its owner.
     */
    public interface Host
    {
        /**
         * Its result is cast to QueryNode and inserted as the first row by buildTree.
         */
        QueryNode getSelection ();

        void attach (NodeView panel, QueryNode node);

        /**
         * A null result marks the node as having no text, which makes it skippable and stops
         * createSelectionHandle.
         */
        String textFor (NodeChain leaf, SourceMatch anchor);

        /**
         * Called from setSelectedHandle with the node's active value when the row is not expanded.
         */
        void bindValue (Object target, QueryNode current);

        /**
         * Bit mask that disposeHandle applies to pins through setFlags.
         */
        byte getDepth ();
    }
}
