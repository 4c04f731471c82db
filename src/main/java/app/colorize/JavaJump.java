/*
 * Shows one cached class item as a syntax tree in a SchematicTool. The item is identified by root
 * name, prefix name, jar flag and item name, and is looked up again in the launcher's current tree
 * each time the page is shown. createView only makes an empty view. attach then builds the syntax
 * snapshot through Composer and starts source annotation. Next it either jumps to a requested node
 * position or restores the saved branch expansion and scroll offset. The Marker visitor records
 * which branches are expanded as visit counters and replays them. The static helpers locate,
 * expand, select and centre nodes in a shown tree.
 */
package app.colorize;

import app.view.AppFiles;
import app.view.Launcher;

import app.tree.Composer;
import app.tree.CacheItem;
import app.tree.TreeNode;
import app.tree.ClassInfo;
import app.tree.SyntaxNode;
import app.tree.MarkedTree;
import app.tree.IndexedFile;
import app.tree.DocTag;
import app.tree.Leaf;
import app.tree.Token;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.core.ConstantNode;
import app.text.core.TailLink;
import app.text.core.AbstractLink;
import app.text.core.Spacer;
import app.scroll.timeline.BaseTimelineView;
import app.view.PageNode;
import app.view.BrowserWindow;
import app.ui.style.FontSet;
import app.board.input.SceneNode;
import naja.io.FileUtil;
import naja.table.XString;
import naja.table.CharString;
import naja.buffer.IntVector;

public class JavaJump extends PageNode {

    /**
     * The four final fields are this page's identity for lookupSnapshot; all are null when the
     * item has no root, and then resetRow reports an illegal jump.
     */
    private final XString declaringPkg;
    private final XString declaringClass;
    private final boolean unresolved;
    private final XString memberName;

    /**
     * A second identity, set only by the six-argument constructor, naming the item whose element
     * at bytecodeIndex getLink returns.
     */
    private XString ownerRef, selectorRef;
    private boolean flagSet;
    private XString extraRef;

    private int bytecodeIndex = -1;

    /**
     * Returns null when Composer builds nothing; otherwise the anchor gets an index setter sized
     * to maxWidth before it is returned.
     */
    public static SyntaxNode.Anchor createSnapshot(CacheItem list, boolean allFields, int maxWidth) {
        SyntaxNode.Anchor mark = new Composer().buildFor(allFields, list, true, false);
        if (mark == null) {
            return null;
        }
        SchematicTool.attachIndexSetter(mark, maxWidth);
        return mark;
    }

    /**
     * Only non-jar roots give a path; for example, root "r" and name "n" give "r/n".
     */
    public final String findOwner() {
        if (unresolved) {
            return null;
        }
        if (declaringPkg != null && memberName != null) {
            return declaringPkg.toString() + "/" + memberName.toString();
        }
        return null;
    }

    /**
     * True only when that path exists as a file according to FileUtil.isFile.
     */
    public final boolean findOwnerRoot() {
        String ret = findOwner();
        if (ret == null) {
            return false;
        }
        return FileUtil.isFile(ret);
    }

    /**
     * Resolves through ownerRef, selectorRef, flagSet and extraRef, not this page's own item; this
     * needs a bytecodeIndex other than -1 as well as a non-null declaringPkg.
     */
    final Object getLink() {
        if (declaringPkg != null && bytecodeIndex != -1) {
            CacheItem cl = lookupSnapshot(ownerRef, selectorRef, flagSet, extraRef);
            if (cl == null) {
                return null;
            }
            return cl.findByKind(bytecodeIndex);
        } else {
            return null;
        }
    }

    // finds the cached item of the given class in the current listener's files
    public static CacheItem lookupSnapshot(XString item3PathMillis,
            XString index, boolean jar2, XString index2) {

        // Without a listener tree or child array, nothing can match and null is returned.
        MarkedTree mfo = Launcher.getListener();
        if (mfo == null) {
            return null;
        }
        IndexedFile[] nested2 = mfo.getChildren();
        if (nested2 == null) {
            return null;
        }
        // rootName and prefixName are compared by reference, so callers must pass the very XString
        // instances the tree holds, such as those copied from an IndexedFile; equal but distinct
        // strings never match. The first file that matches all four criteria wins.
        for (int i = 0; i < nested2.length; i++) {
            IndexedFile ori = nested2[i];
            if (ori.rootName != item3PathMillis) {
                continue;
            }
            if (ori.isJar() != jar2) {
                continue;
            }
            if (ori.prefixName != index) {
                continue;
            }
            if (ori.findClass(index2) == null) {
                continue;
            }
            return ori.findClass(index2);
        }
        return null;
    }

    private int savedOffset;

    /**
     * Besides the identity, this stores the second identity and the element index that getLink
     * uses.
     */
    public JavaJump(CacheItem ls, XString xstring, XString xstring2, boolean b, XString xstring3, int i) {
        this(ls, -1, 0, 0);

        ownerRef = xstring;
        selectorRef = xstring2;
        flagSet = b;
        extraRef = xstring3;
        bytecodeIndex = i;
    }

    public JavaJump(CacheItem ls) {
        this(ls, -1, 0, 0);
    }

    /**
     * o is the node position to jump to, or -1 for none; s and b are kept as startDepth and
     * baseDepth, and baseDepth is later passed to findTarget.
     */
    public JavaJump(CacheItem ls, int o, int s, int b) {
        IndexedFile item = ls.getRoot();
        if (item == null) {
            declaringPkg = null;
            declaringClass = null;
            unresolved = false;
            memberName = null;
        } else {
            declaringPkg = item.rootName;
            declaringClass = item.prefixName;
            unresolved = item.isJar();
            memberName = ls.getName();
        }
        pendingIndex = o;
        startDepth = s;
        baseDepth = b;
        visitState = new Marker();
    }

    public JavaJump(CacheItem ls, SyntaxNode.Anchor mark) {
        IndexedFile item = ls.getRoot();
        if (item == null) {
            declaringPkg = null;
            declaringClass = null;
            unresolved = false;
            memberName = null;
        } else {
            declaringPkg = item.rootName;
            declaringClass = item.prefixName;
            unresolved = item.isJar();
            memberName = ls.getName();
        }
        pendingIndex = -1;
        startDepth = 0;
        baseDepth = 0;
        visitState = new Marker();
    }

    /**
     * Copies the identity and expansion record, but not the jump position or the getLink fields,
     * so the copy restores state rather than jumping.
     */
    private JavaJump(JavaJump o, int pos) {
        declaringPkg = o.declaringPkg;
        declaringClass = o.declaringClass;
        unresolved = o.unresolved;
        memberName = o.memberName;
        savedOffset = pos;
        pendingIndex = -1;
        startDepth = 0;
        baseDepth = 0;

        // record the expansion state of the visible view before copying it
        if (o.activeState != null) {
            o.visitState.markOne(o.activeState.tool.getBranch());
        }
        // The copied positions let the copy and the original record further expansion states
        // independently.
        visitState = new Marker(o.visitState);
    }

    public PageNode[] hasFlagTwo() {
        return null;
    }

    public boolean hasFlagFour() {
        return true;
    }

    /**
     * Returns a tree page for the item's mark in the current tree, or null once the item, the tree
     * or the mark is gone.
     */
    public PageNode detach() {
        CacheItem ls = findPreviousSibling();
        if (ls == null) {
            return null;
        }

        MarkedTree root = Launcher.getListener();
        if (root == null) {
            return null;
        }
        TreeNode app = root.markOf(ls);
        if (app == null) {
            return null;
        }
        return PageNode.newTreeNode(app);
    }

    /**
     * Snapshots the current scroll offset into a copy, or zero when nothing is shown.
     */
    public PageNode isVisible() {
        if (activeState != null) {
            return new JavaJump(this, activeState.tool.getScrollY());
        } else {
            return new JavaJump(this, 0);
        }
    }

    private CacheItem findPreviousSibling() {
        return lookupSnapshot(declaringPkg, declaringClass, unresolved, memberName);
    }

    /**
     * For example, root "r", prefix "p" and name "n" give "r/p/n"; a null prefix gives "r/n"; a
     * null name leaves a trailing slash.
     */
    public String resetRow() {
        if (declaringPkg == null) {
            return "<illegal .java jump>";
        }
        return declaringClass == null ? declaringPkg.toString() + "/"
                + (memberName == null ? "" : memberName.toString()) : declaringPkg.toString() + "/"
                + declaringClass.toString() + "/" + (memberName == null ? "" : memberName.toString());
    }

    public LayoutNode clearActive() {
        return new ConstantNode(CharString.fromString(resetRow()));
    }

    /**
     * "obsolete" once the item is no longer in the current tree; otherwise the item's altName
     * text, or null.
     */
    public String isActive() {
        CacheItem ls = findPreviousSibling();
        if (ls == null) {
            return "obsolete";
        }
        if (ls.altName != null) {
            return ls.altName.toString();
        } else {
            return null;
        }
    }

    public boolean clearRow() {
        return true;
    }

    // records the positions of expanded branches and restores them later
    private static class Marker extends Branch.Visitor {

        /**
         * Counter values of branches, in visit order, that were recorded as expanded.
         */
        public final IntVector positions = new IntVector(100);
        private int counter = 0;
        private int cursor = 0;
        private boolean active = false;

        /**
         * Recording mode clears old positions; both modes restart counting so that counters match
         * across passes.
         */
        private void setActive(boolean v) {
            active = v;
            if (!v) {
                positions.clear();
            }
            counter = cursor = 0;
        }

        /**
         * Elements and branches share one counter, so a replay only lines up if the tree yields
         * the same visit order as when it was recorded.
         */
        public void visitElement(LayoutNode n) {
            ++counter;
        }

        public boolean shouldEnter(Branch n) {
            ++counter;
            // While recorded positions remain, a branch whose counter equals the next one is
            // enabled and others are left as they are; after the last, every later branch is
            // disabled. For example, [2,5] enables 2 and 5, leaves 3 alone and disables 6.
            if (active) {
                if (cursor < positions.size()) {
                    if (positions.get(cursor) == counter) {
                        ++cursor;

                        n.setEnabled(true);
                    }
                } else {
                    n.setEnabled(false);
                }
            } else {
                // In recording mode, the counter of a branch is stored whenever its detach()
                // returns true.
                if (n.detach()) {
                    positions.add(counter);
                }
            }
            return true;
        }

        final void markOne(Branch tool) {
            setActive(false);
            tool.accept(this);
        }

        /**
         * With nothing recorded, the freshly built tree keeps its own expansion.
         */
        final void markFrom(Branch tool) {
            if (positions.size() == 0) {
                return;
            }
            setActive(true);
            tool.accept(this);
        }

        Marker() {
        }

        Marker(Marker o) {
            this();
            o.positions.copyTo(positions);
        }

    }

    private final Marker visitState;

    // position of the node to jump to, -1 when unused
    private int pendingIndex = -1;
    private int startDepth = 0;
    private int baseDepth = 0;
    /**
     * When set, attach uses this anchor once instead of building a new snapshot, then clears it.
     */
    private SyntaxNode.Anchor pendingSnapshot = null;

    private LayoutNode locateTarget(SchematicTool tool) {
        return findTarget(baseDepth, tool, pendingIndex);
    }

    public static LayoutNode findTarget(int backwards, SchematicTool tool, int lookForPos) {
        return findTarget(backwards, tool, lookForPos, false);
    }

    // expands, selects and centres the node with the given position
    public static LayoutNode findTarget(int backwards, SchematicTool tool, int lookForPos, boolean preferParent) {
        // A position of -1 means there is no target.
        if (lookForPos == -1) {
            return null;
        }
        LayoutNode apt = null;
        LayoutNode parentCurrent = null;
        // Walks every node through nextNode. At a TailLink it continues from the linked page, and
        // at a Branch from its first row. The loop does not stop at a match, so a later node with
        // the same position is handled too and its result is returned.
        for (LayoutNode n = tool.getBranch().resetRow(); n != null; n = n.nextNode()) {
            if (n instanceof SyntaxNode) {
                if (lookForPos == ((SyntaxNode) n).position) {
                    apt = n;
                    SyntaxNode node = (SyntaxNode) apt;

                    // expand all ancestors
                    Branch pl = apt.getParentPage();
                    while (pl != null) {
                        pl.setEnabled(true);
                        pl = pl.getParentPage();
                    }
                    Leaf lf = null;
                    // For a Leaf, the target becomes the token chosen by findLastChild, which may
                    // be null.
                    if (apt instanceof Leaf) {
                        lf = (Leaf) apt;
                        apt = findLastChild(lf);
                    }
                    parentCurrent = apt;
                    // An empty target cannot be selected, so the next visible node stands in for
                    // it.
                    if (parentCurrent != null && parentCurrent.isEmpty()) {
                        parentCurrent = parentCurrent.nextVisible();
                    }

                    // With preferParent, for a node that is neither slash nor block, the selection
                    // moves to the first row of an attached DocTag found before its outermost
                    // owner, and that tag is expanded.
                    if (preferParent && !node.isSlash() && !node.isBlockNode()) {
                        DocTag ca = findMarkedLink((SyntaxNode) apt);
                        if (ca != null) {
                            ca.setEnabled(true);
                            parentCurrent = ca.resetRow();
                        }
                    }

                    // The frame holding the target is expanded: the leaf's anchor, or for a brace
                    // token the anchor of the nearest enclosing Leaf.
                    Branch prev;
                    if (lf != null) {
                        prev = findFirstFrame(lf);
                    } else {
                        prev = findFirstFrame((SyntaxNode) apt);
                    }
                    if (prev != null) {
                        prev.setEnabled(true);
                    }

                    // The view is refreshed and its scroll reapplied after expanding, so centring
                    // uses the new layout.
                    tool.refreshCurrent();
                    tool.moveTo(false, tool.getScrollY(), false);
                    tool.scrollXTo(0);

                    if (preferParent && parentCurrent != null && parentCurrent != apt && !apt.isEmpty()) {
                        tool.selectItem(parentCurrent, false);
                        tool.centerOn(apt, false);
                    } else if (!apt.isEmpty()) {
                        tool.centerOn(apt, false);
                    } else {
                        tool.centerOn(parentCurrent, false);
                    }
                }
            } else if (n instanceof TailLink) {
                n = ((AbstractLink) n).getPage();
            } else if (n instanceof Branch) {
                n = ((Branch) n).resetRow();
            }
        }

        // An empty result is replaced by the visible node chosen above.
        if (parentCurrent != null && apt != null && apt.isEmpty()) {
            apt = parentCurrent;
        }
        return apt;
    }

    // selects the first visible node from n on, expanding its collapsed ancestors
    public static LayoutNode selectTarget(SchematicTool tool, LayoutNode n) {
        // Leading empty nodes are skipped; null is returned if no visible node follows.
        while (n != null && n.isEmpty()) {
            n = n.nextVisible();
        }
        if (n == null) {
            return null;
        }
        LayoutNode apt = n;
        boolean updated = false;
        // Climbs all parents, enabling each one whose detach() is false, and refreshes only if one
        // changed.
        while (n != null) {
            Branch pl = n.getParentPage();
            if (pl != null) {
                if (!pl.detach()) {
                    pl.setEnabled(true);
                    updated = true;
                }
                n = pl;
            } else {
                break;
            }

        }
        LayoutNode ret = apt;
        if (updated) {
            tool.refreshCurrent();
            tool.moveTo(false, tool.getScrollY(), false);
        }

        tool.scrollXTo(0);
        tool.centerOn(apt, false);

        return ret;
    }

    /**
     * Needs a node whose setFlipped() is true.
     */
    public static final DocTag findMarkedLink(SyntaxNode l) {
        if (l == null) {
            return null;
        }
        if (!l.setFlipped()) {
            return null;
        }
        // Climbs to the topmost owner, then looks backward past Spacers for an attached DocTag
        // directly before it.
        while (l.findOwnerRoot() != null) {
            l = (SyntaxNode) l.findOwnerRoot();
        }
        LayoutNode marker = l.prevNode();
        while (marker != null && marker instanceof Spacer) {
            marker = marker.prevNode();
        }
        if (marker instanceof DocTag && ((DocTag) marker).isAttached()) {
            return (DocTag) marker;
        } else {
            return null;
        }
    }

    /**
     * If no SyntaxNode follows the tag, the tag's owner leaf supplies markLast, or clearActive
     * when markLast is null; without an owner leaf the result is null.
     */
    public static final ClassInfo resolveSource(DocTag urldeclaringmethod) {
        SyntaxNode p = findNextSibling(urldeclaringmethod);
        if (p == null) {
            p = SyntaxNode.findOwnerLeaf(urldeclaringmethod);
            if (p == null) {
                return null;
            }
            if (p.markLast() != null) {
                return p.markLast();
            } else {
                return p.clearActive();
            }
        }
        int kind;
        // A flipped next node of kind 4 or 5 climbs through findOwner until some node has
        // markLast; any other node answers with clearActive.
        if (p.setFlipped() && ((kind = p.getKind()) == 4 || kind == 5)) {
            while (p.markLast() == null) {
                p = (SyntaxNode) p.findOwner();
            }
            return p.markLast();
        } else {
            return p.clearActive();
        }
    }

    /**
     * Returns the first SyntaxNode after l in nextNode order, which need not share l's parent.
     */
    public static final SyntaxNode findNextSibling(LayoutNode l) {
        if (l == null) {
            return null;
        }
        l = l.nextNode();
        while (l != null && !(l instanceof SyntaxNode)) {
            l = l.nextNode();
        }
        if (l == null) {
            return null;
        }
        SyntaxNode sln = (SyntaxNode) l;
        return sln;
    }

    /**
     * Only scope leaves give a token; otherwise the result is null.
     */
    public static final Token findLastChild(Leaf lf) {
        Token apt = null;
        // For an anonymous class, the climb starts one owner above a separator link and stops at
        // the token whose owner is field kind 4; in other cases it stops at the first name node.
        // The climb yields null when it runs out of owners.
        if (lf.isScope()) {
            if (lf.isAnonClass()) {
                Token tn = lf.getLink();
                if (tn.isSeparator()) {
                    tn = tn.findOwner();
                }
                while (tn != null) {
                    if (tn.findOwner().isFieldKind4()) {
                        break;
                    }
                    tn = tn.findOwner();
                }
                apt = tn;
            } else {
                Token tn = lf.getLink();
                while (tn != null) {
                    if (tn.isNameNode()) {
                        break;
                    }
                    tn = tn.findOwner();
                }
                apt = tn;
            }
        }
        return apt;
    }

    /**
     * Tokens other than a Leaf or a brace have no frame and give null.
     */
    private static final Branch findFirstFrame(Token lf) {
        if (lf == null) {
            return null;
        }
        if (lf instanceof Leaf) {
            return ((Leaf) lf).anchor;
        } else if (lf.isOpenBrace() || lf.isCloseBrace()) {
            do {
                lf = lf.findOwner();
                if (lf == null) {
                    return null;
                }
            } while (!(lf instanceof Leaf));
            return ((Leaf) lf).anchor;
        } else {
            return null;
        }
    }

    /**
     * The displayed panel, set by createView and dropped by isLast.
     */
    private ToolbarPanel activeState = null;

    /**
     * Saves the scroll offset and records branch expansion so the next attach can restore both.
     */
    public void isLast() {
        if (activeState != null && activeState.tool != null) {
            savedOffset = activeState.tool.getScrollY();
            visitState.markOne(activeState.tool.getBranch());

        } else {
            savedOffset = 0;
        }
        this.activeState = null;
        if (AppFiles.debug) {
            System.out.println("saveStateJustBeforeAreaIsUnvisualized, rmember to stop threads later on, jurl: " + this);
        }
    }

    /**
     * No worker runs for this page, so a stop request only logs in debug mode.
     */
    public void getDepth() {
        if (AppFiles.debug) {
            System.out.println("ignoring userPressedStopButton, jurl: " + this);
        }
    }

    public final BaseTimelineView hasLink() {
        if (activeState != null) {
            return activeState.tool;
        } else {
            return null;
        }
    }

    /**
     * Returns null once the item has left the current tree. Otherwise it returns a view over an
     * empty, enabled anchor that attach fills later.
     */
    public SceneNode createView(BrowserWindow ac, FontSet cs) {
        if (findPreviousSibling() == null) {
            this.activeState = null;
            return this.activeState;
        }
        SyntaxNode.Anchor p2 = new SyntaxNode.Anchor(null);
        p2.setEnabled(true);
        SchematicTool tool = new SchematicTool(null, 0, TextStyles.defaultColor, p2, cs, ac.margin);
        this.activeState = new ToolbarPanel(tool);
        return this.activeState;
    }

    public void attach(BrowserWindow ac) {
        if (activeState == null) {
            return;
        }
        CacheItem ls = findPreviousSibling();
        if (ls == null) {
            return;
        }
        // A pending snapshot is used once; otherwise a new one is built with all fields at the
        // window margin width.
        SyntaxNode.Anchor mark = null;
        if (pendingSnapshot != null) {
            mark = pendingSnapshot;
            pendingSnapshot = null;
        } else {
            mark = createSnapshot(ls, true, ac.margin);
        }
        if (mark == null) {
            return;
        }
        // Source annotation is started on the snapshot's item before the tree is shown.
        applyTo(mark.source, mark);
        mark.setEnabled(true);

        if (mark.source != null) {
            SchematicTool tool = activeState.tool;
            tool.setParentAndMoveAnimated(false, mark, false);
            // A requested position takes priority over the saved state.
            if (pendingIndex != -1) {
                // jump to the requested position
                LayoutNode caret = locateTarget(tool);
                final LayoutNode apt = caret;
                if (apt != null) {
                    // A Leaf target is replaced by its name token, which may be null, before it is
                    // handed to setPending.
                    final LayoutNode apt2 = apt instanceof Leaf ? findLastChild((Leaf) apt) : apt;
                    tool.setPending(apt2);
                }
                // Cleared so that later attaches restore the saved state instead of jumping again.
                pendingIndex = -1;
            } else {
                // restore the saved expansion state and offset
                visitState.markFrom(tool.getBranch());

                // Expansion changed through the replay, so the view is refreshed before the saved
                // offset is applied.
                tool.refreshCurrent();

                tool.moveTo(false, savedOffset);
            }
            activeState.refresh();
        }
    }

    private final void applyTo(CacheItem target, final Branch mark) {
        SourceAnnotatingThread.start2(target, mark, SourceAnnotatingThread.buildList(target, mark));
    }
}
