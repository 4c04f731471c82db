/*
 * Base of a token-matching pattern language in which each element is a node of a linked chain.
 * getBox moves to the next element and getParentPage to the previous one, and ParentPattern
 * elements nest further chains. Subclasses supply match for one element and getBoxContainer for a
 * copy of one element. copyChain joins those copies into a new chain, and visit and dump walk
 * chains depth first. startIndex and endIndex hold the clearRow values of a matched range's end
 * tokens, or -1 when no range is set.
 */
package app.pattern;

import app.list.LinkedNode;
import app.list.ListOps;
import app.tree.SyntaxNode2;
import app.tree.Token;

public abstract class PathPattern extends LinkedNode implements Cloneable {
  private int startIndex = -1;
  private int endIndex = -1;

  /**
   * Returns startIndex, which is -1 while no range is set.
   */
  public final int getFlags() {
    return this.startIndex;
  }

  /**
   * Returns endIndex, which is -1 while no range is set.
   */
  public final int isFlagTwo() {
    return this.endIndex;
  }

  public final void reset() {
    this.startIndex = -1;
    this.endIndex = -1;
  }

  /**
   * A null start resets both values and end is never read. For a non-null start, end has to be
   * non-null too.
   */
  public final void setRange(SyntaxNode2 start, SyntaxNode2 end) {
    if (start == null) {
      reset();
    } else {
      this.startIndex = start.clearRow();
      this.endIndex = end.clearRow();
    }
  }

  /**
   * copyChain uses the result, a TypePattern with kind -1, as a temporary anchor.
   */
  public static final PathPattern create() {
    return new TypePattern(-1);
  }

  public final PathPattern getBox() {
    return (PathPattern) getNext();
  }

  public final PathPattern getParentPage() {
    return (PathPattern) getPrev();
  }

  /**
   * Accepts only the head of a chain. An element that has a predecessor throws.
   */
  public static final PathPattern copyStrict(PathPattern chain) {
    if (chain == null) {
      return null;
    }
    if (chain.getParentPage() != null) {
      throw new RuntimeException("abuse");
    }
    return copyChain(chain);
  }

  /**
   * Each element's copy is inserted before a fresh anchor, so the copies line up in order ahead of
   * it. The loop then walks back to the first copy and unlinks the anchor. Example: for chain A,
   * B, the chain grows to A', B', anchor, and A' is returned once the anchor is removed.
   */
  protected static final PathPattern copyChain(PathPattern chain) {
    if (chain == null) {
      return null;
    }

    PathPattern anchor = create();

    for (PathPattern p = chain; p != null; p = p.getBox()) {
      ListOps.insertBefore(anchor, p.getBoxContainer());
    }

    PathPattern result = anchor.getParentPage();
    if (result == null) {
      return null;
    }
    while (result.getParentPage() != null) {
      result = result.getParentPage();
    }

    ListOps.unlink(anchor);
    return result;
  }

  protected abstract PathPattern getBoxContainer();

  /**
   * Lets subclasses reach the inherited clone from their getBoxContainer.
   */
  protected final Object clone() {
    return super.clone();
  }

  /**
   * Depth first: a ParentPattern gets enter, then a visit of its child chain, then leave. Every
   * other element gets visitLeaf. A null visitor does nothing.
   */
  public static void visit(PathPattern chain, Visitor visitor) {
    if (visitor == null) {
      return;
    }

    for (PathPattern p = chain; p != null; p = p.getBox()) {
      if (p instanceof ParentPattern) {
        visitor.enter(p);
        visit(((ParentPattern) p).child, visitor);
        visitor.leave(p);
        continue;
      }
      visitor.visitLeaf(p);
    }
  }

  public abstract SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB);

  /**
   * Prints one element per line and indents nested child chains by two more spaces. A null chain
   * prints <NULL>.
   */
  public static void dump(String prefix, PathPattern chain) {
    if (chain == null) {
      System.out.println(new StringBuffer().append(prefix).append("<NULL>").toString());
    }
    for (PathPattern p = chain; p != null; p = p.getBox()) {
      System.out.println(new StringBuffer().append(prefix).append(p).toString());
      if (p instanceof ParentPattern) {
        dump(new StringBuffer().append(prefix).append("  ").toString(), ((ParentPattern) p).child);
      }
    }
  }

  /**
   * All callbacks do nothing by default, so a subclass overrides only the ones it needs.
   */
  public static class Visitor {
    public void enter(PathPattern node) {
    }

    public void leave(PathPattern node) {
    }

    public void visitLeaf(PathPattern node) {
    }
  }
}
