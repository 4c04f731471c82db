/*
 * Packs a layout node's per-cell data into one 32-bit flag word, and walks neighbouring nodes by
 * those flags. Two slot fields pick a colour set and an index inside it, and the mode field picks
 * a glyph from a row. Bits 17-19 hold mutually exclusive state combinations. Bits 20-22 mark run
 * boundaries that the find methods walk toward through the visible-node chain, and bit 31 hides
 * those marks from the node-based checks.
 */
package app.layout.flags;

import opcode.dispatch.PropertyKinds;
import app.text.core.LayoutNode;
import app.scroll.timeline.StyleSet;
import app.list.BitOps;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

/**
 * Static helpers for reading and writing bit-packed fields of a {@link LayoutNode}.
 *
 * <p>Covers two slot indices (bits 5-8 and 9-13), a mode field (bits 14-16),
 * state flags at bits 17-19, flags at bits 4, 20, 21, 22 and 30, a sign flag
 * at bit 31 and a 7-bit field at bits 23-29.
 */
public class LayoutBits extends BitOps {
	private static final int flagBit4 = 16;
	/**
	 * Bits 5-8, so slot A fits 0-15; slotMaskB below is bits 9-13, which fits 0-31.
	 */
	private static final int slotMaskA = 480;
	private static final int slotShiftA = 5;
	private static final int slotMaskB = 15872;
	private static final int slotShiftB = 9;
	private static final int modeMask = 114688;
	private static final int modeShift = 14;
	private static final int flagBit17 = 131072;
	private static final int flagBit18 = 262144;
	private static final int flagBit19 = 524288;
	private static final int flagBit20 = 1048576;
	private static final int flagBit21 = 2097152;
	private static final int flagBit22 = 4194304;
	private static final int exponentMask = 1065353216;
	private static final int exponentShift = 23;
	private static final int flagBit30 = 1073741824;
	private static final int signBit = -2147483648;
	/**
	 * Bits 20-30: it spans flags 20-22 and the 7-bit field, so clearing it also drops those marks.
	 */
	private static final int exponentBitsMask = 2146435072;
	private static final int stateMask = 917504;

	static final int width() {
		return 32;
	}

	/**
	 * Slot A picks the colour set and slot B the index in each array. Italic reads from the set's
	 * root with no null check, unlike the getters below. The primary colour comes from
	 * tertiaryColors and the accent from primaryColors.
	 */
	public static void loadCellInto(ColorSet[] entries, LayoutNode node, StyleSet style) {
		int slotA = node.getBits(slotMaskA, slotShiftA);
		int slotB = node.getBits(slotMaskB, slotShiftB);
		ColorSet entry = entries[slotA];
		if (style.italic) {
			style.secondaryColor = entry.root.secondaryColors[slotB];
			style.accentColor = entry.root.primaryColors[slotB];
			style.primaryColor = entry.root.tertiaryColors[slotB];
		} else {
			style.secondaryColor = entry.secondaryColors[slotB];
			style.accentColor = entry.primaryColors[slotB];
			style.primaryColor = entry.tertiaryColors[slotB];
		}
	}

	/**
	 * Uses the root set only when flag four is set and a root exists, so a set without a root
	 * falls back to its own colours.
	 */
	public static ColorSpec getDownColor(LayoutNode node, ColorSet[] entries) {
		boolean flagFour = node.isFlagFour();
		int slotA = node.getBits(slotMaskA, slotShiftA);
		int slotB = node.getBits(slotMaskB, slotShiftB);
		ColorSet entry = entries[slotA];
		return flagFour && entry.root != null ? entry.root.tertiaryColors[slotB] : entry.tertiaryColors[slotB];
	}

	public static ColorSpec getLeftColor(LayoutNode node, ColorSet[] entries) {
		boolean flagFour = node.isFlagFour();
		int slotA = node.getBits(slotMaskA, slotShiftA);
		int slotB = node.getBits(slotMaskB, slotShiftB);
		ColorSet entry = entries[slotA];
		return flagFour && entry.root != null ? entry.root.secondaryColors[slotB] : entry.secondaryColors[slotB];
	}

	public static ColorSpec getUpColor(LayoutNode node, ColorSet[] entries) {
		boolean flagFour = node.isFlagFour();
		int slotA = node.getBits(slotMaskA, slotShiftA);
		int slotB = node.getBits(slotMaskB, slotShiftB);
		ColorSet entry = entries[slotA];
		return flagFour && entry.root != null ? entry.root.primaryColors[slotB] : entry.primaryColors[slotB];
	}

	/**
	 * Like getDownColor, but the caller supplies the index instead of slot B.
	 */
	public static ColorSpec getColorAt(LayoutNode node, ColorSet[] entries, int index) {
		boolean flagFour = node.isFlagFour();
		ColorSet entry = entries[node.getBits(slotMaskA, slotShiftA)];
		return flagFour && entry.root != null ? entry.root.tertiaryColors[index] : entry.tertiaryColors[index];
	}

	public static int getSlotA(LayoutNode node) {
		return node.getBits(slotMaskA, slotShiftA);
	}

	public static void setSlotA(LayoutNode node, int value) {
		node.setBits(slotMaskA, slotShiftA, value);
	}

	public static int getSlotB(LayoutNode node) {
		return node.getBits(slotMaskB, slotShiftB);
	}

	public static void setSlotB(LayoutNode node, int value) {
		node.setBits(slotMaskB, slotShiftB, value);
	}

	/**
	 * The two fields do not overlap, so each write leaves the other slot intact.
	 */
	public static void setSlots(LayoutNode node, int slotB, int slotA) {
		node.setBits(slotMaskB, slotShiftB, slotB);
		node.setBits(slotMaskA, slotShiftA, slotA);
	}

	public static void setBoolFlag(LayoutNode node, boolean flag) {
		node.setFlag(flagBit4, flag);
	}

	/**
	 * The mode value indexes glyphRow.glyphs, so the row needs more entries than the highest mode
	 * in use, up to 8.
	 */
	public static MeasuredFont getElement(LayoutNode node, GlyphRow glyphRow) {
		return glyphRow.glyphs[node.getBits(modeMask, modeShift)];
	}

	public static int getMode(LayoutNode node) {
		return node.getBits(modeMask, modeShift);
	}

	public static int getModeBits(LayoutNode node) {
		return node.getBits(modeMask, modeShift);
	}

	public static void setMode(LayoutNode node, int mode) {
		node.setBits(modeMask, modeShift, mode);
	}

	public static void writeMode(LayoutNode node, int mode) {
		node.setBits(modeMask, modeShift, mode);
	}

	public static void setModeZero(LayoutNode node) {
		node.setBits(modeMask, modeShift, 0);
	}

	public static void setModeTwo(LayoutNode node) {
		node.setBits(modeMask, modeShift, 2);
	}

	public static void setModeOne(LayoutNode node) {
		node.setBits(modeMask, modeShift, 1);
	}

	public static boolean isModeOne(LayoutNode node) {
		return node.getBits(modeMask, modeShift) == 1;
	}

	public static void setModeThree(LayoutNode node) {
		node.setBits(modeMask, modeShift, 3);
	}

	/**
	 * Flags two and four are only ever raised on the target, never cleared. A target that already
	 * had them keeps them even when the source lacks them.
	 */
	public static void copyState(LayoutNode node, LayoutNode other) {
		setSlotA(other, getSlotA(node));
		setSlotB(other, getSlotB(node));
		setMode(other, getModeBits(node));
		if (node.isFlagTwo()) {
			other.setFlagTwo(true);
		}
		if (node.isFlagFour()) {
			other.setFlagFour(true);
		}
	}

	public static void copyStateBasic(LayoutNode node, LayoutNode other) {
		setSlotA(other, getSlotA(node));
		setSlotB(other, getSlotB(node));
		setMode(other, getModeBits(node));
	}

	public static void setSignBit(LayoutNode node) {
		node.addFlags(signBit);
	}

	public static boolean isSignBit(LayoutNode node) {
		return node.hasFlags(signBit);
	}

	/**
	 * Despite the name, this clears bits 20-30, removing the boundary flags and the 7-bit field
	 * together.
	 */
	private static void setExponentBits(LayoutNode node) {
		node.clearFlags(exponentBitsMask);
	}

	/**
	 * Returns the masked bits unshifted, so results are multiples of 1 << 20.
	 */
	public static int getExponentField(LayoutNode node) {
		return node.getFlags() & 0x7ff00000;
	}

	/**
	 * The value is OR-ed in without shifting, so callers pass it already positioned, for example a
	 * value read through getExponentField.
	 */
	public static void setExponent(LayoutNode node, int exponent) {
		node.clearFlags(signBit);
		setExponentBits(node);
		node.addFlags(exponent);
	}

	public static void clearHighBits(LayoutNode node) {
		node.clearFlags(stateMask);
	}

	/**
	 * Each state setter first clears bits 17-19, so states never mix. One sets 17, Two sets 18,
	 * Three sets 18 and 19, Four sets 19, and Full sets all three.
	 */
	public static void setStateOne(LayoutNode node) {
		clearHighBits(node);
		node.addFlags(flagBit17);
	}

	public static void setStateFull(LayoutNode node) {
		clearHighBits(node);
		node.addFlags(flagBit17);
		node.addFlags(flagBit18);
		node.addFlags(flagBit19);
	}

	public static void setStateTwo(LayoutNode node) {
		clearHighBits(node);
		node.addFlags(flagBit18);
	}

	public static void setStateThree(LayoutNode node) {
		clearHighBits(node);
		node.addFlags(flagBit18);
		node.addFlags(flagBit19);
	}

	public static void setStateFour(LayoutNode node) {
		clearHighBits(node);
		node.addFlags(flagBit19);
	}

	public static boolean isFlag17(LayoutNode node) {
		return node.hasFlags(flagBit17);
	}

	public static boolean isFlags17To19(LayoutNode node) {
		return node.hasFlags(flagBit17) && node.hasFlags(flagBit18) && node.hasFlags(flagBit19);
	}

	/**
	 * Checks a single bit, so it is also true for Three and Full, not just Two; isFlag19 likewise
	 * matches Three, Four and Full.
	 */
	public static boolean isFlag18(LayoutNode node) {
		return node.hasFlags(flagBit18);
	}

	public static boolean isFlags18And19(LayoutNode node) {
		return node.hasFlags(flagBit18) && node.hasFlags(flagBit19);
	}

	public static boolean isFlag19(LayoutNode node) {
		return node.hasFlags(flagBit19);
	}

	/**
	 * A set sign bit masks bit 20 here and in the two node checks below. The int-valued variants
	 * ignore the sign bit.
	 */
	public static boolean isFlag20Set(LayoutNode node) {
		return !node.hasFlags(signBit) && node.hasFlags(flagBit20);
	}

	public static int maskFlag20(int value) {
		return BitOps.bitOr(value, flagBit20);
	}

	public static boolean isFlags20And21(LayoutNode node) {
		return !node.hasFlags(signBit) && node.hasFlags(flagBit20) && node.hasFlags(flagBit21);
	}

	public static boolean isFlags20And21Value(int value) {
		return BitOps.overlaps(value, flagBit21) && BitOps.overlaps(value, flagBit20);
	}

	public static boolean isFlags20And22(LayoutNode node) {
		return !node.hasFlags(signBit) && node.hasFlags(flagBit20) && node.hasFlags(flagBit22);
	}

	public static boolean isFlags20And22Value(int value) {
		return BitOps.overlaps(value, flagBit20) && BitOps.overlaps(value, flagBit22);
	}

	/**
	 * Returns the value with both bits 21 and 20 set, the combination isFlags20And21Value tests
	 * for.
	 */
	public static int getFlag21Value(int value) {
		return maskFlag20(BitOps.bitOr(value, flagBit21));
	}

	public static int getFlag22Value(int value) {
		return maskFlag20(BitOps.bitOr(value, flagBit22));
	}

	/**
	 * Starts at the node itself and follows nextVisible until it reaches a node with flags 20 and
	 * 22, returning the start when it already qualifies. The walk depends on such a node lying
	 * ahead.
	 */
	public static LayoutNode findPrevA(LayoutNode node) {
		if (!isFlag20Set(node)) {
			return null;
		}
		LayoutNode cursor;
		for (cursor = node; !isFlags20And22(cursor); cursor = cursor.nextVisible()) {
		}
		return cursor;
	}

	/**
	 * Mirror of findPrevA, following prevVisible until it reaches a node with flags 20 and 21.
	 */
	public static LayoutNode findPrevB(LayoutNode node) {
		if (!isFlag20Set(node)) {
			return null;
		}
		LayoutNode cursor;
		for (cursor = node; !isFlags20And21(cursor); cursor = cursor.prevVisible()) {
		}
		return cursor;
	}

	/**
	 * Writes exponent into bits 23-29 of a plain int and returns the result, leaving the node
	 * untouched.
	 */
	public static int setExponentBitsOf(int value, int exponent) {
		return BitOps.insertBits(value, 1065353216, 23, exponent);
	}

	public static int maskFlag30(int value) {
		return BitOps.bitOr(value, 1073741824);
	}

	public static int getExponent(LayoutNode node) {
		return node.getBits(1065353216, 23);
	}

	public static boolean isProbeSet(LayoutNode node) {
		return PropertyKinds.hasKind(node);
	}

	public static boolean isFlag30(LayoutNode node) {
		return node.hasFlags(1073741824);
	}

	/**
	 * Walks backward until PropertyKinds reports a kind, and returns null if it first reaches a
	 * node with flags 20 and 21. The stop test runs before the boundary test, so a node matching
	 * both is returned.
	 */
	public static LayoutNode findNextA(LayoutNode node) {
		if (!isFlag20Set(node)) {
			return null;
		}
		LayoutNode cursor;
		for (cursor = node; !isProbeSet(cursor); cursor = cursor.prevVisible()) {
			if (isFlags20And21(cursor)) {
				return null;
			}
		}
		return cursor;
	}

	/**
	 * Walks forward to the first node with bit 30 set, and gives up with null on reaching a
	 * 20-and-22 boundary.
	 */
	public static LayoutNode findNextB(LayoutNode node) {
		if (!isFlag20Set(node)) {
			return null;
		}
		LayoutNode cursor;
		for (cursor = node; !isFlag30(cursor); cursor = cursor.nextVisible()) {
			if (isFlags20And22(cursor)) {
				return null;
			}
		}
		return cursor;
	}

	/**
	 * Returns -1 when findNextA finds nothing, including when the node lacks flag 20 or has its
	 * sign bit set.
	 */
	public static int getNextExponent(LayoutNode node) {
		LayoutNode next = findNextA(node);
		if (next == null) {
			return -1;
		}
		return getExponent(next);
	}
}
