/*
 * Turns a slice of Javadoc comment content into a ParagraphLayout by feeding it through HtmlParser
 * into an HtmlTreeBuilder, then returning that builder's current frame. printTree prints a layout
 * as plain text for debugging, one output line per ChainNode.
 */
package app.javadoc;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import app.text.rule.ScaledWidthRule;
import html.parser.HtmlParser;
import syntax.javalexer.CharArraySource;
import syntax.javalexer.CharSource;

/**
 * Consume javadoc comment contents;
 * produce {@code ParagraphLayout} trees.
 */

public final class DocParser {

    /**
     * Parse doc comment content into a tree.
     *
     * @param  content  content char array or null
     * @return  the parsed layout, or null for null or empty content
     */

    public final ParagraphLayout parse(char[] content) {
        // Null and empty arrays give null without building a parser.
        return
            content == null || content.length == 0
                ? null : parse(content, 0, content.length);
    }

    public final ParagraphLayout parse(char[] content, int off, int len) {
        CharSource chars = new CharArraySource(content, off, len);
        HtmlTreeBuilder frames = new HtmlTreeBuilder();
        new HtmlParser();
        
        // HtmlParser.parse is called repeatedly, reporting to the same builder, until the source
        // is consumed. Each call must advance the source, or this loop never ends.
        while (!chars.atEnd())
            HtmlParser.parse(chars, frames);
        
        // The result is whichever frame the builder holds when input runs out.
        return frames.currentFrame();
    }
    
    //
    // DEBUG
    //

    private static void printTree(LayoutNode node) {
        // For a Branch, resetRow supplies the node printing starts from; a null start prints
        // "null".
        if (node instanceof Branch)
            node = ((Branch) node).resetRow();

        if (node == null) {
            System.out.println("null");
            return;
        }

        StringBuffer sb = new StringBuffer(1000);
        while (node != null) {

            // A ChainNode ends the current output line. Text is checked before rule types, so a
            // rule that has text prints its text.
            if (node instanceof ChainNode) {
                System.out.println(sb.toString());
                sb = new StringBuffer(1000);
            }
            else if (node.getText() != null)
                sb.append(node.getText().toString());
            else if (node instanceof FullWidthRule)
                sb.append(" ");
            else if (node instanceof GridRule)
                sb.append("\t");
            else if (node instanceof ScaledWidthRule) {
                // A scaled rule prints scale spaces, for example three spaces for scale 3.
                int scale = ((ScaledWidthRule) node).scale;
                for (int i = 0; i < scale; ++i)
                    sb.append(' ');
            }

            node = node.nextVisible();
        }

        // This flushes the last line, which no ChainNode follows.
        System.out.println(sb.toString());
    }
    
}

///
/// end of file
///
