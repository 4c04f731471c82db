/*
 * Defines the abstract token of the parsed source tree: a LayoutNode tied to a Branch through
 * treeNode, with many abstract kind tests and navigation steps left to subclasses. The concrete
 * methods build on those: getDottedName and getSignature move forward with findOwner and upward
 * with getPreviousBar or findOwnerRoot to assemble names, findMatchingEnd counts nested pairs, and
 * describe renders a token using the parser's token images.
 */
package app.tree;

import app.list.Anchor;
import app.list.Attachable;
import app.parser.ParserConstants;
import app.tree.Node;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.core.Marker;
import naja.table.XString;

/**
    * a token of the parsed source tree.
*/

public abstract class Token extends LayoutNode implements Marker, Attachable, Node {


  /**
   * Interned once and reused as the joiner between name parts in getDottedName.
   */
  private final static XString DOT = XString.intern(".");


  /**
   * Shared backing for getChunk, setChunk and getPage; setChunk casts its argument, so it must be
   * a Branch or null.
   */
  public Branch treeNode = null;


  public Token()  {}



  protected final Anchor getChunk()  {
      return treeNode;
  }



  protected final void setChunk(Anchor node)  {
      this.treeNode = (Branch) node;
  }



  protected final Branch getPage() {
      return treeNode;
  }




//  -----------------------------------------------------------------------------------------------------------------


  public abstract XString hasFlagTwo();

  public abstract CacheItem hasFlagFour();

  public abstract XString detach();

  public abstract ClassInfo clearActive();

  public abstract ClassInfo isActive();

  public abstract Object isVisible();

  public abstract boolean resetRow();

  public abstract int clearRow();

  public abstract int getDefaultWidth();

  public abstract ChainLink isLast();

  public abstract Token getOwner();

  public abstract boolean hasItemRole();

  public abstract ClassInfo markLast();

  public abstract boolean setFlipped();

  public abstract boolean clearFlipped();

  public abstract int getKind();

  public abstract Token findOwner();

  public abstract Token findOwnerRoot();

  public abstract Token getFirstChild();

  public abstract Token getDepth();

  public abstract Token hasLink();

  public abstract Token getLink();

  public abstract Token findPreviousSibling();

  public abstract Token printSubkind();

  public abstract Token getPreviousBar();

  public abstract XString getNextBar();

  public abstract XString getAlias();

  public abstract int getArity();

  public abstract boolean isImportDecl();

  public abstract boolean isPackageDecl();

  public abstract boolean isStarImport();

  public abstract boolean isKindOneOrTwo();

  public abstract boolean isModifierTagged();

  public abstract boolean isKindSeven();

  public abstract boolean isKindSix();

  public abstract boolean isKindEight();

  public abstract boolean isAnonClass();

  public abstract boolean isStaticInitializer();

  public abstract boolean isInstanceInitializer();



  public final boolean isSeparator() {
    int k = getDefaultWidth();
    // True for either of two width codes; isSlash accepts only the second.
    return k == 83 || k == 84;
  }



  public boolean isSlash() { return getDefaultWidth() == 84; }



  public abstract int getWidth();



  public final XString getFullName() {
      // Non-name tokens give null; otherwise NameUtil reads the dotted name from here.
      if (!isNameNode()) return null;
      return NameUtil.readDottedName(this);
  }



  // joins the name parts of a dotted name with '.'
  public final XString getDottedName() {
    Token n = this;
    if (n == null || n.getDefaultWidth() != 8)  return null;

    // Only tokens of default width 8 qualify. Starts at the first part via getPreviousBar, then
    // takes two findOwner steps per part until it reaches this token; e.g. parts "a" then "b" give
    // "a.b".
    n = n.getPreviousBar();
    XString res = n.getNextBar();
    while (n != this) {
	n = n.findOwner().findOwner();
        res = res.concat(DOT).concat(n.getNextBar());
    }
    return res;
  }



  public abstract boolean isPrefixNode();

  public abstract boolean isPrefixEnd();

  public abstract Token forwardItem();

  public abstract Token backwardItem();

  public abstract Token getNextNode();

  public abstract boolean isCatch();

  public abstract boolean isOpenBrace();

  public abstract boolean isCloseBrace();

  public abstract boolean isSemicolon();

  public abstract boolean isFinally();

  public abstract boolean isThisRef();

  public abstract boolean isSuperRef();

  public abstract boolean isFieldKind4();

  public abstract boolean isCloseParen();

  public abstract boolean isComma();

  public abstract boolean isRightBracket();

  public abstract boolean isLeftBracket();

  public abstract boolean isDot();

  public abstract boolean isModifierKind();

  public abstract boolean isNameNode();

  public abstract boolean isKindOneToNine();

  public abstract boolean isTypeKind();

  public abstract boolean isRangeMarker();

  public abstract boolean isSingleMarker();



  // finds the closing token that matches this opening one, skipping nested pairs
  public final Token findMatchingEnd() {
      if (isFieldKind4() == false) return null;

      // depth starts at 1; each further isFieldKind4 token raises it, each isCloseParen lowers it,
      // and the one reaching zero is returned, e.g. this, another isFieldKind4, close, close
      // returns the second close. A chain that ends first gives null.
      int depth = 1;
      Token cur;
      for (cur = findOwner(); cur != null && depth != 0; cur = cur.findOwner()) {
	  if (cur.isFieldKind4()) {
	      depth++;
	  } else if (cur.isCloseParen() && --depth == 0) {
	      return cur;
	  }
      }
      return depth == 0? cur:null;
  }



  public abstract boolean isKindFiveToEight();



  public final XString getSignature() {
      if (isKindFiveToEight() == false) return null;

      // count the bracket pairs in front of this token
      int depth = 0;
      Token cur = findOwner();
      // Each pass steps over a left bracket and the token after it, so depth ends as the number of
      // consecutive bracket pairs; no left bracket gives zero.
      for (; cur != null; cur = cur.findOwner().findOwner(), depth++) {
          if (cur.isLeftBracket() == false) break;
      }

      // Kind seven climbs to a token of kind 28 and moves two forward; kind eight climbs to an
      // isFieldKind4 or comma token and moves one forward; package or kind six climbs to a token
      // of kind 8.
      if (isKindSeven()) {
	  cur = this;
	  while (cur.getKind() != 28) {
	      cur = cur.findOwnerRoot();
	  }
	  cur = cur.findOwner().findOwner();
      } else if (isKindEight()) {
	  cur = findOwnerRoot();
	  while (cur.isFieldKind4() == false && cur.isComma() == false) {
	      cur = cur.findOwnerRoot();
	  }
	  cur = cur.findOwner();
      } else if (isPackageDecl() || isKindSix()) {
	  cur = this;
	  while (cur.getKind() != 8) {
	      cur = cur.findOwnerRoot();
	  }
      } else {
     // Tokens passing isKindFiveToEight but matching no branch above throw here.
     throw new RuntimeException(
       "nope"
     );
      }
      // skip the modifiers before the type
      while (cur.isModifierKind()) {
	  cur = cur.findOwner();
      }
      // Modifiers are skipped first, so NameUtil gets the type's first token plus the bracket
      // count.
      return NameUtil.toTypeName(cur, false, depth);
  }



  public  String describe() {
      int k = getDefaultWidth();
      // Tokens without text show their parser image, looked up by width code with a range check;
      // others show their text, e.g. "foo" as "<foo>".
      if (getNextBar() == null) {
	  if (k >= 0 && k < ParserConstants.tokenImages.length) {
	      return ParserConstants.tokenImages[k];
	  } else {
	      return "tk is out of range: " + k;
	  }
      } else {
	  return "<" + getNextBar().toString() + ">";
      }
  }

}
