/*
 * Gives each token kind a fixed int from 0 through 120 with no gaps, and pairs each kind with a
 * printable image. tokenImages is indexed by kind, so tokenImages[k] is the display text for kind
 * k, and the constants and the array must stay in the same order. Related kinds mostly sit in
 * contiguous runs, such as whitespace and comments, modifiers, primitive types, literals and
 * compound assignments, so membership can be tested with a range check.
 */
package app.parser;

/**
 * Token literal values and constants.
 */
public interface ParserConstants {

    /**
     * Every constant is also its own index into tokenImages: kind 0 is the first image "<EOF>",
     * and CLASS = 5 selects "<CLASS>".
     */
    public final static int EOF = 0;
    public final static int STATIC = 1;
    public final static int BLOCK = 2;
    public final static int SYNCHRONIZED = 3;
    public final static int OP = 4;
    public final static int CLASS = 5;
    public final static int INTERFACE = 6;
    public final static int VOID = 7;
    public final static int IDENTIFIER = 8;
    public final static int OB = 9;
    public final static int CB = 10;
    public final static int OPENCURLY = 11;
    public final static int CLOSECURLY = 12;
    public final static int CONST = 13;
    public final static int GOTO = 14;
    public final static int UNKNOWN = 15;
    /**
     * Kinds 16 through 24 cover WHITESPACE and its eight variants, including the three comment
     * forms, so 16 <= k && k <= 24 tests for any of them.
     */
    public final static int WHITESPACE = 16;
    public final static int WHITESPACE_SP = 17;
    public final static int WHITESPACE_HT = 18;
    public final static int WHITESPACE_FF = 19;
    public final static int WHITESPACE_CR = 20;
    public final static int WHITESPACE_LF = 21;
    public final static int WHITESPACE_SLASHSTARCOMMENT = 22;
    public final static int WHITESPACE_SLASHSTARSTARCOMMENT = 23;
    public final static int WHITESPACE_SLASHSLASHCOMMENT = 24;
    /**
     * The four encoded identifier kinds occupy 25 through 28, right after the whitespace run and
     * apart from IDENTIFIER at 8.
     */
    public final static int IDENTIFIER_ENCODED1 = 25;
    public final static int IDENTIFIER_ENCODED2 = 26;
    public final static int IDENTIFIER_ENCODED3 = 27;
    public final static int IDENTIFIER_ENCODED4 = 28;
    public final static int PACKAGE = 29;
    public final static int SEMICOLON = 30;
    public final static int IMPORT = 31;
    public final static int DOT = 32;
    public final static int STAR = 33;
    public final static int EXTENDS = 34;
    public final static int IMPLEMENTS = 35;
    public final static int COMMA = 36;
    public final static int CP = 37;
    public final static int THROWS = 38;
    public final static int CASE = 39;
    public final static int COLON = 40;
    public final static int DEFAULT = 41;
    public final static int DO = 42;
    public final static int WHILE = 43;
    public final static int SWITCH = 44;
    public final static int TRY = 45;
    public final static int FINALLY = 46;
    public final static int CATCH = 47;
    public final static int IF = 48;
    public final static int ELSE = 49;
    public final static int FOR = 50;
    public final static int BREAK = 51;
    public final static int CONTINUE = 52;
    public final static int RETURN = 53;
    public final static int THROW = 54;
    public final static int NEW = 55;
    public final static int QUESTIONMARK = 56;
    public final static int THIS = 57;
    public final static int SUPER = 58;
    /**
     * PLUSPLUS through NOT form the run 59 to 64, and EQ at 65 sits right after it, apart from the
     * compound assignments at 109 to 119.
     */
    public final static int PLUSPLUS = 59;
    public final static int MINUSMINUS = 60;
    public final static int PLUS = 61;
    public final static int MINUS = 62;
    public final static int TILDA = 63;
    public final static int NOT = 64;
    public final static int EQ = 65;
    /**
     * Modifier kinds PUBLIC to VOLATILE run 66 through 74; STATIC (1) and SYNCHRONIZED (3) lie
     * outside this run, so a range test alone misses them.
     */
    public final static int PUBLIC = 66;
    public final static int PROTECTED = 67;
    public final static int PRIVATE = 68;
    public final static int ABSTRACT = 69;
    public final static int FINAL = 70;
    public final static int NATIVE = 71;
    public final static int STRICTFP = 72;
    public final static int TRANSIENT = 73;
    public final static int VOLATILE = 74;
    /**
     * The eight primitive type names occupy 75 through 82, while VOID stays separate at 7.
     */
    public final static int BYTE = 75;
    public final static int SHORT = 76;
    public final static int INT = 77;
    public final static int LONG = 78;
    public final static int CHAR = 79;
    public final static int FLOAT = 80;
    public final static int DOUBLE = 81;
    public final static int BOOLEAN = 82;
    /**
     * Literal kinds span 83 through 92, from CHARLITERAL to FUZZY_INT_OR_FP_LITERAL, with
     * NULL_LITERAL, TRUE and FALSE inside the run.
     */
    public final static int CHARLITERAL = 83;
    public final static int STRINGLITERAL = 84;
    public final static int INTLITERAL = 85;
    public final static int LONGLITERAL = 86;
    public final static int FLOATLITERAL = 87;
    public final static int DOUBLELITERAL = 88;
    /**
     * The image at index 89 is "<_NULL>", which does not spell this constant's name, so code that
     * matches images as text must use that form.
     */
    public final static int NULL_LITERAL = 89;
    public final static int TRUE = 90;
    public final static int FALSE = 91;
    /**
     * Its image is "<FuzzyIntOrFpLiteral>", mixed case unlike the other images.
     */
    public final static int FUZZY_INT_OR_FP_LITERAL = 92;
    /**
     * GT through GTGTGT run 93 to 108; STAR at 33 lies outside this run.
     */
    public final static int GT = 93;
    public final static int LT = 94;
    public final static int EQEQ = 95;
    public final static int LTEQ = 96;
    public final static int GTEQ = 97;
    public final static int NOTEQ = 98;
    public final static int OROR = 99;
    public final static int ANDAND = 100;
    public final static int SLASH = 101;
    public final static int AND = 102;
    public final static int OR = 103;
    public final static int XOR = 104;
    public final static int MODULO = 105;
    public final static int LTLT = 106;
    public final static int GTGT = 107;
    public final static int GTGTGT = 108;
    /**
     * Kinds 109 through 119 are the eleven tokens ending in EQ, from PLUSEQ to GTGTGTEQ; plain EQ
     * is 65.
     */
    public final static int PLUSEQ = 109;
    public final static int MINUSEQ = 110;
    public final static int STAREQ = 111;
    public final static int SLASHEQ = 112;
    public final static int ANDEQ = 113;
    public final static int OREQ = 114;
    public final static int XOREQ = 115;
    public final static int MODULOEQ = 116;
    public final static int LTLTEQ = 117;
    public final static int GTGTEQ = 118;
    public final static int GTGTGTEQ = 119;
    /**
     * INSTANCEOF, at 120, is the highest kind and the last image, so tokenImages holds 121
     * entries; a new kind must take 121 and append its image at the end to keep the indexes
     * aligned.
     */
    public final static int INSTANCEOF = 120;

    /**
     * Lexical token Images.
     */
    public static final String[] tokenImages = {"<EOF>", "<STATIC>", "<BLOCK>", "<SYNCHRONIZED>", "<OP>", "<CLASS>", "<INTERFACE>", "<VOID>", "<IDENTIFIER>", "<OB>", "<CB>", "<OPENCURLY>", "<CLOSECURLY>", "<CONST>", "<GOTO>", "<UNKNOWN>", "<WHITESPACE>", "<WHITESPACE_SP>", "<WHITESPACE_HT>", "<WHITESPACE_FF>", "<WHITESPACE_CR>", "<WHITESPACE_LF>", "<WHITESPACE_SLASHSTARCOMMENT>", "<WHITESPACE_SLASHSTARSTARCOMMENT>", "<WHITESPACE_SLASHSLASHCOMMENT>", "<IDENTIFIER_ENCODED1>", "<IDENTIFIER_ENCODED2>", "<IDENTIFIER_ENCODED3>", "<IDENTIFIER_ENCODED4>", "<PACKAGE>", "<SEMICOLON>", "<IMPORT>", "<DOT>", "<STAR>", "<EXTENDS>", "<IMPLEMENTS>", "<COMMA>", "<CP>", "<THROWS>", "<CASE>", "<COLON>", "<DEFAULT>", "<DO>", "<WHILE>", "<SWITCH>", "<TRY>", "<FINALLY>", "<CATCH>", "<IF>", "<ELSE>", "<FOR>", "<BREAK>", "<CONTINUE>", "<RETURN>", "<THROW>", "<NEW>", "<QUESTIONMARK>", "<THIS>", "<SUPER>", "<PLUSPLUS>", "<MINUSMINUS>", "<PLUS>", "<MINUS>", "<TILDA>", "<NOT>", "<EQ>", "<PUBLIC>", "<PROTECTED>", "<PRIVATE>", "<ABSTRACT>", "<FINAL>", "<NATIVE>", "<STRICTFP>", "<TRANSIENT>", "<VOLATILE>", "<BYTE>", "<SHORT>", "<INT>", "<LONG>", "<CHAR>", "<FLOAT>", "<DOUBLE>", "<BOOLEAN>", "<CHARLITERAL>", "<STRINGLITERAL>", "<INTLITERAL>", "<LONGLITERAL>", "<FLOATLITERAL>", "<DOUBLELITERAL>", "<_NULL>", "<TRUE>", "<FALSE>", "<FuzzyIntOrFpLiteral>", "<GT>", "<LT>", "<EQEQ>", "<LTEQ>", "<GTEQ>", "<NOTEQ>", "<OROR>", "<ANDAND>", "<SLASH>", "<AND>", "<OR>", "<XOR>", "<MODULO>", "<LTLT>", "<GTGT>", "<GTGTGT>", "<PLUSEQ>", "<MINUSEQ>", "<STAREQ>", "<SLASHEQ>", "<ANDEQ>", "<OREQ>", "<XOREQ>", "<MODULOEQ>", "<LTLTEQ>", "<GTGTEQ>", "<GTGTGTEQ>", "<INSTANCEOF>"};

}
