/*
 * Answers type questions for a model supplied by DescriptorTypes: whether a member is visible,
 * subclass and ancestor tests, assignability and primitive widening, and matching of compact
 * parameter descriptors against resolved types. Type facts come from context (DescriptorTypes).
 * Links between types come from graph (MatchCache) as CacheNode children; child 0 is read as the
 * superclass link, and the other children are searched only by the ancestor and path walks.
 * NameResolver and Matcher2 do name and member lookups, and an ExprMatcher built on first use
 * handles expression matching. Graph walks mark a node dirty while it is on the current path and
 * clear the mark on the way back, so nodes are clean again between calls. setVersion resets the
 * graph whenever the tree's version changes.
 */
package app.types;

import app.tree.ClassInfo;
import app.tree.Item;
import app.tree.MarkedTree;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectList;
import naja.table.XString;

public class TypeRelation {
    /**
     * Joined between an outer, super, interface or package name and a simple name to build the
     * qualified names that collectTypes probes.
     */
    private static final XString DOT_SEPARATOR = XString.intern(".");
    private static final XString JAVA_LANG_PACKAGE = XString.intern("java.lang");
    /**
     * Indexed by XString.getType() in getPrimitive. Types 0 and 1 give null, 5 gives long, 7 gives
     * float, 8 gives double and 2, 3, 4 and 6 give int, so getType must stay within 0 to 8.
     */
    private static final XString[] PRIMITIVE_DESCRIPTORS = {null, null, XString.intern("int"), XString.intern("int"), XString.intern("int"), XString.intern("long"), XString.intern("int"), XString.intern("float"), XString.intern("double")};
    public final DescriptorTypes context;
    public final MatchCache graph;
    final Matcher2 resolver;
    final NameResolver checker;
    /**
     * Starts at -1, so the first setVersion call resets the graph unless nextVersion itself
     * returns -1.
     */
    private int version = -1;
    /**
     * One visitor of each kind is shared by all calls; neither class holds any fields.
     */
    private final DescriptorTypes.ParamVisitor subtypeVisitor = new TypeRelation.SubtypeVisitor();
    private final DescriptorTypes.ParamVisitor superVisitor = new TypeRelation.SuperVisitor();
    String label = "";
    private ExprMatcher index = null;

    /**
     * Takes one version from the tree on each call and resets the graph only when that number
     * differs from the stored one, so calls that return the same number keep the cache.
     */
    public final void setVersion(MarkedTree tree) {
        int prev = this.version;
        this.version = tree.nextVersion();
        if (prev != this.version) {
            this.graph.reset();
        }

    }

    /**
     * SubtypeVisitor keeps only candidates that pass isAssignable and appends them with a plain
     * add, so duplicates are not filtered, unlike the SuperVisitor stages of the four-argument
     * overload.
     */
    public final void collectTypes(XString name, XString method, Object obj, ObjectList out) {
        this.context.walkTypes(name, method, this.subtypeVisitor, this, obj, out, null);
    }

    /**
     * Returns null without searching when either the owner info or the descriptor is null;
     * otherwise Matcher2.search does the work.
     */
    public final ObjectList lookupField(Object oInfo, XString desc, Object start, Object qualifier, boolean isStatic) {
        return oInfo != null && desc != null ? this.resolver.search(oInfo, desc, start, qualifier, isStatic) : null;
    }

    /**
     * Same null guard as lookupField, but the search goes through searchGuarded.
     */
    public final ObjectList lookupMethod(Object oInfo, XString desc, Object start, Object qualifier, boolean isStatic) {
        return oInfo != null && desc != null ? this.resolver.searchGuarded(oInfo, desc, start, qualifier, isStatic) : null;
    }

    /**
     * Null owner or name gives null; the PathState is passed to searchWithState unchanged.
     */
    public final ObjectList lookupMemberIn(Object owner, XString name, PathState state, Object start, Object qualifier, boolean extend) {
        return owner != null && name != null ? this.resolver.searchWithState(owner, name, state, start, qualifier, extend) : null;
    }

    /**
     * Only a null oInfo short-circuits here; the pattern comes from state rather than from a name.
     */
    public final ObjectList lookupMemberBounded(Object oInfo, PathState state, Object start, Object qualifier, boolean isStatic, boolean extend) {
        return oInfo == null ? null : this.resolver.searchPattern(oInfo, state, start, qualifier, isStatic, extend);
    }

    /**
     * Each resolve method from here to resolveDirect returns null for a null anchor before
     * reaching NameResolver.
     */
    public final ObjectList resolveSimple(XString name, Object anchor) {
        return anchor == null ? null : this.checker.resolveDirect(name, anchor);
    }

    public final ObjectList resolveWith(XString name, Object anchor, TypeRelation.Listener listener) {
        return anchor == null ? null : this.checker.resolveWithListener(name, anchor, listener);
    }

    /**
     * Unlike its neighbours, this method passes anchor on even when it is null, so the null case
     * is left to resolveCollect.
     */
    public final ObjectList resolveSuper(XString name, Object anchor, TypeRelation.Listener listener) {
        return this.checker.resolveCollect(name, anchor, listener);
    }

    public final ObjectList resolvePair(XString name, Object anchor, TypeRelation.Listener listener) {
        return anchor == null ? null : this.checker.resolveBackward(name, anchor, listener);
    }

    public final ObjectList resolveFamily(XString name, Object anchor, TypeRelation.Listener listener) {
        return anchor == null ? null : this.checker.resolveSimpleWithListener(name, anchor, listener);
    }

    public final ObjectList resolveArgs(XString name, PathState state, Object anchor) {
        return anchor == null ? null : this.checker.resolveSuffix(name, state, anchor);
    }

    public final ObjectList lookupFunction(XString name, PathState state, Object anchor, TypeRelation.Listener listener) {
        return anchor == null ? null : this.checker.resolveSuffixWith(name, state, anchor, listener);
    }

    public final ObjectList resolveDirect(XString name, Object anchor) {
        return anchor == null ? null : this.checker.resolveSimple(name, anchor);
    }

    /**
     * Resolves a simple type name as seen from src and stops at the first stage that adds
     * anything. The stages run in this order: members of src found by findChild; superNames
     * entries that endsWith accepts for the separator and name; the super name, or collectNamed
     * when there is none; each interface name; the outer name; and java.lang. Every stage except
     * collectNamed filters by visibility from context, the first directly and the rest through
     * SuperVisitor. result should be empty on entry, because a non-empty list ends the search
     * after the first stage.
     */
    final void collectTypes(XString name, Object src, Object context, ObjectList result) {
        XString[] implementements = this.context.superNames(src);
        XString[] aliases = this.context.interfaceNames(src);
        Object e = null;

        // findChild takes the previous hit as a cursor, starting from null, and the loop ends on
        // the first null it returns.
        while((e = this.context.findChild(src, name, e)) != null) {
            if(this.isAssignable(context, null, false, e)) {
                result.add(e);
            }
        }

        if(result.size() != 0) {
            return;
        }

        int i1;
        if(implementements != null) {
            for(i1 = 0; i1 < implementements.length; ++i1) {
                if(implementements[i1].endsWith(DOT_SEPARATOR, name)) {
                    this.context.walkMembers(implementements[i1], this.superVisitor, this, context, this.resolver, result);
                }
            }
        }

        if(result.size() != 0) {
            return;
        }

        XString superName = this.context.superName(src);
        if(superName != null) {
            // With a super name S the probe is S followed by the separator and name. Without one,
            // collectNamed searches src itself and skips the visibility filter.
            this.context.walkMembers(superName.concat(DOT_SEPARATOR, name), this.superVisitor, this, context, this.resolver, result);
        } else {
            this.context.collectNamed(src, name, result);
        }

        if(result.size() != 0) {
            return;
        }

        if(aliases != null) {
            for(i1 = 0; i1 < aliases.length; ++i1) {
                // Every interface name is probed before the size check, so matches from several
                // interfaces can gather in this one stage.
                this.context.walkMembers(aliases[i1].concat(DOT_SEPARATOR, name), this.superVisitor, this, context, this.resolver, result);
            }
        }

        if(result.size() != 0) {
            return;
        }

        XString declarations = this.context.outerName(src);
        if(declarations != null) {
            this.context.walkMembers(declarations.concat(DOT_SEPARATOR, name), this.superVisitor, this, context, this.resolver, result);
        }

        if(result.size() != 0) {
            return;
        }

        // The last stage prefixes java.lang, so String is probed as java.lang.String.
        this.context.walkMembers(JAVA_LANG_PACKAGE.concat(DOT_SEPARATOR, name), this.superVisitor, this, context, this.resolver, result);
        if(result.size() != 0) {
            return;
        }
    }

    /**
     * Same fallback order as the four-argument collectTypes, but without visibility filtering. As
     * a last resort the bare name itself is collected.
     */
    public final void collectTypes(XString name, Object ctx, ObjectList collector) {
        // A null name ends the call without adding anything.
        if (name == null) {
            return;
        }

        XString[] impl = this.context.superNames(ctx);
        XString[] iface = this.context.interfaceNames(ctx);
        // There is no findChild stage here, and every superNames entry that matches is collected
        // by collectOne without a visibility check.
        if (impl != null) {
            for (int i = 0; i < impl.length; i++) {
                if (impl[i].endsWith(DOT_SEPARATOR, name)) {
                    this.context.collectOne(impl[i], collector);
                }
            }
        }

        // Each nested size check stops at the first stage that added something. A collector that
        // was non-empty on entry gets nothing beyond this superNames stage.
        if (collector.size() == 0) {
            XString superName = this.context.superName(ctx);
            if (superName != null) {
                this.context.collectOne(superName.concat(DOT_SEPARATOR, name), collector);
            } else {
                this.context.collectNamed(ctx, name, collector);
            }

            if (collector.size() == 0) {
                if (iface != null) {
                    for (int i = 0; i < iface.length; i++) {
                        this.context.collectOne(iface[i].concat(DOT_SEPARATOR, name), collector);
                    }
                }

                if (collector.size() == 0) {
                    XString outerName = this.context.outerName(ctx);
                    if (outerName != null) {
                        this.context.collectOne(outerName.concat(DOT_SEPARATOR, name), collector);
                    }

                    if (collector.size() == 0) {
                        this.context.collectOne(JAVA_LANG_PACKAGE.concat(DOT_SEPARATOR, name), collector);
                        if (collector.size() == 0) {
                            // When every qualified probe fails, the bare name goes to collectOne
                            // as it is.
                            this.context.collectOne(name, collector);
                        }

                    }
                }
            }
        }
    }

    public final boolean isAssignable(Object source, Object anchor, boolean extend, Object target) {
        // Delegates with fuzzy false, so a protected constructor that fails the overlapsBounds
        // test is visible only when extend is set.
        return this.isAssignableWith(source, anchor, extend, false, target);
    }

    // Visibility check of target as seen from source, by target's modifiers.
    public final boolean isAssignableWith(Object source, Object anchor, boolean extend, boolean fuzzy, Object target) {
        boolean constructor = false;
        // Because of short-circuiting, constructor is computed only when target is not a member
        // and stays false for members. A target that is neither is reported through failTypeWith,
        // and the checks below still run.
        if (!this.context.isMember(target) && !(constructor = this.context.isConstructor(target))) {
            this.context.failTypeWith(target);
        }
        // A null source means there is no viewpoint, and that is treated as visible.
        if (source == null) {
            return true;
        }
        if (this.context.isPublic(target)) {
            return true;
        }
        if (this.context.isProtected(target)) {
            // A protected target with no declaring class is visible.
            Object declaring = this.context.declaringClassOf(target);
            if (declaring == null) {
                return true;
            }
            // A shared name key between source and target grants protected access before any
            // subclass test.
            if (this.overlapsBounds(source, target)) {
                return true;
            }
            // valueOf gives the next scope out from source. With none there is nothing to test
            // against declaring; the loop below keeps stepping outward with the same call.
            Object enclosing = this.context.valueOf(source);
            if (enclosing == null) {
                return false;
            }
            // A protected constructor that passed neither earlier test is visible only with extend
            // or fuzzy set. The subclass walk is not tried for constructors.
            if (constructor) {
                if (extend) {
                    return true;
                }
                if (fuzzy) {
                    return true;
                }
                return false;
            }
            boolean found = false;
            // The walk stops at the first enclosing scope that is a subclass of declaring. That
            // scope stays in enclosing and is used in the anchor check below.
            for (; enclosing != null; enclosing = this.context.valueOf(enclosing)) {
                if (this.isSubclassOf(enclosing, declaring)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
            // When an anchor is given and extend is unset, an instance member also needs the
            // anchor to be that enclosing scope or one of its subclasses. Static members skip this
            // check.
            if (anchor != null && !extend) {
                if (this.context.isStatic(target)) {
                    return true;
                }
                return anchor == enclosing || this.isSubclassOf(anchor, enclosing);
            }
            return true;
        }
        // A private target is visible only when source's scope has the same top-level class as the
        // target's declaring class.
        if (this.context.isPrivate(target)) {
            Object declaring = this.context.declaringClassOf(target);
            this.context.valueOf(source);
            return declaring != null && this.context.topLevelClassOf(declaring) == this.context.topLevelClassOfScope(source);
        }
        // A target that is neither public, protected nor private is decided by overlapsBounds
        // alone.
        return this.overlapsBounds(source, target);
    }

    /**
     * Checks whether two entries share a name key. The start name and the other name of each entry
     * are compared by identity in all four pairings, so either key of one matching either key of
     * the other is enough. If either entry lacks names, failTypeWith gets both joined with a comma
     * and the result is false.
     */
    public final boolean overlapsBounds(Object target, Object bound) {
        if (this.context.hasNames(target) && this.context.hasNames(bound)) {
            XString targetName = this.context.getNameStart(target);
            XString targetBridge = this.context.otherNameOf(target);
            XString boundName = this.context.getNameStart(bound);
            XString boundBridge = this.context.otherNameOf(bound);
            return targetName == boundName || targetName == boundBridge || targetBridge == boundName || targetBridge == boundBridge;
        } else {
            this.context.failTypeWith(target + ", " + bound);
            return false;
        }
    }

    /**
     * Puts each side in group 0 when plain and group 1 otherwise. Plain against non-plain holds
     * when the right side isNullable. Non-plain against non-plain uses the superclass chain. Any
     * pair with a plain right side uses isAncestor, which also requires the left side to be a
     * string type.
     */
    public final boolean isComparable(Object left, Object right) {
        int leftGroup = this.context.isPlainType(left) ? 0 : 1;
        int rightGroup = this.context.isPlainType(right) ? 0 : 1;
        if (leftGroup == 0) {
            return rightGroup != 0 ? this.context.isNullable(right) : this.isAncestor(left, right);
        } else if (rightGroup != 0) {
            return this.isSubclassOf(left, right);
        } else {
            return this.isAncestor(left, right);
        }
    }

    public final boolean checkAssignable(Object sub, Object sup, TypeRelation.Trail trail) {
        int subKind = this.context.isPlainType(sub) ? 0 : 1;
        int supKind = this.context.isPlainType(sup) ? 0 : 1;
        // setRoot also clears items, so each call starts with an empty path.
        trail.setRoot(sup);
        // A plain sub against a non-plain sup is decided by isNullable(sup) alone, and the trail
        // is told through onAdd only when that succeeds. Every other pair searches the graph.
        if (subKind == 0 && supKind != 0) {
            boolean out = this.context.isNullable(sup);
            if (out) {
                trail.onAdd(sub, sup);
            }

            return out;
        } else {
            CacheNode subNode = this.graph.match(sub);
            CacheNode supNode = this.graph.match(sup);
            return this.reachable(subNode, supNode, trail);
        }
    }

    /**
     * Depth-first search from start to end over every child link. dirty marks the nodes on the
     * current path so that cycles stop; it is cleared on return, so a node can be entered again
     * along another path. The search does not stop at the first hit, so every path to end is
     * explored. Null ends, or a node already on the path, give false.
     */
    private boolean reachable(CacheNode start, CacheNode end, TypeRelation.Trail index) {
        if (start != null && !start.dirty && end != null) {
            start.dirty = true;
            boolean out = false;
            CacheNode e = null;
            // Pushed before the children are visited and popped after them, so items holds the
            // path from the sub node down to the current node, without end.
            index.items.push(start.value);
            int i = 0;

            while((e = start.getChild(i++)) != null) {
                if (e == end || this.reachable(e, end, index)) {
                    out = true;
                    // onReset fires only when end is reached directly, not again as the recursion
                    // unwinds, so it fires once per distinct path.
                    if (e == end) {
                        index.onReset();
                    }
                }
            }

            index.items.pop();
            start.dirty = false;
            return out;
        } else {
            return false;
        }
    }

    /**
     * Both sides must be class types. hasPath follows only child 0 of each node, so only the
     * superclass chain is searched.
     */
    public final boolean isSubclassOf(Object sub, Object sup) {
        if (!this.context.isClassType(sub) || !this.context.isClassType(sup)) {
            return false;
        }
        CacheNode subNode = this.graph.match(sub);
        CacheNode supNode = this.graph.match(sup);
        return this.hasPath(subNode, supNode);
    }

    /**
     * Recursive walk along child 0 links. dirty stops loops: if A's child 0 is B and B's child 0
     * is A, asking for C returns false when A is met again, instead of recursing forever.
     */
    private boolean hasPath(CacheNode start, CacheNode end) {
        if (start != null && !start.dirty && end != null) {
            start.dirty = true;
            boolean out = start.getChild(0) == end || this.hasPath(start.getChild(0), end);
            start.dirty = false;
            return out;
        } else {
            return false;
        }
    }

    /**
     * True only when sup is sub's child 0, the direct superclass link; deeper ancestors do not
     * count.
     */
    public final boolean isDirectSubclass(Object sub, Object sup) {
        if (!this.context.isClassType(sub) || !this.context.isClassType(sup)) {
            return false;
        }
        CacheNode subNode = this.graph.match(sub);
        CacheNode supNode = this.graph.match(sup);
        return subNode.getChild(0) == supNode;
    }

    /**
     * Entries unknown to context give null, and plain types always give root. Otherwise the result
     * is child 0's value, or, when there is no child 0, null for nullable entries and root for the
     * rest.
     */
    public final Object getSuperclass(Object source) {
        if (!this.context.hasEntry(source)) {
            return null;
        }
        CacheNode sub = this.graph.match(source);
        if (this.context.isPlainType(source)) {
            return this.context.root();
        }
        CacheNode supClass = sub.getChild(0);
        if (supClass == null) {
            return this.context.isNullable(source) ? null : this.context.root();
        }
        return supClass.value;
    }

    /**
     * Adds root when there is no child 0 and the entry is not nullable, and child 0's value for
     * class types. Every other case adds the plain children through addInterfaces, which may add
     * several entries.
     */
    public final void addSuperclass(Object subInfo, ObjectList results) {
        if (!this.context.hasEntry(subInfo)) {
            return;
        }
        CacheNode subClass = this.graph.match(subInfo);
        if (subClass == null) {
            return;
        }
        CacheNode superClass = subClass.getChild(0);
        if (superClass == null) {
            if (this.context.isNullable(subInfo)) {
                return;
            }
            Object unk = this.context.root();
            if (unk != null) {
                results.add(unk);
            }
        } else if (this.context.isClassType(subInfo) && superClass.value != null) {
            results.add(superClass.value);
        } else {
            this.addInterfaces(subInfo, results);
        }

    }

    /**
     * Scans the children until getChild returns null and keeps those whose values are plain types;
     * child 0 is part of the scan.
     */
    public final void addInterfaces(Object source, ObjectList result) {
        CacheNode sub = this.graph.match(source);
        int i = 0;

        CacheNode it;
        while((it = sub.getChild(i++)) != null) {
            if (this.context.isPlainType(it.value)) {
                result.add(it.value);
            }
        }

    }

    /**
     * Only a string-type sub and a plain super are tested. The search follows every child, not
     * just child 0.
     */
    public final boolean isAncestor(Object subInfo, Object superInfo) {
        if (this.context.isStringType(subInfo) && this.context.isPlainType(superInfo)) {
            CacheNode subClass = this.graph.match(subInfo);
            CacheNode superClass = this.graph.match(superInfo);
            return this.hasAncestorPath(subClass, superClass);
        } else {
            return false;
        }
    }

    /**
     * Like reachable, but it stops at the first hit and records no path. dirty marks are still
     * cleared on the way back.
     */
    private boolean hasAncestorPath(CacheNode start, CacheNode end) {
        if (start != null && !start.dirty && end != null) {
            start.dirty = true;
            boolean out = false;
            CacheNode e = null;
            int i = 0;

            while((e = start.getChild(i++)) != null) {
                if (e == end || this.hasAncestorPath(e, end)) {
                    out = true;
                    break;
                }
            }

            start.dirty = false;
            return out;
        } else {
            return false;
        }
    }

    /**
     * Checks only sub's direct children, at any index, for the super node.
     */
    public final boolean isDirectlyInherits(Object subInfo, Object superInfo) {
        if (this.context.isStringType(subInfo) && this.context.isPlainType(superInfo)) {
            CacheNode subClass = this.graph.match(subInfo);
            CacheNode superClass = this.graph.match(superInfo);
            CacheNode e = null;
            int i = 0;

            while((e = subClass.getChild(i++)) != null) {
                if (e == superClass) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Gives null for a null or non-class entry and for a node without child 0.
     */
    final Object getFirstSuper(Object subInfo) {
        if (subInfo != null && this.context.isClassType(subInfo)) {
            CacheNode superClass = this.graph.match(subInfo).getChild(0);
            return superClass != null ? superClass.value : null;
        } else {
            return null;
        }
    }

    /**
     * A descriptor of type 0 is looked up as a simple name from anchorInfo and accepted only when
     * exactly one match comes back; zero or several matches give null. A descriptor of any other
     * type is returned unchanged.
     */
    public final Object resolveValue(XString descriptor, Object anchorInfo) {
        if (descriptor == null) {
            return null;
        }        Object out = null;
        if (descriptor.getType() == 0) {
            ObjectList result = this.resolveSimple(descriptor, anchorInfo);
            if (result != null && result.size() == 1) {
                out = result.get(0);
            }
        } else {
            out = descriptor;
        }

        return out;
    }

    /**
     * The ExprMatcher is created on first use and then shared by containsType, isIndexed and
     * resolvePair.
     */
    public final boolean containsType(Object descriptor) {
        if (this.index == null) {
            this.index = new ExprMatcher(this);
        }
        // A negative matchResultC means no match; zero or positive means found.
        return this.index.matchResultC(descriptor) < 0 ? false : true;
    }

    /**
     * Uses the caller's matcher instead of the shared index and leaves index unset if it was never
     * built.
     */
    public final boolean containsIn(ExprMatcher matcher, Object descriptor) {
        return matcher.matchResultC(descriptor) < 0 ? false : true;
    }

    public final boolean isIndexed(Object value) {
        if (this.index == null) {
            this.index = new ExprMatcher(this);
        }
        return this.index.matchResultD(value) < 0 ? false : true;
    }

    public final void resolvePair(Object val, Object suffix, TypeRelation.Listener listener) {
        if (this.index == null) {
            this.index = new ExprMatcher(this);
        }
        this.index.matchResultB(val, suffix, listener);
    }

    /**
     * Only entries that isInterfaceType accepts are looked up. They are cast to XString, so that
     * check must pass only for XString values.
     */
    public final Object getPrimitive(Object source) {
        return !this.context.isInterfaceType(source) ? null : PRIMITIVE_DESCRIPTORS[((XString) source).getType()];
    }

    /**
     * Picks the result by a fixed precedence: DOUBLE_TYPE, then FLOAT_TYPE, then LONG_TYPE, else
     * INT_TYPE. INT and LONG give LONG, FLOAT and LONG give FLOAT, and two INTs give INT. If
     * either side fails isInterfaceType the result is null.
     */
    public final Object getCommon(Object left, Object right) {
        if (this.context.isInterfaceType(left) && this.context.isInterfaceType(right)) {
            return left != DescriptorTypes.DOUBLE_TYPE && right != DescriptorTypes.DOUBLE_TYPE ? (left != DescriptorTypes.FLOAT_TYPE && right != DescriptorTypes.FLOAT_TYPE ? (left != DescriptorTypes.LONG_TYPE && right != DescriptorTypes.LONG_TYPE ? DescriptorTypes.INT_TYPE : DescriptorTypes.LONG_TYPE) : DescriptorTypes.FLOAT_TYPE) : DescriptorTypes.DOUBLE_TYPE;
        } else {
            return null;
        }
    }

    /**
     * The same type with the same dimension count is assignable at once; anything else goes to
     * isWidening. If either side fails isWideOrInstance, failType is reported and the result is
     * false.
     */
    public final boolean isAssignable(Object obj1, int dim1, Object obj2, int dim2) {
        if (this.context.isWideOrInstance(obj1, dim1) && this.context.isWideOrInstance(obj2, dim2)) {
            return obj1 == obj2 && dim1 == dim2 ? true : this.isWidening(obj1, dim1, obj2, dim2);
        } else {
            this.context.failType();
            return false;
        }
    }

    /**
     * Decides widening from nullInfo with ptrDiff array dimensions to wrapper with wrapperDiff
     * dimensions. The null type widens to any array or string type. Scalar class sources use the
     * superclass chain against class targets and isAncestor against plain targets. A scalar plain
     * source reaches a class target only when that target is a subtype of OBJECT_TYPE. Arrays
     * widen to subtypes of OBJECT, CLONEABLE or SERIALIZABLE, or to another array by removing one
     * dimension from each side.
     */
    public final boolean isWidening(Object nullInfo, int ptrDiff, Object wrapper, int wrapperDiff) {
        if (!this.context.isWideOrInstance(nullInfo, ptrDiff) && nullInfo != DescriptorTypes.NULL_TYPE && !this.context.isWideOrInstance(wrapper, wrapperDiff) && wrapper != DescriptorTypes.NULL_TYPE) {
            this.context.failType();
            return false;
        } else if (nullInfo == DescriptorTypes.NULL_TYPE) {
            return wrapperDiff > 0 || this.context.isStringType(wrapper);
        } else if (ptrDiff == 0 && this.context.isClassType(nullInfo)) {
            if (wrapperDiff == 0 && this.context.isClassType(wrapper)) {
                return this.isSubclassOf(nullInfo, wrapper);
            } else if (wrapperDiff == 0 && this.context.isPlainType(wrapper)) {
                return this.isAncestor(nullInfo, wrapper);
            } else {
                return false;
            }
        } else if (ptrDiff == 0 && this.context.isPlainType(nullInfo)) {
            if (wrapperDiff == 0 && this.context.isClassType(wrapper)) {
                return this.context.isSubtypeOf(wrapper, DescriptorTypes.OBJECT_TYPE);
            } else {
                return wrapperDiff == 0 && this.context.isPlainType(wrapper) ? this.isAncestor(nullInfo, wrapper) : false;
            }
        } else if (ptrDiff > 0) {
            if (wrapperDiff == 0 && this.context.hasEntry(wrapper) && this.context.isSubtypeOf(wrapper, DescriptorTypes.OBJECT_TYPE)) {
                return true;
            } else if (wrapperDiff == 0 && this.context.hasEntry(wrapper) && this.context.isSubtypeOf(wrapper, DescriptorTypes.CLONEABLE_TYPE)) {
                return true;
            } else if (wrapperDiff == 0 && this.context.hasEntry(wrapper) && this.context.isSubtypeOf(wrapper, DescriptorTypes.SERIALIZABLE_TYPE)) {
                return true;
            } else {
                // A with 2 dimensions to B with 1 becomes A with 1 to B with 0, which then takes
                // the scalar-target tests above. A with 1 to B with 1 becomes A to B and uses
                // isSubclassOf when both are class types.
                return wrapperDiff > 0 && this.context.isWideOrInstance(nullInfo, ptrDiff - 1) && this.context.isWideOrInstance(wrapper, wrapperDiff - 1) ? this.isWidening(nullInfo, ptrDiff - 1, wrapper, wrapperDiff - 1) : false;
            }
        } else {
            // A negative ptrDiff, or a scalar source that is neither a class nor a plain type,
            // ends here.
            return false;
        }
    }

    /**
     * Strict widening only: byte to short, int, long, float or double; short or char to int and
     * above; int to long, float or double; long to float or double; float to double. A type to
     * itself gives false, as does any other source. The equal case is handled in
     * isPrimitiveAssignable.
     */
    public final boolean isPrimitiveWidening(Object nullInfo, Object wrapper) {
        if (this.context.isClassLike(nullInfo) && this.context.isClassLike(wrapper)) {
            if (nullInfo == DescriptorTypes.BYTE_TYPE) {
                return wrapper == DescriptorTypes.SHORT_TYPE || wrapper == DescriptorTypes.INT_TYPE || wrapper == DescriptorTypes.LONG_TYPE || wrapper == DescriptorTypes.FLOAT_TYPE || wrapper == DescriptorTypes.DOUBLE_TYPE;
            } else if (nullInfo != DescriptorTypes.SHORT_TYPE && nullInfo != DescriptorTypes.CHAR_TYPE) {
                if (nullInfo == DescriptorTypes.INT_TYPE) {
                    return wrapper == DescriptorTypes.LONG_TYPE || wrapper == DescriptorTypes.FLOAT_TYPE || wrapper == DescriptorTypes.DOUBLE_TYPE;
                } else if (nullInfo == DescriptorTypes.LONG_TYPE) {
                    return wrapper == DescriptorTypes.FLOAT_TYPE || wrapper == DescriptorTypes.DOUBLE_TYPE;
                } else {
                    return nullInfo == DescriptorTypes.FLOAT_TYPE ? wrapper == DescriptorTypes.DOUBLE_TYPE : false;
                }
            } else {
                return wrapper == DescriptorTypes.INT_TYPE || wrapper == DescriptorTypes.LONG_TYPE || wrapper == DescriptorTypes.FLOAT_TYPE || wrapper == DescriptorTypes.DOUBLE_TYPE;
            }
        } else {
            this.context.failType();
            return false;
        }
    }

    /**
     * Equal type and dimensions are accepted first. Two scalar class-like types go through
     * isPrimitiveWidening, and every other mix goes through isWidening. The source may be the null
     * type, but the target may not.
     */
    public final boolean isPrimitiveAssignable(Object nullInfo, int ptrDiff, Object wrapper, int wrapperDiff) {
        if ((this.context.isReferenceOrObject(nullInfo) || nullInfo == DescriptorTypes.NULL_TYPE) && this.context.isReferenceOrObject(wrapper)) {
            if (nullInfo == wrapper && ptrDiff == wrapperDiff) {
                return true;
            } else if (ptrDiff == 0 && wrapperDiff == 0 && this.context.isClassLike(nullInfo) && this.context.isClassLike(wrapper)) {
                return this.isPrimitiveWidening(nullInfo, wrapper);
            } else {
                return this.isWidening(nullInfo, ptrDiff, wrapper, wrapperDiff);
            }
        } else {
            this.context.failType();
            return false;
        }
    }

    /**
     * index is cleared, then matchArgs fills it with one entry per element of info's label. On a
     * false return it holds only the entries parsed before the failure.
     */
    public final boolean matchesSignature(Object info, PathState index) {
        if (!this.context.isDescribed(info)) {
            this.context.failTypeWith(info);
            return false;
        } else {
            index.clear();
            return this.matchArgs(this.context.labelOfNode(info), info, index);
        }
    }

    /**
     * Parses a descriptor whose elements are either 0, a name and a ;, or a single code character,
     * each followed by one [ per array dimension. A code that primitiveNameFromChar knows gives
     * its primitive name; a name is resolved from source and must resolve to exactly one type.
     * Each element adds its type and dimension count to index. A null descriptor adds nothing and
     * returns true.
     */
    public final boolean matchArgs(XString descriptor, Object source, PathState index) {
        if (descriptor == null) {
            return true;
        } else {
            int len = descriptor.length();
            int i = 0;

            while (i < len) {
                int pos = i;
                char cur = descriptor.charAt(i);
                if (cur == '0') {
                    // Every 0 must be closed by a ;, because this scan has no length bound.
                    while (descriptor.charAt(i++) != ';') {
                        ;
                    }
                } else {
                    ++i;
                }

                int start = i;

                while (i < len && descriptor.charAt(i) == '[') {
                    ++i;
                }

                int arrays = i - start;
                XString prim = Item.primitiveNameFromChar(cur);
                Object out;
                if (prim != null) {
                    out = prim;
                } else {
                    // For 0Foo;[[ pos is 0 and start is 5, so Foo is cut from between the 0 and
                    // the ;, and the two [ give arrays = 2.
                    ObjectList refs = this.resolveSimple(descriptor.substring(pos + 1, start - 1), source);
                    if (refs != null && refs.size() == 1) {
                        out = refs.get(0);
                    } else {
                        out = null;
                    }
                }

                if (out == null) {
                    return false;
                }

                index.add(out, arrays);
            }

            return true;
        }
    }

    /**
     * Compares two descriptors by structure without resolving names. Each pair of elements must
     * have the same code and dimension count, and name elements must pass sameSimpleName, so a.Foo
     * and b.Foo match. Both strings must end together; if one is longer, the result is false.
     */
    public final boolean matchesDescriptor(XString first, XString second) {
        if (first == second) {
            return true;
        } else if (first != null && second != null) {
            int i = 0;
            int j = 0;
            int i_len = first.length();
            int j_len = second.length();

            while (i < i_len && j < j_len) {
                int pos1 = i;
                int pos2 = j;
                char c1 = first.charAt(i);
                char c2 = second.charAt(j);
                if (c1 != c2) {
                    return false;
                }

                if (c1 == '0') {
                    while (first.charAt(i++) != ';') {
                        ;
                    }

                    while (second.charAt(j++) != ';') {
                        ;
                    }
                } else {
                    ++i;
                    ++j;
                }

                int end1 = i;
                int end2 = j;

                while (i < i_len && first.charAt(i) == '[') {
                    ++i;
                }

                while (j < j_len && second.charAt(j) == '[') {
                    ++j;
                }

                if (i - end1 != j - end2) {
                    return false;
                }

                XString prim1 = Item.primitiveNameFromChar(c1);
                XString prim2 = Item.primitiveNameFromChar(c2);
                if (prim1 == null) {
                    XString n1 = first.substring(pos1 + 1, end1 - 1);
                    XString n2 = second.substring(pos2 + 1, end2 - 1);
                    if (!sameSimpleName(n1, n2)) {
                        return false;
                    }
                }
            }

            if (i == i_len && j == j_len) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Like matchesDescriptor, but name elements must also resolve to the same type by identity.
     * The first name is resolved from nullInfo and the second from wrapper, and each needs a
     * unique result. Every element, primitive or not, is appended to index with its dimension
     * count, so index gains one entry per element matched.
     */
    public final boolean matchDescriptorPair(Object nullInfo, XString first, PathState index, Object wrapper, XString second) {
        if (first == second) {
            return true;
        } else if (first != null && second != null) {
            Object out = null;
            int ptrDiff = 0;
            int i = 0;
            int j = 0;
            int k = 0;
            int i_len = first.length();
            int j_len = second.length();

            while (i < i_len && j < j_len) {
                int pos1 = i;
                int pos2 = j;
                char c1 = first.charAt(i);
                char c2 = second.charAt(j);
                if (c1 != c2) {
                    return false;
                }

                if (c1 == '0') {
                    while (first.charAt(i++) != ';') {
                        ;
                    }

                    while (second.charAt(j++) != ';') {
                        ;
                    }
                } else {
                    ++i;
                    ++j;
                }

                int end1 = i;
                int end2 = j;

                while (i < i_len && first.charAt(i) == '[') {
                    ++i;
                }

                while (j < j_len && second.charAt(j) == '[') {
                    ++j;
                }

                ptrDiff = i - end1;
                if (ptrDiff != j - end2) {
                    return false;
                }

                XString primC1 = Item.primitiveNameFromChar(c1);
                XString primC2 = Item.primitiveNameFromChar(c2);
                if (primC1 != null) {
                    out = primC1;
                } else {
                    XString klassName1 = first.substring(pos1 + 1, end1 - 1);
                    XString klassName2 = second.substring(pos2 + 1, end2 - 1);
                    if (!sameSimpleName(klassName1, klassName2)) {
                        return false;
                    }

                    // A non-null entry at position k is used in place of resolving the first name.
                    out = index.getObject(k);
                    ObjectList in;
                    if (out == null) {
                        in = this.resolveSimple(klassName1, nullInfo);
                        if (in == null || in.size() != 1) {
                            return false;
                        }

                        out = in.get(0);
                    }

                    in = this.resolveSimple(klassName2, wrapper);
                    if (in == null || in.size() != 1) {
                        return false;
                    }

                    if (in.get(0) != out) {
                        return false;
                    }
                }

                index.add(out, ptrDiff);
                ++k;
            }

            if (i == i_len && j == j_len) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Identical objects match, and two different names that both lack a dot never match. Otherwise
     * the text after each last dot is compared, first by length and then by identity. For a.b.Foo
     * against Foo the tails both have length 3, so the substring Foo is compared with == to Foo.
     */
    private static boolean sameSimpleName(XString first, XString second) {
        if (first == second) {
            return true;
        } else {
            int lastIndexFirst = first.lastIndexOf('.');
            int lastIndexSecond = second.lastIndexOf('.');
            if (lastIndexFirst == -1 && lastIndexSecond == -1) {
                return false;
            } else {
                int firstLen = lastIndexFirst == -1 ? first.length() : first.length() - lastIndexFirst - 1;
                int secondLen = lastIndexSecond == -1 ? second.length() : second.length() - lastIndexSecond - 1;
                if (firstLen != secondLen) {
                    return false;
                } else {
                    XString firstName = lastIndexFirst == -1 ? first : first.substring(lastIndexFirst + 1, first.length());
                    XString secondName = lastIndexSecond == -1 ? second : second.substring(lastIndexSecond + 1, second.length());
                    return firstName == secondName;
                }
            }
        }
    }

    /**
     * Checks the entries already in index against second. Element j must have the recorded
     * dimension count and resolve to the recorded type by identity, and here the first of
     * resolveSimple's results is taken rather than requiring exactly one. first only takes part in
     * the identity and null tests. The result is true only when the entries and the descriptor run
     * out together.
     */
    public final boolean matchDescriptorPair(PathState index, XString first, Object anchor, XString second) {
        if (first == second) {
            return true;
        } else if (first != null && second != null) {
            int len = second.length();
            int i = 0;
            int j = 0;
            int count = index.size();

            for (; j < count && i < len; ++j) {
                int pos = i;
                char cur = second.charAt(i);
                if (cur == '0') {
                    while (second.charAt(i++) != ';') {
                        ;
                    }
                } else {
                    ++i;
                }

                int start = i;

                while (i < len && second.charAt(i) == '[') {
                    ++i;
                }

                Object recorded = index.getObject(j);
                if (index.getInt(j) != i - start) {
                    return false;
                }

                XString prim = Item.primitiveNameFromChar(cur);
                Object out;
                if (prim != null) {
                    out = prim;
                } else {
                    ObjectList refs = this.resolveSimple(second.substring(pos + 1, start - 1), anchor);
                    if (refs != null && refs.size() != 0) {
                        out = refs.get(0);
                    } else {
                        out = null;
                    }
                }

                if (recorded != out) {
                    return false;
                }
            }

            return j == count && i == len;
        } else {
            return false;
        }
    }

    /**
     * Checks recorded argument entries against a parameter descriptor without resolving names. A
     * null descriptor matches only an empty index, and an empty index never matches a non-null
     * descriptor.
     */
    public final boolean matchesLabel(PathState index, XString descriptor) {
        if (descriptor == null) {
            return index.size() == 0;
        } else if (index.size() == 0) {
            return descriptor == null;
        } else {
            Object out = null;
            int j = 0;
            int i_len = descriptor.length();
            int i = 0;

            for(int j_len = index.size(); j < j_len && i < i_len; ++j) {
                int pos = i;
                char c2 = descriptor.charAt(i);
                if (c2 == '0') {
                    while(descriptor.charAt(i++) != ';') {
                        ;
                    }
                } else {
                    ++i;
                }

                int a = i;

                while(i < i_len && descriptor.charAt(i) == '[') {
                    ++i;
                }

                out = index.getObject(j);
                int arrays = index.getInt(j);
                int declArrays = i - a;
                XString prim = Item.primitiveNameFromChar(c2);
                // For a code element, a class-like argument must match the dimension count. A
                // scalar parameter rejects array arguments and arguments that are not class-like.
                // A class-like argument that differs from prim must also pass
                // isPrimitiveAssignable.
                if (prim != null) {
                    boolean klassName = this.context.isClassLike(out);
                    if (klassName && arrays != declArrays) {
                        return false;
                    }

                    if (declArrays == 0 && (arrays != 0 || !klassName)) {
                        return false;
                    }

                    if (klassName && out != prim && !this.isPrimitiveAssignable(out, arrays, prim, declArrays)) {
                        return false;
                    }
                } else if (arrays == 0 && this.context.isClassLike(out)) {
                    return false;
                }
            }

            return j == index.size() && i == i_len;
        }
    }

    /**
     * context is set before the helpers are built. Each helper receives this, so any of them that
     * reads context while it is being built finds it already set.
     */
    public TypeRelation(DescriptorTypes types) {
        this.context = types;
        this.checker = new NameResolver(this);
        this.resolver = new Matcher2(this);
        this.graph = new MatchCache(this);
    }

    /**
     * ctx must be the TypeRelation and args an ObjectList. Each param visible from meta is
     * appended with a plain add.
     */
    public static class SubtypeVisitor extends DescriptorTypes.ParamVisitor {
        public final void visit(Object param, Object ctx, Object meta, Object args, Object context) {
            if (((TypeRelation) ctx).isAssignable(meta, null, false, param)) {
                ((ObjectList) args).add(param);
            }

        }
    }

    /**
     * Base class with empty callbacks; subclasses override the hooks they need. onResolved is
     * final, so it cannot be overridden. index starts at -1.
     */
    public static class Listener {
        public int index = -1;

        public void onEnter(int op, ObjectList meta) {
        }

        public void onExit(int op, ObjectList meta) {
        }

        public void onLink(Object target, Object fwd) {
        }

        public void onUnlink(Object target, Object fwd) {
        }

        public void onDescriptor(int param, XString descriptor) {
        }

        public void onMember(int param, ObjectList meta) {
        }

        public void onIndex(int index) {
        }

        public void onCandidate(Object target, ObjectList meta) {
        }

        public final void onResolved(Object obj, ObjectList list) {
        }

        public void onSkip(Object target, ObjectList meta) {
        }

        public void onFinish(Object obj, ObjectList list) {
        }

        public void onPair(Object param, Object index, ObjectList meta) {
        }

        public void onPairDone(Object param, Object index, ObjectList meta) {
        }
    }

    /**
     * Uses the same visibility filter as SubtypeVisitor, but each hit goes into the context
     * argument through Matcher2.addUnique instead of into args.
     */
    public static class SuperVisitor extends DescriptorTypes.ParamVisitor {
        public final void visit(Object param, Object ctx, Object meta, Object args, Object context) {
            if (((TypeRelation) ctx).isAssignable(meta, null, false, param)) {
                Matcher2.addUnique((ObjectList) context, param);
            }

        }
    }

    /**
     * Receives the results of checkAssignable. root is the target passed to setRoot, items is the
     * path stack that reachable pushes and pops, onReset fires each time a path reaches the
     * target, and onAdd fires when the plain-to-nullable case succeeds.
     */
    public static class Trail {
        protected Object root;
        public final ObjectCache items = new ObjectCache(100);

        /**
         * Clearing here drops any path left over from an earlier query.
         */
        public final void setRoot(Object node) {
            this.items.clear();
            this.root = node;
        }

        /**
         * Prints each path entry along with the current size. Every item must be a ClassInfo, or
         * the cast fails.
         */
        public final void dump() {
            for(int i = 0; i < this.items.size(); ++i) {
                System.out.println(i + "." + ((ClassInfo)this.items.get(i)).simpleName + ", " + this.items.size());
            }
        }

        /**
         * Called by reachable while items still holds the path that led to the target, so an
         * override can copy the path at that point.
         */
        public void onReset() {
        }

        /**
         * Called with sub and sup, only from the plain-to-nullable branch of checkAssignable.
         */
        public void onAdd(Object source, Object target) {
        }
    }
}
