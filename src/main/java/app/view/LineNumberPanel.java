package app.view;

import app.javadoc.ParagraphLayout;
import app.layout.flags.PageView;
import app.ui.style.FontSet;
import naja.awt.ColorSpec;

/**
 * The line-number field of the status line: a page view that StatusHelper finds by its name
 * ("linenumvpa") and fills with the caret's line number.
 */
public class LineNumberPanel extends PageView {

    /**
     * Lookups by name match this value, which is fixed when the panel is made.
     */
    private final String name;

    public String getName() {
        return name;
    }

    public LineNumberPanel(String name, ColorSpec color, ParagraphLayout text, FontSet fonts) {
        super(color, text, fonts, true);
        this.name = name;
    }
}
