/*
 * Size-graded font sets, each a GlyphRow of eight fonts, with one static instance loaded per size
 * kind when the class initializes. FontKind objects are identity tokens compared with ==. The
 * static block links small, medium, large and huge into a cycle and leaves tiny outside it.
 * loadFonts picks Verdana, then Helvetica, then Default from the installed families and sizes it
 * with sizeFor or baseSizeFor. createFonts then builds the array in the order of the PLAIN to
 * ALT_BOLD_ITALIC constants.
 */
package app.ui.style;

import java.awt.Font;

import naja.awt.MeasuredFont;

public class FontSet extends naja.awt.GlyphRow
{
  /**
   * next gives the following kind in the cycle; it stays null for sizeTiny.
   */
  public static final class FontKind { public FontKind next = null; }
  public final FontKind kind;
  
  public static final FontKind sizeTiny = new FontKind ();
  public static final FontKind sizeSmall = new FontKind ();
  public static final FontKind sizeMedium = new FontKind ();
  public static final FontKind sizeLarge = new FontKind ();
  public static final FontKind sizeHuge = new FontKind ();

  //-----------------------------------------------------------------------
  static { sizeSmall.next = sizeMedium; sizeMedium.next = sizeLarge; 
           sizeLarge.next = sizeHuge; sizeHuge.next = sizeSmall; }

  //-----------------------------------------------------------------------
  public static final FontSet tinyFont = new FontSet (sizeTiny);
  public static final FontSet smallFont = new FontSet (sizeSmall);
  public static final FontSet mediumFont = new FontSet (sizeMedium);
  public static final FontSet largeFont = new FontSet (sizeLarge);
  public static final FontSet hugeFont = new FontSet (sizeHuge);
  
  //-----------------------------------------------------------------------
  public static final FontSet defaultFont = 
    new FontSet (smallFont.glyphs, smallFont.getKind ());

  //-----------------------------------------------------------------------
  public static final int PLAIN = 0;
  public static final int ITALIC = 1;
  public static final int BOLD = 2;
  public static final int BOLD_ITALIC = 3;
  public static final int ALT_PLAIN = 4;
  public static final int ALT_ITALIC = 5;
  public static final int ALT_BOLD = 6;
  public static final int ALT_BOLD_ITALIC = 7;

  //-----------------------------------------------------------------------
  // point size used when Verdana is available
  protected static int sizeFor (FontKind kind)
  { 
    if (kind == sizeTiny) return 1; 
    else if (kind == sizeSmall) return 9; 
    else if (kind == sizeMedium) return 11;
    else if (kind == sizeLarge) return 12;
    else if (kind == sizeHuge) return 16;
    return 9;
  } 
  
  //-----------------------------------------------------------------------
  // point size used for the other fonts
  protected static int baseSizeFor (FontKind kind)
  { 
    if (kind == sizeTiny) return 1; 
    else if (kind == sizeSmall) return 10; 
    else if (kind == sizeMedium) return 12;
    else if (kind == sizeLarge) return 14;
    else if (kind == sizeHuge) return 17;
    return 10;
  } 
  
  //-----------------------------------------------------------------------
  public final boolean isDefault () { return this == defaultFont; }
  
  //-----------------------------------------------------------------------
  public FontSet forKind (FontKind kind) 
  { 
    if (kind == sizeTiny) return tinyFont; 
    else if (kind == sizeSmall) return smallFont; 
    else if (kind == sizeMedium) return mediumFont;
    else if (kind == sizeLarge) return largeFont; 
    else if (kind == sizeHuge) return hugeFont; 
    return smallFont;
  }
  public final FontKind getKind () { return kind; }
  
  //-----------------------------------------------------------------------
  protected int computeSpacing (int size, int height) { return 1; }
  
  //-----------------------------------------------------------------------
  private static boolean helpPrinted = false;

  //-----------------------------------------------------------------------
  public static MeasuredFont[] loadFonts (FontKind kind)
  {
    // Family names must match exactly; both flags are set in one pass.
    String[] fonts = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().
      getAvailableFontFamilyNames();

    boolean verdana = false, helvetica = false;
    for (int i = 0; i < fonts.length; i++) 
    {
      String font = fonts [i];
      if (font.equals ("Verdana"))
        verdana = true;
      if (font.equals ("Helvetica"))
        helvetica = true;
    }
    // Example: with Verdana installed, sizeMedium gives Verdana 11; with only Helvetica, Helvetica
    // 12; with neither, Default 12.
    int fontSize = verdana ? sizeFor (kind) : baseSizeFor (kind);
    String fontName = verdana ? "Verdana" : helvetica ? "Helvetica" : "Default";

    // The selection report is printed at most once per flag reset and only in debug mode.
    if (!helpPrinted && app.view.AppFiles.debug)
    {
      helpPrinted = true;
      System.out.println ("Font selection:");
      if (verdana)
        System.out.println ("You are lucky, the " + fontName + 
          " font seems to be available (most legible).");
      else if (!verdana && helvetica)
        System.out.println ("Using the " + fontName + 
          " font, you don't have Verdana (which is more legible).");
      else 
        System.out.println (" :( ... you don't have Verdana" + 
          " or Helvetica installed, Juliet probably won't look good.");
    }

    return createFonts (kind, fontName, fontSize);
  }
  
  //-----------------------------------------------------------------------
  public static MeasuredFont[] createFonts (FontKind kind, String fontName, int fontSize)
  {
    // One factory lookup per style constant; entries four to seven repeat the styles of zero to
    // three.
    return new MeasuredFont []
    {
      naja.awt.FontFactory.getFont (fontName, Font.PLAIN, fontSize), 
      naja.awt.FontFactory.getFont (fontName, Font.ITALIC, fontSize), 
      naja.awt.FontFactory.getFont (fontName, Font.BOLD, fontSize), 
      naja.awt.FontFactory.getFont (fontName, Font.BOLD | Font.ITALIC, fontSize), 

      naja.awt.FontFactory.getFont (fontName, Font.PLAIN, fontSize), 
      naja.awt.FontFactory.getFont (fontName, Font.ITALIC, fontSize), 
      naja.awt.FontFactory.getFont (fontName, Font.BOLD, fontSize),
      naja.awt.FontFactory.getFont (fontName, Font.BOLD | Font.ITALIC, fontSize),
    };
  }
  
  //-----------------------------------------------------------------------
  public FontSet (MeasuredFont[] glyphs, FontKind kind)
  {
    super (glyphs, 0);
    this.kind = kind;
  }
  public FontSet (FontKind kind)
  {
    // Queries the local graphics environment through loadFonts on every construction.
    super (loadFonts (kind), 0);
    this.kind = kind;
  } 
}
