/*
 * Writes per-node state and style slots into layout nodes and builds the color sets that those
 * style numbers index. colorize walks a parsed branch once through nextVisible, tracking two
 * nesting counters from ExtendedToken flags, and chooses styles from Token and ExtendedToken
 * fields. colorizeLiterals is a separate pass keyed on comment links. createStyles builds one base
 * ColorSet through buildStyle, which sets a level for each style constant, and derives two more
 * sets from it by blending.
 */
package app.obrerio.ui;

import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.text.core.AbstractLink;
import app.text.core.DecoratedBranch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import naja.awt.ColorSpec;
import app.fragment.LinkedTokenNode;
import app.fragment.TreeBuilder;

/**
 * Assigns state and style slots to the layout nodes of a branch and builds the matching color sets.
 */
public class Styler {

   public static final ColorSpec defaultColor = ColorSpec.WHITE;

   final static int STYLE_NORMAL = 1;
   final static int STYLE_STRING = 2;
   final static int STYLE_COMMENT = 3;
   final static int STYLE_SYMBOL = 4;
   final static int STYLE_NUMBER = 5;
   final static int STYLE_KEYWORD = 10;
   final static int STYLE_BRACKET = 11;
   final static int STYLE_ERROR = 11;
   
   final static int STYLE_SELECTOR = 14;
   final static int STYLE_TEMP = 15;
   final static int STYLE_ARGUMENT = 16;

   /**
    * The values colorize writes into slot A.
    */
   static int STATE_NONE = 0;
   static int STATE_INSIDE = 1;
   static int STATE_NESTED = 2;

   /**
    * State is decided before the counters are updated. An opener (detach true) counts as INSIDE
    * itself, and a closer still sees depth above zero, so both ends are INSIDE. For example,
    * opener, text, closer gives depth 0→1, 1, 1→0, and all three are marked INSIDE.
    */
   static void colorize(DecoratedBranch branch) {

      branch.isLast();
      int depth = 0;
      int detach = 0;
      LayoutNode caret = branch.resetRow();
      while (caret != null) {
         int state;
         if (depth <= 0 && (!(caret instanceof ExtendedToken) || !((ExtendedToken) caret).detach())) {
            if (detach <= 0 && (!(caret instanceof ExtendedToken) || !((ExtendedToken) caret).isActive())) {
               state = STATE_NONE;
            } else {
               state = STATE_NESTED;
            }
         } else {
            state = STATE_INSIDE;
         }

         if (caret instanceof ExtendedToken && ((ExtendedToken) caret).detach()) {
            depth++;
         } else if (caret instanceof ExtendedToken && ((ExtendedToken) caret).clearActive()) {
            depth--;
         }

         // The second counter moves only outside any opener run: isVisible lowers it and isActive
         // raises it; a raised counter, or an active node at depth zero, yields STATE_NESTED.
         if (depth == 0) {
            if (caret instanceof ExtendedToken && ((ExtendedToken) caret).isVisible()) {
               detach--;
            } else if (caret instanceof ExtendedToken && ((ExtendedToken) caret).isActive()) {
               detach++;
            }
         }

         LayoutBits.setSlotA(caret, state);
         // The first test that matches wins: linked neighbours give NORMAL, then hidden2 gives
         // STRING, then locked gives COMMENT; otherwise mode zero with style 0.
         if (caret instanceof Token) {
            Token tok = (Token) caret;
            if (tok.next3 != null || tok.prev3 != null) {
               LayoutBits.setModeTwo(caret);
               LayoutBits.setSlotB(caret, STYLE_NORMAL);
            } else if (tok.hidden2) {
               LayoutBits.setModeTwo(caret);
               LayoutBits.setSlotB(caret, STYLE_STRING);
            } else if (tok.locked) {
               LayoutBits.setModeTwo(caret);
               LayoutBits.setSlotB(caret, STYLE_COMMENT);
            } else {
               LayoutBits.setModeZero(caret);
               LayoutBits.setSlotB(caret, 0);
            }
         }
         if (caret instanceof ExtendedToken) {
            ExtendedToken tok = (ExtendedToken) caret;
            // hasFlagTwo gives SYMBOL in mode two; otherwise a node without flag four gets NUMBER
            // and keeps its current mode.
            if (tok.hasFlagTwo()) {
               LayoutBits.setSlotB(caret, STYLE_SYMBOL);
               LayoutBits.setModeTwo(caret);
            } else if (!tok.hasFlagFour()) {
               LayoutBits.setSlotB(caret, STYLE_NUMBER);
            }
         }


         caret = caret.nextVisible();
      }
   }

   /**
    * Comment links get KEYWORD. A HeadLink turns inComment on and any other comment link turns it
    * off, and the nodes between them get BRACKET. Delimiter nodes also get mode three, and a
    * LinkedTokenNode is set to BRACKET last, overriding the earlier choice.
    */
   public static void colorizeLiterals(DecoratedBranch branch) {
      boolean inComment = false;
      branch.isLast();
      LayoutNode caret = branch.resetRow();
      while (caret != null) {
         if (caret instanceof AbstractLink && TreeBuilder.isAnyComment(((AbstractLink) caret).getPage())) {
            LayoutBits.setModeTwo(caret);
            LayoutBits.setSlotB(caret, STYLE_KEYWORD);
            inComment = (caret instanceof HeadLink);
         } else if (inComment) {
            LayoutBits.setModeZero(caret);
            LayoutBits.setSlotB(caret, STYLE_BRACKET);
         } else {
            LayoutBits.setModeZero(caret);
            LayoutBits.setSlotB(caret, 0);
         }
         if (TreeBuilder.isDelimiterNode(caret)) {
            LayoutBits.setModeThree(caret);
         }
         if (caret instanceof LinkedTokenNode) {
            LayoutBits.setSlotB(caret, STYLE_BRACKET);
         }
         caret = caret.nextVisible();
      }
   }

   static ColorSet[] createStyles(ColorSpec wallpaper) {

      // All three colors start from the wallpaper, with the third taken from the theme's plain
      // color for it.
      ColorSet codeStyle = buildStyle(wallpaper, wallpaper, Theme.plainGcOf(wallpaper));

      // the results of these blends are not kept
      codeStyle.blendEach(Theme.treeActiveLineLbgcOverlayColor, Theme.treeActiveLineLbgcOverlayOpacity,
         Theme.treeActiveLineGbgcOverlayColor, Theme.treeActiveLineGbgcOverlayOpacity, null, 0);
      codeStyle.blendEach(null, 0, Theme.treeActiveLineGbgcOverlayColor,
         Theme.treeActiveLineGbgcOverlayOpacity, ColorSpec.BLACK, 0);

      codeStyle.blendEach(ColorSpec.BLACK, 10 * 2, ColorSpec.BLACK, (10), null, 0);

      codeStyle.blendEach(null, 0, null, 0, null, 0);

      codeStyle.blendPair(ColorSpec.YELLOW, 10, ColorSpec.BLACK, 0);

      // The two extra sets blend black, and then yellow, at equal strength into all three colors
      // of the base set.
      ColorSet errh = codeStyle.blendEach(ColorSpec.BLACK, 12, ColorSpec.BLACK, 12, ColorSpec.BLACK, 12);

      ColorSet errx = codeStyle.blendEach(ColorSpec.YELLOW, 10, ColorSpec.YELLOW, 10, ColorSpec.YELLOW, 10);

      return new ColorSet []{ codeStyle, errh, errx };
   }

   /**
    * Builds the color set with a level for each style constant.
    */
   private static ColorSet buildStyle(ColorSpec bg, ColorSpec bgc1, ColorSpec bgc2) {

      // Each level takes three colors derived in turn from bg, bgc1 and bgc2; createStyles passes
      // the wallpaper as both bg and bgc1.
      ColorSet style = new ColorSet(bg, bgc1, bgc2);
      ColorSpec treeKidLbgcOverlayColor =
         bg.blend(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
      ColorSpec treeKidGbgcOverlayColor =
         bg.blend(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);

      final ColorSpec twist = treeKidLbgcOverlayColor;
      style.setLevel(STYLE_NORMAL, bg.blend(ColorSpec.BLUE, 0), bgc1.blend(ColorSpec.BLUE, 0),
         bgc2.blend(ColorSpec.BLUE, 50));

      style.setLevel(STYLE_STRING, bg.blend(bgc2, 0), bgc1.blend(bgc2, 0), bg.blend(bgc2, 50));

      style.setLevel(STYLE_COMMENT, bg.blend(bgc2, 0), bgc1.blend(bgc2, 0), bg.blend(bgc2, 20));
      style.setLevel(STYLE_KEYWORD, bgc1.blend(ColorSpec.RED, 30), bgc1.blend(ColorSpec.RED, 30), bgc2);
      style.setLevel(STYLE_BRACKET, bgc1.blend(bgc2, 10), bgc1.blend(bgc2, 10), bgc2);
      style.setLevel(STYLE_ERROR, bgc1.blend(bgc2, 10), bgc1.blend(ColorSpec.RED, 80), bgc2);

      style.setLevel(STYLE_SELECTOR, bg, bgc1, treeKidLbgcOverlayColor);

      style.setLevel(STYLE_TEMP, bg, bgc1, treeKidGbgcOverlayColor);
      style.setLevel(STYLE_ARGUMENT, bg, bgc1, twist);

      style.setLevel(STYLE_SYMBOL, bg.blend(bgc2, 0), bgc1.blend(bgc2, 0),
         bg.blend(bgc2, 60).blend(ColorSpec.BLUE, 20));
      style.setLevel(STYLE_NUMBER, bg, bgc1.blend(ColorSpec.BLUE, 20), bg.blend(bgc2, 80));
      return style;
   }
}
