package app.diagram.nodes;

import app.board.input.Bounds;
import app.board.input.SceneNode;
import app.board.input.Widget;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;
import naja.awt.ColorSpec;
import naja.awt.Painter;
import naja.awt.Toolkit2;
import naja.table.CharString;

/**
 * Toolbar push button: a label node (text or icon) on a raised face. A click sends the button's
 * command up the widget tree, through dispatchEvent, to the first handleEvent that takes it; in
 * the end that is the root view's.
 */
public class ModeSwitchNode extends SceneNode {

    /**
     * Least time in milliseconds between two steps of toggleIfCooldownPassed.
     */
    private static final int COOLDOWN = 500;

    private final String command;
    private final LayoutNode label;
    private final FontSet fonts;
    private final ColorSpec face, dark, light, ink;
    private final int border;
    private final int left, right, top, bottom;
    /**
     * Set while the button blinks, and then drawn sunk.
     */
    private boolean lit = false;
    /**
     * Zero, so the first toggleIfCooldownPassed call flips at once.
     */
    private long lastToggle = 0;

    public final String getName() {
        return command;
    }

    /**
     * The button that widget is, or lies in; null when there is none.
     */
    public static ModeSwitchNode findOwner(Widget widget) {
        // Stops at the first ModeSwitchNode, the widget itself included, or runs off the root.
        while (widget != null && !(widget instanceof ModeSwitchNode)) {
            widget = widget.getParent();
        }
        // Casting null gives null, so no button found returns null.
        return (ModeSwitchNode) widget;
    }

    private int labelWidth() {
        CharString text = label.getText();
        // A label with text is measured in the current font; a label without text (an icon)
        // measures itself.
        return text != null ? fonts.current.textWidth(text) : label.measure(null, fonts, fonts.current, 0, 0, 0);
    }

    public void measure(Bounds bounds) {
        // e.g. border 1, left 4, label 30, right 4 gives a width of 40.
        int w = border + left + labelWidth() + right + border;
        int h = border + top + fonts.lineHeight + bottom + border;
        bounds.setAll(w, h, w, h, w, h);
    }

    public void paint(Painter g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(face);
        g.fillRect(x, y, w, h);
        // With border 0 only the face is filled.
        if (border > 0) {
            // Raised: light top and left edges, dark bottom and right; swapped while lit.
            g.setColor(lit ? dark : light);
            // Edges end at w - 1 and h - 1 so they stay inside the filled rectangle.
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
            g.setColor(lit ? light : dark);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
        int labelX = x + border + left;
        // Matches measure: the line's ascent sits below the top border and padding.
        int baseline = y + border + top + fonts.maxAscent;
        CharString text = label.getText();
        if (text != null) {
            fonts.current.drawTextWithColor(g, text, labelX, baseline, ink);
        } else {
            label.paint(g, labelX, baseline, labelWidth(), ink, fonts, fonts.current, 0);
        }
    }

    /**
     * InputRouter reports a left click through this hook.
     */
    public void onMouseWheel(int x, int y, boolean shift, boolean ctrl) {
        // Position and modifier keys are ignored; every click sends the same command.
        dispatchEvent(command);
    }

    /**
     * Ends the blinking and repaints the button raised.
     */
    public final void refreshAll() {
        lit = false;
        paintSkin();
    }

    /**
     * Called on each tick while the window is busy; flips the button between raised and sunk at
     * most once per COOLDOWN, so it blinks.
     */
    public final void toggleIfCooldownPassed() {
        long now = System.currentTimeMillis();
        // e.g. a tick 300 ms after the last flip returns; one at 500 ms flips.
        if (now - lastToggle < COOLDOWN) {
            return;
        }
        // Updated only on a flip, so the cooldown counts from the last flip, not the last tick.
        lastToggle = now;
        lit = !lit;
        paintSkin();
    }

    /**
     * Drawn in the toolbar's system colours, with a one pixel edge.
     */
    public ModeSwitchNode(String command, LayoutNode label, FontSet fonts, int left, int right, int top, int bottom) {
        // Argument order is face, dark, border width, light; the border width here is 1.
        this(command, label, fonts, Toolkit2.getInstance().createColor(15), Toolkit2.getInstance().createColor(16), 1,
             Toolkit2.getInstance().createColor(20), left, right, top, bottom);
    }

    public ModeSwitchNode(String command, LayoutNode label, FontSet fonts, ColorSpec face, ColorSpec dark, int border,
                          ColorSpec light, int left, int right, int top, int bottom) {
        this.command = command;
        this.label = label;
        this.fonts = fonts;
        this.face = face;
        this.dark = dark;
        this.border = border;
        this.light = light;
        // Not a parameter, so both constructors use the same ink.
        this.ink = Toolkit2.getInstance().createColor(18);
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
