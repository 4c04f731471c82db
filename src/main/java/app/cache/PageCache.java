/*
 * Stores several flagged values per XString key as singly linked chains of cells spread over
 * fixed-size blocks. A cell number selects block cell / BLOCK_SIZE and slot cell % BLOCK_SIZE.
 * Each cell holds a value, its flags and the number of the next cell, with 0 ending a chain. put
 * pushes a new cell onto the head of the key's chain. The forEach methods walk the chain through
 * headOf and nextIdx, which drop cells whose value is detached from its owner and recycle them
 * through a free list threaded over the same link fields.
 */
package app.cache;

import app.list.BitOps;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.MethodItem;

import naja.buffer.ObjectList;

public class PageCache {
	/**
	 * chained multimap from keys to flagged values,
	 * stored in fixed-size blocks of cells.
	 * */
	private int nextIndex;
	private int freeHead;
	private final naja.table.IntTable indexMap;
	private final naja.table.IntTable touchedMap;
	private int count;
	private final ObjectList blocks;
	private static final int CHUNK_SIZE = 5000;
	private static final int BLOCK_SIZE = 10000 ;
	private static BitOps bits;

	public static final byte FLAG_1 = 1;
	public static final byte FLAG_2 = 2;
	public static final byte FLAG_4 = 4;
	public static final byte FLAG_8 = 8;
	public static final byte FLAG_16 = 16;
	public static final byte FLAG_32 = 32;
	public static final byte FLAG_64 = 64;
	/**
	 * 128 and above do not fit in a signed byte, so these flags are ints.
	 */
	public static final int FLAG_128 =  128;
	public static final int FLAG_256 =  256;
	public static final int FLAG_512 =  512;


	public PageCache() {
            indexMap = new naja.table.IntTable(200000);
            touchedMap = new naja.table.IntTable(200000);
            // index 0 == empty value !
            nextIndex = 1 ;
            // Cell 0 is never allocated, because 0 serves both as the missing entry from indexMap
            // and as the end of a chain.
            freeHead = 0;
            count = 0;
            blocks = new naja.buffer.ObjectList(10000);
    }

	/**
	 * Pops a recycled cell when the free list is non-empty, else takes a fresh number and creates
	 * its block when first reached; the check confirms the new block landed at position cell /
	 * BLOCK_SIZE.
	 */
	private int allocIndex() { // index 0 is never handed out
		int ret = -1;
		if (freeHead != 0) { // reuse a freed cell
			ret = freeHead;
			freeHead = blockNextIdx(freeHead);
		}
		else{
			ret = nextIndex++;
			if (blockAt(ret) == null) {//new block
				blocks.add(new Block());
				if (blocks.last() != blockAt(ret))
					throw new RuntimeException("bug: "+blocks.size()+"!="+blockIndex(ret));
			}
		}
		return ret;
	}



	/**
	 * The new cell links to the previous head, so values come back newest first: putting A then B
	 * under a key yields B, then A.
	 */
	private void store(naja.table.XString key, Object value, int flags) {
		int head = indexMap.get(key);
		int idx = allocIndex();
		writeCell(idx, value, flags, head );
		indexMap.set(key, idx);
	}




	/**
	 * With BLOCK_SIZE 10000, cell 23456 lies in block 2 at slot 3456.
	 */
	private int blockIndex(int cui) {
		return cui / BLOCK_SIZE;
	}


	private Block blockAt(int cui) {
		int bi = cui / BLOCK_SIZE;
		return ((Block) blocks.get(bi));
	}

	private int blockNextIdx(int cui) {
		Block u = blockAt(cui);
		return u.link(cui);
	}

	private Object valueAt(int cui) {
		return blockAt(cui).value(cui);
	}

	private int flagsAt(int cui) {
		return blockAt(cui).flag(cui);
	}

	// first live cell for the key; unlinked cells on the way are moved to the free list
	private int headOf(naja.table.XString key) {
		if (key == null)
			return 0;

		int idx;
		// Loops because the new head taken from the detached cell may itself be detached.
		while ((idx = indexMap.get(key)) != 0) {
			Object obj = valueAt(idx);
                        if (!isUnlinked(obj)) return idx;

			indexMap.set(key, blockNextIdx(idx));
			writeCell(idx, null, 0, freeHead); // push onto the free list
			freeHead = idx;
		}

		return idx;
	}

	// next live cell after prev; unlinked cells on the way are moved to the free list
	private int nextIdx(int prev) {
		if (prev == 0)
			return 0;
		int idx;
		while ((idx = blockNextIdx(prev)) != 0) {
			Object obj = valueAt(idx);
			if (!isUnlinked(obj)) 
                           return idx;
                       
			// Splices the detached cell out by pointing prev at its successor before recycling it;
			// the loop then rechecks prev's new successor.
			setLink(prev, blockNextIdx(idx));
			writeCell(idx, null, 0, freeHead); // push onto the free list
			freeHead = idx;
		}

		return idx;
	}

	/**
	 * A value is detached when its ClassInfo, or a MethodItem's ClassInfo, has no parent, or a
	 * CacheItem has no owner. Any other value type throws, so only these three kinds can be stored
	 * and later walked.
	 */
	private boolean isUnlinked(Object value) {
		if (value instanceof ClassInfo) {
			ClassInfo cls = (ClassInfo) value;
			return cls.parent == null;
		}
		if (value instanceof MethodItem) {
			MethodItem mi = (MethodItem) value;
			ClassInfo cls = mi.item;
			return cls.parent == null;
		}
		if (value instanceof CacheItem) {
			CacheItem ci = (CacheItem) value;
			return ci.owner == null;
		}
		throw new RuntimeException();
	}
        
	/*
	 *INTERFACE
	 * */


	public final void put(naja.table.XString key, Object value, int flags) {
		store(key, value, flags);
		// Accumulates the union of all flags ever stored under the key; recycling cells does not
		// clear bits here.
		touchedMap.or(key, flags);
	}


	public final void forEachValue(naja.table.XString key, RecordSink out) {
		for (int idx = headOf(key); idx != 0; idx = nextIdx(idx)) {
			out.accept(key, valueAt(idx), flagsAt(idx));
		}
	}

	public final void forEachFlagged(naja.table.XString key,
			RecordSink out, int flags) {
		for (int idx = headOf(key); idx != 0; idx = nextIdx(idx)) {
			int cFlags = flagsAt(idx);
			// Matches when the cell shares at least one bit with flags.
			if ((cFlags & flags) != 0)
				out.accept(key, valueAt(idx), cFlags);
		}
	}


	/**
	 * Collects matching values into out; cells leave the chain only through the detached check in
	 * headOf and nextIdx.
	 */
	public final void forEachFlaggedRemove(naja.table.XString key, ObjectList out, int flags) {
		for (int idx = headOf(key); idx != 0; idx = nextIdx(idx)) {
			if ((flagsAt(idx) & flags) != 0)
				out.add(valueAt(idx));
		}
	}
        
	public final void forEachMatching(naja.table.XString key, ObjectList out, int yes,
                int no) {
		for (int idx = headOf(key); idx != 0; idx = nextIdx(idx)) {
			int cFlags = flagsAt(idx);
			// Needs at least one yes bit and no no bit: flags 5 with yes 4 and no 2 match, while
			// flags 6 do not.
			if ((cFlags & yes) != 0 && (cFlags & no) == 0)
				out.add(valueAt(idx));
		}
	}


    static int blockSize() {
    	return BLOCK_SIZE;
    }

    private void writeCell(int idx, Object value, int flags, int link) {
		blockAt(idx).write(idx, value, flags, link);
    }
    private void setLink(int idx, int link) {
		blockAt(idx).setLink(idx, link);
    }

    /**
     * Three parallel arrays indexed by cell % BLOCK_SIZE; callers choose the block, and this class
     * maps the cell number to its slot.
     */
    public static class Block {
    	private final Object[] values;
    	private final int[] flags;
    	private final int[] links;

    	public Block() {
    		values = new Object[BLOCK_SIZE];
    		flags = new int[BLOCK_SIZE];
    		links = new int[BLOCK_SIZE];
    	}

    	public final Object value(int cui) {
    		return values[cui % BLOCK_SIZE];
    	}

    	public final int flag(int cui) {
    		return flags[cui % BLOCK_SIZE];
    	}

    	public final int link(int cui) {
    		return links[cui % BLOCK_SIZE];
    	}

    	public final void setLink(int cui, int link) {
    		links[cui % BLOCK_SIZE] = link;
    	}

    	public final void write(int ui, Object value, int flags, int link) {
    		final int idx = ui % BLOCK_SIZE;
    		values[idx] = value;
    		this.flags[idx] = flags;
    		links[idx] = link;
    	}

    }

    /**
     * The default accept ignores every record; callers override it to receive key, value and
     * flags.
     */
    public static class RecordSink {
    	public void accept(naja.table.XString key, Object value, int flag) {
    	}
    }
}
