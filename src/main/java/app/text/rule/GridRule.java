/*
 * Spacer that reaches the next stop, a multiple of a step, after startX.
 */
package app.text.rule;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.Spacer;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public final class GridRule extends Spacer {
    public int period = -1;

    public final int measure(
            BaseTimelineView style, GlyphRow metrics, MeasuredFont fm,
            int startX, int visStart, int visEnd
    ) {
        // The step is totalWidth for period -1, and otherwise period character widths. Example:
        // step 32 and startX 40 give 24; a startX on a stop gives a full step.
        if (period == -1) {
            return metrics.totalWidth - startX % metrics.totalWidth;
        } else {
            final int step = period * metrics.charWidth;
            return step - startX % step;
        }
    }
}
