/*
 * Parent pattern whose span ends at the token that prefixParent returns for the start token.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public class NextPattern extends ParentPattern {
  public SyntaxNode2 setLinkA(SyntaxNode2 tokenA) {
    return tokenA.prefixParent();
  }

  /**
   * Used when there is no child. It accepts only if every token strictly between tokenA and tokenB
   * is a semicolon, comma or brace. It relies on nextToken reaching tokenB.
   */
  public boolean accepts(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    SyntaxNode2 p = tokenA.nextToken();
    while (p != tokenB) {
      if (!p.isSemicolon() && !p.isComma() && !p.isOpenBrace() && !p.isCloseBrace()) {
        return false;
      }

      p = p.nextToken();
    }
    return true;
  }

  public NextPattern(PathPattern firstChild) {
    super(firstChild);
  }
}
