/*
 * Adapts several node kinds (ClassInfo, LinkedInfo, Item and its subtypes, CacheItem, ChainLink,
 * Token, SyntaxNode2) to one set of Object-typed queries. Each method tests the argument with
 * instanceof and casts it to the concrete type. Type and path lookups go through the MarkedTree
 * given to the constructor. Child, field, method and constructor searches walk sibling or owner
 * chains and take the previous hit, so callers can repeat a call to get each next match. Names are
 * compared with ==, so a lookup matches only when both XString references are the same instance;
 * unsupported inputs go to failType or failTypeWith and then yield null, false or 0.
 */
package app.tree;

import opcode.dispatch.PropertyKinds;
import app.types.DescriptorTypes;
import naja.buffer.ObjectList;
import naja.table.XString;

public final class TreeAdapter extends DescriptorTypes {

  /**
   * One static instance shared by every adapter; anyValue hands it out and isSentinel recognises
   * it only by reference identity.
   */
  private static final ClassInfo sentinel = ClassInfo.getArrayClass();

  /**
   * Set once by the constructor; root, typeOfName, collectOne, walkMembers and isResolvable all
   * read from it.
   */
  private final MarkedTree table;
  /**
   * Passed with the locator to key.concat in bindPath and walkTypes to build the path that is
   * looked up.
   */
  private final XString dotName = XString.intern(".");
  /**
   * Looked up by root and compared by identity in isNullable, so it must be the same instance the
   * table and ClassInfo names hold.
   */
  private final XString objectName = XString.intern("java.lang.Object");


  public TreeAdapter(MarkedTree table) {
    this.table = table;
  }


  public boolean isPrimitive(Object arg) {
    throw new RuntimeException("implement!");
  }

  /**
   * instanceof is false for null, so this predicate and the similar ones below return false for
   * null without a separate check.
   */
  public final boolean isDescribed(Object s) {
    boolean result;
    if (s instanceof MethodItem || s instanceof TypedItem) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }

  public final boolean isRoot(Object s) {
    boolean result;
    if (s instanceof Token) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }


  /**
   * Only TypedItem counts here, the same type nextRef walks through a class's constructors chain.
   */
  public final boolean isConstructor(Object s) {
    boolean result;
    if (s instanceof TypedItem) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }


  public final boolean isMember(Object s) {
    boolean result;
    if (s instanceof ClassInfo
      || s instanceof MethodItem
      || s instanceof FieldItem) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }


  /**
   * Any kind other than ClassInfo or Item, null included, goes to failType; null is returned if
   * that call comes back.
   */
  public Object declaringClassOf(Object n) {
    Object result;
    if (n instanceof ClassInfo) {
      result = ((ClassInfo) n).getEnclosingClass();
    } else if (n instanceof Item) {
      result = ((Item) n).getItem();
    } else {
      failType();
      result = null;
    }
    return result;
  }


  /**
   * getNameStart repeats these three branches and adds CacheItem, and otherNameOf mirrors
   * getRightName the same way.
   */
  public XString getLeftName(Object n) {
    XString result;
    if (n instanceof LinkedInfo) {
      result = ((LinkedInfo) n).getName();
    } else if (n instanceof Item) {
      result = ((Item) n).getName();
    } else if (n instanceof Token) {
      result = ((Token) n).hasFlagTwo();
    } else {
      failType();
      result = null;
    }
    return result;
  }


  public XString getRightName(Object n) {
    XString result;
    if (n instanceof LinkedInfo) {
      result = ((LinkedInfo) n).getAlias();
    } else if (n instanceof Item) {
      result = ((Item) n).getSignature();
    } else if (n instanceof Token) {
      result = ((Token) n).detach();
    } else {
      failType();
      result = null;
    }
    return result;
  }


  public Object valueOf(Object n) {
    Object result;
    if (n instanceof LinkedInfo) {
      result = ((LinkedInfo) n).getInfo();
    } else if (n instanceof Item) {
      result = ((Item) n).getItemRef();
    } else if (n instanceof Token) {
      result = ((Token) n).clearActive();
    } else {
      failType();
      result = null;
    }
    return result;
  }


  public Object topLevelClassOfScope(Object n) {
    Object result;
    if (n instanceof LinkedInfo) {
      result = ((LinkedInfo) n).getEnclosingInfo();
    } else if (n instanceof Item) {
      result = ((Item) n).getOwnerItem();
    } else if (n instanceof Token) {
      result = ((Token) n).isActive();
    } else {
      failType();
      result = null;
    }
    return result;
  }


  /**
   * Reads the parent fields directly instead of calling accessors, and unlike its siblings passes
   * the rejected node to failTypeWith.
   */
  public Object parentOf(Object n) {
    Object o;
    if (n instanceof LinkedInfo) {
      o = ((LinkedInfo) n).parent;
    } else if (n instanceof Item) {
      o = ((Item) n).item;
    } else if (n instanceof Token) {
      o = ((Token) n).isVisible();
    } else {
      failTypeWith(n);
      o = null;
    }
    return o;
  }


  /**
   * Only a ClassInfo that reports isTopLevel is returned as is; every other input is resolved by
   * the branches of topLevelClassOfScope.
   */
  public Object topLevelClassOf(Object sc) {
    Object result;
    if (sc instanceof ClassInfo && ((ClassInfo) sc).isTopLevel()) {
      result = sc;
    } else {
      result = topLevelClassOfScope(sc);
    }
    return result;
  }


  public boolean hasEntry(Object s) {
    boolean o;
    if (s instanceof ClassInfo) {
      o = true;
    } else {
      o = false;
    }
    return o;
  }


  /**
   * True only for an interface ClassInfo; isClassType gives the complement among ClassInfo values,
   * and both give false for any other kind.
   */
  public boolean isPlainType(Object s) {
    boolean o;
    if (s instanceof ClassInfo) {
      o = ((ClassInfo) s).isInterface();
    } else {
      o = false;
    }
    return o;
  }


  public boolean isClassType(Object s) {
    boolean o;
    if (s instanceof ClassInfo) {
      o = !((ClassInfo) s).isInterface();
    } else {
      o = false;
    }
    return o;
  }


  /**
   * Casts without a check, so a non-ClassInfo throws ClassCastException and null throws
   * NullPointerException.
   */
  public XString pathOf(Object s) {
    XString result;
    result = ((ClassInfo) s).qualifiedName;
    return result;
  }


  /**
   * No hierarchy is walked: the result is true only when the qualified name is the same instance
   * as target.
   */
  public boolean isSubtypeOf(Object s, XString target) {
    boolean result;
    result = (( ClassInfo) s).qualifiedName == target;
    return result;
  }


  public boolean isPackageRef(Object s) {
    boolean o;
    if (s instanceof CacheItem) {
      o = true;
    } else {
      o = false;
    }
    return o;
  }


  public XString superName(Object s) {
    CacheItem cs = (CacheItem) s;
    return cs.getKey();
  }


  /**
   * Always null, for every input.
   */
  public XString outerName(Object s) {
    return null;
  }


  /**
   * Returns the CacheItem's own startKeys array, so changes made by the caller show up in the
   * CacheItem; interfaceNames does the same with endKeys.
   */
  public XString[] superNames(Object s) {
    CacheItem cs = (CacheItem) s;
    return cs.startKeys;
  }


  public XString[] interfaceNames(Object s) {
    CacheItem cs = (CacheItem) s;
    return cs.endKeys;
  }


  /**
   * Pass null as child to get the first match, then pass each result back to resume after it;
   * anonymous classes are skipped. Example: children A, B, A searched for "A" give the first A,
   * then the third child, then null.
   */
  public Object findChild(Object s, XString shortName, Object child) {
    Object result = null;
    CacheItem cs = (CacheItem) s;
    ClassInfo ci = (ClassInfo) child;
    ci = (ClassInfo) ((ci == null) ? cs.children : ci.getNextSibling());
    while (ci != null) {
      if (!ci.isAnonymousClass() && ci.simpleName == shortName) {
        result = ci;
        break;
      } else {
        ci = (ClassInfo) ci.getNextSibling();
      }
    }
    return result;
  }

/**
 * Collects the children named shortName of the other containers in the group of s into arg.
 */
public void collectNamed(Object s, XString shortName, ObjectList arg) {
  CacheItem container = (CacheItem) s;
  ItemLink link = container.owner;
  // A container whose owner link is null adds nothing.
  if (link != null) {
    CacheItem cs = link.firstCui;
    while (cs != null) {
      // Identity test: s is skipped, while every other container in the chain from firstCui
      // through getNext2 is searched.
      if (cs != s) {
        ClassInfo found = null;
        // Feeding each hit back as the resume point adds every matching child of cs in sibling
        // order; the inner loop ends when findChild returns null.
        while ((found = (ClassInfo) findChild(cs, shortName, found)) != null) {
          arg.add(found);
        }
      }
      cs = cs.getNext2();
    }
  }
}

  /**
   * A ChainLink is always terminal, and a Token defers to resetRow; isFieldRef makes the same
   * Token call but returns false for ChainLink.
   */
  public boolean isTerminal(Object s) {
    boolean result;
    if (s instanceof ChainLink) {
      result = true;
    } else if (s instanceof Token) {
      result = ((Token) s).resetRow();
    } else {
      result = false;
    }
    return result;
  }


  /**
   * When the table has no entry for objectName, the getNullClass value is returned instead of the
   * table's null.
   */
  public Object root() {
    ClassInfo result = table.findNodeMark(objectName);
    if (result == null) {
      result = ClassInfo.getNullClass();
    }
    return result;
  }


  public boolean isNullable(Object s) {
    boolean result;
    ClassInfo c = (ClassInfo) s;
    result = objectName == c.qualifiedName;
    return result;
  }


  public final Object typeOfName(XString name) {
    return table.findNodeMark(name);
  }


  public final void collectOne(XString key, ObjectList arg) {
    table.collectFrom(key, arg);
  }

  public final void walkMembers(XString key, ParamVisitor visitor, Object p1, Object p2, Object p3, Object p4) {
    table.visitMarks(key, visitor, p1, p2, p3, p4);
  }


  public Object anyValue() {
    return sentinel;
  }


  public boolean isSentinel(Object o) {
    return o == sentinel;
  }


  /**
   * isProtected, isPrivate and isStatic use the same two-way dispatch and return false after
   * failType for other kinds.
   */
  public boolean isPublic(Object s) {
    boolean result;
    if (s instanceof ClassInfo) {
      result = ((ClassInfo) s).isPublic();
    } else if (s instanceof Item) {
      result = ((Item) s).isPublic();
    } else {
      failType();
      result = false;
    }
    return result;
  }


  public boolean isProtected(Object s) {
    boolean result;
    if (s instanceof ClassInfo) {
      result = ((ClassInfo) s).isProtected();
    } else if (s instanceof Item) {
      result = ((Item) s).isProtected();
    } else {
      failType();
      result = false;
    }
    return result;
  }


  public boolean isPrivate(Object s) {
    boolean result;
    if (s instanceof ClassInfo) {
      result = ((ClassInfo) s).isPrivate();
    } else if (s instanceof Item) {
      result = ((Item) s).isPrivate();
    } else {
      failType();
      result = false;
    }
    return result;
  }


  public boolean isStatic(Object s) {
    boolean result;
    if (s instanceof ClassInfo) {
      result = ((ClassInfo) s).isStatic();
    } else if (s instanceof Item) {
      result = ((Item) s).isStatic();
    } else {
      failType();
      result = false;
    }
    return result;
  }


  /**
   * Both arguments must be ClassInfo; they are grouped only when getName returns the same instance
   * for each.
   */
  public boolean sameGroup(Object s1, Object s2) {
    ClassInfo i1 = (ClassInfo) s1;
    ClassInfo i2 = (ClassInfo) s2;
    return i1.getName() == i2.getName();
  }


  /**
   * Fields are chained through owner, and the resume protocol is the same as findChild: null
   * starts at ci.fields, and a previous hit resumes after it. Example: fields x, y, x searched for
   * "x" give the first x, then the third field, then null.
   */
  public Object backwardMatch(Object s, XString shortName, Object child) {
    Object result = null;
    ClassInfo ci = (ClassInfo) s;
    FieldItem field = (FieldItem) child;
    field = ((field == null) ? ci.fields : (FieldItem) field.owner);
    while (field != null) {
      if (field.nameValue == shortName) {
        result = field;
        break;
      } else {
        field = (FieldItem) field.owner;
      }
    }
    return result;
  }


  public Object findInner(Object s, XString shortName, Object previous) {
    Object result = null;
    LinkedInfo ci = (LinkedInfo) s;
    ClassInfo child = (ClassInfo) previous;
    // With no previous match the walk starts at s's first child; afterwards it resumes from the
    // previous match and moves on through its next siblings.
    ci = (child == null) ? ci.getFirstChild() : child.getNextSibling();
    while (ci != null) {
      // Entries in the sibling chain that are not ClassInfo are stepped over, never returned.
      if (ci instanceof ClassInfo) {
        if (!((ClassInfo) ci).isAnonymousClass() && ((ClassInfo) ci).simpleName == shortName) {
          result = ci;
          break;
        }
      }
      ci = ci.getNextSibling();
    }
    return result;
  }


  public Object nameMember(Object s, XString shortName) {
    Object result = null;
  
    Token call = (Token) s;
    // Only a block is searched; anything else is reported and null is returned.
    if (!call.isPrefixNode()) {
      failTypeWith(call);
      return null;
    }
  
    if (call.setFlipped()) {
      // the parameters of a method, constructor or catch body stand before the block, back to
      // the '(' that opens their list
      if (call.isModifierTagged()) {
        Token callp = call.findOwnerRoot();
        // The walk ends when findOwnerRoot returns null or reaches a token whose getDefaultWidth
        // is 4; that token is not itself examined.
        while (callp != null && callp.getDefaultWidth() != 4) {
          // The first token passing both isKindEight and the identity name test wins; later
          // candidates are not visited.
          if (callp.isKindEight() && callp.getNextBar() == shortName) {
            result = callp;
            break;
          }
          callp = callp.findOwnerRoot();
        }
      }
    }
  
    return result;
  }

  public Object nextMatch(Object symbol, XString locator, Object match) {
    Object result = null;
    ClassInfo owner = (ClassInfo) symbol;
    MethodItem child = (MethodItem) match;
    child = ((child == null) ? owner.methods : (MethodItem) child.owner);
    while (child != null) {
      if (child.nameValue == locator) {
        result = child;
        break;
      } else {
        child = (MethodItem) child.owner;
      }
    }
    return result;
  }

  public Object findBound(Object s, XString shortName) {
    Object result = null;
    Token call = (Token) s;
  
    // When setFlipped is false, nothing is searched and null is returned.
    if (call.setFlipped()) {
      Token ref = call.findOwnerRoot();
      while (ref != null) {
        // Unlike nameMember, this walk has no width stop and accepts tokens of either kind seven
        // or six, running until findOwnerRoot returns null.
        if (ref.isKindSeven() || ref.isKindSix()) {
          if (ref.getNextBar() == shortName) {
            result = ref;
            break;
          }
        }
        ref = ref.findOwnerRoot();
      }
    }
    return result;
  }


  public Object fieldMember(Object s, XString shortName, Object match) {
    Object result = null;
    // For a SyntaxNode2 the whole child list of its parent is scanned, keeping the highest position
    // still below the match's position, so list order does not matter. Example: positions 2, 7, 4
    // with limit 6 give the child at 4.
    if (match instanceof SyntaxNode2) {
      // the nearest earlier child of the same parent with that name
      SyntaxNode2 node = (SyntaxNode2) match;
      SyntaxNode2 parent = (SyntaxNode2) node.getOwner();
      int limit = node.index;
      // best starts at -1 so any index from 0 up can win; a child at the match's own index is
      // excluded by the strict comparison with limit.
      int best = -1;
      for (SyntaxNode2 child = parent.cachedFirst; child != null; child = child.cachedLast) {
        if (child.getNextBar() == shortName && child.index < limit && child.index > best) {
          result = child;
          best = child.index;
        }
      }
      return result;
    }
    // Any other match must be a Token; only when setFlipped holds is its getFirstChild chain
    // followed, and the first kind-six token named shortName is returned.
    Token call = (Token) match;
    if (call.setFlipped()) {
      Token ref = call.getFirstChild();
      while (ref != null) {
        if (ref.isKindSix() && ref.getNextBar() == shortName) {
          result = ref;
          break;
        }
        ref = ref.getFirstChild();
      }
    }
    return result;
  }


  /**
   * No name is tested: null yields the class's first constructor, and any other match yields the
   * next entry through its owner link.
   */
  public Object nextRef(Object symbol, Object match) {
    Object result = null;
    ClassInfo owner = (ClassInfo) symbol;
    TypedItem child = (TypedItem) match;
    result = (child == null) ? owner.constructors : (TypedItem) child.owner;
    return result;
  }


  public XString requireName(Object o) {
    XString result;
    ClassInfo c = (ClassInfo) o;
    // Only classes, anonymous classes and special arrays have a genericName to give; other kinds
    // are reported with the class and its qualified name.
    if (c.isClass() || c.isAnonymousClass() || c.isSpecialArray()) {
      result = c.genericName;
    } else {
      failTypeWith(c + " --> .ctn()== " + c.getQualifiedName());
      result = null;
    }
    return result;
  }


  /**
   * i must be non-negative: a negative i passes the length test and throws at the array access.
   * Example: with two interface names, i of 0 and 1 return them and 2 returns null.
   */
  public XString edgeAt(Object o, int i) {
    XString result;
    ClassInfo c = (ClassInfo) o;
    // An anonymous class exposes exactly one edge, its genericName at index 0.
    if (c.isAnonymousClass()) {
      if (i == 0) {
        result = c.genericName;
      } else {
        result = null;
      }
    } else {
      if (c.interfaceNames != null && i < c.interfaceNames.length) {
        result = c.interfaceNames[i];
      } else {
        result = null;
      }
    }
    return result;
  }


  /**
   * The joined path is handed to collectOne, which fills list from the table; walkTypes builds the
   * same path for walkMembers.
   */
  public void bindPath(XString key, XString locator, ObjectList list) {
    XString path = key.concat(dotName, locator);
    collectOne(path, list);
  }


  public void walkTypes(XString key, XString locator, ParamVisitor visitor, Object p1, Object p2, Object p3, Object p4) {
    XString path = key.concat(dotName, locator);
    walkMembers(path, visitor, p1, p2, p3, p4);
  }


  public boolean isResolvable(XString key) {
    return table.containsMark(key);
  }


  public Object resolveMember(Object o, XString nameIdx, Object match) {
    Object result = null;
    // The depth is read before o is dispatched, so an unsupported match kind reaches failType even
    // when o is usable, and row becomes 0.
    int row = getDepth(match);
    if (o instanceof ChainLink) {
      result = ((ChainLink) o).findChild(nameIdx, row);
    } else if (o instanceof Token) {
      // A Token searches through the ChainLink from isLast; when that is null the result stays
      // null.
      ChainLink access = ((Token) o).isLast();
      if (access != null) {
        result = access.findChild(nameIdx, row);
      }
    }
    return result;
  }

  /**
   * Each kind supplies its row differently: LinkedInfo its depth, Item its lineNo and Token its
   * clearRow value; other kinds give 0 after failType.
   */
  private int getDepth(Object o) {
    int depth;
    if (o instanceof LinkedInfo) {
      depth = ((LinkedInfo) o).depth;
    } else if (o instanceof Item) {
      depth = ((Item) o).lineNo;
    } else if (o instanceof Token) {
      depth = ((Token) o).clearRow();
    } else {
      failType();
      depth = 0;
    }
    return depth;
  }


  public Object firstChildOf(Object o) {
    Token s = (Token) o;
    // Casting null succeeds, so a null argument returns null here instead of throwing.
    if (s == null) {
      return null;
    }
    return s.getOwner();
  }


  public boolean isFieldRef(Object node) {
    boolean result;
  
    if (!(node instanceof Token)) {
      result = false;
    } else {
      result = ((Token) node).resetRow();
    }
  
    return result;
  }
  
  public boolean isLiteralNode(Object node) {
    boolean result;
  
    if (!(node instanceof Token)) {
      result = false;
    } else {
      result = ((Token) node).hasItemRole();
    }
  
    return result;
  }


  public Object literalOf(Object node) {
    Token s = (Token) node;
    // A null node returns null before the literal test, so only a non-null non-literal is
    // reported.
    if (s == null) {
      return null;
    }
    if (!isLiteralNode(node)) {
      failTypeWith(node);
      return null;
    }
    return s.markLast();
  }


  public boolean hasNames(Object o) {
    boolean result;
  
    if (o instanceof CacheItem || o instanceof Item || o instanceof ClassInfo || o instanceof ChainLink || o instanceof Token) {
      result = true;
    } else {
      result = false;
    }
  
    return result;
  }


  public XString getNameStart(Object o) {
    XString result;
  
    if (o instanceof LinkedInfo) {
      result = ((LinkedInfo) o).getName();
    } else if (o instanceof Item) {
      result = ((Item) o).getName();
    } else if (o instanceof Token) {
      result = ((Token) o).hasFlagTwo();
    } else if (o instanceof CacheItem) {
      result = ((CacheItem) o).getKey();
    } else {
      result = null;
      failType();
    }
  
    return result;
  }


  public XString otherNameOf(Object o) {
    XString result;
  
    if (o instanceof LinkedInfo) {
      result = ((LinkedInfo) o).getAlias();
    } else if (o instanceof Item) {
      result = ((Item) o).getSignature();
    } else if (o instanceof Token) {
      result = ((Token) o).detach();
    } else if (o instanceof CacheItem) {
      result = ((CacheItem) o).getKey();
    } else {
      result = null;
      failType();
    }
    return result;
  }


  /**
   * A Token is accepted only when isKindFiveToEight holds; other tokens and other kinds are
   * reported and give null.
   */
  public XString getSuperName(Object o) {
    XString result;
  
    if (o instanceof FieldItem) {
      result = ((FieldItem) o).ownerName;
    } else if (o instanceof Token) {
      if (((Token) o).isKindFiveToEight()) {
        result = ((Token) o).getSignature();
      } else {
        result = null;
        failType();
      }
    } else {
      result = null;
      failType();
    }
    return result;
  }


  /**
   * These thin Token accessors cast without checking, so any other kind throws ClassCastException.
   */
  public final int subcodeOf(Object s) {
    return ((Token) s).getDefaultWidth();
  }
  
  public final int opcodeOf(Object s) {
    return ((Token) s).getKind();
  }
  
  public final Object nextOf(Object s) {
    return ((Token) s).hasLink();
  }


  public final Object childOf(Object s) {
    return ((Token) s).findOwner();
  }


  public final Object rightOf(Object s) {
    return ((Token) s).findPreviousSibling();
  }

  public final Object prevOf(Object s) {
    return ((Token) s).getDepth();
  }


  //--------------- Function Call Analysis --------------------------------------


  public XString memberNameOf(Object id) {
    return ((Token) id).getNextBar();
  }


  public XString nameOf(Object s) {
    return ((Token) s).getFullName();
  }


  public final Object argListOf(Object s) {
    return ((Token) s).printSubkind();
  }


  /**
   * stringOf and labelOf name the token reached by findOwner from id, while textOf and memberOf
   * name id itself.
   */
  public XString stringOf(Object id) {
    return NameUtil.nameFromNode(((Token) id).findOwner());
  }


  public int indexOf(Object s) {
    // counts the open/close pairs from s on, stopping once a close is the node before s
  
    int result = 0;
    Token expr = (Token) s;
    Token cap = expr.findPreviousSibling();
    Token opening, marker;
  
    opening = expr;
  
    // If cap is reached first and is not an open bracket, the counting loop never starts and the
    // result is 0.
    while (opening != cap && !opening.isLeftBracket()) {
      opening = opening.findOwner();
    }
  
    while (opening != null && opening.isLeftBracket()) {
  
      result++;
  
      marker = opening.findOwner();
      if (!marker.isRightBracket()) {
        // A marker that is not a close is first passed through skipDeref; if the token it returns
        // is still not a close, the RuntimeException below is thrown.
        marker = skipDeref(marker);
      }
  
      if (!marker.isRightBracket()) {
        throw new RuntimeException(" bug: " + marker);
      }
  
      // Example: with open, close, open, close after s and cap the second close, the count goes 1,
      // then 2, and stops at cap.
      if (marker == cap) {
        break;
      }
      opening = marker.findOwner();
    }
  
    return result;
  }


  /**
   * Repeats parseOperand as long as the token it returns has kind '*', restarting each time from
   * that token's hasLink result; null ends the loop.
   */
  public static Token skipDeref(Token expr) {
    Token owner = parseOperand(expr);
    while (owner != null && owner.getKind() == '*') {
      owner = parseOperand(owner.hasLink());
    }
    return owner;
  }


  /**
   * Mirrors skipDeref through parseOperandEnd, testing the token after each result for '*'; the
   * result of parseOperandEnd must be non-null for findOwner to be called.
   */
  public static Token skipDerefRight(Token expr) {
    Token owner = parseOperandEnd(expr);
    while (owner.findOwner() != null && owner.findOwner().getKind() == '*') {
      owner = parseOperandEnd(owner.findOwner().hasLink());
    }
    return owner;
  }


  static Token parseOperand(Token t) {
    Token ret;
    int type = t.getKind();
    // The start token must be '(' or a move kind; any '(' tokens are then skipped through hasLink,
    // and a move kind must be reached, or a RuntimeException is thrown.
    if (type != '(' && !PropertyKinds.isMoveKind(type)) {
      throw new RuntimeException("bug " + ((SyntaxNode2) t).getHalf(10));
    }
    ret = t;
    while (ret.getKind() == '(') {
      ret = ret.hasLink();
    }
    if (!PropertyKinds.isMoveKind(ret.getKind())) {
      throw new RuntimeException("bug");
    }
    Token infix = ret.findPreviousSibling().findOwner();
    // Info-kind tokens are stepped over first, then ')' tokens, each by findPreviousSibling then
    // findOwner; info kinds found after a ')' are not skipped again.
    while (infix != null && PropertyKinds.isInfoKind(infix.getKind())) {
      infix = infix.findPreviousSibling().findOwner();
    }
    while (infix != null && infix.getKind() == ')') {
      infix = infix.findPreviousSibling().findOwner();
    }
    return infix;
  }


  static Token parseOperandEnd(Token t) {
    Token ret;
    int type = t.getKind();
    if (type != '(' && !PropertyKinds.isMoveKind(type)) {
      throw new RuntimeException("bug " + ((SyntaxNode2) t).getHalf(10));
    }
    ret = t;
    while (ret.getKind() == '(') {
      ret = ret.hasLink();
    }
    if (!PropertyKinds.isMoveKind(ret.getKind())) {
      throw new RuntimeException("bug");
    }
    // opr trails infix, so the previous sibling of the last stepped-over token is returned, or
    // that of ret when nothing was skipped.
    Token opr = ret;
    Token infix = opr.findPreviousSibling().findOwner();
    while (infix != null && PropertyKinds.isInfoKind(infix.getKind())) {
      opr = infix;
      infix = opr.findPreviousSibling().findOwner();
    }
    while (infix != null && infix.getKind() == ')') {
      opr = infix;
      infix = opr.findPreviousSibling().findOwner();
    }
    return opr.findPreviousSibling();
  }


  public XString labelOf(Object id) {
    return NameUtil.nameFromNode(((Token) id).findOwner());
  }


  public int labelIndexOf(Object s) {
    int result = 0;
  
    Token expr = (Token) s;
  
    Token opening, marker;
    Token cap = expr.findPreviousSibling();
  
    opening = expr;
  
    while (opening != cap && !opening.isLeftBracket()) {
      opening = opening.findOwner();
    }
  
    while (opening != null && opening.isLeftBracket()) {
  
      result++;
  
      marker = opening.findOwner();
  
      // Here every open must be followed directly by a close; no dereference skipping is done,
      // unlike indexOf.
      if (!marker.isRightBracket()) {
        throw new RuntimeException(" bug: " + marker);
      }
  
      // Unlike indexOf there is no stop at cap; counting continues while the token after
      // each close is an open.
      opening = marker.findOwner();
  
    }
  
    return result;
  }                                       


  public XString memberOf(Object id) {
    return textOf(id);
  }


  public XString textOf(Object id) {
    return NameUtil.nameFromNode((Token) id);
  }


  public int memberIndexOf(Object id) {
    return intValueOf(id);
  }


  /**
   * Counts like labelIndexOf: no dereference skipping and no stop at cap, so counting runs until
   * the token after a close is not an open or is null; an open not followed by a close throws.
   */
  public int intValueOf(Object id) {
    int result = 0;
    Token parens = (Token) id;
  
    Token opening, marker;
    Token cap = parens.findPreviousSibling();
  
    opening = parens;
  
    while (opening != cap && !opening.isLeftBracket()) {
      opening = opening.findOwner();
    }
  
    while (opening != null && opening.isLeftBracket()) {
  
      result++;
  
      marker = opening.findOwner();
  
      if (!marker.isRightBracket()) {
        throw new RuntimeException(" bug: " + marker);
      }
  
      opening = marker.findOwner();
  
    }
  
    return result;
  }


  //--------------- Function Declaration Analysis --------------------------------------

  public XString labelOfNode(Object o) {
    XString path;
    if (o instanceof MethodItem) {
      path = ((MethodItem) o).parameterType;
    } else if (o instanceof TypedItem) {
      path = ((TypedItem) o).descriptor;
    } else {
      failTypeWith(o);
      path = null;
    }
    return path;
  }


  /**
   * A TypedItem yields null without any report, while kinds other than MethodItem and TypedItem
   * are reported through failTypeWith.
   */
  public XString getDescriptorName(Object o) {
    XString path;
    if (o instanceof MethodItem) {
      path = ((MethodItem) o).returnType;
    } else if (o instanceof TypedItem) {
      path = null;
    } else {
      failTypeWith(o);
      path = null;
    }
    return path;
  }

}
