/*
 * Turns a char array of Java source into tokens by dispatching each character to a handler object
 * that advances the shared position and sets tokenType, tokenSubtype and tokenText. tokenizeFull
 * adds each significant token to a Resolution as a SyntaxNode2 and links matched braces through
 * parent8. With a TokenBuilder and keepComments, whitespace and comments become LayoutNodes in a
 * pending list, and popNode hangs that list on the next token. scanRange and the two listener
 * scans rerun the same handlers over a sub-range and restore the scan state afterwards. During
 * those scans the scanning flag makes comment and literal handlers emit only their opening marks.
 */
package syntax.javalexer;

import app.list.ListOps;
import app.parser.ParserConstants;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.tree.Visitor;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import naja.table.XString;

/**
 * Handlers and entry points all read and write the same position, tokenType and tokenText fields,
 * so any nested scan must save and restore them, as scanRange and the listener scans do.
 */
public final class JavaLexer2 {
    static ParserConstants tokenTypes;
    /**
     * Token type codes written to tokenType. Handlers assign the numeric literal directly, for
     * example 11 for TOKEN_LBRACE and 84 for TOKEN_STRING_LITERAL, and tokenizeFull uses the same
     * value to index ParserConstants.tokenImages in its error message.
     */
    static final int TOKEN_EOF = 0;
    static final int TOKEN_ABSTRACT = 1;
    static final int TOKEN_ASSERT = 2;
    static final int TOKEN_BOOLEAN = 3;
    static final int TOKEN_LPAREN = 4;
    static final int TOKEN_BYTE = 5;
    static final int TOKEN_CASE = 6;
    static final int TOKEN_CATCH = 7;
    static final int TOKEN_IDENTIFIER = 8;
    static final int TOKEN_LBRACKET = 9;
    static final int TOKEN_RBRACKET = 10;
    static final int TOKEN_LBRACE = 11;
    static final int TOKEN_RBRACE = 12;
    static final int TOKEN_DO = 13;
    static final int TOKEN_ELSE = 14;

    static final int TOKEN_EXTENDS = 29;
    static final int TOKEN_SEMICOLON = 30;
    static final int TOKEN_FINALLY = 31;
    static final int TOKEN_DOT = 32;
    static final int TOKEN_STAR = 33;
    static final int TOKEN_FLOAT = 34;
    static final int TOKEN_FOR = 35;
    static final int TOKEN_COMMA = 36;
    static final int TOKEN_RPAREN = 37;
    static final int TOKEN_GOTO = 38;
    static final int TOKEN_IF = 39;
    static final int TOKEN_COLON = 40;
    static final int TOKEN_IMPLEMENTS = 41;
    static final int TOKEN_IMPORT = 42;
    static final int TOKEN_INSTANCEOF = 43;
    static final int TOKEN_INT = 44;
    static final int TOKEN_INTERFACE = 45;
    static final int TOKEN_LONG = 46;
    static final int TOKEN_NATIVE = 47;
    static final int TOKEN_NEW = 48;
    static final int TOKEN_PACKAGE = 49;
    static final int TOKEN_PRIVATE = 50;
    static final int TOKEN_PROTECTED = 51;
    static final int TOKEN_PUBLIC = 52;
    static final int TOKEN_RETURN = 53;
    static final int TOKEN_SHORT = 54;
    static final int TOKEN_QUESTION = 56;
    static final int TOKEN_NOT = 64;
    static final int TOKEN_TILDE = 63;
    static final int TOKEN_STATIC = 57;
    static final int TOKEN_STRICTFP = 55;
    static final int TOKEN_SWITCH = 58;
    static final int TOKEN_ASSIGN = 65;
    static final int TOKEN_SYNCHRONIZED = 66;
    static final int TOKEN_THIS = 67;
    static final int TOKEN_THROW = 68;
    static final int TOKEN_THROWS = 69;
    static final int TOKEN_TRANSIENT = 70;
    static final int TOKEN_TRY = 71;
    static final int TOKEN_VOID = 72;
    static final int TOKEN_VOLATILE = 73;
    static final int TOKEN_WHILE = 74;
    static final int TOKEN_LITERAL_TRUE = 75;
    static final int TOKEN_LITERAL_FALSE = 76;
    static final int TOKEN_LITERAL_NULL = 77;
    static final int TOKEN_UNUSED_78 = 78;
    static final int TOKEN_UNUSED_79 = 79;
    static final int TOKEN_UNUSED_80 = 80;
    static final int TOKEN_UNUSED_81 = 81;
    static final int TOKEN_UNUSED_82 = 82;
    static final int TOKEN_CHAR_LITERAL = 83;
    static final int TOKEN_STRING_LITERAL = 84;
    static final int TOKEN_INT_LITERAL = 85;
    static final int TOKEN_LONG_LITERAL = 86;
    static final int TOKEN_FLOAT_LITERAL = 87;
    static final int TOKEN_DOUBLE_LITERAL = 88;
    static final int TOKEN_UNUSED_89 = 89;
    static final int TOKEN_UNUSED_90 = 90;
    static final int TOKEN_UNUSED_91 = 91;
    static final int TOKEN_PLUS = 61;
    static final int TOKEN_MINUS = 62;
    static final int TOKEN_INC = 59;
    static final int TOKEN_DEC = 60;
    static final int TOKEN_GT = 93;
    static final int TOKEN_LT = 94;
    static final int TOKEN_EQ = 95;
    static final int TOKEN_LE = 96;
    static final int TOKEN_GE = 97;
    static final int TOKEN_NE = 98;
    static final int TOKEN_OR = 99;
    static final int TOKEN_AND = 100;
    static final int TOKEN_DIV = 101;
    static final int TOKEN_BITAND = 102;
    static final int TOKEN_BITOR = 103;
    static final int TOKEN_XOR = 104;
    static final int TOKEN_MOD = 105;
    static final int TOKEN_SHL = 106;
    static final int TOKEN_SHR = 107;
    static final int TOKEN_USHR = 108;
    static final int TOKEN_PLUS_ASSIGN = 109;
    static final int TOKEN_MINUS_ASSIGN = 110;
    static final int TOKEN_STAR_ASSIGN = 111;
    static final int TOKEN_DIV_ASSIGN = 112;
    static final int TOKEN_AND_ASSIGN = 113;
    static final int TOKEN_OR_ASSIGN = 114;
    static final int TOKEN_XOR_ASSIGN = 115;
    static final int TOKEN_MOD_ASSIGN = 116;
    static final int TOKEN_SHL_ASSIGN = 117;
    static final int TOKEN_SHR_ASSIGN = 118;
    static final int TOKEN_USHR_ASSIGN = 119;
    static final int TOKEN_UNUSED_120 = 120;
    /**
     * Public codes for layout. TOKEN_WHITESPACE is the tokenType of each space, newline and
     * complete comment, and the values after it are the tokenSubtype that tells space, tab, form
     * feed, CR, LF, block comment and line comment apart. TOKEN_OTHER is the type given to stray
     * characters and to lone comment or quote openers.
     */
    public static final int TOKEN_KIND_NONE = 0;
    public static final int TOKEN_OTHER = 15;
    public static final int TOKEN_WHITESPACE = 16;
    public static final int TOKEN_SPACE = 17;
    public static final int TOKEN_TAB = 18;
    public static final int TOKEN_FORM_FEED = 19;
    public static final int TOKEN_CARRIAGE_RETURN = 20;
    public static final int TOKEN_LINE_FEED = 21;
    public static final int TOKEN_BLOCK_COMMENT = 22;
    public static final int TOKEN_LINE_COMMENT = 24;
    /**
     * Sized to cover every char value, so identifierHandler and nonAsciiHandler can index it with
     * any char without a range check.
     */
    static final byte[] identifierCharFlags;
    /**
     * Decimal number scan table, looked up only for chars below 256. Flag 1 means the char may
     * always continue a number, flag 2 marks a sign that may only follow an exponent marker, and 0
     * ends the scan.
     */
    static final byte[] numberCharFlags;
    /**
     * Chars that continue a hex literal after 0x. These are the hex digits plus l and L, so a long
     * suffix is swallowed into the token and then seen as its last char.
     */
    static final byte[] hexDigitFlags;
    /**
     * Text being scanned. The listener scans swap in the array they are given and put this one
     * back when they finish.
     */
    char[] input;
    /**
     * Exclusive end of the current scan. scanRange narrows it to its range end, which is what
     * stops its loop, and then restores it.
     */
    int inputLength;
    /**
     * Start of the token now being lexed. After a handler returns, the token spans tokenStart up
     * to position.
     */
    int tokenStart;
    /**
     * Index of the next unread char. Every handler moves it forward by at least one, which is what
     * lets the scan loops terminate.
     */
    int position;
    /**
     * Set by each handler. The value 16 marks layout, whose kind is carried in tokenSubtype; any
     * other value is a significant token that must also have tokenText.
     */
    int tokenType;
    /**
     * Meaningful only while tokenType is 16. Otherwise it keeps whatever value the last layout
     * token left.
     */
    int tokenSubtype;
    /**
     * Interned text of a significant token. Each loop iteration clears it before calling the
     * handler, and tokenizeFull throws if a non-layout handler left it null.
     */
    XString tokenText;
    /**
     * Most recent brace node, or null before the first brace. tokenizeFull passes it to
     * Resolution.addNode for every later token.
     */
    SyntaxNode2 tokenNode;
    /**
     * Counts newlines that end a line holding at least one significant token: pendingNewline is
     * set after each such token and cleared by the next CR or LF. For "a\n\nb\n" it ends at 2,
     * because the empty middle line adds nothing. A CR LF pair counts once.
     */
    public int lineCount;
    boolean pendingNewline;
    /**
     * Only consulted by scanWithListener, which refuses to run while this is set.
     */
    public Visitor listener;
    /**
     * Builds the LayoutNodes for whitespace, comments and literal contents. When it is null,
     * tokenizeFull builds no layout at all: leftType and rightType stay unassigned and
     * resolution.root stays null.
     */
    TokenBuilder tokenBuilder;
    /**
     * tokenizeFull collects layout only when both this flag and tokenBuilder are set. The test
     * also covers plain spaces and newlines, so with this flag false no whitespace node is built
     * either.
     */
    boolean keepComments;
    /**
     * When set, a comment whose body starts with an extra '*' keeps its body as raw chars instead
     * of being rescanned into child tokens.
     */
    boolean keepBlockStars;
    /**
     * True while scanRange or scanWithListenerNested is running. It refuses a second nested scan,
     * and it makes comment and literal handlers emit only their opening chars as TOKEN_OTHER, so
     * the enclosed text is lexed piece by piece.
     */
    boolean scanning;
    boolean nestedScan;
    /**
     * Public switch that gives the comment handlers the same opener-only behaviour as scanning,
     * without the nesting guard.
     */
    public boolean skipComments;
    /**
     * Public switch that gives both quote handlers the opener-only behaviour, so literal contents
     * are lexed as ordinary tokens.
     */
    public boolean skipStrings;
    /**
     * Used only to obtain the two list ends, headNode and tailNode.
     */
    Branch nodeFactory;
    /**
     * Pending layout nodes sit between headNode and tailNode. pushNode appends just before
     * tailNode, and popNode takes everything after headNode.
     */
    LayoutNode headNode;
    LayoutNode tailNode;
    CharHandler spaceHandler;
    CharHandler tabHandler;
    CharHandler formFeedHandler;
    CharHandler carriageReturnHandler;
    CharHandler lineFeedHandler;
    CharHandler blockCommentHandler;
    CharHandler lineCommentHandler;
    CharHandler charLiteralHandler;
    CharHandler stringLiteralHandler;
    CharHandler identifierHandler;
    CharHandler numberHandler;
    CharHandler colonHandler;
    CharHandler plusHandler;
    CharHandler minusHandler;
    CharHandler starHandler;
    CharHandler slashHandler;
    CharHandler lessThanHandler;
    CharHandler greaterThanHandler;
    CharHandler ampersandHandler;
    CharHandler pipeHandler;
    CharHandler caretHandler;
    CharHandler bangHandler;
    CharHandler equalsHandler;
    CharHandler percentHandler;
    CharHandler dotHandler;
    CharHandler semicolonHandler;
    CharHandler commaHandler;
    CharHandler leftBraceHandler;
    CharHandler rightBraceHandler;
    CharHandler leftParenHandler;
    CharHandler rightParenHandler;
    CharHandler leftBracketHandler;
    CharHandler rightBracketHandler;
    CharHandler tildeHandler;
    CharHandler defaultHandler;
    CharHandler questionHandler;
    CharHandler nonAsciiHandler;
    /**
     * Dispatch table with 129 slots: a char below 128 selects its own slot, and every higher char
     * uses slot 128. It is filled at the end of initHandlers.
     */
    CharHandler[] handlers;

    /**
     * Tokenizes without stopping at braces and without a builder, so only significant tokens reach
     * the Resolution.
     */
    public final void tokenize(char[] input, int inputLength, Resolution resolution, boolean beginFlag) {
        this.tokenizeWithFlag(input, inputLength, resolution, beginFlag, false);
    }

    /**
     * Like tokenize, but can stop right after the first '{' has been added. No layout nodes are
     * built.
     */
    public final void tokenizeWithFlag(char[] input, int inputLength, Resolution resolution, boolean beginFlag, boolean stopAtFirstBrace) {
        this.tokenizeFull(input, inputLength, resolution, beginFlag, stopAtFirstBrace, null, false, false);
    }

    /**
     * Lexes input[0..inputLength) in one pass. Each significant token becomes a SyntaxNode2 with
     * its offset and length, and the layout before it becomes its leftType when a builder is
     * given. Matched braces end up pointing at each other through parent8. For null or empty input
     * it returns before touching resolution or any field.
     */
    public final void tokenizeFull(char[] input, int inputLength, Resolution resolution, boolean beginFlag, boolean stopAtFirstBrace, TokenBuilder tokenBuilder, boolean keepComments, boolean keepBlockStars) {
        if (input == null || inputLength == 0) {
            return;
        }
        this.tokenBuilder = tokenBuilder;
        this.keepComments = keepComments;
        this.keepBlockStars = keepBlockStars;
        // Discards layout left pending by an earlier run, so it is not attached to this run's
        // first token.
        this.popNode();
        // Cleared up front so that root stays null whenever no builder is given.
        resolution.root = null;
        resolution.reset(beginFlag);
        // stack of still unmatched '{' nodes, linked through parent8
        SyntaxNode2 openBrace = null;
        this.tokenNode = null;
        // Line counting restarts on every call, so newlines before the first token add nothing.
        this.lineCount = 0;
        this.pendingNewline = false;
        this.input = input;
        this.inputLength = inputLength;
        this.position = 0;
        // The body runs once before the test. The early return above guarantees inputLength is at
        // least 1, so input[0] is read only for non-empty input.
        do {
            this.tokenStart = this.position;
            this.tokenText = null;
            char c = this.input[this.position];
            // Every char at or above 128 goes through nonAsciiHandler in slot 128. The handler
            // must advance position, or the loop would not move on.
            this.handlers[c < '\u0080' ? c : '\u0080'].handle();
            // Layout, meaning whitespace or a complete comment, never reaches the Resolution and
            // never sets pendingNewline.
            if (this.tokenType == 16) {
                if (this.tokenBuilder != null && this.keepComments) {
                    if (this.tokenSubtype == 22 || this.tokenSubtype == 24) {
                        // commentNode stays null unless the rescan of the body yields at least one
                        // token.
                        LayoutNode commentNode = null;
                        boolean isBlockStar = false;
                        int commentStart = this.tokenStart + 2;
                        int commentEnd = this.input[this.position - 1] == '/' && this.input[this.position - 2] == '*' ? this.position - 2 : this.position;
                        if (commentStart != commentEnd) {
                            if (this.input[commentStart] == '*') {
                                ++commentStart;
                                isBlockStar = true;
                            }
                            if ((!isBlockStar || !this.keepBlockStars) && commentStart < commentEnd) {
                                // Remembers the last pending node, so the nodes scanRange appends
                                // can be told apart from layout already waiting for the next
                                // token.
                                LayoutNode lastBefore = this.tailNode.prevNode();
                                this.scanRange(commentStart, commentEnd, true);
                                // If the scan appended anything, only that run is cut out and
                                // becomes the comment's children. Earlier pending layout stays in
                                // place, so the comment node follows it in order.
                                if (lastBefore.nextNode() != this.tailNode) {
                                    commentNode = lastBefore.nextNode();
                                    ListOps.removeRange(commentNode, this.tailNode.prevNode());
                                }
                            }
                        }
                        // The block-star body is handed over as a raw start and end range and
                        // never rescanned.
                        if (isBlockStar && this.keepBlockStars) {
                            int bodyStart = commentStart;
                            // The end is clamped to inputLength before the raw range is passed to
                            // the builder.
                            int bodyEnd = commentEnd < this.inputLength ? commentEnd : this.inputLength;
                            this.pushNode(this.tokenBuilder.buildToken(this.tokenType, this.tokenSubtype, isBlockStar, this.input, bodyStart, bodyEnd));
                        } else {
                            // commentNode is null here for an empty body or when the rescan
                            // produced no nodes.
                            this.pushNode(this.tokenBuilder.buildToken(this.tokenType, this.tokenSubtype, isBlockStar, commentNode));
                        }
                    } else {
                        // Spaces, tabs and newlines become one layout node each, holding the raw
                        // span. A CR LF pair is a single span of length 2.
                        this.pushNode(this.tokenBuilder.buildToken(this.tokenType, this.tokenSubtype, this.input, this.tokenStart, this.position - this.tokenStart));
                    }
                }
            } else {
                // Marks that the current line holds a token, so the next CR or LF increments
                // lineCount.
                this.pendingNewline = true;
                // Each significant handler sets tokenText. Reaching here with null means a handler
                // returned a non-layout type without text, and the message names that type through
                // ParserConstants.tokenImages.
                if (this.tokenText == null) {
                    throw new RuntimeException(new StringBuffer("bug eijh?: ").append(ParserConstants.tokenImages[this.tokenType]).toString());
                }
                // The node is added together with tokenNode, the most recent brace or null.
                SyntaxNode2 node = resolution.addNode(this.tokenNode, this.tokenType, this.tokenText);
                node.offset = this.tokenStart;
                node.length = this.position - this.tokenStart;
                if (this.tokenBuilder != null) {
                    // All layout pending since the previous token is detached and hung on this
                    // node as leftType, or null when there was none.
                    node.leftType = this.popNode();
                    // re-scan the inside of string and char literals
                    if (this.tokenType == 84 || this.tokenType == 83) {
                        // Only the text between the quotes is rescanned. With scanning set, quote
                        // and comment openers inside it come out as small TOKEN_OTHER pieces. For
                        // an empty literal such as "", start equals end, nothing is scanned and
                        // rightType becomes null.
                        this.scanRange(this.tokenStart + 1, this.position - 1, false);
                        node.rightType = this.popNode();
                    }
                }
                // An open brace is pushed on the stack of unmatched braces. Its parent8
                // temporarily points to the enclosing open brace, not to its partner.
                if (this.tokenType == 11) {
                    // Stops after the first '{' has been added. No brace has been pushed yet, so
                    // the cleanup loop below has nothing to reset.
                    if (stopAtFirstBrace) {
                        break;
                    }
                    node.parent8 = openBrace;
                    openBrace = node;
                    // Later tokens are added with this brace as their tokenNode.
                    this.tokenNode = node;
                } else if (this.tokenType == 12) {
                    // The closing brace points at the brace it closes, or at null when none is
                    // open. For "{{}}" with braces A, B, C, D: after both opens the stack is B
                    // then A. C gets parent8 B and B gets parent8 C, leaving A on the stack. D
                    // gets parent8 A and A gets parent8 D.
                    node.parent8 = openBrace;
                    if (openBrace != null) {
                        SyntaxNode2 outerBrace = openBrace.parent8;
                        // Pop: the open brace now points at its closing partner, and the stack
                        // continues with the brace that enclosed it.
                        openBrace.parent8 = node;
                        openBrace = outerBrace;
                    }
                    this.tokenNode = node;
                }
            }
        } while (this.position < this.inputLength);
        SyntaxNode2 next;
        // Braces still open at the end have their parent8 reset to null. This way a stack
        // link is never taken for a partner.
        for (SyntaxNode2 node = openBrace; node != null; node = next) {
            next = node.parent8;
            node.parent8 = null;
        }
        // Layout after the last significant token has no token to attach to, so it is handed to
        // the Resolution as root.
        if (this.tokenBuilder != null) {
            resolution.root = this.popNode();
        }
    }

    /**
     * Takes the run of pending nodes, from the one after headNode to the one before tailNode, and
     * removes it with ListOps.removeRange. Returns its first node, or null when headNode is
     * directly followed by tailNode. Callers store the result as leftType, rightType, root or a
     * comment's children.
     */
    final LayoutNode popNode() {
        LayoutNode node = this.headNode.nextNode();
        if (node == this.tailNode) {
            return null;
        }
        ListOps.removeRange(node, this.tailNode.prevNode());
        return node;
    }

    /**
     * Appends just before tailNode, so pending nodes keep their input order.
     */
    final void pushNode(LayoutNode node) {
        ListOps.insertBefore(this.tailNode, node);
    }

    /**
     * Re-lexes input[start..end) into layout nodes appended to the pending list, one buildToken
     * per handler result, including TOKEN_OTHER openers. It needs a non-null tokenBuilder, and
     * both calls in tokenizeFull sit under that check. An empty or reversed range does nothing.
     * lineCount and pendingNewline are not saved, so newlines inside a rescanned comment update
     * them as usual.
     */
    final void scanRange(int start, int end, boolean nested) {
        // A second nested scan would overwrite the saved state, so it is refused.
        if (this.scanning) {
            throw new RuntimeException("BUG");
        }
        if (start >= end) {
            return;
        }
        this.scanning = true;
        this.nestedScan = nested;
        int savedType = this.tokenType;
        int savedSubtype = this.tokenSubtype;
        int savedStart = this.tokenStart;
        int savedPosition = this.position;
        int savedInputLength = this.inputLength;
        this.position = start;
        // Narrowing inputLength makes the loop stop at end, and taking the minimum keeps it within
        // the outer limit.
        this.inputLength = end < this.inputLength ? end : this.inputLength;
        do {
            this.tokenStart = this.position;
            this.tokenText = null;
            char c = this.input[this.position];
            this.handlers[c < '\u0080' ? c : '\u0080'].handle();
            // Unlike in tokenizeFull, every token here becomes a layout node, whether or not it is
            // significant.
            this.pushNode(this.tokenBuilder.buildToken(this.tokenType, this.tokenSubtype, this.input, this.tokenStart, this.position - this.tokenStart));
        } while (this.position < this.inputLength);
        // Restoring position makes the outer loop resume right after the enclosing comment or
        // literal.
        this.tokenType = savedType;
        this.tokenSubtype = savedSubtype;
        this.tokenStart = savedStart;
        this.position = savedPosition;
        this.inputLength = savedInputLength;
        this.scanning = false;
        this.nestedScan = false;
    }

    /**
     * Streams the tokens of input[start..end) to tokenListener instead of building nodes.
     * Whitespace goes to onTokenChars and significant tokens to onTokenText with their type and
     * text. Each complete comment is reported as onTokenStart, then its body's tokens, then
     * onTokenEnd. The given array is swapped in, and the previous input and position state are
     * restored at the end. An empty range reports nothing.
     */
    public final void scanWithListener(char[] input, int start, int end, TokenListener tokenListener) {
        if (this.listener != null) {
            throw new RuntimeException("not really expected");
        }
        if (this.scanning) {
            throw new RuntimeException("BUG");
        }
        if (start >= end) {
            return;
        }
        int savedType = this.tokenType;
        int savedSubtype = this.tokenSubtype;
        int savedStart = this.tokenStart;
        int savedPosition = this.position;
        int savedInputLength = this.inputLength;
        char[] savedInput = this.input;
        this.input = input;
        this.tokenStart = 0;
        this.position = start;
        // The end bound is used unchanged, unlike in scanRange, which clamps it.
        this.inputLength = end;
        do {
            this.tokenStart = this.position;
            this.tokenText = null;
            char c = this.input[this.position];
            this.handlers[c < '\u0080' ? c : '\u0080'].handle();
            // scanning is not set at this level, so comment handlers return whole comments and
            // quote handlers whole literals.
            if (this.tokenType == 16) {
                if (this.tokenSubtype != 22 && this.tokenSubtype != 24) {
                    tokenListener.onTokenChars(this.tokenSubtype, this.input, this.tokenStart, this.position - this.tokenStart);
                    continue;
                }
                boolean isBlockStar = false;
                int innerStart = this.tokenStart + 2;
                int innerEnd = this.input[this.position - 1] == '/' && this.input[this.position - 2] == '*' ? this.position - 2 : this.position;
                if (innerStart != innerEnd && this.input[innerStart] == '*') {
                    ++innerStart;
                    isBlockStar = true;
                }
                tokenListener.onTokenStart(this.tokenSubtype, isBlockStar);
                // The body is scanned with scanning set, so it arrives as small tokens between the
                // start and end callbacks. This inner call restores position to just after the
                // comment.
                this.scanWithListenerNested(input, innerStart, innerEnd, tokenListener, true);
                tokenListener.onTokenEnd(this.tokenSubtype, isBlockStar);
                continue;
            }
            tokenListener.onTokenText(this.tokenType, this.tokenText, this.input, this.tokenStart, this.position - this.tokenStart);
        } while (this.position < this.inputLength);
        // Restored so that a scan running between tokenizeFull calls leaves the lexer fields as it
        // found them.
        this.tokenType = savedType;
        this.tokenSubtype = savedSubtype;
        this.tokenStart = savedStart;
        this.position = savedPosition;
        this.inputLength = savedInputLength;
        this.input = savedInput;
    }

    /**
     * Reports every token of input[start..end) with scanning set. Spaces and newlines go through
     * onTokenChars. Everything else, including comment and quote openers emitted as TOKEN_OTHER,
     * goes through onTokenText. It throws if another nested scan is running.
     */
    public final void scanWithListenerNested(char[] input, int start, int end, TokenListener tokenListener, boolean nested) {
        if (this.scanning) {
            throw new RuntimeException("BUG");
        }
        if (start >= end) {
            return;
        }
        // While this is set, the comment handlers never produce type 16, so onTokenChars receives
        // only whitespace.
        this.scanning = true;
        this.nestedScan = nested;
        int savedType = this.tokenType;
        int savedSubtype = this.tokenSubtype;
        int savedStart = this.tokenStart;
        int savedPosition = this.position;
        int savedInputLength = this.inputLength;
        char[] savedInput = this.input;
        this.input = input;
        this.position = start;
        this.inputLength = end;
        do {
            this.tokenStart = this.position;
            this.tokenText = null;
            char c = this.input[this.position];
            this.handlers[c < '\u0080' ? c : '\u0080'].handle();
            if (this.tokenType == 16) {
                tokenListener.onTokenChars(this.tokenSubtype, this.input, this.tokenStart, this.position - this.tokenStart);
                continue;
            }
            tokenListener.onTokenText(this.tokenType, this.tokenText, this.input, this.tokenStart, this.position - this.tokenStart);
        } while (this.position < this.inputLength);
        // Clearing scanning at the end lets the next nested scan run. scanWithListener relies on
        // this after each comment body.
        this.tokenType = savedType;
        this.tokenSubtype = savedSubtype;
        this.tokenStart = savedStart;
        this.position = savedPosition;
        this.inputLength = savedInputLength;
        this.input = savedInput;
        this.scanning = false;
        this.nestedScan = false;
    }

    /**
     * Interns the current token span and stores it through setTokenTextForward's null check.
     * defaultHandler uses it for single unknown chars.
     */
    public final void emitToken() {
        this.setTokenTextForward(XString.internChars(this.input, this.tokenStart, this.position - this.tokenStart));
    }

    /**
     * Rejects null with a RuntimeException. The comment, quote and star handlers pass their fixed
     * marks through here.
     */
    public final void setTokenTextForward(XString text) {
        if (text == null) {
            throw new RuntimeException("bug");
        }
        this.tokenText = text;
    }

    /**
     * Same null check as setTokenTextForward. The operator and punctuation handlers use this one.
     */
    public final void setTokenTextChecked(XString text) {
        if (text == null) {
            throw new RuntimeException("bug");
        }
        this.tokenText = text;
    }

    /**
     * Interns input[tokenStart..position) as the token text. numberHandler uses it after the
     * number scan.
     */
    public final void captureTokenText() {
        this.tokenText = XString.internChars(this.input, this.tokenStart, this.position - this.tokenStart);
    }

    /**
     * Stores text with no null check. identifierHandler uses it for plain identifiers.
     */
    public final void setTokenTextLoose(XString text) {
        this.tokenText = text;
    }

    /**
     * Stores text with no null check. identifierHandler uses it when the interned text reports
     * isHashed.
     */
    public final void setTokenTextAlt(XString text) {
        this.tokenText = text;
    }

    /**
     * Same span interning as captureTokenText. stringLiteralHandler uses it, so the text includes
     * both quotes.
     */
    public final void captureTokenTextAlt() {
        this.tokenText = XString.internChars(this.input, this.tokenStart, this.position - this.tokenStart);
    }

    /**
     * Same span interning as captureTokenText. charLiteralHandler uses it, so the text includes
     * both quotes.
     */
    public final void captureTokenTextDouble() {
        this.tokenText = XString.internChars(this.input, this.tokenStart, this.position - this.tokenStart);
    }

    /**
     * Resets the option flags, creates the pending-list ends, builds one handler object per
     * character class and fills the dispatch table. tokenizeFull overwrites tokenBuilder,
     * keepComments and keepBlockStars on every run, but skipComments and skipStrings keep whatever
     * callers set.
     */
    private final void initHandlers() {
        this.tokenNode = null;
        this.tokenBuilder = null;
        this.keepComments = false;
        this.keepBlockStars = false;
        this.scanning = false;
        this.nestedScan = false;
        this.skipComments = false;
        this.skipStrings = false;
        this.nodeFactory = new Branch(null);
        this.headNode = this.nodeFactory.resetRow();
        this.tailNode = this.nodeFactory.clearRow();
        // Single-char whitespace: consumes the char and reports TOKEN_WHITESPACE with the subtype
        // for its kind. Tab and form feed below follow the same pattern.
        this.spaceHandler = new CharHandler() {
            public final void handle() {
                ++JavaLexer2.this.position;
                JavaLexer2.this.tokenType = 16;
                JavaLexer2.this.tokenSubtype = 17;
            }
        };
        this.tabHandler = new CharHandler() {
            public final void handle() {
                ++JavaLexer2.this.position;
                JavaLexer2.this.tokenType = 16;
                JavaLexer2.this.tokenSubtype = 18;
            }
        };
        this.formFeedHandler = new CharHandler() {
            public final void handle() {
                ++JavaLexer2.this.position;
                JavaLexer2.this.tokenType = 16;
                JavaLexer2.this.tokenSubtype = 19;
            }
        };
        // A CR followed by LF is consumed as one token, so CR LF adds one to lineCount, not two. A
        // lone CR also ends a line.
        this.carriageReturnHandler = new CharHandler() {
            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.position < JavaLexer2.this.inputLength && JavaLexer2.this.input[JavaLexer2.this.position] == '\n') {
                    ++JavaLexer2.this.position;
                }
                JavaLexer2.this.tokenType = 16;
                JavaLexer2.this.tokenSubtype = 20;
                // A line is counted only if it held a significant token; see lineCount.
                if (JavaLexer2.this.pendingNewline) {
                    ++JavaLexer2.this.lineCount;
                }
                JavaLexer2.this.pendingNewline = false;
            }
        };
        this.lineFeedHandler = new CharHandler() {
            public final void handle() {
                ++JavaLexer2.this.position;
                JavaLexer2.this.tokenType = 16;
                JavaLexer2.this.tokenSubtype = 21;
                if (JavaLexer2.this.pendingNewline) {
                    ++JavaLexer2.this.lineCount;
                }
                JavaLexer2.this.pendingNewline = false;
            }
        };
        this.blockCommentHandler = new CharHandler() {
            static final XString OPEN_BLOCK;
            static final XString OPEN_DOC;
            static final XString OPEN_BLOCK_SLASH;

            public final void handle() {
                XString marker;
                markerChosen:
                {
                    unterminated:
                    {
                        if (JavaLexer2.this.scanning || JavaLexer2.this.skipComments) {
                            marker = OPEN_BLOCK;
                            JavaLexer2.this.position += 2;
                            if (JavaLexer2.this.position < JavaLexer2.this.inputLength && JavaLexer2.this.input[JavaLexer2.this.position] == '*' && (JavaLexer2.this.position + 1 >= JavaLexer2.this.inputLength || JavaLexer2.this.input[JavaLexer2.this.position + 1] != '/')) {
                                ++JavaLexer2.this.position;
                                marker = OPEN_DOC;
                            } else if (JavaLexer2.this.position < JavaLexer2.this.inputLength && JavaLexer2.this.input[JavaLexer2.this.position] == '/') {
                                ++JavaLexer2.this.position;
                                marker = OPEN_BLOCK_SLASH;
                            }
                            JavaLexer2.this.tokenType = 15;
                            break markerChosen;
                        }
                        int start = JavaLexer2.this.position += 2;

                        // look for the closing "*/"; if none, only the opener becomes a token
                        while (true) {
                            if (JavaLexer2.this.position < JavaLexer2.this.inputLength && JavaLexer2.this.input[JavaLexer2.this.position] != '*') {
                                ++JavaLexer2.this.position;
                            } else {
                                if (JavaLexer2.this.input[JavaLexer2.this.position] != '*') {
                                    JavaLexer2.this.position = start;
                                    JavaLexer2.this.tokenType = 15;
                                    marker = OPEN_BLOCK;
                                    if (JavaLexer2.this.position < JavaLexer2.this.inputLength && JavaLexer2.this.input[JavaLexer2.this.position] == '*' && (JavaLexer2.this.position + 1 >= JavaLexer2.this.inputLength || JavaLexer2.this.input[JavaLexer2.this.position + 1] != '/')) {
                                        ++JavaLexer2.this.position;
                                        marker = OPEN_DOC;
                                    } else if (JavaLexer2.this.position < JavaLexer2.this.inputLength && JavaLexer2.this.input[JavaLexer2.this.position] == '/') {
                                        ++JavaLexer2.this.position;
                                        marker = OPEN_BLOCK_SLASH;
                                    }
                                    break unterminated;
                                }

                                do {
                                    ++JavaLexer2.this.position;
                                } while (JavaLexer2.this.input[JavaLexer2.this.position] == '*');

                                if (JavaLexer2.this.input[JavaLexer2.this.position] == '/') {
                                    ++JavaLexer2.this.position;
                                    JavaLexer2.this.tokenType = 16;
                                    JavaLexer2.this.tokenSubtype = 22;
                                    return;
                                }
                            }
                        }
                    }
                }

                // Both fallback paths reach here with the chosen mark. A closed comment returns
                // earlier without text, since layout needs none.
                JavaLexer2.this.setTokenTextForward(marker);
            }

            static {
                OPEN_BLOCK = XString.intern("/*");
                OPEN_DOC = XString.intern("/**");
                OPEN_BLOCK_SLASH = XString.intern("/*/");
            }
        };
        // Outside scans it consumes up to, but not including, the next CR or LF, so the newline is
        // lexed separately and can still count a line. While scanning or with skipComments, only
        // "//" is emitted as TOKEN_OTHER and the rest of the line is lexed as ordinary tokens.
        this.lineCommentHandler = new CharHandler() {
            public static final XString LINE_OPEN = XString.intern("//");

            public final void handle() {
                if (JavaLexer2.this.scanning || JavaLexer2.this.skipComments) {
                    JavaLexer2.this.position += 2;
                    JavaLexer2.this.tokenType = 15;
                    JavaLexer2.this.setTokenTextForward(LINE_OPEN);
                    return;
                }

                JavaLexer2.this.position += 2;

                while (JavaLexer2.this.input[JavaLexer2.this.position] != '\n' && JavaLexer2.this.input[JavaLexer2.this.position] != '\r') {
                    ++JavaLexer2.this.position;
                }

                JavaLexer2.this.tokenType = 16;
                JavaLexer2.this.tokenSubtype = 24;
            }
        };
        // Unless scanning or skipStrings, looks for the closing quote on the same line. A
        // backslash skips itself and the next char, unless that char is a CR or LF. A closing
        // quote at least two chars after the opening one gives TOKEN_CHAR_LITERAL including both
        // quotes. Otherwise only the opening quote becomes a TOKEN_OTHER token.
        this.charLiteralHandler = new CharHandler() {
            public static final XString SINGLE_QUOTE = XString.intern("'");

            public final void handle() {
                literalDone:
                {
                    if (!JavaLexer2.this.scanning && !JavaLexer2.this.skipStrings) {
                        int cursor = JavaLexer2.this.position + 1;
                        int restart = cursor;

                        char c;
                        for (c = JavaLexer2.this.input[cursor]; c != '\'' && c != '\n' && c != '\r'; c = JavaLexer2.this.input[cursor]) {
                            if (c == '\\' && JavaLexer2.this.input[cursor + 1] != '\n' && JavaLexer2.this.input[cursor + 1] != '\r') {
                                cursor += 2;
                            } else {
                                ++cursor;
                            }
                        }

                        // cursor - position > 1 rejects the empty ''. For '\'' at offset 0, cursor
                        // starts at 1 and the backslash jumps it to 3. The quote there ends the
                        // loop, 3 - 0 > 1 holds, and position becomes 4.
                        if (c == '\'' && cursor - JavaLexer2.this.position > 1) {
                            JavaLexer2.this.position = cursor + 1;
                            JavaLexer2.this.tokenType = 83;
                            JavaLexer2.this.captureTokenTextDouble();
                            break literalDone;
                        }

                        // restart is the char after the opening quote, so whatever followed it is
                        // lexed as ordinary tokens.
                        JavaLexer2.this.position = restart;
                    } else {
                        ++JavaLexer2.this.position;
                    }

                    JavaLexer2.this.tokenType = 15;
                    JavaLexer2.this.setTokenTextForward(SINGLE_QUOTE);
                }
            }
        };
        // Same scheme for double quotes, but the search stops only at '"' or LF, and an empty ""
        // is accepted as a TOKEN_STRING_LITERAL of length 2. Without a closing quote, the opening
        // '"' alone becomes a TOKEN_OTHER token.
        this.stringLiteralHandler = new CharHandler() {
            public static final XString DOUBLE_QUOTE = XString.intern("\"");

            public final void handle() {
                literalDone:
                {
                    if (!JavaLexer2.this.scanning && !JavaLexer2.this.skipStrings) {
                        int cursor = JavaLexer2.this.position + 1;
                        int restart = cursor;

                        char c;
                        // A backslash skips the following char, so in "a\"b" the escaped quote
                        // does not end the literal. A backslash before CR or LF advances by one
                        // only, so an LF after it still ends the search.
                        for (c = JavaLexer2.this.input[cursor]; c != '"' && c != '\n'; c = JavaLexer2.this.input[cursor]) {
                            if (c == '\\' && JavaLexer2.this.input[cursor + 1] != '\n' && JavaLexer2.this.input[cursor + 1] != '\r') {
                                cursor += 2;
                            } else {
                                ++cursor;
                            }
                        }

                        if (c == '"') {
                            ++cursor;
                            JavaLexer2.this.position = cursor;
                            JavaLexer2.this.tokenType = 84;
                            JavaLexer2.this.captureTokenTextAlt();
                            break literalDone;
                        }

                        JavaLexer2.this.position = restart;
                    } else {
                        ++JavaLexer2.this.position;
                    }

                    JavaLexer2.this.tokenType = 15;
                    JavaLexer2.this.setTokenTextForward(DOUBLE_QUOTE);
                }
            }
        };
        // Reached only for a char flagged as an identifier start, either from its ASCII slot or
        // after nonAsciiHandler's test, so the first char is taken without a check. It then
        // continues over chars with the continue flag. Per Character.isJavaIdentifierPart, that
        // flag covers letters, digits and identifier-ignorable control chars.
        this.identifierHandler = new CharHandler() {
            public final void handle() {
                int start = JavaLexer2.this.position;
                // one-at-a-time hash over the identifier's characters
                int hash = 0 + JavaLexer2.this.input[JavaLexer2.this.position++];
                hash += hash << 10;
                hash ^= hash >> 6;

                char c;
                while ((JavaLexer2.identifierCharFlags[c = JavaLexer2.this.input[JavaLexer2.this.position]] & 2) == 2) {
                    ++JavaLexer2.this.position;
                    hash += c;
                    hash += hash << 10;
                    hash ^= hash >> 6;
                }

                // Final mixing steps, applied once after the last char.
                hash += hash << 3;
                hash ^= hash >> 11;
                hash += hash << 15;
                // The span and its hash are interned together. When the result reports isHashed,
                // its getHash value becomes tokenType; otherwise the token is TOKEN_IDENTIFIER.
                XString text = XString.internCharsWithHash(JavaLexer2.this.input, start, JavaLexer2.this.position - start, hash);
                if (text.isHashed()) {
                    JavaLexer2.this.tokenType = text.getHash();
                    JavaLexer2.this.setTokenTextAlt(text);
                } else {
                    JavaLexer2.this.tokenType = 8;
                    JavaLexer2.this.setTokenTextLoose(text);
                }

            }
        };
        // Reached from a digit slot, or from dotHandler with '.' as the first char. "0x" or "0X"
        // starts a hex scan; anything else starts a decimal scan over digits, '.', e/E and the
        // suffix letters in any order. The kind comes from the last char consumed: "0x1FL" gives
        // TOKEN_LONG_LITERAL, "3.5f" gives TOKEN_FLOAT_LITERAL, and "1e-5", with no suffix but a
        // seen 'e', gives TOKEN_DOUBLE_LITERAL.
        this.numberHandler = new CharHandler() {
            public final void handle() {
                char c;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '0' && ((c = JavaLexer2.this.input[JavaLexer2.this.position + 1]) == 'x' || c == 'X')) {
                    JavaLexer2.this.position += 2;

                    char ch;
                    // Chars at or above 256 end the scan before the 256-entry table is indexed.
                    while ((ch = JavaLexer2.this.input[JavaLexer2.this.position]) < 256 && JavaLexer2.hexDigitFlags[ch] == 1) {
                        ++JavaLexer2.this.position;
                    }

                    byte kind = 85;
                    // Only the final char is tested, so "0x" with no digits ends at 'x' and is an
                    // int literal.
                    if ((ch = JavaLexer2.this.input[JavaLexer2.this.position - 1]) == 'l' || ch == 'L') {
                        kind = 86;
                    }

                    JavaLexer2.this.tokenType = kind;
                } else {
                    ++JavaLexer2.this.position;
                    // True when entered from dotHandler, so ".5" is a double.
                    boolean hasDecimal = JavaLexer2.this.input[JavaLexer2.this.position - 1] == '.';

                    // a sign is only part of the number right after an exponent marker
                    byte flag;
                    // For "1+2", the '+' has flag 2 but follows '1' rather than an exponent
                    // marker, so the number is just "1" and TOKEN_INT_LITERAL. In "1e+2" the '+'
                    // is taken.
                    while ((c = JavaLexer2.this.input[JavaLexer2.this.position]) < 256 && (flag = JavaLexer2.numberCharFlags[c]) != 0 && (flag != 2 || JavaLexer2.this.input[JavaLexer2.this.position - 1] == 'e' || JavaLexer2.this.input[JavaLexer2.this.position - 1] == 'E')) {
                        ++JavaLexer2.this.position;
                        if (c == '.' || c == 'e' || c == 'E') {
                            hasDecimal = true;
                        }
                    }

                    byte kind;
                    // Only the final char decides. d/D and f/F win over hasDecimal, and l/L makes
                    // the token long even after a '.'.
                    switch (JavaLexer2.this.input[JavaLexer2.this.position - 1]) {
                        case 'D':
                        case 'd':
                            kind = 88;
                            break;
                        case 'F':
                        case 'f':
                            kind = 87;
                            break;
                        case 'L':
                        case 'l':
                            kind = 86;
                            break;
                        default:
                            if (hasDecimal) {
                                kind = 88;
                            } else {
                                kind = 85;
                            }
                    }

                    JavaLexer2.this.tokenType = kind;
                }

                // Number text is interned just like any other token text.
                JavaLexer2.this.captureTokenText();
            }
        };
        // Single-char punctuation: consumes the char and stores a fixed interned text.
        this.colonHandler = new CharHandler() {
            public static final XString COLON = XString.intern(":");

            public final void handle() {
                ++JavaLexer2.this.position;
                JavaLexer2.this.tokenType = 40;
                JavaLexer2.this.setTokenTextChecked(COLON);
            }
        };
        // Longest match on the next char: "++" is TOKEN_INC and "+=" is TOKEN_PLUS_ASSIGN.
        // Anything else gives a lone '+', and the next char is left for the next handler.
        this.plusHandler = new CharHandler() {
            public static final XString INC;
            public static final XString PLUS_ASSIGN;
            public static final XString PLUS;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '+') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 59;
                    JavaLexer2.this.setTokenTextChecked(INC);
                } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 109;
                    JavaLexer2.this.setTokenTextChecked(PLUS_ASSIGN);
                } else {
                    JavaLexer2.this.tokenType = 61;
                    JavaLexer2.this.setTokenTextChecked(PLUS);
                }
            }

            static {
                INC = XString.intern("++");
                PLUS_ASSIGN = XString.intern("+=");
                PLUS = XString.intern("+");
            }
        };
        // Same longest-match scheme for "--", "-=" and '-'. A '-' before a digit is always its own
        // token; only numberHandler takes a sign, and only after an exponent marker.
        this.minusHandler = new CharHandler() {
            public static final XString DEC;
            public static final XString MINUS_ASSIGN;
            public static final XString MINUS;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '-') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 60;
                    JavaLexer2.this.setTokenTextChecked(DEC);
                } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 110;
                    JavaLexer2.this.setTokenTextChecked(MINUS_ASSIGN);
                } else {
                    JavaLexer2.this.tokenType = 62;
                    JavaLexer2.this.setTokenTextChecked(MINUS);
                }
            }

            static {
                DEC = XString.intern("--");
                MINUS_ASSIGN = XString.intern("-=");
                MINUS = XString.intern("-");
            }
        };
        this.starHandler = new CharHandler() {
            public static final XString STAR_ASSIGN;
            public static final XString STAR_CLOSE;
            public static final XString STAR;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 111;
                    JavaLexer2.this.setTokenTextChecked(STAR_ASSIGN);
                } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '/') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 15;
                    JavaLexer2.this.setTokenTextForward(STAR_CLOSE);
                } else {
                    JavaLexer2.this.tokenType = 33;
                    JavaLexer2.this.setTokenTextChecked(STAR);
                }
            }

            static {
                STAR_ASSIGN = XString.intern("*=");
                STAR_CLOSE = XString.intern("*/");
                STAR = XString.intern("*");
            }
        };
        // Decides on the next char. '*' and '/' hand the same position to the comment handlers,
        // which consume the opening slash themselves; otherwise the token is '/' or "/=".
        this.slashHandler = new CharHandler() {
            public static final XString SLASH_ASSIGN;
            public static final XString SLASH;

            public final void handle() {
                char c = JavaLexer2.this.input[JavaLexer2.this.position + 1];
                if (c == '*') {
                    JavaLexer2.this.blockCommentHandler.handle();
                } else if (c == '/') {
                    JavaLexer2.this.lineCommentHandler.handle();
                } else {
                    ++JavaLexer2.this.position;
                    if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                        ++JavaLexer2.this.position;
                        JavaLexer2.this.tokenType = 112;
                        JavaLexer2.this.setTokenTextChecked(SLASH_ASSIGN);
                    } else {
                        JavaLexer2.this.tokenType = 101;
                        JavaLexer2.this.setTokenTextChecked(SLASH);
                    }
                }
            }

            static {
                SLASH_ASSIGN = XString.intern("/=");
                SLASH = XString.intern("/");
            }
        };
        // Longest match among "<", "<=", "<<" and "<<=".
        this.lessThanHandler = new CharHandler() {
            public static final XString LE;
            public static final XString SHL_ASSIGN;
            public static final XString SHL;
            public static final XString LT;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 96;
                    JavaLexer2.this.setTokenTextChecked(LE);
                } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '<') {
                    ++JavaLexer2.this.position;
                    if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                        ++JavaLexer2.this.position;
                        JavaLexer2.this.tokenType = 117;
                        JavaLexer2.this.setTokenTextChecked(SHL_ASSIGN);
                    } else {
                        JavaLexer2.this.tokenType = 106;
                        JavaLexer2.this.setTokenTextChecked(SHL);
                    }
                } else {
                    JavaLexer2.this.tokenType = 94;
                    JavaLexer2.this.setTokenTextChecked(LT);
                }
            }

            static {
                LE = XString.intern("<=");
                SHL_ASSIGN = XString.intern("<<=");
                SHL = XString.intern("<<");
                LT = XString.intern("<");
            }
        };
        // Longest match among ">", ">=", ">>", ">>=", ">>>" and ">>>=", testing up to three
        // following chars. In "a>>>=b" the token is ">>>=" with type TOKEN_USHR_ASSIGN.
        this.greaterThanHandler = new CharHandler() {
            public static final XString GE;
            public static final XString SHR_ASSIGN;
            public static final XString USHR_ASSIGN;
            public static final XString USHR;
            public static final XString SHR;
            public static final XString GT;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 97;
                    JavaLexer2.this.setTokenTextChecked(GE);
                } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '>') {
                    ++JavaLexer2.this.position;
                    if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                        ++JavaLexer2.this.position;
                        JavaLexer2.this.tokenType = 118;
                        JavaLexer2.this.setTokenTextChecked(SHR_ASSIGN);
                    } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '>') {
                        ++JavaLexer2.this.position;
                        if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                            ++JavaLexer2.this.position;
                            JavaLexer2.this.tokenType = 119;
                            JavaLexer2.this.setTokenTextChecked(USHR_ASSIGN);
                        } else {
                            JavaLexer2.this.tokenType = 108;
                            JavaLexer2.this.setTokenTextChecked(USHR);
                        }
                    } else {
                        JavaLexer2.this.tokenType = 107;
                        JavaLexer2.this.setTokenTextChecked(SHR);
                    }
                } else {
                    JavaLexer2.this.tokenType = 93;
                    JavaLexer2.this.setTokenTextChecked(GT);
                }
            }

            static {
                GE = XString.intern(">=");
                SHR_ASSIGN = XString.intern(">>=");
                USHR_ASSIGN = XString.intern(">>>=");
                USHR = XString.intern(">>>");
                SHR = XString.intern(">>");
                GT = XString.intern(">");
            }
        };
        // Longest match among "&", "&&" and "&=". In "&&=" the "&&" is taken first and '=' becomes
        // its own token.
        this.ampersandHandler = new CharHandler() {
            public static final XString AMP;
            public static final XString AND;
            public static final XString AND_ASSIGN;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '&') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 100;
                    JavaLexer2.this.setTokenTextChecked(AND);
                } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 113;
                    JavaLexer2.this.setTokenTextChecked(AND_ASSIGN);
                } else {
                    JavaLexer2.this.tokenType = 102;
                    JavaLexer2.this.setTokenTextChecked(AMP);
                }
            }

            static {
                AMP = XString.intern("&");
                AND = XString.intern("&&");
                AND_ASSIGN = XString.intern("&=");
            }
        };
        // Longest match among "|", "||" and "|=", in the same way as for '&'.
        this.pipeHandler = new CharHandler() {
            public static final XString PIPE;
            public static final XString OR;
            public static final XString OR_ASSIGN;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '|') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 99;
                    JavaLexer2.this.setTokenTextChecked(OR);
                } else if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 114;
                    JavaLexer2.this.setTokenTextChecked(OR_ASSIGN);
                } else {
                    JavaLexer2.this.tokenType = 103;
                    JavaLexer2.this.setTokenTextChecked(PIPE);
                }
            }

            static {
                PIPE = XString.intern("|");
                OR = XString.intern("||");
                OR_ASSIGN = XString.intern("|=");
            }
        };
        // "^=" when followed by '=', otherwise a lone '^'.
        this.caretHandler = new CharHandler() {
            public static final XString CARET;
            public static final XString CARET_ASSIGN;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 115;
                    JavaLexer2.this.setTokenTextChecked(CARET_ASSIGN);
                } else {
                    JavaLexer2.this.tokenType = 104;
                    JavaLexer2.this.setTokenTextChecked(CARET);
                }
            }

            static {
                CARET = XString.intern("^");
                CARET_ASSIGN = XString.intern("^=");
            }
        };
        // "!=" when followed by '=', otherwise a lone '!' of type TOKEN_NOT.
        this.bangHandler = new CharHandler() {
            public static final XString BANG;
            public static final XString NE;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 98;
                    JavaLexer2.this.setTokenTextChecked(NE);
                } else {
                    JavaLexer2.this.tokenType = 64;
                    JavaLexer2.this.setTokenTextChecked(BANG);
                }
            }

            static {
                BANG = XString.intern("!");
                NE = XString.intern("!=");
            }
        };
        // "==" when followed by '=', otherwise the assignment '='. "===" therefore lexes as "=="
        // followed by "=".
        this.equalsHandler = new CharHandler() {
            public static final XString ASSIGN;
            public static final XString EQ;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 95;
                    JavaLexer2.this.setTokenTextChecked(EQ);
                } else {
                    JavaLexer2.this.tokenType = 65;
                    JavaLexer2.this.setTokenTextChecked(ASSIGN);
                }
            }

            static {
                ASSIGN = XString.intern("=");
                EQ = XString.intern("==");
            }
        };
        // "%=" when followed by '=', otherwise a lone '%'.
        this.percentHandler = new CharHandler() {
            public static final XString PERCENT;
            public static final XString PERCENT_ASSIGN;

            public final void handle() {
                ++JavaLexer2.this.position;
                if (JavaLexer2.this.input[JavaLexer2.this.position] == '=') {
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.tokenType = 116;
                    JavaLexer2.this.setTokenTextChecked(PERCENT_ASSIGN);
                } else {
                    JavaLexer2.this.tokenType = 105;
                    JavaLexer2.this.setTokenTextChecked(PERCENT);
                }
            }

            static {
                PERCENT = XString.intern("%");
                PERCENT_ASSIGN = XString.intern("%=");
            }
        };
        // A digit after the dot sends the whole literal to numberHandler, which starts at the dot
        // itself, so ".5" becomes a double. "a.b" gives a TOKEN_DOT.
        this.dotHandler = new CharHandler() {
            public static final XString DOT = XString.intern(".");

            public final void handle() {
                char c = JavaLexer2.this.input[JavaLexer2.this.position + 1];
                if (c >= '0' && c <= '9') {
                    JavaLexer2.this.numberHandler.handle();
                } else {
                    JavaLexer2.this.tokenType = 32;
                    ++JavaLexer2.this.position;
                    JavaLexer2.this.setTokenTextChecked(DOT);
                }
            }
        };
        // Each fixed punctuation handler consumes one char and stores a fixed interned text. The
        // same pattern repeats for ',', the braces, parentheses, brackets, '~' and '?'.
        this.semicolonHandler = new CharHandler() {
            public static final XString SEMICOLON = XString.intern(";");

            public final void handle() {
                JavaLexer2.this.tokenType = 30;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(SEMICOLON);
            }
        };
        this.commaHandler = new CharHandler() {
            public static final XString COMMA = XString.intern(",");

            public final void handle() {
                JavaLexer2.this.tokenType = 36;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(COMMA);
            }
        };
        // Type 11 is what tokenizeFull checks to push a brace onto its stack or to stop early.
        this.leftBraceHandler = new CharHandler() {
            public static final XString LBRACE = XString.intern("{");

            public final void handle() {
                JavaLexer2.this.tokenType = 11;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(LBRACE);
            }
        };
        // Type 12 is what tokenizeFull checks to pop its brace stack.
        this.rightBraceHandler = new CharHandler() {
            public static final XString RBRACE = XString.intern("}");

            public final void handle() {
                JavaLexer2.this.tokenType = 12;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(RBRACE);
            }
        };
        this.leftParenHandler = new CharHandler() {
            public static final XString LPAREN = XString.intern("(");

            public final void handle() {
                JavaLexer2.this.tokenType = 4;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(LPAREN);
            }
        };
        this.rightParenHandler = new CharHandler() {
            public static final XString RPAREN = XString.intern(")");

            public final void handle() {
                JavaLexer2.this.tokenType = 37;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(RPAREN);
            }
        };
        this.leftBracketHandler = new CharHandler() {
            public static final XString LBRACKET = XString.intern("[");

            public final void handle() {
                JavaLexer2.this.tokenType = 9;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(LBRACKET);
            }
        };
        this.rightBracketHandler = new CharHandler() {
            public static final XString RBRACKET = XString.intern("]");

            public final void handle() {
                JavaLexer2.this.tokenType = 10;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(RBRACKET);
            }
        };
        this.tildeHandler = new CharHandler() {
            public static final XString TILDE = XString.intern("~");

            public final void handle() {
                JavaLexer2.this.tokenType = 63;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(TILDE);
            }
        };
        // Any char with no handler of its own, such as '@', '#' or a control char, becomes a
        // one-char TOKEN_OTHER token whose text is interned from the input.
        this.defaultHandler = new CharHandler() {
            public final void handle() {
                JavaLexer2.this.tokenType = 15;
                ++JavaLexer2.this.position;
                JavaLexer2.this.emitToken();
            }
        };
        this.questionHandler = new CharHandler() {
            public static final XString QUESTION = XString.intern("?");

            public final void handle() {
                JavaLexer2.this.tokenType = 56;
                ++JavaLexer2.this.position;
                JavaLexer2.this.setTokenTextChecked(QUESTION);
            }
        };
        // Handles every char at or above 128. Identifier starts such as 'é' go to
        // identifierHandler; everything else becomes a one-char TOKEN_OTHER.
        this.nonAsciiHandler = new CharHandler() {
            public final void handle() {
                if ((JavaLexer2.identifierCharFlags[JavaLexer2.this.input[JavaLexer2.this.position]] & 1) == 1) {
                    JavaLexer2.this.identifierHandler.handle();
                } else {
                    JavaLexer2.this.defaultHandler.handle();
                }

            }
        };
        // slots 0..127 dispatch ASCII characters, slot 128 everything above
        this.handlers = new CharHandler[129];

        // First pass by class: identifier starts, then digits, then everything else. The
        // assignments after the loop override the slots of individual punctuation and whitespace
        // chars.
        for (int c = 0; c < 128; ++c) {
            if ((identifierCharFlags[c] & 1) == 1) {
                this.handlers[c] = this.identifierHandler;
            } else if (c >= 48 && c <= 57) {
                this.handlers[c] = this.numberHandler;
            } else {
                this.handlers[c] = this.defaultHandler;
            }
        }

        // The other slot numbers are ASCII codes, for example 39 for the single quote, 34 for the
        // double quote, 123 and 125 for the braces, and 10 and 13 for LF and CR.
        this.handlers[128] = this.nonAsciiHandler;
        this.handlers[39] = this.charLiteralHandler;
        this.handlers[34] = this.stringLiteralHandler;
        this.handlers[43] = this.plusHandler;
        this.handlers[45] = this.minusHandler;
        this.handlers[33] = this.bangHandler;
        this.handlers[37] = this.percentHandler;
        this.handlers[94] = this.caretHandler;
        this.handlers[38] = this.ampersandHandler;
        this.handlers[42] = this.starHandler;
        this.handlers[124] = this.pipeHandler;
        this.handlers[126] = this.tildeHandler;
        this.handlers[47] = this.slashHandler;
        this.handlers[62] = this.greaterThanHandler;
        this.handlers[60] = this.lessThanHandler;
        this.handlers[40] = this.leftParenHandler;
        this.handlers[41] = this.rightParenHandler;
        this.handlers[123] = this.leftBraceHandler;
        this.handlers[125] = this.rightBraceHandler;
        this.handlers[91] = this.leftBracketHandler;
        this.handlers[93] = this.rightBracketHandler;
        this.handlers[59] = this.semicolonHandler;
        this.handlers[63] = this.questionHandler;
        this.handlers[58] = this.colonHandler;
        this.handlers[44] = this.commaHandler;
        this.handlers[46] = this.dotHandler;
        this.handlers[61] = this.equalsHandler;
        this.handlers[32] = this.spaceHandler;
        this.handlers[9] = this.tabHandler;
        this.handlers[12] = this.formFeedHandler;
        this.handlers[10] = this.lineFeedHandler;
        this.handlers[13] = this.carriageReturnHandler;
    }

    /**
     * Builds the handler set once. Each tokenizeFull call resets the per-run fields itself.
     */
    public JavaLexer2() {
        this.initHandlers();
    }

    static {
        // Fills the class-wide tables once. The identifier table calls
        // Character.isJavaIdentifierStart and isJavaIdentifierPart for each of the 65536 char
        // values, so the flags follow the running platform's Unicode data.
        identifierCharFlags = new byte[65536];
        numberCharFlags = new byte[256];

        for (int ch = 48; ch <= 57; ++ch) {
            numberCharFlags[ch] = 1;
        }

        // Besides digits, a decimal scan may continue over '.', the suffixes f F d D l L and the
        // exponent markers e E. '+' and '-' get flag 2.
        numberCharFlags[46] = 1;
        numberCharFlags[102] = 1;
        numberCharFlags[70] = 1;
        numberCharFlags[100] = 1;
        numberCharFlags[68] = 1;
        numberCharFlags[108] = 1;
        numberCharFlags[76] = 1;
        numberCharFlags[101] = 1;
        numberCharFlags[69] = 1;
        numberCharFlags[43] = 2;
        numberCharFlags[45] = 2;
        hexDigitFlags = new byte[256];

        for (int ch = 48; ch <= 57; ++ch) {
            hexDigitFlags[ch] = 1;
        }

        for (int ch = 97; ch <= 102; ++ch) {
            hexDigitFlags[ch] = 1;
        }

        for (int ch = 65; ch <= 70; ++ch) {
            hexDigitFlags[ch] = 1;
        }

        // l and L are included so a long suffix is consumed within the hex scan.
        hexDigitFlags[108] = 1;
        hexDigitFlags[76] = 1;

        // bit 1: may start an identifier, bit 2: may continue one
        for (int ch = 0; ch < 65536; ++ch) {
            if (Character.isJavaIdentifierStart((char) ch)) {
                identifierCharFlags[ch] |= 1;
            }

            if (Character.isJavaIdentifierPart((char) ch)) {
                identifierCharFlags[ch] |= 2;
            }
        }

    }

    /**
     * Callback base for scanWithListener and scanWithListenerNested. Every method is a no-op, so
     * subclasses override only what they need. onTokenStart and onTokenEnd bracket a comment,
     * onTokenChars receives whitespace spans, and onTokenText receives significant tokens,
     * including the TOKEN_OTHER pieces of a comment body.
     */
    public static class TokenListener {
        public void onTokenStart(int subtype, boolean blockStar) {
        }

        public void onTokenEnd(int subtype, boolean blockStar) {
        }

        public void onTokenChars(int subtype, char[] chars, int start, int length) {
        }

        public void onTokenText(int type, XString text, char[] chars, int start, int length) {
        }
    }

    /**
     * Base of the per-character handlers. Each override advances position past one token and sets
     * tokenType, plus tokenSubtype for layout or tokenText otherwise.
     */
    class CharHandler {
        public void handle() {
        }
    }

    /**
     * Supplies the LayoutNodes that tokenizeFull and scanRange collect. The overloads differ in
     * what a node is built from.
     */
    public static abstract class TokenBuilder {
        /**
         * A plain layout token or a rescanned piece, given as a start offset and a length.
         */
        public abstract LayoutNode buildToken(int type, int subtype, char[] chars, int start, int length);

        /**
         * A comment whose body was rescanned. children is the detached chain of its body tokens,
         * or null.
         */
        public abstract LayoutNode buildToken(int type, int subtype, boolean blockStar, LayoutNode children);

        /**
         * A block-star comment kept as text, given as start and exclusive end offsets rather than
         * a length.
         */
        public abstract LayoutNode buildToken(int type, int subtype, boolean blockStar, char[] chars, int start, int end);
    }
}
