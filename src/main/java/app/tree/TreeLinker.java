/*
 * Annotates the SyntaxNode2 nodes of a Resolution by serving as the callback target of a
 * TreeParser. assignScope resets the walk state and runs walkRange over every node; the parser
 * calls back into the hooks below, which write levels, roles and subkinds, and applyChange groups
 * sibling ranges and recurses into the span between a node and its parent8 partner through
 * walkChildren. The fields parent, first, open and current carry state between callbacks, and
 * walkChildren saves and restores parent so that nesting works. With verification on,
 * checkAssociations then matches the scope's LinkedInfo tree against the annotated nodes.
 * traverser and range must be assigned before assignScope, since walkRange dereferences both.
 */
package app.tree;

import app.tree.Node;
import app.parser.TreeParser;
import naja.buffer.ObjectList;
import naja.table.XString;
import opcode.dispatch.TreeWalker;

public final class TreeLinker extends TreeWalker {

    // ================================================================
    //  Fields
    // ================================================================

    public TreeParser traverser;
    /**
     * NodeRange whose window walkRange narrows for each nested walk and restores afterwards.
     */
    public NodeRange range;

    private CacheItem scope    = null;
    /**
     * Dotted name read from the sibling after the first top-level range of level 2; assignScope
     * compares it with the scope key.
     */
    private XString   current  = null;
    /**
     * Both flags are set true in assignScope and are cleared only during the top-level walk.
     */
    private boolean   first    = true;
    private boolean   open     = true;
    /**
     * Node whose children are being walked, or null at top level; entryCode, exitCode and
     * applyChange all read it.
     */
    private SyntaxNode2 parent   = null;

    /**
     * Nodes of item role kind met during the walk; checkAssociations requires each of them to have
     * received a declaredItem.
     */
    private final ObjectList visited;

    // ================================================================
    //  Construction
    // ================================================================

    public TreeLinker() {
        visited = new ObjectList(300, 100);
    }

    // ================================================================
    //  Node hooks
    // ================================================================

    /** Clears the links of the node. */
    public final void opA(Node node, int index) {
        ((SyntaxNode2) node).resetLinks();
    }

    /** Stores the level on the node. */
    protected final void writeOp(Node node, int level) {
        ((SyntaxNode2) node).level = level;
    }

    /** Marks the node as a boundary. */
    protected final void writeRef(Node node) {
        ((SyntaxNode2) node).isBoundary = true;
    }

    /** Not expected to be called on the linker. */
    protected final void applyMove(Node from, int fromIndex, Node to, int toIndex) {
        throw new RuntimeException("not expecting this call");
    }

    /**
     * Computes the role code for an entry point from the current
     * parent node.  Returns 0 if there is no applicable code.
     */
    private int entryCode() {
        SyntaxNode2 meta = null;
        if (parent == null)
            return 0;

        // Only a parent that applyChange has marked as a group start can yield a code. Example: a
        // group-start parent with role 2 gives 10, role 9 gives 9, role 5 gives 7.
        int role = parent.role;
        if (role == 0 || !parent.isGroupStart)
            return 0;

        if (role == 9)
            return 9;
        if (role == 1 || role == 2 || role == 3)
            return 10;
        return 7;
    }

    /**
     * Computes the subkind code for an exit point from the current
     * parent node.  Returns 0 if there is no parent.
     */
    private int exitCode() {
        SyntaxNode2 meta = null;
        if (parent == null)
            return 0;

        int role = parent.role;

        // Gives 5 for an item-role-kind parent and 6 otherwise; a subkind of 6 is what makes
        // applyChange add a node to its parent's cached chain.
        if (parent.isItemRoleKind())
            return 5;

        return 6;
    }

    // ================================================================
    //  Range handling
    // ================================================================

    /**
     * Either clears the links of the nodes from {@code from} to
     * {@code to}, or marks them as a group owned by the current parent
     * and walks the children of every node that has a role.
     */
    protected final void applyChange(Node from, int fromRef, Node to, int levelOp) {
        SyntaxNode2 a = (SyntaxNode2) from;
        SyntaxNode2 b = (SyntaxNode2) to;
        SyntaxNode2 previous = null;
        SyntaxNode2 macro = null;

        // The level written earlier by writeOp decides whether this range is kept or reset.
        int step = a.level;
        boolean reset = false;

        // At top level, level 2 is kept only as the very first range and supplies the name, level
        // 3 only until a level 4 or 5 range has been seen, and levels 4 and 5 always; any other
        // level is reset.
        if (parent == null) {
            if (step == 2 && first) {
                current = NameUtil.readDottedName(a.nextSibling2());
            } else if (step == 3 && open) {
                // accepted while open is set
            } else if (step == 4 || step == 5) {
                open = false;
            } else {
                reset = true;
            }
            first = false;
        } else {
            // Inside a parent with role 1, 2 or 3, levels 2 and 3 are reset; inside any other
            // parent, levels 2, 3, 6 and 7 are reset.
            int role = parent.role;
            if (role == 1 || role == 2 || role == 3) {
                if (step == 2 || step == 3) {
                    reset = true;
                }
            } else if (step == 2 || step == 3 ||
                       step == 6 || step == 7) {
                reset = true;
            }
        }

        // A rejected range has its links cleared sibling by sibling from a to b and gets no
        // further annotation; b must be reachable from a through nextSibling2.
        if (reset) {
            SyntaxNode2 walk = a;
            while (true) {
                // For a prefix node, every token from it up to, but not including, the token after
                // its parent8 is cleared, so the whole span is reset, not just the node.
                if (walk.isPrefixNode()) {
                    SyntaxNode2 loop = walk.parent8.nextToken();
                    SyntaxNode2 token = walk;
                    while (token != loop) {
                        token.resetLinks();
                        token = token.nextToken();
                    }
                } else {
                    walk.resetLinks();
                }
                if (walk == b)
                    break;
                walk = walk.nextSibling2();
            }
            return;
        }

        a.leftBounded = true;
        b.rightBounded = true;

        SyntaxNode2 walk = a;
        while (true) {
            walk.isGroupStart = true;
            walk.owner = parent;

            // A node with a role has its partner's links cleared and is walked into with itself as
            // parent; item-role-kind nodes are also recorded in visited for the later declaredItem
            // check.
            if (walk.role != 0) {
                if (walk.isItemRoleKind()) {
                    visited.add(walk);
                }
                walk.parent8.resetLinks();
                walkChildren(walk);
            }

            // Prepending through cachedLast leaves the parent's chain in reverse walk order.
            if (walk.subkind == 6) {
                // prepend to the parent's list of cached nodes
                walk.cachedLast = parent.cachedFirst;
                parent.cachedFirst = walk;
            }

            if (walk == b)
                break;
            walk = walk.nextSibling2();
        }
    }

    // ================================================================
    //  Main API
    // ================================================================

    final boolean assignScope(Resolution resolution, CacheItem created) {
        return assignScope(resolution, created, true);
    }

    public final boolean assignScope(Resolution resolution, CacheItem created, boolean verify) {
        // All walk state is reset here, so state from an earlier call does not carry into this
        // one.
        resolution.owner = created;
        scope   = created;
        current = null;
        first   = true;
        open    = true;
        parent  = null;
        visited.clear();

        // Covers indices 0 to count - 1; with count 0, walkRange returns at once.
        walkRange(resolution, 0, resolution.count - 1);

        if (!verify)
            return true;

        // Compared with !=, so the name read must be the same XString object as the key, not
        // merely equal text; a top level that never kept a level 2 range leaves current null.
        boolean nameError = (current != created.getKey());
        // checkAssociations also fills declaredItem and rawItem on matching nodes, and it runs
        // even when the name check has already failed.
        boolean assocError = !checkAssociations(resolution, created, visited);
        visited.clear();

        // Succeeds only if the name and the associations match.
        return !(nameError || assocError);
    }

    // ================================================================
    //  Association checking (called from assignScope)
    // ================================================================

    static final boolean checkAssociations(Resolution resolution, CacheItem scope, ObjectList visited) {
        resolution.owner = scope;

        int errors = 0;
        // Children are followed through getNextSibling, so they are visited from the last added to
        // the first.
        LinkedInfo child = scope.children;
        while (child != null) {
            errors += checkNode(child, resolution);
            child = child.getNextSibling();
        }

        // The visited scan runs only when the tree check found no errors, so a visited node
        // missing its declaredItem adds to the count only when the tree itself matched.
        if (errors == 0) {
            for (int i = 0; i < visited.size(); i++) {
                SyntaxNode2 meta = (SyntaxNode2) visited.get(i);
                if (meta.declaredItem == null)
                    errors++;
            }
        }

        if (errors > 0) {
            System.out.println("++++++++ OOPS, assoc errors: " + errors +
                " in " + scope.getName() +
                ", thread: " + Thread.currentThread());
        }

        return errors == 0;
    }

    static final int checkNode(LinkedInfo info, Resolution resolution) {
        int errors = 0;

        // A ClassInfo must land on a node accepted by matchesAssoc; a mismatch prints diagnostics
        // and throws instead of adding to the count, while a match stores the ClassInfo as
        // declaredItem.
        if (info instanceof ClassInfo) {
            ClassInfo cx = (ClassInfo) info;
            SyntaxNode2 n = resolution.nodeAt(cx.depth);
            if (!matchesAssoc(n, cx)) {
                System.out.println("+++, assoc error in " + info.getBinding().getName() +
                                   ", thread: " + Thread.currentThread());
                System.out.println("  assoc prob: " + n.getHalf(5)
                                   + ", " + cx.qualifiedName);
                System.out.println("     a.gt(0): " + resolution.nodeAt(0).getHalf(10));
                System.out.println("           a: " + resolution);
                System.out.println("     a.next_: " + resolution.count);
                throw new RuntimeException("fuck");
            } else {
                n.declaredItem = cx;
            }
        } else {
            // Any other LinkedInfo is cast to ChainLink; a missing node, or one without a raw
            // item, counts one error, and otherwise the link is stored as rawItem.
            ChainLink ax = (ChainLink) info;
            SyntaxNode2 n = resolution.nodeAt(ax.depth);
            if (n == null || !n.hasRawItem())
                errors++;
            else
                n.rawItem = ax;
        }

        // The descent starts at getFirstChild and then follows getNextSibling, the same way the
        // top level does.
        LinkedInfo child = info.getFirstChild();
        while (child != null) {
            errors += checkNode(child, resolution);
            child = child.getNextSibling();
        }

        return errors;
    }

    private static boolean matchesAssoc(SyntaxNode2 meta, ClassInfo cx) {
        // Example: a class ClassInfo on a group-start, item-role-kind node of role 3 fails, and
        // with role 1 it passes; a ClassInfo for which none of isClass, isInterface or
        // isAnonymousClass holds passes with any role.
        if (meta == null || !meta.isGroupStart || !meta.isItemRoleKind())
            return false;
        int role = meta.role;
        if (cx.isClass() && role != 1)
            return false;
        if (cx.isInterface() && role != 3)
            return false;
        if (cx.isAnonymousClass() && role != 2)
            return false;
        return true;
    }

    // ================================================================
    //  walkChildren — iterate children of a parent node
    // ================================================================

    /**
     * Walks the nodes between {@code p} and its partner with
     * {@code p} as the current parent.
     */
    private final void walkChildren(SyntaxNode2 p) {
        SyntaxNode2 save = parent;
        parent = p;
        // The children are the nodes strictly between p and its partner: with p at 10 and parent8
        // at 15, indices 11 to 14 of p.tokens.
        int gt1 = p.index + 1;
        int gt2 = p.parent8.index - 1;
        walkRange(p.tokens, gt1, gt2);
        parent = save;
    }

    // ================================================================
    //  walkRange — TreeParser-based body traversal
    // ================================================================

    public final void walkRange(Resolution resolution, int low, int high) {
        if (low > high)
            return;

        TreeParser parser = this.traverser;
        // The current window and parser position are saved so that a walk nested inside a tryParse
        // callback can hand both back to the outer walk.
        int save1 = range.getLow();
        int save2 = range.getHigh();

        Node start = parser.currentNode2;

        range.setRange(resolution, low, high);
        parser.setCurrentNode(resolution.nodes[low]);

        // A failed tryParse clears the node's links and moves the parser to adapter.nextOf(node),
        // so the loop still advances when no rule applies.
        while (traverser.currentNode2 != null) {
            Node node = parser.currentNode2;
            if (!parser.tryParse()) {
                ((SyntaxNode2) node).resetLinks();
                parser.setCurrentNode(parser.adapter.nextOf(node));
            }
        }

        range.setRange(resolution, save1, save2);
        parser.setCurrentNode(start);
    }

    // ================================================================
    //  Role and subkind setters
    // ================================================================

    /* --- Computed codes --- */

    public void opM(Node node, int p) { ((SyntaxNode2) node).role    = entryCode(); }
    /**
     * opM and opV store codes computed from the current parent, so they rely on walkChildren
     * having set it; at top level both give 0.
     */
    public void opV(Node node, int p) { ((SyntaxNode2) node).subkind = exitCode();  }

    /* --- Roles --- */

    public void opG(Node node, int p) { ((SyntaxNode2) node).role    = 1; }
    public void opH(Node node, int p) { ((SyntaxNode2) node).role    = 2; }
    public void opI(Node node, int p) { ((SyntaxNode2) node).role    = 3; }
    public void opJ(Node node, int p) { ((SyntaxNode2) node).role    = 4; }
    public void opK(Node node, int p) { ((SyntaxNode2) node).role    = 5; }
    public void opL(Node node, int p) { ((SyntaxNode2) node).role    = 6; }

    /* --- Further roles and subkinds --- */

    public void opO(Node node, int p) { ((SyntaxNode2) node).role    = 7; }
    public void opP(Node node, int p) { ((SyntaxNode2) node).role    = 8; }
    public void opQ(Node node, int p) { ((SyntaxNode2) node).role    = 9; }
    public void opR(Node node, int p) { ((SyntaxNode2) node).subkind = 1; }
    public void opS(Node node, int p) { ((SyntaxNode2) node).subkind = 2; }
    public void opT(Node node, int p) { ((SyntaxNode2) node).subkind = 3; }
    public void opU(Node node, int p) { ((SyntaxNode2) node).subkind = 4; }
    public void opW(Node node, int p) { ((SyntaxNode2) node).subkind = 7; }
    public void opX(Node node, int p) { ((SyntaxNode2) node).subkind = 8; }
    public void opY(Node node, int p) { ((SyntaxNode2) node).subkind = 9; }
    public void opB(Node node, int p) { ((SyntaxNode2) node).subkind = 12; }
    public void opC(Node node, int p) { ((SyntaxNode2) node).subkind = 13; }
    public void opD(Node node, int p) { ((SyntaxNode2) node).subkind = 11; }
    public void opE(Node node, int p) { ((SyntaxNode2) node).subkind = 10; }

    /* --- Subkinds over a range, every second node (Bn, Bo, Bp, Br) --- */

    public void opBn(Node from, int fromIndex, Node to, int toIndex) {
        // Sets the subkind on from and on every second sibling after it, stopping only on reaching
        // to, so to must lie an even number of siblings after from. Example: siblings 0 to 4 with
        // from at 0 and to at 4 mark 0, 2 and 4.
        SyntaxNode2 node = (SyntaxNode2) from;
        while (true) {
            node.subkind = 14;
            if (node == to) break;
            node = node.nextSibling2().nextSibling2();
        }
    }

    public void opBo(Node from, int fromIndex, Node to, int toIndex) {
        SyntaxNode2 node = (SyntaxNode2) from;
        while (true) {
            node.subkind = 15;
            if (node == to) break;
            node = node.nextSibling2().nextSibling2();
        }
    }

    public void opBp(Node from, int fromIndex, Node to, int toIndex) {
        SyntaxNode2 node = (SyntaxNode2) from;
        while (true) {
            node.subkind = 17;
            if (node == to) break;
            node = node.nextSibling2().nextSibling2();
        }
    }

    public void opBr(Node from, int fromIndex, Node to, int toIndex) {
        SyntaxNode2 node = (SyntaxNode2) from;
        while (true) {
            node.subkind = 16;
            if (node == to) break;
            node = node.nextSibling2().nextSibling2();
        }
    }

}
