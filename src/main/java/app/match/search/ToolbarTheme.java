/*
 * Holds toolbar colours and sizes as static fields, and builds the colour grids used for toolbar
 * rows. buildToolbarRows takes one base colour, makes a 16-level ColorSet through
 * createLayoutGrid, derives blended copies from it, and returns five grid references.
 * createLayoutGrid sets every level from 1 to 16 in two passes; the second pass runs last.
 */
package app.match.search;

import app.layout.flags.ColorSet;
import app.layout.flags.Theme;
import app.text.core.DecoratedBranch;
import app.types.PathState;
import naja.awt.ColorSpec;

public class ToolbarTheme
    {
    /**
     * accentColor and highlightColor start as this same colour but are not final, so each can be
     * reassigned on its own.
     */
    public static final ColorSpec baseColor= Theme.browsersVpbGc;
    /**
     * Sizes are mutable statics shared by every user of the class.
     */
    public static int defaultSpacing= 1;
    public static int rowHeight= 20;
    public static int zeroInset= 0;
    public static int buttonHeight= 20;
    public static int buttonWidth= 20;
    public static ColorSpec accentColor= baseColor;
    public static ColorSpec highlightColor= baseColor;
    public static final ColorSpec textColor= Theme.frameGc;
    public static final int fontSize= Theme.nstBrowser;
    static final ColorSpec borderColor= Theme.browserChunkPopupsVpbGc;
    private static final ColorSpec shadowColor= Theme.frameGc;
    static final int countpp= Theme.nstBrowsersChunkPopup;
    /**
     * These constants equal the level numbers 1 to 16 passed to setLevel and blendLevel below,
     * although those calls use literal numbers.
     */
    static final int LEVEL_1= 1;
    static final int LEVEL_2= 2;
    static final int LEVEL_3= 3;
    static final int LEVEL_4= 4;
    static final int LEVEL_5= 5;
    static final int LEVEL_6= 6;
    static final int LEVEL_7= 7;
    static final int LEVEL_8= 8;
    static final int LEVEL_9= 9;
    static final int LEVEL_10= 10;
    static final int LEVEL_11= 11;
    static final int LEVEL_12= 12;
    static final int LEVEL_13= 13;
    static final int LEVEL_14= 14;
    static final int LEVEL_15= 15;
    static final int LEVEL_16= 16;
    /**
     * A second set of constants, also numbered 1 to 16.
     */
    static final int BK_N_THE_ANDROID_CI_DO_PART_MIDCHUNK_MASS= 1;
    static final int P_N_THE_ANDROID_CI_FALL_ITEM_MIDCHUNK_BULK= 2;
    static final int W_N_THE_CAR_PARK_MIDCHUNK_OWNING= 3;
    static final int O_F_CORAL_CLOSE_SKELETON_JUSTIFIED= 4;
    static final int G_F_SHARK_CLOSE_SKELETON_JUSTIFIED= 5;
    static final int I_F_SHARK_CLOSE_SKELETON_JUSTIFIED= 6;
    static final int CC_F_RECENT_TALLEST_PROPERTY= 7;
    static final int DT_F_KNOWN_TALLEST_PROPERTY= 8;
    static final int S_F_CAR_PARK_CLOSE_SKELETON= 9;
    private static final int CP_F_KNOWN_TALLEST= 10;
    private static final int RED_FOR_PART_MIDCHUNK_BULK_CREATED= 11;
    private static final int BLUE_F_TRANSGRESS_NOW_TRIALS= 12;
    private static final int BK_FOR_CASE_MIDCHUNK_MASS= 13;
    static final int P_ALLOCATE_PARTS= 14;
    static final int HAND_FOR_CHUNKS_NOT_EQUABLE= 15;
    static final int S_P_THE_ANDROID_CI_ruleS= 16;
    /**
     * Values 0 to 4 equal the indexes of the five-element array returned by buildToolbarRows.
     */
    static int slotZero= 0;
    static int slotOne= 1;
    static int slotTwo= 2;
    static int slotThree= 3;
    static int slotFour= 4;

    static void applyStyle(PathState style, DecoratedBranch branch)
        {
        }

    /**
     * The parameter named LineHeight is a colour. It serves both as the grid base and as the
     * primary stripe; the secondary stripe is Theme.plainGcOf of it. For example, contentGrid is
     * returned at indexes 0 and 4, and controlsGrid at indexes 2 and 3.
     */
    static ColorSet[] buildToolbarRows(ColorSpec LineHeight)
        {
        ColorSet contentGrid;
        ColorSpec contentStripePrimary;
        ColorSpec contentStripeSecondary;
        contentStripePrimary= LineHeight;
        contentStripeSecondary= Theme.plainGcOf(LineHeight);
        contentGrid= createLayoutGrid(LineHeight, contentStripePrimary, contentStripeSecondary);
        contentGrid.blendEach(Theme.treeActiveLineLbgcOverlayColor, Theme.treeActiveLineLbgcOverlayOpacity, Theme.treeActiveLineGbgcOverlayColor, Theme.treeActiveLineGbgcOverlayOpacity, null, 0);
        contentGrid.blendEach(null, 0, Theme.treeActiveLineGbgcOverlayColor, Theme.treeActiveLineGbgcOverlayOpacity, ColorSpec.DARK, 0);
        ColorSet controlsGrid;
        // Darkening weights are 20 for the first colour and 10 for the second.
        controlsGrid= contentGrid.blendEach(ColorSpec.DARK, 10*2, ColorSpec.DARK, 10, null, 0);
        ColorSet upperGrid;
        // Blending with only null colours and zero weights gives a grid derived from contentGrid
        // before per-level changes are applied.
        upperGrid= contentGrid.blendEach(null, 0, null, 0, null, 0);
        // 45/2 is integer division, so levels 8, 5 and 2 get weight 22 while the other listed
        // levels get 45.
        upperGrid.blendLevel(8, ColorSpec.MID, 45/2, ColorSpec.MID, 45/2, null, 0);
        upperGrid.blendLevel(5, ColorSpec.MID, 45/2, ColorSpec.MID, 45/2, null, 0);
        upperGrid.blendLevel(7, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        upperGrid.blendLevel(4, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        upperGrid.blendLevel(9, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        upperGrid.blendLevel(6, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        upperGrid.blendLevel(10, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        upperGrid.blendLevel(11, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        upperGrid.blendLevel(1, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        upperGrid.blendLevel(2, ColorSpec.MID, 45/2, ColorSpec.MID, 45/2, null, 0);
        upperGrid.blendLevel(3, ColorSpec.MID, 45, ColorSpec.MID, 45, null, 0);
        ColorSpec midAccent;
        int midAccentOpacity;
        midAccent= Theme.treeKidGbgcOverlayColor;
        midAccentOpacity= Theme.treeKidGbgcOverlayOpacity;
        ColorSet midGrid;
        // Blends toward white with weight 10, then takes levels 10 and 11 from contentGrid.
        midGrid= contentGrid.blendPair(ColorSpec.WHITE, 10, ColorSpec.DARK, 0);
        midGrid.copyLevelFrom(10, contentGrid);
        midGrid.copyLevelFrom(11, contentGrid);
        ColorSet baseRow;
        baseRow= contentGrid.blendEach(null, 0, null, 0, null, 0);
        ColorSpec noOverlay;
        noOverlay= null;
        ColorSpec treeKidLbgc;
        // Mid grey lightened by 40; the chunk foreground uses this same colour.
        treeKidLbgc= ColorSpec.MID.blend(ColorSpec.WHITE, 40);
        ColorSpec treeChunkGbgc;
        treeChunkGbgc= treeKidLbgc;
        ColorSpec treeChunkLbgc;
        // A lighter mix, weight 20, used for levels 13 and 14.
        treeChunkLbgc= ColorSpec.MID.blend(ColorSpec.WHITE, 20);
        ColorSpec treeChunkPopupsVpbGc;
        treeChunkPopupsVpbGc= treeChunkLbgc;
        // Levels 7 to 12 all get the same pair at full weight and a null overlay at 80.
        baseRow.blendLevel(7, treeChunkGbgc, 100, treeKidLbgc, 100, noOverlay, 80);
        baseRow.blendLevel(8, treeChunkGbgc, 100, treeKidLbgc, 100, noOverlay, 80);
        baseRow.blendLevel(9, treeChunkGbgc, 100, treeKidLbgc, 100, noOverlay, 80);
        baseRow.blendLevel(11, treeChunkGbgc, 100, treeKidLbgc, 100, noOverlay, 80);
        baseRow.blendLevel(10, treeChunkGbgc, 100, treeKidLbgc, 100, noOverlay, 80);
        baseRow.blendLevel(12, treeChunkGbgc, 100, treeKidLbgc, 100, noOverlay, 80);
        baseRow.blendLevel(13, treeChunkPopupsVpbGc, 100, treeChunkLbgc, 100, contentStripeSecondary, 100);
        // Matches level 13 except for the last weight, 70 instead of 100.
        baseRow.blendLevel(14, treeChunkPopupsVpbGc, 100, treeChunkLbgc, 100, contentStripeSecondary, 70);
        // The same controlsGrid object fills two slots and contentGrid fills two, so changing
        // either grid through one slot also shows in its other slot.
        return new ColorSet[]{contentGrid, baseRow, controlsGrid, controlsGrid, contentGrid};
        }

    /**
     * Builds a ColorSet from three colours and sets levels 1 to 16. It then sets them all again,
     * so the later calls are the ones applied last. Many levels in the first pass add a small
     * ACCENT tint of weight 4.
     */
    private static ColorSet createLayoutGrid(ColorSpec LineHeight, ColorSpec activeLineBeforeVBgc, ColorSpec LineOpacity)
        {
        ColorSet colorSet;
        ColorSpec baseBorder;
        ColorSpec treeActiveLineBgcBase;
        ColorSpec borderCopy;
        ColorSpec opacityCopy;
        int treeKidLbgcOverlayOpacity;
        ColorSpec treeActiveLineGbgcColor;
        ColorSpec base;
        ColorSpec darkerBefore;
        ColorSpec blendedOpacity;
        colorSet= new ColorSet(LineHeight, activeLineBeforeVBgc, LineOpacity);
        // The overlay opacity is halved by integer division before blending.
        baseBorder= LineHeight.blend(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity/2);
        treeActiveLineBgcBase= LineHeight.blend(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
        borderCopy= baseBorder;
        opacityCopy= LineOpacity;
        // Fixed weight used for the second colour of levels 2, 5 and 8.
        treeKidLbgcOverlayOpacity= 25;
        treeActiveLineGbgcColor= ColorSpec.ACCENT;
        colorSet.setLevel(1, LineHeight, activeLineBeforeVBgc, LineOpacity);
        colorSet.setLevel(2, LineHeight.blend(treeActiveLineGbgcColor, 4).blend(ColorSpec.DARK, 10), activeLineBeforeVBgc.blend(treeActiveLineGbgcColor, treeKidLbgcOverlayOpacity), opacityCopy);
        colorSet.setLevel(3, LineHeight.blend(treeActiveLineGbgcColor, 4), activeLineBeforeVBgc.blend(treeActiveLineGbgcColor, 4), LineOpacity);
        // Levels 4 to 6 start from the border colour darkened by 5 rather than from the base
        // colour.
        base= baseBorder.blend(ColorSpec.DARK, 5);
        colorSet.setLevel(4, base.blend(ColorSpec.DARK, 10), base, LineOpacity);
        colorSet.setLevel(5, base.blend(treeActiveLineGbgcColor, 4).blend(ColorSpec.DARK, 10), base.blend(treeActiveLineGbgcColor, treeKidLbgcOverlayOpacity), opacityCopy);
        colorSet.setLevel(6, base.blend(treeActiveLineGbgcColor, 4), base.blend(treeActiveLineGbgcColor, 4), LineOpacity);
        colorSet.setLevel(7, LineHeight, activeLineBeforeVBgc, LineOpacity);
        colorSet.setLevel(8, LineHeight.blend(treeActiveLineGbgcColor, 4).blend(ColorSpec.DARK, 10), activeLineBeforeVBgc.blend(treeActiveLineGbgcColor, treeKidLbgcOverlayOpacity), opacityCopy);
        colorSet.setLevel(9, LineHeight.blend(treeActiveLineGbgcColor, 4), activeLineBeforeVBgc.blend(treeActiveLineGbgcColor, 4), LineOpacity);
        darkerBefore= activeLineBeforeVBgc.blend(ColorSpec.DARK, 5);
        // ACCENT is mixed 40 with the third colour, and the result is blended 70 into the darkened
        // second colour; levels 10 and 11 use it.
        blendedOpacity= darkerBefore.blend(ColorSpec.ACCENT.blend(LineOpacity, 40), 70);
        colorSet.setLevel(10, LineHeight, darkerBefore, blendedOpacity);
        colorSet.setLevel(11, LineHeight.blend(treeActiveLineGbgcColor, 4), activeLineBeforeVBgc.blend(treeActiveLineGbgcColor, 4), blendedOpacity);
        colorSet.setLevel(12, LineHeight, activeLineBeforeVBgc, LineOpacity);
        colorSet.setLevel(13, LineHeight.blend(treeActiveLineGbgcColor, 4), activeLineBeforeVBgc.blend(treeActiveLineGbgcColor, 4), LineOpacity);
        colorSet.setLevel(14, LineHeight, activeLineBeforeVBgc, baseBorder);
        colorSet.setLevel(15, LineHeight, activeLineBeforeVBgc, treeActiveLineBgcBase);
        colorSet.setLevel(16, LineHeight, activeLineBeforeVBgc, borderCopy);
        ColorSpec plainBase;
        ColorSpec plainBaseCopy;
        plainBase= LineHeight;
        plainBaseCopy= plainBase;
        ColorSpec activeLineGradient;
        // Levels 1 to 6 in the second pass share the base colour in both of their first two slots,
        // plus this DARK-LIGHT mix.
        activeLineGradient= ColorSpec.DARK.blend(ColorSpec.LIGHT, 70);
        colorSet.setLevel(1, plainBaseCopy, plainBase, activeLineGradient);
        colorSet.setLevel(2, plainBaseCopy, plainBase, activeLineGradient);
        colorSet.setLevel(3, plainBaseCopy, plainBase, activeLineGradient);
        colorSet.setLevel(4, plainBaseCopy, plainBase, activeLineGradient);
        colorSet.setLevel(5, plainBaseCopy, plainBase, activeLineGradient);
        colorSet.setLevel(6, plainBaseCopy, plainBase, activeLineGradient);
        LineHeight.blend(ColorSpec.MID, 100).blend(ColorSpec.WHITE, 5);
        ColorSpec darkBefore;
        ColorSpec darkBeforeCopy;
        // Levels 7 to 12 in the second pass use the second colour darkened by 5 in both of their
        // first two slots.
        darkBefore= activeLineBeforeVBgc.blend(ColorSpec.DARK, 5);
        darkBeforeCopy= darkBefore;
        colorSet.setLevel(7, darkBeforeCopy, darkBefore, LineOpacity);
        colorSet.setLevel(8, darkBeforeCopy, darkBefore, LineOpacity);
        colorSet.setLevel(9, darkBeforeCopy, darkBefore, LineOpacity);
        colorSet.setLevel(10, darkBeforeCopy, darkBefore, LineOpacity);
        colorSet.setLevel(11, darkBeforeCopy, darkBefore, LineOpacity);
        colorSet.setLevel(12, darkBeforeCopy, darkBefore, LineOpacity);
        // Levels 13 and 14 darken by 5 and 10; their third colour is an even mix of base and third
        // colour.
        colorSet.setLevel(13, activeLineBeforeVBgc.blend(ColorSpec.DARK, 5), activeLineBeforeVBgc.blend(ColorSpec.DARK, 5), LineHeight.blend(LineOpacity, 50));
        colorSet.setLevel(14, activeLineBeforeVBgc.blend(ColorSpec.DARK, 10), activeLineBeforeVBgc.blend(ColorSpec.DARK, 10), LineHeight.blend(LineOpacity, 50));
        colorSet.setLevel(15, LineHeight, activeLineBeforeVBgc, LineOpacity);
        // Level 16 tints the first colour 30 and the second 8 toward ACCENT.
        colorSet.setLevel(16, LineHeight.blend(ColorSpec.ACCENT, 30), activeLineBeforeVBgc.blend(ColorSpec.ACCENT, 8), LineOpacity);
        return colorSet;
        }
    }
