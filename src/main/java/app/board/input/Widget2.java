/*
 * Base class for top-level widgets placed in a Container2 view, keeping a position and size in
 * fields. Every sizing path measures the widget into a Bounds and clamps the request to the
 * measured limits and the screen. It can then repaint synchronously: under PaintContext.lock it
 * paints into a secondary buffer and copies the changed area onto the primary one. Moves either
 * change only the offsets, invalidate the old and new areas through the view, or repaint them at
 * once. The insert and move methods reorder the widget within its view's element list.
 */
package app.board.input;

import app.list.ListOps;
import naja.awt.ColorSpec;
import naja.awt.Dimension2;
import naja.awt.ImageSource;
import naja.awt.Painter;
import naja.awt.Rect;
import naja.awt.Toolkit2;

public abstract class Widget2 extends Widget {
   /**
    * A single paint context is shared by every widget. In this class its scratch rectangles are
    * touched only inside synchronized(PaintContext.lock) blocks, so concurrent resizes and
    * repaints do not overwrite each other's rectangles.
    */
   private static final PaintContext paintContext = new PaintContext();
   static final class PaintContext extends RepaintManager {
      public final Rect dirtyRect = new Rect();
      public final Rect clipRect = new Rect();
   }
   /**
    * Owning view, or null while the widget is not in one; in that case most list and repaint
    * methods return without acting.
    */
   Container2 view;
   protected int offsetX = 0;
   protected int offsetY = 0;
   protected int width = 0;
   protected int height = 0;

   protected final void paintWithRect(Painter painter, int x, int y, Rect clip) {
      this.paint(painter, x, y, clip.x, clip.y, clip.width, clip.height);
   }

   /**
    * Clips to the widget's own rectangle, taken from offsetX, offsetY, width and height.
    */
   protected final void paint(Painter painter, int x, int y) {
      this.paint(painter, x, y, this.offsetX, this.offsetY, this.width, this.height);
   }

   public abstract void paint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight);

   public abstract void onSizeChanged(int oldWidth, int oldHeight);

   public abstract ColorSpec createCanvas();

   /**
    * Writes the current rectangle into the caller's Rect and returns it, so calls such as
    * fillRect(new Rect()).union(...) can be chained.
    */
   public final Rect fillRect(Rect rect) {
      rect.x = this.offsetX;
      rect.y = this.offsetY;
      rect.height = this.getHeight();
      rect.width = this.getWidth();
      return rect;
   }

   public final int getOffsetX3() {
      return this.offsetX;
   }

   public final int getOffsetY3() {
      return this.offsetY;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getScreenWidth() {
      return Toolkit2.getInstance().getScreenWidth();
   }

   public final int getScreenHeight() {
      return Toolkit2.getInstance().getScreenHeight();
   }

   public final int getX() {
      return this.offsetX;
   }

   public final int getY() {
      return this.offsetY;
   }

   public final int getOffsetX() {
      return this.offsetX;
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   public abstract void measure(Bounds bounds);

   public final void repaintArea() {
      RepaintManager.repaintElementArea(this, false, true, this.offsetX, this.offsetY, this.width, this.height);
   }

   public final void repaintOwnArea() {
      RepaintManager.repaintElementArea(this, true, false, this.offsetX, this.offsetY, this.width, this.height);
   }

   public final void moveOnScreen() {
      Toolkit2 toolkit = Toolkit2.getInstance();
      this.constrainTo(0, 0, toolkit.getScreenWidth(), toolkit.getScreenHeight());
   }

   public final Widget2 getNextWidget() {
      return (Widget2)getNext();
   }

   public final Widget2 getPreviousWidget() {
      return (Widget2)getPrev();
   }

   public final Container2 getSkin() {
      return this.view;
   }

   public final void moveToFront() {
      if (this.view == null) {
         return;
      }
      if (this.view.getFirstElement() == this) {
         return;
      } else {
         this.view.placeFirstElement(this);
         return;
      }
   }

   public final void moveToBack() {
      if (this.view == null) {
         return;
      } else if (this.view.getLastElement() == this) {
         return;
      } else {
         this.view.moveToEnd(this);
         return;
      }
   }

   public final void replaceFirst() {
      if (this.view == null) {
         return;
      }
      Widget2 head = this.view.getFirstElement();
      if (head != this) {
         this.view.replaceHead(this);
      }
   }

   /**
    * Precondition: view is non-null, as there is no null check here.
    */
   public final boolean isFirstElement() {
      return this.view.getFirstElement() == this;
   }

   public final void removeFromViewAndRepaint() {
      if (this.view != null) {
         this.view.removeElementAndRepaint(this);
      }

   }

   public final void removeFromView() {
      if (this.view != null) {
         this.view.removeElement(this);
      }

   }

   public final void setChunk(Dimension2 size) {
      this.resizeInternal(size.width, size.height);
   }

   /**
    * Takes widget out of any current view with a repaint, links it after this widget, adopts this
    * view and calls paintSkin. Inserting a widget after itself is ignored.
    */
   public final void insertAfter(Widget2 widget) {
      if (this.view == null) {
         return;
      }
      if (this == widget) {
         return;
      }
      widget.removeFromViewAndRepaint();
      ListOps.insertAfter(this, widget);
      widget.view = this.view;
      widget.paintSkin();
   }

   /**
    * Follows the steps of insertAfter, but removes widget without a repaint and skips paintSkin.
    */
   public final void insertBefore(Widget2 widget) {
      if (this.view == null) {
         return;
      }
      if (this == widget) {
         return;
      }
      widget.removeFromView();
      ListOps.insertAfter(this, widget);
      widget.view = this.view;
   }

   /**
    * When this widget is the view's head, the view's setFirstElement takes widget and the method
    * returns at once; otherwise widget is linked after this widget's predecessor.
    */
   public final void insertAfterTop(Widget2 widget) {
      if (this.view == null) {
         return;
      }
      if (this == widget) {
         return;
      }
      widget.removeFromViewAndRepaint();
      if (this.view.getFirstElement() == this) {
         this.view.setFirstElement(widget);
         return;
      }
      ListOps.insertAfter(this.getPreviousWidget(), widget);
      widget.view = this.view;
      widget.paintSkin();
   }

   /**
    * Same pattern as insertAfterTop, but it uses setFirstElementSafe for the head case, removes
    * widget without a repaint and skips paintSkin.
    */
   public final void insertBeforeTop(Widget2 widget) {
      if (this.view == null) {
         return;
      }
      if (this == widget) {
         return;
      }
      widget.removeFromView();
      if (this.view.getFirstElement() == this) {
         this.view.setFirstElementSafe(widget);
         return;
      }
      ListOps.insertAfter(this.getPreviousWidget(), widget);
      widget.view = this.view;
   }

   public final void autoSizeDefault() {
      this.autoSize(false, true);
   }

   public final void autoSizeWithFill(boolean limited) {
      this.autoSize(false, limited);
   }

   /**
    * Goes through setChunk, so the new size is always repainted; keepOnScreen then shifts the
    * widget back inside the screen.
    */
   public final void autoSize(boolean keepOnScreen, boolean limited) {
      this.setChunk(this.computePreferredSize(limited));
      if (keepOnScreen) {
         this.moveOnScreen();
      }

   }

   /**
    * Capped at two thirds of the screen and resized without a repaint.
    */
   public final void resizeToPreferred() {
      Dimension2 size = this.computePreferredSize(true);
      this.setSizeAndRepaint(size.width, size.height, false);
   }

   // Preferred size capped to the screen, or to two thirds of it when limited.
   private Dimension2 computePreferredSize(boolean limited) {
      // The measured minimum sizes serve as the request. With a 1000 by 700 screen the limited cap
      // is 2*(1000/3)=666 by 2*(700/3)=466, because the division truncates first, so a measured
      // 800 by 300 becomes 666 by 300.
      Dimension2 size = new Dimension2();
      Bounds bounds = new Bounds();
      this.measure(bounds);
      int _bPrefWidth = bounds.minX;
      int _bPrefHeight = bounds.minY;
      int _mw = Toolkit2.getInstance().getScreenWidth();
      int _mh = Toolkit2.getInstance().getScreenHeight();
      int _w = 2 * (_mw / 3);
      int _h = 2 * (_mh / 3);
      if (limited) {
         size.width = _bPrefWidth > _w ? _w : _bPrefWidth;
         size.height = _bPrefHeight > _h ? _h : _bPrefHeight;
      } else {
         size.width = _bPrefWidth > _mw ? _mw : _bPrefWidth;
         size.height = _bPrefHeight > _mh ? _mh : _bPrefHeight;
      }

      return size;
   }

   public final void resize(int newWidth, int newHeight) {
      this.resizeInternal(newWidth, newHeight);
   }

   private void resizeInternal(int newWidth, int newHeight) {
      this.setSizeAndRepaint(newWidth, newHeight, true);
   }

   public final void setSizeAndRepaint(int newWidth, int newHeight, boolean repaint) {
      // The Bounds is seeded with the requested size in every field before measure fills it.
      Bounds bounds = (new Bounds()).setPoint(newWidth, newHeight);
      this.measure(bounds);
      int _oldWidth = this.width;
      int _oldHeight = this.height;
      int _rw = Toolkit2.getInstance().getScreenWidth();
      int _rh = Toolkit2.getInstance().getScreenHeight();
      // Clamping order matters: the size is raised to the preferred size, then capped by the
      // maximum, then capped by the screen, so the screen limit wins. Requesting 50 with prefX 80,
      // maxX 70 and a 1024 screen gives 80, then 70, then 70.
      this.width = Math.max(newWidth, bounds.prefX);
      this.height = Math.max(newHeight, bounds.prefY);
      this.width = Math.min(this.width, bounds.maxX);
      this.height = Math.min(this.height, bounds.maxY);
      this.width = Math.min(this.width, _rw);
      this.height = Math.min(this.height, _rh);
      // Called with the old size; the new size is already in the fields.
      this.onSizeChanged(_oldWidth, _oldHeight);
      if (this.view != null && repaint) {
         PaintContext ctx = paintContext;
         synchronized(PaintContext.lock) {
            Rect dirtyRect = ctx.dirtyRect;
            Rect clipRect = ctx.clipRect;
            // If tryBeginPaint fails, the method returns without painting and without calling
            // endPaint.
            if (!ctx.tryBeginPaint(this.view)) {
               return;
            }

            try {
               Painter tgtPainter = ctx.getPrimaryBuffer();
               Painter auxPainter = ctx.getSecondaryBuffer();
               ImageSource tgtSurface = ctx.getSurface();
               Container2 container = this.view;
               int containerWidth = container.getWidth();
               int containerHeight = container.getHeight();
               // Nothing can be exposed when the widget exactly covers the container at its
               // origin; otherwise the strips uncovered by shrinking are repainted from the view's
               // elements.
               boolean paintAll = this.width == containerWidth && this.height == containerHeight && this.getOffsetX3() == 0 && this.offsetY == 0;
               if (!paintAll) {
                  // A widget of 200 by 100 at (10,20) shrunk to 150 by 80 gives a right strip of
                  // (160,20,50,80) and a bottom strip of (10,100,200,20), which spans the old
                  // width.
                  if (_oldWidth > this.width) {
                     dirtyRect.setBounds(this.offsetX + this.width, this.offsetY, _oldWidth - this.width, this.height);
                     ctx.paintElements(container, dirtyRect, auxPainter, clipRect);
                  }

                  if (_oldHeight > this.height) {
                     dirtyRect.setBounds(this.offsetX, this.offsetY + this.height, _oldWidth, _oldHeight - this.height);
                     ctx.paintElements(container, dirtyRect, auxPainter, clipRect);
                  }
               }

               auxPainter.setClip(this.offsetX, this.offsetY, this.width, this.height);
               this.paint(auxPainter, this.offsetX, this.offsetY, this.offsetX, this.offsetY, this.width, this.height);
               dirtyRect.setBounds(this.offsetX, this.offsetY, this.width, this.height);
               ctx.paintSubtree(container, this, dirtyRect, auxPainter, clipRect);
               int x = this.offsetX;
               int y = this.offsetY;
               // The copied area spans the larger of the old and new size on each axis, so it
               // covers both the widget and any exposed strips.
               int _w = _oldWidth > this.width ? _oldWidth : this.width;
               int _h = _oldHeight > this.height ? _oldHeight : this.height;
               tgtPainter.drawImageRegion(tgtSurface, x, y, x + _w, y + _h, x, y, x + _w, y + _h);
            } catch (Throwable ignored) {
            }

            // Any throwable raised while painting is swallowed, so endPaint always follows a
            // successful tryBeginPaint.
            ctx.endPaint();
         }
      }

   }

   // Moves the widget so that it lies within the given area.
   public void constrainTo(int areaX, int areaY, int areaWidth, int areaHeight) {
      int x = this.getOffsetX3();
      int y = this.getOffsetY3();
      int w = this.getWidth();
      int h = this.getHeight();
      int _dx = 0;
      int _dy = 0;
      if (x < areaX) {
         _dx = areaX - x;
      }

      if (y < areaY) {
         _dy = areaY - y;
      }

      // The far-edge checks run after the near-edge ones, so a widget larger than the area ends
      // flush with the far edge. For an area of 0..100 with x=-10 and w=120, dx is first 10 and
      // then -10, moving x to -20.
      if (x + w > areaX + areaWidth) {
         _dx = -(x + w - (areaX + areaWidth));
      }

      if (y + h > areaY + areaHeight) {
         _dy = -(y + h - (areaY + areaHeight));
      }

      if (_dx != 0 || _dy != 0) {
         this.moveTo(x + _dx, y + _dy);
      }
   }

   /**
    * Turns the target into a delta and takes the invalidating path, so the view learns of both
    * areas without an immediate repaint.
    */
   public final void moveTo(int x, int y) {
      this.translateImpl(x - this.offsetX, y - this.offsetY, false);
   }

   /**
    * Bypasses the view: only the offsets change, with no invalidation or repaint.
    */
   public final void translate(int dx, int dy) {
      this.applyTranslation(dx, dy, false, false);
   }

   public final void translateNoRepaint(int dx, int dy) {
      this.translateImpl(dx, dy, false);
   }

   public final void translateWithRepaint(int dx, int dy) {
      this.translateImpl(dx, dy, true);
   }

   private void translateImpl(int dx, int dy, boolean repaint) {
      this.applyTranslation(dx, dy, repaint, true);
   }

   /**
    * oldBounds must be captured before the offsets change; without a view, or when viaView is
    * false, only the offsets move.
    */
   private void applyTranslation(int dx, int dy, boolean repaint, boolean viaView) {
      if (this.view != null && viaView) {
         // Moved inside its view: the old and the new area are repainted at once when asked,
         // otherwise both are only invalidated.
         Rect oldBounds = this.fillRect(new Rect());
         this.offsetX += dx;
         this.offsetY += dy;
         if (repaint) {
            this.repaintRect(oldBounds);
         } else {
            this.view.invalidateRect(oldBounds.union(this.fillRect(new Rect())));
         }
      } else {
         this.offsetX += dx;
         this.offsetY += dy;
      }
   }

   /**
    * Repaints the union of the current rectangle and oldBounds from the view's elements into the
    * secondary buffer, then copies that area to the primary one. The same lock and endPaint rules
    * as in setSizeAndRepaint apply.
    */
   public final void repaintRect(Rect oldBounds) {
      if (this.view == null) {
         return;
      }
      PaintContext ctx = paintContext;
      synchronized(PaintContext.lock) {
         Rect dirtyRect = ctx.dirtyRect;
         Rect clipRect = ctx.clipRect;
         if (!ctx.tryBeginPaint(this.view)) {
            return;
         }

         try {
            Painter tgtPainter = ctx.getPrimaryBuffer();
            Painter auxPainter = ctx.getSecondaryBuffer();
            ImageSource tgtSurface = ctx.getSurface();
            Rect _dirty = this.fillRect(new Rect()).union(oldBounds);
            ctx.paintElements(this.view, _dirty, auxPainter, clipRect);
            int x = _dirty.x;
            int y = _dirty.y;
            int w = _dirty.width;
            int h = _dirty.height;
            tgtPainter.drawImageRegion(tgtSurface, x, y, x + w, y + h, x, y, x + w, y + h);
         } catch (Throwable ignored) {
         }

         ctx.endPaint();
      }
   }

   /**
    * Picks the cheapest path. A size-only change goes through resize with a repaint, and a
    * position-only change goes through moveTo with invalidation. When both change, they are
    * applied without painting, and one repaintRect then covers the old and new rectangles
    * together. An unchanged rectangle does nothing.
    */
   public final void reshape(int x, int y, int w, int h) {
      int s_x = this.getOffsetX3();
      int s_y = this.getOffsetY3();
      int s_w = this.getWidth();
      int s_h = this.getHeight();
      if (s_x != x || s_y != y || s_w != w || s_h != h) {
         if (s_x == x && s_y == y) {
            this.resize(w, h);
         } else if (w == s_w && h == s_h) {
            this.moveTo(x, y);
         } else {
            Rect oldBounds = new Rect(s_x, s_y, s_w, s_h);
            this.setSizeAndRepaint(w, h, false);
            this.translate(x - s_x, y - s_y);
            this.repaintRect(oldBounds);
         }
      }
   }

   protected Widget2() {
   }




}
