/*
 * Assigns style codes to the rows of a package tree and builds the color sets those codes index.
 * applyStyles walks the visible nodes. For each row box it picks a code from the row's kind
 * (named, owned or root) and its state (marked, related or plain), writes it into slot B of the
 * box and of the nodes after it up to the row's end, and gives pins the heading code.
 * createStyleSets builds a base set whose levels match those codes, then derives the tree and
 * emphasis sets from it, and isMarked reads a code back.
 */
package app.explorer;

import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import app.text.rule.OverflowRule;
import app.text.rule.ChainNode;
import app.tree.TreeNode;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import naja.awt.ColorSpec;

public class PackageTreeStyles {
    public static final ColorSpec BACKGROUND = Theme.packagesMiddleVpbGc;
    /**
     * applyStyles writes these codes as literals: named rows get 1–3, owned rows 7–9 and root rows
     * 4–6.
     */
    static final int CLASS = 1;
    static final int CLASS_MARKED = 2;
    static final int CLASS_RELATED = 3;
    static final int ENUM = 4;
    static final int ENUM_MARKED = 5;
    static final int ENUM_RELATED = 6;
    static final int INTERFACE = 7;
    static final int INTERFACE_MARKED = 8;
    static final int INTERFACE_RELATED = 9;
    static final int OTHER = 10;
    static final int OTHER_MARKED = 11;
    static final int HEADING = 14;
    static final int LABEL = 15;
    static final int LABEL_DIM = 16;
    /**
     * These indices match positions in the array createStyleSets returns, where 0 and 4 hold the
     * same base set and 2 and 3 the same emphasis set.
     */
    static int baseSetIndex = 0;
    static int treeSetIndex = 1;
    static int emphasisSetIndex = 2;
    static int secondEmphasisSetIndex = 3;
    static int closingSetIndex = 4;

    /**
     * True only for codes 2, 5 and 8, the marked codes applyStyles writes.
     */
    static final boolean isMarked(LayoutBox node) {
        int style = LayoutBits.getSlotB(node);
        return style == 2 || style == 8 || style == 5;
    }

    /**
     * The walk picks up again after the node that ended the previous row, because the inner loop
     * advances node.
     */
    static void applyStyles(UsageTreeView tree, DecoratedBranch document) {
        document.resetRow();
        for (LayoutNode node = document.resetRow(); node != null; node = node.nextVisible()) {
            if (node instanceof LayoutBox) {
                LayoutBox packageNode = (LayoutBox) node;
                boolean marked = tree.isSelected(packageNode);
                // Related is checked only for unmarked rows, and only while the tree's
                // selectionFlag is on.
                boolean related = !marked && tree.selectionFlag ? tree.hasUsedAncestor(packageNode) : false;
                if (packageNode.depth > 0) {
                    LayoutBits.setModeTwo(packageNode);
                }
                TreeNode type = packageNode.context;
                // Stays 0 for a row that is not named, owned or root.
                int style = 0;
                int followStyle = style;
                if (type.hasName()) {
                    if (marked) {
                        style = 2;
                    } else if (related) {
                        style = 3;
                    } else {
                        style = 1;
                    }
                    followStyle = 1;
                    // Applied to the row box itself, and only for named rows.
                    LayoutBits.setModeZero(node);
                } else if (type.hasOwner()) {
                    if (marked) {
                        style = 8;
                    } else if (related) {
                        style = 9;
                    } else {
                        style = 7;
                    }
                    followStyle = 7;
                } else if (type.isRoot()) {
                    if (marked) {
                        style = 5;
                    } else if (related) {
                        style = 6;
                    } else {
                        style = 4;
                    }
                    followStyle = 4;
                }
                // Only a marked row with selectionFlag off keeps its plain follow-up code. For
                // example, a marked named row then gets 2 on its first node and 1 on the rest,
                // while with the flag on the whole row gets 2.
                if (!marked || tree.selectionFlag) {
                    followStyle = style;
                }
                int initialStyle = style;
                // the first node gets the entry's style, the rest of the line the follow-up style
                while (true) {
                    LayoutBits.setSlotB(node, style);
                    // A ChainNode or OverflowRule ends the row; it gets the code too, and then the
                    // walk stops.
                    if (node instanceof ChainNode || node instanceof OverflowRule) {
                        break;
                    }
                    node = node.nextVisible();
                    style = followStyle;
                }
            } else if (node instanceof Pin) {
                // Pins get the HEADING code.
                LayoutBits.setSlotB(node, 14);
            }
        }
    }

    /**
     * Returns five sets indexed by baseSetIndex through closingSetIndex. The emphasis set blends
     * contrast at 20 into one color and 10 into another.
     */
    static ColorSet[] createStyleSets(ColorSpec foreground) {
        ColorSet base = createBaseSet(foreground, foreground, Theme.plainGcOf(foreground));
        ColorSpec frameTint = Theme.treeActiveLineLbgcOverlayColor;
        int frameMix = Theme.treeActiveLineLbgcOverlayOpacity;
        ColorSpec borderTint = Theme.treeActiveLineGbgcOverlayColor;
        int borderMix = Theme.treeActiveLineGbgcOverlayOpacity;
        base.blendEach(frameTint, frameMix, borderTint, borderMix, null, 0);
        base.blendEach(null, 0, borderTint, borderMix, ColorSpec.CONTRAST, 0);
        ColorSpec contrast = ColorSpec.CONTRAST;
        int contrastMix = 10;
        ColorSet emphasis = base.blendEach(contrast, contrastMix * 2, contrast, contrastMix, null, 0);
        ColorSpec highlight = ColorSpec.HIGHLIGHT;
        int highlightMix = 45;
        // Starts the tree set from the base set with no blending, then adds highlight per code.
        ColorSet treeSet = base.blendEach(null, 0, null, 0, null, 0);
        // Marked codes 2, 5 and 8 get half the highlight, 45 / 2 = 22 after integer division; the
        // plain and related codes get the full 45.
        treeSet.blendLevel(5, highlight, highlightMix / 2, highlight, highlightMix / 2, null, 0);
        treeSet.blendLevel(8, highlight, highlightMix / 2, highlight, highlightMix / 2, null, 0);
        treeSet.blendLevel(4, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.blendLevel(7, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.blendLevel(6, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.blendLevel(9, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.blendLevel(1, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.blendLevel(2, highlight, highlightMix / 2, highlight, highlightMix / 2, null, 0);
        treeSet.blendLevel(3, highlight, highlightMix, highlight, highlightMix, null, 0);
        ColorSpec footerTint = Theme.treeKidGbgcOverlayColor;
        int footerMix = Theme.treeKidGbgcOverlayOpacity;
        base.blendPair(ColorSpec.ACCENT, 10, ColorSpec.CONTRAST, 0);
        return new ColorSet[]{base, treeSet, emphasis, emphasis, base};
    }

    /**
     * Plain codes 1, 4 and 7 keep the given colors. Marked codes 2, 5 and 8 shade the background
     * by 25 and the foreground by 4, plus contrast 10. Related codes 3, 6 and 9 shade both by 4.
     */
    private static ColorSet createBaseSet(ColorSpec foreground, ColorSpec background, ColorSpec accent) {
        ColorSet set = new ColorSet(foreground, background, accent);
        // The heading tint mixes at half the theme opacity, and LABEL_DIM uses the same tint.
        ColorSpec headingTint = foreground.mix(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
        ColorSpec labelTint = foreground.mix(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
        ColorSpec dimLabelTint = headingTint;
        ColorSpec markedAccent = accent;
        ColorSpec strongShade = ColorSpec.SHADE;
        int strongMix = 25;
        ColorSpec lightShade = ColorSpec.SHADE;
        int lightMix = 4;
        set.setLevel(1, foreground, background, accent);
        set.setLevel(2, foreground.mix(lightShade, lightMix).mix(ColorSpec.CONTRAST, 10), background.mix(strongShade, strongMix), markedAccent);
        set.setLevel(3, foreground.mix(lightShade, lightMix), background.mix(lightShade, lightMix), accent);
        set.setLevel(4, foreground, background, accent);
        set.setLevel(5, foreground.mix(lightShade, lightMix).mix(ColorSpec.CONTRAST, 10), background.mix(strongShade, strongMix), markedAccent);
        set.setLevel(6, foreground.mix(lightShade, lightMix), background.mix(lightShade, lightMix), accent);
        set.setLevel(7, foreground, background, accent);
        set.setLevel(8, foreground.mix(lightShade, lightMix).mix(ColorSpec.CONTRAST, 10), background.mix(strongShade, strongMix), markedAccent);
        set.setLevel(9, foreground.mix(lightShade, lightMix), background.mix(lightShade, lightMix), accent);
        set.setLevel(HEADING, foreground, background, headingTint);
        set.setLevel(LABEL, foreground, background, labelTint);
        set.setLevel(LABEL_DIM, foreground, background, dimLabelTint);
        return set;
    }
}
