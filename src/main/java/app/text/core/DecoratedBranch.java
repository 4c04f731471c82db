/*
 * Branch that adds a public style view field, null until assigned, a shape hook that returns null
 * unless overridden, and a fixed kind value of 7.
 */
package app.text.core;

import app.board.input.Widget2;
import app.scroll.timeline.BaseTimelineView;

public class DecoratedBranch extends Branch {

    protected Widget2 getShape() {
        return null;
    }

    public final BaseTimelineView getStyle() {
        return style;
    }

    public final int getKind() {
        return 7;
    }

    public DecoratedBranch(LayoutNode body) {
        super(body);
    }

    public DecoratedBranch() {
        super();
    }

    public BaseTimelineView style = null;
}
