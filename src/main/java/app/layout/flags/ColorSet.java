/*
 * Keeps three parallel per-line color tables (primary, secondary, tertiary) and derives new sets
 * from them by blending each entry toward another color. The constructor sizes all three arrays
 * from LayoutBits.width() and fills every slot with the given defaults. setLevel, blendLevel and
 * the copyLevelFrom methods then change single lines in place. The methods that return a ColorSet
 * build a fresh set and leave this one unchanged. A null entry stays null through every blend, and
 * the root field starts as the set itself until blendInto replaces it.
 */
package app.layout.flags;

import naja.awt.ColorSpec;

/**
 * Holds three parallel color arrays, one slot per line, sized by LayoutBits.width(). Slot 0
 * carries the defaults passed to the constructor.
 */
public final class ColorSet
{
    /**
     * Set to this by the constructor; blendInto points it at a new blended set, after which root
     * differs from this while this set's own arrays stay as they were.
     */
    ColorSet root;


/**
 * Stores fg in both the primary and the secondary slot and bg in the tertiary slot of the line;
 * the lineNo rules of setLevel apply.
 */
public void setLevelTwo(int lineNo , ColorSpec fg, ColorSpec bg) 
{
    setLevel(lineNo, fg,fg, bg);
}
public void setLevel(int lineNo, ColorSpec fg, ColorSpec bg, ColorSpec border) {
    if(lineNo == 0) {  throw new RuntimeException("reserved for defaults in constructor"); }
    primaryColors[lineNo] = fg;
    secondaryColors[lineNo] = bg;
    tertiaryColors[lineNo] = border;
}

public ColorSet copy() {
    // Builds a set from this set's slot-0 colors, then the loop overwrites every slot, slot 0
    // included, with the same references, so both sets share the ColorSpec objects but not the
    // arrays.
    ColorSet result = new ColorSet(primaryColors[0], secondaryColors[0], tertiaryColors[0]);
    // One bound serves all three arrays because the constructor gives them the same length.
    for(int i=0; i<secondaryColors.length; i++)
    {
        result.primaryColors[i] = primaryColors[i];
        result.secondaryColors[i] = secondaryColors[i];
        result.tertiaryColors[i] = tertiaryColors[i];
    }
    return result;
}

public ColorSet blendWith(ColorSpec otherColor, int percent)
{
    // The null arguments only size the arrays; the loop below overwrites every slot, including the
    // fallback the constructor puts in tertiary slot 0.
    ColorSet result = new ColorSet(null,null, null);
    for(int i=0; i<secondaryColors.length; i++)
    {
        result.primaryColors[i] = primaryColors[i]==null ? null : primaryColors[i].blend(otherColor, percent);
        result.secondaryColors[i] = secondaryColors[i]==null ? null : secondaryColors[i].blend(otherColor, percent);
        result.tertiaryColors[i] = tertiaryColors[i]==null ? null : tertiaryColors[i].blend(otherColor, percent);
    }
    return result;
}


/**
 * Blends only the primary colors; secondary and tertiary entries are carried over as the same
 * references.
 */
public ColorSet blendPrimary(ColorSpec otherColor, int percent)
{
    ColorSet result = new ColorSet(null,null, null);
    for(int i=0; i<secondaryColors.length; i++)
    {
        result.primaryColors[i] = primaryColors[i]==null ? null : primaryColors[i].blend(otherColor, percent);
        result.secondaryColors[i] = secondaryColors[i];
        result.tertiaryColors[i] =  tertiaryColors[i];
    }
    return result;
}

/**
 * Primary colors are wrapped in new ColorSpec instances without blending, secondary ones are
 * blended toward primaryOtherColor by percentUF and tertiary ones toward otherSecondary by
 * percentTwo.
 */
public ColorSet blendPair(ColorSpec primaryOtherColor, int percentUF,
                                ColorSpec otherSecondary, int percentTwo)
{
    // The slot-0 values computed here are computed again by the loop, which assigns every slot
    // including slot 0.
    ColorSet result = new ColorSet(primaryColors[0]==null ? null : new ColorSpec(primaryColors[0]),
                                   secondaryColors[0]==null ? null : secondaryColors[0].blend(primaryOtherColor, percentUF),
                                   tertiaryColors[0]==null ? null  : tertiaryColors[0].blend(otherSecondary, percentTwo));
    for(int i=0; i<secondaryColors.length; i++)
    {
        result.primaryColors[i] =  primaryColors[i]==null ? null: new ColorSpec(primaryColors[i]);
        result.secondaryColors[i] = secondaryColors[i]==null ? null : secondaryColors[i].blend(primaryOtherColor, percentUF);
        result.tertiaryColors[i] =  tertiaryColors[i]==null ? null :  tertiaryColors[i].blend(otherSecondary, percentTwo);
    }
    return result;

}
/**
 * Each table gets its own target color and percent; a null entry stays null instead of being
 * passed to blend.
 */
public ColorSet blendEach(ColorSpec primaryOtherColor, int percentOne,
                                ColorSpec secondaryOtherColor, int percentTwo,
                                ColorSpec tertiaryOtherColor, int percentThree) {
    ColorSet result = new ColorSet(primaryColors[0]==null ? null : primaryColors[0].blend(primaryOtherColor, percentOne),
                                   secondaryColors[0]==null ? null : secondaryColors[0].blend(secondaryOtherColor, percentTwo),
                                   tertiaryColors[0]==null  ? null : tertiaryColors[0].blend(tertiaryOtherColor, percentThree));
    for(int i=0; i<secondaryColors.length; i++)
    {
        result.primaryColors[i] =  primaryColors[i]==null   ? null : primaryColors[i].blend(primaryOtherColor, percentOne);
        result.secondaryColors[i] = secondaryColors[i]==null ? null : secondaryColors[i].blend(secondaryOtherColor, percentTwo);
        result.tertiaryColors[i] =  tertiaryColors[i]==null ? null : tertiaryColors[i].blend(tertiaryOtherColor, percentThree);
    }
    return result;
}
public void blendLevel(int lineNo, ColorSpec primaryOtherColor, int percentOne,
                                         ColorSpec secondaryOtherColor, int percentTwo,
                                         ColorSpec tertiaryOtherColor, int percentThree) {
    primaryColors[lineNo] = primaryColors[lineNo]==null ? null : primaryColors[lineNo].blend(primaryOtherColor, percentOne);
    secondaryColors[lineNo] = secondaryColors[lineNo]==null ? null
                                     : secondaryColors[lineNo].blend(secondaryOtherColor, percentTwo);
    tertiaryColors[lineNo] = tertiaryColors[lineNo]==null ? null : tertiaryColors[lineNo].blend(tertiaryOtherColor, percentThree);
}

public final void blendInto(ColorSpec otherPrimary, int primaryPercent,
                            ColorSpec otherSecondary, int secondaryPercent,
                            ColorSpec otherTertiary, int tertiaryPercent) {
    root = blendEach(otherPrimary, primaryPercent,
                     otherSecondary, secondaryPercent,
                     otherTertiary, tertiaryPercent);
}
/**
 * Does nothing when otherSet is null or is this set, and otherwise wraps each of the other set's
 * colors for the same line in a new ColorSpec.
 */
public final void copyLevelFrom(int lineNo, ColorSet otherSet) {
    if(otherSet == null || otherSet == this) return;
    this.primaryColors[lineNo] = new ColorSpec(otherSet.primaryColors[lineNo]);
    this.secondaryColors[lineNo] = new ColorSpec(otherSet.secondaryColors[lineNo]);
    this.tertiaryColors[lineNo] = new ColorSpec(otherSet.tertiaryColors[lineNo]);
}

/**
 * Copies level otherLevelNo of otherSet into line lineNo; with no check against otherSet being
 * this set, it can copy one line of a set onto another line of the same set.
 */
public final void copyLevelFrom(int lineNo, ColorSet otherSet, int otherLevelNo) {
    if(otherSet == null) return;
    this.primaryColors[lineNo] = new ColorSpec(otherSet.primaryColors[otherLevelNo]);
    this.secondaryColors[lineNo] = new ColorSpec(otherSet.secondaryColors[otherLevelNo]);
    this.tertiaryColors[lineNo] = new ColorSpec(otherSet.tertiaryColors[otherLevelNo]);
}

/**
 * The single color lands in the tertiary table, and the primary and secondary slots are null.
 */
public ColorSet(ColorSpec mainFg)
{
    this(null, null, mainFg);
}

/**
 * The first argument fills the secondary table and the second the tertiary table; primary slots
 * are null.
 */
public ColorSet(ColorSpec mainFg,
                ColorSpec mainBg)
{
    this(null, mainFg,mainBg);
}

public ColorSet(ColorSpec mainFg,
                ColorSpec mainBg,
                ColorSpec mainBd)
{
    // Only the tertiary default is replaced by ColorSpec.FALLBACK when null; null primary or
    // secondary defaults stay null.
    if(mainBd == null) mainBd = ColorSpec.FALLBACK;
    int innerLineCount = LayoutBits.width();

    this.primaryColors =     new ColorSpec[innerLineCount];
    this.secondaryColors = new ColorSpec[innerLineCount];
    this.tertiaryColors =     new ColorSpec[innerLineCount];
    primaryColors[0] = mainFg;
    secondaryColors[0] = mainBg;
    tertiaryColors[0] = mainBd;
    // Fills every slot, slot 0 included, so each line starts with the defaults until setLevel or a
    // copy changes it.
    for(int i=0; i<secondaryColors.length; i++)
    {
        primaryColors[i] = mainFg;
        secondaryColors[i] = mainBg;
        tertiaryColors[i] = mainBd;
    }
    root = this;
}


public final ColorSpec[] primaryColors;
public final ColorSpec[] secondaryColors;
public final ColorSpec[] tertiaryColors;
}
