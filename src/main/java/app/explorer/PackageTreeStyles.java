package app.explorer;

import core.doc.Document;
import core.doc.Node;
import core.doc.block.Heading;
import core.doc.inline.BlockEnd;
import core.doc.inline.LineEnd;
import core.model.JavaType;
import core.text.style.StyleSet;
import core.text.style.Styles;
import app.layout.flags.Theme;
import naja.awt.Tint;

/**
 * Style ids for package tree entries. Each kind of type has a plain, marked and related id, in
 * that order of 1, 2 and 3 more than a multiple of three. The static index fields pick entries in
 * the array built by createStyleSets.
 */
public class PackageTreeStyles {
    public static final Tint BACKGROUND = Theme.PANEL_BACKGROUND;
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
    static int baseSetIndex = 0;
    static int treeSetIndex = 1;
    static int emphasisSetIndex = 2;
    static int secondEmphasisSetIndex = 3;
    static int closingSetIndex = 4;

    /**
     * The literals 2, 8 and 5 are CLASS_MARKED, INTERFACE_MARKED and ENUM_MARKED.
     */
    static final boolean isMarked(PackageNode node) {
        int style = Styles.get(node);
        return style == 2 || style == 8 || style == 5;
    }

    static void applyStyles(PackageTree tree, Document document) {
        document.reset();
        for (Node node = document.firstNode(); node != null; node = node.next()) {
            if (node instanceof PackageNode) {
                PackageNode packageNode = (PackageNode) node;
                boolean marked = tree.isSelected(packageNode);
                // Related highlighting is checked only when the tree has markRelated set and the
                // node is not already marked.
                boolean related = !marked && tree.markRelated ? tree.isRelated(packageNode) : false;
                if (packageNode.indent > 0) {
                    Styles.indent(packageNode);
                }
                JavaType type = packageNode.type;
                int style = 0;
                // A type that is not a class, interface or enum keeps style 0 for its whole line,
                // not OTHER.
                int followStyle = style;
                if (type.isClass()) {
                    if (marked) {
                        style = 2;
                    } else if (related) {
                        style = 3;
                    } else {
                        style = 1;
                    }
                    followStyle = 1;
                    Styles.markExpanded(node);
                } else if (type.isInterface()) {
                    if (marked) {
                        style = 8;
                    } else if (related) {
                        style = 9;
                    } else {
                        style = 7;
                    }
                    followStyle = 7;
                } else if (type.isEnum()) {
                    if (marked) {
                        style = 5;
                    } else if (related) {
                        style = 6;
                    } else {
                        style = 4;
                    }
                    followStyle = 4;
                }
                // Because followStyle is overwritten here unless the node is marked and
                // markRelated is off, the rest of the line keeps the plain style only in that
                // case. For example, a marked class with markRelated off has style 2 on its first
                // node and style 1 after it.
                if (!marked || tree.markRelated) {
                    followStyle = style;
                }
                int initialStyle = style;
                // the first node gets the entry's style, the rest of the line the follow-up style
                while (true) {
                    Styles.set(node, style);
                    if (node instanceof LineEnd || node instanceof BlockEnd) {
                        break;
                    }
                    node = node.next();
                    style = followStyle;
                }
            } else if (node instanceof Heading) {
                Styles.set(node, 14);
            }
        }
    }

    static StyleSet[] createStyleSets(Tint foreground) {
        StyleSet base = createBaseSet(foreground, foreground, Theme.accentFor(foreground));
        Object none = null;
        Tint frameTint = Theme.FRAME_TINT;
        int frameMix = Theme.FRAME_MIX;
        Tint borderTint = Theme.BORDER_TINT;
        int borderMix = Theme.BORDER_MIX;
        base.derive(frameTint, frameMix, borderTint, borderMix, null, 0);
        base.derive(null, 0, borderTint, borderMix, Tint.CONTRAST, 0);
        Tint contrast = Tint.CONTRAST;
        int contrastMix = 10;
        // Emphasis mixes in contrast at 20 for the first tint and 10 for the second.
        StyleSet emphasis = base.derive(contrast, contrastMix * 2, contrast, contrastMix, null, 0);
        Tint highlight = Tint.HIGHLIGHT;
        int highlightMix = 45;
        StyleSet treeSet = base.derive(null, 0, null, 0, null, 0);
        // Marked ids (5, 8, 2) get half the highlight, 22 from integer division of 45 by 2. All
        // other tree ids get the full 45.
        treeSet.tintStyle(5, highlight, highlightMix / 2, highlight, highlightMix / 2, null, 0);
        treeSet.tintStyle(8, highlight, highlightMix / 2, highlight, highlightMix / 2, null, 0);
        treeSet.tintStyle(4, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.tintStyle(7, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.tintStyle(6, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.tintStyle(9, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.tintStyle(1, highlight, highlightMix, highlight, highlightMix, null, 0);
        treeSet.tintStyle(2, highlight, highlightMix / 2, highlight, highlightMix / 2, null, 0);
        treeSet.tintStyle(3, highlight, highlightMix, highlight, highlightMix, null, 0);
        Tint footerTint = Theme.FOOTER_TINT;
        int footerMix = Theme.FOOTER_MIX;
        // This runs after treeSet and emphasis were derived, so only the base set takes this
        // accent tint.
        base.tintAll(Tint.ACCENT, 10, Tint.CONTRAST, 0);
        // The order of the array has to match the index fields: base at 0, tree at 1, emphasis at
        // 2 and 3, closing at 4.
        return new StyleSet[]{base, treeSet, emphasis, emphasis, base};
    }

    private static StyleSet createBaseSet(Tint foreground, Tint background, Tint accent) {
        Object none = null;
        StyleSet set = new StyleSet(foreground, background, accent);
        Tint headingTint = foreground.mix(Theme.HEADING_TINT, Theme.HEADING_MIX / 2);
        Tint labelTint = foreground.mix(Theme.LABEL_TINT, Theme.LABEL_MIX);
        Tint dimLabelTint = headingTint;
        Tint markedAccent = accent;
        Tint strongShade = Tint.SHADE;
        int strongMix = 25;
        Tint lightShade = Tint.SHADE;
        int lightMix = 4;
        set.define(1, foreground, background, accent);
        // Marked styles (2, 5, 8) share one definition: text slightly shaded and raised in
        // contrast, on a background darkened by 25. Related styles (3, 6, 9) use only the light
        // shade of 4 on both text and background.
        set.define(2, foreground.mix(lightShade, lightMix).mix(Tint.CONTRAST, 10), background.mix(strongShade, strongMix), markedAccent);
        set.define(3, foreground.mix(lightShade, lightMix), background.mix(lightShade, lightMix), accent);
        set.define(4, foreground, background, accent);
        set.define(5, foreground.mix(lightShade, lightMix).mix(Tint.CONTRAST, 10), background.mix(strongShade, strongMix), markedAccent);
        set.define(6, foreground.mix(lightShade, lightMix), background.mix(lightShade, lightMix), accent);
        set.define(7, foreground, background, accent);
        set.define(8, foreground.mix(lightShade, lightMix).mix(Tint.CONTRAST, 10), background.mix(strongShade, strongMix), markedAccent);
        set.define(9, foreground.mix(lightShade, lightMix), background.mix(lightShade, lightMix), accent);
        set.define(14, foreground, background, headingTint);
        set.define(15, foreground, background, labelTint);
        set.define(16, foreground, background, dimLabelTint);
        return set;
    }
}
