/*
 * Receives parse events by overriding the hooks of NoOpRangeOps and keeps tallies of them in
 * public counters that callers read directly. Some 4-argument and 2-argument hooks bump a
 * dedicated counter, the generic 4-argument hooks and the 6-argument hooks bump opCount, opUpperA
 * bumps auxCount, and the rest do nothing. Several hooks also ask the owning ParseContext to
 * process the index range lying strictly inside a node and its parent8 partner, so the counter
 * both records and reacts to events. Nothing in this class resets a counter, so the tallies only
 * grow over the object's life.
 */
package app.tree;

import app.tree.Node;
import ops.range.NoOpRangeOps;

class EventCounter extends NoOpRangeOps {

    /**
     * ParseContext whose processRange is called by the refresh helpers; it is fixed in the
     * constructor and must be non-null before any refreshing hook fires.
     */
    public final ParseContext owner;

    /**
     * Per-event tallies that only ever increase here, so counting a new run from zero needs a
     * fresh EventCounter.
     */
    public int assignCount = 0;
    public int moveCount   = 0;
    public int insertCount = 0;
    public int removeCount = 0;
    public int swapCount   = 0;
    public int rotateCount = 0;
    public int splitCount  = 0;
    public int mergeCount  = 0;
    public int joinCount   = 0;
    public int dropCount   = 0;
    public int trimCount   = 0;
    public int shiftCount  = 0;
    public int gutCount    = 0;
    public int flipCount   = 0;
    public int clearCount  = 0;

    /**
     * opCount is shared by the generic 4-argument hooks and the 6-argument overloads alike, so it
     * shows how many such events arrived but not which ones.
     */
    public long opCount    = 0;
    /**
     * Bumped only by opUpperA.
     */
    public long auxCount   = 0;

    int flagS = 0;
    int flagT = 0;
    public EventCounter(ParseContext owner) {
        this.owner = owner;
    }


    // ================================================================
    //  Range events (4-arg)
    // ================================================================

    public void opA(Node first, int firstIndex, Node second, int secondIndex) {
    }

    /**
     * Hooks left empty, like this one, accept the event without any count or refresh.
     */
    public void opB(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opC(Node first, int firstIndex, Node second, int secondIndex) {
        insertCount++;
    }

    public void opD(Node first, int firstIndex, Node second, int secondIndex) {
        removeCount++;
    }

    public void opE(Node first, int firstIndex, Node second, int secondIndex) {
        // Counts the event, then refreshes the interior of the second node rather than the first;
        // second must be a SyntaxNode2 with a non-null parent8.
        assignCount++;
        refreshAfter(second);
    }

    public void opF(Node first, int firstIndex, Node second, int secondIndex) {
        // Same pattern as opE, tallied in moveCount, with the refresh again keyed on second.
        moveCount++;
        refreshAfter(second);
    }

    // Reprocesses the nodes between the given node and its partner.
    private void refreshAfter(Node leadNode) {
        // The cast throws ClassCastException for any node that is not a SyntaxNode2, and a null
        // parent8 makes the next line throw NullPointerException.
        SyntaxNode2 n = (SyntaxNode2) leadNode;
        // Both bounds exclude the lead node and its partner: with n.index 4 and parent8.index 9
        // the call is processRange(5, 8). If the partner sits right after the node, at 5, the call
        // is still made as processRange(5, 4), with low above high.
        owner.processRange(n.index + 1, n.parent8.index - 1);
    }

    public void opG(Node first, int firstIndex, Node second, int secondIndex) {
        swapCount++;
    }

    public void opH(Node first, int firstIndex, Node second, int secondIndex) {
        rotateCount++;
    }

    public void opI(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opJ(Node first, int firstIndex, Node second, int secondIndex) {
        joinCount++;
    }

    public void opK(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opL(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opM(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opN(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opO(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opP(Node first, int firstIndex, Node second, int secondIndex) {
        // The generic hooks opP through opT, and opU through opZ further down, all fold into the
        // single opCount tally.
        opCount++;
    }

    public void opQ(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opR(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opS(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opT(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }


    // ================================================================
    //  Three-node events (6-arg)
    // ================================================================

    public void opA(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        // The 6-argument overloads share names with the 4-argument hooks but not their counters:
        // each only bumps opCount, so a call to the 6-argument opE leaves assignCount untouched.
        opCount++;
    }

    public void opB(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }

    public void opC(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }

    public void opD(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }

    public void opE(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }


    // ================================================================
    //  Further range events (4-arg)
    // ================================================================

    public void opU(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opV(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opW(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opX(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opY(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void opZ(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }


    // ================================================================
    //  Uppercase range events (4-arg)
    // ================================================================

    public void opUpperA(Node first, int firstIndex, Node second, int secondIndex) {
        // The only uppercase hook with an effect; every other opUpper hook below is empty.
        auxCount++;
    }

    public void opUpperB(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperC(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperD(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperE(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperF(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperG(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperH(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperI(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperJ(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperK(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperL(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperM(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperN(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperP(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperQ(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperR(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperS(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperT(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperU(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperV(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperW(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperX(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperY(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opUpperZ(Node first, int firstIndex, Node second, int secondIndex) {
    }


    // ================================================================
    //  Two-letter range events (4-arg, ba–bl)
    // ================================================================

    public void opBa(Node first, int firstIndex, Node second, int secondIndex) {
    }

    /**
     * The two-letter range hooks opBa through opBr are all empty, so these events leave every
     * counter unchanged.
     */
    public void opBb(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBc(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBd(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBe(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBf(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBg(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBh(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBi(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBj(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBk(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBl(Node first, int firstIndex, Node second, int secondIndex) {
    }


    // ================================================================
    //  Mixed events
    // ================================================================

    public void opA(Node node, int idx) {
    }

    public void opBm(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBn(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBo(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBp(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void opBr(Node first, int firstIndex, Node second, int secondIndex) {
    }

    /**
     * The 2-argument overloads of opB to opF are empty, so single-node events under these names
     * are neither counted nor refreshed.
     */
    public void opB(Node node, int idx) {
    }

    public void opC(Node node, int idx) {
    }

    public void opD(Node node, int idx) {
    }

    public void opE(Node node, int idx) {
    }

    public void opF(Node node, int idx) {
    }


    // ================================================================
    //  Single-node events (2-arg)
    // ================================================================

    public void opL(Node node, int idx) {
        // Counts into flipCount and refreshes the interior of node, using the same index
        // arithmetic as refreshAfter.
        flipCount++;
        refreshBefore(node);
    }

    public void opM(Node node, int idx) {
        // Refreshes without counting, so processRange can be called more often than the tallied
        // events suggest.
        refreshBefore(node);
    }

    public void opG(Node node, int idx) {
    }

    public void opI(Node node, int idx) {
    }

    public void opJ(Node node, int idx) {
        shiftCount++;
        refreshBefore(node);
    }

    public void opK(Node node, int idx) {
        gutCount++;
        refreshBefore(node);
    }

    public void opQ(Node node, int idx) {
        trimCount++;
        refreshBefore(node);
    }

    public void opP(Node node, int idx) {
        // opP and opO both add to clearCount, so clearCount alone cannot tell the two events
        // apart.
        clearCount++;
        refreshBefore(node);
    }

    public void opO(Node node, int idx) {
        clearCount++;
        refreshBefore(node);
    }

    public void opH(Node node, int idx) {
        dropCount++;
        // opH reaches processRange through refreshAfter rather than refreshBefore; both helpers
        // compute the bounds the same way.
        refreshAfter(node);
    }

    // Reprocesses the nodes between the given node and its partner.
    private void refreshBefore(Node leadNode) {
        // Same preconditions as refreshAfter: node must be a SyntaxNode2 with a non-null parent8,
        // or the cast or the field read throws.
        SyntaxNode2 n = (SyntaxNode2) leadNode;
        // Example: a node at index 12 whose parent8 is at 20 gives processRange(13, 19).
        owner.processRange(n.index + 1, n.parent8.index - 1);
    }

    /**
     * The remaining 2-argument hooks, opR to opW, like opG and opI above, do nothing, so these
     * events pass through uncounted.
     */
    public void opR(Node node, int idx) {
    }

    public void opS(Node node, int idx) {
    }

    public void opT(Node node, int idx) {
    }

    public void opU(Node node, int idx) {
    }

    public void opV(Node node, int idx) {
    }

    public void opX(Node node, int idx) {
    }

    public void opY(Node node, int idx) {
    }

    public void opW(Node node, int idx) {
    }
}
