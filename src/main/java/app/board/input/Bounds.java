/*
 * Holds a mutable set of preferred, minimum and maximum sizes per axis. Measure methods fill it in
 * and resize code reads it, the setters return this so calls can be chained, and saturatedAdd sums
 * sizes without wrapping past Integer.MAX_VALUE.
 */
package app.board.input;

public final class Bounds {
   public static final int MAX_WIDTH = Integer.MAX_VALUE;
   public static final int MAX_HEIGHT = Integer.MAX_VALUE;
   public int prefX = 0;
   public int prefY = 0;
   public int minX = 0;
   public int minY = 0;
   public int maxX = 0;
   public int maxY = 0;

   /**
    * Sums in long so that a result above MAX_WIDTH is caught before int wrap-around:
    * saturatedAdd(Integer.MAX_VALUE, 1) gives MAX_WIDTH, and saturatedAdd(3, 4) gives 7.
    */
   public static final int saturatedAdd(int first, int second) {
      return (long)first + (long)second > (long)MAX_WIDTH ? MAX_WIDTH : first + second;
   }

   public static final int saturatedAdd(int first, int second, int third) {
      return (long)first + (long)second + (long)third > (long)MAX_WIDTH ? MAX_WIDTH : first + second + third;
   }

   public final Bounds copyFrom(Bounds other) {
      this.prefX = other.prefX;
      this.prefY = other.prefY;
      this.minX = other.minX;
      this.minY = other.minY;
      this.maxX = other.maxX;
      this.maxY = other.maxY;
      return this;
   }

   public final Bounds setAll(int prefX, int prefY, int minX, int minY, int maxX, int maxY) {
      this.prefX = prefX;
      this.prefY = prefY;
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      return this;
   }

   /**
    * Collapses all three ranges onto one size; setSizeAndRepaint seeds a Bounds this way with the
    * requested size.
    */
   public final Bounds setPoint(int x, int y) {
      this.prefX = x;
      this.prefY = y;
      this.minX = x;
      this.minY = y;
      this.maxX = x;
      this.maxY = y;
      return this;
   }

   /**
    * Leaves both axes unconstrained, with zero minimum and preferred sizes and the maximum at
    * MAX_WIDTH and MAX_HEIGHT.
    */
   public final Bounds resetToZero() {
      this.prefX = 0;
      this.prefY = 0;
      this.minX = 0;
      this.minY = 0;
      this.maxX = MAX_WIDTH;
      this.maxY = MAX_HEIGHT;
      return this;
   }

   public final Bounds resetToMax() {
      this.prefX = 0;
      this.prefY = 0;
      this.minX = MAX_WIDTH;
      this.minY = MAX_HEIGHT;
      this.maxX = MAX_WIDTH;
      this.maxY = MAX_HEIGHT;
      return this;
   }
}
