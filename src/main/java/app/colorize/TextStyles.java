/*
 * Prepares text rows for painting. applyTextStyles tags each visible node of a branch in slot B
 * and sets a mode on leaves that have a scope. createStyles builds a two-entry palette whose
 * second set has its secondary color blended with TOP at 20.
 */
package app.colorize;

import app.gate.ui.GateStyles;
import app.javadoc.ParagraphLayout;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.text.core.Branch;
import app.tree.Leaf;
import app.layout.flags.BasePainter;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.AbstractLink;
import app.text.core.TailLink;
import naja.awt.ColorSpec;

public class TextStyles {

	public static final ColorSpec defaultColor = GateStyles.BACKGROUND_COLOR;


	static final int KIND_ONE = 1;
	static final int KIND_TWO = 2;
	static final int KIND_THREE = 3;

	static final int MODE_ZERO = 0;
	static final int MODE_ONE = 1;

	/**
	 * Tags are 1 for leaves outside a paragraph body and 2 for every node from a ParagraphLayout
	 * head link through its tail link. For example, leaf, head, text, tail, leaf gives 1, 2, 2, 2,
	 * 1.
	 */
	static void applyTextStyles(BasePainter marker, Branch textArea) {
		// true while inside a paragraph body, between its head and tail links
		var body = false;
		LayoutNode q = textArea.resetRow();
		while (q != null) {
			if (body) {
				LayoutBits.setSlotB(q, 2);
			} else {
				if (q instanceof Leaf) {
					LayoutBits.setSlotB(q, 1);
					var refer = ((Leaf) q).scope;
					// A leaf without a scope keeps tag 1 but gets no mode and skips the link
					// checks.
					if (refer == null) {
						q = q.nextVisible();
						continue;
					}
					LayoutBits.setMode(q, GateStyles.selectionMode(refer.isAbstract(), refer.isFinal(), refer.isInterfaceKind()));
				}
			}
			if (q instanceof HeadLink) {
				if (((AbstractLink) q).getPage() instanceof ParagraphLayout) {
					body = true;
					LayoutBits.setSlotB(q, 2);
				}
			}
			if (q instanceof TailLink) {
				if (((AbstractLink) q).getPage() instanceof ParagraphLayout) {
					body = false;
					LayoutBits.setSlotB(q, 2);
				}
			}
			q = q.nextVisible();
		}
	}
	
	static ColorSet[] createStyles(ColorSpec base) {
		var normalSet = TextStyles.createStyle(base, base, Theme.plainGcOf(base));
		var topSet = normalSet.blendEach(null, 0, ColorSpec.TOP, 20, null, 0);
		return new ColorSet[] { normalSet, topSet };
	}

	private static ColorSet createStyle(ColorSpec background, ColorSpec secondary, ColorSpec foreground) {
		var cs = new ColorSet(background, secondary, foreground);

		cs.setLevel(KIND_ONE, background.blend(ColorSpec.ORIGIN, 5), secondary, foreground);
		// Level two blends both backgrounds heavily with ORIGIN at 80 and the foreground with ROOT
		// at 100.
		cs.setLevel(KIND_TWO, background.blend(ColorSpec.ORIGIN, 80), secondary.blend(ColorSpec.ORIGIN, 80), foreground.blend(ColorSpec.ROOT, 100));
		return cs;
	}
}
