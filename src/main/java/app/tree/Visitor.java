package app.tree;

import app.cache.PageCache;
import naja.table.XString;
import app.list.BitOps;

/**
 * Collects identifier occurrences reported while a syntax tree is built.
 *
 * <p>For each id the visitor keeps an OR of the flag bits below in a
 * {@link naja.table.IntTable}. {@link #writeTo} copies the ids and their
 * flags into a {@link PageCache}.
 */
public class Visitor
{
	private static XString emptyId = XString.intern("");
	
	/** Statistics counter printed and reset by {@link #printStats()}. */
	private static int totalIndexed = 0;
	
	/** Statistics counter printed and reset by {@link #printStats()}. */
	private static int maxUniqueIdsPerCui = 0;
	
	/** Statistics counter printed and reset by {@link #printStats()}. */
	private static int unknownInCode = 0;
	
	/** Statistics counter printed and reset by {@link #printStats()}. */
	private static int numericLiteralsInCode = 0;
	
	/** Statistics counter printed and reset by {@link #printStats()}. */
	private static int charLiteralsInCode = 0;
	
	/** Statistics counter printed and reset by {@link #printStats()}. */
	private static int idsInCode = 0;
	
	/** Statistics counter printed and reset by {@link #printStats()}. */
	private static int xsInComment = 0;
	
	/** Not referenced by this class. */
	private static PageCache sink;

	/** Set by {@link #markIdKind} when {@code strong} is true. */
	public static final int FLAG_ONE = 0b1;
	/** Set by {@link #markIdKind} when {@code strong} is false. */
	public static final int FLAG_TWO = 0b10;
	/** Set by {@link #markIdKind} for kinds 6, 7 and 8. */
	public static final int FLAG_FOUR = 0b100;
	/** Set by {@link #markIdKind} for kind 9. */
	public static final int FLAG_EIGHT = 0b1000;
	/** Set by {@link #markWeakId}. */
	public static final int FLAG_SIXTEEN = 0b10000;
	/** Set by {@link #markStrongId}. */
	public static final int FLAG_THIRTY_TWO = 0b100000;
	/** Set by {@link #markTypeId}. */
	public static final int FLAG_SIXTY_FOUR = 0b1000000;

	/** Distinct ids seen since the last flush, in order of first occurrence. */
	private final naja.buffer.ObjectList ids = new naja.buffer.ObjectList(20000);
	/** Accumulated flag bits per id. */
	private final naja.table.IntTable counts = new naja.table.IntTable(300000);

	/** Hook for plain identifier occurrences; records nothing. */
	public void visitId(XString id) {
	}

	/** Records an occurrence with {@link #FLAG_THIRTY_TWO}. */
	public void markStrongId(XString id) {
		recordId(id, FLAG_THIRTY_TWO);
	}

	/** Records an occurrence with {@link #FLAG_SIXTEEN}. */
	public void markWeakId(XString id) {
		recordId(id, FLAG_SIXTEEN);
	}

	/**
	 * Records one identifier occurrence with flags derived from its kind and
	 * from {@code strong}.
	 */
	public void markIdKind(XString id, int kind, boolean strong) {
		// Exactly one of FLAG_ONE and FLAG_TWO is always set, so the recorded mask is never zero.
		int flags = strong ? FLAG_ONE : FLAG_TWO;
		if (kind == 6
			|| kind == 8
			|| kind == 7) {
			flags |= FLAG_FOUR;
		}
		else if (kind == 9) {
			flags |= FLAG_EIGHT;
		}
		recordId(id, flags);
	}

	/** Records an occurrence with {@link #FLAG_SIXTY_FOUR}. */
	public void markTypeId(XString id) {
		recordId(id, FLAG_SIXTY_FOUR);
	}

	/**
	 * Prints the statistics counters and resets them to zero.
	 */
	public static void printStats() {
		System.out.println("[-----cuixi stats: -------");
		System.out.println(new StringBuffer(" TOTAL:       indexedxss_: ").append(totalIndexed).toString());
		System.out.println(new StringBuffer("     maxUniqueIdsPerCui_ : ").append(maxUniqueIdsPerCui).toString());
		System.out.println(new StringBuffer("           unknownInCode : ").append(unknownInCode).toString());
		System.out.println(new StringBuffer("    numericLiteralInCode : ").append(numericLiteralsInCode).toString());
		System.out.println(new StringBuffer(" charStringLiteralInCode : ").append(charLiteralsInCode).toString());
		System.out.println(new StringBuffer("                idInCode : ").append(idsInCode).toString());
		System.out.println(new StringBuffer("             xsInComment : ").append(xsInComment).toString());
		System.out.println("]");
		// Every counter is reset after printing, so each report covers only the period since the
		// previous call.
		unknownInCode
	= 0;
		numericLiteralsInCode = 0;
		charLiteralsInCode = 0;
		idsInCode = 0;
		xsInComment = 0;
		totalIndexed = 0;
		maxUniqueIdsPerCui = 0;
	}

	/**
	 * Adds one identifier occurrence mask.
	 *
	 * Null and empty ids are ignored. An id is remembered in `ids` when it has
	 * no flags yet; the flags are OR-ed into `counts`.
	 */
	private final void recordId(XString id, int flags) {
		// Only the interned empty id is skipped, because the check compares references; other
		// empty instances are recorded.
		if (id == null || id == emptyId)
			return;
		// A zero count marks the first occurrence since the last flush, so each id enters the list
		// once. This holds because every mark call ORs in at least one nonzero bit.
		if (counts.get(id) == 0)
			ids.add(id);
		// Repeated marks accumulate: for example FLAG_SIXTEEN and then FLAG_THIRTY_TWO leave
		// 0b110000 for that id.
		counts.or(id, flags);
	}

	/** Delegates to {@link BitOps#overlaps}. */
	public final static boolean isCharIn(byte value, int flags) {
		return BitOps.overlaps(value, flags);
	}

	/**
	 * Clears the accumulated ids and their flags.
	 */
	public final Visitor flush() {

		// Only ids in the list are reset, so the table is cleared without walking its 300000
		// slots.
		int count = ids.size();
		for (int i = 0; i < count; i++) {
			XString id = (XString) ids.get(i);
			counts.reset(id);
		}
		// The list is cleared after the resets, because the loop needs it to find the ids to
		// reset.
		ids.clear();
		return this;
	}
	
	/**
	 * Writes every collected id with its flags into the given cache.
	 */
	public final void writeTo(PageCache cache, CacheItem item) {
		int count = ids.size();
		// With no ids collected, the cache is left untouched.
		if (count == 0)
			return;
		for (int i = 0; i < count; i++) {
			XString id = (XString) ids.get(i);
			// Each id is written once with its combined flags, in order of first occurrence.
			cache.put(id, item, counts.get(id));
		}
	}
}
