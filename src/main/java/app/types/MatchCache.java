/*
 * Builds a memoized graph of CacheNode objects, one per object reached. A class-type object gets
 * as a child the single class-type record its name resolves to, or the root when it has none. Any
 * object also gets the plain types its edges resolve to. Nodes come from a growable pooled array
 * that is recycled across resets, and the table maps each object to its node. reset empties both
 * and rebuilds from the root at once, while match extends the graph lazily on demand.
 */
package app.types;

import naja.buffer.ObjectList;
import naja.buffer.PooledTable;
import naja.table.XString;

public class MatchCache {

  private final TypeRelation engine;
  private CacheNode[] nodes;
  private int count;
  private final PooledTable cache;

  /**
   * Slots past count may still hold nodes from before the last reset, and these are reused rather
   * than reallocated. When the array is full it grows to 2n+1, for example from 1000 to 2001.
   */
  private final CacheNode allocNode() {
    if (count >= nodes.length) {
      CacheNode[] bigger = new CacheNode[nodes.length*2+1];
      System.arraycopy(nodes, 0, bigger, 0, nodes.length);
      nodes = bigger;
    }
    CacheNode n = nodes[count++];
    if (n == null)  {
      n = new CacheNode();
      nodes[count-1] = n;
    }
    n.reset();
    return n;
  }

  public final void reset() {
    this.cache.clear();
    for (int i=0; i < this.count; i++) {
      this.nodes[i].reset();
    }
    this.count = 0;
    Object root = this.engine.context.root();
    if (root != null) {
      match(root);
    }
  }

  public final int size() { return cache.getCount(); }

  public final CacheNode match(Object obj) {
    if (!this.engine.context.hasEntry(obj)) { this.engine.context.failType(); }
    // Each object maps to one node; recursive match calls through cycles stop here because the
    // node is cached before its children are built.
    CacheNode node = (CacheNode) this.cache.get(obj);
    if (node != null) {
      return node;
    }
    node = this.allocNode();
    node.value = obj;
    this.cache.put(obj, node);
    Object cursor = obj;
    if (this.engine.context.isClassType(obj)) {
      Object record = null;
      XString cls = null;
      cls = this.engine.context.requireName(obj);
      if (cls != null) {
        ObjectList res = this.engine.resolveSimple(cls, cursor);
        // Only a unique resolution counts: zero or several results, or a single result that is not
        // a class type, leave record null.
        if (res != null && res.size() == 1) {
          record = res.get(0);
          if (!this.engine.context.isClassType(record)) {
            record = null;
          }
        }
      }
      // fall back to the root unless this is the root itself
      if (record == null) {
        if (!this.engine.context.isNullable(obj)) {
          record = this.engine.context.root();
        }
      }
      if (record != null) {
        node.addChild(this.match(record));
      }
    }
    int itr = 0;
    XString edge;
    // edgeAt is read at index 0, 1, 2 and so on until it returns null, and only an edge that
    // resolves to exactly one plain type adds a child.
    while ((edge = this.engine.context.edgeAt(obj, itr++)) != null) {
      ObjectList res = this.engine.resolveSimple(edge, cursor);
      Object k = null;
      if (res != null && res.size() == 1) {
        k = res.get(0);
        if (k != null && this.engine.context.isPlainType(k)) {
          node.addChild(this.match(k));
        }
      }
    }
    return node;
  }

  MatchCache(TypeRelation engine) {
    this.nodes = new CacheNode[1000];
    this.count = 0;
    this.cache = new PooledTable(1000, 1f);
    this.engine = engine;
    this.reset();
  }

}
