/*
 * Spacer whose width is one character width from the row metrics, regardless of position or
 * visible range.
 */
package app.text.rule;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.Spacer;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public final class FullWidthRule extends Spacer {
    public final int measure(
            BaseTimelineView style, GlyphRow metrics, MeasuredFont fm,
            int startX, int visStart, int visEnd
    ) {
        return metrics.charWidth;
    }
}
