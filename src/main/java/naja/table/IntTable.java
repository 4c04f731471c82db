/*
 * Stores one int per key, indexed by the key's id; reads of ids past the array yield 0, and set,
 * addSaturated and or first grow the array to XString.internCount plus ten percent.
 */
package naja.table;

public final class IntTable {


   private int[] values;

   private final int minCapacity;
   /**
    * Returns at once if the array covers internCount; otherwise internCount 200 gives 220 slots,
    * at least minCapacity, with old values copied into the front.
    */
   private void ensureCapacity(int percent){
      int cap = XString.internCount;
      if (values != null && (values.length >= cap)) return;
      if (percent <= 0) cap = 1 * cap;
      else if (percent >= 100) cap = 2 * cap;
      else cap = cap + ((cap * percent) / 100);
      if (cap < minCapacity) cap = minCapacity;
      if (values == null){
         values = new int[cap];
      } else {
         int[] list = values;
         int count = list.length;
         values = new int[cap];
         System.arraycopy(list, 0, values, 0, count);
         list = null; 
      }
   }

   /**
    * Zeroes every slot but keeps the current length.
    */
   public final void clear(){
      int[] values = this.values;
      for (int i=values.length; i-->0;) values[i] = 0;
   }

   /**
    * The key must be non-null; its id is read directly.
    */
   public final int get(XString key) {
      int id = key.id;
      if (id >= values.length) {
         return 0;
      } else return values[id];
   }

   public final void set(XString key, int value){
      int id = key.id;
      if (id >= values.length) {
         ensureCapacity(10);
         if (id > values.length) throw new RuntimeException("bug");
      }
      values[id] = value;
   }

   public final void addSaturated(XString key, int amount){
      int id = key.id;
      if (id >= values.length) {
         ensureCapacity(10);
         if (id > values.length) throw new RuntimeException("bug");
      }

      int current = values[id];
      int result;
      // Clamps only when current is positive: with current at Integer.MAX_VALUE - 5 and amount 10,
      // 10 > 5, so the result is Integer.MAX_VALUE.
      if (current > 0 && amount > Integer.MAX_VALUE - current) result = Integer.MAX_VALUE;
      else result = current + amount;
      values[id] = result;
   }

   public final void or(XString key, int flags){
      int id = key.id;
      if (id >= values.length) {
         ensureCapacity(10);
         if (id > values.length) throw new RuntimeException("bug");
      }

      values[id] = values[id] | flags;
   }
   
   /**
    * Ids past the array are left alone, since they already read as 0.
    */
   public final void reset(XString key){
      int id = key.id;
      if (id < values.length) values[id] = 0;
   }

   public IntTable(){ this(0); }

   public IntTable(int initial) {
      minCapacity = initial;
      ensureCapacity(10);
   }

}
