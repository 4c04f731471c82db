/*
 * Assigns per-node style slots along a decorated row of layout nodes and builds the color sets
 * those slots select. applyEdgeMarks walks the row once, from resetRow through nextVisible, and
 * gives each node a slot number by its type. For a source node, an arrow or a highlight cell it
 * also marks the run of nodes that follows. createStyles takes createStyle's base set for one
 * background color and blends it into eight sets. The slot values applyEdgeMarks writes (5, 6 and
 * 8 to 16) are the same numbers as the levels createStyle fills.
 */
package app.graph.layout;

import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.query.Query;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.tree.draw.Pin;
import naja.awt.ColorSpec;

public class EdgeStyleSheet {

	public static final ColorSpec defaultFont = ColorSpec.WHITE.blend(ColorSpec.SHADE, 16).blend(ColorSpec.ACCENT, 7);

	/**
	 * Mode codes run from 1 to 6 and from 8 to 18; 7 is not assigned.
	 */
	static final int MODE_NONE = 1;
	static final int MODE_SELECTED = 2;
	static final int MODE_HIGHLIGHT = 3;
	static final int MODE_FOCUS = 4;
	static final int MODE_DRAG = 5;
	static final int MODE_HOVER = 6;
	static final int MODE_EDGE_START = 8;
	static final int MODE_EDGE_END = 9;
	static final int MODE_EDGE_BEND = 10;
	static final int MODE_EDGE_LABEL = 11;
	static final int MODE_EDGE_ARROW = 12;
	static final int MODE_EDGE_SHADOW = 13;
	static final int MODE_EDGE_GLOW = 14;
	static final int MODE_EDGE_DASH = 15;
	static final int MODE_EDGE_WIDTH = 16;
	static final int MODE_EDGE_COLOR = 17;
	static final int MODE_EDGE_ALPHA = 18;
	/**
	 * applyEdgeMarks writes STATE_OFF (0) or STATE_FADING (5) as the second slot value for arrows
	 * and highlight cells.
	 */
	static int STATE_OFF = 0;
	static int STATE_ON = 1;
	static int STATE_PARTIAL = 2;
	static int STATE_LOCKED = 3;
	static int STATE_HIDDEN = 4;
	static int STATE_FADING = 5;
	static int STATE_PENDING = 6;
	static int STATE_ACTIVE = 7;

	/**
	 * The value of group.isLast() is kept as sourceTime and ends the run after a source node. Each
	 * branch that marks a run leaves node on the run's last node, and the outer loop header then
	 * steps past it, so no run member is classified a second time.
	 */
	static void applyEdgeMarks(QueryView view, DecoratedBranch group) {
		TailLink sourceTime = group.isLast();
		LayoutNode node = group.resetRow();

		for (; node != null; node = node.nextVisible()) {
			if (node instanceof Pin) {
				LayoutBits.setSlotB(node, 16);
			} else if (node instanceof SourceNode) {
				// A source node gets 5 and its run gets 6, the two levels createStyle darkens with
				// a 5% shade of the background.
				LayoutBits.setSlotB(node, 5);

				// marks the following nodes up to and including the tail, a chain or an overflow node
				for (node = node.nextVisible(); node != null && node != sourceTime && !(node instanceof ChainNode) && !(node instanceof OverflowRule); node = node.nextVisible()) {
					LayoutBits.setSlotB(node, 6);
				}

				// The node that stopped the run is marked 6 as well. Example: source, a, b, tail
				// gives 5, 6, 6, 6.
				LayoutBits.setSlotB(node, 6);
			} else if (node instanceof ArrowShape) {
				ArrowShape arrow = (ArrowShape) node;
				// Precondition: node2 lies after the arrow on the nextVisible chain, because the
				// inner loop stops only when it reaches node2.
				LayoutNode node2 = node.lastInLine();
				int arrowState = STATE_OFF;
				if (view.matchesFilter((ArrowShape) node)) {
					arrowState = STATE_FADING;
				}

				// Zero-size arrows use level 12 for the head and 13 for the rest of the line;
				// other sizes use 14 and 15.
				LayoutBits.setSlots(node, arrow.size == 0 ? 12 : 14, arrowState);

				for (node = node.nextVisible(); ; node = node.nextVisible()) {
					LayoutBits.setSlots(node, arrow.size == 0 ? 13 : 15, arrowState);
					if (node == node2) {
						break;
					}
				}
			} else if (node instanceof HighlightCell) {
				LayoutNode node2 = node.lastInLine();
				// The result is stored on the cell and also becomes the state value for every node
				// in its line.
				boolean highlighted = view.isHighlightOf((HighlightCell) node);
				int highlightState = highlighted ? STATE_FADING : STATE_OFF;
				((HighlightCell) node).highlight = highlighted;
				Query query = ((HighlightCell) node).model;
				// Only a finished query with a total count of 0 counts as empty; a missing or
				// still-running query may still have results. Example: finished with 0 rows gives
				// head 8 and tail 9, otherwise 10 and 11.
				boolean mayHaveResults = query == null || !query.isFinished() || query.totalCount() != 0;

				LayoutBits.setSlots(node, mayHaveResults ? 10 : 8, highlightState);

				for (node = node.nextVisible(); ; node = node.nextVisible()) {
					LayoutBits.setSlots(node, mayHaveResults ? 11 : 9, highlightState);
					if (node == node2) {
						break;
					}
				}
			} else {
				LayoutBits.setSlotB(node, 0);
			}
		}
	}

	/**
	 * Each blendLevel call takes a level and three color/opacity pairs, one for each of the three
	 * colors setLevel takes per level.
	 */
	static ColorSet[] createStyles(ColorSpec backgroundGc) {
		ColorSet style1 = createStyle(backgroundGc, backgroundGc, Theme.plainGcOf(backgroundGc));
		ColorSpec overlay2 = Theme.treeActiveLineLbgcOverlayColor;
		int opacity2 = Theme.treeActiveLineLbgcOverlayOpacity;
		ColorSpec overlay1 = Theme.treeActiveLineGbgcOverlayColor;
		int opacity1 = Theme.treeActiveLineGbgcOverlayOpacity;
		style1.blendEach(null, 0, overlay1, opacity1, ColorSpec.SHADE, 0);
		ColorSpec textGc = ColorSpec.WHITE.blend(ColorSpec.TEXT, 20);
		int textOpacity = 100;
		// label blends TEXT-over-WHITE at 20 into the second color at opacity 100 on levels 2, 3,
		// 5 and 6; levels 2, 3 and 6 also add SHADE 10 to the first color, and level 5 does not.
		ColorSet label = style1.blendEach(null, 0, null, 0, null, 0);
		label.blendLevel(2, ColorSpec.SHADE, 10, textGc, textOpacity, null, 0);
		label.blendLevel(3, ColorSpec.SHADE, 10, textGc, textOpacity, null, 0);
		label.blendLevel(5, null, 0, textGc, textOpacity, null, 0);
		label.blendLevel(6, ColorSpec.SHADE, 10, textGc, textOpacity, null, 0);
		int labelOpacity = 10;
		ColorSpec labelFg = ColorSpec.SHADE;
		int labelGap = labelOpacity;
		// labelGap doubles the opacity: SHADE at 20 in the first pair and SHADE at 10 in the
		// second.
		ColorSet labelBg = style1.blendEach(labelFg, labelGap * 2, ColorSpec.SHADE, labelOpacity, null, 0);
		// This is the theme element color at half its overlay opacity, as in createStyle; an
		// opacity of 40 gives 20, and 41 also gives 20 because of integer division.
		ColorSpec arrow = backgroundGc.blend(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
		ColorSpec boldness = backgroundGc.blend(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
		ColorSpec width = arrow;
		ColorSpec color = ColorSpec.SHADE;
		int colorOpacity = 5;
		ColorSet layer = style1.blendEach(null, 0, null, 0, null, 0);
		// Each layer level blends SHADE at 10 and at 5 into the first two colors. Only 16, 17 and
		// 18 also blend a third color at 100, and since width is arrow, 16 and 18 get the same
		// one.
		layer.blendLevel(2, color, colorOpacity * 2, color, colorOpacity, null, 0);
		layer.blendLevel(3, color, colorOpacity * 2, color, colorOpacity, null, 0);
		layer.blendLevel(16, color, colorOpacity * 2, color, colorOpacity, arrow, 100);
		layer.blendLevel(17, color, colorOpacity * 2, color, colorOpacity, boldness, 100);
		layer.blendLevel(18, color, colorOpacity * 2, color, colorOpacity, width, 100);
		ColorSet sep2 = style1.blendEach(null, 0, null, 0, null, 0);
		// sep2 shades the third color of the arrow head levels: 30 for zero-size arrows (12) and
		// 100 for the others (14).
		sep2.blendLevel(12, null, 0, null, 0, ColorSpec.SHADE, 30);
		sep2.blendLevel(14, null, 0, null, 0, ColorSpec.SHADE, 100);
		// These copies pair the highlight-cell levels with the arrow levels: 10 with 14, 11 with
		// 15, 8 with 12 and 9 with 13.
		sep2.copyLevelFrom(10, sep2, 14);
		sep2.copyLevelFrom(11, sep2, 15);
		sep2.copyLevelFrom(8, sep2, 12);
		sep2.copyLevelFrom(9, sep2, 13);
		// pin starts from sep2 and tints the second color with WHITE 25, then ACCENT 7. Its head
		// levels 8, 10, 12 and 14 get TEXT 40, and 12 and 14 repeat sep2's SHADE 30 and 100 on the
		// third color.
		ColorSet pin = sep2.blendEach(null, 0, ColorSpec.WHITE, 25, null, 0)
				.blendEach(null, 0, ColorSpec.ACCENT, 7, null, 0);
		pin.blendLevel(10, null, 0, ColorSpec.TEXT, 40, null, 0);
		pin.blendLevel(8, null, 0, ColorSpec.TEXT, 40, null, 0);
		pin.blendLevel(12, null, 0, ColorSpec.TEXT, 40, ColorSpec.SHADE, 30);
		pin.blendLevel(14, null, 0, ColorSpec.TEXT, 40, ColorSpec.SHADE, 100);
		// termCols applies the same two tints to style1. Its highlight heads 8 and 10 get ACCENT
		// lightened by WHITE 80 as the third color at 100, and its arrow heads 12 and 14 get TEXT
		// 40.
		ColorSet termCols = style1.blendEach(null, 0, ColorSpec.WHITE, 25, null, 0)
				.blendEach(null, 0, ColorSpec.ACCENT, 7, null, 0);
		termCols.blendLevel(10, null, 0, null, 0, ColorSpec.ACCENT.blend(ColorSpec.WHITE, 80), 100);
		termCols.blendLevel(8, null, 0, null, 0, ColorSpec.ACCENT.blend(ColorSpec.WHITE, 80), 100);
		termCols.blendLevel(12, null, 0, ColorSpec.TEXT, 40, null, 0);
		termCols.blendLevel(14, null, 0, ColorSpec.TEXT, 40, null, 0);
		// Level 1 of style1 is shaded by 10 before it is copied into labelBg and label, so those
		// copies carry the shaded colors.
		style1.copyLevelFrom(1, sep2, 12);
		style1.copyLevelFrom(1, sep2, 14);
		style1.blendLevel(1, ColorSpec.SHADE, 10, null, 0, null, 0);
		labelBg.copyLevelFrom(1, style1);
		ColorSet arrowCols = labelBg;
		arrowCols.copyLevelFrom(1, style1);
		label.copyLevelFrom(1, style1);
		ColorSet arrowCols2 = label;
		arrowCols2.copyLevelFrom(1, style1);
		// arrowCols is labelBg, so indexes 2 and 3 hold the same object; arrowCols2 is label.
		ColorSet[] colors = new ColorSet[] { style1, label, labelBg, arrowCols, layer, sep2, pin, termCols };
		return colors;
	}

	/**
	 * The constructor takes the default three colors, then setLevel overrides levels 1 to 6 and 8
	 * to 18.
	 */
	private static ColorSet createStyle(ColorSpec backgroundGc, ColorSpec labelGc, ColorSpec ngc) {
		ColorSet gcs = new ColorSet(backgroundGc, labelGc, ngc);
		ColorSpec ngc_DARK = backgroundGc.blend(Theme.treeTreeElementNgc,
				Theme.treeTreeElementNgcOverlayOpacity / 2);
		ColorSpec bdgc_DARK = backgroundGc.blend(Theme.treeTreeElementHpgc,
				Theme.treeTreeElementHpgcOverlayOpacity);
		ColorSpec hdkgc_DARK = backgroundGc.blend(Theme.treeTreeElementHdkgc,
				Theme.treeTreeElementHdkgcOverlayOpacity);
		// Level 1 fades the label by 30; levels 2 and 3 keep the plain colors, and level 4 changes
		// only its third color.
		gcs.setLevel(1, backgroundGc, labelGc.blend(ColorSpec.FADE, 30), ngc);
		gcs.setLevel(2, backgroundGc, labelGc, ngc);
		gcs.setLevel(3, backgroundGc, labelGc, ngc);
		gcs.setLevel(4, backgroundGc, labelGc, backgroundGc.blend(ngc, 30));
		ColorSpec hdkgc_DARK2 = backgroundGc.blend(ColorSpec.SHADE, 5);
		gcs.setLevel(5, hdkgc_DARK2, hdkgc_DARK2, ngc);
		gcs.setLevel(6, hdkgc_DARK2, hdkgc_DARK2, ngc);
		// Levels 16 to 18 take their third color from the theme's element colors over the
		// background; only the Ngc overlay opacity is halved.
		gcs.setLevel(16, backgroundGc, labelGc, ngc_DARK);
		gcs.setLevel(17, backgroundGc, labelGc, bdgc_DARK);
		gcs.setLevel(18, backgroundGc, labelGc, hdkgc_DARK);
		backgroundGc.blend(ColorSpec.WHITE, 50).blend(ColorSpec.SHADE, 1);
		ColorSpec hdkgc_DARK3 = ngc;
		// Arrow levels 12 to 15 are built from ACCENT 14 over WHITE instead of backgroundGc, so
		// they are the same on any background. The tail levels 13 and 15 shade their first color
		// by 3 more.
		ColorSpec hdkgc_DARK4 = ColorSpec.WHITE.blend(ColorSpec.SHADE, 0).blend(ColorSpec.ACCENT, 14);
		ColorSpec hdkgc_DARK5 = hdkgc_DARK4;
		ColorSpec edgeNgc = ngc;
		gcs.setLevel(14, hdkgc_DARK5, hdkgc_DARK4, hdkgc_DARK4);
		gcs.setLevel(15, hdkgc_DARK5.blend(ColorSpec.SHADE, 3), hdkgc_DARK4, edgeNgc);
		gcs.setLevel(12, hdkgc_DARK5, hdkgc_DARK4, hdkgc_DARK4);
		gcs.setLevel(13, hdkgc_DARK5.blend(ColorSpec.SHADE, 3), hdkgc_DARK4, hdkgc_DARK4.blend(edgeNgc, 30));
		// Highlight-cell levels 8 to 11 share a 5% shaded background and use the plain background
		// as the label. Heads 8 and 10 use ACCENT shaded by 80 as the third color; tails 9 and 11
		// use ngc at 30 over the background, and plain ngc.
		gcs.setLevel(10, backgroundGc.blend(ColorSpec.SHADE, 5), backgroundGc, ColorSpec.ACCENT.blend(ColorSpec.SHADE, 80));
		gcs.setLevel(11, backgroundGc.blend(ColorSpec.SHADE, 5), backgroundGc, ngc);
		gcs.setLevel(8, backgroundGc.blend(ColorSpec.SHADE, 5), backgroundGc, ColorSpec.ACCENT.blend(ColorSpec.SHADE, 80));
		gcs.setLevel(9, backgroundGc.blend(ColorSpec.SHADE, 5), backgroundGc, backgroundGc.blend(ngc, 30));
		return gcs;
	}
}
