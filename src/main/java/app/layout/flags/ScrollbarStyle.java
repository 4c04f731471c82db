/*
 * Exposes the scrollbar colors and sizes resolved by Theme through static fields and getters, and
 * none of the width methods reads its GlyphRow argument. The double and triple widths multiply the
 * square width, so with Theme's default of 3 they give 6 and 9.
 */
package app.layout.flags;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;

/** 
*   <h3>Scrollbar square sizes and colors</h3>
* 
*      <p>Provides:
*       <ul>
*           <li> getSquareWidth(row), etc.
*           <li> getDoubleSquareWidth(row)
*           <li> getTripleSquareWidth(row)
*           <li> getBaseSquareWidth(row)
*       </ul>
*/
        
public final class ScrollbarStyle {

//the values come from Theme.java

public final static  ColorSpec scrollbarsMarkInside = Theme.scrollbarsMarkInsideSb;
/**
 * Theme reads the inside mark color with a null default, so scrollbarsMarkInside above is null
 * unless its key holds a valid color.
 */
public final static  ColorSpec scrollbarsMarkOutside = Theme.scrollbarsMarkOutsideSb;
public final static  ColorSpec scrollbarsMarked = Theme.scrollbarsMarkedFslbb;


public static int getSquareWidth(GlyphRow popupAlignTo) {
    return Theme.scrollbarsSquareWidth;
}

public static int getSquareInset(GlyphRow popupAlignTo) {
    return Theme.scrollbarsSquareInset;
}

public static ColorSpec getSquareColor() {
    return Theme.scrollbarsSquareColor;
}
public static ColorSpec getActiveColor() {
    return Theme.scrollbarsActiveColor;
}

public static int getDoubleSquareWidth(GlyphRow popupAlignTo) {
    return 2*getSquareWidth(popupAlignTo);
}
public static int getTripleSquareWidth(GlyphRow popupAlignTo) {
    return 3*getSquareWidth(popupAlignTo);
}

public static int getBaseSquareWidth(GlyphRow popupAlignTo) {
    return getSquareWidth(popupAlignTo);
}

}
