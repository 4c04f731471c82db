package app.match.search;

import app.view.HoverTracker;
import app.view.JovView;
import app.diagram.nodes.GroupedIntNode;
import app.board.input.Bounds;
import app.ui.style.FontSet;
import app.drag.Handle;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.javadoc.ParagraphLayout;
import app.javadoc.FlagNode;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.ScaledWidthRule;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.IndexedFile;
import app.tree.ItemLink;
import app.tree.MethodItem;
import app.tree.TreeNode;
import app.types.DescriptorTypes;
import app.list.ListOps;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;
import naja.table.CharString;
import naja.table.XString;

public class SearchTree extends BasePainter {

  final void showResults(
    SearchTool.SearchState results,
    boolean showPackages
  ) {
    // The tree is rebuilt from scratch on every call, with no sampling record, so each group
    // starts in its default state of showing a sample.
    DecoratedBranch tree = buildTree(results, showPackages);

    // Change the tree shown in the viewer.

    setContent(false, tree);
  }

  // -- Layout --------------------------

  public SearchTree(SearchPanel owner, FontSet fonts) {
    // The column colours and icon are static fields, so they are ready before this constructor
    // runs.
    super(columns, new DecoratedBranch(null), icon, fonts);
    this.owner = owner;
    moveTo(false, 0);
  }

  protected void clearContents() {
  }

  public void layoutChildren(int offset, int direction) {
  }

  /**
   * Re-lays out each top-level paragraph at the new paint height, then reinstalls the current tree
   * root so the new line breaks take effect.
   */
  private void notifyChildren(int paintHeight) {
    for (
     LayoutNode c = getBranch().resetRow();
     c != null;
     c = c.nextNode()
    ) {
      if (c instanceof ParagraphLayout)
        ((ParagraphLayout) c).layoutLineAt(this, paintHeight, 8);
    }
    setParentAndMoveAnimated(false, getBranch(), false);
  }

  /**
   * Paragraphs must be re-laid out before the marker slots are set. The marker pass walks visible
   * nodes, and which nodes are visible depends on that layout.
   */
  public void onBoundsChanged(int offset, int paintStart, int paintWidth, int paintHeight) {
    notifyChildren(paintHeight);
    for (
     LayoutNode c = getBranch().resetRow();
     c != null;
     c = c.nextVisible()
    ) {
      if (c instanceof FlagNode)
        LayoutBits.setSlotB(c, 13);
    }
  }

  /**
   * A group with more matches than this shows only a sample, followed by a "more" line.
   */
  static final int MAX_SHOWN = 10;
  /**
   * A remainder smaller than this is shown rather than hidden. For 12 matches, 10 plus the 2 left
   * over are all listed. For 20 matches, 10 are listed and "< 10 more... >" follows.
   */
  static final int SMALL_GROUP = 5;

  private final SearchPanel owner;

  // -- Tree construction --------------------

  private DecoratedBranch buildTree(
    SearchTool.SearchState results,
    boolean showPackages
  ) {
    return buildResultTree(results, showPackages, null, null);
  }

  /**
   * Builds one paragraph for the summary and then one block per non-empty result group. Group
   * kinds are 1 (named packages), 2 (anonymous packages), 5 (types), 6 (methods) and 7 (fields).
   * The record carries the expand or collapse level for the one group whose kind it names. All
   * other groups use level 0, the sample. Every insertion goes before the current tail node, so
   * content appears in the order it is added.
   */
  private DecoratedBranch buildResultTree(
    SearchTool.SearchState results,
    boolean showPackages,
    ResultsGroup record,
    HoverTracker cursorToken
  ) {
    // When a cursor token is given, this counter wraps to 0 after passing w. It does not change
    // what is built.
    int i = 0;
    int w = 200;

    // Create the node tree that will be built up to represent the matches.

    DecoratedBranch newRoot = new DecoratedBranch(null);
    // The tail is the insertion point for the root. Every top-level paragraph is inserted before
    // it.
    TailLink tail = newRoot.isLast();

    LayoutNode node;

    ParagraphLayout these = null;
    these = new ParagraphLayout(null, 0, false, false);
    ListOps.insertBefore(tail, these);
    these.setFlagEight(true);
    // From here on, node is the tail of the paragraph being filled. Nested lists swap it and
    // restore it afterwards.
    node = these.isLast();

    // The searched-file count is formatted with digit grouping before it goes into the summary
    // line.
    String total = GroupedIntNode.format(results.updateCount).toString();
    // A null target shows as empty text after the colon.
    String target = results.getTarget()==null ?
      "" :
      results.getTarget().toString();
    ListOps.insertBefore(node,
      new ConstantNode(
        "Searched through "+total+" files for entities matching: "+target
      )
    );

    ListOps.insertBefore(node, new ChainNode(false));
    ListOps.insertBefore(node, new ConstantNode(
      "Click over any of the found entities for: uses, source code, ..."
    ));
    // Only the hint line gets this mode. node.prevNode() is the ConstantNode just inserted.
    LayoutBits.setModeOne(node.prevNode());

    ListOps.insertBefore(node, new ChainNode(false));

    int nested = 0;
    if (showPackages) {
      // Groups with no matches add nothing at all, not even a header.
      if (results.nodeMatches.size() > 0) {
        int total_2 = results.nodeMatches.size();
        int showMax = Math.min(total_2, MAX_SHOWN);
        int more = total_2 - showMax;

        // Rather than hide only a few entries, show them all.

        if (more>0 && more<SMALL_GROUP) { showMax += more; more = 0; }

        // The category of entries we're now reporting.

        int n_2;
        n_2 = 1;

        // Level 2 lists every entry, level 1 lists none, otherwise a sample is shown.

        int level = record!=null && record.kind == n_2 ? record.level : 0;

        if (level == 2){
          showMax = total_2;
          more = 0;
        }
        else if (level == 1) {
          showMax = 0;
          more = total_2;
        }

        // The header stores its level and total, so a later click on it can decide whether to
        // expand or collapse the group.
        ResultsGroup start = new ResultsGroup("Named Packages:", n_2, level, total_2, more);

        // The entire list is shown sorted.

        if (level == 2) results.nodeMatches.sort(results.nodeComparator, results.resultCache);

        ListOps.insertBefore(node, new ChainNode(false));

        ListOps.insertBefore(node, start);
        ListOps.insertBefore(node, new GroupedIntNode(results.firstCount));

        ListOps.insertBefore(node, new ChainNode(false));
        // Walks back from the node before the closing ChainNode to the opening one, so the header
        // and its count get the group's kind slot. isKindNode relies on slots 1 to 6 to find
        // headers.
        for (
          LayoutNode headerPart = node.prevNode().prevNode();
          !(headerPart instanceof ChainNode);
          headerPart = headerPart.prevNode()
        ) {
          LayoutBits.setSlotB(headerPart, 3);
        }
        // The closing ChainNode takes the kind slot too, which keeps it selectable as part of the
        // header row.
        LayoutBits.setSlotB(node.prevNode(), 3);

        if (showPackages) {
          // The outer insertion point is saved here, so the next group's header lands after this
          // list and not inside it.
          LayoutNode list_2 = node;

          these = new ParagraphLayout(null, nested, false, true);
          ListOps.insertBefore(node, these);

          these.setFlagEight(true);
          node = these.isLast();

          for (int index = 0; index < showMax; index++) {
            if (cursorToken!=null && ++i > w) { i = 0; }

            // Add the entity link followed by its details.

            TreeNode match = level == 2 ?
              (TreeNode) results.nodeMatches.get(index) :
              (TreeNode) results.sortedNodes.vals[index];
            LayoutNode label = new MatchLocation(match,match.getName());
            ConstantNode code = new ConstantNode( match.getHandle() );

            LayoutBits.setModeTwo(label);
            ListOps.insertBefore(node, label);
            ListOps.insertBefore(node, new ConstantNode("  "));
            ListOps.insertBefore(node, new ScaledWidthRule(0));
            ListOps.insertBefore(node, code);

            int maxMark = 9;

            // Decorate the paragraph type.

            int hexPaint = maxMark;
            // Marks every node from the label up to the insertion point, which covers the whole
            // row added so far, with the entry slot for this kind. Packages use 9, types 10,
            // methods 11 and fields 12.
            for(
              LayoutNode entry = label;
              entry!=node;
              entry = entry.nextNode()
            ) {
              LayoutBits.setSlotB(entry, hexPaint);
            }

            // Add a line for the next printed entity.

            ListOps.insertBefore(node, new ChainNode(false));
            // The row-ending ChainNode gets slot 13. That keeps it out of the kind slots, so it is
            // never mistaken for a header.
            LayoutBits.setSlotB(node.prevNode(), 13);
          }

          // Take care of any entities we don't show on the listing.

          if (more>0) {
            // This NamedNode is selectable, and clicking it expands the group through
            // findResultHeader.
            ListOps.insertBefore(node, new NamedNode("< "+Integer.toString(more)+" more... >"));
            ListOps.insertBefore(node, new ChainNode(false));
          }
          node = list_2;
        }
      }
      if (results.ownedNodeMatches.size() > 0) {
        int total_3 = results.ownedNodeMatches.size();
        int showMax_2 = Math.min(total_3, MAX_SHOWN);
        int more_2 = total_3 - showMax_2;

        // Rather than hide only a few entries, show them all.

        if (more_2>0 && more_2<SMALL_GROUP) { showMax_2 += more_2; more_2 = 0; }

        // The category of entries we're now reporting.

        int n_3;
        n_3 = 2;

        // Level 2 lists every entry, level 1 lists none, otherwise a sample is shown.

        int level_2 = record!=null && record.kind == n_3 ? record.level : 0;

        if (level_2 == 2){
          showMax_2 = total_3;
          more_2 = 0;
        }
        else if (level_2 == 1) {
          showMax_2 = 0;
          more_2 = total_3;
        }

        ResultsGroup start_2 = new ResultsGroup("Anonymous Packages:", n_3, level_2, total_3, more_2);

        // The entire list is shown sorted.

        if (level_2 == 2) results.ownedNodeMatches.sort(results.nodeComparator, results.resultCache);

        ListOps.insertBefore(node, new ChainNode(false));

        ListOps.insertBefore(node, start_2);
        ListOps.insertBefore(node, new GroupedIntNode(results.secondCount));

        ListOps.insertBefore(node, new ChainNode(false));
        for (
          LayoutNode headerPart_2 = node.prevNode().prevNode();
          !(headerPart_2 instanceof ChainNode);
          headerPart_2 = headerPart_2.prevNode()
        ) {
          LayoutBits.setSlotB(headerPart_2, 3);
        }
        LayoutBits.setSlotB(node.prevNode(), 3);

        if (showPackages) {
          LayoutNode list_3 = node;

          these = new ParagraphLayout(null, nested, false, true);
          ListOps.insertBefore(node, these);

          these.setFlagEight(true);
          node = these.isLast();

          for (int index_2 = 0; index_2 < showMax_2; index_2++) {
            if (cursorToken!=null && ++i > w) { i = 0; }

            // Add the entity link followed by its details.

            TreeNode match_2 = level_2 == 2 ?
              (TreeNode) results.ownedNodeMatches.get(index_2) :
              (TreeNode) results.sortedOwnedNodes.vals[index_2];
            LayoutNode label_2 = new MatchLocation(match_2,match_2.getName());
            ConstantNode code_2 = new ConstantNode( match_2.getHandle() );

            LayoutBits.setModeTwo(label_2);
            ListOps.insertBefore(node, label_2);
            ListOps.insertBefore(node, new ConstantNode("  "));
            ListOps.insertBefore(node, new ScaledWidthRule(0));

            int maxMark_2 = 9;

            // Decorate the paragraph type.

            int hexPaint_2 = maxMark_2;
            for(
              LayoutNode entry_2 = label_2;
              entry_2!=node;
              entry_2 = entry_2.nextNode()
            ) {
              LayoutBits.setSlotB(entry_2, hexPaint_2);
            }

            // Added after the marking, so the location keeps its own slots.

            ListOps.insertBefore(node, locusNode(match_2.owner));

            // Add a line for the next printed entity.

            ListOps.insertBefore(node, new ChainNode(false));
            LayoutBits.setSlotB(node.prevNode(), 13);
          }

          // Take care of any entities we don't show on the listing.

          if (more_2>0) {
            ListOps.insertBefore(node, new NamedNode("< "+Integer.toString(more_2)+" more... >"));
            ListOps.insertBefore(node, new ChainNode(false));
          }
          node = list_3;
        }
      }
      if (results.classMatches.size() > 0) {
        int total_4 = results.classMatches.size();
        int showMax_3 = Math.min(total_4, MAX_SHOWN);
        int more_3 = total_4 - showMax_3;

        // Rather than hide only a few entries, show them all.

        if (more_3>0 && more_3<SMALL_GROUP) { showMax_3 += more_3; more_3 = 0; }

        // The category of entries we're now reporting.

        int n_4;
        n_4 = 5;

        // Level 2 lists every entry, level 1 lists none, otherwise a sample is shown.

        int level_3 = record!=null && record.kind == n_4 ? record.level : 0;

        if (level_3 == 2){
          showMax_3 = total_4;
          more_3 = 0;
        }
        else if (level_3 == 1) {
          showMax_3 = 0;
          more_3 = total_4;
        }

        ResultsGroup start_3 = new ResultsGroup("Types:", n_4, level_3, total_4, more_3);

        // The entire list is shown sorted.

        if (level_3 == 2) results.classMatches.sort(results.classComparator, results.resultCache);

        ListOps.insertBefore(node, new ChainNode(false));

        ListOps.insertBefore(node, start_3);
        ListOps.insertBefore(node, new GroupedIntNode(results.fifthCount));

        ListOps.insertBefore(node, new ChainNode(false));
        for (
          LayoutNode headerPart_3 = node.prevNode().prevNode();
          !(headerPart_3 instanceof ChainNode);
          headerPart_3 = headerPart_3.prevNode()
        ) {
          LayoutBits.setSlotB(headerPart_3, 4);
        }
        LayoutBits.setSlotB(node.prevNode(), 4);

        if (showPackages) {
          LayoutNode list_4 = node;

          these = new ParagraphLayout(null, nested, false, true);
          ListOps.insertBefore(node, these);

          these.setFlagEight(true);
          node = these.isLast();

          for (int index_3 = 0; index_3 < showMax_3; index_3++) {
            if (cursorToken!=null && ++i > w) { i = 0; }

            // Add the entity link followed by its details.

            ClassInfo match_3 = level_3 == 2 ?
              (ClassInfo) results.classMatches.get(index_3) :
              (ClassInfo) results.sortedClasses.vals[index_3];
            // Types are labelled by simple name. The package path follows after the marking.
            LayoutNode label_3 = new MatchLocation(match_3,match_3.simpleName);

            LayoutBits.setModeTwo(label_3);
            ListOps.insertBefore(node, label_3);
            ListOps.insertBefore(node, new ConstantNode(" "));
            ListOps.insertBefore(node, new ScaledWidthRule(0));
            // The keyword is omitted when the type is neither an interface nor a class.
            if(match_3.isInterface()) ListOps.insertBefore(node, new ConstantNode("interface"));
            else if(match_3.isClass()) ListOps.insertBefore(node, new ConstantNode("class"));
            ListOps.insertBefore(node, new ConstantNode("  "));
            ListOps.insertBefore(node, new ScaledWidthRule(0));

            int maxMark_3 = 10;

            // Decorate the paragraph type.

            int hexPaint_3 = maxMark_3;
            for(
              LayoutNode entry_3 = label_3;
              entry_3!=node;
              entry_3 = entry_3.nextNode()
            ) {
              LayoutBits.setSlotB(entry_3, hexPaint_3);
            }

            // Added after the marking, so the package keeps its own slots.

            ListOps.insertBefore(node, packageNode( match_3.getBinding() ));

            // Add a line for the next printed entity.

            ListOps.insertBefore(node, new ChainNode(false));
            LayoutBits.setSlotB(node.prevNode(), 13);
          }

          // Take care of any entities we don't show on the listing.

          if (more_3>0) {
            ListOps.insertBefore(node, new NamedNode("< "+Integer.toString(more_3)+" more... >"));
            ListOps.insertBefore(node, new ChainNode(false));
          }
          node = list_4;
        }
      }
      if (results.methodMatches.size() > 0) {
        int total_5 = results.methodMatches.size();
        int showMax_4 = Math.min(total_5, MAX_SHOWN);
        int more_4 = total_5 - showMax_4;

        // Rather than hide only a few entries, show them all.

        if (more_4>0 && more_4<SMALL_GROUP) { showMax_4 += more_4; more_4 = 0; }

        // The category of entries we're now reporting.

        int n_5;
        n_5 = 6;

        // Level 2 lists every entry, level 1 lists none, otherwise a sample is shown.

        int level_4 = record!=null && record.kind == n_5 ? record.level : 0;

        if (level_4 == 2){
          showMax_4 = total_5;
          more_4 = 0;
        }
        else if (level_4 == 1) {
          showMax_4 = 0;
          more_4 = total_5;
        }

        ResultsGroup start_4 = new ResultsGroup("Methods:", n_5, level_4, total_5, more_4);

        // The entire list is shown sorted.

        if (level_4 == 2) results.methodMatches.sort(results.methodComparator, results.resultCache);

        ListOps.insertBefore(node, new ChainNode(false));

        ListOps.insertBefore(node, start_4);
        ListOps.insertBefore(node, new GroupedIntNode(results.sixthCount));

        ListOps.insertBefore(node, new ChainNode(false));
        for (
          LayoutNode headerPart_4 = node.prevNode().prevNode();
          !(headerPart_4 instanceof ChainNode);
          headerPart_4 = headerPart_4.prevNode()
        ) {
          LayoutBits.setSlotB(headerPart_4, 5);
        }
        LayoutBits.setSlotB(node.prevNode(), 5);

        if (showPackages) {
          LayoutNode list_5 = node;

          these = new ParagraphLayout(null, nested, false, true);
          ListOps.insertBefore(node, these);

          these.setFlagEight(true);
          node = these.isLast();

          for (int index_4 = 0; index_4 < showMax_4; index_4++) {
            if (cursorToken!=null && ++i > w) { i = 0; }

            // Add the entity link followed by its details.

            MethodItem match_4 = level_4 == 2 ?
              (MethodItem) results.methodMatches.get(index_4) :
              (MethodItem) results.sortedMethods.vals[index_4];
            LayoutNode label_4 = new MatchLocation(match_4,match_4.nameValue);

            LayoutBits.setModeTwo(label_4);
            ListOps.insertBefore(node, label_4);
            // The parameter list is a chain headed by "(" and is marked with the label as one row.
            ListOps.insertBefore(node, parameterList(match_4.parameterType));
            ListOps.insertBefore(node, new ScaledWidthRule(0));
            ListOps.insertBefore(node, new ConstantNode(": "));

            ListOps.insertBefore(node, setHeader( match_4.returnType ));
            ListOps.insertBefore(node, new ConstantNode("  "));
            ListOps.insertBefore(node, new ScaledWidthRule(0));

            int maxMark_4 = 11;

            // Decorate the paragraph type.

            int hexPaint_4 = maxMark_4;
            for(
              LayoutNode entry_4 = label_4;
              entry_4!=node;
              entry_4 = entry_4.nextNode()
            ) {
              LayoutBits.setSlotB(entry_4, hexPaint_4);
            }

            // The scope is added after the marking, so it keeps its own slot.
            ListOps.insertBefore(node, classNode( match_4.getItem() ));

            // Add a line for the next printed entity.

            ListOps.insertBefore(node, new ChainNode(false));
            LayoutBits.setSlotB(node.prevNode(), 13);
          }

          // Take care of any entities we don't show on the listing.

          if (more_4>0) {
            ListOps.insertBefore(node, new NamedNode("< "+Integer.toString(more_4)+" more... >"));
            ListOps.insertBefore(node, new ChainNode(false));
          }
          node = list_5;
        }
      }
      if (results.fieldMatches.size() > 0) {
        int total_6 = results.fieldMatches.size();
        int showMax_5 = Math.min(total_6, MAX_SHOWN);
        int more_5 = total_6 - showMax_5;

        // Rather than hide only a few entries, show them all.

        if (more_5>0 && more_5<SMALL_GROUP) { showMax_5 += more_5; more_5 = 0; }

        // The category of entries we're now reporting.

        int n_6;
        n_6 = 7;

        // Level 2 lists every entry, level 1 lists none, otherwise a sample is shown.

        int level_5 = record!=null && record.kind == n_6 ? record.level : 0;

        if (level_5 == 2){
          showMax_5 = total_6;
          more_5 = 0;
        }
        else if (level_5 == 1) {
          showMax_5 = 0;
          more_5 = total_6;
        }

        ResultsGroup start_5 = new ResultsGroup("Fields:", n_6, level_5, total_6, more_5);

        // The entire list is shown sorted.

        if (level_5 == 2) results.fieldMatches.sort(results.fieldComparator, results.resultCache);

        ListOps.insertBefore(node, new ChainNode(false));

        ListOps.insertBefore(node, start_5);
        ListOps.insertBefore(node, new GroupedIntNode(results.seventhCount));

        ListOps.insertBefore(node, new ChainNode(false));
        for (
          LayoutNode headerPart_5 = node.prevNode().prevNode();
          !(headerPart_5 instanceof ChainNode);
          headerPart_5 = headerPart_5.prevNode()
        ) {
          LayoutBits.setSlotB(headerPart_5, 6);
        }
        LayoutBits.setSlotB(node.prevNode(), 6);

        if (showPackages) {
          // Like the other groups, this saves the outer insertion point. Here it is typed as a
          // TailLink, so node must be a TailLink at this point.
          TailLink root_3 = (TailLink) node;

          these = new ParagraphLayout(null, nested, false, true);
          ListOps.insertBefore(node, these);

          these.setFlagEight(true);
          node = these.isLast();

          for (int index_5 = 0; index_5 < showMax_5; index_5++) {
            if (cursorToken!=null && ++i > w) { i = 0; }

            // Add the entity link followed by its details.

            FieldItem match_5 = level_5 == 2 ?
              (FieldItem) results.fieldMatches.get(index_5) :
              (FieldItem) results.sortedFields.vals[index_5];
            LayoutNode label_5 = new MatchLocation(match_5,match_5.nameValue);
            LayoutBits.setModeTwo(label_5);
            ListOps.insertBefore(node, label_5);
            ListOps.insertBefore(node, new ScaledWidthRule(0));
            ListOps.insertBefore(node, new ConstantNode(": "));

            ListOps.insertBefore(node, setHeader( match_5.ownerName ));
            ListOps.insertBefore(node, new ConstantNode("  "));
            ListOps.insertBefore(node, new ScaledWidthRule(0));

            int maxMark_5 = 12;

            // Decorate the paragraph type.

            int hexPaint_5 = maxMark_5;
            for(
              LayoutNode entry_5 = label_5;
              entry_5!=node;
              entry_5 = entry_5.nextNode()
            ) {
              LayoutBits.setSlotB(entry_5, hexPaint_5);
            }

            ListOps.insertBefore(node, classNode( match_5.getItem() ));

            // Add a line for the next printed entity.

            ListOps.insertBefore(node, new ChainNode(false));
            LayoutBits.setSlotB(node.prevNode(), 13);
          }

          // Take care of any entities we don't show on the listing.

          if (more_5>0) {
            ListOps.insertBefore(node, new NamedNode("< "+Integer.toString(more_5)+" more... >"));
            ListOps.insertBefore(node, new ChainNode(false));
          }
          node = root_3;
        }
      }
    }
    return newRoot;
  }

  // -- Utilities. --------------------------------

  public static LayoutNode setHeader(XString typeFragment) {
    // The type at argument index 0 of the fragment.
    return typeNodeAt(typeFragment, 0);
  }

  /**
   * A null header yields "void". Otherwise the array depth returned for that argument is added as
   * "[]" suffixes, so a depth of 2 gives the base type followed by "[][]".
   */
  public static LayoutNode typeNodeAt(XString header, int index) {
    if (header == null) {
      return new ConstantNode(VOID_TYPE);
    }

    int dim = DescriptorTypes.argumentSize(header, index);
    XString type = DescriptorTypes.argumentType(header, index);

    // Add dimension array to class name
    while (dim-- > 0) { type = type.concat(ARRAY_SUFFIX); }

    return new ConstantNode(type);
  }

  private static final XString ARRAY_SUFFIX = XString.intern("[]");
  private static final XString VOID_TYPE = XString.intern("void");

  /**
   * Returns the "(" node, and the rest of the list follows it. With zero parameters the result is
   * "()". A comma and a wrap point go only between parameters, never after the last one.
   */
  public static LayoutNode parameterList(XString signature) {
    ConstantNode top = new ConstantNode("(");
    ConstantNode bottom = new ConstantNode(")");

    ListOps.insertAfter(top, bottom);

    int paramTotal = DescriptorTypes.argumentCount(signature);

    for (int param = 0; param < paramTotal; param++) {
      ListOps.insertBefore(bottom, typeNodeAt(signature, param));
      if (param < paramTotal - 1) {
        ListOps.insertBefore(bottom, new ConstantNode(", "));
        ListOps.insertBefore(bottom, new ScaledWidthRule(0));
      }
    }

    return top;
  }

  /**
   * Returns null if the item or either of its names is null. Each dot-terminated part of the
   * qualified name is inserted before the simple name, with a zero-width wrap rule in between.
   * The node returned is the first part.
   */
  private LayoutNode classNode(ClassInfo classItem) {
    if (classItem==null || classItem.qualifiedName==null || classItem.simpleName==null) { return null; }

    XString name = classItem.qualifiedName;
    ConstantNode tail = new ConstantNode(classItem.simpleName);
    LayoutNode head = tail;
    ScaledWidthRule intervalNode;

    int strPos = 0;

    intervalNode = null;
    int intPos = name.indexOf('.', strPos);

    // Put each part of the qualified name before the simple name, with a wrapping point between.

    while (intPos != -1) {

      // Create segment for text wrapping.

      ListOps.insertBefore(tail, intervalNode = new ScaledWidthRule(0));

      // Add the next package part.

      ListOps.insertBefore(intervalNode, new ConstantNode(CharString.substring(name, strPos, intPos+1-strPos)));
      if (head == tail) head = intervalNode.prevNode();

      strPos = intPos + 1; intPos = name.indexOf('.', strPos);
    }
    return head;
  }

  /**
   * Recurses through the owners. The owner's chain is inserted before the "/" so the outermost
   * package comes first, for example owner, "/", wrap rule, then this item's alt name. Nodes
   * already marked ROW_14 keep their slot, and all others get 13. Returns the first node of the
   * chain.
   */
  private LayoutNode packageNode(CacheItem packageItem) {
    if (packageItem == null) { return null; }

    int maxMark = 13;
    LayoutNode head = new ConstantNode(packageItem.getAltName());

    // Generate name for higher level packages.

    if (packageItem.owner != null) {
      ListOps.insertBefore(head, new ConstantNode("/"));
      ListOps.insertBefore(head, new ScaledWidthRule(0));
      ListOps.insertBefore(head.prevNode().prevNode(), locusNode(packageItem.owner));
    }
    LayoutBits.setSlotB(head, maxMark);
    while (head.prevNode() != null) {
      head = head.prevNode();
      if (LayoutBits.getSlotB( head ) != ROW_14) LayoutBits.setSlotB(head, maxMark);
    }
    return head;
  }

  public static LayoutNode locusNode(Object location) {
    IndexedFile locus;
    // An ItemLink is resolved to its root indexed file. Any other location must be an IndexedFile,
    // or the cast throws.
    if (location instanceof ItemLink)
      { locus = ((ItemLink) location).getRoot(); }
    else
      {
        locus = (IndexedFile) location;
      }  // Should be indexed file
    // A location with no file shows a fixed message instead of a path.
    if (locus == null) {
      return new ConstantNode( "<problem 7%%45: loci doesn't exist any more>" );
    }

    int strPos = 0;
    // This is a placeholder tail that lets every part be added with insertBefore. It is unlinked
    // before returning.
    LayoutNode head = new ConstantNode( "STOP" );

    // Generate file name parts with wrapping points.
    int intPos = locus.filePath.indexOf('/', strPos);
    // Splits the path at each '/' and keeps the slash on its segment, with a wrap point after each
    // one. For "a/b/c" this gives "a/", "b/", and finally "c".
    while (intPos != -1) {

      // Mark segment for text wrapping.

      ListOps.insertBefore(head,
        new ConstantNode(
          locus.filePath.substring(strPos, intPos+1)
        )
      );

      // Add invisible separator for line wrapping.

      ListOps.insertBefore(head, new ScaledWidthRule(0));

      strPos = intPos + 1;
      intPos = locus.filePath.indexOf('/', strPos);
    }
    ListOps.insertBefore(head,
      new ConstantNode(
        locus.filePath.substring(strPos, locus.filePath.length())
      )
    );

    // Append the prefix path, if any.
    strPos = 0;
    // The prefix comes after the file path, behind its own "/" and wrap point.
    if (locus.prefix != null) {
      ListOps.insertBefore(head, new ConstantNode("/"));
      ListOps.insertBefore(head, new ScaledWidthRule(0));
      intPos = locus.prefix.indexOf('/', strPos);
      while (intPos != -1) {

        // Mark segment for text wrapping.

        ListOps.insertBefore(head,
          new ConstantNode(
            locus.prefix.substring(strPos, intPos+1)
          )
        );

        // Add invisible separator for line wrapping.

        ListOps.insertBefore(head, new ScaledWidthRule(0));

        strPos = intPos + 1;
        intPos = locus.prefix.indexOf('/', strPos);
      }
      ListOps.insertBefore(head,
        new ConstantNode(
          locus.prefix.substring(strPos, locus.prefix.length())
        )
      );
      ListOps.insertBefore(head, new ScaledWidthRule(0));  // Separator for wrapping
    }

    // This is the last node of the file and prefix part. It and every node before it are marked
    // 14.
    LayoutNode protect = head.prevNode();

    // Append the link's own suffix path, if any.

    ListOps.insertBefore(head, new ScaledWidthRule(0));
    // Only an ItemLink has a suffix, and it is written after the protected part. Its nodes are
    // marked 13.
    if (location instanceof ItemLink) {
      XString field = ((ItemLink) location).getSuffix();

      strPos = 0;
      if (field != null) {
        ListOps.insertBefore(head, new ConstantNode("/"));
        intPos = field.indexOf('/', strPos);
        while (intPos != -1) {

          // Mark segment for text wrapping.

          ListOps.insertBefore(head,
            new ConstantNode(
              field.substring(strPos, intPos+1)
            )
          );

          // Add invisible separator for line wrapping.

          ListOps.insertBefore(head, new ScaledWidthRule(0));

          strPos = intPos + 1;
          intPos = field.indexOf('/', strPos);
        }
        ListOps.insertBefore(head,
          new ConstantNode(
            field.substring(strPos, field.length())
          )
        );
        ListOps.insertBefore(head, new ScaledWidthRule(0));  // Separator for wrapping
      }
    }

    // Drop the placeholder head; marking starts at the last real node.

    LayoutNode node = head.prevNode();
    // If the placeholder has no predecessor, nothing was added and null is returned.
    if (node == null) { return null; }
    else { ListOps.unlink(head); }

    int paint = 13;
    if (node == protect) { paint = 14; }  // From the protected node on, slot 14 is used
    LayoutBits.setSlotB(node, paint);

    // Mark the remaining nodes back to the first one.

    while (node.prevNode() != null) {
      node = node.prevNode();
      if (node == protect) { paint = 14; }  // From the protected node on, slot 14 is used
      LayoutBits.setSlotB(node, paint);
    }

    return node;
  }

  // -- Sizing, selection and dragging ---------------------

  public void measure(Bounds measure) {

    // Find window paint width and height.

    int paintWidth = getWidth();
    int paintHeight = getHeight();
    // This sets a minimum height of five lines. With a line height of 16, that is 80. The paint
    // height is raised to this value when it is smaller.
    int fontHeight = 5*getMetrics().lineHeight;  // Minimum height: five lines.

    measure.setAll(
      0, fontHeight,
      paintWidth, paintHeight<fontHeight ? fontHeight : paintHeight,
      Integer.MAX_VALUE, Integer.MAX_VALUE
    );
  }

  private boolean isEntity(LayoutNode node) {
    return node instanceof MatchLocation;
  }

  /**
   * Slots 1 to 6 are kinds. Group headers use 3 to 6.
   */
  private boolean isKindNode(LayoutNode node) {
    int markSlot = LayoutBits.getSlotB(node);

    switch(markSlot) {
      case 1: case 2: case 3: case 4: case 5: case 6: return true;
      default: return false;
    }
  }

  /**
   * A "more" line has no header on its own row, so the search walks back through the visible nodes
   * to the nearest ResultsGroup. For any other node, only the node's own line is searched. The
   * last node of the line is checked after the loop.
   */
  private ResultsGroup findResultHeader(LayoutNode node) {
    if (node instanceof NamedNode) {
      while (node != null) {
        if (node instanceof ResultsGroup) return (ResultsGroup)node;
        else node = node.prevVisible();
      }
      return null;
    }

    LayoutNode firstInLine = node.firstInLine();
    LayoutNode iter = firstInLine;

    LayoutNode stopNode = node.lastInLine();

    while (iter != null && iter != stopNode) {
      if (iter instanceof ResultsGroup) return (ResultsGroup)iter;
      else iter = iter.nextVisible();
    }
    if (iter instanceof ResultsGroup) return (ResultsGroup)iter;

    return null;
  }

  /**
   * Scans the line backwards from its end. Once the scan moves past the first node of the line,
   * kind nodes from earlier lines no longer count, but entities and "more" lines still do.
   */
  protected LayoutNode findSelectableCell(LayoutNode node) {
    if (node == null) {
      return null;
    }
    LayoutNode firstInLine = node.firstInLine();
    node = node.lastInLine();
    boolean head = false;

    while (node != null) {
      if (            // Found any kind or entity segment for searched paragraph.

         isEntity(node)
         || (!head && isKindNode(node))
         || node instanceof NamedNode
      ) {
        return node;
      }
      if (node == firstInLine) {
        head = true;
      }
      node = node.prevVisible();
    }
    return null;
  }

  protected boolean isSelectableCell(LayoutNode node) {
    return isEntity(node)
      || isKindNode(node)
      || node instanceof NamedNode;
  }

  protected boolean isSingleCellSelection() {
    return false;
  }

  protected Handle createSelectionHandle(LayoutNode node, int y) {
    return null;
  }

  protected Handle createHoverHandle(LayoutNode node, int y) {
    return null;
  }

  protected boolean canDragHoverHandle() {
    return true;
  }

    /**
     * A click on an entity opens its popup at the pointer. A click on a header or a "more" line
     * reruns the search and rebuilds the tree. A group with matches is expanded to level 2, and an
     * empty one is collapsed to level 1.
     */
    protected void onHoverHandleDragged(int x, int y) {
      if(selectedCell instanceof MatchLocation){
        ((JovView)findRootGroup()).delegate.openAt( ((MatchLocation)selectedCell).toLocation(this), getX()+x, getY()+y);
      }
      else if (  // Found any kind or entity segment for searched paragraph.

         isKindNode(selectedCell)
         || selectedCell instanceof NamedNode
      ) {
        ResultsGroup header = findResultHeader(selectedCell);
        if (header!=null) {
          // Above 500 matches, the cursor is cleared for the rebuild and the font size is reset
          // afterwards.
          boolean isHeavyWeight = header.total > 500;
          HoverTracker cursor = null;
          if (isHeavyWeight) {
             cursor = ((JovView)findRootGroup()).delegate.getHoverTracker();
          }
          ResultsGroup record = header.total>0 ?
            new ResultsGroup(null,header.kind,2,-1,-1) :
            new ResultsGroup(null,header.kind,1,-1,-1);
          // The old top is passed back in so the view keeps its position after the rebuild.
          int oldTop = getScrollY();
          setParentAndMoveAt(false, buildResultTree(SearchTool.searchWith(owner.owner.path, cursor), true, record, cursor), oldTop);
          ((JovView)findRootGroup()).getDisplayable().syncCanvasSize();
          ((JovView)findRootGroup()).getDisplayable().paintSkin();
          if (isHeavyWeight) {
            ((JovView)findRootGroup()).delegate.popDepth();
          }
          refreshSelection();
        }
      }
    }

  /**
   * For a kind or "more" node, last equals node, so only that node is styled. For an entity, the
   * style runs along the visible nodes until the next kind or entity.
   */
  protected void setStyle(LayoutNode node, int style) {
    if (node == null) {
      return;
    }
    // These results are discarded, so the calls have no effect on the range styled below.
    node.firstInLine();
    node.lastInLine();
    LayoutNode last = node;

    // Apply the style to the kind cell or header of the result group.

    if (  // Found any kind or entity segment for searched paragraph.

       isKindNode(node)
       || node instanceof NamedNode
    ) {
      LayoutNode first = node;

      while (true) {
        LayoutBits.setSlotA(first, style);
        first.setFlagEight(true);
        if (first == last) { return; }
        first = first.nextNode();
      }
    }

    // Apply style up to the next kind or entity node.

    if (isEntity(node)) {
      do {
        LayoutBits.setSlotA(node, style);
        node.setFlagEight(true);
        node = node.nextVisible();
      } while (node != null && !isKindNode(node) && !isEntity(node));
      return;
    }
  }

  private void clearStyle(LayoutNode node, int mark) { }

  private LayoutNode findParent(LayoutNode node) {
    LayoutBits.getSlotB(node);
    return null;
  }

  private LayoutNode findSibling(LayoutNode node) {
    return null;
  }

  private boolean isTypeKind(int markSlot) {
    switch(markSlot) {
      case 7: case 8: case 10: case 11: case 12: return true;
      default: return false;
    }
  }

  protected void markCellsSelected() {
    setStyle( selectedCell, selectStyle);
  }

  protected void markCellsUnselected(LayoutNode node) {
    setStyle ( node, hoverStyle);
  }

  // Sets the skin's appearance for the selectable cell at the node.

  public void setCenter(LayoutNode selectedCell) {
    Toolkit2 appearance = Toolkit2.getInstance();

    selectedCell = findSelectableCell( selectedCell );
    // A position with no selectable cell resets the skin appearance to 0.
    if ( selectedCell==null ) { appearance.setCursor( getSkin(), 0); return; }

    if (  // Found any kind or entity selection reference for the searched match.

       isKindNode( selectedCell)
       || ( selectedCell instanceof NamedNode )
    ) {
      ResultsGroup header = findResultHeader(selectedCell);
      if (header==null) { appearance.setCursor( getSkin(), 0); return; }

      // Headers of groups with matches get appearance 12, and empty ones get 13.
      appearance.setCursor(
        getSkin(), header.total>0 ? 12 : 13
      );
      return;
    }
    if (isEntity(selectedCell)) {
      appearance.setCursor( getSkin(), 5 ); return;
    }
    else {
      appearance.setCursor( getSkin(), 0);
    }
  }

  // Releases what the Toolkit2 holds for the skin.

  public void onItemDetached(LayoutNode node) {
    // Called on detach, so the skin's hold is released whichever node is detached.
    Toolkit2.getInstance().setCursor( getSkin(), 0 );
  }



  protected static int hoverStyle = ToolbarTheme.slotZero, headerStyle = ToolbarTheme.slotThree;
  protected static int groupStyle = ToolbarTheme.slotFour, selectStyle = ToolbarTheme.slotOne;

  // -- Color initialization. -----------------------------

  static final ColorSpec icon = ColorSpec.WHITE.blend(ColorSpec.ACCENT, 6);
  /**
   * Built once from the static icon colour and shared by every instance.
   */
  private static ColorSet[] columns = ToolbarTheme.buildToolbarRows(icon);
  private static ToolbarTheme defaultTheme;

  private static final int MODE_A = 1;

  private static final int ROW_14 = 14;
  private static final int ROW_15 = 15;
  private static final int ROW_16 = 16;

  private static final int MODE_B = 1;
}
