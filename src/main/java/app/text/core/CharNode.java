/*
 * Layout node standing for one character: paint sets the stroke colour and draws the character at
 * offsetX, offsetY with the given font, and measure reports that font's width for it. Because
 * getText is null, expandToChars leaves a CharNode unchanged and getLength counts it as 1.
 */
package app.text.core;

import app.scroll.timeline.BaseTimelineView;
import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import naja.table.CharString;

/**
 * Single-character layout node made by expandToChars; it has no text, so its width comes from
 * measure.
 */
public class CharNode extends LayoutNode {
    public final char character;

    @Override
    public final CharString getText() {
        return null;
    }

    public final void paint(
            Painter painter,
            int offsetX, int offsetY, int fontAscent,
            ColorSpec strokeColor,
            GlyphRow current, MeasuredFont currentFont,
            int textY) {
        painter.setColor(strokeColor);
        currentFont.drawChar(painter, character, offsetX, offsetY);
    }

    @Override
    public final boolean isSentinel() {
        return false;
    }

    public final int measure(BaseTimelineView view, GlyphRow glyphRow, MeasuredFont currentFont, int height, int width, int offset) {
        return currentFont.charWidth(character);
    }

    public CharNode(char character) {
        this.character = character;
    }
}
