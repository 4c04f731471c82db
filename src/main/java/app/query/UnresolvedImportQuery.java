/*
 * Lists the files whose import declarations name packages or types that cannot be found. store
 * hands the marked tree to a MissingPackageChecker, and the checker's callback adds an ImportEntry
 * for each file it reports. An entry's key is an ImportCheck, which walks the layout tree of the
 * displayed file. It does so with a NodeUsageVisitor built around a FlaggedVisitor and a
 * TypeRelation helper.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.MarkedTree;
import app.view.Launcher;
import app.graph.layout.QueryVisualizerPanel.UseCallback;
import app.colorize.MissingPackageChecker;
import app.colorize.SchematicTool;
import app.types.TypeRelation;
import naja.table.CharString;
import naja.buffer.ObjectList;

/**
 * A collection query.
 */
public final class UnresolvedImportQuery extends NodeQuery
{
// <!-- Instantiation -->
    public UnresolvedImportQuery(final CharString scriptSource)
    {
        super(null);
    }

// <!-- Implementation -->
    private static final String[] LABELS = new String[] {
        "files importing unknown types/packages"
    };

    /**
     * Copied from the checker's result after the check has run.
     */
    private int unresolvedCount;

// <!-- API -->
// <!-- SourceMatch flags API -->
    /**
     * Returns the SourceMatch.FileFlags of this LoadRequest.
     */
    public SourceMatch.FileFlags getFuture()
    {
        return new SourceMatch.FileFlags(this);
    }

    /**
     * Returns the index of the last mode label.
     */
    public int maxLabel()
    {
        // With one label this returns 0.
        return LABELS == null? -1 : LABELS.length-1;
    }

// <!-- LoadRequest implementation -->
    protected boolean evaluate(final MarkedTree context)
    {
        return true;
    }

    protected void store(final MarkedTree tree)
    {
        final MissingPackageChecker checker = new MissingPackageChecker();
        final MissingPackageChecker.CheckResult result = new MissingPackageChecker.CheckResult()
        {
            public void onSnapshot(final CacheItem file)
            {
                // Every entry gets scan 0, the index of the single label.
                final ImportEntry item = new ImportEntry(0, file);
                addUse(file, item);
            }
        };
        checker.check(tree, result);
        // Read only after check returns, once the checker has filled in its result.
        unresolvedCount = result.result;
    }

    protected void onFinished()
    {
    }

    /**
     * Returns this request's name.
     */
    public String getName()
    {
        final String name = "Unresolvable Import Declarations";
        if (isSupported())
        {
            return name;
        }
        return name;
    }

    /**
     * Returns the current request complete description.
     */
    public String getDescription()
    {
        return "hang on ...";
    }

    /**
     * Returns a list of this query fields/modes that determine
     * the documents to select.
     */
    public String[] buildLabels()
    {
        return LABELS;
    }

    /**
     * Returns this request help text.
     */
    public String getKey()
    {
        String selection = "";
        selection += " <b>Can Juliet find (<i>enough</i>) source code?</b> ";
        selection += " <p>";
        selection += " This query looks at all <i>import declarations</i> (for example: <i>import java.io.File;</i>) and";
        selection += " checks if the imported package or type exists along your julietpath (ie if Juliet can find sourcecode for the type).";
        selection += " If not, Juliet will not be able to resolve some identifiers, because it can't find the source for their declaration.";
        return selection;
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

// <!-- SourceMatch implementation -->
    public static class ImportEntry extends SourceMatch
    {
        /**
         * The file is not kept on the entry; getEntity finds it again from a chain link's state.
         */
        public ImportEntry(final int scan, final CacheItem node)
        {
            super(scan, -1, 1);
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
            return new ImportCheck();
        }
    }

// <!-- ResultNavigator inner classes -->
    /**
     * A single query.
     */
    public static class ImportCheck extends ResultNavigator
    {
        protected final void collect(final SchematicTool context,
                                     final ObjectList out)
        {
            // The type helper is fetched from the launcher's listener each time collect runs.
            final TypeRelation info = Launcher.getListener().acquireHelper();
            final MissingPackageChecker.FlaggedVisitor checker = new MissingPackageChecker.FlaggedVisitor();
            final NodeUsageVisitor listener = new NodeUsageVisitor(this, context, checker, info, this, out);
            // Walking the copied parent tree lets the visitor report the flagged nodes into the
            // output list.
            context.getParentCopy().accept(listener);
        }
    }
}
