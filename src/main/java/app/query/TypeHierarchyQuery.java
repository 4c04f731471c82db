/*
 * Sorts each type in the marked tree into one of five kinds and records a TypeEntry for every type
 * that fits a kind. store walks the tree recursively with a visitor whose only active callback is
 * onCell. That callback classifies a class symbol and adds the entry under the symbol's binding.
 * Each KIND_ value is both the scan value stored in its entry and the index of its label.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import naja.table.CharString;

/**
 * Finds types.
 */
public final class TypeHierarchyQuery extends NodeQuery
{
// <!-- Instantiation -->
    public TypeHierarchyQuery(final CharString scriptSource)
    {
        super(scriptSource);
    }

// <!-- Implementation -->
    private static final int KIND_INTERFACE = 0;
    /**
     * Each KIND_ value is the index of its label in KIND_LABELS, so the constants and the array
     * must stay in the same order.
     */
    private static final int KIND_ABSTRACT = 1;
    private static final int KIND_CONCRETE = 2;
    private static final int KIND_FINAL = 3;
    private static final int KIND_ANON = 4;

    private static final String[] KIND_LABELS = {
        "interfaces",
        "abstract classes",
        "concrete classes",
        "final classes",
        "anon classes"
    };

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
        // With five labels this returns 4.
        return KIND_LABELS == null? -1 : KIND_LABELS.length-1;
    }

// <!-- LoadRequest implementation -->
    protected boolean evaluate(final MarkedTree context)
    {
        return true;
    }

    protected void store(final MarkedTree context)
    {
        // A null tree records nothing.
        if (context == null)
        {
            return;
        }
        final MarkedTree.Visitor hierarchy = new MarkedTree.Visitor()
        {
            public void onTree(final ItemLink mark)
            {
            }

            public void onSlot(final CacheItem file)
            {
            }

            public void onCell(final ClassInfo symbol)
            {
                // Special array types are never recorded.
                if (symbol.isSpecialArray())
                {
                    return;
                }
                if (isCancelled())
                {
                    // Setting stop ends the recursive walk once the query is cancelled.
                    stop = true;
                    return;
                }
                final int mode;
                // The tests run in order: interface first, then class, where abstract wins over
                // final, then anonymous class. A symbol that fits none of these is skipped. For
                // example, an abstract class gets kind 1.
                if (symbol.isInterface())
                {
                    mode = KIND_INTERFACE;
                }
                else
                if (symbol.isClass())
                {
                    if (symbol.isAbstract())
                    {
                        mode = KIND_ABSTRACT;
                    }
                    else
                    if (symbol.isFinal())
                    {
                        mode = KIND_FINAL;
                    }
                    else
                    {
                        mode = KIND_CONCRETE;
                    }
                }
                else
                if (symbol.isAnonymousClass())
                {
                    mode = KIND_ANON;
                }
                else
                {
                    return;
                }
                final TypeEntry match = new TypeEntry(mode, symbol);
                // The entry is stored under the symbol's binding, not under the symbol itself.
                addUse(symbol.getBinding(), match);
            }
        };
        context.visitRecursive(hierarchy, true);
    }

    protected void onFinished()
    {
    }

    /**
     * Returns this request's name.
     */
    public String getName()
    {
        return "Type Hierarchies (PackageBrowser)";
    }

    /**
     * Returns the current request complete description.
     */
    public String getDescription()
    {
        return "still searching...";
    }

    /**
     * Returns a list of this query fields/modes that determine
     * the documents to select.
     */
    public String[] buildLabels()
    {
        return KIND_LABELS;
    }

    /**
     * Returns this request help text.
     */
    public String getKey()
    {
        String selection = "";
        selection += " <b>Type Hierarchies (per package (and sub-packages))</b> ";
        selection += " <p>";
        selection += " On the lower left, select a package (click over it twice to also select subpackages)";
        selection += " and Juliet will display all the types within the selected package(s) on the right,";
        selection += " organized into a type hierarchy. You can further limit which types are displayed";
        selection += " by choosing one or more of the labels displayed in the upper left";
        selection += " (<i>interfaces, classes, anonymous types, etc</i>).";
        selection += " <p>";
        selection += " If you want the types organized alphabetically, not in a type hierarchy, use";
        selection += " the <b>All Files (File Browser)</b> query, just below this one.";
        return selection;
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

// <!-- SourceMatch implementation -->
    /**
     * A Class match. Stores the kind of class into the SourceMatch scan field.
     */
    public static class TypeEntry extends SourceMatch
    {
        TypeEntry(final int kind,
                  final ClassInfo type)
        {
            // The kind goes into the scan field and the type's depth into the second argument.
            super(kind, type.depth, 2);
            this.type = type;
        }

        //----------------------------------------------------------------------
        public final ClassInfo type;
    }
}
