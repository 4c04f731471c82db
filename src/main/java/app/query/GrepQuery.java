/*
 * Counts, for each cached item visited in a MarkedTree, the lines whose text contains a match for
 * a regex compiled from the query node's text, and records one MatchRecord per item with any
 * matching line. evaluate must run first: it stamps the start time, creates the shared
 * LineCounter, compiles the matcher through the subclass's compilePattern and takes the item
 * total. store then scans every visited item and bumps the matching and scanned counters, which
 * getDescription turns into progress text. onFinished drops the matcher and counter, and
 * subclasses supply the pattern label and how text becomes a Matcher.
 */
package app.query;

import app.graph.layout.QueryVisualizerPanel.UseCallback;
import app.colorize.SchematicTool;
import app.diagram.nodes.GroupedIntNode;
import app.diagram.nodes.GroupedLongNode;
import app.text.core.HeadLink;
import app.text.core.TailLink;
import app.tree.CacheItem;
import app.tree.MarkedTree;
import app.tree.ParseContext;
import app.tree.OpcodeInterpreter.PrintSink;
import app.view.AppFiles;
import java.util.regex.Matcher;
import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.table.CharString;

public abstract class GrepQuery extends NodeQuery {
    private static final int ZERO  = 0;

    /**
     * Single-element label array built from the subclass's getPattern() at construction;
     * buildLabels returns it, so maxLabel reports 0.
     */
    private final String[] patterns = new String[]{getPattern()};

    // num of cus with matching lines in them
    private int           matchingFiles = ZERO;
    // num of cus already looked at
    private int                     filesScanned = ZERO;
    // num of cus to look at
    private int                     totalFiles = ZERO;
    /**
     * Reused for every item in a run, so scanFile resets it before each item.
     */
    private LineCounter lineCounter = null;

    /**
     * Set by evaluate; until the first item is scanned, getDescription shows the time elapsed
     * since then.
     */
    private long startTime = 0L;

    /**
     * Compiled by setPattern from the node text; store does nothing while it is null, and each
     * item's MatchRecord shares this instance.
     */
    private Matcher matcher;

    protected abstract String getPattern();

    protected abstract Matcher compilePattern(String pet);

    public boolean isSupported() {
        return true;
    }

    @Override
    public SourceMatch.FileFlags getFuture() {
        return new SourceMatch.FileFlags(this);
    }

    @Override
    public int maxLabel() {
        return (patterns == null) ? -1 : patterns.length - 1;
    }

    /**
     * True when any part of the buffered text matches, not only the whole line: find() searches,
     * so pattern "foo" matches "a foo b". A null matcher or empty buffer gives false without
     * touching the matcher, so blank lines never count; reset rebinds the matcher to the buffer's
     * current contents.
     */
    public static boolean hasMatch(
            GrowableCharBuffer wtf, Matcher mote) {
        if (mote == null) {
            return false;
        }
        if (wtf.getLength() == ZERO) {
            return false;
        }
        mote.reset(wtf);
        return mote.find();
    }

    // Counts the lines of the file that match the current pattern.
    private int scanFile(
            CacheItem file,
            ParseContext context, LineCounter counter) {
        // begin must come first: it zeroes the count, empties the buffer and installs the matcher,
        // or lines from the previous item would carry over. The result is whatever the counter
        // tallied during streamEntry.
        counter.begin(file, matcher);
        context.streamEntry(file, counter, true);
        return LineCounter.getCount(counter);
    }

    private void setPattern(String pattern) {
        matcher = compilePattern(pattern);
    }

    @Override
    protected boolean evaluate(MarkedTree tree) {
        // With no tree or empty node text nothing is set up and true is still returned; store then
        // returns early if matcher is still null.
        if (tree == null || node == null || node.length() <= ZERO) {
            return true;
        }
        startTime = System.currentTimeMillis();
        // Created with 10000 and shared by all items; countMatch clears it at every line end, so
        // it only ever holds the current line.
        lineCounter = new LineCounter(new GrowableCharBuffer(10000));
        setPattern(node.toString());
        // totalFiles feeds the "must scan N more files" figure in getDescription.
        totalFiles = tree.countNodes();
        return true;
    }

    @Override
    protected void store(MarkedTree tree) {
        // t0 is only read in the debug report, so it is only stamped when debugging.
        long t0 = ZERO;
        if (AppFiles.debug) {
            t0 = System.currentTimeMillis();
        }
        if (tree == null || matcher == null) {
            return;
        }
        if (node == null || node.length() <= ZERO) {
            return;
        }
        new ObjectHashMap(6313, 2F);

        // Captured as finals so the anonymous visitor can use them for each slot.
        final ParseContext parseContext = ParseContext.current();
        final LineCounter counter = lineCounter;

        tree.visit(new MarkedTree.Visitor() {
            public final boolean[] visited = new boolean[getPatternArray(GrepQuery.this).length];

            {
                prepare(GrepQuery.this);
            }

            @Override
            public void onSlot(CacheItem ci) {
                // Cancellation is checked per item: the visitor's stop flag is set, the item is
                // skipped, and the code after the visit returns before the debug report.
                if (isCancelled()) {
                    stop = true;
                    return;
                }
                int c = scanFileFor(GrepQuery.this, ci, parseContext, counter);
                // One record per item however many lines matched: an item with 3 matching lines
                // adds one MatchRecord and raises matchingFiles by 1, while filesScanned rises by
                // 1 for every item visited, matching or not.
                if (c > zero()) {
                    addUse(ci, new MatchRecord(0, ci, getMatcher(GrepQuery.this)));
                    setMatchingFiles(GrepQuery.this, getMatchingFiles(GrepQuery.this) + 1);
                }
                setScanned(GrepQuery.this, getScanned(GrepQuery.this) + 1);
            }

            private final void prepare(GrepQuery query) {
            }
        });

        if (isCancelled()) {
            return;
        }
        if (AppFiles.debug) {
            long t1 = System.currentTimeMillis();
            long tot = t1 - t0;
            System.out.println("done with lineperline grep query: took " + tot);
            System.out.println("done with lineperline grep query: totalNumOfCuisToLookAt_ " + totalFiles);
            System.out.println("done with lineperline grep query: numOfCuisAlreadyLookedAt_ " + filesScanned);
            System.out.println("done with lineperline grep query: numOfCusWithMatchingLines_ " + matchingFiles);
        }
    }

    protected void onFinished() {
        matcher = null;
        lineCounter = null;
    }

    public abstract String getName();

    @Override
    public final String getDescription() {
        // Before any item is scanned, the text shows elapsed milliseconds instead of counts.
        if (filesScanned <= 0) {
            String ms = GroupedLongNode.format(System.currentTimeMillis() - startTime).toString();
            return "query being prepared, elapsed ms: " + ms;
        }
        GroupedIntNode jp = new GroupedIntNode(matchingFiles);
        // Remaining items are totalFiles minus filesScanned; with 50 total, 20 scanned and 1 match
        // the text reads "1 matching file, but must scan 30 more files", numbers formatted by
        // GroupedIntNode.
        GroupedIntNode notYet = new GroupedIntNode(totalFiles - filesScanned);
        String payload = jp.getText().toString();
        String label = matchingFiles == 1 ? payload + " matching file" : payload + " matching files";
        label += ", but must scan ";
        label += notYet.getText().toString();
        label += " more files";
        return label;
    }

    @Override
    public final String[] buildLabels() {
        return patterns;
    }

    /**
     * Static accessors through which the visitor in store reads and updates this query's private
     * fields.
     */
    static String[] getPatternArray(GrepQuery gq) {
        return gq.patterns;
    }

    static int scanFileFor(GrepQuery gq, CacheItem ci, ParseContext parseContext, LineCounter counter) {
        return gq.scanFile(ci, parseContext, counter);
    }

    static int zero() {
        return ZERO;
    }

    static Matcher getMatcher(GrepQuery gq) {
        return gq.matcher;
    }

    static int getMatchingFiles(GrepQuery gq) {
        return gq.matchingFiles;
    }

    static void setMatchingFiles(GrepQuery gq, int matchingFiles) {
        gq.matchingFiles = matchingFiles;
    }

    static int getScanned(GrepQuery gq) {
        return gq.filesScanned;
    }

    static void setScanned(GrepQuery gq, int filesScanned) {
        gq.filesScanned = filesScanned;
    }

    public GrepQuery(CharString text) {
        super(text);
    }

    /**
     * A PrintSink that counts matching lines: every carriage return, newline, indented line break
     * and the final end() call tests the text buffered since the last break, then clears it.
     */
    public static final class LineCounter extends PrintSink {
        public static final boolean DEBUG  = false;
        public final        boolean enabled;
        private             int     count;
        private             Matcher lineMatcher;
        /**
         * Prepares for a new item: count back to zero, buffer emptied, new matcher installed.
         */
        public final void begin(CacheItem ci, Matcher matcher) {
            count = ZERO;
            writer.clear();
            lineMatcher = matcher;
        }
        public LineCounter(GrowableCharBuffer buf) {
            super(buf);
            enabled = false;
            count = ZERO;
        }
        @Override
        public void writeCarriageReturn(int c) {
            countMatch();
        }
        @Override
        public void writeNewline(int c) {
            countMatch();
        }
        @Override
        public void indentCarriageReturn(int c) {
            countMatch();
        }
        @Override
        public void indentNewline(int c) {
            countMatch();
        }
        @Override
        public void end() {
            countMatch();
        }
        /**
         * Counts at most once per line. For "\r\n" the carriage return flushes the line and the
         * newline then sees an empty buffer, so the line is counted once.
         */
        private void countMatch() {
            if (hasMatch(writer, lineMatcher)) {
                ++count;
            }
            writer.clear();
        }
        static int getCount(LineCounter c) {
            return c.count;
        }
    }

    public static class MatchRecord extends SourceMatch {
        private Matcher m;

        /**
         * The record keeps only the matcher, which createKey hands to a new MatchAction.
         */
        public MatchRecord(int group, CacheItem e, Matcher m) {
            super(group, -1, 1);
            this.m = m;
        }
        @Override
        public CacheItem getEntity(NodeChain nc) {
            // Returns the chain's state, or null for a null chain.
            return (nc == null) ? null : nc.state;
        }
        @Override
        public UseCallback createKey() {
            return new MatchAction(m);
        }
    }

    public static class MatchAction extends ResultNavigator {
        private Matcher m;

        public MatchAction(Matcher m) {
            this.m = m;
        }
        @Override
        protected final void collect(SchematicTool sn, ObjectList output) {
            // A fresh Matcher on the same Pattern, bound to empty input, so navigation does not
            // disturb the query's matcher state; a null matcher stays null.
            Matcher m2 = (m == null) ? null : m.pattern().matcher("");
            // The HeadLink from isVisible() and the TailLink from clearRow() of the tool's parent
            // copy go, with the matcher and output list, into a RegexMatchHandler that is then
            // handed to that same copy's accept.
            HeadLink L = sn.getParentCopy().isVisible();
            TailLink R = sn.getParentCopy().clearRow();
            RegexMatchHandler jk = new RegexMatchHandler(this, R, m2, this, output, L);
            sn.getParentCopy().accept(jk);
        }
    }
}
