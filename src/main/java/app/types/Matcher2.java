/*
 * Entry point for member searches. It lends each search a visited set from a SetPool and delegates
 * name-based walks to NeighborSearch and signature-based walks to PatternSearch, which call back
 * into isCandidate and addUnique. The scratch PathState and the two EntryStacks are shared between
 * calls, so the searching and running flags reject a nested call rather than let it overwrite
 * buffers already in use.
 */
package app.types;

import naja.buffer.DualKeyTable;
import naja.buffer.ObjectList;
import naja.table.XString;

class Matcher2 {

  private final TypeRelation engine;
  private final NeighborSearch forward;
  private final PatternSearch backward;

  private final SetPool stack = new SetPool();
  private DualKeyTable visited = new DualKeyTable(100);
  // guard against re-entrant use of the shared buffers
  private boolean searching = false;
  private boolean running = false;

  private final PathState scratch = new PathState();
  private final EntryStack bufA = new EntryStack();
  private final EntryStack bufB = new EntryStack();

  final ObjectList search(Object obj, XString cls, Object maxCls, Object actor, boolean lineage) {
    ObjectSet seen = this.stack.acquire();
    ObjectList res = this.forward.findReverseMatches(obj, cls, maxCls, actor, lineage, seen);
    this.stack.release();
    return res;
  }

  final ObjectList searchGuarded(Object obj, XString cls, Object maxCls, Object actor, boolean lineage) {
    if (this.searching) {
      throw new RuntimeException("I thought this couldn't recurse");
    }
    this.searching = true;
    ObjectSet seen = this.stack.acquire();
    ObjectList res = this.forward.findMatches(obj, cls, maxCls, actor, lineage, seen);
    this.stack.release();
    this.searching = false;
    return res;
  }

  /**
   * The buffers are reset both before and after the search, so each call starts empty and leaves
   * nothing behind for the next one. The finally block clears running even if the search throws.
   */
  final ObjectList searchPattern(Object obj, PathState cls, Object maxCls, Object actor, boolean lineage, boolean same) {
    ObjectList res = null;
    if (this.running) {
      throw new RuntimeException("I thought this couldn't recurse");
    }
    try {
      this.running = true;
      this.stack.acquire();
      this.bufA.reset();
      this.scratch.clear();
      this.bufB.reset();
      res = this.backward.collectMatches(obj, cls, maxCls, actor, lineage, same, this.scratch, bufB);
      this.stack.release();
      this.bufA.reset();
      this.scratch.clear();
      this.bufB.reset();
    }
    finally {
      this.running = false;
    }
    return res;
  }

  /**
   * Here bufA serves as the path buffer of signatures pushed on the current walk, and bufB
   * collects the results.
   */
  final ObjectList searchWithState(Object obj, XString cls, PathState clsV, Object maxCls, Object scope, boolean lineage) {
    ObjectList res = null;
    if (this.running) {
      throw new RuntimeException("I thought this couldn't recurse");
    }
    try {
      this.running = true;
      ObjectSet seen = this.stack.acquire();
      this.bufA.reset();
      this.scratch.clear();
      this.bufB.reset();
      res = this.backward.collectMatchesFrom(obj, cls, clsV, maxCls, scope, lineage, this.scratch, this.bufA, seen, this.bufB);
      this.stack.release();
      this.bufA.reset();
      this.scratch.clear();
      this.bufB.reset();
    }
    finally {
      this.running = false;
    }
    return res;
  }

  /**
   * Private members are never candidates and public or protected ones always are. For any other
   * access the third argument decides, and both searchers pass their flag for still being inside
   * the starting group.
   */
  final boolean isCandidate(Object obj, Object from, boolean lineage) {
    if (this.engine.context.isPrivate(obj)) {
      return false;
    }
    if (this.engine.context.isPublic(obj) || this.engine.context.isProtected(obj)) {
      return true;
    }
    return lineage;
  }

  /**
   * Membership is checked by reference (==), not equals, with a linear scan of the list.
   */
  static void addUnique(ObjectList list, Object obj) {
    int sz = list.size();
    for (int i = 0; i < sz; i++) {
      if (list.get(i) == obj) return;
    }
    list.add(obj);
  }

  Matcher2(TypeRelation engine) {
    this.engine = engine;
    this.forward = new NeighborSearch(engine, this);
    this.backward = new PatternSearch(engine, this);
  }

}
