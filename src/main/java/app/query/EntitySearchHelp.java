/*
 * Runs an entity search over a MarkedTree and groups the matches by kind. store() creates a
 * SearchCollector and hands it to a LinkResolver along with the codebase. It then publishes the
 * collector and copies several of its per-kind counters into the label counts. Inside the
 * collector, beforeResolve clears all state. Each match callback then bumps a counter, appends the
 * match to a per-kind list and offers it to a 15-entry SortedBuffer, where names starting with the
 * codebase rank first. getKey supplies the HTML help text that describes the search pattern
 * syntax.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.TreeNode;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectList;
import naja.table.CharString;

/** Entity search query that groups its matches by kind. */
public final class EntitySearchHelp extends Query
{
    /**
     * Returned unchanged by evaluate, so every tree given to this query is accepted for storing.
     */
    private static final boolean ENABLED = true;
    /**
     * Indices into KIND_LABELS and into the label counts filled by store; each constant must stay
     * equal to the position of its label in the array below.
     */
    private static final int NAMED_PACKAGES = 0;
    private static final int ANONYMOUS_PACKAGES = 1;
    private static final int TYPES = 2;
    private static final int CONSTRUCTORS = 3;
    private static final int METHODS = 4;
    private static final int FIELDS = 5;
    /**
     * Six labels in index order, so the last valid index reported by maxLabel is 5.
     */
    private static final String[] KIND_LABELS = {
        "Named Packages",
        "Anonymous Packages",
        "Types",
        "Constructors",
        "Methods",
        "Fields",
    };

    /**
     * Prefix context handed to the resolver in store; set once by the constructor and read on
     * every search.
     */
    private CharString codebase;

    /**
     * Builds a new FileFlags bound to this query on every call; nothing is cached between calls.
     */
    public SourceMatch.FileFlags getFuture()
    {
        return new SourceMatch.FileFlags(this);
    }
    @Override
    public int maxLabel()
    {
        // KIND_LABELS has six entries, so this yields 5, the index of "Fields".
        return KIND_LABELS == null ? -1 : KIND_LABELS.length - 1;
    }

    /**
     * Evaluation does no per-tree check; the result is just the ENABLED constant, which is true.
     */
    @Override
    protected boolean evaluate(MarkedTree tree)
    {
        return(ENABLED);
    }

    @Override
    protected void store(MarkedTree tree)
    {
        // A fresh collector per call, so results of an earlier search are replaced rather than
        // merged with the new ones.
        final SearchCollector collector = new SearchCollector(this);
        final LinkResolver resolver = new LinkResolver(collector);
        // The counters copied below are read after resolve returns, so they hold whatever the
        // collector recorded during this call.
        resolver.resolve(tree, codebase);
        // Assigned only after resolve returns, so the public field never points at a collector
        // this call is still filling.
        this.collector = collector;
        // the labels count what the collector found of each kind; no constructor is reported
        counts[NAMED_PACKAGES] = collector.namedPackageCount;
        counts[ANONYMOUS_PACKAGES] = collector.anonymousPackageCount;
        counts[TYPES] = collector.methodCount;
        counts[METHODS] = collector.fieldTypeCount;
        counts[FIELDS] = collector.localCount;
    }


    /**
     * No post-processing is needed: the results stay in the collector field and in the counts set
     * by store.
     */
    @Override
    protected void onFinished()
    {
    }

    @Override
    public String getName()
    {
        return("Like FastNavigation (presented differently)");
    }

    @Override
    public String getDescription()
    {
        return("still searching...");
    }

    @Override
    public String[] buildLabels()
    {
        // Returns the shared static array itself, so a caller writing into it changes the labels
        // seen by every instance.
        return(KIND_LABELS);
    }

    @Override
    public String getKey()
    {
        // Assembles the HTML help text from fixed fragments; nothing depends on state, so every
        // call yields the same string.
        StringBuffer x =
                new StringBuffer()

                .append(" <b>----------------Basic----------------</b><hr> ")

                .append(" <blockquote>")

                .append(" You launch a search by typing a seach-pattern in the text box ")
                .append("after the <b>Find entity:</b> ")
                .append(" button (use <b>Ctrl F</b> to position the caret in the text box). ")

                .append("<p>")

                .append(" A search locates all <b>named java entities</b> (packages, classes, ")
                .append(" interfaces, methods and fields) which match the search pattern. ")
                .append(" To get information (source code, usage information, etc) ")
                .append(" about any of the found entities, click over it.")

                .append(" <p>")

                .append(" Example searches (assuming your codebase includes the")
                .append(" source code for the standard java class libraries):")

                .append(" <ul>")

                .append(" <li>\"draw&nbsp;rect\": matches draw3DRect(), drawDashedRect(), ")
                .append("drawEtchedRect(), etc;")

                .append(" <li>\"component.paint\": locates Component.paint(), JComponent.paint(),")
                .append(" paintAll(), etc;")

                .append(" <li>\"j.s.component.paint&nbsp;flags\": locates ")
                .append("javax.swing.JComponent.adjustPaintFlags(), etc.")

                .append(" </ul>")

                .append(" </blockquote>")

                .append(" <b>----------------Details----------------</b><hr> ")

                .append(" <blockquote>")

                .append(" A search-pattern is a string of characters which looks like this:")

                .append(" <blockquote>")
                .append(" <b>search-pattern:</b>&nbsp;&nbsp;<b>(</b>pattern&nbsp;DOT")
                .append("<b>)*</b>&nbsp;<b>pattern</b>&nbsp;<b>(</b>SPACE&nbsp;pattern")
                .append("<b>)*</b>")
                .append(" </blockquote>")

                .append(" where pattern is any sequence of characters excluding ")
                .append("DOT and SPACE ('.' and ' '), ")
                .append(" and where <b>(</b>sth<b>)*</b> means 0 or more ")
                .append("occurences of sth. The pattern in the middle (in bold) ")
                .append(" is called the <b>main-pattern</b>.")

                .append(" <p>")

                .append(" <b>The simplest search pattern consists of a main-pattern only:</b>")

                .append(" <blockquote>")
                .append(" <b>main-pattern</b>")
                .append(" </blockquote>")

                .append(" In this case, search will find all entities e for which at ")
                .append("least one of these is true:")

                .append(" <blockquote>")

                .append(" e.simpleName().equalsIgnoreCase(main-pattern)<br>")
                .append(" e.simpleName().startsWithIgnoreCase(main-pattern)<br>")
                .append(" e.simpleName().containsIgnoreCase(main-pattern)")

                .append(" </blockquote>")

                .append(" Matching entities are listed in the above order (ie first")
                .append(" exact matches, last entities which contain the pattern somewhere")
                .append(" in their middle), sorted alphabetically in each subgroup.")

                .append("<p>")

                .append(" <b>The main-pattern may optionally be preceded by ")
                .append("(pattern DOT)*:</b>")

                .append(" <blockquote>")
                .append(" pat[n].pat[n-1]...pat[1].pat[0].<b>main-pattern</b>")
                .append(" </blockquote>")

                .append(" This means (see below for the definition of ")
                .append("enclosingEntity()): ")
                .append(" <ul>")
                .append(" <li>First, do a search for main-pattern only, as described above.")
                .append(" <li>Next, for each entity e which was part of the results of ")
                .append("that search,")
                .append(" only keep it if <b>ALL</b> of these are true:")

                .append(" <blockquote>")
                .append(" e.directlyEnclosingEntity(0).simpleName()")
                .append(".containsIgnoreCase(pat[0])<br>")
                .append(" e.directlyEnclosingEntity(1).simpleName()")
                .append(".containsIgnoreCase(pat[1])<br>")
                .append(" ...<br>")
                .append(" e.directlyEnclosingEntity(n).simpleName()")
                .append(".containsIgnoreCase(pat[n])")
                .append(" </blockquote>")

                .append(" </ul>")

                .append(" That's a complicated-looking definition, all it does is ensure that")
                .append(" if you want to find a method called <b>paint</b> within java.awt")
                .append(".Component, you")
                .append(" can simply type <b>component.paint</b>, or <b>onent.aint</b>, and ")
                .append(" if you want to find all types within javax.swing which start ")
                .append("with a <b>k</b>, ")
                .append(" you can type")
                .append(" <b>javax.swing.k</b>, or simply <b>j.s.k</b> if you")
                .append(" don't mind a few extra matches.")

                .append("<p>")

                .append(" <b>The main-pattern may optionally be followed by ")
                .append("(SPACE pattern)*:</b>")

                .append(" <blockquote>")
                .append(" <b>main-pattern</b>&nbsp;pat[0]&nbsp;pat[1]...pat[n]")
                .append(" </blockquote>")

                .append(" This means (see below for the definition of ")
                .append("enclosingEntity()): ")
                .append(" <ul>")
                .append(" <li>First, do a search for main-pattern only, as described above.")
                .append(" <li>Next, for each entity e which was part of the results of ")
                .append("that search,")
                .append(" only keep it if <b>AT LEAST ONE</b> of these is true:")

                .append(" <blockquote>")
                .append(" e.simpleName().containsAllOfIgnoreCase(pat[0-n])")
                .append(" e.fullyQualifiedName().containsAllOfIgnoreCase(pat[0-n])")
                .append(" </blockquote>")

                .append(" </ul>")

                .append("<p>")

                .append(" </blockquote>")
                .append(" <b>----------------enclosingEntity(i)----------------</b><hr> ")
                .append(" <blockquote>")
                .append(" A java entity (found by search) may or may not have a fully ")
                .append(" qualified name. For example a type Z declared within a ")
                .append("method")
                .append(" f() does not have a fully qualified name, only the simple name")
                .append(" Z. ")
                .append(" <p>")
                .append(" An entity with a fully qualified name either is a top-level ")
                .append("package, or ")
                .append(" is directly enclosed by either a named type with a fully ")
                .append("qualified name (the type which contains the")
                .append(" declaration for the entity), or by a package (in that ")
                .append("case the entity is a top-level type). ")
                .append(" <p>")
                .append(" The method <b>enclosingEntity(int level)</b> is defined like this:")
                .append(" <blockquote>")
                .append(" entity.enclosingEntity(0) means entity.directlyEnclosingEntity(),<br>")
                .append(" entity.enclosingEntity(i) means ")
                .append("entity.enclosingEntity(i-1).directlyEnclosingEntity()")
                .append(" </blockquote>")
                .append(" </blockquote>")

                .append(" </blockquote>")

                .append(" &nbsp;");

        return(x.toString());
    }

    /**
     * Null until the first store call finishes; each later store call replaces it with a new
     * collector.
     */
    public SearchCollector collector = null;

    public EntitySearchHelp(final CharString codebase)
    {
        // Kept for every later store call, where it becomes the prefix context that ranks names in
        // the top buffers.
        this.codebase = codebase;
    }

    /**
     * Listener that records each match three ways: a per-kind counter, a list of every match, and
     * a SortedBuffer of the best-ranked names. beforeResolve resets all of that, so one instance
     * can serve several resolves in turn.
     */
    public static class SearchCollector extends LinkResolver.ResolveListener
    {
        static long WINDOW = 200;

        /**
         * Query whose cancellation state isCancelled reports; assigned last in the constructor,
         * after the comparators.
         */
        private final EntitySearchHelp owner;

        /**
         * Number of onDocVisit calls since the last beforeResolve; no match callback changes it.
         */
        public int classCount;
        /**
         * Per-kind match counters, each raised in exactly one callback and zeroed by
         * beforeResolve; store copies some of them into the label counts.
         */
        public int namedPackageCount;
        public int anonymousPackageCount;
        public int typeCount;
        public int constructorCount;
        public int methodCount;
        public int fieldTypeCount;
        public int localCount;

        long lastStamp;

        /**
         * Each match is appended to its kind's list in arrival order, while the matching
         * SortedBuffer keeps only the best 15.
         */
        public final ObjectList namedPackageList = new ObjectList(1_000);
        public final ObjectList anonymousPackageList = new ObjectList(1_000);
        public final ObjectList typeList = new ObjectList(1_000);
        public final ObjectList constructorList = new ObjectList(1_000);
        public final ObjectList methodList = new ObjectList(10_000);
        /**
         * Receives MethodItem matches from onLinkMatch.
         */
        public final ObjectList fieldList = new ObjectList(10_000);
        /**
         * Receives the FieldItem matches from onRefMatch.
         */
        public final ObjectList entityList = new ObjectList(10_000);

        /**
         * Best 15 entries per kind, kept in ascending compareWithContext order with the codebase
         * as context.
         */
        public final SortedBuffer namedPackageTop = new SortedBuffer();
        public final SortedBuffer anonymousPackageTop = new SortedBuffer();
        public final SortedBuffer typeTop = new SortedBuffer();
        public final SortedBuffer constructorTop = new SortedBuffer();
        public final SortedBuffer methodTop = new SortedBuffer();
        public final SortedBuffer fieldTop = new SortedBuffer();
        /**
         * Paired with entityList: ranks the FieldItem matches from onRefMatch by nameValue.
         */
        public final SortedBuffer otherTop = new SortedBuffer();

        /**
         * Null until beforeResolve sets it; read by every insert and, at compare time, by the
         * comparators built in the constructor.
         */
        public CharString codebase = null;

        public final ArraySorter.SortBuffer nameCache = new ArraySorter.SortBuffer(10_000);

        // order each kind by name, entries starting with the codebase first
        public final ObjectComparator namedPackageOrder;
        public final ObjectComparator typeOrder;
        public final ObjectComparator constructorOrder;
        public final ObjectComparator methodOrder;
        public final ObjectComparator fieldOrder;
        public final ObjectComparator memberOrder;

        int sortMode;
        int sortDirection;

        {
            sortMode = 0;
            sortDirection = 1;
        }

        private long startTime;

        /** {@inheritDoc} */
        @Override
        public boolean isCancelled()
        {
            // Delegates to the owning query, so cancelling that query is what this listener
            // reports.
            return(owner.isCancelled());
        }

        /** {@inheritDoc} */
        @Override
        public void beforeResolve(final MarkedTree tree, final CharString codebase)
        {
            // Stored before anything else because every insert and comparator uses it as the
            // prefix context.
            this.codebase = codebase;

            classCount = 0;

            // Every counter, list and top buffer is reset so a reused collector reports only the
            // resolve that follows.
            namedPackageCount = 0;
            anonymousPackageCount = 0;
            typeCount = 0;
            constructorCount = 0;
            methodCount = 0;
            fieldTypeCount = 0;
            localCount = 0;

            this.lastStamp = 0;

            namedPackageList.clear();
            anonymousPackageList.clear();
            typeList.clear();
            constructorList.clear();
            methodList.clear();
            fieldList.clear();
            entityList.clear();

            // SortedBuffer.clear also nulls its slots, so entries from a previous search are no
            // longer referenced.
            namedPackageTop.clear();
            anonymousPackageTop.clear();
            typeTop.clear();
            constructorTop.clear();
            methodTop.clear();
            fieldTop.clear();
            otherTop.clear();
        }

        /** {@inheritDoc} */
        @Override
        public void onMethodMatch(final TreeNode ref)
        {
            // A node with a name counts as a named package, an unnamed node with an owner counts
            // as anonymous, and a node with neither is ignored and not counted.
            if (ref.hasName())
            {
                // store non-anonymous package
                namedPackageCount++;
                namedPackageList.add(ref);
                namedPackageTop.insert(ref, ref.getName(), codebase);
            }
            else if (ref.hasOwner())
            {
                // store anonymous package
                anonymousPackageCount++;
                anonymousPackageList.add(ref);
                anonymousPackageTop.insert(ref, ref.getName(), codebase);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onTypeMatch(final ItemLink ref)
        {
            typeCount++;
            typeList.add(ref);
            // The ItemLink's prefix is the ranking key here, the same field typeOrder compares, so
            // both orderings agree; keep them in step if either changes.
            typeTop.insert(ref, ref.prefix, codebase);
        }

        /** {@inheritDoc} */
        @Override
        public void onDocMatch(final CacheItem ref)
        {
            constructorCount++;
            constructorList.add(ref);
            // Ranked by altName, the same field constructorOrder compares.
            constructorTop.insert(ref, ref.altName, codebase);
        }

        /** {@inheritDoc} */
        @Override
        public void onCommentMatch(final ClassInfo ref)
        {
            methodCount++;
            methodList.add(ref);
            // Ranked by simpleName, the same field methodOrder compares.
            methodTop.insert(ref, ref.simpleName, codebase);
        }

        /** {@inheritDoc} */
        @Override
        public void onLinkMatch(final MethodItem ref)
        {
            fieldTypeCount++;
            fieldList.add(ref);
            // Ranked by nameValue, the same field fieldOrder compares.
            fieldTop.insert(ref, ref.nameValue, codebase);
        }

        /** {@inheritDoc} */
        @Override
        public void onRefMatch(final FieldItem ref)
        {
            localCount++;
            entityList.add(ref);
            // Ranked by nameValue, the same field memberOrder compares.
            otherTop.insert(ref, ref.nameValue, codebase);
        }

        /** {@inheritDoc} */
        @Override
        public void onDocVisit(final CacheItem ref)
        {
            // Counts visits rather than matches: classCount grows once per visited CacheItem,
            // whether or not it matched.
            classCount++;

            checkDone();
        }

        /** {@inheritDoc} */
        @Override
        public void onTypeVisit(final ItemLink ref)
        {
            checkDone();
        }

        private void checkDone()
        {
            if (isCancelled())
            {
                return;
            }
        }

        /**
         * The comparators are inner classes that read the codebase field each time compare runs,
         * so they use the context set by the latest beforeResolve, not the null it holds during
         * construction.
         */
        public SearchCollector(final EntitySearchHelp owner)
        {
            namedPackageOrder = new ObjectComparator()
            {
                /** {@inheritDoc} */
                @Override
                public int compare(final Object left, final Object right)
                {
                    // The casts assume the compared values are TreeNodes; any other type raises
                    // ClassCastException.
                    return(compareWithContext(((TreeNode) left).getName(),
                                              ((TreeNode) right).getName(), codebase));
                }
            };
            typeOrder = new ObjectComparator()
            {
                /** {@inheritDoc} */
                @Override
                public int compare(final Object left, final Object right)
                {
                    return(compareWithContext(((ItemLink) left).prefix,
                                              ((ItemLink) right).prefix, codebase));
                }
            };
            constructorOrder = new ObjectComparator()
            {
                /** {@inheritDoc} */
                @Override
                public int compare(final Object left, final Object right)
                {
                    return(compareWithContext(((CacheItem) left).altName,
                                              ((CacheItem) right).altName, codebase));
                }
            };
            methodOrder = new ObjectComparator()
            {
                /** {@inheritDoc} */
                @Override
                public int compare(final Object left, final Object right)
                {
                    return(compareWithContext(((ClassInfo) left).simpleName,
                                              ((ClassInfo) right).simpleName, codebase));
                }
            };
            fieldOrder = new ObjectComparator()
            {
                /** {@inheritDoc} */
                @Override
                public int compare(final Object left, final Object right)
                {
                    return(compareWithContext(((MethodItem) left).nameValue,
                                              ((MethodItem) right).nameValue, codebase));
                }
            };
            memberOrder = new ObjectComparator()
            {
                /** {@inheritDoc} */
                @Override
                public int compare(final Object left, final Object right)
                {
                    return(compareWithContext(((FieldItem) left).nameValue,
                                              ((FieldItem) right).nameValue, codebase));
                }
            };

            startTime = 0L;

            this.owner = owner;
        }

        /**
         * Orders names so that those starting with the context, ignoring case, come first, then
         * falls back to a case-insensitive comparison. Example with context "app": "app.zeta"
         * against "java.alpha" gives -1 despite the letters, while "app.a" against "app.b" reaches
         * compareToIgnoreCase and comes out negative.
         */
        public static final int compareWithContext
        (
            final CharString left,
            final CharString right,
            final CharString context
        )
        {
            final boolean inside0 = (left.startsWithIgnoreCase(context));
            final boolean inside1 = (right.startsWithIgnoreCase(context));

            // Only a mismatch decides here; when both or neither start with the context, the plain
            // comparison below decides.
            if (inside0 && !inside1)
            {
                return(-1);
            }

            if (inside1 && !inside0)
            {
                return(1);
            }

            return(left.compareToIgnoreCase(right));
        }

        /**
         * Fixed-size buffer holding the 15 smallest keys seen so far, in ascending
         * compareWithContext order, with each value kept at the same index as its key. Slots 0 to
         * size-1 are filled and later slots are null.
         */
        public static class SortedBuffer
        {
            public final CharString[] keys;
            public final Object[] values;
            public final int capacity;
            private int size;

            {
                // capacity must be assigned before the arrays because their lengths read it;
                // initializer statements run top to bottom.
                capacity = 15;
                keys = new CharString[capacity];
                size = 0;
                values = new Object[capacity];
            }

            public final void clear()
            {
                // insert overwrites from size onward, so resetting size empties the buffer;
                // nulling both arrays also drops references to earlier matches.
                size = 0;
                clearArray(keys);
                clearArray(values);
            }

            public final void clearArray(final Object[] e)
            {
                for (int i = 0; i < e.length; i++)
                {
                    e[i] = null;
                }
            }

            /**
             * While not full, appends the entry and sorts it into place. When full, the new key
             * enters only if it sorts strictly before the current last entry, which it then
             * replaces. Example: a full buffer ending in "zeta" takes "alpha", which then bubbles
             * up, but drops a second "zeta" because the compare is 0.
             */
            public final void insert(final Object value, final CharString key, final CharString circle)
            {
                if (size < (capacity))
                {
                    keys[size] = key;
                    values[size++] = value;

                    bubbleUp(circle);
                }
                else if (size == (capacity))
                {
                    final int compare = compareWithContext(keys[size - 1], key, circle);

                    // compare <= 0 means the last key is not greater than the new one, so the new
                    // entry would not make the top 15 and is discarded.
                    if (compare <= 0)
                    {
                        return;
                    }

                    // The last slot holds the largest key, so overwriting it evicts exactly the
                    // worst entry before the new one is moved into place.
                    keys[size - 1] = key;
                    values[size - 1] = value;

                    bubbleUp(circle);
                }
                else
                {
                    return;
                }
            }

            /**
             * Insertion-sort step: moves the entry at size-1 toward the front while it is strictly
             * smaller than its left neighbour. Example: [a, c, e] plus b gives [a, c, e, b], then
             * [a, c, b, e], then [a, b, c, e], and the check of b against a ends the loop. The
             * parameter is the context for compareWithContext, not a key.
             */
            private final void bubbleUp(final CharString key)
            {
                for (int i = size - 1; i > 0; i--)
                {
                    final int compare = compareWithContext(keys[i], keys[i - 1], key);

                    // Earlier entries are already sorted, so the first in-order pair ends the
                    // walk; equal keys are not swapped, so ties keep arrival order.
                    if (compare >= 0)
                    {
                        return;
                    }

                    // Keys and values are swapped together so that each value stays at its key's
                    // index.
                    final CharString tmpKey = keys[i];
                    keys[i] = keys[i - 1];
                    keys[i - 1] = tmpKey;

                    final Object tmpValue = values[i];
                    values[i] = values[i - 1];
                    values[i - 1] = tmpValue;
                }
            }
        }

    }
}
