/*
 * Scans a zip file for .java entries and hands their decoded text to an ArchiveWalker sink. The
 * public scan methods reset the options of one of two shared handlers. scanZipFile then maps the
 * whole file, findEndRecord and checkLocalHeader locate the central directory, and scanEntries
 * walks its headers. scanEntries filters entries by package prefix and the handler's name test,
 * then passes stored bytes in place or deflated bytes after inflating them into the handler's
 * buffer. findEntryOffsetInFile instead reads one entry through a file channel via readEntryData.
 * The Inflater, both handlers and the string buffer are static, so each call overwrites the state
 * the previous one left.
 */
package naja.io.scan;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import naja.buffer.GrowableCharBuffer;
import naja.io.ArchiveWalker;

public class ZipScanner {
    /**
     * Created with nowrap set, so it expects raw deflate data without a zlib header, which is how
     * zip entries store it; inflate resets it before every use.
     */
    private static final Inflater inflater = new Inflater(true);
    private static final MappedEntryHandler mappedHandler = new MappedEntryHandler();
    private static final ClassFileHandler streamHandler = new ClassFileHandler();
    /**
     * Reused by readString, which clears it on every call; 300 is only the starting size.
     */
    private static final GrowableCharBuffer stringCache = new GrowableCharBuffer(300);

    /**
     * Scans the central directory of zipPath with the mapped handler; active lets the sink end the
     * walk through shouldStop. Returns scanZipFile's status: 0 when all matching entries were
     * handled, otherwise a count of failed entries, or 1 for an unreadable archive.
     */
    public static int scanMapped(ArchiveWalker sink, String zipPath, String pkg, boolean mapped,
            boolean stripBom, boolean reportPaths, boolean ignoreCase) {
        ScanOptions state = mappedHandler.state;
        state.reset();
        state.requireMatch = true;
        state.ignoreCase = ignoreCase;
        state.scanArchives = false;
        state.stripBom = stripBom;
        state.sink = sink;
        state.active = true;
        state.reportPaths = reportPaths;

        return scanZip(zipPath, pkg, mappedHandler, mapped);
    }

    /**
     * Same as scanMapped but through the stream handler, whose options always strip a byte order
     * mark; requireMatch is left as reset sets it.
     */
    public static int scanStream(ArchiveWalker sink, String zipPath, String pkg, boolean mapped,
            boolean reportPaths, boolean ignoreCase) {
        DecodeOptions options = streamHandler.state;
        options.reset();
        options.stripBom = true;
        options.ignoreCase = ignoreCase;
        options.scanArchives = false;
        options.sink = sink;
        options.active = true;
        options.reportPaths = reportPaths;

        return scanZip(zipPath, pkg, streamHandler, mapped);
    }

    /**
     * Decodes a single entry whose central directory fields the caller already knows, returning -1
     * when the file cannot be opened or read. The file is closed in finally, which also closes its
     * channel, and an error from close is ignored.
     */
    public static long findEntryOffsetInFile(ArchiveWalker sink, String zipPath, int localHeaderOffset, int method,
            int compressedSize, int uncompressedSize, boolean stripBom) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(zipPath, "r");
            FileChannel ch = raf.getChannel();

            return findEntryOffsetInChannel(sink, ch, localHeaderOffset, method, compressedSize, uncompressedSize,
                    stripBom);
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
                return -1;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Configures the mapped handler with active false, so shouldStop never consults the sink, and
     * with name matching and path reporting off. readEntryData fills handler.buffer with the
     * uncompressed bytes, and TextDecoder.decodeFile's result is returned as is.
     */
    private static long findEntryOffsetInChannel(ArchiveWalker sink, FileChannel ch, int localHeaderOffset,
            int method, int compressedSize, int uncompressedSize, boolean stripBom) {
        DecodeBufferBase handler = mappedHandler;
        ScanOptions state = mappedHandler.state;
        state.reset();
        state.sink = sink;
        state.requireMatch = false;
        state.ignoreCase = false;
        state.reportPaths = false;
        state.stripBom = stripBom;
        state.active = false;

        if (readEntryData(ch, localHeaderOffset, method, compressedSize, uncompressedSize, handler)) {
            return TextDecoder.decodeFile(state, handler.buffer, uncompressedSize);
        } else {
            return -1;
        }
    }

    static int scanZip(String zipPath, String pkg, DecodeBufferBase handler, boolean mapped) {
        return scanZipFile(zipPath, pkg, handler, mapped);
    }

    static int scanZipFile(String zipPath, String pkg, DecodeBufferBase handler, boolean mapped) {
        FileInputStream fis = null;
        // Starts at 1 so that any failure before scanEntries returns, including the thrown
        // non-mapped case, reports 1.
        int status = 1;
        try {
            if (mapped) {
                fis = new FileInputStream(zipPath);
                FileChannel ch = fis.getChannel();
                // The whole file is mapped read-only and its size is cast to int, so every offset
                // used later is an int.
                int len = (int) ch.size();
                ByteBuffer buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, len);
                status = scanEntries(buf, len, pkg, handler);
            } else {
                throw new RuntimeException("nonmapped zip io not supported for now");
            }

        } catch (Throwable e) {
            // Any Throwable becomes status 1, including the RuntimeException for non-mapped mode
            // and index errors from absolute gets at offsets read from malformed headers.
            status = 1;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ie) {
                }
            }
            fis = null;
        }
        return status;
    }

    /**
     * Returns 1 if the end record or central directory is unusable, else the number of matching
     * entries that could not be read or inflated, 0 meaning none failed. Each central header is 46
     * fixed bytes followed by name, extra and comment, and the walk stops at the first offset
     * whose signature is not CENSIG.
     */
    private final static int scanEntries(ByteBuffer buf, int bufLen, String pkg, DecodeBufferBase handler) {
        int status = 0;

        // offsets within a central directory header
        final int METHOD_OFFSET = 10;
        final int SIZE_OFFSET = 20;
        final int LEN_OFFSET = 24;
        final int NAMELEN_OFFSET = 28;
        final int EXTRALEN_OFFSET = 30;
        final int COMMENTLEN_OFFSET = 32;

        final int LFH_LEN = 30;
        final int CEN_LEN = 46;

        final long LOCSIG = 0x4034b50l;
        final long CENSIG = 0x2014b50l;
        final long ENDSIG = 0x06054b50l;

        int eLoc = findEndRecord(buf, bufLen);
        if (eLoc == -1) {
            return 1;
        }

        int coffset = checkLocalHeader(buf, bufLen, eLoc);
        if (coffset == -1) {
            return 1;
        }

        int pkgLen = (pkg == null) ? 0 : pkg.length();
        int next = coffset;
        while (readUnsignedInt(buf, next) == CENSIG) {
            int method = readUnsignedShort(buf, next + METHOD_OFFSET);
            int csize = (int) readUnsignedInt(buf, next + SIZE_OFFSET);
            int usize = (int) readUnsignedInt(buf, next + LEN_OFFSET);
            int nlen = readUnsignedShort(buf, next + NAMELEN_OFFSET);
            int elen = readUnsignedShort(buf, next + EXTRALEN_OFFSET);
            int clen = readUnsignedShort(buf, next + COMMENTLEN_OFFSET);
            // Offset 42 of a central header holds the local header offset.
            int loffset = (int) readUnsignedInt(buf, next + 42);

            // Checked before each entry is used, so a stopped sink ends the walk and the failures
            // counted so far are returned.
            if (handler != null && handler.shouldStop()) {
                break;
            }

            // only stored (0) or deflated (8) entries are handled
            if (usize > 0 && (method == 0 || method == 8) && matchesName(buf, next + CEN_LEN, nlen, pkg, pkgLen)
                    && handler.matchesClassName(buf, next + CEN_LEN, nlen, pkgLen, method, csize, usize, loffset)) {

                // data follows the local header, its name and its extra field (length at offset 28)
                int doffset = (loffset >= 0 && loffset <= bufLen - LFH_LEN)
                        ? loffset + LFH_LEN + nlen + readUnsignedShort(buf, loffset + 28) : -1;
                // doffset uses the central name length nlen for the local name; with loffset 100,
                // nlen 20 and a local extra length of 4 it is 154. Stored data is usize bytes long
                // and deflated data csize bytes.
                int dlen = (method == 0) ? usize : csize;
                // An out-of-range local header offset or data running past the end of the mapped
                // file counts as one failed entry instead of throwing.
                if (doffset < 0 || dlen < 0 || dlen > bufLen - doffset) {
                    status++;
                } else if (method == 0) {
                    // Stored entries are handed over in place: the mapped buffer itself, starting
                    // at doffset, with no copy.
                    handler.handleClassFile(buf, next + CEN_LEN, nlen, buf, doffset, usize, method, csize, usize,
                            loffset);
                } else if (method == 8) {
                    if (!handler.ensureCapacity(usize)) {
                        status++;
                    } else {
                        // The scratch array only grows, so it is reused across entries and calls
                        // while large enough.
                        if (handler.scratchBytes == null || handler.scratchBytes.length < csize) {
                            handler.scratchBytes = new byte[csize];
                            handler.scratchBuffer = ByteBuffer.wrap(handler.scratchBytes);
                        }

                        byte[] localBytes = handler.scratchBytes;
                        buf.position();
                        // The relative get needs the position; it is put back to 0 afterwards,
                        // while the header reads use absolute gets and ignore it.
                        buf.position(doffset);
                        buf.get(localBytes, 0, csize);
                        buf.position(0);

                        // The inflated entry is passed on as handler.buffer from offset 0 with
                        // length usize.
                        if (inflate(localBytes, csize, handler.bytes, usize)) {
                            handler.handleClassFile(buf, next + CEN_LEN, nlen, handler.buffer, 0, usize, method, csize,
                                    usize, loffset);
                        } else {
                            status++;
                        }
                    }
                }
            }

            // Advances past the fixed header and the three variable fields; nlen 20, elen 0 and
            // clen 0 move 66 bytes.
            next += CEN_LEN + nlen + elen + clen;
        }
        return status;
    }

    /**
     * Searches backwards from the last place a 22-byte end record could start, accepting a
     * signature only when the record plus its comment length ends exactly at bufLen; for bufLen
     * 1000 and a 10-byte comment that is offset 968. Files shorter than 22 bytes skip the loop and
     * give -1.
     */
    private static int findEndRecord(ByteBuffer buf, int bufLen) {
        final long LOCSIG = 0x4034b50l;
        final long CENSIG = 0x2014b50l;
        final long ENDSIG = 0x06054b50l;

        int start = 0;
        int len = bufLen;
        int eReclen = 22;
        int comment = 0;
        for (int eloc = start + len - eReclen; eloc >= start; eloc--) {
            if (readUnsignedInt(buf, eloc) == ENDSIG) {
                // verify comment length
                comment = readUnsignedShort(buf, eloc + 20);
                if (eloc + eReclen + comment == start + len) {
                    return eloc;
                }
            }
        }
        return -1;
    }

    /**
     * Checks the end record: disk numbers at offsets 4 and 6 must be equal, and the entry counts
     * at 8 and 10 must be equal and nonzero. It then returns the central directory offset stored
     * at 16 if that lies before bufLen, else -1.
     */
    private static int checkLocalHeader(ByteBuffer buf, int bufLen, int eLoc) {
        final int VERSION_OFFSET = 4;

        int start = 0;

        int disk = readUnsignedShort(buf, eLoc + VERSION_OFFSET);
        int endDisk = readUnsignedShort(buf, eLoc + VERSION_OFFSET + 2);
        if (disk != endDisk) {
            return -1;
        }

        // central directory size, read but not validated
        readUnsignedInt(buf, eLoc + 12);
        long totalEntries = readUnsignedShort(buf, eLoc + 10);
        long diskEntries = readUnsignedShort(buf, eLoc + 8);

        if (totalEntries <= 0) {
            return -1;
        }
        if (diskEntries != totalEntries) {
            return -1;
        }

        long cdirOffset = readUnsignedInt(buf, eLoc + 16);

        // the central directory needs to start inside the zip file
        if (cdirOffset >= bufLen) {
            return -1;
        }

        int coffset = (int) (start + cdirOffset);

        return coffset;
    }

    /**
     * Reads two bytes little-endian with absolute gets, so the buffer position is untouched; bytes
     * 0x34, 0x12 give 0x1234.
     */
    public static int readUnsignedShort(ByteBuffer buf, int offset) {
        byte b = buf.get(offset);
        int result = (0xff & b) | ((buf.get(offset + 1) << 8) & 0xff00);
        return result;
    }

    /**
     * Combines two little-endian shorts, low half first: bytes 50 4B 01 02 give 0x02014B50, the
     * central header signature.
     */
    public static long readUnsignedInt(ByteBuffer buf, int offset) {
        int lower = readUnsignedShort(buf, offset);
        int upper = readUnsignedShort(buf, offset + 2);
        return (lower & 0xFFFF) | ((upper << 16) & 0xFFFF0000);
    }

    /**
     * A null or empty pkg accepts every name; otherwise the first pkgLen name bytes must equal
     * pkg's characters one by one. pkgLen is a local copy counted down to 0 on a full match, so a
     * leftover positive count means a mismatch; pkg "a/b" against "a/b/C.java" counts 3 down to 0
     * and passes.
     */
    private static boolean matchesName(ByteBuffer buf, int src, int n, String pkg, int pkgLen) {
        if (pkg != null && pkgLen > 0) {
            if (n < pkgLen) {
                return false;
            }

            int i = src;
            int j = 0;
            while (buf.get(i++) == pkg.charAt(j++)) {
                if (--pkgLen <= 0) {
                    break;
                }
            }
            if (pkgLen > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Succeeds only when a single inflate call into the whole output array yields exactly
     * outputLen bytes; a shorter or longer result or a DataFormatException fails.
     */
    private static boolean inflate(byte[] input, int inputLen, byte[] output, int outputLen) {
        final long LOCSIG = 0x4034b50l;

        int status = 0;
        long max = outputLen;
        long remaining = inputLen;
        final Inflater inflate = inflater;
        try {
            inflate.reset();
            inflate.setInput(input, 0, inputLen);
            int len = inflate.inflate(output, 0, output.length);
            if (len != outputLen) {
                status = 1;
            }

        } catch (DataFormatException ze) {
            status = 1;
        }
        return status == 0;
    }

    /**
     * Turns each byte into one char without charset decoding and reuses the shared stringCache, so
     * the result depends only on this call's bytes.
     */
    public final static String readString(ByteBuffer buf, int offset, int length) {
        stringCache.clear();
        for (int i = 0; i < length; i++) {
            int ch = buf.get(offset + i);
            stringCache.appendChar((char) ch);
        }
        String result = stringCache.toString();
        return result;
    }

    /**
     * True when no byte in the range is '.'; an empty range gives true.
     */
    public static boolean hasNoDotBytes(ByteBuffer buf, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if (buf.get(offset + i) == '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * String counterpart of hasNoDotBytes, also true for an empty range.
     */
    public static boolean hasNoDotChars(String main, int offset, int length) {
        for (int i = 0; i < length; i++) {
            int ch = main.charAt(offset + i);
            if (ch == '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one entry through the channel into handler.buffer, returning true on success. offset
     * serves only as a failure flag, and the labeled block lets each failed step skip the rest
     * with break.
     */
    static boolean readEntryData(FileChannel ch, int zeLoffset, int method, int compressedSize, int size,
            DecodeBufferBase handler) {
        int offset = 0;
        program: {
            // At least four bytes are needed because the same buffer first holds the local
            // header's two length fields.
            int bytes = (size > 4) ? size : 4;
            if (size < 0 || compressedSize < 0 || zeLoffset < 0) {
                offset = 1;
            } else if (!handler.ensureCapacity(bytes)) {
                offset = 1;
            } else {
                final int LFH_LEN = 30;

                ByteBuffer buf = handler.buffer;
                try {
                    handler.buffer.position(0);
                    int bytesRead;
                    // name and extra field lengths sit in the last four bytes of the local header
                    ch.position(zeLoffset + LFH_LEN - 4);
                    buf.position(0);
                    buf.limit(4);
                    bytesRead = ch.read(buf);
                    if (bytesRead != 4) {
                        offset = 1;
                        break program;
                    }

                    int nlen = readUnsignedShort(buf, 0);
                    int elen = readUnsignedShort(buf, 2);
                    // Data starts after the 30-byte local header, its name and its extra field;
                    // with a header at 0, nlen 10 and elen 2 the read starts at 42.
                    int skip = 4 + nlen + elen;

                    buf.position(0);
                    buf.limit(size);
                    ch.position(zeLoffset + LFH_LEN - 4 + skip);

                    if (method == 0) {
                        // A single read must fill all size bytes; a shorter read counts as failure
                        // and is not retried.
                        bytesRead = ch.read(buf);
                        if (bytesRead != size) {
                            offset = 1;
                        }
                    } else if (method == 8) {
                        // Rejects a compressed size larger than what remains of the file before
                        // any scratch array is sized for it.
                        if (compressedSize > ch.size() - ch.position()) {
                            offset = 1;
                            break program;
                        }
                        if (handler.scratchBytes == null || handler.scratchBytes.length < compressedSize) {
                            handler.scratchBytes = new byte[compressedSize];
                            handler.scratchBuffer = ByteBuffer.wrap(handler.scratchBytes);
                        }
                        ByteBuffer readBuffer = handler.scratchBuffer;
                        readBuffer.position(0);
                        readBuffer.limit(compressedSize);

                        bytesRead = ch.read(readBuffer);
                        if (bytesRead != compressedSize) {
                            offset = 1;
                            break program;
                        }

                        // Same raw-deflate inflate as in scanEntries; the result must be exactly
                        // size bytes.
                        if (!inflate(handler.scratchBytes, compressedSize, handler.bytes, size)) {
                            offset = 1;
                        }
                    } else {
                        offset = 1;
                    }
                } catch (IOException io) {
                    offset = 1;
                }
            }
        }

        boolean status = offset == 0;
        return status;
    }

    /**
     * Handler used by scanMapped and findEntryOffsetInFile; its ScanOptions object is shared by
     * every call to those methods.
     */
    public static class MappedEntryHandler extends DecodeBufferBase {
        public final ScanOptions state = new ScanOptions();

        @Override
        final boolean shouldStop() {
            // Only an active scan asks the sink whether to stop.
            return state.active ? state.sink.isStopped() : false;
        }

        @Override
        final boolean matchesClassName(ByteBuffer buf, int offset, int nlen, int prefixlen, int method, int csize,
                int size, int doffset) {
            // Accepts names longer than five bytes ending in ".java", with the letters in any case
            // but the dot exact. With ignoreCase set, the part between the prefix and the suffix
            // must also hold no dot; with prefix length 2, the name "a/b.c.java" checks "b.c" and
            // is rejected.
            if (nlen > 5 && (buf.get(offset + nlen - 1) == 'a' || buf.get(offset + nlen - 1) == 'A')
                    && (buf.get(offset + nlen - 2) == 'v' || buf.get(offset + nlen - 2) == 'V')
                    && (buf.get(offset + nlen - 3) == 'a' || buf.get(offset + nlen - 3) == 'A')
                    && (buf.get(offset + nlen - 4) == 'j' || buf.get(offset + nlen - 4) == 'J')
                    && buf.get(offset + nlen - 5) == '.'
                    && (!state.ignoreCase || hasNoDotBytes(buf, offset + prefixlen, nlen - prefixlen - 5))) {

                if (state.reportPaths) {
                    String name = ZipScanner.readString(buf, offset, nlen);
                    // When paths are reported the sink decides; the argument named doffset here
                    // carries the entry's local header offset.
                    return state.sink.onDotJavaFromZip(name, method, csize, size, doffset);
                } else {
                    return true;
                }
            }
            return false;
        }

        @Override
        final void handleClassFile(ByteBuffer buf, int offset, int nlen, ByteBuffer buffer, int doffset, int len,
                int method, int csize, int size, int loffset) {
            String name = ZipScanner.readString(buf, offset, nlen);
            applyEntry(state, name, buffer, doffset, len, method, csize, size, loffset);
        }

        /**
         * Decodes the entry bytes into the sink; -1 means decoding failed and nothing is reported.
         * With stripBom, the count from countStripped is removed from the decoded length before
         * the sink gets it along with the name and sizes.
         */
        private static void applyEntry(ScanOptions state, String name, ByteBuffer buf, int offset, int len,
                int method, int csize, int size, int loffset) {
            int decodedlen = TextDecoder.decodeToChars(buf, offset, len, state.sink);
            boolean ok = decodedlen != -1;
            if (ok) {
                char[] chars = state.sink.getBuffer();
                if (state.stripBom) {
                    decodedlen -= TextDecoder.countStripped(chars, 0, chars, 0, decodedlen);
                }

                state.sink.onDotJavaRetrievedFromZip(name, decodedlen, method, csize, size, loffset);
            }
        }
    }
}
