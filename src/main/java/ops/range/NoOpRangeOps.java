/*
 * Implements every abstract method declared in RangeOps with an empty body, so any call through a
 * RangeOps reference returns at once, changes nothing and checks none of its arguments. Null nodes
 * and any offset values, negative or out of range, are accepted without complaint. The three final
 * methods of RangeOps are inherited unchanged and still return -17. The class holds no fields, so
 * it can be shared and called in any order.
 */
package ops.range;

import app.tree.Node;

public class NoOpRangeOps extends RangeOps {
    /**
     * Two-position overloads opA through opT each discard both node-offset pairs, so a caller that
     * expects the nodes to change after the call finds them exactly as before.
     */
    @Override
    public void opA(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opB(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opC(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opD(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opE(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opF(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opG(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opH(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opI(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opJ(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opK(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opL(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opM(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opN(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opO(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opP(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opQ(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opR(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opS(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opT(Node node, int offset, Node node2, int offset2) {
    }

    /**
     * Three-position overloads of opA through opE are chosen by arity; like the two-position
     * methods of the same names they are empty, so the third node and offset are ignored too.
     */
    @Override
    public void opA(Node node, int offset, Node node2, int offset2, Node node3, int offset3) {
    }

    @Override
    public void opB(Node node, int offset, Node node2, int offset2, Node node3, int offset3) {
    }

    @Override
    public void opC(Node node, int offset, Node node2, int offset2, Node node3, int offset3) {
    }

    @Override
    public void opD(Node node, int offset, Node node2, int offset2, Node node3, int offset3) {
    }

    @Override
    public void opE(Node node, int offset, Node node2, int offset2, Node node3, int offset3) {
    }

    /**
     * The two-position opU through opZ follow the three-position group in the same order as
     * RangeOps; declaration order has no effect on dispatch.
     */
    @Override
    public void opU(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opV(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opW(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opX(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opY(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opZ(Node node, int offset, Node node2, int offset2) {
    }

    /**
     * Upper-letter group opUpperA to opUpperN. opUpperO is final in RangeOps and returns -17, so
     * it cannot be overridden and has no entry here.
     */
    @Override
    public void opUpperA(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperB(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperC(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperD(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperE(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperF(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperG(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperH(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperI(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperJ(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperK(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperL(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperM(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperN(Node node, int offset, Node node2, int offset2) {
    }

    /**
     * The upper-letter overrides resume at opUpperP, after the final opUpperO.
     */
    @Override
    public void opUpperP(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperQ(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperR(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperS(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperT(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperU(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperV(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperW(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperX(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperY(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opUpperZ(Node node, int offset, Node node2, int offset2) {
    }

    /**
     * The Ba to Bl group also ignores its arguments; nothing is dereferenced, so null nodes pass
     * through without a NullPointerException.
     */
    @Override
    public void opBa(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBb(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBc(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBd(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBe(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBf(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBg(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBh(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBi(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBj(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBk(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBl(Node node, int offset, Node node2, int offset2) {
    }

    /**
     * Single-position opA sits between two-position groups, as in RangeOps; it takes one node and
     * offset and does nothing with them.
     */
    @Override
    public void opA(Node node, int offset) {
    }

    /**
     * opBm through opBp are overridden, but opBq is final in RangeOps, so the next override after
     * opBp is opBr.
     */
    @Override
    public void opBm(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBn(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBo(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBp(Node node, int offset, Node node2, int offset2) {
    }

    @Override
    public void opBr(Node node, int offset, Node node2, int offset2) {
    }

    /**
     * From here to the end come single-position overloads, listed out of letter order; each one
     * matches exactly one abstract declaration by name and parameter list.
     */
    @Override
    public void opB(Node node, int offset) {
    }

    @Override
    public void opC(Node node, int offset) {
    }

    @Override
    public void opD(Node node, int offset) {
    }

    @Override
    public void opE(Node node, int offset) {
    }

    @Override
    public void opF(Node node, int offset) {
    }

    @Override
    public void opL(Node node, int offset) {
    }

    @Override
    public void opM(Node node, int offset) {
    }

    @Override
    public void opG(Node node, int offset) {
    }

    @Override
    public void opI(Node node, int offset) {
    }

    @Override
    public void opJ(Node node, int offset) {
    }

    @Override
    public void opK(Node node, int offset) {
    }

    @Override
    public void opQ(Node node, int offset) {
    }

    /**
     * There is no single-position opN here: RangeOps makes it final and returning -17, so calls to
     * it never reach this class's empty bodies.
     */
    @Override
    public void opO(Node node, int offset) {
    }

    @Override
    public void opP(Node node, int offset) {
    }

    @Override
    public void opH(Node node, int offset) {
    }

    @Override
    public void opR(Node node, int offset) {
    }

    @Override
    public void opS(Node node, int offset) {
    }

    @Override
    public void opT(Node node, int offset) {
    }

    /**
     * Because every body is empty, repeated or interleaved calls leave no state behind and need no
     * particular order.
     */
    @Override
    public void opU(Node node, int offset) {
    }

    @Override
    public void opV(Node node, int offset) {
    }

    @Override
    public void opX(Node node, int offset) {
    }

    @Override
    public void opY(Node node, int offset) {
    }

    /**
     * opW comes after opY but overrides the same-named abstract single-position method; with it,
     * every single-position abstract in RangeOps has a body here.
     */
    @Override
    public void opW(Node node, int offset) {
    }
}
