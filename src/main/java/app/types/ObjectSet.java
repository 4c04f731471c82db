/*
 * Set built on a PooledTable that stores each object as its own key and value, so add returns
 * false when the object is already present.
 */
package app.types;

import naja.buffer.PooledTable;

public final class ObjectSet {

  private final PooledTable set = new PooledTable(100, 1f);

  public final void clear() {
    this.set.clear();
  }

  public final boolean add(Object obj) {
    if (this.set.get(obj) != null) {
      return false;
    }
    set.put(obj, obj);
    return true;
  }

  public final void remove(Object obj) {
    this.set.remove(obj);
  }

  public final int size() { return set.getCount(); }

}
