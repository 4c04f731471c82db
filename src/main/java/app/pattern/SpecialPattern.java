/*
 * Marker element that carries only an inverted flag. match throws, so any code walking a chain has
 * to handle this element itself rather than call match.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public class SpecialPattern extends PathPattern {
  public final boolean inverted;

  protected final PathPattern getBoxContainer() {
    return (PathPattern) clone();
  }

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    throw new RuntimeException("not to be called, is special cased");
  }

  public SpecialPattern(boolean inverted) {
    this.inverted = inverted;
  }
}
