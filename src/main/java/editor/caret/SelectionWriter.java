package editor.caret;

import editor.control.EditMode;
import app.text.core.Branch;
import app.text.core.CharNode;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import app.scroll.timeline.BaseTimelineView;
import app.tree.DocTag;
import app.tree.Leaf;
import naja.buffer.GrowableCharBuffer;
import naja.io.ClipboardUtil;
import naja.table.CharString;

final public class SelectionWriter {

    /**
     * Shared buffer starting at 50000 chars. After a larger copy it is replaced so the grown
     * capacity is not kept.
     */
    private static GrowableCharBuffer buffer = new GrowableCharBuffer(50000);
    private static final TextVisitor writer = new TextVisitor();

    /**
     * Copies the current selection's text representation to the clipboard. Uses
     * a default TextVisitor to convert the selection to text format and then
     * places it on the clipboard.
     */
    public static void copySelection() {
        if (!CaretController.hasSelection()) {
            return;
        }
        buffer.clear();
        writeViewSelection(CaretController.getTextView(), writer);
        // Clipboard is set before the buffer is shrunk or cleared.
        ClipboardUtil.setClipboard(buffer);
        if (buffer.getLength() > 50000) {
            buffer = new GrowableCharBuffer(50000);
        }
        buffer.clear();
    }

    /**
     * Retrieves a LayoutNode from the given EditMode based on content from the
     * clipboard. If the clipboard has no text, returns null.
     * 
     * @param mode The EditMode to search for a node by name.
     * @return A LayoutNode matching the clipboard content, or null if not
     *         available.
     */
    public static LayoutNode pasteNode(EditMode mode) {
        EditMode current = mode;
        String clipboard = ClipboardUtil.getClipboard();
        if (clipboard == null) {
            return null;
        }
        // Clipboard text is used as a node name, not inserted as text.
        return current.findByName(clipboard);
    }

    /**
     * Writes the content of the given view into the buffer.
     * 
     * @param buf The buffer to write into.
     * @param view The BaseTimelineView whose content is written.
     */
    public static void writeSelection(GrowableCharBuffer buf,
            BaseTimelineView view) {
        if (view != null) {
            LayoutNode firstVisible = view.getParentCopy().isVisible();
            LayoutNode lastClear = view.getParentCopy().clearRow();
            writeRange(buf, firstVisible, lastClear);
        }
    }

    /**
     * Writes the selection from startNode to endNode into the buffer using a
     * default TextVisitor.
     * 
     * @param buf The buffer to write the range into.
     * @param startNode The node indicating the start of the range.
     * @param endNode The node indicating the end of the range.
     */
    public static void writeRange(GrowableCharBuffer buf, LayoutNode startNode, LayoutNode endNode) {
        // Offsets are 1-based and inclusive: 1..getLength() covers a whole node, so a null end
        // node gives 0.
        int endCount = (endNode != null) ? endNode.getLength() : 0;
        walkRange(startNode, 1, endNode, endCount, buf, writer);
    }

    /**
     * Helper method to write the selection range from the given view into the
     * buffer using the specified visitor. If the view, its selection or the
     * visitor is missing, nothing is written.
     * 
     * @param view The BaseTimelineView from which to get selection data.
     * @param visitor The Visitor used to process selection nodes.
     */
    private static void writeViewSelection(BaseTimelineView view, Visitor visitor) {
        // view.selectionStart null means there is no selection; selectionEnd is not checked, and
        // walkRange needs it non-null when the ends differ.
        if (view == null || view.selectionStart == null || visitor == null) {
            return;
        }

        LayoutNode startNode = view.selectionStart;
        int startCount = view.selectionStartPos;
        LayoutNode endNode = view.selectionEnd;
        int endCount = view.selectionEndPos;

        buffer.clear();
        walkRange(startNode, startCount, endNode, endCount, buffer, visitor);
    }

    /**
     * Walks through the range from startNode to endNode, visiting appropriate
     * nodes to build the selection output using the given visitor.
     * 
     * @param startNode The starting node of the selection.
     * @param startCount The starting offset within startNode.
     * @param endNode The ending node of the selection.
     * @param endCount The ending offset within endNode.
     * @param buf The buffer to store the generated text.
     * @param visitor The Visitor callback to process each node.
     */
    public static void walkRange(LayoutNode startNode, int startCount, LayoutNode endNode,
            int endCount, GrowableCharBuffer buf, Visitor visitor) {
        if (startNode == endNode) {
            // A full single-node range is written as a whole node; any partial range goes through
            // visitNodeRange.
            if (startCount == 1 && endCount == startNode.getLength()) {
                visitor.visitNode(startNode, buf);
            } else {
                visitor.visitNodeRange(startNode, startCount, endCount, buf);
            }
        } else {
            if (startCount == 1) {
                visitor.visitNode(startNode, buf);
            } else {
                visitor.visitNodeRange(startNode, startCount, startNode.getLength(), buf);
            }

            LayoutNode iterator = startNode.nextVisible();
            // A null check stops at the chain's end if endNode is never reached. endNode is still
            // visited afterwards.
            while (iterator != endNode && iterator != null) {
                visitor.visitNode(iterator, buf);
                iterator = iterator.nextVisible();
            }

            if (endCount == endNode.getLength()) {
                visitor.visitNode(endNode, buf);
            } else {
                visitor.visitNodeRange(endNode, 1, endCount, buf);
            }
        }
    }

    private SelectionWriter() {
    };

    /**
     * Base Visitor for processing layout nodes during selection operations.
     */
    public static class Visitor {
        /**
         * Visits a node and potentially processes it into the buffer.
         * 
         * @param node The node to visit.
         * @param buf The buffer for output.
         */
        public void visitNode(LayoutNode node, GrowableCharBuffer buf) {
        }

        /**
         * Visits a node with a specified start and end range.
         * 
         * @param node The node to visit.
         * @param startCount The start offset within the node.
         * @param endCount The end offset within the node.
         * @param buf The buffer for output.
         */
        public void visitNodeRange(LayoutNode node, int startCount, int endCount,
                GrowableCharBuffer buf) {
        }
    }

    /**
     * TextVisitor is a specialized Visitor that converts nodes into text output
     * based on their type.
     */
    public static class TextVisitor extends Visitor {
        @Override
        public void visitNode(LayoutNode node, GrowableCharBuffer buf) {
            if (node != null) {
                visitNodeRange(node, 1, node.getLength(), buf);
            }
        }

        @Override
        public void visitNodeRange(LayoutNode node, int startCount, int endCount,
                GrowableCharBuffer buf) {
            if (node instanceof Branch) {
                Branch branchNode = (Branch) node;
                LayoutNode child = branchNode.isVisible();
                while (child != null) {
                    if (!child.isEmpty()) {
                        visitNode(child, buf);
                    }
                    child = child.nextNode();
                }
            } else if (node instanceof CharNode && startCount == 1 && endCount == 1) {
                buf.appendChar(((CharNode) node).character);
            } else if (node instanceof DocTag.Ref) {
                ((DocTag.Ref) node).writeTo(buf);
            } else if (node instanceof DocTag.Link) {
                ((DocTag.Link) node).writeTo(buf);
            } else if (node instanceof Leaf.Block.Open) {
                buf.write("{");
            } else if (node instanceof Leaf.Block.Close) {
                buf.write("}");
            } else if (node instanceof ChainNode) {
                buf.write("\n");
            } else if (node instanceof GridRule) {
                buf.write("\t");
            } else if (node instanceof FullWidthRule) {
                buf.write(" ");
            } else {
                CharString text = node.getText();
                if (text == null) {
                    return;
                }
                if (startCount == 1 && endCount == text.chars.length) {
                    buf.appendText(text);
                } else {
                    // Example: startCount 2, endCount 4 appends charAt(1..3), the 2nd to 4th
                    // characters.
                    for (int i = startCount; i <= endCount; i++) {
                        buf.appendChar(text.charAt(i - 1));
                    }
                }
            }
        }
    }
}
