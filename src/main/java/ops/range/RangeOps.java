/*
 * Declares a large set of operations that each take one, two or three node-and-offset positions,
 * mostly returning nothing, for subclasses to implement. Most are abstract. Exactly three,
 * opUpperO, opBq and the single-position opN, are final and return the constant -17 without
 * reading their arguments, so no subclass can change them. Names are overloaded by arity: opA
 * through opE exist with one, two and three positions, and many other letters have both a
 * one-position and a two-position form.
 */
package ops.range;

import app.tree.Node;

public abstract class RangeOps extends Parsable {
    /**
     * Two-position form: the parameters come as (node, offset) pairs, and nothing here orders or
     * checks the two pairs, so each implementation decides how the positions relate and how it
     * treats null.
     */
    public abstract void opA(Node node, int offset, Node node2, int offset2);

    public abstract void opB(Node node, int offset, Node node2, int offset2);

    public abstract void opC(Node node, int offset, Node node2, int offset2);

    public abstract void opD(Node node, int offset, Node node2, int offset2);

    public abstract void opE(Node node, int offset, Node node2, int offset2);

    public abstract void opF(Node node, int offset, Node node2, int offset2);

    public abstract void opG(Node node, int offset, Node node2, int offset2);

    public abstract void opH(Node node, int offset, Node node2, int offset2);

    public abstract void opI(Node node, int offset, Node node2, int offset2);

    public abstract void opJ(Node node, int offset, Node node2, int offset2);

    public abstract void opK(Node node, int offset, Node node2, int offset2);

    public abstract void opL(Node node, int offset, Node node2, int offset2);

    public abstract void opM(Node node, int offset, Node node2, int offset2);

    public abstract void opN(Node node, int offset, Node node2, int offset2);

    public abstract void opO(Node node, int offset, Node node2, int offset2);

    public abstract void opP(Node node, int offset, Node node2, int offset2);

    public abstract void opQ(Node node, int offset, Node node2, int offset2);

    public abstract void opR(Node node, int offset, Node node2, int offset2);

    public abstract void opS(Node node, int offset, Node node2, int offset2);

    public abstract void opT(Node node, int offset, Node node2, int offset2);

    /**
     * Three-position overloads exist only for opA through opE; a call with three pairs resolves
     * here by parameter count, not to the two-position methods of the same names.
     */
    public abstract void opA(Node node, int offset, Node node2, int offset2, Node node3, int offset3);

    public abstract void opB(Node node, int offset, Node node2, int offset2, Node node3, int offset3);

    public abstract void opC(Node node, int offset, Node node2, int offset2, Node node3, int offset3);

    public abstract void opD(Node node, int offset, Node node2, int offset2, Node node3, int offset3);

    public abstract void opE(Node node, int offset, Node node2, int offset2, Node node3, int offset3);

    /**
     * Two-position declarations resume with opU through opZ; their place in the class has no
     * bearing on overload resolution.
     */
    public abstract void opU(Node node, int offset, Node node2, int offset2);

    public abstract void opV(Node node, int offset, Node node2, int offset2);

    public abstract void opW(Node node, int offset, Node node2, int offset2);

    public abstract void opX(Node node, int offset, Node node2, int offset2);

    public abstract void opY(Node node, int offset, Node node2, int offset2);

    public abstract void opZ(Node node, int offset, Node node2, int offset2);

    /**
     * The upper-letter series runs opUpperA to opUpperZ, and every member except opUpperO must be
     * implemented.
     */
    public abstract void opUpperA(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperB(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperC(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperD(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperE(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperF(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperG(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperH(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperI(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperJ(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperK(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperL(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperM(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperN(Node node, int offset, Node node2, int offset2);

    /**
     * Final and fixed: returns -17 for any input, including null nodes and any offsets, and unlike
     * its neighbours it returns an int, so subclasses cannot supply their own version.
     */
    public final int opUpperO(Node node, int offset, Node node2, int offset2) {
        return -17;
    }

    public abstract void opUpperP(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperQ(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperR(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperS(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperT(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperU(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperV(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperW(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperX(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperY(Node node, int offset, Node node2, int offset2);

    public abstract void opUpperZ(Node node, int offset, Node node2, int offset2);

    /**
     * The Ba series runs through Br, and its members are abstract except opBq.
     */
    public abstract void opBa(Node node, int offset, Node node2, int offset2);

    public abstract void opBb(Node node, int offset, Node node2, int offset2);

    public abstract void opBc(Node node, int offset, Node node2, int offset2);

    public abstract void opBd(Node node, int offset, Node node2, int offset2);

    public abstract void opBe(Node node, int offset, Node node2, int offset2);

    public abstract void opBf(Node node, int offset, Node node2, int offset2);

    public abstract void opBg(Node node, int offset, Node node2, int offset2);

    public abstract void opBh(Node node, int offset, Node node2, int offset2);

    public abstract void opBi(Node node, int offset, Node node2, int offset2);

    public abstract void opBj(Node node, int offset, Node node2, int offset2);

    public abstract void opBk(Node node, int offset, Node node2, int offset2);

    public abstract void opBl(Node node, int offset, Node node2, int offset2);

    /**
     * Single-position opA is declared among the two-position methods; the parameter list alone
     * separates it from the two- and three-position opA.
     */
    public abstract void opA(Node node, int offset);

    public abstract void opBm(Node node, int offset, Node node2, int offset2);

    public abstract void opBn(Node node, int offset, Node node2, int offset2);

    public abstract void opBo(Node node, int offset, Node node2, int offset2);

    public abstract void opBp(Node node, int offset, Node node2, int offset2);

    /**
     * Like opUpperO, this returns -17 regardless of arguments and cannot be overridden.
     */
    public final int opBq(Node node, int offset, Node node2, int offset2) {
        return -17;
    }

    public abstract void opBr(Node node, int offset, Node node2, int offset2);

    /**
     * Single-position forms take one node and one offset; implementations get no second position
     * to pair it with.
     */
    public abstract void opB(Node node, int offset);

    public abstract void opC(Node node, int offset);

    public abstract void opD(Node node, int offset);

    public abstract void opE(Node node, int offset);

    public abstract void opF(Node node, int offset);

    public abstract void opG(Node node, int offset);

    public abstract void opH(Node node, int offset);

    public abstract void opI(Node node, int offset);

    public abstract void opJ(Node node, int offset);

    public abstract void opK(Node node, int offset);

    public abstract void opL(Node node, int offset);

    public abstract void opM(Node node, int offset);

    /**
     * The single-position opN is final and always returns -17, while the two-position opN stays
     * abstract, so the two overloads of one name behave quite differently.
     */
    public final int opN(Node node, int offset) {
        return -17;
    }

    public abstract void opO(Node node, int offset);

    public abstract void opP(Node node, int offset);

    public abstract void opQ(Node node, int offset);

    public abstract void opR(Node node, int offset);

    public abstract void opS(Node node, int offset);

    public abstract void opT(Node node, int offset);

    public abstract void opU(Node node, int offset);

    public abstract void opV(Node node, int offset);

    public abstract void opW(Node node, int offset);

    public abstract void opX(Node node, int offset);

    /**
     * Last abstract single-position method; a concrete subclass must provide it along with every
     * other abstract declaration above.
     */
    public abstract void opY(Node node, int offset);
}
