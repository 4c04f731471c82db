package app.diagram.nodes;

import app.layout.flags.ColorSet;
import app.layout.flags.ComponentBundle;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;
import editor.control.EditMode;
import naja.awt.ColorSpec;

/**
 * One-line editable text view (address line, declaration lookup, script name). Its text is a
 * ViewContainer whose edit mode is the NodeFactory tool given to the constructor; the tool gets
 * this view as its owner.
 */
public class CompositeView extends ComponentBundle {

    /**
     * The text's edit mode and the tool's owner are both set here; until then findOwnerRoot
     * answers null and the tool has no owner.
     */
    public CompositeView(ColorSet[] rows, ColorSpec bg, ViewContainer text, FontSet fonts, NodeFactory tool) {
        super(rows, text, bg, fonts);
        text.tool = tool;
        tool.owner = this;
    }

    /**
     * The view's text; it is an editable line, and typing into it goes through the tool.
     */
    public static class ViewContainer extends DecoratedBranch {

        /**
         * Null until a CompositeView takes this text.
         */
        NodeFactory tool = null;

        public boolean setFlipped() {
            return true;
        }

        public EditMode findOwnerRoot() {
            return tool;
        }

        public ViewContainer(LayoutNode body) {
            super(body);
        }
    }
}
