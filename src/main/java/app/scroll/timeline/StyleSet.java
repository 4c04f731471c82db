package app.scroll.timeline;

import naja.awt.ColorSpec;
import naja.awt.MeasuredFont;
import naja.table.CharString;

/**
 * Metadata container for layout calculation results.
 */
public final class StyleSet {
    /** Width of the fragment in pixels. */
    public int size;

    public boolean bold = false;
    public boolean italic = false;

    /** Colours for the fragment. */
    public ColorSpec primaryColor = null;
    public ColorSpec secondaryColor = null;
    public ColorSpec accentColor = null;

    public CharString text = null;
    public MeasuredFont font = null;

}
