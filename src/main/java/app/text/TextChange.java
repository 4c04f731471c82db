package app.text;

/**
 * A change to the text of a view, handed to BaseTimelineView.onLayoutChanged; the view only
 * relayouts at its current position, so the change carries no details.
 */
public class TextChange {
}
