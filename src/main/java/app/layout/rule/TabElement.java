/*
 * Negative pads are clamped to zero when built. Both paint and measure scale the pads by
 * HeightRule.descentOf(font), so the bar is drawn leftPad units in from offset and the measured
 * width covers both pads plus the bar.
 */
package app.layout.rule;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.text.rule.HeightRule;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.table.CharString;

/**
 * Vertical bar node, with padding counted in units of HeightRule.descentOf(font).
 */
public class TabElement extends LayoutNode {

   private final int leftPad;
   private final int rightPad;

   public TabElement() {
      this(0, 0);
   }

   public TabElement(int leftPad, int rightPad) {
      if (leftPad < 0) leftPad = 0;
      if (rightPad < 0) rightPad = 0;
      this.leftPad = leftPad;
      this.rightPad = rightPad;
   }

   @Override
   public final CharString getText() {
      return null;
   }

   @Override
   public final void paint(Painter painter, int offset, int y, int rowIndex, ColorSpec color, GlyphRow row, MeasuredFont font, int columnIndex) {
      int ascent = row.maxAscent;
      int height = row.lineHeight;
      // The bar spans the row from its top, y minus maxAscent, down by lineHeight.
      int px = offset + this.leftPad * HeightRule.descentOf(font);
      painter.setColor(color);
      painter.drawLine(px, y - ascent, px, y - ascent + height);
   }

   @Override
   public final int measure(BaseTimelineView view, GlyphRow row, MeasuredFont font, int offset, int indent, int rightMargin) {
      // One pixel for the bar plus both pads: leftPad 1, rightPad 2 and a descent of 3 give 10.
      return 1 + (this.leftPad + this.rightPad) * HeightRule.descentOf(font);
   }

   @Override
   public final boolean isSentinel() {
      return false;
   }

}
