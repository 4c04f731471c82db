/*
 * Fills its area with one color and reports the fixed minimum, preferred and maximum sizes given
 * at construction. When an anchor view is set, dragging converts the pointer into the anchor's
 * coordinates and passes the vertical offset to EditorFacade.applyMode.
 */
package ui.layout;

import app.board.input.Bounds;
import app.board.input.SceneNode;
import editor.control.EditorFacade;
import app.scroll.timeline.BaseTimelineView;
import naja.awt.ColorSpec;
import naja.awt.Painter;

public class ImagePanel extends SceneNode {
 protected ColorSpec image;
 int minWidth;
 int minHeight;
 int prefWidth;
 int prefHeight;
 int maxWidth;
 int maxHeight;
 /**
  * While null, dragging does nothing.
  */
 public BaseTimelineView anchor = null;

 /**
  * Reports the constructor's six values on every call, whatever the incoming bounds hold.
  */
 public void measure(Bounds bounds) {
 bounds.setAll(this.minWidth, this.minHeight, this.prefWidth, this.prefHeight, this.maxWidth, this.maxHeight);
 }

 public void paint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
 // A null color leaves the area unpainted.
 if (this.image != null) {
 painter.setColor(this.image);
 painter.fillRect(x, y, this.getWidth(), this.getHeight());
 }

 }

 public void onMouseReleased(int x, int y, boolean shiftDown, boolean controlDown) {
 }

 public void onStateChanged(boolean state, boolean previous) {
 }

 public void onMouseDragged(int x, int y, boolean shiftDown, boolean controlDown) {
 if (this.anchor != null) {
 // With no skin yet the drag is ignored, before any coordinates are computed.
 if (this.getSkin() == null) {
 return;
 }

 // Adds this node's position to the local pointer and subtracts the anchor's: a node at y 40,
 // pointer y 5 and anchor at y 30 give 15.
 int relativeX = this.getX() + x - this.anchor.getX();
 int relativeY = this.getY() + y - this.anchor.getY();
 EditorFacade.applyMode(this.anchor, -1, relativeY);
 }

 }

 /**
  * Zero minimum and preferred sizes and unbounded maximums, so the panel stretches to whatever
  * space it gets.
  */
 public ImagePanel(ColorSpec image) {
 this(0, 0, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, image);
 }

 public ImagePanel(int minWidth, int minHeight, int prefWidth, int prefHeight, ColorSpec image) {
 this(minWidth, minHeight, prefWidth, prefHeight, Integer.MAX_VALUE, Integer.MAX_VALUE, image);
 }

 public ImagePanel(int minWidth, int minHeight, int prefWidth, int prefHeight, int maxWidth, int maxHeight, ColorSpec image) {
 this.image = image;
 this.minWidth = minWidth;
 this.minHeight = minHeight;
 this.prefWidth = prefWidth;
 this.prefHeight = prefHeight;
 this.maxWidth = maxWidth;
 this.maxHeight = maxHeight;
 }
}
