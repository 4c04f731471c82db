/*
 * Assigns each distinct XString a dense index in first-seen order and keeps the values in that
 * order in pending, so position i of pending holds the value with index i. CountingVisitor is an
 * interpreter sink that resolves one id argument of each listed reference callback to its value,
 * indexes it and counts the calls.
 */
package app.archive;

import app.tree.OpcodeInterpreter;

import java.io.OutputStream;

import naja.buffer.ObjectList;

public final class ValueIndexer {
	/**
	 * maps XStrings to sequential indices (starting at 1),
	 * keeping every newly indexed value in order.
	 * */
	private naja.table.IntTable indexMap = new naja.table.IntTable();
	/**
	 * Holds the largest XString id seen, not the largest index.
	 */
	private int maxIndex = 0;
	/**
	 * Last index handed out; the next new value gets lastIndex + 1.
	 */
	private int lastIndex = 0;
	public final ObjectList pending;
	public final int getMaxIndex(){return maxIndex;}

	public final int indexOfId(int id) {
            return indexOf(naja.table.XString.findById(id));
	}
	public final int registerValue(naja.table.XString value) {
		indexOf(value);
		// Indexes the value as a side effect but returns its id rather than its index; null gives
		// 0.
		return value == null ? 0 : value.id;
	}

	public final int indexOf(naja.table.XString value) {
		if (value == null)
			return 0;
		int id = value.id;
		if ( id > maxIndex)
			maxIndex = id;

		// indexMap returns 0 for unknown values, which is why indices start at 1 and 0 means
		// absent.
		int idx = indexMap.get(value);
		if (idx == 0) {// first occurrence: assign the next index
			lastIndex++;
			idx = lastIndex;
			// The stored entry is still 0 here, so or-ing idx in amounts to setting it. Indexing
			// a, b, a returns 1, 2, 1 and leaves pending as null, a, b.
			indexMap.or(value, idx);
			pending.add(value);
		}
		return idx;
	}
        

	{
        pending = new ObjectList(100000);
		// Position 0 is filled with null so that positions in pending line up with indices
		// starting at 1.
		pending.add(null);
	}
	public static class CountingVisitor extends OpcodeInterpreter.NoopSink {
		public final ValueIndexer indexer;
		int calls = 0;

		public OutputStream output;

		public void emitTripleA(int opcode, int idx, int fieldIndex) {
			countArg(fieldIndex);
		}
		public void emitQuadA(int opcode, int fullClassIndex,
				int subInfoAIndex, int fieldIndex) {
			countArg(subInfoAIndex);
		}
		public void emitFiveA(int opcode, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(subInfoAIndex);
		}
		public void emitSixA(int opcode, int fullClassIndex, int id9, int id8,
				int subInfoAIndex, int fieldIndex) {
			countArg(subInfoAIndex);
		}
		public void emitSevenA(int opcode, int fullClassIndex, int id9,
				int id8, int id7, int subInfoAIndex, int fieldIndex) {
			countArg(subInfoAIndex);
		}
		public void emitQuadB(int opcode, int a, int b, int c) {
			countArg(c);
		}
		public void emitFiveB(int opcode, int a, int fullClassIndex,
				int subInfoAIndex, int fieldIndex ) {
			countArg(fieldIndex);
		}
		public void emitSixB(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);
		}
		public void emitSixC(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);			
		}
		public void emitSixD(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);			
		}
		public void emitSixE(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);			
		}
		public void emitSixF(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);			
		}
		public void emitSixG(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);			
		}
		public void emitSixH(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);			
		}
		public void emitSixJ(int opcode, int a, int fullClassIndex, int id9,
				int subInfoAIndex, int fieldIndex) {
			countArg(fieldIndex);
		}
		/**
		 * The index is computed for its side effect of registering the value; callers discard it.
		 */
		private int countArg(int arg) {
			calls++;
			return indexer.indexOfId(arg);
		}

		public CountingVisitor(ValueIndexer indexer) {
			this.indexer = indexer;
		}

	}

}
