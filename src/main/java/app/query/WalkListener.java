/*
 * Collects the results of one TypeRelation resolution for a single anchor token. TreeWalker calls
 * reset with the token and its context, then the relation invokes callbacks. Each callback accepts
 * a result only when it concerns the anchor, appends it to matchedNodes or pendingNodes and, while
 * enabled, passes each entry to onVisit with a visit code. The can* and allowDescend hooks, each
 * true here, let subclasses steer which TreeWalker cases run.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.Token;
import app.types.TypeRelation;
import naja.buffer.ObjectList;
import naja.table.XString;

/**
 * Listener that records the matches found for one visited node and
 * reports them through onVisit while enabled.
 */
public class WalkListener extends TypeRelation.Listener {

    /**
     * Tallies that TreeWalker reads after resolving to set flagged; only reset clears them, so
     * they grow across every callback in between.
     */
    public final ObjectList matchedNodes = new ObjectList(20);
    public final ObjectList pendingNodes = new ObjectList(20);
    /**
     * Written by TreeWalker after some resolutions; reset puts it back to false.
     */
    public boolean flagged = false;

    private CacheItem session = null;
    private Token anchor = null;
    /**
     * Holds the id given to reset, which TreeWalker sets to the token's arity or to 0; id-keyed
     * callbacks compare against it.
     */
    private int anchorId = -1;
    private Token context;
    private int contextId;
    private Token leftNode, rightNode;
    /**
     * When false, callbacks still record into the tallies but skip onMatch and onVisit;
     * processNode clears it for the length of its dispatch.
     */
    public boolean enabled = true;

    public WalkListener() {
    }

    /**
     * Must run before each resolution, since the callbacks filter on the anchor and append to the
     * lists without clearing them.
     */
    public final void reset(CacheItem cacheItem, Token node,
        int nodeId, Token top, int topKind, Token left, Token right) {
        session = cacheItem;
        anchor = node;
        anchorId = nodeId;
        context = top;
        contextId = topKind;
        leftNode = left;
        rightNode = right;
        matchedNodes.clear();
        pendingNodes.clear();
        flagged = false;
    }

    private void notifyEach(ObjectList list, int id) {
        if(null == list || list.size() <= 0) {
            return;
        }

        for(int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            onVisit(anchor, item, id);
        }
    }

    private void notifyAnchor(Object match, int id) {
        onVisit(anchor, match, id);
    }

    /**
     * Called once for each accepted descriptor while enabled; does nothing by default.
     */
    protected void onMatch() {}

    // called for each reported match of the anchor node
    protected void onVisit(Token node, Object match, int id) {}

    public void onIndex(int index) {
    }

    /**
     * Records the alias only when the id equals anchorId; a null alias is ignored.
     */
    public void onDescriptor(int id, XString alias) {
      if (id == anchorId && (alias != null)) {
        matchedNodes.add(alias);
        if(enabled) onMatch();
      }
    }

    /**
     * Callbacks keyed by id are filtered by anchorId, and those keyed by source by the anchor's
     * identity. An empty or null list is skipped; otherwise its entries are recorded in the
     * matched nodes, even when disabled.
     */
    public void onExit(int clientId, ObjectList alt) {
      if (clientId != anchorId) return;
      if (alt == null || alt.size() <= 0) {
        return;
      }

      matchedNodes.addAll(alt);
      if(!enabled) return;

      // The visit code is derived from the context and the left and right tokens saved by reset.
      notifyEach(alt,
          VisitCodes.exitCode(context, contextId, anchor, leftNode, rightNode));
    }

    public void onLink(Object source, Object match) {
      if(source != anchor) return;
      if(match == null) return;
      matchedNodes.add(match);
      if(!enabled) return;

      notifyAnchor(match, 19);
    }

    public void onUnlink(Object source, Object match) {
      if(source != anchor) return;
      if(match == null) return;
      matchedNodes.add(match);
      if(!enabled) return;

      notifyAnchor(match, 20);
    }

    public void onFinish(Object source, ObjectList alt) {
      // Row-keyed callbacks accept a source only on the row right after the anchor's: with the
      // anchor on row 7, a source on row 8 passes and one on row 7 does not.
      if(((Token)source).clearRow() -1 != anchor.clearRow())
          return;

      if (null == alt || alt.size() <= 0) {
        return;
      }

      // These entries go to pendingNodes, the tally TreeWalker reads when the container's parent
      // has no item role.
      pendingNodes.addAll(alt);
      if(!enabled) return;

      notifyEach(alt, 29);
    }

    public void onPair(Object source, Object alt, ObjectList list) {
      if(((Token)source).clearRow() -1 != anchor.clearRow())
          return;

      // Unlike the other callbacks, alt is recorded without any size gate; the list's entries
      // go to the pending nodes.
      if (list != null && list.size() > 0) {
        pendingNodes.addAll(list);
      }

      if(alt != null) matchedNodes.add(alt);

      if(enabled && list != null && list.size() > 0)
        notifyEach(list, 30);
    }

    /**
     * Behaves like onPair except for the visit code it reports.
     */
    public void onPairDone(Object source, Object alt, ObjectList list) {
      if(((Token)source).clearRow() -1 != anchor.clearRow())
            return;

      if (list != null && list.size() > 0) {
        pendingNodes.addAll(list);
      }

      if(alt != null) matchedNodes.add(alt);

      if(enabled && list != null && list.size() > 0)
        notifyEach(list, 31);
    }


    public void onMember(int clientId, ObjectList alt) {
      if (clientId != anchorId) return;
      if (alt == null || alt.size() <= 0) {
        return;
      }
      matchedNodes.addAll(alt);
      if(!enabled) return;

      notifyEach(alt, 25);
    }

    public void onSkip(Object source, ObjectList alt) {
      if(source != anchor) return;
      if (null == alt || alt.size() <= 0) {
        return;
      }
      matchedNodes.addAll(alt);
      if(!enabled) return;

      notifyEach(alt, 25);
    }

    public void onEnter(int likelyPar, ObjectList list) {
      if(likelyPar != anchorId) return;
      if(null == list || list.size() <= 0)
        return;

      matchedNodes.addAll(list);
      if(!enabled) return;

      notifyEach(list,
          VisitCodes.enterCode(context, contextId, anchor, leftNode, rightNode));
    }

    public void onCandidate(Object source, ObjectList alternatives) {
      if(source != anchor) return;
      if(alternatives == null || alternatives.size() <= 0) return;

      matchedNodes.addAll(alternatives);
      if(!enabled) return;

      // Identity-keyed like onLink, but reported with the enter code built from reset's context.
      notifyEach(alternatives,
          VisitCodes.enterCode(context, contextId, anchor, leftNode, rightNode));
    }

    /**
     * Returning false sends this/super references through TreeWalker's role cases instead of the
     * link-kind cases.
     */
    public boolean allowDescend() {
        return true;
    }

    /**
     * Overriding a can* gate to return false makes TreeWalker skip that case without resetting the
     * listener.
     */
    public boolean canEnter(Token node) {
        return true;
    }

    public boolean canCall(Token node) {
        return true;
    }

    public boolean canExit(Token node) {
        return true;
    }

    public boolean canReduce(Token node) {
        return true;
    }

    public boolean canShift(Token node) {
        return true;
    }

    public boolean canSkip(Token node) {
        return true;
    }

    public boolean canReturn(Token node) {
        return true;
    }
}
