/*
 * Consumes tokens from a CharSource up to the end tag that closes an element whose start tag was
 * already read, counting nested elements with the same name. skipUntilEndTag drives HtmlParser one
 * token at a time with this object as the handler. The start and end tag callbacks record the tag
 * in shared fields, which the loop then reads.
 */
package app.javadoc;

import html.parser.HtmlHandler;
import html.parser.HtmlParser;
import syntax.javalexer.CharSource;
import naja.buffer.ObjectHashMap;

// Helper class: consumes tokens from the stream up to
// the end tag matching a given element.
public class ElementSkipper extends HtmlHandler {

    private final HtmlParser tokenizer;

    // internal fields
    private String lastTagName;
    private boolean tagWasStart;

    public ElementSkipper() {
        tokenizer = new HtmlParser();
        lastTagName = null;
        tagWasStart = false;
    }

    public final void skipUntilEndTag(CharSource source,
                        String targetTagName) {
        // Starts at 1 because the opening tag is already consumed; e.g. after a UL, input UL, /UL,
        // /UL counts 2, 1, 0 and returns after the last end tag, which is consumed too. If the
        // source ends first, the method just returns.
        int nesting = 1;
        while (!source.atEnd()) {
            // Cleared before each token so text and other tokens, which never set it, are not
            // counted again as the previous tag.
            lastTagName = null;
            HtmlParser.parse(source, this);
            if (lastTagName != null
                && lastTagName.equalsIgnoreCase(targetTagName)) {
                nesting = tagWasStart ? nesting + 1 : nesting - 1;
                if (nesting <= 0) {
                    return;
                }
            }
        }
    }

    public void onStartTag(CharSource source, String name, ObjectHashMap attrs) {
        lastTagName = name;
        tagWasStart = true;
    }

    public void onEndTag(CharSource source, String name) {
        lastTagName = name;
        tagWasStart = false;
    }

    // Other callbacks ignored
    public void onDoctype(CharSource source, String name, String pub, String sys) {}
    public void onComment(CharSource source) {}
    public void onEof(CharSource source) {}
    /**
     * Advances past the unrecognised character so the skipping loop keeps making progress.
     */
    public void onUnknown(CharSource source) { source.advance(); }
    public void onText(CharSource source, String text) {}
    public void onNewline(CharSource source) {}
    public void onCrlf(CharSource source) {}
    public void onTab(CharSource source) {}
    public void onFormFeed(CharSource source) {}
    public void onSpace(CharSource source) {}
    public void onZeroWidthSpace(CharSource source) {}
}
