/*
 * Parent pattern for a span between an open token and its paired close token. setLinkA finds the
 * close among the opener's following siblings, counting nested pairs. ParentPattern.match then
 * checks the child chain against the tokens between the two. accepts returns false, so without a
 * child only an empty span matches.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public abstract class MatchingPattern extends ParentPattern {
  private final int openType, closeType;

  // finds the close token that pairs with the open token, skipping nested pairs
  public SyntaxNode2 setLinkA(SyntaxNode2 tokenA) {
    if (tokenA == null || tokenA.kind != this.openType) {
      return null;
    }

    // Example: open, open, close, close. The inner open raises depth to 1, the first close lowers
    // it back to 0, and the second close is returned.
    int depth = 0;
    SyntaxNode2 p = tokenA.nextSibling2();

    while (p != null) {
      int kind = p.kind;
      if (kind == this.openType) {
        depth++;
      } else if (kind == this.closeType) {
        if (depth == 0) {
          return p;
        }
        depth--;
      }

      p = p.nextSibling2();
    }

    // With no balancing close among the siblings the result is null, so the pattern fails.
    return null;
  }

  public boolean accepts(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    return false;
  }

  protected MatchingPattern(PathPattern firstChild, int openType, int closeType) {
    super(firstChild);
    this.openType = openType;
    this.closeType = closeType;
  }
}
