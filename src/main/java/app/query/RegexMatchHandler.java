/*
 * Runs a regex over the text of a layout tree, one segment at a time. As the visitor walks the
 * tree, ordinary leaves append their text (or a space or tab for full-width and grid rules) to a
 * buffer. A ChainNode or the root closes the segment: the matcher is tried on the buffered text,
 * any hit becomes a LociCache in output, and the buffer is cleared. Branch callbacks keep context
 * pointing at the branch being walked, and static accessors expose context and separatorFor to
 * other code.
 */
package app.query;

import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import java.util.regex.Matcher;
import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XString;

class RegexMatchHandler extends Branch.Visitor {
	private static final XString spaceToken;
	private static final XString tabToken;

	static {
		spaceToken = XString.intern(" ");
		tabToken = XString.intern("\t");
	}

	// the leaf's own text, else a space or tab for the rules that stand for them
	private final CharString separatorFor(LayoutNode leaf) {
		// Empty leaves add nothing to the buffer, whatever their type.
		if (leaf.isEmpty()) {
			return null;
		}
		// A leaf's own text wins over its rule type, so a rule leaf that carries text contributes
		// that text.
		CharString text = leaf.getText();
		if (text != null) {
			return text;
		} else if (leaf instanceof FullWidthRule)
			return spaceToken;
		else if (leaf instanceof GridRule)
			return tabToken;

		return null;
	}

	private final Matcher matcher;
	private final GrepQuery.MatchAction sink;
	private final LayoutNode root;
	private final ObjectList output;
	private final GrepQuery.MatchAction action;
	private final GrowableCharBuffer buffer;
	private LayoutNode lastNode;
	private Branch context;
	
	RegexMatchHandler(GrepQuery.MatchAction sink, LayoutNode root, Matcher matcher, GrepQuery.MatchAction action,
			ObjectList output, LayoutNode lastNode) {
		this.root = root;
		this.matcher = matcher;
		this.sink = sink;
		this.output = output;
		this.lastNode = lastNode;
		this.action = action;
		// The initial capacity is 1000 chars; longer segments make the buffer grow.
		buffer = new GrowableCharBuffer(1000);
		context = null;

		initSink(sink);
	}

	@SuppressWarnings("unused")
	private final void initSink(GrepQuery.MatchAction sink) {
	}

	public void visitElement(LayoutNode leaf) {
		// Segment boundary: text collected since the previous boundary is matched here, then
		// discarded.
		if (leaf instanceof ChainNode || leaf == root) {
			if (GrepQuery.hasMatch(buffer, matcher)) {
				// Start and end are read from the matcher right after hasMatch, so they index into
				// this segment's buffered text.
				int start = matcher.start();
				int end = matcher.end();
				LociCache match = new LociCache(this, leaf, lastNode, start, end, action);
				output.add(match);
			}
			// Clearing happens with or without a hit, so text from two segments is never matched
			// as one string.
			buffer.clear();
		} else {
			CharString separator = separatorFor(leaf);
			if (separator != null) {
				buffer.appendText(separator);
			}
		}
	}

	public boolean shouldEnter(Branch composite) {
		// Returning true means every branch is entered, and context follows the walk downward.
		context = composite;

		return true;
	}

	public void visitBranch(Branch composite) {
		context = composite;
	}

	public void leaveBranch(Branch composite) {
		// On leaving a branch, context steps back to its parent page so later leaves see the
		// enclosing branch.
		context = composite.getParentPage();
	}

	static Branch contextOf(RegexMatchHandler handler) {
		return handler.context;
	}

	static CharString separatorOf(RegexMatchHandler handler, LayoutNode leaf) {
		return handler.separatorFor(leaf);
	}
}
