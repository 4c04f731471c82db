/*
 * Derives shared line metrics for a set of measured fonts and picks one of them as the active
 * font. The constructor takes the largest ascent, descent and space width over all fonts, and asks
 * computeSpacing for an extra gap; by default that gap is the descent value. lineHeight is ascent
 * plus descent plus spacing, and totalWidth is displaySize space widths of the chosen font.
 */
package naja.awt;

public class GlyphRow
{
	public  final MeasuredFont[] glyphs;
	public  final    int    charWidth;
	public  final    int    lineHeight;
	public  final    MeasuredFont     current;
	public  final    int    maxAscent;
	public  final    int    maxDescent;
	public  final    int    spacing;
	public           int    totalWidth;

	protected int         computeSpacing(int mw, int mh) { return mh; }

	/**
	 * Sizes the row for four characters of the chosen font.
	 */
	public GlyphRow(final MeasuredFont [] glyphs, final int i)                   { this(glyphs, i, 4); }
    public GlyphRow(final MeasuredFont [] glyphs, final int i, final int displaySize)
	{
		this.glyphs = glyphs;
		int     mw=0, mh=0;
		int maxspace=0;

		for(int j=0; j < glyphs.length; j++) {
			mw = Math.max(mw, glyphs[j].getAscent());
			mh = Math.max(mh, glyphs[j].getDescent());
			maxspace = Math.max(maxspace, glyphs[j].charWidth(' '));
		}

		// compute maxima over glyphs we are making available (up to 4)
		int mw4=0, mh4=0;
		for(int j=0; (j < glyphs.length) && (j < 4); j++) {
			mw4   = Math.max(mw, glyphs[j].getAscent());
			mh4   = Math.max(mh, glyphs[j].getDescent());
		}

		int space = computeSpacing(mw4, mh4);

		// spread extra spacing over width and height, leaving a single pixel of spacing
		if (space > 1) {
			// A gap above one pixel is folded into the metrics: space 5 gives haf 2 and rem 1, so
			// ascent grows by 3, descent by 2, and spacing becomes 1.
			int haf = (space-1)/2;
			int rem = space%2;
			mw += haf + rem;
			mh += haf;
			space = 1;
		}
		
		this.maxAscent  = mw;
		this.maxDescent = mh;
		this.spacing    = space;
		this.lineHeight = mw + mh + spacing;

		// i must index the array, so glyphs cannot be empty.
		this.current    = glyphs[i];
		this.charWidth = current.charWidth(' ');
		this.totalWidth = displaySize * charWidth;
	}
}
