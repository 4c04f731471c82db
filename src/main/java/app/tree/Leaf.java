package app.tree;

import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.TailLink;
import naja.table.CharString;
import naja.table.XString;

/**
 * A braced group of the source view: the opening token of a "{ ... }" pair. Its children sit in
 * its anchor page, whose head and tail links show the braces; a folded page shows "{...}". The
 * leaf keeps what its token declares: the class (scope) or the block (declaration).
 */
public class Leaf extends SyntaxNode {

    public final Anchor anchor;           // the page that holds the group's children
    public final ClassInfo scope;         // the class this group is the body of, if any
    public final ChainLink declaration;   // the block this group opens, if any
    public final int leafKind;            // the token's role
    public final int endIndex;            // token index of the group's closing token

    public Leaf(SyntaxNode2 token) {
        super(token);
        // The anchor gets this leaf before scope, declaration and the other fields are set.
        this.anchor = new Anchor(this);
        this.scope = token.markLast();
        this.declaration = token.isLast();
        this.leafKind = token.role;
        // The parent8 of the opening token is taken as the closing token.
        this.endIndex = token.parent8.index;
    }

    public int getCategory() {
        return leafKind;
    }

    /**
     * The page holding the children of a leaf; its head link is made on first use.
     */
    public static class Anchor extends Branch {
        public final Leaf leaf;

        public Anchor(Leaf leaf) {
            super();
            this.leaf = leaf;
        }

        protected HeadLink isActive() {
            // Each call builds a new Open, and with it a new Close, for this page.
            return new Block.Open(this);
        }

        /** shown while the group is folded; a press on it opens the group */
        public CharString getText() {
            // Interned, so every call returns the same XString for "{...}".
            return XString.intern("{...}");
        }
    }

    /**
     * The links around a group's children, shown as its braces.
     */
    public static final class Block {
        public static final class Open extends HeadLink {
            public Open(Branch page) {
                // Both braces are tied to the same page, so they always come in pairs.
                super(page, new Close(page));
            }

            public CharString getText() {
                return XString.intern("{");
            }
        }

        public static final class Close extends TailLink {
            public Close(Branch page) {
                super(page);
            }

            public CharString getText() {
                return XString.intern("}");
            }
        }
    }
}
