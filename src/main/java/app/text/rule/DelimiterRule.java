/*
 * Spacer whose text is always the single-space string.
 */
package app.text.rule;

import app.text.core.Spacer;
import naja.table.CharString;

public final class DelimiterRule extends Spacer {
    private static final CharString spaceDelimiter = CharString.fromString(" ");
    private static CharString formFeedDelimiter = CharString.fromChar('\f');

    /**
     * Returns the same static instance on every call.
     */
    public final CharString getText() {
        return spaceDelimiter;
    }
}
