/*
 * Defines numeric kind codes for layout nodes and predicates that sort a code, or a node's kind,
 * into groups. A node's kind is read through LayoutBits.getExponent, and hasKind treats a kind of
 * zero as no kind. The groups are placement (10, 11 and 20 to 34), setup (40 only), move (43 to
 * 57) and info (58 to 63). The move and info ranges sit back to back and do not overlap. Every
 * Node form except hasKindValue returns false for a null node before it reads the kind.
 */
package opcode.dispatch;

import app.layout.flags.LayoutBits;
import app.text.core.LayoutNode;

public final class PropertyKinds {

	public static final int KIND_1 = 1;

	public static final int KIND_2 = 2;

	/**
	 * Same value as KIND_2, so no check on the code can tell these two names apart.
	 */
	public static final int KIND_2B = 2;

	public static final int KIND_3 = 3;

	public static final int KIND_4 = 4;

	public static final int KIND_5 = 5;

	public static final int KIND_6 = 6;

	public static final int KIND_7 = 7;

	public static final int KIND_8 = 8;

	public static final int KIND_9 = 9;

	public static final int KIND_10 = 10;

	public static final int KIND_11 = 11;

	public static final int KIND_12 = 12;

	public static final int KIND_20 = 20;

	public static final int KIND_21 = 21;

	public static final int KIND_22 = 22;

	public static final int KIND_23 = 23;

	public static final int KIND_24 = 24;

	public static final int KIND_25 = 25;

	public static final int KIND_26 = 26;

	public static final int KIND_27 = 27;

	public static final int KIND_28 = 28;

	public static final int KIND_29 = 29;

	public static final int KIND_30 = 30;

	public static final int KIND_31 = 31;

	public static final int KIND_32 = 32;

	public static final int KIND_33 = 33;

	public static final int KIND_34 = 34;

	public static final int KIND_40 = 40;

	public static final int KIND_41 = 41;

	public static final int KIND_42 = 42;

	public static final int KIND_43 = 43;

	public static final int KIND_44 = 44;

	public static final int KIND_45 = 45;

	public static final int KIND_46 = 46;

	public static final int KIND_47 = 47;

	public static final int KIND_48 = 48;

	public static final int KIND_49 = 49;

	public static final int KIND_50 = 50;

	public static final int KIND_51 = 51;

	public static final int KIND_52 = 52;

	public static final int KIND_53 = 53;

	public static final int KIND_54 = 54;

	public static final int KIND_55 = 55;

	public static final int KIND_56 = 56;

	public static final int KIND_57 = 57;

	/**
	 * Inclusive bounds for isMoveKind: 43 and 57 are move kinds, while 42 and 58 are not.
	 */
	private static final int MOVE_RANGE_MIN = 43;

	private static final int MOVE_RANGE_MAX = 57;

	public static final int KIND_58 = 58;

	public static final int KIND_59 = 59;

	public static final int KIND_60 = 60;

	public static final int KIND_61 = 61;

	public static final int KIND_62 = 62;

	public static final int KIND_63 = 63;

	/**
	 * Inclusive bounds for isInfoKind; they begin right after the move range, so any code falls
	 * into at most one of the two groups.
	 */
	private static final int INFO_RANGE_MIN = 58;

	private static final int INFO_RANGE_MAX = 63;

	public static final int KIND_64 = 64;

	/**
	 * Same value as KIND_64, so comparisons cannot tell the two names apart.
	 */
	public static final int KIND_64B = 64;

	public static final int KIND_65 = 65;

	public static final int KIND_66 = 66;

	public static final int KIND_67 = 67;

	public static final int KIND_68 = 68;

	public static final int KIND_69 = 69;

	public static final int KIND_70 = 70;

	public static final int KIND_71 = 71;

	public static final int KIND_72 = 72;

	public static final int KIND_73 = 73;

	public static final int KIND_74 = 74;

	public static final int KIND_75 = 75;

	public static final int KIND_76 = 76;

	public static final int KIND_77 = 77;

	public static final int KIND_78 = 78;

	public static final int KIND_79 = 79;

	public static final int KIND_80 = 80;

	public static final int KIND_81 = 81;

	public static final int KIND_82 = 82;

	public static final int KIND_83 = 83;

	public static final int KIND_84 = 84;

	public static final int KIND_85 = 85;

	public static final int KIND_86 = 86;

	public static final int KIND_87 = 87;

	public static final int KIND_88 = 88;

	public static final int KIND_89 = 89;

	public static final int KIND_90 = 90;

	public static final int KIND_91 = 91;

	public static final int KIND_92 = 92;

	public static final int KIND_93 = 93;

	public static final int KIND_94 = 94;

	public static final int KIND_95 = 95;

	public static final int KIND_96 = 96;

	public static final int KIND_97 = 97;

	public static final int KIND_98 = 98;

	public static final int KIND_99 = 99;

	public static final int KIND_100 = 100;

	public static final int KIND_101 = 101;

	public static final int KIND_102 = 102;

	public static final int KIND_103 = 103;

	public static final int KIND_104 = 104;

	public static final int KIND_105 = 105;

	public static final int KIND_106 = 106;

	public static boolean hasKind(LayoutNode p) {
		// A node whose kind is 0 gives false, just as a null node does.
		return p != null
			&& LayoutBits.getExponent(p) != 0;
	}

	public static boolean hasFlag(LayoutNode p) {
		// A null node gives false before the flag test is made.
		return p != null && LayoutBits.isFlag30(p);
	}

	public static boolean hasKindValue(LayoutNode p, int kind) {
		// There is no null test here, unlike hasKind, so callers pass a non-null node. The match
		// is exact: a node of kind 50 queried with 50 gives true, even though 50 is also a move
		// kind.
		return LayoutBits.getExponent(p) == kind;
	}

	public static boolean isPlacementKind(int k) {
		// Uses literal numbers rather than the constants: 10 and 11 qualify but 12 does not, and
		// 20 through 34 qualify but 19 and 35 do not.
		return k == 10 || k == 11
			|| (k >= 20 && k <= 34);
	}

	public static final boolean isSetupNode(
			LayoutNode p) {
		return p != null
			&& isSetupKind(
				LayoutBits.getExponent(p));
	}

	public static final boolean isSetupKind(
			int k) {
		// Only 40 counts as setup; 41 and 42 belong to no group tested in this class, and the move
		// range starts at 43.
		return k == 40;
	}



	public static final boolean isMoveNode(LayoutNode p) {
		// Example: a node of kind 45 gives true here, while one of kind 60 gives false here and
		// true from isInfoNode.
		return p != null
			&& isMoveKind(LayoutBits.getExponent(p));
	}

	public static final boolean isMoveKind(int k) {
		return k >= PropertyKinds.MOVE_RANGE_MIN
			&& k <= PropertyKinds.MOVE_RANGE_MAX;
	}

	public static final boolean isInfoNode(LayoutNode p) {
		return p != null
			&& isInfoKind(LayoutBits.getExponent(p));
	}

	/**
	 * Example: 58 and 63 are info kinds; 57 is a move kind and 64 belongs to neither group.
	 */
	public static final boolean isInfoKind(int k) {
		return k >= PropertyKinds.INFO_RANGE_MIN
			&& k <= PropertyKinds.INFO_RANGE_MAX;
	}
}
