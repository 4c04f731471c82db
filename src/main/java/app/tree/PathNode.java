package app.tree;

import naja.table.XString;

/**
 * A path inside an {@link IndexedFile} together with the class entries that
 * belong to it.
 */
public final class PathNode
{
	/**
	 * Full path of this node, or null, which resolves to the container's root.
	 */
	public final XString name;

	private final ClassNameTable entries = new ClassNameTable(1000, 2.0f);
	public final MarkedTree registry;
	public final IndexedFile container;
	public PathNode parent;
	
	public final void enter(CacheItem item)
	{
		openCount++;
	}
	
	public final void exit(CacheItem item)
	{
		openCount--;
	}
	
	int openCount = 0;
	
	public final ItemLink resolveTarget() {
		// A null name and the container's own name both resolve to the root directory; the
		// container's name is compared by reference.
		if (name == null)
			return container.rootDir;
		if (container.fullName == name)
			return container.rootDir;
		// A path no longer than the container's name cannot lie below it, so there is no target.
		if (name.length() <= container.fullName.length())
			return null;
		else {
			int l_ = name.length();
			int base_ = container.fullName.length();
			// The container prefix and its separating slash are removed. For example, with a
			// 4-character container "a/bc" and name "a/bc/x/y", the lookup key is "x/y".
			XString s_ = name.substring(base_ + 1, l_);
			return (ItemLink) container.lociCache.getEntry(s_);
		}
	}

	/** Returns true when this path node owns no member class entries. */
	public final boolean isEmpty()
	{
		return this.entries.size() == 0;
	}

	/** Returns the number of member class entries currently stored. */
	public final int size()
	{
		return this.entries.size();
	}

	/** Removes all member class entries from this path node. */
	public final void clear()
	{
		this.entries.clear();
	}

	/**
	 * Looks up one member class entry by its qualified class name.
	 */
	public final ClassInfo get(XString nameOfClass_)
	{
		return (ClassInfo) this.entries.getEntry(nameOfClass_);
	}

	/** Unregisters one member class entry from this path node. */
	public final void remove(ClassInfo clsu)
	{
		this.entries.removeNode(clsu);
		clsu.source = null;
	}

	/** Registers one member class entry and records the owning path node. */
	public final void put(ClassInfo clsu)
	{
		// Entries are keyed by the qualified name, the form that get is called with.
		this.entries.put(clsu.qualifiedName, clsu);
		clsu.source = this;
	}
	/**
	 * Resolves the path name for `fullPath` within the given file.
	 *
	 * <p>Returns null when `lociInfo` is null or
	 * {@link IndexedFile#endsWithPackage} rejects it.
	 */
	public static XString resolveName
		(IndexedFile fileBase_, XString fullPath,
			 XString pathInfo, XString lociInfo)
	{
		// A container name ending in '/' is only reported here; processing then continues.
		if (fileBase_.fullName.charAt(fileBase_.fullName.length() - 1) == '/')
			System.out.println(new StringBuffer("???????????????????: ").append((Object) fileBase_.fullName).toString());
		XString suffix_ = lociInfo;
		boolean judge_ = suffix_ == null ? false : (IndexedFile.endsWithPackage
													 (suffix_, fullPath, pathInfo));
		if (!judge_)
			return null;
		else if (fullPath.length() == suffix_.length())
			return fileBase_.fullName;
		else {
			// The path info, the suffix and the two separators are removed from the end. For
			// example, a path of length 20 with path info of length 5 and a suffix of length 6
			// keeps the first 7 characters.
			XString s_ = fullPath.substring(0, fullPath.length() - pathInfo.length() - 1
											- suffix_.length() - 1);
			// An empty remainder maps to the container itself rather than to the container name
			// followed by a slash.
			return s_ != null && s_.length() != 0 ? fileBase_.fullName.concat(slash, s_)
				   : fileBase_.fullName;
		}
	}

	/**
	 * Creates a node tied to one registry document and its owning source file.
	 */
	PathNode(MarkedTree doc_, IndexedFile fileBase_, XString nameX_)
	{
		parent = null;
		this.registry = doc_;
		this.container = fileBase_;
		this.name = nameX_;
	}

	private static final XString slash = XString.intern("/");
}
