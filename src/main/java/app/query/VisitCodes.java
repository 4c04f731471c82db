package app.query;

import app.parser.ParserConstants;
import app.tree.SyntaxNode2;
import app.tree.Token;

/**
 * Works out the use kind (the UsedBy labels, see UsageTreeView.describeUsageKind) of a resolved
 * name from where it stands: the enclosing declaration on the walk stack and the source tokens
 * around the name. The enclosing kinds are those FormulaConverter builds items from: 3 import,
 * 4 class, 5 interface, 6 method, 7 constructor, 8 field. Neighbouring tokens are read only when
 * the nodes are SyntaxNode2s (a compiled Resolution); otherwise only the context decides.
 */
final class VisitCodes {

   private static final int IMPORT_DECL = 3;
   private static final int CLASS_DECL = 4;
   private static final int INTERFACE_DECL = 5;
   private static final int METHOD_DECL = 6;
   private static final int CONSTRUCTOR_DECL = 7;
   private static final int FIELD_DECL = 8;

   /**
    * Use kind of a name reported as the result of its whole group.
    */
   static int exitCode(final Token context, final int contextKind, final Token anchor,
      final Token left, final Token right) {
      return codeOf(context, contextKind, anchor, left, right);
   }

   /**
    * Use kind of a name reported as one of the candidates it resolved to.
    */
   static int enterCode(final Token context, final int contextKind, final Token anchor,
      final Token left, final Token right) {
      return codeOf(context, contextKind, anchor, left, right);
   }

   private static int codeOf(final Token context, final int contextKind, final Token anchor,
      final Token left, final Token right) {
      // An import is decided by the context alone, so it needs no tokens.
      if (contextKind == IMPORT_DECL) return 1;
      // The earlier of anchor and left, by clearRow, starts the name; right ends it, or the start
      // does when right is no SyntaxNode2.
      final SyntaxNode2 first = firstOf(anchor, left);
      final SyntaxNode2 last = right instanceof SyntaxNode2 ? (SyntaxNode2) right : first;
      // Without readable tokens no kind can be told, so 0 is returned.
      if (first == null || last == null) return 0;

      // Only kinds 4 to 8 have a header to scan; a -1 from it falls through to the expression
      // rules.
      if (contextKind >= CLASS_DECL && contextKind <= FIELD_DECL) {
         final int code = declarationCode(context, contextKind, first);
         if (code >= 0) return code;
      }
      final int code = expressionCode(first, last);
      // only the last part of a dotted name is written; the parts before it are read
      return code == 24 && anchor != last ? 23 : code;
   }

   private static SyntaxNode2 firstOf(final Token anchor, final Token left) {
      SyntaxNode2 first = anchor instanceof SyntaxNode2 ? (SyntaxNode2) anchor : null;
      if (left instanceof SyntaxNode2) {
         final SyntaxNode2 l = (SyntaxNode2) left;
         if (first == null || l.clearRow() < first.clearRow()) first = l;
      }
      return first;
   }

   /**
    * Scans back from the name to the start of the declaration. Returns -1 when the name sits in
    * a body or an initializer, where the expression rules apply.
    */
   private static int declarationCode(final Token context, final int contextKind,
      final SyntaxNode2 first) {
      final int start = context == null ? 0 : context.clearRow();
      int depth = 0;
      boolean inParameters = false, afterThrows = false, afterSupertype = false;
      // Walks back from the token before the name, stopping at the row where the context starts;
      // with no context, at row 0.
      for (SyntaxNode2 t = previous(first); t != null && t.clearRow() >= start; t = previous(t)) {
         final int k = t.kind;
         // A brace or semicolon means the name sits in a body or statement, not in the header.
         if (k == ParserConstants.OPENCURLY || k == ParserConstants.CLOSECURLY
            || k == ParserConstants.SEMICOLON) return -1;
         // Closing parentheses count up and opening ones count down, so whole parameter lists
         // behind the name are stepped over; an unmatched opening one means the name is inside
         // them.
         if (k == ParserConstants.CP) depth++;
         else if (k == ParserConstants.OP) {
            if (depth == 0) inParameters = true;
            else depth--;
         }
         else if (depth == 0 && !inParameters) {
            if (k == ParserConstants.EQ) return -1;
            if (k == ParserConstants.THROWS) afterThrows = true;
            if (k == ParserConstants.EXTENDS || k == ParserConstants.IMPLEMENTS) afterSupertype = true;
         }
      }
      // Order matters: throws wins over parameters, and parameters win over extends or implements.
      // In a method, "m(T t)" gives 4; in a constructor, "C() throws T" gives 7.
      if (afterThrows) {
         if (contextKind == METHOD_DECL) return 5;
         if (contextKind == CONSTRUCTOR_DECL) return 7;
         return 0;
      }
      if (inParameters) {
         if (contextKind == METHOD_DECL) return 4;
         if (contextKind == CONSTRUCTOR_DECL) return 6;
         return 0;
      }
      if (afterSupertype && (contextKind == CLASS_DECL || contextKind == INTERFACE_DECL)) return 2;
      // Any other place in a method header gives 3.
      if (contextKind == METHOD_DECL) return 3;
      // a variable declaration in a block is a local one
      if (contextKind == FIELD_DECL) return context != null && context.getOwner() != null
         && !context.getOwner().hasItemRole() ? 9 : 8;
      // This covers a constructor name, or a class name outside extends and implements.
      return 0;
   }

   /**
    * Rules for a name inside code: T.this, T.super, T.class, new T[], new T(){}, new T(),
    * instanceof T, catch(T t), (T) casts and local variable types; any other name is a variable
    * that is written when an assignment or ++/-- touches it, else read.
    */
   private static int expressionCode(final SyntaxNode2 first, final SyntaxNode2 last) {
      // -1 stands for no token on that side.
      final SyntaxNode2 before = previous(first);
      final SyntaxNode2 after = next(last);
      final int b = before == null ? -1 : before.kind;
      final int a = after == null ? -1 : after.kind;

      // T.this, T.super and T.class are checked before new, so the member after the dot decides
      // first.
      if (a == ParserConstants.DOT) {
         final SyntaxNode2 member = next(after);
         final int m = member == null ? -1 : member.kind;
         if (m == ParserConstants.THIS) return 12;
         if (m == ParserConstants.SUPER) return 13;
         if (m == ParserConstants.CLASS) return 14;
      }
      if (b == ParserConstants.NEW) {
         // "new T[" is an array creation; "new T(...) {", with a brace after the matching
         // parenthesis, is an anonymous class; any other new gives 17.
         if (a == ParserConstants.OB) return 16;
         if (a == ParserConstants.OP) {
            final SyntaxNode2 close = closing(after);
            final SyntaxNode2 body = close == null ? null : next(close);
            if (body != null && body.kind == ParserConstants.OPENCURLY) return 18;
         }
         return 17;
      }
      if (b == ParserConstants.INSTANCEOF) return 15;
      if (b == ParserConstants.OP) {
         final SyntaxNode2 keyword = previous(before);
         // "catch (T" is told apart from a cast by the keyword before the parenthesis.
         if (keyword != null && keyword.kind == ParserConstants.CATCH) return 10;
         // A cast needs ")" right after the type, once its dimensions are skipped, and then a
         // token that can start an operand.
         final SyntaxNode2 close = skipDimensions(after);
         final SyntaxNode2 operand = close == null ? null : next(close);
         if (close != null && close.kind == ParserConstants.CP && operand != null
            && startsOperand(operand.kind)) return 11;
      }
      final SyntaxNode2 name = skipDimensions(after);
      // A type followed by a name, as in "T x" or "T[] x", declares a local variable.
      if (name != null && isIdentifier(name.kind)) return 9;

      // Relies on the compound assignment kinds lying contiguously from PLUSEQ to GTGTGTEQ; ++ and
      // -- count on either side.
      if (a == ParserConstants.EQ
         || (a >= ParserConstants.PLUSEQ && a <= ParserConstants.GTGTGTEQ)
         || a == ParserConstants.PLUSPLUS || a == ParserConstants.MINUSMINUS
         || b == ParserConstants.PLUSPLUS || b == ParserConstants.MINUSMINUS) return 24;
      return 23;
   }

   private static boolean isIdentifier(final int kind) {
      // Relies on the encoded identifier kinds being contiguous.
      return kind == ParserConstants.IDENTIFIER
         || (kind >= ParserConstants.IDENTIFIER_ENCODED1 && kind <= ParserConstants.IDENTIFIER_ENCODED4);
   }

   // what may follow the closing parenthesis of a cast
   private static boolean startsOperand(final int kind) {
      // Plus and minus are not listed, so "(a) - b" is not taken for a cast.
      return isIdentifier(kind) || kind == ParserConstants.OP || kind == ParserConstants.THIS
         || kind == ParserConstants.SUPER || kind == ParserConstants.NEW
         || kind == ParserConstants.NOT || kind == ParserConstants.TILDA
         || (kind >= ParserConstants.CHARLITERAL && kind <= ParserConstants.FUZZY_INT_OR_FP_LITERAL);
   }

   // steps over [] pairs, as in T[][] x
   private static SyntaxNode2 skipDimensions(SyntaxNode2 t) {
      while (t != null && t.kind == ParserConstants.OB) {
         final SyntaxNode2 close = next(t);
         // An "[" that is not closed at once, as in a[i], ends the skip and is returned.
         if (close == null || close.kind != ParserConstants.CB) return t;
         t = next(close);
      }
      return t;
   }

   // the parenthesis that closes the one at open
   private static SyntaxNode2 closing(final SyntaxNode2 open) {
      int depth = 0;
      for (SyntaxNode2 t = open; t != null; t = next(t)) {
         if (t.kind == ParserConstants.OP) depth++;
         else if (t.kind == ParserConstants.CP && --depth == 0) return t;
      }
      // null when the parentheses never balance.
      return null;
   }

   // whitespace and comments (kinds 16 to 24) are stepped over
   private static SyntaxNode2 next(final SyntaxNode2 node) {
      // node must not be null; null is returned at the end of the tokens.
      SyntaxNode2 t = node.nextToken();
      while (t != null && t.kind >= ParserConstants.WHITESPACE
         && t.kind <= ParserConstants.WHITESPACE_SLASHSLASHCOMMENT) t = t.nextToken();
      return t;
   }

   private static SyntaxNode2 previous(final SyntaxNode2 node) {
      // Same stepping as next, backwards.
      SyntaxNode2 t = node.previousToken();
      while (t != null && t.kind >= ParserConstants.WHITESPACE
         && t.kind <= ParserConstants.WHITESPACE_SLASHSLASHCOMMENT) t = t.previousToken();
      return t;
   }

   private VisitCodes() {
   }
}
