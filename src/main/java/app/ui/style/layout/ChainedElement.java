/*
 * Layout node linked into a doubly linked chain whose members are padded to the width of the
 * widest member's fallback measurement. Each element measures its fallback node, a ZeroRule when
 * none is given, and caches the result per font kind. measure finds the chain member with the
 * largest cached width, stores it as best in every member, and returns how much narrower this
 * element is. While an element is being measured its cached value is -2, so a reentrant measure
 * returns 0.
 */
package app.ui.style.layout;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.text.rule.ZeroRule;
import app.ui.style.FontSet;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;

public class ChainedElement extends LayoutNode
{
  private ChainedElement previous = null, next;
  private LayoutNode fallback = null;

  //-----------------------------------------------------------------------
  private ChainedElement best;
  /**
   * -1 means not yet measured and -2 means measurement in progress; any other value is the
   * fallback width for cachedFont.
   */
  private int cachedValue = -1;
  private FontSet.FontKind cachedFont = null;
  
  //-----------------------------------------------------------------------
  private int measureCached (BaseTimelineView view, GlyphRow styles, int available)
  {
    FontSet.FontKind font = ((FontSet) styles).getKind ();
    // Remeasures when never measured or when the font kind changed; styles must be a FontSet.
    if (cachedValue == -1 || cachedFont != font)
    {
      if (fallback == null) fallback = createFallback ();
      cachedValue = -2;
      cachedValue = fallback.measureEnd (view, styles, available);
      cachedFont = ((FontSet) styles).getKind ();
    }
    return cachedValue;
  }

  //-----------------------------------------------------------------------
  // Stands in when no fallback was given; it takes no width.
  private LayoutNode createFallback ()
  {
    return new ZeroRule ();
  }
  
  //-----------------------------------------------------------------------
  public void paint (Painter g, int x, int y, int bodyCenter, ColorSpec aux4, 
                     GlyphRow style, MeasuredFont font, int scrollY)
  {
  }
  
  //-----------------------------------------------------------------------
  public int measure (BaseTimelineView view, 
    GlyphRow styles, MeasuredFont font, int start, int clipStart, int clipEnd)
  {
    if (cachedValue == -2) return 0; // measurement of this element is in progress
    
    FontSet.FontKind fontKind = ((FontSet) styles).getKind ();
    // Best is recomputed when unset or when this element's cached kind differs from the current
    // one.
    if (best == null || cachedFont != fontKind)
    {
      ChainedElement first = this;
      for (; first.previous != null; first = first.previous) ;
      int longest = 0;
      
      for (ChainedElement j = first; j != null; j = j.next)
      {
        // clipEnd is passed on as the available width; a tie keeps the earlier member.
        int s = j.measureCached (view, styles, clipEnd);
        if (s > longest)
        {
          best = j;
          longest = s;
        }
      }
      
      for (ChainedElement j = first; j != null; j = j.next)
        j.best = best;
    }
    
    // Example: widths 30, 50 and 20 make the middle member best, so the members return 20, 0 and
    // 30.
    if (best != null) return best.measureCached (view, styles, clipEnd) - cachedValue;
    else return 0;
  }
  
  //-----------------------------------------------------------------------
  public ChainedElement (ChainedElement previous) { this (previous, null); }
  public ChainedElement (ChainedElement previous, LayoutNode fallback)
  {
    this.previous = previous;
    this.next = null;
    // Appending sets previous.next, replacing any element already linked there.
    if (this.previous != null) this.previous.next = this;
    this.fallback = fallback;
  }
}
