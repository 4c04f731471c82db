/*
 * Item that adds one descriptor string, fixed at construction, to the fields Item already keeps.
 */
package app.tree;

import naja.table.XString;

public final class TypedItem extends Item {
    public final XString descriptor;

    protected TypedItem(final ClassInfo item, final int lineNo,
	    final XString name, final int modifierBits,
	    final XString descriptor) {
	super(item, lineNo, name, modifierBits);
	this.descriptor = descriptor;
    }
}
