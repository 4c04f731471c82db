/*
 * Wraps AWT FontMetrics for one font behind the GlyphMetrics interface. Construction reads the
 * font's maximum ascent, descent and advance, plus its leading, once, and fills a 256-entry width
 * table for code points 0 to 255. Later calls for those values return the stored copies, while
 * charWidthOf and stringWidth query the FontMetrics each time. Ascent and descent are the font's
 * maxima, so getAscent and getMaxAscent agree, as do the descent pair.
 */
package naja.awt.javaimpl;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

import naja.awt.GlyphMetrics;

public final class JavaTextMetrics extends GlyphMetrics {

	private final JavaFont   handle;
	private final FontMetrics metrics;

	private final int        maxAscent;
	private final int        maxDescent;
	private final int        leading;
	private final int        maxAdvance;

	private final int[]      charWidths;

	/**
	 * The handle must carry a non-null AWT font, or construction throws IllegalArgumentException.
	 */
	static       JavaTextMetrics create   (final JavaFont f) {
		                                 return new JavaTextMetrics(f);
		                               }

	private JavaTextMetrics(final JavaFont f) {
		Font font = f.font;
		if (font == null) throw new IllegalArgumentException("shouldn't be called with 0 handle");
		this.handle     = f;
		this.metrics    = Toolkit                   .getDefaultToolkit()
				                .getFontMetrics(                    font  );
		this.maxAscent  = metrics.getMaxAscent    ();
		this.maxDescent = metrics.getMaxDescent   ();
		this.leading    = metrics.getLeading      ();
		this.maxAdvance = metrics.getMaxAdvance   ();

		this.charWidths = new int[256];
		fillCharTable(this.charWidths, 0x0000);
	}

	public final int      getLeading  ()            { return leading;                                       }
	public final int      getAscent   ()            { return maxAscent;                                    }
	public final int      getDescent  ()            { return maxDescent;                                     }
	public final int      getMaxAdvance()           { return maxAdvance;                                     }
	public final int      getMaxAscent()            { return this.getAscent();                            }
	public final int      getMaxDescent()           { return this.getDescent();                             }
	public final char     getDefaultChar()          { return '@';                   }

	/**
	 * Returns the stored array itself, so caller writes change later reads.
	 */
	public final int[]    getCharTable          ()                          { return charWidths;                                                                     }
	/**
	 * Sets t[i] to the width of code point b + i for i from 0 to 255, so b picks which block of
	 * 256 characters is measured. A table shorter than 256 is left untouched, and entries past 255
	 * are never written.
	 */
	public final void     fillCharTable         (final int[] t, final int b) { 
	               							         if (t.length < 0x0100) return;
							         for(char i=0; i < 0x0100; i++)   { t[i]=metrics.charWidth(b + i);      }
							       }
	public final int      charWidthOf           (final char a)               { return metrics.charWidth(a);                                                           }
	public final int      stringWidth           (final String s)           { return metrics.stringWidth(s);                                                         }

  }
