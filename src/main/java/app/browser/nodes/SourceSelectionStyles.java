/*
 * Gives each visible row of a source-selection tree a colour level and builds the colour sets
 * those levels index. applyNodeStyles walks the rows in display order and picks a level from the
 * node kind and from whether the node is selected, lies below a selected node, or neither. It
 * stores that level in slot B together with a layout mode. createLayout defines colours for all
 * nineteen levels on a given background, and createLayouts derives further sets from it with extra
 * blends. isFolderNode reads the stored level back, so its answer depends on applyNodeStyles
 * having run on the tree.
 */
package app.browser.nodes;

import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.tree.draw.Pin;
import naja.awt.ColorSpec;

public class SourceSelectionStyles {
    public static final ColorSpec DEFAULT_BACKGROUND = Theme.browsersVpbGc;
    public static int weightX = 1, margin = 20, indent = 0, spacing2 = 20, padding = 20;
    public static ColorSpec focusColor = DEFAULT_BACKGROUND, borderColor = DEFAULT_BACKGROUND;
    public static final ColorSpec selectedColor = Theme.frameGc;

    // browser label
    public static final int labelWidth = Theme.nstBrowser;
    static final ColorSpec headerColor = Theme.browserChunkPopupsVpbGc;
    private static final ColorSpec gridColor = Theme.frameGc;
    static final int minButtonHeight = Theme.nstBrowsersChunkPopup;

    // node states, also used as colour levels
    static final int STATE_1 = 1, STATE_2 = 2, STATE_3 = 3, STATE_4 = 4, STATE_5 = 5, STATE_6 = 6, STATE_7 = 7, STATE_8 = 8, STATE_9 = 9;
    private static final int STATE_10 = 10, STATE_11 = 11, STATE_12 = 12, STATE_13 = 13, STATE_14 = 14, STATE_15 = 15, STATE_16 = 16;
    static final int STATE_17 = 17, STATE_18 = 18, STATE_19 = 19;

    static int SLOT_0 = 0, SLOT_1 = 1, SLOT_2 = 2, SLOT_3 = 3, SLOT_4 = 4;

    /**
     * True only for levels 2, 5, 8 and 11, which applyNodeStyles gives a node that is itself
     * selected, one level per node kind. Descendant levels and plain levels return false.
     */
    final static boolean isFolderNode(TreeNode node) {
        int b1 = LayoutBits.getSlotB(node);
        return b1 == STATE_2 || b1 == STATE_5 || b1 == STATE_8 || b1 == STATE_11;
    }

    static void bindTree(SrcPathSelectionBrowser tree, DecoratedBranch source) {
    }

    // tags every node of the tree with its colour level
    static void applyNodeStyles(SrcPathBrowserBase tree, DecoratedBranch source) {
        // The label lets the inner run loop jump straight to the next outer row. Because that loop
        // only leaves through continue, a non-jar TreeNode never reaches the jar-set code below
        // it.
        nodes:
        for (LayoutNode nd = source.resetRow(); nd != null; nd = nd.nextVisible()) {
            if (nd instanceof TreeNode) {
                if (!(nd instanceof JarSetNode)) {
                    TreeNode st = (TreeNode) nd;
                    // Selection takes priority: a selected node is never also counted as
                    // descending from a selection, so at most one of the two flags is true.
                    boolean flag = tree.isSelected(st), descending_from_selection = flag ? false : tree.hasSelectedAncestor(st);
                    int isnode = 0;
                    // A node that matches none of the four kinds below keeps level 0, both for
                    // itself and for its run.
                    int sign = isnode;
                    if (st.resetRow()) {
                        isnode = flag ? STATE_2 : descending_from_selection ? STATE_3 : STATE_1;
                        sign = STATE_1;
                        LayoutBits.setModeZero(nd);
                    } else if (st.isDirectory() || st.clearRow()) {
                        isnode = flag ? STATE_5 : descending_from_selection ? STATE_6 : STATE_4;
                        sign = STATE_4;
                        LayoutBits.setModeTwo(nd);
                    } else if (st.isPlainFile() || st.clearLast() || st.markLast()) {
                        isnode = flag ? STATE_8 : descending_from_selection ? STATE_9 : STATE_7;
                        sign = STATE_7;
                        LayoutBits.setModeZero(nd);
                    } else if (st.setFlipped()) {
                        isnode = flag ? STATE_11 : descending_from_selection ? STATE_12 : STATE_10;
                        sign = descending_from_selection ? STATE_14 : STATE_13;
                        LayoutBits.setModeOne(nd);
                    }
                    // For an unselected node, the following rows repeat the node's own level; only
                    // a selected node gives them the base level of its kind. Example: a selected
                    // directory gets 5 and the rows after it, up to the next rule, get 4. An
                    // unselected directory below a selection gives 6 to itself and to all of those
                    // rows.
                    if (!flag) sign = isnode;
                    final int initialState = isnode;
                    // the node itself and all following nodes up to the next rule
                    while (true) {
                        LayoutBits.setSlotB(nd, isnode);
                        // A ChainNode or OverflowRule ends the run and keeps the level just
                        // written. The outer loop then continues from its next visible row.
                        if (nd instanceof ChainNode || nd instanceof OverflowRule) continue nodes;
                        nd = nd.nextVisible();
                        if (nd == null) continue nodes;
                        isnode = sign;
                    }
                }
                // Reached only for JarSetNode rows. The level is 16 when the current selection
                // equals that node's jar set and 15 otherwise; the cast requires the tree to be a
                // SourceSelectionTree.
                LayoutBits.setSlotB(nd, ((SourceSelectionTree) tree).onFocus((JarSetNode) nd) ? STATE_16 : STATE_15);
                LayoutBits.setModeTwo(nd);
            } else if (nd instanceof Pin) LayoutBits.setSlotB(nd, STATE_17);
            else LayoutBits.setSlotB(nd, 0);
        }
    }

    /**
     * Returns five colour sets in the order k1, k3, k2, k2, k1. In k3, each listed level is
     * blended toward MIDDLE by 45, except the selected levels 2, 5, 8, 11 and 16, which get 45 / 2
     * = 22 by integer division.
     */
    static ColorSet[] createLayouts(ColorSpec bg) {
        ColorSet k1 = createLayout(bg, bg, Theme.plainGcOf(bg));
        ColorSpec lineColor = Theme.treeActiveLineLbgcOverlayColor;
        int lineOpacity = Theme.treeActiveLineLbgcOverlayOpacity;
        ColorSpec groupColor = Theme.treeActiveLineGbgcOverlayColor;
        int groupOpacity = Theme.treeActiveLineGbgcOverlayOpacity;
        k1.blendEach(lineColor, lineOpacity, groupColor, groupOpacity, null, 0);
        k1.blendEach(null, 0, groupColor, groupOpacity, ColorSpec.BOTTOM, 0);
        ColorSpec color = ColorSpec.BOTTOM;
        int opacity = 10;
        // The first colour is blended by opacity * 2 = 20 toward BOTTOM and the second by 10.
        ColorSet k2 = k1.blendEach(color, opacity * 2, color, opacity, null, 0);

        ColorSpec gc4 = ColorSpec.MIDDLE;
        int weight = 45;
        ColorSet k3 = k1.blendEach(null, 0, null, 0, null, 0);
        k3.blendLevel(STATE_8, gc4, weight / 2, gc4, weight / 2, null, 0);
        k3.blendLevel(STATE_5, gc4, weight / 2, gc4, weight / 2, null, 0);
        k3.blendLevel(STATE_7, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_4, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_9, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_6, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_10, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_11, gc4, weight / 2, gc4, weight / 2, null, 0);
        k3.blendLevel(STATE_12, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_15, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_16, gc4, weight / 2, gc4, weight / 2, null, 0);
        k3.blendLevel(STATE_1, gc4, weight, gc4, weight, null, 0);
        k3.blendLevel(STATE_2, gc4, weight / 2, gc4, weight / 2, null, 0);
        k3.blendLevel(STATE_3, gc4, weight, gc4, weight, null, 0);
        ColorSpec gc3 = Theme.treeKidGbgcOverlayColor;
        int o3 = Theme.treeKidGbgcOverlayOpacity;

        ColorSet k4 = k1.blendPair(ColorSpec.TOP, 10, ColorSpec.BOTTOM, 0);
        k4.copyLevelFrom(STATE_10, k1);
        k4.copyLevelFrom(STATE_12, k1);
        return new ColorSet[]{k1, k3, k2, k2, k1};
    }

    /**
     * Fills every level from STATE_1 to STATE_19 with three colours derived from bg, gc1 and gc2.
     * Selected levels (2, 5, 8, 11, 16) shift bg by 4 toward a side and then by 10 toward BOTTOM,
     * and move gc1 by 25. Descendant levels (3, 6, 9, 12, 14) shift bg and gc1 by only 4. Levels 4
     * to 6 start from lineStart blended 5 toward BOTTOM instead of from bg.
     */
    private static ColorSet createLayout(ColorSpec bg, ColorSpec gc1, ColorSpec gc2) {
        ColorSet k0 = new ColorSet(bg, gc1, gc2);

        // Uses half the theme opacity: with an opacity of 40, this blends 20 toward the element
        // colour.
        ColorSpec lineStart = bg.blend(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
        ColorSpec panel = bg.blend(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
        ColorSpec lineEnd = lineStart;
        ColorSpec border = gc2;
        ColorSpec indentSide = ColorSpec.LEFT;
        int indentDepth = 25;
        ColorSpec shadeSide = ColorSpec.LEFT;
        int shadeDepth = 4;

        k0.setLevel(STATE_1, bg.blend(ColorSpec.EDGE, 10).blend(ColorSpec.BOTTOM, 10), gc1.blend(ColorSpec.EDGE, 10), gc2.blend(ColorSpec.EDGE, 10));
        k0.setLevel(STATE_2, bg.blend(shadeSide, shadeDepth).blend(ColorSpec.BOTTOM, 10), gc1.blend(indentSide, indentDepth), border.blend(ColorSpec.EDGE, 80));
        k0.setLevel(STATE_3, bg.blend(shadeSide, shadeDepth), gc1.blend(shadeSide, shadeDepth), gc2.blend(ColorSpec.EDGE, 80));
        ColorSpec g5 = lineStart.blend(ColorSpec.BOTTOM, 5);
        k0.setLevel(STATE_4, g5.blend(ColorSpec.BOTTOM, 10), g5, gc2);
        k0.setLevel(STATE_5, g5.blend(shadeSide, shadeDepth).blend(ColorSpec.BOTTOM, 10), g5.blend(indentSide, indentDepth), border);
        k0.setLevel(STATE_6, g5.blend(shadeSide, shadeDepth), g5.blend(shadeSide, shadeDepth), gc2);
        k0.setLevel(STATE_7, bg, gc1, gc2);
        k0.setLevel(STATE_8, bg.blend(shadeSide, shadeDepth).blend(ColorSpec.BOTTOM, 10), gc1.blend(indentSide, indentDepth), border);
        k0.setLevel(STATE_9, bg.blend(shadeSide, shadeDepth), gc1.blend(shadeSide, shadeDepth), gc2);
        k0.setLevel(STATE_15, bg, gc1, gc2.blend(ColorSpec.INSIDE, 15));
        k0.setLevel(STATE_16, bg.blend(ColorSpec.INSIDE, shadeDepth).blend(ColorSpec.BOTTOM, 10), gc1.blend(ColorSpec.INSIDE, indentDepth), border.blend(ColorSpec.INSIDE, 35));
        ColorSpec selectedGc = gc1.blend(ColorSpec.BOTTOM, 5);
        // accent is the third colour for levels 10 and 12. It is selectedGc moved 70 toward LEFT,
        // where LEFT has first been blended 40 toward gc2.
        ColorSpec accent = selectedGc.blend(ColorSpec.LEFT.blend(gc2, 40), 70);
        k0.setLevel(STATE_10, bg, selectedGc, accent);
        k0.setLevel(STATE_11, bg.blend(shadeSide, shadeDepth).blend(ColorSpec.BOTTOM, 10), gc1.blend(indentSide, indentDepth), border);
        k0.setLevel(STATE_12, bg.blend(shadeSide, shadeDepth), gc1.blend(shadeSide, shadeDepth), accent);
        k0.setLevel(STATE_13, bg, gc1, gc2);
        k0.setLevel(STATE_14, bg.blend(shadeSide, shadeDepth), gc1.blend(shadeSide, shadeDepth), gc2);
        k0.setLevel(STATE_17, bg, gc1, lineStart);
        k0.setLevel(STATE_18, bg, gc1, panel);
        k0.setLevel(STATE_19, bg, gc1, lineEnd);
        return k0;
    }
}
