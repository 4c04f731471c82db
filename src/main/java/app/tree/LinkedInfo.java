/*
 * Models nodes hanging under a CacheItem or under another LinkedInfo, forming per-item trees of
 * ClassInfo and ChainLink nodes. The constructor links each new node in front of its parent's
 * child list, so sibling chains run from newest to oldest. Most getters climb the parent chain
 * recursively until they meet a CacheItem and read a value from it, returning null when the chain
 * ends without one; getInfo and getEnclosingInfo instead stop at a suitable ClassInfo.
 */
package app.tree;

import naja.buffer.RingNode;
import naja.table.XString;

/**
    * base of ClassInfo and ChainLink: a node hanging onto a CacheItem
    * or onto another LinkedInfo.
*/



public abstract class LinkedInfo extends RingNode implements Tagged {





//  -----------------------------------------------------------------------------------------------------------------







  public final void clearLinks() {
	// Only the firstChild and parent links are cleared; nextSibling stays.
	firstChild = null;
	// With parent null, every upward lookup in this class returns null for this node.
	parent = null;
  }



  /**
   * Fixed at construction; ChainLink.findChild compares it against a limit when searching chained
   * nodes.
   */
  public final int depth;








    public final LinkedInfo getNextSibling() { return nextSibling; }
    public final LinkedInfo getFirstChild() { return firstChild; }
    private LinkedInfo nextSibling = null;
    private LinkedInfo firstChild = null;


    /**
     * Any node that is not a ChainLink is cast to ClassInfo, so another subclass would throw
     * ClassCastException here.
     */
    public String describe() {
	if (this instanceof ChainLink) {
	    return this.toString();
	} else {
	    return toString() + ": " +
		    ((ClassInfo) this).qualifiedName;
	}
    }




    public Tagged parent; // either a CacheItem
                          // or a LinkedInfo
    

    final IndexedFile getOwnerRef() {
	if (parent == null) {
	    return null;
	} else if (parent instanceof CacheItem) {
	    return ((CacheItem)parent).getRoot();
	} else {
	    return ((LinkedInfo)parent).getOwnerRef();
	}
    }

    /**
     * Yields the owner link of the nearest CacheItem ancestor; getName and getAlias both yield
     * that item's getKey.
     */
    public final ItemLink getLocation() {
	if (parent instanceof CacheItem) {
	    return ((CacheItem)parent).owner;
	} else if (parent instanceof LinkedInfo) {
	   return ((LinkedInfo)parent).getLocation();
	} else {
	    return null;
	}
    }


    public final XString getName() {
	if (parent instanceof CacheItem) {
	    return ((CacheItem)parent).getKey();
	} else if (parent instanceof LinkedInfo) {
	    return ((LinkedInfo)parent).getName();
	} else {
	    return null;
	}
    }

    public final XString getAlias() {
	if (parent instanceof CacheItem) {
	    return ((CacheItem)parent).getKey();
	} else if (parent instanceof LinkedInfo) {
	    return ((LinkedInfo)parent).getAlias();
	} else {
	    return null;
	}
    }
    



    public final CacheItem getBinding() {
	if (parent instanceof CacheItem) {
	    return (CacheItem)parent;
	} else if (parent instanceof LinkedInfo) {
	    return ((LinkedInfo)parent).getBinding();
	} else {
	    return null;
	}
    }



    /**
     * Null when no CacheItem is reached, otherwise that item's root archive.
     */
    public final MarkedTree getAttrs() {
       CacheItem item = getBinding();
       return (item != null)? item.getRootArchive(): null;
    }



    public final XString getLabel() {
	if (parent instanceof CacheItem) {
	    return ((CacheItem)parent).getName();
	} else if (parent instanceof LinkedInfo) {
	    return ((LinkedInfo)parent).getLabel();
	} else {
	    return null;
	}
    }




    public final XString getQualifier() {
	if (parent instanceof CacheItem) {
	    return ((CacheItem)parent).getAltName();
	} else if (parent instanceof LinkedInfo) {
	    return ((LinkedInfo)parent).getQualifier();
	} else {
	    return null;
	}
    }




    /**
     * Passes upward through ChainLinks to the first ClassInfo parent; e.g. ClassInfo A, then
     * ChainLink C, then this node gives A. A CacheItem parent gives null.
     */
    public final ClassInfo getInfo() {
	if(parent instanceof ClassInfo) {
	    return (ClassInfo) parent;
	} else if (parent instanceof ChainLink) {
	    return ((ChainLink) parent).getInfo();
	} else {
	    return null;
	}
    }



    /**
       the nearest top level ClassInfo above this one, if any
    */

    public final ClassInfo getEnclosingInfo() {
	if (this instanceof ClassInfo && ((ClassInfo) this).isTopLevel()) {
	    return null;
	}
	if (parent == null) {
	    return null;
	} else if( parent instanceof ClassInfo && ((ClassInfo) parent).isTopLevel()) {
	    return (ClassInfo) parent;
	} else if(parent instanceof LinkedInfo) {
	    return ((LinkedInfo) parent).getEnclosingInfo();
	} else {
	    return null;
	}
    }




    /**
     * Parents of any other type, including null, are stored without any linking.
     */
    protected LinkedInfo(Tagged par, int dep) {
	parent = par;
	depth = dep;
	if (par instanceof CacheItem) {
	    if (this instanceof ClassInfo) {
		// chain in front of the item's children
		nextSibling = ((CacheItem)par).children;
		((CacheItem)par).children = (ClassInfo) this;
	    }else {
		// A CacheItem may only take ClassInfo children; anything else fails construction with a
		// RuntimeException.
		throw new RuntimeException(
	   "oogu: should be Tinfo: " + this
		);
	    }
	} else if (par instanceof LinkedInfo) {
	    // The new node is pushed onto the parent's firstChild slot and keeps the old one as
	    // nextSibling, so following nextSibling from there visits the most recently added nodes
	    // first.
	    nextSibling = ((LinkedInfo)par).firstChild;
	    ((LinkedInfo)par).firstChild = this;
	}
    }
}
