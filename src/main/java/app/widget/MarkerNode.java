package app.widget;

import app.javadoc.FlowLayout;
import app.text.core.Branch;
import naja.table.CharString;

/**
 * Collapsible page holding one line of the hierarchy view, such as the list of overriding
 * methods. Open, its line is shown; closed, the marker shows as " ... ", which opens it when
 * pressed.
 */
public class MarkerNode extends Branch {

    /**
     * One shared text, built once, is returned for every closed marker.
     */
    private static final CharString CLOSED_TEXT = CharString.fromString(" ... ");

    public MarkerNode(FlowLayout line) {
        super(line);
    }

    /**
     * The open state lives in the page's flag that setEnabled sets.
     */
    public final boolean isOpen() {
        // The result of Branch's detach is used unchanged as the open state.
        return detach();
    }

    /**
     * Only read while closed: an open page is entered, not shown itself.
     */
    public CharString getText() {
        return CLOSED_TEXT;
    }
}
