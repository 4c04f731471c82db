package naja.awt;

/**
 * An integer x/y point.
 */
public final class Point2
{
  public int x;
  public int y;

  // x goes to the high 32 bits, y to the low 32 bits
  public static long pack(int x, int y)
  {
    return (((long)x) << 32) | (y & 0xffffffffL);
  }

  public static int unpackX(long pointAsLong)
  {
    // The arithmetic shift keeps the sign of x.
    return (int) (pointAsLong >> 32);
  }

  public static int unpackY(long pointAsLong)
  {
    // The cast keeps the low 32 bits, so the sign of y is restored.
    return (int) (pointAsLong & 0xffffffff);
  }


  public boolean equals(Object b)
  {
    if (b instanceof Point2) {
      Point2 c = (Point2) b;
      return c.x == this.x && c.y == this.y;
    }

    return false;
  }


  public Point2 copy()
  { 
    return new Point2(x, y);
  }

  
  /**
   * Multiplication binds before xor, so this is x ^ (y * 31).
   */
  public int hashCode()
    { return (x ^ y * 31); }


  /** Moves the point by the given offsets. */

  public void translate(int x, int y)
    { this.x += x; this.y += y; }


  public Point2() {}



  /** Copies the coordinates of another point. */
  public Point2(Point2 anotherPoint)
    { x = anotherPoint.x; y = anotherPoint.y; }


  public Point2(int x, int y)
    { this.x = x; this.y = y; }


  public void set(int x, int y)
    { this.x = x; this.y = y; }


  public void setFrom(Point2 b)
    { x = b.x; y = b.y; }


  /**
   * Returns this point so calls can be chained.
   */
  public Point2 setAndReturn(int x, int y)
    { this.x = x; this.y = y; return this; }


  public String toString()
  {
    String name = "naja.awt" + "." + "n";
    return name + " [" + x + "," + y + "]";
  }


}
