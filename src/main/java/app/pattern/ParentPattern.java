/*
 * Base for patterns that own a nested child chain and match a span of tokens. The subclass's
 * setLinkA finds the span's end token from the start token. match then requires the child chain to
 * cover the tokens strictly inside, or, with no child, applies the subclass's accepts test. Each
 * copy gets its own copy of the child chain.
 */
package app.pattern;

import app.tree.SyntaxNode2;

public abstract class ParentPattern extends PathPattern {
  public PathPattern child;

  public final PathPattern getBoxContainer() {
    ParentPattern copy = (ParentPattern) clone();
    copy.child = null;
    // clone copied the child reference, so it is replaced with a separate copy of the whole child
    // chain.
    copy.child = copyChain(this.child);
    return copy;
  }

  public abstract SyntaxNode2 setLinkA(SyntaxNode2 tokenA);

  public abstract boolean accepts(SyntaxNode2 tokenA, SyntaxNode2 tokenB);

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    if (tokenA == null) {
      return null;
    }

    SyntaxNode2 exit = setLinkA(tokenA);
    if (exit == null) {
      return null;
    }

    // With no child, an end token that directly follows the start always matches. Otherwise the
    // subclass's accepts decides.
    if (this.child == null) {
      if (tokenA.nextToken() == exit) {
        return exit;
      }

      if (accepts(tokenA, exit)) {
        return exit;
      }
      return null;
    }

    SyntaxNode2 startToken = null;
    SyntaxNode2 endToken = null;

    // For an empty inside, startToken stays null and the exit token itself is passed as the end.
    if (tokenA.nextToken() == exit) {
      startToken = null;
      endToken = exit;
    } else {
      startToken = tokenA.nextToken();
      endToken = exit.previousToken();
    }
    if (endToken == null) {
      throw new RuntimeException("dontcha get it?");
    }

    // The child chain has to end its match exactly on endToken; any other result fails the whole
    // pattern.
    if (Grepper.matchAt(startToken, endToken, this.child) != endToken) {
      return null;
    }
    return exit;
  }

  protected ParentPattern(PathPattern firstChild) {
    this.child = firstChild;
  }
}
