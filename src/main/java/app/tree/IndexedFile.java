/*
 * Represents one class path element backed by a file, reading byte ranges through a file channel
 * and keeping two name-keyed caches: one of compilation units and one of directory loci. addClass
 * takes the marked tree's syncLock and links a unit into its directory locus, the unit cache, its
 * package entry and the mark tree, then indexes super type, interface and method names in the
 * tree's subscriptions page cache. removeClass and removeDirTree undo those steps under the same
 * lock. load picks a rescan for archives or directory trees, and the static helpers convert
 * between slashed paths, dotted package names and simple names. open must run before read can
 * return data.
 */
package app.tree;

import app.view.AppFiles;
import app.cache.PageCache;
import naja.buffer.GrowableCharBuffer;
import naja.table.XString;

import java.io.File;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

/**
 * Base class for a class path element, either a directory tree or an archive file.
 *
 * <p>Keeps an open channel to the backing file for reading byte ranges,
 * caches of compilation units and directory loci, and registers or removes
 * compilation units and their types in the shared marked tree.</p>
 */
public abstract class IndexedFile {

    /**
     * When true, addClassLocked, linkTypeIntoLoci, removeDirTreeLocked and removeEntry print each
     * unit, type or directory they add or remove.
     */
    protected static boolean verbose = false;

    /**
     * The lock around directory lookups and creations; enter and exit count how deep the
     * holding thread is nested in it.
     */
    static final class SyncGuard {
        static final Object LOCK = new Object();
        /**
         * A plain static counter: it returns to zero only when every enter call is matched by an
         * exit call.
         */
        private static int depth = 0;

        static void enter() { depth++; }
        static void exit() { depth--; }
    }

    /** Slash separator used during path normalization. */
    public static final XString separator = XString.intern("/");
    /**
     * Used by indexClassNames as the base name for a class or interface that names no super type.
     */
    private static final XString objectName = XString.intern("Object");
    /**
     * Compared with != against qualifiedName, so it matches only when qualifiedName is this same
     * interned instance.
     */
    private static final XString javaLangObjectName = XString.intern("java.lang.Object");

    /**
     * Set by open and cleared by close; reopenIfBroken reads it to tell whether a channel should
     * exist.
     */
    public File file = null;     // the file corresponding to this pd
    /**
     * Null until open succeeds; read returns false while it is null.
     */
    private FileChannel channel = null;

    /**
     * Passed to open and saved by reopenIfBroken, so a reopened channel keeps the same package
     * list.
     */
    public XString[] packageNames = null;
    public final PathNode typeIndex;
    public final PathNode packageIndex;

    boolean loaded = false;

    public final ItemLink rootDir; // root of the directory tree for this pd
    public final String filePath;  // the path corresponding to this pd
    public final XString rootName; // interned form of filePath
    /**
     * Length of filePath, or 0 when the constructor gets a null path.
     */
    public final int pathLength;
    public final String prefix;
    /**
     * prefix followed by a slash, or null when there is no prefix.
     */
    public final String prefixSlash;
    public final XString prefixName;
    /**
     * Equals rootName when there is no prefix; otherwise the constructor joins rootName, the
     * separator and prefixName.
     */
    public final XString fullName;

    protected int hits    = 0;
    protected int misses  = 0;
    protected int reads   = 0;
    protected int writes  = 0;
    protected int evictions  = 0;

    /**
     * Keyed by a unit's full name (names.key). addClassLocked fills it, removeClassLocked empties
     * it, and findClass and dumpClass read it.
     */
    protected final PackageNameTable cuiCache = new PackageNameTable(2000,5F); // cache for Cui structures
    /**
     * Keyed by directory name. findDir reads it, removeDirTreeLocked removes entries, and
     * dumpStatistics checks that its size matches the directory tree.
     */
    protected final ModuleNameTable lociCache = new ModuleNameTable(500,5F);  // cache for directory loci

    /**
     * Marked tree this class path element registers its compilation units in.
     */
    public final MarkedTree container;

    /**
     * Refuses to replace a channel that is still open, but replaces a closed one. If the
     * FileInputStream constructor throws, file is already assigned while packageNames stays null
     * and the old channel field is left in place.
     */
    public final synchronized void open(File _file, XString[] _packages)
    throws java.io.IOException {
        if (this.channel != null) {
            if (this.channel.isOpen()) {
                throw new RuntimeException("bug, already open");
            }
        }

        this.file = _file;

        // TODO see if we really need this
        this.packageNames = null;

        this.channel = new java.io.FileInputStream(_file).getChannel();

        this.packageNames = _packages;

    }

    /**
     * An IOException from closing is swallowed, and the three fields are cleared either way.
     * reopenIfBroken relies on this to start from a clean state before it calls open.
     */
    public final synchronized void close() {
        if (this.channel != null) {
            try {
                this.channel.close();
            }
            catch (java.io.IOException ex) {
                // ignore
            }
        }
        this.file         = null;
        this.channel      = null;
        this.packageNames = null;
    }

    /**
     * Releases the channel when the garbage collector finalizes the object.
     */
    protected final void finalize() {
        this.close();
    }


    // reopens the channel if it was closed while a file is still assigned
    private void reopenIfBroken() {
        // Fires when a channel exists but is closed, or when a file is assigned but the channel is
        // missing or closed.
        if ((this.channel != null && this.channel.isOpen() == false)
                ||
                (this.file != null && (this.channel == null ||
                this.channel.isOpen() == false))) {
            if (AppFiles.debug) {
                System.out.println("[---] in DotJavaXCPM, working around sun bug with spontaneous channel combustion");
            }
            // The file and packages are copied first because close nulls both fields before open
            // needs them.
            File _file = this.file;
            XString[] _packages = this.packageNames;
            this.close();
            try {
                // If this open throws, the channel is left null, so read's next null check ends
                // with false.
                this.open(_file,_packages);
            }
            catch (java.io.IOException ex) {
                if (AppFiles.debug) {
                    System.out.println("double bug, when correcting sun nio bug with spontaneous channel combustion");
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Fills buf from position 0 with exactly length bytes taken from file offset loff. length must
     * not exceed buf's capacity, because limit throws IllegalArgumentException otherwise. A single
     * read must return exactly length bytes to count as success. For example, asking for 100 bytes
     * at offset 4000 of a 4050-byte file reads 50 and returns false. Only a ClosedChannelException
     * is retried, up to 10 times.
     */
    public final synchronized boolean read(java.nio.ByteBuffer buf, int loff, int length) {
        if (this.channel == null) {
            return false;
        }

        buf.position(0);
        buf.limit(length);

        boolean success = false;
        int count = 10;
        while (!success && count > 0) {
            try {
                // Runs inside this synchronized method. open and close synchronize on the same
                // object, and Java monitors are reentrant, so these nested calls don't block.
                reopenIfBroken();

                java.nio.channels.FileChannel chan = this.channel;
                if (chan == null) {
                    return false;
                }

                chan.position(loff);

                int readcount = -1;
                readcount = chan.read(buf);

                if (readcount == length) {
                    success = true;
                } else {
                    // A short read, or -1 at end of file, ends the loop with no retry.
                    count = 0;
                }
            }
            catch (java.io.IOException ex) {
                if (ex instanceof ClosedChannelException) {
                    count--;
                } else {
                    count = 0;
                }
                success = false;
                if (AppFiles.debug) {
                    ex.printStackTrace();
                }
            }
        }

        return success;
    }


    public final boolean isJar() {
        // FileLocation is the root type that load treats as an archive (FileEntry); any other root
        // is treated as a directory tree.
        return this.rootDir instanceof FileLocation;
    }


    // methods common to jar files and directories
    public final LoadedItem createClassRecord(CacheItem.LookupSpec names, int offset, long length) {
        return new LoadedItem(names.key,names.altKey,
        offset,
        length);
    }


    public final ChunkItem createLociRecord(CacheItem.LookupSpec names,
        long blob_offset, int blob_size, long pkg_offset, long pkg_size) {
        // Takes the same two names plus the caller's blob and package offsets and sizes.
        ChunkItem l = new ChunkItem(names.key,names.altKey, blob_offset, blob_size,pkg_offset,pkg_size);
        return l;
    }


    public final CacheItem findClass(XString clname) {
        return (CacheItem)this.cuiCache.getEntry(clname);
    }

    /**
     * A null name stands for the root directory, so findDir(null) returns rootDir without touching
     * the cache.
     */
    public final ItemLink findDir(XString clname) {
        if (clname != null) {
            return (ItemLink)this.lociCache.getEntry(clname);
        } else {
            return this.rootDir;
        }
    }




    // the part of the path after the last '/'
    public static XString baseName(XString path) {
        // When there is no '/', k becomes 0 and the whole path is returned. For "a/b/C", k is
        // 3+1=4 and the result is "C".
        int k = path.lastIndexOf('/');
        k++; // skip '/'
        return XString.internFromRange(path,k,path.length()-k);
    }

    /**
     * Copies str from offset+1 to the end into scratch, turning backslashes into slashes; the
     * character at offset itself is not copied. slash records the last separator relative to the
     * copied text. For str "x/a/b/C" with offset 1, the copy is "a/b/C", slash is 3, the simple
     * name starts at 4 and is "C". fullname is taken before the package part in scratch is
     * rewritten to dots.
     */
    public static void splitClassName(CacheItem.LookupSpec names, String str,
                                      int offset, GrowableCharBuffer scratch) {
        scratch.clear();
        int slash = -1;
        int bound = str.length();
        for (int i=offset+1; i<bound; i++) {
            char ch = str.charAt(i);
            if (ch == '\\') ch = '/';
            if (ch == '/') slash = i - offset - 1;
            scratch.appendChar(ch);
        }
        XString fullname = scratch.toSegment();
        XString dotnamePart;

        if (slash == -1) {
            // handle the case of a default (empty) package
            dotnamePart = null;
        }
        else {
            // convert the package part in the scratch buffer to dotted form
            scratch.replaceChars(0,slash,'/','.');
            dotnamePart = scratch.subSegment(0,slash);
        }
        int cnstart = slash + 1;
        XString simpleName = XString.internFromRange(fullname,cnstart,fullname.length()-cnstart);
        names.key    = fullname;
        names.altKey = simpleName;
    }

    /**
     * Copies path from offset+1, mapping both kinds of separator to '.'. For "/root/a/b" with
     * offset 5, the result is "a.b". Any '.' in the copied part makes the whole result null.
     */
    public static XString dottedName(String path, int offset, GrowableCharBuffer scratch) {
        scratch.clear();
        int bound = path.length();
        // Form package name as s.s.s, where s are dir name separators.
        for (int i=offset+1; i<bound; i++) {
            char ch = path.charAt(i);
            if (ch == '.') {
                // a dot in a directory name: not a package path
                return null;
            }
            if (ch == '\\') ch = '.';
            if (ch == '/') ch = '.';
            scratch.appendChar(ch);
        }
        return scratch.toSegment();
    }

    public static XString substringPath(String path, int offset, GrowableCharBuffer scratch) {
        scratch.clear();
        int plen = path.length();
        // A one-character path at offset 0 is returned interned as it is, before the offset check.
        if (offset == 0 && plen == 1) {
            return XString.intern(path);
        }
        if (offset >= plen)
        {return null;}
        char fp = path.charAt(0);


        // Unlike dottedName, copying starts at offset itself. For "src/a/b/" with offset 4, this
        // copies "a/b/" and drops the final slash, giving "a/b".
        for (int i=offset; i<plen; i++) {
            char ch = path.charAt(i);
            if (ch == '\\') ch = '/';
            // dont inject the trailing slash
            if (i == plen - 1 && ch == '/') {continue;}
            scratch.appendChar(ch);
        }

        return scratch.toSegment();
    }

    public static XString directoryPart(String path, int offset, GrowableCharBuffer scratch) {
        scratch.clear();
        // The end is the last '/', or the last '\' only when the path has no '/'. With no
        // separator at all, dend is -1 and any offset of 0 or more returns null.
        int dend = path.lastIndexOf('/');
        if (dend == -1) { dend = path.lastIndexOf('\\'); }

        if (offset >= dend) {return null;}
        char fp = path.charAt(0);


        // For "src/a/b/C.java" with offset 4, dend is 7 and the copy is "a/b". A slash just before
        // the last separator, as in "a//C", is also dropped.
        for (int i=offset; i<dend; i++) {
            char ch = path.charAt(i);
            if (ch == '\\') ch = '/';
            // dont inject the trailing slash
            if (i == dend - 1 && ch == '/') {continue;}
            scratch.appendChar(ch);
        }

        return scratch.toSegment();
    }


    // if the directory part of loc ends with the dotted package pkg,
    // returns the part of loc before it, else null
    public static String stripPackagePrefix(XString pkg, String loc) {
        // Scans back from the last character to the last separator; e ends at that index, or at 0
        // if none is found after index 0.
        int e = loc.length();
        e--;
        while(e > 0) {
            char ch = loc.charAt(e);
            if (ch == '\\' || ch == '/') {
                break;
            }
            e--;
        };

        int plen = pkg.length();
        // The package plus its leading separator must fit strictly before e.
        if (plen >= e) {return null;}

        char ch = loc.charAt(e - plen - 1);
        if (ch != '\\' && ch != '/') {
            return null;
        }

        // Compares the package from its end, with each '.' matching either separator. For pkg
        // "a.b" and loc "/root/a/b/C.class", e is 9, loc[5] is '/', the comparison passes and
        // "/root" is returned.
        for (int i=plen-1; i>=0; i--) {
            char p = pkg.charAt(i);
            ch = loc.charAt(e - plen + i);
            if (p == '.') {
                if (ch == '\\' || ch == '/') {
                    continue;
                } else { return null;}
            }
            if (ch == '\\' || ch == '/') {
                if (p == '.') {continue;} else {return null;}
            }
            if (p == ch) {continue;}
            else {return null;}
        }

        return loc.substring(0,e-plen-1);
    }

    // returns true if the directory part of loc, before the type suffix,
    // ends with the dotted package pkg
    public static boolean endsWithPackage(XString pkg, XString loc, XString type) {
        // plen is the length of loc without its final separator and type. For loc "x/a/b/C" and
        // type "C", plen is 7-1-1=5, which covers "x/a/b".
        int plen = loc.length() - type.length() - 1;

        int rlen = pkg.length();
        if (rlen > plen) {
            return false;
        }
        // The package must either fill the whole directory part or follow a '/'. For pkg "a.b"
        // with the loc above, loc[1] is '/', and "a/b" matches "a.b" with '.' standing for '/'.
        if (rlen == plen || loc.charAt(plen - rlen - 1) == '/') {

            for (int i=rlen-1; i>=0; i--) {
                char p = pkg.charAt(i);
                char ch = loc.charAt(plen - rlen + i );

                if (p == '.') {
                    if (ch == '/') {
                        continue;
                    } else { return false;}
                }

                if (ch == '/') {
                    if (p == '.') {
                        continue;
                    } else {
                        return false;
                    }
                }
                if (p == ch) {continue;}

                return false;
            }
            return true;
        }
        return false;

    }

    // strip '.' and the given suffix from loc
    public static XString removeSuffix(XString loc, XString fileSuffix) {
        // Reference equality: only when loc is the very same object as the suffix is there nothing
        // to strip. For "a/b/C" with suffix "C", 5-1-1=3 characters are kept, giving "a/b".
        if (loc == fileSuffix) {return null;} // no output for suffix only
        return XString.internFromRange(loc,0,loc.length()
        - fileSuffix.length()
        - 1); // must skip the lower dot '.'
    }

    public static XString topLevelName (XString loc) {
        // The part before the last '/', so "a/b/C" gives "a/b"; a name with no '/' gives null.
        int end = loc.lastIndexOf('/');
        if (end == -1) {return null;}
        else { return XString.internFromRange(loc,0,end); }
    }

    /**
     * Same result as baseName, but a null input gives null instead of throwing.
     */
    public static XString simpleNameOrNull(XString tl) {
        if (tl == null) return null;

        int pos = tl.lastIndexOf('/');
        pos++; // skip '/'

        return XString.internFromRange(tl,pos,tl.length()-pos);
    }



    /**
     * Prints the caches, then walks the whole tree to check that lociCache and cuiCache hold
     * exactly what is reachable from rootDir; any mismatch throws. Only cuiCount is reset here, so
     * the other counters keep adding up across calls.
     */
    public final void dumpStatistics() {
        this.cuiCount = 0;
        System.out.println("********************************************");
        System.out.println("** xcpm.fdpaths: "+ this.filePath);
        System.out.println("** xcpm.prefixs: "+this.prefix);
        System.out.println("********************************************");
        System.out.println("**      lociContainer_.count: "+ this.lociCache.size() );
        System.out.println("**     cuiContainer_.count: "+ this.cuiCache.size() );
        System.out.println("********************************************");
        System.out.println("** walking locis & cuis: ");
        System.out.println("** .........................................");

        int piCount = 0;
        // rootDir counts as one locus, plus every directory below it that dumpDir counts.
        piCount += 1 + this.dumpDir( this.rootDir, 0 );
        if (this.lociCache.size() != piCount) {throw new RuntimeException(" oh gish ");}
        if (this.cuiCache.size() != this.cuiCount) {throw new RuntimeException(" oh gosh ");}
        System.out.println("** .........................................");
        System.out.println("** walking pis found pis: "+piCount);
        System.out.println("**              and cuis: "+this.cuiCount);
        System.out.println("**           and classes: "+this.classCount);
        System.out.println("**        and interfaces: "+this.interfaceCount);
        System.out.println("**       and anonclasses: "+this.anonClassCount);
        System.out.println("**      and typeswithctn: "+this.typesWithCtnCount);
        System.out.println("**      and constructors: "+this.constructorCount);
        System.out.println("**           and methods: "+this.methodCount);
        System.out.println("**            and fields: "+this.fieldCount);
        System.out.println("********************************************");
    }


    private int cuiCount = 0;
    private int classCount = 0;
    private int interfaceCount = 0;
    private int anonClassCount = 0;
    private int typesWithCtnCount = 0;
    private int constructorCount = 0;
    private int methodCount = 0;
    private int fieldCount = 0;




    // returns the number of sub directories below pdir
    private int dumpDir(ItemLink pdir, int level) {
        StringBuffer padding = new StringBuffer();
        for (int i=0; i<level; i++) {
            padding.append("  ");
        }

        boolean findist = this.findDir(pdir.suffix) == pdir;
        if (findist == false) {throw new RuntimeException(" BAD BUG ");}

        System.out.println("** "+ padding.toString() +pdir.prefix);

        // cuis
        for (CacheItem ldp = pdir.firstCui; ldp != null; ldp = ldp.next6) {
            this.dumpClass(ldp, level+1);
            this.cuiCount++;
        }

        // sub dirs
        int fl = 0;
        for (ItemLink subdl = pdir.firstChild; subdl != null; subdl = subdl.sibling) {
            fl += 1 + this.dumpDir( subdl, level+1);
        }
        return fl;
    }


    /**
     * Throws unless cuiCache maps n.name to n itself. Prints the base name with the lengths of
     * startKeys and endKeys, then dumps each child entry. Always returns 0.
     */
    int dumpClass(CacheItem n, int level) {
        StringBuffer padding = new StringBuffer();
        for (int i=0; i<level; i++) {
            padding.append("  ");
        }

        boolean findist = this.findClass(n.name) == n;
        if (findist == false) {throw new RuntimeException(" BAD BUG ");}
        char prefix = '-';

        String info = "(";
        if (n.startKeys != null) {info += "stis:"+n.startKeys.length+",";}
        if (n.endKeys != null) {info += "tiods:"+n.endKeys.length; }
        info += ")";



        System.out.println("*  "+ padding.toString()
        +prefix+IndexedFile.baseName(n.name).toString()
        +info
        );

        for (LinkedInfo subdl = n.children; subdl != null; subdl = subdl.getNextSibling()) {
            this.dumpEntry(subdl, level+1);
        }
        return 0;
    }


    /**
     * ChainLink nodes print as "{}". Every other node is cast to ClassInfo, so any other type
     * throws ClassCastException. The kind checks also feed the class, interface and anonymous
     * counters.
     */
    private void dumpEntry(LinkedInfo dclass, int level) {
        StringBuffer padding = new StringBuffer();
        for (int i=0; i<level; i++) {
            padding.append("  ");
        }
        String prefix = "ERROR";
        ClassInfo ctd = null;

        if (dclass instanceof ChainLink) {
            prefix = "{}";
        }
        else {
            ctd = (ClassInfo)dclass;
            if (ctd.isClass()) {
                classCount++;
                prefix = "\u00b0class: "+ ctd.simpleName +", "+ ctd.qualifiedName;
            }
            else if (ctd.isInterface()) {
                interfaceCount++;
                prefix = "\u00b0interface: "+ ctd.simpleName +", "+ ctd.qualifiedName;
            }
            else if (ctd.isAnonymousClass()) {
                anonClassCount++;
                prefix = "\u00b0anon: "+ ctd.genericName +", "+ ctd.qualifiedName;
            }

            if (ctd.qualifiedName != null) {typesWithCtnCount++;}


            // An anonymous class with a qualified name is treated as inconsistent and throws with
            // both names.
            if (ctd.qualifiedName != null) {
                if (ctd.isAnonymousClass()) {
                    throw new RuntimeException(ctd.genericName +", "+ ctd.qualifiedName.toString());
                }
            }
            if (ctd.qualifiedName == null) {
                if (ctd.isAnonymousClass() == false) {
                    System.out.println(" \t\t\t\t\t\t\t\t\t@@@@@@@@@@@ >>: "+ ctd.simpleName);
                }
            }


        }


        System.out.println("*  "+ padding.toString()+prefix);

        if (dclass instanceof ClassInfo) {

            // print constructors
            for (TypedItem c = ctd.constructors; c != null; c = (TypedItem)c.owner) {
                System.out.println("*  "
                +padding.toString()
                +"..const: "+ c.describeModifiers()
                +c.nameValue+"("+ c.descriptor+")"
                );
                constructorCount++;
            }

            // print methods
            for (MethodItem m = ctd.methods; m != null; m = (MethodItem)m.owner) {
                System.out.println("*  "
                +padding.toString()
                +"..metho: "+ m.describeModifiers()
                +m.returnType+" "+m.nameValue+"("+ m.parameterType+")"
                );
                methodCount++;
            }

            // print fields
            for (FieldItem f = ctd.fields; f != null; f = (FieldItem)f.owner) {
                System.out.println("*  "
                +padding.toString()
                +"..field: "+ f.describeModifiers()
                +f.ownerName+" "+f.nameValue
                );
                fieldCount++;
            }

        }


        for (LinkedInfo subdl = dclass.getFirstChild(); subdl != null; subdl = subdl.getNextSibling()) {
            this.dumpEntry(subdl, level+1);
        }
    }


    /**
     * Does nothing without a container. endPending sits in finally, so the pending bracket is
     * closed even when addClassLocked throws, for example on an unknown directory.
     */
    protected final void addClass(CacheItem.LookupSpec names, Visitor i, CacheItem n, Resolution r) {
        if (container == null) {
            return;
        }
        synchronized (container.syncLock) {
            container.beginPending();
            try {
                this.addClassLocked(names, i, n, r);
            } finally {
                container.endPending();
            }
        }
    }

    private final void addClassLocked(CacheItem.LookupSpec names, Visitor i, CacheItem n, Resolution r) {

        // the directory of this class must already be registered
        XString parent = IndexedFile.removeSuffix( names.key, names.altKey );

        ItemLink locus = this.findDir(parent);
        if (locus == null) {
            throw new RuntimeException("bad mistake: "+parent);
        }


        n.owner = locus;
        // Pushes n onto the front of the locus's unit list. next6 must take the old head before
        // firstCui is overwritten.
        n.next6 = locus.firstCui;
        locus.firstCui = n;

        cuiCache.putEntry( names.key, n);

        PageCache subscriptions = container.getSubscriptions();
        // The visitor writes the unit into the subscriptions cache before its package entry is
        // resolved.
        i.writeTo(subscriptions, n);
        if (IndexedFile.verbose) {
            System.out.println(" ADDING cui: "+n.name);
        }

        PathNode pi = null;

        // find the package entry this unit belongs to
        XString namePart = PathNode.resolveName(this,
        n.name,  // the full key name
        names.altKey,
        n.key);

        if (namePart == null) {
            // A unit whose package name doesn't resolve is marked loaded but still goes on to
            // getOrCreateEntry with a null name.
            n.loaded = true;
        }

        // Unlike removeClassLocked, which uses findEntry, this creates the entry if it is missing,
        // so a null result means the container failed.
        pi = container.getOrCreateEntry(this, namePart, n);
        if (pi == null) {
            throw new RuntimeException("bad bug");
        }

        // add class/pi to pilar
        pi.enter(n);

        TreeNode.attach(n, container.markIndex, container.rootMark);

        // link all type entries of the unit into the package entry
        LinkedInfo dclass;
        // All types must be linked into the package entry before any names are indexed; both loops
        // walk the same child list.
        for (dclass = n.children;
        dclass != null;
        dclass = dclass.getNextSibling()) {
            if (dclass instanceof ClassInfo) {
                ClassInfo klass = (ClassInfo)dclass;
                linkTypeIntoLoci(klass, pi);
            }
        }

        // index the names of all type entries
        for (dclass = n.children; dclass != null; dclass = dclass.getNextSibling()) {
            indexEntry(dclass, subscriptions);
        }

    }

    /**
     * Recurses into the children of every node, not only ClassInfo ones, so types nested under
     * other nodes are indexed too.
     */
    private final void indexEntry(LinkedInfo dclass,PageCache subscriptions) {
        if (dclass instanceof ClassInfo) {
            ClassInfo klass = (ClassInfo)dclass;
            indexClassNames(klass, subscriptions);
            indexMethods(klass, subscriptions);
        }
        for (LinkedInfo t = dclass.getFirstChild();
        t != null;
        t = t.getNextSibling()) {
            indexEntry(t, subscriptions);
        }
    }



    // indexes the simple names of the super class and interfaces
    private final void indexClassNames(ClassInfo klass, PageCache subscriptions) {
        // Special array types are not indexed under any name.
        if (klass.isSpecialArray()) {
            return;
        }
        XString who;
        XString basename;
        if (klass.isClass() || klass.isInterface()) {
            who = klass.genericName;
            // The Object fallback applies to a class other than java.lang.Object with no generic
            // name, or to an interface with no interfaces.
            if (who == null && ((klass.isClass() && klass.qualifiedName != IndexedFile.javaLangObjectName)
            ||
            (klass.isInterface() && klass.interfaceNames == null))) {
                // no explicit super type: index under Object
                who = IndexedFile.objectName;
            }

            if (who != null) {
                // Only the part after the last '.' is indexed, so "java.util.AbstractList" goes in
                // as "AbstractList" with 128. Interface names below use 256.
                int start = who.lastIndexOf('.');
                if (start == -1) {
                    basename = who;
                } else {
                    basename = who.substring(start+1,who.length());
                }
                subscriptions.put(basename, klass, 128);
            }

            // fill in all interfaces:
            if (klass.interfaceNames != null) {
                for (int n=0; n<klass.interfaceNames.length; n++) {
                    XString iname = klass.interfaceNames[n];
                    int start = iname.lastIndexOf('.');
                    if (start == -1) {
                        basename = iname;
                    } else {
                        basename = iname.substring(start+1,iname.length());
                    }
                    subscriptions.put(basename, klass, 256);
                }
            }
        }
        else if (klass.isAnonymousClass()) {
            // An anonymous class puts its one base name under both 128 and 256. Any kind that is
            // not a class, interface or anonymous class throws.
            who = klass.genericName;
            int pos = who.lastIndexOf('.');
            if (pos == -1) {
                basename = who;
            } else {
                basename = who.substring(pos+1,who.length());
            }
            subscriptions.put(basename, klass, 128);
            subscriptions.put(basename, klass, 256);
        }
        else {
            throw new RuntimeException(klass.toString());
        }
    }

    private final void indexMethods(ClassInfo klass, PageCache subscriptions) {
        if (klass.isSpecialArray()) {
            return;
        }
        // Puts each method name under 512, following the owner chain.
        for (MethodItem mi = klass.methods; mi != null; mi = (MethodItem)mi.owner) {
            subscriptions.put(mi.nameValue, mi, 512);
        }
    }

    private final void linkTypeIntoLoci(ClassInfo klass, PathNode pi) {
        // Returning here also skips everything nested inside an anonymous class.
        if (klass.isAnonymousClass()) {
            return;
        }
        if (klass.qualifiedName == null) {
            throw new RuntimeException("flabbergasting indeed");
        }

        // store typeinfo object into landing locus
        pi.put(klass);
        if (IndexedFile.verbose) {
            System.out.println("         ti: "+klass.qualifiedName);
        }

        // store all inner classes into it as well
        LinkedInfo t = klass.getFirstChild();
        // Nested types go into the same package entry as their enclosing type, at any depth.
        while (t != null) {
            if (t instanceof ClassInfo) {
                linkTypeIntoLoci((ClassInfo)t, pi);
            }
            t = t.getNextSibling();
        }

    }


    public final void load(LoadRequest filter) {


        // A cancelled request returns before startUsingCuMarks, so no stop call is left unmatched.
        if (filter != null && filter.isCancelled() == true) {
            return;
        }
        container.startUsingCuMarks();
        if (this instanceof FileEntry) {
            FileEntry pd = (FileEntry) this;
            // An archive is rescanned only when it has no I/O handle or the handle reports a
            // change.
            boolean dead = pd.ioHandle == null || pd.ioHandle.hasChanged();
            if (dead == true) {
                // A changed archive is read again: units it no longer holds are removed.
                FileLocation fl = (FileLocation) pd.rootDir;
                // Marks every unit first, so that flushItems can act on the ones the walk did not
                // see again.
                fl.markAll(true);
                WalkUtil.walkPlain(pd, filter);
                fl.flushItems(pd, true);
            }
        } else {
            // Every element that is not a FileEntry is cast as a TreeEntry, and its root as a
            // DirLocation.
            TreeEntry repo = (TreeEntry)this;
            boolean dead = repo.ioHandle == null || repo.ioHandle.isActive() == false;
            if (dead == true) {
                DirLocation dl = (DirLocation) repo.rootDir;
                dl.update(repo, repo.filePath, filter);
            }
        }

        container.stopUsingCuMarks();

        return;
    }

    /**
     * Finds the owning element's container through the locus. A null locus or root leaves mt null,
     * and removeDirTree then does nothing.
     */
    final void reload(DirLocation dl) {
        IndexedFile xcpm_ = null;
        MarkedTree mt = null;
        if (dl != null) {
            xcpm_ = dl.getRoot();
        }
        if (xcpm_ != null) {
            mt = xcpm_.container;
        }
        removeDirTree(dl, mt);
    }

    private final void removeDirTree(ItemLink pdir, MarkedTree mt) {
        if (mt == null) {
            return;
        }
        // Recursive calls for subdirectories take the same lock again; the monitor is reentrant,
        // and pending brackets nest.
        synchronized (mt.syncLock) {
            mt.beginPending();
            try {
                this.removeDirTreeLocked(pdir, mt);
            } finally {
                mt.endPending();
            }
        }
    }

    private final void removeDirTreeLocked(ItemLink pdir, MarkedTree mt) {
        // depth-first removal: units, then sub directories, then this directory
        for (CacheItem ldp = pdir.firstCui; ldp != null; ) {
            // next6 is read before removeClass runs, because removal unlinks the unit from the
            // list.
            CacheItem n = ldp;
            ldp = ldp.next6;
            this.removeClass(n);
        }

        for (ItemLink subdl = pdir.firstChild; subdl != null; ) {
            // The sibling is saved before recursion detaches the child from its parent.
            ItemLink next = subdl.sibling;
            this.removeDirTree(subdl, mt);
            subdl = next;
        }

        // remove me
        if (IndexedFile.verbose) {
            System.out.println(" PDIR removal: "+ pdir.suffix);
        }
        // The directory is dropped only after its units and subdirectories, then removed from
        // lociCache.
        pdir.detach();
        pdir.build();
        this.lociCache.removeNode(pdir);

    }

    /**
     * Mirrors addClass: it does nothing without a container and runs under syncLock inside a
     * pending bracket.
     */
    public final void removeClass(CacheItem n) {
        if (container == null) {
            return;
        }
        synchronized (container.syncLock) {
            container.beginPending();
            try {
                this.removeClassLocked(n);
            } finally {
                container.endPending();
            }
        }
    }

    private final void removeClassLocked(CacheItem n) {
        LinkedInfo subdl = null;
        // Removes the types from their package entries before the unit itself, saving each next
        // sibling before removal.
        for (subdl = n.children; subdl != null; ) {
            LinkedInfo next = subdl.getNextSibling();
            this.removeEntry(subdl);
            subdl = next;
        }
        XString namePart = PathNode.resolveName(this,
        n.name,n.altName, n.key);

        // Only looks the entry up: a unit whose package entry is gone is still detached and
        // dropped from the cache.
        PathNode pi = container.findEntry(this, namePart, n);
        if (pi != null) {
            pi.exit(n);
            container.removeNode(pi);
        }

        // remove c
        TreeNode.detach(n, container.markIndex, container.rootMark);
        n.unlink();
        this.cuiCache.removeNode(n);
    }

    /**
     * Only types with a qualified name and a recorded source entry are taken out of it. Children
     * are handled next, and parent is cleared only after all of them.
     */
    private final void removeEntry(LinkedInfo dclass) {
        if (dclass instanceof ClassInfo) {
            ClassInfo klass = (ClassInfo)dclass;
            if (klass.qualifiedName != null) {
                PathNode pi = klass.source;
                if (pi != null) {
                    pi.remove(klass);
                }
                if (IndexedFile.verbose) {
                    System.out.println("          ti: "+klass.qualifiedName);
                }
            }




        }
        LinkedInfo t = dclass.getFirstChild();
        while (t != null) {
            LinkedInfo n = t.getNextSibling();
            this.removeEntry(t);
            t = n;
        }

        dclass.parent = null;
    }


    /**
     * Same as the four-argument constructor with no prefix.
     */
    protected IndexedFile(ItemLink rd, MarkedTree t, String fp) {
        this(rd, t, fp, null);
    }


    protected IndexedFile(ItemLink rd, MarkedTree t, String fp, String prefix) {
        this.rootDir     = rd;
        // The root locus gets this element as its parent, linking the directory tree back to its
        // owner.
        this.rootDir.parent = this;
        this.container = t;
        this.filePath    = fp;
        this.prefix      = prefix;
        // With a null prefix, prefixSlash and prefixName stay null and fullName equals rootName.
        this.prefixSlash = prefix == null ? null : (prefix + "/");
        this.rootName    = XString.intern( fp );
        this.prefixName  = (prefix == null) ? null : XString.intern(prefix);
        this.pathLength  = fp == null ? 0 : fp.length();
        if (prefix == null) {
            this.fullName =  this.rootName;
        } else {
            this.fullName =  this.rootName.concat(IndexedFile.separator, this.prefixName);
        }




        // Both indexes start as PathNodes bound to the same marked tree and this element.
        this.typeIndex = new PathNode(t, this, null);
        this.packageIndex = new PathNode(t, this, null);

    }



}
