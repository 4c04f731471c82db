/*
 * Gives gate layout rows their style values and builds the color sets used to draw them.
 * refreshGates walks a container's rows. Each row backed by a class gets a mode from its class
 * kind, and a slot-B tag from its row type and from whether it passes the package filter. Pin rows
 * get a fixed tag. buildIcons starts from the level table that createTable builds, derives typed,
 * highlight and hover variants by blending and copying levels, and returns them in a fixed array
 * order.
 */
package app.gate.ui;

import app.graph.layout.NodeStyleSheet;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.query.ClassTreeBuilder;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.tree.ClassInfo;
import app.tree.draw.Pin;
import naja.awt.ColorSpec;
import naja.table.XString;

public class GateStyles {
  public static final ColorSpec BACKGROUND_COLOR = new ColorSpec(250, 250, 228);
  public static final int KIND_SELECTED = 1;
  public static final int KIND_LEFT = 2;
  public static final int KIND_RIGHT = 3;
  public static final int KIND_TOP = 4;
  public static final int KIND_BOTTOM = 5;
  static final int TYPE_LABEL = 14;
  static final int TYPE_VALUE = 15;
  static final int TYPE_NOTE = 16;
  static int STYLE_PLAIN = 0;
  static int STYLE_BOLD = 1;
  static int STYLE_ITALIC = 2;
  static int STYLE_UNDERLINE = 3;
  static int STYLE_SMALL = 4;
  static int STYLE_LARGE = 5;
  static int STYLE_HEADER = 6;

  /**
   * Rows whose class-tree node has no class are skipped and keep their earlier mode and tag. A
   * null filter counts every gate as matching. Example: a GateWrapper that fails the filter gets
   * tag 3, and a GateNode that passes gets tag 4.
   */
  static void refreshGates(DecoratedBranch container, XString filter, boolean dups, boolean onlyDups) {
    container.isLast();
    for (LayoutNode node = container.resetRow(); node != null; node = node.nextNode()) {
      if (node instanceof GateWrapper || node instanceof GateNode) {
        // Both gate row types carry the class-tree node, under different field names.
        ClassTreeBuilder.Node gate = node instanceof GateWrapper ? ((GateWrapper) node).source : ((GateNode) node).node;
        ClassInfo cls = gate.cls;
        if (cls == null) {
          continue;
        }

        int mode = selectionMode(cls.isAbstract(), cls.isFinal(), cls.isInterfaceKind());
        LayoutBits.setMode(node, mode);

        boolean state = true;
        // The dups and onlyDups flags only matter when a filter is given.
        if (filter != null) {
          state = gate.isInPackage(filter, dups, onlyDups);
        }

        // Wrappers use 2 or 3 and plain gate nodes use 4 or 5, so the tag encodes both the row
        // type and the filter result.
        int tag = 0;
        if (node instanceof GateWrapper) {
          tag = state ? 2 : 3;
        } else if (node instanceof GateNode) {
          tag = state ? 4 : 5;
        }

        LayoutBits.setSlotB(node, tag);
      }
      // This test is separate from the gate branch above, so any Pin row gets tag 14.
      if (node instanceof Pin) {
        LayoutBits.setSlotB(node, 14);
      }
    }
  }

  /**
   * Interface takes priority over abstract, and abstract over final. An abstract interface gives
   * 1, an abstract final class gives 3, a final class gives 2, and a class with none of these
   * flags gives 0.
   */
  public static int selectionMode(boolean isAbstract, boolean isFinal, boolean isInterface) {
    int mode = 0;
    if (isInterface) {
      mode = 1;
    } else if (isAbstract) {
      mode = 3;
    } else if (isFinal) {
      mode = 2;
    }

    return mode;
  }

  /**
   * Returns five sets in the order palette, hover, bright, bright, typed, so the highlight set
   * fills two slots.
   */
  static ColorSet[] buildIcons(ColorSpec base) {
    ColorSpec color1 = base;
    ColorSpec color3 = Theme.plainGcOf(color1);
    ColorSet palette = createTable(base, color1, color3);

    ColorSpec color4 = Theme.treeActiveLineLbgcOverlayColor;
    int opacity = Theme.treeActiveLineLbgcOverlayOpacity;

    palette.blendEach(null, 0, Theme.treeActiveLineGbgcOverlayColor, Theme.treeActiveLineGbgcOverlayOpacity, ColorSpec.LIGHT, 0);
    ColorSpec.ACCENT.mix(ColorSpec.MID, 20);

    ColorSet selected = palette.blendEach(null, 0, null, 0, null, 0);

    ColorSpec leftHi = ColorSpec.DARK.mix(ColorSpec.LIGHT, 30);
    ColorSpec leftLo = ColorSpec.DARK.mix(ColorSpec.MID, 50);
    ColorSpec leftBg = color3;
    selected.blendLevel(2, leftHi, 12, leftLo, 12, leftBg, 100);
    selected.blendLevel(3, leftHi, 12, leftLo, 12, leftBg, 100);
    selected.blendLevel(1, leftHi, 12, leftLo, 12, leftBg, 100);
    selected.blendLevel(5, null, 0, null, 0, color3, 100);
    selected.blendLevel(4, null, 0, null, 0, color3, 100);
    selected.copyLevelFrom(5, palette, 3);
    selected.copyLevelFrom(4, palette, 2);

    palette.blendEach(null, 0, ColorSpec.DARK, 5, ColorSpec.DARK, 20);

    // The label foreground uses half of its theme overlay opacity, while the value foreground uses
    // the full opacity.
    ColorSpec labelFg = base.mix(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
    ColorSpec valueFg = base.mix(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
    ColorSpec noteFg = labelFg;

    ColorSpec hiA = ColorSpec.LIGHT;
    ColorSpec loA = hiA;
    int opacity2 = 100;
    ColorSet typed = palette.blendEach(null, 0, null, 0, null, 0);
    // Each type level gets LIGHT as both highlight and shadow, at strengths 10 and 5, over its own
    // foreground at opacity 100. The note foreground reuses the label foreground.
    typed.blendLevel(TYPE_LABEL, hiA, 5 * 2, loA, 5, labelFg, opacity2);
    typed.blendLevel(TYPE_VALUE, hiA, 5 * 2, loA, 5, valueFg, opacity2);
    typed.blendLevel(TYPE_NOTE, hiA, 5 * 2, loA, 5, noteFg, opacity2);

    // hover takes levels 1 to 3 from the highlight style. Its other levels come from the set
    // derived from palette.
    ColorSet bright = NodeStyleSheet.nodeHighlightStyle(palette);
    ColorSet hover = palette.blendEach(null, 0, null, 0, null, 0);
    hover.copyLevelFrom(2, bright);
    hover.copyLevelFrom(3, bright);
    hover.copyLevelFrom(1, bright);

    return new ColorSet[]{palette, hover, bright, bright, typed};
  }

  /**
   * buildIcons calls this with color1 and color2 both equal to base, so level 2 becomes (base,
   * base, color3). Levels 4 and 5 use hint, which is color2 mixed 30 toward color3. Level 3
   * lightens its second color by mixing 15 toward LIGHT. The three type levels pair color1 and
   * color2 with a foreground mixed from color1 toward a theme tree-element color.
   */
  private static ColorSet createTable(ColorSpec color1, ColorSpec color2, ColorSpec color3) {
    ColorSet palette = new ColorSet(color1, color2, color3);
    ColorSpec labelFg = color1.mix(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
    ColorSpec valueFg = color1.mix(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);
    ColorSpec noteFg = color1.mix(Theme.treeTreeElementHdkgc, Theme.treeTreeElementHdkgcOverlayOpacity);
    ColorSpec hint = color2.mix(color3, 30);
    palette.setLevel(2, color1, color2, color3);
    palette.setLevel(4, color1, color2, hint);
    palette.setLevel(3, color1, color1.mix(ColorSpec.LIGHT, 15), color3);
    palette.setLevel(5, color1, color2, hint);
    palette.setLevel(TYPE_LABEL, color1, color2, labelFg);
    palette.setLevel(TYPE_VALUE, color1, color2, valueFg);
    palette.setLevel(TYPE_NOTE, color1, color2, noteFg);
    return palette;
  }
}
