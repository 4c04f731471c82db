/*
 * Abstract SelectionTool that holds a ColorSet array and passes it, along with node and style
 * lookups, to the static helpers in LayoutBits.
 */
package app.layout.flags;

import app.drag.SelectionTool;
import app.scroll.timeline.StyleSet;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public abstract class BasePainter extends SelectionTool {

    /**
     * Shared with subclasses such as PagedRenderer, which reads row colors from it.
     */
    protected final ColorSet[] layers;

    protected final void styleItem(LayoutNode scope, StyleSet ctx) {
        LayoutBits.loadCellInto(layers, scope, ctx);
    }

    public final MeasuredFont getItemView(LayoutNode scope, GlyphRow ctx) {
        return LayoutBits.getElement(scope, ctx);
    }

    public BasePainter(
        ColorSet[] layers1,
        DecoratedBranch path,
        ColorSpec bgColor,
        FontSet fset
    ) {
        super(path, bgColor, fset);
        this.layers = layers1;
    }

}
