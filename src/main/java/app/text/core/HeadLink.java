/*
 * Opening marker of a branch's child list; it keeps its paired tail and links that tail directly
 * after itself when constructed.
 */
package app.text.core;

import app.list.ListOps;

public class HeadLink extends AbstractLink {

    public final TailLink hasFlagTwo() {
        return tail2;
    }

    public HeadLink(Branch page, TailLink tail) {
        super(page);

        this.tail2 = tail;
        ListOps.insertAfter(this, tail);
    }

    private final TailLink tail2;
}
