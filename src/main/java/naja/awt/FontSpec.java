package naja.awt;

import java.awt.Font;

/**
 * Font identity (family name, style bits, point size) plus the platform Font it is bound to.
 */
public abstract class FontSpec
{
  public final Font font;

  /** The family name of the font. */
  protected String name;
  /** The style of this font: STYLE_PLAIN, or a combination of STYLE_BOLD and STYLE_ITALIC. */
  protected int style;
  /** The point size of this font. */
  protected int size;

  /** Find out the family name of this font. */

  public String getName()
    { return name; }

  /** The style constant for this font. */
  public int getStyle()
    { return style; }

  /** Return the point size of this font. */
  public int getSize()
    { return size; }

  /** Is the style of this font PLAIN? */
  public boolean isPlain()
    { return style == STYLE_PLAIN; }

  /** Is the style of this font BOLD? */
  public boolean isBold()
    { return (style & STYLE_BOLD) != 0; }

  /** Is the style of this font ITALIC? */
  public boolean isItalic()
    { return (style & STYLE_ITALIC) != 0; }


  // style bit flags
  static public final int STYLE_PLAIN = 0x00000000;

  static public final int STYLE_BOLD = 0x00000001;

  static public final int STYLE_ITALIC = 0x00000002;


  /**
   * Must agree with equals, which compares the same three fields; name must be non-null for both.
   */
  public int hashCode()
  {
    return this.name.hashCode() ^ this.style ^ this.size;
  }


  public boolean equals(Object o)
  {
    if (o instanceof FontSpec) {
      FontSpec font = (FontSpec) o;

      // The bound Font is not compared, so two specs with equal name, style and size are equal
      // even if their Fonts differ.
      return (font.size == this.size) && (font.style == this.style) && this.name.equals(font.name);
    }

    return false;
  }


  public String toString()
  {
    String name = "naja.awt" + "." + "g";

    String shortname = this.name;
    String stylename;
    // Style is reported from the bold and italic bits, so style 3 prints as "bolditalic".
    if (this.isBold()) {
      stylename = this.isItalic() ? "bolditalic" : "bold";
    }
    else {
      stylename = this.isItalic() ? "italic" : "plain";
    }
    int size = this.size;

    return name + "[name=" + shortname + ",style=" + stylename + ",size=" + size + "]";
  }


  /**
   * The style is stored as given; it is not checked against the defined bits.
   */
  protected FontSpec(String name, int style, int size, Font font)
  {
    this.name = name;
    this.style = style;
    this.size = size;

    this.font = font;
  }


}
