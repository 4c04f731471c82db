/*
 * Literal pattern for token kinds 85 and 86. It matches a token whose source characters equal the
 * stored text exactly. The constructor decodes the text as an int for 85 and a long for 86,
 * keeping the value and whether decoding worked. matchesAt is the text comparison that
 * FloatPattern also uses.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public class IntegerPattern extends PathPattern {
  private final int typeCode;

  private final long number;

  private final String text3;

  public final boolean parsed;

  protected final PathPattern getBoxContainer() {
    return (PathPattern) clone();
  }

  /**
   * Compares text with line from offset to offset+length, checking from the last character
   * backwards after the lengths agree. Example: for text 12 and length 2, it checks index 1, then
   * index 0, and returns true when j reaches 0. Empty text with length 0 matches at once.
   */
  public static boolean matchesAt(String text, char[] line, int offset, int length) {
    int j = length;
    if (text.length() != j) {
      return false;
    }
    do {
      if (j-- == 0) {
        return true;
      }
    } while (text.charAt(j) == line[offset + j]);
    return false;
  }

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    SyntaxNode2 node;

    // Both integer kinds are candidates, whichever kind this pattern was built with.
    if (tokenA == null || !(tokenA.kind == 85 || tokenA.kind == 86)) {
      return null;
    }

    if (matchesAt(this.text3, (node = tokenA).tokens.chars, node.offset, node.length)) {
      return tokenA;
    }
    return null;
  }

  protected IntegerPattern(int typeCode, String text) {
    long number = 0L;

    boolean parsed;

    if (typeCode != 85 && typeCode != 86) {
      throw new RuntimeException(new StringBuffer().append("beep: ").append(typeCode).toString());
    }
    this.typeCode = typeCode;
    this.text3 = text;
    try {
      if (typeCode == 85) {
        // decode accepts a sign and the 0x, # and leading-0 octal prefixes, so 010 stores 8. Text
        // such as 08 fails, which leaves number at 0 and parsed false.
        number = Integer.decode(text).longValue();
      } else {
        number = Long.decode(text).longValue();
      }
      parsed = true;
    } catch (NumberFormatException nfe) {
      parsed = false;
    }
    this.parsed = parsed;
    this.number = number;
  }
}
