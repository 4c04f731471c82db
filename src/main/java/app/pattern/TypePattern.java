/*
 * Leaf pattern that matches a single token whose kind equals typeCode and returns that token. A
 * null token fails. PathPattern.create builds one with kind -1 to serve as its anchor.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public class TypePattern extends PathPattern {
  public final int typeCode;

  protected final PathPattern getBoxContainer() {
    return (PathPattern) clone();
  }

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    if (tokenA == null || this.typeCode != tokenA.kind) {
      return null;
    }
    return tokenA;
  }

  public TypePattern(int typeCode) {
    this.typeCode = typeCode;
  }
}
