/*
 * Keeps three parallel stacks, holding an object, an int and a flag per entry, that every push and
 * pop changes together, so index k names the same entry in all three. Results move to a PathState
 * through popOnto, which copies the top n objects and ints bottom-first and drops their flags. A
 * second pair of parallel stacks holds operators and their OpInfo, split into nested frames by a
 * shared marker entry.
 */
package app.types;

import naja.buffer.IntVector;
import naja.buffer.ObjectList;

/**
 * Parallel stacks of objects, ints and flags, plus marker-delimited
 * operator stacks.
 */
final class ParseStacks {

	private final ObjectList objects = new ObjectList(50);
	private final IntVector ints = new IntVector(50);
	private final IntVector flags = new IntVector(50);

	public final void clearAll() {
		objects.clear();
		ints.clear();
		flags.clear();
	}

	/**
	 * The boolean is stored as 1 or 0 in an IntVector; pushResult does the same with the flag
	 * cleared.
	 */
	public final void pushWithFlag(Object o, int i, boolean f) {
		objects.add(o);
		ints.add(i);
		flags.add(f ? 1 : 0);
	}

	public final void pushResult(Object o, int i) {
		objects.add(o);
		ints.add(i);
		flags.add(0);
	}

	public final void pop() {
		objects.removeLast();
		ints.removeLast();
		flags.removeLast();
	}

	/**
	 * Example: with five entries and n = 2, offset is 3, so entries 3 then 4 go to as before both
	 * are popped; n = 0 changes nothing.
	 */
	public final void popOnto(int n, PathState as) {
		int offset = objects.size() - n;

		// Copy the top n entries in stack order, then drop them.
		for (int i = 0; i < n; ++i) {
			as.add(objects.get(offset + i), ints.get(offset + i));
		}
		while (n-- > 0) {
			pop();
		}
	}

	/**
	 * Moves the same entries as popOnto; DBG only adds console tracing.
	 */
	public final void popOntoDebug(int n, PathState as, boolean DBG) {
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
			pop();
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
	 * This replaces the top entry of all three stacks: a postfix part turns the type of its operand
	 * into the type of the result.
	 */
	public final void pushFront(Object o, int i, boolean f) {
		objects.setLast(o);
		ints.setLast(i);
		flags.setLast(f ? 1 : 0);
	}

	public final Object topObject() {
		return objects.last();
	}

	public final int topInt() {
		return ints.last();
	}

	/** Returns the top flag, or false when the flag stack is empty. */
	public final boolean popFlag() {
		return (flags.size() == 0) ? (false) : (flags.last() != 0);
	}

	//
	// Operator stacks, kept in parallel and separated by marker entries.
	//

	private static final Object marker = new Object();

	private final ObjectList operators = new ObjectList(50);
	private final ObjectList operands = new ObjectList(50);

	/**
	 * Each pushMarker must be matched by a popMarker only after every operator pushed since it has
	 * been popped, otherwise popMarker throws.
	 */
	final void pushMarker() {
		operators.add(marker);
		operands.add(marker);
	}

	final void popMarker() {
		if (operators.last() != marker) {
			throw new RuntimeException("BUG, virtual operator stack should be empty");
		}
		if (operands.last() != marker) {
			throw new RuntimeException("BUG, virtual operator stack should be empty");
		}
		operators.removeLast();
		operands.removeLast();
	}

	public final void pushOperatorPair(Object o, ExprMatcher.OpInfo di) {
		operators.add(o);
		operands.add(di);
	}

	/**
	 * Stops at a marker: on an empty frame the call does nothing, so it never removes the frame
	 * boundary.
	 */
	public final void popOperator() {
		if (operators.last() != marker) {
			operators.removeLast();
			operands.removeLast();
		}
	}

	/**
	 * Returns null rather than the marker when the current frame holds no operator.
	 */
	public final Object topOperator() {
		Object o = operators.last();
		return (o == marker ? null : o);
	}

	public final ExprMatcher.OpInfo topOperand() {
		Object di = operands.last();
		return (di == marker ? null : (ExprMatcher.OpInfo) di);
	}

	public ParseStacks() {}

}
