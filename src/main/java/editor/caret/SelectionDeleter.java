/*
 * Deletes the view's selection from the node list and returns the node before the removed range.
 * Both ends are first expanded into character nodes and walked to their positions, so that each
 * end names one node at position 1. The nodes between the ends are then flagged from each side,
 * and '@' delimiter nodes are placed outside the range. The span is scanned for page links, after
 * which removeRange drops the delimiters and everything between them, the view is moved to its
 * current scroll position and the selection is cleared. A null selectionStart throws.
 */
package editor.caret;

import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.CharNode;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.scroll.timeline.BaseTimelineView;
import app.list.ListOps;

public final class SelectionDeleter {

    /**
     * Returns the node if its length is 1, otherwise null.
     */
    public static LayoutNode getIfSingleChar(LayoutNode model) {
        // Returns the node only for a length of exactly 1; any other length gives null.
        if (model.getLength() == 1) {
            return model;
        }
        return null;
    }

    static LayoutNode deleteSelection(BaseTimelineView textView) {
        return removeSelectedNodes(textView);
    }

    /**
     * Removes the selected nodes of the view and returns the node before the
     * removed range.
     */
    private static LayoutNode removeSelectedNodes(BaseTimelineView textView) {
        // A selection is required; without one the method throws before touching the list.
        if (textView.selectionStart == null) {
            throw new RuntimeException("there's no selection honey");
        }

        // Positions are 1-based and reached by position-1 nextVisible steps from the expanded
        // node, so position 3 takes two steps. They must be at least 1, because the loops only
        // stop on equality.
        if (textView.selectionStart != textView.selectionEnd) {

            // expand the start node and walk to the start position
            textView.selectionStart = textView.selectionStart.expandToChars();
            int at = textView.selectionStartPos;

            for (int i = 1; i != at; i++) {
                textView.selectionStart = textView.selectionStart.nextVisible();
            }

            // expand the end node and walk to the end position
            textView.selectionEnd = textView.selectionEnd.expandToChars();
            int selEnd = textView.selectionEndPos;
            for (int i = 1; i != selEnd; i++) {
                textView.selectionEnd = textView.selectionEnd.nextVisible();
            }

            // Both ends are now single nodes, so their positions within them reset to 1.
            textView.selectionStartPos = 1;
            textView.selectionEndPos = 1;

        } else {

            // both ends are in the same node: expand it once
            textView.selectionStart = textView.selectionStart.expandToChars();

            // When both ends are in one node, the end is walked from the expanded start before the
            // start itself moves, so that both walks begin from the same first character node.
            textView.selectionEnd = textView.selectionStart;
            for (int i = 1; i != textView.selectionEndPos; i++) {
                textView.selectionEnd = textView.selectionEnd.nextVisible();
            }

            for (int i = 1; i != textView.selectionStartPos; i++) {
                textView.selectionStart = textView.selectionStart.nextVisible();
            }

            textView.selectionStartPos = 1;
            textView.selectionEndPos = 1;
        }

        // flag the selected nodes from both ends
        LayoutNode selectionCount = textView.selectionStart;
        // The forward pass flags from the start up to, but not including, the end; the backward
        // pass then flags from the end. Each pass stops at an already flagged node, the other end,
        // or null. The scan later reads these flags on page nodes.
        while (selectionCount != null && !(selectionCount.isFlagTwo())
                && selectionCount != textView.selectionEnd) {
            selectionCount.setFlagTwo(true);
            selectionCount = selectionCount.nextVisible();
        }
        selectionCount = textView.selectionEnd;
        while (selectionCount != null && !(selectionCount.isFlagTwo())
                && selectionCount != textView.selectionStart) {
            selectionCount.setFlagTwo(true);
            selectionCount = selectionCount.prevVisible();
        }

        // insert delimiters around the selection
        LayoutNode selectionStartDelimiter = new CharNode('@');
        // When an end is a HeadLink or TailLink, its delimiter goes outside that link's page
        // rather than beside the link, so the whole page lies inside the removed span.
        if (textView.selectionStart instanceof HeadLink) {
            ListOps.insertBefore(((HeadLink) textView.selectionStart).getPage(), selectionStartDelimiter);
        } else {
            ListOps.insertBefore(textView.selectionStart, selectionStartDelimiter);
        }

        CharNode selectionEndDelimiter = new CharNode('@');
        if (textView.selectionEnd instanceof TailLink) {
            ListOps.insertAfter(((TailLink) textView.selectionEnd).getPage(), selectionEndDelimiter);
        } else {
            ListOps.insertAfter(textView.selectionEnd, selectionEndDelimiter);
        }

        // scan selected area
        LayoutNode firstPageNext = null;
        // The scan runs from the node after the start delimiter until it meets the end delimiter.
        selectionCount = selectionStartDelimiter.nextVisible();

        while (true) {

            if (selectionCount == selectionEndDelimiter) {
                // The result is read before removal, because once the delimiters are gone, the
                // start delimiter's predecessor is no longer reachable this way.
                LayoutNode result = selectionStartDelimiter.prevVisible();

                // delete delimiters and the range between them
                ListOps.removeRange(selectionStartDelimiter, selectionEndDelimiter);

                // force update whole paragraph
                textView.moveTo(false, textView.getScrollY());

                textView.selectionStart = null;
                textView.selectionEnd = null;

                return result;
            }

            // A TailLink whose page's resetRow node is unflagged, or a HeadLink whose page's
            // isLast node is unflagged, reaches failUnhandled. That throws, leaving the delimiters
            // and flags in the list.
            if (selectionCount instanceof TailLink) {
                Branch pp = ((AbstractLink) selectionCount).getPage();

                if (!pp.resetRow().isFlagTwo()) {
                    pp.prevNode();
                    LayoutNode next = selectionCount.nextVisible();
                    failUnhandled(pp, selectionStartDelimiter, selectionEndDelimiter);
                    selectionCount = next.prevVisible();
                }
            } else if (selectionCount instanceof HeadLink) {
                Branch pp = ((AbstractLink) selectionCount).getPage();

                if (!pp.isLast().isFlagTwo()) {
                    if (firstPageNext == null) {
                        firstPageNext = pp.nextNode();
                    }

                    selectionCount = selectionCount.prevVisible();

                    failUnhandled(pp, selectionStartDelimiter, selectionEndDelimiter);
                }
            }

            selectionCount = selectionCount.nextVisible();
        }
    }

    /**
     * Always throws with the page in the message, so no statement after a call to it runs.
     */
    private static void failUnhandled(Branch pp, LayoutNode selectionStartDelimiter, LayoutNode selectionEndDelimiter) {
        throw new RuntimeException("ain't handled: " + pp);
    }

}
