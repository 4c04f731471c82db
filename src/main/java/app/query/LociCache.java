/*
 * Navigation item for a matched text range between two layout nodes. When selected, it walks
 * backward from the start node, collecting the non-Branch nodes up to a ChainNode or the end node.
 * It then replays them in forward order, taking each node's text through
 * RegexMatchHandler.separatorOf, and binds every node whose text span meets the range from
 * startOffset to endOffset.
 */
package app.query;

import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.tree.DocTag;
import naja.awt.Rect;
import naja.buffer.ObjectList;
import naja.table.CharString;

class LociCache extends ResultNavigator.NavigationItem {

    Branch cxElement;
    private LayoutNode startLocus;
    private LayoutNode endLocus;
    private int startOffset;
    private int endOffset;
    private RegexMatchHandler xport;

    protected final void onSelect() {
        Branch page;
        LayoutNode e = startLocus;
        ObjectList arr = new ObjectList(100);
        LayoutNode de = e.prevNode();
        while (de != null) {
            if (de instanceof ChainNode == true) break;
            if (de == endLocus) break;
            // Branch nodes are stepped over through isLast() and HeadLink nodes continue from
            // their page's previous node, so only leaf nodes are collected, newest first.
            if (de instanceof Branch == false) arr.add(de);
            if (de instanceof Branch == true) de = ((Branch)de).isLast();
            else if (de instanceof HeadLink) {
                de = ((HeadLink)de).getPage().prevNode();
            }
            else de = de.prevNode();
        }
        int pos = 0;
        CharString txt = null;
        int size = arr.size();
        // Iterating from the end restores document order, so pos grows from the earliest collected
        // node; with offsets 5 to 9 and texts of lengths 3 and 5, the second text covers 3 to 8
        // and is bound.
        for (int i = size - 1; i >= 0; i--) {
            de = (LayoutNode)arr.get(i);
            txt = RegexMatchHandler.separatorOf(xport, de);
            page = de.getParentPage();
            if (page instanceof DocTag == true) {
                ((DocTag)page).flagged = true;
            }
            if (txt != null) {
                // Both spans get the same second and fourth arguments, so only the offset ranges
                // differ between them.
                boolean match = Rect.intersects(startOffset, 0, endOffset - startOffset,
                    1071, pos, 0, txt.length(), 1071);
                if (match) bindItem(page, de);
                pos += txt.chars.length;
            }
        }
    }

    private final void initElement() {
        // Must run after xport is assigned in the constructor, because contextOf reads it.
        cxElement = RegexMatchHandler.contextOf(xport);
    }

    LociCache(RegexMatchHandler xport, LayoutNode start, LayoutNode end, int startOffset,
              int endOffset, ResultNavigator target) {
        super(target);
        this.startLocus = start;
        this.endLocus = end;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.xport = xport;
        initElement();
        attach(xport, target);
    }

    private final void attach(RegexMatchHandler table, ResultNavigator wow) {
    }
}
