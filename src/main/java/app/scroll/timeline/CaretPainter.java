/*
 * Serves as a paint handler that paints nothing and only tests painted areas against a single
 * stored caret rectangle. drawCaret must run before a paint pass so that the intersection tests in
 * isVisible, overlaps and overlapsAfter compare against the current caret; the paint callbacks are
 * left empty.
 */
package app.scroll.timeline;

import app.text.core.LayoutNode;

final class CaretPainter extends LayoutPainter.PaintHandler {
   /**
    * Caret area in painted-canvas space. Each drawCaret call overwrites it.
    */
   private final naja.awt.Rect rect = new naja.awt.Rect(0, 0, 0, 0);

   /**
    * The rectangle is moved into painted-canvas space with the view's getScrollY value as the
    * vertical shift.
    */
   public void drawCaret(BaseTimelineView ev, int x, int y, int direction, int length, int width, int height) {
      int scrollY = ev.getScrollY();
      // The direction and length arguments fill the rectangle's first two slots and width and
      // height the last two. The x and y arguments only feed the shift.
      this.rect.setRect(direction, length, width, height);
      LayoutPainter.shiftRect(this.rect, x, y, scrollY);
   }

   public void begin() {
   }

   public boolean isVisible(LayoutNode cosmetic, naja.awt.Rect fragmentBounds) {
      // A fragment counts as visible only if it intersects the caret rectangle.
      return fragmentBounds.intersects(this.rect);
   }

   public void paintNode(naja.awt.Painter g, LayoutNode cosmetic, naja.awt.Rect fragmentBounds) {
   }

   public void end(naja.awt.Painter g) {
   }

   public boolean overlaps(naja.awt.Rect gapBounds) {
      return gapBounds.intersects(this.rect);
   }

   public void paintSpan(naja.awt.Painter g, naja.awt.Rect gapBounds) {
   }

   public void flush(naja.awt.Painter g, naja.awt.Rect trailingBounds) {
   }

   public boolean overlapsAfter(naja.awt.Rect trailingBounds) {
      return trailingBounds.intersects(this.rect);
   }
}
