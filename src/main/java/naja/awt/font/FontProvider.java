/*
 * Abstract source pairing an AWT font with its glyph metrics.
 */
package naja.awt.font;

import java.awt.Font;

import naja.awt.GlyphMetrics;

public abstract class FontProvider {
	public abstract Font getFont       ();
	public abstract GlyphMetrics getTextMetrics();
}
