/*
 * Names single characters as char constants for classes that implement this interface, such as
 * TextDecoder. The constants cover the printable ASCII range, a few control characters below it,
 * and two Unicode marks. Every interface field is implicitly public, static and final, so the
 * explicit final changes nothing. The names ending in _2 are second names that hold exactly the
 * values of the earlier constants.
 */
package naja.io.scan;

/**
 * Character constants.
 */
public interface CharConstants
{
    /**
     * Control characters below SPACE; each value is the ASCII code point, which is also the
     * Unicode char with the same number.
     */
    final char NUL
        = 0x00; // Null char
    final char BACKSPACE
        = 0x08; // B[ack] space
    final char TAB
        = 0x09; // Horizontal tab
    /**
     * Same value as '\n' and the octal escape '\012', which TextDecoder writes when it terminates
     * decoded text.
     */
    final char LINE_FEED
        = 0x0A; // Newline (line feed)
    final char FORM_FEED
        = 0x0C; // Form feed
    final char CARRIAGE_RETURN
        = 0x0D; // Carriage return
    /**
     * TextDecoder writes this value, in the form of the octal escape '\032', as a terminator after
     * decoded text and checks for it before adding another.
     */
    final char SUBSTITUTE
        = 0x1A; // Substitute
    final char ESCAPE
        = 0x1B; // Escape char
    /**
     * SPACE 0x20 starts the printable range that runs up to TILDE 0x7E.
     */
    final char SPACE
        = 0x20; // Space char
    final char EXCLAMATION_MARK
        = 0x21; // Exclamation mark
    final char QUOTATION_MARK
        = 0x22; // Double quote
    final char NUMBER_SIGN
        = 0x23;
    final char DOLLAR_SIGN
        = 0x24;
    final char PERCENT_SIGN
        = 0x25;
    final char AMPERSAND
        = 0x26;
    final char APOSTROPHE
        = 0x27; // Single quote
    final char LEFT_PARENTHESIS
        = 0x28; // Opening parenthesis
    final char RIGHT_PARENTHESIS
        = 0x29; // Closing parenthesis
    final char ASTERISK
        = 0x2A; // Asterisk
    final char PLUS_SIGN
        = 0x2B; // Plus sign
    /**
     * HYPHEN_MINUS 0x2D is declared before COMMA 0x2C; declaration order has no effect on the
     * values.
     */
    final char HYPHEN_MINUS
        = 0x2D; // Hyphen-Minus
    final char COMMA
        = 0x2C; // Comma
    final char FULL_STOP
        = 0x2E; // Full-stop
    final char SOLIDUS
        = 0x2F; // Slash
    /**
     * Digits are contiguous from 0x30, so ch - DIGIT_0 gives a digit's value: '7' is 0x37, and
     * 0x37 - 0x30 = 7. TextDecoder.hexDigitValue uses the same subtraction with '0'.
     */
    final char DIGIT_0
        = 0x30;
    final char DIGIT_1
        = 0x31;
    final char DIGIT_2
        = 0x32;
    final char DIGIT_3
        = 0x33;
    final char DIGIT_4
        = 0x34;
    final char DIGIT_5
        = 0x35;
    final char DIGIT_6
        = 0x36;
    final char DIGIT_7
        = 0x37;
    final char DIGIT_8
        = 0x38;
    final char DIGIT_9
        = 0x39;
    final char COLON
        = 0x3A; // :
    final char SEMICOLON
        = 0x3B; // ;
    final char LESS_THAN_SIGN
        = 0x3C; // < Less-than sign
    final char EQUALS_SIGN
        = 0x3D; // = Equals sign
    final char GREATER_THAN_SIGN
        = 0x3E; // > Greater-than sign
    final char QUESTION_MARK
        = 0x3F; // Question mark
    final char COMMERCIAL_AT
        = 0x40; // Commercial at
    /**
     * Capitals run contiguously from 0x41 to 0x5A, and each small letter is its capital plus 0x20:
     * LATIN_CAPITAL_A 0x41 and LATIN_SMALL_A 0x61.
     */
    final char LATIN_CAPITAL_A
        = 0x41;
    final char LATIN_CAPITAL_B
        = 0x42;
    final char LATIN_CAPITAL_C
        = 0x43;
    final char LATIN_CAPITAL_D
        = 0x44;
    final char LATIN_CAPITAL_E
        = 0x45;
    final char LATIN_CAPITAL_F
        = 0x46;
    final char LATIN_CAPITAL_G
        = 0x47;
    final char LATIN_CAPITAL_H
        = 0x48;
    final char LATIN_CAPITAL_I
        = 0x49;
    final char LATIN_CAPITAL_J
        = 0x4A;
    final char LATIN_CAPITAL_K
        = 0x4B;
    final char LATIN_CAPITAL_L
        = 0x4C;
    final char LATIN_CAPITAL_M
        = 0x4D;
    final char LATIN_CAPITAL_N
        = 0x4E;
    final char LATIN_CAPITAL_O
        = 0x4F;
    final char LATIN_CAPITAL_P
        = 0x50;
    final char LATIN_CAPITAL_Q
        = 0x51;
    final char LATIN_CAPITAL_R
        = 0x52;
    final char LATIN_CAPITAL_S
        = 0x53;
    final char LATIN_CAPITAL_T
        = 0x54;
    final char LATIN_CAPITAL_U
        = 0x55;
    final char LATIN_CAPITAL_V
        = 0x56;
    final char LATIN_CAPITAL_W
        = 0x57;
    final char LATIN_CAPITAL_X
        = 0x58;
    final char LATIN_CAPITAL_Y
        = 0x59;
    final char LATIN_CAPITAL_Z
        = 0x5A;
    final char LEFT_SQUARE_BRACKET
        = 0x5B; // Opening bracket
    /**
     * Written '\\' in a Java char literal.
     */
    final char REVERSE_SOLIDUS
        = 0x5C; // Back slash (escape char)
    final char RIGHT_SQUARE_BRACKET
        = 0x5D; // Closing bracket
    final char CIRCUMFLEX_ACCENT
        = 0x5E; // Caret 
    final char LOW_LINE
        = 0x5F; // Underscore
    final char LATIN_SMALL_A
        = 0x61;
    final char LATIN_SMALL_B
        = 0x62;
    final char LATIN_SMALL_C
        = 0x63;
    final char LATIN_SMALL_D
        = 0x64;
    final char LATIN_SMALL_E
        = 0x65;
    final char LATIN_SMALL_F
        = 0x66;
    final char LATIN_SMALL_G
        = 0x67;
    final char LATIN_SMALL_H
        = 0x68;
    final char LATIN_SMALL_I
        = 0x69;
    final char LATIN_SMALL_J
        = 0x6A;
    final char LATIN_SMALL_K
        = 0x6B;
    final char LATIN_SMALL_L
        = 0x6C;
    final char LATIN_SMALL_M
        = 0x6D;
    final char LATIN_SMALL_N
        = 0x6E;
    final char LATIN_SMALL_O
        = 0x6F;
    final char LATIN_SMALL_P
        = 0x70;
    final char LATIN_SMALL_Q
        = 0x71;
    final char LATIN_SMALL_R
        = 0x72;
    final char LATIN_SMALL_S
        = 0x73;
    final char LATIN_SMALL_T
        = 0x74;
    final char LATIN_SMALL_U
        = 0x75;
    final char LATIN_SMALL_V
        = 0x76;
    final char LATIN_SMALL_W
        = 0x77;
    final char LATIN_SMALL_X
        = 0x78;
    final char LATIN_SMALL_Y
        = 0x79;
    final char LATIN_SMALL_Z
        = 0x7A;
    final char LEFT_CURLY_BRACKET
        = 0x7B; // Opening brace
    final char VERTICAL_LINE
        = 0x7C; // Pipe
    final char RIGHT_CURLY_BRACKET
        = 0x7D; // Closing brace
    final char TILDE
        = 0x7E; // Tilde

    // unicode codes 
    final char BYTE_ORDER_MARK
        = 0xFEFF; // Byte order mark
    /**
     * The byte order mark with its two bytes swapped; UTF-16 text read in the wrong byte order
     * turns a leading 0xFEFF into this value.
     */
    final char NONCHARACTER_FFFE
        = 0xFFFE; // Byte-swapped byte order mark

    /**
     * Each alias is initialised from a constant, so it is itself a compile-time constant and can
     * be used as a switch case label in place of the original.
     */
    final char NUL_2
        = NUL;
    final char BACKSPACE_2
        = BACKSPACE;
    final char TAB_2
        = TAB;
    final char LINE_FEED_2
        = LINE_FEED;
    final char FORM_FEED_2
        = FORM_FEED;
    final char CARRIAGE_RETURN_2
        = CARRIAGE_RETURN;
    final char SPACE_2
        = SPACE;
    final char EXCLAMATION_MARK_2
        = EXCLAMATION_MARK;
    final char QUOTATION_MARK_2
        = QUOTATION_MARK;
    final char NUMBER_SIGN_2
    = NUMBER_SIGN;
    final char DOLLAR_SIGN_2
    = DOLLAR_SIGN;
    final char PERCENT_SIGN_2
    = PERCENT_SIGN;
    final char AMPERSAND_2
    = AMPERSAND;
    final char APOSTROPHE_2
        = APOSTROPHE;
    final char LEFT_PARENTHESIS_2
        = LEFT_PARENTHESIS;
    final char RIGHT_PARENTHESIS_2
        = RIGHT_PARENTHESIS;
    final char ASTERISK_2
        = ASTERISK;
    final char PLUS_SIGN_2
        = PLUS_SIGN;
    final char HYPHEN_MINUS_2
        = HYPHEN_MINUS;
    final char COMMA_2
        = COMMA;
    final char FULL_STOP_2
        = FULL_STOP;
    final char SOLIDUS_2
        = SOLIDUS;
    final char COLON_2
        = COLON; // :
    final char SEMICOLON_2
        = SEMICOLON; // ;
    final char LESS_THAN_SIGN_2
        = LESS_THAN_SIGN; // < Less-than sign
    final char EQUALS_SIGN_2
        = EQUALS_SIGN; // = Equals sign
    final char GREATER_THAN_SIGN_2
        = GREATER_THAN_SIGN; // > Greater-than sign
    final char QUESTION_MARK_2
        = QUESTION_MARK; // Question mark
    final char LEFT_SQUARE_BRACKET_2
        = LEFT_SQUARE_BRACKET; // Opening bracket
    final char REVERSE_SOLIDUS_2
        = REVERSE_SOLIDUS; // Back slash (escape char)
    final char RIGHT_SQUARE_BRACKET_2
        = RIGHT_SQUARE_BRACKET; // Closing bracket
    final char CIRCUMFLEX_ACCENT_2
        = CIRCUMFLEX_ACCENT; // Caret 
    final char LOW_LINE_2
        = LOW_LINE; // Underscore
    final char LEFT_CURLY_BRACKET_2
        = LEFT_CURLY_BRACKET; // Opening brace
    final char VERTICAL_LINE_2
        = VERTICAL_LINE; // Pipe
    final char RIGHT_CURLY_BRACKET_2
        = RIGHT_CURLY_BRACKET; // Closing brace
    final char TILDE_2
        = TILDE; // Tilde

} // end class
