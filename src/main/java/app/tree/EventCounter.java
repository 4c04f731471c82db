package app.tree;

import app.model.Node;
import ops.range.NoOpRangeOps;

/**
 * Counts tree edit events. Some events also reprocess the nodes between a node and its partner
 * through the owner.
 */
class EventCounter extends NoOpRangeOps {

    public final ParseContext owner;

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

    public long opCount    = 0;
    public long auxCount   = 0;

    /**
     * flagS and flagT are never read or written in this class.
     */
    int flagS = 0;
    int flagT = 0;
    public EventCounter(ParseContext owner) {
        this.owner = owner;
    }


    // ================================================================
    //  Range events (4-arg)
    // ================================================================

    public void onEventA(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventB(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventC(Node first, int firstIndex, Node second, int secondIndex) {
        insertCount++;
    }

    public void onEventD(Node first, int firstIndex, Node second, int secondIndex) {
        removeCount++;
    }

    public void onEventE(Node first, int firstIndex, Node second, int secondIndex) {
        assignCount++;
        // This reprocesses after the second node of the pair, not the first.
        refreshAfter(second);
    }

    public void onEventF(Node first, int firstIndex, Node second, int secondIndex) {
        moveCount++;
        refreshAfter(second);
    }

    // Reprocesses the nodes between the given node and its partner.
    private void refreshAfter(Node leadNode) {
        SyntaxNode2 n = (SyntaxNode2) leadNode;
        // The owner's range excludes the node and its partner. For example, index 3 with its
        // partner at 8 reprocesses 4 to 7.
        owner.processRange(n.index + 1, n.parent8.index - 1);
    }

    public void onEventG(Node first, int firstIndex, Node second, int secondIndex) {
        swapCount++;
    }

    public void onEventH(Node first, int firstIndex, Node second, int secondIndex) {
        rotateCount++;
    }

    public void onEventI(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventJ(Node first, int firstIndex, Node second, int secondIndex) {
        joinCount++;
    }

    public void onEventK(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventL(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventM(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventN(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventO(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventP(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventQ(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventR(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventS(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventT(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }


    // ================================================================
    //  Three-node events (6-arg)
    // ================================================================

    public void onEventA(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }

    public void onEventB(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }

    public void onEventC(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }

    public void onEventD(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }

    public void onEventE(Node first, int firstIndex, Node second, int secondIndex, Node third, int thirdIndex) {
        opCount++;
    }


    // ================================================================
    //  Further range events (4-arg)
    // ================================================================

    public void onEventU(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventV(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventW(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventX(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventY(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }

    public void onEventZ(Node first, int firstIndex, Node second, int secondIndex) {
        opCount++;
    }


    // ================================================================
    //  Uppercase range events (4-arg)
    // ================================================================

    public void onEventA_upper(Node first, int firstIndex, Node second, int secondIndex) {
        auxCount++;
    }

    public void onEventB_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventC_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventD_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventE_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventF_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventG_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventH_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventI_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventJ_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventK_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventL_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventM_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventN_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventP_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventQ_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventR_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventS_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventT_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventU_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventV_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventW_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventX_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventY_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventZ_upper(Node first, int firstIndex, Node second, int secondIndex) {
    }


    // ================================================================
    //  Two-letter range events (4-arg, ba–bl)
    // ================================================================

    public void onEventBa(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBb(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBc(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBd(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBe(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBf(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBg(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBh(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBi(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBj(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBk(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBl(Node first, int firstIndex, Node second, int secondIndex) {
    }


    // ================================================================
    //  Mixed events
    // ================================================================

    public void onEventA(Node node, int idx) {
    }

    public void onEventBm(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBn(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBo(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBp(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventBr(Node first, int firstIndex, Node second, int secondIndex) {
    }

    public void onEventB(Node node, int idx) {
    }

    public void onEventC(Node node, int idx) {
    }

    public void onEventD(Node node, int idx) {
    }

    public void onEventE(Node node, int idx) {
    }

    public void onEventF(Node node, int idx) {
    }


    // ================================================================
    //  Single-node events (2-arg)
    // ================================================================

    public void onEventL(Node node, int idx) {
        flipCount++;
        refreshBefore(node);
    }

    public void onEventM(Node node, int idx) {
        refreshBefore(node);
    }

    public void onEventG(Node node, int idx) {
    }

    public void onEventI(Node node, int idx) {
    }

    public void onEventJ(Node node, int idx) {
        shiftCount++;
        refreshBefore(node);
    }

    public void onEventK(Node node, int idx) {
        gutCount++;
        refreshBefore(node);
    }

    public void onEventQ(Node node, int idx) {
        trimCount++;
        refreshBefore(node);
    }

    public void onEventP(Node node, int idx) {
        clearCount++;
        refreshBefore(node);
    }

    public void onEventO(Node node, int idx) {
        clearCount++;
        refreshBefore(node);
    }

    public void onEventH(Node node, int idx) {
        dropCount++;
        refreshAfter(node);
    }

    // Reprocesses the nodes between the given node and its partner.
    private void refreshBefore(Node leadNode) {
        // This is identical to refreshAfter; the two names are only used to tell the call sites
        // apart.
        SyntaxNode2 n = (SyntaxNode2) leadNode;
        owner.processRange(n.index + 1, n.parent8.index - 1);
    }

    public void onEventR(Node node, int idx) {
    }

    public void onEventS(Node node, int idx) {
    }

    public void onEventT(Node node, int idx) {
    }

    public void onEventU(Node node, int idx) {
    }

    public void onEventV(Node node, int idx) {
    }

    public void onEventX(Node node, int idx) {
    }

    public void onEventY(Node node, int idx) {
    }

    public void onEventW(Node node, int idx) {
    }
}
