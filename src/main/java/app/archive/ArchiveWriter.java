/*
 * Streams a snapshot of an indexed file into a new temporary .xcpm file in the snapshots
 * directory. Calls must come in order: start, then append2 and writeBytes, then finish. start
 * opens the file and writes a header tagged for a FileEntry (zip-style) or a TreeEntry
 * (directory-style) source. Each append2 or writeBytes call appends one block and records its
 * start offset and byte length. finish writes those pairs and a footer of registered strings, then
 * reopens the source on the temp file and clears all per-write state. Every number is big-endian,
 * and each string is a char count followed by two bytes per char.
 */
package app.archive;

import app.view.AppFiles;

import app.tree.MarkedTree;
import app.tree.CacheItem;
import app.tree.LoadedItem;
import app.tree.ItemLink;
import app.tree.DirLocation;
import app.tree.OpcodeInterpreter;
import app.tree.IndexedFile;
import app.tree.TreeEntry;
import app.tree.FileEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import naja.buffer.IntVector;
import naja.buffer.ObjectList;
import naja.table.XString;

/**
 * Writes a snapshot of an indexed file into a temporary .xcpm file: a header
 * describing the source, the entry blocks, an index of the blocks and a footer.
 */
public class ArchiveWriter {

    /**
     * The same tag opens the header and closes the footer, marking the snapshot as zip-style or
     * directory-style.
     */
    public static final int ZIP_TAG = 0xBABECAB1;
    public static final int DIR_TAG = 0xBABECAB2;

    public static final int MODE_ZIP = 0x1;
    public static final int MODE_DIR = 0x2;

    /**
     * One-byte markers that open directory-mode blocks: writeEntryInfo writes LEGACY_MODE_ZIP and
     * writeTrailerInfo writes LEGACY_MODE_DIR.
     */
    private static final int LEGACY_MODE_ZIP = 0x1;
    private static final int LEGACY_MODE_DIR = 0x2;

    /**
     * Set by start and cleared by finish, so both are null whenever no write is in progress.
     */
    private IndexedFile source = null;
    private File tempFile = null;

    /**
     * Before a block's raw bytes are written, lookup is run over them, with keyHelper wrapping the
     * byte range and entryOut, bound to indexer and the current stream, as the visitor.
     */
    public final OpcodeInterpreter lookup = new OpcodeInterpreter();
    private final OpcodeInterpreter.ArraySource keyHelper = lookup.newArraySource();

    /**
     * Turns strings into int ids through registerValue; blocks store only the ids, and writeFooter
     * later writes each pending string next to its id.
     */
    public final ValueIndexer indexer = new ValueIndexer();
    public final ValueIndexer.CountingVisitor entryOut = new ValueIndexer.CountingVisitor(indexer);

    /**
     * One entry per block, added in the same step as sizeIndex, so both vectors stay the same
     * length; writeIndexPairs throws if they differ.
     */
    public IntVector offsetIndex; // these are the starting offsets of the blocks in the data
    public IntVector sizeIndex; // the sizes of the blocks in the data (same count
    // as offsetIndex)

    private FileOutputStream fileStream;
    /**
     * Null means no write is in progress: writeBytes then returns -1 and finish returns false. Its
     * written counter also counts the header, so block offsets taken from it are absolute
     * positions in the file.
     */
    private CountingOutputStream bufferedOut;

    /**
     * True for a FileEntry source; it selects the block layout in writeBytesImpl, turns append2
     * into a no-op and picks the footer tag.
     */
    public boolean isZip;

    /**
     * Gets the indexed file that is being written
     */
    public final IndexedFile getSource() {
        return source;
    }

    /**
     * Gets the file where the temp contents are stored
     */
    public final File getTempFile() {
        return this.tempFile;
    }

    /**
     * Walks the subtree of indexedFile with an EncodeListener that is handed this writer and the
     * given version.
     */
    public final void visit(SnapshotLoader version, IndexedFile indexedFile) {
        MarkedTree.visitSubtree(indexedFile, new TreeTestRunner.EncodeListener(version, this));
    }

    /**
     * Builds the temp-file prefix from the kind, the optional prefix and the path, with '/' and
     * ':' replaced by '_'. For example, a FileEntry with prefix "a/b" and filePath "c:/x.zip"
     * gives "zip__a_b__" and then "zip__a_b__c__x.zip_".
     */
    public final boolean start(IndexedFile oldSource) {
        FileOutputStream _out = null;
        try {

            AppFiles.ensureSnapshotsDir();

            final String snapsDir = AppFiles.snapshotsDir();
            final String extension = ".xcpm";
            String part1 = (oldSource instanceof FileEntry) ? "zip__" : "dir__";
            if (oldSource.prefix != null) {
                part1 = part1 + oldSource.prefix.replace('/', '_') + "__";
            }

            String part2 = part1 + oldSource.filePath.replace('/', '_');
            part2 = part2.replace(':', '_');

            part2 = part2 + "_";

            File tmp = null;

            System.out.println(new StringBuffer(" try prefix: ").append(part2).toString());

            try {
                // createTempFile inserts a unique part between the prefix and ".xcpm"; if this
                // throws an IOException, the plain "xcpm_" prefix is tried instead.
                tmp = File.createTempFile(part2, extension, new File(snapsDir));
            }
            catch (IOException ex) {
                tmp = File.createTempFile("xcpm_", extension, new File(snapsDir));
            }

            _out = new FileOutputStream(tmp);
            if (_out != null) {
                source = oldSource;
                tempFile = tmp;
                isZip = (oldSource instanceof FileEntry) ? true : false;

                // Uses a 5 MiB buffer and room for 10000 blocks before growth. The header goes
                // through bufferedOut, so its bytes count toward later offsets.
                this.fileStream = _out;
                bufferedOut = new CountingOutputStream(_out, (1024 * 1024) * 5);
                offsetIndex = new IntVector(10000);
                sizeIndex = new IntVector(10000);

                writeSource(bufferedOut, oldSource);
            }
            else {
                this.bufferedOut = null;
                source = null;
                this.tempFile = null;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            if (_out != null) {
                try {
                    _out.close();
                }
                catch (IOException ignored) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Writes the index pairs and then the footer. It then deletes the source's previous backing
     * file and reopens the source on the new temp file.
     */
    public final boolean finish(IndexedFile oldSource) {
        if (bufferedOut == null) {
            return false;
        }
        else {
            try {
                if (app.view.AppFiles.debug) {
                    System.out.println(new StringBuffer(" INDEX has: indexesOfFirstBytesOfEntries_=").append(offsetIndex.size()).toString());
                    System.out.println(new StringBuffer(" INDEX has: numOfBytesInEntries_=").append(sizeIndex.size()).toString());
                }


                // Each block takes 8 bytes in the index, so three blocks give 24, and this value
                // is stored in the footer.
                final int sizeOfIndex = writeIndexPairs(bufferedOut, offsetIndex, sizeIndex);
                writeFooter(bufferedOut, indexer, isZip, sizeOfIndex);

                if (source.file != null) {
                    final File file = source.file;
                    source.close();
                    file.delete();
                }

                this.source.open(this.tempFile, null);

                return true;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
            finally {
                try {
                    bufferedOut.flush();
                    fileStream.close();
                }
                catch (IOException ex2) {
                }
                // Runs whether or not writing succeeded, so later writeBytes and finish calls fail
                // until start is called again.
                this.bufferedOut = null;

                this.fileStream = null;
                this.offsetIndex = null;
                this.sizeIndex = null;
                this.source = null;
                this.tempFile = null;
            }
        }
    }

    /**
     * Reads the length int at indexOffset and returns null for a length of 0 or less, which
     * matches writeString's 0 for a null string.
     */
    public static XString readEntry(ByteBuffer bb, int indexOffset) {
        final int length = bb.getInt(indexOffset);
        return (length > 0 ? XString.internBuffer(bb, indexOffset + 4, length) : null);
    }

    /**
     * Gives the bytes writeString uses: a 4-byte length plus 2 per char, so "abcde" gives 14 and
     * null gives 4.
     */
    public static int sizeOf(XString value) {
        return 4 + ((value == null) ? 0
                : value.length() * 2);
    }

    /**
     * Writes each char as its high byte and then its low byte. Null and an empty string both
     * produce only a zero length.
     */
    public static int writeString(OutputStream out, XString value) throws IOException {
        // write the string, or null
        int numWritten = 0;
        final char[] chars = (value == null) ? null
                : value.chars;
        writeInt(out, (chars == null) ? 0
                : chars.length);
        numWritten += 4;
        if (chars != null) {
            for (int i = 0;
                 i < chars.length; i++) {
                final char c = chars[i];
                out.write((byte) ((c >>> 8) & 0xFF));
                out.write((byte) (c & 0xFF));
            }
            numWritten += chars.length * 2;
        }
        return numWritten;
    }

    /**
     * Writes the most significant byte first, so 0x01020304 becomes 01 02 03 04; writeLong does
     * the same with eight bytes.
     */
    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write((byte) ((value >>> 24) & 0xFF));
        out.write((byte) ((value >>> 16) & 0xFF));
        out.write((byte) ((value >>> 8) & 0xFF));
        out.write((byte) (value & 0xFF));
    }

    /**
     * Writes the header describing the source: the tag, the length of the
     * section and the source's fields.
     *
     * @return the number of bytes written.
     */
    public final int writeSource(OutputStream out, IndexedFile source) throws IOException {
        // A null source writes nothing and returns 0.
        if (source == null) {
            return 0;
        }
        else {

            int ret = 0;

            if (source instanceof FileEntry) {
                FileEntry entry = (FileEntry) source;

                writeInt(out, ZIP_TAG);
                ret += 4;

                // The declared size covers the whole header, including the tag and this size
                // field: 4 + 4 + two 8-byte longs + both strings. For example, rootName "ab" and a
                // null prefixName give 24 + 8 + 4 = 36.
                final int sizeOfHeader = 8 + 8 + 8 + sizeOf(source.rootName) + sizeOf(source.prefixName);
                writeInt(out, sizeOfHeader);
                ret += 4;

                writeLong(out, entry.getLastModified());
                ret += 8;

                writeLong(out, entry.getFileLength());
                ret += 8;

                ret += writeString(out, source.rootName);
                ret += writeString(out, source.prefixName);
            }
            else if (source instanceof TreeEntry) {
                writeInt(out, DIR_TAG);
                ret += 4;

                // Directory-style header: 4 tag bytes, 4 size bytes and the root name.
                final int sizeOfHeader = 8 + sizeOf(source.rootName);
                writeInt(out, sizeOfHeader);
                ret += 4;

                ret += writeString(out, source.rootName);
            }
            else {
                // A source that is neither a FileEntry nor a TreeEntry is rejected.
                throw new RuntimeException("serious bug");
            }
            return ret;

        }
    }

    /**
     * @param value the value whose lowest 8 bits are written
     */
    public static void writeByte(OutputStream out, int value) throws IOException {
        out.write((byte) (value & 0xFF));
    }

    public static void writeLong(OutputStream out, long value) throws IOException {
        out.write((byte) ((value >>> 56) & 0xFF));
        out.write((byte) ((value >>> 48) & 0xFF));
        out.write((byte) ((value >>> 40) & 0xFF));
        out.write((byte) ((value >>> 32) & 0xFF));

        out.write((byte) ((value >>> 24) & 0xFF));
        out.write((byte) ((value >>> 16) & 0xFF));
        out.write((byte) ((value >>> 8) & 0xFF));
        out.write((byte) (value & 0xFF));
    }

    /**
     * Writes each block's offset and then its length, 8 bytes per block, and returns that total.
     */
    public static int writeIndexPairs(OutputStream out, IntVector indexesOfFirstBytesOfEntries_, IntVector numOfBytesInEntries_) throws IOException {
        if (indexesOfFirstBytesOfEntries_.size() != numOfBytesInEntries_.size()) {
            throw new RuntimeException("corrupt");
        }

        final IntVector pairs = indexesOfFirstBytesOfEntries_;
        final IntVector sizes = numOfBytesInEntries_;
        final int end = pairs.size();
        for (int i = 0; i < end; i++) {
            final int offset = pairs.get(i);
            final int len = sizes.get(i);
            writeInt(out, offset);
            writeInt(out, len);
        }
        return (end * 8);
    }

    /**
     * Writes the footer: the indexed strings, the max id, the size of the
     * index, the size of the indexed strings and the tag.
     */
    public static void writeFooter(OutputStream out, ValueIndexer reg, boolean isZip, int sizeOfIndex) throws IOException {
        // numWritten counts only the id-and-string entries, so one id-1 entry "ab" adds 4 + 4 + 4
        // = 12. The trailing maxId, index size, entry size and tag make up the last 16 bytes of
        // the file.
        int numWritten = 0;

        if (reg != null) {
            if (reg.pending != null) {
                ObjectList registry_ = reg.pending;
                int end = registry_.size();
                // Slot 0 of the pending list must be null, and the entries are read from slot 1
                // on.
                if (registry_.get(0) != null) {
                    throw new RuntimeException("bug aliouh2mj13, asssumed to be null");
                }
                for (int i = 1; i < end; ++i) {
                    XString s = (XString) registry_.get(i);
                    writeInt(out, s.id);
                    numWritten += 4;
                    numWritten += writeString(out, s);
                }

            }
        }

        final int maxId = reg.getMaxIndex();
        writeInt(out, maxId);
        writeInt(out, sizeOfIndex); // size_of_index
        writeInt(out, numWritten); // size of indexed values

        final int tag = (isZip) ? ZIP_TAG
                : DIR_TAG;
        writeInt(out, tag);
    }

    /**
     * Active only in directory mode. It records one block per item, and an item whose suffix and
     * prefix are both null still gets a zero-length block. On an IOException nothing is recorded.
     */
    public final void append2(ItemLink item) {
        if (isZip) {
            return;
        }
        else {
            try {
                final int pos = this.bufferedOut.written;
                writeEntryInfo((DirLocation) item);
                final int size = (this.bufferedOut.written - pos);

                this.offsetIndex.add(pos);
                this.sizeIndex.add(size);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final int writeBytes(CacheItem ste, byte[] bytes, int offset, int len) {
        return writeBytesImpl(ste, bytes, offset, len);
    }

    /**
     * Returns the file offset where the data section begins, which is the position of its 4-byte
     * length, right after the per-block info. It returns -1 with no write in progress or on an
     * IOException. For other throwables it prints them and returns whatever offset was already
     * set.
     */
    private final int writeBytesImpl(CacheItem ste, byte[] bytes, int offset, int len) {

        if (bufferedOut == null) {
            return -1;
        }
        else {
            int ret = -1;
            try {

                final int pos = this.bufferedOut.written;
                int sizeOfAll = 0;
                if (isZip) {
                    sizeOfAll += writeBlockInfo(ste);
                    ret = this.bufferedOut.written;
                    sizeOfAll += writeData(ste, bytes, offset, len);
                }
                else {
                    sizeOfAll += writeTrailerInfo((LoadedItem) ste);
                    ret = this.bufferedOut.written;
                    sizeOfAll += writeData(ste, bytes, offset, len);
                }

                // The index uses the counter difference, not sizeOfAll. For example, a zip block
                // with 100 data bytes at position 1000 returns 1020 and spans 124 bytes if the
                // stream receives nothing else.
                final int size = (this.bufferedOut.written - pos);
                this.offsetIndex.add(pos);
                this.sizeIndex.add(size);

            }
            catch (IOException ex) {
                ex.printStackTrace();
                ret = -1;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            return ret;
        }
    }

    private int writeData(CacheItem ste, byte[] bytes, int offset, int len) throws IOException {
        OutputStream out = bufferedOut;
        int ret = 0;

        final byte[] data = bytes;
        final int start = offset;
        final int size = len;

        // The length is always written, even for null or empty data. The bytes and the lookup pass
        // happen only when data is non-null and size is positive.
        writeInt(out, size);
        ret += 4;

        if ((data != null) && (size > 0)) {
            entryOut.output = out;
            lookup.run(keyHelper.wrapRange(data, start, size), entryOut, true, null);
            out.write(data, start, size);
        }
        ret += size;
        return ret;
    }

    /**
     * Zip-mode block info is five ints, 20 bytes: ids for the owner's suffix and prefix, name and
     * altName, then kind.
     */
    private int writeBlockInfo(CacheItem ste) throws IOException {
        int ret = 0;
        OutputStream out = bufferedOut;

        writeInt(out, indexer.registerValue(ste.owner.suffix));
        ret += 4;

        writeInt(out, indexer.registerValue(ste.owner.prefix));
        ret += 4;

        writeInt(out, indexer.registerValue(ste.name));
        ret += 4;

        writeInt(out, indexer.registerValue(ste.altName));
        ret += 4;

        // the view mode
        writeInt(out, ste.kind);
        ret += 4;


        return ret;
    }

    /**
     * Writes 17 bytes: the mode byte, two ids and modTime. When suffix and prefix are both null it
     * writes nothing and returns 0.
     */
    private int writeEntryInfo(DirLocation item) throws IOException {
        int ret = 0;
        if ((item.suffix == null) && (item.prefix == null)) {
            return (0);
        }

        final long modTime = item.modTime;

        writeByte(bufferedOut, LEGACY_MODE_ZIP);

        writeInt(bufferedOut, indexer.registerValue(item.suffix));
        ret += 4;

        writeInt(bufferedOut, indexer.registerValue(item.prefix));
        ret += 4;

        writeLong(bufferedOut, modTime);
        ret += 8;

        ret += 1; // for zip/or dir mode
        return ret;
    }

    /**
     * Writes 25 bytes: the mode byte, ids for name and altName, size, timestamp and kind.
     */
    private int writeTrailerInfo(LoadedItem ste) throws IOException {
        int ret = 0;
        writeByte(bufferedOut, LEGACY_MODE_DIR);

        writeInt(bufferedOut, indexer.registerValue(ste.name));
        ret += 4;

        writeInt(bufferedOut, indexer.registerValue(ste.altName));
        ret += 4;

        writeInt(bufferedOut, ste.size);
        ret += 4;

        writeLong(bufferedOut, ste.timestamp);
        ret += 8;

        writeInt(bufferedOut, ste.kind);
        ret += 4;

        ret += 1; // for zip/or dir mode
        return ret;
    }

    /**
     * A BufferedOutputStream whose written field counts every byte accepted, whether it was
     * buffered or passed straight through.
     */
    public static class CountingOutputStream extends BufferedOutputStream {
        /**
         * Creates a stream with a buffer of the given size.
         *
         * @param out     the underlying stream
         * @param bufsize the size of the buffer
         */
        public CountingOutputStream(OutputStream out, int bufsize) {
            super(out, bufsize);
        }

        /**
         * Writes the specified byte to this buffered output stream.
         *
         * @param b the <code>int</code> to be written.
         * @throws java.io.IOException if an I/O error occurs.
         * @see java.io.BufferedOutputStream#out
         */
        public final void write(int b) throws IOException {
            // A full buffer is flushed first, so a single byte always finds room.
            if (count >= buf.length) {
                flushBuffer();
            }
            buf[count++] = (byte) b;
            ++written;
        }

        /**
         * Writes <code>b.length</code> bytes from the specified byte array
         * to this buffered output stream.
         *
         * @param b the data.
         * @throws java.io.IOException if an I/O error occurs.
         */
        public final void write(byte b[])
                throws IOException {
            write(b, 0, ((b == null) ? 0
                    : b.length));
        }

        /**
         * Writes <code>len</code> bytes from the specified byte array
         * starting at offset <code>off</code> to this buffered output stream.
         *
         * @param b   the data.
         * @param off the start offset in the data.
         * @param len the number of bytes to write.
         * @throws java.io.IOException if an I/O error occurs.
         */
        public final void write(byte b[], int off, int len)
                throws IOException {
            // With the 5 MiB buffer, writes of 5 MiB or more first flush the pending bytes and
            // then go straight through, which keeps the output in order.
            if (len >= buf.length) {
                /* If the request length is at least the size of the output buffer,
                   flush the output buffer and then write the data directly. */
                flushBuffer();
                out.write(b, off, len);
            }
            else {
                // Flushes only when the chunk does not fit in the remaining space.
                if (len > buf.length - count) {
                    flushBuffer();
                }

                System.arraycopy(b, off, buf, count, len);
                count += len;
            }

            // Both paths add len, so written tracks the position in the output.
            written += len;

        }

        /**
         * Flush the internal buffer
         */
        private void flushBuffer()
                throws IOException {
            if (count > 0) {
                out.write(buf, 0, count);
                count = 0;
            }
        }

        // number of bytes written through this stream
        public int written = 0;
    }


}
