/*
 * Spacer whose width is a fixed number of character widths. Example: scale 4 and charWidth 7 give
 * 28.
 */
package app.text.rule;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.Spacer;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public class ScaledWidthRule extends Spacer {
    public final int scale;

    public final int measure(
            BaseTimelineView style, GlyphRow metrics, MeasuredFont fm,
            int startX, int visStart, int visEnd
    ) {
        return scale * metrics.charWidth;
    }

    public ScaledWidthRule(int scale) {
        this.scale = scale;
    }
}
