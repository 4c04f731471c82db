package opcode.dispatch;

import app.tree.Node;
import ops.range.RangeOps;

/**
 * Emits one op record per handler as a code from writeOp followed by one node reference. Some
 * handlers then apply a change. Subclasses supply the output and the tree edits.
 */
public abstract class TreeWalker extends RangeOps {
	public abstract void emitNode(Node scope, int key);

	protected abstract void applyMove(Node src, int srcEnd, Node dst, int dstKey);

	protected abstract void applyChange(Node t, int tEnd, Node s, int sEnd);

	protected abstract void writeOp(Node u, int belowOp);

	protected abstract void writeRef(Node e);



	public void onPreMove(
		Node scope,
		int key,
		Node t,
		int tEnd
	) {
	}

	public final void moveNode(
			Node scope, int key, Node t, int tEnd) {
		// Calls applyMove directly. onPreMove is not called from here.
		applyMove(scope, key, t, tEnd);
	}

	public void onOp2(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		// Order matters: the op code is written before its reference, and the tree is changed only
		// after both are written.
		writeOp(u, 2);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp3(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 3);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp4(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 4);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp5(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 5);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp6(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 6);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp7(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 7);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp8(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 8);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp9(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 9);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp10(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 10);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp11(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 11);
		writeRef(t);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onOp12(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		writeOp(u, 12);
		// Unlike onOp2 through onOp11, this writes u as the reference, not t.
		writeRef(u);
		applyChange(u, belowOp, t, tEnd);
	}

	public void onPassA(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		// Applies the change without writing any op record.
		applyChange(u, belowOp, t, tEnd);
	}

	public void onPassB(
		Node u,
		int belowOp,
		Node t,
		int tEnd
	) {
		applyChange(u, belowOp, t, tEnd);
	}






	/**
	 * Ops 20 through 34 only write a record and never call applyChange. The tEnd and tgtEnd values
	 * are unused.
	 */
	public void onOp20(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 20);
		writeRef(tgt);
	}

	public void onOp21(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 21);
		writeRef(tgt);
	}

	public void onOp22(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 22);
		writeRef(tgt);
	}

	public void onOp23(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 23);
		writeRef(tgt);
	}

	public void onOp24(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 24);
		writeRef(tgt);
	}

	public void onOp25(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		// Handler and hkey are accepted but not written. Only tgt is recorded.
		writeOp(t, 25);
		writeRef(tgt);
	}

	public void onOp26(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 26);
		writeRef(tgt);
	}

	public void onOp27(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 27);
		writeRef(tgt);
	}

	public void onOp28(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 28);
		writeRef(tgt);
	}

	public void onOp29(Node t,
		int tEnd, Node handler, int hkey,
		Node tgt, int tgtEnd) {
		writeOp(t, 29);
		writeRef(tgt);
	}

	public void onOp30(Node t,
		int tEnd, Node arms, int armsEnd) {
		writeOp(t, 30);
		// Writes t itself as the reference. The arms node is not recorded.
		writeRef(t);
	}

	public void onOp31(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 31);
		writeRef(tgt);
	}

	public void onOp32(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 32);
		writeRef(tgt);
	}

	public void onOp33(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 33);
		writeRef(tgt);
	}

	public void onOp34(Node t,
		int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 34);
		writeRef(tgt);
	}

	public void onNoOpA(Node scope, int key, Node t, int tEnd) {
	}

	public void onNoOpB(Node scope, int key, Node t, int tEnd) {
	}

	public void onNoOpC(Node scope, int key, Node t, int tEnd) {
	}

	/**
	 * Ops 40 through 63 follow the same pattern: write the code, then write tgt, with no tree
	 * change.
	 */
	public void onOp40(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 40);
		writeRef(tgt);
	}

	public void onOp41(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 41);
		writeRef(tgt);
	}

	public void onOp42(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 42);
		writeRef(tgt);
	}

	public void onOp43(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 43);
		writeRef(tgt);
	}

	public void onOp44(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 44);
		writeRef(tgt);
	}

	public void onOp45(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 45);
		writeRef(tgt);
	}

	public void onOp46(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 46);
		writeRef(tgt);
	}

	public void onOp47(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 47);
		writeRef(tgt);
	}

	public void onOp48(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 48);
		writeRef(tgt);
	}

	public void onOp49(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 49);
		writeRef(tgt);
	}

	public void onOp50(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 50);
		writeRef(tgt);
	}

	public void onOp51(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 51);
		writeRef(tgt);
	}

	public void onOp52(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 52);
		writeRef(tgt);
	}

	public void onOp53(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 53);
		writeRef(tgt);
	}

	public void onOp54(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 54);
		writeRef(tgt);
	}

	public void onOp55(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 55);
		writeRef(tgt);
	}

	public void onOp56(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 56);
		writeRef(tgt);
	}

	public void onOp57(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 57);
		writeRef(tgt);
	}

	public void onOp58(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 58);
		writeRef(tgt);
	}

	public void onOp59(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 59);
		writeRef(tgt);
	}

	public void onOp60(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 60);
		writeRef(tgt);
	}

	public void onOp61(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 61);
		writeRef(tgt);
	}

	public void onOp62(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 62);
		writeRef(tgt);
	}

	public void onOp63(Node t,
			int tEnd, Node tgt, int tgtEnd) {
		writeOp(t, 63);
		writeRef(tgt);
	}

    // Hooks below do nothing unless a subclass overrides them.

    public void onSkipPairFirst(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairSecond(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairThird(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairFourth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairFifth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairSixth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairSeventh(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairEighth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairNinth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairTenth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairEleventh(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairTwelfth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipNodeFirst(Node scope, int key) {
    }

    public void onSkipNodeSecond(Node scope, int key) {
    }

    public void onSkipNodeThird(Node scope, int key) {
    }

    public void onSkipNodeFourth(Node scope, int key) {
    }

    public void onSkipPairThirteenth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairFourteenth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairFifteenth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipPairSixteenth(Node scope, int key, Node t, int tEnd) {
    }

    public void onSkipNodeFifth(Node scope, int key) {
    }

    public void onSkipNodeSixth(Node scope, int key) {
    }

    public void onSkipNodeSeventh(Node scope, int key) {
    }

    public void onSkipNodeEighth(Node scope, int key) {
    }

    public void onSkipNodeNinth(Node scope, int key) {
    }

    public void onSkipNodeTenth(Node scope, int key) {
    }

    public void onSkipNodeEleventh(Node scope, int key) {
    }

    public void onSkipNodeTwelfth(Node scope, int key) {
    }

    public void onSkipNodeThirteenth(Node scope, int key) {
    }

    public void onSkipNodeFourteenth(Node scope, int key) {
    }

    public void onSkipNodeFifteenth(Node scope, int key) {
    }

    public void onSkipNodeSixteenth(Node scope, int key) {
    }

    public void onSkipNodeSeventeenth(Node scope, int key) {
    }

    public void onSkipNodeEighteenth(Node scope, int key) {
    }

    public void onOp64A(Node scope, int key) {
        // onOp64A and onOp64B write identical records (code 64, reference scope), so output cannot
        // distinguish them.
        writeOp(scope, 64);
        writeRef(scope);
    }

    public void onOp64B(Node scope, int key) {
        writeOp(scope, 64);
        writeRef(scope);
    }

    public void onSkipNodeNineteenth(Node scope, int key) {
    }

    public void onSkipNodeTwentieth(Node scope, int key) {
    }

    public void onSkipNodeTwentyFirst(Node scope, int key) {
    }
}
