package app.layout.flags;

import app.javadoc.ScopeMarker;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import naja.awt.ColorSpec;

/**
 * Colour layers and link marks of a PageView. Slot B holds the kind HtmlTreeBuilder writes on each
 * node: 0 plain text, 6 link text, 8 code; a selected link is shown with 7.
 */
public class PageStyles {

	static final int KIND_LINK = 6;
	static final int KIND_SELECTED_LINK = 7;
	static final int KIND_CODE = 8;

	/**
	 * One set for the whole page; slot A stays 0 on every node.
	 */
	static ColorSet[] layersFor(ColorSpec background) {
		ColorSet normalSet = new ColorSet(background, background, Theme.plainGcOf(background));
		// The selected-link colour is the page background blended with the selection colour at 20;
		// a plain link keeps the background itself.
		ColorSpec selected = background.blend(ColorSpec.SELECTION, 20);
		normalSet.setLevel(KIND_LINK, background, background, ColorSpec.ACCENT);
		normalSet.setLevel(KIND_SELECTED_LINK, selected, selected, ColorSpec.ACCENT);
		normalSet.setLevel(KIND_CODE, background, background.blend(ColorSpec.SHADE, 5), Theme.plainGcOf(background));
		return new ColorSet[] { normalSet };
	}

	/**
	 * Line breaks inserted by pagination carry no kind; each takes the kind of the node before it,
	 * so a link or code background runs on to the end of its line. A null background leaves the
	 * page as it is.
	 */
	static void applyBackground(DecoratedBranch page, ColorSpec background) {
		if (background == null) return;
		LayoutNode previous = null;
		for (LayoutNode node = page.resetRow(); node != null; node = node.nextVisible()) {
			// The first node has nothing before it, so it keeps its own kind even when it is a
			// ChainNode.
			if (node instanceof ChainNode && previous != null) {
				LayoutBits.setSlotB(node, LayoutBits.getSlotB(previous));
			}
			previous = node;
		}
	}

	static void select(ScopeMarker link) {
		markLink(link, KIND_SELECTED_LINK);
	}

	static void deselect(ScopeMarker link) {
		// Deselecting always writes the plain link kind back, whatever kind the nodes held before
		// they were selected.
		markLink(link, KIND_LINK);
	}

	// gives every node between the open marker and its closing marker the kind and marks it for
	// repaint
	private static void markLink(ScopeMarker open, int kind) {
		int nest = 0;
		for (LayoutNode node = open.nextVisible(); node != null; node = node.nextVisible()) {
			// Nested markers are counted but not coloured. Each inner open raises nest and its
			// close lowers it, so only the close met at nest 0 ends the run; without one, the run
			// goes on to the last visible node.
			if (node instanceof ScopeMarker marker) {
				if (marker.isOpen) {
					nest++;
				} else if (nest-- == 0) {
					return;
				}
			} else {
				LayoutBits.setSlotB(node, kind);
				node.setFlagEight(true);
			}
		}
	}
}
