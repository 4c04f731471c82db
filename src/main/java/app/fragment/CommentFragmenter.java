/*
 * Rebuilds the text nodes of the lines that hold two layout nodes, inside a timeline view's line
 * copy, and then scans that line for comment delimiters and colours its literals. fragmentRange
 * hoists comments through CommentMatcher2. It then cuts out the nodes between the line's head and
 * tail, writes their text into the shared buffer, reparses it through TreeBuilder and splices the
 * result back in.
 */
package app.fragment;

import app.obrerio.ui.Styler;
import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import editor.caret.SelectionWriter;
import naja.buffer.GrowableCharBuffer;

public class CommentFragmenter {
	private final CommentMatcher2 commentMatcher = new CommentMatcher2();
	/**
	 * Shared by every fragment method. fragmentString and fragmentChars swap it for a new
	 * 1000-capacity buffer when its length after parsing exceeds 10000.
	 */
	private GrowableCharBuffer buffer = new GrowableCharBuffer(1000);

	public void fragmentize(LayoutNode first, LayoutNode second,
			Branch failpoint, BaseTimelineView view) {
		DecoratedBranch line = view.getParentCopy();

		LayoutNode first2 = line.isVisible();
		TailLink last2 = line.clearRow();
		// The line copy is empty when its head link is directly followed by its tail link, so
		// there is nothing to rebuild.
		if (first2.nextNode() == last2) {
			return;
		}

		LayoutNode fol = first.firstInLine();
		LayoutNode lol = second.firstInLine();
		fragmentRange(first, line, first2, last2);
		// Lines are compared by their first node, so when both nodes sit on the same line it is
		// rebuilt only once.
		if (lol != fol) {
			// do the second one too
			fragmentRange(second, line, first2, last2);
		}

		long start = System.currentTimeMillis();
		int n = 100;
		for (int i = 0; i < n; i++) {
			commentMatcher.scanNotes(line);
		}
		long delta = System.currentTimeMillis() - start;
		System.out.println("LexingFragmentizer, commentmatching " + n
				+ " times took: " + delta);

		// Runs after the rebuild and the scan, so colouring sees the newly built nodes.
		Styler.colorizeLiterals(line);
	}

	private LayoutNode fragmentRange(LayoutNode from, DecoratedBranch line,
			LayoutNode first, LayoutNode last) {
		LayoutNode fol;
		LayoutNode lol = null;
		LayoutNode fyol = null;
		
		// Returns the resolved end of from's line, which is either the line tail or a ChainNode;
		// fol becomes that line's first node.
		LayoutNode after = commentMatcher.hoistComments(line, from);
		fol = after.firstInLine();
		if (fol instanceof AbstractLink) {
			if (fol != first && fol != last) {
				throw new RuntimeException("nope, no embedded ones allowed for now: "+fol);
			}
		}
		if (after instanceof AbstractLink) {
			if (after != first && after != last) {
				throw new RuntimeException("nope, no embedded ones allowed for now: "+after);
			}
		}
		lol = after;
		
		fyol = fol.prevNode();
		if (fol != null) {
			// Head followed directly by tail means an empty line, so the head is returned
			// untouched.
			if (fol == first && lol == last
					&& fol.nextNode() == lol) {
				return fol;
			} else 	if (fol == last && lol == last) {
				return fol;
			} else {
				// Steps inward so the head and tail links themselves are never removed or
				// reparsed.
				if (fol == first) {
					fol = fol.nextNode();
				}
				if (lol == last) {
					lol = lol.prevNode();
				}
				if (fol instanceof AbstractLink
						|| lol instanceof AbstractLink) {
					throw new RuntimeException(" fol: " + fol + " , lol: " + lol);
				} else {
					if (fol == lol && fol instanceof ChainNode) {
						return fol;
					} else if (fol instanceof ChainNode) {
						throw new RuntimeException("can0't be");
					} else {
						// A trailing ChainNode stays in place and is left out of the cut range.
						if (lol instanceof ChainNode) {
							lol = lol.prevNode();
						}
						// Recomputed because fol may have moved past the head, so the rebuilt
						// nodes go after the last node that is kept.
						fyol = fol.prevNode();
						ListOps.removeRange(fol, lol);
						GrowableCharBuffer buf = buffer;
						buf.clear();
						SelectionWriter.writeRange(buf, fol, lol);
						lol = fol = fragmentBuffer(buf);
					}
				}
			}
		} else {
			fol = lol = null;
		}
		ListOps.insertAfter(fyol, fol);
		return fol;
	}

	public final LayoutNode fragmentString(String text) {
		buffer.clear();
		buffer.write(text);
		LayoutNode fol = fragmentBuffer(buffer);
		if (buffer.getLength() > 10000) {
			buffer = new GrowableCharBuffer(1000);
		}
		return fol;
	}

	public final LayoutNode fragmentChars(char[] text) {
		buffer.clear();
		buffer.write(text);
		LayoutNode fol = fragmentBuffer(buffer);
		if (buffer.getLength() > 10000) {
			buffer = new GrowableCharBuffer(1000);
		}
		return fol;
	}

	/**
	 * Parses the given buffer, not necessarily the field, into a new node graph and returns its
	 * first node.
	 */
	public final LayoutNode fragmentBuffer(GrowableCharBuffer buffer) {

		LayoutNode fol;
		// now, construct object graph
		fol = TreeBuilder.buildTree(buffer);

		return fol;
	}
}
