/*
 * Closing marker of a branch's child list; its paired head is found through the owning branch.
 */
package app.text.core;

public class TailLink extends AbstractLink {

    public final HeadLink hasFlagTwo() {
        return getPage().resetRow();
    }

    public TailLink(Branch page) {
        super(page);
    }
}
