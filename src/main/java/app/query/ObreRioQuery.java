/*
 * Runs token-pattern queries over source files and turns their matches into navigable, highlighted
 * results. runSearch takes the pattern from the first source that is set: a LeafArea pane, then
 * the inherited node text, then a file on disk. Text is parsed with a Parser, and QueryBuilder
 * turns the parsed layout tree into a PathPattern. runMatches walks the marked tree twice: the
 * first pass only counts files, and the second compiles each file with a Composer and runs the
 * pattern through a MatchCollector. The nested classes rebuild a match inside a displayed file by
 * mapping token indices to layout nodes, and then highlight the nodes between the match's first
 * and last. While hint mode is on, store skips the search and labelOf shows a hint instead.
 */
package app.query;

import java.io.File;

import app.tree.CacheItem;
import app.tree.Composer;
import app.tree.DocTag;
import app.tree.Leaf;
import app.tree.Leaf.Anchor;
import app.tree.MarkedTree;
import app.tree.NameBinding;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import app.tree.Token;
import app.tree.TreeNode;
import app.view.AppFiles;
import app.graph.layout.QueryVisualizerPanel.UseCallback;
import app.diagram.nodes.GroupedIntNode;
import app.pattern.Grepper;
import app.pattern.PathPattern;
import app.obrerio.ui.LeafArea;
import app.obrerio.ui.Parser;
import app.obrerio.ui.QueryBuilder;
import app.colorize.SchematicTool;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import naja.io.DesktopUtil;
import naja.table.CharString;
import naja.buffer.ObjectList;

//------------------------------------------------------------------------------
public class ObreRioQuery extends NodeQuery
{
// <!-- Instantiation -->
    public ObreRioQuery(CharString source)
    {
        // The source text is handed to NodeQuery; runSearch uses it as the script when no source
        // pane is set.
        super(source);
    }

    /**
     * Builds a query whose pattern is read from a file. The name becomes the description returned
     * by getName, and line is kept only for getLine. No script text is given to NodeQuery, so
     * runSearch reaches the file unless a pane or node text is set.
     */
    public ObreRioQuery(final File file,
                      final String name,
                      final int line)
    {
        super(null);
        description = name;
        this.file = file;
        this.line = line;
    }

    /**
     * Builds a query whose pattern comes from an editor pane. runSearch checks this pane before
     * node text and file, and builds the pattern with QueryBuilder.buildQuery instead of the
     * Parser.
     */
    public ObreRioQuery(final LeafArea source)
    {
        super(null);
        this.source = source;
    }

// <!-- Implementation -->
    /**
     * Reports the matches of a pattern found in source files.
     */
    public static abstract class MatchVisitor
    {
        //----------------------------------------------------------------------
        /**
         * Called before the matches of a file are reported.
         */
        public abstract void beginFile(final CacheItem file);

        /**
         * Callback method called for every match occurrence found in the source
         */
        public abstract void reportMatch(final CacheItem file,
                                         final PathPattern tree,
                                         final SyntaxNode2 a,
                                         final SyntaxNode2 b);

        /**
         * Called after the matches of a file have been reported.
         */
        public abstract void endFile(final CacheItem file, final int match);

        //----------------------------------------------------------------------
        /**
         * Compiles the given file and runs the given pattern over it.
         */
        public int runMatch(final PathPattern tree,
                            final CacheItem file,
                            final Composer builder)
        {
            // The pattern is matched against the resolution that compileWith returns; runPattern
            // copes with a null result.
            final Resolution source = builder.compileWith(file, true);
            return runPattern(tree, file, source);
        }

        /**
         * Runs the given Grepper pattern through this matcher.
         */
        public int runPattern(final PathPattern element,
                              final CacheItem file,
                              final Resolution source)
        {
            // beginFile and endFile are called for every file, even one that failed to compile or
            // has no nodes, so a visitor sees balanced calls and a count of 0 in those cases.
            beginFile(file);
            if (source == null && AppFiles.debug)
            {
                System.out.println("failed to retrieve "+file.getName());
            }
            int match = 0;
            // A null first node means the compiled file is empty, so there is nothing to match.
            if (source != null &&
                source.nodeAt(0) != null)
            {
                // The single shared listener takes the current file and pattern just before
                // counting, so each onMatch reports the right file. Because the listener is
                // shared, runPattern calls on one visitor must not overlap.
                listener.file = file;
                listener.tree = element;
                // The match count returned here is passed to endFile and also returned to the
                // caller.
                match = Grepper.countMatches(source, element, listener);
                listener.file = null;
            }
            endFile(file, match);
            return match;
        }

        //----------------------------------------------------------------------
        private final MatchListener listener;

        /**
         * One listener is created per visitor and reused for every file.
         */
        public MatchVisitor()
        {
            listener = new MatchListener();
        }

            //------------------------------------------------------------------
            // Forwards each match of the current file to reportMatch().
            public final class MatchListener extends Grepper.MatchListener
            {
                /**
                 * Set by runPattern for the length of one countMatches call; file is reset to null
                 * between files.
                 */
                public CacheItem file;
                public PathPattern tree;

                public void onMatch(final SyntaxNode2 a,
                                                final SyntaxNode2 b)
                {
                    reportMatch(file, tree, a, b);
                }
            }
    }

    private static final int DEFAULT_INDEX = 0;

    /**
     * Holds a single mode label, so maxLabel returns 0 and buildLabels returns this array.
     */
    private final String[] modeNames = new String[] {
        "files with matches"
    };

    /**
     * The shared parser used by tokenizeFile and tokenizeSource; parseFile and TokenMatcher use
     * parsers of their own.
     */
    private final Parser tokenizer = new Parser();
    private long elapsed;
    /**
     * Holds the number of files counted by the first pass of runMatches, not a number of matches.
     * getDescription subtracts doneCount from it to show the remaining work.
     */
    private int totalMatches;
    private int doneCount;
    /**
     * Read by getDescription as the number of matches to display.
     */
    int hitCount;

// <!-- API -->
    public final void setDescription(final String name)
    {
        description = name;
    }

    public final File getFile()
    {
        return file;
    }

    public final int getLine()
    {
        return line;
    }

    public SourceMatch.FileFlags getFuture()
    {
        return new SourceMatch.FileFlags(this);
    }

    /**
     * Returns the index of the last mode label.
     */
    public int maxLabel()
    {
        return modeNames == null? -1 : modeNames.length-1;
    }

    /**
     * Builds a pattern from the given file.
     */
    private PathPattern tokenizeFile(final File file)
    {
        // An unreadable file yields a null pattern, and runMatches then returns without searching.
        final char[] source = DesktopUtil.readChars(file);
        return source == null? null : tokenizeText(new String(source), tokenizer);
    }

    /**
     * Parses the query file into a layout tree with a fresh Parser. Returns null when no file is
     * set or the file cannot be read.
     */
    public final LayoutNode parseFile()
    {
        if (file == null)
        {
            return null;
        }
        final char[] source = DesktopUtil.readChars(file);
        if (source == null)
        {
            return null;
        }
        final Parser tokenizer = new Parser();
        return tokenizer.parseChars(source);
    }

    /**
     * Builds a pattern from the given source document.
     */
    private PathPattern tokenizeSource(final CharString source)
    {
        return ObreRioQuery.tokenizeChars(source, tokenizer);
    }

    /**
     * Builds a pattern from the given source document.
     */
    private static PathPattern tokenizeChars(final CharString source,
                                             final Parser builder)
    {
        if (source == null)
        {
            return null;
        }
        return tokenizeText(source.toString(), builder);
    }

    /**
     * Builds a pattern from the given text.
     */
    private static PathPattern tokenizeText(final String text,
                                            final Parser tokenizer)
    {
        // A null parser is replaced by a new one; TokenMatcher passes null because it runs from a
        // static context.
        final Parser builder = tokenizer != null?
            tokenizer : new Parser();
        if (text == null)
        {
            return null;
        }
        // The text is parsed into a layout tree first, and toPattern then wraps that tree in a
        // Branch so QueryBuilder can read it as a query.
        final LayoutNode source = builder.parseText(text);
        return toPattern(source);
    }

    /**
     * Builds a Grepper pattern from the given source node.
     */
    private static PathPattern toPattern(final LayoutNode source)
    {
        return QueryBuilder.parseQuery(new Branch(source));
    }

    /**
     * Runs the current query on the given tree.
     */
    private void runSearch(final MarkedTree context)
    {
        // Only the first source that is set is used. If the pane, the node text and the file are
        // all null, no search runs and the counters stay as they were.
        final PathPattern tree;
        if (source != null)
        {
            tree = QueryBuilder.buildQuery(source);
            runMatches(context, tree);
        }
        else
        if (node != null)
        {
            tree = tokenizeSource(node);
            runMatches(context, tree);
        }
        else
        if (file != null)
        {
            tree = tokenizeFile(file);
            runMatches(context, tree);
        }
    }

    /**
     * Counts the files of the tree, then runs the given pattern over each.
     */
    private void runMatches(final MarkedTree context,
                            final PathPattern tree)
    {
        // A null pattern, from unreadable text or a file, ends the search before any file is
        // counted.
        if (tree == null)
        {
            return;
        }
        final MatchCollector matches = new MatchCollector(this, tree);
        final boolean reject = true;
        // markFor(null) gives the root of the marked files; a null root means there is nothing to
        // search.
        final TreeNode root = context.markFor(null);
        if (root == null)
        {
            if (null == null && root != context.rootMark)
            {
                throw new RuntimeException("violated contract");
            }
            return;
        }
        ////////////////////////////////////////////////////////////////////////
        final int[] count = new int[1]; count[0] = 0;
        // The first pass only counts files. The count lives in a one-element array because the
        // anonymous class cannot assign a local variable.
        final MarkedTree.MarkFilter sieve = new MarkedTree.MarkFilter()
        {
            public final boolean accept(final TreeNode mark, final CacheItem file)
            {
                count[0]++;
                // Cancellation is checked only every 100 files, at 100, 200 and so on, which keeps
                // the counting pass cheap. Returning false is how the filter reports cancellation
                // to checkMarks.
                if (count[0] % 100 == 0)
                {
                    if (isCancelled())
                    {
                        return false;
                    }
                }
                return true;
            }
        };
        MarkedTree.checkMarks(root, reject, new ObjectList(1000), sieve);
        // Stores the file count, for example 250, so that getDescription can show how much work is
        // left.
        totalMatches = count[0];
        ////////////////////////////////////////////////////////////////////////
        final MarkedTree.MarkFilter filter = new MarkedTree.MarkFilter()
        {
            // One Composer is shared by every file compiled in this pass.
            private final Composer builder = new Composer();

            public final boolean accept(final TreeNode mark, final CacheItem file)
            {
                // Cancellation is checked on every file here, because each file costs a full
                // compile and match.
                if (isCancelled())
                {
                    return false;
                }
                matches.runMatch(tree, file, builder);
                // Incremented after each file, so the remaining count drops toward 0. With 250
                // files counted and 40 done, the description shows 210 to do.
                doneCount++;
                return true;
            }
        };
        MarkedTree.checkMarks(root, reject, new ObjectList(1000), filter);
    }

// <!-- ObreRioQuery implementation -->
    protected boolean evaluate(final MarkedTree context)
    {
        return true;
    }

    /**
     * Starts true, so store does nothing and labelOf returns the hint text until
     * setHintMode(false) is called.
     */
    private boolean hintMode = true;

    public final void setHintMode(final boolean onOff)
    {
        hintMode = onOff;
    }

    public String labelOf(final int mode)
    {
        if (hintMode)
        {
            return "hit Ctrl+Return to run the query";
        }
        else
        {
            return super.labelOf(mode);
        }
    }

// <!-- LoadRequest implementation -->
    public boolean isSupported()
    {
        return true;
    }

    protected void store(final MarkedTree context)
    {
        // In hint mode no search runs, so the counters keep their previous values.
        if (hintMode)
        {
            return;
        }
        runSearch(context);
    }

    protected void onFinished()
    {
    }

    /**
     * Returns this request's name.
     */
    public final String getName()
    {
        if (description == null)
        {
            // This default name is used only when no description was given through the constructor
            // or setDescription.
            return "ObreRio (whole file, token per token)";
        }
        return description;
    }

    /**
     * Returns the current request complete description.
     */
    public final String getDescription()
    {
        final GroupedIntNode hits = new GroupedIntNode(hitCount);
        final GroupedIntNode todo = new GroupedIntNode(totalMatches-doneCount);
        return hits.getText().toString()+(hitCount == 1?" match":" matches")+", todo: "+todo.getText().toString();
    }

    /**
     * Returns a list of this query fields/modes that determine
     * the documents to select.
     */
    public final String[] buildLabels()
    {
        return modeNames;
    }

    /**
     * Returns this request help text.
     */
    public String getKey()
    {
        // Builds the HTML help text that describes the query operators.
        String selection = "";
        selection += " <b>Obrerio: <i>simple</i> pattern matching over tokenized source code</b> ";
        selection += " <p>";
        selection += " Suppose you want to check if your production code contains System.out.println() statements within catch blocks. ";
        selection += " Obrerio is an (experimental, work in progress) way of answering such questions:";
        selection += " <p>";
        selection += " <blockquote>";
        selection += " <code>";
        selection += " catch(...){...System.out.println...} ";
        selection += " </code>";
        selection += " </blockquote>";
        selection += " Obrerio works over tokens, not characters, and ignores all whitespace and comments. The simplest obrerio queries";
        selection += " are normal java code fragments, which match as you expect.";
        selection += " <p>";
        selection += " On top of that, Obrerio currently supports three operators:";
        selection += " <ul>";
        selection += " <li><code><b>#</b></code>&nbsp;&nbsp;matches any single token;";
        selection += " <li><code><b>#\"<i>regex</i>\"</b></code>&nbsp;&nbsp;matches any single token whose value is matched by the regex (for example";
        selection += " #\"class|interface\" will match the <i>class</i> and <i>interface</i> keywords);";
        selection += " <li><code><b>..</b></code>&nbsp;&nbsp;matches 0 or more sequential tokens and scans over blocks: when it reaches a block's { it continues";
        selection += " scanning after the matching }";
        selection += " <li><code><b>...</b></code>&nbsp;&nbsp;matches 0 or more sequential tokens and scans into blocks: when it reaches a block's { it continues";
        selection += " \tscanning with the token after {";
        selection += " </ul>";
        selection += " <p>";
        selection += " For example, to discover if there are two immediately nested synchronized statements, you would use: ";
        selection += " \t\t<blockquote>";
        selection += " \t\t<code>";
        selection += " \t\tsynchronized(...){..synchronized(...)..} ";
        selection += " \t\t</code>";
        selection += " \t\t</blockquote>";
        selection += " whereas to find all nested (directly and indirectly) synchronized statements, use:";
        selection += " \t\t<blockquote>";
        selection += " \t\t<code>";
        selection += " \t\tsynchronized(...){...synchronized(...)...} ";
        selection += " \t\t</code>";
        selection += " \t\t</blockquote>";
        selection += "  ";
        selection += " <p>";
        selection += " Obrerio knows about matching {} [] and (), and neither the .. operator nor the ... operator will ";
        selection += " leave the boundaries (matching tokens) if they appear between matched {} [] or () . You can add comments";
        selection += " to your scripts with /* and */.";
        selection += " <p>";
        selection += " Obrerio is best understood by experimenting a bit with it. Pick any of the 30 scripts (all empty if";
        selection += " this is your first time of using Juliet), edit, hit Ctrl+Return to run, and repeat. And keep in mind: ";
        selection += " obrerio still is a work in progress! ";
        return selection;
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    private File file;
    private String description;
    /**
     * A value of -1 means no line was given; only the file constructor sets it.
     */
    private int line = -1;

    private LeafArea source;

// <!-- SourceMatch inner classes -->
    public static class MatchSearch extends SourceMatch
    {
        public MatchSearch(final int scan,
                           final CacheItem node,
                           final CharString query)
        {
            this(scan, node, query, null);
        }

        public MatchSearch(final int scan,
                           final CacheItem node,
                           final PathPattern tree)
        {
            this(scan, node, null, tree);
        }

        /**
         * Keeps either query text or a prebuilt pattern. createKey passes both to a TokenMatcher,
         * which uses the text when it is present.
         */
        public MatchSearch(final int scan,
                           final CacheItem node,
                           final CharString query,
                           final PathPattern tree)
        {
            super(scan, -1, 1);
            this.document = query;
            this.tree = tree;
        }

        /**
         * Returns the cache item the given chain link points to.
         */
        public CacheItem getEntity(final NodeChain term)
        {
            // A null link gives null; otherwise the link's state is the entity.
            return term == null? null : term.state;
        }

        public UseCallback createKey()
        {
            return new TokenMatcher(document, tree);
        }

        private final CharString document;
        private final PathPattern tree;
    }

    public static class RankedMatch extends SourceMatch
    {
        private int line;

        private int length;

        /**
         * line and length are passed on to MatchRange, which reads them as the first and last
         * token index of the match.
         */
        public RankedMatch(final int scan,
                           final CacheItem node,
                           final int line,
                           final int length)
        {
            super(scan, -1, 1);
            this.line = line;
            this.length = length;
        }

        /**
         * Returns the cache item the given chain link points to.
         */
        public CacheItem getEntity(final NodeChain term)
        {
            return term == null? null : term.state;
        }

        public UseCallback createKey()
        {
            return new MatchRange(line, length);
        }

        /**
         * A non-RankedMatch argument returns 1. Between two ranked matches, the one with the lower
         * line sorts first. On an equal line the greater length sorts first: comparing (5,3) with
         * (5,7) returns 1, so (5,7) comes before (5,3).
         */
        protected final int compareKind(final SourceMatch rhs)
        {
            if (!(rhs instanceof RankedMatch))
            {
                return 1;
            }
            final RankedMatch r = (RankedMatch)rhs;
            final RankedMatch l = this;
            if (l.line > r.line)
            {
                return 1;
            }
            else
            if (l.line < r.line)
            {
                return -1;
            }
            if (l.length > r.length)
            {
                return -1;
            }
            else
            if (l.length < r.length)
            {
                return 1;
            }
            return 0;
        }
    }

// <!-- ResultNavigator inner classes -->
    public static class MatchPrinter extends ResultNavigator.NavigationItem
    {
        /**
         * highlight binds each node in the range to the owner item, and highlightBetween reports
         * each node to a listener. Both delegate to highlightRange.
         */
        public static void highlight(final ResultNavigator.NavigationItem owner,
                                     final boolean ranged,
                                     LayoutNode first,
                                     LayoutNode last)
        {
            highlightRange(owner, ranged, null, first, last);
        }

        public static void highlightBetween(final PrintListener listener,
                                            final LayoutNode first,
                                            final LayoutNode last)
        {
            highlightRange(null, false, listener, first, last);
        }

        /**
         * Walks the nodes from the first to the last one and reports each
         * of them to the given item and listener.
         */
        private static void highlightRange(final ResultNavigator.NavigationItem owner,
                                           final boolean ranged,
                                           final PrintListener listener,
                                           LayoutNode first,
                                           LayoutNode last)
        {
            ////////////////////////////////////////////////////////////////////
            // Unwrap leaves and name bindings to the nodes they hold.
            if (first instanceof Leaf)
            {
                first = ((Leaf)first).anchor;
            }
            if (last instanceof Leaf)
            {
                last = ((Leaf)last).anchor;
            }
            if (first instanceof NameBinding)
            {
                // A binding at the start contributes its left node and one at the end its right
                // node, so the range spans whole bindings.
                first = ((NameBinding)first).leftNode;
            }
            if (last instanceof NameBinding)
            {
                last = ((NameBinding)last).rightNode;
            }
            ////////////////////////////////////////////////////////////////////
            LayoutNode node = first;
            // first must be non-null after unwrapping, because its parent page is read before the
            // loop.
            Branch page = node.getParentPage();
            final Branch start = page;
            // The loop reports each node, then stops at last or when nextNode runs out. It
            // descends into a Branch through resetRow, and after a TailLink it continues from that
            // link's page's next node.
            while (node != null)
            {
                if (owner != null)
                {
                    owner.bindItemWith(page, node, ranged);
                }
                if (listener != null)
                {
                    listener.visit(page, node);
                }
                if (node == last)
                {
                    break;
                }
                // DocTag branches are stepped over, not entered, so their contents are never
                // reported.
                if (node instanceof Branch &&
                    !(node instanceof DocTag))
                {
                    page = (Branch)node;
                    node = page.resetRow();
                    continue;
                }
                if (node instanceof TailLink)
                {
                    page = ((TailLink)node).getPage();
                    // When isInPage(start, true) holds for the page reached through a TailLink,
                    // that page is disabled before the walk moves past it.
                    if (page.isInPage(start, true))
                    {
                        page.setEnabled(false);
                    }
                    node = page.nextNode();
                    continue;
                }
                node = node.nextNode();
            }
        }

        /**
         * The ends of the range are fixed at construction, and onSelect highlights exactly this
         * range.
         */
        private final LayoutNode startNode, endNode;

        public MatchPrinter(final ResultNavigator owner,
                            final LayoutNode first,
                            final LayoutNode last)
        {
            super(owner);
            this.startNode = first;
            this.endNode = last;
        }

        public static class PrintListener
        {
            /**
             * Does nothing by default; subclasses override it to act on each node in a range.
             */
            public void visit(final Branch page, final LayoutNode node)
            {
                // Override me
            }
        }

        protected final void onSelect()
        {
            highlight(this, false, startNode, endNode);
        }
    }

    /**
     * Visits the layout nodes that carry a token index.
     */
    public static abstract class TokenVisitor extends Branch.Visitor
    {
        /**
         * Tracks the branch being walked; entering sets it to that branch and leaving resets it to
         * that branch's parent page.
         */
        protected Branch currentNode;

        //----------------------------------------------------------------------
        protected abstract void visitAt(LayoutNode node, int row);

        public final void visitBranch(final Branch branch)
        {
            currentNode = branch;
        }

        public final boolean shouldEnter(final Branch branch)
        {
            // DocTag branches are not entered, so tokens inside them never reach visitAt.
            if (branch instanceof DocTag)
            {
                return false;
            }
            currentNode = branch;
            return true;
        }

        public final void leaveBranch(final Branch branch)
        {
            currentNode = branch.getParentPage();
        }

        /**
         * Only three kinds of node carry an index: a Token that is not a Leaf uses clearRow, a
         * HeadLink inside an Anchor uses the leaf's position, and a TailLink inside an Anchor uses
         * the leaf's endIndex. All other nodes are ignored.
         */
        public final void visitElement(final LayoutNode node)
        {
            LayoutNode mark = null;
            int row = -1;
            if (node instanceof Token &&
                !(node instanceof Leaf))
            {
                mark = node;
                row = ((Token)mark).clearRow();
            }
            else
            if (node instanceof HeadLink &&
                node.getParentPage() instanceof Anchor)
            {
                mark = node;
                row = ((Anchor)node.getParentPage()).
                    leaf.position;
            }
            else
            if (node instanceof TailLink &&
                node.getParentPage() instanceof Anchor)
            {
                mark = node;
                row = ((Anchor)node.getParentPage()).
                    leaf.endIndex;
            }
            if (mark == null)
            {
                return;
            }
            visitAt(mark, row);
        }
    }

    /**
     * A ResultNavigator that reports the range between two token indices.
     */
    public static class MatchRange extends ResultNavigator
    {
        /** 1st token of match range  */
        private int firstToken;
        /** Last token of match range */
        private int lastToken;

        public MatchRange(final int firstToken, final int lastToken)
        {
            this.firstToken = firstToken;
            this.lastToken = lastToken;
        }

        protected final void collect(final SchematicTool context,
                                     final ObjectList out)
        {
            // Resets the row and refreshes the view before the walk, so the token indices read by
            // the visitor are current.
            context.getParentCopy().resetRow();

            context.refreshCurrent();
            
            final TokenVisitor printer = new TokenVisitor()
            {
                private LayoutNode first, last;

                {
                    first = null;
                    last = null;
                }

                protected void visitAt(final LayoutNode node, final int count)
                {
                    // Keeps the first node whose index equals firstToken; later nodes with the
                    // same index are ignored.
                    if (first == null && count == firstToken)
                    {
                        first = node;
                    }
                    if (last == null && count == lastToken)
                    {
                        last = node;
                        // Stops the walk at the last token and adds one MatchPrinter spanning
                        // first to last. If lastToken is never reached, nothing is added.
                        stopped = true;
                        
                        final MatchPrinter print = new MatchPrinter(MatchRange.this, first, last);
                        out.add(print);
                    }
                }

            };
            context.getParentCopy().accept(printer);
        }
    }

    /**
     * One-off Grepper token visitor.
     * Appends search results to a given ObjectList.
     */
    public static class TokenMatcher extends ResultNavigator
    {
        public TokenMatcher(final CharString query,
                            final PathPattern tree)
        {
            // The navigator is locked as soon as it is built.
            super.setLocked(true);
            document = query;
            this.tree = tree;
        }

        private final CharString document;
        private final PathPattern tree;

        private PathPattern resolveTree()
        {
            // Query text, when present, is parsed again; otherwise the stored pattern is passed
            // through copyStrict, and with neither the result is null.
            if (document != null)
            {
                return tokenizeChars(document, null);
            }
            if (tree != null)
            {
                return PathPattern.copyStrict(tree);
            }
            return null;
        }

        protected final void collect(final SchematicTool context,
                                     final ObjectList out)
        {
            final PathPattern tree = resolveTree();
            if (tree == null)
            {
                return;
            }
            // The pattern runs only on the file currently shown; if no file is shown, nothing is
            // collected.
            final CacheItem resolvedTree = context.currentCu();
            if (resolvedTree == null)
            {
                return;
            }
            final Composer compiler = new Composer();
            final Resolution source = compiler.compileWith(resolvedTree, true);
            if (source == null ||
                source.nodeAt(0) == null)
            {
                return;
            }
            // The map is sized by the last node's index plus one, so a last index of 41 gives 42
            // slots. mapper then stores, for each token index, the layout node that carries it.
            final LayoutNode[] map = new LayoutNode[source.lastNode().clearRow()+1];
            final DecoratedBranch root = context.getParentCopy();
            final TokenVisitor mapper = new TokenVisitor()
            {
                protected void visitAt(final LayoutNode node, final int count)
                {
                    map[count] = node;
                }
            };
            root.accept(mapper);
            // ResolveTask receives the index-to-node map together with this navigator and the
            // output list, and runs the pattern over the freshly compiled file.
            new ResolveTask(this, map, this, out).runPattern(tree, resolvedTree, source);
        }
    }
}
