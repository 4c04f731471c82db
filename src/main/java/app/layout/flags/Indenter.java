/*
 * Marks pins, and the nodes that follow them, as changed while setting or resetting their row
 * modes and writing a level into slot A. Each public entry turns the given node into a pin with
 * toBox and then makes two passes. The first walks back along previous bars, counting depth down
 * each time it reaches the expected parent. The second climbs parent pins (earlier siblings, for
 * clearDepth) and stamps the level. applyLevel sets row modes from a font spec, applyDepth resets
 * them, and clearDepth does either, starting from the pin's last child.
 */
package app.layout.flags;

import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import naja.awt.ColorSpec;

public class Indenter {

    /**
     * Holds the nodes after a pin that receive the level; the shown capture sets both ends to the
     * pin's next visible node, so the span is one node.
     */
    public static class Range {
        public LayoutNode first;
        public LayoutNode last;
        public void capture(Pin box) {
            first = box.nextVisible();
            last = first;
        }
    }

    private static ConstantEntry table;

    /**
     * Copies of the ConstantEntry values, read when this class is initialized.
     */
    protected static int typeA = ConstantEntry.A;
    protected static int typeE = ConstantEntry.E;
    protected static int typeG = ConstantEntry.G;
    protected static int typeH = ConstantEntry.H;
    protected static int typeI = ConstantEntry.I;
    protected static int typeJ = ConstantEntry.J;
    protected static int typeD = ConstantEntry.D;
    protected static int typeB = ConstantEntry.B;

    // Returns the node itself if it is a Pin, otherwise the first Pin on its line, or null.
    public static Pin toBox(LayoutNode node) {
        Pin root = null;
        if (node == null)
            return null;
        if (node instanceof Pin) {
            root = (Pin) node;
            return root;
        }

        // The scan starts at the line's first node and tests for a Pin before the end test, so a
        // Pin that is the line's last node is still found.
        LayoutNode start = node.lastInLine();
        LayoutNode cur = node.firstInLine();

        while (true) {
            if (cur instanceof Pin)
                break;
            if (cur == start)
                return null;
            cur = cur.nextVisible();
        }

        root = (Pin) cur;
        return root;
    }

    public static void applyLevel(LayoutNode node, ColorSpec bgSpec, int level) {
        applyLevel(node, bgSpec, level, null);
    }

    public static void applyLevel(LayoutNode node, ColorSpec fontSpec,
                                     int level, Range out) {
        int c = 0;
        int d = 0;
        Pin i = null;
        Pin k = null;
        LayoutNode l = null;
        LayoutNode p = null;

        if (node == null) return;

        Pin b = toBox(node);
        if (b == null) return;

        // A linked pin is replaced by its link target; a link that resolves to null ends the call
        // with nothing changed.
        if (b.hasLink()) {
            Pin end = b.getLink();
            if (end == null) return;
            b = end;
        }

        b.setFlipped();

        // A pin without a parent pin gets row mode 0 here because the depth loop below may never touch it.
        if (b.getParentPin() == null) {
            b.setRowMode(0, true, false, fontSpec);
            b.setFlagEight(true);
        }
        c = b.getDepth();

        i = b.getParentPin();
        k = b;

        // Counts depth down once per parent level reached; stops at depth zero or when the bar
        // chain ends, so only the starting pin gets the first-row variant.
        while (c > 0 && k != null) {
            // Example: b at depth 2, with bars between it and its parent. b gets row mode 2 with
            // the first-row flag and the bars get 2. Reaching the parent drops c to 1, and the
            // parent gets 1. Reaching the grandparent drops c to 0 and ends the loop before that
            // pin is touched.
            if (k == i) {
                c--;
                i = k.getParentPin();
                if (c == 0) break;
            }

            if (k == b)
                k.setRowMode(c, true, false, fontSpec);
            else
                k.setRowMode(c, false, false, fontSpec);
            k.setFlagEight(true);

            k = k.getPreviousBar();
        }

        k = b.getParentPin();
        while (k != null) {
            if (out == null) {
                p = k.nextVisible();
                l = p;
            } else {
                out.capture(k);
                p = out.first;
                l = out.last;
            }

            // When out is null, l equals p, so exactly one node per parent is stamped and marked;
            // with a Range the walk goes from first to last, or on to the end of the visible nodes
            // if last is never met.
            while (p != null) {
                LayoutBits.setSlotA(p, level);

                p.setFlagEight(true);

                if (p == l) break;

                p = p.nextVisible();
            }

            d = k.getDepth();
            // Parents at depth zero keep their row mode; deeper parents get the first-row variant
            // at their own depth.
            if (d > 0) {
                k.setRowMode(d, true, false, fontSpec);
            }

            // Climbs one parent per step, so only the parent-pin chain above the pin is visited.
            k = k.getParentPin();
        }
    }

    public static void applyDepth(LayoutNode node, int level) {
        applyDepth(node, level, null);
    }

    /**
     * Same two passes as applyLevel, except that rows are reset instead of given a mode and the
     * parent climb stamps levels without touching parent rows.
     */
    public static void applyDepth(LayoutNode node, int level, Range out) {
        int c = 0;
        Pin i = null;
        Pin k = null;
        LayoutNode l = null;
        LayoutNode p = null;

        if (node == null) return;

        Pin b = toBox(node);
        if (b == null) return;

        if (b.hasLink()) {
            Pin end = b.getLink();
            if (end == null) return;
            b = end;
        }

        b.clearFlipped();

        if (b.getParentPin() == null) {
            b.resetRow();
            b.setFlagEight(true);
        }
        c = b.getDepth();

        i = b.getParentPin();
        k = b;

        while (c > 0 && k != null) {
            if (k == i) {
                c--;
                i = k.getParentPin();
                if (c == 0) break;
            }

            k.resetRow();
            k.setFlagEight(true);

            k = k.getPreviousBar();
        }

        k = b.getParentPin();
        while (k != null) {
            if (out == null) {
                p = k.nextVisible();
                l = p;
            } else {
                out.capture(k);
                p = out.first;
                l = out.last;
            }

            while (p != null) {
                LayoutBits.setSlotA(p, level);

                p.setFlagEight(true);

                if (p == l) break;

                p = p.nextVisible();
            }

            k = k.getParentPin();
        }
    }

    /**
     * The overloads without a font spec pass null, which makes the full clearDepth reset rows
     * instead of setting modes.
     */
    public static void clearDepth(LayoutNode node, int level) {
        clearDepth(node, null, level);
    }

    public static void clearDepth(LayoutNode node, int level, Range out) {
        clearDepth(node, null, level, out);
    }

    public static void clearDepth(LayoutNode node, ColorSpec fontSpec, int level) {
        clearDepth(node, fontSpec, level, null);
    }

    public static void clearDepth(LayoutNode node, ColorSpec fontSpec,
                                     int level, Range out) {
        int c = 0;
        LayoutNode e = null;
        Pin glue = null;
        LayoutNode i = null;
        Pin k = null;
        LayoutNode l = null;
        LayoutNode p = null;

        if (node == null) return;

        glue = toBox(node);
        if (glue == null) return;

        i = node;
        k = glue;
        l = null;

        // Works from the last child, not the pin found; a pin without children is left
        // unchanged.
        Pin m = k.findLastChild();
        if (m == null) return;

        l = m.nextVisible();

        c = m.getDepth();

        e = m.getParentPin();

        k = m;
        while (c > 0 && k != null) {
            // The walk stops when it reaches the pin itself, so only rows from the last child back
            // to just after the pin change.
            if (k != glue) {
                if (k == e) {
                    c--;
                    e = k.getParentPin();
                    if (c == 0) break;
                }

                if (fontSpec != null) {
                    // The last child gets setRowMode with its third argument false; every other
                    // bar gets true.
                    if (k == m)
                        k.setRowMode(c, true, false, fontSpec);
                    else
                        k.setRowMode(c, true, true, fontSpec);

                } else
                    k.resetRow();
                k.setFlagEight(true);
            } else
                break;

            k = k.getPreviousBar();
        }

        k = m;

        // Visits the last child and then its earlier siblings until none is left or the pin itself
        // is reached; it stamps the level after each one and redoes the row of any with depth
        // above zero.
        while (k != null && k != glue) {
            if (out == null) {
                p = k.nextVisible();
                l = p;
            } else {
                out.capture(k);
                p = out.first;
                l = out.last;
            }

            while (p != null) {
                LayoutBits.setSlotA(p, level);

                p.setFlagEight(true);

                if (p == l) break;

                p = p.nextVisible();
            }

            if (k.getDepth() > 0) {
                if (fontSpec != null) {
                    if (m == k)
                        k.setRowMode(k.getDepth(), true, false, fontSpec);
                    else
                        k.setRowMode(k.getDepth(), true, true, fontSpec);
                } else
                    k.resetRow();
            }

            k = k.findPreviousSibling();
        }
    }
}
