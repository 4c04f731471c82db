package ui.layout;

import app.board.input.Bounds;
import app.board.input.ContainerNode;
import app.board.input.SceneNode;
import naja.awt.ColorSpec;
import naja.awt.Painter;

/**
 * Holds one child that fills it, under a name that findNamed looks for. Events from the child pass
 * on to the wrapper's parents, since handleEvent takes none of them here.
 */
public class Wrapper extends ContainerNode {
 private final String name;
 private SceneNode child;

 public String getName() {
 return this.name;
 }

 public final SceneNode getChild() {
 return this.child;
 }

 /**
  * Replaces the child, then lays it out and repaints.
  */
 public final void setCenter(SceneNode node) {
 // Setting the same node again does nothing, not even a layout or a repaint.
 if (this.child == node) {
 return;
 }

 // The old child goes before the new one is added, so the wrapper never holds two.
 if (this.child != null) {
 this.removeChild(this.child);
 }

 this.child = node;
 this.appendChild(node);
 this.refreshSkin();
 }

 /**
  * Colour painted behind the child; null paints nothing.
  */
 public ColorSpec getBackgroundColor() {
 // Subclasses return a colour to get a background painted.
 return null;
 }

 public void onBeforePaint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
 ColorSpec color = this.getBackgroundColor();
 if (color != null) {
 painter.setColor(color);
 painter.fillRect(x, y, this.getWidth(), this.getHeight());
 }

 }

 public void layoutChildren(int width, int height) {
 if (this.child != null) {
 // The child fills the wrapper exactly, with no insets.
 this.child.setBounds(0, 0, width, height);
 }

 }

 /**
  * An empty wrapper has no lower size and any maximum.
  */
 public void measure(Bounds bounds) {
 if (this.child != null) {
 // The wrapper reports exactly its child's sizes.
 this.child.measure(bounds);
 } else {
 bounds.resetToZero();
 }

 }

 public Wrapper(SceneNode child) {
 // A wrapper made this way has no name.
 this(child, null);
 }

 public Wrapper(SceneNode child, String name) {
 this.name = name;
 this.child = child;
 this.appendChild(child);
 }
}
