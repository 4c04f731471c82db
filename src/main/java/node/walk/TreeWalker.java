package node.walk;

import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;

/**
 * Debug dump of a layout tree (Composer in debug mode): prints every node on a line of its own,
 * indented by its depth. A nested branch shows as its head link, its children and its tail link.
 */
public class TreeWalker extends Branch.Visitor {

    private int depth = 0;

    public void walk(Branch root, int depth) {
        // The depth is reset on every walk, so one walker can be reused for several trees.
        this.depth = depth;
        root.accept(this);
    }

    public void visitBranch(Branch page) {
        print(page);
        depth++;
    }

    public void visitElement(LayoutNode element) {
        // The depth drops before a tail link prints, so the tail lines up with its head link and
        // the children stay one level in.
        if (element instanceof TailLink)
            depth--;
        print(element);
        if (element instanceof HeadLink)
            depth++;
    }

    private void print(LayoutNode node) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < depth; i++)
            line.append("  ");
        System.out.println(line.append(node));
    }
}
