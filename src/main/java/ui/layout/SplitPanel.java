/*
 * Lays out two children side by side at full height with a vertical divider between them. doLayout
 * measures both and takes the first child's width from the kept current width of a collapsed
 * child, the minimum width of a fixed child, or the percentage position. It then clamps each side
 * to its maximum width and sets bounds left to right. layoutDirty is set by setPosition and the
 * constructor and cleared by every doLayout, so after a position change collapse is ignored for
 * one pass. Dragging the divider adds a Visitor layer to the parent's skin.
 */
package ui.layout;

import app.board.input.Bounds;
import app.board.input.LeafNode;
import app.board.input.SceneNode;
import naja.awt.ColorSpec;
import naja.awt.Painter;
import naja.awt.Toolkit2;
import app.view.JovView;

public class SplitPanel extends LeafNode {
 /**
  * Gates divider dragging and cursor changes; it does not hide the children.
  */
 private boolean visible = true;
 /**
  * The fixed setters clear each other, so at most one child is sized to its measured minimum
  * width.
  */
 private boolean fixedFirst = false;
 private boolean fixedSecond = false;
 /**
  * Once layoutDirty is clear, a collapse flag keeps that child's current width on later
  * layoutChildren passes.
  */
 private boolean collapseFirst = false;
 private boolean collapseSecond = false;
 private SceneNode first;
 private SplitPanelDivider divider;
 private SceneNode second;
 // Divider position as a percentage (0-100) of the space left beside the divider.
 private int position;
 private boolean layoutDirty = true;
 private Bounds firstBounds = new Bounds();
 private Bounds secondBounds = new Bounds();

 protected int getDividerSize() {
 return 5;
 }

 protected void paintDivider(Painter painter, int x, int y, int width, int height) {
 JovView.drawBevel(painter, x, y, width, height);
 }

 protected void paintFocus(Painter painter, int x, int y, int width, int height) {
 painter.setColor(ColorSpec.focusFill);
 painter.fillRect(x, y, width, height);
 }

 protected boolean isFirstHidden() {
 return false;
 }

 protected boolean isSecondHidden() {
 return false;
 }

 /**
  * A null or hidden child is treated as absent: its bounds become a zero point and the divider
  * gets no width.
  */
 private boolean isFirstAbsent() {
 return this.first == null || this.isFirstHidden();
 }

 private boolean isSecondAbsent() {
 return this.second == null || this.isSecondHidden();
 }

 public final boolean isVisible2() {
 return this.visible;
 }

 public final void setVisible(boolean visible) {
 this.visible = visible;
 }

 public final void setFixedFirst(boolean fixedFirst) {
 this.fixedFirst = fixedFirst;
 this.fixedSecond = false;
 }

 public final void setFixedSecond(boolean fixedSecond) {
 this.fixedFirst = false;
 this.fixedSecond = fixedSecond;
 }

 public final void setCollapseFirst(boolean collapse) {
 if (collapse) {
 this.collapseFirst = true;
 this.collapseSecond = false;
 } else {
 this.collapseFirst = false;
 this.collapseSecond = false;
 }

 }

 public final void setCollapseSecond(boolean collapse) {
 if (collapse) {
 this.collapseFirst = false;
 this.collapseSecond = true;
 } else {
 this.collapseFirst = false;
 this.collapseSecond = false;
 }

 }

 /**
  * Clamps to 0..100 and marks the layout dirty, so the next pass uses the percentage even while a
  * child is collapsed.
  */
 public final void setPosition(int position) {
 if (position < 0) {
 position = 0;
 }

 if (position > 100) {
 position = 100;
 }

 this.position = position;
 this.layoutDirty = true;
 }

 /**
  * The value goes through setPosition, so it is used as a percentage clamped to 0..100.
  */
 public final void setPositionPixels(int position) {
 this.setPosition(position);
 }

 public final int getPosition() {
 return this.position;
 }

 /**
  * Measures the first child into firstBounds and returns the minimum width it reports.
  */
 final int getFirstOffset() {
 this.first.measure(this.firstBounds);
 return this.firstBounds.minX;
 }

 // Converts a pixel offset of the divider into a percentage, rounding up.
 final void setDividerPixel(int pixel) {
 int oldPosition = this.position;
 int width = this.getWidth();
 int dividerSize = this.getDividerSize();
 // Same rounding-up conversion as in the vertical panel, across the width: width 305, divider 5,
 // pixel 50 gives 5000/300 = 16; 16*300/100 = 48 < 50, so the position becomes 17, which lays out
 // at 51.
 if (pixel == width - dividerSize) {
 this.position = 100;
 } else if (pixel != 0) {
 this.position = 100 * pixel / (width - dividerSize);

 while(this.position * (width - dividerSize) / 100 < pixel) {
 ++this.position;
 }
 } else {
 this.position = 0;
 }

 // Passing false skips the collapse branches, so a drag takes effect even while a child is
 // collapsed.
 this.doLayout(this.getWidth(), this.getHeight(), false);
 this.paintSkin();
 }

 /**
  * Same percentage rounding, with firstSize plus secondSize as the span.
  */
 private void setPositionFromSize(int firstSize, int secondSize) {
 int dividerSize = this.getDividerSize();
 int total = firstSize + secondSize + dividerSize;
 if (firstSize == total - dividerSize) {
 this.position = 100;
 } else if (firstSize != 0) {
 this.position = 100 * firstSize / (total - dividerSize);

 while(this.position * (total - dividerSize) / 100 < firstSize) {
 ++this.position;
 }
 } else {
 this.position = 0;
 }

 }

 public void layoutChildren(int width, int height) {
 this.doLayout(width, height, true);
 }

 private void doLayout(int width, int height, boolean keepCollapsed) {
 boolean firstAbsent = this.isFirstAbsent();
 boolean secondAbsent = this.isSecondAbsent();
 if (!firstAbsent && this.first != null) {
 this.first.measure(this.firstBounds);
 } else {
 this.firstBounds.setPoint(0, 0);
 }

 if (!secondAbsent && this.second != null) {
 this.second.measure(this.secondBounds);
 } else {
 this.secondBounds.setPoint(0, 0);
 }

 int dividerSize = !firstAbsent && !secondAbsent ? this.getDividerSize() : 0;
 int firstWidth;
 int secondWidth;
 // Keeping the current width needs a clean layout, a call from layoutChildren and a first child
 // that is present.
 if (!this.layoutDirty && keepCollapsed && this.collapseFirst && !firstAbsent) {
 firstWidth = this.first.getWidth();
 secondWidth = width - firstWidth - dividerSize;
 } else if (!this.layoutDirty && keepCollapsed && this.collapseSecond && !secondAbsent) {
 firstWidth = width - this.second.getWidth() - dividerSize;
 } else if (this.fixedFirst) {
 firstWidth = this.firstBounds.minX;
 secondWidth = height - firstWidth - dividerSize;
 } else if (this.fixedSecond) {
 firstWidth = width - this.secondBounds.minX - dividerSize;
 } else if (this.position == 100) {
 firstWidth = width - dividerSize;
 } else if (this.position == 0) {
 firstWidth = 0;
 } else {
 firstWidth = this.position * (width - dividerSize) / 100;
 }

 // Cleared on every pass, so the collapse branches work again from the next layoutChildren call.
 this.layoutDirty = false;
 // secondWidth is always recomputed here from firstWidth, replacing any value set by the branches
 // above.
 secondWidth = width - dividerSize - firstWidth;
 // The first child's clamp hands surplus to the second, whose clamp can hand it back: width 305,
 // divider 5, position 100 gives 300; a first maximum of 200 gives 200 and 100; a second maximum
 // of 50 then gives 250 and 50.
 if (firstWidth > this.firstBounds.maxX) {
 firstWidth = this.firstBounds.maxX;
 secondWidth = width - dividerSize - firstWidth;
 }

 if (secondWidth > this.secondBounds.maxX) {
 secondWidth = this.secondBounds.maxX;
 firstWidth = width - secondWidth - dividerSize;
 }

 if (!firstAbsent && this.first != null) {
 this.first.setBounds(0, 0, firstWidth, height);
 }

 // The divider is always placed, with zero width when either side is absent.
 this.divider.setBounds(firstWidth, 0, dividerSize, height);
 if (!secondAbsent && this.second != null) {
 this.second.setBounds(firstWidth + dividerSize, 0, secondWidth, height);
 }

 }

 /**
  * Widths add both children and the divider through saturatedAdd, while heights take the larger
  * minimum and preferred values and the smaller maximum.
  */
 public void measure(Bounds bounds) {
 boolean firstAbsent = this.isFirstAbsent();
 boolean secondAbsent = this.isSecondAbsent();
 if (!firstAbsent && this.first != null) {
 this.first.measure(this.firstBounds);
 } else {
 this.firstBounds.setPoint(0, 0);
 }

 if (!secondAbsent && this.second != null) {
 this.second.measure(this.secondBounds);
 } else {
 this.secondBounds.setPoint(0, 0);
 }

 int dividerSize = !firstAbsent && !secondAbsent ? this.getDividerSize() : 0;
 bounds.prefX = Bounds.saturatedAdd(this.firstBounds.prefX, dividerSize, this.secondBounds.prefX);
 bounds.prefY = Math.max(this.firstBounds.prefY, this.secondBounds.prefY);
 bounds.minX = Bounds.saturatedAdd(this.firstBounds.minX, dividerSize, this.secondBounds.minX);
 bounds.minY = Math.max(this.firstBounds.minY, this.secondBounds.minY);
 bounds.maxX = Bounds.saturatedAdd(this.firstBounds.maxX, dividerSize, this.secondBounds.maxX);
 bounds.maxY = Math.min(this.firstBounds.maxY, this.secondBounds.maxY);
 }

 /**
  * Starting at position 100 with the layout dirty makes the first pass give the first child
  * everything but the divider, within its maximum width.
  */
 public SplitPanel(SceneNode first, SceneNode second) {
 this.first = first;
 this.second = second;
 this.divider = new SplitPanelDivider(this, false);
 this.position = 100;
 this.layoutDirty = true;
 this.appendChild(this.divider);
 this.appendChild(this.first);
 this.appendChild(this.second);
 }

 private static class SplitPanelDivider extends SceneNode {
 // True for the copy that is shown while the divider is dragged.
 private final boolean secondary;
 private final SplitPanel owner;

 public void paint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
 if (this.secondary) {
 this.owner.paintFocus(painter, x, y, this.getWidth(), this.getHeight());
 } else {
 this.owner.paintDivider(painter, x, y, this.getWidth(), this.getHeight());
 }

 }

 /**
  * Swaps width and height before calling paintDivider; the width and height arguments are not
  * used.
  */
 public void paintInverted(Painter painter, int x, int y, int width, int height) {
 this.owner.paintDivider(painter, x, y, this.getHeight(), this.getWidth());
 }

 public void measure(Bounds bounds) {
 boolean firstHidden = this.owner.isFirstHidden();
 boolean secondHidden = this.owner.isSecondHidden();
 // The primary divider's width drops to 0 when a side is hidden, while the secondary one keeps the
 // full size and reports the owner's height.
 int size = !firstHidden && !secondHidden || this.secondary ? this.owner.getDividerSize() : 0;
 bounds.setAll(size, this.secondary ? this.owner.getHeight() : 0, size, this.secondary ? this.owner.getHeight() : 0, size, Integer.MAX_VALUE);
 }

 public void onMouseDragged(int x, int y, boolean shiftDown, boolean controlDown) {
 // Only the primary divider reacts, and only while the panel is visible; the pointer x and the
 // divider's current left edge go to the new Visitor layer.
 if (!this.secondary && this.owner.isVisible2()) {
 int pointerX = x;
 int left = this.getX();
 this.getParent2().getSkin().addLayer(new Visitor(this.owner, new SplitPanelDivider(this.owner, true), pointerX, left));
 }
 }

 /**
  * While the panel is visible, sets cursor 10 on the skin when the button is released.
  */
 public final void onMouseReleased(int x, int y, boolean shiftDown, boolean controlDown) {
 if (this.owner.isVisible2()) {
 Toolkit2.getInstance().setCursor(this.getSkin(), 10);
 }

 }

 /**
  * While the panel is visible, sets cursor 0 on the skin when the state changes.
  */
 public final void onStateChanged(boolean state, boolean previous) {
 if (this.owner.isVisible2()) {
 Toolkit2.getInstance().setCursor(this.getSkin(), 0);
 }

 }

 SplitPanelDivider(SplitPanel owner, boolean secondary) {
 this.owner = owner;
 this.secondary = secondary;
 }
 }
}
