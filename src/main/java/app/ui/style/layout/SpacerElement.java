/*
 * Sentinel layout node that fills the rest of its line: from clipEnd it subtracts its own start
 * and the widths of the following visible nodes up to the last one in the line.
 */
package app.ui.style.layout;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.text.rule.ScaledWidthRule;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

public class SpacerElement extends LayoutNode
{
  public final boolean isSentinel () { return true; }

  //-----------------------------------------------------------------------
  public void paint (Painter g, int x, int y, int bodyCenter, ColorSpec aux4, 
                     GlyphRow style, MeasuredFont font, int scrollY) {}
                     
  //-----------------------------------------------------------------------
  public int measure (BaseTimelineView view, 
    GlyphRow styles, MeasuredFont font, int start, int clipStart, int clipEnd)
  {
    // Example: start 40, clipStart 10 and clipEnd 100 give startX 30; if this is the last node in
    // the line it returns 70.
    int startX = start - clipStart;
    if (startX >= clipEnd) return 0;
    
    LayoutNode act = lastInLine ();
    if (act == this) return clipEnd > startX ? clipEnd - startX : 0;
    
    // sum the widths of the following elements up to the last one in the line
    int acc = 0;
    // Assumes the line's last node is reachable through nextVisible. Sentinels add nothing, and a
    // ScaledWidthRule counts scale times the font's space width.
    for (LayoutNode next = nextVisible (); ; next = next.nextVisible ())
    {
      if (!next.isSentinel ())
      {
        if (next instanceof ScaledWidthRule)
          acc += ((ScaledWidthRule) next).scale * font.spaceWidth;
        else
          acc += next.measure (view, styles, start + acc, clipStart, 0);
      }
      if (next == act)
      {
        if (startX + acc >= clipEnd)
        {
          return 0;
        }
        else return clipEnd - startX - acc - view.getScrollX ();  
      }
    }
  }
}
