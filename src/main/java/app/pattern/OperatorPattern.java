/*
 * Leaf pattern that matches one token whose kind equals typeCode and whose name is operatorType.
 */
package app.pattern;

import app.tree.SyntaxNode2;
import naja.table.XString;

public class OperatorPattern extends PathPattern {
  public final int typeCode;
  
  public final XString operatorType;

  protected final PathPattern getBoxContainer() {
    return (PathPattern)clone();
  }

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    // The names are compared by reference, so operatorType has to be the same XString instance the
    // token holds; equal text is not enough.
    if (tokenA == null || this.typeCode != tokenA.kind || this.operatorType != tokenA.name) {
      return null;
    }
    return tokenA;
  }

  public OperatorPattern(int typeCode, XString operatorType) {
    this.typeCode = typeCode;
    this.operatorType = operatorType;
  }
}
