/*
 * Paints one pass of laid-out nodes by walking a FlowState from its first node until current
 * becomes null. Colours are refreshed from the context view at the start of each pass. Each
 * visited node is painted as a line fragment with card backgrounds, a selection highlight and
 * carets, and the leftover gap and trailing areas are then filled with the background. An optional
 * PaintHandler decides which fragments and areas are painted and is told about each one; without a
 * handler everything is painted.
 */
package app.scroll.timeline;

import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.awt.Rect;
import naja.awt.RenderContext;
import naja.table.CharString;

public class LayoutPainter {
  private final BaseTimelineView context;
  /**
   * One render context is captured at construction; paintBox installs it on the painter and
   * restores it after the layers are drawn.
   */
  private final RenderContext brush = RenderContext.current();

  private ColorSpec textColor = null;
  private ColorSpec selectionColor = null;
  private ColorSpec caretColor = null;

  /**
   * The scroll X value is passed into paintBox's viewWindowY slot and scroll Y into viewWindowX,
   * and that second value is the vertical shift given to shiftCanvas.
   */
  final void paint(BaseTimelineView ev, FlowState state,
                   PaintHandler handler, Painter g, int x, int y) {
    this.textColor = context.getDefaultColor();
    this.selectionColor = context.getAltColor();
    this.caretColor = context.getFallbackColor();
    paintBox(ev.getCurrentItem(), ev.getCellOffset(), state, handler,
             ev.selectionStart, ev.selectionStartPos, ev.selectionEnd,
             ev.selectionEndPos, ev.getScrollX(), ev.getScrollY(),
             ev.getWidth(), ev.getHeight(), ev.getMetricsCopy(),
             ev.getBackgroundCopy(), g, x, y);
  }

  private void paintBox(LayoutNode root, int insets, FlowState state,
                        PaintHandler handler, LayoutNode selStart,
                        int selStartPos, LayoutNode selEnd,
                        int selEndPos, int viewWindowY,
                        int viewWindowX, int viewWindowWidth,
                        int viewWindowHeight, GlyphRow m,
                        ColorSpec background, Painter g, int x, int y) {
    // A zero or negative window size or a null painter paints nothing and leaves the flow state
    // untouched.
    if (viewWindowWidth <= 0 ||
      viewWindowHeight <= 0 || g == null) {
      return;
    }
    state.begin(root, insets, viewWindowY, viewWindowX, viewWindowWidth,
                viewWindowHeight, m);
    // Nothing is drawn if the flow has no first node, and the painter context is never switched in
    // that case.
    if (state.current == null) {
      return;
    }
    g.setContext(brush);
    shiftCanvas(g, x, y, viewWindowX);
    paintLayers(state, g, background, viewWindowWidth, handler, selStart,
                selStartPos, selEnd, selEndPos);
    g.restoreContext(brush);
  }

  /**
   * Moves the painter by (x, y) and then by (0, -viewWindowY). When x is 0 and y equals
   * viewWindowY the two moves would cancel out, so they are skipped.
   */
  public static void shiftCanvas(Painter g, int x, int y,
                                 int viewWindowY) {
    if (x != 0 || y != viewWindowY) {
      g.moveTo(x, y);
      g.moveTo(0, -viewWindowY);
    }
  }

  /**
   * Moves the rectangle by (-x, viewWindowY - y). For example x 10, y 5 and viewWindowY 40 move it
   * by (-10, 35). The moves are skipped when they would cancel out.
   */
  public static void shiftRect(Rect r, int x, int y,
                               int viewWindowY) {
    if (x != 0 || y != viewWindowY) {
      r.translate(-x, -y);
      r.translate(0, viewWindowY);
    }
  }

  private void paintLayers(FlowState state, Painter g,
                           ColorSpec background, int viewWindowWidth,
                           PaintHandler handler, LayoutNode selStart,
                           int selStartPos, LayoutNode selEnd,
                           int selEndPos) {
    // A null handler means every node and area is painted; otherwise the handler decides, and
    // every call below on handler depends on it being non-null.
    boolean selectionMode = (handler == null);
    boolean handlerPresent = (handler != null);
    if (handlerPresent) {
      handler.begin();
    }
    while (true) {
      LayoutNode node = state.current;
      if (node == null) {
        break;
      }
      if (selectionMode || handler.isVisible(node, state.fragmentBounds)) {
        paintLine(state, g, background, viewWindowWidth, selStart, selStartPos,
                  selEnd, selEndPos);
        if (handlerPresent) {
          handler.paintNode(g, node, state.fragmentBounds);
        }
      }
      // The eighth flag is cleared on every visited node, painted or not, so
      // SelectionPainter.isVisible rejects that node on later passes until the flag is set again.
      node.setFlagEight(false);
      state.advance();
    }
    if (handlerPresent) {
      handler.end(g);
    }
    // Gap and trailing areas are filled only when they have a positive width and height. The
    // handler is still told about each area even when no fill happened.
    if (state.gapBounds.width > 0 && state.gapBounds.height > 0 &&
      (selectionMode || handler.overlaps(state.gapBounds))) {
      g.setColor(background);
      g.fillRectBounds(state.gapBounds);
    }
    if (handlerPresent) {
      handler.paintSpan(g, state.gapBounds);
    }
    if (state.trailingBounds.width > 0 && state.trailingBounds.height > 0 &&
      (selectionMode || handler.overlapsAfter(state.trailingBounds))) {
      g.setColor(background);
      g.fillRectBounds(state.trailingBounds);
    }
    if (handlerPresent) {
      handler.flush(g, state.trailingBounds);
    }
  }

  /**
   * Paints one fragment at baseline y1 = state.position. The background has a main band from
   * ascent to descent and a sub band in the leading below it. A selection highlight is painted
   * when the node reports flag two, set through readMetrics into disp.bold.
   */
  private void paintLine(FlowState state, Painter g, ColorSpec background,
                         int viewWindowWidth, LayoutNode selStart, int selStartPos,
                         LayoutNode selEnd, int selEndPos) {
    Rect r = state.fragmentBounds;
    LayoutNode foundCosmetic = state.current;
    int x1 = r.x;
    int y1 = state.position;
    StyleSet disp = state.fragmentInfo;
    // These two colours are cleared before styling, so a fragment that styleItem leaves unstyled
    // falls back to the background for both bands.
    disp.secondaryColor = null;
    disp.accentColor = null;
    readMetrics(foundCosmetic, disp);
    int itemWidth = disp.size;
    CharString fontKey = disp.text;
    MeasuredFont font = disp.font;
    ColorSpec accent = disp.primaryColor;
    if (accent == null) {
      accent = this.textColor;
    }
    ColorSpec cardMain = disp.secondaryColor;
    if (cardMain == null) {
      cardMain = background;
    }
    ColorSpec cardSub = disp.accentColor;
    if (cardSub == null) {
      cardSub = background;
    }
    // Equal band colours allow one full-height fill. This is decided before an interior selection
    // overrides the colours, so such a line can still take the two-band path, with both bands in
    // the highlight colour.
    boolean uniformCard = (cardMain == cardSub);
    boolean selFinished = false;
    if (disp.bold) {
      ColorSpec highlightColor = selectionColor;
      int len = foundCosmetic.getLength();
      int selStartX = x1;
      int selWidth = 0;
      // Selection starts and ends in this node. For example, with x1 100, selStartPos 3 and a
      // measure(2) result of 14, the card fill covers 100 to 114. A measure(selEndPos) result of
      // 30 gives selWidth 16, so the highlight runs from 114 to 130 and the rest of the item is
      // filled with the card colours.
      if (foundCosmetic == selStart && selStart == selEnd) {
        // Position 1 is treated as the start of the node, so no unselected prefix is measured or
        // filled.
        if (selStartPos != 1) {
          selStartX += foundCosmetic.measure(selStartPos - 1, fontKey, font,
                                             itemWidth);
          fillSpan(state, g, cardMain, cardSub, x1, y1, selStartX - x1);
        }
        selWidth = foundCosmetic
          .measure(selEndPos, fontKey, font, itemWidth) -
          (selStartX - x1);
        fillTop(state, g, highlightColor, selStartX, y1, selWidth);
        if (selEndPos < len) {
          fillSpan(state, g, cardMain, cardSub, selStartX + selWidth, y1,
                   itemWidth - (selStartX + selWidth - x1));
        }
        paintCaret(state, g, selStartX, y1);
        paintCaret(state, g, selStartX + selWidth, y1);
        selFinished = true;
      } else if (foundCosmetic == selStart) {
        if (selStartPos != 1) {
          selStartX += foundCosmetic.measure(selStartPos - 1, fontKey, font,
                                             itemWidth);
          fillSpan(state, g, cardMain, cardSub, x1, y1, selStartX - x1);
        }
        selWidth = itemWidth - (selStartX - x1);
        fillTop(state, g, highlightColor, selStartX, y1, selWidth);
        paintCaret(state, g, selStartX, y1);
        selFinished = true;
      } else if (foundCosmetic == selEnd) {
        // The selection ends here without starting here, so selStartX is still x1 and the
        // highlight starts at the left edge of the fragment.
        selWidth = foundCosmetic.measure(selEndPos, fontKey, font, itemWidth) -
          (selStartX - x1);
        fillTop(state, g, highlightColor, selStartX, y1, selWidth);
        if (selEndPos < len) {
          fillSpan(state, g, cardMain, cardSub, selStartX + selWidth, y1,
                   itemWidth - selWidth);
        }
        paintCaret(state, g, selStartX + selWidth, y1);
        selFinished = true;
      } else {
        // This node lies wholly inside the selection, so the highlight colour replaces both card
        // colours and the normal fill paints it.
        selWidth = itemWidth;
        cardSub = highlightColor;
        cardMain = highlightColor;
      }
    }
    // Fragments without text paint themselves after their background. A partial selection has
    // already painted its background, so it skips that fill.
    if (fontKey == null) {
      if (!selFinished) {
        if (uniformCard) {
          g.setColor(cardMain);
          g.fillRectBounds(r);
        } else {
          g.setColor(cardMain);
          g.fillRect(x1, y1 - state.ascent, itemWidth, state.ascent + state.descent);
          g.setColor(cardSub);
          g.fillRect(x1, y1 + state.descent, itemWidth, state.leading);
        }
      }
      foundCosmetic.paint(g, x1, y1, itemWidth, accent, state.metrics, font, viewWindowWidth);
    } else if (selFinished) {
      // The selection branches have already filled the background, so the text is drawn with its
      // colour alone.
      font.drawTextWithColor(g, fontKey, x1, y1, accent);
    } else if (uniformCard) {
      font.drawTextWithShadow(g, fontKey, x1, y1, accent, cardMain, x1, r.y, itemWidth, state.lineSpan);
    } else {
      g.setColor(cardSub);
      g.fillRect(x1, y1 + state.descent, itemWidth, state.leading);
      font.drawTextWithShadow(g, fontKey, x1, y1, accent, cardMain, x1, r.y, itemWidth, state.ascent + state.descent);
    }
  }

  private void paintCaret(FlowState state, Painter g, int x, int y) {
    g.setColor(caretColor);
    g.drawLine(x, y - state.ascent, x, y + state.descent);
  }

  /**
   * Draws a caret with the fallback colour, reaching cell-width pixels above y and leading-gap
   * pixels below it. It does not need a flow state.
   */
  public static void paintCaretAt(BaseTimelineView ev, Painter g, int x, int y) {
    int h = ev.getCellWidth();
    int pc = ev.getLeadingGap();
    g.setColor(ev.getFallbackColor());
    g.drawLine(x, y - h, x, y + pc);
  }

  /**
   * Fills the full line span starting at the ascent. A width of zero or less draws nothing, so
   * callers can pass computed widths without checking them.
   */
  private static void fillTop(FlowState state, Painter g, ColorSpec sc, int x, int y, int width) {
    if (width > 0) {
      g.setColor(sc);
      g.fillRect(x, y - state.ascent, width, state.lineSpan);
    }
  }

  private static void fillMiddle(FlowState state, Painter g, ColorSpec sc, int x, int y, int width) {
    if (width > 0) {
      g.setColor(sc);
      g.fillRect(x, y - state.ascent, width, state.ascent + state.descent);
    }
  }

  private static void fillBottom(FlowState state, Painter g, ColorSpec sc, int x, int y, int width) {
    if (width > 0) {
      g.setColor(sc);
      g.fillRect(x, y + state.descent, width, state.leading);
    }
  }

  /**
   * Uses one full-height fill when both colours are the same object. Otherwise it fills the
   * ascent-to-descent band and the leading band separately.
   */
  private static void fillSpan(FlowState state, Painter g, ColorSpec m,
                               ColorSpec sc, int x, int y, int width) {
    if (width > 0) {
      if (m == sc) {
        g.setColor(m);
        g.fillRect(x, y - state.ascent, width, state.lineSpan);
      } else {
        g.setColor(m);
        g.fillRect(x, y - state.ascent, width, state.ascent + state.descent);
        g.setColor(sc);
        g.fillRect(x, y + state.descent, width, state.leading);
      }
    }
  }

  /**
   * Flags two and four on the node set bold and italic, and the context view then fills in the
   * remaining style fields.
   */
  public final void readMetrics(LayoutNode chip, StyleSet disp) {
    disp.bold = chip.isFlagTwo();
    disp.italic = chip.isFlagFour();
    context.styleItem(chip, disp);
  }

  LayoutPainter(BaseTimelineView context) {
    this.context = context;
  }

  ///
  /// Callbacks that choose which fragments get painted and are told about
  /// each painted area.
  ///
  public abstract static class PaintHandler {
    /**
     * Called once before the node loop.
     */
    public abstract void begin();

    /**
     * Called for each node; true paints the fragment and then calls paintNode.
     */
    public abstract boolean isVisible(LayoutNode cosmetic,
                                      Rect fragmentBounds);

    public abstract void paintNode(Painter g, LayoutNode cosmetic,
                                   Rect fragmentBounds);

    /**
     * Called after the last node and before the gap is considered.
     */
    public abstract void end(Painter g);

    /**
     * Gates the background fill of the gap; paintSpan follows whether or not the fill happened.
     */
    public abstract boolean overlaps(Rect gapBounds);

    public abstract void paintSpan(Painter g, Rect gapBounds);

    public abstract boolean overlapsAfter(Rect trailingBounds);

    /**
     * Last callback of a pass, called after the trailing area is considered.
     */
    public abstract void flush(Painter g, Rect trailingBounds);
  }
}
