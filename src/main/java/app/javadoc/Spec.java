package app.javadoc;

/**
 * Spec for a node.
 */

public class Spec {
    
    /**
     * Indent of the node's content.
     */
    
    public final int indent;
    
    /**
     * Block state of the node.
     */
    
    public final boolean block;
    
    /**
     * An array of String arguments if the node needs one.
     */
    
    public final String[] args;
    
    /**
     * Construct a spec for a node.
     */
    
    public Spec(int kind, boolean inline, String[] args) {
        this(kind, inline, args, null);
    }
    
    /**
     * extraEvents is accepted but not stored, so the public constructor's null has no effect.
     */
    private Spec(int kind, boolean inline, String[] args,
                 String[] extraEvents) {
        this.indent = kind;
        this.block = inline;
        this.args = args;
    }
    
}

///
/// end of file
///
