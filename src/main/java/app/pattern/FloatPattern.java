/*
 * Literal pattern for token kinds 87 and 88. It matches a token whose characters equal the stored
 * text exactly. The constructor parses the text as a float for 87 and as a double for 88, and
 * records success in parsed. Matching itself uses only the text, never the parsed number.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public class FloatPattern extends PathPattern {
  private final int typeCode;

  private final double number;

  private final String text2;

  public final boolean parsed;

  protected final PathPattern getBoxContainer() {
    return (PathPattern) clone();
  }

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    SyntaxNode2 node;

    // A token of either kind, 87 or 88, is a candidate, whichever kind this pattern was built
    // with.
    if (tokenA == null || !(tokenA.kind == 87 || tokenA.kind == 88)) {
      return null;
    }

    // This is a raw character comparison, so a pattern for 1.0 does not match a token spelled
    // 1.00.
    if (IntegerPattern.matchesAt(this.text2, (node = tokenA).tokens.chars, node.offset, node.length)) {
      return tokenA;
    }
    return null;
  }

  protected FloatPattern(int typeCode, String text) {
    double number = 0.0D;

    boolean parsed;

    // Any other kind throws before any field is set.
    if (typeCode != 87 && typeCode != 88) {
      throw new RuntimeException(new StringBuffer().append("beep: ").append(typeCode).toString());
    }
    this.typeCode = typeCode;
    this.text2 = text;
    try {
      if (typeCode == 87) {
        number = Float.parseFloat(text);
      } else {
        number = Double.parseDouble(text);
      }
      // If parsing fails, number stays 0.0 and parsed is false, but the pattern can still match by
      // text.
      parsed = true;
    } catch (NumberFormatException nfe) {
      parsed = false;
    }
    this.parsed = parsed;
    this.number = number;
  }
}
