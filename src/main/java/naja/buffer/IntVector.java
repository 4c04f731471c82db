/*
 * A growable buffer of primitive ints kept in an array whose first size slots hold the elements.
 * Every slot past size is kept at zero, because removals and shrinking clear the slots they
 * vacate. When add or insertAt needs more room, grow enlarges the array by the fixed increment, or
 * doubles it when the increment is zero, and never to less than the needed length. Bad indices are
 * handled in three ways: get, first and last throw, setValueAt, set, removeAt and insertAt ignore
 * them, and setLast and removeLast do no check.
 */
package naja.buffer;

/**
 *
 *	incrementalen, primitiven int-Puffer
 *
 */
public class IntVector
{
private int[] values;
private int size;
/**
 * Slots added on each growth; zero means the array doubles instead.
 */
private int capacityIncrement;

/**
 * An empty vector trims to a zero-length array; grow still works afterwards because doubling 0
 * gives 0, which then falls back to minCapacity.
 */
public final void trimToSize()
{
int length = values.length;
if (size < length)
	{
	int[] old = values;
	this.values = new int[size];
	System.arraycopy(old, 0, values, 0, size);
	old = null;
	}
}

public final void ensureCapacity(int minCapacity)
{
if (minCapacity > values.length)
	{
	grow(minCapacity);
	}
}

private void grow(int minCapacity)
{
int length = values.length;
int[] old = values;
// With length 10, increment 0 gives 20 and increment 4 gives 14; a minCapacity of 25 would
// override both.
int newLength = (capacityIncrement > 0) ? length + capacityIncrement : length * 2;
if (newLength < minCapacity)
	{
	newLength = minCapacity;
	}
this.values = new int[newLength];
// Only the used prefix is copied, so the rest of the new array starts at zero.
System.arraycopy(old, 0, values, 0, size);
old = null;
}

public final void setSize(int newSize)
{
// Shrinking zeroes the dropped slots. Growing within capacity needs no work because the slots are
// already zero: with size 3 and capacity 10, setSize(7) exposes four zeros. Only a size beyond
// capacity calls grow.
if ((newSize <= size) || (newSize <= values.length))
	{
	for (int i=newSize; i<size; i++)
		{
		values[i] = 0;
		}
	}
else	{
	grow(newSize);
	}
this.size = newSize;
}

public final int capacity()
{
return values.length;
}

public final int size()
{
return size;
}

public final boolean isEmpty()
{
return (size == 0);
}

public final boolean contains(int value)
{
return (indexOfFrom(value, 0) >= 0);
}

public final int indexOf(int value)
{
return indexOfFrom(value, 0);
}

public final int indexOfFrom(int value, int from)
{
for (int i=from; i<size; i++)
	{
	if (value == values[i])	return i;
	}
return -1;
}

public final int lastIndexOf(int value)
{
// On an empty vector the scan starts at -1, so the loop never runs and -1 is returned.
return lastIndexOfFrom(value, size-1);
}

public final int lastIndexOfFrom(int value, int from)
{
for (int i=from; i>=0; i--)
	{
	if (value == values[i]) return i;
	}
return -1;
}

/**
 * Unlike set and setValueAt, an index outside 0..size-1 throws here instead of being ignored.
 */
public final int get(int index)
	throws ArrayIndexOutOfBoundsException
{
if ((index < 0) || (index >= size))
	{
	throw new ArrayIndexOutOfBoundsException();
	}
return values[index];
}

public final int elementAt(int index)
{
return get(index);
}

public final int first()
	throws ArrayIndexOutOfBoundsException
{
if (size == 0)
	{
	throw new ArrayIndexOutOfBoundsException();
	}
return values[0];
}

public final int last()
	throws ArrayIndexOutOfBoundsException
{
if (size == 0)
	{
	throw new ArrayIndexOutOfBoundsException();
	}
return values[size-1];
}

public final void setValueAt(int value, int index)
{
if ((index >= 0) && (index < size))
	{
	values[index] = value;
	}
}

public final void set(int index, int value)
{
if ((index >= 0) && (index < size))
	{
	values[index] = value;
	}
}

public final void setLast(int value)
{
// No bounds check; on an empty vector this indexes -1 and throws ArrayIndexOutOfBoundsException.
values[size-1] = value;
}

public final void removeAt(int index)
{
if ((index >= 0) && (index < size))
	{
	// With size 5 and index 1, the three elements at 2 to 4 move left by one; removing the last
	// index moves nothing.
	int shift = size - index - 1;	// Anzahl Elemente, die umgelegt werden m??ssen...
	if (shift > 0)
		{
		System.arraycopy(values, index+1, values, index, shift);
		}
	size--;
	// Zeroes the vacated slot, so every slot past size stays zero.
	values[size] = 0;
	}
}

public final void removeLast()
{
size--;
values[size] = 0;
}

public final void insertAt(int value, int index)
{

int newSize = size + 1;	// neue Gr??sse nach dem Hinzuf??gen des (einen) neuen Elementes
// An index equal to size appends; any other index outside 0..size is ignored without error.
if ((index >= 0) && (index < newSize))
	{
	if (newSize > values.length)
		{
		grow(newSize);
		}
	// Shifts the elements from index to size-1 one place to the right; when index equals size,
	// nothing is copied.
	System.arraycopy(values, index, values, index+1, size-index);
	values[index] = value;
	size++;
	}
}

public final void add(int value)
{
int newSize = size+1;
if (newSize > values.length)
	{
	grow(newSize);
	}
values[size++] = value;
}

public final boolean remove(int value)
{
int index = indexOf(value);
if (index < 0)
	{
	return false;
	}
removeAt(index);
return true;
}

public final void clear()
{
for (int i=0; i<size; i++)
	{
	values[i] = 0;
	}
size = 0;
}

public final boolean copyInto(int[] array)
{
boolean result;
// Returns false and copies nothing if the array is null or too short, or if the vector is empty.
if (	(array == null) ||
	(size == 0) ||
	(array.length < size) )
	{
	result = false;
	}
else	{
	System.arraycopy(values, 0, array, 0, size);
	result = true;
	}
return result;
}

public final int[] toArray()
{
// An empty vector gives null, not a zero-length array.
if (size == 0)
	{
	return null;
	}
int[] array = new int[size];
System.arraycopy(values, 0, array, 0, size);
return array;
}

/**
 * Appends to other instead of replacing its contents.
 */
public final void copyTo(IntVector other)
{
if (other != null)
	{
	for (int i=0; i<size; i++)
		{
		other.add(values[i]);
		}
	}
}

public final synchronized String toString()
{
// Produces output such as [1, 2, 3]; an empty vector gives [] because last is -1.
int last = size() - 1;
StringBuffer buf = new StringBuffer();
buf.append("[");
for (int i=0; i<=last; i++)
	{
	buf.append(String.valueOf(get(i)));
	if (i < last)
		{
		buf.append(", ");
		}
	}
buf.append("]");
return buf.toString();
}

public IntVector(int initialCapacity, int capacityIncrement)
{
// A negative capacity falls back to 10 and a negative increment to 0; a capacity of zero is kept,
// and grow still copes with it through minCapacity.
if (initialCapacity < 0)
	{
	initialCapacity = 10;
	}
if (capacityIncrement < 0)
	{
	capacityIncrement = 0;
	}
values = new int[initialCapacity];
this.capacityIncrement = capacityIncrement;
}

public IntVector(int initialCapacity)
{
this(initialCapacity, 0);
}

public IntVector()
{
this(10);
}

}
// Ende von IntVector
