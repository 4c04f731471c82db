/*
 * Feeds HTML fragments through HtmlParser with a handler that writes each event as a token: a tag
 * in angle brackets with any href, text in square brackets, a space as an underscore, a comment as
 * #, and unknown input as ? plus its character. Other tests check EntityTable lookups, that
 * ParagraphLayout keeps an hr as a RuleElement, and that Comment finds tags whose text starts on
 * the next line.
 */
package html.parser;

import static org.junit.Assert.*;

import app.javadoc.Comment;
import app.javadoc.ParagraphLayout;
import app.layout.rule.RuleElement;
import app.text.core.LayoutNode;
import naja.buffer.ObjectHashMap;
import syntax.javalexer.CharArraySource;
import syntax.javalexer.CharSource;

import org.junit.Test;

/** The events a javadoc fragment gives, as the javadoc view reads them. */
public class HtmlParserTest {

    private static String events(String html) {
        final StringBuilder out = new StringBuilder();
        HtmlHandlerAdapter handler = new HtmlHandlerAdapter() {
            public void onStartTag(CharSource source, String tagName, ObjectHashMap attributes) {
                out.append("<").append(tagName);
                // The href is printed only when the tag has attributes; no fragment here carries
                // any other attribute.
                if (attributes != null) out.append(" href=").append(attributes.get("href"));
                out.append(">");
            }
            public void onEndTag(CharSource source, String tagName) { out.append("</").append(tagName).append(">"); }
            public void onText(CharSource source, String text) { out.append("[").append(text).append("]"); }
            public void onSpace(CharSource source) { out.append("_"); }
            public void onComment(CharSource source) { out.append("#"); }
            // The handler must advance past the unknown character itself; otherwise the loop in
            // events would call parse at the same spot forever.
            public void onUnknown(CharSource source) { out.append("?").append(source.current()); source.advance(); }
        };
        CharSource source = new CharArraySource(html.toCharArray());
        // parse is called again and again until the source reaches its end.
        while (!source.atEnd())
            HtmlParser.parse(source, handler);
        return out.toString();
    }

    @Test
    public void tagsTextAndEntities() {
        // Entities are decoded into the text, so List&lt;T&gt; comes back as [List<T>], and the
        // comment shows only as #.
        assertEquals("<a href=List.html>[List<T>]</a>_[\u00a9\u00e9]_#",
            events("<a href=\"List.html\">List&lt;T&gt;</a> &copy;&eacute; <!-- x -->"));
    }

    @Test
    public void unknownEntityIsReportedAsUnknown() {
        // The unrecognised & is reported alone as unknown, then bogus; comes through as plain
        // text, then the space and x.
        assertEquals("?&[bogus;]_[x]", events("&bogus; x"));
        // 0xFFFF is what lookup returns for a name the table lacks.
        assertEquals((char) 0xFFFF, EntityTable.lookup("bogus"));
        assertEquals('\u03c0', EntityTable.lookup("pi"));
    }

    @Test
    public void aHorizontalRuleIsKeptInTheJavadocView() {
        ParagraphLayout doc = ParagraphLayout.parse("above<hr>below");
        boolean rule = false;
        for (LayoutNode n = doc.resetRow(); n != null; n = n.childOrNextWithin(doc)) {
            rule |= n instanceof RuleElement;
        }
        assertTrue(rule);
    }

    @Test
    public void aTagWithItsTextOnTheNextLine() {
        // Each tag's text sits on the line after it, behind the leading asterisk, and both tags
        // must still be found.
        Comment c = new Comment("Sum.\n * @see\n *   List\n * @deprecated\n *   use add".toCharArray());
        assertNotNull(c.getSeeTags());
        assertTrue(c.isDeprecated());
    }

    @Test
    public void lowerCaseDoctypeIsADeclaration() {
        // A doctype in either case gives no event at all, so only the text after it shows.
        assertEquals("[x]", events("<!doctype html>x"));
        assertEquals("[x]", events("<!DOCTYPE html>x"));
        assertEquals("[x]", events("<!doctype html public \"-//W3C//DTD HTML 4.01//EN\">x"));
    }
}
