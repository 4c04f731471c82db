/*
 * Layout node carrying a kind code and text, with prev3/next3 links that ExtendedToken uses to
 * pair openers with closers. Tokens are built from a syntax node or, through the protected
 * constructor, from a fixed kind and text.
 */
package app.obrerio.ui;

import app.text.core.LayoutNode;
import app.tree.SyntaxNode;
import app.tree.SyntaxNode2;
import naja.table.CharString;
import naja.table.XString;

public class Token extends LayoutNode {

  public Token prev3 = null;
  public Token next3 = null;
  public boolean hidden2 = false;
  public boolean locked = false;

  public final int type;
  public final XString text, altText;

  /**
   * True for kinds 83 and 84, whose text goes to altText.
   */
  public boolean isEmpty() {
    return text == null;
  }

  public final CharString getText() {
    return text;
  }

  protected Token(int type, XString text) {
    this.type = type;
    this.text = text;
    this.altText = null;
  }

  // kinds 83 and 84 keep their text only as altText; an empty kind 2 or 11 becomes "{"
  public Token(SyntaxNode2 d) {
    int x = d.kind;
    XString y = null, z = null;

    XString a = SyntaxNode.setLinkA(d);
    if (x == 83 || x == 84) {
      z = a;
    }
    else y = a;

    // Example: a kind 2 node with no text becomes a kind 11 token with text "{".
    if (y == null && (x == 11 || x == 2)) {
      y = XString.intern("{");
      x = 11;
    }

    this.text = y;
    this.type = x;
    this.altText = z;
  }
}
