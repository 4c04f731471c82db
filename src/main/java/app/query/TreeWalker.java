/*
 * Routes syntax tokens to the resolve calls of a TypeRelation and gathers the results in a
 * WalkListener. For each token the dispatcher picks a case from the token's role number or, for
 * this/super references, from the kind of its linked token. It then resets the listener with the
 * token and its context, asks the relation to resolve, and may set the listener's flagged result
 * from its tallies. Walks move forward over a token range, using an ObjectCache as a stack so each
 * dispatched token gets the innermost nonzero-kind token and its kind as context. One path reads
 * SyntaxNode2 fields; the other uses Token methods and descends into prefix-node bodies.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.SyntaxNode2;
import app.tree.Token;
import app.types.TypeRelation;
import naja.buffer.ObjectCache;
import naja.table.XString;
import opcode.dispatch.PropertyKinds;

public class TreeWalker {
    private static PropertyKinds kinds;
    private static SyntaxNode2 syntaxNode;

    /**
     * Runs one guarded dispatch with the listener's enabled flag cleared, so callbacks still fill
     * matchedNodes and pendingNodes but send no onVisit reports. The restore is reached even when
     * the dispatch throws, because processNodeGuarded catches it. No stack context is given:
     * stackTop is null and stackKind is -1.
     */
    public static void processNode(CacheItem cacheItem, Token token,
        TypeRelation tree, WalkListener listener) {
        boolean lst = listener.enabled;
        listener.enabled = false;
        processNodeGuarded(cacheItem, token, tree, listener, null, -1);
        listener.enabled = lst;
    }

    /**
     * Wraps one dispatch so that any Throwable, Errors included, is printed and dropped. The
     * caller sees no exception, and the listener keeps whatever it had recorded before the throw.
     */
    public static void processNodeGuarded(CacheItem cacheItem, Token token,
        TypeRelation tree, WalkListener listener, Token stackTop, int stackKind) {
        try {
            dispatchNode(cacheItem, token, tree, listener, stackTop, stackKind);
        } catch (Throwable ex) {
            System.out.println("Serious error, please report: ");
            ex.printStackTrace();
        }
    }

    private static void dispatchNode(CacheItem cacheItem, Token token, TypeRelation tree,
        WalkListener listener, Token stackTop, int stackKind) {
      // A token for which setFlipped() returns false is skipped before any listener call.
      if(!token.setFlipped()) return;

      // Plain tokens, and this/super references whose listener refuses descent, take the role
      // cases below; only this/super references with descent allowed fall through to the link-kind
      // cases.
      if (!token.isThisRef() && !token.isSuperRef() || !listener.allowDescend()) {
        if(!token.isNameNode()) return;

        // The role number from getWidth picks one case, and each case also needs its can* gate on
        // the listener; a role with no case, or a refused gate, leaves the listener untouched, not
        // even reset.
        int level = token.getWidth();

        // Reduce case: the previous token supplies the alias, which resolveSuper resolves against
        // that operand.
        if (level == 14 && listener.canReduce(token)) {
          Token operand = token.getPreviousBar();
          XString alias = operand.getAlias();

          listener.reset(cacheItem, token, token.getArity(), stackTop, stackKind, operand, token.printSubkind());
          tree.resolveSuper(alias, operand, listener);
        }
        else if(level == 15 && listener.canShift(token)) {
          Token operand = token.getPreviousBar();
          Token nmca = operand.findOwnerRoot();
          if (null == nmca || nmca.getKind() != 55) {
            XString alias = operand.getAlias();
            listener.reset(cacheItem, token, token.getArity(), stackTop, stackKind, operand,
                token.printSubkind());
            tree.resolveWith(alias, operand, listener);
          }
          else {
            if (nmca == null || nmca.getKind() != 55) {
              throw new RuntimeException("very weird " + nmca + ", " +
                  (null != nmca ? nmca.getKind() : -9999));
            }

            Token start = nmca;
            XString alias = operand.getAlias();
            int arity = token.getArity();
            Token end = token.printSubkind();
            listener.reset(cacheItem, token, arity, stackTop, stackKind, operand, end);

            // When printSubkind returns a different token, only the alias is resolved, and flagged
            // stays false as reset left it.
            if (token != end) {
              tree.resolveWith(alias, operand, listener);
            }
            else {
              tree.resolveWith(alias, operand, listener);
              tree.resolvePair(nmca, start, listener);
              // Any pending node clears the flag. With none, a container whose parent has no item
              // role sets it to true; inside an item-role parent it is true unless exactly one
              // node matched, so two matches there give true.
              if(listener.pendingNodes.size() > 0)
                listener.flagged = false;
              else {
                // The owner of the operand's printSubkind end must be a prefix node, otherwise the
                // dispatch throws.
                Token lst = operand.printSubkind().getOwner();
                if (!lst.isPrefixNode()) {
                  throw new RuntimeException("mais zut: " + lst.getDefaultWidth());
                }

                if(lst.getOwner() == null || !lst.getOwner().hasItemRole())
                  listener.flagged = true;
                else
                  listener.flagged = listener.matchedNodes.size() != 1;
              }
            }
          }
        }
        else if(level == 13 && listener.canEnter(token)) {
          // Enter case: the token two owner roots up must have kind 58, otherwise diagnostics are
          // printed and the dispatch throws.
          Token rhs = token.findOwnerRoot();
          Token target = rhs.findOwnerRoot();
          if (null == target || target.getKind() != 58) {
            System.out.println("BUG ... " + target + ", " + (target == null ? 99999 : target.getKind()) +
              ", cui: " + cacheItem.getName() + ", g.nv(): " + token.getKind());
            throw new RuntimeException("very weird " + target + ", " +
               (null != target ? target.getKind(): -9999));
          }

          Token start = target;
          // step back part by part to the operand (a move kind) the selector applies to
          while(null !=(target = target.getDepth())) {
            if(PropertyKinds.isMoveKind(target.getKind())) {
              break;
            }
          }

          // The scan starts at the first getDepth of the kind-58 token, so that token itself is
          // never picked; a chain with no move kind throws here.
          if(null == target) {
            throw new RuntimeException("very weird");
          }

          // Pairing cases reset with id 0 and no left or right token, so id-keyed listener
          // callbacks accept only id 0 for them.
          listener.reset(cacheItem, token, 0, stackTop, stackKind, null, null);
          // Both pairings add to the same tallies: first the next token with this one, then the
          // move-kind operand with the kind-58 start.
          tree.resolvePair(token.getNextBar(), token, listener);
          tree.resolvePair(target, start, listener);

          { // the tally used depends on whether the container's parent is a branch
            Token lst = token.getOwner();
            if (!lst.isPrefixNode()) {
              throw new RuntimeException("mais zut: " + lst.getDefaultWidth());
            }

            // Outside a branch (a top-level body has no parent) the pending tally decides the flag;
            // inside a branch the matched tally does. Either way the flag stays false only when the
            // count is exactly 1.
            if(lst.getOwner() == null || !lst.getOwner().hasItemRole())
              listener.flagged = listener.pendingNodes.size() != 1;
            else
              listener.flagged = listener.matchedNodes.size() != 1;
          }
        }
        else if(level == 16 && listener.canExit(token)) {
          // Exit case: the previous token must be kind 52, and its alias goes to resolveFamily.
          Token operand = token.getPreviousBar();
          if (operand.getKind() != 52) {
            throw new RuntimeException("huh?: " + operand + ", " + operand.getKind());
          }

          XString alias = operand.getAlias();
          listener.reset(cacheItem, token, token.getArity(), stackTop, stackKind, operand, token.printSubkind());
          tree.resolveFamily(alias, operand, listener);
        }
        else if(level == 11 && listener.canSkip(token)) {
          // Roles 11 and 12 expect a left token of kind 61 and 60 respectively. Each then pairs
          // the operand before it (the nearest move kind, part by part) with that left token.
          Token rhs = token.findOwnerRoot();
          if (null == rhs || rhs.getKind() != 61) {
            throw new RuntimeException("very weird");
          }

          Token start = rhs;
          while(null !=(rhs = rhs.getDepth())) {
            if(PropertyKinds.isMoveKind(rhs.getKind())) {
              break;
            }
          }
          if(null == rhs) {
            throw new RuntimeException("very weird");
          }

          listener.reset(cacheItem, token, 0, stackTop, stackKind, null, null);
          tree.resolvePair(rhs, start, listener);
        }
        else if(level == 17 && listener.canCall(token)) {
          // Call case: the kind-48 operand is paired with itself, while reset still gets the arity
          // and the printSubkind end.
          Token operand = token.getPreviousBar();
          if (operand.getKind() != 48) {
            throw new RuntimeException("huh?: " + operand + ", " + operand.getKind());
          }

          Token start = operand;

          listener.reset(cacheItem, token, token.getArity(), stackTop, stackKind, operand, token.printSubkind());
          tree.resolvePair(operand, start, listener);
        }
        else if(level == 12 && listener.canReturn(token)) {
          Token rhs = token.findOwnerRoot();
          if (null == rhs || rhs.getKind() != 60) {
            throw new RuntimeException("very weird");
          }

          Token start = rhs;
          while(null !=(rhs = rhs.getDepth())) {
            if(PropertyKinds.isMoveKind(rhs.getKind())) {
              break;
            }
          }
          if(null == rhs) {
            throw new RuntimeException("very weird");
          }

          listener.reset(cacheItem, token, 0, stackTop, stackKind, null, null);
          tree.resolvePair(rhs, start, listener);
        }

        return;
      }

      // Link cases: the linked token's kind picks one of two groups, and any other kind leaves the
      // listener untouched.
      Token top = token.getLink();
      int topAlias = top.getKind();

      if(topAlias == 46|| topAlias == 62 ||
          topAlias == 47 || topAlias == 63) {
        Token rhs = top;
        // Unlike the role cases, this scan tests top itself first, so a linked token that is
        // already a move kind is paired with itself.
        while (!PropertyKinds.isMoveKind(rhs.getKind())) {
          if (null == (rhs = rhs.getDepth()))
            break;
        }

        if (rhs == null) {
          throw new RuntimeException("very weird");
        }

        Token owner = token.getOwner();

        if(!owner.isPrefixNode()) {
          throw new RuntimeException("mais zut: " + owner.getDefaultWidth());
        }

        listener.reset(cacheItem, token, 0, stackTop, stackKind, null, null);
        tree.resolvePair(rhs, top, listener);

        // The same tally rule as the enter case decides flagged here.
        if(owner.getOwner() == null || !owner.getOwner().hasItemRole())
          listener.flagged = listener.pendingNodes.size() != 1;
        else
          listener.flagged = listener.matchedNodes.size() != 1;
      }
      else if(topAlias == 44 || topAlias == 50 ||
          topAlias == 45 || topAlias == 51) {
        // This group pairs the same way but leaves flagged at the false set by reset.
        Token rhs = top;
        while (!PropertyKinds.isMoveKind(rhs.getKind())) {
          if (null == (rhs = rhs.getDepth()))
            break;
        }
        if(null == rhs) {
          throw new RuntimeException("very weird");
        }

        listener.reset(cacheItem, token, 0, stackTop, stackKind, null, null);
        tree.resolvePair(rhs, top, listener);
      }
    }


    /**
     * Mirrors dispatchNode for SyntaxNode2, reading the isGroupStart, subkind and level fields
     * where dispatchNode calls setFlipped, getWidth and getKind. It has no try block of its own,
     * so a throw here ends the whole walkTree call rather than just this node.
     */
    private static void processTreeNode(CacheItem unit, SyntaxNode2 node,
            TypeRelation tree, WalkListener listener, SyntaxNode2 before, int last) {
      if(!node.isGroupStart) {
          return;
      }

      SyntaxNode2 top = null;
      if (!node.isThisRef() && !node.isSuperRef() || !listener.allowDescend()) {

        if(!node.isNameNode()) {
            return;
        }

        int id = node.subkind;

        if (id == 14 && listener.canReduce(node)) {
          SyntaxNode2 sc = (SyntaxNode2) node.getPreviousBar();
          XString alias = sc.getAlias();

          listener.reset(unit, node, node.getArity(), before, last, sc, node.printSubkind());
          tree.resolveSuper(alias, sc, listener);
        }
        else if(id == 15 && listener.canShift(node)) {
          SyntaxNode2 sc = (SyntaxNode2) node.getPreviousBar();
          SyntaxNode2 nmca = (SyntaxNode2) sc.findOwnerRoot();
          if (null == nmca || nmca.level != 55) {
            XString alias = sc.getAlias();
            listener.reset(unit, node, node.getArity(), before, last, sc,
                node.printSubkind());
            tree.resolveWith(alias, sc, listener);
          }
          else {
            if (nmca == null || nmca.level != 55) {
              throw new RuntimeException("very weird " + nmca + ", " +
                  (null != nmca ? nmca.level : -9999));
            }

            SyntaxNode2 start = nmca;
            XString alias = sc.getAlias();
            int arity = node.getArity();
            SyntaxNode2 end = (SyntaxNode2) node.printSubkind();
            listener.reset(unit, node, arity, before, last, sc, end);

            if (node != end) {
              tree.resolveWith(alias, sc, listener);
            }
            else {
              tree.resolveWith(alias, sc, listener);
              tree.resolvePair(nmca, start, listener);
              if(listener.pendingNodes.size() > 0)
                listener.flagged = false;
              else {
                Token lst = sc.printSubkind().getOwner();
                if (!lst.isPrefixNode()) {
                  throw new RuntimeException("mais zut: " + lst.getDefaultWidth());
                }

                if(lst.getOwner() == null || !lst.getOwner().hasItemRole())
                  listener.flagged = true;
                else
                  listener.flagged = listener.matchedNodes.size() != 1;
              }
            }
          }
        }
        else if(id == 13 && listener.canEnter(node)) {
          // No null check is made on node.findOwnerRoot(), so a missing left token throws a
          // NullPointerException here before the kind-58 check.
          SyntaxNode2 rhs = (SyntaxNode2) node.findOwnerRoot().findOwnerRoot();
          if (null == rhs || rhs.level != 58) {
            System.out.println("BUG ... " + rhs + ", " + (rhs == null ? 99999 : rhs.getKind()) +
              ", cui: " + unit.getName() + ", g.nv(): " + node.getKind());
            throw new RuntimeException("very weird " + rhs + ", " +
               (null != rhs ? rhs.getKind(): -9999));
          }

          SyntaxNode2 start = rhs;
          // step back part by part to the operand (a move kind) the selector applies to
          while(null !=(rhs = (SyntaxNode2) rhs.getDepth())) {
            if(PropertyKinds.isMoveKind(rhs.level)) {
              break;
            }
          }

          if(null == rhs) {
            throw new RuntimeException("very weird");
          }

          listener.reset(unit, node, 0, before, last, null, null);
          tree.resolvePair(node.getNextBar(), node, listener);
          tree.resolvePair(rhs, start, listener);

          { // the tally used depends on whether the container's parent is a branch
            SyntaxNode2 lst = (SyntaxNode2) node.getOwner();
            if (!lst.isPrefixNode()) {
              throw new RuntimeException("mais zut: " + lst.getDefaultWidth());
            }

            if(lst.getOwner() == null || !lst.getOwner().hasItemRole())
              listener.flagged = listener.pendingNodes.size() != 1;
            else
              listener.flagged = listener.matchedNodes.size() != 1;
          }
        }
        else if(id == 16 && listener.canExit(node)) {
          SyntaxNode2 sc = (SyntaxNode2) node.getPreviousBar();
          if (sc.level != 52) {
            throw new RuntimeException("huh?: " + sc + ", " + sc.getKind());
          }

          XString alias = sc.getAlias();
          listener.reset(unit, node, node.getArity(), before, last, sc, (SyntaxNode2) node.printSubkind());
          tree.resolveFamily(alias, sc, listener);
        }
        else if(id == 11 && listener.canSkip(node)) {
          SyntaxNode2 target = (SyntaxNode2) node.findOwnerRoot();
          if (null == target || target.level != 61) {
            throw new RuntimeException("very weird");
          }

          SyntaxNode2 start = target;
          while(null !=(target = (SyntaxNode2) target.getDepth())) {
            if(PropertyKinds.isMoveKind(target.level)) {
              break;
            }
          }
          if(null == target) {
            throw new RuntimeException("very weird");
          }

          listener.reset(unit, node, 0, before, last, null, null);
          tree.resolvePair(target, start, listener);
        }
        else if(id == 17 && listener.canCall(node)) {
          SyntaxNode2 target = (SyntaxNode2) node.getPreviousBar();
          if (target.level != 48) {
            throw new RuntimeException("huh?: " + target + ", " + target.getKind());
          }

          SyntaxNode2 start = target;

          listener.reset(unit, node, node.getArity(), before, last, target, node.printSubkind());
          tree.resolvePair(target, start, listener);
        }
        else if(id == 12 && listener.canReturn(node)) {
          SyntaxNode2 rhs = (SyntaxNode2) node.findOwnerRoot();
          if (null == rhs || rhs.level != 60) {
            throw new RuntimeException("very weird");
          }

          SyntaxNode2 start = rhs;
          while(null !=(rhs = (SyntaxNode2) rhs.getDepth())) {
            if(PropertyKinds.isMoveKind(rhs.level)) {
              break;
            }
          }
          if(null == rhs) {
            throw new RuntimeException("very weird");
          }

          listener.reset(unit, node, 0, before, last, null, null);
          tree.resolvePair(rhs, start, listener);
        }

        return;
      }

      // For this/super references with descent allowed, the linked node's level field picks the
      // group, as the kind does in dispatchNode.
      top = (SyntaxNode2) node.getLink();
      int topAlias = top.level;

      if(topAlias == 46|| topAlias == 62 ||
          topAlias == 47 || topAlias == 63) {
        SyntaxNode2 rhs = top;
        while (!PropertyKinds.isMoveKind(rhs.level)) {
          if (null == (rhs = (SyntaxNode2) rhs.getDepth()))
            break;
        }

        if (rhs == null) {
          throw new RuntimeException("very weird");
        }

        Token owner = node.getOwner();

        if(!owner.isPrefixNode()) {
          throw new RuntimeException("mais zut: " + owner.getDefaultWidth());
        }

        listener.reset(unit, node, 0, before, last, null, null);
        tree.resolvePair(rhs, top, listener);

        if(owner.getOwner() == null || !owner.getOwner().hasItemRole())
          listener.flagged = listener.pendingNodes.size() != 1;
        else
          listener.flagged = listener.matchedNodes.size() != 1;
      }
      else if(topAlias == 44 || topAlias == 50 ||
          topAlias == 45 || topAlias == 51) {
        SyntaxNode2 rhs = top;
        while (!PropertyKinds.isMoveKind(rhs.level)) {
          if (null == (rhs = (SyntaxNode2) rhs.getDepth()))
            break;
        }
        if(null == rhs) {
          throw new RuntimeException("very weird");
        }

        listener.reset(unit, node, 0, before, last, null, null);
        tree.resolvePair(rhs, top, listener);
      }
    }


    /**
     * Catches any Throwable from the walk and prints it, so an error at one node abandons the rest
     * of the range while the caller carries on normally.
     */
    public static void walkTree(Query query, TypeRelation tree, CacheItem cacheItem,
            SyntaxNode2 begin, SyntaxNode2 end, WalkListener listener, ObjectCache cache) {
        try{
            walkTreeImpl(query, tree, cacheItem, begin, end, listener, cache);
        } catch (Throwable ex) {
            System.out.println("Serious error, please report: ");
            ex.printStackTrace();
        }
    }

    private static void walkTreeImpl(Query query, TypeRelation tree,
          CacheItem cacheItem, SyntaxNode2 begin, SyntaxNode2 end, WalkListener listener,
          ObjectCache cache) {

        // Precondition: begin is at row 0, or setFlipped() is true for it and its kind is nonzero;
        // its row also must not exceed end's row. Otherwise the call throws before the cache is
        // touched.
        if (0 != begin.clearRow() &&
            (!begin.setFlipped() || 0 == begin.getKind())) {
          throw new RuntimeException("wrong use");
        }

        if (begin.clearRow() > end.clearRow())
          throw new RuntimeException("wrong use: " + begin.clearRow() + ">" + end.clearRow());

        SyntaxNode2 node = begin;

        // Clearing first keeps context from an earlier walk from leaking into this one.
        cache.clear();
        int topKind = 0;
        SyntaxNode2 previous = null;
        SyntaxNode2 top = null;

        // visits the nodes up to and including end
        while(null != node) {
          // Cancellation is checked before each node, so processing stops before the next node
          // once the query reports cancelled.
          if(query != null && query.isCancelled())return;

          // The break comes one step after end was processed, which makes end inclusive; if end is
          // never met, the walk runs until nextToken returns null.
          if (previous == end) {
            break;
          }

          // A boundary node closes its scope only when the next node is reached: the stack is
          // popped and the context falls back to the entry below, or to null and kind 0 when
          // empty.
          if (null != previous && previous.isBoundary) {
            cache.pop();
            top = (SyntaxNode2) cache.peek();
            topKind = (null != top ? top.level : 0);
          }

          // A node with a nonzero level pushes itself and so is its own context; for example, a
          // level-7 node is top with kind 7 for its own dispatch and for the level-0 nodes after
          // it, until a boundary pops it.
          if(node.level != 0) {
            cache.push(node);
            topKind = node.level;
          }
          top = (SyntaxNode2) cache.peek();
          // Walks leave listener.enabled as the caller set it, unlike processNode.
          processTreeNode(cacheItem, node, tree, listener, top, topKind);

          previous = node;
          node = node.nextToken();
        }
    }

    /** walk the siblings from begin to end, and the bodies of those that have one */
    public static void walkRange(Query query, TypeRelation tree, CacheItem cacheItem,
        Token begin, Token end, WalkListener listener, ObjectCache cache) {
      // Same preconditions as walkTreeImpl, checked through Token methods.
      if (0 != begin.clearRow() && (!begin.setFlipped() || begin.getKind() == 0))
            throw new RuntimeException("wrong use: " + begin.clearRow() + ", " + begin.setFlipped() + ", " + begin.getKind());
      if(begin.clearRow() > end.clearRow())
        throw new RuntimeException("wrong use: " + begin.clearRow() + ">" + end.clearRow());

      // Cleared once here; every nested body walk then shares this cache as one stack.
      cache.clear();
      walkSiblings(query, tree, cacheItem, begin, end, listener, cache);
    }

    // visits the nodes up to and including end, descending into nodes with a body
    private static void walkSiblings(Query query, TypeRelation tree,
        CacheItem cacheItem, Token begin, Token end, WalkListener listener,
        ObjectCache cache) {
      // Context starts from what the shared cache already holds, so a body walk sees its enclosing
      // prefix node as top when that node has a nonzero kind.
      int topKind = cache.peek() == null ? 0 : ((Token) cache.peek()).getKind();
      Token previous = null;
      Token top = null;
      for (Token node = begin; node != null; node = node.getNextNode()) {
        // A cancelled query returns from this level only; each enclosing walkSiblings checks again
        // before its next node.
        if(query != null && query.isCancelled())return;

        if(previous == end) {
          break;
        }

        // If clearFlipped() returns true on the previous token, its scope has ended, and the stack
        // is popped before this node is handled.
        if(null != previous &&
            previous.clearFlipped()) {
          cache.pop();
          top = (Token) cache.peek();
          topKind = (null != top ? top.getKind(): 0);
        }

        if(node.getKind() != 0) {
          cache.push(node);
          topKind = node.getKind();
        }
        top = (Token) cache.peek();

        // A prefix node is not dispatched itself; its body, from forwardItem to backwardItem, is
        // walked recursively with the same cache. Other tokens go through processNodeGuarded, so a
        // throw skips only that token.
        if(node.isPrefixNode())
          walkSubtree(query, tree, cacheItem, node, listener, cache);
        else
          processNodeGuarded(cacheItem, node, tree, listener, top, topKind);
        previous = node;
      }
    }

    /** walk a subtree */
    public static void walkFrom(Query query, TypeRelation tree, CacheItem cacheItem,
        Token node, WalkListener listener, ObjectCache cache) {
      // The prefix node is not pushed, so its body starts with an empty context: top null and kind
      // 0.
      if (node.isPrefixNode()) {
        cache.clear();
        walkSubtree(query, tree, cacheItem, node, listener, cache);
      }
      else
        throw new RuntimeException("wrong use");
    }

    private static void walkSubtree(Query query, TypeRelation tree, CacheItem cacheItem,
        Token node, WalkListener listener, ObjectCache cache) {
      // When isPrefixEnd() is true, nothing is walked.
      if (node.isPrefixNode() && !node.isPrefixEnd()) {
        walkSiblings(query, tree, cacheItem, node.forwardItem(), node.backwardItem(), listener, cache);
      }
    }
}
