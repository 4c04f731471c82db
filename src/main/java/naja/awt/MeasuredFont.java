/*
 * A loaded font that stores its name, style and size, wraps the toolkit's FontProvider, and
 * measures text from advance widths cached in 256-character pages. Pages are built on first use
 * through GlyphMetrics.fillCharTable, except page 0, which the constructor fills. Tracking, the
 * space between adjacent characters, is subtracted once per neighbouring pair in the string and
 * char width sums. Each draw method first sets this font on the Painter, then draws with it.
 * Instances come only from loadFont, which FontFactory calls and caches.
 */
package naja.awt;

import naja.awt.font.FontProvider;
import naja.table.CharString;

/**
 * A loaded font that draws text through a Painter and measures it with cached character advance widths.
 */
public final class MeasuredFont extends FontSpec
{
  private FontProvider fontData;
  /**
   * Source of every cached width and of the ascent, descent and leading values.
   */
  private final GlyphMetrics metrics;
  // advance widths in 256-entry pages, indexed by the high byte of the character
  private final int[][] widthPages;
  private final int ascent;
  private final int descent;
  private final int leading;
  /**
   * Fixed in the constructor from the 'a' advance and the measured width of "aa".
   */
  private final int tracking;

  /**
   * The width of the space character in this font.
   */
  public final int spaceWidth;


  /**
   * Null text draws nothing. The painter keeps this font after the call.
   */
  public final void drawString(Painter painter, String text, int x, int y)
  {
    if (text == null)
      return;
    painter.setFont(this);
    painter.drawString(text, x, y);
  }


  public final void drawText(Painter painter, CharString text, int x, int y)
  {
    if (text == null)
      return;
    painter.setFont(this);
    // Draws the whole backing array of the CharString.
    painter.drawChars(text.chars, 0, text.chars.length, x, y);
  }


  public final void drawChars(Painter painter, char[] chars, int x, int y)
  {
    if (chars == null)
      return;
    painter.setFont(this);
    painter.drawChars(chars, 0, chars.length, x, y);
  }


  public final void drawBytes(Painter painter, byte[] bytes, int x, int y)
  {
    if (bytes == null)
      return;
    painter.setFont(this);
    painter.drawBytes(bytes, 0, bytes.length, x, y);
  }


  /**
   * The color stays set on the painter after the call.
   */
  public final void drawTextWithColor(Painter painter, CharString text, int x, int y, ColorSpec color)
  {
    if (text == null)
      return;
    painter.setFont(this);
    painter.setColor(color);
    painter.drawChars(text.chars, 0, text.chars.length, x, y);
  }


  /**
   * The shadow color and range are passed unchanged to Painter.drawStyledChars.
   */
  public final void drawTextWithShadow(Painter painter, CharString text, int x, int y, ColorSpec color,
      ColorSpec shadowColor, int shadowRangeX, int shadowRangeY, int shadowRangeW, int shadowRangeH)
  {
    if (text == null)
      return;
    painter.setFont(this);
    painter.setColor(color);
    painter.drawStyledChars(text.chars, 0, text.chars.length, x, y, shadowColor, shadowRangeX, shadowRangeY,
        shadowRangeW, shadowRangeH);
  }


  /**
   * Returns the sum of the advances of a String, less the tracking between adjacent characters.
   */
  public final int stringWidth(String str)
  {
    if (str == null)
      return 0;
    int r = 0;
    int n = str.length();
    for (int i = 0; i < n; ) {
      char ch = str.charAt(i++);
      // The high byte picks the page, so characters 0x0100 to 0x01FF share page 1.
      int[] p = widthPages[((ch>>8) & 0xff)];
      if (p == null) {
        p = new int[256];
        // The offset is the first character of the page, for example 0x0100 for page 1.
        this.metrics.fillCharTable(p, (ch & 0xff00));
        widthPages[((ch>>8) & 0xff)] = p;
      }
      r += p[(ch & 0xff)];
    }
    // Example: 'a'=6 and 'b'=7 with tracking 1 give 13 - 1 = 12 for "ab". With an empty string n
    // is 0, so tracking is added instead of subtracted.
    return r - (n - 1) * this.tracking;
  }


  /**
   * Measures characters from start up to, but not including, end.
   */
  public final int stringWidthRange(String str, int start, int end)
  {
    if (str == null)
      return 0;
    int r = 0;
    for (int i = start; i < end; ) {
      char ch = str.charAt(i++);
      int[] p = widthPages[((ch>>8) & 0xff)];
      if (p == null) {
        p = new int[256];
        this.metrics.fillCharTable(p, (ch & 0xff00));
        widthPages[((ch>>8) & 0xff)] = p;
      }
      r += p[(ch & 0xff)];
    }
    return r - (end - start - 1) * this.tracking;
  }


  /**
   * Null gives 0; otherwise the whole array is measured.
   */
  public final int bytesWidth(byte[] data)
  {
    return (data == null) ? 0 : bytesWidthRange(data, 0, data.length);
  }


  public final int bytesWidthRange(byte[] data, int start, int end)
  {
    if (data == null)
      return 0;
    int r = 0;
    byte[] vec = data;
    for (int i = start; i < end; ) {
      byte j = vec[i++];
      // Bytes always use page 0, which the constructor has filled, and are indexed by their low 8
      // bits. Unlike the char methods, no tracking is subtracted here.
      int[] p = widthPages[0];
      if (p == null) {
        p = new int[256];
        this.metrics.fillCharTable(p, (j & 0xff00));
        widthPages[((j>>8) & 0xff)] = p;
      }
      r += p[(j & 0xff)];
    }
    return r;
  }


  /**
   * Returns a single advance with no tracking adjustment, filling the page on first use.
   */
  public final int charWidth(char ch)
  {
    int[] p = widthPages[((ch>>8) & 0xff)];
    if (p == null) {
      p = new int[256];
      this.metrics.fillCharTable(p, (ch & 0xff00));
      widthPages[((ch>>8) & 0xff)] = p;
    }
    return p[(ch & 0xff)];
  }


  /**
   * Uses the same half-open range and tracking rule as stringWidthRange.
   */
  public final int charsWidth(char[] str, int start, int end)
  {
    if (str == null)
      return 0;
    int r = 0;
    char[] vec = str;
    for (int i = start; i < end; ) {
      char ch = vec[i++];
      int[] p = widthPages[((ch>>8) & 0xff)];
      if (p == null) {
        p = new int[256];
        this.metrics.fillCharTable(p, (ch & 0xff00));
        widthPages[((ch>>8) & 0xff)] = p;
      }
      r += p[(ch & 0xff)];
    }
    return r - (end - start - 1) * this.tracking;
  }


  /**
   * Measures the whole backing array of the CharString.
   */
  public final int textWidth(CharString str)
  {
    if (str == null)
      return 0;
    int r = 0;
    char[] vec = str.chars;
    int n = vec.length;
    for (int i = 0; i < n; ) {
      char ch = vec[i++];
      int[] p = widthPages[((ch>>8) & 0xff)];
      if (p == null) {
        p = new int[256];
        this.metrics.fillCharTable(p, (ch & 0xff00));
        widthPages[((ch>>8) & 0xff)] = p;
      }
      r += p[(ch & 0xff)];
    }
    return r - (n - 1) * this.tracking;
  }


  public final int textWidthRange(CharString str, int start, int end)
  {
    if (str == null)
      return 0;
    int r = 0;
    char[] vec = str.chars;
    for (int i = start; i < end; ) {
      char ch = vec[i++];
      int[] p = widthPages[((ch>>8) & 0xff)];
      if (p == null) {
        p = new int[256];
        this.metrics.fillCharTable(p, (ch & 0xff00));
        widthPages[((ch>>8) & 0xff)] = p;
      }
      r += p[(ch & 0xff)];
    }
    return r - (end - start - 1) * this.tracking;
  }


  public final void drawChar(Painter painter, char ch, int x, int y)
  {
    painter.setFont(this);
    painter.drawChar(ch, x, y);
  }



  /**
   * Returns null when the toolkit returns no provider; FontFactory does not cache that null.
   */
  static MeasuredFont loadFont(String name, int style, int size)
  {
    FontProvider fontLoader = Toolkit2.getInstance().createFont(name, style, size);
    if (fontLoader != null) {
      return new MeasuredFont(name, style, size, fontLoader);
    }
    return null;
  }

  public final int getAscent()
  { return this.ascent; }

  public final int getDescent() 
  { return this.descent; }

  public final int getLeading() 
  { return this.leading; }

  public final GlyphMetrics getMetrics() 
  { return this.metrics; }

  private MeasuredFont(String name, int style, int size, FontProvider fontData) {
    // FontSpec stores the toolkit Font taken from the provider.
    super(name, style, size, fontData.getFont());

    this.fontData = fontData;
    metrics = fontData.getTextMetrics();
    // metrics must be set, and page 0 filled, before tracking is computed, because tracking reads
    // the 'a' entry from page 0.
    this.widthPages = new int[256][];
    this.widthPages[0] = new int[256];
    this.metrics.fillCharTable(widthPages[0], 0);

    // spacing between adjacent characters: two single 'a' advances minus the measured width of "aa"
    this.tracking = this.widthPages[0]['a'] * 2 - this.metrics.stringWidth("aa");

    // ascent, descent and leading are taken from the max ascent, max descent and max advance of
    // the metrics, not from getAscent, getDescent or getLeading.
    this.ascent = metrics.getMaxAscent();
    this.descent = metrics.getMaxDescent();
    this.leading = metrics.getMaxAdvance();

    // Runs after widthPages is set up, because charWidth reads it.
    this.spaceWidth = charWidth(' ');
  }
}
