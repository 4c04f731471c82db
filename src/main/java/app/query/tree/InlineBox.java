/*
 * Draws one text item of a query result row, tied either to a CuiWalk.Group and one of its entries
 * or to a free payload object. Each box finds its row Pin by walking back to the line head.
 * findNext and findPrevious step through the group's entries. accept tells whether a later row
 * shows the same span. attach and refreshEditor ask the enclosing QueryTreeEditor to insert child
 * rows and then scroll them into view. deactivate and clearLast remove those rows again and
 * interrupt any worker thread stored in thread.
 */
package app.query.tree;

import app.list.ListOps;
import app.query.CuiWalk;
import app.query.TokenNameFormatter;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.AbstractLink;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import naja.table.CharString;



public class InlineBox extends ConstantNode
{
	final public CuiWalk.Group node;
	final public CuiWalk.Group.Entry span;


	final private boolean wrapping;
	private Object payload = null;


	public final boolean hasFlagTwo()
	{
		return wrapping;
	}

	/**
	 * True only when a span exists and its flag equals 1.
	 */
	public final boolean hasFlagFour()
	{
		return (span != null ? (span.flag == 1) : false);
	}

	public final Object detach()
	{
		return payload;
	}

	public final boolean clearActive()
	{
		return detach() != null || isVisible() != null;
	}

	/**
	 * A payload takes precedence over the endpoint derived from the span.
	 */
	public final Object isActive()
	{
		return ( detach() != null ) ? detach() : isVisible();
	}

	/**
	 * Needs both a span and a group item; the endpoint is chosen from the span's start and flag.
	 */
	public final Object isVisible()
	{
		return (span != null && node.item != null)
		? TokenNameFormatter.selectEndpoint(node.item, span.start, span.flag)
		: null;
	}

	/**
	 * True for boxes built from text or a payload alone, without a group or span.
	 */
	public final boolean resetRow()
	{
		return node == null && span == null;
	}

	public final Pin clearRow()
	{
		LayoutNode head = firstInLine();

		for (LayoutNode f = this; f != null; f = f.prevNode())
		{
			if (f instanceof Pin)
				return (Pin)f;
			else
			if (f == head)
				break;
		}

		return null;
	}

	/**
	 * Linear scan that keeps the smallest entry strictly after entry. Kind -1 selects entries
	 * whose binding Group.accepts rejects; other kinds go through matches. When this box has a
	 * span, entries must overlap it. A null entry yields the first match.
	 */
	final public CuiWalk.Group.Entry findNext(CuiWalk.Group.Entry entry, int kind)
	{
		if (node == null)
			return null;

		CuiWalk.Group.Entry found = null;

		for (CuiWalk.Group.Entry j = node.first(); j != null; j = j.next)
		{
			if
			(
				(kind == -1 && !CuiWalk.Group.accepts(j.binding)
				|| kind != -1 && j.matches(kind))
				&&
				(span == null || j.overlaps(span))
				&&
				(entry == null || CuiWalk.Group.Entry.compare(j, entry) > 0)
				&&
				(found == null || CuiWalk.Group.Entry.compare(j, found) < 0)
			)
			{
				found = j;
			}
		}

		return found == entry ? null : found;
	}

	/**
	 * Mirror of findNext: keeps the largest matching entry strictly before entry.
	 */
	final public CuiWalk.Group.Entry findPrevious(CuiWalk.Group.Entry entry, int kind)
	{
		if (node == null)
			return null;

		CuiWalk.Group.Entry found = null;

		for (CuiWalk.Group.Entry j = node.first(); j != null; j = j.next)
		{
			if
			(
				(kind == -1 && !CuiWalk.Group.accepts(j.binding)
				|| kind != -1 && j.matches(kind))
				&&
				(span == null || j.overlaps(span))
				&&
				(entry == null || CuiWalk.Group.Entry.compare(j, entry) < 0)
				&&
				(found == null || CuiWalk.Group.Entry.compare(j, found) > 0)
			)
			{
				found = j;
			}
		}

		return found == entry ? null : found;
	}

	/**
	 * True when some later row, reached through getNextBar, holds an InlineBox for the same item
	 * and start. It is also true when the next box is a payload-only box whose payload is the very
	 * object this box's span resolves to.
	 */
	public final boolean accept(InlineBox nextInline)
	{

		Pin n = clearRow();

		if (n == null)
			return false;

		if (findOverlap(n.getNextBar(), this) != null)
			return true;

		if
		(
			nextInline != null
			&& nextInline.resetRow() && nextInline.payload != null
			&& !resetRow() && isVisible() == nextInline.payload
		)
			return true;

		return false;
	}

	/**
	 * Recurses once per following bar, so the depth grows with the number of rows below.
	 */
	final private InlineBox findOverlap(Pin n, InlineBox candidate)
	{
		if (n == null)
			return null;

		InlineBox m = findInline(n);

		if (m != null && sameSpan(m, candidate))
			return m;

		return findOverlap(n.getNextBar(), candidate);
	}

	/**
	 * Items are compared by identity and starts by value; any missing part gives false.
	 */
	final public static boolean sameSpan(InlineBox a, InlineBox b)
	{
		if (a == null || b == null)
			return false;

		if (a.node == null || b.node == null)
			return false;

		if (a.span == null  || b.span == null)
			return false;

		if (a.node.item == null || b.node.item == null)
			return false;

		return a.node.item == b.node.item && a.span.start == b.span.start;
	}

	final public static InlineBox findInline(Pin n)
	{
		if (n == null)
			return null;

		LayoutNode head = n.firstInLine();
		LayoutNode tail = n.lastInLine();

		for (LayoutNode k = head; k != null; k = k.nextNode())
		{
			if (k instanceof InlineBox)
				return (InlineBox)k;
			else
			if (k == tail)
				break;
		}

		return null;
	}



	/**
	 * The container must be a QueryTreeEditor; the rows are inserted before computeOffset measures
	 * the row's last child.
	 */
	final void attach(CuiWalk r)
	{
		QueryTreeEditor editor = (QueryTreeEditor)getBoxContainer();
		editor.insertEndpoints(r.rootUse, this);
		editor.moveTo(true, computeOffset(editor));
	}

	final void refreshEditor()
	{
		QueryTreeEditor editor = (QueryTreeEditor)getBoxContainer();
		editor.insertSubqueryEndpoints(this);
		editor.moveTo(true, computeOffset(editor));
	}

	/**
	 * Same scroll rule as BlockBox, but the block end is the last child of this row's Pin, which
	 * must exist.
	 */
	private int computeOffset(BaseTimelineView editor)
	{
		int metric = editor.getMetricsCopy().lineHeight;

		Position a = editor.findFirstFor(this);
		Position b = editor.findFirstFor(clearRow().findLastChild());

		int y2 = a.offsetY;

		int y3 = b.offsetY + metric;
		int y1 = editor.getScrollY();
		int y4 = editor.getHeight();

		if (y3 + metric <= y1 + y4)
			return y1;

		y4 = (y3 + metric) - y4;

		return y4 <= y2 ? y4 : y2;
	}

	/**
	 * Rows are removed before the worker is interrupted; clearLast does the reverse and skips
	 * removal when the box has no container.
	 */
	final void deactivate(BaseTimelineView editor)
	{
		relink(editor, true);

		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
	}

	final void clearLast()
	{
		QueryTreeEditor editor = (QueryTreeEditor)getBoxContainer();

		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}

		if (editor != null)
		{
			relink(editor, false);
		}
	}

	/**
	 * Resets the row depth to 1 and cuts every line from the first child to the subtree end. An
	 * AbstractLink at either edge is kept out of the removed range.
	 */
	private void relink(BaseTimelineView editor, boolean purge)
	{
		Pin n = clearRow();

		if (n == null)
			return;

		n.setDepth(1);

		Pin head, tail;

		if ((head = n.findFirstChild()) == null || (tail = n.findSubtreeEnd()) == null)
			return;

		LayoutNode k = head.firstInLine();
		LayoutNode l = tail.lastInLine();

		if (k instanceof AbstractLink)
			k = k.nextNode();

		if (l instanceof AbstractLink)
			l = l.prevNode();

		ListOps.removeRange(k, l);


		editor.moveTo(purge, editor.getScrollY());
	}

	/**
	 * True only when this row's Pin has a first child, that is, other rows are nested under it.
	 */
	final public boolean isLast()
	{
		Pin b;

		if ((b = clearRow()) != null)
			return b.findFirstChild() != null;

		return false;
	}

	/**
	 * Background worker tied to this box; interrupted and dropped on deactivate or clearLast.
	 */
	Thread thread = null;


	public InlineBox(CharString text, CuiWalk.Group node, CuiWalk.Group.Entry span, boolean wrapping)
	{
		super(text);

		this.node = node;
		this.span = span;
		this.wrapping = wrapping;
	}

	/**
	 * A payload box has no group, span or wrapping, so resetRow returns true for it.
	 */
	public InlineBox(CharString text, Object payload)
	{
		this(text, (CuiWalk.Group)null, null, false);
		this.payload = payload;
	}

	public InlineBox(CharString text)
	{
		this(text, null);
	}

	public InlineBox(String text)
	{
		this(CharString.fromString(text), null);
	}

}
