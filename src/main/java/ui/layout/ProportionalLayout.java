/*
 * Stacks child nodes top to bottom at full width, each one wrapped in a ProportionalItem with
 * shrink and grow weights. layoutChildren measures every item and compares the sum of their
 * minimum heights with the available height. An exact fit places them at that height; otherwise
 * the extra or missing height is shared by weight, and items that hit a limit are frozen while the
 * loop runs again. placeChildren then puts the rounding remainder on the last items and sets
 * bounds. Each item's frozen and size fields carry state between these passes.
 */
package ui.layout;

import app.board.input.Bounds;
import app.board.input.LeafNode;
import app.board.input.SceneNode;

public class ProportionalLayout extends LeafNode {
 private ProportionalItem[] items = null;
 private Bounds bounds = new Bounds();

 public void onBoundsChanged(int x, int y, int width, int height) {
 }

 public void layoutChildren(int width, int height) {
 int shrinkTotal = 0;
 int growTotal = 0;
 int totalSize = 0;
 int maxWidth = Integer.MAX_VALUE;
 int maxHeight = Integer.MAX_VALUE;

 ProportionalItem item;
 for(int index = 0; index < this.items.length; ++index) {
 item = this.items[index];
 // Each item's bounds are refilled here, and the later passes read minY, prefY and maxY from them.
 item.component.measure(item.bounds.setAll(width, height, width, maxHeight, maxWidth, maxHeight));
 shrinkTotal += item.shrinkWeight;
 growTotal += item.growWeight;
 totalSize += item.bounds.minY;
 }

 int itemSize;
 int remaining;
 // An exact fit skips the weight passes and uses each item's minimum height as it stands.
 if (totalSize == height) {
 int x = 0;
 int y = 0;

 for(int index = 0; index < this.items.length; ++index) {
 item = this.items[index];
 item.component.setBounds(x, y, width, item.bounds.minY);
 y += item.bounds.minY;
 }
 } else if (totalSize < height) {
 // Grow items by weight; items reaching their maximum are frozen and the rest is redistributed.
 this.resetFrozen();
 remaining = height - totalSize;
 int frozenExtra = 0;
 int frozenWeight = 0;

 int newlyFrozen;
 // Each pass removes the weight and the extra height of items frozen in the previous pass.
 // Example: 90 spare pixels, items with minimum 10 and weights 1 and 2, the second with maximum
 // 30. Pass one gives 40 and 70, and the second is frozen at 30; pass two shares the remaining 70
 // with weight 1 only, giving 80 and 30.
 do {
 newlyFrozen = 0;
 totalSize = 0;
 itemSize = 0;
 growTotal -= frozenWeight;
 remaining -= frozenExtra;
 frozenExtra = 0;
 frozenWeight = 0;

 for(int index = 0; index < this.items.length; ++index) {
 ProportionalItem current = this.items[index];
 if (current.frozen) {
 itemSize = current.size;
 } else {
 if (current.growWeight == 0) {
 itemSize = current.bounds.minY;
 } else {
 float share = growTotal == 0 ? 0.0F : (float) current.growWeight / growTotal;
 // The cast truncates each share, so the sum can fall a few pixels short; placeChildren makes up
 // the difference.
 itemSize = current.bounds.minY + (int) (remaining * share);
 }

 if (itemSize > current.bounds.maxY) {
 itemSize = current.bounds.maxY;
 ++newlyFrozen;
 current.frozen = true;
 frozenExtra += itemSize - current.bounds.minY;
 frozenWeight += current.growWeight;
 }

 current.size = itemSize;
 }

 totalSize += itemSize;
 }
 } while(newlyFrozen != 0);

 this.placeChildren(width, height, totalSize);
 } else {
 // Shrink items by weight; items reaching their minimum are frozen and the rest is redistributed.
 this.resetFrozen();
 remaining = totalSize - height;
 int frozenExtra = 0;
 int frozenWeight = 0;

 int newlyFrozen;
 // Mirrors the grow loop: shares of the excess are subtracted from minimum heights by shrink
 // weight, and an item that would drop below prefY is frozen there.
 do {
 newlyFrozen = 0;
 totalSize = 0;
 itemSize = 0;
 shrinkTotal -= frozenWeight;
 remaining -= frozenExtra;
 frozenExtra = 0;
 frozenWeight = 0;

 for(int index = 0; index < this.items.length; ++index) {
 ProportionalItem current = this.items[index];
 if (current.frozen) {
 itemSize = current.size;
 } else {
 if (current.shrinkWeight == 0) {
 itemSize = current.bounds.minY;
 } else {
 float share = shrinkTotal == 0 ? 0.0F : (float) current.shrinkWeight / shrinkTotal;
 itemSize = current.bounds.minY - (int) (remaining * share);
 }

 if (itemSize < current.bounds.prefY) {
 itemSize = current.bounds.prefY;
 ++newlyFrozen;
 current.frozen = true;
 frozenExtra += current.bounds.minY - itemSize;
 frozenWeight += current.shrinkWeight;
 }

 current.size = itemSize;
 }

 totalSize += itemSize;
 }
 } while(newlyFrozen != 0);

 this.placeChildren(width, height, totalSize);
 }

 }

 /**
  * frozen persists between layouts, so each weighted loop starts by clearing it.
  */
 private void resetFrozen() {
 for(int index = 0; index < this.items.length; ++index) {
 this.items[index].frozen = false;
 }

 }

 /**
  * Sums the shrink weights of items not yet frozen.
  */
 private int sumUnfrozenShrinkWeights() {
 int total = 0;

 for(int index = 0; index < this.items.length; ++index) {
 if (!this.items[index].frozen) {
 total += this.items[index].shrinkWeight;
 }
 }

 return total;
 }

 // Puts the rounding difference on the last items, within their limits, then places all items top to bottom.
 private void placeChildren(int width, int height, int totalSize) {
 if (totalSize < height) {
 int difference = height - totalSize;
 // Walking back from the last item, the whole difference goes to the first item that can take it
 // within maxY; otherwise that item is filled to maxY and the rest carries on. If every item is
 // full, the leftover stays unplaced.
 for(int index = this.items.length - 1; difference > 0 && index >= 0; --index) {
 ProportionalItem item = this.items[index];
 if (item.size + difference <= item.bounds.maxY) {
 item.size += difference;
 break;
 }

 difference -= item.bounds.maxY - item.size;
 item.size = item.bounds.maxY;
 }
 } else if (totalSize > height) {
 int difference = totalSize - height;
 for(int index = this.items.length - 1; difference > 0 && index >= 0; --index) {
 ProportionalItem item = this.items[index];
 // Same walk for an excess, taking items down no further than prefY.
 if (item.size - difference >= item.bounds.prefY) {
 item.size -= difference;
 break;
 }

 difference -= item.size - item.bounds.prefY;
 item.size = item.bounds.prefY;
 }
 }

 int x = 0;
 int y = 0;

 for(int index = 0; index < this.items.length; ++index) {
 ProportionalItem item = this.items[index];
 item.component.setBounds(x, y, width, item.size);
 y += item.size;
 }

 }

 public void measure(Bounds result) {
 // Each child is measured starting from a copy of result, which has minY set to Integer.MAX_VALUE
 // first.
 result.minY = Integer.MAX_VALUE;
 int prefX = 0;
 int prefY = 0;
 int minX = 0;
 int minY = 0;
 int maxX = Integer.MAX_VALUE;
 int maxY = 0;

 for(int index = 0; index < this.items.length; ++index) {
 this.items[index].component.measure(this.bounds.copyFrom(result));
 prefX = Math.max(prefX, this.bounds.prefX);
 // Heights add up through saturatedAdd, and widths take the larger minimum and preferred values
 // and the smaller maximum.
 prefY = Bounds.saturatedAdd(prefY, this.bounds.prefY);
 minX = Math.max(minX, this.bounds.minX);
 minY = Bounds.saturatedAdd(minY, this.bounds.minY);
 maxX = Math.min(maxX, this.bounds.maxX);
 maxY = Bounds.saturatedAdd(maxY, this.bounds.maxY);
 }

 result.setAll(prefX, prefY, minX, minY, maxX, maxY);
 }

 /**
  * Components are appended in array order, which is also the top-to-bottom placement order.
  */
 public ProportionalLayout(ProportionalItem[] items) {
 this.items = items;

 for(int index = 0; index < items.length; ++index) {
 this.appendChild(items[index].component);
 }

 }

 /**
  * frozen and size are scratch state owned by layoutChildren and rewritten on every pass.
  */
 public static class ProportionalItem {
 final boolean stretchable;
 final SceneNode component;
 final int shrinkWeight;
 final int growWeight;
 final Bounds bounds;
 boolean frozen;
 int size;

 public ProportionalItem(SceneNode component, int shrinkWeight, int growWeight) {
 this(component, shrinkWeight, growWeight, false);
 }

 public ProportionalItem(SceneNode component, int shrinkWeight, int growWeight, boolean stretchable) {
 this.bounds = new Bounds();
 this.frozen = false;
 this.size = 0;
 this.component = component;
 this.shrinkWeight = shrinkWeight;
 this.growWeight = growWeight;
 this.stretchable = stretchable;
 this.frozen = false;
 this.size = 0;
 }
 }
}
