/*
 * Regex pattern limited to token kind 84. It tests the token's name without its first and last
 * characters. One CharBuffer2 view over the name's char array stands in for a new string, and it
 * is cleared after each match. Each copy gets its own buffer, so copies never share that view.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public class QuotedPattern extends RegexPattern {
  private CharBuffer2 buffer = new CharBuffer2();

  public PathPattern getBoxContainer() {
    // The clone would otherwise share this buffer with the original.
    QuotedPattern copy = (QuotedPattern)clone();
    copy.buffer = new CharBuffer2();
    return copy;
  }

  // text between the surrounding quote characters
  protected final CharSequence textOf(SyntaxNode2 tokenA) {
    if (tokenA.kind != 84) {
      return null;
    }

    if (this.buffer == null) {
      this.buffer = new CharBuffer2();
    }
    // Example: a 4-character name whose inner text is ab is wrapped with offset 1 and count 2, so
    // the regex sees ab.
    this.buffer.wrap(tokenA.name.chars, 1, tokenA.name.chars.length - 2);
    return this.buffer;
  }


  /**
   * RegexPattern.match calls this after each test. Dropping the array reference makes charAt throw
   * rather than read the last name.
   */
  protected final void isInside() {
    this.buffer.clear();
  }

  public QuotedPattern(String startText) {
    super(84, startText);
  }

  /**
   * Mutable CharSequence window onto part of a char array. wrap stores the array reference without
   * copying characters.
   */
  static class CharBuffer2 implements CharSequence {
    char[] chars = null;
    int offset = 0;
    int count = 0;

    public final void wrap(char[] line, int offset, int count) {
      this.chars = line;
      this.offset = offset;
      this.count = count;
    }

    public final void clear() {
      this.chars = null;
    }

    public int length() {
      return this.count;
    }

    public char charAt(int index) {
      if (this.chars == null || index >= this.count) {
        throw new IndexOutOfBoundsException();
      }
      return this.chars[this.offset + index];
    }

    /**
     * Unlike wrap, subSequence and toString copy the characters into a new String.
     */
    public CharSequence subSequence(int start, int end) {
      return new String(this.chars, this.offset + start, end - start);
    }

    public String toString() {
      return new String(this.chars, this.offset, this.count);
    }

    public CharBuffer2() {
    }
  }
}
