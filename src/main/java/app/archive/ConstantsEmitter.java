/*
 * Serializes a stream of interpreter callbacks into one growable byte buffer. Most callbacks
 * append their first argument as a one-byte opcode. Reference callbacks append a class constant
 * through TokenEncoder or a four-byte big-endian id taken from the classes table. emitSixI and
 * emitClose bracket a block whose byte length is patched in afterwards. begin must run before each
 * pass because it clears the buffer and both counters, setClasses must be called before any
 * reference callback indexes the table, and end throws unless every emitSixI was matched by an
 * emitClose.
 */
package app.archive;

import app.tree.OpcodeInterpreter;
import app.tree.TokenEncoder;

public class ConstantsEmitter extends OpcodeInterpreter.CommandSink {
	/**
	 * writes the visited opcodes and their class
	 * references into a byte buffer.
	 * */

	public ConstantsEmitter() {
	}

	/**
	 * Public so callers can read the encoded bytes after end; it is reused across passes and
	 * emptied only by begin.
	 */
	public final naja.buffer.GrowableByteBuffer buffer = new naja.buffer.GrowableByteBuffer(100000);
	private naja.table.XString[] classes;
	public final naja.table.XString[] getClasses() {
		return this.classes;
	}
	public final void setClasses(naja.table.XString[] classes) {
		this.classes = classes;
	}

	/**
	 * The cast keeps only the low 8 bits, so an op of 0x1A3 is written as 0xA3; the multi-argument
	 * helpers below truncate every argument the same way.
	 */
	private void emitOp(int op) {
		buffer.append((byte) op);
	}
	private void emitOpArg(int op, int arg) {
		buffer.appendTwo((byte) op, (byte) arg);
	}
	private void emitOpArgs2(int op, int arg1, int a2) {
		buffer.appendThree((byte) op, (byte) arg1, (byte) a2);
	}
	private void emitOpArgs3(int op, int arg1, int a2, int a3) {
		buffer.appendFour((byte) op, (byte) arg1, (byte) a2, (byte) a3);
	}
	private void emitOpArgs4(int op, int arg1, int a2, int a3, int a4) {
		buffer.appendFive((byte) op, (byte) arg1, (byte) a2, (byte) a3,
				(byte) a4);
	}
	private void emitOpArgs5(int op, int arg1, int a2, int a3, int a4, int a5) {
		buffer.appendSix((byte) op, (byte) arg1, (byte) a2, (byte) a3,
				(byte) a4, (byte) a5);
	}

	/**
	 * Writes the class constant for classes[idx] first and the opcode byte after it, so a reader
	 * meets the constant before its opcode.
	 */
	private void emitRef(int idx, int opcode) {
		emitClassRef(idx);
		emitOp(opcode);
	}
	private void emitClassRef(int idx) {
		TokenEncoder.writeConstant(buffer, classes[idx]);
	}

	/**
	 * Writes the opcode, then the referenced entry's id as four big-endian bytes, highest first:
	 * an id of 258 becomes 00 00 01 02.
	 */
	private void emitFieldRef(int opcode, int fieldIdx) {
		emitOp(opcode);
		int value = classes[fieldIdx].id;
		buffer.append((byte) ((value >>> 24) & 0xFF));
		buffer.append((byte) ((value >>> 16) & 0xFF));
		buffer.append((byte) ((value >>> 8) & 0xFF));
		buffer.append((byte) (value & 0xFF));
	}


	/**
	 * Counts of emitSixI and emitClose calls in the current pass; end compares them.
	 */
	private int openCount;
	private int closeCount;

	@Override
	public void begin() {
		openCount = 0;
		closeCount = 0;
		buffer.clear();
	}

	@Override
	public void end() {
		if (openCount != closeCount)
			throw new RuntimeException("bug, this only works if ..., probably you decoded with skip-comments");

	}

    @Override
	public void emitOneA(int a){
	   emitOp(a);
    }
    @Override
	public void emitOneB(int a){
	   emitOp(a);
    }
    @Override
	public void applyDelta(int a, int b) {
		emitOp(a);
	}

    @Override
	public void emitOneC(int a) {
		emitOp(a);
	}

    @Override
	public void writeSpace(int a) {
		emitOp(a);
	}

    @Override
	public void writeTab(int a) {
		emitOp(a);
	}

    @Override
	public void writeFormFeed(int a) {
		emitOp(a);
	}

    @Override
	public void writeCarriageReturn(int a) {
		emitOp(a);
	}

    @Override
	public void writeNewline(int a) {
		emitOp(a);
	}

    @Override
	public void emitOneD(int a) {
		emitOp(a);
	}

    @Override
	public void indentSpace(int a) {
		emitOp(a);
	}

    @Override
	public void indentTab(int a) {
		emitOp(a);
	}

    @Override
	public void indentFormFeed(int a) {
		emitOp(a);
	}

    @Override
	public void indentCarriageReturn(int a) {
		emitOp(a);
	}

   @Override
	public void indentNewline(int a) {
		emitOp(a);
	}


    @Override
	public void emitPairB(int a, int b) {
		emitOpArg(a, b);
	}


    @Override
	public void emitQuadA(int opcode, int managedClassIdx, int fieldIdx, int idx) {
		// Only fieldIdx and idx are used: the constant for classes[fieldIdx] is written, then idx
		// truncated to one byte as the opcode.
		emitRef(fieldIdx, idx);
	}


    @Override
	public void emitFiveA(int opcode, int managedClassIdx, int superClassIdx, int fieldIdx, int idx) {
		emitRef(fieldIdx, idx);
	}



    @Override
	public void emitSixA(int opcode, int managedClassIdx, int superClassIdx, int subOffset, int fieldIdx, int idx) {
		emitRef(fieldIdx, idx);
	}


    @Override
	public void emitSevenA(int opcode, int managedClassIdx, int superClassIdx,int subOffset, int fieldStartIdx,int fieldEndIdx, int idx) {
		// The class constant is taken from fieldEndIdx; fieldStartIdx is not used.
		emitRef(fieldEndIdx, idx);
	}

    @Override
	public void emitSixB(int opcode, int managedClassIdx, int superClassIdx,int subOffset, int fieldStartIdx, int idx) {
		emitFieldRef(opcode, idx);
	}

    @Override
	public void emitQuadB(int opcode, int managedClassIdx, int fieldIdx, int idx) {
		// Writes only the class constant for classes[idx]; no opcode byte is emitted.
		emitClassRef(idx);
	}


    @Override
	public void emitFiveB(int opcode, int managedClassIdx, int superClassIdx, int fieldIdx, int idx) {
		emitClassRef(idx);
	}


    @Override
	public void emitSixC(int opcode, int a1,int a2, int a3, int a4, int a5) {
       emitFieldRef(opcode, a5);
    }


    @Override
	public void emitSixD(int opcode, int s,int owner, int desc, int type, int sig) {
		emitFieldRef(opcode, sig);
	}


    @Override
	public void emitSixE(int opcode, int staticClassIdx, int managedClassIdx, int superClassIdx, int fieldIdx, int idx) {
		emitFieldRef(opcode, idx);
	}

    @Override
	public void emitSixF(int code, int  s, int a1, int a2, int a3, int a4) {
		emitFieldRef(code, a4);
	}

    @Override
	public void emitSixG(int code, int a1, int a2, int a3, int a4, int a5) {
		emitFieldRef(code, a5);
	}


    @Override
	public void emitSixH(int code, int a1, int a2, int a3, int a4, int sigId) {
		emitFieldRef(code, sigId);
	}

    /**
     * Buffer position of the length placeholder written by the latest emitSixI, or -1 before the
     * first one. Only one position is kept, so emitClose patches whichever placeholder was opened
     * last.
     */
    private int markerPos = -1;
    @Override
    public void emitSixI(int code, int a1, int a2, int a3, int a4, int sigId) {
		// Opens a length-prefixed block: the opcode, then four zero bytes at markerPos that
		// emitClose later overwrites with the block length.
		openCount++;
    	emitOp(code);
    	markerPos = buffer.getSize();
    	// 4-byte length placeholder, patched in emitClose
    	emitOpArgs3(0,0,0,0);

	}

	@Override
	public void emitSixJ(int code, int a1, int a2, int a3, int a4, int sigId) {
		emitClassRef(sigId);
	}



	@Override
	public void emitTripleA(int code, int a1, int a2) {
		emitClassRef(a2);
	}

	@Override
	public void emitClose(int code){
		closeCount++;
		// Counts the bytes written after the four placeholder bytes: with markerPos 10 and a
		// buffer size of 30 at close, the length is 30 - 10 - 4 = 16.
		int end = buffer.getSize() - markerPos - 4;
		// write the block length into the placeholder
		buffer.setAtIndex(markerPos     , (byte) ((end >>> 24) & 0xFF));
		buffer.setAtIndex(markerPos + 1 , (byte) ((end >>> 16) & 0xFF));
		buffer.setAtIndex(markerPos + 2 , (byte) ((end >>> 8) & 0xFF));
		buffer.setAtIndex(markerPos + 3 , (byte) (end & 0xFF));

	}


}
