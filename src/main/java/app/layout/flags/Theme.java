/*
 * Loads display colors, opacities and sizes once, during class initialization, by reading a key
 * from a PropertyFile and validating the text, and keeps the given default when the entry is
 * absent or invalid. Static initializers run in textual order, so the reader field comes first and
 * each constant whose default is derived from another must stay below the constants it uses. A
 * derived default follows the resolved value of its source: if the file sets plainGc, every
 * default built from plainGc starts from that file value, not from black. Colors are parsed as
 * three comma-separated components and numbers as percents in one of three ranges.
 */
package app.layout.flags;

import naja.awt.ColorSpec;
import naja.buffer.PropertyFile;

/**
* All modules that display something on the screen ask Theme for the
* colors and sizes to use in various contexts (see list below).
* Each value is looked up under its key; a missing or malformed entry
* falls back to the default given here.
*/
public final class Theme {
/**
 * Declared before all constants because their initializers call the read helpers; if it were
 * placed lower, it would still be null when the first read ran and class initialization would fail
 * with a NullPointerException.
 */
private static final PropertyFile propertyReader = new PropertyFile();

/**
 * Base color for many derived defaults below, which blend it or blend toward it by a fixed
 * percent.
 */
public static final ColorSpec defaultGc() { return ColorSpec.BLACK; }
public static final int defaultOpacity() { return 80; }

/**
 * Accepts on, true or yes as true and off, false or no as false, ignoring case but not surrounding
 * blanks, so yes with a trailing space falls to defaultValue like any other text or a missing key.
 */
private static boolean readFlag(String key, boolean defaultValue) {
    String valueText = propertyReader.getPropertyOrDefault(key, "");
    boolean result;
    if (valueText.equalsIgnoreCase("on")
    ||  valueText.equalsIgnoreCase("true")
    ||  valueText.equalsIgnoreCase("yes")) {
        result = true;
    } else
    if (valueText.equalsIgnoreCase("off")
    ||  valueText.equalsIgnoreCase("false")
    ||  valueText.equalsIgnoreCase("no")) {
        result = false;
    }  else {
        result = defaultValue;
    }
    return result;
}

// Expects "r, g, b" with each component in 0..255; anything else yields defaultValue.
private static ColorSpec readColor(String key, ColorSpec defaultValue) {
    String valueText = propertyReader.getPropertyOrDefault(key, "");
    // Requires exactly two commas: for the text 10, 20, 30 the commas sit at index 2 and 6, no
    // third is found, and the pieces trim to 10, 20 and 30.
    int firstComma = valueText.indexOf(',');
    if (firstComma == -1) {
        return defaultValue;
    }
    int secondComma = valueText.indexOf(',', firstComma+1);
    if (secondComma == -1) {
        return defaultValue;
    }
    int thirdComma = valueText.indexOf(',', secondComma+1);
    // A fourth component, as in 1,2,3,4, rejects the whole entry rather than being ignored.
    if (thirdComma != -1) {
        return defaultValue;
    }
    String redValueText = valueText.substring(0, firstComma).trim();
    String greenValueText = valueText.substring(firstComma+1, secondComma).trim();
    String blueValueText = valueText.substring(secondComma+1, valueText.length()).trim();
    // Unparseable or negative components come back as -1, so the range checks below reject them
    // together with values above 255 such as 300.
    int redValue = parseIntOrMinusOne(redValueText);
    int greenValue = parseIntOrMinusOne(greenValueText);
    int blueValue = parseIntOrMinusOne(blueValueText);
    if (redValue < 0 || redValue > 255) {
        return defaultValue;
    }
    if (greenValue < 0 || greenValue > 255) {
        return defaultValue;
    }
    if (blueValue < 0 || blueValue > 255) {
        return defaultValue;
    }
    return new ColorSpec(redValue, greenValue, blueValue);
}

/**
 * Accepts 0 to 100; text that is not a plain integer, such as 50%, parses to -1 and yields
 * defaultValue, as does 101.
 */
private static int readPercent(String key, int defaultValue) {
    String valueText = propertyReader.getPropertyOrDefault(key, "");
    int value = parseIntOrMinusOne(valueText.trim());
    if (value < 0 || value > 100) {
        return defaultValue;
    }
    return value;
}

/**
 * Accepts only 50 to 100, so a value of 40 yields the default instead.
 */
private static int readHighPercent(String key, int defaultValue) {
    String valueText = propertyReader.getPropertyOrDefault(key, "");
    int value = parseIntOrMinusOne(valueText.trim());
    if (value < 50 || value > 100) {
        return defaultValue;
    }
    return value;
}

/**
 * Accepts only 0 to 50; a value of 60 yields the default.
 */
private static int readLowPercent(String key, int defaultValue) {
    String valueText = propertyReader.getPropertyOrDefault(key, "");
    int value = parseIntOrMinusOne(valueText.trim());
    if (value < 0 || value > 50) {
        return defaultValue;
    }
    return value;
}

/**
 * Folds every failure into -1, whether it is a NumberFormatException from text that is not an
 * integer, including a value too large for int, or any negative number, so callers need a single
 * lower-bound test. Integer.parseInt does not skip blanks, which is why every caller trims first.
 */
private static int parseIntOrMinusOne(String text) {
    int result;
    try {
        result = Integer.parseInt(text);
    } catch (NumberFormatException exc) {
        result = -1;
    }
    if (result < 0) {
        result = -1;
    }
    return result;
}

// <h3>UI Color Palette</h3>
public final static ColorSpec
        // colors used to render program texts and labels
        plainGc   = readColor("plaingc", defaultGc())
    ,   italicGc  = readColor("italicgc", defaultGc())
    ,   boldGc    = readColor("boldgc"
            , defaultGc().blend(ColorSpec.WHITE, 18)
        )
    ,   boldItalicGc = readColor("bolditalicgc"
            , defaultGc().blend(ColorSpec.WHITE, 12)
        )
    ,   modifierGc = readColor("modifier_gc"
        , ColorSpec.DARK_GRAY.blend(defaultGc(), 30)
        )
    ,   hooModifierGc = readColor("hoomodifier_gc", modifierGc)
        
    ,   sebGc  = readColor("sebgc"
            , new ColorSpec(180, 180, 180)
        )

    // //////////////////////////////////////////////////////////////
    //   DRAG AND DROP CURSORS
    // //////////////////////////////////////////////////////////////
, dndCursorFrameGc = readColor("dndcursor_framec"
            , ColorSpec.DARK_GRAY
        )
, dndCursorFillGc  = readColor("dndcursor_fillc"
            , ColorSpec.LIGHT_GRAY
        )
, dndCursorDisabledFrameGc = readColor("dndcursor_disabled_framec"
            , ColorSpec.BLACK
        )
, dndCursorDisabledFillGc  = readColor("dndcursor_disabled_fillc"
            , ColorSpec.DARK_GRAY
        )
, headevsMoveFrameGc  = readColor("headevs_moveframec"
            , ColorSpec.DARK_GRAY
        )

, headevsHlinkOverlayColor   = readColor("headevs_hlink_ovrlcolor"
            , ColorSpec.BLACK
        );

/**
 * Percent in 0 to 100 with default 9, paired with headevsHlinkOverlayColor declared just above.
 */
public final static int
  headevsHlinkOverlayOpacity = readPercent("headevs_hlink_ovrlopacity"
            , 9
        );

/**
 * Same default as the hlink overlay color but read under its own key, so the two can differ.
 */
public final static ColorSpec
  headevsVlinkOverlayColor   = readColor("headevs_vlink_ovrlcolor"
            , ColorSpec.BLACK
        );
public final static int
  headevsVlinkOverlayOpacity = readPercent("headevs_vlink_ovrlopacity"
            , 9
        );

/**
 * The default starts from sebGc and applies two blends in turn, the second toward defaultGc by 30.
 * whitestVpbGc and frameGc, resolved in this declaration, feed later defaults for the browser
 * popup and filter separator lines, so they must stay above those.
 */
public final static ColorSpec
  productInfoOnScreenGc = readColor("productInfoOnScreen_gc"
            , sebGc.blend(ColorSpec.DARK_GRAY, 0).blend(defaultGc(), 30)
        )


, provenanceOnScreenProvnameGc = readColor("provenanceOnScreen_provname_gc"
            , plainGc
        )
, provenanceOnScreenActualnameGc = readColor("provenanceOnScreen_actualname_gc"
            , sebGc.blend(plainGc, 50).blend(ColorSpec.DARK_GRAY, 20)
        )
, provenanceOnScreenTreelinesGc = readColor("provenanceOnScreen_treelines_gc"
            , sebGc.blend(plainGc, 50)
        )

    //   frame
, whitestVpbGc = readColor("whitest_vpbgc", new ColorSpec(255, 255, 248))
, frameGc  = readColor("framec", new ColorSpec(120, 120, 100))

// //////////////////////////////////////////////////////////////
//   SCROLLBARS:
// //////////////////////////////////////////////////////////////
, scrollbarsSquareColor   = readColor("scrollbars_squareColor"
            , ColorSpec.DARK_GRAY
        );
/**
 * Read through readPercent, so a width or inset is only accepted in 0 to 100; the default width of
 * 3 is what ScrollbarStyle doubles and triples.
 */
public final static int
  scrollbarsSquareWidth   = readPercent("scrollbars_squareWidth"
            , 3
        )
, scrollbarsSquareInset   = readPercent("scrollbars_squareInset"
            , 0
        );
/**
 * scrollbarsMarkInsideSb has null as its default, so unlike the other colors it is null when its
 * key is missing or malformed. The menu defaults here chain: menubarsNgc blends from
 * menubarsVpbGc, which may itself come from the file, and piepopupsVpbGc falls back to
 * whitestVpbGc.
 */
public final static ColorSpec
  scrollbarsActiveColor   = readColor("scrollbars_activeColor"
            , ColorSpec.DARK_GRAY
        )
, scrollbarsMarkInsideSb  = readColor("scrollbars_mark_insidesb"
            , null
        )
, scrollbarsMarkOutsideSb = readColor("scrollbars_mark_outsidesb"
            , new ColorSpec(140, 140, 140)
        )
, scrollbarsMarkedFslbb   = readColor("scrollbars_markedfslbb"
            , ColorSpec.DARK_GRAY.blend(ColorSpec.LIGHT_GRAY, 50)
        )

// //////////////////////////////////////////////////////////////
//   MENUS AND TOOLBARS AND SUCH:
// //////////////////////////////////////////////////////////////
, menubarsVpbGc  = readColor("menubars_vpbgc"
            , sebGc.blend(ColorSpec.BLACK, 5)
        )
, menubarsFrameGc = readColor("menubars_framec"
            , sebGc
        )
, menubarsNgc     = readColor("Color menubars_ngc"
            , menubarsVpbGc.blend(plainGc, 40)
        )
, menubarsHgc     = readColor("menubars_hgc"
            , plainGc
        )

, piepopupsVpbGc  = readColor("piepopups_vpbgc"
            , whitestVpbGc
        )
  , piepopupsNgc    = readColor("piepopups_ngc"
            , ColorSpec.WHITE.blend(ColorSpec.DARK_GRAY, 30)
                           .blend(defaultGc(), 20)
        )
 , piepopupsHgc    = readColor("piepopups_hgc"
            , ColorSpec.WHITE.blend(ColorSpec.DARK_GRAY, 100)
                           .blend(defaultGc(), 20)
        );

/**
 * Read with readHighPercent, so only 50 to 100 is accepted; a file value of 40 for nst_supertypes
 * leaves it at 85.
 */
public final static int
  nstPackageMembers  = readHighPercent("nst_packagemembers", 85)

, nstSupertypes      = readHighPercent("nst_supertypes", 85)

, nstTypeMembers     = readHighPercent("nst_typemembers", 70)

, nstBrowser      = readHighPercent("nst_browser", 90)
, nstBrowsersChunkPopup  = readHighPercent("nst_browserschunkpopup", 90);

/**
 * browsersVpbGc is resolved first because the kids indicator and chunk background defaults blend
 * from it; the popup separating line blends the popup background toward frameGc by 30.
 */
public final static ColorSpec
  browsersVpbGc          = readColor("browsers_vpbgc"
            , ColorSpec.WHITE.blend(sebGc, 50)
        )
, browsersKidsIndicatorsGc    = readColor("browsers_kidsindicators_gc"
            , browsersVpbGc.blend(plainGc, 30)
        )

, browsersChunksGbGc     = readColor("browsers_chunks_gbgc"
            , browsersVpbGc.blend(defaultGc(), 15)
)
, browsersChunksGc       = readColor("browsers_chunks_gc"
            , plainGc.blend(ColorSpec.WHITE, 40)
        )
, browserChunkPopupsVpbGc = readColor("browserschunkpopups_vpbgc", ColorSpec.WHITE)
, browserChunkPopupsSeparatingLineGc = readColor("browserschunkpopups_separatinglinec"
            , browserChunkPopupsVpbGc.blend(frameGc, 30))

, packagesMiddleVpbGc = readColor("packages_middlevpbgc",new ColorSpec(230, 230, 220))
, packagesBottomVpbGc = readColor("packages_bottomvpbgc",new ColorSpec(250, 250, 228))
, packagesMainNameLbGcOverlayColor = readColor("packages_mainname_lbgc_ovrlcolor"
            , ColorSpec.WHITE
        );
/**
 * Default 100, the top of the accepted range.
 */
public final static int
  packagesMainNameLbGcOverlayOpacity = readPercent("packages_mainname_lbgc_ovrlopacity"
            , 100
        );
public final static ColorSpec
  packagesMainNameGbGcOverlayColor = readColor("packages_mainname_gbgc_ovrlcolor"
            , ColorSpec.WHITE
        );
/**
 * Both opacities in this declaration use the full 0 to 100 range; the first pairs with the overlay
 * color declared just above.
 */
public final static int
  packagesMainNameGbGcOverlayOpacity = readPercent("packages_mainname_gbgc_ovrlopacity"
            , 30
        )
, tyhiSiBulletGcOverlayOpacity = readPercent("tyhi_sibullet_gc_ovrlopacity"
            , 20
        );
public final static ColorSpec
  tyhiBulletedActiveInterfaceGc = readColor("tyhi_bulletedActiveInterface_gc"
            , ColorSpec.DARK_GRAY.blend(defaultGc(), 20)
        );
public final static int
  tyhiNotInPackageBgcOverlayOpacity = readPercent("tyhi_notinpackage_bgc_ovrlopacity"
            , 15
        );
/**
 * tyhiSeplOverlayColor defaults to plainGc, so it follows whatever plainGc resolved to.
 */
public final static ColorSpec
  tyhiErrorGc = readColor("tyhi_error_gc"
            , ColorSpec.DARK_GRAY.blend(defaultGc(), 15)
        )

, tyhiSeplOverlayColor = readColor("tyhi_sepl_ovrlcolor"
            , plainGc
        );
public final static int
  tyhiSeplOverlayOpacity = readPercent("tyhi_sepl_ovrlopacity"
            , 10
        );
public final static ColorSpec
  tyhiDirectSiGbgcOverlayColor = readColor("tyhi_directsi_gbgc_ovrlcolor"
            , ColorSpec.LIGHT_GRAY
        );
public final static int
  tyhiDirectSiGbgcOverlayOpacity = readPercent("tyhi_directsi_gbgc_ovrlopacity"
            , 30
        );
public final static ColorSpec
  tyhiMainNameLbgcOverlayColor = readColor("tyhi_mainname_lbgc_ovrlcolor"
            , ColorSpec.WHITE
        );
/**
 * Default 100, like the matching packages opacity, while the gbgc layer below defaults to 30.
 */
public final static int
  tyhiMainNameLbgcOverlayOpacity = readPercent("tyhi_mainname_lbgc_ovrlopacity"
            , 100
        );
public final static ColorSpec
  tyhiMainNameGbgcOverlayColor = readColor("tyhi_mainname_gbgc_ovrlcolor"
            , ColorSpec.WHITE
        );
public final static int
  tyhiMainNameGbgcOverlayOpacity = readPercent("tyhi_mainname_gbgc_ovrlopacity"
            , 30
        );
/**
 * The default blends plainGc toward white by 40; the hpgc and hdkgc colors below default to this
 * value, so setting only this key changes all three.
 */
public final static ColorSpec
  treeTreeElementNgc   = readColor("tree_treeelement_ngc"
            , plainGc.blend(ColorSpec.WHITE, 40)
        );
/**
 * The key is looked up exactly as written, trailing underscore included.
 */
public final static int
  treeTreeElementNgcOverlayOpacity = readPercent("tree_treeelement_ngc_ovrlopacity_"
            , 20
        );

public final static ColorSpec
  treeTreeElementHpgc  = readColor("tree_treeelement_hpgc"
  , treeTreeElementNgc
        ); // by default hierarchies identical color for parentage vs. kidage
public final static int
  treeTreeElementHpgcOverlayOpacity = readPercent("tree_treeelement_hpgc_ovrlopacity_"
            , 100
        );
public final static ColorSpec
  treeTreeElementHdkgc = readColor("tree_treeelement_hdkgc"
  , treeTreeElementNgc
        );
public final static int
  treeTreeElementHdkgcOverlayOpacity = readPercent("tree_treeelement_hdkgc_ovrlopacity_"
            , 100
        );
public final static ColorSpec
  treeActiveLineLbgcOverlayColor = readColor("tree_activeline_lbgc_ovrlcolor"
            , ColorSpec.BLACK
        );
/**
 * The active line overlays default to black at 5 for the lbgc layer and light gray at 50 for the
 * gbgc layer.
 */
public final static int
  treeActiveLineLbgcOverlayOpacity = readPercent("tree_activeline_lbgc_ovrlopacity"
            , 5
        );
public final static ColorSpec
  treeActiveLineGbgcOverlayColor = readColor("tree_activeline_gbgc_ovrlcolor"
            , ColorSpec.LIGHT_GRAY
        );
public final static int
  treeActiveLineGbgcOverlayOpacity = readPercent("tree_activeline_gbgc_ovrlopacity"
            , 50
        );
public final static ColorSpec
  treeParentGbgcOverlayColor = readColor("tree_parent_gbgc_ovrlcolor"
            , ColorSpec.LIGHT_GRAY
        );
public final static int
  treeParentGbgcOverlayOpacity = readPercent("tree_parent_gbgc_ovrlopacity"
            , 20
        );
public final static ColorSpec
  treeKidGbgcOverlayColor = readColor("tree_kid_gbgc_ovrlcolor"
            , ColorSpec.LIGHT_GRAY
        );
/**
 * Parent and kid overlays share the light gray default but differ in opacity, 20 against 10.
 */
public final static int
  treeKidGbgcOverlayOpacity = readPercent("tree_kid_gbgc_ovrlopacity"
            , 10
        );

/**
 * typesTopCmhoobimLbgc defaults to typesTopCmhoobdmLbgc and typesMiddleVpbGc to typesTopVpbGc, so
 * setting only the source key changes both; setting the dependent key separates them.
 */
public final static ColorSpec
  typesTopVpbGc  = readColor("types_topvpbgc",new ColorSpec(235, 235, 225))

, typesTopCmhoobdmLbgc
                 = readColor("types_top_cmhoobdm_lbgc"
            , ColorSpec.DARK_GRAY.blend(defaultGc(), 20)
        )
, typesTopCimLbgc        = readColor("types_top_cim_lbgc",new ColorSpec(120, 120, 120))
, typesTopCmhoobimLbgc   = readColor("types_top_cmhoobim_lbgc"
  , typesTopCmhoobdmLbgc
        )

, typesMiddleVpbGc  = readColor("types_middlevpbgc"
  , typesTopVpbGc
        )
, typesTypeMembersGbgc = readColor("types_typemembers_gbgc",new ColorSpec(247, 247, 219))
, typesFieldMembersGbgc = readColor("types_fieldmembers_gbgc",new ColorSpec(222, 247, 231))
, typesMethodMembersGbgc = readColor("types_methodmembers_gbgc",new ColorSpec(220, 240, 249))
, typesMembersLbgcOverlayColor = readColor("types_members_lbgc_ovrlcolor"
            , ColorSpec.BLACK
        );
public final static int
  typesMembersLbgcOverlayOpacity = readPercent("types_members_lbgc_ovrlopacity"
            , 2
        );
public final static ColorSpec
  typesConstructorGcOverlayColor = readColor("types_constructorgc_ovrlcolor"
            , ColorSpec.WHITE
        );
public final static int
  typesConstructorGcOverlayOpacity = readPercent("types_constructorgc_ovrlopacity"
            , 70
        );

public final static ColorSpec
  typesMembersInhGbgcOverlayColor = readColor("types_members_inhgbgc_ovrlcolor_"
            , ColorSpec.BLACK
        );
public final static int
  typesMembersInhGbgcOverlayOpacity = readPercent("types_members_inhgbgc_ovrlopacity_"
            , 5
        );

public final static ColorSpec
  typesMembersHlOverlayColor1 = readColor("types_members_hl_ovrlcolor1"
            , ColorSpec.WHITE
        );
/**
 * The first highlight layer defaults to opacity 0 and the second to 50, each with its own color.
 */
public final static int
  typesMembersHlOverlayOpacity1 = readPercent("types_members_hl_ovrlopacity1"
            , 0
        );
public final static ColorSpec
  typesMembersHlOverlayColor2 = readColor("types_members_hl_ovrlcolor2"
            , ColorSpec.LIGHT_GRAY
        );
/**
 * The four tutorials values share this declaration with the highlight opacity but are read with
 * readLowPercent, accepting 0 to 50; a value of 60 leaves one at 20.
 */
public final static int
  typesMembersHlOverlayOpacity2 = readPercent("types_members_hl_ovrlopacity2"
            , 50
        )

, tutorialsLid = readLowPercent("tutorials_lid"
            , 20
        )
, tutorialsRid = readLowPercent("tutorials_rid"
            , 20
        )
, tutorialsTid = readLowPercent("tutorials_tid"
            , 20
        )
, tutorialsBid = readLowPercent("tutorials_bid"
            , 20
        );

/**
 * Top and bottom share a default but not a key. tutorialsSdrBbGc, tutorialsProductInfo2Gc and
 * tutorialsTitleGbgc build on the resolved bottom color, so it must stay declared before them.
 */
public final static ColorSpec
  tutorialsTopVpbGc  = readColor("tutorials_topvpbgc"
            , ColorSpec.WHITE.blend(defaultGc(), 6)
        )
, tutorialsBottomVpbGc
                     = readColor("tutorials_bottomvpbgc"
            , ColorSpec.WHITE.blend(defaultGc(), 6)
        )
, tutorialsMiddleVpbGc
                     = readColor("tutorials_middlevpbgc"
            , ColorSpec.WHITE.blend(defaultGc(), 12)
        )
, tutorialsNavbarCurrentGc
                     = readColor("tutorials_navbarcurrent_gc"
            , new ColorSpec(30, 0, 0)
        )
, tutorialsNavbarGc     = readColor("tutorials_navbar_gc"
            , new ColorSpec(60, 60, 60)
        )
, tutorialsLinkGc    = readColor("tutorials_link_gc"
            , new ColorSpec(100, 0, 0)
        )
, tutorialsDndBbGc   = readColor("tutorials_dndbb_gc"
            , new ColorSpec(100, 0, 0)
        )
, tutorialsSdrBbGc   = readColor("tutorials_sdrbb_gc_"
            , tutorialsBottomVpbGc.blend(plainGc, 20)
        )
, tutorialsProductInfo1Gc
                     = readColor("tutorials_productinfo1_gc"
            , ColorSpec.DARK_GRAY.blend(defaultGc(), 30)
        )
, tutorialsProductInfo1LbgcOverlayColor = readColor("tutorials_productinfo1_lbgc_ovrlcolor"
            , ColorSpec.BLACK
        );
public final static int
  tutorialsProductInfo1LbgcOverlayOpacity = readPercent("tutorials_productinfo1_lbgc_ovrlopacity"
            , 0
        );
public final static ColorSpec
  tutorialsProductInfo1GbgcOverlayColor = readColor("tutorials_productinfo1_gbgc_ovrlcolor"
            , ColorSpec.BLACK
        );
/**
 * Both productinfo1 overlay layers default to opacity 0.
 */
public final static int
  tutorialsProductInfo1GbgcOverlayOpacity = readPercent("tutorials_productinfo1_gbgc_ovrlopacity"
            , 0
        );
/**
 * The default blends the tutorials bottom background toward plainGc by the full 100.
 */
public final static ColorSpec
  tutorialsProductInfo2Gc
                     = readColor("tutorials_productinfo2_gc"
            , tutorialsBottomVpbGc.blend(plainGc, 100)
        )


, tutorialsHighlightGbgcOverlayColor = readColor("tutorials_highlightgbgc_ovrlcolor"
            , ColorSpec.LIGHT_GRAY
        );
public final static int
  tutorialsHighlightGbgcOverlayOpacity = readPercent("tutorials_highlightgbgc_ovrlopacity"
            , 20
        );


/**
 * tutorialsTitleGc blends the resolved tutorialsTitleGbgc toward plainGc by 90;
 * filtersGroupSeparatingLineGc mixes whitestVpbGc toward frameGc by 70 and is reused by the ticker
 * mouse-over background below.
 */
public final static ColorSpec
  tutorialsTitleGbgc     = readColor("tutorials_title_gbgc"
            , tutorialsBottomVpbGc
        )
, tutorialsTitleGc     = readColor("tutorials_title_gc"
            , tutorialsTitleGbgc.blend(plainGc, 90)
        )

, filtersVpbGc = readColor("filters_vpbgc", ColorSpec.WHITE)

, filtersGroupSeparatingLineGc = readColor("filters_groupseparatinglinec"
            , whitestVpbGc.blend(frameGc, 70)
        )
, filtersWithinGroupSeparatingLineOverlayColor
                                = readColor("filters_withingroupseparatinglinec_ovrlcolor_"
            , frameGc
        );
/**
 * Default 10, paired with the overlay color just above.
 */
public final static int
  filtersWithinGroupSeparatingLineOverlayOpacity
                                = readPercent("filters_withingroupseparatinglinec_ovrlopacity_"
            , 10
        );
/**
 * The filter stat colors form chains: the before foreground derives from the before background,
 * and filtersStatBbsAfterGbgc feeds filtersStatBbsAfterGc, which is in turn the default of
 * filtersStatBbsStrikeOutGc. A file value for the after background thus shifts both later defaults
 * unless they are set too.
 */
public final static ColorSpec
  filtersShowInheritedDeclaredGc = readColor("filters_showInheritedDeclared_gc"
            , plainGc
        )
, filtersShowSignaturesGc = readColor("filters_showSignatures_gc"
            , plainGc
        )
, filtersExplanationAfterModifierGc = readColor("filters_explanationAfterModifier_gc"
            , plainGc
        )

, filtersTickerBbsGbgc = readColor("filters_tickerbbs_gbgc"
            , filtersVpbGc
        )
, filtersTickerBbsGc = readColor("filters_tickerbbs_gc"
            , filtersVpbGc.blend(defaultGc(), 80)
        )

, filtersTickerBbsMouseOverGbgc = readColor("filters_tickerbbs_mouseovergbgc"
            , filtersGroupSeparatingLineGc.blend(defaultGc(), 50)
        )
, filtersTickerBbsMouseOverGc = readColor("filters_tickerbbs_mouseovergc"
            , filtersVpbGc
        )

, filtersStatBbsBeforeGbgc = readColor("filters_statbbs_beforegbgc"
            , filtersVpbGc.blend(defaultGc(), 15)
        )
, filtersStatBbsBeforeGc = readColor("filters_statbbs_beforegc"
            , filtersStatBbsBeforeGbgc.blend(defaultGc(), 40)
        )

, filtersStatBbsAfterGbgc = readColor("filters_statbbs_aftergbgc"
            , filtersVpbGc.blend(defaultGc(), 0)
        )

, filtersStatBbsAfterGc = readColor("filters_statbbs_aftergc"
            , filtersStatBbsAfterGbgc.blend(defaultGc(), 40)
        )

, filtersStatBbsWhatIfGc = readColor("filters_statbbs_whatifgc"
            , ColorSpec.DARK_GRAY
        )
, filtersStatBbsStrikeOutLineC
                         = readColor("filters_statbbs_strikeoutlinec"
            , ColorSpec.DARK_GRAY
        )
 , filtersStatBbsStrikeOutGc = readColor("filters_statbbs_strikeoutgc"
            , filtersStatBbsAfterGc
        )

, pandtsInfoPopupsVpbGc = readColor("pandtsinfopopups_vpbgc", ColorSpec.WHITE);

/**
 * Returns plainGc for any argument, null included; the parameter is not read.
 */
public final static ColorSpec plainGcOf(ColorSpec colf15) {
    return plainGc;
}
}
