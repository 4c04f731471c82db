package ui.layout;

import app.board.input.Bounds;
import app.board.input.RepaintManager;
import app.board.input.SceneNode;
import naja.awt.ColorSpec;
import naja.awt.Painter;

/**
 * Holds the corner of a ScrollView, the square where its two scroll bars meet.
 */
public class ScrollPane {
 /**
  * Made once per pane. ScrollView places it in the corner on each layout.
  */
 public final Cursor thumb;

 /**
  * The corner square, filled with the view's background. After a buffered scroll the view hands
  * it the repaint manager, so the corner is painted again together with the bars.
  */
 public static class Cursor extends SceneNode {
 private final ColorSpec color;

 public void paint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
 painter.setColor(color);
 painter.fillRect(x, y, getWidth(), getHeight());
 }

 public void measure(Bounds bounds) {
 // The corner asks for no room of its own. ScrollView gives it the size of the bars that meet
 // there.
 bounds.resetToZero();
 }

 // paints into the secondary buffer, then copies the square onto the primary one
 public final void applyTo(RepaintManager mgr) {
 final int x = getX(), y = getY(), w = getWidth(), h = getHeight();
 // The clip is the square itself, so only the corner is painted.
 paint(mgr.getSecondaryBuffer(), x, y, x, y, w, h);
 // Source and target rectangles are the same, so the square lands where it was painted.
 mgr.getPrimaryBuffer().drawImageRegion(mgr.getSurface(), x, y, x + w, y + h, x, y, x + w, y + h);
 }

 Cursor(ColorSpec color) {
 this.color = color;
 }
 }

 ScrollPane(ColorSpec color) {
 this.thumb = new Cursor(color);
 }
}
