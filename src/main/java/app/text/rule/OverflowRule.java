/*
 * Sentinel spacer whose width is the room left to visEnd after shifting startX by visStart, or 0
 * when none remains; FlowState.measureRangeWith skips measuring it.
 */
package app.text.rule;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.Spacer;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public final class OverflowRule extends Spacer {
    public final boolean isSentinel() { return true; }
    public final int measure(
            BaseTimelineView style, GlyphRow metrics, MeasuredFont fm,
            int startX, int visStart, int visEnd
    ) {
        if (visEnd > startX - visStart) {
            return visEnd - startX + visStart;
        }
        return 0;
    }

}
