package naja.awt;

/**
 * Mutable pair with public fields. Copies are needed where a shared value must not change.
 */
public class Dimension2
{
public int x;
public int y;

public Dimension2()
{
}

/**
 * other must not be null.
 */
public Dimension2(Dimension2 other)
{
x = other.x;
y = other.y;
}

public Dimension2(int x, int y)
{
this.x = x;
this.y = y;
}

////////////////////////////////////////////////////////////////////////////////

public boolean equals(Object other)
{
boolean result;
// instanceof is false for null, so equals(null) returns false.
if (other instanceof Dimension2)
	{
	Dimension2 that = (Dimension2)other;
	result = (that.x == x) && (that.y == y);
	}
else	{
	result = false;
	}
return result;
}

public Dimension2 copy()
{
return new Dimension2(x, y);
}

public void setFrom(Dimension2 source)
{
x = source.x;
y = source.y;
}

////////////////////////////////////////////////////////////////////////////////

public void set(int x, int y)
{
this.x = x;
this.y = y;
}

public String toString()
{
StringBuffer semL = new StringBuffer();
semL.append("naja.awt.c");
semL.append(" [");
semL.append(x);
semL.append(",");
semL.append(y);
semL.append("]");
return semL.toString();
}

}
