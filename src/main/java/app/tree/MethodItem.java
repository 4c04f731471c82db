/*
 * Item for a method that stores its constructor's owner argument as returnType and its descriptor
 * as parameterType; describe prints the qualified name, a bar, the name, parameterType in
 * parentheses and then returnType.
 */
package app.tree;

import naja.table.XString;

public final class MethodItem extends Item {
    public final String describe() {
	return new StringBuffer().append((Object) item.getQualifiedName()).append("|")
		.append((Object) nameValue).append("(").append((Object) parameterType).append(")")
		.append((Object) returnType).toString();
    }

    static XString nullDescriptor() {
	return null;
    }

    protected MethodItem(final ClassInfo item, final int lineNo,
	    final XString name, final int modifierBits, final XString owner,
	    final XString descriptor) {
	super(item, lineNo, name, modifierBits);
	returnType = owner;
	parameterType = descriptor;
    }

    public final XString returnType;

    public final XString parameterType;
}
