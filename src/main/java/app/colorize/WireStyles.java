/*
 * Builds a four-set palette from one base color. The sets are normal, a top set whose secondary is
 * blended with TOP at 20, and two edge sets that differ only in EDGE weight, 15 against 30.
 * createStyle fills nine levels, and levels four to six repeat one to three.
 */
package app.colorize;

import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;

public class WireStyles {
	public static final ColorSpec baseSize = ColorSpec.ROOT.blend(ColorSpec.ORIGIN, 10);

	static final int KIND_ONE = 1;
	static final int KIND_TWO = 2;
	static final int KIND_THREE = 3;
	static final int KIND_FOUR = 4;
	static final int KIND_FIVE = 5;
	static final int KIND_SIX = 6;
	static final int KIND_SEVEN = 7;
	static final int KIND_EIGHT = 8;
	static final int KIND_NINE = 9;
	static final int MODE_ZERO = 0;
	static final int MODE_ONE = 1;
	static final int MODE_TWO = 2;
	static final int MODE_THREE = 3;

	static void clearStyles(DetailsView box, DecoratedBranch tree) {
		LayoutNode q = tree.resetRow();
		while (q != null) {
			LayoutBits.getSlotB(q);
			q = q.nextVisible();
		}
	}

	static ColorSet[] createStyles(ColorSpec base) {
		var normalSet = WireStyles.createStyle(base, base, Theme.plainGcOf(base));
		var topSet = normalSet.blendEach(null, 0, ColorSpec.TOP, 20, null, 0);

		// In the top set, levels eight and nine get their secondary blended with ROOT at 100 and
		// then TOP at 30, on top of the set-wide TOP 20.
		topSet.blendLevel(KIND_EIGHT, null, 0, ColorSpec.ROOT, 100, null, 0);
		topSet.blendLevel(KIND_EIGHT, null, 0, ColorSpec.TOP, 30, null, 0);
		topSet.blendLevel(KIND_NINE, null, 0, ColorSpec.ROOT, 100, null, 0);
		topSet.blendLevel(KIND_NINE, null, 0, ColorSpec.TOP, 30, null, 0);
		var edgeSet = normalSet.blendEach(ColorSpec.ORIGIN, 5, ColorSpec.ROOT, 80, null, 0)
			.blendEach(ColorSpec.EDGE, 15, ColorSpec.EDGE, 15, null, 0);
		var strongEdgeSet = normalSet.blendEach(ColorSpec.ORIGIN, 5, ColorSpec.ROOT, 80, null, 0)
			.blendEach(ColorSpec.EDGE, 30, ColorSpec.EDGE, 30, null, 0);

		// Both edge sets blend level seven's secondary with EDGE shifted toward ORIGIN by 30 at
		// weight 100, and its third color with ROOT at 100.
		edgeSet.blendLevel(KIND_SEVEN, null, 0, ColorSpec.EDGE.blend(ColorSpec.ORIGIN, 30), 100, ColorSpec.ROOT, 100);
		strongEdgeSet.blendLevel(KIND_SEVEN, null, 0, ColorSpec.EDGE.blend(ColorSpec.ORIGIN, 30), 100, ColorSpec.ROOT, 100);

		return new ColorSet[] { normalSet, topSet, edgeSet, strongEdgeSet };
	}

	private static ColorSet createStyle(ColorSpec background, ColorSpec secondary, ColorSpec foreground) {
		var base = background;
		var base1 = secondary;
		var base3 = foreground;
		var cs = new ColorSet(background, secondary, foreground);
		// Both backs start as the background itself, so the line colors are the background blended
		// with itself. Only the text weights, 60 against 40 toward the foreground, tell levels one
		// and two apart.
		ColorSpec lightBack = background;
		ColorSpec darkBack = background;

		ColorSpec lightLine = background.blend(lightBack, 50);
		ColorSpec darkLine = background.blend(darkBack, 50);

		ColorSpec lightLargeText = lightBack.blend(base3, 60);
		ColorSpec darkLargeText = darkBack.blend(base3, 40);

		ColorSpec lightSmallText = background;

		{
			cs.setLevel(KIND_ONE, lightLine, lightBack, lightLargeText);
			cs.setLevel(KIND_TWO, darkLine, darkBack, darkLargeText);
			cs.setLevel(KIND_THREE, base, base, lightSmallText);

			cs.setLevel(KIND_FOUR, lightLine, lightBack, lightLargeText);
			cs.setLevel(KIND_FIVE, darkLine, darkBack, darkLargeText);
			cs.setLevel(KIND_SIX, base, base, lightSmallText);

			cs.setLevel(KIND_SEVEN, base, base1, base1);
			// The backs are reassigned only after level seven, so just levels eight and nine see
			// the ROOT-blended back. Moving this earlier would change the second color of levels
			// one, two, four and five.
			lightBack = background.blend(ColorSpec.ROOT, 70);
			darkBack = background.blend(ColorSpec.ROOT, 70);
			cs.setLevel(KIND_EIGHT, background.blend(lightBack, 50), lightBack, base3);
			cs.setLevel(KIND_NINE, background.blend(darkBack, 50), darkBack, base3);
		}

		return cs;
	}
}
