/*
 * Builds a layout tree from HTML parser callbacks. Block elements become nested ParagraphLayout
 * containers kept on an open-element stack rooted at a ROOT entry. Inline formatting tags go on a
 * separate stack, from which bold, emphasis, monospace, code and link state are rebuilt into style
 * flags and an indent mode. Text, whitespace, breaks and placeholders all go through insertNode,
 * which stamps those flags, adds line breaks at paragraph boundaries and collapses whitespace
 * outside raw (PRE) containers. Content that is not rendered, such as tables, forms and scripts,
 * is consumed by an ElementSkipper and replaced by its bracketed tag name.
 */
package app.javadoc;

import html.parser.HtmlHandler;
import app.layout.flags.LayoutBits;
import app.layout.rule.RuleElement;
import syntax.javalexer.CharSource;
import app.text.core.AbstractLink;
import app.text.core.ConstantNode;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.Spacer;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import app.text.rule.ZeroRule;
import app.list.ListOps;
import naja.buffer.ObjectHashMap;

/**
 * HTML semantics handling for creating style-enabled HTML layout tree.
 */
public class HtmlTreeBuilder extends HtmlHandler {

    // Container handle
    private final TagStack openElements; // Container stack
    /**
     * Stack of open inline formatting elements with their attributes; updateStyleFlags scans every
     * entry, so style reflects all open formatting, not only the top one.
     */
    private final TagStack activeFormatting; // Active formatting handle

    // Skips the content of elements that are not rendered
        private final ElementSkipper skipper = new ElementSkipper();

    // Whitespace seen outside raw text, emitted before the next node
    private boolean textPending = false;
    // Line breaks emitted around paragraph boundaries (0, 1 or 2)
    private int pendingState;

    // Active modes
    private int styleFlags = 0;
    /**
     * Value stamped into slot B of each inserted node: 6 inside a link, 8 inside code or a raw
     * container, otherwise 0; only updateIndent assigns it.
     */
    private int indentMode = 0;
    private boolean inEmphasis = false;
    private boolean inBold = false;
    private boolean inMonospace = false;
    private boolean inCode = false;
    private boolean inLink = false;
    /**
     * Counts anchors with an href whose start marker was inserted, so popFormatting adds an end
     * marker only while one is open.
     */
    private int openAnchorCount = 0;

    ///////////////////////////////////////////////////
    //// Assistent methodes                        ////
    ///////////////////////////////////////////////////

    final ParagraphLayout currentFrame() {
        return openElements.get(0).content;
    }

    /**
     * Passed to openElements.popTo when a container end tag arrives; it is built around this
     * builder.
     */
    private final TagSink activeFormattingList = new TagSink(this);

    ///////////////////////////////////////////////////
    //// Text insertion methodes                   ////
    ///////////////////////////////////////////////////

    private void appendText(String text) {
        insertNode(new ConstantNode(text));
    }

    // Inserts a node with the current style flags,
    // adding line breaks around paragraphs as needed.
    private void insertNode(LayoutNode node) {
        // The current container is peek() of openElements; the ROOT entry pushed in the
        // constructor keeps it present. New nodes go just before its isLast() node, and the node
        // before that tells whether a paragraph has just ended.
        HeadLink  outerLink = openElements.peek().content.resetRow();
        LayoutNode  anchor = openElements.peek().content.isLast();
        LayoutNode  directNeight = anchor.prevNode();

        // Neighbour-set
        ParagraphLayout directNeightPL = directNeight instanceof ParagraphLayout ? (ParagraphLayout)directNeight : null;
        ParagraphLayout     layoutNodePL = node instanceof ParagraphLayout ? (ParagraphLayout)node : null;

        // Apply the current style and indent flags to the inserted nodes
        updateIndent();
        // Every node reached from node through nextVisible() gets the same style and indent mode.
        for (LayoutNode incomming = node; incomming != null; incomming = incomming.nextVisible()) {
            LayoutBits.writeMode(incomming, styleFlags);
            LayoutBits.setSlotB(incomming, indentMode);
        }

        // Breaks after a preceding paragraph
	if (directNeightPL != null) {
            switch (pendingState) {
                case 0:
                    ListOps.insertBefore(anchor, new ChainNode(false));
                    pendingState = 1;
                    if (directNeightPL.rightAligned) {
                        ListOps.insertBefore(anchor, new ChainNode(false));
                        pendingState = 2;
                    }
                    break;
                case 1:
                    if (directNeightPL.rightAligned) {
                        ListOps.insertBefore(anchor, new ChainNode(false));
                        pendingState = 2;
                    }
                    break;
            }
        }

	// Breaks before the inserted node: a paragraph gets one (two if rightAligned) unless earlier
	// breaks already cover it; a non-paragraph at state 1 gets one more break, and any
	// non-paragraph resets the count to 0 so the next boundary starts fresh.
	switch (pendingState) {
            case 0:
                if (layoutNodePL != null) {
		    ListOps.insertBefore(anchor, new ChainNode(false));
		    if (layoutNodePL.rightAligned) {
                        ListOps.insertBefore(anchor, new ChainNode(false));
                        pendingState = 2;
                    } else {
                        pendingState = 1;
                    }
		} else {
		    pendingState = 0;
		}
                break;
            case 1:
                if (layoutNodePL != null) {
                    if (layoutNodePL.rightAligned) {
                        ListOps.insertBefore(anchor, new ChainNode(false));
                        pendingState = 2;
                    }
                } else {
                    ListOps.insertBefore(anchor, new ChainNode(false));
                    pendingState = 0;
                }
                break;
            case 2:
                if (layoutNodePL != null) {
                    pendingState = 2;
                } else {
		    pendingState = 0;
		}
                break;
	}

	// Emit pending whitespace outside raw text
	if (!isInParagraph() && pendingState == 0) {
            LayoutNode realNeight = anchor.prevVisible();
            if (realNeight != outerLink && !(realNeight instanceof Spacer) && !(node instanceof Spacer) && !(node instanceof ScopeMarker) && textPending) {
                ListOps.insertBefore(anchor, new FullWidthRule());
            }
        }

        // The node is linked last, so any breaks or rule added above sit between the earlier
        // content and the node.
        ListOps.insertBefore(anchor, node);
	if (layoutNodePL != null) {
            updateStyleFlags();
        }
    }

    ///////////////////////////////////////////////////
    //// Token-type handler methodes               ////
    ///////////////////////////////////////////////////

    // EOF
    public void onEof(CharSource source) {
    }

    // Error token
    public void onUnknown(CharSource source) {
        // An unrecognised character is consumed and rendered as one character of text, so it is
        // neither lost nor read again.
        char unknownCode = source.current();
        source.advance();
        onText(source, new String(new char[]{unknownCode}));
    }

    // onText
    public void onText(CharSource source, String readedString) {
        // appendText runs first so insertNode still sees textPending and places the collapsed
        // space before this text; only then is the flag cleared.
        appendText(readedString);
        textPending = false;
    }

    // onNewline
    public void onNewline(CharSource source) {
        // In a raw container each line break becomes a ChainNode unless clearLast() on the
        // container returns true; outside raw containers a line break only marks pending
        // whitespace.
        if (isInParagraph() && !isFramesetOk()) {
            insertNode(new ChainNode(false));
        } else {
            textPending = true;
        }
    }

    // onCrlf
    public void onCrlf(CharSource source) {
        // Same as onNewline, but the ChainNode is built with true for a CR LF pair.
        if (isInParagraph() && !isFramesetOk()) {
            insertNode(new ChainNode(true));
        } else {
            textPending = true;
        }
    }

    private boolean isFramesetOk() {
        return openElements.peek().content.clearLast();
    }

    // onTab
    public void onTab(CharSource source) {
        // Raw containers keep a tab as a GridRule; elsewhere a tab collapses like any other
        // whitespace.
        if (isInParagraph()) {
            insertNode(new GridRule());
        } else {
            textPending = true;
        }
    }

    // onFormFeed
    public void onFormFeed(CharSource source) {
        if (isInParagraph()) {
            insertNode(new FullWidthRule());
        } else {
            textPending = true;
        }
    }

    // onSpace
    public void onSpace(CharSource source) {
        // Each space in a raw container becomes its own FullWidthRule, so a run keeps its width;
        // outside raw mode a whole run yields at most one rule, inside insertNode.
        if (isInParagraph()) {
            insertNode(new FullWidthRule());
        } else {
            textPending = true;
        }
    }

    // onZeroWidthSpace
    public void onZeroWidthSpace(CharSource source) {
        // Inserted in raw and non-raw containers alike; the flag is cleared afterwards, so spaces
        // before it still yield one rule ahead of it but none follows it.
        insertNode(new ZeroRule());
        textPending = false;
    }

    public void onDoctype(CharSource source, String name, String publicID, String systemID) {
        // not needed
    }

    public void onComment(CharSource source) {
        // not needed
    }

    ///////////////////////////////////////////////////
    //// Tag type handler execution                ////
    ///////////////////////////////////////////////////

    public void onStartTag(CharSource source,
            String name,
            ObjectHashMap attrs) {
        Object result = null;

        // Block tags:
        if ((result = BLOCK_TAGS.get(name)) != null) {
            // BLOCK_TAGS values are Spec objects compared by identity: three sentinels mark
            // ignored, skipped and rule tags, and any other Spec describes a container to push.
            Spec entry = (Spec) result;
            if (entry == INLINE_TAG) {
                // ignored
            } else if (entry == HR_TAG || entry == BLOCK_TAG) {
                // Closing implied containers first puts the placeholder at the right nesting
                // level; a parent whose args are null never stays open around it.
                closeImpliedTags(name);
                if (entry == BLOCK_TAG) {
                    // FORM, TABLE and FIELDSET content, including the matching end tag, is
                    // consumed here, so onEndTag never receives that end tag.
                    skipKnownElement(source, name);
                }
                if (entry == HR_TAG || entry == BLOCK_TAG) {
                    // Skipped block placeholders inherit the current container's indent; HR always
                    // gets indent 0.
                    int extra = 0;
                    if (openElements.peek().content != null) {
                        extra += openElements.peek().content.indent;
                    }
                    LayoutNode renderItem;
                    if (name.equalsIgnoreCase("HR")) {
                        renderItem = new RuleElement();
                    } else {
                        renderItem = new ConstantNode(new StringBuffer().append("[").append(name).append("]").toString());
                    }
                    int indentUltimate = entry == BLOCK_TAG ? extra : 0;
                    // The final flag is true only for skipped block tags and false for HR.
                    ParagraphLayout paragraph = new ParagraphLayout(renderItem, indentUltimate, false,
                            entry == BLOCK_TAG);
                    insertNode(paragraph);
                }
            } else {
                pushTag(name, entry);
            }
        } // Inline tags
        else if ((result = INLINE_TAGS.get(name)) != null) {
            // INLINE_TAGS values are sentinel objects, also compared by identity.
            if (result == INLINE_TAG) {
                // ignored
            } else if (result == BR_MARKER) {
                // BR inserts a line break node directly; its end tag is ignored.
                insertNode(new ChainNode(false));
            } else if (result == EMBEDDED_TAG) {
                // Embedded content such as scripts or form controls is skipped to its end tag and
                // shown by name, e.g. name SCRIPT gives [SCRIPT].
                skipKnownElement(source, name);
                appendText(new StringBuffer().append("[").append(name).append("]").toString());
            } else if (result == IMAGE_TAG) {
                // alt is looked up in lower then upper case; e.g. alt logo gives [img: logo],
                // while no alt attribute or no attribute map gives [img].
                String alt = null;
                if (attrs != null) {
                    alt = (String) attrs.get("alt");
                    if (alt == null) {
                        alt = (String) attrs.get("ALT");
                    }
                }
                if (alt != null) {
                    appendText(new StringBuffer().append("[img: ").append(alt).append("]").toString());
                } else {
                    appendText("[img]");
                }
            } else if (result == FORMATTING_MARKER) {
                pushFormatting(name, attrs);
            }
        } // Unknown formatting type
        else {
            // Tags in neither table are kept as literal text, e.g. name FOO gives <FOO>.
            appendText(new StringBuffer().append("<").append(name).append(">").toString());
        }
    }

    public void onEndTag(CharSource source, String name) {
        Object result = null;

        // Block tags:
        if ((result = BLOCK_TAGS.get(name)) != null) {
            Spec entry = (Spec) result;
            if (entry == INLINE_TAG) {
                // ignored
            } else if (entry == BLOCK_TAG) {
                // ignored
            } else {
                // Container and HR end tags pop openElements down to the named entry, with
                // activeFormattingList given to popTo.
                pushFormattingMarker(name);
            }
        } // Inline tags
        else if ((result = INLINE_TAGS.get(name)) != null) {
            if (result == INLINE_TAG) {
                // ignored
            } else if (result == IMAGE_TAG) {
                // ignored
            } else if (result == BR_MARKER) {
                // ignored
            } else if (result == EMBEDDED_TAG) {
                // ignored
            } else if (result == FORMATTING_MARKER) {
                popFormatting(name);
            }
        } // Unknown formatting type
        else {
            // Unknown end tags are also kept as text, e.g. FOO gives </FOO>.
            appendText(new StringBuffer().append("</").append(name).append(">").toString());
        }
    }

    // Skips the element's content up to its matching end tag.
    private void skipKnownElement(CharSource source, String name) {
        // A null name skips nothing.
        if (name == null) {
            return;
        }
        // Both branches use the same skipper; the tables only decide whether anything is skipped,
        // so a name in neither table consumes nothing.
        if (BLOCK_TAGS.get(name) != null) {
            skipRawElement(source, name);
        } else if (INLINE_TAGS.get(name) != null) {
            skipRawText(source, name);
        }
    }

    private void skipRawElement(CharSource source, String name) {
        skipper.skipUntilEndTag(source, name);
    }

    private void skipRawText(CharSource source, String name) {
        skipper.skipUntilEndTag(source, name);
    }

    ///////////////////////////////////////////////////
    //// Style methodes                            ////
    ///////////////////////////////////////////////////

    private void updateStyleFlags() {
        // All flags are rebuilt from scratch on each call, so closing one of two nested B tags
        // keeps bold on while the other is still on the stack.
        inEmphasis = false;
        inBold = false;
        inMonospace = false;
        inCode = false;
        inLink = false;
        int count = activeFormatting.size();
        for (int fi = 0; fi < count; fi++) {
            String tag = activeFormatting.get(fi).name;
            ObjectHashMap attrs = activeFormatting.get(fi).tags;
            // Entries without a name add no style.
            if (tag == null) {
                continue;
            }
            if (tag.equalsIgnoreCase("B") || tag.equalsIgnoreCase("STRONG")) {
                inBold = true;
            } else if (tag.equalsIgnoreCase("I") || tag.equalsIgnoreCase("EM")
                    || tag.equalsIgnoreCase("DFN") || tag.equalsIgnoreCase("CITE")) {
                inEmphasis = true;
            } else if (tag.equalsIgnoreCase("TT")) {
                inMonospace = true;
            } else if (tag.equalsIgnoreCase("CODE") || tag.equalsIgnoreCase("VAR")
                    || tag.equalsIgnoreCase("SAMP") || tag.equalsIgnoreCase("KBD")) {
                inCode = true;
            } else if (tag.equalsIgnoreCase("U") || tag.equalsIgnoreCase("S")
                    || tag.equalsIgnoreCase("STRIKE") || tag.equalsIgnoreCase("BIG")
                    || tag.equalsIgnoreCase("SMALL") || tag.equalsIgnoreCase("ABBR")
                    || tag.equalsIgnoreCase("ACRONYM")) {
                // no style flag
            } else if (tag.equalsIgnoreCase("A")) {
                // An A counts as a link only with an href attribute in lower or upper case; an
                // anchor without one leaves inLink false.
                if (attrs != null) {
                    String href = (String) attrs.get("href");
                    if (href == null) {
                        href = (String) attrs.get("HREF");
                    }
                    if (href != null) {
                        inLink = true;
                    }
                }
            } else if (tag.equalsIgnoreCase("Q") || tag.equalsIgnoreCase("SUB")
                    || tag.equalsIgnoreCase("SUP") || tag.equalsIgnoreCase("SPAN")
                    || tag.equalsIgnoreCase("BDO") || tag.equalsIgnoreCase("FONT")) {
            }
        }
        // Turns the rebuilt booleans into styleFlags and indentMode.
        updateIndent();
    }

    // Updates styleFlags and the indent mode (link, code or plain)
    private void updateIndent() {
        styleFlags = computeStyleFlags();
        if (inLink) {
            indentMode = 6;
        }
        else if (!inCode && (openElements.peek() == null || !isInParagraph())) {
            // A null peek() short-circuits before isInParagraph(), which reads the top entry's
            // content.
            indentMode = 0;
        } else {
            indentMode = 8;
        }
    }

    private int computeStyleFlags() {
        return combineFlags(inBold, inEmphasis, inMonospace);
    }

    private int combineFlags(boolean bold, boolean emph,
            boolean mono) {
        int style = 0;
        if (mono) {
            style += 4;
        }
        if (bold && emph) {
            style += 3;
        } else if (bold) {
            style += 2;
        } else if (emph) {
            style += 1;
        }
        return style;
    }

    private void pushFormatting(String name, ObjectHashMap attrs) {
        // Pushed before the update so the new tag already counts; for an A with href, link mode is
        // on when insertNode stamps the start marker.
        activeFormatting.push(new Section(name, attrs));
        updateStyleFlags();
        if (name.equalsIgnoreCase("A")) {
            String href = null;
            if (attrs != null) {
                href = (String) attrs.get("href");
                if (href == null) {
                    href = (String) attrs.get("HREF");
                }
            }
            if (href != null) {
                // Pairs each inserted start marker with the end marker added in popFormatting.
                openAnchorCount++;
                insertNode(ScopeMarker.ofText(href));
            }
        }
    }

    private void popFormatting(String name) {
        // popTo runs first, but the booleans are rebuilt only afterwards, so the end marker is
        // still stamped in link mode; an end A while openAnchorCount is 0 inserts nothing.
        activeFormatting.popTo(name);
        if (name.equalsIgnoreCase("A") && openAnchorCount > 0) {
            insertNode(ScopeMarker.hasFlagTwo());
            openAnchorCount--;
        }
        updateStyleFlags();
    }

    // Wraps a node between link start and end markers.
    public static LayoutNode wrapInAnchor(String href, LayoutNode atomic) {
        ScopeMarker result = ScopeMarker.ofText(href);
        // The end marker is linked after the start first, then the node after the start, giving
        // start, node, end; the builder's own state is not touched.
        ListOps.insertAfter(result, ScopeMarker.hasFlagTwo());
        ListOps.insertAfter(result, atomic);
        return result;
    }

    ///////////////////////////////////////////////////
    //// Tag stack methodes                        ////
    ///////////////////////////////////////////////////

    private void pushTag(String name, Spec entry) {
        // Implied closes run before peek() is read, so the new indent builds on the parent the
        // container actually lands in; e.g. parent indent 4 plus a tag level of 4 gives 8.
        closeImpliedTags(name);
        // This local shadows the indentMode field, which stays unchanged here.
        int indentMode = 0;
        // Only PRE opens a raw container, which turns on literal whitespace handling and indent
        // mode 8.
        boolean rawMode = name.equalsIgnoreCase("PRE");
        boolean closesText = entry.block;
        if (openElements.peek().content != null) {
            indentMode += openElements.peek().content.indent;
        }
        indentMode += getIndentLevel(name);
        ParagraphLayout content = new ParagraphLayout(null, indentMode, rawMode, closesText);
        // Inserted into its parent before being pushed, so it becomes the current container only
        // for later nodes.
        insertNode(content);
        openElements.push(new Section(name, null, content));
    }

    /**
     * ROOT is never popped: the loop stops at stack size 1, and canNestIn accepts anything under
     * ROOT.
     */
    private void closeImpliedTags(String name) {
        while (openElements.size() != 1
                && !canNestIn(name, openElements.peek().name)) {
            popElement();
        }
    }

    private boolean canNestIn(String child, String parent) {
        // args decides which children may nest: null accepts none, so any block tag closes the
        // parent; EMPTY_NAMES accepts all but DT, DD and LI; otherwise only the listed names
        // match, ignoring case. A parent missing from BLOCK_TAGS accepts nothing.
        Spec   entry = (Spec)BLOCK_TAGS.get(parent);
        if (parent.equals("ROOT")) {
            return true;
        }
        if (entry == null) {
            return false;
        }
        String[] closersList = entry.args;
        if (closersList == null) {
            return false;
        }
        // Matched by identity, so only the shared EMPTY_NAMES array enables this rule; another
        // empty array would fall through to the loop and accept nothing.
        if (closersList == EMPTY_NAMES) {
            if (child.equalsIgnoreCase("DT") || child.equalsIgnoreCase("DD")
                    || child.equalsIgnoreCase("LI")) {
                return false;
            }
            return true;
        }
        for (int i = 0; i < closersList.length; i++) {
            if (closersList[i] != null && closersList[i].equalsIgnoreCase(child)) {
                return true;
            }
        }
        return false;
    }

    private void popElement() {
        // The ROOT entry is kept so later calls still have a container.
        if (openElements.size() == 1) {
            return;
        }
        finishElement(openElements.pop());
    }

    // Removes a trailing line break when a raw element is closed.
    final void finishElement(Section su) {
        // Only raw containers are trimmed, and raw is cleared so finishing again does nothing; a
        // ChainNode just before the container's isLast() node, such as a final line break, is
        // unlinked.
        if (su.content.raw) {
            su.content.raw = false;
            AbstractLink lastNode = su.content.isLast();
            if (lastNode.prevNode() instanceof ChainNode ) {
                ListOps.unlink(lastNode.prevNode());
            }
        }
    }

    ///////////////////////////////////////////////////
    //// Active tag list methodes                  ////
    ///////////////////////////////////////////////////

    private void pushFormattingMarker(String name) {
        openElements.popTo(name, activeFormattingList);
    }

    ///////////////////////////////////////////////////
    //// Class-tag methodes                        ////
    ///////////////////////////////////////////////////

    private static boolean allowsTextChildren(String tag) {
        // Tags missing from BLOCK_TAGS report false.
        Spec entry = (Spec) BLOCK_TAGS.get(tag);
        if (entry == null) {
            return false;
        }
        return entry.block;
    }

    static int getIndentLevel(String tag) {
        // Tags missing from BLOCK_TAGS add no indent.
        Spec entry = (Spec) BLOCK_TAGS.get(tag);
        if (entry == null) {
            return 0;
        }
        return entry.indent;
    }

    /**
     * True only inside a container built with raw set, which pushTag does just for PRE and
     * finishElement undoes.
     */
    private boolean isInParagraph() {
        return openElements.peek().content.raw;
    }

    public HtmlTreeBuilder() {
        openElements = new TagStack(0x64);
        activeFormatting = new TagStack(0x64);
        // The ROOT entry with a non-raw, indent 0 layout gives peek() a container from the first
        // callback on.
        openElements.push(new Section("ROOT", null,
                new ParagraphLayout(null, 0x0, false, false)));
    }

    ///////////////////////////////////////////////////
    //// Build tables                              ////
    ///////////////////////////////////////////////////

    private static final int STATE_NONE = 0;
    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;

    /**
     * Compared by identity in canNestIn; a Spec whose args is this array accepts any child except
     * DT, DD and LI.
     */
    private static final String[] EMPTY_NAMES = new String[0];

    /**
     * INLINE_TAG, BLOCK_TAG and HR_TAG have identical arguments and are told apart only by
     * identity, so table entries must reuse these instances.
     */
    private static final Spec INLINE_TAG = new Spec( 0, false, null);
    private static final Spec   BLOCK_TAG = new Spec( 0, false, null);
    private static final Spec   HR_TAG = new Spec( 0, false, null);
    /**
     * Sentinels for INLINE_TAGS, compared with ==.
     */
    private static final Object FORMATTING_MARKER = new Object();
    private static final Object IMAGE_TAG = new Object();
    private static final Object BR_MARKER = new Object();
    private static final Object EMBEDDED_TAG = new Object();
    /**
     * Maps block tag names either to a sentinel Spec or to a container Spec whose indent, block
     * flag and allowed child names are read by pushTag and canNestIn.
     */
    private static final NameValueList BLOCK_TAGS = new NameValueList(0x64);

    static {
        BLOCK_TAGS.put("UL", new Spec(0, true, new String[] { "LI" }));
        BLOCK_TAGS.put("OL", new Spec(0, true, new String[] { "LI" }));
        BLOCK_TAGS.put("DL", new Spec(0, true, new String[] { "DT", "DD" }));
        BLOCK_TAGS.put("DIR", new Spec(0, true, new String[] { "LI" }));
        BLOCK_TAGS.put("MENU", new Spec(0, true, new String[] { "LI" }));
        BLOCK_TAGS.put("DT", new Spec(0, false, null));
        BLOCK_TAGS.put("DD", new Spec(4, true, EMPTY_NAMES));
        BLOCK_TAGS.put("LI", new Spec(4, true, EMPTY_NAMES));
        BLOCK_TAGS.put("P", new Spec(0, true, null));
        BLOCK_TAGS.put("PRE", new Spec(0, true, null));
        BLOCK_TAGS.put("BLOCKQUOTE", new Spec(4, true, EMPTY_NAMES));
        BLOCK_TAGS.put("ADDRESS", new Spec(4, true, new String[] { "P" }));
        BLOCK_TAGS.put("DIV", new Spec(0, false, EMPTY_NAMES));
        BLOCK_TAGS.put("CENTER", new Spec(0, false, EMPTY_NAMES));
        BLOCK_TAGS.put("H1", new Spec(0, true, null));
        BLOCK_TAGS.put("H2", new Spec(0, true, null));
        BLOCK_TAGS.put("H3", new Spec(0, true, null));
        BLOCK_TAGS.put("H4", new Spec(0, true, null));
        BLOCK_TAGS.put("H5", new Spec(0, true, null));
        BLOCK_TAGS.put("H6", new Spec(0, true, null));
        BLOCK_TAGS.put("NOSCRIPT", new Spec(0, true, EMPTY_NAMES));
        BLOCK_TAGS.put("NOFRAMES", new Spec(0, true, EMPTY_NAMES));
        BLOCK_TAGS.put("FORM", BLOCK_TAG);
        BLOCK_TAGS.put("TABLE", BLOCK_TAG);
        BLOCK_TAGS.put("FIELDSET", BLOCK_TAG);
        BLOCK_TAGS.put("HR", HR_TAG);
        BLOCK_TAGS.put("ISINDEX", INLINE_TAG);
    }

    /**
     * Maps inline tag names to the sentinels that select pushFormatting, an ignored tag, an image,
     * a line break or skipped embedded content.
     */
    private static final NameValueList INLINE_TAGS;

    static {
        INLINE_TAGS = new NameValueList(0x64);
        INLINE_TAGS.put("TT", FORMATTING_MARKER);
        INLINE_TAGS.put("I", FORMATTING_MARKER);
        INLINE_TAGS.put("B", FORMATTING_MARKER);
        INLINE_TAGS.put("U", FORMATTING_MARKER);
        INLINE_TAGS.put("S", FORMATTING_MARKER);
        INLINE_TAGS.put("STRIKE", FORMATTING_MARKER);
        INLINE_TAGS.put("BIG", FORMATTING_MARKER);
        INLINE_TAGS.put("SMALL", FORMATTING_MARKER);
        INLINE_TAGS.put("EM", FORMATTING_MARKER);
        INLINE_TAGS.put("DFN", FORMATTING_MARKER);
        INLINE_TAGS.put("VAR", FORMATTING_MARKER);
        INLINE_TAGS.put("CITE", FORMATTING_MARKER);
        INLINE_TAGS.put("CODE", FORMATTING_MARKER);
        INLINE_TAGS.put("SAMP", FORMATTING_MARKER);
        INLINE_TAGS.put("KBD", FORMATTING_MARKER);
        INLINE_TAGS.put("STRONG", FORMATTING_MARKER);
        INLINE_TAGS.put("ABBR", FORMATTING_MARKER);
        INLINE_TAGS.put("ACRONYM", FORMATTING_MARKER);
        INLINE_TAGS.put("A", FORMATTING_MARKER);
        INLINE_TAGS.put("Q", FORMATTING_MARKER);
        INLINE_TAGS.put("SUB", FORMATTING_MARKER);
        INLINE_TAGS.put("SUP", FORMATTING_MARKER);
        INLINE_TAGS.put("SPAN", INLINE_TAG);
        INLINE_TAGS.put("BDO", INLINE_TAG);
        INLINE_TAGS.put("FONT", INLINE_TAG);
        INLINE_TAGS.put("BASEFONT", INLINE_TAG);
        INLINE_TAGS.put("IMG", IMAGE_TAG);
        INLINE_TAGS.put("BR", BR_MARKER);
        INLINE_TAGS.put("APPLET", EMBEDDED_TAG);
        INLINE_TAGS.put("OBJECT", EMBEDDED_TAG);
        INLINE_TAGS.put("IFRAME", EMBEDDED_TAG);
        INLINE_TAGS.put("SCRIPT", EMBEDDED_TAG);
        INLINE_TAGS.put("MAP", EMBEDDED_TAG);
        INLINE_TAGS.put("INPUT", INLINE_TAG);
        INLINE_TAGS.put("SELECT", EMBEDDED_TAG);
        INLINE_TAGS.put("TEXTAREA", EMBEDDED_TAG);
        INLINE_TAGS.put("LABEL", EMBEDDED_TAG);
        INLINE_TAGS.put("BUTTON", EMBEDDED_TAG);
    }
}
