package ui.layout;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.SceneNode;
import naja.awt.Toolkit2;

/**
 * Drag layer of a SplitPanel divider: while it is on top of the input stack the divider follows
 * the pointer left and right, and releasing the left button ends the drag. The panel is laid out
 * again on every move, so the drag copy of the divider is not shown.
 */
final class Visitor extends Layer {
 private final SplitPanel owner;
 private final Container2 skin;
 // divider position in the panel and pointer x when the drag began
 private final int startPixel;
 private final int startX;

 public void start() {
 Toolkit2.getInstance().setCursor(skin, 10);
 }

 public void stop() {
 Toolkit2.getInstance().setCursor(skin, 0);
 }

 public void mouseMovedOrDragged(int x, int y, boolean shiftDown, boolean ctrlDown) {
 // Example: the divider began at 120 and the pointer at x 300. A move to x 340 puts the divider at
 // 160.
 int pixel = startPixel + (x - startX);
 // The divider must fit whole inside the panel. The upper bound is applied first, so a panel
 // narrower than its divider ends at 0.
 int max = owner.getWidth() - owner.getDividerSize();
 if (pixel > max) pixel = max;
 if (pixel < 0) pixel = 0;
 owner.setDividerPixel(pixel);
 }

 public void releasedLeftMouseButton(int x, int y, boolean shiftDown, boolean ctrlDown) {
 // The release point is applied as one last move, so the final position is not lost.
 mouseMovedOrDragged(x, y, shiftDown, ctrlDown);
 // Pops only when this layer is on top, so a layer pushed above it stays.
 if (skin.peekLayer() == this) skin.popLayer();
 }

 /**
  * pointerX is the pointer's offset inside the divider and left the divider's x, both taken when
  * the button went down.
  */
 Visitor(SplitPanel owner, SceneNode copy, int pointerX, int left) {
 this.owner = owner;
 this.skin = owner.getSkin();
 // Divider offset from the panel's left edge, as setDividerPixel takes it.
 this.startPixel = left - owner.getX();
 // Pointer x at the press: the divider's x plus the offset inside it.
 this.startX = left + pointerX;
 }
}
