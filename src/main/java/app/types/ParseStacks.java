package app.types;

import naja.buffer.IntList;
import naja.buffer.ObjectList;

/**
 * Parallel stacks of objects, ints and flags, plus marker-delimited
 * operator stacks.
 */
final class ParseStacks {

	private final ObjectList objects = new ObjectList(50);
	private final IntList ints = new IntList(50);
	private final IntList flags = new IntList(50);

	public final void clearAll() {
		objects.clear();
		ints.clear();
		flags.clear();
	}

	/**
	 * The three stacks must always grow and shrink together, because an entry is read back at the
	 * same index in each one.
	 */
	public final void pushPair(Object o, int i, boolean f) {
		objects.push(o);
		ints.push(i);
		flags.push(f ? 1 : 0);
	}

	public final void pushPair(Object o, int i) {
		objects.push(o);
		ints.push(i);
		flags.push(0);
	}

	public final void popAll() {
		objects.pop();
		ints.pop();
		flags.pop();
	}

	/**
	 * n must not exceed the stack size, because offset would go negative. With size 5 and n 2,
	 * entries 3 and 4 are added in that order and then popped.
	 */
	public final void popOnto(int n, ArgStack as) {
		int offset = objects.size() - n;

		// Copy the top n entries in stack order, then drop them.
		for (int i = 0; i < n; ++i) {
			as.add(objects.get(offset + i), ints.get(offset + i));
		}
		while (n-- > 0) {
			popAll();
		}
	}

	/**
	 * This behaves like popOnto. When DBG is true it also prints each entry as it is added, then
	 * the whole list before and after the pop.
	 */
	public final void popOntoDebug(int n, ArgStack as, boolean DBG) {
		if (DBG) {
			System.out.println("popTsOnto(" + n + ", " + as + ")");
		}
		int offset = objects.size() - n;
		for (int i = 0; i < n; ++i) {
			as.add(objects.get(offset + i), ints.get(offset + i));
			if (DBG) {
				System.out.println("  pushed " + (offset + i) + ": " + as.getObject(i) + ", " + as.getInt(i));
			}
			if (DBG) {
				System.out.println("    and ps(" + i + ") " + as.getObject(i) + ", " + as.getInt(i));
			}
		}
		if (DBG) {
			System.out.println("  before ");
			for (int j = 0; j < as.size(); ++j) {
				System.out.println("         " + j + ": " + as.getObject(j) + ", " + as.getInt(j));
			}
		}
		while (n-- > 0) {
			popAll();
		}
		if (DBG) {
			System.out.println("  done with popTsOnto, ps.dbgs(): " + as.describe());
		}
		if (DBG) {
			System.out.println("  whereas ");
			for (int j = 0; j < as.size(); ++j) {
				System.out.println("         " + j + ": " + as.getObject(j) + ", " + as.getInt(j));
			}
		}
	}

	/**
	 * This adds an entry at the bottom of all three stacks, so the current top entry does not
	 * change.
	 */
	public final void pushFront(Object o, int i, boolean f) {
		objects.pushFront(o);
		ints.pushFront(i);
		flags.pushFront(f ? 1 : 0);
	}

	public final Object topObject() {
		return objects.peek();
	}

	public final int topInt() {
		return ints.peek();
	}

	/** Returns the top flag, or false when the flag stack is empty. */
	public final boolean popFlag() {
		return (flags.size() == 0) ? (false) : (flags.peek() != 0);
	}

	//
	// Operator stacks, kept in parallel and separated by marker entries.
	//

	private static final Object marker = new Object();

	private final ObjectList operators = new ObjectList(50);
	private final ObjectList operands = new ObjectList(50);

	/**
	 * Every pushMarker has to be matched by a popMarker, and the two operator stacks stay the same
	 * length.
	 */
	final void pushMarker() {
		operators.push(marker);
		operands.push(marker);
	}

	/**
	 * This throws unless the top entry on both stacks is a marker, so any operator pushed after
	 * the marker has to be cleared first.
	 */
	final void popMarker() {
		if (operators.peek() != marker) {
			throw new RuntimeException("BUG, virtual operator stack should be empty");
		}
		if (operands.peek() != marker) {
			throw new RuntimeException("BUG, virtual operator stack should be empty");
		}
		operators.pop();
		operands.pop();
	}

	public final void pushOperatorPair(Object o, ExprMatcher.OpInfo di) {
		operators.push(o);
		operands.push(di);
	}

	/**
	 * This removes at most one entry. An entry above that one, or the marker itself, stays where
	 * it is.
	 */
	public final void clearToMarker() {
		if (operators.peek() != marker) {
			operators.pop();
			operands.pop();
		}
	}

	/**
	 * This returns null when a marker is on top, so callers cannot see operators that were pushed
	 * before the current marker.
	 */
	public final Object topOperator() {
		Object o = operators.peek();
		return (o == marker ? null : o);
	}

	public final ExprMatcher.OpInfo topOperand() {
		Object di = operands.peek();
		return (di == marker ? null : (ExprMatcher.OpInfo) di);
	}

	public ParseStacks() {}

}
