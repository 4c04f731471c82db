package ui.layout;

import app.board.input.SceneNode;
import naja.awt.ColorSpec;

/**
 * A border of one width on all four sides, painted in a colour.
 */
public class ColoredBorder extends FixedInsetBox {
 public ColoredBorder(int inset, ColorSpec color, SceneNode child) {
 // The same inset is passed for all four margins, in the order left, right, top, bottom.
 super(inset, inset, inset, inset, color, child);
 }
}
