package app.list;

import naja.table.XString;

/**
 * Utility class for unknown-length char[].
 *
 * Initial capacity and the growth step are the
 * larger of the given size and 100 chars.
 * Buffer expansion happens ONLY when the buffer
 * fills up.
 */
public final class CharBuilder {

   /**
    * Floor for both the initial capacity and the growth step.
    */
   private static int DEFAULT_CAPACITY = 100;

   //---------------------------------------------------------------------------

   private final int       grow;
   private       int       count = 0;
   private       char[]    buff;

   //---------------------------------------------------------------------------
   /**
    * This one takes a char
    */
   public void append(final char newChar) {
      // Growth happens only when the new count exceeds the buffer length.
      final int capacity = count + 1;
      // if we are about to exceed the bounds
      if (capacity > buff.length) {
         // The buffer grows by at least grow chars, or more if one append needs more. For example,
         // length 100, grow 100 and 250 chars from empty give max(200, 250) = 250.
         final char[] newBuff = new char[Math.max((buff.length + grow), capacity)];
         System.arraycopy(buff, 0, newBuff, 0, count);
         buff = newBuff;
      }
      // squeeze in the new char
      buff[count] = newChar;
      count = capacity;
   }

   //---------------------------------------------------------------------------
   /**
    * This one takes an entire array
    */
   public void append(final char[] newChars) {
      append(newChars, 0, newChars.length);
   }

   //---------------------------------------------------------------------------
   /**
    * This one takes an arrays subset
    */
   public void append(final char[] newChars, final int stIndex, final int quantity) {
      // stIndex and quantity must lie within newChars, or System.arraycopy throws.
      final int capacity = count + quantity;
      // if we are about to exceed the bounds
      if (capacity > buff.length) {
         final char[] newBuff = new char[Math.max((buff.length + grow), capacity)];
         System.arraycopy(buff, 0, newBuff, 0, count);
         buff = newBuff;
      }
      // squeeze in the new chunk of chars
      System.arraycopy(newChars, stIndex, buff, count, quantity);
      // count advances by exactly quantity.
      count = capacity;
   }

   //---------------------------------------------------------------------------
   public void append(final String newString) {
      final int capacity = (count + newString.length());
      // if we are about to exceed the bounds
      if (capacity > buff.length) {
         final char[] newBuff = new char[Math.max((buff.length + grow), capacity)];
         System.arraycopy(buff, 0, newBuff, 0, count);
         buff = newBuff;
      }
      // squeeze the string w/o making a 2nd copy
      newString.getChars(0, newString.length(), buff, count);
      // getChars writes straight into buff after growth, so there is no intermediate copy.
      count = capacity;
   }

   //---------------------------------------------------------------------------
   public void append(final XString xstr) {
      final int capacity = (count + xstr.length());
      // if we are about to exceed the bounds
      if (capacity > buff.length) {
         final char[] newBuff = new char[Math.max((buff.length + grow), capacity)];
         System.arraycopy(buff, 0, newBuff, 0, count);
         buff = newBuff;
      }
      // squeeze the xstr w/o making a 2nd copy
      xstr.getChars(0, xstr.length(), buff, count);
      count = capacity;
   }

   //---------------------------------------------------------------------------
   public void writeTo(final CharBuilder cb) {
      // Copies only the used part, not the spare capacity.
      cb.append(buff, 0, count);
   }

   //---------------------------------------------------------------------------
   public void clear() {count = 0;} 
   public void setCount(final int count) {this.count = count;}
   public int  getCount() {return(count);}

   //---------------------------------------------------------------------------
   public char[] toCharArray() {
      // Returns null, not an empty array, when nothing has been appended.
      if (count == 0) return(null);
      final char[] ret = new char[count];
      System.arraycopy(buff, 0, ret, 0, count);
      return(ret);
   }

   //---------------------------------------------------------------------------
   public char[] getBuffer() {return(buff);}

   //---------------------------------------------------------------------------
   /**
    * @return null when empty
    */
   public String toString() {
      // Returns null when empty, matching toCharArray.
      return((count == 0) ? null : new String(buff, 0, count));
   }

   //===========================================================================
   /**
    * @param maxrecsize 100...max
    */
   public CharBuilder(final int maxrecsize) {
      super();
      // Sizes below 100 are raised to 100; e.g. 40 gives 100, 500 gives 500.
      grow  = Math.max(maxrecsize, DEFAULT_CAPACITY);
      count = 0;
      buff = new char[grow];
   }

}
