/*
 * Assigns layout-slot levels to tree rows and builds the ColorSet palettes those levels select.
 * styleNodes walks the visible rows from the root and writes slot numbers by node kind: pins get
 * 14, a NodeBox gets 5 and the rows after it 6, IndentBox runs get 10 and 11, and anything else
 * gets 0. createLayout fills one base set, which buildLayouts clones and adjusts into seven
 * entries. Level 1 of the base set is taken from the selection set's level 10, so the selection
 * set must be built before that copy.
 */
package app.query.tree;

import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.tree.draw.Pin;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import naja.awt.ColorSpec;

public class SceneBuilder {
	public static final ColorSpec defaultStyle = ColorSpec.MIXER.mix(ColorSpec.BASE, 50);

	/**
	 * The shifts give 10, 11, 14, 15 and 16, the level indices of the pin and overlay colours.
	 */
	static final int STEP_ONE = 1, STEP_TWO = 2, STEP_THREE = 3, STEP_FOUR = 4, STEP_FIVE = 5, STEP_SIX = 6, KIND_TEN = (1 << 3) + (1 << 1),
			KIND_ELEVEN = (1 << 3) + (1 << 1) + (1 << 0), KIND_FOURTEEN = (1 << 3) + (1 << 2) + (1 << 1), KIND_FIFTEEN = (1 << 3) + (1 << 2) + (1 << 1) + (1 << 0),
			KIND_SIXTEEN = 1 << 4;

	/**
	 * STATE_FIFTH is also used as an index into UsageTreeView.columns by PanelBuilder; these
	 * fields are not final.
	 */
	static int STATE_NONE = 0, STATE_FIRST = 1, STATE_SECOND = 2, STATE_THIRD = 3, STATE_FOURTH = 4, STATE_FIFTH = 5, STATE_SIXTH = 6;

	// Assigns the layout slots of every row node: pins, text runs up to the next rule, and page ranges.
	static void styleNodes(DecoratedBranch root, int baseDepth) {
		// The tail returned by isLast bounds the run of rows that follows a NodeBox.
		TailLink tail = root.isLast();

		LayoutNode ln = root.resetRow();
		LAYOUT: while (ln != null) {
			if (ln instanceof Pin) {
				LayoutBits.setSlotB(ln, KIND_FOURTEEN);
			}

			else if (ln instanceof NodeBox) {
				// The rows after a NodeBox get level 6 up to and including the first ChainNode,
				// OverflowRule or tail; that stopping node is marked before the loop breaks.
				LayoutBits.setSlotB(ln, STEP_FIVE);
				ln = ln.nextVisible();
				NEXT: while (true) {
					LayoutBits.setSlotB(ln, STEP_SIX);
					if (ln == null || ln == tail || (ln instanceof ChainNode) || (ln instanceof OverflowRule)) {
						break NEXT;
					}
					else {
						ln = ln.nextVisible();
						continue NEXT;
					}
				}
			}

			else if (ln instanceof IndentBox) {
				LayoutNode after = ln.lastInLine();
				// The second slot gets 5 only for an IndentBox at the caller's depth. Example:
				// with baseDepth 2, an IndentBox whose depth3 is 2 gets 5, and one whose depth3 is
				// 3 gets 0.
				int b3 = baseDepth == ((IndentBox) ln).depth3 ? STATE_FIFTH : STATE_NONE;
				LayoutBits.setSlots(ln, KIND_TEN, b3);

				// This uses nextNode rather than nextVisible, so hidden nodes up to lastInLine
				// also get level 11; the loop ends only when it reaches that node.
				ln = ln.nextNode();
				while (true) {
					LayoutBits.setSlots(ln, KIND_ELEVEN, b3);
					if (ln == after) {
						break;
					}
					ln = ln.nextNode();
				}
			}
			else {
				LayoutBits.setSlotB(ln, STATE_NONE);
			}

			// The outer walk resumes after the last node that the branch handled.
			ln = ln.nextVisible();
		}

	}

	static ColorSet[] buildLayouts(ColorSpec base) {
		ColorSet base7 = createLayout(base, base, Theme.plainGcOf(base));

		ColorSpec activeLineColor = Theme.treeActiveLineLbgcOverlayColor;
		int activeLineOpacity = Theme.treeActiveLineLbgcOverlayOpacity;

		base7.blendEach(null, 0, Theme.treeActiveLineLbgcOverlayColor, Theme.treeActiveLineLbgcOverlayOpacity, ColorSpec.BASE, 0);

		ColorSpec leafActive = ColorSpec.MIXER.mix(ColorSpec.HIGH, 20);

		// The hover set takes leafActive as its second colour on levels 2, 3, 5 and 6.
		ColorSet hover = base7.blendEach(null, 0, null, 0, null, 0);
		hover.blendLevel(STEP_TWO, ColorSpec.BASE, 10, leafActive, 100, null, 0);
		hover.blendLevel(STEP_THREE, ColorSpec.BASE, 10, leafActive, 100, null, 0);
		hover.blendLevel(STEP_FIVE, null, 0, leafActive, 100, null, 0);
		hover.blendLevel(STEP_SIX, ColorSpec.BASE, 10, leafActive, 100, null, 0);

		// select3 blends the first colours 20 percent and the second colours 10 percent toward
		// BASE.
		ColorSet select3 = base7.blendEach(ColorSpec.BASE, 20, ColorSpec.BASE, 10, null, 0);

		ColorSpec leafExternal = base.mix(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
		ColorSpec purpleSleepTrust = base.mix(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
		ColorSpec cusRun = leafExternal;

		ColorSpec mix2od = ColorSpec.BASE;
		// comImg lightens levels 2 and 3, and puts the three leaf colours into the pin levels 14
		// to 16.
		ColorSet comImg = base7.blendEach(null, 0, null, 0, null, 0);
		comImg.blendLevel(STEP_TWO, mix2od, 10, mix2od, 5, null, 0);
		comImg.blendLevel(STEP_THREE, mix2od, 10, mix2od, 5, null, 0);
		comImg.blendLevel(KIND_FOURTEEN, mix2od, 10, mix2od, 5, leafExternal, 100);
		comImg.blendLevel(KIND_FIFTEEN, mix2od, 10, mix2od, 5, purpleSleepTrust, 100);
		comImg.blendLevel(KIND_SIXTEEN, mix2od, 10, mix2od, 5, cusRun, 100);

		// Two chained blends on the second colours: 50 percent MIXER, then 10 percent INK. select2
		// uses 25 and 7 percent instead.
		ColorSet select = base7.blendEach(null, 0, ColorSpec.MIXER, 50, null, 0).blendEach(null, 0, ColorSpec.INK, 10, null, 0);
		// Level 10 feeds the set's own second colour back at full weight and sets the third colour
		// fully to BASE.
		select.blendLevel(KIND_TEN, null, 0, select.secondaryColors[KIND_TEN], 100, ColorSpec.BASE, 100);

		ColorSet select2 = base7.blendEach(null, 0, ColorSpec.MIXER, 25, null, 0).blendEach(null, 0, ColorSpec.INK, 7, null, 0);
		select2.blendLevel(KIND_TEN, null, 0, null, 0, ColorSpec.BASE, 30);

		// the first level of the base set takes the selection's page level
		base7.copyLevelFrom(STEP_ONE, select, KIND_TEN);
		base7.blendLevel(STEP_ONE, ColorSpec.BASE, 10, null, 0, null, 0);

		// select3 and hover were cloned before base7's level 1 changed, so their level 1 is
		// refreshed from base7 here.
		select3.copyLevelFrom(STEP_ONE, base7);
		select3.copyLevelFrom(STEP_ONE, base7);
		hover.copyLevelFrom(STEP_ONE, base7);
		hover.copyLevelFrom(STEP_ONE, base7);

		// Entries 2 and 3 are the same select3 object.
		return new ColorSet[] { base7, hover, select3, select3, comImg, select, select2 };
	}

	/**
	 * Level 1 uses an ECHO-tinted overlay as its background, and levels 2 to 4 use the plain
	 * overlay. Levels 5 and 6 use a 5 percent BASE shade as both base and background. Level 10 is
	 * all base colour, level 11 a darker active shade, and levels 14 to 16 the theme's three leaf
	 * overlays.
	 */
	private static ColorSet createLayout(ColorSpec base21, ColorSpec overlay, ColorSpec otherColor) {

		ColorSet set			= new ColorSet(base21, overlay, otherColor);

		// leafExternal uses half the theme opacity; the other two leaf colours use the full value.
		ColorSpec leafExternal = base21.mix(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
		ColorSpec purpleSleepTrust = base21.mix(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
		ColorSpec cusRun = base21.mix(Theme.treeTreeElementHdkgc, Theme.treeTreeElementHdkgcOverlayOpacity);

		set.setLevel(STEP_ONE, base21, overlay.mix(ColorSpec.ECHO, 30), otherColor);
		set.setLevel(STEP_TWO, base21, overlay, otherColor);

		set.setLevel(STEP_THREE, base21, overlay, otherColor);
		set.setLevel(STEP_FOUR, base21, overlay,
				base21.mix(otherColor, 30));
		// hovercolor
		ColorSpec threeSh = base21.mix(ColorSpec.BASE, 5);
		set.setLevel(STEP_FIVE, threeSh, threeSh, otherColor);

		set.setLevel(STEP_SIX, threeSh, threeSh, otherColor);

		ColorSpec act = base21.mix(ColorSpec.BASE, 10).mix(ColorSpec.INK, 7);
		ColorSpec actBG = act.mix(ColorSpec.BASE, 5);
		set.setLevel(10, base21, base21, base21);
		set.setLevel(11, actBG, act, otherColor);

		set.setLevel(KIND_FOURTEEN, base21, overlay, leafExternal);
		set.setLevel(KIND_FIFTEEN, base21, overlay, purpleSleepTrust);

		set.setLevel(KIND_SIXTEEN, base21, overlay, cusRun);

		return set;
	}

}
