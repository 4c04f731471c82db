package naja.buffer;

/**
 * Comparison function used by ArraySorter. compare returns a negative
 * number, zero or a positive number as the first argument is less than,
 * equal to or greater than the second.
 */
 
public interface ObjectComparator  {
 
    /**
     * Must be consistent, or the merge and the sorted-run shortcut give inconsistent order.
     */
    public int compare(Object p1, Object p2);

    public boolean equals(Object object);
}
