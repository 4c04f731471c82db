package naja.buffer;

/**
 * Stable merge sort for object arrays, ordered by an ObjectComparator.
 */
 
public class ArraySorter {
    /**
     * Sorts the specified array of objects into ascending order, as
     * given by the comparator.<p>
     *
     * This sort is guaranteed to be <i>stable</i>:  equal elements will
     * not be reordered as a result of the sort.<p>
     *
     * The sorting algorithm is a modified mergesort (in which the merge is
     * omitted if the highest element in the low sublist is less than the
     * lowest element in the high sublist).  This algorithm offers guaranteed
     * n*log(n) performance, and can approach linear performance on nearly
     * sorted lists.
     *
     * @param a the array to be sorted.
     * @param c the comparator deciding the order.
     */
    public static void sort(Object[] a,  ObjectComparator c) {
      // The scratch copy must hold the same elements as a, because mergeSort sorts halves into it.
      Object[] aux = copyArray(a);
      // A null array throws here on a.length.
      mergeSort(aux, a, 0, a.length, c);
    }	
    /**
     * Returns a shallow copy of the array, or null if the array is null.
     */
    private static Object[] copyArray(Object[] a) {
	   if(a == null) return null;
       Object[] aux = new Object[a.length];
	   for(int i=0; i<a.length; i++){
	     aux[i]=a[i];
	   }
	   return aux;
    }
    /**
     * Sorts the specified range of the specified array of Objects into
     * ascending order, as given by the comparator.  The range to be
     * sorted extends from index <tt>fromIndex</tt>, inclusive to index
     * <tt>toIndex</tt>, exclusive.
     * (If <tt>fromIndex==toIndex</tt>, the range to be sorted is empty.)<p>
     *
     * This sort is guaranteed to be <i>stable</i>:  equal elements will
     * not be reordered as a result of the sort.
     *
     * @param a the array to be sorted.
     * @param fromIndex the index of the first element (inclusive) to be
     *	       sorted.
     * @param toIndex the index of the last element (exclusive) to be sorted.
     * @param c the comparator deciding the order.
     * @exception IllegalArgumentException fromIndex > toIndex
     * @exception ArrayIndexOutOfBoundsException fromIndex < 0 or
     *		  toIndex > a.length
     */
    public static void sortRange(Object[] a, int fromIndex, int toIndex, final ObjectComparator c) {
       rangeCheck(a.length, fromIndex, toIndex);
	   Object[] aux = copyArray(a);
       mergeSort(aux, a, fromIndex, toIndex, c);
    }
    /**
     * Like sortRange, but uses the scratch array of the given SortBuffer
     * and clears it afterwards.
     */
    public static void sortRangeWithBuffer(
		                       Object[] a,
		                       SortBuffer b, 
		                       int fromIndex, int toIndex,
		                       final ObjectComparator c)
	{   rangeCheck(a.length, fromIndex, toIndex);
        int rangesize = toIndex-fromIndex;
        // The buffer copy fills only the sorted range at the same indexes, so aux lines up with a.
        Object[] aux = b.copyInto(a, fromIndex, rangesize);
        mergeSort(aux, a, fromIndex, toIndex, c);  
        // Nulls the buffer afterwards so it holds no references to sorted objects.
        b.clear();
    } 
    /**
     * Sorts dest[low..high) using src as scratch space; src must hold
     * the same elements as dest in that range.
     */
     
    private static void mergeSort(Object src[], Object dest[], 
			      int low, int high, ObjectComparator c) {
	int length = high - low;   

	// Insertion sort on smallest arrays
	if (length < 7) {
	    for (int i=low; i<high; i++)
		for (int j=i; j>low && c.compare(dest[j-1], dest[j])>0; j--)
		    swap(dest, j, j-1);
	    return;
	}

	// Recursively sort halves of dest into src
	int mid = (low + high)/2;
	// Source and destination swap at each level so halves land sorted in src without extra
	// copying.
	mergeSort(dest, src, low, mid, c);
	mergeSort(dest, src, mid, high, c);

	// If list is already sorted, just copy from src to dest.  This is an
	// optimization that results in faster sorts for nearly ordered lists.
	if (c.compare(src[mid-1], src[mid]) <= 0) {	  
	    System.arraycopy(src, low, dest, low, length);
	    return;
	}	

	// Merge sorted halves (now in src) into dest
	for(int i = low, p = low, q = mid; i<high; i++) {
	    // <= takes from the low half on ties, which keeps the merge stable.
	    if (q>=high || p<mid && c.compare(src[p], src[q])<=0)
		dest[i] = src[p++];
	    else
		dest[i] = src[q++];
	}
    }
    /**
     * Checks that fromIndex and toIndex are in range, and throws an
     * exception if they aren't.
     */
    private static void rangeCheck(int arrayLen, int fromIndex, int toIndex) {
	if (fromIndex > toIndex)
	    throw new IllegalArgumentException("fromIndex(" + fromIndex +
					       ") > toIndex(" + toIndex+")");
	if (fromIndex < 0)
	    throw new ArrayIndexOutOfBoundsException(fromIndex);
	if (toIndex > arrayLen)
	    throw new ArrayIndexOutOfBoundsException(toIndex);
    }
    
    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(Object x[], int a, int b) {
	Object t = x[a];
	x[a] = x[b];
	x[b] = t;
    }
    
    //fundamentally uninstantiable 
    private ArraySorter() { }
    // Reusable scratch array for repeated range sorts.
    public static class SortBuffer {        
        private Object[] buffer;       
        final Object[] copyInto(Object[] a, int fromIndex, int length) {
             if(a == null) return null;
             // Sized to the whole array, not the range, because ranges keep their original
             // indexes.
             if(buffer == null || buffer.length < a.length) {
                 buffer = new Object[a.length];
             }
             int count = fromIndex + length;
             for(int i = fromIndex; i < count; i++) {
                 buffer[i] = a[i];
             }
             return buffer;
        }
        final void clear() {
            // Clears the whole array, not only the range used.
            for(int i=0; i<buffer.length; i++) { 
            	buffer[i] = null;
            }
        }
        public SortBuffer(int bufSize) {
            // Sizes below 1 fall back to 1000; copyInto still enlarges as needed.
            if(bufSize < 1) bufSize = 1000;
            buffer = new Object[bufSize];            
        }
    }
}
