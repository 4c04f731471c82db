/*
 * Item for a field that also keeps an owner name given at construction; describe joins the
 * ClassInfo's qualified name, a bar, that owner name, a space and the item's own name.
 */
package app.tree;

import naja.table.XString;

public final class FieldItem extends Item {
    public final String describe() {
	return new StringBuffer().append((Object) item.getQualifiedName()).append("|")
		.append((Object) ownerName).append(" ").append((Object) nameValue).toString();
    }

    protected FieldItem(final ClassInfo item, final int lineNo,
	    final XString name, final int modifierBits, final XString owner) {
	super(item, lineNo, name, modifierBits);
	ownerName = owner;
    }

    public final XString ownerName;
}
