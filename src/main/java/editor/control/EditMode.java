package editor.control;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;

/**
 * Abstract base class for the editing behaviour of a text branch.
 *
 * <p>Methods fall into two groups:
 * <ul>
 *   <li>Abstract methods must be implemented by subclasses.</li>
 *   <li>Concrete methods (e.g. navigateDefault) provide
 *       default behavior that subclasses may override.</li>
 * </ul>
 */
public abstract class EditMode
{
    /**
     * Shared by all instances, so toggling it affects every edit mode at once.
     */
    private static boolean specialMode = false;

    public abstract LayoutNode findByName(String type);

    public abstract LayoutNode firstChild();

    public abstract LayoutNode lastChild();

    public abstract LayoutNode nextNode();

    public abstract LayoutNode prevNode();

    /**
     * The modifier flags are ignored here; overriding either this or defaultTarget changes the
     * result.
     */
    public LayoutNode navigateDefault(boolean shift, boolean ctrl, boolean alt) {
        return defaultTarget();
    }

    public LayoutNode defaultTarget() {
        return null;
    }

    public abstract LayoutNode findChar(char selectedChar);

    public abstract boolean hasSelection();

    /**
     * Returns a unchanged by default; b and the direction matter only in overrides.
     */
    public LayoutNode clampTo(LayoutNode a, LayoutNode b, boolean isForward)
    {
        return a;
    }

    public abstract LayoutNode startNode();

    public abstract LayoutNode endNode();

    public void onActivate(Branch owner, BaseTimelineView view) {
    }

    public void reset() {
    }

    public abstract boolean isEditing();

    public abstract boolean canSelect(LayoutNode node);

    public abstract boolean canHandle(Branch owner);

    public abstract boolean isEnabled();

    public abstract void handleEvent(LayoutNode from, LayoutNode to, Branch it, BaseTimelineView vi);

    /**
     * Checks whether special mode is active.
     *
     * @return true if special mode is active
     */
    public static boolean isSpecialMode()
    {
        return specialMode;
    }

    /**
     * Sets special mode.
     *
     * @param special true to enable special mode
     */
    public static void setSpecialMode(boolean special)
    {
        specialMode = special;
    }
}
