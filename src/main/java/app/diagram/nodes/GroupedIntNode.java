package app.diagram.nodes;

import app.text.core.ConstantNode;
import naja.table.CharString;

/**
 * Text node that shows a count with its digits grouped in threes, as GroupedLongNode does, and
 * keeps the count.
 */
public class GroupedIntNode extends ConstantNode {

    /**
     * Kept as given; the shown text is made once, in the constructor, from the same n.
     */
    private final int value;

    public final int getValue() {
        return value;
    }

    /**
     * The int widens to long, so grouping matches GroupedLongNode.format exactly, negatives
     * included.
     */
    public static CharString format(int n) {
        return GroupedLongNode.format(n);
    }

    public GroupedIntNode(int n) {
        super(format(n));
        this.value = n;
    }
}
