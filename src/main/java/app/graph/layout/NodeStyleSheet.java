/*
 * Marks pins in a row and builds the color sets used for graph nodes. createStyle fills a base set
 * whose level numbers are the NODE_ constants. createStyles derives a highlight set and a child
 * set from it and returns them together with the base set. nodeHighlightStyle is the public blend
 * chain behind the highlight set. clearNodeMarks writes slot 10 on pins, the same number as
 * NODE_SHAPE.
 */
package app.graph.layout;

import app.gate.ui.GateStyles;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import naja.awt.ColorSpec;

public class NodeStyleSheet {

	public static final ColorSpec defaultColor = GateStyles.BACKGROUND_COLOR;
	/**
	 * The NODE_ values are the level numbers createStyle passes to setLevel.
	 */
	static int NODE_NONE = 1; // 0x1
	static int NODE_SELECTED = 2; // 0x2
	static int NODE_HIGHLIGHT = 3; // 0x3
	static int NODE_FOCUS = 4; // 0x4
	static int NODE_DRAG = 5; // 0x5
	static int NODE_HOVER = 6; // 0x6
	static int NODE_LABEL = 7; // 0x7
	static int NODE_BORDER = 8; // 0x8
	static int NODE_FILL = 9; // 0x9
	static final int NODE_SHAPE = 10; // 0xa
	static final int NODE_ICON = 11; // 0xb
	static final int NODE_BADGE = 12; // 0xc
	static int STATE_OFF = 0; // 0x0
	static int STATE_ON = 1; // 0x1
	static int STATE_PARTIAL = 2; // 0x2
	static int STATE_LOCKED = 3; // 0x3

	/**
	 * Gives every Pin in the row slot 10 and leaves every other node unchanged.
	 */
	static void clearNodeMarks(DecoratedBranch group) {
		group.isLast();
		LayoutNode node = group.resetRow();

		while (node != null) {
			if (node instanceof Pin) {
				LayoutBits.setSlotB(node, 10);
			}

			node = node.nextVisible();
		}

	}

	static ColorSet[] createStyles(ColorSpec backgroundGc) {
		ColorSet style1 = createStyle(backgroundGc, backgroundGc, Theme.plainGcOf(backgroundGc));
		ColorSet nodeStyle = style1.blendEach(null, 0, null, 0, null, 0);
		nodeStyle.copyLevelFrom(10, style1);
		nodeStyle.copyLevelFrom(11, style1);
		nodeStyle.copyLevelFrom(12, style1);
		nodeStyle.blendLevel(NODE_DRAG, ColorSpec.SHADE, 100, ColorSpec.SHADE, 100, ColorSpec.WHITE, 100);
		nodeStyle.blendLevel(NODE_DRAG, ColorSpec.SHADE, 100, ColorSpec.SHADE, 100, ColorSpec.FADE, 100);
		nodeStyle.blendLevel(NODE_HIGHLIGHT, ColorSpec.SHADE, 0, ColorSpec.SHADE, 0, ColorSpec.SHADE, 100);
		nodeStyle.blendLevel(NODE_FOCUS, ColorSpec.SHADE, 0, ColorSpec.SHADE, 0, ColorSpec.SHADE, 0);
		nodeStyle.copyLevelFrom(NODE_NONE, style1);
		nodeStyle.blendLevel(NODE_NONE, ColorSpec.TINT, 0, ColorSpec.TINT, 5, ColorSpec.SHADE, 10);
		nodeStyle.copyLevelFrom(2, style1);
		nodeStyle.blendLevel(NODE_SELECTED, ColorSpec.TINT, 0, ColorSpec.TINT, 5, ColorSpec.SHADE, 10);
		style1.blendEach(null, 0, null, 0, null, 0);
		// highlightStyle is style1 passed through nodeHighlightStyle, followed by a SHADE blend at
		// 100 on the third color.
		ColorSet highlightStyle = nodeHighlightStyle(style1).blendEach(null, 0, null, 0, ColorSpec.SHADE, 100);
		// childStyle copies levels 3 to 8 from highlightStyle and keeps style1's levels 1, 2 and 9
		// to 12.
		ColorSet childStyle = style1.blendEach(null, 0, null, 0, null, 0);
		childStyle.copyLevelFrom(8, highlightStyle);
		childStyle.copyLevelFrom(5, highlightStyle);
		childStyle.copyLevelFrom(3, highlightStyle);
		childStyle.copyLevelFrom(4, highlightStyle);
		childStyle.copyLevelFrom(6, highlightStyle);
		childStyle.copyLevelFrom(7, highlightStyle);
		// Of the seven entries, indexes 0, 4, 5 and 6 are the same style1 object, so a change made
		// through any of them shows in all four.
		ColorSet[] styles = new ColorSet[] { style1, childStyle, highlightStyle,
				style1.blendEach(null, 0, null, 0, null, 0), style1, style1, style1 };
		for (int i = 0; i < styles.length; ++i) {
			if (styles[i] != null) {
				// Blends TEXT at 100 into the second color of each non-null entry.
				styles[i].blendInto(null, 0, ColorSpec.TEXT, 100, null, 0);
			}
		}

		return styles;
	}

	/**
	 * Three chained blends build the highlight set: WHITE 40, FADE 25, and TEXT 25 with SHADE 50.
	 */
	public static final ColorSet nodeHighlightStyle(ColorSet gcs) {
		return gcs.blendEach(null, 0, ColorSpec.WHITE, 40, null, 0).blendEach(null, 0, ColorSpec.FADE, 25, null, 0)
				.blendEach(null, 0, ColorSpec.TEXT, 25, ColorSpec.SHADE, 50);
	}

	private static ColorSet createStyle(ColorSpec backgroundGc, ColorSpec labelGc, ColorSpec ngc) {
		ColorSet gcs = new ColorSet(backgroundGc, labelGc, ngc);
		// NONE and SELECTED get identical colors: the label tinted by 6, and a third color that is
		// the label tinted by 30 and then shaded by 10.
		gcs.setLevel(NODE_NONE, backgroundGc, labelGc.blend(ColorSpec.TINT, 6),
				labelGc.blend(ColorSpec.TINT, 30).blend(ColorSpec.SHADE, 10));
		gcs.setLevel(NODE_SELECTED, backgroundGc, labelGc.blend(ColorSpec.TINT, 6),
				labelGc.blend(ColorSpec.TINT, 30).blend(ColorSpec.SHADE, 10));
		// The two 50% background blends built from this label shade supply the first color for
		// levels 3 to 9.
		ColorSpec hdkgc_DARK = labelGc.blend(ColorSpec.SHADE, 10);
		ColorSpec hdkgc_DARK2 = hdkgc_DARK.blend(ColorSpec.SHADE, 0);
		ColorSpec bdgcOverlay_DARK = backgroundGc.blend(hdkgc_DARK2, 50);
		ColorSpec hpgcOverlay_DARK = backgroundGc.blend(hdkgc_DARK, 50);
		gcs.setLevel(NODE_HIGHLIGHT, hpgcOverlay_DARK, hdkgc_DARK.blend(ColorSpec.FADE, 12).blend(ColorSpec.ACCENT, 9),
				ngc.blend(ColorSpec.FADE, 0).blend(ColorSpec.ACCENT, 0));
		gcs.setLevel(NODE_FOCUS, hpgcOverlay_DARK, hdkgc_DARK, hdkgc_DARK.blend(ColorSpec.SHADE, 0));
		// Levels 5 to 9 share a background and a label and differ only in the third color: LABEL
		// blends it with ngc at 34, and BORDER fades ngc by 60.
		gcs.setLevel(NODE_DRAG, bdgcOverlay_DARK, hdkgc_DARK2, ngc);
		gcs.setLevel(NODE_HOVER, bdgcOverlay_DARK, hdkgc_DARK2, ngc);
		gcs.setLevel(NODE_LABEL, bdgcOverlay_DARK, hdkgc_DARK2, hdkgc_DARK2.blend(ngc, 34));
		gcs.setLevel(NODE_BORDER, bdgcOverlay_DARK, hdkgc_DARK2, ngc.blend(ColorSpec.FADE, 60));
		gcs.setLevel(NODE_FILL, bdgcOverlay_DARK, hdkgc_DARK2, ngc);
		// Uses the full theme overlay opacity, where the edge sheet uses half.
		ColorSpec ngc_DARK = backgroundGc.blend(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity * 1);
		ColorSpec hdgc_DARK = backgroundGc.blend(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
		ColorSpec hdkgc_DARK3 = hdgc_DARK;
		gcs.setLevel(NODE_SHAPE, backgroundGc, labelGc, ngc_DARK);
		gcs.setLevel(NODE_ICON, backgroundGc, labelGc, hdgc_DARK);
		// ICON and BADGE get the same third color, because hdkgc_DARK3 is hdgc_DARK.
		gcs.setLevel(NODE_BADGE, backgroundGc, labelGc, hdkgc_DARK3);
		return gcs;
	}
}
