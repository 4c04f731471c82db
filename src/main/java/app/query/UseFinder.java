/*
 * Prepares a set of program elements and filters token accesses against them, passing matches to a
 * Query. Each visit method ORs a bit for the element's name into flags (1 field, 2 method, 4
 * class, 8 TypedItem). It then pulls candidate scopes for that name from the PageCache in two
 * passes through the shared pending list, marks the element as seen, and keeps the candidates that
 * pass access and type checks in directUses. The matches predicates read those bits back for a
 * token. onVisit and onAccessDetailed forward accesses to seen elements to the sink as
 * OrderedMatch values, and with a CallsViaOverriddenQuery, overriding methods mapped by
 * visitOverridingMethods also reach that extra query.
 */
package app.query;

import app.types.TypeRelation;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.LinkedInfo;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.Token;
import app.tree.TypedItem;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.buffer.ObjectMap;
import naja.table.ByteTable;
import naja.table.XString;
import app.cache.PageCache;

/**
 * UseFinder finds uses of things.
 */
public class UseFinder extends WalkListener {

    public UseFinder(Query cuiquery1, MarkedTree tree) {
        this(cuiquery1, null, tree);
    }

    /**
     * pending and scratch are single buffers reused by every visit and every emitted access.
     */
    public UseFinder(Query cuiquery1, CallsViaOverriddenQuery cuioverridingmethodsquery, MarkedTree tree) {
        cachedResults = null;
        flagged2 = false;
        visitCount = 0;
        matchCount = 0;
        scratch = new TokenNameFormatter.Selection();
        sink = cuiquery1;
        extraSink = cuioverridingmethodsquery;
        walker = tree.getSubscriptions();
        matcher = tree.acquireHelper();
        flags = new ByteTable();
        directUses = new ObjectHashMap(2000);
        seenMap = new ObjectHashMap(500);
        pending = new ObjectList(3000);
    }

    protected final void onVisit(Token chord, Object obj, int i) {
        onAccessDetailed(chord, obj, i, false, null, 0, 0, 0);
    }

    /**
     * Receives additional multiline info: for multiline uses the given scope
     * and positions are stored, otherwise they are taken from the token.
     */
    public final void onAccessDetailed(Token chord, Object item, int i, boolean multiline, CacheItem scopeBlock, int intvalue1, int start, int end) {
        // Every access goes to the main query first; the extra query, when present, is then tried
        // with the same data.
        countAccess(chord, item, i, multiline, scopeBlock, intvalue1, start, end);
        if (extraSink != null) {
            notifyWatcher(chord, item, i, multiline, scopeBlock, intvalue1, start, end);
            return;
        }
    }

    /**
     * Notify whoever's interested in calls-via-overriding
     * about a found MethodItem match.
     */
    private void notifyWatcher(Token chord, Object item, int i, boolean multiline, CacheItem scopeBlock, int intvalue1, int start, int end) {
        if (extraSink != null) {
            if (cachedResults == null) {
                return;
            }
            // Only kind 25 accesses to a MethodItem recorded in cachedResults are forwarded,
            // always as type 0. Until visitOverridingMethods creates cachedResults, nothing is
            // forwarded.
            if (i == 25 && (item instanceof MethodItem)) {
                Object obj1 = cachedResults.get(item);
                if (obj1 == null) {
                    return;
                }
                emitAccess(extraSink, chord, item, 0, multiline, scopeBlock, intvalue1, start, end);
                return;
            }
        }
    }

    /** Counts each access and passes on only those to items that were prepared. */
    private void countAccess(Token chord, Object item, int i, boolean multiline, CacheItem scopeBlock, int intvalue1, int start, int end) {
        visitCount++;
        if (!isSeen(item)) {
            return;
        }
        matchCount++;
        // visitCount also counts dropped accesses, so the two counters differ by the number
        // dropped. Kinds above 31 fold to 0, e.g. 40 is sent as 0 while 31 stays 31.
        if (i > 31) {
            i = 0;
        }
        emitAccess(sink, chord, item, i, multiline, scopeBlock, intvalue1, start, end);
    }

    private void emitAccess(Query cuiquery1, Token chord, Object item, int type, boolean multiline, CacheItem scopeBlock, int intvalue1, int start, int end) {
        // A single-line access takes its scope from the token, and its text from
        // TokenNameFormatter into scratch, and is dropped when the token has no scope. A multiline
        // access uses the caller's scope and positions unchanged.
        if (!multiline) {
            CacheItem scope = chord.hasFlagFour();
            if (scope == null) {
                return;
            }
            TokenNameFormatter.visitToken(scratch.reset(), chord);
            cuiquery1.addUse(scope, new OrderedMatch(type, scratch.value, scratch.kind, chord.clearRow()));
            return;
        } else {
            cuiquery1.addUse(scopeBlock, new OrderedMatch(type, intvalue1, start, end));
            return;
        }
    }

    public boolean wantsTypeUses(Token chord) {
        return flagged2;
    }

    public boolean matchesClassName(Token chord) {
        // 20 is bits 4 and 16, so a name prepared by visitClass matches. The other predicates work
        // the same way: 28 adds typed items, 12 is classes or typed items, 21 adds fields, 23 adds
        // fields and methods.
        return (flags.get(chord.getNextBar()) & 20) != 0;
    }

    public boolean matchesTypeName(Token chord) {
        return (flags.get(chord.getNextBar()) & 28) != 0;
    }

    public boolean matchesTypedOrClassName(Token chord) {
        return (flags.get(chord.getNextBar()) & 12) != 0;
    }

    public boolean matchesClassOrFieldName(Token chord) {
        return (flags.get(chord.getNextBar()) & 21) != 0;
    }

    public boolean matchesFieldName(Token chord) {
        return (flags.get(chord.getNextBar()) & 1) != 0;
    }

    /**
     * Example: a name prepared by both visitField and visitMethod holds 3. 3 & 23 is nonzero, so
     * this returns true, while matchesTypedOrClassName gives 3 & 12 = 0 and returns false.
     */
    public boolean matchesMemberName(Token chord) {
        return (flags.get(chord.getNextBar()) & 23) != 0;
    }

    public boolean matchesMethodName(Token chord) {
        return (flags.get(chord.getNextBar()) & 2) != 0;
    }

    /**
     * An element is seen only after prepareUse found at least one candidate for it; accesses to
     * other elements are dropped.
     */
    final boolean isSeen(Object obj) {
        return seenMap.get(obj) != null;
    }

    public final void visitField(FieldItem fieldinfo) {
        flags.or(fieldinfo.nameValue, FLAG_ONE);
        // The first pass takes scopes flagged with bit 1 for this name as single-line candidates.
        // The second takes scopes matching bits 2 and 1, which fields treat as multiline.
        // Cancellation is checked after each pass.
        pending.clear();
        applyFlag(walker, fieldinfo.nameValue, pending);
        prepareUse(fieldinfo, fieldinfo.item, fieldinfo.getScope(), pending, matcher, false);
        if (sink.isCancelled()) {
            return;
        }
        pending.clear();
        applyFlagPair(walker, fieldinfo.nameValue, pending);
        prepareUse(fieldinfo, fieldinfo.item, fieldinfo.getScope(), pending, matcher, true);
        if (sink.isCancelled()) {
            return;
        }
    }

    public final void visitTypedItem(TypedItem import1) {
        flags.or(import1.nameValue, FLAG_EIGHT);
        // From here on, wantsTypeUses reports true for every token. Unlike fields and methods,
        // both passes here use the single-line rules.
        flagged2 = true;
        pending.clear();
        applyFlag(walker, import1.nameValue, pending);
        prepareUse(import1, import1.item, import1.getScope(), pending, matcher, false);
        if (sink.isCancelled()) {
            return;
        }
        pending.clear();
        applyFlagPair(walker, import1.nameValue, pending);
        prepareUse(import1, import1.item, import1.getScope(), pending, matcher, false);
        if (sink.isCancelled()) {
            return;
        }
    }

    public final void visitMethod(MethodItem methodinfo) {
        flags.or(methodinfo.nameValue, FLAG_TWO);
        pending.clear();
        applyFlag(walker, methodinfo.nameValue, pending);
        prepareUse(methodinfo, methodinfo.item, methodinfo.getScope(), pending, matcher, false);
        if (sink.isCancelled()) {
            return;
        }
        pending.clear();
        applyFlagPair(walker, methodinfo.nameValue, pending);
        prepareUse(methodinfo, methodinfo.item, methodinfo.getScope(), pending, matcher, true);
        if (sink.isCancelled()) {
            return;
        }
    }

    /**
     * Visit a single Class.
     */
    public final void visitClass(ClassInfo classinfo) {
        // Anonymous classes and special arrays set no flag bit. A class is looked up by simple
        // name, with its enclosing class used for relation checks and its binding as its scope.
        if (classinfo.isAnonymousClass() || classinfo.isSpecialArray()) {
            return;
        }
        flags.or(classinfo.simpleName, FLAG_FOUR);
        flagged2 = true;
        pending.clear();
        applyFlag(walker, classinfo.simpleName, pending);
        prepareUse(classinfo, classinfo.getEnclosingClass(), classinfo.getBinding(), pending, matcher, false);
        if (sink.isCancelled()) {
            return;
        }
        pending.clear();
        applyFlagPair(walker, classinfo.simpleName, pending);
        prepareUse(classinfo, classinfo.getEnclosingClass(), classinfo.getBinding(), pending, matcher, false);
        if (sink.isCancelled()) {
            return;
        }
    }

    public final void visitMembers(ClassInfo classinfo) {
        if (classinfo.isAnonymousClass() || classinfo.isSpecialArray()) {
            return;
        }
        // Each of the three chains is followed through getOwner(), and each link is cast to the
        // type its chain holds.
        for (Item item = classinfo.constructors; item != null; item = item.getOwner()) {
            visitTypedItem((TypedItem)item);
        }
        for (Item item = classinfo.methods; item != null; item = item.getOwner()) {
            visitMethod((MethodItem)item);
        }
        for (Item item = classinfo.fields; item != null; item = item.getOwner()) {
            visitField((FieldItem)item);
        }
        return;
    }

    public final void visitStatements(CacheItem blockScopeGroup) {
        for (LinkedInfo linkedobject = blockScopeGroup.getChildren(); linkedobject != null; linkedobject = linkedobject.getNextSibling()) {
            visitNode(linkedobject);
        }

    }

    public final void visitNode(LinkedInfo linkedobject) {
        visitNodeDeep(linkedobject, true);
    }

    public final void visitNodeDeep(LinkedInfo linkedobject, boolean recursive) {
        if (linkedobject instanceof ClassInfo) {
            ClassInfo classinfo = (ClassInfo)linkedobject;
            // A special array class ends the walk here, including everything nested in it. An
            // anonymous class, or recursive set to false, skips only visitClass; its members and
            // its children, always visited with recursive true, are still handled.
            if (classinfo.isSpecialArray()) {
                return;
            }
            if (!classinfo.isAnonymousClass() && recursive) {
                visitClass(classinfo);
            }
            for (Item item = classinfo.constructors; item != null; item = item.getOwner()) {
                visitTypedItem((TypedItem)item);
            }
            for (Item item = classinfo.methods; item != null; item = item.getOwner()) {
                visitMethod((MethodItem)item);
            }
            for (Item item = classinfo.fields; item != null; item = item.getOwner()) {
                visitField((FieldItem)item);
            }
        }
        for (LinkedInfo linkedobject1 = linkedobject.getFirstChild(); linkedobject1 != null; linkedobject1 = linkedobject1.getNextSibling()) {
            visitNodeDeep(linkedobject1, true);
        }

    }

    private static void applyFlag(PageCache walkstate, XString name, ObjectList list) {
        walkstate.forEachFlaggedRemove(name, list, FLAG_ONE);
    }

    private static void applyFlagPair(PageCache walkstate, XString xstring, ObjectList list) {
        walkstate.forEachMatching(xstring, list, FLAG_TWO, FLAG_ONE);
    }

    private void prepareUse(Object obj, ClassInfo classinfo, CacheItem scope, ObjectList list, TypeRelation typerelation, boolean multiline) {
        // With no candidates, the element is not registered as seen; otherwise it is added once,
        // and a repeat keeps the first entry.
        if (list == null || list.size() <= 0) {
            return;
        }
        ObjectHashMap objecthashmap1 = seenMap;
        Object obj1 = objecthashmap1.get(obj);
        if (obj1 == null) {
            objecthashmap1.put(obj, obj);
        }
        collectUses(obj, classinfo, scope, list, typerelation, multiline);
    }

    private void collectUses(Object obj, ClassInfo classinfo, CacheItem scope, ObjectList list, TypeRelation typerelation, boolean multiline) {
        ObjectHashMap objecthashmap1 = directUses;
        int added = 0;
        if (list == null || list.size() <= 0) {
            return;
        }
        // Stops early when the sink is cancelled. j and k record the class-relation scan: 0 means
        // not yet scanned, 1 found, -1 not found, so a protected member reuses the multiline scan.
        for (int i = 0; i < list.size() && !sink.isCancelled(); i++) {
            CacheItem candidate = (CacheItem)list.get(i);
            boolean flag2 = typerelation.overlapsBounds(obj, candidate);
            int j = 0;
            int k = 0;
            boolean flag1 = false;
            // A multiline candidate whose bounds do not overlap the element must contain, below
            // one of its children, a class comparable to the element's class. Otherwise it is
            // skipped before any access check.
            if (multiline && !flag2) {
                for (LinkedInfo linkedobject = candidate.getChildren(); linkedobject != null; linkedobject = linkedobject.getNextSibling()) {
                    if (canReduceLink(linkedobject, classinfo, typerelation)) {
                        flag1 = true;
                        break;
                    }
                }
                j = k = flag1 ? 1 : -1;
                if (!flag1) {
                    continue;
                }
            }
            // Private keeps only the element's own scope, protected keeps overlapping candidates
            // or those holding a comparable class, and public keeps all remaining candidates. Any
            // other access keeps only overlapping ones. Example: a protected single-line element
            // without overlap runs the scan below and is skipped when k becomes -1.
            if (typerelation.context.isPrivate(obj)) {
                if (candidate != scope) {
                    continue;
                }
            } else if (typerelation.context.isProtected(obj)) {
                if (!flag2) {
                    if (j == 0) {
                        for (LinkedInfo linkedobject1 = candidate.getChildren(); linkedobject1 != null; linkedobject1 = linkedobject1.getNextSibling()) {
                            if (canReduceLink(linkedobject1, classinfo, typerelation)) {
                                flag1 = true;
                                break;
                            }
                        }

                        k = flag1 ? 1 : -1;
                    }
                    if (k == -1) {
                        continue;
                    }
                }
            } else if (!typerelation.context.isPublic(obj) && !flag2) {
                continue;
            }
            // directUses is shared by all prepared elements, so a scope already added for another
            // element is not added again.
            if (objecthashmap1.put(candidate, candidate) == null) {
                added++;
            }
        }

    }

    /**
     * Whether this node or any node nested in it is a class related to the given class.
     */
    private static boolean canReduceLink(LinkedInfo linkedobject, ClassInfo classinfo, TypeRelation typerelation) {
        if (linkedobject instanceof ClassInfo && typerelation.isComparable(linkedobject, classinfo)) {
            return true;
        }
        for (LinkedInfo linkedobject1 = linkedobject.getFirstChild(); linkedobject1 != null; linkedobject1 = linkedobject1.getNextSibling()) {
            if (canReduceLink(linkedobject1, classinfo, typerelation)) {
                return true;
            }
        }

        return false;
    }

    public final void visitOverridingMethods(MethodItem target, ObjectList list) {
        // Creating cachedResults here turns on forwarding in notifyWatcher, even when list is
        // null.
        if (cachedResults == null) {
            cachedResults = new ObjectMap(200);
        }
        // The target must already be prepared with at least one candidate, for example by
        // visitMethod; otherwise a RuntimeException is thrown.
        if (!isSeen(target)) {
            throw new RuntimeException("first tell to prepareQueryWantMethodUses");
        }
        if (list == null) {
            return;
        }
        int i = list.size();
        for (int j = 0; j < i; j++) {
            MethodItem methodinfo = (MethodItem)list.get(j);
            if (methodinfo != null) {
                visitPair(methodinfo, target);
            }
        }

    }

    /**
     * Uses the same two passes as visitMethod, but maps each overriding method to the target
     * instead of marking it seen. Unless it was prepared elsewhere, its accesses reach only the
     * extra query.
     */
    private final void visitPair(MethodItem methodinfo, MethodItem methodinfo1) {
        pending.clear();
        applyFlag(walker, methodinfo.nameValue, pending);
        addResult(methodinfo1, methodinfo, methodinfo.item, methodinfo.getScope(), pending, matcher, false);
        if (sink.isCancelled()) {
            return;
        }
        pending.clear();
        applyFlagPair(walker, methodinfo.nameValue, pending);
        addResult(methodinfo1, methodinfo, methodinfo.item, methodinfo.getScope(), pending, matcher, true);
        if (sink.isCancelled()) {
            return;
        }
    }

    /**
     * Remembers the method the target was reached from, then collects the target's uses.
     */
    private final void addResult(MethodItem methodinfo, Object obj, ClassInfo classinfo, CacheItem scope, ObjectList list, TypeRelation typerelation, boolean multiline) {
        // An empty candidate list leaves no mapping, so accesses to that method are not forwarded.
        if (list == null || list.size() <= 0) {
            return;
        } else {
            cachedResults.put(obj, methodinfo);
            collectUses(obj, classinfo, scope, list, typerelation, multiline);
            return;
        }
    }

    static final boolean DEBUG = true;
    /**
     * Name-kind bits stored per name in flags; the combined values equal the masks tested by the
     * match predicates.
     */
    private static final byte FLAG_ONE = 1;
    private static final byte FLAG_TWO = 2;
    private static final byte FLAG_FOUR = 4;
    private static final byte FLAG_EIGHT = 8;
    private static final byte FLAG_SIXTEEN = 16;
    private static final byte FLAG_TWENTY = 20;
    private static final byte FLAG_TWENTY_EIGHT = 28;
    private static final byte FLAG_TWELVE = 12;
    private static final byte FLAG_TWENTY_ONE = 21;
    private static final byte FLAG_TWENTY_THREE = 23;
    /**
     * Null until visitOverridingMethods runs; then maps each overriding method to the target it
     * was reached from.
     */
    private ObjectMap cachedResults = null;
    private Query sink;
    private CallsViaOverriddenQuery extraSink;
    private TypeRelation matcher;
    private PageCache walker;
    /**
     * Candidate scopes accepted by collectUses for any prepared element, readable by other classes
     * of the package.
     */
    ObjectHashMap directUses;
    private ByteTable flags;
    private ObjectHashMap seenMap;
    private boolean flagged2;
    private ObjectList pending;
    public int visitCount;
    public int matchCount;
    private final TokenNameFormatter.Selection scratch;


}
