/*
 * Walks a byte-coded instruction stream and turns each instruction into a call on a CommandSink:
 * PrintSink rebuilds text, NoopSink ignores everything, and CompositeSink fans calls out to
 * several sinks. A run wraps a byte array or ByteBuffer in a Source, reads the opcode at the
 * shared cursor pos and dispatches it through the handlers table. Each Opcode pre-increments pos
 * to read its operand bytes, calls one sink method, then steps pos past its last byte. Opcodes
 * 0x16 to 0x18 carry a 32-bit body length, and with length checking on that body is replayed
 * through operandHandlers before emitClose. Cursor, opcode, sink and source are instance fields
 * that are cleared after each run.
 */
package app.tree;

import java.nio.ByteBuffer;
import app.archive.TreeTestRunner;
import app.parser.ParserConstants;
import naja.buffer.GrowableCharBuffer;
import naja.table.XString;

/**
 * Handler tables are built once in the constructor; the per-run fields further down only hold
 * meaningful values between setup and the reset at the end of a run.
 */
public class OpcodeInterpreter {

    /**
     * Byte reader for one run; both implementations here index by the enclosing interpreter's pos,
     * so a source keeps no cursor of its own and reads only through the interpreter that created
     * it.
     */
    public abstract class Source {
        /**
         * Number of bytes the run may read; setup copies it into limit.
         */
        public abstract int size();

        /**
         * Unsigned byte at the current pos, used for opcodes.
         */
        public abstract int readByte();

        /**
         * Moves pos forward by one and returns the unsigned byte there, used for operands.
         */
        public abstract int readNextByte();

        /**
         * Drops the reference to the underlying storage at the end of a run.
         */
        public abstract void release();
    }

    /**
     * Reads from a slice of a byte array; offset shifts every index, so pos counts from the start
     * of the slice.
     */
    public final class ArraySource extends Source {

        byte[] data;

        private int offset, length;

        public ArraySource(byte[] data) {
            this.wrap(data);
        }

        public ArraySource() {}

        /**
         * A null array is wrapped with length 0, so a run over it ends at once after begin and
         * end.
         */
        public final ArraySource wrap(byte[] data) {
            return this.wrapRange(data, 0, data == null ? 0 : data.length);
        }

        /**
         * Returns this so a reused instance can be rewrapped and handed on in one expression, as
         * runBytes does.
         */
        public ArraySource wrapRange(byte[] data, int offset, int length) {
            this.data   = data;
            this.offset = offset;
            this.length = length;
            return this;
        }

        public final int size()    { return length; }

        /**
         * The & 0xFF turns the signed Java byte into 0..255, e.g. (byte)0xC8 reads as 200 rather
         * than -56, so it can index the handler tables.
         */
        public final int readByte()  { return data[offset + pos] & 0xFF; }

        public final int readNextByte() {
            // Pre-increment moves pos onto the operand before reading, leaving pos on the last
            // byte consumed; each handler then adds one more to step past it.
            return data[offset + (++pos)] & 0xff;
        }

        public final void  release() { data = null; }
    }

    /**
     * Same contract as ArraySource over a ByteBuffer; the absolute get(int) leaves the buffer's
     * own position unchanged, so a run does not disturb the caller's buffer state.
     */
    public final class BufferSource extends Source {

        ByteBuffer buffer;
        private int offset, length;

        /**
         * No constructor takes a buffer, so this is how one is set; runBuffer calls it before each
         * run.
         */
        public BufferSource wrapRange(ByteBuffer buffer, int offset, int length) {
            this.buffer = buffer;
            this.offset = offset;
            this.length = length;
            return this;
        }

        public final int size()     { return length; }

        /**
         * The index offset + pos is absolute within the buffer, not relative to its position.
         */
        public final int readByte() { return buffer.get(offset + pos) & 0xFF; }

        public final int readNextByte() {
            return buffer.get(offset + (++pos)) & 0xFF;
        }

        public final void release() { buffer = null; }
    }

    /**
     * Reads without moving pos; the handler that runs next is responsible for advancing.
     */
    public final int readOpcode() {
        return source.readByte();
    }

    /**
     * Moves pos forward before reading, so consecutive calls return consecutive operand bytes.
     */
    public final int readOperand() {
        return source.readNextByte();
    }

    /**
     * Creates a source bound to this interpreter's pos.
     */
    public final ArraySource newArraySource() {
        return new ArraySource();
    }

    public final BufferSource newBufferSource() {
        return new BufferSource();
    }

    /**
     * Primes the per-run state: pos back to 0, limit from the source size (0 for a null source),
     * and checkLength from the caller's flag. The entries array is pushed onto the sink so its
     * entryAt resolves operand values through it; a null array makes entryAt fall back to
     * XString.findById. Calling it with all nulls after a run drops the references.
     */
    private void setup(Source source, CommandSink sink, boolean lengthPrefixed, XString[] entries) {
        this.source = source;
        pos         = 0;
        if (source != null) {
            limit = source.size();
        } else {
            limit = 0;
        }
        this.sink = sink;
        this.checkLength = lengthPrefixed;     // variable-length opcodes require length check

        if (sink != null) {
            sink.entries = entries;
        }
    }

    /**
     * Sinks that set hasEntries go through runWithLength, which ignores lengthPrefixed and always
     * checks lengths; for all other sinks every opcode is dispatched through handlers until pos
     * reaches limit.
     */
    public final void run(Source source, CommandSink sink, boolean lengthPrefixed, XString entries[]) {
        // Reads as sink != null && sink.hasEntries.
        if (!( sink == null || !sink.hasEntries )) {
            this.runWithLength(source, sink, entries);
            return;
        } else {
            this.setup(source, sink, lengthPrefixed, entries);

            // begin and end bracket the loop; PrintSink clears its buffer in begin.
            sink.begin();
            // Progress comes only from handlers advancing pos, e.g. a single-byte opcode at pos 4
            // leaves pos at 5 for the next pass.
            while (pos < limit) {
                this.opcode = this.readOpcode();
                this.handlers[opcode].execute();
            }
            sink.end();
            source.release();

            // Clears the source and sink fields so neither is retained between runs; the sink
            // keeps the entries setup gave it.
            this.setup(null, null, false, null);
        }
    }

    /**
     * Walks instructions by the opLengths table: fixed-length instructions are skipped by their
     * byte count without any sink call, while variable-length ones go to variableLengthHandler
     * with checkLength on, so only their header, body and close reach the sink.
     */
    private final void runWithLength(Source source, CommandSink sink, XString entries[]) {
        setup(source, sink, true, entries);
        sink.begin();
        while (pos < limit) {
            opcode = readOpcode();
            // opLengths holds the total instruction size including the opcode byte, e.g. 5 for a
            // wideFive opcode, -1 for the three variable-length opcodes and -2 for empty slots.
            int ops = opLengths[opcode];
            // fixed-length opcodes are skipped without being dispatched
            if (ops > 0) {
                // Example: opcode 0x1b at pos 7 has length 5, so pos jumps to 12 without reading
                // its operands.
                pos = pos + ops;
            } else if(ops == -1) {
                // variable length
                variableLengthHandler.execute();

            } else {
                // An opcode whose slot holds -2 has no handler and stops the run with this
                // exception; sink.end and release are not reached then.
                throw new RuntimeException ("BUG: " + opcode);
            }
        }
        sink.end();
        source.release();

        // release local references
        setup(null, null, false, null);
    }

    /**
     * Reuses one lazily created ArraySource across calls; rewrapping it replaces the array
     * released by the previous run.
     */
    public final void runBytes(byte[] bytes, CommandSink sink, boolean lengthPrefixed, XString entries[]) {
        if (arraySource == null) {
            this.arraySource = this.newArraySource();
        }
        arraySource.wrap(bytes);
        this.run(arraySource, sink, lengthPrefixed, entries);
    }

    /**
     * Reads length bytes starting at absolute index offset of buffer, reusing one BufferSource
     * across calls.
     */
    public final void runBuffer(ByteBuffer buffer, int offset, int length, CommandSink sink, boolean lengthPrefixed, XString entries[]) {
        if (bufferSource == null) {
            bufferSource = newBufferSource();
        }
        bufferSource.wrapRange(buffer, offset, length);
        run(bufferSource, sink, lengthPrefixed, entries);
    }

    /**
     * Replays a body of ops bytes starting at start through operandHandlers, then restores pos and
     * opcode so the calling handler continues where it was. Only indices 0x11 to 0x15 and 0x19 to
     * 0x1c of operandHandlers are filled. Example: start 15 and ops 3 loop while pos < 18.
     */
    private void runRange(int start, int ops) {
        // A zero or negative length does nothing.
        if (ops <= 0) {
            return;
        }

        // Saved because body opcodes overwrite the shared opcode field, which the caller still
        // passes to sink.emitClose afterwards.
        int currentOpcode = opcode;
        int savePos = pos;

        pos = start;
        int end = start + ops;

        while (pos < end) {
            opcode = readOpcode();
            operandHandlers[opcode].execute();
        }
        opcode = currentOpcode;
        // Restoring pos lets the caller skip the body itself with pos += value.
        pos = savePos;
    }

    /**
     * Only delegates to TreeTestRunner.runTimedTest and touches no interpreter state.
     */
    public static void initLibrary() {
        TreeTestRunner.runTimedTest();


    }

    /**
     * Static route into the private runRange, which the variable-length handler uses with
     * OpcodeInterpreter.this.
     */
    static void runRangeOn(OpcodeInterpreter interpreter, int i, int ops) {
        interpreter.runRange(i, ops);
    }

    /**
     * Cursor into the current source, shared with the sources and every handler; it points at the
     * opcode when a handler starts.
     */
    public int pos;
    /**
     * Exclusive end of the run, copied from source.size().
     */
    public int limit;
    /**
     * When true, variable-length handlers replay their body and call emitClose; when false the
     * body is skipped without reaching the sink.
     */
    public boolean checkLength;

    CommandSink sink;
    /**
     * Opcode currently executing; handlers pass it to the sink, and runRange saves and restores
     * it.
     */
    public int opcode;
    public Source source;

    private ArraySource arraySource; // reuse instance
    /**
     * Reused by runBuffer across calls.
     */
    private BufferSource bufferSource;

    /**
     * Receives one callback per decoded instruction: the opcode argument is the raw opcode byte,
     * the following arguments are raw operand bytes, plus any value combined from them.
     */
    public abstract static class CommandSink {

        /**
         * True routes run through runWithLength.
         */
        public boolean hasEntries;
        /**
         * Set by setup for each run and indexed by operand values in entryAt.
         */
        public XString[] entries;


        {
            hasEntries = false;
            entries = null;
        }

        /**
         * Resolves an operand value to text: with no entries array it asks XString.findById,
         * otherwise it indexes the array directly, so the value must be below entries.length.
         */
        protected XString entryAt(int opcodeUnsigned) {
            if (entries == null) {
                return XString.findById(opcodeUnsigned);
            }
            XString result = entries[opcodeUnsigned];
            return result;
        }

        public abstract void begin();

        public abstract void end();


        public abstract void emitOneA(int opcode);

        public abstract void emitOneB(int opcode);

        /**
         * delta is opcode minus CODE_TABLE_SIZE, from 2 to 64 for the slots initHandlers maps
         * here.
         */
        public abstract void applyDelta(int opcode, int delta);

        public abstract void emitOneC(int opcode);

        public abstract void writeSpace(int opcode);

        public abstract void writeTab(int opcode);

        public abstract void writeFormFeed(int opcode);

        public abstract void writeCarriageReturn(int opcode);

        public abstract void writeNewline(int opcode);

        public abstract void emitQuadA(int opcode, int operand1, int operand2, int operand3);

        public abstract void emitFiveA(int opcode, int op1, int op2, int op3, int op4);

        public abstract void emitSixA(int opcode, int op1, int op2, int op3, int op4, int op5);

        public abstract void emitSevenA(int opcode, int op1, int op2, int op3, int op4, int op5, int op6);

        /**
         * In the six-argument callbacks fed by the wideFive handlers, value is op1..op4 combined
         * as a big-endian int.
         */
        public abstract void emitSixB(int opcode, int op1, int op2, int op3, int op4, int value);

        public abstract void emitSixC(int opcode, int op1, int op2, int op3, int op4, int value);

        public abstract void emitSixD(int opcode, int op1, int op2, int op3, int op4, int value);

        public abstract void emitSixE(int opcode, int op1, int op2, int op3, int op4, int value);

        public abstract void emitSixF(int opcode, int op1, int op2, int op3, int op4, int value);

        public abstract void emitSixG(int opcode, int op1, int op2, int op3, int op4, int value);

        public abstract void emitPairB(int opcode, int operand);

        /**
         * Default callback for every opcode below CODE_TABLE_SIZE that has no handler of its own.
         */
        public abstract void emitOneD(int opcode);

        public abstract void emitSixH(int opcode, int op1, int op2, int op3, int op4, int value);

        public abstract void emitSixI(int opcode, int op1, int op2, int op3, int op4, int value);

        /**
         * Whitespace callbacks for bytes inside a variable-length body, parallel to writeSpace and
         * the others at top level.
         */
        public abstract void indentSpace(int opcode);

        public abstract void indentTab(int opcode);

        public abstract void indentFormFeed(int opcode);

        public abstract void indentCarriageReturn(int opcode);

        public abstract void indentNewline(int opcode);

        /**
         * Body counterparts of the operand callbacks; the last argument is the operand value,
         * combined big-endian when it spans more than one byte.
         */
        public abstract void emitTripleA(int opcode, int operand1, int operand2);

        public abstract void emitQuadB(int opcode, int operand1, int operand2, int operand3);

        public abstract void emitFiveB(int opcode, int operand1, int operand2, int operand3, int operand4);

        public abstract void emitSixJ(int opcode, int op1, int op2, int op3, int op4, int value);

        /**
         * Called after a variable-length body, and only when checkLength is on.
         */
        public abstract void emitClose(int opcode);


    }

    /**
     * Rebuilds text into a GrowableCharBuffer: whitespace opcodes write their character,
     * operand-bearing opcodes write the entry entryAt finds for their combined value, and the
     * three variable-length opcodes write comment delimiters around their body.
     */
    public static class PrintSink extends CommandSink {
        public final GrowableCharBuffer writer;

        /**
         * Clearing here means each run replaces what the previous run produced.
         */
        public void begin() { writer.clear(); }

        public void end() {}


        public void emitOneA(int opcode) {}

        /**
         * Ignores both arguments and always writes the name looked up for 11.
         */
        public void emitPairB(int opcode, int op) {
            writeOpcodeName(11);
        }

        public void applyDelta(int opcode, int delta) {}

        public void emitOneC(int opcode) {}

        public void writeSpace(int opcode) { writer.appendChar(' '); }

        public void writeTab(int opcode) { writer.appendChar('\t'); }

        public void writeFormFeed(int opcode) { writer.appendChar('\f'); }

        public void writeCarriageReturn(int opcode) { writer.appendChar('\r'); }


        public void writeNewline(int opcode) {
            writer.appendChar('\n');
        }

        /**
         * Writes the second argument, which tripleHandler fills with the first operand byte; the
         * trailing byte is not printed.
         */
        public void emitQuadA(int opcode, int o1, int o2, int operand1) { writeOperand(o2); }

        /**
         * Writes the 16-bit value quadHandler builds from the first two operand bytes, e.g. 0x01
         * 0x02 prints entry 258.
         */
        public void emitFiveA(int opcode, int op1, int op2, int op3, int operand2) { writeOperand(op3); }

        /**
         * Writes the 24-bit value built from the first three operand bytes.
         */
        public void emitSixA(int opcode, int op1, int op2, int op3, int op4, int operand3) { writeOperand(op4); }

        /**
         * Writes the 32-bit value built from the first four operand bytes.
         */
        public void emitSevenA(int opcode, int op1, int op2, int op3, int op4, int op5, int operand5) { writeOperand(op5); }

        /**
         * Like the emitSix callbacks after it, prints the entry for the 32-bit value and none of
         * the raw bytes.
         */
        public void emitSixB(int opcode, int op1, int op2, int op3, int op4, int ref) { writeOperand(ref); }

        public void emitSixC(int opcode, int op1, int op2, int op3, int op4, int value) {
            writeOperand(value);
        }

        public void emitSixD(int opcode, int op1, int op2, int op3, int op4, int value) {
            writeOperand(value);
        }

        public void emitSixE(int opcode, int op1, int op2, int op3, int op4, int value) {
            writeOperand(value);
        }

        public void emitSixF(int opcode, int op1, int op2, int op3, int op4, int value) {
            writeOperand(value);
        }

        public void emitSixG(int opcode, int op1, int op2, int op3, int op4, int value) {
            writeOperand(value);
        }

        public void emitOneB(int opcode) {}

        /**
         * Prints the name looked up for the opcode itself, covering every token-range opcode
         * without a dedicated handler.
         */
        public void emitOneD(int opcode) {
            writeOpcodeName(opcode);
        }

        public void emitSixH(int opcode, int op1, int op2, int op3, int op4, int ref) {
            writeOperand(ref);
        }

        /**
         * Writes the opening delimiter for the three variable-length opcodes; the 32-bit length is
         * not printed, and any other opcode writes nothing.
         */
        public void emitSixI(int opcode, int op1, int op2, int op3, int op4, int opref) {
            if        (opcode == 0x16/* 22 */) {
                writer.write("/*");
            } else if (opcode == 0x17/* 23 */) {
                writer.write("/**");
            } else if (opcode == 0x18/* 24 */) {
                writer.write("//");
            }
        }


        public void indentSpace(int opcode) {
            writer.appendChar(' ');
        }

        public void indentTab(int opcode) {
            writer.appendChar('\t');
        }

        public void indentFormFeed(int opcode) {
            writer.appendChar('\f');
        }

        public void indentCarriageReturn(int opcode) {
            writer.appendChar('\r');
        }

        public void indentNewline(int opcode) {
            writer.appendChar('\n');
        }

        /**
         * Inside a body the single operand byte selects the entry.
         */
        public void emitTripleA(int opcode, int op1, int op2) { writeOperand(op2); }

        /**
         * 16-bit value from two body bytes, e.g. 0x00 0x07 prints entry 7.
         */
        public void emitQuadB(int opcode, int op1, int op2, int op3) { writeOperand(op3); }

        public void emitFiveB(int opcode, int op1, int op2, int op3, int operand4) { writeOperand(operand4); }

        public void emitSixJ(int opcode, int op1, int op2, int op3, int op4, int operand5) { writeOperand(operand5); }

        public void emitClose(int opcode) {
            if     (opcode                 == 22) { writer.write("*/"); }
            else if(opcode                 == 23) { writer.write("*/"); }
        }


        /**
         * The parameter is an operand value, not an opcode, resolved through entryAt.
         */
        private void writeOperand(final int opcode) {
            writer.appendText(entryAt(opcode));
        }

        private void writeOpcodeName(final int opcode) {
            // The text comes from SyntaxNode.getOffset for the given code.
            writer.appendText(SyntaxNode.getOffset(opcode));
        }

        public PrintSink(final GrowableCharBuffer writer) {
            this.writer = writer;
        }
    }

    /**
     * Every callback is empty, so a run with this sink only moves the cursor.
     */
    public static class NoopSink extends CommandSink {
        public void begin() {}

        public void end() {}


        public void emitPairB(int opcode, int opref) {}

        public void emitOneA(int opcode) {}

        public void emitOneB(int opcode) {}

        public void emitOneC(int opcode) {}

        public void applyDelta(int opcode, int delta) {
        }

        public void writeSpace(int opcode) {
        }

        public void writeTab(int opcode) {
        }

        public void writeFormFeed(int opcode) {
        }

        public void writeCarriageReturn(int opcode) {
        }

        public void writeNewline(int opcode) {
        }

        public void emitQuadA(int opcode, int op1, int op2, int op3) {}

        public void emitFiveA(int opcode, int op1, int op2, int op3, int op4) {}

        public void emitSixA(int opcode, int op1, int op2, int op3, int op4, int op5) {}

        public void emitSevenA(int opcode, int op1, int op2, int op3, int op4, int op5, int op6) {}

        public void emitSixB(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitSixC(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitSixD(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitSixE(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitSixF(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitSixG(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitOneD(int opcode) {}

        public void emitSixH(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitSixI(int opcode, int op1, int op2, int op3, int op4, int opref) {}

        public void indentSpace(int opcode) {}

        public void indentTab(int opcode) {}

        public void indentFormFeed(int opcode) {}

        public void indentCarriageReturn(int opcode) {}

        public void indentNewline(int opcode) {}

        public void emitTripleA(int opcode, int op1, int op2) {}

        public void emitQuadB(int opcode, int op1, int op2, int op3) {}

        public void emitFiveB(int opcode, int op1, int op2, int op3, int op4) {}

        public void emitSixJ(int opcode, int op1, int op2, int op3, int op4, int value) {}

        public void emitClose(int opcode) {}

    }

    /**
     * Forwards each callback, in array order, to every sink in sinks.
     */
    public static class CompositeSink extends CommandSink {

        private CommandSink[] sinks;
        /**
         * Cached array length; 0 when withSinks got null, which turns every callback into a no-op.
         */
        private int sz;

        /**
         * The array is stored as given, so later changes to it show on the next call. setup writes
         * entries onto this composite only; each child's entryAt uses its own entries field.
         */
        public CompositeSink withSinks(CommandSink[] sinks) {
            this.sinks = sinks;
            this.sz = (sinks == null) ? 0 : sinks.length;
            return this;
        }


        public void begin() {
            for (int i = 0; i < sz; i++)
                sinks[i].begin();
        }

        public void end() {
            for (int i = 0; i < sz; i++)
                sinks[i].end();
        }


        public void emitOneA(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitOneA(opcode);
        }

        public void emitPairB(int opcode, int opref) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitPairB(opcode, opref);
        }

        public void emitOneB(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitOneB(opcode);
        }

        public void applyDelta(int opcode, int delta) {
            for (int i = 0; i < sz; i++)
                sinks[i].applyDelta(opcode, delta);
        }

        public void emitOneC(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitOneC(opcode);
        }

        public void writeSpace(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].writeSpace(opcode);
        }

        public void writeTab(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].writeTab(opcode);
        }

        public void writeFormFeed(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].writeFormFeed(opcode);
        }

        public void writeCarriageReturn(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].writeCarriageReturn(opcode);
        }

        public void writeNewline(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].writeNewline(opcode);
        }

        public void emitQuadA(int opcode, int op1, int op2, int op3) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitQuadA(opcode, op1, op2, op3);
        }

        public void emitFiveA(int opcode, int op1, int op2, int op3, int op4) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitFiveA(opcode, op1, op2, op3, op4);
        }

        public void emitSixA(int opcode, int op1, int op2, int op3, int op4, int op5) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixA(opcode, op1, op2, op3, op4, op5);
        }

        public void emitSevenA(int opcode, int op1, int op2, int op3, int op4, int op5, int op6) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSevenA(opcode, op1, op2, op3, op4, op5, op6);
        }

        public void emitSixB(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixB(opcode, op1, op2, op3, op4, value);
        }

        public void emitSixC(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixC(opcode, op1, op2, op3, op4, value);
        }

        public void emitSixD(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixD(opcode, op1, op2, op3, op4, value);
        }

        public void emitSixE(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixE(opcode, op1, op2, op3, op4, value);
        }

        public void emitSixF(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixF(opcode, op1, op2, op3, op4, value);
        }

        public void emitSixG(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixG(opcode, op1, op2, op3, op4, value);
        }

        public void emitOneD(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitOneD(opcode);
        }

        public void emitSixH(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++) {
                sinks[i].emitSixH(opcode, op1, op2, op3, op4, value);
            }
        }

        public void emitSixI(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++) {
                sinks[i].emitSixI(opcode, op1, op2, op3, op4, value);
            }
        }

        public void indentSpace(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].indentSpace(opcode);
        }

        public void indentTab(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].indentTab(opcode);
        }

        public void indentFormFeed(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].indentFormFeed(opcode);
        }

        public void indentCarriageReturn(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].indentCarriageReturn(opcode);
        }

        public void indentNewline(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].indentNewline(opcode);
        }

        public void emitTripleA(int opcode, int op1, int op2) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitTripleA(opcode, op1, op2);
        }

        public void emitQuadB(int opcode, int op1, int op2, int op3) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitQuadB(opcode, op1, op2, op3);
        }

        public void emitFiveB(int opcode, int op1, int op2, int op3, int op4) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitFiveB(opcode, op1, op2, op3, op4);
        }

        public void emitSixJ(int opcode, int op1, int op2, int op3, int op4, int value) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitSixJ(opcode, op1, op2, op3, op4, value);
        }

        public void emitClose(int opcode) {
            for (int i = 0; i < sz; i++)
                sinks[i].emitClose(opcode);
        }

    }

    /**
     * One instruction kind. operandCount is the total instruction length in bytes including the
     * opcode, e.g. 3 for tripleHandler, which reads two operand bytes; runWithLength skips by this
     * count, so it must match what execute consumes.
     */
    class Opcode {

        /**
         * Does nothing and leaves pos unchanged; every handler installed in initHandlers overrides
         * it.
         */
        public void execute()  {

        }

        final public int operandCount;

        public Opcode(final int operandCount) {
            this.operandCount = operandCount;
        }
    }

    /**
     * Instruction lengths in bytes including the opcode byte; -1 marks a length read from the
     * stream.
     */
    final int singleByte   = 1;
    final int doubleByte   = 2;
    final int threeByte =    3;
    final int fourByte =     4;
    final int fiveByte       = 5;
    final int variableLength = -1;

    /**
     * Top-level dispatch table, indexed by opcode byte, filled in initHandlers.
     */
    Opcode singleAHandler, singleBHandler,
            applyDeltaHandler, singleCHandler,

            spaceHandler,
            tabHandler,
            formFeedHandler,
            carriageReturnHandler,
            newlineHandler,

            variableLengthHandler,
            tripleHandler,
            quadHandler,
            fiveHandler,
            sixHandler,

            wideFiveHandler,
            wideFiveCHandler,
            wideFiveDHandler,
            wideFiveEHandler,
            wideFiveFHandler,
            wideFiveGHandler,

            pairHandler,
            // 0x0F
            wideFiveHHandler,

    singleDHandler,

    handlers[];

    /**
     * Per-opcode sizes derived from handlers, consulted by runWithLength.
     */
    int opLengths[];

    /**
     * Handlers used only inside variable-length bodies; they are not in handlers, so opLengths
     * does not cover them.
     */
    Opcode singleEHandler,
            singleFHandler,
            singleGHandler,
            singleHHandler,
            singleIHandler,

            tripleBHandler,
            quadBHandler,
            fiveBHandler,
            sixBHandler;
    /**
     * Body dispatch table, indexed by opcode, used by runRange.
     */
    Opcode operandHandlers[];


    /**
     * Opcode values; initHandlers uses some of them by name and writes others as literals.
     */
    public static final int OP_15 = 0x0F; // 15

    public static final int OP_8  = 0x08;

    public static final int          OP_25 = 0x19;
    public static final int          OP_26 = 0x1a;
                               
    public static final int          OP_27 = 0x1b;
    public static final int          OP_28 = 0x1c;
    public static final int          OP_16 = 0x10;
    public static final int          OP_0 =   0x00;
    public static final int          OP_11 = 0x0B;
    public static final int          OP_2 =   0x02;
    public static final int          OP_12 = 0x0C;

    public static final int          OP_83 = 0x53; /* 83 */
    public static final int          OP_84 = 0x54;
    public static final int          OP_85 = 0x55;
    public static final int          OP_86 = 0x56;
    public static final int          OP_87 = 0x57;
    public static final int          OP_88 = 0x58;

    public static final int          OP_17 = 0x11;
    public static final int          OP_18 = 0x12;
    public static final int          OP_19 = 0x13;
    public static final int          OP_20 = 0x14;
    public static final int          OP_21 = 0x15; /* 21 */
    public static final int          OP_22 = 0x16;
    public static final int          OP_23 = 0x17;
    public static final int          OP_24 = 0x18;



    /**
     * Size of the parser's token table: opcodes below it are token codes, and those above it
     * select applyDelta, singleC, singleA and singleB.
     */
    final public static int CODE_TABLE_SIZE = ParserConstants.tokenImages.length;

    private final void initHandlers() {

        // Sources are created lazily by runBytes and runBuffer.
        arraySource = null;
        bufferSource = null;
        singleAHandler = new Opcode(singleByte)
        {
            @Override
            public final void execute() {
                sink.emitOneA(opcode);
                pos++;
            }
        };

        singleBHandler = new Opcode(singleByte)
        {
            @Override
            public final void execute() {
                sink.emitOneB(opcode);
                pos++;
            }
        };

        applyDeltaHandler = new Opcode(singleByte)
        {
            @Override
            public final void execute() {
                // Example: with CODE_TABLE_SIZE N, opcode N + 5 gives delta 5; slots N + 2 to N +
                // 64 map here, so delta runs from 2 to 64.
                final int delta = opcode - CODE_TABLE_SIZE;
                sink.applyDelta(opcode, delta);
                pos++;
            }
        };


        singleCHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.emitOneC(opcode);
                pos++;
            }
        };

        spaceHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.writeSpace(opcode);
                pos++;
            }
        };

        tabHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.writeTab(opcode);
                pos++;
            }
        };

        formFeedHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.writeFormFeed(opcode);
                pos++;
            }
        };

        carriageReturnHandler = new Opcode(singleByte) {
            @Override
            public final void execute() { sink.writeCarriageReturn(opcode); pos++; }
        };

        newlineHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.writeNewline(opcode);
                pos++;
            }
        };


        variableLengthHandler = new Opcode(variableLength) { // -1
            @Override
            public final void execute() {
                // Four operand bytes form a big-endian length, e.g. 0x00 0x00 0x01 0x02 gives 258.
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();

                final int value = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;
                sink.emitSixI(opcode, op1, op2, op3, op4, value);

                // Only with checkLength does the body reach the sink; otherwise it is skipped
                // unseen and no close is emitted.
                if (checkLength) {
                    if (value > 0) {
                        // The body starts one byte after the last length byte, where pos now sits.
                        OpcodeInterpreter.runRangeOn(OpcodeInterpreter.this, pos + 1, value);
                    }
                    sink.emitClose(opcode);
                }
                // Example: opcode at 10 and length bytes at 11 to 14 leave pos at 14; a length of
                // 3 covers 15 to 17, and these two steps put pos at 18, the next opcode.
                pos += value;
                pos++;
            }
        };

        tripleHandler = new Opcode(threeByte) {
            @Override
            public final void execute() {
                final int op1       = readOperand();
                // operand5 duplicates op1, so emitQuadA receives the first operand byte twice and
                // the second byte last.
                final int operand5 = op1;
                final int op2       = readOperand();

                sink.emitQuadA(opcode, op1, operand5, op2);
                pos++;
            }
        };

        quadHandler = new Opcode(fourByte) {
            @Override
            public final void execute() {
                final int op2    = readOperand();

                final int operand1 = readOperand();
                // Big-endian 16-bit value from the first two operand bytes; the third byte is
                // passed separately.
                final int operand4 = (op2 << 8) + operand1;

                final int op3       = readOperand();
                sink.emitFiveA(opcode, op2, operand1, operand4, op3); // operands list 5 ints
                pos++;
            }
        };

        fiveHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                // 24-bit value from the first three bytes, e.g. 0x01 0x00 0x00 gives 65536; the
                // fourth byte is passed separately.
                final int operand3 = (op1 << 16) + (op2 << 8) + op3;

                final int op4 = readOperand();
                sink.emitSixA(opcode, op1, op2, op3, operand3, op4);
                pos++;
            }
        };

        sixHandler = new Opcode(6) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();

                // 32-bit value from four bytes; an op1 of 0x80 or more sets the sign bit and
                // yields a negative int.
                final int operand4 = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;
                final int op5 = readOperand();
                sink.emitSevenA(opcode, op1, op2, op3, op4, operand4, op5);
                pos++;
            }
        };


        // The wideFive handlers share one layout, four bytes read as a big-endian int and passed
        // alongside the raw bytes, and differ only in which sink method receives them.
        wideFiveHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                final int value = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;

                sink.emitSixB(opcode, op1, op2, op3, op4, value);
                pos++;

            }
        };

        wideFiveCHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                final int value = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;

                sink.emitSixC(opcode, op1, op2, op3, op4, value);
                pos++;

            }
        };

        wideFiveDHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                final int value = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;

                sink.emitSixD(opcode, op1, op2, op3, op4, value);
                pos++;

            }
        };

        wideFiveEHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                final int value    = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;

                sink.emitSixE(opcode, op1, op2, op3, op4, value);
                pos++;

            }
        };

        wideFiveFHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                final int value      = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;

                sink.emitSixF(opcode, op1, op2, op3, op4, value);
                pos++;

            }
        };

        wideFiveGHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                final int value     = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;

                sink.emitSixG(opcode, op1, op2, op3, op4, value);
                pos++;

            }
        };

        // Two-byte instruction: one operand byte, then pos steps past it.
        pairHandler = new Opcode(doubleByte) {
            @Override
            public final void execute() {
                final int op = readOperand();

                sink.emitPairB(opcode, op);
                pos++;
            }
        };


        wideFiveHHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                final int value      = (op1 << 24) + (op2 << 16) + (op3 << 8) + op4;

                sink.emitSixH(opcode, op1, op2, op3, op4, value);
                pos++;

            }
        };

        // Single-byte default for every token opcode without a dedicated handler.
        singleDHandler = new Opcode(singleByte)
        {
            @Override
            public final void execute() {
                sink.emitOneD(opcode);
                pos++;
            }
        };


        // Slots, for N = CODE_TABLE_SIZE: 0 to N - 1 token opcodes, N left empty, N + 1 singleC, N
        // + 2 to N + 64 applyDelta, N + 65 singleA, N + 66 singleB.
        handlers = new Opcode[CODE_TABLE_SIZE + 64 + 2 + 1]; // code table + applyDeltaHandler + singleAHandler, singleBHandler

        handlers[ CODE_TABLE_SIZE + 64 + 1 ] = singleAHandler;
        handlers[ CODE_TABLE_SIZE + 64 + 2 ] = singleBHandler;

        // Covers N + 2 through N + 64; N + 1 is set on the next line.
        for (int i = 2; i <= 64; i++) handlers[CODE_TABLE_SIZE + i] = applyDeltaHandler;

        handlers[CODE_TABLE_SIZE + 1] = singleCHandler;

        // default to singleD 
        for (int i = 0; i < CODE_TABLE_SIZE; i++) {
            // Default fill must run before the fixed assignments below, or it would overwrite
            // them.
            handlers[i] = singleDHandler;
        }

        // The fixed indices below assume CODE_TABLE_SIZE exceeds 0x58; otherwise they would land
        // in the slots above the token table.
        handlers[OP_15] = wideFiveHHandler;

        handlers[0x11] = spaceHandler;
        handlers[0x12] = tabHandler;
        handlers[0x13] = formFeedHandler;
        handlers[0x14] = carriageReturnHandler;
        handlers[0x15] = newlineHandler;

        // All three share the variable-length handler, and the sink tells them apart by opcode.
        handlers[0x18] = variableLengthHandler;
        handlers[0x16] = variableLengthHandler; // /*
        handlers[0x17] = variableLengthHandler; // /**

        handlers[0x19] = tripleHandler;

        handlers[0x1a] = quadHandler;

        handlers[0x1b/* 27*/] = fiveHandler;


        handlers[0x1c/* 28 */] = sixHandler;


        handlers[OP_85 /*0x55*/] = wideFiveHandler;
        handlers[OP_86 /*0x56*/] = wideFiveCHandler;
        handlers[OP_87 /*0x57*/] = wideFiveDHandler;
        handlers[OP_88 /*0x58*/] = wideFiveEHandler;

        handlers[OP_83/*0x53*/] = wideFiveFHandler;
        handlers[OP_84/*0x54*/] = wideFiveGHandler;


        handlers[ OP_2/* 2 */] = pairHandler;

        // Built only after every top-level slot is set, since later changes to handlers would not
        // reach opLengths; null slots get -2, which runWithLength rejects.
        this.opLengths = new int[handlers.length];
        for (int i = 0; i < handlers.length; i++) {
            final Opcode opcode = handlers[i];
            if (opcode == null) {
                opLengths[i] = -2;                  /* unassigned / reserved */
            } else {
                opLengths[i] = opcode.operandCount;
            }

        }
        // The body handlers built from here on go only into operandHandlers.
        singleEHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.indentSpace(opcode);
                pos++;
            }
        };

        singleFHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.indentTab(opcode);
                pos++;
            }
        };

        singleGHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.indentFormFeed(opcode);
                pos++;
            }
        };

        singleHHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.indentCarriageReturn(opcode);
                pos++;
            }
        };

        singleIHandler = new Opcode(singleByte) {
            @Override
            public final void execute() {
                sink.indentNewline(opcode);
                pos++;
            }
        };

        tripleBHandler = new Opcode(doubleByte) {
            @Override
            public final void execute() {
                // Consumes two bytes, one fewer than top-level 0x19, and passes its single operand
                // as both arguments.
                final int operand0 = readOperand();
                sink.emitTripleA(opcode, operand0, operand0);
                pos++;
            }
        };

        // Two bytes read as a 16-bit value; three bytes in total, one fewer than top-level 0x1a.
        quadBHandler = new Opcode(threeByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();

                sink.emitQuadB(opcode, op1, op2, (op1 << 8) + op2);
                pos++;
            }
        };

        // Three bytes read as a 24-bit value; four bytes in total, one fewer than top-level 0x1b.
        fiveBHandler = new Opcode(fourByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();

                sink.emitFiveB(opcode, op1, op2, op3, (op1 << 16) + (op2 << 8) + op3);
                pos++;
            }
        };


        // Four bytes read as a 32-bit value; five bytes in total, one fewer than top-level 0x1c.
        sixBHandler = new Opcode(fiveByte) {
            @Override
            public final void execute() {
                final int op1 = readOperand();
                final int op2 = readOperand();
                final int op3 = readOperand();
                final int op4 = readOperand();
                sink.emitSixJ(opcode, op1, op2, op3, op4, (op1 << 24) + (op2 << 16) + (op3 << 8) + op4);
                pos++;
            }
        };

        // Sized CODE_TABLE_SIZE; only the nine indices below are filled, each the body counterpart
        // of the same top-level opcode.
        operandHandlers =
                new Opcode[CODE_TABLE_SIZE - 1 + 1];
        operandHandlers[0x11] = singleEHandler;      //    ' '
        operandHandlers[0x12] = singleFHandler;
        operandHandlers[0x13] = singleGHandler;
        operandHandlers[0x14] = singleHHandler;
        operandHandlers[0x15] = singleIHandler;

        operandHandlers[0x19] = tripleBHandler;
        operandHandlers[0x1a] = quadBHandler;
        operandHandlers[0x1b] = fiveBHandler;
        operandHandlers[0x1c] = sixBHandler;
    }

    /**
     * Both dispatch tables are ready once construction ends; sources are created on first use.
     */
    public OpcodeInterpreter() {
        this.initHandlers();
    }


}
