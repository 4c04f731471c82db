/*
 * Static helpers that read dotted names and type descriptors, either from SyntaxNode2 sibling
 * chains or from Token chains. On tokens, getDefaultWidth() serves as the kind code and is
 * compared with the same 8, 32, 9 and 10 used for nodes. toTypeName builds its result in a
 * per-thread XStringBuilder held by scratchHolder, so threads never share a buffer. The pushLink
 * overloads prepend an item to a class's field, constructor or method list through owner links.
 */
package app.tree;

import app.parser.ParserConstants;
import naja.table.XString;
import naja.table.XStringBuilder;

/** Extracts dotted/type names from the parse tree. */
class NameUtil {

  static ParserConstants kindTable;

  static final int TOKEN_0  = 0;
  static final int TOKEN_1  = 1;
  static final int TOKEN_3  = 3;
  static final int TOKEN_4  = 4;
  static final int TOKEN_5  = 5;
  static final int TOKEN_6  = 6;
  static final int TOKEN_7  = 7;
  static final int TOKEN_8  = 8;
  static final int TOKEN_9  = 9;
  static final int TOKEN_10 = 10;
  static final int TOKEN_11 = 11;
  static final int TOKEN_12 = 12;
  static final int TOKEN_13 = 13;
  static final int TOKEN_14 = 14;
  static final int TOKEN_29 = 29;
  static final int TOKEN_30 = 30;
  static final int TOKEN_31 = 31;
  static final int TOKEN_32 = 32;
  static final int TOKEN_33 = 33;
  static final int TOKEN_34 = 34;
  static final int TOKEN_35 = 35;
  static final int TOKEN_36 = 36;
  static final int TOKEN_37 = 37;
  static final int TOKEN_38 = 38;
  static final int TOKEN_39 = 39;
  static final int TOKEN_40 = 40;
  static final int TOKEN_41 = 41;
  static final int TOKEN_42 = 42;
  static final int TOKEN_43 = 43;
  static final int TOKEN_44 = 44;
  static final int TOKEN_45 = 45;
  static final int TOKEN_46 = 46;
  static final int TOKEN_47 = 47;
  static final int TOKEN_48 = 48;
  static final int TOKEN_49 = 49;
  static final int TOKEN_50 = 50;
  static final int TOKEN_51 = 51;
  static final int TOKEN_52 = 52;
  static final int TOKEN_53 = 53;
  static final int TOKEN_54 = 54;
  static final int TOKEN_56 = 56;
  static final int TOKEN_64 = 64;
  static final int TOKEN_63 = 63;
  static final int TOKEN_57 = 57;
  static final int TOKEN_55 = 55;
  static final int TOKEN_58 = 58;
  static final int TOKEN_65 = 65;
  static final int TOKEN_66 = 66;
  static final int TOKEN_67 = 67;
  static final int TOKEN_68 = 68;
  static final int TOKEN_69 = 69;
  static final int TOKEN_70 = 70;
  static final int TOKEN_71 = 71;
  static final int TOKEN_72 = 72;
  static final int TOKEN_73 = 73;
  static final int TOKEN_74 = 74;
  static final int TOKEN_75 = 75;
  static final int TOKEN_76 = 76;
  static final int TOKEN_77 = 77;
  static final int TOKEN_78 = 78;
  static final int TOKEN_79 = 79;
  static final int TOKEN_80 = 80;
  static final int TOKEN_81 = 81;
  static final int TOKEN_82 = 82;
  static final int TOKEN_83 = 83;
  static final int TOKEN_84 = 84;
  static final int TOKEN_85 = 85;
  static final int TOKEN_86 = 86;
  static final int TOKEN_87 = 87;
  static final int TOKEN_88 = 88;
  static final int TOKEN_89 = 89;
  static final int TOKEN_90 = 90;
  static final int TOKEN_91 = 91;
  static final int TOKEN_92 = 92;
  static final int TOKEN_61 = 61;
  static final int TOKEN_62 = 62;
  static final int TOKEN_59 = 59;
  static final int TOKEN_60 = 60;
  static final int TOKEN_93 = 93;
  static final int TOKEN_94 = 94;
  static final int TOKEN_95 = 95;
  static final int TOKEN_96 = 96;
  static final int TOKEN_97 = 97;
  static final int TOKEN_98 = 98;
  static final int TOKEN_99 = 99;
  static final int TOKEN_100 = 100;
  static final int TOKEN_101 = 101;
  static final int TOKEN_102 = 102;
  static final int TOKEN_103 = 103;
  static final int TOKEN_104 = 104;
  static final int TOKEN_105 = 105;
  static final int TOKEN_106 = 106;
  static final int TOKEN_107 = 107;
  static final int TOKEN_108 = 108;
  static final int TOKEN_109 = 109;
  static final int TOKEN_110 = 110;
  static final int TOKEN_111 = 111;
  static final int TOKEN_112 = 112;
  static final int TOKEN_113 = 113;
  static final int TOKEN_114 = 114;
  static final int TOKEN_115 = 115;
  static final int TOKEN_116 = 116;
  static final int TOKEN_117 = 117;
  static final int TOKEN_118 = 118;
  static final int TOKEN_119 = 119;
  static final int TOKEN_120 = 120;

  static final XString DOT = XString.intern(".");

  /**
   * Null-safe kind test; a null node never matches.
   */
  static final boolean matchesKind(SyntaxNode2 node, int kind) {
    return node != null && node.kind == kind;
  }

  static void pushLink(ClassInfo info, FieldItem item) {
    // Prepends, so the most recently pushed item heads the list.
    item.owner = info.fields;
    info.fields = item;
  }

  static void pushLink(TypedItem typed) {
    typed.owner = typed.item.constructors;
    typed.item.constructors = typed;
  }

  static void pushLink(MethodItem method) {
    method.owner = method.item.methods;
    method.item.methods = method;
  }

  public static XString readDottedName(SyntaxNode2 node) {
    if(node == null || node.kind != 8) return null;
    XString name = node.name;
    while(node.nextKindsMatch(32, 8)) {
      node = node.nextSibling2().nextSibling2();
      name = name.concat(DOT).concat(node.name);
    }
    return name;
  }

  static XString nameFromNode(Token token) {
    if(token == null) return null;
    Token current = token;
    // A code of 8 reads a dotted name; a type kind maps its code to a primitive name; anything
    // else, including null, gives null.
    if(current.getDefaultWidth() == 8) return readDottedName(current);
    if(current.isTypeKind()) {
      return Item.primitiveNameFromIndex(current.getDefaultWidth());
    }
    return null;
  }

  public static XString readDottedName(Token start) {
    if(start != null && start.getDefaultWidth() == 8 && start.isNameNode()) {
      XString result = start.getNextBar();
      Token probe;
      // Each step needs a code-32 token followed by a code-8 token. For example, tokens a, 32, b
      // give "a.b". The assignment in the condition moves start forward so the next pass continues
      // from the new segment.
      while((probe = start.getNextNode()) != null && probe.getDefaultWidth() == 32 && (start = probe.getNextNode()) != null && start.getDefaultWidth() == 8) {
        result = result.concat(DOT).concat(start.getNextBar());
      }
      return result;
    }
    return null;
  }

  /** Reads a type designator starting at the given node into descriptor form,
    * using a per-thread scratch buffer. */
  static XString toTypeName(Token node, boolean allowAnyRef, int dimBracketCount) {
    return toTypeName(node, allowAnyRef, dimBracketCount, false);
  }

  static XString toTypeName(Token node, boolean allowAnyRef, int dimBracketCount, boolean skipTrailingBrackets) {
    if(node == null) return null;
    boolean periodDelimited = false;
    Token current = node;
    // The builder belongs to this thread and is cleared first, so text from an earlier call never
    // leaks in.
    XStringBuilder buf = (XStringBuilder) scratchHolder.get();
    buf.clear();

    // A name start writes its code char, each segment joined by DOT, then SEMICOLON_NAME, and
    // leaves current on the last segment so bracket scanning continues from there.
    if(current.getDefaultWidth() == 8) {
      Token scan = current;
      buf.append(Item.charForIndex(current.getDefaultWidth()));
      Token terminator;
      while(true) {
        terminator = scan;
        buf.append(scan.getNextBar());
        Token dot;
        if((dot = scan.getNextNode()) == null || !dot.isDot()) break;
        scan = dot.getNextNode();
        if(scan == null || !scan.isNameNode()) break;
        buf.append(DOT);
      }
      buf.append(Item.SEMICOLON_NAME);
      // continue after the last segment of the dotted name
      current = terminator;
    } else if(current.isTypeKind()) {
      buf.append(Item.charForIndex(current.getDefaultWidth()));
    } else if(allowAnyRef && current.getDefaultWidth() == 7) {
      periodDelimited = true;
    } else return null;

    // Each trailing 9/10 pair appends '[' unless the start was a bare code-7 token;
    // skipTrailingBrackets turns this scan off.
    if(!skipTrailingBrackets) {
      Token dim;
      while((dim = current.getNextNode()) != null && dim.getDefaultWidth() == 9 && (current = dim.getNextNode()) != null && current.getDefaultWidth() == 10) {
        if(!periodDelimited) buf.append('[');
      }
    }

    if(!periodDelimited) {
      // Adds dimBracketCount further '[' characters, for example two when the count is 2. Like the
      // trailing pairs, this is skipped for a code-7 start.
      for(int counter = dimBracketCount; counter-- > 0;) {
        buf.append('[');
      }
    }

    return buf.toXString();
  }

  /**
   * initialValue gives each thread its own XStringBuilder of capacity 100 on its first get.
   */
  private static class ScratchBuffer extends ThreadLocal {
    public Object initialValue() {
      return new XStringBuilder(100);
    }
  }

  /**
   * Shared by both toTypeName overloads; the builder is reused for every call on the same thread.
   */
  private static final ScratchBuffer scratchHolder = new ScratchBuffer();

} // end of class NameUtil
