/*
 * Stacks two child nodes vertically with a horizontal divider between them, sizing them from a
 * percentage position, from one child's current height, or by collapsing one child to its minimum
 * height. layoutChildren calls doLayout, which picks one of three layout methods. Each of those
 * measures the children into the shared Bounds fields and then sets bounds top to bottom: first
 * child, divider, second child. The position field is written by setPosition and by
 * setDividerPixel, which turns a dragged pixel offset into a percentage, and layoutProportional
 * reads it. Dragging the divider adds a Processor layer, built around a secondary divider copy, to
 * the parent's skin.
 */
package ui.layout;

import app.board.input.Bounds;
import app.board.input.LeafNode;
import app.board.input.SceneNode;
import naja.awt.ColorSpec;
import naja.awt.Painter;
import naja.awt.Toolkit2;
import app.view.Launcher;

public class EdgeSplitPanel extends LeafNode {
 /**
  * Chooses a divider size of 4 instead of 5 and stops paintFrame from drawing the bottom shadow
  * line; being public, it can change between layouts.
  */
 public boolean compact = false;
 /**
  * Together with the two collapse flags this decides isContentShown, which gates divider dragging
  * and cursor changes.
  */
 private boolean enabled = true;
 /**
  * When set, layoutProportional caps the first child's height at the minimum height it reports,
  * and the freed space goes to the second child.
  */
 private boolean fixedSize = false;
 /**
  * Each collapse setter clears the other flag, so at most one is true; either one sends doLayout
  * to layoutExpandSecond.
  */
 private boolean collapseFirst = false;
 private boolean collapseSecond = false;
 /**
  * The expand flags exclude each other; either one, on a layoutChildren pass, keeps that child's
  * current height.
  */
 private boolean expandFirst = false;
 private boolean expandSecond = false;
 private SceneNode first;
 private EdgeSplitPanelDivider divider;
 private SceneNode second;
 // Divider position as a percentage (0-100) of the space left beside the divider.
 private int position;
 /**
  * Scratch bounds reused on every measure and layout pass, so their contents are only meaningful
  * right after the measure call that filled them.
  */
 private Bounds firstBounds = new Bounds();
 private Bounds dividerBounds = new Bounds();
 private Bounds secondBounds = new Bounds();

 /**
  * Read by layout, by measure and by the divider's own measure, so an override changes all three
  * consistently.
  */
 protected int getDividerSize() {
 return this.compact ? 4 : 5;
 }

 /**
  * Fills the divider area, draws the highlight on the left and top edges, then the shadow on the
  * right edge and, unless compact, the bottom edge.
  */
 protected void paintFrame(Painter painter, int x, int y, int width, int height) {
 ColorSpec fill = Launcher.colorA;
 ColorSpec highlight = Launcher.colorB;
 ColorSpec shadow = Launcher.colorC;
 painter.setColor(fill);
 painter.fillRect(x, y, width, height);
 painter.setColor(highlight);
 painter.drawLine(x, y, x, y + height);
 painter.drawLine(x, y, x + width - 1, y);
 painter.setColor(shadow);
 if (!this.compact) {
 painter.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
 }

 painter.drawLine(x + width - 1, y, x + width - 1, y + height);
 }

 /**
  * Used only by the secondary divider that follows the pointer during a drag.
  */
 protected void paintFocus(Painter painter, int x, int y, int width, int height) {
 painter.setColor(ColorSpec.focusFill);
 painter.fillRect(x, y, width, height);
 }

 /**
  * Override hook; when either hook returns true, layout and measure use a divider size of 0.
  */
 protected boolean isFirstHidden() {
 return false;
 }

 protected boolean isSecondHidden() {
 return false;
 }

 /**
  * False while disabled or while either child is collapsed, which blocks dragging and cursor
  * updates.
  */
 public final boolean isContentShown() {
 return this.enabled && !this.collapseFirst && !this.collapseSecond;
 }

 public final void setEnabled(boolean enabled) {
 this.enabled = enabled;
 }

 public final void setFixedSize(boolean fixedSize) {
 this.fixedSize = fixedSize;
 }

 /**
  * Always clears collapseSecond, even when passed false.
  */
 public final void setCollapseFirst(boolean collapse) {
 this.collapseFirst = collapse;
 this.collapseSecond = false;
 }

 public final void setCollapseSecond(boolean collapse) {
 this.collapseFirst = false;
 this.collapseSecond = collapse;
 }

 /**
  * Passing false clears both expand flags, not just this one.
  */
 public final void setExpandFirst(boolean expand) {
 if (expand) {
 this.expandFirst = true;
 this.expandSecond = false;
 } else {
 this.expandFirst = false;
 this.expandSecond = false;
 }

 }

 public final void setExpandSecond(boolean expand) {
 if (expand) {
 this.expandFirst = false;
 this.expandSecond = true;
 } else {
 this.expandFirst = false;
 this.expandSecond = false;
 }

 }

 /**
  * Replaces the first child, and the new node takes the old node's offset and size so it shows in
  * place before the next layout. The current first child must be non-null, because its geometry is
  * read before any check.
  */
 public final void setCenter(SceneNode node) {
 SceneNode previous = this.first;
 int x = previous.getOffsetX2();
 int y = previous.getOffsetY2();
 int width = previous.getWidth();
 int height = previous.getHeight();
 // The same node again leaves the tree untouched; it is not removed and re-appended.
 if (this.first == node) {
 return;
 }

 if (this.first != null) {
 this.removeChild(this.first);
 }

 this.appendChild(node);
 this.first = node;
 if (previous != null && this.first != null) {
 this.first.setBounds(x, y, width, height);
 }

 }

 /**
  * Same replacement steps as setCenter, applied to the second child, with the same non-null
  * requirement on the current second child.
  */
 public final void setSecond(SceneNode node) {
 SceneNode previous = this.second;
 int x = previous.getOffsetX2();
 int y = previous.getOffsetY2();
 int width = previous.getWidth();
 int height = previous.getHeight();
 if (this.second == node) {
 return;
 }

 if (this.second != null) {
 this.removeChild(this.second);
 }

 this.appendChild(node);
 this.second = node;
 if (previous != null && this.second != null) {
 this.second.setBounds(x, y, width, height);
 }

 }

 public final SceneNode getFirst() {
 return this.first;
 }

 public final SceneNode getSecond() {
 return this.second;
 }

 /**
  * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0; nothing is laid out again until the next
  * layout pass.
  */
 public final void setPosition(int position) {
 if (position > 100) {
 position = 100;
 }

 if (position < 0) {
 position = 0;
 }

 this.position = position;
 }

 public final int getPosition() {
 return this.position;
 }

 /**
  * Measures the first child into firstBounds, starting from whatever values are already there, and
  * returns the resulting minimum height.
  */
 final int getFirstSize() {
 this.first.measure(this.firstBounds);
 return this.firstBounds.minY;
 }

 // Converts a pixel offset of the divider into a percentage, rounding up.
 final void setDividerPixel(int pixel) {
 int oldPosition = this.position;
 int height = this.getHeight();
 int dividerSize = this.getDividerSize();
 // The bottom of the track maps exactly to 100, so layoutProportional's special case gives the
 // first child the whole span.
 if (pixel == height - dividerSize) {
 this.position = 100;
 } else if (pixel != 0) {
 this.position = 100 * pixel / (height - dividerSize);

 // Rounding up makes layoutProportional's truncating formula give back at least the dragged pixel:
 // height 205, divider 5, span 200, pixel 33 gives 3300/200 = 16; 16*200/100 = 32 < 33, so the
 // position becomes 17, which lays out at 34.
 while(this.position * (height - dividerSize) / 100 < pixel) {
 ++this.position;
 }
 } else {
 this.position = 0;
 }

 // Passing false skips the expand branch, so a drag takes effect even while a child is set to
 // expand; paintSkin then repaints.
 this.doLayout(this.getWidth(), this.getHeight(), false);
 this.paintSkin();
 }

 /**
  * Same rounding-up conversion, with firstSize plus secondSize as the span: sizes 1 and 2 give
  * 100/3 = 33, and 33*3/100 = 0 < 1, so the loop climbs to 34, where 34*3/100 = 1.
  */
 private void setPositionFromSize(int firstSize, int secondSize) {
 int oldPosition = this.position;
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

 /**
  * The expand flags are only honored when keepExpanded is true (layoutChildren); otherwise a
  * collapse flag selects layoutExpandSecond, and with neither set the percentage layout is used.
  */
 private void doLayout(int width, int height, boolean keepExpanded) {
 if (keepExpanded && (this.expandFirst || this.expandSecond)) {
 this.layoutExpandFirst(width, height);
 } else if (!this.collapseFirst && !this.collapseSecond) {
 this.layoutProportional(width, height);
 } else {
 this.layoutExpandSecond(width, height);
 }

 }

 /**
  * Serves both expand flags: the expanded child keeps its current height (0 if hidden) and the
  * other child gets the rest minus the divider. Nothing is clamped, so the rest is negative when
  * the panel is shorter than the kept height plus the divider.
  */
 private void layoutExpandFirst(int width, int height) {
 boolean firstHidden = this.isFirstHidden();
 boolean secondHidden = this.isSecondHidden();
 // With either side hidden the divider takes no height, so the visible child can fill the panel.
 int dividerSize = !firstHidden && !secondHidden ? this.getDividerSize() : 0;
 int firstHeight;
 int secondHeight;
 if (this.expandFirst) {
 firstHeight = firstHidden ? 0 : this.first.getHeight();
 secondHeight = height - firstHeight - dividerSize;
 } else {
 secondHeight = secondHidden ? 0 : this.second.getHeight();
 firstHeight = height - secondHeight - dividerSize;
 }

 if (this.first != null) {
 this.first.measure(this.firstBounds.setPoint(width, firstHeight));
 }

 this.divider.measure(this.dividerBounds.setPoint(width, dividerSize));
 if (this.second != null) {
 this.second.measure(this.secondBounds.setPoint(width, secondHeight));
 }

 if (this.first != null) {
 this.first.setBounds(0, 0, width, firstHeight);
 }

 this.divider.setBounds(0, firstHeight, width, dividerSize);
 if (this.second != null) {
 this.second.setBounds(0, firstHeight + dividerSize, width, secondHeight);
 }

 }

 /**
  * The collapsed child is measured at the panel width with an open height range; its minimum
  * height becomes its laid-out height, and the other child gets what remains after the divider.
  */
 private void layoutExpandSecond(int width, int height) {
 boolean firstHidden = this.isFirstHidden();
 boolean secondHidden = this.isSecondHidden();
 int dividerSize = !firstHidden && !secondHidden ? this.getDividerSize() : 0;
 int firstHeight;
 int secondHeight;
 if (this.collapseFirst) {
 if (!firstHidden && this.first != null) {
 this.first.measure(this.firstBounds.setAll(width, 0, width, Integer.MAX_VALUE, width, Integer.MAX_VALUE));
 } else {
 this.firstBounds.setPoint(0, 0);
 }

 // When the first child is hidden or null, firstBounds was just set by setPoint(0, 0) instead of
 // by a measure call.
 firstHeight = this.firstBounds.minY;
 secondHeight = height - firstHeight - dividerSize;
 if (this.second != null) {
 this.second.measure(this.secondBounds.setPoint(width, secondHeight));
 }
 } else {
 if (!firstHidden && this.second != null) {
 this.second.measure(this.secondBounds.setAll(width, 0, width, Integer.MAX_VALUE, width, Integer.MAX_VALUE));
 } else {
 this.secondBounds.setPoint(0, 0);
 }

 secondHeight = this.secondBounds.minY;
 firstHeight = height - secondHeight - dividerSize;
 if (this.first != null) {
 this.first.measure(this.firstBounds.setPoint(width, firstHeight));
 }
 }

 this.divider.measure(this.dividerBounds.setPoint(width, dividerSize));
 if (this.first != null) {
 this.first.setBounds(0, 0, width, firstHeight);
 }

 this.divider.setBounds(0, firstHeight, width, dividerSize);
 if (this.second != null) {
 this.second.setBounds(0, firstHeight + dividerSize, width, secondHeight);
 }

 }

 /**
  * Position 100 gives the first child the whole span, 0 gives it nothing, and any other value
  * truncates: height 205, divider 5, position 17 gives 17*200/100 = 34 for the first child and
  * 205-5-34 = 166 for the second.
  */
 private void layoutProportional(int width, int height) {
 boolean firstHidden = this.isFirstHidden();
 boolean secondHidden = this.isSecondHidden();
 int dividerSize = !firstHidden && !secondHidden ? this.getDividerSize() : 0;
 int firstHeight;
 if (this.position == 100) {
 firstHeight = height - dividerSize;
 } else if (this.position == 0) {
 firstHeight = 0;
 } else {
 firstHeight = this.position * (height - dividerSize) / 100;
 }

 if (this.first != null) {
 this.first.measure(this.firstBounds.setPoint(width, firstHeight));
 }

 // firstBounds.minY comes from measuring at the tentative height just above, so fixedSize can
 // shrink the first child but never grow it.
 if (this.fixedSize && firstHeight > this.firstBounds.minY) {
 firstHeight = this.firstBounds.minY;
 }

 // The second child is computed after the fixedSize cap, so it takes up any height the cap frees.
 int secondHeight = height - dividerSize - firstHeight;
 this.divider.measure(this.dividerBounds.setPoint(width, dividerSize));
 if (this.second != null) {
 this.second.measure(this.secondBounds.setPoint(width, secondHeight));
 }

 if (this.first != null) {
 this.first.setBounds(0, 0, width, firstHeight);
 }

 this.divider.setBounds(0, firstHeight, width, dividerSize);
 if (this.second != null) {
 this.second.setBounds(0, firstHeight + dividerSize, width, secondHeight);
 }

 }

 /**
  * Each visible child is measured from resetToMax; a hidden or null child contributes resetToZero.
  * Widths take the larger minimum and preferred values and the smaller maximum, while heights add
  * both children and the divider.
  */
 public void measure(Bounds bounds) {
 boolean firstHidden = this.isFirstHidden();
 boolean secondHidden = this.isSecondHidden();
 if (!firstHidden && this.first != null) {
 this.first.measure(this.firstBounds.resetToMax());
 if (this.collapseFirst) {
 // Pinning preferred and maximum height to the minimum keeps parents from giving a collapsed child
 // more height than its minimum.
 this.firstBounds.prefY = this.firstBounds.minY;
 this.firstBounds.maxY = this.firstBounds.minY;
 }
 } else {
 this.firstBounds.resetToZero();
 }

 if (!secondHidden && this.second != null) {
 this.second.measure(this.secondBounds.resetToMax());
 if (this.collapseSecond) {
 this.secondBounds.prefY = this.secondBounds.minY;
 this.secondBounds.maxY = this.secondBounds.minY;
 }
 } else {
 this.secondBounds.resetToZero();
 }

 int dividerSize = !firstHidden && !secondHidden ? this.getDividerSize() : 0;
 bounds.prefX = Math.max(this.firstBounds.prefX, this.secondBounds.prefX);
 // saturatedAdd keeps sums that involve Integer.MAX_VALUE maximums from overflowing to negative.
 bounds.prefY = Bounds.saturatedAdd(this.firstBounds.prefY, dividerSize, this.secondBounds.prefY);
 bounds.minX = Math.max(this.firstBounds.minX, this.secondBounds.minX);
 bounds.minY = Bounds.saturatedAdd(this.firstBounds.minY, dividerSize, this.secondBounds.minY);
 bounds.maxX = Math.min(this.firstBounds.maxX, this.secondBounds.maxX);
 bounds.maxY = Bounds.saturatedAdd(this.firstBounds.maxY, dividerSize, this.secondBounds.maxY);
 }

 /**
  * Starting at position 100 lets the first child take the full height in percentage layout until a
  * position is set or dragged.
  */
 public EdgeSplitPanel(SceneNode first, SceneNode second) {
 this.first = first;
 this.second = second;
 this.divider = new EdgeSplitPanelDivider(this, false);
 this.position = 100;
 this.appendChild(this.divider);
 this.appendChild(this.first);
 this.appendChild(this.second);
 }

 /**
  * The panel owns one primary divider as its visible handle; each accepted drag event builds
  * another with secondary set, which paints as a focus fill.
  */
 private static class EdgeSplitPanelDivider extends SceneNode {
 // True for the copy that is shown while the divider is dragged.
 private final boolean secondary;
 private final EdgeSplitPanel owner;

 public void paint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
 if (this.secondary) {
 this.owner.paintFocus(painter, x, y, this.getWidth(), this.getHeight());
 } else {
 this.owner.paintFrame(painter, x, y, this.getWidth(), this.getHeight());
 }

 }

 /**
  * Passes height as width and width as height, swapping the axes for paintFrame; the width and
  * height arguments are not used.
  */
 public void paintInverted(Painter painter, int x, int y, int width, int height) {
 this.owner.paintFrame(painter, x, y, this.getHeight(), this.getWidth());
 }

 public void measure(Bounds bounds) {
 boolean firstHidden = this.owner.isFirstHidden();
 boolean secondHidden = this.owner.isSecondHidden();
 // The primary divider's height drops to 0 when a side is hidden; the secondary one always keeps
 // the full divider size.
 int size = !firstHidden && !secondHidden || this.secondary ? this.owner.getDividerSize() : 0;
 bounds.setAll(this.secondary ? this.owner.getWidth() : 0, size, this.secondary ? this.owner.getWidth() : 0, size, Integer.MAX_VALUE, size);
 }

 public void onMouseDragged(int x, int y, boolean shiftDown, boolean controlDown) {
 // Only the primary divider reacts, and only while content is shown; the pointer y and the
 // divider's current top go to the new Processor layer.
 if (!this.secondary && this.owner.isContentShown()) {
 int pointerY = y;
 int top = this.getY();
 this.getParent2().getSkin().addLayer(new Processor(this.owner, new EdgeSplitPanelDivider(this.owner, true), pointerY, top));
 }
 }

 /**
  * While content is shown, sets cursor 8 on the skin when the button is released.
  */
 public final void onMouseReleased(int x, int y, boolean shiftDown, boolean controlDown) {
 if (this.owner.isContentShown()) {
 Toolkit2.getInstance().setCursor(this.getSkin(), 8);
 }

 }

 /**
  * While content is shown, sets cursor 0 on the skin when the state changes.
  */
 public final void onStateChanged(boolean state, boolean previous) {
 if (this.owner.isContentShown()) {
 Toolkit2.getInstance().setCursor(this.getSkin(), 0);
 }

 }

 EdgeSplitPanelDivider(EdgeSplitPanel owner, boolean secondary) {
 this.owner = owner;
 this.secondary = secondary;
 }
 }
}
