/*
 * Abstract image with a size that can make a Painter for drawing onto itself and can release its
 * resources.
 */
package naja.awt;

import java.awt.Image;

public abstract class ImageSource
{
  public abstract int getWidth();

  public abstract int getHeight();

  /**
   * Delegates to the subclass's newPainter.
   */
  public final Painter createPainter()
    { return newPainter(); }

  public abstract Painter newPainter();

  public abstract void flush();


  public Image image;

  protected ImageSource(Image boundImage)
    { this.image = boundImage; }

}
