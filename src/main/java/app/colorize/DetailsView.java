/*
 * Builds and shows a table of source packages and files with per-row counts, lets the user reorder
 * package roots and opens files from it. Static builders walk a MarkedTree or directory tree and
 * tally files, kind values and class/interface types into SourceNode rows, and per-file counts
 * into TokenNode rows. buildModel sorts the rows and buildSelectionModel threads them, with header
 * and rule cells, into a Selection chain that keeps the row arrays. The view paints that chain.
 * moveItem reorders and rebuilds it, applyPackageOrder writes the order back to the listener
 * model, and prev/next events and handle presses focus file rows and report or open their source.
 */
package app.colorize;

import app.board.input.Bounds;
import app.board.input.SceneNode;
import app.board.input.Widget;
import app.diagram.nodes.GroupedIntNode;
import app.drag.Handle;
import app.javadoc.ParagraphLayout;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.rule.TabElement;
import app.list.ListOps;
import app.match.search.SearchTree;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.ScaledWidthRule;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.IndexedFile;
import app.tree.Item;
import app.tree.ItemLink;
import app.tree.LinkedInfo;
import app.tree.MarkedTree;
import app.tree.PathNode;
import app.tree.TreeNode;
import app.ui.style.FontSet;
import app.ui.style.layout.ChainedElement;
import app.view.JovView;
import app.view.Launcher;
import app.view.SettingsStore;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectList;

/**
 * Holds the event host and one focused node. moveItem, applyPackageOrder and refreshView read
 * getBranch(), and the first two cast it to Selection, so those two need a view built on a chain
 * from buildSelectionModel.
 */
public class DetailsView extends BasePainter {
    private static final int PRIMARY_FLAG = 1;
    private static final int SECONDARY_FLAG = 1;
    public static final ColorSpec defaultStyle = WireStyles.baseSize;
    /**
     * Style set derived from defaultStyle once, when the class loads; the constructor builds its
     * own set from the font it is given.
     */
    private static ColorSet[] styles = WireStyles.createStyles(defaultStyle);

    /**
     * cui to update
     */
    public static final String SELECTED_KEY = "SELECTED_Cui";

    private static WireStyles sharedHelper;

    /**
     * With includeHeader, rows follow the model's PathNode order, get annotation cells and the
     * explanatory paragraph; without it, one row per root directory is built and sorted by
     * package.
     */
    public static DecoratedBranch buildDirsListing(MarkedTree tree, boolean includeHeader) {
        if(includeHeader) {
            return buildFromPackages(tree);
        }
        return buildTreeNodes(tree);
    }

    /**
     * Makes one SourceNode per root IndexedFile, counting everything below its rootDir; a null
     * tree or no children leaves only the header cells.
     */
    private static DecoratedBranch buildTreeNodes(MarkedTree tree) {
        ObjectList trees = new ObjectList(30);

        if(tree !=null ) {
            IndexedFile[] roots = tree.getChildren();
            if (roots != null) {
                for (int i = 0; i < roots.length; i++) {
                    ItemLink root = roots[i].rootDir;
                    addPackageNode(root, trees);
                }
            }
        }

        DecoratedBranch selection = buildModel(trees, null, false, false);
        LayoutNode line = selection.resetRow();
        TailLink tail = selection.isLast();
        for(LayoutNode ln=line; ln != null; ln=ln.nextVisible()) {
            if(ln instanceof SourceNode) {
                SourceNode sn = (SourceNode) ln;
                ln = ln.lastInLine();
                if(ln == tail) {
                    ln = ln.prevVisible();
                }
            }
        }
        // Puts an extra ChainNode right after the head link, ahead of the header cells.
        ListOps.insertAfter(line, new ChainNode(false));
        return selection;
    }

    /**
     * Follows the PathNode chain through parent, starting at firstNode, and skips nodes whose
     * resolveTarget gives null. keepOrder is true, so rows keep the model's order, which moveItem
     * lets the user change.
     */
    private static DecoratedBranch buildFromPackages(MarkedTree model) {
        ObjectList trees = new ObjectList(30);
        if(model!=null && model.firstNode !=null) {
            for(PathNode pn = model.firstNode; pn != null; pn = pn.parent) {
                ItemLink root = pn.resolveTarget();
                if (root == null) continue;

                addNode(pn, root, trees);
            }
        }

        DecoratedBranch selection = buildModel(trees, null, true, true);
        // With a null view the paragraph is parsed but not laid out here; refreshView lays out
        // every ParagraphLayout when the bounds change.
        populateHeader(selection, null);

        return selection;
    }

    /**
     * Each node is inserted directly after the head, so later inserts land in front of earlier
     * ones: the chain ends up as head, ChainNode, paragraph, ChainNode, ChainNode, then the former
     * first node.
     */
    private static void populateHeader(DecoratedBranch selection, DetailsView view) {
        ParagraphLayout doc = ParagraphLayout.parse(" In the monitored dirs, Juliet identified the following dirs as " +
                "containing top-level packages, ie  as dirs lookup searches when resolving canonical type names" +
                " (in the order shown, reorder by dragging up/down): ");
        if(view !=null)
            doc.layoutLineAt(view, view.getWidth(), 0);

        HeadLink line  = selection.resetRow();
        ListOps.insertAfter(line, new ChainNode(false));
        ListOps.insertAfter(line, new ChainNode(false));
        ListOps.insertAfter(line, doc);
        ListOps.insertAfter(line, new ChainNode(false));
    }


    /**
     * Builds one section per module entry whose owner has at least one file: a dashed separator, a
     * paragraph for the owner's locus, then rows for the files module.represents accepts. A null
     * entry list gives an empty branch, and an entry with no accepted files still gets the header
     * cells.
     */
    public static DecoratedBranch buildFromTypes(TreeNode module) {
        DecoratedBranch tree = new DecoratedBranch(null);
        TailLink stop = tree.isLast();

        if(module.getEntries() == null) return tree;
        int size = module.getEntries().size();
        ObjectList entries = new ObjectList(size);
        module.getEntries().addEntriesTo(entries);
        ObjectList fields = new ObjectList(30);

        for(int i=0; i<size; i++) {
            TreeNode.NodeEntry entry = (TreeNode.NodeEntry) entries.get(i);
            ItemLink root = entry.owner;
            if (root.firstSlot() == null) continue;

            fields.clear();
            for(CacheItem list = root.firstSlot(); list != null; list = list.getNext2()) {
                if(module.represents(list)) {
                    TokenNode field = new TokenNode(list);
                    fillTokenFields(field);
                    fields.add(field);
                }
            }

            DecoratedBranch selection = buildModel(null, fields, false, false);
            LayoutNode line = selection.resetRow().nextNode();
            // Each entry is built as its own temporary model. The nodes from the head's successor
            // to the tail's predecessor are cut out here and spliced before this tree's tail
            // below.
            ListOps.removeRange(line, selection.isLast().prevNode());

            // Every insert goes before stop, so the section's pieces appear in the order they are
            // added.
            ListOps.insertBefore(stop, new ConstantNode("--------------------"));
            ListOps.insertBefore(stop, new ChainNode(false));
            ParagraphLayout paragraph = new ParagraphLayout(SearchTree.locusNode(root), 0,
                    false, false);
            ListOps.insertBefore(stop, paragraph);
            ListOps.insertBefore(stop, new ChainNode(false));
            ListOps.insertBefore(stop, line);
            ListOps.insertBefore(stop, new ChainNode(false));
        }

        return tree;
    }


    /**
     * Child directories become package rows only when their recursive file count is positive.
     * Files directly in dir become file rows. Both lists are sorted and no annotation cells are
     * made.
     */
    public static DecoratedBranch buildListing(ItemLink dir) {
        ObjectList trees = new ObjectList(30);
        for(ItemLink child = dir.firstChild(); child != null; child = child.getSibling()) {
            addPopulatedPackage(child, trees);
        }

        ObjectList fields = new ObjectList(30);
        for(CacheItem ci = dir.firstSlot(); ci!=null; ci = ci.getNext2()) {
            TokenNode field = new TokenNode(ci);
            fillTokenFields(field);
            fields.add(field);
        }

        return buildModel(trees, fields, false, false);
    }

    /**
     * Null or empty lists become null arrays, which buildSelectionModel skips. File rows are
     * always sorted by text; package rows are sorted by sourcePackage unless keepOrder is set.
     * includeHeader only decides whether annotation cells are added; the paragraph comes from
     * populateHeader.
     */
    private static DecoratedBranch buildModel(ObjectList nodes, ObjectList fields, boolean keepOrder, boolean includeHeader) {

        SourceNode[] nodeArr = null;
        if(nodes !=null && nodes.size()>0) {
            nodeArr = new SourceNode[nodes.size()];
            nodes.copyInto(nodeArr);
        }
        TokenNode[] tokenArr = null;
        if(fields !=null && fields.size()>0) {
            tokenArr = new TokenNode[fields.size()];
            fields.copyInto(tokenArr);
        }

        if(!keepOrder) {
            sortNodes(nodeArr);
        }
        sortNodes(tokenArr);

        return buildSelectionModel(nodeArr, tokenArr, includeHeader);
    }

    /**
     * Moves the source package row to the target's index, rebuilds the chain from the reordered
     * array and marks the moved row. A table with file rows makes it throw. If source or target is
     * missing from the array, its index stays 0.
     */
    public final void moveItem(SourceNode source, SourceNode target) {
        if(source == target) return;

        Selection selection = (Selection) getBranch();
        SourceNode[] trees = selection.nodes;
        if(selection.entries!= null) {
            throw new RuntimeException("abuse: at least dllhand.remove them if you must");
        }

        int start=0, end=0;
        if(trees!=null) {
            for(int i=0; i<trees.length; i++) {
                if(trees[i] == source) start = i;
                if(trees[i] == target) end = i;
                // Every row node is unlinked from the current chain so buildSelectionModel can
                // insert the same nodes into the new one.
                ListOps.unlink(trees[i]);
            }
        }

        // shift the entries between both positions by one slot
        if(end > start) {
            // Moving forward: with [A,B,C,D], source A at 0 and target C at 2, B and C shift down
            // to [B,C,C,D], and trees[2]=A gives [B,C,A,D].
            System.arraycopy(trees, start+1, trees, start, end-start);
        }else {
            // Moving back: source D at 3 and target B at 1 shift B and C up to [A,B,B,C], and
            // trees[1]=D gives [A,D,B,C].
            System.arraycopy(trees, end, trees, end+1, start-end);
        }

        // trees is the old Selection's own nodes array, so the old and new Selection share this
        // reordered array.
        trees[end] = source;

        Selection update = buildSelectionModel(trees, null, true);
        // Scans the moved row for its annotation cell and stops at the row's last node; a row
        // without one ends on another node and is not marked.
        LayoutNode line = source.firstInLine();
        LayoutNode end1 = source.lastInLine();
        for(;;) {
            if(line instanceof AnnotationNode) break;
            if(line == end1) break;
            line = line.nextVisible();
        }
        if(line instanceof AnnotationNode) {
            markRange(line, 3);
        }

        populateHeader(update, this);
        // Installs the new chain while keeping the current vertical scroll position.
        setParentAndMoveAt(true, update, getScrollY());
    }

    /**
     * Writes the shown order of package rows back to the listener model as its PathNode list,
     * leaving out rows without pathInfo: rows [P1, none, P2] give [P1, P2]. The settings store, if
     * any, then updates from the model. Returns early with no model, no rows, or no row carrying
     * pathInfo.
     */
    public final void applyPackageOrder() {
        Selection selection = (Selection) getBranch();
        SourceNode[] trees = selection.nodes;
        int treeCount = 0;

        MarkedTree model = Launcher.getListener();
        if(model == null || trees ==null) return;

        for(int i=0; i<trees.length; i++) {
            if(trees[i].pathInfo !=null) treeCount++;
        }
        if(treeCount==0) return;

        // The first pass counted the rows with pathInfo so this array has exactly that length.
        PathNode[] nodes = new PathNode[treeCount];
        for(int i=0, k=0; i<trees.length; i++) {
            SourceNode un = trees[i];
            if(un.pathInfo !=null) nodes[k++] = un.pathInfo;

        }

        model.replaceNodes(nodes);

        SettingsStore store = Launcher.getState();
        if(store !=null) {
            store.updateDeducedPages(model);
        }
    }

    /**
     * Builds the table rows for the given package nodes and file entries.
     */
    private static Selection buildSelectionModel(SourceNode[] modules, TokenNode[] fields, boolean tree) {
        // Every cell below goes before the tail, so the chain reads in insertion order. The
        // Selection keeps both arrays for moveItem and applyPackageOrder.
        Selection selection = new Selection(modules, fields);
        selection.resetRow();
        TailLink stop = selection.isLast();

        // Each column's ChainedElement is created with the column's previous one, chaining that
        // column from the header down through every row; these locals hold the latest element.
        ChainedElement text=null;
        ChainedElement brd=null;
        ChainedElement sloc=null;
        ChainedElement bottomBorder=null;
        ChainedElement csloc=null;

        ChainedElement grip=null;


        if(true) {
        ScaledWidthRule rule = new ScaledWidthRule(1);
        ListOps.insertBefore(stop, text=new ChainedElement(text, rule));
        ListOps.insertBefore(stop, rule);
        }
        // Header row: a tab cell between the "slocs" and "types" headings, then rule cells,
        // followed by two ChainNodes before the first data row.
        TabElement start = new TabElement(1, 1);
        LayoutBits.setSlotB(start, 3);
        ListOps.insertBefore(stop, csloc=new ChainedElement(grip, start));
        ConstantNode heading = new ConstantNode("slocs");
        LayoutBits.setSlotB(heading, 1);
        ListOps.insertBefore(stop, heading);
        ListOps.insertBefore(stop, start);
        heading = new ConstantNode("types");
        LayoutBits.setSlotB(heading, 2);
        ListOps.insertBefore(stop, heading);

        ScaledWidthRule rule = new ScaledWidthRule(1);
        ListOps.insertBefore(stop, bottomBorder=new ChainedElement(brd, rule));
        ListOps.insertBefore(stop, rule);


        ListOps.insertBefore(stop, new ScaledWidthRule(1));
        ListOps.insertBefore(stop, sloc=new ChainedElement(sloc));
        ListOps.insertBefore(stop, new ScaledWidthRule(1));

        ListOps.insertBefore(stop, new ChainNode(false));


        ListOps.insertBefore(stop, new ChainNode(false));
        // Each package row holds an optional annotation cell, its endLine total and depth2 type
        // count split by a tab, a rule, the SourceNode itself and closing rules. Each kind of cell
        // gets its own slot-B value.
        for(int i=0; modules!=null && i<modules.length; i++) {
            SourceNode sn = modules[i];
            LayoutBits.setSlotB(sn, 8);
            // Annotation cells are made only in tree mode and only for rows that have a PathNode
            // or whose sourceFile has no prefix; findSelectableCell, setCenter and moveItem look
            // for these cells.
            if(tree && (sn.pathInfo != null || sn.sourceFile.prefix == null)) {
                ScaledWidthRule rule2 = new ScaledWidthRule(1);
                ListOps.insertBefore(stop, text=new ChainedElement(text, rule2));
                AnnotationNode annotation = new AnnotationNode(sn);
                LayoutBits.setSlotB(annotation, 7);
                ListOps.insertBefore(stop, annotation);
                ListOps.insertBefore(stop, rule2);
            }

            TabElement tefflat = new TabElement(1, 1);
            LayoutBits.setSlotB(tefflat, 6);
            ListOps.insertBefore(stop, csloc=new ChainedElement(csloc, tefflat));
            GroupedIntNode lineValue = new GroupedIntNode(sn.endLine);
            LayoutBits.setSlotB(lineValue, 4);
            ListOps.insertBefore(stop, lineValue);
            ListOps.insertBefore(stop, tefflat);
            lineValue = new GroupedIntNode(sn.depth2);
            LayoutBits.setSlotB(lineValue, 5);
            ListOps.insertBefore(stop, lineValue);

            rule = new ScaledWidthRule(1);
            ListOps.insertBefore(stop, bottomBorder=new ChainedElement(bottomBorder, rule));
            ListOps.insertBefore(stop, rule);

            // Rows lacking a PathNode, or whose sourceFile has no prefix, are switched to mode
            // two.
            if(sn.pathInfo == null || sn.sourceFile.prefix ==null) LayoutBits.setModeTwo(sn);
            ListOps.insertBefore(stop, sn);
            ListOps.insertBefore(stop, new ScaledWidthRule(1));
            ListOps.insertBefore(stop, sloc=new ChainedElement(sloc));
            ListOps.insertBefore(stop, new ScaledWidthRule(1));
            ListOps.insertBefore(stop, new ChainNode(false));
        }

        // One extra ChainNode separates package rows from file rows when both exist.
        if (modules != null && fields != null) {
            ListOps.insertBefore(stop, new ChainNode(false));
        }
        // File rows use the same layout without an annotation cell, showing lineStart (the file's
        // kind value) and lineEnd (its class/interface count).
        for(int i=0; fields!=null && i<fields.length; i++) {
            TokenNode item = fields[i];
            LayoutBits.setSlotB(item, 9);
            TabElement tefflat = new TabElement(1, 1);
            LayoutBits.setSlotB(tefflat, 6);
            ListOps.insertBefore(stop, csloc=new ChainedElement(csloc, tefflat));
            GroupedIntNode lineValue = new GroupedIntNode(item.lineStart);
            LayoutBits.setSlotB(lineValue, 4);
            ListOps.insertBefore(stop, lineValue);
            ListOps.insertBefore(stop, tefflat);
            lineValue = new GroupedIntNode(item.lineEnd);
            LayoutBits.setSlotB(lineValue, 5);
            ListOps.insertBefore(stop, lineValue);

            rule = new ScaledWidthRule(1);
            ListOps.insertBefore(stop, bottomBorder=new ChainedElement(bottomBorder, rule));
            ListOps.insertBefore(stop, rule);
            ListOps.insertBefore(stop, item);
            ListOps.insertBefore(stop, new ScaledWidthRule(1));
            ListOps.insertBefore(stop, sloc=new ChainedElement(sloc));
            ListOps.insertBefore(stop, new ScaledWidthRule(1));

            ListOps.insertBefore(stop, new ChainNode(false));
        }

        return selection;
    }

    /**
     * Sorts in place. The comparator picks the key by the first argument's type, so an array must
     * hold only one kind of node.
     */
    private static void sortNodes(LayoutNode[] arr) {
        if(arr==null) return;

        ArraySorter.sort(arr, new ObjectComparator() {
            private final void initialize() {
            }
            {
                initialize();
            }

            public int compare(Object object1, Object object2) {
                if(object1 instanceof TokenNode) {
                    return ((TokenNode)object1).text.compareTo(((TokenNode)object2).text);
                }else {
                    return ((SourceNode)object1).sourcePackage.compareTo(((SourceNode)object2).sourcePackage);
                }
            }
        });
    }

    /**
     * Sums every root directory into one detached SourceNode and skips roots with a null rootDir.
     * A null model or no children returns the node with nothing counted.
     */
    public static SourceNode countSources(MarkedTree model) {
        SourceNode sa = new SourceNode(null);

        IndexedFile[] entries = model == null ? null : model.getChildren();
        if(entries!=null) {
            for (int i = 0; i < entries.length; i++) {
                ItemLink root = entries[i].rootDir;
                if(root == null) continue;
                countPackageContents(root, sa);
            }
            return sa;
        }else
            return sa;
    }

    private static void addNode(PathNode pn, ItemLink root, ObjectList trees) {

        SourceNode node = new SourceNode(pn, root);
        countPackageContents(root, node);

        trees.add(node);
    }

    private static void addPackageNode(ItemLink root, ObjectList trees) {
        SourceNode node = new SourceNode(root);
        countPackageContents(root, node);

        trees.add(node);
    }

    private static void addPopulatedPackage(ItemLink dir, ObjectList fields) {
        SourceNode node = new SourceNode(dir);
        countPackageContents(dir, node);

        if(node.startLine>0) fields.add(node);
    }

    /**
     * Adds to node recursively: startLine counts files, endLine sums their kind values and depth2
     * counts class/interface types. Example: two files of kind 10 and 5, plus a subpackage with
     * one file of kind 7, give startLine 3 and endLine 22. Counts accumulate, so a second call on
     * the same node adds them again.
     */
    private static void countPackageContents(ItemLink packageDir, SourceNode node) {
        for (CacheItem list = packageDir.firstSlot(); list != null; list = list.getNext2()) {
            node.startLine++;
            node.endLine += list.kind;

            for (LinkedInfo ti = list.getChildren(); ti != null; ti = ti.getNextSibling()) {
                countTypes(ti, node);
            }
        }

        for(ItemLink sub = packageDir.firstChild(); sub != null; sub = sub.getSibling()) {
            countPackageContents(sub, node);
        }
    }

    /**
     * Only ClassInfo that isClass or isInterface counts, and only those are searched for children,
     * so types nested in any other ClassInfo are not reached.
     */
    private static void countTypes(LinkedInfo ti, SourceNode node) {
        if(!(ti instanceof ClassInfo)) return;
        ClassInfo type = (ClassInfo) ti;

        if(!type.isClass() && !type.isInterface()) return;

        node.depth2++;
        for (LinkedInfo ci = type.getFirstChild(); ci != null; ci = ci.getNextSibling()) {
            countTypes(ci, node);
        }
    }

    /**
     * lineStart takes the file's kind value; lineEnd, columnStart and columnEnd are only
     * incremented, so a TokenNode should be filled once.
     */
    private static void fillTokenFields(TokenNode node) {
        CacheItem item = node.source;
        node.lineStart = item.kind;
        for (LinkedInfo ti = item.getChildren(); ti != null; ti = ti.getNextSibling()) {
            fillTokenMembers(ti, node);
        }
    }

    private static void fillTokenMembers(LinkedInfo ti, TokenNode node) {
        if(!(ti instanceof ClassInfo)) return;
        ClassInfo type = (ClassInfo) ti;

        if(!type.isClass() && !type.isInterface()) return;

        node.lineEnd++;
        // Methods are counted by following getOwner links from type.methods; fields are counted
        // the same way from type.fields.
        for (Item f = type.methods; f != null; f = f.getOwner()) {
            node.columnStart++;
        }
        for (Item m = type.fields; m != null; m = m.getOwner()) {
            node.columnEnd++;
        }
        for (LinkedInfo ci = type.getFirstChild(); ci != null; ci = ci.getNextSibling()) {
            fillTokenMembers(ci, node);
        }
    }


    /**
     * When set, selectToken sends events to it directly; when null, they are dispatched up
     * instead.
     */
    public final SceneNode host;

    private SceneNode createFragmenter(BaseTimelineView view) {
        return Launcher.newFragmenter(view, 0, 0, 0, 0);
    }

    public final String getName() {
        return "DetailsViewAVA";
    }

    /**
     * The minimum height is four line heights, and the preferred height never drops below it:
     * lineHeight 16 and content length 40 give min 64 and preferred 64. Width has no minimum and
     * both maxima are unbounded.
     */
    @Override
    public void measure(Bounds size) {
        int pref1 = getContentBreadth();
        int pref2 = getContentLength();
        int min2 = 4 * getMetrics().lineHeight;
        size.setAll(0, min2, pref1, pref2<min2 ? min2 : pref2, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    protected void onSetup() {
    }

    public void layoutChildren(int w, int h) {
        // Do nothing
    }

    public void onBoundsChanged(int x, int y, int w, int h) {
        refreshView(w);
    }

    /**
     * Re-wraps each ParagraphLayout in the chain to width w, restores the vertical scroll
     * position, then clears styles through WireStyles.
     */
    private void refreshView(int w) {
        for(LayoutNode ln = getBranch().resetRow(); ln != null; ln = ln.nextNode()) {
            if(ln instanceof ParagraphLayout) {
                ((ParagraphLayout) ln).layoutLineAt(this, w, 0);
            }
        }
        moveTo(false, getScrollY(), false);

        WireStyles.clearStyles(this, getBranch());
    }

    /**
     * Gives the selection handle only while it has a skin, otherwise null.
     */
    public final Widget getSelectedComponent() {
        if(selectedHandle !=null && selectedHandle.getSkin() != null) {
            return selectedHandle;
        }

        return null;
    }

    /**
     * Scans the cell's row from its first to its last visible node and returns the first cell
     * isSelectableCell accepts; null for a null cell or a row without one.
     */
    protected LayoutNode findSelectableCell(LayoutNode cell) {
        if(cell == null) return null;

        for(LayoutNode ln = cell.firstInLine(), tail = cell.lastInLine();
            ln != null; ln=ln.nextVisible()) {
            if(isSelectableCell(ln)) {
                return ln;
            }

            if(ln == tail) break;
        }

        return null;
    }

    protected boolean isSelectableCell(LayoutNode cell) {
        return cell instanceof TokenNode || cell instanceof AnnotationNode;
    }

    protected boolean isSingleCellSelection() {
        return false;
    }

    protected Handle createSelectionHandle(LayoutNode node, int corner) {
        return null;
    }

    protected Handle createHoverHandle(LayoutNode node, int size) {
        return null;
    }

    protected boolean canDragHoverHandle() {
        return true;
    }

    /**
     * Dragging over a file row makes it the current selection and focuses it; over an annotation
     * cell it clears the selection and starts an AutoScrollTool for that row's node; package rows
     * are ignored.
     */
    protected void onHoverHandleDragged(int x, int y) {
        if(selectedCell instanceof SourceNode) {

        }else if(selectedCell instanceof TokenNode) {
            TokenNode field = (TokenNode) selectedCell;
            selection = selectedCell;
            selectToken(field);
        }else if(selectedCell instanceof AnnotationNode) {
            clearSelection();
            new AutoScrollTool(this, ((AnnotationNode) selectedCell).node);
        }
    }

    /**
     * Handles only "prevuse" and "nextuse": moves the selection to the previous or next file row,
     * with one wrap-around, and focuses it if found. Keys are compared by reference, so only the
     * same interned string matches, as any literal is. Other keys return false.
     */
    @Override
    public boolean handleEvent(Widget source, String key, Object value) {
        if(key == "prevuse") {
            selectPrevious();
            if(selection instanceof TokenNode) {
                selectToken((TokenNode) selection);
            }
            return true;
        }else if(key == "nextuse") {
            selectNext();
            if(selection instanceof TokenNode) {
                selectToken((TokenNode) selection);
            }
            return true;
        }

        return false;
    }

    /**
     * Searches forward from the cell for the next file row. If the cell is null or detached, the
     * search starts from the head link. When nothing is found, it restarts once from that head
     * link, and gives null if that also fails.
     */
    private TokenNode findNextEntry(LayoutNode cell) {
        LayoutNode head = getBranch().resetRow();
        if(cell == null || cell.getBoxContainer() == null) {
            cell = head;
        }
        for(LayoutNode ln = cell.nextVisible(); ln != null; ln = ln.nextVisible()) {
            if(ln instanceof TokenNode) {
                return (TokenNode) ln;
            }
        }

        if(cell != head) {
            return findNextEntry(head);
        }

        return null;
    }

    /**
     * Mirrors findNextEntry backward: starts at the cell, or at the tail link when the cell is
     * null or detached, and retries once from the tail.
     */
    private TokenNode findPrevEntry(LayoutNode cell) {
        LayoutNode tail = getBranch().isLast();
        if(cell == null || cell.getBoxContainer() == null) {
            cell = tail;
        }
        for(LayoutNode ln = cell.prevVisible(); ln != null; ln = ln.prevVisible()) {
            if(ln instanceof TokenNode) {
                return (TokenNode) ln;
            }
        }
        if(cell != tail) {
            return findPrevEntry(tail);
        }

        return null;
    }


    /**
     * Slot-A values that markRange writes across a row.
     */
    protected static int STYLE_PLAIN = 0;
    protected static int STYLE_CLASS = 1;
    protected static int STYLE_OVERFLOW = 2;

    /**
     * Row last reached by prev/next or a hover drag; separate from selectedCell and focusedNode,
     * and null when no file row was found.
     */
    private LayoutNode selection = null;

    /**
     * selectNext searches forward through findNextEntry; selectPrevious searches backward through
     * findPrevEntry.
     */
    private void selectNext() {
        LayoutNode owner = this.selection;
        LayoutNode cell;
        if(owner == null) {
            cell = findNextEntry(null);
        } else {
            cell = findNextEntry(owner);
        }
        this.selection = cell;
    }

    private void selectPrevious() {
        LayoutNode owner = this.selection;
        LayoutNode cell;
        if(owner == null) {
            cell = findPrevEntry(null);
        } else {
            cell = findPrevEntry(owner);
        }
        this.selection = cell;
    }

    /**
     * Focuses the row, then reports its CacheItem under SELECTED_KEY.
     */
    private void selectToken(TokenNode field) {
        setFocusNode(field);
        if(host != null)
            host.handleEvent(this, SELECTED_KEY, field.source);
        else
            dispatchEventUp(SELECTED_KEY, field.source);
    }

    /**
     * The one row whose flag two is set; setFocusNode moves it.
     */
    LayoutNode focusedNode = null;

    /**
     * Clears flag two on the old focus and sets it on the new node, setting flag eight on both. It
     * then refreshes selection, scrolls horizontally to 0 and centers the node. A null node just
     * clears the old focus.
     */
    final void setFocusNode(LayoutNode node) {
        EditorFacade.resetAll();

        if(focusedNode !=null) {
            this.focusedNode.setFlagTwo(false);
            this.focusedNode.setFlagEight(true);
        }

        focusedNode = node;
        if(focusedNode !=null) {
            focusedNode.setFlagTwo(true);
            focusedNode.setFlagEight(true);
        }

        refreshSelection();
        scrollXAnimated(0, false);
        centerOnIfNeeded(node, true);
    }

    protected boolean canPressSelectedHandle() {
        return false;
    }

    /**
     * Pressing an annotation cell starts an AutoScrollTool for its node. Pressing a file row opens
     * its source through the root group's delegate; that root must be a JovView or the cast
     * throws.
     */
    protected void onSelectedHandlePressed(int x, int y) {
        if(selectedCell instanceof AnnotationNode) {
            clearSelection();
            new AutoScrollTool(this, ((AnnotationNode) selectedCell).node);
        }else if(selectedCell instanceof SourceNode) {

        }else if(selectedCell instanceof TokenNode) {
            TokenNode field = (TokenNode) selectedCell;
            JovView host = (JovView) findRootGroup();
            host.delegate.goTo(new JavaJump(field.source));
        }
    }

    protected final boolean canDragSelectedHandle() {
        return true;
    }

    /**
     * Sets slot A to style and flag eight on every visible node of the cell's row, first to last
     * inclusive; the loop stops only when it reaches the row's last node.
     */
    protected void markRange(LayoutNode cell, int style) {
        if(cell == null) return;
        LayoutNode pos = cell.firstInLine();
        LayoutNode tail = cell.lastInLine();
        LayoutNode node = pos;
        for (; ; node = node.nextVisible()) {
            LayoutBits.setSlotA(node, style);
            node.setFlagEight(true);

            if (node == tail) {
                break;
            }
        }

    }

    /**
     * Annotation cells get STYLE_OVERFLOW, package and file rows STYLE_CLASS, and anything else
     * STYLE_PLAIN, applied to the whole row.
     */
    protected void markCellsSelected() {
        int cellStyle =STYLE_PLAIN;
        if(selectedCell instanceof AnnotationNode) {
            cellStyle = STYLE_OVERFLOW;
        }else if((selectedCell instanceof SourceNode)
                || (selectedCell instanceof TokenNode)) {
            cellStyle = STYLE_CLASS;
        }
        markRange(selectedCell, cellStyle);
        if(selectedCell !=null) {
            onNodeChanged(selectedCell);
        }
    }

    /**
     * Returns the row to STYLE_PLAIN, then passes it to onNodeFocus.
     */
    protected void markCellsUnselected(LayoutNode cell) {
        markRange(cell, STYLE_PLAIN);
        if (cell !=null) {
            onNodeFocus(cell);
        }
    }

    protected void onNodeChanged(LayoutNode node) {
        if(node == null) return;
    }

    protected void onNodeFocus(LayoutNode oldNode) {
    }


    /**
     * Picks the cursor from the row's selectable cell: 5 for a non-annotation cell (a file row
     * with the default isSelectableCell), 8 for an annotation cell, 0 when there is none.
     */
    public void setCenter(LayoutNode node) {
        Toolkit2 ux = Toolkit2.getInstance();

        LayoutNode selection = findSelectableCell(node);
        if(selection !=null && !(selection instanceof AnnotationNode)) {
            ux.setCursor(getSkin(), 5);
        }else if(selection instanceof AnnotationNode) {
            ux.setCursor(getSkin(), 8);
        }else {
            ux.setCursor(getSkin(), 0);
        }
    }

    public void onItemDetached(LayoutNode node) {
        Toolkit2.getInstance().setCursor(getSkin(), 0);
    }

    /**
     * Builds a style set from basefont rather than using the static one, keeps host, then calls
     * onLayoutStart.
     */
    public DetailsView(SceneNode host, DecoratedBranch selection, ColorSpec basefont, FontSet styleSheet) {
        super(WireStyles.createStyles(basefont), selection, basefont, styleSheet);
        this.host = host;
        onLayoutStart();
    }


    /**
     * Chain that also keeps the row arrays it was built from: nodes is null without package rows
     * and entries null without file rows. moveItem throws when entries is set.
     */
    public static class Selection extends DecoratedBranch {
        public final SourceNode[] nodes;
        public final TokenNode[] entries;

        public Selection(SourceNode[] trees, TokenNode[] types) {
            super(null);
            nodes = trees;
            entries = types;
        }
    }
}
