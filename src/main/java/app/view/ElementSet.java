/*
 * Represents a set of FileSpec pages as a sorted, duplicate-free array, stamped with a time and a
 * name-like key. create sorts and dedupes the caller's list in place, copies it into an array, and
 * the constructor derives the key from that array. The hash is an order-independent sum, and
 * equals compares the sorted arrays position by position, so time, key and deduced locations play
 * no part in equality.
 */
package app.view;

import naja.buffer.ObjectList;
import naja.buffer.PersonNames;
import naja.table.XString;

public class ElementSet {

    private static final FileSpec.SpecComparator SPEC_COMPARATOR =
        new FileSpec.SpecComparator();

    /**
     * Sorted and deduplicated by create, and never empty, because create returns null instead of
     * building an empty set.
     */
    public final FileSpec[] pages;

    /**
     * Derived from the pages by computeKey and not used by equals or hashCode.
     */
    public final String key;

    public final long time;

    /**
     * Filled in later by SettingsStore; changing it does not affect equality or hashing.
     */
    public XString[] deducedLocations = null;

    /**
     * Summing makes the hash independent of page order, so it stays consistent with equals
     * whatever order the pages were sorted into.
     */
    public final int hashCode() {
        int hc = 0;
        for (int i = 0; i < this.pages.length; i++) {
            int h = this.pages[i].hashCode();
            hc += h;
        }
        return hc;
    }

    /**
     * A position-by-position comparison only works because create has already sorted and
     * deduplicated both arrays.
     */
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj == null) || (!(obj instanceof ElementSet))) {
            return false;
        }
        ElementSet other = (ElementSet) obj;
        if (other.pages.length != this.pages.length) {
            return false;
        }
        for (int i = 0; i < this.pages.length; i++) {
            if (!(this.pages[i].equals(other.pages[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null or empty list. The caller's list is left sorted and deduplicated.
     */
    public static ElementSet create(
        ObjectList pages,
        final long time) {
        if ((pages == null) || (pages.size() == 0)) {
            return null;
        }
        sortAndDedupe(pages, SPEC_COMPARATOR);
        if (pages.size() == 0) {
            throw new RuntimeException("bug, 085bbalsn03br");
        }
        FileSpec[] array = new FileSpec[pages.size()];
        pages.copyInto(array);
        return new ElementSet(array, time);
    }

    private ElementSet(
        FileSpec[] pages,
        final long time) {
        // Must be assigned before computeKey runs, because computeKey reads this.pages rather than
        // its argument.
        this.pages = pages;
        this.key = computeKey(pages);
        this.time = time;
    }

    /**
     * Adds the path and suffix hashes and 13 for each archive page, then picks a name by that sum.
     * For example, one archive page with path hash 5 and no suffix gives a sum of 18.
     */
    private String computeKey(final FileSpec[] pages) {
        int sum = 0;
        for (int i = 0; i < this.pages.length; i++) {
            FileSpec fp = this.pages[i];
            if (fp.path != null) {
                sum += fp.path.hashCode();
            }
            if (fp.archive) {
                sum += 13;
            }
            if (fp.suffix != null) {
                sum += fp.suffix.hashCode();
            }
        }
        String name = PersonNames.pickFromIndex(sum);
        return name;
    }

    /**
     * Sorts with the comparator, then removes each element equal to the last one kept; i--
     * revisits the slot that the removal shifted down. Only neighbours are compared, so equal
     * specs are removed only if the comparator places them next to each other.
     */
    public static void sortAndDedupe(
        final ObjectList list,
        final FileSpec.SpecComparator c) {
        if ((list == null) || (list.size() == 0)) {
            return;
        }
        list.sort(c);
        FileSpec lastChecked = null;
        for (int i = 0; i < list.size(); i++) {
            FileSpec check = (FileSpec) list.get(i);
            if ((lastChecked != null) && (lastChecked.equals(check))) {
                list.removeAt(i);
                i--;
            } else {
                lastChecked = check;
            }
        }
    }
}
