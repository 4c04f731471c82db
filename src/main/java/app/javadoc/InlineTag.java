/*
 * Layout node for a parsed javadoc reference (type, member and argument types with array depths),
 * whose text starts as "name#member". resolve looks the reference up through TypeRelation and
 * MarkedTree. Depending on the form of the reference, the lookup yields a class, a field, a
 * method, a constructor or a tree mark, and the result is kept in target. buildText then replaces
 * the displayed value with a qualified name and abbreviated argument letters. The flagged field
 * backs isEmpty, which asInlineTag uses to find the nearest flagged tag at or before a node.
 */
package app.javadoc;

import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.TreeNode;
import app.tree.TypedItem;
import app.types.DescriptorTypes;
import app.types.PathState;
import app.types.TypeRelation;
import naja.buffer.LinkNode;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XString;
import naja.table.XStringBuilder;

public class InlineTag extends ConstantNode {
	/**
	 * target holds this until resolve runs; clearActive reports it as null, the same as a failed
	 * lookup.
	 */
	private static final Object NO_VALUE = new Object();
	/**
	 * Has no state of its own and writes into the builder passed as target, so one instance serves
	 * every call.
	 */
	private static final PlainTextWriter textWriter = new PlainTextWriter();
	private static final XString BOOLEAN_NAME;
	private static final XString TRUE_NAME;
	private static final XString FALSE_NAME;
	/**
	 * name holds the dotted text before '#', or the whole reference when there is no '#'. argNames
	 * and argIndexes are parallel, with argIndexes holding each argument's array depth from
	 * parseArrayDims.
	 */
	private String name;
	private String member;
	private boolean hasArgs;
	private String[] argNames;
	private int[] argIndexes;
	private Object target = NO_VALUE;
	/**
	 * Set only by detach; resolve does not change it.
	 */
	private boolean resolved = false;
	public boolean flagged = false;

	/**
	 * Example: name "Foo", member "bar" and hasArgs give "Foo#bar(...)".
	 */
	public final String hasFlagTwo() {
		return this.name + "#" + this.member + (this.hasArgs ? "(...)" : "");
	}

	public final boolean hasFlagFour() {
		return this.resolved;
	}

	public final void detach() {
		this.resolved = true;
	}

	/**
	 * value is overwritten only when a target is found, so a failed lookup keeps the initial
	 * "name#member" text.
	 */
	public final void resolve(MarkedTree tree, TypeRelation relation, CacheItem cache, ClassInfo context) {
		Object found = this.resolveTarget(tree, relation, cache, context);
		this.target = found;
		if (this.target != null) {
			CharString text = this.buildText(found, cache, context);
			this.value = text;
		}

	}

	public final Object clearActive() {
		return this.target == NO_VALUE ? null : this.target;
	}

	/**
	 * Renders the found item. A tree node gives its handle and a class gives its qualified name. A
	 * field, method or constructor is shown bare when its owner is the context class, and
	 * otherwise prefixed by the owner's qualified name and a dot. An object of any other type
	 * keeps the current text.
	 */
	private CharString buildText(Object found, CacheItem cache, ClassInfo context) {
		if (found == null) {
			return null;
		} else {
			CharString text = this.getText();
			if (found instanceof TreeNode) {
				TreeNode node = (TreeNode) found;
				text = node.handle;
			} else if (found instanceof ClassInfo) {
				text = CharString
						.fromString(qualifiedName((ClassInfo) found, cache));
			} else if (found instanceof FieldItem) {
				FieldItem field = (FieldItem) found;
				ClassInfo owner = field.getItem();
				if (owner == null) {
					// An owner-less field, method or constructor gets this fixed text.
					text = CharString.fromString("impossible-oops");
				} else if (context != null && context == owner) {
					text = field.nameValue;
				} else {
					text = CharString
							.fromString(qualifiedName(owner, cache) + "."
									+ field.nameValue.toString());
				}
			} else if (found instanceof MethodItem) {
				MethodItem method = (MethodItem) found;
				ClassInfo owner = method.getItem();
				XString methodName = null;
				if (owner != null) {
					methodName = method.nameValue;
				}

				CharString args = methodArgText(method);
				// Example: a method "foo" whose writer output is "iS´" gives "foo( iS´ )", and one
				// with no arguments gives "foo()".
				String signature = methodName + (args == null ? "()" : "( " + args + " )");
				if (owner == null) {
					text = CharString.fromString("impossible-oops");
				} else if (context != null && context == owner) {
					text = CharString.fromString(signature);
				} else {
					text = CharString
							.fromString(qualifiedName(owner, cache) + "." + signature);
				}
			} else if (found instanceof TypedItem) {
				// Shown under the owner's simple name, with its own argument letters.
				TypedItem ctor = (TypedItem) found;
				ClassInfo owner = ctor.getItem();
				XString ctorName = null;
				if (owner != null) {
					ctorName = owner.simpleName;
				}

				CharString args = ctorArgText(ctor);
				String signature = ctorName + (args == null ? "()" : "( " + args + " )");
				if (owner == null) {
					text = CharString.fromString("impossible-oops");
				} else if (context != null && context == owner) {
					text = CharString.fromString(signature);
				} else {
					text = CharString
							.fromString(qualifiedName(owner, cache) + "." + signature);
				}
			}

			return text;
		}
	}

	/**
	 * Prefixes the alias and a dot unless the alias is null or is the same object as the cache's
	 * key.
	 */
	private static String qualifiedName(ClassInfo info, CacheItem cache) {
		boolean sameEnclosing = cache.getKey() == info.getAlias();
		return !sameEnclosing && info.getAlias() != null ? info.getAlias() + "."
				+ info.asType().toString() : info.asType().toString();
	}

	/**
	 * Null when the writer produced nothing, so callers print "()".
	 */
	private static CharString methodArgText(MethodItem method) {
		XStringBuilder builder = new XStringBuilder(10);
		DescriptorTypes.walkArguments(method.parameterType, textWriter, builder);
		return builder.length() == 0 ? null : builder.toCharString();
	}

	private static CharString ctorArgText(TypedItem ctor) {
		XStringBuilder builder = new XStringBuilder(10);
		DescriptorTypes.walkArguments(ctor.descriptor, textWriter, builder);
		return builder.length() == 0 ? null : builder.toCharString();
	}

	/**
	 * Chooses the lookup by which of name and member were parsed. A name alone is first tried as a
	 * class or tree mark when no argument list was given. Failing that, it is treated as a member,
	 * either of the context or of the class named before its last dot.
	 */
	private Object resolveTarget(MarkedTree tree, TypeRelation relation,
								 CacheItem cache, ClassInfo context) {
		if (cache == null && this.name == null) {
			return null;
		} else if (this.name != null && this.member == null) {
			if (!this.hasArgs) {
				Object value = lookupValue(tree, relation, cache, context, this.name);
				if (value != null) {
					return value;
				}
			}

			// 46 is '.'. Example: "java.util.List.size" splits into class "java.util.List" and
			// member "size", while "foo()" has no dot and is looked up as member "foo" of the
			// context.
			int dot = this.name.lastIndexOf(46);
			String prefix;
			String suffix;
			if (dot == -1) {
				if (context == null) {
					return null;
				}

				prefix = this.name;
				suffix = null;
			} else {
				prefix = this.name.substring(0, dot);
				suffix = this.name.substring(dot + 1, this.name.length());
			}

			ClassInfo owner;
			if (suffix == null) {
				owner = context;
			} else {
				ClassInfo found = findClass(tree, relation, cache, context, prefix);
				owner = found instanceof ClassInfo ? found : null;
				if (!(owner instanceof ClassInfo)) {
					return null;
				}
			}

			return (Object) resolveMethod(tree, relation, cache, owner,
					suffix == null ? prefix : suffix, this.hasArgs, this.argNames,
					this.argIndexes);
		} else if (this.name == null && this.member != null) {
			return context != null ? (Object) resolveMethod(tree, relation, cache, context,
					this.member, this.hasArgs, this.argNames, this.argIndexes)
					: null;
		} else if (this.name != null && this.member != null) {
			ClassInfo owner = findClass(tree, relation, cache, context, this.name);
			return owner instanceof ClassInfo
					? (Object) resolveMethod(tree, relation, cache, owner, this.member,
					this.hasArgs, this.argNames, this.argIndexes)
					: null;
		} else {
			return null;
		}
	}

	/**
	 * Tries a class first, then a mark in the tree under the interned text.
	 */
	private static Object lookupValue(MarkedTree tree, TypeRelation relation,
									  CacheItem cache, ClassInfo context, String text) {
		LinkNode found = findClass(tree, relation, cache, context, text);
		if (found == null) {
			found = tree.markFor(XString.intern(text));
		}

		return found;
	}

	/**
	 * Without a context, it takes the first type collected for the name. With a context, it tries
	 * lookupField (undotted names only), then resolveSimple, then resolveSuper, and accepts the
	 * first result only if it is a ClassInfo.
	 */
	private static ClassInfo findClass(MarkedTree tree, TypeRelation relation,
									   CacheItem cache, ClassInfo context, String text) {
		if (relation == null) {
			return null;
		} else {
			ObjectList results = null;
			if (context == null) {
				ObjectList types = new ObjectList(4);
				types.clear();
				relation.collectTypes(XString.intern(text), cache, types);
				return types.size() == 0 ? null : (ClassInfo) types.get(0);
			} else {
				if (text.indexOf(46) == -1) {
					results = relation.lookupField(context, XString.intern(text), null,
							null, false);
				}

				if (results == null || results.size() == 0) {
					results = relation.resolveSimple(XString.intern(text), context);
				}

				if (results == null || results.size() == 0) {
					results = relation.resolveSuper(XString.intern(text), null,
							(TypeRelation.Listener) null);
				}

				return results != null && results.size() != 0
						&& results.get(0) instanceof ClassInfo
						? (ClassInfo) results.get(0) : null;
			}
		}
	}

	/**
	 * Without an argument list, a field is tried before a method or constructor. With one, the
	 * argument types are resolved first, and a member named like the owner's simple name is looked
	 * up as a constructor.
	 */
	private static Item resolveMethod(MarkedTree tree, TypeRelation relation,
									  CacheItem cache, ClassInfo owner, String memberName,
									  boolean withArgs, String[] names, int[] dims) {
		if (owner == null) {
			return null;
		} else {
			Item item = null;
			if (!withArgs) {
				item = findField(tree, relation, owner, memberName);
				if (item != null) {
					return item;
				} else {
					item = findMember(tree, relation, owner, memberName);
					return item;
				}
			} else {
				PathState args = new PathState();
				args.clear();
				if (names != null) {
					args = buildArgs(tree, relation, cache, owner, names, dims, args);
					if (args == null) {
						return null;
					}
				}

				if (owner.simpleName != null && owner.simpleName.contentEquals(memberName)) {
					item = findCtor(tree, relation, owner, args);
				} else {
					item = findMethod(tree, relation, owner, memberName, args);
				}

				if (item != null) {
					return item;
				} else {
					// The fallback to a lookup that ignores arguments is taken only for an empty
					// "()" list; a failed match with listed types gives null.
					if (names == null) {
						item = findMember(tree, relation, owner, memberName);
					}

					return item;
				}
			}
		}
	}

	/**
	 * Expects names and dims of equal length, as parseArgs produces. Each interned name with a
	 * positive getType() is added as it is, and "true" or "false" are added as boolean. Any other
	 * name must resolve to a class from owner, or the whole build returns null.
	 */
	private static PathState buildArgs(MarkedTree tree, TypeRelation relation,
									   CacheItem cache, ClassInfo owner, String[] names, int[] dims,
									   PathState args) {
		args.clear();
		if (names == null) {
			return args;
		} else {
			for (int i = 0; i < names.length; ++i) {
				String argName = names[i];
				XString argType = XString.intern(argName);
				if (argType.getType() > 0) {
					args.add(argType, dims[i]);
				} else {
					if (argType != TRUE_NAME && argType != FALSE_NAME) {
						ClassInfo argClass = findClass(tree, relation, cache, owner, argName);
						if (argClass == null) {
							return null;
						}

						args.add(argClass, dims[i]);
					} else {
						args.add(BOOLEAN_NAME, dims[i]);
					}
				}
			}

			return args;
		}
	}

	/**
	 * Tries lookupMethod, then resolveDirect, and casts the first result to FieldItem.
	 */
	private static Item findField(MarkedTree tree, TypeRelation relation,
								  ClassInfo owner, String fieldName) {
		ObjectList results = relation.lookupMethod(owner, XString.intern(fieldName), null, null,
				false);
		if (results == null || results.size() == 0) {
			results = relation.resolveDirect(XString.intern(fieldName), owner);
		}

		return (FieldItem) (results != null && results.size() != 0 ? results.get(0) : null);
	}

	/**
	 * A name equal to the owner's simple name returns its constructors item; otherwise a method is
	 * looked up with null args.
	 */
	private static Item findMember(MarkedTree tree, TypeRelation relation,
								   ClassInfo owner, String memberName) {
		if (memberName != null && owner != null) {
			return owner.simpleName != null && owner.simpleName.contentEquals(memberName)
					? owner.constructors
					: findMethod(tree, relation, owner, memberName, null);
		} else {
			return null;
		}
	}

	private static Item findCtor(MarkedTree tree, TypeRelation relation,
								 ClassInfo owner, PathState args) {
		ObjectList results = relation.lookupMemberBounded(owner, args, null, null, false,
				false);
		return (Item) (results != null && results.size() != 0
				? (TypedItem) results.get(0) : null);
	}

	/**
	 * Tries lookupMemberIn, then resolveArgs, and casts the first result to MethodItem.
	 */
	private static Item findMethod(MarkedTree tree, TypeRelation relation,
								   ClassInfo owner, String methodName, PathState args) {
		ObjectList results = relation.lookupMemberIn(owner, XString.intern(methodName), args,
				null, null, false);
		if (results == null || results.size() == 0) {
			results = relation.resolveArgs(XString.intern(methodName), args, owner);
		}

		return (MethodItem) (results != null && results.size() != 0 ? results.get(0) : null);
	}

	public boolean isEmpty() {
		return this.flagged;
	}

	/**
	 * Returns node itself if it is an unflagged InlineTag. Otherwise it walks backwards from node
	 * to the nearest InlineTag whose flagged field is set, or returns null.
	 */
	public static InlineTag asInlineTag(LayoutNode node) {
		if (node instanceof InlineTag && !node.isEmpty()) {
			return (InlineTag) node;
		} else {
			LayoutNode current = node;

			while (current != null
					&& (!(current instanceof InlineTag) || !current.isEmpty())) {
				current = current.prevNode();
			}

			return current == null ? null : (InlineTag) current;
		}
	}

	public InlineTag(String name, String member, boolean hasArgs, String[] argNames, int[] argIndexes) {
		// Initial display text: "Foo#bar" for both parts, or just the name when member is null.
		super(name + (member != null ? "#" + member : ""));
		this.name = name;
		this.member = member;
		this.hasArgs = hasArgs;
		this.argNames = argNames;
		this.argIndexes = argIndexes;
	}

	static {
		// Used by buildArgs to add true or false literals as boolean.
		BOOLEAN_NAME = XString.intern("boolean");
		TRUE_NAME = XString.intern("true");
		FALSE_NAME = XString.intern("false");
	}

	// Writes the first letter of each argument type, followed by one accent per array dimension.
	private static final class PlainTextWriter
			extends DescriptorTypes.DescriptorVisitor {
		private static final XString ACCENT = XString.intern("´");

		/**
		 * Appends the first character of the type name, then one accent per array dimension.
		 */
		public void visitPrimitive(Object target, XString type, int dims) {
			XStringBuilder builder = (XStringBuilder) target;
			builder.append(XString.internFromRange(type, 0, 1));

			while (dims-- > 0) {
				builder.append(ACCENT);
			}

		}

		public void visitObject(Object target, XString type, int start, int end,
								int lastSeparator, int dims) {
			XStringBuilder builder = (XStringBuilder) target;
			// Starts after the last separator when there is one, so only the final segment's first
			// character is written.
			int from = lastSeparator == -1 ? start : lastSeparator + 1;
			builder.append(XString.internFromRange(type, from, 1));

			while (dims-- > 0) {
				builder.append(ACCENT);
			}

		}

		PlainTextWriter() {
		}
	}
}
