package ui.layout;

import app.board.input.Bounds;
import app.board.input.LeafNode;
import app.board.input.SceneNode;

/**
 * Lines items up left to right at full height, sharing extra or missing width by weight; the
 * horizontal counterpart of ProportionalLayout.
 */
public class FlexBox extends LeafNode {
 private Item[] items = new Item[0];
 private Bounds bounds = new Bounds();

 /**
  * Appends an item at the right end.
  */
 public final void addItem(Item item) {
 // A new array is made on every add, so appending n items copies about n*n/2 entries in all.
 Item[] grown = new Item[this.items.length + 1];
 System.arraycopy(this.items, 0, grown, 0, this.items.length);
 grown[this.items.length] = item;
 this.items = grown;
 this.appendChild(item.component);
 }

 public void layoutChildren(int width, int height) {
 int shrinkTotal = 0;
 int growTotal = 0;
 int totalSize = 0;

 Item item;
 for(int index = 0; index < this.items.length; ++index) {
 item = this.items[index];
 // The minX measured here is the base size used for growing and shrinking below.
 item.component.measure(item.bounds.setAll(width, height, Integer.MAX_VALUE, height, Integer.MAX_VALUE, Integer.MAX_VALUE));
 shrinkTotal += item.shrinkWeight;
 growTotal += item.growWeight;
 totalSize += item.bounds.minX;
 }

 int itemSize;
 int remaining;
 // When the minimums add up exactly to the width, items get them unchanged.
 if (totalSize == width) {
 int x = 0;

 for(int index = 0; index < this.items.length; ++index) {
 item = this.items[index];
 item.component.setBounds(x, 0, item.bounds.minX, height);
 x += item.bounds.minX;
 }
 } else if (totalSize < width) {
 // Grow items by weight; items reaching their maximum are frozen and the rest is redistributed.
 this.resetFrozen();
 remaining = width - totalSize;
 int frozenExtra = 0;
 int frozenWeight = 0;

 int newlyFrozen;
 do {
 newlyFrozen = 0;
 totalSize = 0;
 // The weight and space taken by items frozen in the last pass leave the pool, so the next pass
 // shares only what is still free among the items still growing.
 growTotal -= frozenWeight;
 remaining -= frozenExtra;
 frozenExtra = 0;
 frozenWeight = 0;

 for(int index = 0; index < this.items.length; ++index) {
 Item current = this.items[index];
 if (current.frozen) {
 itemSize = current.size;
 } else {
 if (current.growWeight == 0) {
 itemSize = current.bounds.minX;
 } else {
 // The share is zero when every unfrozen item has weight zero, which avoids a division by zero.
 float share = growTotal == 0 ? 0.0F : (float) current.growWeight / growTotal;
 // For example, remaining 60 with weights 1 and 2 adds 20 and 40. The cast truncates, so a few
 // pixels can be left over; placeChildren hands them out.
 itemSize = current.bounds.minX + (int) (remaining * share);
 }

 // An item capped at maxX stays frozen for the remaining passes. The loop repeats until a pass
 // freezes nothing, and each item freezes at most once, so it ends.
 if (itemSize > current.bounds.maxX) {
 itemSize = current.bounds.maxX;
 ++newlyFrozen;
 current.frozen = true;
 frozenExtra += itemSize - current.bounds.minX;
 frozenWeight += current.growWeight;
 }

 current.size = itemSize;
 }

 // The total includes frozen items, so it is the full width of the row.
 totalSize += itemSize;
 }
 } while(newlyFrozen != 0);

 this.placeChildren(width, height, totalSize);
 } else {
 // Shrink items by weight; items reaching their minimum are frozen and the rest is redistributed.
 this.resetFrozen();
 // This is how much must be taken from the items, by shrink weight.
 remaining = totalSize - width;
 int frozenExtra = 0;
 int frozenWeight = 0;

 int newlyFrozen;
 do {
 newlyFrozen = 0;
 totalSize = 0;
 shrinkTotal -= frozenWeight;
 remaining -= frozenExtra;
 frozenExtra = 0;
 frozenWeight = 0;

 for(int index = 0; index < this.items.length; ++index) {
 Item current = this.items[index];
 if (current.frozen) {
 itemSize = current.size;
 } else {
 if (current.shrinkWeight == 0) {
 itemSize = current.bounds.minX;
 } else {
 float share = shrinkTotal == 0 ? 0.0F : (float) current.shrinkWeight / shrinkTotal;
 itemSize = current.bounds.minX - (int) (remaining * share);
 }

 // Shrinking stops at prefX, which acts here as the lower limit.
 if (itemSize < current.bounds.prefX) {
 itemSize = current.bounds.prefX;
 ++newlyFrozen;
 current.frozen = true;
 frozenExtra += current.bounds.minX - itemSize;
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

 private void resetFrozen() {
 for(int index = 0; index < this.items.length; ++index) {
 this.items[index].frozen = false;
 }

 }

 // Puts the rounding difference on the last items, within their limits, then places all items left to right.
 private void placeChildren(int width, int height, int totalSize) {
 if (totalSize < width) {
 int difference = width - totalSize;
 // The walk starts at the last item. The first item that can take the whole rest takes it and the
 // loop stops; any item before it takes only what its maxX allows.
 for(int index = this.items.length - 1; difference > 0 && index >= 0; --index) {
 Item item = this.items[index];
 if (item.size + difference <= item.bounds.maxX) {
 item.size += difference;
 break;
 }

 difference -= item.bounds.maxX - item.size;
 item.size = item.bounds.maxX;
 }
 } else if (totalSize > width) {
 int difference = totalSize - width;
 for(int index = this.items.length - 1; difference > 0 && index >= 0; --index) {
 Item item = this.items[index];
 // The same walk as above in reverse: each item gives up width down to prefX, and the first item
 // that can give all of the rest stops the loop.
 if (item.size - difference >= item.bounds.prefX) {
 item.size -= difference;
 break;
 }

 difference -= item.size - item.bounds.prefX;
 item.size = item.bounds.prefX;
 }
 }

 int x = 0;

 for(int index = 0; index < this.items.length; ++index) {
 Item item = this.items[index];
 item.component.setBounds(x, 0, item.size, height);
 x += item.size;
 }

 }

 /**
  * Sets result.minX to MAX_VALUE before each child is measured with a copy of result. Heights
  * intersect, but never below the tallest item's size; widths add with saturation.
  */
 public void measure(Bounds result) {
 result.minX = Integer.MAX_VALUE;
 int prefX = 0;
 int prefY = 0;
 int minX = 0;
 int minY = 0;
 int maxX = 0;
 // maxY starts at the largest int, so the first child's maxY always replaces it.
 int maxY = Integer.MAX_VALUE;

 for(int index = 0; index < this.items.length; ++index) {
 // Every child is measured with a fresh copy of result, so no child sees the values another child
 // wrote.
 this.items[index].component.measure(this.bounds.copyFrom(result));
 prefX = Bounds.saturatedAdd(prefX, this.bounds.prefX);
 prefY = Math.max(prefY, this.bounds.prefY);
 minX = Bounds.saturatedAdd(minX, this.bounds.minX);
 minY = Math.max(minY, this.bounds.minY);
 maxX = Bounds.saturatedAdd(maxX, this.bounds.maxX);
 maxY = Math.min(maxY, this.bounds.maxY);
 }

 result.setAll(prefX, prefY, minX, minY, maxX, Math.max(minY, maxY));
 }

 public FlexBox(Item[] items) {
 // The array is stored as given, not copied, so later changes to the caller's array change the
 // row.
 this.items = items;

 for(int index = 0; index < items.length; ++index) {
 this.appendChild(items[index].component);
 }

 }

 public FlexBox() {
 }

 public static class Item {
 final SceneNode component;
 final int shrinkWeight;
 final int growWeight;
 final Bounds bounds = new Bounds();
 boolean frozen = false;
 int size = 0;

 public Item(SceneNode component, int shrinkWeight, int growWeight) {
 this.component = component;
 this.shrinkWeight = shrinkWeight;
 this.growWeight = growWeight;
 }
 }
}
