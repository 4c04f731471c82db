/*
 * Builds an AWT Font from a name, a style bit set and a point size, and wraps it as the toolkit's
 * FontProvider together with its text metrics.
 */
package naja.awt.javaimpl;

import app.view.AppFiles;
import naja.awt.GlyphMetrics;
import naja.awt.font.FontProvider;

import java.awt.Font;

final class JavaFont extends FontProvider {

    final Font font;
    private final JavaTextMetrics fontMetrics;

    /**
     * Bit 1 of FONT_TYPE adds bold and bit 2 adds italic, so 3 gives a bold italic font and 0 a
     * plain one.
     */
    static JavaFont create(String FONT, int FONT_TYPE, int FONT_SIZE) {
        final boolean bold = (FONT_TYPE & 1) != 0;
        final boolean italic = (FONT_TYPE & 2) != 0;
        int a = Font.PLAIN;
        if (bold) {
            a |= Font.BOLD;
        }
        if (italic) {
            a |= Font.ITALIC;
        }
        Font f = new Font(FONT, a, FONT_SIZE);
        if(AppFiles.debug) {
            System.out.println("created a font: " + f  +", remember to change this to be more platform/verdana independent.");
        }
        if (f == null) {
            return null;
        }
        return new JavaFont(f);
    }
    public final Font getFont() {
        return font;
    }
    public final GlyphMetrics getTextMetrics() {
        return fontMetrics;
    }
    private JavaFont(Font f) {
        font = f;
        // The font is assigned first because the metrics are built from this object.
        fontMetrics = JavaTextMetrics.create(this);
    }
}
