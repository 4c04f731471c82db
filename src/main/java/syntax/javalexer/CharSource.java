/*
 * Abstract character cursor: current, advance and atEnd read forward, mark and reset backtrack,
 * and text and segment return what was consumed since the mark.
 */
package syntax.javalexer;

import app.list.CharBuilder;
import naja.table.XString;

public abstract class CharSource {

    public static final char EOF = (char) -1;

    public abstract char current();
    public abstract void advance();
    public abstract boolean atEnd();

    public abstract void mark();
    public abstract CharSource reset();

    public abstract String text();
    public abstract XString segment();
    
    public final CharBuilder buffer = new CharBuilder(100);
}
