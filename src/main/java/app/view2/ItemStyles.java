/*
 * Builds the two color sets used by CachePanel and tags every visible node of a branch with a type
 * in slot B.
 */
package app.view2;

import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;

import naja.awt.ColorSpec;

public class ItemStyles {
    static final int TYPE_ITEM = 1;
    static final int TYPE_OTHER = 2;


    static int firstState = 0;
    static int secondState = 1;

    /**
     * Walks the visible nodes, starting from what the second resetRow() call returns. It marks
     * CacheNode cells TYPE_OTHER and every other node TYPE_ITEM.
     */
    static void applyStyles(DecoratedBranch branch) {
        branch.resetRow();
        LayoutNode last = branch.resetRow();
        while (last != null) {
            if (last instanceof CacheNode) {
                LayoutBits.setSlotB(last, TYPE_OTHER);
            }
            else {
                LayoutBits.setSlotB(last, TYPE_ITEM);
            }
            last = last.nextVisible();
        } // end of while
    }

    //------------------------------------------------------------------------------------
    //---------------- INITIALIZATION ------------------------------------
    //------------------------------------------------------------------------------------


    public static ColorSet[] createStyles(ColorSpec c1, ColorSpec c2, ColorSpec c3) {

        // style2 is style1 run through blendEach with ColorSpec.HIGHLIGHT and a = 0x28. The array
        // order fixes index 0 as the plain set and index 1 as the blended one.
        final int a = 0x28;

        final ColorSet style1 = createStyle(c1, c2, c3);
        final ColorSet style2 = style1.blendEach(null, 0, ColorSpec.HIGHLIGHT, a, null, 0);

        final ColorSet[] styles = new ColorSet[]{
                style1, style2};
        return styles;
    }


    private static ColorSet createStyle(ColorSpec c1, ColorSpec c2, ColorSpec c3) {

        final ColorSpec fg = c1;
        final ColorSpec bg = c2;
        final ColorSpec text = c3;

        // The colors go to ColorSet in the order c1, c2, c3.
        return new ColorSet(fg, bg, text);
    }
}
