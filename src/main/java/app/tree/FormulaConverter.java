/*
 * Turns the parsed sibling chain of one compilation unit into item objects hung off a CacheItem.
 * convert binds the target, and convertBody walks the top-level nodes. A kind-2 node sets the key,
 * and names from kind-3 nodes are collected into two lists until the first type declaration.
 * Kind-4 and kind-5 nodes become ClassInfo items whose bodies are visited recursively through
 * visitChildren, where kind-7, kind-6 and kind-8 nodes become constructor, method and field items
 * linked onto the enclosing class. The node and scope stacks, the name buffer and the name lists
 * are instance fields reused by each call, so calls on one instance must not overlap.
 */
package app.tree;

import app.parser.ParserConstants;
import app.view.AppFiles;
import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectList;
import naja.table.XString;

/** Fast-parses the syntax tree of a compilation unit and records the
  * declarations it finds as call-graph items. */
public class FormulaConverter {

  static ParserConstants kindTable;

  static final int TOKEN_33 = 33;
  static final int TOKEN_34 = 34;
  static final int TOKEN_35 = 35;
  static final int TOKEN_36 = 36;
  static final int TOKEN_4 = 4;
  static final int TOKEN_37 = 37;
  static final int TOKEN_9 = 9;
  static final int TOKEN_10 = 10;
  static final int TOKEN_8 = 8;
  static final int TOKEN_7 = 7;
  static final int TOKEN_32 = 32;
  static final int TOKEN_1 = 1;
  static final int TOKEN_2 = 2;

  static final int TOKEN_3 = 3;
  static final int TOKEN_4_ALT = 4;
  static final int TOKEN_5 = 5;
  static final int TOKEN_6 = 6;

  /**
   * Interned separator placed between segments when dotted names are joined in readDottedName and
   * scanDottedName.
   */
  static final XString DOT = XString.intern(".");

    /** Table of flags marking the token kinds that are skipped
      * as modifiers. It is indexed by token kind. */
  static final byte[] kindFlagsA = new byte[ParserConstants.tokenImages.length];

    /** Table of flags marking the token kinds that start a
      * primitive type name. It is indexed by token kind. */
  static final byte[] kindFlagsB;

  static {
    // Both tables have one slot per entry of tokenImages. The fill methods write index 74 and
    // index 82, so class initialization fails with an index error unless there are at least 83
    // entries.
    fillKindFlagsA(kindFlagsA,(byte) 1);
    kindFlagsB = new byte[ParserConstants.tokenImages.length];
    fillKindFlagsB(kindFlagsB,(byte) 1);
  }

  /**
   * Scratch buffer shared by the member visitors; each of them resets it before building a type or
   * parameter descriptor.
   */
  final GrowableCharBuffer nameCache = new GrowableCharBuffer(1000);
  /**
   * Name lists filled by recordTarget and cleared at the start of each convertBody. deferredA ends
   * up in endKeys and deferredB in startKeys.
   */
  final ObjectList deferredA = new ObjectList(500, 500);
  final ObjectList deferredB = new ObjectList(500, 500);

  /** The compilation unit item currently being converted. */
  private CacheItem currentTarget;

  /** Nodes whose bodies are currently being visited. */
  private final ObjectCache nodeStack = new ObjectCache(300);
  /** Scope of each node in {@link #nodeStack}, at the same index. */
  private final ObjectCache scopeStack = new ObjectCache(300);

  /**
   * Returns the dotted name that follows the first node when getBody accepts that node, otherwise
   * null; getBody's result serves only as the test here.
   */
  public final XString nameOf(Resolution work) {
    SyntaxNode2 h = work.nodeAt(0);
    XString name;
    if(getBody(h) != null) {
      name = readDottedName(h.nextSibling2());
    } else {
      name = null;
    }
    return name;
  }

  /** Converts the parse of a compilation unit into the items of the given
    * cache item. Errors are printed and logged, not thrown. */
  public final void convert(CacheItem cc, Resolution work) {
    // Catching Throwable means even Errors raised while converting are only printed and logged, so
    // the caller always returns normally.
    try {
      bindTarget(cc);
      convertBody(cc, work);
    } catch (Throwable th) {
      System.out.println("BUG: error while simulating ffp'ing cui: "+
        (cc == null? "null" : cc.getRelativePath()));
      th.printStackTrace();
      AppFiles.logException(th);
    } finally {
      // Unbinding here clears the target and both stacks, so a failed conversion leaves nothing
      // behind for the next call.
      bindTarget((CacheItem) null);
    }
  }

  private void convertBody(CacheItem cc, final Resolution work) {
    // Clearing both lists keeps names from a previous unit out of this unit's startKeys and
    // endKeys.
    deferredB.clear();
    deferredA.clear();
    // names are only collected until the first type declaration
    boolean sawA = false;
    SyntaxNode2 h = work.nodeAt(0);
    // Only a leading flipped kind-2 node supplies the key; the walk then resumes after the node
    // that findPreviousSibling links to, skipping that declaration's tokens.
    if((h != null) && h.getKind() == 2) {
      cc.key = readDottedName(h.nextSibling2());
      h = ((SyntaxNode2) h.findPreviousSibling()).nextSibling2();
    } else {
      cc.key = null;
    }
    for(; h != null; h = h.nextSibling2()) {
      // Nodes for which setFlipped() returns false are passed over at this level.
      if(h.setFlipped()) {
        final int operator = h.getKind();
        // Kinds 4 and 5 both declare a type; they differ only in which builder reads the header
        // before the body is visited.
        if(operator == 4 || operator == 5) {
          SyntaxNode2 c2 = (SyntaxNode2) h.findPreviousSibling();
          if(operator == 4) {
            visitNode(c2, buildGroupA(h));
          } else {
            visitNode(c2, buildGroupB(h));
          }
          // Jumping to the body node makes the loop's nextSibling2 continue after the body, so its
          // contents are not revisited at top level.
          h = c2;
          // Runs once, at the first type declaration. An empty list leaves its key array null
          // rather than a zero-length array.
          if(!sawA) {
            sawA = true;
            XString[] sNames = null;
            XString[] fNames = null;
            final int fc = deferredA.size();
            if(fc > 0) {
              sNames = new XString[fc];
              deferredA.copyInto(sNames);
            }
            final int sc = deferredB.size();
            if(sc > 0) {
              fNames = new XString[sc];
              deferredB.copyInto(fNames);
            }
            cc.startKeys = fNames;
            cc.endKeys = sNames;
          }
        } else if(operator == 3) {
          // Kind-3 nodes after the first type declaration are ignored.
          if(!sawA) {
            recordTarget(h);
          }
        }
      }
    }
  }

  /** Creates the class item for a type declaration; the role of
    * {@code kex} selects the kind of type. */
  private final ClassInfo buildCall
      (Tagged parent, SyntaxNode2 cui, SyntaxNode2 kex,
       SyntaxNode2 base, SyntaxNode2 fP, int dm, SyntaxNode2 nb) {
    int altPtn;
    int keybasetype;
    // The role of kex picks both codes: role 1 gives 1, role 3 gives 2 and role 2 gives 3. For
    // example, role 3 passes 2 to ClassInfo.create and computeFlags. Any other role throws.
    if(kex.role == 1) {
      altPtn = keybasetype = 1;
    } else if(kex.role == 3) {
      altPtn = keybasetype = 2;
    } else if(kex.role == 2) {
      altPtn = keybasetype = 3;
    } else throw new RuntimeException("ERROR");
    XString keybase = readDottedName(base);
    XString className = fP == null? null : readDottedName(fP);
    // dm names are read starting at nb, and no array is made when dm is 0.
    XString[] dims =
        dm==0?null:new XString[dm];
    SyntaxNode2 h2 = nb;
    if(dims != null) for(int dmi = 0; dmi < dm; dmi++) {
      dims[dmi] = readDottedName(h2);
      // The step over a bracket and one sibling happens only between names, so with dm = 2 the
      // names at nb and at the node after that step are read and the walk stops there.
      if(dmi != dm-1) h2 = afterBracket(h2).nextSibling2();
    }
    // keybasetype (1 to 3) is passed as the declaration type, so only interface fields (type 6)
    // receive the static bit.
    final int flags =
        computeFlags(parent, cui, keybasetype);
    return ClassInfo.create
        (altPtn, parent, kex.index, keybase, className, dims, flags);
  }

  /** Prepends the chain of field items from {@code success} to
    * {@code fail} to the fields of the class. */
  private void linkPair(ClassInfo cc, FieldItem success, FieldItem fail) {
    // owner acts as the next-link. success must already reach fail through owner links, as
    // visitIndexNode builds them, so the whole chain is spliced in front of the existing fields.
    fail.owner = cc.fields;
    cc.fields = success;
  }

  private void pushLink(ClassInfo cc, FieldItem sequence) {
    // Each pushLink prepends, so a class's list holds its members in reverse order of their
    // appearance in the walk.
    sequence.owner = cc.fields;
    cc.fields = sequence;
  }

  private void pushLink(TypedItem typed) {
    typed.owner = typed.item.constructors;
    typed.item.constructors = typed;
  }

  private void pushLink(MethodItem method) {
    method.owner = method.item.methods;
    method.item.methods = method;
  }

  /** Creates a constructor item and links it into its class. */
  private TypedItem makeJNode
      (ClassInfo parent, SyntaxNode2 cui, SyntaxNode2 form, XString keybase) {
    // Declaration type 4 marks a constructor for computeFlags.
    final int flags = computeFlags(parent, cui, 4);
    TypedItem j1 = new TypedItem(parent, form.index, form.name, flags, keybase);
    pushLink(j1);
    return j1;
  }

  /** Creates a method item and links it into its class. */
  private MethodItem makeLNode
  (ClassInfo parent, SyntaxNode2 cui, SyntaxNode2 leaf,
   XString type, XString keybase) {
    // Declaration type 5 marks a method for computeFlags.
    final int flags = computeFlags(parent, cui, 5);
    MethodItem l1 = new MethodItem
    (parent, leaf.index, leaf.name, flags, type, keybase );
    pushLink(l1);
    return l1;
  }

  /**
   * Does not link the item; visitIndexNode chains the items of one declaration and links them all
   * through linkPair, passing flags it computed once.
   */
  private FieldItem makeKNode(ClassInfo parent, int mods, SyntaxNode2 leaf, XString type) {
    return new FieldItem(parent, leaf.index, leaf.name, mods, type);
  }

  /** Computes the modifier flags of a declaration from the modifier
    * tokens before it, adjusted for interface members and for
    * declarations directly in the compilation unit. */
  private int computeFlags(Tagged parent, SyntaxNode2 self, int declType) {
    int flags = 0;
    // Walks outward through findOwnerRoot while each node's kind is in table A, OR-ing in the
    // modifier bits for that kind.
    SyntaxNode2 s2 = (SyntaxNode2) self.findOwnerRoot();
    while(hasKindFlagA(s2)) {
      flags |= Item.MODIFIER_FLAGS[s2.kind];
      s2 = (SyntaxNode2) s2.findOwnerRoot();
    }
    // In an interface, access falls back to the default, and declaration type 6 also gets the
    // static bit.
    if(parent instanceof ClassInfo && ((ClassInfo)parent).isInterface()) {
      flags = Item.withDefaultAccess(flags);
      if(declType == 6) flags = Item.withStaticBit(flags); // field declaration
    } else if(parent instanceof CacheItem) {
      // Declarations whose parent is the compilation unit lose all access flags.
      flags = Item.withoutAccessFlags(flags);
    }
    return flags;
  }

  static SyntaxNode2 getBody(SyntaxNode2 v) {
    // Accepts only a flipped kind-2 node and returns the node linked by findPreviousSibling; any
    // other input, including null, gives null.
    if(v != null && v.setFlipped() && v.getKind() == 2)
      return (SyntaxNode2) v.findPreviousSibling();
    return null;
  }

  /** Records the dotted name following the node in {@link #deferredA}
    * when the preceding token is of kind 33, else in {@link #deferredB}. */
  private final SyntaxNode2 recordTarget(SyntaxNode2 varKex) {
    if(varKex != null && varKex.setFlipped() && varKex.getKind() == 3) {
      SyntaxNode2 U = (SyntaxNode2) varKex.findPreviousSibling();
      SyntaxNode2 v = varKex.nextSibling2();
      // The token before the linked node decides the list: kind 33 sends the name to deferredA,
      // anything else sends it to deferredB.
      final boolean fromOpt = (U.previousSibling().kind == 33);
      if(fromOpt) deferredA.add(readDottedName(v));
      else deferredB.add(readDottedName(v));
      return varKex;
    }
    return null;
  }

  private final ClassInfo buildGroupA(SyntaxNode2 bracketKex) {
    if(bracketKex != null && bracketKex.getKind() == 4) {
      // terminator is the first node from the kind-4 node onward whose kind is not in table A; it
      // becomes the node computeFlags starts from. base is the type name after it.
      SyntaxNode2 terminator = skipIgnored(bracketKex);
      SyntaxNode2 base = terminator.nextSibling2();
      SyntaxNode2 nb;
      int dc = 0;
      SyntaxNode2 flat = base.nextSibling2();
      SyntaxNode2 dm;
      // An optional kind-34 clause is skipped with afterBracket, and the node nextIfKind returned
      // becomes the fP argument, whose dotted name becomes the class name.
      if((dm = flat.nextIfKind(34)) != null) {
        flat = afterBracket(dm);
      }
      if((nb = flat.nextIfKind(35)) != null) {
        // Counts entries of an optional kind-35 clause separated by kind-36 nodes. For two
        // entries: dc becomes 1, the walk moves past the bracket, finds 36 and steps; dc becomes
        // 2, and a non-36 node ends the loop.
        for(flat = nb; flat != null; flat = flat.nextSibling2()) {
          dc++;
          flat = afterBracket(flat);
          if(flat.kind != 36) break;
        }
      }
      // After the header the walk must reach a prefix node, which becomes kex for buildCall;
      // anything else throws.
      if(!flat.isPrefixNode()) {
        throw new RuntimeException("bug 7bnavd5c3w2rv");
      }
      return buildCall
        (currentParent(),terminator, flat, base, dm, dc, nb);
    }
    return null;
  }

  private ClassInfo buildGroupB(SyntaxNode2 bracketKex) {
    if(bracketKex != null && bracketKex.getKind() == 5) {
      // Same layout as buildGroupA without a class-name clause: fP stays null, and the entries of
      // an optional kind-34 clause are counted as dims starting at dm.
      SyntaxNode2 keystone = skipIgnored(bracketKex);
      SyntaxNode2 lust = keystone.nextSibling2();
      SyntaxNode2 fP = null;
      int dc = 0;
      SyntaxNode2 vty = lust.nextSibling2();
      SyntaxNode2 dm;
      if((dm = vty.nextIfKind(34)) != null) {
        vty = dm;
        for(; vty != null; vty = vty.nextSibling2()) {
          dc++;
          vty = afterBracket(vty);
          if(vty.kind != 36) break;
        }
      }
      if(!vty.isPrefixNode()) {
        throw new RuntimeException("bug 7bnavd5c3w2rv");
      }
      return buildCall
        (currentParent(), keystone, vty, lust,  fP, dc, dm);
    }
    return null;
  }

  /** Creates the class item for a node of role 2 whose link is of kind 55 or 58. */
  private ClassInfo buildLeafCc(SyntaxNode2 bracketKex) {
    if(bracketKex != null && bracketKex.isPrefixNode() && bracketKex.role == 2) {
      SyntaxNode2 keex = (SyntaxNode2) bracketKex.getLink();
      // The role-2 prefix node serves as cui and kex at once, so buildCall receives code 3 and a
      // null keybase. Its link must be of kind 55 or 58, or the call throws.
      if(keex != null && (keex.getKind() == 55 || keex.getKind() == 58)) {
        SyntaxNode2 fP = keex;
        // Steps forward from the link to the first name node, whose dotted name becomes the class
        // name.
        while(!fP.isNameNode()) {
          fP = fP.nextSibling2();
        }
        return buildCall
          (currentParent(), bracketKex, bracketKex, null, fP, 0, null);
      } else throw new RuntimeException("bug 087cvbnd765624vb d");
    }
    return null;
  }

  private void visitAssignNode
  (SyntaxNode2 UDND, GrowableCharBuffer dataBuf, ClassInfo cc) {
    // Builds a method item from a kind-6 node: modifiers are skipped, the return type is scanned
    // with a bare kind-7 node allowed, VT is the method name and the parameter list follows it.
    if(UDND == null || UDND.getKind() != 6) return;
    SyntaxNode2 terminator = skipIgnored(UDND);
    SyntaxNode2 cui = terminator;
    dataBuf.reset();
    SyntaxNode2 base = scanName(cui, true, dataBuf);
    XString baseName = dataBuf.toSegment();
    SyntaxNode2 VT = base.nextSibling2();
    dataBuf.reset();
    // c receives the concatenated parameter descriptors and becomes the MethodItem's keybase;
    // suffixNode is the node that ended the list.
    SyntaxNode2 suffixNode = scanSubscript(VT.nextSibling2(), dataBuf);
    XString c = dataBuf.toSegment();
    SyntaxNode2 lry = suffixNode.nextSibling2();
    // Each kind-9 pair after the parameter list adds one BRACKET_NAME to the return type.
    while(lry.kind == 9) {
      lry = lry.nextSibling2().nextSibling2();
      if(baseName != null) {
        baseName = baseName.concat(Item.BRACKET_NAME);
      }
    }
    // cc is null in scopes without a class, and then nothing is created.
    if(cc != null) makeLNode(cc, terminator, VT, baseName, c);
  }

  private void visitUnaryNode
    (SyntaxNode2 UDND, GrowableCharBuffer dataBuf, ClassInfo cc) {
    if(UDND == null || UDND.getKind() != 7) return;
    SyntaxNode2 keystone = skipIgnored(UDND);
    dataBuf.reset();
    // A kind-7 node yields a constructor whose only descriptor is its parameter list, taken from
    // the sibling after the first non-modifier node.
    scanSubscript(keystone.nextSibling2(), dataBuf);
    XString baseName = dataBuf.toSegment();
    if(cc != null) {
      // That same node supplies the index, the name and the start of the modifier walk.
      makeJNode(cc, keystone, keystone, baseName);
    }
  }

  /** Creates the field items of a field declaration, which may declare
    * several names, and links them into the class. */
  private void visitIndexNode
    (SyntaxNode2 terminator, GrowableCharBuffer dataBuf, ClassInfo cc) {
    if(terminator == null || terminator.getKind() != 8) return;
    FieldItem sequence = null;
    FieldItem tail = null;
    SyntaxNode2 keystone = skipIgnored(terminator);
    SyntaxNode2 cui = keystone;
    dataBuf.reset();
    // allowAnyRef is false, so a field type must be a kind-8 name or a kind in table B.
    SyntaxNode2 VT = scanName(cui, false, dataBuf);
    XString baseName = dataBuf.toSegment();
    SyntaxNode2 UDND = VT.nextSibling2();
    // Computed once, so every name in the declaration shares the same modifier flags.
    final int flags = computeFlags(cc, keystone, 6);
    while(UDND != null) {
      if(UDND.isFieldSubkind()) {
        SyntaxNode2 caseNode = UDND;
        XString currBaseName = baseName;
        UDND = caseNode.nextSibling2();
        dataBuf.reset();
        // Brackets after a name apply only to that name. For example, a name followed by two
        // kind-9 pairs gets the base type plus two BRACKET_NAME segments, while its neighbours
        // keep the bare base type.
        while(UDND.kind == 9) {
          UDND = UDND.nextSibling2().nextSibling2();
          dataBuf.appendText(Item.BRACKET_NAME);
        }
        XString type = currBaseName.concat(dataBuf.toSegment());
        if(cc != null) {
          FieldItem nI = makeKNode
    (cc, flags, caseNode, type);
          // Builds the chain in order of appearance through owner, so linkPair keeps the names of
          // one declaration in their written order.
          if(tail == null)
            sequence = nI;
          else
            tail.owner = nI;
          tail = nI;
        }
      }
      // Moves on to the next candidate through findOwner rather than nextSibling2.
      UDND = (SyntaxNode2) UDND.findOwner();
    }
    if(cc != null) {
      linkPair(cc, sequence, tail);
    }
  }

  /** Appends the descriptor of the type starting at the node and returns
    * its last node, or null if the node doesn't start a type. */
  static SyntaxNode2 scanName(SyntaxNode2 node, boolean allowAnyRef, GrowableCharBuffer dataBuf) {
    if(node == null) return null;
    boolean noDescriptor = false;
    // A kind-8 start appends the code char, the dotted name and SEMICOLON_NAME. A table-B kind
    // appends only its code char.
    if(node.kind == 8) {
      dataBuf.appendChar(Item.charFor(node));
      node = scanDottedName(node, dataBuf);
      dataBuf.appendText(Item.SEMICOLON_NAME);
    } else if(hasKindFlagB(node)) {
      dataBuf.appendChar(Item.charFor(node));
    } else {
      // A kind-7 node is accepted only when allowAnyRef is set, and then it adds no descriptor
      // text.
      if(!allowAnyRef || node.kind != 7) return null;
      noDescriptor = true;
    }
    // Each kind-9 pair must close with kind 10, or the whole scan returns null. Every pair appends
    // '[' after the text already written.
    while(node.getOffset(9)) {
      node = node.nextSibling2().nextSibling2();
      if(node.kind != 10) return null;
      if(!noDescriptor) dataBuf.appendChar('[');
    }
    return node;
  }

  /** Appends a dotted name and returns its last segment. */
  static SyntaxNode2 scanDottedName(SyntaxNode2 node, GrowableCharBuffer dataBuf) {
    if(node != null && node.kind == 8) {
      while(true) {
        SyntaxNode2 last = node;
        dataBuf.appendText(node.name);
        SyntaxNode2 next;
        // Stops at the last kind-8 node that is reached through a kind-32 separator, and appends
        // DOT only when another segment follows.
        if((next = node.nextSibling2()) == null || (node = next.nextIfKind(32)) == null || node.kind != 8) {
          return last;
        }
        dataBuf.appendText(DOT);
      }
    }
    return null;
  }

  /** Returns the node after the bracket matching the given one. */
  static SyntaxNode2 afterBracket(SyntaxNode2 open) {
    // printSubkind supplies the closing node; if there is none, null is returned instead of a
    // node.
    SyntaxNode2 close = (SyntaxNode2) open.printSubkind();
    return close == null ? null : close.nextSibling2();
  }

  /** Appends the types of a parenthesized parameter list and returns the
    * node that ends it. */
  static SyntaxNode2 scanSubscript(SyntaxNode2 start, GrowableCharBuffer dataBuf) {
    SyntaxNode2 param;
    // A missing opening node gives null. An opening immediately followed by kind 37 (an empty
    // list) returns that node with nothing appended.
    if(start != null && (param = start.nextIfKind(4)) != null) {
      if(param.kind != 37) {
        while(true) {
          // Nodes of table-A kinds before a parameter's type are stepped over.
          if(!hasKindFlagA(param)) {
            SyntaxNode2 typeEnd;
            if((typeEnd = scanName(param, false, dataBuf)) == null) {
              return null;
            }
            // Skips the type's last node and the parameter name, then adds one BRACKET_NAME per
            // kind-9 pair after the name.
            param = typeEnd.nextSibling2().nextSibling2();
            while(param.kind == 9) {
              param = param.nextSibling2().nextSibling2();
              dataBuf.appendText(Item.BRACKET_NAME);
            }
            // Kind 36 separates parameters; any other node ends the list and is returned, so two
            // parameters append their two descriptors in order.
            if(param.kind != 36) {
              return param;
            }
            param = param.nextSibling2();
            continue;
          }
          param = param.nextSibling2();
        }
      }
      return param;
    }
    return null;
  }

  private SyntaxNode2 skipIgnored(SyntaxNode2 node) {
    // Returns the first node from the argument onward whose kind is not in table A, or null if the
    // chain runs out.
    for(; node != null && hasKindFlagA(node); node = node.nextSibling2()) {}
    return node;
  }

  public static XString readDottedName(SyntaxNode2 node) {
    if(node != null && node.kind == 8) {
      XString name = node.name;
      // Extends the name while the next two siblings are kinds 32 and 8. For example, a, 32, b,
      // 32, c gives "a.b.c", and a start that is not kind 8 gives null.
      while(node.nextKindsMatch(32, 8)) {
        node = node.nextSibling2().nextSibling2();
        name = name.concat(DOT).concat(node.name);
      }
      return name;
    }
    return null;
  }

  /** Returns the bracket closing the given one, searching forward. */
  public static SyntaxNode2 findClosing(SyntaxNode2 open) {
    if(open == null) return null;
    int openKind = open.kind;
    int closeKind;
    // Pairs kind 4 with 37 and kind 9 with 10; other kinds give null.
    if(open.kind == 4) {
      closeKind = 37;
    } else {
      if(open.kind != 9) return null;
      closeKind = 10;
    }
    int depth = 0;
    // Nested openings of the same kind raise depth, so for (, (, ), ) the search from the first (
    // returns the last ). An unmatched opening gives null.
    for(SyntaxNode2 node = open.nextSibling2(); node != null; node = node.nextSibling2()) {
      int kind = node.kind;
      if(kind == openKind) {
        depth++;
      } else if(kind == closeKind) {
        if(depth == 0) return node;
        depth--;
      }
    }
    return null;
  }

  /** Returns the bracket opening the given one, searching backward. */
  public static SyntaxNode2 findOpening(SyntaxNode2 close) {
    if(close == null) return null;
    int closeKind = close.kind;
    int openKind;
    if(close.kind == 37) {
      openKind = 4;
    } else {
      if(close.kind != 10) return null;
      openKind = 9;
    }
    int depth = 0;
    // Mirror of findClosing walking backward: nested closings raise depth until the matching
    // opening appears at depth 0.
    for(SyntaxNode2 node = close.previousSibling(); node != null; node = node.previousSibling()) {
      int kind = node.kind;
      if(kind == closeKind) {
        depth++;
      } else if(kind == openKind) {
        if(depth == 0) return node;
        depth--;
      }
    }
    return null;
  }

  private void bindTarget(CacheItem target) {
    // Both stacks are cleared together so they stay the same size, which scopeAt relies on when it
    // pairs them by index.
    this.currentTarget = target;
    nodeStack.clear();
    scopeStack.clear();
  }

  private void visitNode(SyntaxNode2 node, ClassInfo cc) {
    // Pushes node and scope as a pair and pops both after the children, so entries at each depth
    // always belong together.
    nodeStack.push(node);
    scopeStack.push(cc);
    visitChildren(node, cc);
    scopeStack.pop();
    nodeStack.pop();
  }

  private void visitUnbound(SyntaxNode2 node) {
    nodeStack.push(node);
    // A null scope is filled in by scopeAt only if a nested declaration later asks for a parent.
    scopeStack.push(null);
    visitChildren(node, (ClassInfo) null);
    scopeStack.pop();
    nodeStack.pop();
  }

  private Tagged currentParent() {
    // With empty stacks the declaration is top level, and its parent is the compilation unit.
    if(nodeStack.size() == 0) {
      return currentTarget;
    }
    // Resolving first turns a null slot from visitUnbound into a created scope before the peek.
    resolveTopScope();
    Tagged parent = (Tagged) scopeStack.peek();
    if(parent == null) {
      throw new RuntimeException(" bug ad90hfa7'3914hrq\u00e9oewf'q08");
    }
    return parent;
  }

  private void resolveTopScope() {
    scopeAt(scopeStack.size() - 1);
  }

  /** Returns the scope at the given depth, creating scopes for nodes
    * pushed without one. */
  private LinkedInfo scopeAt(int depth) {
    if(depth < 0) {
      return null;
    }
    SyntaxNode2 node = (SyntaxNode2) nodeStack.get(depth);
    LinkedInfo scope = (LinkedInfo) scopeStack.get(depth);
    if(scope == null) {
      // Builds missing scopes bottom-up. With stack [class A, null], depth 1 creates a chain link
      // on A with the node's index, stores it, and later calls reuse it.
      scope = ChainLink.create(scopeAt(depth - 1), node.index);
      scopeStack.setValueAt(scope, depth);
    }
    return scope;
  }

  private void visitChildren(SyntaxNode2 node, ClassInfo cc) {
    if(node != null && !node.isLeaf()) {
      boolean hasTarget = cc != null;
      // Children start at forwardItem and follow nextSibling2; only flipped children are handled.
      for(SyntaxNode2 child = (SyntaxNode2) node.forwardItem(); child != null; child = child.nextSibling2()) {
        if(child.setFlipped()) {
          if(child.isPrefixNode()) {
            int role = child.role;
            // Prefix nodes with role 1 or 3 are skipped. Role 2 opens a class scope, and any other
            // role opens a scope without a class.
            if(role != 1 && role != 3) {
              if(role == 2) {
                visitNode(child, buildLeafCc(child));
              } else {
                visitUnbound(child);
              }
            }
          } else {
            int operator = child.getKind();
            if(operator == 4) {
              SyntaxNode2 body = (SyntaxNode2) child.findPreviousSibling();
              visitNode(body, buildGroupA(child));
              // Jumping to the body makes the next step resume after it, as in convertBody.
              child = body;
            } else if(operator == 5) {
              SyntaxNode2 body = (SyntaxNode2) child.findPreviousSibling();
              visitNode(body, buildGroupB(child));
              child = body;
            } else if(hasTarget) {
              if(operator == 7) {
                visitUnaryNode(child, nameCache, cc);
              } else if(operator == 6) {
                visitAssignNode(child, nameCache, cc);
              } else if(operator == 8) {
                visitIndexNode(child, nameCache, cc);
              }
            }
          }
        }
      }
    }
  }

  static void fillKindFlagsA(byte[] flags, byte value) {
    // Marks the kinds that skipIgnored, scanSubscript and computeFlags step over; the highest
    // index written is 74.
    flags[66] = value;
    flags[67] = value;
    flags[68] = value;
    flags[1] = value;
    flags[69] = value;
    flags[70] = value;
    flags[71] = value;
    flags[72] = value;
    flags[3] = value;
    flags[73] = value;
    flags[74] = value;
  }

  public static boolean hasKindFlagA(SyntaxNode2 node) {
    if(node == null) {
      return false;
    }
    int kind = node.kind;
    // Bounds are checked against kindFlagsB, which the static block sizes the same as kindFlagsA,
    // so out-of-range kinds give false.
    return kind >= 0 && kind < kindFlagsB.length && kindFlagsA[kind] == 1;
  }

  public static boolean kindFlaggedA(int kind) {
    return kind >= 0 && kind < kindFlagsB.length && kindFlagsA[kind] == 1;
  }

  static void fillKindFlagsB(byte[] flags, byte value) {
    // Marks the kinds scanName accepts as a one-character type code; the highest index written is
    // 82.
    flags[75] = value;
    flags[76] = value;
    flags[77] = value;
    flags[78] = value;
    flags[79] = value;
    flags[80] = value;
    flags[81] = value;
    flags[82] = value;
  }

  public static boolean hasKindFlagB(SyntaxNode2 node) {
    if(node == null) {
      return false;
    }
    int kind = node.kind;
    // Negative or too-large kinds give false instead of an index error.
    return kind >= 0 && kind < kindFlagsB.length && kindFlagsB[kind] == 1;
  }

  public static boolean kindFlaggedB(int kind) {
    return kind >= 0 && kind < kindFlagsB.length && kindFlagsB[kind] == 1;
  }
}
