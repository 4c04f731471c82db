package app.diagram.nodes;

import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import editor.control.EditMode;

/**
 * Edit mode of a one-line text view: a subclass makes the nodes that keys insert (nextNode for
 * Tab, findChar for a character, defaultTarget on Enter) and takes the inserted text (handleEvent,
 * reset). owner is the view, set once the view is built; the answers here suit a single line.
 */
public abstract class NodeFactory extends EditMode {

    /**
     * Null until a CompositeView is built with this tool; startNode and endNode dereference it,
     * canHandle checks it.
     */
    public BaseTimelineView owner = null;

    /**
     * Pasted text makes the nodes typing it would make (findChar), line breaks and other control
     * characters left out; null when nothing is left.
     */
    public LayoutNode findByName(String text) {
        LayoutNode first = null;
        LayoutNode last = null;
        for (int i = 0; i < text.length(); i++) {
            // Characters below space are dropped; findChar may also drop a character by returning
            // null.
            LayoutNode node = text.charAt(i) < ' ' ? null : findChar(text.charAt(i));
            if (node == null) continue;
            if (first == null) first = node;
            else ListOps.insertAfter(last, node);
            last = node;
        }
        // Null for empty text or when every character was dropped.
        return first;
    }

    // Nothing is added before, after or between the typed nodes.
    public LayoutNode firstChild() {
        return null;
    }

    public LayoutNode lastChild() {
        return null;
    }

    public LayoutNode nextNode() {
        return null;
    }

    public boolean hasSelection() {
        return true;
    }

    public LayoutNode startNode() {
        // Selection bounds come from the owner's own branch, so an owner is needed here.
        return owner.getBranch().resetRow();
    }

    public LayoutNode endNode() {
        return owner.getBranch().isLast();
    }

    public boolean isEditing() {
        return true;
    }

    public boolean canSelect(LayoutNode node) {
        return true;
    }

    /**
     * Only the owner's own text is edited through this mode.
     */
    public boolean canHandle(Branch branch) {
        // Before an owner is set, no branch is handled.
        return owner != null && branch == owner.getBranch();
    }

    public boolean isEnabled() {
        return true;
    }
}
