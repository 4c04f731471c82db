package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Composer;
import app.tree.FieldItem;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.ObjectKeyedTable;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import app.tree.Token;
import app.tree.TreeNode;
import app.tree.TypedItem;
import app.types.TypeRelation;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.buffer.SlotIterator;
import naja.table.XString;

/**
 * Uses solver of the older uses page, the ObreRio grep pages and the source annotations. The visit
 * methods let a UseFinder (the finder of UsedByQuery) pick the files that may use the target;
 * finish then walks those files and files each use under the package tree rooted at rootUse: an
 * Item per package or file key, a Group per file, an Entry per use.
 */
public class CuiWalk {

    /** number of use kinds, 0 to 31 as UsageTreeView.describeUsageKind names them */
    static final int KINDS = 32;

    /**
     * Read by add and, through fileOf, by lookup; it is the tree each compiled file's relation
     * comes from in finish.
     */
    public final MarkedTree context;
    public final Listener progress;
    public final UsageCounts counts = new UsageCounts();
    public ClassTreeBuilder classTree = null;
    public final Item rootUse = new Item();

    /**
     * Passed to Item.attach with rootUse for every filed use, so it lives as long as this walk and
     * its uses tree.
     */
    private final ObjectKeyedTable lookup = new ObjectKeyedTable(1000, 1.0f);
    // per target DrawState, kept only when annotating
    private final ObjectHashMap states;
    /**
     * Replaced by every visit method and by process, so finish walks only the files chosen by the
     * last of them.
     */
    private UseFinder finder = null;
    /**
     * Set only by process. The visit methods leave it as it is, so lookup keeps answering UNUSED
     * for the declarations of the last processed file.
     */
    private CacheItem processed = null;

    /** member and local-variable uses the resolve benchmark's walk has met */
    static int memberUses = 0, localUses = 0;

    static void declareMember(SyntaxNode2 scope, int level, SyntaxNode2 use, int subkind, SyntaxNode2 first, SyntaxNode2 last) {
        memberUses++;
    }

    static void declareLocal(SyntaxNode2 scope, int level, SyntaxNode2 use, int subkind, SyntaxNode2 first, SyntaxNode2 last) {
        localUses++;
    }

    public CuiWalk(final MarkedTree context, final Listener progress) {
        this(context, progress, false);
    }

    public CuiWalk(final MarkedTree context, final Listener progress, final boolean annotate) {
        this.context = context;
        this.progress = progress;
        // Without annotate, states stays null. That turns off all DrawState bookkeeping in add and
        // makes lookup return null.
        this.states = annotate ? new ObjectHashMap(500) : null;
    }

    // The UsedByQuery for the target is only the sink the finder is built with; it is never run.
    public final void visitClass(final ClassInfo target) {
        finder = new UseFinder(new UsedByQuery(target), context);
        finder.visitClass(target);
    }

    public final void visitTyped(final TypedItem target) {
        finder = new UseFinder(new UsedByQuery(target), context);
        finder.visitTypedItem(target);
    }

    public final void visitMethod(final MethodItem target) {
        finder = new UseFinder(new UsedByQuery(target), context);
        finder.visitMethod(target);
    }

    public final void visitField(final FieldItem target) {
        finder = new UseFinder(new UsedByQuery(target), context);
        finder.visitField(target);
    }

    /**
     * Takes every type, constructor, method and field declared in the file as a target.
     */
    public final void process(final CacheItem file) {
        finder = new UseFinder(new UsedByQuery(file), context);
        finder.visitStatements(file);
        processed = file;
    }

    /**
     * Walks the files chosen by the last visit. With report the listener is told the file count
     * and each file started and done; it is asked about cancelling before every file and once
     * after the last, so a listener that refreshes there shows the complete result.
     */
    public final void finish(final boolean report) {
        // With no visit or process yet there is nothing to walk, and the listener is not called at
        // all.
        if (finder == null) return;
        final ObjectHashMap files = finder.directUses;
        if (report && progress != null) progress.setTotalCount(files.getCount());

        final Composer composer = new Composer();
        final TypeRelation relation = context.acquireHelper();
        // One stack serves all files. walkRange clears it before each file, so nothing carries
        // over between files.
        final ObjectCache cache = new ObjectCache(1000);
        // A single Recorder serves every file. It reads finder at each call.
        final Recorder recorder = new Recorder();
        final SlotIterator iter = files.values();

        while (iter != null && !(progress != null && progress.isCancelled()) && iter.hasNext()) {
            final CacheItem file = (CacheItem) iter.next();
            if (report && progress != null) progress.onStart(file);
            // A file that compiles to nothing, or to a document without a first node, is skipped
            // but still reported as done.
            final Resolution document = composer.compile(file);
            if (document != null && document.nodeAt(0) != null)
                TreeWalker.walkRange(null, relation, file, document.nodeAt(0), document.lastNode(), recorder, cache);
            if (report && progress != null) progress.onItemDone(file);
        }
    }

    /**
     * Files the subtype sub, declared in file at token depth, as a use of the given kind of the
     * selected class.
     */
    public final void walkClass(final ClassInfo selected, final CacheItem file, final ClassInfo sub, final int depth, final int kind) {
        if (file == null) return;
        // The depth serves as both start and index, and flag is KIND_TWO. From is the file itself,
        // so Group.accepts is true for these entries. The use is filed against selected.
        add(file, selected, kind, depth, TokenNameFormatter.KIND_TWO, depth, file);
    }

    /**
     * How the uses of a target of process look: unused for a declaration of the processed file
     * that no use was found for, null for anything else or when the walk does not annotate.
     */
    public final Object lookup(final Object target) {
        if (states == null) return null;
        final DrawState state = (DrawState) states.get(target);
        if (state != null) return state;
        final boolean declared = target instanceof ClassInfo || target instanceof TypedItem
            || target instanceof MethodItem || target instanceof FieldItem;
        // The returned UNUSED is one shared object with mode 0, style 1 and variant 1.
        return declared && processed != null && fileOf(target) == processed ? DrawState.UNUSED : null;
    }

    private static CacheItem fileOf(final Object target) {
        // A target of neither kind has no file, so it never equals processed.
        return target instanceof ClassInfo ? ((ClassInfo) target).getBinding()
            : target instanceof app.tree.Item ? ((app.tree.Item) target).getScope() : null;
    }

    private void add(final CacheItem file, final Object target, int kind, final int start, final int flag, final int index, final CacheItem from) {
        // Out-of-range kinds are filed as kind 0, which keeps the bit shifts and array indexes
        // below in range; kind 40 or -1 counts as 0.
        if (kind < 0 || kind >= KINDS) kind = 0;
        final Item item = (Item) Item.attach(file, lookup, rootUse);
        Group group = (Group) item.cells.get(file);
        // There is one group per file and item. A new group is listed in counts.groups once, so
        // fileCount sees each group once.
        if (group == null) {
            group = new Group(item, file);
            item.cells.put(file, group);
            counts.groups.add(group);
        }
        // Group.add also counts the use on the item and on every ancestor of it.
        group.add(new Group.Entry(kind, start, flag, index, from));
        counts.kindUses[kind]++;

        if (states != null && target != null) {
            DrawState state = (DrawState) states.get(target);
            if (state == null) {
                state = new DrawState();
                states.put(target, state);
            }
            // The flags only move away from their defaults and never back. Any use marks the
            // target used, a use from another file clears variant, and a use whose endpoint is not
            // the target clears style.
            state.mode = 1;
            if (fileOf(target) != file) state.variant = 0;
            if (TokenNameFormatter.selectEndpoint(file, start, flag) != target) state.style = 0;
        }
    }

    /**
     * Takes the uses the tree walk reports for the finder's targets, the way UseFinder files them
     * for a query.
     */
    private final class Recorder extends WalkListener {
        private final TokenNameFormatter.Selection scratch = new TokenNameFormatter.Selection();

        protected void onVisit(final Token node, final Object match, final int kind) {
            // Matches for objects the finder did not take as targets are dropped.
            if (!finder.isSeen(match)) return;
            // A token with no file cannot be filed and is skipped.
            final CacheItem file = node.hasFlagFour();
            if (file == null) return;
            // The one Selection is reset before each token, so no endpoint from an earlier token
            // leaks into this use.
            TokenNameFormatter.visitToken(scratch.reset(), node);
            // From is null for these uses, which is how Group.accepts tells them apart from
            // walkClass entries.
            add(file, match, kind, scratch.value, scratch.kind, node.clearRow(), null);
        }
    }

    /**
     * Told about the walk's progress and asked whether to stop.
     */
    public static class Listener {
        public void setTotalCount(final int total) { }

        public void onStart(final CacheItem file) { }

        public void onItemDone(final CacheItem file) { }

        public boolean isCancelled() { return false; }
    }

    /**
     * Uses per kind over the whole walk.
     */
    public static final class UsageCounts {
        public final int[] qualifiedUses = new int[KINDS];
        public final int[] kindUses = new int[KINDS];
        /**
         * Holds one entry per group created in add, in creation order.
         */
        final ObjectList groups = new ObjectList(100);

        /**
         * Number of files with a use of any kind but the one given.
         */
        public final int fileCount(final int except) {
            int n = 0;
            for (int i = 0; i < groups.size(); i++) {
                // Java uses only the low five bits of a shift count, so except 32 excludes kind 0
                // and -1 excludes kind 31. With except 3, a group with kinds 3 and 5 counts, and
                // one with only kind 3 does not.
                if ((((Group) groups.get(i)).kinds & ~(1 << except)) != 0) n++;
            }
            return n;
        }
    }

    /**
     * How a source annotation icon draws its target: mode 0 unused, else used; style 1 used only
     * from inside its own declaration; variant 1 used only from its own file.
     */
    public static final class DrawState {
        /**
         * Shared by every lookup that finds no state. Its fields keep their defaults.
         */
        static final DrawState UNUSED = new DrawState();

        public int mode = 0;
        public int style = 1;
        public int variant = 1;
    }

    /**
     * A package or file key of the uses tree, holding the groups of the files filed under it and
     * the use counts of everything at or below it.
     */
    public static class Item extends TreeNode {
        /**
         * Keyed by the CacheItem of each file filed here, with one Group each.
         */
        public final ObjectHashMap cells = new ObjectHashMap(10);
        private final int[] weights = new int[KINDS];
        private int kinds = 0;

        public Item() {
            super();
        }

        protected Item(final TreeNode parent, final ItemLink link) {
            super(parent, link);
        }

        protected Item(final TreeNode parent, final XString handle, final XString name) {
            super(parent, handle, name);
        }

        protected TreeNode newChild(final TreeNode parent, final ItemLink link) {
            return new Item(parent, link);
        }

        protected TreeNode newChildByKey(final TreeNode parent, final XString handle, final XString name) {
            return new Item(parent, handle, name);
        }

        /** true when no kind but the given one is used at or below this item */
        public final boolean hasFlag(final int kind) {
            // Also true when nothing at all is used here. The shift count is taken mod 32, as in
            // fileCount.
            return (kinds & ~(1 << kind)) == 0;
        }

        /** true when the kind is used at or below this item; a row id that is no kind asks for any use */
        public final boolean isFlagSet(final int kind) {
            if (kind < 0 || kind >= KINDS) return kinds != 0;
            return (kinds & (1 << kind)) != 0;
        }

        /** uses of every kind but the given one, at or below this item */
        public final int getWeight(final int except) {
            int n = 0;
            for (int i = 0; i < KINDS; i++) {
                // An except outside 0 to 31 sums every kind.
                if (i != except) n += weights[i];
            }
            return n;
        }

        public final int getWeightAt(final int kind) {
            // An out-of-range kind reads as 0 rather than throwing.
            return kind < 0 || kind >= KINDS ? 0 : weights[kind];
        }

        public final Group[] getGroups() {
            return getGroupsAt(-1);
        }

        /**
         * The groups of this item with a use of the kind, or all of them for -1; null when there
         * are none.
         */
        public final Group[] getGroupsAt(final int kind) {
            final ObjectList list = new ObjectList(cells.getCount());
            final SlotIterator iter = cells.values();
            while (iter != null && iter.hasNext()) {
                final Group group = (Group) iter.next();
                // Any kind outside -1 and 0 to 31 matches no group, so the result is null.
                if (kind == -1 || kind >= 0 && kind < KINDS && (group.kinds & (1 << kind)) != 0) list.add(group);
            }
            // Callers get null, never an empty array.
            if (list.size() == 0) return null;
            final Group[] groups = new Group[list.size()];
            list.copyInto(groups);
            return groups;
        }
    }

    /**
     * The uses found in one file, filed under the item of that file.
     */
    public static final class Group {
        public final Item target;
        public final CacheItem item;
        private Entry head = null;
        int kinds = 0;

        public Group(final Item target, final CacheItem item) {
            this.target = target;
            this.item = item;
        }

        public final Entry first() {
            return head;
        }

        /**
         * Files a grep match: position is the token offset, value and flag the endpoint of the
         * match as TokenNameFormatter gives it. The end is not kept.
         */
        public final void record(final Object from, final int position, final int end, final int value, final int flag) {
            // The entry is kind 0, and from is cast to CacheItem, so from must be a CacheItem or
            // null; any other object throws ClassCastException.
            add(new Entry(0, value, flag, position, (CacheItem) from));
        }

        final void add(final Entry entry) {
            // Entries are prepended, so first() and collect give the newest use first.
            entry.next = head;
            head = entry;
            // The kind must lie in 0 to 31. Both add in CuiWalk and record keep it there.
            kinds |= 1 << entry.kind;
            // count the use on the item and all of its ancestors
            for (TreeNode node = target; node != null; node = node.getParent()) {
                ((Item) node).weights[entry.kind]++;
                ((Item) node).kinds |= 1 << entry.kind;
            }
        }

        public final void collect(final ObjectList collected) {
            for (Entry it = head; it != null; it = it.next) collected.add(it);
        }

        public final void collectAt(final int kind, final ObjectList collected) {
            for (Entry it = head; it != null; it = it.next) {
                if (it.matches(kind)) collected.add(it);
            }
        }

        /**
         * Entries filed by walkClass carry the file of the subtype; plain uses carry none.
         */
        public static boolean accepts(final CacheItem from) {
            // Entries from record carry whatever from was given, so they pass when it was
            // non-null.
            return from != null;
        }

        /**
         * One use: start and flag give its endpoint (the declaration around it), index the token
         * position to highlight, kind the use kind.
         */
        public static final class Entry {
            public Entry next = null;
            public final int start;
            public final int flag;
            public final int index;
            public final CacheItem binding;
            private final int kind;

            Entry(final int kind, final int start, final int flag, final int index, final CacheItem binding) {
                this.kind = kind;
                this.start = start;
                this.flag = flag;
                this.index = index;
                this.binding = binding;
            }

            public final boolean matches(final int kind) {
                return this.kind == kind;
            }

            /** true when both uses lie in the same endpoint */
            public final boolean overlaps(final Entry other) {
                // The index and the kind play no part.
                return other != null && start == other.start && flag == other.flag;
            }

            /**
             * Orders by position, then endpoint, then kind; null sorts first.
             */
            public static int compare(final Entry a, final Entry b) {
                // Compares with relations rather than subtraction, so large values cannot overflow
                // the result. Two distinct entries that are equal in all four fields compare as 0.
                if (a == b) return 0;
                if (a == null) return -1;
                if (b == null) return 1;
                if (a.index != b.index) return a.index > b.index ? 1 : -1;
                if (a.start != b.start) return a.start > b.start ? 1 : -1;
                if (a.flag != b.flag) return a.flag > b.flag ? 1 : -1;
                if (a.kind != b.kind) return a.kind > b.kind ? 1 : -1;
                return 0;
            }
        }
    }
}
