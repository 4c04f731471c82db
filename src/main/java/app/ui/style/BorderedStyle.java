/*
 * Bordered timeline style that paints a flat bevelled thumb and glyph-drawn buttons in colors
 * derived lazily from the background, and ties press and release state to the header and footer
 * items. onBeforePaint leads to paintContent and onAfterPaint to paintDetail, both empty hooks for
 * subclasses, which can call paintButton and paintBevel as helpers. The header item's active flag,
 * set by PressAnimation.start and cleared by its stop, switches getLightColor and the button
 * accent. setDisplayed copies a selected flag to the header and footer items on mouse release and
 * state change. The three bevel colors are computed on first use and kept.
 */
package app.ui.style;

import app.board.input.Bounds;
import app.board.input.Widget2;
import app.text.core.DecoratedBranch;

import naja.awt.ColorSpec;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

public abstract class BorderedStyle extends BaseStyle
{
  private static final ColorSpec defaultColor = ColorSpec.NEUTRAL;
  private static final int shadowSize = 3;
  private static final int borderWidth = 3;
  /**
   * Used as both the header and the footer size.
   */
  private static final int trackSize = 13;
  
  //-----------------------------------------------------------------------
  public static final boolean ENABLED2 = true;
  
  //-----------------------------------------------------------------------
  private ColorSpec cachedDarkColor = null;
  private ColorSpec cachedLightColor = null;
  
  private ColorSpec getDarkColor () {
    if (cachedDarkColor == null) 
      cachedDarkColor = getBackgroundCopy ();
    return cachedDarkColor; 
  }
  /**
   * The background copy is cached on the first call, but while the header item is active the fixed
   * highlight color is returned instead, leaving the cache unchanged. The header view must be a
   * non-null VerticalItem, since its active field is read directly.
   */
  public ColorSpec getLightColor ()
  {
    if (cachedLightColor == null) 
      cachedLightColor = getBackgroundCopy ();
    if (((app.scroll.timeline.VerticalItem) getHeaderView()).active)
      return ColorSpec.HIGHLIGHT;
    return cachedLightColor; 
  }

  //-----------------------------------------------------------------------
  public int getHeaderSize () 
  {
    return trackSize;
  }
  public int getFooterSize ()
  {
    return trackSize;
  }
  
  //-----------------------------------------------------------------------
  public void onDrawBackground (naja.awt.Painter g, int x, int y, int width, int height)
  {
  }

  //-----------------------------------------------------------------------
  public void onBeforePaint (naja.awt.Painter g, 
                             int x, int y, int width, int height, 
                             int offset, int size) 
  {
    // Passes every argument straight to the paintContent hook.
    paintContent (g, x, y, width, height, offset, size);
  }

  //-----------------------------------------------------------------------
  public void onAfterPaint (naja.awt.Painter g, 
                            int x, int y, int width, int height, 
                            int offset, int size)
  {
    // An empty area in either direction skips detail painting, although onBeforePaint has no such
    // check.
    if (height == 0 || width == 0) return;
    paintDetail (g, x, y, width, height, offset, size);
  }

  //-----------------------------------------------------------------------
  private ColorSpec topColor, middleColor, bottomColor;
  private ColorSpec getTopColor () { initColors (); return topColor; }
  private ColorSpec getMiddleColor () { initColors (); return middleColor; }
  private ColorSpec getBottomColor () { initColors (); return bottomColor; }

  //-----------------------------------------------------------------------
  private void initColors ()
  {
    // Runs the derivation only on the first call of any of the three getters.
    if (topColor != null) return;

    ColorSpec alpha0 = naja.awt.Toolkit2.getInstance ().createColor (15);
    ColorSpec alpha1 = naja.awt.Toolkit2.getInstance ().createColor (20);
    ColorSpec alpha2 = naja.awt.Toolkit2.getInstance ().createColor (16);

    alpha0.mix (ColorSpec.DARK, 20);
    alpha0.mix (ColorSpec.MUTED, 50);

    // topColor is the background mixed with DARK at 10 and then LIGHT at 5; bottomColor mixes that
    // further with LIGHT at 12 and DARK at 12, and middleColor with LIGHT at 4 and DARK at 4.
    ColorSpec
    top = getBackgroundCopy (),
    topContrast = top.mix (ColorSpec.DARK, 10).mix (ColorSpec.LIGHT, 5),
    bottomContrast = topContrast.mix (ColorSpec.LIGHT, 12).mix (ColorSpec.DARK, 12);

    middleColor = topContrast.mix (ColorSpec.LIGHT, 4).mix (ColorSpec.DARK, 4);
    topColor = topContrast;
    bottomColor = bottomContrast;
  }

  //-----------------------------------------------------------------------
  protected void paintButton (naja.awt.Painter g, 
                              int x, int y, int width, int height, 
                              int offset, int size)
  {
    // A zero-size button draws nothing.
    if (size == 0) return;

    ColorSpec top = getTopColor (), 
              middle = getMiddleColor (), 
              bottom = getBottomColor ();

    int right = 0;
    int tm = width;

    x += right;
    ColorSpec background = getBackgroundCopy ();
    // The 't' and 'u' glyphs of the current metrics font are drawn at the two ends of the span
    // from offset to offset plus size, one on the baseline after the ascent and one at the far
    // end.
    MeasuredFont font = getMetrics ().current;
    // accent2, the stronger NEUTRAL mix (60 against 20), replaces accent while the header item is
    // active.
    ColorSpec accent2 = background.mix (ColorSpec.DARK, 30).mix (ColorSpec.NEUTRAL, 60);
    ColorSpec accent = background.mix (ColorSpec.DARK, 30).mix (ColorSpec.NEUTRAL, 20);
      
    int br = 5;
    int op = 9;
    // While active, a second pair is drawn 6 pixels inside each end, each with its own shadow.
    // Example: y 0, offset 10, size 40, ascent 8 gives extra glyphs at 24 and 44, beside the
    // normal ones at 18 and 50.
    if (((app.scroll.timeline.VerticalItem) getHeaderView()).active) 
    {
      accent = accent2;
        
      g.setColor (background.mix (ColorSpec.DARK, 15));
      font.drawChar (g, 't', 1 + x, 6 + y + offset + font.getAscent () + 1); 
      font.drawChar (g, 'u', 1 + x, - 6 + y + offset + size + 1);
        
      g.setColor (accent);
      font.drawChar (g, 't', x, 6 + y + offset + font.getAscent ());
      font.drawChar (g, 'u', x, - 6 + y + offset + size);
    }

    // shadow first, offset by one pixel
    g.setColor (background.mix (ColorSpec.DARK, 15));
    font.drawChar (g, 't', 1 + x, y + offset + font.getAscent () + 1);
    font.drawChar (g, 'u', 1 + x, y + offset + size + 1);
      
    // Drawn after the shadows so the accent glyphs sit on top.
    g.setColor (accent);
    font.drawChar (g, 't', x, y + offset + font.getAscent ());
    font.drawChar (g, 'u', x, y + offset + size);
  }

  //-----------------------------------------------------------------------
  private void applyComposite (java.awt.Graphics2D g, boolean selected, int width, int size)
  {
    g.setComposite (java.awt.AlphaComposite.getInstance (java.awt.AlphaComposite.SRC_OVER, 
      (selected) ? 0.8f : (size <= 3 * getMinThumb ()) ? 0.9f : 0.7f));
  }

  //-----------------------------------------------------------------------
  protected void paintContent (naja.awt.Painter g, 
                               int x, int y, int width, int height, 
                               int offset, int size)
  {
  }

  //-----------------------------------------------------------------------
  protected void paintDetail (Painter g, 
                              int x, int y, int width, int height, 
                              int offset, int size)
  {
  }

  //-----------------------------------------------------------------------
  protected void paintBevel (naja.awt.Painter g, 
                             int x, int y, int width, int height, 
                             int offset, int size)
  {
    // A zero-size thumb paints nothing.
    if (size == 0) return;

    // With ofs 0 and tm equal to height, ylocal equals y, so the thumb spans the full height
    // starting at x plus offset. Example: x 2, offset 30, size 20, height 13 fills 20 by 13 at x
    // 32.
    int ofs = 0;
    int tm = height;

    int ylocal = y + height - tm - ofs;
    int xlocal = x + offset;
    ColorSpec top = getTopColor (), 
              middle = getMiddleColor (), 
              bottom = getBottomColor ();

    g.setColor (top);
    // The thumb body is a rectangle of length size across the full height, outlined below with
    // straight edges.
    g.fillRect (xlocal, ylocal, size, tm);

    // Middle color draws the left and top edges, bottom color the bottom and right edges at size
    // minus 1 and tm minus 1.
    g.setColor (middle);
    g.drawLine (xlocal, ylocal, xlocal, ylocal + tm);
    g.drawLine (xlocal, ylocal, xlocal + size - 1, ylocal);

    g.setColor (bottom);
    g.drawLine (xlocal, ylocal + tm - 1, xlocal + size - 1, ylocal + tm - 1);
    g.drawLine (xlocal + size - 1, ylocal, xlocal + size - 1, ylocal + tm);
  }

  //-----------------------------------------------------------------------
  public void measure (Bounds bounds) 
  {
    // Breadth and length come from the content, and both drop to zero when the parent copy is
    // empty.
    int fc = getContentBreadth ();
    int mf = getContentLength ();

    // a hidden parent leaves no room
    if (getParentCopy().isEmpty())
      mf = fc = 0;

    bounds.setAll (0, getMetrics ().lineHeight, fc, mf, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  //-----------------------------------------------------------------------
  private static class PressAnimation extends app.scroll.timeline.WheelScroller
  {
    public final void start ()
    {
      app.scroll.timeline.VerticalItem f = 
        (app.scroll.timeline.VerticalItem) host.getHeaderView();
      if (f != null) { f.active = true; f.refreshMarkers (); }
      super.stop ();
    }

    public final void stop ()
    {
      app.scroll.timeline.VerticalItem f = 
        (app.scroll.timeline.VerticalItem) host.getHeaderView();
      if (f != null) { f.active = false; f.refreshMarkers (); }
      super.stop ();
    }

    public PressAnimation (app.board.input.Container2 skin,
                           app.scroll.timeline.BaseTimelineView view, 
                           int initialDelta)
    {
      super (skin, view, initialDelta);
    }
  }

  /**
   * Each scroll event adds a new PressAnimation layer, only when downward scrolling is possible
   * and a skin container exists; elapsed becomes its initial delta, while amount and anchorY do
   * not affect it.
   */
  public void onScrolled (int amount, int anchorY, int elapsed)
  {
    app.board.input.Container2 cont = getSkin ();
    if (canScrollDown () && cont != null)
    {
      cont.addLayer (new PressAnimation (cont, this, elapsed));
    }
  }
  
  //-----------------------------------------------------------------------  
  public void onMouseReleased (int x, int y, boolean isKnob, boolean isTrack)
  {
    // Selection is set before the base handler runs.
    setDisplayed (true);
    super.onMouseReleased (x, y, isKnob, isTrack);
  }

  //-----------------------------------------------------------------------
  public void onStateChanged (boolean fullRewind, boolean removeCurrent)
  {
    // Selection is cleared before the base handler runs.
    setDisplayed (false);
    super.onStateChanged (fullRewind, removeCurrent); 
  }
  
  //-----------------------------------------------------------------------
  public final void setDisplayed (boolean displayed)
  {
    // Null items are skipped; a non-null header must be a VerticalItem and a non-null footer a
    // HorizontalItem. Markers are refreshed so the new flag shows.
    app.scroll.timeline.VerticalItem f = (app.scroll.timeline.VerticalItem) getHeaderView();
    if (f != null) { f.selected = displayed; f.refreshMarkers (); }
    app.scroll.timeline.HorizontalItem s = (app.scroll.timeline.HorizontalItem) getFooterView ();
    if (s != null) { s.selected = displayed; s.refreshMarkers (); }
  }
  
  //-----------------------------------------------------------------------
  public BorderedStyle (Widget2 skin, DecoratedBranch nested, 
                        ColorSpec background, FontSet fonts)
  {
    // The skin argument is not passed on, and contents are null in this and the other three
    // constructors.
    super (nested, nested, fonts, background, null);
  }
  public BorderedStyle (DecoratedBranch graph, ColorSpec background, FontSet fonts)
  {
    super (graph, graph, fonts, background, null);
  }
  public BorderedStyle (DecoratedBranch graph, FontSet fonts, ColorSpec background)
  {
    super (graph, graph, fonts, background, null);
  }
  public BorderedStyle (Widget2 skin, DecoratedBranch lines, DecoratedBranch peer, 
                        ColorSpec background, FontSet fonts)
  {
    // The only constructor taking distinct lines and header branches.
    super (lines, peer, fonts, background, null);
  }
}
