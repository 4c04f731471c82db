/*
 * Holds a mutable pair of int width and height values, with copy constructors, equality on both
 * fields, and helpers that copy or overwrite the pair; callers may also write the public fields
 * directly.
 */
package naja.awt;

public class Dimension2
{
public int width;
public int height;

public Dimension2()
{
}

/**
 * Copies both fields from other; a null argument throws NullPointerException on the field read.
 */
public Dimension2(Dimension2 other)
{
width = other.width;
height = other.height;
}

public Dimension2(int x, int y)
{
this.width = x;
this.height = y;
}

////////////////////////////////////////////////////////////////////////////////

public boolean equals(Object other)
{
boolean result;
if (other instanceof Dimension2)
	{
	Dimension2 that = (Dimension2)other;
	// Equal only when both fields match, so 3x4 equals 3x4 but not 4x3; null or any other type
	// gives false.
	result = (that.width == width) && (that.height == height);
	}
else	{
	result = false;
	}
return result;
}

public Dimension2 copy()
{
return new Dimension2(width, height);
}

public void setFrom(Dimension2 source)
{
width = source.width;
height = source.height;
}

////////////////////////////////////////////////////////////////////////////////

public void set(int x, int y)
{
this.width = x;
this.height = y;
}

public String toString()
{
// Builds a fixed prefix followed by the pair, such as [3,4] for width 3 and height 4.
StringBuffer semL = new StringBuffer();
semL.append("naja.awt.c");
semL.append(" [");
semL.append(width);
semL.append(",");
semL.append(height);
semL.append("]");
return semL.toString();
}

}
