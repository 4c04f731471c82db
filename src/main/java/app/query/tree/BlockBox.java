/*
 * Holds one clickable block header in a rendered query tree line and tracks whether its block is
 * open. The open state is shown on the nearest MultiArrowIcon earlier in the same line: right when
 * active, down when inactive. The row's Pin is found by walking back from the box to the line
 * head. isActive walks the Pin siblings after that row to find where the block ends. attach and
 * detach in QueryTreeEditor switch the state and adjust the scroll, and computeOffset keeps the
 * block end in view without pushing the box itself off the top.
 */
package app.query.tree;

import app.diagram.nodes.MultiArrowIcon;
import app.list.ListOps;
import app.query.CuiWalk;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.tree.draw.Pin;
import naja.table.CharString;



public class BlockBox extends ConstantNode
{

	final public boolean forced;
	final public CuiWalk.Item source;



	private boolean active2 = false;

	/**
	 * The flag is stored first, so it changes even when the line holds no MultiArrowIcon and the
	 * arrow update is skipped.
	 */
	final private void setActive(boolean setActive)
	{
		this.active2 = setActive;

		MultiArrowIcon check;

		if ( (check = detach()) != null)
		{
			if (active2)
			{
				check.down = false;
				check.right = true;
			}
			else
			{
				check.down = true;
				check.right = false;
			}
		}
	}

	BlockBox(CharString text, CuiWalk.Item source, boolean forced, boolean isActive)
	{
		super(text);
		this.source = source;
		this.forced = forced;

		setActive(isActive);
	}

	/**
	 * Re-applies the current flag to whichever arrow icon now precedes the box in its line.
	 */
	public final void hasFlagTwo()
	{
		setActive(active2);
	}

	/**
	 * Walks backward from this box and stops at the line head, so only a Pin in the same line can
	 * be returned; otherwise null.
	 */
	public final Pin hasFlagFour()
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
	 * Scans the whole line of n from head to tail and returns its first BlockBox, or null for a
	 * null Pin or a line without one.
	 */
	final public static BlockBox findBlockIn(Pin n)
	{
		if (n == null)
			return null;

		LayoutNode head = n.firstInLine();
		LayoutNode tail = n.lastInLine();

		for (LayoutNode k = head; k != null; k = k.nextNode())
		{
			if (k instanceof BlockBox)
				return (BlockBox)k;
			else
			if (k == tail)
				break;
		}

		return null;
	}

	public final MultiArrowIcon detach()
	{
		LayoutNode head = firstInLine();

		for (LayoutNode f = this; f != null; f = f.prevNode())
		{
			if (f instanceof MultiArrowIcon)
				return (MultiArrowIcon)f;
			else
			if (f == head)
				break;
		}

		return null;
	}

	/**
	 * Unlike findBlockIn, the scan starts at n itself and n must be non-null.
	 */
	private final BlockBox findBlockFrom(Pin n)
	{
		LayoutNode tail = n.lastInLine();

		for (LayoutNode k = n; k != null; k = k.nextNode())
		{
			if (k instanceof BlockBox)
				return (BlockBox)k;
			else
			if (k == tail)
				break;
		}

		return null;
	}

	/**
	 * Despite the name, only reports the active flag.
	 */
	public final boolean clearActive()
	{
		return active2;
	}


	/**
	 * setActive(true) must run before computeOffset, because isActive returns null while inactive
	 * and the offset would fall back to the current scroll.
	 */
	final void attach(QueryTreeEditor editor)
	{
		editor.disposeHandle(this);
		setActive(true);
		editor.moveTo(true, computeOffset(editor));
	}

	/**
	 * Returns early, with the flag unchanged, when the block has no end node or nothing follows
	 * this line; otherwise it removes everything from the next visible node through the block end.
	 */
	final void detach(QueryTreeEditor editor)
	{
		LayoutNode n;

		if ((n = isActive()) == null)
			return;

		LayoutNode tail = n;
		LayoutNode k = lastInLine().nextVisible();

		if (k == null)
			return;

		ListOps.removeRange(k, tail);

		LayoutNode owner = null;

		// The scroll position is read after the removal and passed back to moveTo, so the view
		// does not jump while the arrow flips to down.
		int y0 = editor.getScrollY();


		setActive(false);
		editor.moveTo(true, y0);
	}

	/**
	 * Example with lineHeight 20, box at y 100, block end at y 400 (y3 = 420), scroll 0 and height
	 * 300: 440 > 300, so y4 = 140; since 140 > 100 it returns 100, placing the box at the top
	 * rather than scrolling past it.
	 */
	private int computeOffset(BaseTimelineView v)
	{
		LayoutNode k;

		if ((k = isActive()) == null)
			return v.getScrollY();

		int metric = v.getMetricsCopy().lineHeight;

		Position a = v.findFirstFor(this);

		Position b = v.findFirstFor(k);

		int y2 = a.offsetY;

		int y3 = b.offsetY + metric;
		int y1 = v.getScrollY();
		int y4 = v.getHeight();

		// The current scroll is kept when the line after the block end is already visible.
		if (y3 + metric <= y1 + y4)
			return y1;

		y4 = (y3 + metric) - y4;

		return y4 <= y2 ? y4 : y2;
	}


	/**
	 * Finds the last node of the block: follows sibling rows until one holds another BlockBox.
	 * Null when inactive, when there is no next sibling, or when the block holds no rows.
	 */
	public final LayoutNode isActive()
	{
		if (active2 == false)
			return null;


		// The block starts at the row Pin that precedes this box in its line.
		Pin ownerNode = hasFlagFour();

		Pin head, tail;

		// A row with a first child is not handled and throws instead.
		if ((head = ownerNode.findFirstChild()) != null)
		{
			throw new RuntimeException("probably set indentpheaders to true, implement");
		}

		if ((ownerNode = ownerNode.findNextSibling()) == null)
			return null;

		tail = null;

		// tail trails ownerNode, so when the loop stops at a sibling whose line holds a BlockBox,
		// tail is the last row before that next block.
		for (; ownerNode != null; tail = ownerNode, ownerNode = ownerNode.findNextSibling())
		{
			if (findBlockFrom(ownerNode) != null)
				break;

		}

		// Null also when the very first following sibling already starts another block.
		if (tail == null)
			return null;

		LayoutNode k = tail;

		// A nested tail is widened to its subtree end so the whole nested subtree is included.
		if (tail.findFirstChild() != null)
			k = (tail = tail.findSubtreeEnd()).lastInLine();
		else
			k = tail.lastInLine();

		return k;
	}
}
