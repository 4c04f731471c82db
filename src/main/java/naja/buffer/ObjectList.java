/*
 * A growable list of object references backed by an array whose first size slots are in use. Later
 * slots are kept null, so removed objects are not held. Growth adds a fixed increment, or doubles
 * the array when the increment is zero, and never gives less than the needed length. Searches call
 * equals on the searched object, reads outside the used range return null instead of throwing, and
 * sort hands the used range to ArraySorter together with a comparator. ObjectCache builds its
 * stack operations on add, get, removeAt and lastIndexOf.
 */
package naja.buffer;

public class ObjectList
{
private Object[] elements;
private int size;
/**
 * Slots added on each growth; zero means the array doubles instead.
 */
private int capacityIncrement;

/**
 * An empty list trims to a zero-length array; the next add still works because grow falls back to
 * minCapacity.
 */
public final void trimToSize()
{
int length = elements.length;
if (size < length)
	{
	Object[] old = elements;
	this.elements = new Object[size];
	System.arraycopy(old, 0, elements, 0, size);
	old = null;
	}
}

public final void ensureCapacity(int minCapacity)
{
if (minCapacity > elements.length)
	{
	grow(minCapacity);
	}
}

private void grow(int minCapacity)
	{
	int length = elements.length;
	Object[] old = elements;
	// With length 8, increment 0 gives 16 and increment 3 gives 11; a larger minCapacity overrides
	// either one.
	int newLength = (capacityIncrement > 0) ? length + capacityIncrement : length * 2;
	if (newLength < minCapacity)
		{
		newLength = minCapacity;
		}
	this.elements = new Object[newLength];

	System.arraycopy(old, 0, elements, 0, size);
	old = null;
	}

public final void setSize(int newSize)
{
// Shrinking sets the dropped slots to null so they no longer hold the objects; growing within
// capacity exposes slots that are already null.
if ((newSize <= size) || (newSize <= elements.length))
	{
	for (int i=newSize; i<size; i++)
		{
		elements[i] = null;
		}
	}
else	{
	grow(newSize);
	}
size = newSize;
}

public final int capacity()
{
return elements.length;
}

public final int size()
{
return size;
}

public final boolean isEmpty()
{
return (size == 0);
}

public final boolean contains(Object o)
{
return (indexOfFrom(o, 0) >= 0);
}

public final int indexOf(Object o)
{
return indexOfFrom(o, 0);
}

/**
 * equals is called on o, so o must not be null whenever the range holds any elements; null
 * elements are only ever passed as the argument.
 */
public final int indexOfFrom(Object o, int from)
{
for (int i=from; i<size; i++)
	{
	if (o.equals(elements[i]))	return i;
	}
return -1;
}

public final int lastIndexOf(Object o)
{
// On an empty list the scan starts at -1 and returns -1.
return lastIndexOfFrom(o, size-1);
}

public final int lastIndexOfFrom(Object o, int from)
{
for (int i=from; i>=0; i--)
	{
	if (o.equals(elements[i]))	return i;
	}
return -1;
}

public final Object get(int index)
{
Object result;
// An out-of-range index gives null, which looks the same as a stored null.
if ((index < 0) || (index >= size))
	{
	result = null;
	}
else	{
	result = elements[index];
	}
return result;
}

public final Object elementAt(int index)
{
return get(index);
}

public final Object first()
{
Object result;
if (size == 0)
	{
	result = null;
	}
else	{
	result = elements[0];
	}
return result;
}

public final Object last()
{
Object result;
if (size == 0)
	{
	result = null;
	}
else	{
	result = elements[size-1];
	}
return result;
}

public final void setValueAt(Object value, int index)
{
if ((index >= 0) && (index < size))
	{
	elements[index] = value;
	}
}

public final void set(int index, Object value)
{
if ((index >= 0) && (index < size))
	{
	elements[index] = value;
	}
}

public final void setLast(Object value)
{
// No bounds check; an empty list indexes -1 and throws ArrayIndexOutOfBoundsException.
elements[size-1] = value;
}

public final void removeAt(int index)
{
if ((index >= 0) && (index < size))
	{
	// With size 5 and index 1, the elements at 2 to 4 shift left by one; removing the last index
	// shifts none.
	int shift = size - index - 1;	// Anzahl Elemente, die umgelegt werden m√ºssen...
	if (shift > 0)
		{
		System.arraycopy(elements, index+1, elements, index, shift);
		}
	size--;
	// Sets the vacated slot to null so the list no longer refers to the removed object.
	elements[size] = null;
	}
}

public final Object removeLast()
{
// No bounds check, so callers must make sure the list is not empty.
size--;
Object o = elements[size];
elements[size] = null;
return o;
}

public final void insertAt(Object value, int index)
{
int newSize = size + 1;	// neue Grosse nach dem Hinzufugen des (einen) neuen Elementes
// An index equal to size appends; any other out-of-range index is ignored without error.
if ((index >= 0) && (index < newSize))
	{
	if (newSize > elements.length)
		{
		grow(newSize);
		}
	System.arraycopy(elements, index, elements, index+1, size-index);
	elements[index] = value;
	size++;
	}
}

public final void add(Object value)
{
int newSize = size+1;
if (newSize > elements.length)
	{
	grow(newSize);
	}
elements[size++] = value;
}

public final void addAll(ObjectList list)
{
if (list != null)
	{
	// count is read once before the loop, so passing this list to itself appends each of its
	// elements exactly once, doubling the list.
	int count = list.size();
	for (int i=0; i<count; i++)
		{
		add(list.elements[i]);
		}
	}
}

public final void copyTo(ObjectList list)
{
// Appends this list's elements to list, the opposite direction to addAll.
if (list != null)
	{
	for (int i=0; i<size; i++)
		{
		list.add(elements[i]);
		}
	}
}

public final boolean remove(Object o)
{
int index = indexOf(o);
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
	elements[i] = null;
	}
size = 0;
}

public final boolean copyInto(Object[] array)
{
boolean result;
// Returns false and copies nothing if the array is null or too short, or if the list is empty.
if (	(array == null) ||
	(size == 0) ||
	(array.length < size) )
	{
	result = false;
	}
else	{
	System.arraycopy(elements, 0, array, 0, size);
	result = true;
	}
return result;
}

public final Object[] toArray()
{
// An empty list gives null, not a zero-length array.
if (size == 0)
	{
	return null;
	}
Object[] array = new Object[size];
System.arraycopy(elements, 0, array, 0, size);
return array;
}

public final synchronized String toString()
{
// Calls toString on each element, so a stored null throws NullPointerException; output looks like
// unsynchrVector[a, b].
int last = size() - 1;
StringBuffer buf = new StringBuffer();
buf.append("unsynchrVector[");
for (int i=0; i<=last; i++)
	{
	buf.append(get(i).toString());
	if (i < last)
		{
		buf.append(", ");
		}
	}
buf.append("]");
return buf.toString();
}

////////////////////////////////////////////////////////////////////////////////
// Sorting of the used range of the element array
////////////////////////////////////////////////////////////////////////////////

public final ObjectList sort(ObjectComparator comparator)
{
// Sorts the backing array in place over the range given by 0 and size(), then returns this so
// calls can be chained.
ArraySorter.sortRange(elements,0,size(),comparator);
return this;
}

public final ObjectList sort(
		 ObjectComparator comparator,
		 ArraySorter.SortBuffer buffer)
{
// Works the same way, but uses the SortBuffer the caller supplies.
ArraySorter.sortRangeWithBuffer(elements,buffer,
				0,
				size(),
				comparator);
return this;
}

////////////////////////////////////////////////////////////////////////////////


public ObjectList(int initialCapacity, int capacityIncrement)
{
// A negative capacity falls back to 10 and a negative increment to 0.
if (initialCapacity < 0)
	{
	initialCapacity = 10;
	}
if (capacityIncrement < 0)
	{
	capacityIncrement = 0;
	}
elements = new Object[initialCapacity];
this.capacityIncrement = capacityIncrement;
}

public ObjectList(int initialCapacity)
{
this(initialCapacity, 0);
}

public ObjectList()
{
this(10);
}

} // Ende von ObjectList
