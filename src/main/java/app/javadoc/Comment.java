/*
 * Parses the raw text of a Javadoc comment into description text and a map of block tags, then
 * splits the description into its first sentence and the rest. The constructor walks the char
 * array line by line. findLineEnd finds each line break, and findNextLine steps past it and any
 * leading asterisk prefix. Lines are gathered until the first line starting with '@'; that text
 * becomes body. Each later tag line, with its continuation lines, goes to parseTag, which keeps
 * DocTag chains keyed by tag name in tags. The accessors only read tags after the constructor has
 * filled it.
 */
package app.javadoc;

import app.list.ListOps;
import app.text.core.LayoutNode;
import app.text.rule.DelimiterRule;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.table.CharString;

/**
 * A Javadoc comment.
 */

final public class Comment {
    /**
     * The full raw body text of the comment.
     */

    public String body;

    /**
     * The subset of tags found in the comment.
     */

    public final ObjectHashMap tags = new ObjectHashMap(15);

    /**
     * The comment summary sentence.
     */

    public String summary;

    /**
     * The comment description without the summary sentence.
     */

    public String description;

    //
    // Parsing
    //

    private static int findLineEnd(int startingAfter, char[] body) {
        // Scanning starts one past startingAfter, so -1 starts at index 0. The result is the first
        // CR or LF index, or body.length when the line runs to the end. For "ab\ncd" with -1 the
        // result is 2.
        int max = body.length;
        for (int i = startingAfter + 1; i < max; ++i) {
            char ch = body[i];
            if (ch == '\r' || ch == '\n')
                return i;
        }
        return max;
    }

    /**
     * Step past the line break at pointingAt and the leading asterisks
     * of the following line.
     *
     * @return the index just before the next line's content, or -1
     *         when there is no next line
     */

    private static int findNextLine(int pointingAt, char[] body) {

        int max = body.length;
        if (pointingAt >= max)
            return -1;

        int i = pointingAt;

        char ch = body[i++];
        // A CR LF pair is consumed as one break.
        if (ch == '\r' && i < (max - 1) && body[i] == '\n')
            ++i;

        if (i >= max)
            return -1;

        // A line without a leading asterisk keeps its indentation, because skipAsterisks then
        // returns i unchanged. With an asterisk, content starts right after the last one, so a
        // following space stays in the line.
        int j = skipAsterisks(i, body);
        if (j == max)
            return -1;

        // Returning one less than the content start keeps the constructor's convention that the
        // current line starts at pointingAt + 1.
        return j - 1;
    }

    private static int skipAsterisks(int i, char[] body) {
        int origIndex = i;

        if (body == null)
            return i;

        int max = body.length;
        while (i < max) {
            char ch = body[i];
            if (ch == ' ' || ch == '\f' || ch == '\t')
                ++i;
            else
                break;
        }

        // Whitespace is only skipped when asterisks follow it; a blank tail or a line without '*'
        // yields the original index.
        if (i == max)
            return origIndex;

        if (body[i] != '*')
            return origIndex;

        while (i < max) {
            if (body[i] == '*')
                ++i;
            else
                break;
        }

        return i;
    }

    private boolean isTagLine(int pointingAt, char[] body) {
        if (body == null)
            return false;

        int i = pointingAt;
        int max = body.length;
        while (i < max) {
            char ch = body[i];
            if (ch == ' ' || ch == '\t' || ch == '\f')
                ++i;
            else
                break;
        }

        // Only a line whose first non-blank character (space, tab or form feed) is '@' counts as a
        // tag line, so an '@' inside running text never starts a tag.
        return i < max && body[i] == '@';
    }

    public static LayoutNode findAsteriskNode(LayoutNode root) {
        LayoutNode cur = root;

        // Layout rule nodes are passed over so the asterisk is found after indentation or
        // separators. Any other node stops the walk, and only a text of exactly "*" is returned.
        while (cur != null &&
                  (cur instanceof FullWidthRule ||
                   cur instanceof GridRule ||
                   cur instanceof DelimiterRule)) {
            cur = cur.nextVisible();
        }

        if (cur != null &&
            cur.getText() != null &&
            cur.getText().contentEquals("*"))
            return cur;

        return null;
    }

    private void parseTag(String snippet) {
        if (snippet == null)
            return;

        int max = snippet.length();
        int i;

        // Text before the first '@' is ignored, and a snippet with no '@' adds nothing.
        for (i = 0; i < max; ++i) {
            char ch = snippet.charAt(i);
            if (ch == '@')
                break;
        }

        if (i == max)
            return;

        if (snippet.charAt(i) != '@')
            return;

        int startPos = i;

        ++i;
        // The tag name runs to the first whitespace, line breaks included, so "@return  the next"
        // yields "return".
        for (; i < max; ++i) {
            char ch = snippet.charAt(i);
            if (ch == ' ' || ch == '\f' || ch == '\t' || ch == '\n' || ch == '\r')
                break;
        }

        if (i == startPos)
            return;

        String t = snippet.substring(startPos + 1, i);

        // @exception is treated as a synonym of @throws.

        if (t.equals("exception"))
            t = "throws";

        String text = null;
        // Only spaces, tabs and form feeds are skipped here, so text that starts on the next line
        // keeps its leading line break. With nothing after the name, as for "@deprecated", text
        // stays null.
        for (; i < max; ++i) {
            char ch = snippet.charAt(i);
            if (ch != ' ' && ch != '\f' && ch != '\t')
                break;
        }

        if (i < max)
            text = snippet.substring(i, max);

        DocTag tag = DocTag.create(t, text);

        // Repeated tags of one name are chained in the order met: the map holds the first DocTag,
        // and each later one is linked after the current tail, which the accessors walk with
        // next().
        DocTag last = (DocTag) tags.get(t);
        if (last != null) {
            while (last.next() != null)
                last = last.next();
            ListOps.insertAfter(last, tag);
        }
        else
            tags.put(t, tag);
    }

    private String[] splitSummary(String body) {

        if (body == null)
            return new String[] { null, null };

        int end = -1;
        int max = body.length();

        int i = 0;
        // The summary ends at the first period followed by a space, tab, LF or CR; periods such as
        // those in "e.g" or "1.5" are passed over by the continue.
        for (; i < max; ++i) {
            char ch = body.charAt(i);
            if (ch == '.') {
                if (i == max - 1)
                    break;
                char nextCh = body.charAt(i + 1);
                switch (nextCh) {
                    case ' ':
                    case '\n':
                    case '\t':
                        // end marks where the description starts, just past the separator; a CR LF
                        // pair is skipped whole below.
                        end = i + 2;
                        break;
                    case '\r': {
                        end = i + 2;
                        if (i + 2 < max) {
                            nextCh = body.charAt(i + 2);
                            if (nextCh == '\n')
                                end = i + 3;
                        }
                        break;
                    }
                    default:
                        continue;
                }
                break;
            }
        }

        String summary;
        String description;
        // With no such period, or one followed only by its separator at the very end, the whole
        // text is the summary and description is null. For "Returns x. More" the period is at 9
        // and end is 11, giving "Returns x." and "More".
        if (end != -1 && end < max) {
            summary = body.substring(0, i + 1);
            description = body.substring(end, body.length());
        }
        else {
            summary = body;
            description = null;
        }

        return new String[] { summary, description };
    }

    //
    // Accessors
    //

    public final char[] getParam(CharString name) {
        DocTag tag = (DocTag) tags.get("param");
        if (tag == null)
            return null;

        // The first param tag whose textAfterTag(name) is non-null decides the result. An empty
        // match gives null rather than searching later tags.
        for (DocTag t = tag; t != null; t = t.next()) {
            char[] ret = t.textAfterTag(name);
            if (ret != null) {
                if (ret.length > 0)
                    return ret;
                return null;
            }
        }

        return null;
    }

    public final char[] getReturn() {
        // Only the head of the return chain is read; missing or empty text gives null, as in
        // getDeprecated and getSince.
        DocTag tag = (DocTag) tags.get("return");
        if (tag == null)
            return null;
        if (tag.tagText == null || tag.tagText.length() < 1)
            return null;
        return tag.tagText.toCharArray();
    }

    public final char[] getThrows(String name) {
        DocTag tag = (DocTag) tags.get("throws");
        if (tag == null)
            return null;

        // The first throws tag whose bodyAfterName(name) is non-null decides; an empty match gives
        // null.
        for (DocTag t = tag; t != null; t = t.next()) {
            char[] ret = t.bodyAfterName(name);
            if (ret != null) {
                if (ret.length > 0)
                    return ret;
                return null;
            }
        }

        return null;
    }

    static boolean matchesClassName(String fullName, String cmpName) {
        boolean match = true;

        int max = fullName.length();
        int max2 = cmpName.length();

        // A longer cmpName cannot match. Equal lengths are compared whole; otherwise only the part
        // after the last '/' is compared, and a '.' in cmpName also matches '$' or '/'. For
        // "java/util/Map$Entry" against "Map.Entry", comparison starts at 10 and returns true.
        if (max2 > max)
            return false;

        int snameStart;
        if (max2 == max)
            snameStart = 0;
        else
            snameStart = fullName.lastIndexOf('/') + 1;

        int snameLen = max - snameStart;
        if (snameStart == -1 || snameLen != max2)
            match = false;
        else {
            for (int i = 0; i < (max - snameStart); ++i) {
                char fullNameCh = fullName.charAt(snameStart + i);
                char midNameCh = cmpName.charAt(i);

                if (fullNameCh != midNameCh) {
                    switch (midNameCh) {
                        case '.':
                            if (fullNameCh != '$' && fullNameCh != '/')
                                match = false;
                            break;
                        default:
                            match = false;
                            break;
                    }
                }
            }
        }

        return match;
    }

    public final LayoutNode[] getSeeTags() {
        DocTag tag = (DocTag) tags.get("see");
        if (tag == null)
            return null;

        ObjectList buf = new ObjectList(30);
        // Tags whose toContent is null are dropped; null is returned instead of an empty array
        // when none remain.
        for (DocTag t = tag; t != null; t = t.next()) {
            LayoutNode node = t.toContent();
            if (node != null)
                buf.add(node);
        }

        if (buf.size() <= 0)
            return null;

        LayoutNode[] ret = new LayoutNode[buf.size()];
        buf.copyInto(ret);

        return ret;
    }

    public final boolean isDeprecated() {
        // This is true even for a bare @deprecated with no text, for which getDeprecated returns
        // null.
        return (tags.get("deprecated") != null);
    }

    public final char[] getDeprecated() {
        DocTag tag = (DocTag) tags.get("deprecated");
        if (tag == null)
            return null;
        if (tag.tagText == null || tag.tagText.length() < 1)
            return null;
        return tag.tagText.toCharArray();
    }

    public final char[] getSince() {
        DocTag tag = (DocTag) tags.get("since");
        if (tag == null)
            return null;
        if (tag.tagText == null || tag.tagText.length() < 1)
            return null;
        return tag.tagText.toCharArray();
    }

    //
    // Misc
    //

    public static void main(String[] args) {
        // The sample covers a leading blank line, a blank line without an asterisk, an unknown
        // tag, a text-less tag, and an @exception that parseTag files under throws.
        String s =
            "\n" +
            " * Returns the next token from this string tokenizer.\n" +
            " * Calculates the number of times that this tokenizer's \n" +
            " * <code>nextToken</code> method can be called before it generates an \n" +
            " * exception. The current position is not advanced.\n" +
            "\n" +
            " *\n" +
            " * @xorro\n" +
            " * @deprecated\n" +
            " * @return     the next token from this string tokenizer.\n" +
            " * @exception  NoSuchElementException  if there are no more tokens in this\n" +
            " *               tokenizer's string.";

        Comment comment = new Comment(s.toCharArray());

        System.out.println("--------------body");  
        System.out.println(comment.body);
        System.out.println("--------------tags");  
        System.out.println(comment.tags != null ? comment.tags.toString() : "");
        System.out.println("--------------summarySentence");  
        System.out.println(comment.summary);
        System.out.println("--------------generalDescription");  
        System.out.println(comment.description);
    }

    //
    // Constructor
    //

    public Comment(char[] body) {
        // This stays "" unless description text is found, so body is never null, even for null or
        // tag-only input.
        String summary = "";

        // buf holds the section being gathered: description lines first, then each tag with its
        // continuation lines.
        StringBuffer buf = (body == null) ? null : new StringBuffer(body.length);
        String pendingLine = "\n";
        boolean descEnd = false;
        int pointingAt = -1;

        if (body != null) {
            for (;;) {
                // the current line starts at pointingAt + 1
                int lineEnd = findLineEnd(pointingAt, body);
                int nextLine = findNextLine(lineEnd, body);
                boolean lastLine = (nextLine == -1);
                // A line is empty when its break follows at once; a line holding only an asterisk
                // prefix is empty too, since findNextLine consumed the prefix.
                boolean emptyLine = (pointingAt + 1 == lineEnd);
                boolean isTag = isTagLine(pointingAt + 1, body);

                if (!isTag) {
                    // Lines are joined with one LF whatever break the input used. Leading empty
                    // lines add nothing while buf is empty, but empty lines inside the text keep
                    // their breaks.
                    if (buf.length() > 0)
                        buf.append(pendingLine);
                    if (!emptyLine)
                        buf.append(body, pointingAt + 1, lineEnd - (pointingAt + 1));
                }
                else {
                    // The first tag line closes the description. Each later tag line flushes the
                    // previous tag's gathered text to parseTag before buf restarts with the new
                    // line.
                    if (!descEnd) {
                        descEnd = true;
                        if (buf.length() > 0)
                            summary = buf.toString();
                    }
                    else {
                        if (buf.length() > 0)
                            parseTag(buf.toString());
                    }

                    buf.setLength(0);
                    buf.append(body, pointingAt + 1, lineEnd - (pointingAt + 1));
                }

                // The final section is flushed here, since no later tag line will do it.
                if (lastLine) {
                    if (!descEnd) {
                        if (buf.length() > 0)
                            summary = buf.toString();
                    }
                    else {
                        if (buf.length() > 0)
                            parseTag(buf.toString());
                    }

                    break;
                }

                pointingAt = nextLine;
            }
        }

        // body gets only the text before the first tag; splitSummary divides it further.
        this.body = summary;

        String[] generalDescAndSummarySentence = splitSummary(summary);
        this.summary = generalDescAndSummarySentence[0];
        this.description = generalDescAndSummarySentence[1];
    }
}

///
/// end of file
///
