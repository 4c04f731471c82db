/*
 * Depth-first walk over the MatchCache graph that gathers the objects the context reports for a
 * name, outward through backwardMatch or inward through findInner, filtered by access and
 * assignability. A node's graph children are visited only when the node itself yields no hits. The
 * visited set holds just the current path, so cycles stop, but a node reachable by two routes can
 * be walked twice. An empty result is returned as null.
 */
package app.types;

import naja.buffer.ObjectList;
import naja.table.XString;

class NeighborSearch {

  private final TypeRelation engine;
  private final Matcher2 matcher;
  private final FlagsPool pool = new FlagsPool();

  final ObjectList findMatches(Object obj, XString cls, Object maxCls, Object actor, boolean lineage, ObjectSet seen) {
    ObjectList res = this.pool.acquire();
    this.walk(res, true, obj, cls, maxCls, actor, lineage, seen, true, null);
    this.pool.release();
    return res.size() == 0 ? null : res;
  }

  final ObjectList findReverseMatches(Object obj, XString cls, Object maxCls, Object actor, boolean lineage, ObjectSet seen) {
    ObjectList res = this.pool.acquire();
    this.walk(res, false, obj, cls, maxCls, actor, lineage, seen, true, null);
    this.pool.release();
    return res.size() == 0 ? null : res;
  }

  private void walk(ObjectList res, boolean outward, Object obj, XString cls, Object maxCls, Object actor, boolean lineage, ObjectSet seen, boolean same, Object from) {
    if (!this.engine.context.hasEntry(obj)) {
      this.engine.context.failType();
    }
    if (!seen.add(obj)) {
      return;
    }
    // same starts true at the first node and stays false for the rest of a branch once a step
    // crosses into a different group.
    if (from == null) {
      same = true;
    }
    else if (same) {
      same = this.engine.context.sameGroup(from, obj);
    }
    Object cursor = null;
    boolean leaf = true;
    while (true) {
      // outward: the fields of the type, else its member types
      if (outward) {
        cursor = this.engine.context.backwardMatch(obj, cls, cursor);
      }
      else {
        cursor = this.engine.context.findInner(obj, cls, cursor);
      }
      if (cursor == null) {
        break;
      }
      // This is set before filtering, so a hit that is filtered out still stops the descent into
      // children.
      leaf = false;
      if (from != null && !this.matcher.isCandidate(cursor, obj, same) || !this.engine.isAssignable(maxCls, actor, lineage, cursor)) {
        continue;
      }
      Matcher2.addUnique(res, cursor);
    }
    // no direct match here: continue with the linked nodes
    if (leaf) {
      CacheNode n = this.engine.graph.match(obj);
      int itr = 0;
      CacheNode k = null;
      while ((k = n.getChild(itr++)) != null) {
        this.walk(res, outward, k.value, cls, maxCls, actor, lineage, seen, same, obj);
      }
    }
    seen.remove(obj);
  }

  NeighborSearch(TypeRelation engine, Matcher2 matcher) {
    this.engine = engine;
    this.matcher = matcher;
  }

}
