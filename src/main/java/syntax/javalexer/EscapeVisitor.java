/*
 * Callbacks for each escape kind that JavaLexer.visitEscape recognizes. Each one receives the
 * source after it has moved past the escape, and octal is called only after the trailing digits
 * are consumed.
 */
package syntax.javalexer;

public abstract class EscapeVisitor {
    public abstract void backspace(CharSource source);

    public abstract void tab(CharSource source);

    public abstract void newline(CharSource source);

    public abstract void formFeed(CharSource source);

    public abstract void carriageReturn(CharSource source);

    public abstract void doubleQuote(CharSource source);

    public abstract void singleQuote(CharSource source);

    public abstract void backslash(CharSource source);

    public abstract void octal(CharSource source);
}
