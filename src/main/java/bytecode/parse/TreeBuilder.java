/*
 * Fills a ClassInfo from class-file reader callbacks: access flags, class and superclass names,
 * interface names, fields, methods, parameter names, nested-class details, the synthetic mark and
 * the source file. Superclass and interface names are resolved through the inherited constant
 * pool. Arrays for interfaces, fields, methods and parameter names are allocated by a count
 * callback, and the per-index callbacks then write into them, so that order must hold. Field and
 * method data is stored only while active is true. Inner-class entries are buffered and moved into
 * the tree by visitEnd, which also releases the pool, so pool lookups must happen before it.
 */
package bytecode.parse;

import naja.buffer.ObjectList;
import naja.io.StopSignal;

public final class TreeBuilder extends ClassAttributeReader {

	/**
	 * Target being filled; it must be set before any callback, since no callback checks it for
	 * null.
	 */
	public ClassInfo tree;

	/**
	 * When false, the field and method callbacks store nothing, while flag, name, interface and
	 * nested-class callbacks still write to tree.
	 */
	boolean active;

	/**
	 * Created on the first onInnerClassOf call and reset to null by visitEnd.
	 */
	private ObjectList pending = null;

	public final void visitVersion(int major, int minor, int poolCount) {
	}

	public final void finishEntries() {
	}

	public final void visitFieldCount(int accessFlags) {
		// onNestedClass or onOuterNestedClass overwrite these flags if they run later.
		tree.accessFlags = accessFlags;
	}

	public final void onInnerClassesStart(int thisIndex) {
		tree.internalName = thisClassName;
	}

	public final void visitMethodStart(int superIndex) throws StopSignal {
		// Index 0 means no superclass; any other index must hold a ClassRef whose nameIndex holds
		// a Utf8Constant, or the casts throw ClassCastException.
		if (superIndex == 0)
			tree.superClassName = null; // no superclass
		else {
			int nameIdx = ((ConstantPool.ClassRef) pool.entries[superIndex]).nameIndex;
			tree.superClassName = ((ConstantPool.Utf8Constant) pool.entries[nameIdx]).getText();
		}
	}

	public final void visitAttributeCount(int count) {
		// With count 0 interfaceNames is left as it was, so visitAttribute must not be called.
		if (count > 0)
			tree.interfaceNames = new String[count];
	}

	public final void visitAttribute(int i, int cpIndex) throws StopSignal {
		int nameIdx = ((ConstantPool.ClassRef) pool.entries[cpIndex]).nameIndex;
		// Writes slot i of the array allocated by visitAttributeCount, so i must be below that
		// count.
		tree.interfaceNames[i] = ((ConstantPool.Utf8Constant) pool.entries[nameIdx]).getText();
	}

	public final void visitAttributesEnd() {
	}

	/**
	 * Not final, so a subclass may override this answer, which here is always true.
	 */
	public boolean needsMore() {
		return true;
	}

	public final void visitInterfaceStart(int count) {
		// onField and the onFieldX callbacks index into this array, so the count must cover every
		// index they receive.
		if (active && count > 0)
			tree.fields = new FieldInfo[count];
	}

	public final void onField(int i, int accessFlags, String name, String typeDescriptor, boolean synthetic) {
		if (active) {
			// The synthetic flag is applied to the new FieldInfo after it is built.
			tree.fields[i] = new FieldInfo(accessFlags, name, typeDescriptor);
			if (synthetic) {
				tree.fields[i].markSynthetic();
			}
		}
	}

	public final void onFieldInt(int i, int accessFlags, String name, String td, boolean deprecated,
						   int value) {
		if (active) {
			tree.fields[i] = new FieldInfo.IntConstantField(accessFlags, name, td, value);
		}
	}

	public final void onFieldLong(int i, int accessFlags, String name, String td, boolean deprecated,
						  long value) {
		if (active) {
			tree.fields[i] = new FieldInfo.LongConstantField(accessFlags, name, td, value);
		}
	}

	public final void onFieldFloat(int i, int accessFlags, String name, String td, boolean deprecated,
						   float value) {
		if (active) {
			tree.fields[i] = new FieldInfo.FloatConstantField(accessFlags, name, td, value);
		}
	}

	public final void onFieldDouble(int i, int accessFlags, String name, String td, boolean deprecated,
						   double value) {
		if (active) {
			tree.fields[i] = new FieldInfo.DoubleConstantField(accessFlags, name, td, value);
		}
	}

	public final void onFieldString(int i, int accessFlags, String name, String td, boolean deprecated,
						   String value) {
		if (active) {
			tree.fields[i] = new FieldInfo.StringConstantField(accessFlags, name, td, value);
		}
	}

	public final void visitMethodEnd() {
	}

	public final void visitClassEnd(int count) {
		// onMethod, onSynthetic and the parameter-name callbacks all index into this array.
		if (active && count > 0)
			tree.methods = new MethodInfo[count];
	}

	public final void onMethod(int i, int accessFlags, String name, String descriptor) {
		if (active) {
			tree.methods[i] = new MethodInfo(accessFlags, name, descriptor);
		}
	}

	public final void onSynthetic(int i) {
		if (active) {
			// onMethod must already have filled slot i, or methods[i] is null.
			tree.methods[i].markSynthetic();
		}
	}

	/**
	 * Unlike its neighbours it is not final, so a subclass can change how parameter-name storage
	 * is allocated.
	 */
	public void onExceptionCount(int methodIndex, int count) {
		if (active && count > 0)
			tree.methods[methodIndex].allocateParameterNames(count);
	}

	public final void onExceptionName(int methodIndex, int paramIndex, String paramName) {
		if (active) {
			// paramIndex must be below the count given to onExceptionCount for the same method.
			tree.methods[methodIndex].setParameterName(paramIndex, paramName);
		}
	}

	public final void visitAllEnd() {
	}

	public final void onNestedClass(String displayName, int access) {
		// Same updates as onOuterNestedClass, except that no declaring class is recorded.
		tree.accessFlags = access;
		tree.nested = true;
		tree.simpleName = displayName;
	}

	public final void onOuterNestedClass(String encInternalName, String simpleName, int access) {
		tree.accessFlags = access;
		tree.nested = true;
		tree.simpleName = simpleName;
		tree.declaringClassName = encInternalName;
	}

	public final void onInnerClassOf(String simpleName, String internalName, int access) {
		// Created lazily, so a class with no such entries allocates no buffer.
		if (pending == null)
			pending = new ObjectList(20, 20);
		pending.add(new MemberItem(simpleName, internalName, access));
	}

	public final void onClassSynthetic() {
		tree.synthetic = true;
	}

	public final void onSourceFile(String fileName) {
		tree.sourceFile = fileName;
	}

	// Drops the pool and moves the collected nested classes into the tree.
	public final void visitEnd() {
		// After this, visitMethodStart and visitAttribute can no longer resolve names.
		pool = null;
		if (pending != null) {
			int count = pending.size();
			// An empty buffer leaves nestedClasses as it was rather than setting a zero-length
			// array.
			if (count > 0) {
				tree.nestedClasses = new MemberItem[count];
				pending.copyInto(tree.nestedClasses);
			}
			// Clearing the buffer means a second visitEnd call leaves nestedClasses untouched.
			pending = null;
		}
	}
}
