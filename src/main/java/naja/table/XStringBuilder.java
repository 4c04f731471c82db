/*
 * Collects chars in a GrowableCharBuffer through append and insert calls, then returns the content
 * as a String, a CharString or an interned XString. All three conversions return null when the
 * length is 0.
 */
package naja.table;

import naja.buffer.GrowableCharBuffer;

/**
 *
 * A mutable String class, similar to StringBuffer, that can produce XStrings.
 *
 */
public class XStringBuilder {
  GrowableCharBuffer buffer;

  public final void clear() {
    buffer.clear();
  }

  public final void append(char c) {
    buffer.appendChar(c);
  }

  public final void append(CharString charString) {
    buffer.appendText(charString);
  }

  public final void append(String string) {
    buffer.write(string);
  }

  public final void insert(int n, char c) {
    buffer.insertChar(n, c);
  }

  public final void insert(int n, CharString charString) {
    buffer.insertText(n, charString);
  }

  public final void insert(int n, String string) {
    buffer.insertString(n, string);
  }

  public final int length() {
    return buffer.getLength();
  }

  /**
   * Swaps chars[k] with chars[last - k], from the middle outward, in the array getChars returns.
   * For length 4, halfway is 1, so it swaps 1 with 2, then 0 with 3; lengths 0 and 1 give halfway
   * -1 and swap nothing.
   */
  public final XStringBuilder reverse() {
    char[] chars = buffer.getChars();
    int last = buffer.getLength()-1;
    int halfway = (last-1) >> 1;
    char c;
    for (int smp = halfway; smp >= 0; smp--) {
      c = chars[smp];
      chars[smp] = chars[last-smp];
      chars[last-smp] = c;
    }
    return this;
  }

  public final char[] toChars() {
    return buffer.getChars();
  }

  public final CharString toCharString() {
    return (length() == 0) ? null : CharString.fromCharArrayRange(buffer.getChars(), 0, length());
  }

  /**
   * Interns only the first length() chars of the buffer, so building identical content twice
   * returns the same XString.
   */
  public final XString toXString() {
    return (length() == 0) ? null : XString.internChars(buffer.getChars(), 0, length());
  }

  public final String toString() {
    return (length() == 0) ? null : new String(buffer.getChars(), 0, length());
  }

  public XStringBuilder(int capacity) {
    this.buffer = new GrowableCharBuffer(capacity);
    clear();
  }
}
