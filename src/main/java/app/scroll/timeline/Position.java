/*
 * Holds a mutable layout node together with its x and y offsets, reused as an output slot by hit
 * testing and snapshots.
 */
package app.scroll.timeline;

import app.text.core.LayoutNode;

public final class Position {
   public LayoutNode node = null;
   public int offsetX = 0;
   public int offsetY = 0;

   public final void assign(LayoutNode node, int offsetX, int offsetY) {
      this.node = node;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   /**
    * A null source resets this position to no node and zero offsets.
    */
   public final void copyFrom(Position p) {
      this.node = p == null ? null : p.node;
      this.offsetX = p == null ? 0 : p.offsetX;
      this.offsetY = p == null ? 0 : p.offsetY;
   }
}
