/*
 * Abstract per-font measurements that a toolkit font implementation supplies. MeasuredFont reads
 * its ascent, descent, leading and tracking from these methods and fills its width pages from
 * them.
 */
package naja.awt;

/**
 * Font metrics supplied by the platform font implementation.
 */
public abstract class GlyphMetrics
{
  public abstract int getAscent();

  public abstract int getDescent();

  public abstract int getLeading();

  /**
   * Example: ascent 10, descent 3 and leading 2 give a height of 15.
   */
  public final int getHeight()
    { return getAscent() + getDescent() + getLeading(); }

  public abstract int getMaxAscent();

  public abstract int getMaxDescent();

  public abstract int getMaxAdvance();

  public abstract char getDefaultChar();

  /**
   * The int is narrowed to a char, so only the low 16 bits count.
   */
  public final int charWidth(int ch)
    { return charWidthOf((char) ch); }


  public abstract int charWidthOf(char ch);


  public abstract int stringWidth(String str);


  public abstract int[] getCharTable();

  /**
   * MeasuredFont passes a 256-entry array and, as offset, the first character code of that page.
   */
  public abstract void fillCharTable(int[] array, int offset);


}
