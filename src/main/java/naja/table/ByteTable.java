/*
 * A growable byte array indexed by each key's id; ids past the array read as 0, and writes first
 * grow it to XString.internCount plus ten percent. Adds treat values as unsigned.
 */
package naja.table;

public final class ByteTable {


   private byte[] values;

   private final int minCapacity;
   /**
    * Grows only when the array is shorter than internCount: internCount 50 with percent 10 gives
    * 55 slots, raised to minCapacity if smaller, with old values copied in front.
    */
   private void ensureCapacity(int percent){
      int cap = XString.internCount;
      if (values != null && (values.length >= cap)) return;
      if (percent <= 0) cap = 1 * cap;
      else if (percent >= 100) cap = 2 * cap;
      else cap = cap + ((cap * percent) / 100);
      if (cap < minCapacity) cap = minCapacity;
      if (values == null){
         values = new byte[cap];
      } else {
         byte[] list = values;
         int count = list.length;
         values = new byte[cap];
         System.arraycopy(list, 0, values, 0, count);
         list = null; 
      }
   }

   public final void clear(){
      byte[] values = this.values;
      for (int i=values.length; i-->0;) values[i] = 0;
   }

   public final byte get(XString key){
      if (key == null) return 0;
      int id = key.id;
      if (id >= values.length) {
         return 0;
      } else return values[id];
   }

   public final void addSaturated(XString key, byte byt){
      int id = key.id;
      if (id >= values.length) {
         ensureCapacity(10);
         if (id > values.length) throw new RuntimeException("bug");
      }

      byte bt = values[id];
      // Unsigned add clamped at 0xFF: 200 plus 100 exceeds 255 - 200 = 55, so the slot becomes
      // 0xFF; 10 plus 20 stores 30.
      if ((byt & 0xFF) > 0xFF - (bt & 0xFF)) bt = (byte) 0xFF;
      else bt += byt;
      values[id] = bt;
   }

   public final void or(XString key, byte byt){
      int id = key.id;
      if (id >= values.length) {
         ensureCapacity(10);
         if (id > values.length) throw new RuntimeException("bug");
      }

      values[id] = (byte) (values[id] | byt);
   }
   
   public final void reset(XString key){
      int id = key.id;
      if (id < values.length) values[id] = 0;
   }

   public ByteTable(){ this(0); }

   /**
    * minCapacity must be set before ensureCapacity, which reads it as the size floor.
    */
   public ByteTable(int initial) {
      minCapacity = initial;
      ensureCapacity(10);
   }

}
