package app.match.search;

import app.text.core.ConstantNode;

/**
 * Header of one group of search results, such as "Types:". It keeps the group's kind, the level
 * it is shown at (0 a sample, 1 none, 2 all) and how many entries are left out, so a press on it
 * can show them all or fold the group. Records passed back to the builder have no label.
 */
public class ResultsGroup extends ConstantNode {

    public final int kind;
    public final int level;
    /** Entries not shown; more than zero means a press shows them all. */
    public final int total;

    /**
     * The size of the group is shown by the count node after the header, so it is not kept.
     */
    public ResultsGroup(String label, int kind, int level, int size, int more) {
        super(label);
        this.kind = kind;
        this.level = level;
        // total is taken from more, the count of left-out entries, not from size, which is not
        // stored.
        this.total = more;
    }
}
