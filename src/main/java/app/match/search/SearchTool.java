/*
 * Turns the text typed into the owner's branch into navigation and search requests, and gathers
 * the results of a pattern-matching walk. collectMatches flattens the branch into one string.
 * defaultTarget, handleEvent and reset each start from that string. handleEvent also rebuilds the
 * branch from it through charsToNodes. reset queues the string on the MatchTask of the current
 * SearchUrl page, opening such a page first when needed. SearchState receives the matcher's
 * callbacks, counts and stores each kind of match, keeps the 15 best of each kind in a
 * SortedBuffer, and paces listener notifications by how long earlier notifications took.
 */
package app.match.search;

import app.diagram.nodes.NodeFactory;
import app.list.ListOps;
import app.match.PatternMatcher;
import app.match.MatchTask;
import app.graph.layout.GlobalQuery;
import app.layout.flags.LayoutBits;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.CharNode;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.rule.FullWidthRule;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.TreeNode;
import app.board.input.RepaintManager;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.HoverTracker;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;
import naja.buffer.ArraySorter;
import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectList;
import naja.table.CharString;

public class SearchTool extends NodeFactory
    {
    // Collects the text of the root branch; links and nested branches are skipped.
    public final CharString collectMatches()
        {
        Branch root;
        LayoutNode node;
        GrowableCharBuffer nameBuf;
        // The buffer starts with room for 200 characters and grows as text is appended.
        nameBuf= new GrowableCharBuffer(200);
        // Returns null when there is no owner or the owner has no branch; defaultTarget,
        // handleEvent and reset pass that null on as the query text.
        root= owner==null ? null : owner.getBranch();
        if (root==null) return null;
        // Only visible nodes are read, starting from the row returned by resetRow; a CharNode adds
        // its single character, any other kept node adds its whole text.
        for (node= root.resetRow(); node!=null; node= node.nextVisible())
            {
            if (node instanceof CharNode)
                nameBuf.appendChar(((CharNode)node).character);
            else if (!(node instanceof AbstractLink) && !(node instanceof Branch) && node.getText()!=null)
                nameBuf.appendText(node.getText());
            }
        return nameBuf.toText();
        }

    /**
     * Builds a new FullWidthRule node on every call; no existing node is looked up.
     */
    public LayoutNode prevNode()
        {
        return new FullWidthRule();
        }

    /**
     * Wraps c in a new CharNode; nothing is searched.
     */
    public LayoutNode findChar(char c)
        {
        return new CharNode(c);
        }

    /**
     * Chooses a navigation from the current page kind and from browser.isOpen(), and always
     * returns null. A GlobalQuery page is replaced by a new document node when open, otherwise by
     * a new GlobalQuery that keeps the old scope. A SearchUrl page is replaced by a GlobalQuery of
     * the typed text when open, otherwise reset() queues the text. Any other page leads to goTo of
     * a new document node.
     */
    public LayoutNode defaultTarget()
        {
        JovView view;
        BrowserWindow browser;
        boolean isRoot;
        CharString queryText;
        PageNode page;
        view= (JovView)owner.findRootGroup();
        browser= view.delegate;
        isRoot= browser.isOpen();
        queryText= collectMatches();
        // The current page is read after collectMatches, through the same root group as view.
        page= ((JovView)owner.findRootGroup()).delegate.getCurrentPage();
        if (page instanceof GlobalQuery)
            {
            GlobalQuery query;
            query= (GlobalQuery)page;
            if (isRoot)
                browser.replaceCurrent(PageNode.newDocNode(view));
            else
                browser.replaceCurrent(new GlobalQuery(queryText, query.getState().scope));
            }
        else if (page instanceof SearchUrl)
            {
            if (isRoot)
                browser.replaceCurrent(new GlobalQuery(queryText));
            else
                reset();
            }
        else
            browser.goTo(PageNode.newDocNode(view));
        return null;
        }

    /**
     * Copies the typed text into the path of a current SearchUrl page, then swaps the branch's
     * content for nodes parsed from that text.
     */
    public void handleEvent(LayoutNode first, LayoutNode second, Branch branch, BaseTimelineView timeline)
        {
        CharString nameText;
        PageNode page;
        Branch textBranch;
        LayoutNode start;
        LayoutNode end;
        nameText= collectMatches();
        page= ((JovView)owner.findRootGroup()).delegate.getCurrentPage();
        if (page instanceof SearchUrl)
            ((SearchUrl)page).path= nameText;
        textBranch= owner.getBranch();
        // start and end are the boundary nodes of the branch; the editable content lies strictly
        // between them, so they are never removed.
        start= textBranch.resetRow();
        end= textBranch.isLast();
        // Replace the current content of the text branch with the parsed name
        if (start.nextNode()!= end)
            ListOps.removeRange(start.nextNode(), end.prevNode());
        // charsToNodes returns the first node of a chain, and the whole chain goes in before end.
        ListOps.insertBefore(end, charsToNodes(nameText));
        }

    /**
     * Tokenizes name through PatternMatcher. Each callback inserts a node just before a temporary
     * head, so nodes stay in callback order: separators get slot B 15, tokens and names get 16,
     * and dot parts get mode one. For example, callbacks onName("a") then onDot("b") give the
     * chain a, b, head, and only head is removed afterwards.
     */
    public static final LayoutNode charsToNodes(CharString name)
        {
        LayoutNode node;

        // Builds the node chain in front of a temporary head node
        class Collector extends PatternMatcher.ParsedName
            {
            /**
             * Anchor node; everything parsed is linked in front of it.
             */
            public final LayoutNode head= new LayoutNode();
            /**
             * Holds only the most recent onToken node, so names and dot parts never receive mode
             * two.
             */
            public LayoutNode last= null;

            public void onSeparator(char controlChar)
                {
                CharNode next;
                next= new CharNode(controlChar);
                ListOps.insertBefore(head, next);
                LayoutBits.setSlotB(next, 15);
                }

            public void onToken(CharString token)
                {
                ConstantNode nextItem;
                nextItem= new ConstantNode(token);
                ListOps.insertBefore(head, nextItem);
                LayoutBits.setSlotB(nextItem, 16);
                last= nextItem;
                }

            public void onName(CharString namePart)
                {
                ConstantNode next;
                next= new ConstantNode(namePart);
                ListOps.insertBefore(head, next);
                LayoutBits.setSlotB(next, 16);
                }

            public void onDot(CharString methodPart)
                {
                ConstantNode link;
                link= new ConstantNode(methodPart);
                ListOps.insertBefore(head, link);
                LayoutBits.setModeOne(link);
                }

            Collector()
                {
                init();
                }

            private final void init()
                {
                }
            }

        Collector collector= new Collector();
        PatternMatcher.tokenize(name, collector);
        // Marks only the final token, and only when at least one token was seen.
        if (collector.last!= null) LayoutBits.setModeTwo(collector.last);
        // The predecessor must be read before head is unlinked, or the chain could no longer be
        // reached from head.
        node= collector.head.prevNode();
        ListOps.unlink(collector.head);
        // Walk back to the first node of the chain
        while ((node!=null) && (node.prevNode()!=null))
            node= node.prevNode();
        return node;
        }

    /**
     * Queues the typed text on a SearchUrl page. When the current page is a GlobalQuery nothing
     * happens. When it is some other page, a new SearchUrl with restart set is opened first. The
     * MatchTask is created on first use and then receives the query together with the root group's
     * SearchPanel.
     */
    public void reset()
        {
        PageNode page;
        SearchUrl searchUrl;
        CharString query;
        SearchPanel panel;
        page= ((JovView)owner.findRootGroup()).delegate.getCurrentPage();
        searchUrl= page instanceof SearchUrl ? (SearchUrl)page : null;
        if (searchUrl==null)
            {
            CharString pattern;
            BrowserWindow browser;
            if (page instanceof GlobalQuery)
                return;
            pattern= collectMatches();
            browser= ((JovView)owner.findRootGroup()).delegate;
            searchUrl= new SearchUrl(pattern);
            searchUrl.restart= true;
            browser.goTo(searchUrl);
            // goTo may leave a different page current; in that case nothing is queued.
            if (((JovView)owner.findRootGroup()).delegate.getCurrentPage()!= searchUrl)
                return;
            }
        if (searchUrl.pending== null)
            searchUrl.pending= new MatchTask();
        // The text is collected again here, because on the existing-SearchUrl path no pattern was
        // read.
        query= collectMatches();
        panel= (SearchPanel)((JovView)owner.findRootGroup()).getDisplayable();
        searchUrl.pending.add(query, panel);
        }

    /**
     * Runs a search with no host, so the stop flag is never polled from a HoverTracker.
     */
    static SearchState searchAll(CharString name)
        {
        return searchWith(name, null);
        }

    /**
     * setHost also clears any listener, so results are only polled, never pushed. The matcher
     * walks the tree from Launcher.getListener(), and the state holds the results once match
     * returns.
     */
    static SearchState searchWith(CharString name, HoverTracker hostState)
        {
        MarkedTree search;
        SearchState state;
        search= Launcher.getListener();
        state= new SearchState();
        state.setHost(hostState);
        new PatternMatcher(state).match(search, name);
        return state;
        }

    /**
     * Visitor that collects matches per kind: a full list, a count and a 15-entry best-first
     * buffer. Notifications go either to a SearchPanel listener or, without one, lead to polling a
     * HoverTracker host for cancellation.
     */
    public static class SearchState extends PatternMatcher.Visitor
        {
        static long timeSliceMs= 200L;
        /**
         * Lower bound for the pause between two throttled notifications.
         */
        private static long minDelayMs= 100L;
        /**
         * The average notification cost is divided by this, so the pause is about 6.7 times that
         * cost.
         */
        private static float smoothingFactor= 0.15F;
        /**
         * listener and host exclude each other: each setter clears the other field.
         */
        private SearchPanel listener;
        private HoverTracker host;
        /**
         * Counts onMemberEnd calls; the other counters count matches of one kind each.
         */
        public int updateCount;
        public int firstCount;
        public int secondCount;
        public int thirdCount;
        public int fourthCount;
        public int fifthCount;
        public int sixthCount;
        public int seventhCount;
        long lastTimeMillis;
        /**
         * Capacities are initial sizes; every match is appended, unlike the sorted buffers, which
         * keep at most 15.
         */
        public final ObjectList nodeMatches= new ObjectList(1000);
        public final ObjectList ownedNodeMatches= new ObjectList(1000);
        public final ObjectList linkMatches= new ObjectList(1000);
        public final ObjectList cacheMatches= new ObjectList(1000);
        public final ObjectList classMatches= new ObjectList(10000);
        public final ObjectList methodMatches= new ObjectList(10000);
        public final ObjectList fieldMatches= new ObjectList(10000);
        public final SortedBuffer sortedNodes= new SortedBuffer();
        public final SortedBuffer sortedOwnedNodes= new SortedBuffer();
        public final SortedBuffer sortedLinks= new SortedBuffer();
        public final SortedBuffer sortedCaches= new SortedBuffer();
        public final SortedBuffer sortedClasses= new SortedBuffer();
        public final SortedBuffer sortedMethods= new SortedBuffer();
        public final SortedBuffer sortedFields= new SortedBuffer();
        /**
         * Names that start with this string sort ahead of all others in every sorted buffer and
         * comparator.
         */
        public CharString referenceNode= null;
        private CharString searchTarget;
        public final ArraySorter.SortBuffer resultCache= new ArraySorter.SortBuffer(10000);
        private long startTimeMillis;
        public final ObjectComparator nodeComparator;
        public final ObjectComparator linkComparator;
        public final ObjectComparator cacheComparator;
        public final ObjectComparator classComparator;
        public final ObjectComparator methodComparator;
        public final ObjectComparator fieldComparator;
        /**
         * Counts end callbacks since the last throttle action; with pendingLimit 1, throttle acts
         * on every second call.
         */
        int pendingCount;
        int pendingLimit;
        private long lastYieldMillis;
        private long nextYieldAt;
        private int yieldCount;
        private long totalElapsed;

        public final void setListener(SearchPanel panel)
            {
            listener= panel;
            host= null;
            }

        public final void setHost(HoverTracker hasState)
            {
            listener= null;
            host= hasState;
            }

        public final CharString getTarget()
            {
            return searchTarget;
            }

        /**
         * Starts a new search: clears all counters, lists and sorted buffers, and records the
         * pattern and the reference prefix. yieldCount, totalElapsed and nextYieldAt are not
         * cleared, so notification pacing carries over from earlier searches on this state.
         */
        public void onPattern(CharString pattern, MarkedTree lastSearch, CharString currentSearch)
            {
            referenceNode= currentSearch;
            searchTarget= pattern;
            updateCount= 0;
            firstCount= 0;
            secondCount= 0;
            thirdCount= 0;
            fourthCount= 0;
            fifthCount= 0;
            sixthCount= 0;
            seventhCount= 0;
            lastTimeMillis= 0L;
            nodeMatches.clear();
            ownedNodeMatches.clear();
            linkMatches.clear();
            cacheMatches.clear();
            classMatches.clear();
            methodMatches.clear();
            fieldMatches.clear();
            sortedNodes.clear();
            sortedOwnedNodes.clear();
            sortedLinks.clear();
            sortedCaches.clear();
            sortedClasses.clear();
            sortedMethods.clear();
            sortedFields.clear();
            lastYieldMillis= java.lang.System.currentTimeMillis();
            startTimeMillis= java.lang.System.currentTimeMillis();
            }

        /**
         * Calls the listener while holding RepaintManager.lock so the call does not overlap a
         * repaint. Any Throwable is caught, so a failing listener does not end the search.
         */
        void notifyListener(boolean postEvent)
            {
            try
                {
                synchronized (RepaintManager.lock)
                    {
                    if (listener!= null) listener.setOptions(this, postEvent);
                    }
                }
            catch (Throwable e)
                {
                // listener failures are ignored
                }
            }

        /**
         * Sends the final notification. postEvent is true only when the search was not stopped.
         * The debug line prints the time since onPattern.
         */
        public void onUnit(MarkedTree search, CharString currentUrl)
            {
            long timeTakenMillis;
            if (!stop && AppFiles.debug)
                {
                timeTakenMillis= java.lang.System.currentTimeMillis()-startTimeMillis;
                java.lang.System.out.println("search (excl last redraw) took: "+timeTakenMillis);
                }
            if (stop)
                notifyListener(false);
            else
                notifyListener(true);
            }

        /**
         * Named nodes go to the first group; unnamed nodes with an owner go to the second; nodes
         * with neither are dropped without being counted.
         */
        public void onMethod(TreeNode node)
            {
            if (node.hasName())
                {
                firstCount++;
                nodeMatches.add(node);
                sortedNodes.insert(node, node.getName(), referenceNode);
                }
            else if (node.hasOwner())
                {
                secondCount++;
                ownedNodeMatches.add(node);
                sortedOwnedNodes.insert(node, node.getName(), referenceNode);
                }
            }

        /**
         * Each match is kept in full in linkMatches and offered to the sorted buffer under its
         * prefix.
         */
        public void onType(ItemLink link)
            {
            thirdCount++;
            linkMatches.add(link);
            sortedLinks.insert(link, link.prefix, referenceNode);
            }

        public void onMember(CacheItem item)
            {
            fourthCount++;
            cacheMatches.add(item);
            sortedCaches.insert(item, item.altName, referenceNode);
            }

        public void onVariable(ClassInfo variable)
            {
            fifthCount++;
            classMatches.add(variable);
            sortedClasses.insert(variable, variable.simpleName, referenceNode);
            }

        public void onLocalMatch(MethodItem method)
            {
            sixthCount++;
            methodMatches.add(method);
            sortedMethods.insert(method, method.nameValue, referenceNode);
            }

        public void onFieldMatch(FieldItem field)
            {
            seventhCount++;
            fieldMatches.add(field);
            sortedFields.insert(field, field.nameValue, referenceNode);
            }

        // Names starting with the reference sort first, the rest by plain comparison
        public static final int compareNodes(CharString first, CharString second, CharString reference)
            {
            boolean firstStartsWithRef;
            boolean secondStartsWithRef;
            firstStartsWithRef= first.startsWith(reference);
            secondStartsWithRef= second.startsWith(reference);
            if (firstStartsWithRef && !secondStartsWithRef)
                return -1;
            if (secondStartsWithRef && !firstStartsWithRef)
                return 1;
            return first.compareTo(second);
            }

        /**
         * Only member ends increase updateCount; type ends only throttle.
         */
        public void onMemberEnd(CacheItem item)
            {
            updateCount++;
            throttle();
            }

        public void onTypeEnd(ItemLink link)
            {
            throttle();
            }

        /**
         * Does nothing until pendingCount passes pendingLimit. It then may yield the thread,
         * resets the counter, and either polls the host for stop or forwards a timed notification
         * to the listener.
         */
        private void throttle()
            {
            pendingCount++;
            if (pendingCount>pendingLimit)
                {
                // yield to other threads at most every 50 ms
                if (java.lang.System.currentTimeMillis()-lastYieldMillis>50L)
                    {
                    java.lang.Thread.currentThread();
                    java.lang.Thread.yield();
                    lastYieldMillis= java.lang.System.currentTimeMillis();
                    }
                // Without a listener there is nothing to notify, so the host's isArmed() is copied
                // into stop to let a hosted search be cancelled.
                if (listener==null)
                    {
                    if (host!=null)
                        stop= host.isArmed();
                    pendingCount= 0;
                    return;
                    }
                throttledNotify(false);
                pendingCount= 0;
                }
            }

        /**
         * nextYieldAt starts at zero, so the first call always notifies; later calls are dropped
         * until the scheduled time is reached.
         */
        private void throttledNotify(boolean postEvent)
            {
            long now;
            now= java.lang.System.currentTimeMillis();
            if (now>=nextYieldAt)
                {
                notifyListener(postEvent);
                updateYieldTimer(now);
                }
            }

        // Schedules the next notification from the average time a notification takes
        private void updateYieldTimer(long startTime)
            {
            long avgElapsed;
            long delay;
            // startTime was taken before notifyListener, so delay is the time that notification
            // took.
            lastTimeMillis= java.lang.System.currentTimeMillis();
            delay= lastTimeMillis-startTime;
            // Guards against a clock that moves backwards, which would otherwise lower the
            // average.
            if (delay<0L)
                delay= 0L;
            yieldCount++;
            totalElapsed+= delay;
            // totalElapsed/yieldCount is long division and then divided by 0.15. For example, 61
            // ms over 2 calls gives 30, then 200 ms. An average of 6 ms gives 40, which is raised
            // to 100.
            avgElapsed= (long)(totalElapsed/yieldCount/smoothingFactor);
            if (avgElapsed<minDelayMs)
                avgElapsed= minDelayMs;
            nextYieldAt= lastTimeMillis+avgElapsed;
            }

        /**
         * Each comparator sorts by the same key field that the matching on* method passes to
         * insert. Each reads referenceNode at comparison time, so it follows the current pattern.
         */
        public SearchState()
            {
            nodeComparator= new ObjectComparator()
                {
                public int compare(Object first, Object second)
                    {
                    return compareNodes(((TreeNode)first).getName(), ((TreeNode)second).getName(), referenceNode);
                    }
                };
            linkComparator= new ObjectComparator()
                {
                public int compare(Object first, Object second)
                    {
                    return compareNodes(((ItemLink)first).prefix, ((ItemLink)second).prefix, referenceNode);
                    }
                };
            cacheComparator= new ObjectComparator()
                {
                public int compare(Object first, Object second)
                    {
                    return compareNodes(((CacheItem)first).altName, ((CacheItem)second).altName, referenceNode);
                    }
                };
            classComparator= new ObjectComparator()
                {
                public int compare(Object first, Object second)
                    {
                    return compareNodes(((ClassInfo)first).simpleName, ((ClassInfo)second).simpleName, referenceNode);
                    }
                };
            methodComparator= new ObjectComparator()
                {
                public int compare(Object first, Object second)
                    {
                    return compareNodes(((MethodItem)first).nameValue, ((MethodItem)second).nameValue, referenceNode);
                    }
                };
            fieldComparator= new ObjectComparator()
                {
                public int compare(Object first, Object second)
                    {
                    return compareNodes(((FieldItem)first).nameValue, ((FieldItem)second).nameValue, referenceNode);
                    }
                };
            pendingCount= 0;
            pendingLimit= 1;
            lastYieldMillis= 0L;
            listener= null;
            host= null;
            }

        // Keeps the 15 best entries, ordered by compareNodes
        static class SortedBuffer
            {
            public final int capacity;
            public final CharString keys[];
            private int size;
            public final Object vals[];

            /**
             * The arrays are nulled as well as size reset, so cleared entries no longer hold
             * references to old matches.
             */
            public final void clear()
                {
                size= 0;
                clearArray(keys);
                clearArray(vals);
                }

            public final void clearArray(Object arr[])
                {
                int i;
                i= 0;
                while (i<arr.length)
                    {
                    arr[i]= null;
                    i++;
                    }
                }

            /**
             * While there is room, the entry is appended and moved into place. When full, it
             * replaces the last entry only if it sorts strictly before it. Example with reference
             * "ge": a full buffer ending in "abc" takes "getA", since compareNodes("abc","getA")
             * is 1, and siftUp then moves "getA" forward.
             */
            public final void insert(Object item, CharString key, CharString referenceNode)
                {
                CharString lastKey;
                if (size<capacity)
                    {
                    keys[size]= key;
                    vals[size++]= item;
                    siftUp(referenceNode);
                    return;
                    }
                if (size==capacity)
                    {
                    lastKey= keys[size-1];
                    // Ties with the current last entry keep the existing entry.
                    if (compareNodes(lastKey, key, referenceNode)<=0)
                        return;
                    keys[size-1]= key;
                    vals[size-1]= item;
                    siftUp(referenceNode);
                    }
                }

            /**
             * One pass of insertion sort: the last entry moves left while strictly smaller than
             * its neighbour, so equal keys keep their arrival order.
             */
            private final void siftUp(CharString referenceNode)
                {
                int i;
                CharString k;
                Object v;
                i= size-1;
                while ((i>0) && (compareNodes(keys[i], keys[i-1], referenceNode)<0))
                    {
                    k= keys[i];
                    keys[i]= keys[i-1];
                    keys[i-1]= k;
                    v= vals[i];
                    vals[i]= vals[i-1];
                    vals[i-1]= v;
                    i--;
                    }
                }

            SortedBuffer()
                {
                capacity= 15;
                keys= new CharString[15];
                size= 0;
                vals= new Object[15];
                }
            }
        }
    }
