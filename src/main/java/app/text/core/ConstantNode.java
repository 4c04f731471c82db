/*
 * Leaf layout node carrying a fixed CharString, built from a CharString, a String or a char; the
 * public value field can also be replaced directly.
 */
package app.text.core;

import naja.table.CharString;

public class ConstantNode extends LayoutNode {

    public final CharString getText() {
        return value;
    }

    public ConstantNode(CharString v) {
        this.value = v;
    }

    public ConstantNode(String v) {
        this.value = CharString.fromString(v);
    }

    public ConstantNode(char v) {
        this.value = CharString.fromChar(v);
    }

    public CharString value;
}
