/*
 * Stack of reusable ObjectSets. acquire hands out the next slot, creating the set lazily or
 * clearing a reused one, and release clears and frees the top one, so calls must pair in
 * last-in-first-out order.
 */
package app.types;

final class SetPool {

  private final int capacity;
  private ObjectSet[] pool;
  private int used;

  final ObjectSet acquire() {
    if (this.used >= this.pool.length) {
      // The pool grows by a fixed 100 slots at a time, for example from 100 to 200.
      ObjectSet[] bigger = new ObjectSet[this.pool.length+this.capacity];
      System.arraycopy(this.pool, 0, bigger, 0, this.pool.length);
      this.pool = bigger;
    }
    ObjectSet o = this.pool[this.used++];
    if (o == null) {
      o = new ObjectSet();
      this.pool[this.used-1] = o;
    }
    else {
      o.clear();
    }
    return o;
  }

  final void release() {
    if (this.used == 0) {
      throw new RuntimeException("bug");
    }
    this.pool[--this.used].clear();
  }

  SetPool() {
    this.capacity = 100;
    this.pool = new ObjectSet[this.capacity];
    this.used = 0;
  }

}
