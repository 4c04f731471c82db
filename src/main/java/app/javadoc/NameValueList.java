package app.javadoc;

import naja.buffer.ObjectList;

/**
 * Array-backed map of String keys to Object values.
 */

public class NameValueList {

    //
    // State
    //

    /**
     * For put and get.
     */
    
    private final ObjectList entries;
    
    //
    // Methods
    //

    /**
     * Only one distinct key allowed. Check to make sure
     * key isn't already in use.
     *
     * @param key key
     * @param value value to map to key
     */
    
    public final void put(String key, Object value) {
        // A key already present, in any letter case, is ignored and the first value kept.
        if (find(key) == null)
            entries.add(new Object[] { key, value });
    }
    
    /**
     * Get value mapped to key.
     *
     * @return the value
     */
    
    public final Object get(String key) {
        Object[] entry = find(key);
        return (entry != null) ? entry[1] : null;
    }
    
    /**
     * Linear search with case-insensitive matching, so "Param" and "param" are the same key.
     */
    private final Object[] find(String key) {
        int count = entries.size();
        for (int i = 0; i < count; ++i) {
            Object[] entry = (Object[]) entries.get(i);
            if (((String) entry[0]).equalsIgnoreCase(key))
                return entry;
        }
        return null;
    }
    
    //
    // Constructor
    //
    
    public NameValueList(int capacity) {
        this.entries = new ObjectList(capacity);
    }
    
}

///
/// end of file
///
