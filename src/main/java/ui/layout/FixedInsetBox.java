package ui.layout;

import app.board.input.Bounds;
import app.board.input.ContainerNode;
import app.board.input.SceneNode;
import naja.awt.ColorSpec;
import naja.awt.Painter;

/**
 * Holds one child inset by four fixed margins; the margins are painted in a colour, or left
 * unpainted when the colour is null.
 */
public class FixedInsetBox extends ContainerNode {
 private final int top;
 private final int left;
 private final int bottom;
 private final int right;
 private final ColorSpec color;
 private final SceneNode child;

 public void onBeforePaint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
 if (this.color != null) {
 painter.setColor(this.color);
 // The whole box is filled, margins and child area alike.
 painter.fillRect(x, y, this.getWidth(), this.getHeight());
 }

 }

 public void layoutChildren(int width, int height) {
 // Clamped at zero, so margins wider than the box give the child an empty area, never a negative
 // size. For example, width 10 with left 4 and right 8 gives 0.
 this.child.setBounds(this.left, this.top, Math.max(0, width - this.left - this.right), Math.max(0, height - this.top - this.bottom));
 }

 /**
  * The child's sizes grown by the margins; the maxima saturate instead of overflowing.
  */
 public void measure(Bounds bounds) {
 this.child.measure(bounds);
 int dx = this.left + this.right;
 int dy = this.top + this.bottom;
 bounds.setAll(bounds.prefX + dx, bounds.prefY + dy, bounds.minX + dx, bounds.minY + dy, Bounds.saturatedAdd(bounds.maxX, dx), Bounds.saturatedAdd(bounds.maxY, dy));
 }

 /**
  * The parameters are in the order left, right, top, bottom, which is not the order of the fields.
  */
 public FixedInsetBox(int left, int right, int top, int bottom, ColorSpec color, SceneNode child) {
 this.top = top;
 this.left = left;
 this.bottom = bottom;
 this.right = right;
 this.color = color;
 this.child = child;
 this.appendChild(child);
 }
}
