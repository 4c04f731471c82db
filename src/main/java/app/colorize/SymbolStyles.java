/*
 * Builds ColorSet palettes from one base color. createStyle fills sixteen levels, indexed by the
 * KIND constants, from a background, a secondary and a Theme foreground. createStyles then
 * overlays theme colors on that set and derives bright and selection-tinted variants. The returned
 * array holds normal, selected, bright, bright, normal.
 */
package app.colorize;

import app.layout.flags.ColorSet;
import app.layout.flags.Theme;
import naja.awt.ColorSpec;

public class SymbolStyles {
	public static final ColorSpec baseSize = ColorSpec.ROOT.blend(ColorSpec.ORIGIN, 5);

	static final int KIND_ONE = 1;
	static final int KIND_TWO = 2;
	static final int KIND_THREE = 3;
	static final int KIND_FOUR = 4;
	static final int KIND_FIVE = 5;
	static final int KIND_SIX = 6;
	static final int KIND_SEVEN = 7;
	static final int KIND_EIGHT = 8;
	static final int KIND_NINE = 9;
	private static final int KIND_TEN = 10;
	private static final int KIND_ELEVEN = 11;
	private static final int KIND_TWELVE = 12;
	private static final int KIND_THIRTEEN = 13;
	static final int KIND_FOURTEEN = 14;
	static final int KIND_FIFTEEN = 15;
	static final int KIND_SIXTEEN = 16;
	static int MODE_ZERO = 0;
	static int MODE_ONE = 1;
	static int MODE_TWO = 2;
	static int MODE_THREE = 3;
	static int MODE_FOUR = 4;

	static ColorSet[] createStyles(ColorSpec base) {
		var base1 = base;

		var normalSet = createStyle(base, base1, Theme.plainGcOf(base1));
		normalSet.blendEach(Theme.treeActiveLineLbgcOverlayColor, Theme.treeActiveLineLbgcOverlayOpacity, Theme.treeActiveLineGbgcOverlayColor, Theme.treeActiveLineGbgcOverlayOpacity, null, 0);
		normalSet.blendEach(null, 0, Theme.treeActiveLineGbgcOverlayColor, Theme.treeActiveLineGbgcOverlayOpacity, ColorSpec.ORIGIN, 0);
		var brightness = 10;
		// With brightness 10, the first color is blended with ORIGIN at 20 and the second at 10;
		// the third is left untouched.
		var brightSet = normalSet.blendEach(ColorSpec.ORIGIN, brightness * 2, ColorSpec.ORIGIN, brightness, null, 0);

		var selectionOpacity = 45;
		var selectionColor = ColorSpec.ROOT;

		// Starts from normalSet run through blendEach with no colors and zero weights; each level
		// is then tinted below.
		var selectedSet = normalSet.blendEach(null, 0, null, 0, null, 0);

		// Tint weight is 45 on most levels and 45 / 2 = 22, by integer division, on levels eight,
		// five and two; levels twelve to sixteen get no tint.
		selectedSet.blendLevel(KIND_EIGHT, selectionColor, selectionOpacity / 2, selectionColor, selectionOpacity / 2, null, 0);
		selectedSet.blendLevel(KIND_FIVE, selectionColor, selectionOpacity / 2, selectionColor, selectionOpacity / 2, null, 0);
		selectedSet.blendLevel(KIND_SEVEN, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		selectedSet.blendLevel(KIND_FOUR, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		selectedSet.blendLevel(KIND_NINE, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		selectedSet.blendLevel(KIND_SIX, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		selectedSet.blendLevel(KIND_TEN, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		selectedSet.blendLevel(KIND_ELEVEN, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		selectedSet.blendLevel(KIND_ONE, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		selectedSet.blendLevel(KIND_TWO, selectionColor, selectionOpacity / 2, selectionColor, selectionOpacity / 2, null, 0);
		selectedSet.blendLevel(KIND_THREE, selectionColor, selectionOpacity, selectionColor, selectionOpacity, null, 0);
		var overlaySet = normalSet.blendPair(ColorSpec.TOP, 10, ColorSpec.ORIGIN, 0);
		overlaySet.copyLevelFrom(KIND_TEN, normalSet);
		overlaySet.copyLevelFrom(KIND_ELEVEN, normalSet);
		// Slots 2 and 3 hold the same bright set, and slots 0 and 4 the same normal set.
		return new ColorSet[] { normalSet, selectedSet, brightSet, brightSet, normalSet };
	}

	/**
	 * Levels come in triples on one background. The first is plain. The second has its background
	 * blended with LEVEL at 4 and then ORIGIN at 10, and its secondary blended with LEVEL at 25.
	 * The third has both blended with LEVEL at 4.
	 */
	private static ColorSet createStyle(ColorSpec background, ColorSpec secondary, ColorSpec foreground) {
		var base = background;
		var base1 = secondary;
		var base3 = foreground;
		var cs = new ColorSet(background, secondary, foreground);
		// Uses half the theme opacity, by integer division.
		var baseNc = background.blend(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
		var baseHp = background.blend(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
		var baseMc = baseNc;
		var baseCc = base3;
		var baseLevel = ColorSpec.LEVEL;
		var baseRc = ColorSpec.LEVEL;

		var brightnessMax = 25;
		var brightnessIncrement = 4;

		cs.setLevel(KIND_ONE, base, base1, baseCc);
		cs.setLevel(KIND_TWO,
			base.blend(baseRc, brightnessIncrement).blend(ColorSpec.ORIGIN, 10), base1.blend(baseLevel, brightnessMax),
			baseCc);
		cs.setLevel(KIND_THREE, base.blend(baseRc, brightnessIncrement), base1.blend(baseRc, brightnessIncrement), base3);

		// Levels four to six repeat the triple on the node color moved toward ORIGIN by 5, with
		// level four's background moved a further 10.
		var shiftedNc = baseNc.blend(ColorSpec.ORIGIN, 5);
		cs.setLevel(KIND_FOUR, shiftedNc.blend(ColorSpec.ORIGIN, 10), shiftedNc, base3);
		cs.setLevel(KIND_FIVE,
			shiftedNc.blend(baseRc, brightnessIncrement).blend(ColorSpec.ORIGIN, 10),
			shiftedNc.blend(baseLevel, brightnessMax), baseCc);
		cs.setLevel(KIND_SIX, shiftedNc.blend(baseRc, brightnessIncrement), shiftedNc.blend(baseRc, brightnessIncrement), base3);

		// baseCc is the foreground, so levels seven to nine get the same colors as levels one to
		// three.
		cs.setLevel(KIND_SEVEN, base, base1, base3);
		cs.setLevel(KIND_EIGHT,
			base.blend(baseRc, brightnessIncrement).blend(ColorSpec.ORIGIN, 10), base1.blend(baseLevel, brightnessMax),
			baseCc);
		cs.setLevel(KIND_NINE, base.blend(baseRc, brightnessIncrement), base1.blend(baseRc, brightnessIncrement), base3);
		var shifted1 = base1.blend(ColorSpec.ORIGIN, 5);
		// Levels ten and eleven share this text color: LEVEL blended 40 with the foreground, then
		// mixed into the shifted secondary at 70.
		var base3t = shifted1.blend(ColorSpec.LEVEL.blend(base3, 40), 70);
		cs.setLevel(KIND_TEN, base, shifted1, base3t);
		cs.setLevel(KIND_ELEVEN, base.blend(baseRc, brightnessIncrement), base1.blend(baseRc, brightnessIncrement), base3t);
		// Levels twelve and thirteen match one and three. Levels fourteen to sixteen keep base and
		// secondary and take the node, highlight and node colors as their third, so fourteen and
		// sixteen are equal.
		cs.setLevel(KIND_TWELVE, base, base1, base3);
		cs.setLevel(KIND_THIRTEEN, base.blend(baseRc, brightnessIncrement), base1.blend(baseRc, brightnessIncrement), base3);
		cs.setLevel(KIND_FOURTEEN, base, base1, baseNc);
		cs.setLevel(KIND_FIFTEEN, base, base1, baseHp);
		cs.setLevel(KIND_SIXTEEN, base, base1, baseMc);
		return cs;
	}
}
