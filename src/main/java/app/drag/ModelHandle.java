/*
 * Builds handles whose content is a coloured frame around a timeline view. The frame is drawn in a
 * copy of the view's background colour and can be wrapped in an outer border of the given colour
 * and thickness. The third constructor uses separate top, left, bottom and right insets.
 */
package app.drag;

import app.board.input.Widget;
import ui.layout.ColoredBorder;
import ui.layout.FixedInsetBox;
import app.scroll.timeline.BaseTimelineView;
import naja.awt.ColorSpec;

public class ModelHandle extends Handle
{
    /**
     * Thickness of the outer coloured border.
     */
    public final int scale;
    
    public final BaseTimelineView model;
    
    public ModelHandle(final Widget element, final BaseTimelineView model, final ColorSpec border, final int defaultInset)
    {
        // Uses an outer border thickness of 1.
        this(element, model, border, 1, defaultInset);
    }
    
    public ModelHandle(final Widget element, final BaseTimelineView model, final ColorSpec border, final int scale, final int defaultInset)
    {
        super(element);
        this.scale = scale;
        // With a null border colour or a scale below 1 (for example 0), only the inner
        // background-coloured frame with defaultInset is added. Otherwise that frame is wrapped in
        // a border scale pixels thick.
        appendChild((border == null || scale < 1) ? new ColoredBorder(defaultInset, model.getBackgroundCopy(), model) : new ColoredBorder(scale, border, new ColoredBorder(defaultInset, model.getBackgroundCopy(), model)));
        autoSizeDefault();
        this.model = model;
    }

    public ModelHandle(final Widget element, final BaseTimelineView model, final ColorSpec border, final int scale, final int top, final int left, final int bottom, final int right)
    {
        super(element);
        this.scale = scale;
        // Always adds the outer border here, around a box with the four explicit insets.
        appendChild(new ColoredBorder(scale, border, new FixedInsetBox(top, left, bottom, right, model.getBackgroundCopy(), model)));
        autoSizeDefault();
        this.model = model;
    }
}
