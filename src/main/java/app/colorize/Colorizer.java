/*
 * Assigns paint levels (slot B) and mode bits to the visible layout nodes of a source view, and
 * builds the color sets those levels index into. colorizeWire picks the node range of a branch and
 * passes it to colorizeRange, which runs colorizeNets forward. colorizeNets walks visible nodes
 * and paints a styled range from each group head to its closing sibling with paintRange or
 * paintRangeWithPorts. It keeps a running width so grouped comment runs are painted only right of
 * their start column, and it traces this, super and parameter references through the shared static
 * LISTENER. createStyles builds plain, selection and greyed color sets whose levels are keyed by
 * the same PAINT_ constants that the walk stores in slot B.
 */
package app.colorize;

import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.AbstractLink;
import app.text.core.Spacer;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.query.WalkListener;
import app.ui.style.FontSet;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.Theme;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.DocTag;
import app.tree.FormalParamNode;
import app.tree.Item;
import app.tree.Leaf;
import app.tree.SyntaxNode;
import app.tree.Token;
import app.tree.TreeAdapter;
import app.types.TypeRelation;
import app.board.input.Widget;
import app.view.AppFiles;
import app.view.JovView;
import app.view.Launcher;
import naja.awt.ColorSpec;
import naja.table.XString;
import naja.buffer.ObjectList;

public class Colorizer {

    /**
     * Paper tinted toward SHADE at weight 1.
     */
    public static final ColorSpec BACKGROUND = ColorSpec.PAPER.blend(ColorSpec.SHADE, 1);

    /**
     * Each PAINT_ value is both a slot B level written by LayoutBits.setSlotB and a level index
     * passed to ColorSet.setLevel in createStyle. Paired _A/_B values travel together:
     * paintRangeWithPorts receives an _A as portMode and the matching _B as mode.
     */
    static final int PAINT_WIRE_A = 5;
    static final int PAINT_WIRE_B = 6;
    static final int PAINT_PORT_A = 7;
    static final int PAINT_PORT_B = 8;
    static final int PAINT_NET_A = 9;
    static final int PAINT_NET_B = 10;
    static final int PAINT_GATE_A = 11;
    static final int PAINT_GATE_B = 12;
    static final int PAINT_BUS_A = 13;
    static final int PAINT_BUS_B = 14;
    static final int PAINT_LABEL_A = 15;
    static final int PAINT_LABEL_B = 16;
    static final int PAINT_JOIN_A = 17;
    static final int PAINT_JOIN_B = 18;
    static final int PAINT_TAP_A = 19;
    static final int PAINT_TAP_B = 20;
    static final int PAINT_CROSS_A = 21;
    static final int PAINT_CROSS_B = 22;
    static final int PAINT_DOT_A = 23;
    static final int PAINT_DOT_B = 24;
    static final int PAINT_SPLIT_A = 25;
    static final int PAINT_SPLIT_B = 26;
    static final int PAINT_MERGE_A = 27;
    static final int PAINT_MERGE_B = 28;
    static final int PAINT_ERROR = 30;

    static int pendingCount = 0;

    static final int MODE_PLAIN = 1;
    static final int MODE_HIGHLIGHT = 2;

    // shared result collector for reference tracing
    private static final WalkListener LISTENER = new WalkListener();

    /**
     * Sets slot B to mode on each node from start through end, stepping by nextVisible.
     */
    private static void paintRange(int mode, LayoutNode start, LayoutNode end) {
        boolean keepGoing = false;
        LayoutNode t = start;
        // Walks forward from start until end is painted; end must be reachable through
        // nextVisible or the loop never stops.
        while (true) {
            // keepGoing is raised at a ChainNode and stays raised only while the current node is a
            // Spacer. A ChainNode that is a Spacer, and the Spacers right after it, are passed
            // over unpainted. The first non-Spacer clears the flag and is painted, and end is
            // matched only on a painted node.
            if (t instanceof ChainNode)
                keepGoing = true;
            if (keepGoing && (t instanceof Spacer == false))
                keepGoing = false;
            if (keepGoing == false) {
                LayoutBits.setSlotB(t, mode);
                if (t == end)
                    break;
            }
            t = t.nextVisible();
        }
    } // end paintRange

    /**
     * Same forward walk and skipping as paintRange, but SyntaxNodes also get a mode bit chosen by
     * isPassive, and nodes of kinds one to nine, other than kind eight, take portMode in place of
     * mode.
     */
    private static void paintRangeWithPorts(int portMode, int mode, LayoutNode start, LayoutNode end, boolean isPassive) {
        boolean keepGoing = false;
        LayoutNode t = start;
        while (true) {
            if (t instanceof ChainNode)
                keepGoing = true;
            if (keepGoing && (t instanceof Spacer == false))
                keepGoing = false;
            if (keepGoing == false) {
                // The mode bit is set in layers. Every painted SyntaxNode first gets mode two
                // (passive) or zero, kind-eight nodes then take three or one, and the port branch
                // below can overwrite the bit again.
                if (t instanceof SyntaxNode) {
                    if (isPassive)
                        LayoutBits.setModeTwo(t);
                    else
                        LayoutBits.setModeZero(t);
                }
                if (t instanceof SyntaxNode && ((SyntaxNode)t).isKindEight()) {
                    if (isPassive)
                        LayoutBits.setModeThree(t);
                    else
                        LayoutBits.setModeOne(t);
                }
                // Example: a kind-3 node with portMode PAINT_NET_A gets slot B 9 and mode two.
                // Only PAINT_LABEL_A, which comes from an unmarked kind-8 group, gives mode one
                // here.
                if (t instanceof SyntaxNode && ((SyntaxNode)t).isKindOneToNine() && ((SyntaxNode)t).isKindEight() == false) {
                    LayoutBits.setSlotB(t, portMode);
                    if (portMode == PAINT_LABEL_A)
                        LayoutBits.setModeOne(t);
                    else
                        LayoutBits.setModeTwo(t);
                } else {
                    LayoutBits.setSlotB(t, mode);
                }
                if (t == end) {
                    // When the range closes on a Leaf, its anchor and the anchor's resetRow and
                    // isLast nodes take mode as well, never portMode.
                    if (end instanceof Leaf) {
                        Leaf.Anchor anCh = ((Leaf)end).anchor;
                        LayoutBits.setSlotB(anCh, mode);
                        HeadLink hl = anCh.resetRow();
                        TailLink tl = anCh.isLast();
                        LayoutBits.setSlotB(hl, mode);
                        LayoutBits.setSlotB(tl, mode);
                    }
                    break;
                }
            }
            t = t.nextVisible();
        }
    } // end paintRangeWithPorts


    /**
     * Without a flip, the range runs from the branch's resetRow to the node after its isLast.
     * colorizeNets stops before end, so end is exclusive.
     */
    static void colorizeWire(SchematicTool v, Branch bran) {
        LayoutNode start = bran.resetRow();
        LayoutNode end = bran.isLast().nextVisible();
        if (bran instanceof Leaf.Anchor) {
            Leaf ch = ((Leaf.Anchor)bran).leaf;
            // A flipped leaf uses the findPrevB/findPrevA span instead. The end is mapped to the
            // leaf's anchor, then to that branch's isLast, then one node past it, so the last row
            // is still included.
            if (ch.setFlipped()) {
                start = LayoutBits.findPrevB(ch);
                end = LayoutBits.findPrevA(ch);
                if (end instanceof Leaf)
                    end = ((Leaf)end).anchor;
                if (end instanceof Branch && end.isLeaf())
                    end = ((Branch)end).isLast();
                end = end.nextVisible();
            }
        }
        colorizeRange(v, start, end);
    }

    /**
     * A forward walk that is not an auto-wire walk. The returned node is not used.
     */
    static void colorizeRange(SchematicTool v, LayoutNode start, LayoutNode end) {
        colorizeNets(true, false, v, start, end);
    }

    /**
     * Walks from start toward end, forward when recurseDown is true and backward otherwise. It
     * returns firstAut, which is set only from the nested backward walks, and it returns null at
     * once when start or the view's cache item is null.
     */
    private static LayoutNode colorizeNets(boolean recurseDown, boolean isAutoWirePrim, SchematicTool v, LayoutNode start, LayoutNode end) {
        long timeStart = System.currentTimeMillis();
        if (start == null)
            return null;
        // needlessly create this guy to destroy me
        new ObjectList(30);
        TypeRelation typerel;
        // Prefers the helper of the launcher's listener. Without a listener it builds a
        // TypeRelation over a TreeAdapter made with null. typerel is used only by the reference
        // traces below.
        if (Launcher.getListener() == null)
            typerel = new TypeRelation(new TreeAdapter(null));
        else
            typerel = Launcher.getListener().acquireHelper();
        // The view's branch must be a SyntaxNode.Anchor. Its source is needed for reference traces
        // and inline tag processing, so without it nothing is painted.
        CacheItem cacheItem = ((SyntaxNode.Anchor)(v.getBranch())).source;
        if (cacheItem == null)
            return null;
        // isGrouping is true between a doc comment's HeadLink and TailLink. isChain is true just
        // after a ChainNode. groupStart is the running width at which the grouped comment began.
        boolean isGrouping = false;
        boolean isChain = false;
        int groupStart = 0;
        LayoutNode firstAut = null;
        FontSet fontset = (FontSet)v.getMetrics();
        LayoutNode t = start;
        // totWidth starts as the width laid out before start and later counts width since the last
        // ChainNode. prevMark stays 0 throughout.
        int totWidth = t.measureBefore(v, fontset, v.getWidth());
        int prevMark = 0;
        for (; t != null && t != end; t = recurseDown ? t.nextVisible() : t.prevVisible()) {
            if (recurseDown == false) {
                // On a backward walk, each Leaf.Anchor gets its own backward walk from its
                // resetRow with no end, so it runs to the edge. Only the first result is kept.
                if (t instanceof Leaf.Anchor) {
                    LayoutNode awut = colorizeNets(false, isAutoWirePrim, v, ((Branch)t).resetRow(), null);
                    if (firstAut == null)
                        firstAut = awut;
                }
            }
            // tag styles on this node
            if (t instanceof SyntaxNode) {
                SyntaxNode cur = (SyntaxNode)t;
                int type = cur.getKind();
                // Only the head of a group (which carries the group's kind) opens a styled range,
                // running forward from this node to its matching end p.
                if (cur.isGroupHead()) {
                    LayoutNode linkCh = t;
                    // Kind 0 has no closing token, so p is null for it. isDefite, the boolean that
                    // detach() returns on p's anchor, chooses between the two level pairs in the
                    // cases below.
                    Token p = type == 0 ? null : cur.findPreviousSibling();
                    boolean isDefite = false;
                    if (p instanceof Leaf)
                        isDefite = ((Leaf)p).anchor.detach();
                    // Example: kind 4 with isDefite false calls paintRangeWithPorts(9, 10, head,
                    // p, false), so ports get PAINT_NET_A and everything else gets PAINT_NET_B.
                    switch (type) {
                        case 4: case 5:
                            if (isDefite)
                                paintRangeWithPorts(PAINT_WIRE_A, PAINT_WIRE_B, linkCh, p, true);
                            else
                                paintRangeWithPorts(PAINT_NET_A, PAINT_NET_B, linkCh, p, false);
                            break;
                        case 6: case 7:
                            if (isDefite)
                                paintRangeWithPorts(PAINT_PORT_A, PAINT_PORT_B, linkCh, p, true);
                            else
                                paintRangeWithPorts(PAINT_GATE_A, PAINT_GATE_B, linkCh, p, false);
                            break;
                        case 8:
                            if (cur.isGroupMarked())
                                paintRangeWithPorts(PAINT_BUS_A, PAINT_BUS_B, linkCh, p, false);
                            else
                                paintRangeWithPorts(PAINT_LABEL_A, PAINT_LABEL_B, linkCh, p, false);
                            break;
                        // These kinds mark only the head with mode one and paint the whole range
                        // PAINT_SPLIT_B.
                        case 10: case 11: case 21: case 23: case 29:
                            LayoutBits.setModeOne(linkCh);
                            paintRange(PAINT_SPLIT_B, linkCh, p);
                            break;
                        case 22: case 27:
                            LayoutBits.setModeOne(linkCh);
                            paintRange(PAINT_MERGE_A, linkCh, p);
                            break;
                        case 24: {
                            LayoutBits.setModeOne(linkCh);
                            // link starts two nodes after the head. While it is a comma, the comma
                            // and each node from the one after it through that node's previous
                            // sibling get PAINT_SPLIT_B, and kind-eight nodes among them get mode
                            // one. link then jumps two nodes past that sibling.
                            Token link = ((Token)linkCh).getNextNode().getNextNode();
                            // walk the chained groups that follow the link
                            while (link != null && link.isComma()) {
                                LayoutBits.setModeOne(link);
                                LayoutBits.setSlotB(link, PAINT_SPLIT_B);
                                Token first = link.getNextNode();
                                Token last = first.findPreviousSibling();
                                Token cursor = first;
                                while (true) {
                                    LayoutBits.setSlotB(cursor, PAINT_SPLIT_B);
                                    if (cursor.isKindEight())
                                        LayoutBits.setModeOne(cursor);
                                    if (cursor == last) {
                                        link = last.getNextNode().getNextNode();
                                        break;
                                    }
                                    cursor = cursor.getNextNode();
                                }
                            }
                            // A closing paren that ends the chain is marked like the commas.
                            if (link != null && link.isCloseParen()) {
                                LayoutBits.setModeOne(link);
                                LayoutBits.setSlotB(link, PAINT_SPLIT_B);
                            }
                            paintRange(PAINT_SPLIT_B, linkCh, p);
                            break;
                        }
                        case 25: case 26: {
                            LayoutBits.setModeOne(linkCh);
                            Token rangeEnd = p;
                            // When p is not a prefix end, the painted range stops at the previous
                            // sibling of the head's next node, and p gets mode one. p gets
                            // PAINT_SPLIT_B in either case.
                            if (!p.isPrefixEnd()) {
                                rangeEnd = ((Token)linkCh).getNextNode().findPreviousSibling();
                                LayoutBits.setModeOne(p);
                            }
                            paintRange(PAINT_SPLIT_B, linkCh, rangeEnd);
                            LayoutBits.setSlotB(p, PAINT_SPLIT_B);
                            break;
                        }
                        case 28: {
                            LayoutBits.setSlotB(linkCh, PAINT_MERGE_A);
                            LayoutBits.setModeOne(linkCh);
                            Token first = ((Token)linkCh).getNextNode();
                            Token last = first.findPreviousSibling();
                            // Before the first separator, modifier-kind nodes get mode one, and
                            // from the first separator on, nodes get PAINT_MERGE_A. Example:
                            // first, mod, X, sep, Y, last gives mod mode one and gives sep, Y and
                            // last PAINT_MERGE_A. The paintRange at last then paints the whole
                            // head-to-p range PAINT_MERGE_A.
                            int separators = 0;
                            LayoutBits.setSlotB(first, PAINT_MERGE_A);
                            LayoutBits.setSlotB(last, PAINT_MERGE_A);
                            Token cursor = first;
                            while (true) {
                                boolean isSeparator = cursor.isSeparator();
                                if (isSeparator)
                                    separators++;
                                if (separators >= 1 || isSeparator)
                                    LayoutBits.setSlotB(cursor, PAINT_MERGE_A);
                                if (separators == 0 && cursor.isModifierKind())
                                    LayoutBits.setModeOne(cursor);
                                if (cursor == last) {
                                    paintRange(PAINT_MERGE_A, linkCh, p);
                                    break;
                                }
                                cursor = cursor.getNextNode();
                            }
                            break;
                        }
                        case 31: case 32: case 33: case 34:
                            LayoutBits.setModeOne(linkCh);
                            LayoutBits.setSlotB(linkCh, PAINT_MERGE_B);
                            break;
                        // These kinds are painted only when the closing token is a Leaf. Otherwise
                        // nothing is marked.
                        case 55: case 58:
                            if (p instanceof Leaf) {
                                if (isDefite)
                                    paintRangeWithPorts(PAINT_WIRE_A, PAINT_WIRE_B, linkCh, p, true);
                                else
                                    paintRangeWithPorts(PAINT_NET_A, PAINT_NET_B, linkCh, p, false);
                            }
                            break;
                        default:
                            break;
                    }
                    // switch (type)
                }
            }
            int wid2;
            // A ChainNode is measured against the width so far and then resets totWidth to 0,
            // which starts a new line count. Any other node adds its width.
            if (t instanceof ChainNode) {
                wid2 = t.measure(v, fontset, totWidth, prevMark, 0);
                totWidth = 0;
            } else {
                wid2 = t.measure(v, fontset, totWidth, prevMark, 0);
                totWidth += wid2;
            }

            // FormalParamNode is cast to SyntaxNode here. Only flipped nodes that are of the other
            // kind, this refs or super refs are traced, and LISTENER is cleared first so that
            // earlier matches cannot leak in.
            if ((t instanceof FormalParamNode) ||
                (t instanceof SyntaxNode && (((SyntaxNode)t).isThisRef() || ((SyntaxNode)t).isSuperRef()))) {
                SyntaxNode cur = (SyntaxNode) t;
                if (cur.setFlipped() && (cur.isOtherKind() || cur.isThisRef() || cur.isSuperRef())) {
                    LISTENER.matchedNodes.clear();
                    SchematicTool.traceCellWith(cacheItem, cur, typerel, LISTENER);
                    // The first match decides the paint. A SyntaxNode gives mode one, and an
                    // XString gives slot A 1 unless the listener holds a mark for the node's
                    // dotted name. No match, or a flagged trace, also gives slot A 1. A match of
                    // any other type throws.
                    if (LISTENER.matchedNodes.size() != 0 && !LISTENER.flagged) {
                        Object invest = LISTENER.matchedNodes.get(0);
                        if (invest instanceof SyntaxNode) {
                            LayoutBits.setModeOne(cur);
                        } else if (invest instanceof ClassInfo) {
                            ClassInfo tr = (ClassInfo) invest;
                            if ((tr.getLocation() != null) &&
                                (cacheItem != null) &&
                                (tr.getLocation() == cacheItem.owner)) {
                                // owned by the current cache item: left unpainted
                            }
                        } else if (invest instanceof Item) {
                            Item ch = (Item) invest;
                            if (ch.getItem() == cur.clearActive()) {
                                // points back at this node: left unpainted
                            }
                        } else {
                            if (!(invest instanceof XString))
                                throw new RuntimeException("unknown");
                            XString xstrF = cur.getDottedName();
                            if (xstrF == null || Launcher.getListener() == null || !Launcher.getListener().containsMark(xstrF))
                                LayoutBits.setSlotA(cur, 1);
                        }
                    } else {
                        LayoutBits.setSlotA(cur, 1);
                    }
                }
            } else {
                // In a group, the first non-Spacer or a ChainNode ends the chain run. Spacers
                // after a line break are painted only right of the comment's start column.
                // Example: with groupStart 8, an indent reaching width 4 stays unpainted, and the
                // text after it is painted PAINT_JOIN_B.
                if (isGrouping) {
                    if (isChain && (!(t instanceof Spacer) || t instanceof ChainNode))
                        isChain = false;
                    if (!isChain || totWidth > groupStart)
                        LayoutBits.setSlotB(t, PAINT_JOIN_B);
                    if (t instanceof ChainNode)
                        isChain = true;
                    // At the group's TailLink, the DocTag gets PAINT_JOIN_A and the group ends. An
                    // attached tag followed by a line break paints that break PAINT_JOIN_B when
                    // detach() is true and the parent is not a Leaf.Anchor or is a scope leaf.
                    // Otherwise the break's level is 0.
                    if (t instanceof TailLink && ((AbstractLink) t).getPage() instanceof DocTag) {
                        DocTag page = (DocTag) ((AbstractLink) t).getPage();
                        LayoutBits.setSlotB(page, PAINT_JOIN_A);
                        isGrouping = false;
                        if (page.isAttached() &&
                            page.nextVisible() instanceof ChainNode) {
                            Branch oww = page.getParentPage();
                            if (page.detach() && (!(oww instanceof Leaf.Anchor) || ((Leaf.Anchor)oww).leaf.isScope()))
                                LayoutBits.setSlotB(page.nextVisible(), PAINT_JOIN_B);
                            else
                                LayoutBits.setSlotB(page.nextVisible(), 0);
                        }
                        // Auto-break defaults on, follows the JovView preference when the widget
                        // is one, and is always off for a line comment.
                        boolean autoBreak = true;
                        Widget widget = (v == null) ? null : v.findRootGroup();
                        if (widget instanceof JovView)
                            autoBreak = ((JovView) widget).delegate.prettyPrintJavadoc;
                        if (page.isBus())
                            autoBreak = false;
                        // Runs after the tag's own painting, with the cache item the traces use.
                        InlineTagProcessor.processInlineTags(autoBreak, cacheItem, page);
                    }
                } else if (t instanceof DocTag) {
                    // A DocTag met outside a group is painted PAINT_JOIN_A, and a line break right
                    // after it is reset to 0.
                    LayoutBits.setSlotB(t, PAINT_JOIN_A);
                    if (t.nextVisible() instanceof ChainNode)
                        LayoutBits.setSlotB(t.nextVisible(), 0);
                } else if (t instanceof HeadLink && ((AbstractLink) t).getPage() instanceof DocTag) {
                    LayoutBits.setSlotB(t, PAINT_JOIN_B);
                    isGrouping = true;
                    // groupStart is the width before this head. Example: totWidth 20 after adding
                    // a 6-wide head gives 14.
                    groupStart = totWidth - wid2;
                    if (!((DocTag) ((AbstractLink) t).getPage()).isAttached()) {
                        TailLink xtt = ((DocTag) ((AbstractLink) t).getPage()).isLast();
                        // a plain comment (not a doc comment) is painted whole up to its tail;
                        // a doc comment is grouped, and its inline tags processed at its tail
                        for (; t != xtt; t = t.nextVisible()) {
                            LayoutBits.setSlotB(t, PAINT_JOIN_B);
                        }
                        DocTag page = (DocTag) ((AbstractLink) t).getPage();
                        if (page.isAttached() &&
                            page.nextVisible() instanceof ChainNode) {
                            Branch oww = page.getParentPage();
                            if (page.detach() && (!(oww instanceof Leaf.Anchor) || ((Leaf.Anchor)oww).leaf.isScope()))
                                LayoutBits.setSlotB(page.nextVisible(), PAINT_JOIN_B);
                            else
                                LayoutBits.setSlotB(page.nextVisible(), 0);
                            // Moving t onto the line break lets the outer loop's step skip it, so
                            // it is not painted again.
                            t = page.nextVisible();
                        }
                        isGrouping = false;
                    }
                }
            }
        }
        long elasped = System.currentTimeMillis() - timeStart;
        // Elapsed walk time is printed only in debug mode.
        if (AppFiles.debug)
            System.out.println("colorizing took: "+elasped);
        return firstAut;
    }


    // init styles

    static ColorSet[] createStyles(ColorSpec bc) {
        // The base set uses bc for both background and lc, and plainGcOf(bc) for hc. The selection
        // and greyed sets are the values that blendEach returns. All three go through
        // applyDefaults and come back in the order plain, selection, greyed.
        ColorSet ts = createStyle(bc, bc, Theme.plainGcOf(bc));
        ColorSpec sbgc = Theme.treeActiveLineLbgcOverlayColor;
        int sopc = Theme.treeActiveLineLbgcOverlayOpacity;
        ColorSpec sggc = Theme.treeActiveLineGbgcOverlayColor;
        int soc = Theme.treeActiveLineGbgcOverlayOpacity;
        ts.blendEach(sbgc, sopc, sggc, soc, null, 0);
        ts.blendEach(null, 0, sggc, soc, ColorSpec.SHADE, 0);
        int opc = 10;
        ts.blendEach(ColorSpec.SHADE, opc * 2, ColorSpec.SHADE, opc, null, 0);
        ts.blendEach(null, 0, null, 0, null, 0);
        ColorSet selection = ts.blendEach(null, 0, ColorSpec.SELECTION, 3, ColorSpec.SELECTION, 80);
        ColorSet greyed = ts.blendEach(null, 0, bc.blend(ColorSpec.PAPER, 100).blend(ColorSpec.NEUTRAL, 30), 100, null, 0);
        return new ColorSet[] { applyDefaults(ts), applyDefaults(selection), applyDefaults(greyed) };
    }


    private static ColorSet createStyle(ColorSpec bga, ColorSpec lc, ColorSpec hc) {
        ColorSet t = new ColorSet(bga, lc, hc);
        // Each setLevel gives a level three colors in the constructor's order: bga, lc, hc. The
        // error level tints lc and hc toward ALERT.
        t.setLevel(PAINT_ERROR, bga, lc.blend(ColorSpec.ALERT, 2), hc.blend(ColorSpec.ALERT, 80));
        bga.blend(Theme.treeTreeElementNgc, Theme.treeTreeElementNgcOverlayOpacity / 2);
        bga.blend(Theme.treeTreeElementHpgc, Theme.treeTreeElementHpgcOverlayOpacity);

        // tsf, the background shaded by 9, is the first color of the join, tap, cross, dot and
        // split-A levels.
        ColorSpec tsf = bga.blend(ColorSpec.SHADE, 9);
        t.setLevel(PAINT_JOIN_A, tsf, tsf, tsf.blend(hc, 15));
        t.setLevel(PAINT_TAP_A, tsf, tsf, tsf.blend(hc, 15));
        t.setLevel(PAINT_JOIN_B, tsf, tsf, hc);
        t.setLevel(PAINT_TAP_B, tsf, tsf, tsf.blend(hc, 5));
        t.setLevel(PAINT_CROSS_A, tsf, tsf, hc);
        t.setLevel(PAINT_CROSS_B, tsf, tsf, hc.blend(ColorSpec.FADE, 50));
        t.setLevel(PAINT_DOT_A, tsf, tsf.blend(ColorSpec.SHADE, 7), tsf.blend(hc, 50));
        t.setLevel(PAINT_DOT_B, tsf.blend(ColorSpec.FADE, 55), tsf, hc.blend(ColorSpec.FADE, 80));
        t.setLevel(PAINT_SPLIT_A, tsf.blend(ColorSpec.FADE, 55), tsf, hc.blend(ColorSpec.FADE, 80));

        // netHc is hc moved halfway toward SELECTION, and wireHc is lc moved 70 toward netHc. The
        // WIRE levels, used for ranges where isDefite is true, are the only net levels whose first
        // color is not bga.
        ColorSpec netHc = hc.blend(ColorSpec.SELECTION, 50);
        ColorSpec wireHc = lc.blend(netHc, 70);
        ColorSpec gateHc = hc.blend(ColorSpec.FADE, 60);
        ColorSpec portHc = lc.blend(gateHc, 70);
        t.setLevel(PAINT_WIRE_A, netHc, lc, netHc);
        t.setLevel(PAINT_WIRE_B, wireHc, lc, wireHc);
        t.setLevel(PAINT_NET_A, bga, lc, netHc);
        t.setLevel(PAINT_NET_B, bga, lc, hc);
        t.setLevel(PAINT_PORT_A, bga, lc, gateHc);
        t.setLevel(PAINT_PORT_B, bga, lc, portHc);
        t.setLevel(PAINT_GATE_A, bga, lc, gateHc);
        t.setLevel(PAINT_GATE_B, bga, lc, hc);
        t.setLevel(PAINT_BUS_A, lc, lc, lc.blend(hc, 100));
        t.setLevel(PAINT_BUS_B, lc, lc, lc.blend(hc, 100));
        t.setLevel(PAINT_LABEL_A, lc, lc, lc.blend(hc, 100));
        t.setLevel(PAINT_LABEL_B, lc, lc, lc.blend(hc, 100));
        // PAINT_MERGE_A alone shades its first color, lc, by 40. PAINT_SPLIT_B keeps plain lc, and
        // both use hc faded by 50 as their third color.
        t.setLevel(PAINT_MERGE_A, lc.blend(ColorSpec.SHADE, 40), lc, lc.blend(hc.blend(ColorSpec.FADE, 50), 100));
        t.setLevel(PAINT_SPLIT_B, lc, lc, lc.blend(hc.blend(ColorSpec.FADE, 50), 100));
        t.setLevel(PAINT_MERGE_B, lc, lc, hc);
        return t;
    } // createStyle


    private static ColorSet applyDefaults(ColorSet s) {
        // Blends a gray-leaning selection color into all three colors of s, with weights 10, 50
        // and 25 (opc/5, opc, opc/2), and returns the same s.
        ColorSpec cc = ColorSpec.SELECTION.blend(ColorSpec.NEUTRAL, 40);
        int opc = 50;
        s.blendInto(cc, opc / 5, cc, opc, cc, opc / 2);
        return s;
    }


} // end class Colorizer
