/*
 * Accumulates characters in a char array that grows by at least a fixed step. The same content is
 * reachable through the Writer write methods, append and insert methods, CharSequence access, and
 * conversions to String, CharString and XString. Appends call ensureCapacity and copy at the end.
 * Inserts call openGap, which grows the array, shifts the tail right and raises length before the
 * caller fills the gap. Only the first length chars are content; clear, reset and setLength move
 * length without touching the array.
 */
package naja.buffer;

import java.io.Writer;
import naja.table.CharString;
import naja.table.XString;

/**
 GrowableCharBuffer: holds an array of characters, growing as needed.
 It can be written to as a Writer and read as a CharSequence, and its
 content can be returned as a String, a CharString or an XString.
*/
public final class GrowableCharBuffer extends Writer implements CharSequence {
    /**
     * Floor applied to both the grow step and the initial array size.
     */
    private static int minCapacity = 100;
    private char[] chars;
    /** Each buffer overflow gains at least 'growth' chars */
    private final int growth;
    private int length = 0;

    public final void flush() { }
    public final void close() { }
    
    private void ensureCapacity(int minimumCapacity) {
        if(minimumCapacity > chars.length) {            
            // The new size is the larger of one step beyond the current capacity and the request.
            // With 100 chars and growth 100, asking for 150 gives 200 and asking for 350 gives
            // 350.
            char[] newv = new char[Math.max(chars.length+growth, minimumCapacity)];
            System.arraycopy(chars, 0, newv, 0, length);
            chars = newv;
        }
    }
    /**
    Clears the buffer and makes sure it can hold at least
    minFullCapacity chars; old content is not copied.
    */
    public final void clearAndReserve(int minFullCapacity) {
        // Because length is 0 after clear, the new array needs no copy.
        clear();
        if(minFullCapacity > chars.length) {            
            chars = new char[Math.max(chars.length+growth, minFullCapacity)];
        }
    }
    /** Opens a gap of length_gap chars at startPoint; returns false if the arguments are out of range */
    private boolean openGap(int length_gap, int startPoint){
        // Rejects empty or negative gaps and starts past the end, so inserting an empty string
        // does nothing; a start equal to length appends.
        if(length_gap <= 0) return false;
        if(startPoint > length) return false;
        int newLen = length+length_gap;
        ensureCapacity(newLen);
        // Example: length 5 with a gap of 2 at 3 moves chars 3..4 to 5..6 and sets length to 7,
        // leaving 3..4 for the caller to fill.
        System.arraycopy(chars, startPoint, chars, startPoint+length_gap, 
           length-startPoint);
        length = newLen;
        return true;
    }
    
    public void insertChar(int n, char c) {
        // Writes c only if openGap accepted n.
        if(!openGap(1, n)) return;
        chars[n] = c;        
    }
    public void appendChar(char c){
        int newLen = length+1;
        ensureCapacity(newLen);
        chars[length] = c;
        length = newLen;        
    }
    public void insertChars(int n, char[] cv) {
        insertCharRange(n, cv, 0, cv.length);
    }
    public void write(char[] cv) {
        write(cv, 0, cv.length);
    }
    
    public void insertCharRange(int n, char[] cv, int firstChar, int len) {
        if(!openGap(len, n)) return;
        System.arraycopy(cv, firstChar, chars, n, len);    
    } 
    public void write(char[] cv, int firstChar, int len) {
        int newLen = length+len;
        ensureCapacity(newLen);
        System.arraycopy(cv, firstChar, chars, length, len);
        length = newLen;        
    } 
    public void insertString (int n, String s){
        if(s == null) return;
        if(!openGap(s.length(), n)) return; 
        s.getChars(0, s.length(), chars, n);       
    }
    public void write (String s){
        if(s == null) return;
        int newLen = length+s.length();
        ensureCapacity(newLen);
        s.getChars(0, s.length(), chars, length);
        length = newLen;
    }
    public void insertText(int n, CharString t) { 
        if(t == null) return;
        if(!openGap(t.length(), n)) return; 
        t.getChars(0, t.length(), chars, n);        
    }
    
    public void appendText(CharString t){ 
        if(t == null) return;
        int newLen = length+t.length();
        ensureCapacity(newLen);
        t.getChars(0, t.length(), chars, length);
        length = newLen;        
    }
    
    /**Dump the content in self to target*/     
    public void writeTo(GrowableCharBuffer g) {
        // Copies only the first length chars onto the end of g.
        g.write(chars, 0, length);
    }
    public void clear()             { length = 0;  }
    public void reset()             { length = 0;   }
    /**
     * There is no bounds check; raising n above the old length exposes whatever chars remain in
     * the array.
     */
    public void setLength(int n)    { length = n;  }
    public int  getLength() { return length;  }
    public char[] toCharArray() {
        if(length == 0) return null;
        char[] cv    = new char[length];
        System.arraycopy(chars, 0, cv, 0, length);
        return cv;
    }
    /**
     * Returns the live backing array, which is in general longer than length.
     */
    public char[] getChars() { return chars;  }  
    public String toString() {
        // An empty buffer yields null rather than an empty String; toText and toSegment follow the
        // same rule.
        if(length == 0) return null;
        return new String(chars, 0, length);
    }
    public CharString toText()   {
        if(length == 0) return null;
        return CharString.fromCharArrayRange(chars, 0, length);
    }    
    public XString toSegment() {
        if(length == 0) return null;
        return XString.internChars(chars, 0, length);
    }

    public XString subSegment(int leftIndex, int end) {
        // Returns null when empty regardless of the indices; otherwise passes them unchanged to
        // XString.internChars.
        if(length == 0) return null;
        return XString.internChars(chars, leftIndex, end);
    }
    public final int lastIndexOfChar(char c) { 
        return lastIndexOfFrom(c, length-1); 
    } 
    public final int lastIndexOfFrom(char c, int startPoint) { 
        int   len = length;
        // A startPoint beyond the content is clamped to the last char, so lastIndexOfChar on an
        // empty buffer starts at -1 and returns -1.
        if(startPoint >= len) startPoint = len -1; 
        char[] buf = chars;
        for(int i=startPoint; i >= 0; i--) { 
            if(buf[i] == c) return i;
        }
        return -1;
    }     
    public final void replaceChars(int index, int len, char was, char nu) {
        char[] buf = chars;
        int end    = index + len;
        // Clamps the range to the content, so len may run past length.
        if(end > length) end = length;
        for(int i=index; i<end; i++) {
            if(buf[i] == was) buf[i] =  nu;
        }
    } 
    public final int length() { return length; }    
    public final char charAt(int index) {
        if((index < 0) || (index >= length))
            throw new IndexOutOfBoundsException();
        return chars[index];
    }
    public final CharSequence subSequence(int start, int end) {
        // Returns a view over this buffer, not a copy.
        return new CharSlice(start, end);
    }
    public final class CharSlice implements CharSequence {
        private final int start;
        private final int end;
        public final int length() { return end - start; }
        public final char charAt(int index) {
            // index is relative to the slice, so a slice 2..5 maps index 1 to chars[3].
            int i = index + start;
            if((i < 0) || (i >= end)) throw new IndexOutOfBoundsException();
            // Reads through charsOf, so the current array is used even after the buffer has grown.
            return charsOf(GrowableCharBuffer.this)[i];
        }
        public final CharSequence subSequence(int s, int e) {
            // The offsets are shifted by start and checked again in the constructor.
            return new CharSlice(start + s, start + e);
        }
        public CharSlice(int s, int e) {
            // Bounds are checked against the buffer's length only at creation.
            if((s < 0) || (e < 0) || (e > lengthOf(GrowableCharBuffer.this)) || (s > e))
                throw new IndexOutOfBoundsException();
            start = s;
            end  = e;
            
        }
    }
    /** Returns the text before the first '\n' or '\r', or null if there is none. */
     public final String firstLine() {
       int len = length();
       int i   = 0;
       int ch  = 0;
       for(i=0; i< len; i++) {
          ch = charAt(i);
          if((ch == '\n') || (ch == '\r')) break;
       }
       // i stops at the first '\n' or '\r', or at len when there is none, so text without a line
       // break is returned whole; null comes back when the content is empty or starts with a line
       // break.
       if(i != 0) return new String(chars, 0, i);
       return null;              
     }    
    /** Accessor for the current length, used by CharSlice. */
     static int lengthOf(GrowableCharBuffer growableChars) { return growableChars.length; }
     /** Accessor for the backing array, used by CharSlice. */    
     static char[] charsOf(GrowableCharBuffer growableChars) { return growableChars.chars; }
   
    public GrowableCharBuffer(int growInc) {
        // Example: growInc 16 gives a step and initial capacity of 100, while growInc 500 gives
        // 500.
        growth = Math.max(growInc, minCapacity);  
        chars  = new char[growth];
        length = 0;
    }    
}
