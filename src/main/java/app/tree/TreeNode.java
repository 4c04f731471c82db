package app.tree;

import naja.buffer.AbstractChainTable;
import naja.buffer.LinkNode;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectList;
import naja.table.XString;

/**
    * Tree node is used as a common kernel btw folders and classes.
    *
    * name, handle, owner:
    *  - a node created from a dotted key keeps the key as its handle
    *    and the part after the first '.' as its name.
    *  - a node created for an ItemLink keeps it as its owner.
    *  - the root node has none of them.
*/

public class TreeNode extends LinkNode {

    private static final XString
      rootKey = XString.intern("<root, handle this>"),
      unknownKey = XString.intern("<weird02%%43>")
    ;



    // orders nodes by getName()
    private static final ObjectComparator nameComparator =
      new ObjectComparator() {
	    public int compare(Object a, Object b) {
		return
		    ((TreeNode) a).getName().compareTo(((TreeNode) b).getName())	;
	    }
       }
    ;



//  ===========================================================================================
//
//                            Attributes


	private TreeNode parent;
	public final TreeNode getParent() { return parent; }

	public final boolean isRoot() { return parent == null; }


	int refCount=0;      // client responsibility.

	public final int getRefCount() { return refCount; }




	public final boolean hasName() { return name != null;}
	public final boolean hasOwner() { return owner != null; }

	public final XString name;          // local name

        public final XString handle;        // dotted key this node was created for

       public final ItemLink owner;       // link this node was created for

// -----

	public final XString getName() {
	    // With no name the node shows its owner's prefix, or the owner's root name when the prefix
	    // is null; a node with neither shows rootKey.
	    return name == null && owner == null ?
	      rootKey :
	      ( name == null ?
		(owner.prefix == null && owner.getRoot() == null ? /* bad case */
		 unknownKey :
		 (owner.prefix == null? owner.getRoot().rootName : owner.prefix)) :
		name
	      );
	}





	public final XString getHandle() {
	    return handle == null && owner == null ?
	      rootKey :
	      ( handle == null ?
		(owner.suffix == null && owner.getRoot() == null? /* bad case */
		 unknownKey :
		 ( owner.suffix == null ?
		   owner.getRoot().rootName :
		   owner.getSuffix()
		 )) :
		handle
	      );
	}


	public final static XString keyOf(CacheItem item) {
	    if (item == null) return null;
	    XString key = item.key;
	    ItemLink library = item.owner;
	    return key == null && library == null ?
	      rootKey :
	      ( key == null ?
		(library.suffix == null && library.getRoot() == null   ? /* bad case */
		 unknownKey :
		 (library.suffix == null ? library.getRoot().rootName : library.getSuffix())
		) :
		key
	      );
	}




       
        // some of these lists may be null.

        public ObjectList
	  namedChildren  // children below a non-root parent
	,
          anonChildren;  // children directly below the root


	public NodeMap
	  getEntries() {
	    return entries;
	}


	// sorts src by name, then copies the nodes accepted by filter into dest
	public static void copyMatching(ObjectList src, NodeFilter filter, ObjectList dest) {
	    if (src == null || src.size() == 0) return;
	    // Sorts src in place, so the caller's list order changes even when nothing is copied.
	    src.sort(nameComparator);
	    int c = src.size();
	    for (int i = 0; i < c; i++) {
		TreeNode child = (TreeNode) src.get(i);
		if (filter == null || filter.accept(child)) dest.add(child);
	    }
	    return;
	}


	public final int countChildren(NodeFilter filter) {
		return countMatching(namedChildren, filter) +
		    countMatching(anonChildren, filter);
	}


	public static int countMatching(ObjectList src, NodeFilter filter) {
	    if (src == null || src.size() == 0) return 0;
	    int count = 0;
	    int c = src.size();
	    for (int i = 0; i < c; i++) {
		TreeNode child = (TreeNode) src.get(i);
		if (filter == null || filter.accept(child)) {
		    count++;
		}
	    }
	    return count;
	}





	public int weigh(NodeFilter filter) {
	    if (filter == null) {
		// Without a filter the weight is the raw reference count.
		return getRefCount();
	    } else {
		return filter.weight(this);
	    }
	}



	// true if item is the one this node was created for
	public final boolean represents(CacheItem item) {
	    if (handle != null) {
		// Keys are compared by identity, so this holds only for interned XString keys.
		return item.key == handle;
	    }
	    if (owner != null) {
		return item.owner == owner && item.key == null;
	    }
	    return false;
	}



	// the object an item's node is registered under: its key, else its owner
	public static Object anchorOf(CacheItem item) {
	    if (item.key != null) {
		return item.key;
	    }
	    return item.owner;
	}



	public static TreeNode find(CacheItem item, ObjectKeyedTable root) {
	    Object o;
	    if (item != null && root != null && (o = anchorOf(item)) != null) {
		return (TreeNode) root.getEntry(o);
	    }
	    return null;
	}
	






//  -----------------------------------------------------------------------------------------------------------------





//  ===========================================================================================
//
//                                +  MAPPING
//


	// reference counts per ItemLink attached to this node
	private NodeMap entries = null;



 // -----------------------------------------------------------------------------------------------------------------




    protected TreeNode newChild(TreeNode parent, ItemLink library) {
	return new TreeNode(parent, library);
    }



    protected TreeNode newChildByKey(TreeNode parent, XString handle, XString name) {
	return new TreeNode(parent, handle, name);
    }





    public final Object getAnchor() {
         if (owner != null) return owner;
	 else if (handle != null) return handle;
	 else return null;
    }


    public static XString parentKey(XString key) {
	if (key == null) { return null; }
	else {
	    int pos = key.indexOf('.');
	    // A '.' at position zero or no '.' at all gives null, which makes the node a direct child
	    // of the root.
	    if (pos > 0) {
		return key.substring(0,pos);
	    } else return null;
	}
    }


    public static XString leafKey(XString key) {
	int pos = key.indexOf('.');
	if (pos > 0) {
	    return key.substring(pos+1, key.length());
	} else return key;
    }




    public final static TreeNode attach(CacheItem item, ObjectKeyedTable root, TreeNode rootNode) {
	XString key = item.getKey();
	ItemLink lib = item.owner;
	if (lib == null) {
	    throw new RuntimeException(
	      "must already/still be attached when this is called: " + item
	    );
	}
	TreeNode node = findOrCreate(key, lib, root, rootNode);
	node.refCount++;
	node.addRef(lib);
	return node;
    }



 

    /**
        * drops one reference of item from its node and prunes
	* nodes that are left without references and children.
    */

    public final static void detach(CacheItem item, ObjectKeyedTable root, TreeNode rootNode) {
	XString key = item.getKey();
	ItemLink lib = item.owner;

	if (lib == null) {
	    throw new RuntimeException(
	      "must already/still be attached when this is called: " + item
	    );
	}

	TreeNode node = (TreeNode) root.getEntry( (key != null)? (Object) key : (Object)lib);
	if (node == null) {
	    return; // it wasnt attached
	}

	// The count can drop below one while children remain; prune then keeps the node until its last
	// child goes.
	node.refCount--;
	node.removeRef(lib);

	prune(node, root);
    }





    private static void prune(TreeNode node, ObjectKeyedTable root) {
	if (node == null || node.parent == null) return; // the root node is not in the table and stays
	if (
	   node.refCount < 1 &&
	   ( node.namedChildren == null || node.namedChildren.size() == 0) &&
	   ( node.anonChildren == null || node.anonChildren.size() == 0)
	) {
	    // nothing left.
	    root.removeNode(node);
	    TreeNode par = node.parent;
	    if (par == null) return; // the root node stays
	    if (par.namedChildren != null) {
		par.namedChildren.remove(node);
		if (par.namedChildren.size() == 0) {
		    par.namedChildren = null;
		}
	    }
	    if (par.anonChildren != null) {
		par.anonChildren.remove(node);
		if (par.anonChildren.size() == 0) {
		    par.anonChildren = null;
		}
	    }
	    node.parent = null;
	    // Pruning climbs upward, so dropping the last leaf of a dotted chain can empty several
	    // ancestors in one call; it stops at the root, whose parent is null.
	    prune(par, root);
	}
	// else nothing.
    }





    private final static TreeNode findOrCreate(XString key, ItemLink lib, ObjectKeyedTable root, TreeNode rootNode) {
	// The id is the key when there is one, else the link itself; the same choice must be used by
	// detach and anchorOf or lookups miss.
	Object id = key == null? (Object)lib: (Object)key;
	TreeNode node = (TreeNode) root.getEntry(id);
	if (node == null) {
	    TreeNode par = null;
	    if (key == null) {
		// the parent follows the link's parent, if that is a link too

		ItemLink libPar = null;
		if (lib.getParent() instanceof ItemLink) {
		    libPar = (ItemLink) lib.getParent();
		}

		if (libPar == null) { par = rootNode; }
		else {
		    // Recurses up the link parents, creating missing ancestor nodes first so the new node
		    // always has a parent in the table.
		    par = findOrCreate(
			null,
			libPar,
			root,
			rootNode
		    );
		}

		node = rootNode.newChild(par,lib);

		// Link nodes directly under the root go into anonChildren, sized for many entries; deeper
		// ones and all keyed nodes go into namedChildren.
		if (par == rootNode) {
		    if (par.anonChildren == null) {
			par.anonChildren = new ObjectList( 500 );
		    }
		    par.anonChildren.add(node);
		}else {
		    if (par.namedChildren == null) {
			par.namedChildren = new ObjectList(10);
		    }
		    par.namedChildren.add(node);
		}

	    } else {
		// dotted key: the parent is the node of the part before the first '.'

		XString parKey = parentKey(key);
		if (parKey == null) {
		    par = rootNode;
		} else {
		    // For "a.b.c" the parent key is "a" and the leaf name is "b.c", since both split at
		    // the first '.'.
		    par = findOrCreate(parKey, null, root, rootNode);
		}

		node = rootNode.newChildByKey(par, key, leafKey(key));

		if (par.namedChildren == null) {
		    par.namedChildren = new ObjectList(10);
		}
		par.namedChildren.add(node);
				       
	    }
	    // here the entry is saved in the root
	    // even if parent is deeper in.
	    root.putEntry(id, node);
	}
	return node;
    }


		    
    public static boolean isAncestor(TreeNode desc, TreeNode par) {
	if (desc == null) return false;
	if (par == null) return false;
	// A node is not its own ancestor; the walk follows parent links until it hits the root.
	if (desc == par) return false;
	if (desc.getParent() == null) return false;
	if (desc.getParent() == par) return true;
	return isAncestor(desc.getParent(),par);
    }


    
    public final boolean isAncestorOf(TreeNode other) {
	return isAncestor(other, this);
    }

    
    
    
    




//  -----------------------------------------------------------------------------------------------------------------
    



    /** decides which nodes are accepted and how much they weigh. */
    public static class NodeFilter {

        public boolean accept(TreeNode node) {
  	    return true;
        }

	public int weight(TreeNode n) {
	    return n.getRefCount();
	}
    }
    




    
   public static class NodeEntry extends LinkNode {

       public final ItemLink owner;
       public NodeEntry(ItemLink owner) {
	   this.owner = owner;
       }
       public int count = 0;
       
   }


    /**
        * NodeEntry table keyed by the identity of the entries' owner.
    */
    public final static class NodeMap extends AbstractChainTable {
	
	private final TreeNode node;

	/**
	 * Only the owner's hash is used, and keys match by identity, so each ItemLink has at most one
	 * entry.
	 */
	final protected int hashOf( Object o ) { return o.hashCode(); }
	final protected int hashOf( Object n1, Object n2 ) {
	    return n1.hashCode();
	}

	final protected int hashOf( LinkNode n ) {
	    return hashOf( (Object) ((NodeEntry) n).owner );
	}
	final protected boolean keyMatches( LinkNode n, Object ilink ) {
	    return ((NodeEntry) n).owner == ilink;
	}
	final protected boolean keyMatches( LinkNode n, Object ilink, Object other ) {
	    return keyMatches(n,ilink);
	}

	final protected boolean sameKey( LinkNode na, LinkNode nb ) {
	    return ((NodeEntry) na).owner == ((NodeEntry) nb).owner;
	}
	public NodeMap(TreeNode node, int size, float loadFactor) {
	    super(size, loadFactor);
	    this.node = node;
	}
    }



    private void addRef(ItemLink lib) {
	if (entries == null) {
	    entries = new NodeMap(this, 10, 1.0f);
	}
	NodeEntry entry = (NodeEntry) entries.getEntry(lib);
	if (entry == null) {
	    entry = new NodeEntry(lib);
	    entries.putEntry(lib,entry);
	}
	// Counts per link; removeRef drops the entry at zero and frees the map once it is empty.
	entry.count++;
    }
    




    private void removeRef(ItemLink lib) {
	if (entries == null) { return; }
	NodeEntry entry = (NodeEntry) entries.getEntry(lib);
	if (entry != null) {
	    if (--entry.count < 1) {
		entries.removeNode(entry);
		if (entries.isEmpty()) {
		    entries = null;
		}
	    }
	}
    }
    


//  -----------------------------------------------------------------------------------------------------------------
    


    public TreeNode() {
	parent = null;
	name = handle = null;
	owner = null;
    }



    protected TreeNode(TreeNode par, ItemLink lib) {
	parent = par;
	name = null;
	handle = null;
	owner = lib;
    }



    protected TreeNode(TreeNode par, XString handle, XString name) {
	parent = par;
	this.name   = name;
	this.handle = handle;
	owner = null;
    }


   
 }
