/*
 * Abstract drawing surface that toolkit-specific subclasses implement. Callers set a color and a
 * font, then draw shapes, text and images with them. MeasuredFont, for example, calls setFont and
 * then one of the draw methods. The few final methods take a Rect and convert it to plain
 * coordinates for the matching abstract method. setContext and restoreContext exchange
 * RenderContext objects.
 */
package naja.awt;

/**
 * Platform-independent drawing surface: holds the current color and font and draws shapes, text and images.
 */
public abstract class Painter
{

  // RenderContext

  public abstract RenderContext setContext(RenderContext state);

  /**
   * Receives a RenderContext, such as the one setContext returned.
   */
  public abstract void restoreContext(RenderContext state);

  public abstract void beginPaint();

  /**
   * The subclass defines how this position is used.
   */
  public abstract void moveTo(int x, int y);


  public abstract ColorSpec getColor();
  public abstract void setColor(ColorSpec color);
  public abstract FontSpec getFont();
  public abstract void setFont(FontSpec font);


  /**
   * Passes the Rect's x, y, width and height on to clipRect unchanged.
   */
  public final void clipRectArea(Rect r)
    { clipRect(r.x, r.y, r.width, r.height); }

  public abstract void clipRect(int x, int y, int w, int h);

  public abstract void setClip(int x, int y, int w, int h);

  public abstract void setClipArea(Rect r);


  /**
   * Takes the three corners of a triangle as coordinate pairs; fillPolygon takes the same
   * parameters.
   */
  public abstract void drawPolygon(int ax, int ay, int bx, int by, int cx, int cy);

  public abstract void drawLine(int x1, int y1, int x2, int y2);


  /**
   * Fills the bounds rectangle.
   */
  public final void fillRectBounds(Rect bounds)
    { fillRect(bounds.x, bounds.y, bounds.width, bounds.height); }

  /**
   * Fills the rectangle with a gradient from one color to the other.
   */
  public abstract void fillGradient(ColorSpec from, ColorSpec to, int x, int y, int w, int h);



  public abstract void drawRect(int x, int y, int w, int h);


  /**
   * dx and dy are the offsets by which the area is copied.
   */
  public abstract void copyArea(int x, int y, int w, int h, int dx, int dy);


  public abstract void fillPolygon(int ax, int ay, int bx, int by, int cx, int cy);

  public abstract void fillRect(int x, int y, int w, int h);



  public abstract void drawOval(int x, int y, int w, int h);

  public abstract void fillOval(int x, int y, int w, int h);


  public abstract void drawString(String str, int x, int y);

  /**
   * The styled text methods add a shadow color and a shadow range to their plain counterparts.
   */
  public abstract void drawStyledString(String str, int x, int y,
    ColorSpec shadowColor, int shadowRangeX, int shadowRangeY, int shadowRangeW, int shadowRangeH);



  /**
   * start and length select the part of the array to draw; the char variant takes the same
   * parameters.
   */
  public abstract void drawBytes(byte[] data, int start, int length, int x, int y);

  public abstract void drawStyledBytes(byte[] data, int start, int length, int x, int y,
    ColorSpec shadowColor, int shadowRangeX, int shadowRangeY, int shadowRangeW, int shadowRangeH);



  public abstract void drawChars(char[] data, int start, int length, int x, int y);

  public abstract void drawStyledChars(char[] data, int start, int length, int x, int y,
    ColorSpec shadowColor, int shadowRangeX, int shadowRangeY, int shadowRangeW, int shadowRangeH);



  public abstract void drawChar(char ch, int x, int y);

  public abstract void drawStyledChar(char ch, int x, int y,
    ColorSpec shadowColor, int shadowRangeX, int shadowRangeY, int shadowRangeW, int shadowRangeH);



  public abstract void drawImage(ImageSource img, int x, int y);

  public abstract void drawImageScaled(ImageSource img, int x, int y, int w, int h);



  /**
   * Takes the corner coordinates of the source and destination regions, not widths and heights.
   */
  public abstract void drawImageRegion(ImageSource image, int sx1, int sy1, int sx2, int sy2, int dx1, int dy1,
    int dx2, int dy2);



  /**
   * Converts widths to corners. Example: a source of x=10, y=20, width 30, height 40 gives source
   * corners (10,20) and (40,60).
   */
  public final void drawImageMapped(ImageSource image, Rect sourceBounds, Rect destBounds)
    {
    drawImageRegion(image, sourceBounds.x, sourceBounds.y, sourceBounds.x + sourceBounds.width,
      sourceBounds.y + sourceBounds.height, destBounds.x, destBounds.y, destBounds.x+ destBounds.width,
      destBounds.y+destBounds.height);
    }


  public abstract void endPaint();



  /**
   * Shows the current font and color through their own toString.
   */
  public String toString()
  {
    String name = "naja.awt" + "." + "l";

    FontSpec g = getFont();
    ColorSpec c = getColor();
    return name + "[font=" + g + ",color=" + c + "]";
  }


  protected Painter()
    { }

}
