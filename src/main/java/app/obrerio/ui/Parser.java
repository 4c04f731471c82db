/*
 * Turns source text into linked layout nodes. parseBuffer runs JavaLexer2 into a shared token
 * buffer, and buildNodes converts those tokens into nodes between the head and tail of a temporary
 * Branch, merging some token runs and adding whitespace and quote nodes. The resulting chain is
 * then cut loose and returned. processRange uses this to re-parse, in place, the one or two lines
 * an edit touched, and then prepares and colorizes the whole branch. Calls on one instance share
 * the text buffer and token buffer, so each parse overwrites the data of the previous one.
 */
package app.obrerio.ui;

import editor.caret.SelectionWriter;
import syntax.javalexer.JavaLexer2;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.DelimiterRule;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import app.scroll.timeline.BaseTimelineView;
import app.tree.FormalParamNode;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import app.list.ListOps;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;
import naja.table.XString;

public class Parser {

   // rule tokens (type 16) become rule nodes, everything else constant text
   public static final JavaLexer2.TokenBuilder nodeFactory = new JavaLexer2.TokenBuilder() {
      @Override
      public LayoutNode buildToken(int ruleType, int nodeType, char[] value, int start, int len) {
         // Within rule type 16, node types 17 to 21 each map to a fresh rule node, with 20 and 21
         // both giving a ChainNode; any other node type throws.
         if (ruleType == 16) {
            if (nodeType == 17) {
               return new FullWidthRule();
            } else if (nodeType == 18) {
               return new GridRule();
            } else if (nodeType == 19) {
               return new DelimiterRule();
            } else if (nodeType == 20) {
               return new ChainNode(false);
            } else if (nodeType == 21) {
               return new ChainNode(false);
            } else {
               throw new RuntimeException("deal with this: " + nodeType);
            }
         }
         return new ConstantNode(CharString.fromCharArrayRange(value, start, len));
      }

      @Override
      public LayoutNode buildToken(int nodeType, int outerCount, boolean i, LayoutNode last) {
         throw new RuntimeException("unexpected");
      }

      @Override
      public LayoutNode buildToken(int type, int outerCount, boolean hasBeforeAndAfter, char[] chars, int len, int totalCount) {
         throw new RuntimeException("unexpected");
      }
   };
   /**
    * buildNodes compares token names to these constants with ==, so a match depends on both sides
    * being the same interned instances.
    */
   private static final XString COMMENT_OPEN = XString.intern("/*");
   private static final XString COMMENT_CLOSE = XString.intern("*/");
   private static final XString LINE_COMMENT = XString.intern("#");
   /**
    * Keeps whitespace: each token's leading whitespace nodes and the buffer's trailing root are
    * moved into the built chain.
    */
   private static final boolean INCLUDE_SPACES = true;

   private final JavaLexer2 helper = new JavaLexer2();

   /**
    * Replaced by a new 1000-char buffer after any parse that leaves more than 10000 chars in it.
    */
   private GrowableCharBuffer buffer = new GrowableCharBuffer(1000);

   /**
    * Filled by tokenizeFull and read by buildNodes. Its root and each token's leftType and
    * rightType are set to null once they have been moved into the output.
    */
   private final Resolution tokenBuffer = new Resolution(1000);

   public boolean canHandle(Branch branch) {
      return false;
   }

   public boolean isEnabled() {
      return true;
   }

   public void process(LayoutNode leftNode, LayoutNode midLine, Branch first, BaseTimelineView last) {
      processRange(leftNode, midLine, first, last, false);
   }

   /**
    * Re-parses the line of the left node and, if it is another line, that of the mid line,
    * then normalizes and recolors the branch.
    */
   public void processRange(LayoutNode leftNode, LayoutNode midLine, Branch first, BaseTimelineView last, boolean optional) {

      // Works on the target's parent copy; a branch whose head is directly followed by its tail
      // has nothing to re-parse.
      DecoratedBranch branch = last.getParentCopy();

      LayoutNode head = branch.resetRow();
      TailLink tail = branch.isLast();
      if (head.nextNode() == tail) {
         return;
      }

      // Both line starts are taken before the first splice, which cuts that line's nodes out. A
      // second splice runs only when the mid line starts on a different line than the left node.
      LayoutNode edge = leftNode.firstInLine();
      LayoutNode term = midLine.firstInLine();
      splice(leftNode, head, tail);
      if (term != edge) {
         splice(midLine, head, tail);
      }

      // The whole branch is prepared and recolored, not only the spliced lines.
      QueryBuilder.prepareChain(head);
      Styler.colorize(branch);
   }

   /**
    * Replaces the nodes of the line between head and tail by freshly parsed ones.
    */
   private LayoutNode splice(LayoutNode midLine, LayoutNode head, LayoutNode tail) {
      // Covers the whole line around midLine. Links may appear only as the branch's own head or
      // tail; a link anywhere else throws.
      LayoutNode lol = midLine.firstInLine();
      LayoutNode fol = midLine.lastInLine();
      if (lol instanceof AbstractLink && lol != head && lol != tail) {
         throw new RuntimeException("nope, no embedded ones allowed for now: " + lol);
      }
      if (fol instanceof AbstractLink && fol != head && fol != tail) {
         throw new RuntimeException("nope, no embedded ones allowed for now: " + fol);
      }

      LayoutNode cnode = null;
      LayoutNode olp = lol.prevNode();
      if (lol != null) {
         // A line with nothing between head and tail, or one made only of the tail, is returned as
         // it stands.
         if (lol == head && fol == tail && lol.nextNode() == fol) {
            return lol;
         }

         if (lol == tail && fol == tail) {
            return lol;
         }

         // Head and tail are boundary links and are moved out of the range so that they stay
         // linked.
         if (lol == head) {
            lol = lol.nextNode();
         }

         if (fol == tail) {
            fol = fol.prevNode();
         }

         if (lol instanceof AbstractLink || fol instanceof AbstractLink) {
            throw new RuntimeException(" fol: " + lol + " , lol: " + fol);
         }

         // A range that is a single ChainNode is kept. A range that starts with a ChainNode
         // throws, and one that ends with a ChainNode stops before it so the ChainNode stays in
         // place.
         if (lol == fol && lol instanceof ChainNode) {
            return lol;
         }

         if (lol instanceof ChainNode) {
            throw new RuntimeException("can0't be");
         }
         if (fol instanceof ChainNode) {
            fol = fol.prevNode();
         }

         // cut the range out, write its text and parse it again
         olp = lol.prevNode();
         ListOps.removeRange(lol, fol);

         GrowableCharBuffer gcb = buffer;
         gcb.clear();
         // The removed nodes are written back as text into the shared buffer and parsed into a new
         // chain.
         SelectionWriter.writeRange(gcb, lol, fol);
         cnode = parseBuffer(gcb);
      }

      LayoutNode kid = cnode;
      while (kid != null) {
         if (kid instanceof Branch) {
            ((Branch) kid).getPreviousBar();
         }
         kid = kid.nextNode();
      }

      // The new chain is linked where the removed range was.
      ListOps.insertAfter(olp, cnode);
      return cnode;
   }

   public final LayoutNode parseText(String result) {
      buffer.clear();
      buffer.write(result);
      LayoutNode node = parseBuffer(buffer);
      if (buffer.getLength() > 10000) {
         buffer = new GrowableCharBuffer(1000);
      }
      return node;
   }

   public final LayoutNode parseNode(CharString source) {
      // A null source gives null; otherwise the parse uses the string's char array.
      if (source == null) {
         return null;
      }
      return parseChars(source.chars);
   }

   public final LayoutNode parseChars(char[] source) {
      this.buffer.clear();
      this.buffer.write(source);
      LayoutNode node = parseBuffer(buffer);
      if (buffer.getLength() > 10000) {
         buffer = new GrowableCharBuffer(1000);
      }
      return node;
   }

   /**
    * Tokenizes the buffer and returns the first of the built nodes, or null if none were built.
    */
   public final LayoutNode parseBuffer(GrowableCharBuffer charBuf) {
      // Set on every call, since the lexer is held by the instance.
      helper.skipComments = true;
      // A newline is appended, but the length passed to the lexer excludes it, so it sits just
      // past the scanned range. The caller's buffer keeps the extra char.
      charBuf.appendChar('\n');

      helper.tokenizeFull(charBuf.getChars(), charBuf.getLength() - 1, tokenBuffer,
         false, false, nodeFactory, INCLUDE_SPACES, false);

      // A temporary branch whose head and tail bracket the built nodes.
      Branch node = new Branch(null);
      buildNodes(tokenBuffer, node, 0, tokenBuffer.count, INCLUDE_SPACES, charBuf.getChars());
      // Leftover whitespace is put before the tail and the root is cleared, so the next parse does
      // not pick it up again.
      if (INCLUDE_SPACES && tokenBuffer.root != null) {
         ListOps.insertBefore(node.isLast(), tokenBuffer.root);
         tokenBuffer.root = null;
      }

      if (node.clearLast()) {
         return null;
      }

      // Everything between head and tail is detached from the temporary branch and returned from
      // its first node.
      LayoutNode peer = node.resetRow().nextNode();

      ListOps.removeRange(peer, node.isLast().prevNode());

      return peer;
   }

   private final void buildNodes(Resolution tokens, Branch node, int next, int prev, boolean includeSpaces,
      char[] madSkills) {

      // Only a build that runs to the end of the token buffer is accepted; any other end index
      // throws.
      if (prev != tokens.count) {
         throw new RuntimeException(" nope, no can do ");
      }

      node.resetRow();

      TailLink last2 = node.isLast();
      for (int i = next; i < prev; i++) {
         SyntaxNode2 token = tokens.nodes[i];
         // number of following tokens merged into this node
         int skip = 0;

         LayoutNode curr;
         // Tokens are checked in this order: name nodes become FormalParamNode, kind 15 becomes a
         // comment or hash ExtendedToken or constant text, and anything else is tried for a merge
         // or becomes a plain Token.
         if (token.isNameNode()) {
            curr = new FormalParamNode(token);
         } else if (token.kind == 15) {
            if (token.name == COMMENT_OPEN) {
               curr = new ExtendedToken(ExtendedToken.COMMENT_OPEN);
            } else if (token.name == COMMENT_CLOSE) {
               curr = new ExtendedToken(ExtendedToken.COMMENT_CLOSE);
            } else if (token.name == LINE_COMMENT) {
               // HASH is chosen when the token has neither offset 83 nor 84, or when the next
               // token has leading whitespace; otherwise HASH_ALT.
               if ((!token.getOffset(83) && !token.getOffset(84)) || token.nextSibling2().leftType != null) {
                  curr = new ExtendedToken(ExtendedToken.HASH);
               } else {
                  curr = new ExtendedToken(ExtendedToken.HASH_ALT);
               }
            } else {
               curr = new ConstantNode(token.name);
            }
         } else {
            curr = null;

            // Merges need the next token to have no leading whitespace. The ellipsis test comes
            // before the range test: three adjacent kind-32 tokens give one ELLIPSIS with skip 2,
            // where the range test would take only the first two.
            if (token.kind == 9 && token.getOffset(9) && token.nextSibling2().leftType == null) {
               curr = new ExtendedToken(ExtendedToken.LIST_OPEN);
               skip = 1;
            } else if (token.kind == 10 && token.getOffset(10) && token.nextSibling2().leftType == null) {
               curr = new ExtendedToken(ExtendedToken.LIST_CLOSE);
               skip = 1;
            } else if (token.kind == 32
               && token.nextKindsMatch(32, 32) && token.nextSibling2().leftType == null
               && token.nextSibling2().nextSibling2().leftType == null) {
               curr = new ExtendedToken(ExtendedToken.ELLIPSIS);
               skip = 2;
            } else if (token.kind == 32 && token.getOffset(32) && token.nextSibling2().leftType == null) {
               curr = new ExtendedToken(ExtendedToken.RANGE);
               skip = 1;
            }

            if (curr == null) {
               curr = new Token(token);
            }
            // quoted tokens get their quote nodes linked in around the right-hand part
            if (token.kind == 83) {
               ConstantNode squote = new ConstantNode("'");
               ConstantNode equote = new ConstantNode("'");
               ListOps.insertAfter(curr, squote);
               ListOps.insertAfter(squote, equote);
               ListOps.insertAfter(squote, token.rightType);
               token.rightType = null;
            } else if (token.kind == 84) {
               ConstantNode squote = new ConstantNode("\"");
               ConstantNode equote = new ConstantNode("\"");
               ListOps.insertAfter(curr, squote);
               ListOps.insertAfter(squote, equote);
               ListOps.insertAfter(squote, token.rightType);
               token.rightType = null;
            }
         }

         // Leading whitespace is linked before the tail first, so it ends up ahead of its token.
         if (includeSpaces && token.leftType != null) {
            ListOps.insertBefore(last2, token.leftType);
            token.leftType = null;
         }
         // Moves the index past the merged tokens so that they get no node of their own.
         i += skip;

         ListOps.insertBefore(last2, curr);
      }
   }

}
