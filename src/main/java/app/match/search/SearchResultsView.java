/*
 * Builds a search-results panel as a linked chain of layout nodes from a search collector, and
 * handles hovering and selection over that chain. displayResults hands the collector to
 * buildResultsTree, which fills a summary paragraph with up to five category groups: named
 * packages, anonymous packages, types, methods and fields. Each group has a header line with a
 * ResultsGroup and a count, then a nested paragraph of match lines, then an optional "< n more...
 * >" line. The static helpers build short stand-alone chains for type names, signatures and file
 * locations, with wrap rules between the parts. The slot B style numbers written while building
 * are what the selection and cursor hooks later read to decide which nodes are headers, which are
 * matches and how far a highlight reaches.
 */
package app.match.search;

import app.graph.layout.QueryVisualizerPanel;
import app.diagram.nodes.GroupedIntNode;

import app.types.DescriptorTypes;
import app.query.EntitySearchHelp;
import app.tree.CacheItem;
import app.view.JovView;
import app.tree.ItemLink;
import app.tree.TreeNode;
import app.tree.ClassInfo;
import app.tree.IndexedFile;
import app.tree.FieldItem;
import app.tree.MethodItem;
import app.text.core.LayoutNode;
import app.text.core.ConstantNode;
import app.text.core.TailLink;
import app.text.core.DecoratedBranch;
import app.text.rule.ChainNode;
import app.text.rule.ScaledWidthRule;
import app.javadoc.ParagraphLayout;
import app.javadoc.FlagNode;
import app.layout.flags.BasePainter;
import app.layout.flags.LayoutBits;
import app.layout.flags.ColorSet;
import app.ui.style.FontSet;
import app.drag.Handle;
import app.board.input.Bounds;

import app.list.ListOps;

import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.table.XString;
import naja.table.CharString;

public class SearchResultsView extends BasePainter
{
    /**
     * Kind code of the named-packages group, compared with expanded.kind; the other groups use the
     * literal kinds 2, 5, 6 and 7.
     */
    private static final int PACKAGE_MODE_NAMED = 1;
    private static final int PACKAGE_MODE_DEFAULT = 1;

    static final ColorSpec font
        = ColorSpec.DEFAULT.blend(ColorSpec.PLAIN, 6);
    /**
     * Row styles derived from font; the constructor passes them to the painter.
     */
    private static ColorSet[] styles
        = ToolbarTheme.buildToolbarRows(font);
    private static final int STYLE_END = 14;
    private static final int STYLE_MIDDLE = 15;
    private static final int STYLE_ALT = 16;
    /**
     * Number of hits a group lists by default before the rest is folded into a "< n more... >"
     * line.
     */
    public static final int MAX_VISIBLE_RESULTS = 10;
    /**
     * Overflows smaller than this are listed in full. With 13 hits the overflow is 3, so all 13
     * are shown. With 15 hits the overflow is 5, which is not below the threshold, so 10 are shown
     * followed by "< 5 more... >".
     */
    public static final int OVERFLOW_THRESHOLD = 5;
    /**
     * Appended once per array dimension by typeNameWithDims.
     */
    private static final XString ARRAY_SUFFIX = XString.intern("[]");
    /**
     * Text shown by typeNameWithDims when no type is given.
     */
    private static final XString VOID_TYPE = XString.intern("void");
    private static ToolbarTheme defaultStyle;
    /**
     * Slot A style written over a range when its selection is cleared.
     */
    protected static int plainStyle
        = ToolbarTheme.slotZero;
    protected static int linkStyle
        = ToolbarTheme.slotThree;
    protected static int headingStyle
        = ToolbarTheme.slotFour;
    /**
     * Slot A style written over the selected range by markCellsSelected.
     */
    protected static int focusStyle
        = ToolbarTheme.slotOne;
    private QueryVisualizerPanel searchOptions;

    /**
     * Re-lays out every ParagraphLayout found directly on the branch's row chain, passing mode
     * (the new width from onBoundsChanged) and a fixed 8. Other row kinds are skipped.
     */
    private void highlightLevel(int mode)
    {
        for (LayoutNode line = getBranch().resetRow();
                 line != null; line = line.nextNode())
        {
            if (line instanceof ParagraphLayout)
            {
                ParagraphLayout pNode = (ParagraphLayout)line;
                pNode.layoutLineAt(this, mode, 8);
            }
        }

        // Runs only after the loop, so it sees every paragraph already laid out with the new
        // value.
        setParentAndMoveAnimated(false, this.getBranch(), false);
    }

    /**
     * Builds with no expanded group, so every category uses the default sizing of up to
     * MAX_VISIBLE_RESULTS hits plus a short overflow. The result replaces the painter's whole
     * content.
     */
    public final void displayResults(EntitySearchHelp.SearchCollector sc)
    {
        setContent(false, buildResultsNode(sc));
    }

    private DecoratedBranch buildResultsNode(EntitySearchHelp.SearchCollector sc)
    {
        return buildResultsTree(sc, null);
    }

    /**
     * The expanded group selects a level for the one category whose kind matches it: 2 lists every
     * hit in sorted order, 1 shows the header and the "more" line only, and any other match gets
     * the default sizing. Nodes are always added with insertBefore against an end marker, so each
     * insert appends in order.
     */
    private DecoratedBranch buildResultsTree(EntitySearchHelp.SearchCollector sc, ResultsGroup expanded)
    {
        int MORE = 200;
        DecoratedBranch top = new DecoratedBranch(null);
        // End marker of the top branch; the summary paragraph goes in front of it.
        TailLink tail = top.isLast();
        LayoutNode startnode = null;
        ParagraphLayout matchGroup = new ParagraphLayout(null, 0, false, false);
            ListOps.insertBefore(tail, matchGroup);
            matchGroup.setFlagEight(true);

        // ------------ Search summary information --------------------
        LayoutNode curnode = matchGroup.isLast();
            ListOps.insertBefore(
                curnode, new ConstantNode("Searched through "));
            ListOps.insertBefore(
                curnode, new GroupedIntNode(sc.classCount));
            ListOps.insertBefore(
                curnode, new ConstantNode(" files."));

        // A ChainNode ends a line. The header-styling loops below walk back until they reach the
        // previous one.
        ListOps.insertBefore(curnode, new ChainNode(false));
        ListOps.insertBefore(
            curnode, new ConstantNode(
              "Click over any of the found entities for: uses, source code, ..."));

        // Marks only the node just before the end marker, which is the click-hint text.
        LayoutBits.setModeOne(curnode.prevNode());

        ListOps.insertBefore(curnode, new ChainNode(false));

        // ------------- Search result 'per-category-collections' -------------
        int size = 0;

        // Search result categories: 'named packages'
        if (sc.namedPackageList.size() >  0)
        {
            size = sc.namedPackageList.size();

           // Default sizing, for example 23 hits: expanded_size 10, difference 13, and 13 is not
           // below OVERFLOW_THRESHOLD, so the group shows 10 lines and "< 13 more... >".
           int expanded_size = Math.min(size, MAX_VISIBLE_RESULTS);

           int difference = size - expanded_size;

           // a short overflow is shown in full instead of as '< n more... >'
           if (difference > 0 && difference < OVERFLOW_THRESHOLD)
           {
               expanded_size += difference;
               difference = 0;
           }

           // 0 unless the caller asked to expand or collapse this particular group.
           int what_is_selected
               = ((expanded != null) && (expanded.kind == PACKAGE_MODE_NAMED)) ? expanded.level : 0;

            // 2: group fully expanded, 1: group collapsed
            if (what_is_selected == 2)
            {
                expanded_size = size;
                difference = 0;
            }
            else if (what_is_selected == 1)
            {
                expanded_size = 0;
                difference = size;
            }

           // Holds the group's title, kind, level, hit count and hidden count. findGroupHeader
           // returns this node when the header or "more" line is hovered.
           ResultsGroup header
               = new ResultsGroup("Named Packages:", PACKAGE_MODE_NAMED, what_is_selected, size, difference);

           // a fully expanded group lists all hits in sorted order
           if (what_is_selected == 2)
           {
               // Only the full view reads namedPackageList. The default and collapsed views take
               // hits from namedPackageTop.values, so sorting there would have no effect.
               sc.namedPackageList.sort(sc.namedPackageOrder, sc.nameCache);
           }

           ListOps.insertBefore(curnode, new ChainNode(false));
              ListOps.insertBefore(curnode, header);
              ListOps.insertBefore(
                   curnode, new GroupedIntNode(sc.namedPackageCount));
           ListOps.insertBefore(curnode, new ChainNode(false));

           // Style the header line of this group.
           for (LayoutNode i = curnode.prevNode().prevNode();
               !(i instanceof ChainNode);
               i= i.prevNode())
           {
               // Styles 1 to 6 make a node count as a styled item, so header lines are selectable
               // and resolve to their group.
               LayoutBits.setSlotB(i, 3);
           }

           LayoutBits.setSlotB(curnode.prevNode(), 3);

           // Remembers the summary paragraph's end marker, so the next group is appended after
           // this group's match paragraph.
           startnode = curnode;
            ParagraphLayout matchGroup2 = new ParagraphLayout(null, 0, false, true);
            ListOps.insertBefore(startnode, matchGroup2);
            matchGroup2.setFlagEight(true);
            curnode = matchGroup2.isLast();
            LayoutNode match = null;

            // In the default view hits come from namedPackageTop.values, which must hold at least
            // expanded_size entries. With the overflow folding that can be up to 14.
            for (int i = 0; i < expanded_size; ++i)
            {
                TreeNode cn = ((what_is_selected == 2)
                  ? ((TreeNode)sc.namedPackageList.get(i))
                  : ((TreeNode)sc.namedPackageTop.values[i]));

                // The MatchLocation node is what isMatchItem recognises and what
                // onHoverHandleDragged opens.
                match = new MatchLocation(cn, cn.getName());
                LayoutNode summary = new ConstantNode(cn.getHandle());
                LayoutBits.setModeTwo(match);
                ListOps.insertBefore(curnode, match);
                ListOps.insertBefore(curnode, new ConstantNode("  "));
                    ListOps.insertBefore(curnode, new ScaledWidthRule(0));
                ListOps.insertBefore(curnode, summary);

                // Gives the name, spacing, rule and handle of this line style 9. That style lies
                // outside 1 to 6, so these nodes are reached as part of the match, not as styled
                // items.
                for (LayoutNode n = match;
                   n != curnode;
                   n = n.nextNode())
                {
                   LayoutBits.setSlotB(n, 9);
                }

                ListOps.insertBefore(curnode, new ChainNode(false));
                // The line-ending ChainNode gets style 13, which is also outside the styled range.
                LayoutBits.setSlotB(curnode.prevNode(), 13);
            }

            if (difference > 0)
            {
                // The NamedNode is selectable. setCenter finds its group by walking back to the
                // nearest visible ResultsGroup.
                ListOps.insertBefore(curnode,
                  new NamedNode("< " + Integer.toString(difference) + " more... >"));
                ListOps.insertBefore(curnode, new ChainNode(false));
            }

            // Returns to the summary paragraph's end marker for the next category.
            curnode = startnode;
        }

        // Search result categories: 'anonymous packages'
        if (sc.anonymousPackageList.size() >  0)
        {
            size = sc.anonymousPackageList.size();

            int expanded_size = Math.min(size, MAX_VISIBLE_RESULTS);

            int difference = size - expanded_size;

            if (difference > 0 && difference < OVERFLOW_THRESHOLD)
            {
                expanded_size += difference;
                difference = 0;
            }

            int what_is_selected
                = ((expanded != null) && (expanded.kind == 2)) ? expanded.level : 0;

            if (what_is_selected == 2)
            {
                expanded_size = size;
                difference = 0;
            }
            else if (what_is_selected == 1)
            {
                expanded_size = 0;
                difference = size;
            }

            ResultsGroup header
                = new ResultsGroup("Anonymous Packages:", 2, what_is_selected, size, difference);

            if (what_is_selected == 2)
            {
                // Reuses the named-package ordering for this list.
                sc.anonymousPackageList.sort(sc.namedPackageOrder, sc.nameCache);
            }

            ListOps.insertBefore(curnode, new ChainNode(false));
               ListOps.insertBefore(curnode, header);
               ListOps.insertBefore(
                    curnode, new GroupedIntNode(sc.anonymousPackageCount));

            ListOps.insertBefore(curnode, new ChainNode(false));

            // Style the header line of this group.
            for (LayoutNode i = curnode.prevNode().prevNode();
                !(i instanceof ChainNode);
                i= i.prevNode())
            {
                LayoutBits.setSlotB(i, 3);
            }

            LayoutBits.setSlotB(curnode.prevNode(), 3);

            startnode = curnode;

            ParagraphLayout matchGroup3 = new ParagraphLayout(null, 0, false, true);
            ListOps.insertBefore(startnode, matchGroup3);
            matchGroup3.setFlagEight(true);
            curnode = matchGroup3.isLast();
            LayoutNode match = null;

            for (int i = 0; i < expanded_size; ++i)
            {
                TreeNode cn = ((what_is_selected == 2)
                   ? ((TreeNode)sc.anonymousPackageList.get(i))
                   : ((TreeNode)sc.anonymousPackageTop.values[i]));
                match = new MatchLocation(cn, cn.getName());
                new ConstantNode(cn.getHandle());
                LayoutBits.setModeTwo(match);
                ListOps.insertBefore(curnode, match);
                ListOps.insertBefore(curnode, new ConstantNode("  "));
                   ListOps.insertBefore(curnode, new ScaledWidthRule(0));

                for (LayoutNode n = match;
                    n != curnode;
                    n = n.nextNode())
                {
                    LayoutBits.setSlotB(n, 9);
                }

                // Added after the style loop, so the location chain keeps the 13 and 14 styles
                // that locationNode gives it.
                ListOps.insertBefore(
                     curnode, locationNode(cn.owner));

                ListOps.insertBefore(curnode, new ChainNode(false));
                LayoutBits.setSlotB(curnode.prevNode(), 13);
            }

            if (difference > 0)
            {
                ListOps.insertBefore(curnode,
                    new NamedNode("< " + Integer.toString(difference)
                          + " more... >"));
                ListOps.insertBefore(curnode, new ChainNode(false));
            }

            curnode = startnode;
        }

        // search result categories: 'types'
        if (sc.methodList.size() >  0)
        {
            size = sc.methodList.size();

            int expanded_size = Math.min(size, MAX_VISIBLE_RESULTS);
            int difference = size - expanded_size;

            if (difference > 0 && difference < OVERFLOW_THRESHOLD)
            {
                expanded_size += difference;
                difference = 0;
            }

            int what_is_selected
                = ((expanded != null) && (expanded.kind == 5)) ? expanded.level : 0;

            if (what_is_selected == 2)
            {
                expanded_size = size;
                difference = 0;
            }
            else if (what_is_selected == 1)
            {
                expanded_size = 0;
                difference = size;
            }

            ResultsGroup header
                = new ResultsGroup("Types:", 5, what_is_selected, size, difference);

            if (what_is_selected == 2)
            {
                sc.methodList.sort(sc.methodOrder, sc.nameCache);
            }

            ListOps.insertBefore(curnode, new ChainNode(false));
               ListOps.insertBefore(curnode, header);
               ListOps.insertBefore(
                    curnode, new GroupedIntNode(sc.methodCount));

            ListOps.insertBefore(curnode, new ChainNode(false));

            // Style the header line of this group.
            for (LayoutNode i = curnode.prevNode().prevNode();
                !(i instanceof ChainNode);
                i= i.prevNode())
            {
                LayoutBits.setSlotB(i, 4);
            }

            LayoutBits.setSlotB(curnode.prevNode(), 4);

            startnode = curnode;
            ParagraphLayout matchGroup4 = new ParagraphLayout(null, 0, false, true);
            ListOps.insertBefore(curnode, matchGroup4);
            matchGroup4.setFlagEight(true);
            curnode = matchGroup4.isLast();
            LayoutNode match = null;

            for (int i = 0; i < expanded_size; ++i)
            {
                // Entries of the types group are ClassInfo, cast from methodList and methodTop.
                ClassInfo cn = ((what_is_selected == 2)
                  ? (ClassInfo)sc.methodList.get(i)
                  : (ClassInfo)sc.methodTop.values[i]);

                match = new MatchLocation(cn, cn.simpleName);
                LayoutBits.setModeTwo(match);
                ListOps.insertBefore(curnode, match);
                ListOps.insertBefore(curnode, new ConstantNode(" "));
                    ListOps.insertBefore(curnode, new ScaledWidthRule(0));
                    // A type that is neither an interface nor a class gets no kind word, only the
                    // spacing around it.
                    if (cn.isInterface())
                      ListOps.insertBefore(curnode, new ConstantNode("interface"));
                    else if (cn.isClass())
                      ListOps.insertBefore(curnode, new ConstantNode("class"));
                ListOps.insertBefore(curnode, new ConstantNode("  "));
                    ListOps.insertBefore(curnode, new ScaledWidthRule(0));

                for (LayoutNode n = match; n != curnode; n = n.nextNode())
                {
                    LayoutBits.setSlotB(n, 10);
                }

                // Added after the style-10 loop, so pathNode's own 13 and 14 styles stay in place.
                ListOps.insertBefore(curnode, pathNode(cn.getBinding()));

                ListOps.insertBefore(curnode, new ChainNode(false));
                LayoutBits.setSlotB(curnode.prevNode(), 13);
            }

            if (difference > 0)
            {
                ListOps.insertBefore(curnode,
                  new NamedNode("< " + Integer.toString(difference)
                  + " more... >"));
                ListOps.insertBefore(curnode, new ChainNode(false));
            }

            curnode = startnode;
        }

        // search result categories: 'methods'
        if (sc.fieldList.size() >  0)
        {
            size = sc.fieldList.size();

            int expanded_size = Math.min(size, MAX_VISIBLE_RESULTS);
            int difference = size - expanded_size;

            if (difference > 0 && difference < OVERFLOW_THRESHOLD)
            {
                expanded_size += difference;
                difference = 0;
            }

               int what_is_selected = (
                 (expanded != null) && (expanded.kind == 6)) ? expanded.level : 0;

            if (what_is_selected == 2)
            {
                expanded_size = size;
                difference = 0;
            }
            else if (what_is_selected == 1)
            {
                expanded_size = 0;
                difference = size;
            }

            ResultsGroup header
                = new ResultsGroup("Methods:", 6, what_is_selected, size, difference);

            if (what_is_selected == 2)
            {
                sc.fieldList.sort(sc.fieldOrder, sc.nameCache);
            }

            ListOps.insertBefore(curnode, new ChainNode(false));
               ListOps.insertBefore(curnode, header);
               ListOps.insertBefore(
                    curnode, new GroupedIntNode(sc.fieldTypeCount));

            ListOps.insertBefore(curnode, new ChainNode(false));

            // Style the header line of this group.
            for (LayoutNode i = curnode.prevNode().prevNode();
                !(i instanceof ChainNode);
                i= i.prevNode())
            {
                LayoutBits.setSlotB(i, 5);
            }

            LayoutBits.setSlotB(curnode.prevNode(), 5);

            startnode = curnode;

            ParagraphLayout matchGroup5 = new ParagraphLayout(null, 0, false, true);
            ListOps.insertBefore(curnode, matchGroup5);
            matchGroup5.setFlagEight(true);
            curnode = matchGroup5.isLast();
            LayoutNode match = null;

            for (int i = 0; i < expanded_size; ++i)
            {
                // Entries of the methods group are MethodItem, cast from fieldList and fieldTop.
                MethodItem cn = ((what_is_selected == 2)
                 ? ((MethodItem)sc.fieldList.get(i))
                 : ((MethodItem)sc.fieldTop.values[i]));
                match = new MatchLocation(cn, cn.nameValue);
                LayoutBits.setModeTwo(match);
                ListOps.insertBefore(curnode, match);
                // Adds the parenthesised parameter list, then ": " and the return type, all styled
                // 11 by the loop below.
                ListOps.insertBefore(curnode, methodSignatureNode(cn.parameterType));
                ListOps.insertBefore(curnode, new ScaledWidthRule(0));
                ListOps.insertBefore(curnode, new ConstantNode(": "));
                ListOps.insertBefore(curnode, typeName(cn.returnType));
                ListOps.insertBefore(curnode, new ConstantNode("  "));
                    ListOps.insertBefore(curnode, new ScaledWidthRule(0));

                for (LayoutNode n = match; n != curnode; n = n.nextNode())
                {
                    LayoutBits.setSlotB(n, 11);
                }

                // Appends the declaring class name after the styled part, so it keeps no style
                // from that loop.
                ListOps.insertBefore(curnode, classNameNode(cn.getItem()));

                ListOps.insertBefore(curnode, new ChainNode(false));
                LayoutBits.setSlotB(curnode.prevNode(), 13);
            }

            if (difference > 0)
            {
                ListOps.insertBefore(curnode,
                   new NamedNode("< " + Integer.toString(difference)
                        + " more... >"));
                ListOps.insertBefore(curnode, new ChainNode(false));
            }

            curnode = startnode;
        }

        // search result categories: 'fields'
        if (sc.entityList.size() >  0)
        {
            size = sc.entityList.size();

            int expanded_size = Math.min(size, MAX_VISIBLE_RESULTS);
            int difference = size - expanded_size;

            if (difference > 0 && difference < OVERFLOW_THRESHOLD)
            {
                expanded_size += difference;
                difference = 0;
            }

            int what_is_selected
                = ((expanded != null) && (expanded.kind == 7)) ? expanded.level : 0;

            if (what_is_selected == 2)
            {
                expanded_size = size;
                difference = 0;
            }
            else if (what_is_selected == 1)
            {
                expanded_size = 0;
                difference = size;
            }

            ResultsGroup header
                = new ResultsGroup("Fields:", 7, what_is_selected, size, difference);

            if (what_is_selected == 2)
            {
               sc.entityList.sort(sc.memberOrder, sc.nameCache);
            }

            ListOps.insertBefore(curnode, new ChainNode(false));
               ListOps.insertBefore(curnode, header);
               ListOps.insertBefore(
                    curnode, new GroupedIntNode(sc.localCount));

            ListOps.insertBefore(curnode, new ChainNode(false));

            // Style the header line of this group.
            for (LayoutNode i = curnode.prevNode().prevNode();
               !(i instanceof ChainNode);
               i= i.prevNode())
            {
                LayoutBits.setSlotB(i, 6);
            }

            LayoutBits.setSlotB(curnode.prevNode(), 6);

            TailLink endnode = (TailLink) curnode;


            ParagraphLayout matchGroup6 = new ParagraphLayout(null, 0, false, true);
            ListOps.insertBefore(curnode, matchGroup6);
            matchGroup6.setFlagEight(true);
            // This is the last category, so its match paragraph's end marker is used directly and
            // curnode needs no restoring.
            LayoutNode fieldScope = matchGroup6.isLast();
            LayoutNode match = null;

            for (int i = 0; i < expanded_size; ++i)
            {
                // Entries of the fields group are FieldItem, cast from entityList and otherTop.
                FieldItem cn = ((what_is_selected == 2)
                      ? ((FieldItem)sc.entityList.get(i))
                      : ((FieldItem)sc.otherTop.values[i]));

                match = new MatchLocation(cn, cn.nameValue);
                LayoutBits.setModeTwo(match);
                ListOps.insertBefore(fieldScope, match);
                ListOps.insertBefore(fieldScope, new ScaledWidthRule(0));
                ListOps.insertBefore(fieldScope, new ConstantNode(": "));
                // Shows the type taken from ownerName after the ": ", styled 12 with the name.
                ListOps.insertBefore(fieldScope, typeName(cn.ownerName));
                ListOps.insertBefore(fieldScope, new ConstantNode("  "));
                    ListOps.insertBefore(fieldScope, new ScaledWidthRule(0));

                for (LayoutNode n = match; n != fieldScope; n = n.nextNode())
                {
                    LayoutBits.setSlotB(n, 12);
                }

                ListOps.insertBefore(fieldScope, classNameNode(cn.getItem()));

                ListOps.insertBefore(fieldScope, new ChainNode(false));
                LayoutBits.setSlotB(fieldScope.prevNode(), 13);
            }

            if (difference > 0)
            {
                ListOps.insertBefore(
                  fieldScope, new NamedNode("< " + Integer.toString(difference)
                                   + " more... >"));
                ListOps.insertBefore(fieldScope, new ChainNode(false));
            }
        }

        return top;
    }

    public static LayoutNode typeName(XString typeName)
    {
        return typeNameWithDims(typeName, 0);
    }

    /**
     * Appends one "[]" per dimension reported by argumentSize at this index to the base text from
     * argumentType. For example, a count of 2 with base text int gives int[][]. A null descriptor
     * yields "void" without consulting DescriptorTypes.
     */
    public static LayoutNode typeNameWithDims(XString typeName, int index)
    {
        if (typeName == null) return new ConstantNode(VOID_TYPE);

        int numdims = DescriptorTypes.argumentSize(typeName, index);
        XString partial_type = DescriptorTypes.argumentType(typeName, index);

        while (numdims-- > 0) partial_type = partial_type.concat(ARRAY_SUFFIX);
        return new ConstantNode(partial_type);
    }

    /**
     * Returns the head "(" node of a stand-alone chain ending in ")". Each argument is followed by
     * ", " and a wrap rule except the last. Three arguments give ( a , b , c ), and zero arguments
     * give just "()".
     */
    public static LayoutNode methodSignatureNode(XString methodSignature)
    {
        ConstantNode signature = new ConstantNode("(");
        ConstantNode signEnd = new ConstantNode(")");
        ListOps.insertAfter(signature, signEnd);

        int nargs = DescriptorTypes.argumentCount(methodSignature);

        for (int i = 0; i < nargs; ++i)
        {
            ListOps.insertBefore(
                signEnd, typeNameWithDims(methodSignature, i));
            if (i < nargs-1)
            {
                ListOps.insertBefore(signEnd, new ConstantNode(", "));
                ListOps.insertBefore(signEnd, new ScaledWidthRule(0));
            }
        }

        return signature;
    }

    /**
     * Returns null when the class or either of its names is missing. Otherwise it returns the
     * first node of a chain of package parts and wrap rules ending in the simple name.
     */
    private LayoutNode classNameNode(ClassInfo classinfo)
    {
        if ((classinfo == null) || (classinfo.qualifiedName == null) || (classinfo.simpleName == null))
        {
            return null;
        }

        XString classPath = classinfo.qualifiedName;
        ConstantNode last_name = new ConstantNode(classinfo.simpleName);
        LayoutNode first_name = last_name;

        // For "a.b.C" the first pass takes substring(0, 2) = "a." and the second takes "b.",
        // because the third argument is a length (end + 1 - start). The chain becomes "a.", rule,
        // "b.", rule, "C". The last segment comes from simpleName, not from classPath.
        int start = 0;
        int end = classPath.indexOf('.', 0);

        // each name part goes in front of the simple name, separated by a wrap point
        while (end != -1)
        {
            ScaledWidthRule vwrap = new ScaledWidthRule(0);
            ListOps.insertBefore(last_name, vwrap);
            // Each new part is inserted after the parts before it, and first_name keeps the first,
            // so the returned node is always the first part of the chain.
            ListOps.insertBefore(vwrap,
                new ConstantNode(
                   CharString.substring(
                       classPath, start, end + 1 - start)));
            if (first_name == last_name) first_name = vwrap.prevNode();
            start = end + 1;
            end = classPath.indexOf('.', end + 1);
        }

        return first_name;
    }


    /**
     * Builds the alternate name preceded, when an owner exists, by the owner's location chain,
     * then "/", then a rule. It returns the head of that stand-alone chain.
     */
    private LayoutNode pathNode(CacheItem classpath)
    {
        if (classpath == null) return null;

        LayoutNode path = new ConstantNode(classpath.getAltName());

        if (classpath.owner != null)
        {
            ListOps.insertBefore(path, new ConstantNode("/"));
            ListOps.insertBefore(path, new ScaledWidthRule(0));
            // path.prevNode().prevNode() is the "/" just inserted, so the location chain lands in
            // front of the separator.
            ListOps.insertBefore(path.prevNode().prevNode(), locationNode(classpath.owner));
        }

        // Walks back from the alternate name to the head through prevNode. This relies on the
        // chain not yet being linked into the results, otherwise the walk would run into earlier
        // lines.
        int path_mode = 13;
        LayoutBits.setSlotB(path, path_mode);

        // nodes already styled 14 keep their style
        while (path.prevNode() != null)
        {
            path = path.prevNode();

            if (LayoutBits.getSlotB(path) != 14)
                LayoutBits.setSlotB(path, path_mode);
        }

        return path;
    }

    /**
     * Construct the location node that displays the class
     * path, followed by the source path and, for an item link,
     * the entry path within the file.
     */
    public static LayoutNode locationNode(Object location)
    {
        int path_mode = 0;
        IndexedFile loci;

        // First, retrieve the origin of the match
        if (location instanceof ItemLink)
          loci = ((ItemLink)location).getRoot();
        else
          loci = (IndexedFile)location;

        if (loci == null)
        {
            return new ConstantNode("<problem 7%%45: loci doesn't exist any more>");
        }

        // #1 add the class path; the parts are inserted before a placeholder node
        LayoutNode last_class_path_part 
              = new ConstantNode("STOP");
        
        int previous = 0;
        int slash = loci.filePath.indexOf('/', 0);

        // Each part keeps its trailing slash and is followed by a wrap rule. For example, "a/b/c"
        // gives "a/", rule, "b/", rule, "c".
        while (slash != -1)
        {
          ListOps.insertBefore(last_class_path_part,
            new ConstantNode(loci.filePath.substring(previous, slash + 1)));
          ListOps.insertBefore(last_class_path_part,
            new ScaledWidthRule(0));
          previous = slash + 1;
          slash = loci.filePath.indexOf('/', slash + 1);
        }

        ListOps.insertBefore(last_class_path_part,
          new ConstantNode(loci.filePath.substring(
            previous, loci.filePath.length())));

        // #2 add the source path

        if (loci.prefix != null)
        {
            ListOps.insertBefore(last_class_path_part,
              new ConstantNode("/"));
            ListOps.insertBefore(last_class_path_part,
              new ScaledWidthRule(0));
            previous = 0;
            slash = loci.prefix.indexOf('/', previous);

            while (slash != -1)
            {
              ListOps.insertBefore(
                last_class_path_part,
                new ConstantNode(loci.prefix.substring(previous, slash + 1)));
              ListOps.insertBefore(last_class_path_part, new ScaledWidthRule(0));
              previous = slash + 1;
              slash = loci.prefix.indexOf('/', slash + 1);
            }

            ListOps.insertBefore(
              last_class_path_part,
              new ConstantNode(loci.prefix.substring(previous, loci.prefix.length())));

            ListOps.insertBefore(last_class_path_part, new ScaledWidthRule(0));
        }

        // Records the last node of the class and source paths. The backward walk below switches to
        // style 14 from this node onward.
        LayoutNode filed = last_class_path_part.prevNode();
        ListOps.insertBefore(last_class_path_part, new ScaledWidthRule(0));

        if (location instanceof ItemLink)
        {
            // #3 add the entry path within the file
            XString file_part = ((ItemLink)location).getSuffix();
            previous = 0;

            if (file_part != null)
            {
                // The entry suffix starts with "/" and is split at slashes in the same way as the
                // paths above.
                ListOps.insertBefore(
                  last_class_path_part, new ConstantNode("/"));
                slash = file_part.indexOf('/', previous);
                while (slash != -1)
                {
                    ListOps.insertBefore(
                      last_class_path_part,
                      new ConstantNode(file_part.substring(
                        previous, slash + 1)));
                    ListOps.insertBefore(
                      last_class_path_part, new ScaledWidthRule(0));
                    previous = slash + 1;
                    slash = file_part.indexOf('/', slash + 1);
                }

                ListOps.insertBefore(
                  last_class_path_part,
                  new ConstantNode(file_part.substring(
                    previous, file_part.length())));
                ListOps.insertBefore(
                  last_class_path_part, new ScaledWidthRule(0));
            }
        }

        LayoutNode filep = last_class_path_part.prevNode();

        if (filep == null) return null;

        ListOps.unlink(last_class_path_part);

        // nodes up to the end of the class and source paths get style 14, the rest 13
        path_mode = 13;
        // With the suffix "x/y", the nodes "/", "x/", rule, "y" and the final rule are styled 13.
        // The trailing rule added after the recorded node is also 13. The recorded node and
        // everything before it are 14.
        if (filep == filed) path_mode = 14;
        LayoutBits.setSlotB(filep, path_mode);
        
        while (filep.prevNode() != null)
        {
            filep = filep.prevNode();

            if (filep == filed)
                path_mode = 14;
            
            LayoutBits.setSlotB(filep, path_mode);
        }

        return filep;
    }

    /**
     * The lower height bound is five text lines, and the current height is raised to it. For
     * example, with a line height of 16 the minimum is 80, so a height of 50 is reported as 80.
     */
    public void measure(Bounds maxes)
    {
        int the_width = getWidth();
        int the_height = getHeight();
        int min_height = 5 * getMetrics().lineHeight;

        if (the_height < min_height) the_height = min_height;
        maxes.setAll(0, min_height, the_width, the_height, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    protected void onDetach()
    {
    }

    public void layoutChildren(int width, int height)
    {
    }

    /**
     * Re-flows the paragraphs for the new width w first, then resets every visible FlagNode row to
     * style 13.
     */
    public void onBoundsChanged(int x, int y, int w, int h)
    {
        highlightLevel(w);

        for (LayoutNode row = getBranch().resetRow();
                 row != null; row = row.nextVisible())
        {
            if (row instanceof FlagNode)
            LayoutBits.setSlotB(row, 13);
        }
    }

    private boolean isMatchItem(LayoutNode node)
    {
        return node instanceof MatchLocation;
    }

    /**
     * Styles 1 to 6 mark header-line nodes written by buildResultsTree. Match lines use 9 to 12
     * and paths use 13 and 14, so those are not styled items.
     */
    private boolean isStyledItem(LayoutNode node)
    {
        int style = LayoutBits.getSlotB(node);

        return ((style == 1) || (style == 2)
              || (style == 3) || (style == 4)
              || (style == 5) || (style == 6));
    }

    /**
     * For a "more" line it walks back through visible nodes to the nearest ResultsGroup, which is
     * its own group's header because groups follow one another. For any other node it looks only
     * within that node's own line.
     */
    private ResultsGroup findGroupHeader(LayoutNode who)
    {
        if (who instanceof NamedNode)
        {
            while (who != null)
            {
                if (who instanceof ResultsGroup)
                    return (ResultsGroup)who;
                who = who.prevVisible();
            }

            return null;
        }

        LayoutNode first = who.firstInLine();
        LayoutNode last = who.lastInLine();
        LayoutNode cur = first;

        while (cur != null)
        {
            if (cur instanceof ResultsGroup)
            {
                return (ResultsGroup)cur;
            }
            else if (cur == last) break;
            cur = cur.nextVisible();
        }

        return null;
    }

    /*
     * Given any including node, find and return the target item to be
     * selected.
     */
    protected LayoutNode resolveTarget(LayoutNode center)
    {
        if (center == null)
        {
            return null;
        }

        // Hovering the path of a types line walks back from the line end, past the 13, 14 and 10
        // styled nodes, to the MatchLocation at the start of the line. On a header line the
        // trailing ChainNode is styled 3, so it is returned at once.
        LayoutNode first = center.firstInLine();
        LayoutNode last = center.lastInLine();
        LayoutNode cur = last;
        boolean top = false;

        /*
         * Walk backwards from the end of the line. Styled items only
         * count until the start of the line has been passed.
         */
        while (cur != null)
        {
            if (isMatchItem(cur) || (!top && isStyledItem(cur)) || (cur instanceof NamedNode))
            {
                return cur;
            }
            else if (cur == first) top = true;
            cur = cur.prevVisible();
        }

        return null;
    }

    /**
     * Predicate to identify if the given item can be selected.
     */
    protected boolean isSelectableCell(LayoutNode hintTry)
    {
        return isMatchItem(hintTry)
          || isStyledItem(hintTry)
          || (hintTry instanceof NamedNode);
    }

    protected boolean isSingleCellSelection()
    {
        return false;
    }

    protected Handle createSelectionHandle(LayoutNode center, int vposition)
    {
        return null;
    }

    protected Handle createHoverHandle(LayoutNode metahint, int vposition)
    {
        return null;
    }

    protected boolean canDragHoverHandle()
    {
        return true;
    }

    protected void onHoverHandleDragged(int mappedX, int mappedY)
    {
        // Opens only MatchLocation cells, converting the drag point to the parent's coordinates by
        // adding this view's x and y.
        if (selectedCell instanceof MatchLocation)
            ((JovView) findRootGroup()).delegate.openAt(((MatchLocation) selectedCell).toLocation(this), getX() + mappedX, getY() + mappedY);
    }

    /**
     * Writes slot A and sets flag eight, leaving slot B untouched. The role styles used by
     * isStyledItem and resolveTarget therefore survive highlighting.
     */
    protected void applyStyleRange(LayoutNode bounds, int style)
    {
        if (bounds == null) return;

        bounds.firstInLine();
        bounds.lastInLine();
        LayoutNode last = bounds;

        /*
         * A styled item gets the style itself; a match item passes
         * it on to the following nodes up to the next styled or
         * match item.
         */
        if (isStyledItem(bounds) || (bounds instanceof NamedNode))
        {
            LayoutNode cur = bounds;

            for (;;)
            {
                LayoutBits.setSlotA(cur, style);
                cur.setFlagEight(true);
                if (cur != last)
                    cur = cur.nextNode();
                else
                    break;
            }
        }
        else if (isMatchItem(bounds))
        {
            // From a MatchLocation the style covers the rest of its line, stopping at the next
            // match item or styled header node.
            LayoutNode cur = bounds;
            do {
                LayoutBits.setSlotA(cur, style);
                cur.setFlagEight(true);
                cur = cur.nextVisible();
            } while (cur != null && !isStyledItem(cur) && !isMatchItem(cur));
        }
    }

    private void clearStyleRange(LayoutNode bounds, int style) {}

    private LayoutNode resolveHint(LayoutNode top)
    {
        LayoutBits.getSlotB(top);
        return null;
    }

    private LayoutNode resolveHintUnused(LayoutNode hintTry)
    {
        return null;
    }

    private boolean isResultStyle(int style)
    {
        return ((style == 7) || (style == 8)
          || (style == 10) || (style == 11)
          || (style == 12));
    }

    protected void markCellsSelected()
    {
        applyStyleRange(selectedCell, focusStyle);
    }


    protected void markCellsUnselected(LayoutNode originCell)
    {
        applyStyleRange(originCell, plainStyle);
    }

    public void onItemDetached(LayoutNode who)
    {
        Toolkit2.getInstance().setCursor(this.getSkin(), 0);
    }

    /**
     * Picks the cursor from the resolved target. A header or "more" line gets cursor 12 when its
     * group's total is positive and 13 otherwise. A match item gets cursor 5. Anything else,
     * including an unresolved target or a line with no group, gets 0.
     */
    public void setCenter(LayoutNode hinted)
    {
        Toolkit2 toolkit = Toolkit2.getInstance();
        LayoutNode position = resolveTarget(hinted);

        if (position == null)
        {
           toolkit.setCursor(getSkin(), 0);
        }
        else if (isStyledItem(position) || (position instanceof NamedNode))
        {
           ResultsGroup group = findGroupHeader(position);

           if (group == null)
           {
              toolkit.setCursor(getSkin(), 0);
           }
           else if (group.total > 0)
           {
              toolkit.setCursor(getSkin(), 12);
           }
           else
           {
              toolkit.setCursor(getSkin(), 13);
           }
        }
        else if (isMatchItem(position))
        {
           toolkit.setCursor(getSkin(), 5);
        }
        else
        {
           toolkit.setCursor(getSkin(), 0);
        }
    }

    public SearchResultsView(QueryVisualizerPanel params, FontSet fonts)
    {
        // Starts with an empty branch; displayResults later fills it through setContent.
        super(styles, new DecoratedBranch(null), font, fonts);

        this.searchOptions = params;
        this.moveTo(false, 0);
    }
}
