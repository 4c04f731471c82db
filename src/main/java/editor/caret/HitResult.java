package editor.caret;

import app.text.core.LayoutNode;

/**
 * Holds a node and an offset.
 */
class HitResult {

    /**
     * Public mutable fields; node is null when nothing was hit.
     */
    public LayoutNode node = null;
    public int offset = 0;

}
