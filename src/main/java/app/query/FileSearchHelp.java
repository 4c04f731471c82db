/*
 * Runs the same entity search as the grouped variant but records each match against the document,
 * a CacheItem, that owns it. store() builds a one-off ResolveListener and runs a LinkResolver over
 * the tree with the codebase. The CacheItem, ClassInfo, MethodItem and FieldItem match callbacks
 * route to addMatch with a label index, while package and type matches, visits and the
 * before/after hooks do nothing. addMatch finds the owning document, turns the match into a
 * SourceMatch and passes both to addUse. The label constants double as the first SourceMatch
 * argument and are exposed through package-level getters.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.TreeNode;
import naja.table.CharString;

/** Entity search query that reports its matches per file. */
public final class FileSearchHelp extends Query
{
    /**
     * Returned by evaluate, so every tree given to this query is accepted for storing.
     */
    private static final boolean ENABLED = true;
    /**
     * Label indices; addMatch also passes them as the first SourceMatch argument, so each must
     * equal its label's position in KIND_LABELS.
     */
    private static final int FILES = 0;
    private static final int TYPES = 1;
    private static final int METHODS = 2;
    private static final int FIELDS = 3;
    /**
     * Four labels, so maxLabel returns 3, the index of "Fields".
     */
    private static final String[] KIND_LABELS = {
        "Files",
        "Types",
        "Methods",
        "Fields",
    };

    /**
     * Context handed to the resolver in store; set once by the constructor.
     */
    private CharString codebase;

    /**
     * A new FileFlags bound to this query on every call; nothing is cached.
     */
    public SourceMatch.FileFlags getFuture()
    {
        return new SourceMatch.FileFlags(this);
    }
    @Override
    public int maxLabel()
    {
        return KIND_LABELS == null ? -1 : KIND_LABELS.length - 1;
    }

    @Override
    protected boolean evaluate(MarkedTree tree)
    {
        return(ENABLED);
    }

    @Override
    protected void store(MarkedTree tree)
    {
        // A fresh listener per store call, so its Selection and bound query belong to one search
        // only and nothing carries over between searches.
        final LinkResolver.ResolveListener listener =
                new LinkResolver.ResolveListener()
        {

            // Reused by every addMatch call in this search; it is reset before each use so values
            // from the previous match do not carry over.
            private final TokenNameFormatter.Selection selection = new TokenNameFormatter.Selection();
            // Target of isCancelled; set through bindOwner when the listener is created.
            private Query query;

            {
                // Runs as the listener is constructed, so query is set before the resolver
                // receives the listener and can ask isCancelled.
                bindOwner(FileSearchHelp.this, (Query) FileSearchHelp.this);
            }

            /** {@inheritDoc} */
            @Override
            public boolean isCancelled()
            {
                // Reports the cancellation state of the enclosing query.
                return(query.isCancelled());
            }

            /** {@inheritDoc} */
            @Override
            public void beforeResolve(final MarkedTree tree, final CharString codebase)
            {
            }

            /** {@inheritDoc} */
            @Override
            public void afterResolve(final MarkedTree tree, final CharString codebase)
            {
            }

            /** {@inheritDoc} */
            @Override
            public void onMethodMatch(final TreeNode ref)
            {
            }

            /** {@inheritDoc} */
            @Override
            public void onTypeMatch(final ItemLink ref)
            {
            }

            /** {@inheritDoc} */
            @Override
            public void onDocMatch(final CacheItem ref)
            {
                // filter out unwanted types and add results to store
                addMatch(FILES, ref);
            }

            /** {@inheritDoc} */
            @Override
            public void onCommentMatch(final ClassInfo ref)
            {
                // filter out unwanted types and add results to store
                addMatch(TYPES, ref);
            }

            /** {@inheritDoc} */
            @Override
            public void onLinkMatch(final MethodItem ref)
            {
                // filter out unwanted types and add results to store
                addMatch(METHODS, ref);
            }

            /** {@inheritDoc} */
            @Override
            public void onRefMatch(final FieldItem ref)
            {
                // filter out unwanted types and add results to store
                addMatch(FIELDS, ref);
            }

            /** {@inheritDoc} */
            @Override
            public void onDocVisit(final CacheItem ref)
            {
            }

            /** {@inheritDoc} */
            @Override
            public void onTypeVisit(final ItemLink ref)
            {
            }

            // Finds the document that owns a match and records a SourceMatch for it. Items use
            // getScope(), ClassInfo uses getBinding(), and a CacheItem is its own document; a null
            // owner or any other type drops the match without recording anything. The checks run
            // in this order, so an object matching several types takes the first branch.
            private void addMatch(final int type, final Object ref)
            {
                final CacheItem document;
                final int offset;

                // An Item without a scope has no document to attach to, so it is skipped before
                // any SourceMatch is built.
                if (ref instanceof Item)
                {
                    document = ((Item) ref).getScope();

                    if (document == null)
                    {
                        return;
                    }

                    offset = ((Item) ref).lineNo;
                }
                else if (ref instanceof ClassInfo)
                {
                    // Same rule for ClassInfo: without a binding the match is dropped.
                    document = ((ClassInfo) ref).getBinding();

                    if (document == null)
                    {
                        return;
                    }

                    offset = ((ClassInfo) ref).depth;
                }
                else if (ref instanceof CacheItem)
                {
                    // A CacheItem match is the document itself, so no lookup can fail here.
                    document = (CacheItem) ref;
                    offset = -1;
                }
                else
                {
                    return;
                }

                // Non-document matches take their value and kind from TokenNameFormatter, while
                // document matches use fixed values.
                if (!(ref instanceof CacheItem))
                {
                    // emitEndpoint receives selection.reset(), and the next statement reads
                    // selection.value and selection.kind, so nothing may touch the shared
                    // Selection between the two.
                    TokenNameFormatter.emitEndpoint(selection.reset(), ref);

                    final SourceMatch match =
                            new SourceMatch(type, selection.value, selection.kind);

                    addUse(document, match);
                }
                else
                {
                    // A document match skips the formatter and is built from the fixed values -1
                    // and 1.
                    final SourceMatch match =
                            new SourceMatch(type, -1, 1);

                    addUse(document, match);
                }
            }

            // Only the second argument is stored; the first parameter is not kept.
            private void bindOwner(final FileSearchHelp fileSearchHelp, final Query query)
            {
                this.query = query;
            }
        };

        // Runs the resolver over the tree with the codebase; the listener is a local, so it is not
        // reachable once this call returns.
        new LinkResolver(listener).resolve(tree, codebase);
    }

    /**
     * Nothing to finish here; every match was handed to addUse while store ran.
     */
    @Override
    protected void onFinished()
    {
    }

    @Override
    public String getName()
    {
        return("Find Entities(~~~FastNavigation)");
    }

    @Override
    public String getDescription()
    {
        return("still searching...");
    }

    @Override
    public String[] buildLabels()
    {
        // Returns the shared static array itself, so writing into it changes the labels seen by
        // every instance.
        return(KIND_LABELS);
    }

    @Override
    public String getKey()
    {
        // Builds the HTML help text for the search syntax from fixed fragments; every call yields
        // the same string.
        StringBuffer x =
                new StringBuffer()

                .append(" This works exactly like (and explains) the FastNavigation ")
                .append("query (accessible ")
                .append(" from the Query menu), except that it doesn't look at packages, ")
                .append("but includes files instead.")

                .append("<p>")

                .append(" <b>----------------Basic----------------</b><hr> ")

                .append("<p>")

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

                .append("<p>")

                .append(" <b>----------------Details----------------</b><hr> ")

                .append("<p>")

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

                .append("<p>")

                .append(" <b>----------------enclosingEntity(i)----------------</b><hr> ")

                .append("<p>")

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

                .append(" &nbsp;");

        return(x.toString());
    }

    /**
     * Package-level access to the label indices, so other classes use the same values that
     * addMatch passes into each SourceMatch.
     */
    static int getFilesKind()
    {
        return FILES;
    }

    static int getTypesKind()
    {
        return TYPES;
    }

    static int getMethodsKind()
    {
        return METHODS;
    }

    static int getFieldsKind()
    {
        return FIELDS;
    }

    public FileSearchHelp(final CharString codebase)
    {
        // Kept for every store call, where it is handed to the resolver together with the tree.
        this.codebase = codebase;
    }
}
