/*
 * An abstract base over RangeOps that turns operation calls into output records and tree changes.
 * Subclasses supply writeOp, writeRef, applyChange, applyMove and the two-argument opA, and the
 * concrete methods here only combine those. Most recording methods call writeOp with a fixed code
 * and then writeRef; the four-argument opC through opM then call applyChange, so the record is
 * written before its change is applied. Codes in use are 2 to 12, 20 to 34, 40 to 63 and 64. Names
 * are heavily overloaded, so the argument count and types at each call site decide which body
 * runs, and many overloads have empty bodies for subclasses to fill.
 */
package opcode.dispatch;

import app.tree.Node;
import ops.range.RangeOps;

public abstract class TreeWalker extends RangeOps {
	/**
	 * Subclasses must supply this form; the four- and six-argument opA overloads are separate
	 * methods and do not call it.
	 */
	public abstract void opA(Node scope, int key);

	/**
	 * opB passes scope, key, t and tEnd in that order, so key arrives as srcEnd and tEnd arrives
	 * as dstKey.
	 */
	protected abstract void applyMove(Node src, int srcEnd, Node dst, int dstKey);

	/**
	 * opC through opO call this last, after any record for the same call has been written.
	 */
	protected abstract void applyChange(Node t, int tEnd, Node s, int sEnd);

	/**
	 * Receives the node and the numeric code, and every record in this class begins with this
	 * call.
	 */
	protected abstract void writeOp(Node u, int belowOp);

	/**
	 * Always called right after writeOp; the node passed is usually the target, but opM, opU, opF
	 * and opV pass a different node.
	 */
	protected abstract void writeRef(Node e);



	/**
	 * The four-argument opA does nothing unless a subclass overrides it.
	 */
	public void opA(
		Node scope,
		int key,
		Node t,
		int tEnd
	) {
	}

	/**
	 * Final, so no subclass can redirect it, and it writes no record before the move.
	 */
	public final void opB(
			Node scope, int key, Node t, int tEnd) {
		// Calls applyMove directly. opA is not called from here.
		applyMove(scope, key, t, tEnd);
	}

	public void opC(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		// Code 2; opD through opL take the same three steps with codes 3 through 11.
		writeOp(u, 2);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opD(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 3);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opE(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 4);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opF(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 5);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opG(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 6);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opH(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 7);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opI(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 8);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opJ(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 9);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opK(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 10);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opL(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 11);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opM(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 12);
		// Unlike opC through opL, this writes u as the reference, not t.
		writeRef(u);
		applyChange(u, belowOp, t, tEnd);
	}

	public void opN(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		// opN and opO apply the change without writing any record, so nothing appears in the
		// output for them.
		applyChange(u, belowOp, t, tEnd);
	}

	public void opO(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		applyChange(u, belowOp, t, tEnd);
	}






	public void opP(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		// opP through opT write codes 20 through 24, with tgt as the reference, and apply no
		// change.
		writeOp(t, 20);
		writeRef(tgt);
	}

	public void opQ(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 21);
		writeRef(tgt);
	}

	public void opR(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 22);
		writeRef(tgt);
	}

	public void opS(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 23);
		writeRef(tgt);
	}

	public void opT(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 24);
		writeRef(tgt);
	}

	/**
	 * The six-argument opA through opE write codes 25 through 29; each record carries t and tgt.
	 */
	public void opA(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 25);
		writeRef(tgt);
	}

	public void opB(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 26);
		writeRef(tgt);
	}

	public void opC(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 27);
		writeRef(tgt);
	}

	public void opD(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 28);
		writeRef(tgt);
	}

	public void opE(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 29);
		writeRef(tgt);
	}

	public void opU(Node t,
		int tEnd, Node arms, int armsEnd) {
		// Code 30 uses t itself as the reference instead of the arms node.
		writeOp(t, 30);
		writeRef(t);
	}

	public void opV(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		// opV through opY continue with codes 31 through 34, after opU's 30.
		writeOp(t, 31);
		writeRef(tgt);
	}

	public void opW(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 32);
		writeRef(tgt);
	}

	public void opX(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 33);
		writeRef(tgt);
	}

	public void opY(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 34);
		writeRef(tgt);
	}

	/**
	 * opZ, opUpperA and opUpperB do nothing by default.
	 */
	public void opZ(Node scope, int key, Node t, int tEnd) {
	}

	public void opUpperA(Node scope, int key, Node t, int tEnd) {
	}

	public void opUpperB(Node scope, int key, Node t, int tEnd) {
	}

	public void opUpperC(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		// opUpperC onward write consecutive codes 40 through 62, and opBm writes 63. The letters
		// skip O, so opUpperP writes 52 right after opUpperN's 51.
		writeOp(t, 40);
		writeRef(tgt);
	}

	public void opUpperD(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 41);
		writeRef(tgt);
	}

	public void opUpperE(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 42);
		writeRef(tgt);
	}

	public void opUpperF(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 43);
		writeRef(tgt);
	}

	public void opUpperG(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 44);
		writeRef(tgt);
	}

	public void opUpperH(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 45);
		writeRef(tgt);
	}

	public void opUpperI(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 46);
		writeRef(tgt);
	}

	public void opUpperJ(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 47);
		writeRef(tgt);
	}

	public void opUpperK(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 48);
		writeRef(tgt);
	}

	public void opUpperL(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 49);
		writeRef(tgt);
	}

	public void opUpperM(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 50);
		writeRef(tgt);
	}

	public void opUpperN(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 51);
		writeRef(tgt);
	}

	public void opUpperP(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 52);
		writeRef(tgt);
	}

	public void opUpperQ(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 53);
		writeRef(tgt);
	}

	public void opUpperR(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 54);
		writeRef(tgt);
	}

	public void opUpperS(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 55);
		writeRef(tgt);
	}

	public void opUpperT(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 56);
		writeRef(tgt);
	}

	public void opUpperU(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 57);
		writeRef(tgt);
	}

	public void opUpperV(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 58);
		writeRef(tgt);
	}

	public void opUpperW(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 59);
		writeRef(tgt);
	}

	public void opUpperX(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 60);
		writeRef(tgt);
	}

	public void opUpperY(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 61);
		writeRef(tgt);
	}

	public void opUpperZ(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 62);
		writeRef(tgt);
	}

	public void opBm(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 63);
		writeRef(tgt);
	}

    // Hooks below do nothing unless a subclass overrides them.

    public void opBa(Node scope, int key, Node t, int tEnd) {
    }

    /**
     * Like opBa before it, this four-argument hook is empty, as are opBc through opBr.
     */
    public void opBb(Node scope, int key, Node t, int tEnd) {
    }

    public void opBc(Node scope, int key, Node t, int tEnd) {
    }

    public void opBd(Node scope, int key, Node t, int tEnd) {
    }

    public void opBe(Node scope, int key, Node t, int tEnd) {
    }

    public void opBf(Node scope, int key, Node t, int tEnd) {
    }

    public void opBg(Node scope, int key, Node t, int tEnd) {
    }

    public void opBh(Node scope, int key, Node t, int tEnd) {
    }

    public void opBi(Node scope, int key, Node t, int tEnd) {
    }

    public void opBj(Node scope, int key, Node t, int tEnd) {
    }

    public void opBk(Node scope, int key, Node t, int tEnd) {
    }

    public void opBl(Node scope, int key, Node t, int tEnd) {
    }

    /**
     * The two-argument opB through opE are separate from the four-argument methods of the same
     * names and do nothing here.
     */
    public void opB(Node scope, int key) {
    }

    public void opC(Node scope, int key) {
    }

    public void opD(Node scope, int key) {
    }

    public void opE(Node scope, int key) {
    }

    public void opBn(Node scope, int key, Node t, int tEnd) {
    }

    public void opBo(Node scope, int key, Node t, int tEnd) {
    }

    public void opBp(Node scope, int key, Node t, int tEnd) {
    }

    public void opBr(Node scope, int key, Node t, int tEnd) {
    }

    /**
     * Two-argument hooks from here on are empty, except opF and opV.
     */
    public void opG(Node scope, int key) {
    }

    public void opH(Node scope, int key) {
    }

    public void opI(Node scope, int key) {
    }

    public void opJ(Node scope, int key) {
    }

    public void opK(Node scope, int key) {
    }

    public void opL(Node scope, int key) {
    }

    public void opM(Node scope, int key) {
    }

    public void opO(Node scope, int key) {
    }

    public void opP(Node scope, int key) {
    }

    public void opQ(Node scope, int key) {
    }

    public void opR(Node scope, int key) {
    }

    public void opS(Node scope, int key) {
    }

    public void opT(Node scope, int key) {
    }

    public void opU(Node scope, int key) {
    }

    public void opF(Node scope, int key) {
        // opF and opV write identical records (code 64, reference scope), so output cannot
        // distinguish them.
        writeOp(scope, 64);
        // The reference is scope, since these two-argument forms receive no separate target node.
        writeRef(scope);
    }

    public void opV(Node scope, int key) {
        writeOp(scope, 64);
        writeRef(scope);
    }

    public void opW(Node scope, int key) {
    }

    public void opX(Node scope, int key) {
    }

    public void opY(Node scope, int key) {
    }
}
