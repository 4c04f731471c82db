package syntax.javalexer;

import naja.table.CharString;

public abstract class JavaLexer {

    public static boolean skipComment(CharSource source) {
        return skipComment( source , false );
    }

    /**
     * Matches a Java comment: 
     * - Block comments start with slash-star and end with star-slash
     * - Line comments start with double-slash and end at newline
     * If force_noreset is true, an unterminated block comment returns
     * false without resetting the source.
     */
    public static boolean skipComment( CharSource source, boolean force_noreset ) {
        // The mark is set before the '/' check so a caller can reset to the start even when
        // nothing matched.
        source.mark();
        if ( source.current() != '/' ) {
            return false;
        }

        // Skip '/' prefix
        source.advance();

        // Dispatch on next char to know whether it's '/* ... */'
        // or '// ... \n'.
        switch ( source.current() ) {
        case '*':
            // Skip '*' .
            source.advance();
            // Skip the comment body.
            for ( char ch = source.current() ; ; ch = source.current() ) {
                // Unterminated block comment: by default the position returns to the mark; with
                // force_noreset it stays at the end.
                if ( source.atEnd() ) {
                    if ( force_noreset ) { 
                        return false;
                    } else {
                        source.reset();
                        return false;
                    }
                }
                if ( ch == '*' ) {
                    source.advance();
                    // The previous char is '*' here
                    if ( source.current() == '/' ) {
                        // found end of comment slash
                        source.advance();
                        return true;
                    }
                    continue;
                }
                source.advance();
            }
        // Line comment: stops before '\r', '\n' or the end, leaving the line break for the caller.
        case '/':
            // Skip '/'.
            source.advance();
            // Skip the comment text up to the line break.
            for ( char ch = source.current() ; 
                  !source.atEnd() && ch != '\r' && ch != '\n' ; 
                  ch = source.current() ) {
                source.advance();
            }
            // The line break is not consumed.
            return true;
        // A lone '/' is not a comment; the position goes back to the '/'.
        default:
            source.reset();
            return false;
        }
    }

    /** Always throws; not implemented. */
    public static void notImplemented(CharSource source) {
        throw new RuntimeException("reimplememt");
    }

    /** Skips a string literal. */
    public static boolean skipString(CharSource source) {
        // Only the position of the opening quote is marked, so a failed match resets to it.
        source.mark();
        if (source.current() != '"') {
            return false;
        }
        source.advance();
        for (;;) {
            switch (source.current()) {
            case '"':
                source.advance();
                return true;
            case '\\': {
                // Count consecutive backslashes to check parity;
                // odd = escaped quote, even = closing quote.
                boolean odd_backslashes = false;
                // The flag flips on every backslash after the first, so it is true for an even
                // count and false for an odd count.
                source.advance();
                while (source.current() == '\\') {
                    source.advance();
                    odd_backslashes = !odd_backslashes;
                }
                // With one backslash ("\\\"") the flag is false and the quote is consumed as
                // escaped; with two it is true and the quote ends the string.
                if (source.current() == '"') {
                    if (odd_backslashes) {
                        // even backslashes, this quote is closing quote.
                        source.advance();
                        return true;
                    } else {
                        // odd backslashes and one quote
                        // so the quote is escaped.
                        source.advance();
                        continue;
                    }
                } else {
                    // no backslash-quote
                    continue;
                }
            }
            // A line break or the end before the closing quote means no string; the position
            // returns to the opening quote.
            case '\r':
            case '\n':
            case CharSource.EOF:
                source.reset();
                return false;
            default:
                source.advance();
            }
        }
    }

    /** Skips a character literal. */
    public static boolean skipCharLiteral(CharSource source) {
        // Matches one char, a unicode escape or a simple escape between single quotes; on failure
        // the position returns to the opening quote.
        source.mark();
        if (source.current() != '\'') {
            return false;
        }
        source.advance();

        char ch = source.current();
        // An empty char literal at the end or across a line break is rejected.
        if (source.atEnd() || ch == '\n' || ch == '\r') {
            source.reset();
            return false;
        }

        if (ch != '\\') {
            source.advance();
        } else {
            // Backslash detected; check if the unicode_escape or
            // just escape model matches the subsequent chars
            boolean matched = false;
            // Unicode escape is tried first without marking, so a failed try resets to the mark at
            // the opening quote, not to the backslash.
            if (skipUnicodeEscapeNoReset(source)) {
                matched = true;
            } else {
                // Advancing here skips the opening quote again after that reset, so the backslash
                // is current for skipEscapeNoReset.
                source.advance();
                // Skip as a pure escape model.
                if (skipEscapeNoReset(source)) {
                    matched = true;
                }
            }

            if (!matched) {
                source.reset();
                return false;
            }
        }

        // Exactly one char or escape must sit before the closing quote; "'ab'" fails here.
        if (source.current() != '\'') {
            source.reset();
            return false;
        }
        source.advance();
        return true;
    }

    // ============================ sub-models ========================
    public static boolean skipEscape(CharSource source) {
        return visitEscapeCore(source, null, true);
    }

    // Does not mark the source before matching.
    private static boolean skipEscapeNoReset(CharSource source) {
        return visitEscapeCore(source, null, false);
    }

    // Does not mark the source before matching.
    private static boolean skipUnicodeEscapeNoReset(CharSource source) {
        return skipUnicodeEscapeCore(source, false);
    }

    public static boolean skipUnicodeEscape(CharSource source) {
        return skipUnicodeEscapeCore(source, true);
    }

    /**
     * When do_reset is false the caller's mark stays in effect, and every failure rolls back to
     * it.
     */
    private static boolean skipUnicodeEscapeCore(CharSource source, boolean do_reset) {
        if (do_reset) {
            source.mark();
        }
        if (source.current() != '\\') {
            return false;
        }

        // An odd number of backslashes followed by 'u's and
        // exactly four hex digits forms a unicode escape.
        boolean accepted = true;
        // The flag flips on each extra backslash: one or three backslashes leave it true, two
        // leave it false.
        source.advance();
        while (source.current() == '\\') {
            source.advance();
            accepted = !accepted;
        }
        if (!accepted || source.current() != 'u') {
            source.reset();
            return false;
        }
        do {
            source.advance();
        } while (source.current() == 'u');
        int count = 0;
        while (isHexDigit(source.current())) {
            source.advance();
            count++;
        }
        // More than four hex digits also fails, since the loop consumes every hex digit it sees.
        if (count != 4) {
            source.reset();
            return false;
        }
        return true;
    }

    private static boolean isHexDigit(char ch) {
        return (ch >= '0' && ch <= '9')
                || (ch >= 'a' && ch <= 'f')
                || (ch >= 'A' && ch <= 'F');
    }

    /** @return
     *      If the `escape` is valid. Which means it looks like
     *      '\' is first char and the second char is a valid escape char.
     */
    public static boolean visitEscape(CharSource source, EscapeVisitor visitor) {
        return visitEscapeCore(source, visitor, true);
    }

    /**
     * Matches an escape sequence and reports it to the visitor, if any.
     * If reset is true, the current position is marked first.
     */
    private static boolean visitEscapeCore(CharSource source, EscapeVisitor visitor, boolean reset) {
        // When reset is false the caller's mark stays in effect, and the default case rolls back
        // to it.
        if (reset) {
            // Save position for rollback if matching fails.
            source.mark();
        }
        if (source.current() != '\\') {
            return false;
        }
        // Skip backslash.
        source.advance();

        // Save escape char and skip it.
        char escape = source.current();
        // The char after the backslash is consumed even at the end, where current() gives EOF and
        // advance() does nothing.
        source.advance();

        switch (escape) {
        case 'n':
            if (visitor != null) {
                visitor.newline(source);
            }
            return true;
        case 't':
            if (visitor != null) {
                visitor.tab(source);
            }
            return true;
        case 'b':
            if (visitor != null) {
                visitor.backspace(source);
            }
            return true;
        case 'r':
            if (visitor != null) {
                visitor.carriageReturn(source);
            }
            return true;
        case 'f':
            if (visitor != null) {
                visitor.formFeed(source);
            }
            return true;
        case '\"':
            if (visitor != null) {
                visitor.doubleQuote(source);
            }
            return true;
        case '\'':
            if (visitor != null) {
                visitor.singleQuote(source);
            }
            return true;
        case '\\':
            if (visitor != null) {
                visitor.backslash(source);
            }
            return true;
        case '0': case '1': case '2': case '3':
        case '4': case '5': case '6': case '7':
            // After the first octal digit this loop consumes any following hex digits, not only
            // octal ones.
            char ch = source.current();
            while (isHexDigit(ch)) {
                source.advance();
                ch = source.current();
            }
            if (visitor != null) {
                visitor.octal(source);
            }
            return true;
        // An unknown escape char resets to the mark and reports nothing to the visitor.
        default:
            source.reset();
            return false;
        }
    }

    /**
     * Note it does not handle unicode escape char.
     *
     * If the last is missing curly brace, this method will consume to the end.
     */
    public static void skipBlock( CharSource source ) {
        // The source must be on '{'; any other char throws.
        if (source.current() != '{') {
            throw new RuntimeException("bug");
        }
        // Count curly braces until blockDepth==0.
        int blockDepth = 1;
        source.advance();
        // Strings, char literals, escapes and comments are skipped whole so braces inside them are
        // not counted.
        for (char ch ; !source.atEnd() ; ) {
            switch ( ch = source.current()) {
            case '{':
                ++blockDepth;
                source.advance();
                continue;
            case '}':
                // Returns with the closing '}' still current; it is not consumed.
                if (--blockDepth == 0) {
                    return;
                }
                source.advance();
                continue;
            case '\"':
                // An unmatched quote or slash is stepped over as one ordinary char.
                if ( skipString( source ) ) {
                    continue;
                }
                source.advance();
                continue;
            case '\'':
                if ( skipCharLiteral(source) ) {
                    continue;
                }
                source.advance();
                continue;
            case '\\':
                if ( skipEscape(source) ) {
                    continue;
                }
                source.advance();
                continue;
            case '/':
                if ( skipComment(source) ) {
                    continue;
                }
                source.advance();
                continue;
            default:
                source.advance();
                continue;
            }
        }
    }

    /**
     * 
     * @return
     *      False if the str is not a java identifier.
     *      False if the input String is null.
     */
    public static boolean isJavaIdentifier( String str ) {
        if ( str == null ) {
            return false;
        }

        int length = str.length();
        if ( length == 0 ) {
            return false;
        }
        char ch0 = str.charAt(0);
        if ( !Character.isJavaIdentifierStart( ch0 ) ) {
            return false;
        }

        for ( int i = 1 ; i < length ; ++i ) {
            char ch = str.charAt(i);
            if ( !Character.isJavaIdentifierPart(ch) ) {
                return false;
            }
        }

        return true;
    }

    public static boolean isJavaIdentifier( CharString str ) {
        // An empty or null char array is not an identifier.
        if ( str == null || str.chars == null || str.chars.length == 0 ) {
            return false;
        }

        return isJavaIdentifier( str.chars, 0, str.chars.length );
    }

    public static boolean isJavaIdentifier( String str, 
                                            int starti,
                                            int length ) {
        if ( str == null ) {
            return false;
        }
        // Only the start and a positive length are checked; a range past the end of str throws
        // from charAt.
        if ( ( starti < 0 ) || ( length <= 0 ) ) {
            return false;
        }
        char ch0 = str.charAt( starti );
        if ( !Character.isJavaIdentifierStart(ch0) ) {
            return false;
        }

        for ( int i = 1 ; i < length ; ++i ) {
            char ch = str.charAt( starti + i );
            if ( !Character.isJavaIdentifierPart( ch ) ) {
                return false;
            }
        }
        return true;
    }

    public static boolean isJavaIdentifier( char[] chs, 
                                            int starti,
                                            int length ) {
        if ( chs == null ) {
            return false;
        }
        // Only the start and a positive length are checked; a range past the array end throws.
        if ( ( starti < 0 ) || ( length <= 0 ) ) {
            return false;
        }
        char ch0 = chs[ starti ];
        if ( !Character.isJavaIdentifierStart(ch0) ) {
            return false;
        }

        for ( int i = 1 ; i < length ; ++i ) {
            char ch = chs[ starti + i ];
            if ( !Character.isJavaIdentifierPart( ch ) ) {
                return false;
            }
        }
        return true;
    }
    /** 
     * Check if the string equal to void and all the 8 primitive types.
     */
    public static boolean isPrimitiveType( String str ) {
        if ( str == null ) {
            return false;
        }
        if ( str.length() == 0 ) {
            return false;
        }
        // Exactly these nine words; "String" or "Integer" return false.
        return str.equals( "void" )
            || str.equals( "boolean" )
            || str.equals( "byte" )
            || str.equals( "short" )
            || str.equals( "char" )
            || str.equals( "int" )
            || str.equals( "long" )
            || str.equals( "float" )
            || str.equals( "double" );
    }

    public static int countLineBreaks( char[] chars ) {
        if ( chars == null ) {
            return 0;
        }
        final char carriageReturn = '\r';
        final char newline = '\n';

        int rowCount = 0;
        for ( int i = 0 ; i < chars.length ; ++i ) {
            char ch = chars[i];
            // "\r\n" is one break, a lone '\r' or '\n' is one each; "a\r\nb\nc" gives 2.
            if (ch == carriageReturn) {
                rowCount++;
                // "\r\n" counts as one line break.
                if ( i+1 < chars.length && chars[i+1] == newline ) {
                    // Skip newline.
                    ++i;
                }
            } else if ( ch == newline ) {
                ++rowCount;
            }
        }
        return rowCount;
    }

    public static int countLineBreaksInRange( char[] chars, 
                                              int startIndex,
                                              int length_or_EndIndex ) {
        if ( chars == null ) {
            return 0;
        }
        final char carriageReturn = '\r';
        final char newline = '\n';

        int rowCount = 0;
        // The last index is inclusive: with startIndex 0 and 3, chars 0 to 3 are scanned.
        for ( int i = startIndex 
            ; i < chars.length && i < length_or_EndIndex+1 ; 
              ++i ) {
            char ch = chars[i];
            if ( ch == carriageReturn ) {
                rowCount++;
                // "\r\n" counts as one line break.
                if ( i+1 < chars.length && chars[i+1] == newline ) {
                    // Skip newline.
                    ++i;
                }
            } else if ( ch == newline ) {
                ++rowCount;
            }
        }
        return rowCount;
    }
}
