/*
 * Base for declared members: it holds the owning ClassInfo, a line number, a name and modifier
 * bits, and answers name, signature, scope and owner queries through that ClassInfo, giving null
 * whenever the ClassInfo is null. Static tables, filled once in the class initializer, map parser
 * token kinds to a primitive code character ('1' to '8', else '0'), to primitive names and to
 * java.lang.reflect.Modifier flags. A parser token can therefore become a one-character code and
 * then a name again. Modifier helpers test or adjust the bits in Modifier encoding, and subclasses
 * override describe.
 */
package app.tree;

import app.parser.ParserConstants;
import java.lang.reflect.Modifier;
import naja.table.XString;

public abstract class Item {
    public static final XString ZERO_NAME;

    public static final XString SEMICOLON_NAME;

    public static final XString BRACKET_NAME;

    /**
     * Indexed by parser token kind and holding the Modifier flag that token sets; every other kind
     * keeps the int default 0, so callers can OR any entry without checking the kind first.
     */
    static final int[] MODIFIER_FLAGS;

    /**
     * Indexed by the digit value of a primitive code, 1 to 8; slot 0 stays null, so code '0' maps
     * to no name.
     */
    private static final XString[] PRIMITIVE_NAMES;

    /**
     * Indexed by parser token kind, the same kinds ZERO_CHAR_TABLE marks; every non-primitive kind
     * holds null.
     */
    private static final XString[] PRIMITIVE_CODE_NAMES;

    /**
     * Sized to the token-image table so that any valid parser token kind is a valid index.
     */
    private static final char[] ZERO_CHAR_TABLE = new char[ParserConstants.tokenImages.length];

    public static final char ZERO_CHAR = '0';

    public static final char SEMICOLON_CHAR = ';';

    public static final char BRACKET_CHAR = '[';

    static {
	// Every kind starts as '0', meaning not primitive, before the eight primitive kinds are
	// overwritten below.
	for (int i = 0; i < ZERO_CHAR_TABLE.length; i++) {
	    ZERO_CHAR_TABLE[i] = ZERO_CHAR;
	}
	// primitive type tokens: boolean, byte, short, int, long, char, float, double
	ZERO_CHAR_TABLE[82] = '1';
	ZERO_CHAR_TABLE[75] = '2';
	ZERO_CHAR_TABLE[76] = '3';
	ZERO_CHAR_TABLE[77] = '4';
	ZERO_CHAR_TABLE[78] = '5';
	ZERO_CHAR_TABLE[79] = '6';
	ZERO_CHAR_TABLE[80] = '7';
	ZERO_CHAR_TABLE[81] = '8';
	ZERO_NAME = XString.intern("0");
	SEMICOLON_NAME = XString.intern(";");
	BRACKET_NAME = XString.intern("[");

	// Nine slots so the digits '1' to '8' from ZERO_CHAR_TABLE index directly: token kind 82 gives
	// '1', PRIMITIVE_NAMES[1] is boolean, and PRIMITIVE_CODE_NAMES[82] is boolean as well.
	PRIMITIVE_NAMES = new XString[9];
	PRIMITIVE_NAMES[1] = XString.intern("boolean");
	PRIMITIVE_NAMES[2] = XString.intern("byte");
	PRIMITIVE_NAMES[3] = XString.intern("short");
	PRIMITIVE_NAMES[4] = XString.intern("int");
	PRIMITIVE_NAMES[5] = XString.intern("long");
	PRIMITIVE_NAMES[6] = XString.intern("char");
	PRIMITIVE_NAMES[7] = XString.intern("float");
	PRIMITIVE_NAMES[8] = XString.intern("double");
	PRIMITIVE_CODE_NAMES = new XString[ParserConstants.tokenImages.length];
	PRIMITIVE_CODE_NAMES[82] = XString
		.intern("boolean");
	PRIMITIVE_CODE_NAMES[75] = XString.intern("byte");
	PRIMITIVE_CODE_NAMES[76] = XString.intern("short");
	PRIMITIVE_CODE_NAMES[77] = XString.intern("int");
	PRIMITIVE_CODE_NAMES[78] = XString.intern("long");
	PRIMITIVE_CODE_NAMES[79] = XString.intern("char");
	PRIMITIVE_CODE_NAMES[80] = XString.intern("float");
	PRIMITIVE_CODE_NAMES[81] = XString.intern("double");

	MODIFIER_FLAGS = new int[ParserConstants.tokenImages.length];
	MODIFIER_FLAGS[66] = Modifier.PUBLIC;
	MODIFIER_FLAGS[68] = Modifier.PRIVATE;
	MODIFIER_FLAGS[67] = Modifier.PROTECTED;
	MODIFIER_FLAGS[1] = Modifier.STATIC;
	MODIFIER_FLAGS[3] = Modifier.SYNCHRONIZED;
	MODIFIER_FLAGS[70] = Modifier.FINAL;
	MODIFIER_FLAGS[73] = Modifier.TRANSIENT;
	MODIFIER_FLAGS[74] = Modifier.VOLATILE;
	MODIFIER_FLAGS[71] = Modifier.NATIVE;
	MODIFIER_FLAGS[69] = Modifier.ABSTRACT;
	MODIFIER_FLAGS[72] = Modifier.STRICT;
    }

    public final Item getOwner() {
	return this.owner;
    }

    public String describe() {
	return toString();
    }

    /**
     * Dispatches to the describe of an Item or a ClassInfo, returns "<null>" for null, and for any
     * other object appends a fixed message to its string form.
     */
    public static String describeObject(final Object obj) {
	if (obj instanceof Item) {
	    return ((Item) obj).describe();
	} else if (obj instanceof ClassInfo) {
	    return ((ClassInfo) obj).describe();
	} else if (obj == null) {
	    return "<null>";
	}
	return new StringBuffer().append(obj)
		.append("is not a comefidmiOrTinfo").toString();
    }

    public final ClassInfo getItem() {
	if (this.item != null) {
	    return this.item;
	}

	return null;
    }

    /**
     * These accessors delegate to the ClassInfo and return null when it is null, so callers must
     * check the result.
     */
    public final XString getName() {
	if (this.item != null) {
	    return this.item.getName();
	}
	return null;
    }

    public final XString getSignature() {
	if (this.item != null) {
	    return this.item.getAlias();
	}
	return null;
    }

    public final CacheItem getScope() {
	if (this.item != null) {
	    return this.item.getBinding();
	}
	return null;
    }

    /**
     * Two-step lookup that returns null if either the ClassInfo or its binding is null.
     */
    public final XString getScopeName() {
	final CacheItem root = getScope();
	if (root != null) {
	    return root.getName();
	}
	return null;
    }

    public final ClassInfo getItemRef() {
	return getItem();
    }

    /**
     * A top-level ClassInfo is its own owner; otherwise this goes exactly one step out to the
     * enclosing info, not all the way up to the top level.
     */
    public final ClassInfo getOwnerItem() {
	if (this.item != null) {
	    if (this.item.isTopLevel()) {
		return this.item;
	    }
	    return this.item.getEnclosingInfo();
	}
	return null;
    }

    public final MarkedTree getScopeInfo() {
	final CacheItem root = getScope();
	if (root != null) {
	    return root.getRootArchive();
	}
	return null;
    }

    /**
     * Gets the one-character code of the token's primitive type, or '0'.
     */
    public static final char charFor(final SyntaxNode2 n2) {
	// Throws ArrayIndexOutOfBoundsException when the kind is negative or not below the token-image
	// count, as with the -17 that an unset SyntaxNode2 starts with.
	return ZERO_CHAR_TABLE[n2.kind];
    }

    public static final char charForIndex(final int index) {
	return ZERO_CHAR_TABLE[index];
    }

    static XString nameFour() {
	return XString.intern("4");
    }

    /**
     * Concatenates the interned "0", the given text and ";", so "Foo" gives 0Foo;.
     */
    static XString nameWithSemicolon(final String what) {
	return XString.intern("0").concat(XString.intern(what)).concat(
		Item.SEMICOLON_NAME);
    }

    public static final XString primitiveNameFromChar(final char c) {
	// '4' gives index 4, which is int; '0' lands on the null slot 0, and any character outside '0'
	// to '8' fails the range check, so both of those return null.
	final int index = c - '0';
	if (index >= 0 && index < PRIMITIVE_NAMES.length) {
	    return PRIMITIVE_NAMES[index];
	}
	return null;
    }

    public static final XString primitiveNameFromIndex(final int index) {
	if (index >= 0 && index < PRIMITIVE_CODE_NAMES.length) {
	    return PRIMITIVE_CODE_NAMES[index];
	}
	return null;
    }

    static final int publicBit() {
	return Modifier.PUBLIC;
    }

    /**
     * PUBLIC is added only when none of the three access bits is set: STATIC alone becomes
     * STATIC|PUBLIC, while PRIVATE|STATIC comes back unchanged.
     */
    static final int withDefaultAccess(final int modifiers) {
	if ((Modifier.PUBLIC & modifiers) == 0
		&& (Modifier.PRIVATE & modifiers) == 0
		&& (Modifier.PROTECTED & modifiers) == 0) {
	    return modifiers | Modifier.PUBLIC;
	}
	return modifiers;
    }

    static final int withStaticBit(final int modifiers) {
	return modifiers | Modifier.STATIC;
    }

    /**
     * A set that includes PUBLIC is returned whole; otherwise PROTECTED and PRIVATE are cleared,
     * so PRIVATE|STATIC becomes STATIC.
     */
    static final int withoutAccessFlags(final int modifiers) {
	if ((Modifier.PUBLIC & modifiers) != 0) {
	    return modifiers;
	}
	return modifiers & ~Modifier.PROTECTED & ~Modifier.PRIVATE;
    }

    /**
     * True exactly in the case where withDefaultAccess would add PUBLIC.
     */
    public final boolean isPackagePrivate() {
	return (Modifier.PUBLIC & modifierBits) == 0
		&& (Modifier.PRIVATE & modifierBits) == 0
		&& (Modifier.PROTECTED & modifierBits) == 0;
    }

    public final boolean isPublic() {
	return (Modifier.PUBLIC & modifierBits) != 0;
    }

    public final boolean isPrivate() {
	return (Modifier.PRIVATE & modifierBits) != 0;
    }

    public final boolean isProtected() {
	return (Modifier.PROTECTED & modifierBits) != 0;
    }

    public final boolean isStatic() {
	return (Modifier.STATIC & modifierBits) != 0;
    }

    public final boolean isAbstract() {
	return (Modifier.ABSTRACT & modifierBits) != 0;
    }

    public final boolean isNative() {
	return (Modifier.NATIVE & modifierBits) != 0;
    }

    /**
     * Writes only the three access words and static, in this fixed order, each followed by a
     * space; bits such as final or abstract are left out, and an empty set gives "".
     */
    public final String describeModifiers() {
	final StringBuffer sb = new StringBuffer();
	if (isPublic()) {
	    sb.append("public ");
	}
	if (isProtected()) {
	    sb.append("protected ");
	}
	if (isPrivate()) {
	    sb.append("private ");
	}
	if (isStatic()) {
	    sb.append("static ");
	}
	return sb.toString();
    }

    protected Item(final ClassInfo item, final int lineNo,
	    final XString name, final int modifierBits) {
	this.lineNo = lineNo;
	this.item = item;
	this.nameValue = name;
	this.modifierBits = modifierBits;
    }

    public final ClassInfo item;

    public final int lineNo;

    public final XString nameValue;

    /**
     * Flags in java.lang.reflect.Modifier encoding, the same encoding MODIFIER_FLAGS holds.
     */
    final int modifierBits;

    /**
     * Public and mutable, unlike the other fields; it starts null, nothing in this class sets it,
     * and getOwner returns it as it stands.
     */
    public Item owner = null;

}
