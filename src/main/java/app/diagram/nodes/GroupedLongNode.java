package app.diagram.nodes;

import app.text.core.ConstantNode;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;

/**
 * Text node that shows a number with its digits grouped in threes, e.g. 1234567 as "1,234,567".
 */
public class GroupedLongNode extends ConstantNode {

    public static CharString format(long n) {
        String digits = Long.toString(n);
        // A minus sign at index 0 is never grouped: -123456 gives "-123,456", not "-,123,456".
        int first = n < 0 ? 1 : 0;
        // One extra slot per three characters is at least the separator count; e.g. 7 digits need
        // 2 and get 2.
        GrowableCharBuffer grouped = new GrowableCharBuffer(digits.length() + digits.length() / 3);
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before each group of three that is not the leading group.
            if (i > first && (digits.length() - i) % 3 == 0) {
                grouped.appendChar(',');
            }
            grouped.appendChar(digits.charAt(i));
        }
        return grouped.toText();
    }

    public GroupedLongNode(long n) {
        super(format(n));
    }
}
