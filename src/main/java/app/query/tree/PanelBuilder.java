/*
 * Builds the colour palettes for a panel tree from one base colour. markLabels tags each pin row
 * with level 10 so it draws with the pin colours. buildPanels derives seven ColorSet entries from
 * a single set made by createPanel. createPanel fills levels 1 to 9 with background shades and
 * levels 10 to 12 with theme overlays, copying levels 8 and 9 from the entry at index 5 of
 * UsageTreeView.columns, so that array must be filled first. buildPanels then clones that set
 * twice, reworks selected levels in each clone, and finally blends every entry toward the
 * highlight colour.
 */
package app.query.tree;

import app.gate.ui.GateStyles;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import naja.awt.ColorSpec;

public class PanelBuilder {
	public static final ColorSpec baseStyle = GateStyles.BACKGROUND_COLOR;

	/**
	 * These numbers are the level indices 1 to 9 of a ColorSet; they are not final, so the level a
	 * call writes depends on their current values.
	 */
	static int STATE_ONE = 1, STATE_TWO = 2, STATE_THREE = 3, STATE_FOUR = 4, STATE_FIVE = 5, STATE_SIX = 6, STATE_SEVEN = 7, STATE_EIGHT = 8, STATE_NINE = 9;
	/**
	 * The shifts give 10, 11 and 12, the pin and overlay levels that createPanel fills.
	 */
	static final int KIND_TEN = (1 << 3) + (1 << 1), KIND_ELEVEN = (1 << 3) + (1 << 1) + (1 << 0), KIND_TWELVE = (1 << 3) + (1 << 2);

	static int MODE_ZERO = 0, MODE_ONE = 1, MODE_TWO = 2, MODE_THREE = 3;

	/**
	 * Walks the visible rows starting from the root's reset row and gives each Pin slot value 10;
	 * other node kinds keep whatever slot they already had.
	 */
	static void markLabels(DecoratedBranch root) {
		root.isLast();
		LayoutNode ln = root.resetRow();

		while (ln != null) {
			if (ln instanceof Pin) {
				LayoutBits.setSlotB(ln, KIND_TEN);
			}
			// The walk ends when nextVisible returns null.
			ln = ln.nextVisible();
		}
	}

	static ColorSet[] buildPanels(ColorSpec base) {
		// The same colour serves as both base and background, with the theme's plain colour for
		// that base as the third colour.
		ColorSet base5 = createPanel(base, base, Theme.plainGcOf(base));

		// Blending with null colours at zero weight is how the code takes a derived set from base5
		// to rework.
		ColorSet sep = base5.blendEach(null, 0, null, 0, null, 0);

		// Levels 10 to 12 are copied from base5 so the separator set keeps the same pin and
		// overlay colours as the base set.
		sep.copyLevelFrom(KIND_TEN, base5);
		sep.copyLevelFrom(KIND_ELEVEN, base5);
		sep.copyLevelFrom(KIND_TWELVE, base5);

		// Level 5 is blended twice, first toward MIXER and then toward ECHO, each at full weight
		// on the third colour.
		sep.blendLevel(STATE_FIVE, ColorSpec.BASE, 100, ColorSpec.BASE, 100, ColorSpec.MIXER, 100);
		sep.blendLevel(STATE_FIVE, ColorSpec.BASE, 100, ColorSpec.BASE, 100, ColorSpec.ECHO, 100);
		sep.blendLevel(STATE_THREE, ColorSpec.BASE, 0, ColorSpec.BASE, 0, ColorSpec.BASE, 100);
		sep.blendLevel(STATE_FOUR, ColorSpec.BASE, 0, ColorSpec.BASE, 0, ColorSpec.BASE, 0);

		// Levels 1 and 2 are reset from base5 before the light blend, so the blend starts from the
		// base colours.
		sep.copyLevelFrom(STATE_ONE, base5);
		sep.blendLevel(STATE_ONE, ColorSpec.LOW, 0, ColorSpec.LOW, 5, ColorSpec.BASE, 10);

		sep.copyLevelFrom(STATE_TWO, base5);
		sep.blendLevel(STATE_TWO, ColorSpec.LOW, 0, ColorSpec.LOW, 5, ColorSpec.BASE, 10);

		// The second clone shifts the third colour of levels 3 to 7 toward MIXER and then partly
		// back toward BASE or ECHO.
		ColorSet fT = base5.blendEach(null, 0, null, 0, null, 0);

		fT.blendLevel(STATE_FIVE, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.MIXER, 100);
		fT.blendLevel(STATE_FIVE, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.ECHO, 50);

		fT.blendLevel(STATE_THREE, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.MIXER, 100);
		fT.blendLevel(STATE_THREE, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.BASE, 30);
		fT.blendLevel(STATE_FOUR, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.MIXER, 100);
		fT.blendLevel(STATE_FOUR, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.BASE, 30);

		fT.blendLevel(STATE_SIX, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.MIXER, 100);
		fT.blendLevel(STATE_SIX, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.BASE, 30);

		fT.blendLevel(STATE_SEVEN, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.MIXER, 100);
		fT.blendLevel(STATE_SEVEN, ColorSpec.BASE, 100, ColorSpec.BASE, 95, ColorSpec.BASE, 30);

		ColorSet[] ret = new ColorSet[] { base5,
				sep,
				fT,
				base5.blendEach(null, 0, null, 0, null, 0),
				base5,
				base5,
				base5
		};

		// every panel set is blended towards the highlight color
		for (int i = 0; i < ret.length; i++) {
			if (ret[i] != null) {
				ret[i].blendInto(null, 0, ColorSpec.HIGH, 100, null, 0);
			}
		}

		return ret;
	}

	/**
	 * Fills one ColorSet level by level; each setLevel call takes a base, a background and a third
	 * colour. Darker backgrounds come from mixing BASE into the background: 8 percent for levels 3
	 * and 4, then another 5 percent on top of that for levels 5 to 7.
	 */
	private static ColorSet createPanel(ColorSpec base, ColorSpec background, ColorSpec neu) {
		ColorSet set = new ColorSet(base, background, neu);

		set.setLevel(STATE_ONE, base, background.mix(ColorSpec.LOW, 6),
				background.mix(ColorSpec.LOW, 30).mix(ColorSpec.BASE, 10));
		set.setLevel(STATE_TWO, base, background.mix(ColorSpec.LOW, 6),
				background.mix(ColorSpec.LOW, 30).mix(ColorSpec.BASE, 10));
		ColorSpec backgroundBarker = background.mix(ColorSpec.BASE, 8);
		set.setLevel(STATE_THREE, base, backgroundBarker, backgroundBarker.mix(ColorSpec.BASE, 40));
		set.setLevel(STATE_FOUR, base, backgroundBarker, backgroundBarker.mix(ColorSpec.BASE, 10));
		ColorSpec backgroundBright = backgroundBarker.mix(ColorSpec.BASE, 5);

		set.setLevel(STATE_FIVE, base, backgroundBright, neu);
		set.setLevel(STATE_SIX, base, backgroundBright, neu);
		set.setLevel(STATE_SEVEN, base, backgroundBright,
				backgroundBright.mix(neu, 34));

		// Levels 8 and 9 copy level 11 of this hover set, so UsageTreeView.columns must already
		// hold an entry at index 5.
		ColorSet hoverCs = UsageTreeView.columns[SceneBuilder.STATE_FIFTH];

		set.copyLevelFrom(STATE_EIGHT, hoverCs, 11);
		set.blendLevel(STATE_EIGHT, null, 0, null, 0, ColorSpec.ECHO, 60);

		set.copyLevelFrom(STATE_NINE, hoverCs, 11);

		// The 1 * factor leaves the opacity unchanged; fr3 reuses fr2, so levels 11 and 12 get the
		// same overlay.
		ColorSpec fr0 = base.mix(Theme.treeTreeElementNgc, 1 * Theme.treeTreeElementNgcOverlayOpacity);
		ColorSpec fr2 = base.mix(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
		ColorSpec fr3 = fr2;

		// The literals 10 to 12 are the same values as KIND_TEN, KIND_ELEVEN and KIND_TWELVE.
		set.setLevel(10, base, background, fr0);
		set.setLevel(11, base, background, fr2);
		set.setLevel(12, base, background, fr3);

		return set;
	}

}
