/*
 * Regex pattern over tokens of any kind. It tests the text that SyntaxNode.setLinkA gives for the
 * token. It keeps no per-match state, so isInside does nothing.
 */
package app.pattern;

import app.tree.SyntaxNode;
import app.tree.SyntaxNode2;

public class TextRegexPattern extends RegexPattern {
  protected final CharSequence textOf(SyntaxNode2 tokenA) {
    return SyntaxNode.setLinkA(tokenA);
  }


  protected final void isInside() {
  }

  public TextRegexPattern(String startText) {
    super(startText);
  }
}
