/*
 * Finds members whose label and parameter signature fit a pattern. collectMatches checks the
 * references of a single object, while collectMatchesFrom walks the MatchCache graph from an
 * object and retries from the root for plain types. Both gather candidates in an EntryStack, where
 * a new match can mark existing entries deleted and is pushed unless it ranks below every live
 * entry. The non-null keys left in the stack become the result, or null when no entry is active.
 */
package app.types;

import naja.buffer.ObjectList;
import naja.table.XString;

public class PatternSearch {

  private final TypeRelation engine;
  private final Matcher2 matcher;
  private final FlagsPool pool = new FlagsPool();

  final ObjectList collectMatches(Object obj, PathState cls, Object maxCls, Object actor, boolean lineage, boolean same, PathState scratch, EntryStack pathBuf) {
    ObjectList res = null;
    this.collectInto(pathBuf, obj, cls, maxCls, actor, lineage, same, scratch);
    if (pathBuf.countActive() == 0) {
      return null;
    }
    res = this.pool.acquire();
    Object k = null;
    for (int i = 0; i < pathBuf.count(); i++) {
      k = pathBuf.getKey(i);
      if (k != null) {
        res.add(k);
      }
    }
    this.pool.release();
    return res;
  }

  private void collectInto(EntryStack res, Object obj, PathState cls, Object maxCls, Object actor, boolean lineage, boolean same, PathState scratch) {
    if (!this.engine.context.hasEntry(obj)) {
      this.engine.context.failType();
    }
    Object cursor = null;
    while ((cursor = this.engine.context.nextRef(obj, cursor)) != null) {
      // Apart from the label and assignability checks, the signature that matchesSignature writes
      // into scratch must have as many positions as the pattern, and each position must pass
      // isPrimitiveAssignable against it.
      if (!this.engine.matchesLabel(cls, this.engine.context.labelOfNode(cursor)) || !this.engine.matchesSignature(cursor, scratch) || scratch.size() != cls.size() || !this.engine.isAssignableWith(maxCls, actor, lineage, same, cursor) || !this.sameLabels(cls, scratch)) {
        continue;
      }
      // The first match is stored without comparison, since there is nothing yet to rank it
      // against.
      if (res.count() == 0) {
        res.pushPair(obj, cursor, scratch);
        continue;
      }
      if (res.containsObject(cursor)) {
        continue;
      }
      // existing entries the new match is strictly assignable to are marked deleted
      int added = 0;
      for (int i = 0; i < res.count(); i++) {
        PathState eState = res.getEntry(i);
        if (eState == null) {
          continue;
        }
        boolean better = this.sameNodeLabels(res.getObject(i), eState, obj, scratch);
        boolean worse = this.sameNodeLabels(obj, scratch, res.getObject(i), eState);
        // Take a single live entry E. If only worse holds, E is marked deleted and the new match
        // is pushed. If only better holds, added stays 0 and the new match is dropped. If both or
        // neither hold, both are kept.
        boolean same2 = (!worse && !better) || better && worse;
        if (worse || same2) {
          ++added;
        }
        if (worse && !same2) {
          eState.deleted = true;
        }
      }
      if (added > 0) {
        res.pushPair(obj, cursor, scratch);
      }
    }
  }

  final ObjectList collectMatchesFrom(Object obj, XString cls, PathState clsV, Object maxCls, Object actor, boolean lineage, PathState scratch, EntryStack pathBuf, ObjectSet seen, EntryStack filtBuf) {
    ObjectList res = null;
    this.collectFrom(filtBuf, obj, cls, clsV, maxCls, actor, lineage, scratch, pathBuf, seen, true, null);
    if (filtBuf.countActive() == 0) {
      return null;
    }
    res = this.pool.acquire();
    Object k = null;
    for (int i = 0; i < filtBuf.count(); i++) {
      k = filtBuf.getKey(i);
      if (k != null) {
        res.add(k);
      }
    }
    this.pool.release();
    return res;
  }

  private void collectFrom(EntryStack res, Object obj, XString cls, PathState clsV, Object maxCls, Object actor, boolean lineage, PathState scratch, EntryStack pathBuf, ObjectSet seen, boolean same, Object from) {
    if (!this.engine.context.hasEntry(obj)) {
      this.engine.context.failTypeWith(obj);
    }
    this.expand(res, obj, cls, clsV, maxCls, actor, lineage, scratch, pathBuf, seen, true, null);
    // The root is tried only when the first walk leaves no active entry. expand removes each node
    // from seen on the way out, so the shared set does not block this second walk.
    if (res.countActive() == 0 && this.engine.context.isPlainType(obj)) {
      Object root = this.engine.context.root();
      if (root != null) {
        this.expand(res, root, cls, clsV, maxCls, actor, lineage, scratch, pathBuf, seen, true, null);
      }
    }
  }

  private boolean sameLabels(PathState cls1, PathState cls2) {
    int sz = cls1.size();
    if (sz != cls2.size()) {
      return false;
    }
    for (int i = 0; i < sz; i++) {
      if (!this.engine.isPrimitiveAssignable(cls1.getObject(i), cls1.getInt(i), cls2.getObject(i), cls2.getInt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares the owning objects with isPrimitiveAssignable at index 0, then the signatures
   * position by position, in the argument order given. Swapping the pairs gives the other
   * direction, which is used for better versus worse.
   */
  private boolean sameNodeLabels(Object obj1, PathState cls1, Object obj2, PathState cls2) {
    return this.engine.isPrimitiveAssignable(obj1, 0, obj2, 0) && this.sameLabels(cls1, cls2);
  }

  private void expand(EntryStack res, Object obj, XString cls, PathState clsV, Object maxCls, Object actor, boolean lineage, PathState scratch, EntryStack pathBuf, ObjectSet seen, boolean same, Object from) {
    if (!this.engine.context.hasEntry(obj)) {
      this.engine.context.failType();
    }
    if (!seen.add(obj)) {
      return;
    }
    if (from == null) {
      same = true;
    }
    else if (same) {
      same = this.engine.context.sameGroup(from, obj);
    }
    Object cursor = null;
    boolean leaf = true;
    int pushed = 0;
    while ((cursor = this.engine.context.nextMatch(obj, cls, cursor)) != null) {
      // Without a signature pattern the first name match is taken with its signature and the loop
      // ends, which also keeps this node's children from being walked.
      if (clsV == null) {
        leaf = false;
        this.engine.matchesSignature(cursor, scratch);
        res.pushPair(obj, cursor, scratch);
        break;
      }
      if (!this.engine.matchesLabel(clsV, this.engine.context.labelOfNode(cursor)) || !this.engine.matchesSignature(cursor, scratch) || scratch.size() != clsV.size() || pathBuf.anyMatch(scratch, obj)) {
        continue;
      }
      // This push is counted in pushed, so the matching pop on exit leaves pathBuf holding only
      // the entries of nodes on the current path.
      pathBuf.push(obj, scratch);
      ++pushed;
      // Only an exact signature match stops the descent into children. A match that is merely
      // assignable leaves leaf true, so the children are still searched.
      if (clsV.equalsTo(scratch)) {
        leaf = false;
      }
      // Because && binds tighter than ||, the access check applies only below the starting node,
      // while the assignability and per-position checks always apply.
      if (from != null && !this.matcher.isCandidate(cursor, obj, same) || !this.engine.isAssignable(maxCls, actor, lineage, cursor) || !this.sameLabels(clsV, scratch)) {
        continue;
      }
      if (res.count() == 0) {
        res.pushPair(obj, cursor, scratch);
        continue;
      }
      if (res.containsObject(cursor)) {
        continue;
      }
      int added = 0;
      for (int i = 0; i < res.count(); i++) {
        PathState eState = res.getEntry(i);
        if (eState == null) {
          continue;
        }
        boolean better = this.sameNodeLabels(res.getObject(i), eState, obj, scratch);
        boolean worse = this.sameNodeLabels(obj, scratch, res.getObject(i), eState);
        boolean same2 = (!worse && !better) || better && worse;
        if (worse || same2) {
          ++added;
        }
        if (worse && !same2) {
          eState.deleted = true;
        }
      }
      if (added > 0) {
        res.pushPair(obj, cursor, scratch);
      }
    }
    // nothing decisive here: continue with the linked nodes
    if (leaf) {
      CacheNode n = this.engine.graph.match(obj);
      int itr = 0;
      CacheNode k = null;
      while ((k = n.getChild(itr++)) != null) {
        this.expand(res, k.value, cls, clsV, maxCls, actor, lineage, scratch, pathBuf, seen, same, obj);
      }
    }
    seen.remove(obj);
    pathBuf.pop(pushed);
  }

  PatternSearch(TypeRelation engine, Matcher2 matcher) {
    this.engine = engine;
    this.matcher = matcher;
  }

}
