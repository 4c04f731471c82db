/*
 * Bordered style that holds a ColorSet array and delegates node styling and element lookup to
 * LayoutBits with that array. Its constructors differ in the parent constructor they call and in
 * whether the caller supplies the colors.
 */
package app.layout.flags;

import app.board.input.Widget2;
import app.scroll.timeline.StyleSet;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.ui.style.BorderedStyle;
import app.ui.style.FontSet;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;

public class ComponentBundle extends BorderedStyle {

    private ColorSet[] parts;

    public final MeasuredFont getItemView(LayoutNode scope, GlyphRow ctx) {
        return LayoutBits.getElement(scope, ctx);
    }

    protected void styleItem(LayoutNode scope, StyleSet ctx) {
        LayoutBits.loadCellInto(parts, scope, ctx);
    }

    public ComponentBundle(
        ColorSet[] layers1,
        Widget2 canvas,
        DecoratedBranch path,
        ColorSpec bgColor,
        FontSet fset
    ) {
        super(canvas, path, bgColor, fset);
        this.parts = layers1;
    }

    public ComponentBundle(
        ColorSet[] parts,
        DecoratedBranch path,
        ColorSpec bgColor,
        FontSet fset
    ) {
        super(path, bgColor, fset);
        this.parts = parts;
    }

    /**
     * Same arguments as the previous constructor with fset and bgColor swapped, which selects a
     * different parent constructor.
     */
    public ComponentBundle(
        ColorSet[] parts,
        DecoratedBranch path,
        FontSet fset,
        ColorSpec bgColor
    ) {
        super(path, fset, bgColor);
        this.parts = parts;
    }

    /**
     * Without caller colors, a single ColorSet built from the theme's default is used.
     */
    public ComponentBundle(
        ColorSpec bgColor,
        DecoratedBranch path,
        FontSet fset
    ) {
        super(path, fset, bgColor);
        parts = new ColorSet[] {
            new ColorSet(
                Theme.defaultGc()
            )
        };
    }

}
