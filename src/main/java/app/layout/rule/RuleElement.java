/*
 * Draws a horizontal rule along the middle of a row and measures as the space left up to the given
 * width, so the rule fills the rest of the line.
 */
package app.layout.rule;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.table.CharString;

public class RuleElement extends LayoutNode {
   @Override
   public final CharString getText() {
      return null;
   }

   @Override
   public final void paint(Painter painter, int offset, int y, int rowHeight, ColorSpec color, GlyphRow row, MeasuredFont font, int indent) {
      // The baseline is taken as y minus row.maxAscent, and the line sits midway between that and
      // maxDescent below, e.g. y=20, maxAscent=12, maxDescent=4 gives baseline 8 and centre 16.
      int baseline = y - row.maxAscent;
      int centre = baseline + (row.maxAscent + row.maxDescent) / 2;
      painter.setColor(color);
      // The line starts at offset and is rowHeight pixels long.
      painter.drawLine(offset, centre, offset + rowHeight, centre);
   }

   @Override
   public final int measure(BaseTimelineView view, GlyphRow row, MeasuredFont font, int offset, int indent, int width) {
      // Example: width 100, offset 40 and indent 10 give 70; once offset minus indent reaches the
      // width, the rule takes no space.
      if (width > offset - indent) return width - offset + indent;
      return 0;
   }

   @Override
   public final boolean isSentinel() {
      return true;
   }

   private void paintArrowHead(Painter painter, int offset, int y, int rowHeight) {
      int vStep = rowHeight / 4;
      int hStepL = 2 * vStep;
      int hStepR = vStep + vStep;
      painter.drawLine(offset + vStep, y - vStep, offset + vStep + (rowHeight - hStepR), y - vStep);
      painter.drawLine(offset + vStep + vStep - 1, y - vStep - vStep, offset + vStep + hStepL - 1, y - vStep);
      painter.drawLine(offset + vStep + vStep - 1, y - vStep + vStep, offset + vStep + hStepL - 1, y - vStep);
   }

}
