/*
 * Collects the screen rectangles covered by marked fragments during a paint pass and then copies
 * those areas from a layout surface onto the view's primary buffer. attach must run first with
 * floating set to true; otherwise every callback does nothing. Fragments on one row are merged
 * into a pending rectangle, and completed rows and gaps are stored in a growing array whose union
 * is tracked in lastRect. At flush the union is repainted once into the secondary buffer, and each
 * stored rectangle is then copied to its position in the view.
 */
package app.scroll.timeline;

import app.board.input.Container2;
import app.board.input.RepaintManager;
import app.board.input.Widget2;
import app.text.core.LayoutNode;
import naja.awt.ImageSource;
import naja.awt.Painter;
import naja.awt.Rect;
import naja.awt.RenderContext;

final class SelectionPainter extends LayoutPainter.PaintHandler {
   private RepaintManager layout;
   private Container2 metrics;
   private boolean active;
   private ImageSource drawer;
   private final Rect viewRect;
   private Painter canvas;
   /**
    * Row being merged. A y of -1 means there is no pending row.
    */
   private final Rect pending;
   private final Rect scratch;
   int count;
   /**
    * Union of every stored rectangle since the last reset. A y of -1 means it is empty.
    */
   private final Rect lastRect;
   private Rect[] rects;
   private final RenderContext paint;
   private final Rect tmp;
   private BaseTimelineView view;
   private static final boolean ENABLED = true;

   private void resetCount() {
      this.count = 0;
      this.lastRect.y = -1;
   }

   /**
    * Ignores rectangles with a y of -1 and empty rectangles. The array starts at 100 slots and
    * doubles when count + 1 reaches its length: with 100 slots and a count of 99 it grows to 200
    * before slot 99 is written.
    */
   private void addRect(naja.awt.Rect rect) {
      if (rect.y != -1 && !rect.isEmpty()) {
         if (this.rects == null || this.count + 1 >= this.rects.length) {
            int length = this.rects == null ? 0 : this.rects.length;
            naja.awt.Rect[] r = this.rects;
            this.rects = new naja.awt.Rect[length == 0 ? 100 : length * 2];
            if (r != null) {
               System.arraycopy(r, 0, this.rects, 0, this.count);
            }
            r = null;
         }

         // Rect objects in the array are reused across passes, so only the first use of a slot
         // allocates.
         if (this.rects[this.count] == null) {
            this.rects[this.count] = new naja.awt.Rect(rect);
         } else {
            this.rects[this.count].setRect(rect);
         }

         ++this.count;
         if (this.lastRect.y == -1) {
            this.lastRect.setRect(rect);
         } else {
            this.lastRect.union(rect);
         }

      }
   }

   /**
    * With floating false the painter stays inactive and keeps its earlier state. Otherwise it
    * resets pending and the stored list, records the view's absolute rectangle and the surfaces,
    * and clips and shifts the primary buffer to the view.
    */
   public final void attach(BaseTimelineView d, boolean floating, RepaintManager l) {
      this.active = floating;
      if (this.active) {
         this.pending.y = -1;
         this.resetCount();
         Widget2 c = d.getParent2();
         int x = c.getOffsetX3() + d.getAbsoluteX();
         int y = c.getOffsetY3() + d.getAbsoluteY();
         int scrollY = d.getScrollY();
         this.drawer = l.getSurface();
         this.viewRect.setRect(x, y, d.getWidth(), d.getHeight());
         this.metrics = c.getSkin();
         this.view = d;
         this.layout = l;
         this.canvas = this.layout.getPrimaryBuffer();
         this.canvas.setClip(this.view.getX(), this.view.getY(), this.view.getWidth(), this.view.getHeight());
         LayoutPainter.shiftCanvas(this.canvas, x, y, scrollY);
      }
   }

   public void begin() {
   }

   public boolean isVisible(LayoutNode cosmetic, Rect fragmentBounds) {
      // Only fragments with flag eight set are collected, and only if their right edge lies past x
      // 0.
      if (!cosmetic.isFlagEight()) {
         return false;
      } else {
         return fragmentBounds.x + fragmentBounds.width > 0;
      }
   }

   /**
    * Trims the part left of x 0: x -5 with width 20 becomes x 0 with width 15. It returns false
    * when the rectangle lies wholly left of 0.
    */
   private boolean clipLeft(Rect r) {
      if (r.x < 0) {
         if (r.x + r.width <= 0) {
            return false;
         }

         r.width -= -r.x;
         r.x = 0;
      }

      return true;
   }

   public void paintNode(Painter g, LayoutNode cosmetic, Rect fragmentBounds) {
      if (this.clipLeft(fragmentBounds)) {
         if (this.active) {
            // A fragment on the pending row extends the row to the fragment's right edge; a
            // fragment on a new row stores the pending row and starts a new one.
            if (this.pending.y == -1) {
               this.pending.setRect(fragmentBounds);
            } else if (fragmentBounds.y == this.pending.y) {
               this.pending.width = fragmentBounds.x + fragmentBounds.width - this.pending.x;
            } else {
               this.addRect(this.pending);
               this.pending.setRect(fragmentBounds);
            }
         } else if (this.active) {
            if (this.pending.y == -1) {
               this.pending.setRect(fragmentBounds);
            } else if (fragmentBounds.y == this.pending.y) {
               this.pending.width = fragmentBounds.x + fragmentBounds.width - this.pending.x;
            } else {
               this.flushPending();
               this.pending.setRect(fragmentBounds);
            }
         }

      }
   }

   /**
    * Moves the pending row into view space, shifted up by scroll Y and then by the view position,
    * and repaints the subtree there into the secondary buffer. It then copies that area onto the
    * primary buffer and clears the pending row.
    */
   private void flushPending() {
      if (this.active) {
         if (this.pending.y != -1) {
            this.scratch.setRect(this.pending);
            this.view.getParent2();
            int x = this.view.getX();
            int y = this.view.getY();
            int scrollX = this.view.getScrollY();
            this.scratch.translate(0, -scrollX);
            this.scratch.translate(x, y);
            naja.awt.Painter g = this.layout.getSecondaryBuffer();
            g.setContext(this.paint);
            g.beginPaint();
            this.layout.paintSubtree(this.metrics, this.view, this.scratch, g, this.tmp);
            g.restoreContext(this.paint);
            this.canvas.drawImageMapped(this.drawer, this.pending, this.scratch);
            this.pending.y = -1;
         }
      }
   }

   public void end(naja.awt.Painter g) {
      if (this.active) {
         // Stores the last open row so that flush sees it.
         if (this.pending.y != -1) {
            this.addRect(this.pending);
            this.pending.y = -1;
         }
      }
   }

   public boolean overlaps(naja.awt.Rect gapBounds) {
      // The gap is filled when its right edge lies past x 0.
      return gapBounds.x + gapBounds.width > 0;
   }

   public void paintSpan(naja.awt.Painter g, naja.awt.Rect gapBounds) {
      if (this.clipLeft(gapBounds)) {
         if (this.active) {
            this.addRect(gapBounds);
         }
      }
   }

   public boolean overlapsAfter(Rect trailingBounds) {
      // The trailing area is never filled or collected.
      return false;
   }

   public void flush(Painter g, Rect trailingBounds) {
      if (this.active) {
         this.flushAll();
      }
   }

   private void flushAll() {
      if (this.active) {
         this.view.getScrollX();
         naja.awt.Painter g;
         // Repaints the union of all rectangles once, rather than once per rectangle. lastRect is
         // not cleared here and is reset only by attach.
         if (this.lastRect.y != -1) {
            this.scratch.setRect(this.lastRect);
            this.view.getParent2();
            int x = this.view.getX();
            int y = this.view.getY();
            int scrollX = this.view.getScrollY();
            this.scratch.translate(0, -scrollX);
            this.scratch.translate(x, y);
            g = this.layout.getSecondaryBuffer();
            g.setContext(this.paint);
            g.beginPaint();
            this.layout.paintSubtree(this.metrics, this.view, this.scratch, g, this.tmp);
            g.restoreContext(this.paint);
         }

         for(int i = 0; i < this.count; ++i) {
            naja.awt.Rect r = this.rects[i];
            if (r.y != -1) {
               this.scratch.setRect(r);
               this.view.getParent2();
               int x = this.view.getX();
               int y = this.view.getY();
               // Each rectangle moves into view space as in flushPending. For example, y 300 with
               // a scroll of 200 and the view at (10, 20) gives y 120 and x shifted by 10.
               int scrollXx = this.view.getScrollY();
               this.scratch.translate(0, -scrollXx);
               this.scratch.translate(x, y);
               this.canvas.drawImageMapped(this.drawer, r, this.scratch);
               // Marks the stored rectangle after it has been copied.
               r.x = -1;
            }
         }

      }
   }

   SelectionPainter() {
      this.layout = null;
      this.metrics = null;
      this.active = false;
      this.drawer = null;
      this.viewRect = new naja.awt.Rect(0, 0, 0, 0);
      this.canvas = null;
      // The pending row and the union start empty, marked by a y of -1.
      this.pending = new naja.awt.Rect(0, -1, 0, 0);
      this.scratch = new naja.awt.Rect(0, 0, 0, 0);
      this.count = 0;
      this.lastRect = new naja.awt.Rect(0, -1, 0, 0);
      this.rects = null;
      this.paint = naja.awt.RenderContext.current();
      this.tmp = new naja.awt.Rect();
   }
}
