/*
 * A CharSequence backed by a char array, with static factories that copy from Strings, arrays or
 * other instances, plus exact and case-insensitive comparison, search and prefix/suffix tests that
 * read the chars arrays directly. Every factory allocates a fresh array and hands it to the
 * package-private constructor, which stores it as given. The case-insensitive methods compare with
 * an upper-then-lower check, either through charsEqualIgnoreCase or by inlining the same steps.
 * Hashing is delegated to XString.hashChars, so the hash depends only on the content.
 */
package naja.table;

public class CharString implements CharSequence {

	final public String toString() {
		// new String(char[]) copies the array, so later writes to chars do not change the returned
		// String.
		return new String( chars );
	} // toString
	
	
	//
	// static constructors
	//	
	public static CharString fromString ( String s ) {
		// Null or empty input yields null rather than an empty instance, so callers must handle
		// null.
		if ( s == null || s.length() == 0 ) return null;
		char [] chars = new char [ s.length() ];
		s.getChars( 0, chars.length, chars, 0 );
		return new CharString( chars );
	} // fromString
	
	
	public static CharString fromStringRange ( String s, int off, int len ) {
		// Only s is checked here; an out-of-range off or len reaches String.getChars, which throws
		// an IndexOutOfBoundsException.
		if ( s == null || s.length() == 0 ) return null;
		char [] chars = new char [ len ];
		s.getChars( off, off+len, chars, 0 );
		return new CharString( chars );
	} // fromStringRange
	
	
	public static CharString substring ( CharString source, int start, int count ) {
		// Inherits fromCharArrayRange's rule: an out-of-range start or count returns null rather
		// than throwing.
		return fromCharArrayRange( source.chars, start, count );
	}

	
	public final CharString replace ( char oldChar, char newChar ) {
		return replace( this, oldChar, newChar );
	}
	

	public static CharString replace ( CharString source, char oldChar, char newChar ) {
		// Covers the whole length, so the result is always a new copy even when no char matches.
		return replaceRange( source, 0, source.length(), oldChar, newChar );
	}
	

	public static CharString replaceRange( String source, int start, int count, char oldChar, char newChar ) {
		return replaceRange( fromString( source ), start, count, oldChar, newChar );
	}
	
	
	public static CharString replaceRange ( CharString source, int start, int count, char oldChar, char newChar ) {
		// The source array is only read; the replaced chars go into a new array. Example: "abca"
		// with start 1, count 3, 'a' to 'x' gives "bcx".
		char [] def = source.chars;
		// copy the subarray first
		char[] copy = new char[ count ];
		System.arraycopy( def, start, copy, 0, count );
		// then start to replace chars
		for (int a = 0; a < copy.length; ++a) {
			if ( copy[a] == oldChar ) {
				copy[a] = newChar;
			}
		}
		// owned
		return new CharString( copy );
	}
	
	
	public static CharString fromCharArrayRange( char [] def, int start, int count ) {
		// A null array, a negative start or count, or a range past the end returns null. Example:
		// length 5, start 3, count 3 gives 6 > 5, so the result is null; count 0 gives an empty
		// instance.
		if ( def == null || start < 0 || count < 0 || start + count > def.length ) return null;
		char copy[] = new char[ count ];
		System.arraycopy( def, start, copy, 0, count );
		return new CharString( copy );
	}
	
	
	public static CharString fromChar( char c ) {
		char [] chars = new char[1];
		chars[0] = c;
		return new CharString( chars );
	}
		
	//
	// CharSequence
	//
	public final int length() {
		return chars.length;
	}


	public final char charAt(int index) {
		return chars[ index ];
	}


	/** Throws BOUNDS_ERROR when the requested range is out of bounds.
	*/
	public void getChars (int begin, int end, char [] dst, int dstBegin) {
		// begin == end is accepted and copies nothing; the destination range is checked by
		// System.arraycopy itself.
		if ( begin >= 0 && end <= chars.length && begin <= end ) {						
			System.arraycopy ( chars, begin, dst, dstBegin, end - begin );
		}
		else {
			throw BOUNDS_ERROR;
		}			
	}


	public final int compareTo ( CharString str ) {
		int len0 = this.chars.length;
		int len1 = str.length();
		// The loop runs over the shorter length and returns the difference of the first unequal
		// char values; otherwise the length difference decides, so "ab" vs "abc" gives -1.
		int n = ( len0 < len1 ) ? len0 : len1;
		char [] org0 = this.chars;
		char [] org1 = str.chars;
		for (int a=0; n-- != 0; ++a) {
			char c0 = org0[a], c1 = org1[a];
			if ( c0 != c1 ) return c0 - c1;
		}
		return len0 - len1;
	}
	

	public final int compareToIgnoreCase( CharString t ) {
		return compareIgnoreCase( this, t );
	}
	
	
	public static int compareIgnoreCase ( CharString a, CharString b ) {
		int lenA = a.length();
		int lenB = b.length();
		int ib = 0;		
		// i and ib always advance together, so both strings are read at the same index.
		for (int i=0; i<lenA && ib<lenB; ++i,++ib) {
			char ca = a.charAt( i );
			char cb = b.charAt( ib );
			if ( ca != cb ) {
				// Chars that differ are compared again as upper case, then as lower case, the same
				// as charsEqualIgnoreCase. Example: 'a' vs 'B' still differ upper-cased and return
				// 'a' - 'b' = -1.
				ca = Character.toUpperCase( ca );
				cb = Character.toUpperCase( cb );
				if ( ca != cb ) {
					// perform last check at lowercase level too
					ca = Character.toLowerCase( ca );
					cb = Character.toLowerCase( cb );
					if ( ca != cb ) return ca - cb;
				}
			}			
		}
		
		// When every shared position matches, the shorter string sorts first.
		return lenA - lenB;		
	} // compareIgnoreCase 
	
	
	/**
	 * The same algorithm as the CharString overload, applied to two Strings.
	 */
	public static int compareIgnoreCase ( String a, String b ) {
		int lenA = a.length();
		int lenB = b.length();
		int ib = 0;		
		for (int i=0; i<lenA && ib<lenB; ++i,++ib) {
			char ca = a.charAt( i );
			char cb = b.charAt( ib );
			if ( ca != cb ) {
				ca = Character.toUpperCase( ca );
				cb = Character.toUpperCase( cb );
				if ( ca != cb ) {
					// perform last check at lowercase level too
					ca = Character.toLowerCase( ca );
					cb = Character.toLowerCase( cb );
					if ( ca != cb ) return ca - cb;	
				}
			}			
		}
		
		return lenA - lenB;		
	} // compareIgnoreCase 
	
	
	final public boolean contentEquals ( CharString chars ) {		
		if ( chars == null ) return false;
		int len = this.chars.length;
		// A length mismatch returns false before any char is read.
		if ( len != chars.length() ) return false;
		char [] orig = this.chars;
		char [] org2 = chars.chars;
		for (int a = 0; len-- != 0; ++a) {
			if ( orig[a] != org2[a] ) return false;
		}
		return true;
	}
	
	
	final public boolean equalsIgnoreCase ( CharString chars ) {		
		if ( chars == null ) return false;
		int len = this.chars.length;
		if ( len != chars.length() ) return false;
		char [] orig = this.chars;
		char [] org2 = chars.chars;
		for (int a = 0; len-- != 0; ++a) {
			char c0 = orig[a];
			char c1 = org2[a];
			// Exact equality short-circuits the case folding.
			if ( c0 != c1 && !charsEqualIgnoreCase ( c0, c1 ) ) return false;
		}
		return true;
	}
	
	
	final public boolean endsWithIgnoreCase ( CharString part ) {
		if ( part == null ) return false;
		char [] org = this.chars;
		char [] puzzle = part.chars;
		int len = puzzle.length;
		if ( len > org.length ) return false;
		// ib points at the first of the last len chars. Example: "Report.TXT" and ".txt" give ib =
		// 10 - 4 = 6.
		int ib=org.length-len;
		for (int i=0; i<len; ib++,i++) {
			if ( !charsEqualIgnoreCase ( org[ib], puzzle[i] ) ) return false;
		}		
		return true;
	}
	
	
	final public boolean startsWithIgnoreCase ( CharString part ) {
		if ( part == null ) return false;
		char [] org = this.chars;
		char [] puzzle = part.chars;
		int len = puzzle.length;
		if ( len > org.length ) return false;
		int ib=0;
		for (int i=0; i<len; ib++,i++) {
			if ( !charsEqualIgnoreCase ( org[ib], puzzle[i] ) ) return false;
		}		
		return true;
	}
	
	
	final public int indexOfIgnoreCase (CharString str) {
		return indexOfIgnoreCase ( str, 0 );
	}
	
	/**
	 * Case-insensitive search for str, starting at fromIndex.
	 */
	final public int indexOfIgnoreCase (CharString str, int fromIndex) {
        if ( str == null ) return -1;
        char a[] = this.chars;
        char b[] = str.chars;
        int sourceCount = a.length;
        int sourceOffset = 0;
        int targetCount = b.length;
        int targetOffset = 0;
        int start = fromIndex;

        // A start at or past the end finds nothing, except that an empty pattern in an empty
        // source at 0 returns 0.
        if (start >= sourceCount) { // start is past the end
            return (sourceCount == 0 && start == 0 && targetCount == 0 ? 0 : -1);
        }
        if (start < 0) {
            start = 0;
        }

        // An empty pattern matches at the clamped start.
        if (targetCount == 0) { // if pattern is empty
            return start;
        }

        char first  = b[targetOffset];
        // max is the last index where a full match can still begin. Example: a source of 10 and a
        // target of 3 give max 7.
        int max = sourceOffset + (sourceCount - targetCount);

        // The inner while skips to the next char that matches the first pattern char; if none is
        // found, i passes max and neither the check nor the loop continues.
        for (int i = sourceOffset + start; i <= max; i++) {
            /* Look for first character. */
            if ( !charsEqualIgnoreCase( a[i], first ) ) {
                while (++i <= max && !charsEqualIgnoreCase( a[i], first) );
            }

            /* Found first character, now look at the rest of the pattern */
            if (i <= max) {
                // end = i + targetCount, so j reaching end means every pattern char matched.
                // Example: "abc" found at i = 2 gives j = 3 and end = 5.
                int j = i + 1;
                int end = j + targetCount - 1;
                for (int k = targetOffset + 1; j < end && charsEqualIgnoreCase( a[j], b[k] ); j++, k++);

                if (j == end) {
                    return i - sourceOffset;
                }
            }
        }
        return -1;		
	} // indexOfIgnoreCase
	
	
	final static public boolean charsEqualIgnoreCase ( char c0, char c1 ) {
		if ( c0 != c1 ) {
			// Some chars differ in upper case yet agree in lower case, so both foldings are tried
			// before reporting a mismatch.
			c0 = Character.toUpperCase( c0 );
			c1 = Character.toUpperCase( c1 );
			if ( c0 != c1 ) {
				c0 = Character.toLowerCase( c0 );
				c1 = Character.toLowerCase( c1 );
				if ( c0 != c1 ) return false;
			}
		}		
		return true;		
	} // charsEqualIgnoreCase 
	
	
	/**
	 * Compares chars one by one against the String, returning false on a length mismatch first.
	 */
	final public boolean contentEquals ( String str ) {
		int len = this.chars.length;
		if ( len != str.length() ) return false;
		char [] orig = this.chars;
		for (int a = 0; len-- != 0; ++a) {
			if ( orig[a] != str.charAt( a ) ) return false;
		}
		return true;
	}
	
	
	public final int hashCode() {
		return XString.hashChars( chars );
	}			
		
	
	public final int lastIndexOf( int ch ) {
		// Searching backwards from the last index covers the whole array.
		return lastIndexOf( ch, chars.length - 1 );
	}
	
	
	public final int lastIndexOf(int ch, int offset) {
		int len = chars.length;
		
		// An offset past the end is clamped to the last index; a negative offset skips the loop
		// and returns -1.
		if (offset >= len) {
			offset = len - 1;
		}

		for ( int a = offset; a >= 0; --a ) {
			if ( chars[ a ] == ch ) return a;
		}
		return -1;
	}


	public int indexOf ( int ch ) {
		return indexOf( ch, 0 );
	}
	
	
	public int indexOf ( int ch, int fromIndex ) {
		int len = chars.length;
		
		// A negative fromIndex is clamped to 0; one at or past the end returns -1.
		if ( fromIndex < 0 ) {
			fromIndex = 0;
		}

		for ( int a = fromIndex; a < len; ++a ) {
			if ( chars[ a ] == ch ) return a;
		}
		return -1;			
	}
	
	
	public int lastIndexOfFrom ( int ch, int offset ) {		
		// Unlike lastIndexOf(int, int), an offset at or past the length returns -1 instead of
		// being clamped.
		if (offset >= chars.length) {
			return -1;
		}
		for ( int a = offset; a >= 0; --a ) {
			if ( chars[ a ] == ch ) return a;
		}
		return -1;
	}


	final public boolean endsWith( CharString startPart, CharString endPart ) {
		char [] org = this.chars;
		char [] start = startPart.chars;
		char [] end = endPart.chars;
		int slen = start.length;
		int elen = end.length;

		// pos is where startPart must begin so that startPart followed by endPart ends at the last
		// char. Example: "file.tar.gz" with ".tar" and ".gz" gives 11 - 4 - 3 = 4. pos is only
		// used after the length check.
		int pos = org.length - slen - elen;
		if ( slen + elen > org.length ) return false;		
		for (int a=0; a<slen; ++a) {
			if ( org[pos++] != start[a] ) return false;
		}
		for (int a=0; a<elen; ++a) {
			if ( org[pos++] != end[a] ) return false;
		}
		return true;
	} // endsWith


	final public boolean startsWith( CharString part ) {
		char [] org = this.chars;
		char [] puzzle = part.chars;
		int len = puzzle.length;
		if ( len > org.length ) return false;
		int ib=0;
		for (int i=0; i<len; ib++,i++) {
			if ( org[ib] != puzzle[i] ) return false;
		}		
		return true;
	}


	final public boolean startsWith( CharString startPart, CharString endPart ) {
		char [] org = this.chars;
		char [] start = startPart.chars;
		char [] end = endPart.chars;
		int slen = start.length;
		int elen = end.length;

		// Both parts are matched from index 0, so startPart must be followed at once by endPart.
		int pos = 0;
		if ( slen + elen > org.length ) return false;		
		for (int a=0; a<slen; ++a) {
			if ( org[pos++] != start[a] ) return false;
		}
		for (int a=0; a<elen; ++a) {
			if ( org[pos++] != end[a] ) return false;
		}
		return true;
	} // startsWith


	// checks from the beginning: startPart immediately followed by end
	final public boolean endsWith( CharString startPart, char end ) {
		char [] org = this.chars;
		char [] start = startPart.chars;
		int slen = start.length;

		int pos = 0;
		// Needs room for startPart plus one char. Example: "ab:" with "ab" and ':' is true, and so
		// is "ab:c".
		if ( slen + 1 > org.length ) return false;		
		for (int a=0; a<slen; ++a) {
			if ( org[pos++] != start[a] ) return false;
		}
		if ( org[pos++] != end ) return false;
		return true;
	} // endsWith


	/**
	 * Case-sensitive search for str, starting at fromIndex.
	 */
	final public int indexOf(CharString str, int fromIndex) {
        // The same scan as indexOfIgnoreCase, but with exact char comparisons.
        char a[] = this.chars;
        char b[] = str.chars;
        int sourceCount = a.length;
        int sourceOffset = 0;
        int targetCount = b.length;
        int targetOffset = 0;
        int start = fromIndex;

        if (start >= sourceCount) { // start is past the end
            return (sourceCount == 0 && start == 0 && targetCount == 0 ? 0 : -1);
        }
        if (start < 0) {
            start = 0;
        }

        if (targetCount == 0) { // if pattern is empty
            return start;
        }

        char first  = b[targetOffset];
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + start; i <= max; i++) {
            /* Look for first character. */
            if (a[i] != first) {
                while (++i <= max && a[i] != first);
            }

            /* Found first character, now look at the rest of the pattern */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                for (int k = targetOffset + 1; j < end && a[j] == b[k]; j++, k++);

                if (j == end) {
                    return i - sourceOffset;
                }
            }
        }
        return -1;
	} // indexOf		


	public CharSequence subSequence(int start, int end) {
		// Returns a String copy of [start, end), not a CharString.
		return new String( chars, start, end-start );
	}
	
	
	/**
	 * getChars throws this one shared instance for every bounds failure.
	 */
	private static RuntimeException BOUNDS_ERROR = new RuntimeException();

	/**
	 * Public and final, but the array elements stay writable; other instances read this array
	 * directly.
	 */
	public final char [] chars;

	/**
	 * Stores the array without copying, so the factories pass freshly allocated arrays that only
	 * this instance holds.
	 */
	CharString( char[] c ) {
		chars = c;
	}
	
}
