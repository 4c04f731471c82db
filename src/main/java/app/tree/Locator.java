/*
 * Keeps a way back to one item in an indexed file so it can be found again in another MarkedTree.
 * Each Locator stores the file's keys, a scope name and a seed. lookupNode re-fetches the scope
 * node through JavaJump when the cached node belongs to another tree, and lookupValue then asks
 * the subclass's select to map that node and the seed to a result. The class, typed, method and
 * field subclasses record the seed's ordinal among same-content items at construction and pick the
 * item with that ordinal from the new node. The self and direct subclasses return the node or
 * anchor only while identity holds.
 */
package app.tree;

import app.colorize.JavaJump;
import naja.table.XString;

/**
 * Remembers a target by root keys, a scope name and a seed, and re-resolves it whenever a lookup
 * is made against a different MarkedTree than the one the cached results came from.
 */
public abstract class Locator
{
	/**
	 * Together with endKey, includeEnds and scope, this is copied from the file header and node at
	 * construction and is the only input to JavaJump's lookup.
	 */
	private final XString startKey;
	private final XString endKey;
	private final boolean includeEnds;
	private final XString scope;
	/**
	 * The item this locator was made for; each subclass's select interprets it.
	 */
	private Object seed;
	/**
	 * The caches start with the node null and the value equal to seed. So the first lookupNode
	 * always resolves, while lookupValue refreshes only if seed's archive differs from the one
	 * passed.
	 */
	private CacheItem cachedNode = null;
	private Object cachedValue = null;
	
	private boolean isStale(MarkedTree archive)
	{
		return (cachedNode == null || cachedNode.getRootArchive() != archive);
	}

	/**
	 * Each result type reports its archive through a different accessor. A null value always
	 * counts as stale, and any other type throws.
	 */
	private boolean needsRefresh(MarkedTree archive)
	{
		if (cachedValue == null)
			return true;
		if (cachedValue instanceof CacheItem)
			return (((CacheItem) cachedValue).getRootArchive()) != archive;
		if (cachedValue instanceof ClassInfo)
			return (((ClassInfo) cachedValue).getAttrs() != archive);
		if (cachedValue instanceof Item)
			return (((Item) cachedValue).getScopeInfo()) != archive;
		if (cachedValue instanceof Anchor)
			return (((Anchor) cachedValue).node.getRootArchive()) != archive;

		throw new RuntimeException("unknown class, implement for: "+cachedValue);
	}

	protected abstract Object select(CacheItem header, Object seed);
	 
	/**
	 * Returns null for a null cache. Otherwise it returns the cached node, resolving it first if
	 * it is empty or from another archive; the fetched node may itself be null.
	 */
	public final CacheItem lookupNode(MarkedTree cache)
	{
		if (cache == null)
			return null;
	
		if (isStale(cache))
		{
			cachedNode = JavaJump.lookupSnapshot(startKey, endKey, includeEnds, scope);
		}
		return cachedNode;			
	}
	
	/**
	 * A null node clears the value. A stale value is replaced by select's result, which may also
	 * be null.
	 */
	public final Object lookupValue(MarkedTree cache)
	{
		if (cache == null)
			return null;
	
		if (needsRefresh(cache))
		{
			CacheItem node = lookupNode(cache);
			if (node == null)
			{
				cachedValue = null;
			}
			else
				cachedValue = select(node, seed);
		}
		return cachedValue;
	}
	
	/**
	 * Returns -1 when nothing resolves and for a bare CacheItem; otherwise a line number or, for an
	 * Anchor, its start offset.
	 */
	public final int lookupIndex(MarkedTree archive)
	{
		// A ClassInfo yields its depth and an Item its lineNo.
		Object result = lookupValue(archive);
		if (result == null)
		{
			return -1;
		}
		if (result instanceof CacheItem)
		{
			return -1;
		}
		
		if (result instanceof ClassInfo)
		{
			return (((ClassInfo) result).depth);			
		}		
		else if (result instanceof Item)
		{
			return (((Item) result).lineNo);			
		}
		else if (result instanceof Anchor)
		{
			return (((Anchor) result).startOffset);			
		}
		else throw new RuntimeException("unknown class, implement for: "+result);
	}

	/**
	 * A position inside one node: start and end offsets plus the reference taken from the Token.
	 */
	public static class Anchor
	{
		public final CacheItem node;	
		public final int startOffset;
		public final XString ref;
		public final int endOffset;
		

		Anchor(CacheItem header, Token fr)
		{
			this.node = header;
			// The three Token calls read the start, then the reference, then the end, in that
			// order.
			this.startOffset = fr.clearRow();
			this.ref = fr.getNextBar();
			this.endOffset = fr.getArity();			
		}
	}

	/**
	 * Returns null when the anchor has no node or the node has no root file.
	 */
	public static Locator forAnchor(Anchor position)
	{
		CacheItem node = position.node;
		if (node == null)
			return null;
		
		IndexedFile header = node.getRoot();
		if (header != null)
		{
			return new DirectLocator(header, node, position);
		}
		else return null;
	}

	public static Locator forCursor(CacheItem node, Token fr)
	{
		if (node == null)
			return null;
		
		IndexedFile header = node.getRoot();
		if (header != null)
		{
			return new DirectLocator(header, node, fr);
		}
		else return null;
	}

	/**
	 * Both arguments must be the same instance or it throws. A null pinMe or a missing root
	 * returns null before that check.
	 */
	public static Locator forSameNode(CacheItem pinMe, CacheItem mustBeEqualToPinMe)
	{
		if (pinMe == null)
			return null;
		
		IndexedFile header = pinMe.getRoot();
		if (header != null)
		{
			if (pinMe != mustBeEqualToPinMe)
				throw new RuntimeException("nonsense: must be the same, drongo: "+pinMe+" != "+mustBeEqualToPinMe);
			return new SelfLocator(header, pinMe);
		}
		else return null;
	}

	/**
	 * Its result is the re-resolved node itself, so lookupIndex gives -1 for it.
	 */
	private static class SelfLocator extends Locator
	{
		protected final Object select(CacheItem cpw, Object seed)
		{
			return cpw;
		}

		SelfLocator(IndexedFile header, CacheItem node)
		{
			super(header, node, node);			
		}
	}

	public static Locator forCell(CacheItem node, ClassInfo selected)
	{
		if (node == null)
			return null;
		
		IndexedFile header = node.getRoot();
		if (header != null)
		{
			return new CellLocator(header, node, selected);
		}
		else return null;
	}

	/**
	 * Returns cc's ordinal among same-content items in visit order. For example, if cc is the
	 * third matching class, count goes -1, 0, 1, 2 and the walk stops there.
	 */
	static int indexOfCell(CacheItem selectFrom, ClassInfo cc)
	{
		IndexFinder finder = new IndexFinder(cc, cc, -1);
		selectFrom.visitAll(finder);
		return finder.count;
	}

	/**
	 * Walks with no target and stops at the first item where the matching count equals index. An
	 * index from indexOfCell therefore picks the item at the same position in another tree.
	 */
	static ClassInfo cellAt(CacheItem selectFrom, ClassInfo cc, int index)
	{
		IndexFinder finder = new IndexFinder(cc, null, index);
		selectFrom.visitAll(finder);
		return (ClassInfo) finder.found;
	}


	private static class CellLocator extends Locator
	{
		private final int index;
		
		protected final Object select(CacheItem selectFrom, Object seed)
		{
			ClassInfo cc = (ClassInfo) seed;
			// Only classes and interfaces are looked up; other kinds give null.
			if (!cc.isClass() && !cc.isInterface()) // cannot determine 
				return null;
			return cellAt(selectFrom, cc, index);
		}

		CellLocator(IndexedFile header, CacheItem node, ClassInfo cc)
		{
			super(header, node, cc);
			// The ordinal is computed once, against the node given at construction.
			this.index = indexOfCell(node, cc);
		}
	}

	public static Locator forIndex(CacheItem node, TypedItem j)
	{
		if (node == null)
			return null;
		
		IndexedFile header = node.getRoot();
		if (header != null)
		{
			return new IndexLocator(header, node, j);
		}
		else return null;
	}

	/**
	 * Same counting as indexOfCell, for TypedItem seeds.
	 */
	static int indexOfIndex(CacheItem selectFrom, TypedItem j)
	{
		IndexFinder finder = new IndexFinder(j, j, -1);
		selectFrom.visitAll(finder);
		return finder.count;
	}

	/**
	 * Works like cellAt; null when fewer than index+1 matching items exist.
	 */
	static TypedItem indexAt(CacheItem selectFrom, TypedItem j, int index)
	{
		IndexFinder finder = new IndexFinder(j, null, index);
		selectFrom.visitAll(finder);
		return (TypedItem) finder.found; // can be null
	}

	private static class IndexLocator extends Locator
	{
		private final int index;
		
		protected final Object select(CacheItem selectFrom, Object seed)
		{
			TypedItem j = (TypedItem) seed;
			return indexAt(selectFrom, j, index);
		}

		IndexLocator(IndexedFile header, CacheItem node, TypedItem j)
		{
			super(header, node, j);
			this.index = indexOfIndex(node, j);
		}
	}


	public static Locator forLine(CacheItem node, MethodItem l)
	{
		if (node == null)
			return null;
		
		IndexedFile header = node.getRoot();
		if (header != null)
		{
			return new LineLocator(header, node, l);
		}
		else return null;
	}

	/**
	 * Method ordinal among items with the same name and parameter type.
	 */
	static int indexOfLine(CacheItem selectFrom, MethodItem l)
	{
		IndexFinder finder = new IndexFinder(l, l, -1);
		selectFrom.visitAll(finder);
		return finder.count;
	}

	static MethodItem lineAt(CacheItem selectFrom, MethodItem l, int index)
	{
		IndexFinder finder = new IndexFinder(l, null, index);
		selectFrom.visitAll(finder);
		return (MethodItem) finder.found; // can be null
	}

	private static class LineLocator extends Locator
	{
		private final int index;
		
		protected final Object select(CacheItem selectFrom, Object seed)
		{
			MethodItem l = (MethodItem) seed;
			return lineAt(selectFrom, l, index);
		}

		LineLocator(IndexedFile header, CacheItem node, MethodItem l)
		{
			super(header, node, l);
			this.index = indexOfLine(node, l);
		}
	}

	public static Locator forKey(CacheItem node, FieldItem key)
	{
		if (node == null)
			return null;
		
		IndexedFile header = node.getRoot();
		if (header != null)
		{
			return new KeyLocator(header, node, key);
		}
		else return null;
	}

	/**
	 * Field ordinal among items with the same name.
	 */
	static int indexOfKey(CacheItem selectFrom, FieldItem key)
	{
		IndexFinder finder = new IndexFinder(key, key, -1);
		selectFrom.visitAll(finder);
		return finder.count;
	}

	static FieldItem keyAt(CacheItem selectFrom, FieldItem key, int index)
	{
		IndexFinder finder = new IndexFinder(key, null, index);
		selectFrom.visitAll(finder);
		return (FieldItem) finder.found; // can be null
	}

	private static class KeyLocator extends Locator
	{
		private final int index;
		
		protected final Object select(CacheItem selectFrom, Object seed)
		{
			FieldItem key = (FieldItem) seed;
			return keyAt(selectFrom, key, index);
		}

		KeyLocator(IndexedFile header, CacheItem node, FieldItem key)
		{
			super(header, node, key);
			this.index = indexOfKey(node, key);
		}
	}

	/**
	 * Counts visited items equal in content to o1, starting at -1 so the first match is ordinal 0.
	 * With o2 set it stops when o2 itself is reached; with o2 null it stops once count equals
	 * wanted.
	 */
	static class IndexFinder extends CacheItem.ItemFilter
	{
		public int count = -1;
		public Object found = null;
		
		private final Object o1;
		private final Object o2;
		private final int wanted;
	
		private boolean sameContent(ClassInfo cc1, ClassInfo cc2)
		{
			// Anonymous classes never match, so they are never counted. Names compare by
			// reference.
			return !cc1.isAnonymousClass() && !cc2.isAnonymousClass() && cc1.simpleName == cc2.simpleName;
		}
	
		private boolean sameContent(TypedItem j1, TypedItem j2)
		{
			// Descriptors compare by reference.
			return j1.descriptor == j2.descriptor;
		}
		
		private boolean sameContent(MethodItem l1, MethodItem l2)
		{
			// Names and parameter types compare by reference.
			return (l1.nameValue == l2.nameValue && l1.parameterType == l2.parameterType);
		}

		private boolean sameContent(FieldItem k1, FieldItem k2)
		{
			return (k1.nameValue == k2.nameValue);
		}
	
		/**
		 * Returning false ends the walk. Without a target object, reaching the wanted ordinal
		 * stops it.
		 */
		private boolean match(Object probe)
		{
			if ( (probe != null && probe == o2)
			||   (o2 == null && count == wanted))
			{
				found = probe;
				return false;
			}
			return true;
		}
		/**
		 * Counting happens before match, so the probe that raises count to wanted is the one
		 * found.
		 */
		public boolean acceptNode(ClassInfo cc)
		{
			if (sameContent(cc, (ClassInfo) o1))
				count++;
			return match(cc);
		}
		public boolean acceptEntry(TypedItem j)
		{
			if (sameContent(j, (TypedItem) o1))
				count ++;
			return match(j);
		}
		public boolean acceptLink(MethodItem l)
		{
			if (sameContent(l, (MethodItem) o1))
				count ++;
			return match(l);
		}
	
		public boolean acceptOther(FieldItem k)
		{
			if (sameContent(k, (FieldItem) o1))
				count ++;
			return match(k);
		}
		
		public IndexFinder(ClassInfo cc1, ClassInfo cc2, int wanted)
		{
			this(true, false, false, false, cc1, cc2, wanted);		
		}
	
		public IndexFinder(TypedItem j1, TypedItem j2, int wanted)
		{
			this(false, true, false, false, j1, j2, wanted);		
		}
	
		public IndexFinder(MethodItem l1, MethodItem l2, int wanted)
		{
			this(false, false, true, false, l1, l2, wanted);		
		}

		public IndexFinder(FieldItem k1, FieldItem k2, int wanted)
		{
			this(false, false, false, true, k1, k2, wanted);		
		}

		private IndexFinder(boolean c, boolean j, boolean l, boolean k, Object o1, Object o2, int wanted)
		{
			super(c, j, l, k);
			this.o1 = o1;
			this.o2 = o2;
			this.wanted = wanted;
		}		
	}

	/**
	 * Throws without a header. includeEnds records whether the header is a jar. Because
	 * cachedValue starts as seed, a lookup against seed's own archive returns seed without calling
	 * select.
	 */
	protected Locator(IndexedFile header, CacheItem node, Object seed)
	{
		if (header == null)
			throw new RuntimeException("ABUSE, this mustn't happen merde alors");

		this.startKey = header.rootName;
		this.endKey = header.prefixName;
		this.includeEnds = header.isJar();
		this.scope = node.getName();
		this.seed = seed;
		this.cachedValue = seed;
	}

	/**
	 * Takes the lookup keys directly instead of reading them from a header and node.
	 */
	protected Locator(XString startKey, XString endKey, boolean includeEnds, XString scope, Object seed)
	{
		this.startKey = startKey;
		this.endKey = endKey;
		this.includeEnds = includeEnds;
		this.scope = scope;
		this.seed = seed;
		this.cachedValue = seed;
		
	}
	
	private static class DirectLocator extends Locator
	{
		/**
		 * The Anchor itself is the result, and only while the newly looked-up node is the same
		 * instance as the anchored one.
		 */
		protected final Object select(CacheItem newRoot, Object seed)
		{
			if (newRoot != ((Anchor) seed).node)
				return null;
			else return seed;
		}
		
		DirectLocator(IndexedFile header, CacheItem node, Anchor position)
		{
			super(header, node, position);
		}

		/**
		 * Builds the Anchor from the node and token before passing it up as the seed.
		 */
		DirectLocator(IndexedFile header, CacheItem node, Token fr)
		{
			super(header, node, new Anchor(node, fr));
		}
	}
}
