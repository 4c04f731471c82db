/*
 * Declares an abstract painting back end with begin and end calls, a root paint, painting of one
 * region of an image source, and invalidation of a rectangle.
 */
package app.board.input;

public abstract class Renderer {
   public abstract void beginPaint(naja.awt.Painter painter);

   public abstract void paintRoot(naja.awt.ImageSource source, naja.awt.Painter painter, int x, int y);

   public abstract void endPaint(naja.awt.Painter painter);

   public abstract void paintRegion(naja.awt.ImageSource source, naja.awt.Rect region, naja.awt.Painter painter);

   public abstract void invalidateRect(naja.awt.Rect rect);
}
