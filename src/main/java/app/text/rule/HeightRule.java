/*
 * Spacer whose width is the font's descent, taken from fm through the static descentOf; position,
 * metrics and view are ignored.
 */
package app.text.rule;

import app.scroll.timeline.BaseTimelineView;
import app.text.core.Spacer;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public final class HeightRule extends Spacer {
    public final int measure(
            BaseTimelineView style, GlyphRow metrics, MeasuredFont fm,
            int startX, int visStart, int visEnd
    ) {
        return HeightRule.descentOf(fm);
    }

    public static final int descentOf(MeasuredFont fm) {
        return fm.getDescent();
    }
}
