package app.tree;

import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;
import naja.table.XString;

/**
 * A comment block of the source view: a page holding the comment's layout nodes. mode 1 is a
 * line comment (//), 2 a block comment, 3 a doc comment; its head and tail links stand for the
 * comment's opening and closing marks.
 */
public class DocTag extends Branch {

    public final int mode;
    public boolean flagged = false;  // set when a search found a match inside this comment
    public int state = 0;            // inline tag pass: 0 not done, 1 done strict, 2 done loose

    public DocTag(int mode, LayoutNode columns) {
        super(columns);
        this.mode = mode;
    }

    /** the comment's nodes are about to change: a search hit marked on it no longer holds */
    public final void resetState() {
        // The inline tag state is left as it is, so this reset does not make the tag pass run
        // again.
        flagged = false;
    }

    /** a line comment; runs of them are shown and hidden together */
    public final boolean isBus() {
        return mode == 1;
    }

    /** a doc comment, attached to the declaration that follows it */
    public final boolean isAttached() {
        return mode == 3;
    }

    /**
     * Each call makes a new head link, and with it a new tail link, both on this same page.
     */
    protected HeadLink hasFlagTwo() {
        return new Ref(this);
    }

    /** shown while the comment is folded; a press on it opens the comment */
    public CharString getText() {
        return XString.intern(mode == 1 ? "//..." : "/*...*/");
    }

    /**
     * The head link of a comment; copied text gets the comment's opening mark.
     */
    public static final class Ref extends HeadLink {
        public Ref(Branch page) {
            super(page, new Link(page));
        }

        public void writeTo(GrowableCharBuffer buf) {
            buf.appendText(getText());
        }

        public CharString getText() {
            // Any mode other than 1 and 3 gets the plain block opening.
            int m = ((DocTag) getPage()).mode;
            return XString.intern(m == 1 ? "//" : (m == 3 ? "/**" : "/*"));
        }
    }

    /**
     * The tail link of a comment; copied text gets the closing mark, none for a line comment.
     */
    public static final class Link extends TailLink {
        public Link(Branch page) {
            super(page);
        }

        public void writeTo(GrowableCharBuffer buf) {
            if (((DocTag) getPage()).mode != 1) {
                buf.write("*/");
            }
        }

        public CharString getText() {
            // A line comment has no closing mark, so this returns null while writeTo writes
            // nothing; callers of getText must allow for the null.
            return ((DocTag) getPage()).mode == 1 ? null : XString.intern("*/");
        }
    }
}
