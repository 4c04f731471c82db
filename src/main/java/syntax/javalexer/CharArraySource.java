/*
 * Reads characters from an array between a position and an exclusive limit. It keeps a mark that
 * reset returns to and that starts the text and segment results. Loading content or choosing a
 * range always ends in seek, which moves position and mark together. At the limit, current returns
 * EOF and advance stays put.
 */
package syntax.javalexer;

import naja.buffer.GrowableCharBuffer;
import naja.table.XString;

public class CharArraySource extends CharSource {

    private int limit;
    // Reads from chars[position..limit]; mark is the backtrack point and
    // the start of the consumed text.
    public char[] chars;
    private int position;
    private int mark;

    /**
     * Checks that the limit lies between 0 and the array length, skipping the length check for a
     * null array, then seeks to 0. A null array with length 0 gives an empty source whose current
     * is EOF.
     */
    public final void setContent( char[] content_chars, int content_length) {
        this.chars = content_chars;
        this.limit = content_length;
        if (this.limit < 0 || 
            (this.chars != null && this.limit > this.chars.length)) {
            throw new RuntimeException("invalid argument: "+content_length);
        }
        this.setRange( 0, this.limit );
    }

    public final void setSource( GrowableCharBuffer buffer ) {
        this.setContent( buffer.getChars() , buffer.getLength() );
    }

    public char[] getChars() {
        return this.chars;
    }
    /**
     * The second argument becomes the limit as an absolute end index and is not checked against
     * the array: setRange(5, 12) reads indices 5 to 11.
     */
    public CharArraySource setRange( int range_start, int length_or_range_end ) {
        this.limit = length_or_range_end;
        return this.seek( range_start );
    }

    public CharArraySource seek( int position ) {
        this.position = position;
        this.mark = position;
        return this;
    }
    public int getPosition() {
        return this.position;
    }

    public int getMark() {
        return this.mark;
    }
    public void mark() {
        this.mark = position;
    }
    public CharSource reset() {
        position = mark;
        return this;
    }
    
    public char current() {
        if ( position == limit ) {
            return EOF;
        }
        return chars[position];
    }
    
    public void advance() {
        if (position == limit) {
            return ;
        }
        ++position;
    }
    public boolean atEnd() {
        return position == limit;
    }

    /**
     * Returns null, not an empty string, when nothing has been consumed since the mark.
     */
    public String text() {
        if ( position - mark <= 0 ) {
            return null;
        }
        return new String(chars, mark, position - mark);
    }

    /**
     * Takes up to 20 characters on each side of position, clipped to 0 and the limit: at position
     * 5 with limit 100 it returns indices 0 to 24.
     */
    public String context() {
        int start = position - 20;
        if ( start < 0 ) {
            start = 0;
        }
        int end = position + 20;
        if ( end > limit ) {
            end = limit;
        }
        return new String(chars, start, end-start );
    }
    
    public XString segment() {
        if ( position - mark <= 0 ) {
            return null;
        }
        return XString.internChars( chars, mark, position - mark );
    }

    /**
     * Only the end is checked against the array, which must be non-null here; start is used as
     * given.
     */
    public CharArraySource( char[] content_chars, int start, int length_or_end ) {
        this.chars = content_chars;
        this.limit = length_or_end;
        if (this.limit < 0 || this.limit > this.chars.length) {
            throw new RuntimeException("invalid argument: "+length_or_end);
        }
        this.setRange (start, this.limit);
    }

    public CharArraySource( char[] content_chars, int length ) {
        this.setContent( content_chars , length );
    }
    public CharArraySource() {
        this.setContent( null, 0 );
    }

    public CharArraySource( char[] content_chars ) {
        this.chars = content_chars;
        if ( this.chars != null ) {
            this.limit = this.chars.length;
        } else {
            this.limit = 0;
        }
        this.setRange (0, this.limit);
    }

}
