/*
 * Holds a directory entry of the item-link tree with a fixed modification time and refreshes it
 * against a TreeEntry archive. update marks all entries, walks the directory under the given path,
 * flushes this directory's items, then visits each child by kind: a finished child gets only a
 * path walk, an active one a recursive update. Child paths join the prefix and the child's prefix,
 * with no extra slash when the prefix is exactly "/". Any Throwable during the full update is
 * caught and printed only when AppFiles.debug is set.
 */
package app.tree;

import app.view.AppFiles;
import naja.io.FinalizeGuard;
import naja.table.XString;

public final class DirLocation extends ItemLink {



    
    public final void setLocation(FinalizeGuard p) {}



    public final FinalizeGuard getLocation() {
	return null;
    }



    final public long modTime; // last modification time





//  -----------------------------------------------------------------------------------------------------------------






//  ===========================================================================================
//
//                                   construction

    static DirLocation create(long modTime, ItemLink s, XString prefix, XString suffix) {
	return createImpl(
	    null,
	    modTime,
	    s,
	    prefix,
	    suffix
	);
    }



    private static DirLocation createImpl(
        String tag,
	long modTime,
	ItemLink s,
	XString prefix,
	XString suffix
    ) {
	// The entry always starts with a null FinalizeGuard.
	return new DirLocation(s, null, modTime, prefix, suffix);
    }



//  ===========================================================================================
//
//                               abstracts from ItemLink



    protected final void release() {
	// Releases the guard, if one is held, before dropping it; finalize and build both go through
	// here.
	if (getLocation() != null) getLocation().release();
	setLocation(null);
    }



    protected final void finalize() { release(); }



    protected final void build() { this.release(); }










//  ===========================================================================================
//
//                                 updating tree


    protected final void update(TreeEntry archive, String prefix, LoadRequest r) {
	// A cancelled request stops the update before anything is touched; later checks in the child
	// loops stop it midway, leaving the remaining children unvisited.
	if (r != null && r.isCancelled()) return;

	boolean inactive =
	  (getLocation() != null && !getLocation().isActive());

	boolean isRoot =
	  (prefix.length() == 1) && (prefix.charAt(0) == '/')
	;



	if (inactive) {
	    // update children only, we have nothing worth updating.

	    ItemLink child = firstChild;
	    while (child != null) {
		if (r != null && r.isCancelled()) return;

		// Example: prefix "/" and child prefix "lib" give "/lib"; prefix "/src" gives "/src/lib".
		// Every child is cast to DirLocation, so children must be of that type.
		if (isRoot) {
		    ((DirLocation)child).update(
			archive,
			prefix + child.prefix,
			r
		    );
		} else {
		    ((DirLocation)child).update(
			archive,
			prefix + "/" + child.prefix,
			r
		    );
		}
		child = child.sibling;
	    }
	    return;
	}


	try {
	    // a full update for this DirLocation: mark, walk the archive,
	    // flush the items, then handle every child by its kind.

	    boolean goeDeeper = true;
	    markAll(goeDeeper);

	    MarkWalkers.walkDirectory(
	       archive,
	       prefix,
	       goeDeeper
	    );

	    // Only this directory's units: the sub directories are updated (and flushed) on their own.
	    flushItems(archive, false);

	    DirLocation child = (DirLocation) firstChild;
	    while (child != null) {
		if (r != null && r.isCancelled()) return;
		int kid = child.kind;
		// KIND_DONE children are only walked by path; KIND_ACTIVE children get a full recursive
		// update, using the same path rule.
		if (kid == KIND_DONE) {

		    if (isRoot) {
			MarkWalkers.walkPath(
			    archive,
			    prefix+child.prefix,
			    r
			);
		    } else {
			MarkWalkers.walkPath(
			    archive,
			    prefix + "/" + child.prefix,
			    r
			);
		    }

		} else if (kid == KIND_ACTIVE) {

		    if (isRoot) {
			child.update(
			    archive,
			    prefix+child.prefix,
			    r
			);
		    } else {
			child.update(
			    archive,
			    prefix + "/" + child.prefix,
			    r
			);
		    }

		} else {
		    // Any other kind raises here, but the catch below absorbs it, so it only ends the
		    // child loop.
		    throw new RuntimeException(
			"unrec. mark: " + kid
		    );
		}

		child = (DirLocation) child.sibling;
	    }

	} catch (Throwable x) {
	    // The caller gets no result or flag either way; the update just returns.
	    if (AppFiles.debug) {
		System.out.println("-----------------------------------------------");
		System.out.println("got an (anticipated?) exception in DirLocationInfo.update(): ");
		x.printStackTrace(System.out);
		System.out.println("-----------------------------------------------");
	    }
	}
    }




 
//  ===========================================================================================
//
//              object overhead


    private DirLocation(ItemLink i, FinalizeGuard p, long mod, XString prefix, XString suffix) {
	super(prefix, suffix, i);
	setLocation(p);
	modTime = mod;
    }
}
