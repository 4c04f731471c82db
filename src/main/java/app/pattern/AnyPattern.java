/*
 * Pattern element that matches any single token. It returns the first token when that token is
 * non-null, and ignores the second argument.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public class AnyPattern extends PathPattern {
  protected final PathPattern getBoxContainer() {
    return (PathPattern)clone();
  }

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    if (tokenA != null) return tokenA; 
    return null;
  }
}
