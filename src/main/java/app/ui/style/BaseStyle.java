/*
 * Abstract timeline-view style that passes its branches, fonts, background and contents to
 * BaseTimelineView and leaves per-item font lookup and item styling to subclasses. It also derives
 * one alternate color from the background for each instance.
 */
package app.ui.style;

import app.scroll.timeline.StyleSet;
import app.scroll.timeline.VerticalCell;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;

import naja.awt.ColorSpec;
import naja.awt.MeasuredFont;

public abstract class BaseStyle extends app.scroll.timeline.BaseTimelineView 
{
  //-----------------------------------------------------------------------
  protected BaseStyle (DecoratedBranch linesNode, DecoratedBranch headersNode,
                       FontSet fonts, ColorSpec background,
                       app.scroll.timeline.VerticalCell contents)
  {
    super (linesNode, headersNode, fonts, background, contents);
  }
  protected BaseStyle (DecoratedBranch node, FontSet fonts, ColorSpec background,
                       VerticalCell contents)
  {
    // Single-branch form: the same node serves as both the lines branch and the headers branch.
    super (node, node, fonts, background, contents);
  }

  //-----------------------------------------------------------------------
  public abstract MeasuredFont getItemView (LayoutNode n, naja.awt.GlyphRow tab);
  protected abstract void styleItem (LayoutNode n, StyleSet styles);  

  //-----------------------------------------------------------------------
  public ColorSpec getAltColor () { return primaryColor; }
  public ColorSpec getFallbackColor () { return ColorSpec.DARK; }

  //-----------------------------------------------------------------------
  private ColorSpec primaryColor = getBackgroundCopy ().mix (new ColorSpec (0xFF, 0xFF, 0x50), 80);
  private ColorSpec highlightColor2;
}
