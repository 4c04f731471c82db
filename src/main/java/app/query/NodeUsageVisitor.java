/*
 * Walks a branch tree as a Branch.Visitor and keeps the branch currently open in node, which
 * nodeOf reports to other classes of the package. For each token of kind 3, it resolves the
 * owner's full name through the TypeRelation against the shared flagged visitor. When that leaves
 * the visitor unflagged, it appends a UsageItem for the token to the caller's list.
 */
package app.query;

import app.types.TypeRelation;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.tree.Token;
import naja.buffer.ObjectList;
import naja.table.XString;
import app.colorize.MissingPackageChecker;
import app.colorize.SchematicTool;

/*
 * Visitor that queues a check for each type reference whose name is not resolved.
 */
class NodeUsageVisitor extends Branch.Visitor {

    NodeUsageVisitor(UnresolvedImportQuery.ImportCheck outerCheck, SchematicTool tool, MissingPackageChecker.FlaggedVisitor flaggedvisitor, 
            TypeRelation typerelation, UnresolvedImportQuery.ImportCheck importCheck, ObjectList list) {
        node = null;
        context = tool;
        visited = flaggedvisitor;
        matcher = typerelation;
        owner = importCheck;
        queue = list;
        outer = outerCheck;
    }

    public void visitBranch(Branch branch) {
        node = branch;
    }

    public boolean shouldEnter(Branch branch) {
        node = branch;
        // Returns true only for the branch identical to the tool's getParentCopy(); node is
        // updated in either case.
        return branch == context.getParentCopy();
    }

    public void leaveBranch(Branch branch) {
        node = branch.getParentPage();
    }

    public void visitElement(LayoutNode layoutnode) {
        if (!(layoutnode instanceof Token)) {
            return;
        }
        Token token = (Token)layoutnode;
        if (token.getKind() != 3) {
            return;
        }
        XString xstring = token.findOwner().getFullName();
        // setFlagged runs before resolveSuper on the same visitor, and the check below reads the
        // flag after resolution, so these two calls must stay in this order.
        visited.setFlagged(xstring);
        matcher.resolveSuper(xstring, null, visited);
        if (!visited.isFlagged()) {
            UsageItem element = new UsageItem(this, layoutnode, owner);
            queue.add(element);
        }
    }

    static Branch nodeOf(NodeUsageVisitor nodeusagevisitor) {
        return nodeusagevisitor.node;
    }

    private final UnresolvedImportQuery.ImportCheck outer;
    private final SchematicTool context;
    private final MissingPackageChecker.FlaggedVisitor visited;
    private Branch node;
    private final TypeRelation matcher;
    private final UnresolvedImportQuery.ImportCheck owner;
    private final ObjectList queue;
}
