/*
 * Finds snapshot files in the snapshots directory, indexes them by the key stored in their header,
 * and rebuilds trees from them by walking a binary layout. As read here, the layout starts with a
 * magic int and a header, then listing records, then an index of position and length pairs, then a
 * string pool, and ends in a 16-byte trailer holding the highest pool id, the index size, the pool
 * size and the magic again. actualizeExistingSnapshots must run before loadSnapshot, because it
 * fills the key-to-file map that loadSnapshot looks in. While a snapshot is read, attachSnapshot
 * stores the root entry, the parse context and the string pool in fields that the record parsers
 * and processBuffer read, and detachSnapshot clears them. One magic value selects the zip form,
 * rooted in a single file with a recorded size and timestamp; the other selects the directory
 * form, rooted in a directory path.
 */
package app.archive;

import app.view.AppFiles;
import app.view.FileSpec;

import app.tree.CacheItem;
import app.tree.ChunkItem;
import app.tree.CodeEmitter;
import app.tree.FileEntry;
import app.tree.LoadedItem;
import app.tree.IndexedFile;
import app.tree.LoadRequest;
import app.tree.MarkedTree;
import app.tree.OpcodeInterpreter;
import app.tree.ParseContext;
import app.tree.TreeEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import naja.buffer.GrowableByteBuffer;
import naja.buffer.IntVector;
import naja.buffer.ObjectHashMap;
import naja.table.XString;

/**
 * Reads serialized tree snapshots (snap files) back into trees.
 */
public class SnapshotLoader {

    /**
     * Interpreter that runs each encoded block; processWithConstants and processBuffer both run it
     * over a range wrapped by callContext.
     */
    protected final OpcodeInterpreter  processor = new OpcodeInterpreter();
    /**
     * Created from the interpreter above; wrapRange is called on it for every block, so this one
     * instance serves every run.
     */
    protected final OpcodeInterpreter.BufferSource callContext = processor.newBufferSource();
    /**
     * Target used only by processWithConstants, which swaps its classes array for one run and
     * returns its buffer; attachSnapshot and detachSnapshot also set and clear that array.
     */
    protected final ConstantsEmitter   constantPool = new ConstantsEmitter();
    protected final CodeEmitter        emitter = new CodeEmitter();
    /**
     * Target that processBuffer uses for the records of the snapshot being read; its constants
     * field is set just before each run and cleared right after it.
     */
    protected final ConstantPool       state = new ConstantPool();
    protected final OpcodeInterpreter.ArraySource arraySource = processor.newArraySource();

    /**
     * Parse context captured by attachSnapshot and nulled by detachSnapshot; processBuffer and the
     * record parsers read it, so they only work between those two calls.
     */
    protected       ParseContext       config;
    /**
     * Root entry of the snapshot being read; processCui casts it to TreeEntry and processZipCui
     * casts it to FileEntry, matching the root type created for each magic value.
     */
    protected       IndexedFile        snapshot;

    // ==========================================================

    private ByteBuffer keyBuf = null;
    /**
     * Scratch direct buffer for processSnapshotChannel, regrown through allocateBuffer for each
     * piece it reads and set to null when a read completes.
     */
    private ByteBuffer st = null;

    /**
     * Rebuilds snapIndex from scratch by scanning the snapshots directory. For each regular file
     * with the required suffix, the key is read from the header; files whose key cannot be read,
     * or whose recorded source file has changed, are deleted. When two files give the same key,
     * the one with the newer last-modified time stays in the map and the other is deleted; on
     * equal times the file met later wins.
     */
    public final void actualizeExistingSnapshots() {
        long startTime = System.currentTimeMillis();
        // Replacing the map drops entries from any earlier scan, so loadSnapshot sees only files
        // found by this one.
        snapIndex = new ObjectHashMap(100);

        AppFiles.ensureSnapshotsDir();
        String snapDir = AppFiles.snapshotsDir();

        String snapshotSuffix = AppFiles.getSnapshotSuffix();
        int snapshotSuffixLength = snapshotSuffix == null ? 0 : snapshotSuffix.length();
        // listFiles yields null when the path is not a readable directory; an empty listing is
        // turned into null too, so the single null check below covers every case with no work to
        // do.
        File[] snapshotFiles = new File(snapDir).listFiles();
        if (snapshotFiles != null && snapshotFiles.length == 0) {
            snapshotFiles = null;
        }
        if (AppFiles.debug) System.out.println("trying to actualize snapshots, will look at: "+snapDir+", kids: "+(snapshotFiles == null ? 0 : snapshotFiles.length));
        File f;
        FileInputStream fin = null;
        FileChannel chan = null;
        FileSpec cpe;
        String fileName;
        if (snapshotFiles != null) {
            for (int i=0; i<snapshotFiles.length; i++) {
                f = snapshotFiles[i];
                if (AppFiles.debug) System.out.println("looking at: "+f.getName());
                // Subdirectories and other non-regular entries are skipped and never deleted.
                if (!f.isFile()) continue;
                fileName = f.getName();
                // if set, only files with this ending are taken
                if (snapshotSuffix != null) {
                    // snapshotSuffix is a required file-name suffix; its length is never read.
                    if (! fileName.endsWith(snapshotSuffix)) continue;
                }
                boolean deleteMe = false;
                try {
                    if (AppFiles.debug) System.out.println("about to open: "+fileName);
                    fin = new FileInputStream(f);
                    chan = fin.getChannel();
                    // readSnapKey uses this length only to reject files shorter than eight bytes
                    // and header lengths that run past the end of the file.
                    int length = (int)chan.size();
                    if (AppFiles.debug) System.out.println("found snap-lool-alike file: "+fileName);
                    // detectStale is true, so a key whose recorded source file exists but differs
                    // in length or timestamp comes back null, and the file is deleted below.
                    cpe = readSnapKey(chan, length, true);
                    if (AppFiles.debug) System.out.println("    it gives cpe: "+(cpe == null ? "null" : cpe.describe()));
                    if (cpe == null) {
                        // Throwing here reuses the catch block below, which marks the file for
                        // deletion.
                        throw new RuntimeException("possibly corrupt file");
                    }
                    if (cpe != null) {
                        // A hit means an earlier file in this same scan gave an equal key.
                        File oldFile = (File)snapIndex.get(cpe);
                        if (oldFile != null) {
                            // a snap file for this key was already found.
                            if (oldFile.lastModified() > f.lastModified()) {
                                // old one has a later lastmod, hence is better
                                // than f, throw, s.t. we will delete f.
                                throw new RuntimeException("should be caught below and force f to be deleted: "+f);
                            }
                            // old one is obsolete; we know we can delete
                            // it, if needed.
                            boolean couldDeleteOld = true;
                            // Only an exception thrown by delete clears couldDeleteOld; the
                            // boolean result of delete is not consulted.
                            try {
                                oldFile.delete();
                            } catch (Throwable th) { couldDeleteOld = false; }
                            if (!couldDeleteOld) {
                                // haven't been able to delete the old
                                // one, so f gets deleted instead.
                                throw new RuntimeException("should be caught below and force f to be deleted: "+f);
                            }
                        }
                        // Reached only when f is the first file for its key or has replaced an
                        // older one, so the map keeps at most one file per key.
                        snapIndex.put(cpe, f);
                    }
                } catch (Throwable th) {
                    // Every failure in the try block ends here and marks f for deletion, from open
                    // errors to the deliberate throws above.
                    if (AppFiles.debug) th.printStackTrace();
                    deleteMe = true;
                } finally {
                    // fin and chan are reset to null after each file, so the next iteration never
                    // closes a stream left over from the previous one.
                    if (fin != null) {
                        try {
                            if (chan != null && chan.isOpen()) chan.close();
                            fin.close();
                        }catch (IOException iox) {}
                    }
                    fin = null;
                    chan = null;
                    // Deletion runs after the channel and stream are closed; a failed delete is
                    // ignored and the file is simply left out of the map.
                    if (deleteMe) {
                        try {
                            f.delete();
                        } catch (Throwable th) {}
                    }
                }
            }
        }
        if (AppFiles.debug) System.out.println("actualizeExistingSnapshots took: "+(System.currentTimeMillis()-startTime));
    }

    /**
     * Reads only the header, to build the key that a snap file is indexed under. It returns null
     * for files under eight bytes, an unknown magic value, a header length past the file end, or a
     * short header read. With detectStale set, it also returns null for a zip-form file whose
     * source file exists but has a length or last-modified time different from the header.
     */
    private final FileSpec readSnapKey(FileChannel chan, int length, boolean detectStale) throws IOException {
        if (length < 8) return null;

        // keyBuf is kept between calls and is allocated at 4096 bytes only when it is missing or
        // smaller.
        int readBufSize = 4096;
        if (keyBuf == null || keyBuf.capacity() < readBufSize) {
            keyBuf = ByteBuffer.allocateDirect(readBufSize);
        }
        keyBuf.order(ByteOrder.BIG_ENDIAN);
        keyBuf.clear();
        chan.position(0);
        // One read fills at most the buffer's capacity; the header length at offset 4 decides
        // below whether more must be read.
        chan.read(keyBuf);

        int magic1 = keyBuf.getInt(0);
        int headerLen = keyBuf.getInt(4);
        // Only the two known magic values are accepted; any other first int means the file is not
        // taken as a snapshot.
        if (magic1 != -1161901391 && magic1 != -1161901390) return null;
        if (headerLen > length) return null;
        // A header larger than the buffer gets a new buffer of at least double the capacity and is
        // read again from position 0, with the limit set at the header length. For example, a
        // 6000-byte header with the 4096-byte buffer gives max(6000, 8192) = 8192 bytes.
        if (headerLen > keyBuf.capacity()) {
            keyBuf = ByteBuffer.allocateDirect(Math.max(headerLen, keyBuf.capacity()*2));
            keyBuf.clear();
            keyBuf.order(ByteOrder.BIG_ENDIAN);
            chan.position(0);
            keyBuf.limit(headerLen);
            // A short read means the file ended early, so the key is treated as unreadable.
            if (chan.read(keyBuf) != headerLen) return null;
        }
        ByteBuffer buf = keyBuf;
        buf.position(0);
        buf.limit(headerLen);
        // Zip form: after the magic and the int at offset 4 come the source file's last-modified
        // time at offset 8 and its length at offset 16, then two strings starting at offset 24,
        // the absolute path and then the prefix.
        if (magic1 == -1161901391) {
            int bufIdx = 4;
            // skip the version number
            bufIdx += 4;

            long zipfilelastmod = buf.getLong(bufIdx);
            bufIdx += 8;

            long zipfilelen = buf.getLong(bufIdx);
            bufIdx += 8;

            XString v = TreeTestRunner.readValue(buf, bufIdx);
            // Each string moves the offset forward by four bytes plus two per UTF-16 char, or by
            // four alone when readValue gives null; a 10-char path starting at 24 puts the prefix
            // at 24 + 4 + 20 = 48.
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absFilePath = v == null ? null : v.toString();

            v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_prefix = v == null ? null : v.toString();

            // A missing source file does not count as stale; only an existing regular file with a
            // different length or timestamp rejects the snapshot.
            if (detectStale) {
                File f = new File(joker_absFilePath);
                if (f.exists() && f.isFile()) {
                    if (f.length() != zipfilelen || f.lastModified() != zipfilelastmod) {
                        if (AppFiles.debug) System.out.println("  )(/)(/)(/)(/)(/__________>> .xcpm for zip which is obsolete: "+joker_absFilePath);
                        return null;
                    }
                }
            }
            return FileSpec.fromPathAndSuffix(joker_absFilePath, joker_prefix);
        }
        else if (magic1 == -1161901390) {
            int bufIdx = 4;
            // skip the version number
            bufIdx += 4;

            XString v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absDirPath = v == null ? null : v.toString();

            return FileSpec.fromDir(joker_absDirPath);
        }
        else return null;
    }

    // maps ids to the XStrings of the snapshot currently being read
    protected XString[] constants;
    /**
     * Maps each FileSpec key to the snap File chosen for it; actualizeExistingSnapshots builds it,
     * and it stays null until then, in which case loadSnapshot returns null.
     */
    private ObjectHashMap snapIndex;
    /**
     * Reads the snap file indexed under cpe into a new entry under tree and reports progress to
     * listener. processSnapshotChannel is told to keep the constants, so they are still attached
     * when reading ends; the finally block takes them, detaches, and passes them with the file to
     * the new entry's open. Any failure while reading detaches, prints the file name and stack
     * trace, and yields null; an IOException from open closes the entry and also yields null.
     */
    public final IndexedFile loadSnapshot(FileSpec cpe, MarkedTree tree, LoadRequest listener) {
        IndexedFile newTree = null;
        if (cpe        == null) {
            return null;
        }
        if (tree       == null) {
            return null;
        }
        // snapIndex stays null until actualizeExistingSnapshots has run once.
        if (snapIndex == null) return null;
        File snapfile = (File)snapIndex.get(cpe);
        if (AppFiles.debug) {
            System.out.println("about to read in snap file: "+cpe.describe()+" --> "+snapfile);
        }
        // A mapped file that was removed after the scan fails isFile and yields null without an
        // error.
        if (snapfile != null && snapfile.isFile()) {
            FileInputStream fin = null;
            FileChannel chan = null;
            try {
                fin = new FileInputStream(snapfile);
                chan = fin.getChannel();
                int length = (int)chan.size();
                newTree = processSnapshotChannel(chan, length, tree, listener, true);
            }
            catch (Throwable th) {
                // Clearing here keeps the root, context and constants of a half-read snapshot from
                // staying attached to this loader.
                detachSnapshot();
                newTree = null;
                System.out.println("Corrupt snapshot file: "+snapfile);
                th.printStackTrace();
            }
            finally {
                if (fin != null) {
                    try {
                        if (chan != null && chan.isOpen()) chan.close();
                        fin.close();
                    }catch (IOException iox) {}
                }
                if (newTree != null) {
                    // The array must be taken before detachSnapshot runs, because it nulls the
                    // constants field.
                    XString[] temp = constants;
                    detachSnapshot();
                    try {
                        newTree.open(snapfile, temp);
                    }
                    catch (IOException iox) {
                        newTree.close();
                        newTree = null;
                    }
                }
                fin = null;
                chan = null;
            }
            return newTree;
        }
        else return null;
    }

    /**
     * Sets the shared state the record parsers depend on: the root entry, the current
     * ParseContext, and the pool array, stored both on the emitter and in the constants field.
     */
    protected final void attachSnapshot(IndexedFile tree, XString[] constants) {
        snapshot = tree;
        config = ParseContext.current();
        constantPool.setClasses(constants);
        this.constants = constants;
    }

    /**
     * Undoes attachSnapshot; processBuffer and the record parsers must not run again until
     * attachSnapshot is called, since they read config and constants.
     */
    protected final void detachSnapshot() {
        snapshot = null;
        config = null;
        constantPool.setClasses(null);
        constants = null;
    }

    /**
     * Runs one encoded range against the emitter with a pool supplied by the caller, then puts the
     * previous pool back and returns the emitter's buffer; the swap lets it work whether or not a
     * snapshot is attached.
     */
    public final GrowableByteBuffer processWithConstants(XString[] constants, ByteBuffer buf, int offset, int length) {
        XString[] temp = constantPool.getClasses();
        constantPool.setClasses(constants);
        processor.run(callContext.wrapRange(buf, offset, length), constantPool, true, null);
        constantPool.setClasses(temp);
        return constantPool.buffer;
    }

    /**
     * Runs the encoded block of one record through the interpreter with the state target. Before
     * the run, the target gets the current pool plus the workspace and scratch from config, so
     * attachSnapshot must have been called first; its constants are cleared afterwards.
     */
    protected final void processBuffer(ByteBuffer buf, int offset, int length) {
        state.constants = constants;
        state.begin(config.getWorkspace(), config.getScratch(), false, null);
        processor.run(callContext.wrapRange(buf, offset, length), state, true, null);
        state.constants = null;
    }

    /**
     * Decodes a whole snapshot already held in buf and roots it under a new MarkedTree with no
     * children and no listener; constants are detached on return, so the result carries no pool.
     */
    public final IndexedFile loadFromBuffer(ByteBuffer buf, int length) {
        MarkedTree temp = new MarkedTree();
        temp.setChildren((IndexedFile[])null);
        return processSerializedXcpm(buf, length, temp, null, false);
    }

    /**
     * Decodes a snapshot held entirely in buf, where a position in buf is the same as a position
     * in the file. It checks the magic at both ends, reads the trailer and the string pool, parses
     * the header to create the root entry, attaches the snapshot, and walks the listing records
     * from the end of the header to the start of the index, between the listener's before and
     * after calls. Constants stay attached only when keepKnowledgeAboutEncounteredConstants is
     * true.
     */
    public final IndexedFile processSerializedXcpm(ByteBuffer buf, int length, MarkedTree tree, LoadRequest listener, boolean keepKnowledgeAboutEncounteredConstants) {
        long nowMillis = 0L;
        if (AppFiles.debug) { System.out.println("starting processSerializedXcpm"); nowMillis = System.currentTimeMillis(); }
        buf.order(ByteOrder.BIG_ENDIAN);

        int indexUB = length;
        int bufIdx = indexUB;
        // The last four bytes repeat the magic; both ends must carry the same known value before
        // anything else in the file is read.
        int potentialMagic = buf.getInt(indexUB-4);
        if (potentialMagic == -1161901391 || potentialMagic == -1161901390); else { throw new RuntimeException("major bug or corrupt snapshot file"); }

        if (buf.getInt(0) != potentialMagic) { throw new RuntimeException("major bug or corrupt snapshot file"); }
        IndexedFile bogus = null;

        int constantsPartLim = buf.getInt(indexUB-8);
        int indexSize        = buf.getInt(indexUB-12);
        int codeIDs          = buf.getInt(indexUB-16); // the highest id of an object-pool entry.

        // The 16-byte trailer sits at the end, the pool just before it, and the index before the
        // pool. With length 1000, pool size 200 and index size 80, the pool starts at 1000 - 16 -
        // 200 = 784 and the index at 784 - 80 = 704.
        int constantsPartLB      = indexUB-4-4-4-4-constantsPartLim;
        int indexLB              = indexUB-4-4-4-4-constantsPartLim-indexSize;

        // read in the object-pool first.
        XString[] constants = new XString[codeIDs+1];
        // layout of each entry:
        //   idx 0: the entry's id
        //   idx 4: the string's length in utf16 chars
        //   idx 8: the xstring image
        int idx = constantsPartLB;
        // Each pool entry takes 8 + 2*len bytes, so an entry with id 7 and length 3 takes 14
        // bytes. Ids index an array sized highest id + 1, and entries with a length of zero or
        // less leave their slot null.
        int idxUB = constantsPartLB + constantsPartLim;
        int entry;
        int len;
        XString xstr;
        // Counts only the entries that produced a string; the count is used just for the debug
        // summary.
        int nonOneConsts = 0;
        while (idx < idxUB) {
            entry = buf.getInt(idx);
            idx += 4;
            len   = buf.getInt(idx);
            idx += 4;
            if (len > 0) {
                xstr = XString.internBuffer(buf, idx, len);
                nonOneConsts++;
                constants[entry] = xstr;
            }
            idx += 2*len;
        }

        // The first magic value selects the zip form with a FileEntry root; the other selects the
        // directory form with a TreeEntry root. The header parsing below mirrors readSnapKey and
        // leaves bufIdx at the first listing record.
        boolean wholeFileIsZip = potentialMagic == -1161901391;
        if (wholeFileIsZip) {
            bufIdx = 4;
            // skip the version number
            bufIdx += 4;

            long zipfilelastmod = buf.getLong(bufIdx);
            bufIdx += 8;

            long zipfilelen = buf.getLong(bufIdx);
            bufIdx += 8;

            XString v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absFilePath = v == null ? null : v.toString();

            v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_prefix = v == null ? null : v.toString();

            if (AppFiles.debug) {
                System.out.println("==============================");
                System.out.println(" DECDOING SERILAIZED ZIPXCPM: ");
                System.out.println("              zipfilelastmod: "+zipfilelastmod);
                System.out.println("              zipfilelen: "+zipfilelen);
                System.out.println("              joker_absFilePath: "+joker_absFilePath);
                System.out.println("              joker_prefix: "+joker_prefix);
                System.out.println("==============================");
            }

            bogus = FileEntry.createWithStats(tree, joker_absFilePath, joker_prefix, zipfilelastmod, zipfilelen, listener, false);
        }
        else {
            bufIdx = 4;
            // skip the version number
            bufIdx += 4;

            XString v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absDirPath = v == null ? null : v.toString();

            if (AppFiles.debug) {
                System.out.println("==============================");
                System.out.println(" DECDOING SERILAIZED DIRXCPM: ");
                System.out.println("              joker_absDirPath: "+joker_absDirPath);
                System.out.println("==============================");
            }

            bogus = TreeEntry.createPlain(tree, joker_absDirPath, listener);
        }

        // Attaching must come after the root is created and before the listings, because record
        // parsing reads snapshot, config and constants.
        attachSnapshot(bogus, constants);

        // object-pool is set, now the listings.
        if (wholeFileIsZip) {
            if (listener != null) listener.beforeFile(bogus);
        } else {
            if (listener != null) listener.beforeTree(bogus);
        }

        int countCuis = 0;
        if (wholeFileIsZip) {
            // bufIdx is passed both as the file offset and as the start index, because buf begins
            // at file position 0.
            countCuis += processRange(bufIdx, listener, buf, bufIdx, indexLB);
        } else {
            countCuis += processCuis(bufIdx, listener, buf, bufIdx, indexLB);
        }

        // ok, reset all state w.r.t. the file we just finished.
        if (wholeFileIsZip) {
            if (listener != null) listener.afterFile(bogus);
        } else {
            if (listener != null) listener.afterTree(bogus);
        }

        // When constants are kept, the caller must call detachSnapshot later; loadSnapshot does so
        // after handing them to the new entry.
        if (!keepKnowledgeAboutEncounteredConstants)
            detachSnapshot();
        if (AppFiles.debug) {
            long took = System.currentTimeMillis() - nowMillis;
            System.out.println(" -----> ConstantPool had "+nonOneConsts+" entries.");
            System.out.println(" -----> and encountered "+countCuis+" cuis.");
            System.out.println(" -----> processSerializedXcpm took: "+took);
        }
        return bogus;
    }


    /**
     * Parses consecutive zip records from idx up to idxUB; each call returns the number of bytes
     * it consumed. Cancellation is checked before each record, so a cancelled load stops between
     * records and returns the count so far.
     */
    private int processRange(int fileOffset, LoadRequest listener, ByteBuffer buf, int idx, int idxUB) {
        int countCuis = 0;
        int idxbase = idx;
        while (idx < idxUB && (listener == null || !listener.isCancelled())) {
            // fileOffset plus the distance walked gives each record's file position, which
            // processZipCui uses to report where its block starts.
            idx += processZipCui(fileOffset+(idx-idxbase), listener, buf, idx);
            countCuis++;
        }
        return countCuis;
    }

    /**
     * One lookup spec shared by all records; its key and altKey are overwritten before every use,
     * so a record's values hold only until the next record is parsed.
     */
    protected final CacheItem.LookupSpec cui = new CacheItem.LookupSpec();

    /**
     * Directory-form counterpart of processRange; both kinds of record are parsed and consumed,
     * but the return value counts only kind-2 records.
     */
    private int processCuis(int fileOffset, LoadRequest listener, ByteBuffer buf, int idx, int idxUB) {
        int offs = 0;
        int count = 0;
        int idxbase = idx;
        while (idx < idxUB && (listener == null || !listener.isCancelled())) {
            offs = processCui(fileOffset+(idx-idxbase), listener, buf, idx);
            // only entries of kind 2 are counted
            if ((buf.get(idx) & 0xFF) == 2) count++;
            idx += offs;
        }
        return count;
    }

    /**
     * Parses one directory-form record that starts with a kind byte, and returns its size. Kind 1
     * takes 17 bytes: two pool ids and a long timestamp, passed to invokeDirLong. Kind 2 adds a
     * tree code before the timestamp, then an entry code, a length and that many bytes of encoded
     * data, taking 29 + len bytes; the data goes through processBuffer before invokeDirCall
     * records it. Any other kind throws.
     */
    private int processCui(int fileOffset, LoadRequest listener, ByteBuffer buf, int idx) {
        int originalIdx = idx;

        int code;
        int len;
        XString name1, name2;
        long fileTimestamp;

        // kind 1: names and timestamp only; kind 2: additionally an encoded block
        code = (int)buf.get(idx);
        // Masking turns the signed byte into an unsigned kind from 0 to 255, so a stored 0x82 is
        // not read as negative.
        code &= 0xFF;
        idx++;

        if (code == 1) {
            // Ids come straight from the record and index the pool; an id above the highest id
            // throws ArrayIndexOutOfBoundsException, and an id whose entry had no string yields
            // null.
            name1 = constants[buf.getInt(idx)];
            idx += 4;
            name2 = constants[buf.getInt(idx)];
            idx += 4;
            fileTimestamp = buf.getLong(idx);
            idx += 8;
            invokeDirLong(name1, name2, fileTimestamp, (TreeEntry)snapshot, listener);
        } else if (code == 2) {
            name1 = constants[buf.getInt(idx)];
            idx += 4;
            name2 = constants[buf.getInt(idx)];
            idx += 4;
            int treeCode = buf.getInt(idx);
            idx += 4;
            fileTimestamp = buf.getLong(idx);
            idx += 8;
            int entryCode = buf.getInt(idx);
            idx += 4;
            // beg is the file position of the length field: for a record starting at file position
            // 1000 it is 1000 + 25 = 1025, and the data follows at 1029.
            int beg = fileOffset + (idx-originalIdx);
            len = buf.getInt(idx);
            idx += 4;
            int strLB = idx;
            idx += len;
            // processBuffer runs before invokeDirCall, so the block is executed before the record
            // entry is created and encoded.
            processBuffer(buf, strLB, len);
            invokeDirCall(
                name1, name2,
                treeCode,
                fileTimestamp, entryCode,
                beg, len, config,
                cui, (TreeEntry)snapshot, listener);
        }
        else throw new RuntimeException("corrupt");
        return idx - originalIdx;
    }

    /**
     * Registers one zip-form record under treeSnapshot. The entry is found or created from the two
     * path values, the lookup spec receives the prefixes, a chunk record is created, and config
     * encodes it with the code, the position passed as strLB, and the length. If findOrCreate
     * gives null, the listener gets failZipEntry and nothing is created.
     */
    public static void invokeZipCall(
             XString absPath, XString absPath2,
             XString prefix, XString prefix2,
             int code, int strLB, int length,
             ParseContext config, CacheItem.LookupSpec spec, FileEntry treeSnapshot, LoadRequest listener) {
        if (listener != null) listener.beginZipEntry(treeSnapshot, null);

        if (treeSnapshot.findOrCreate(absPath, absPath2) == null) {
            if (listener != null) listener.failZipEntry((String)null);
            return;
        }

        spec.key = prefix;
        spec.altKey = prefix2;

        ChunkItem chunk = treeSnapshot.createLociRecord(spec, -1L, -1, -1L, -1L);

        config.encodeCached(treeSnapshot, chunk, spec, code, strLB, length);

        if (listener != null) listener.onDone(null, chunk);
    }



    /**
     * Handles a kind-1 record by looking the names up in treeSnapshot with the timestamp. fullPath
     * is always null, so a failed lookup reports failDirEntry with null, and a successful one
     * reports nothing.
     */
    public static void invokeDirLong(
             XString name1, XString name2,
             long fileStamp, TreeEntry treeSnapshot, LoadRequest listener) {
        String fullPath = null;
        if (treeSnapshot.lookup(fullPath, fileStamp, name1, name2) == null) {
            if (listener != null) listener.failDirEntry(fullPath);
            return;
        }
    }

    /**
     * Handles a kind-2 record: the listener hears that an entry begins, the shared spec gets both
     * names, a class record is created with the tree code and timestamp, and config encodes it
     * from the code, position and length. fullPath stays null in both listener calls.
     */
    public static void invokeDirCall(
             XString key, XString altKey,
             int treeCode,
             long fileStamp, int code,
             int strLB, int length, ParseContext config,
             CacheItem.LookupSpec spec, TreeEntry treeSnapshot, LoadRequest listener) {

        String fullPath = null;
        if (listener != null) listener.beginDirEntry(treeSnapshot, fullPath);

        spec.key = key;
        spec.altKey = altKey;
        LoadedItem item = treeSnapshot.createClassRecord(spec, treeCode, fileStamp);

        config.encodeCached(treeSnapshot, item, spec, code, strLB, length);

        if (listener != null) listener.onDone(fullPath, item);
    }

    /**
     * Will reuse <code>oldBufOrNull</code>, if it
     * is non-null and the size is good and the directness-nature is good.
     */
    public static ByteBuffer allocateBuffer(ByteBuffer oldBufOrNull, int len, boolean direct) {
        ByteBuffer ret   = oldBufOrNull;
        // A non-null buffer of the wrong directness is dropped; one of the right kind is kept if
        // its capacity is at least len. For an old direct buffer of 4096 bytes: len 100 with
        // direct true returns it, direct false returns a new 100-byte heap buffer, and len 5000
        // returns a new direct buffer.
        boolean    alloc = oldBufOrNull != null && direct != oldBufOrNull.isDirect();
        if (alloc) {
            ret = null;
        }
        if (ret == null) {
            ret = direct ? ByteBuffer.allocateDirect(len) : ByteBuffer.allocate(len);
        }
        if (len > ret.capacity()) {
            ret = direct ? ByteBuffer.allocateDirect(len) : ByteBuffer.allocate(len);
        }
        // Position and limit of a reused buffer are left as they were; every caller here sets both
        // before reading.
        return ret;
    }

    /**
     * Runs the read benchmark, which returns at once when its snap file is absent.
     */
    public static void main(String[] args) {
        runReadTest();
    }

    /**
     * Measures the reading of every encoded block in one snap file. It maps the file and uses
     * scanSnapshotIndex to collect each block's length-field position and length. It then reads
     * each block from the channel into a reused direct buffer and touches every byte. Last, it
     * times a walk over a plain byte array of the same total size, for comparison.
     */
    private static void runReadTest() {
        File f = new File("d:/dummyJuliet2/snapshots/xcpm06565.snap");
        if (f == null || !f.isFile()) return;
        System.out.println("will test with: "+f+", "+f.length());

        FileInputStream fin = null;
        FileChannel chan = null;
        IntVector v1 = new IntVector(10000);
        IntVector v2 = new IntVector(10000);
        try {
            fin = new FileInputStream(f);
            chan = fin.getChannel();
            int length = (int)chan.size();

            ByteBuffer over = chan.map(FileChannel.MapMode.READ_ONLY, 0, length);
            scanSnapshotIndex(over, length, v1, v2);
        }catch (Throwable th) {
            System.out.println("Corrupt snapshot file: "+f);
            th.printStackTrace();
        }finally {
            if (fin != null) {
                try {
                    if (chan != null && chan.isOpen()) chan.close();
                    fin.close();
                }catch (IOException iox) {}
            }
            fin = null;
            chan = null;
        }
        System.out.println(" ok, v1 now has: "+v1.size()+" entries.");
        System.out.println(" ok, v2 now has: "+v2.size()+" entries.");
        // Starting at 100000 bytes, the buffer is regrown only for blocks larger than its
        // capacity.
        ByteBuffer readBuf = allocateBuffer(null, (500*200), true);

        System.out.println("Ok, now starting to retrieve/read all: ");
        long startTime = System.currentTimeMillis();
        int countedEntries = 0;
        int bytesSeen = 0;
        try {chan = new FileInputStream(f).getChannel();} catch (Throwable th) {th.printStackTrace();}
        long now = System.currentTimeMillis();
        int pos,len;
        for (int i=0; i<v1.size(); i++) {
            pos = v1.get(i);
            len = v2.get(i);
            try {
                readBuf = allocateBuffer(readBuf, len, readBuf.isDirect());
                readBuf.position(0);
                readBuf.limit(len);
                // Stored positions point at the length field, so reading starts four bytes later,
                // right at the data.
                chan.position(pos+4);
                if (chan.read(readBuf) != len) throw new RuntimeException("corrupt");
                int done;
                for (done=0; done<len; done++)
                    readBuf.get(done);
                countedEntries++;
                bytesSeen += len;
            } catch (Throwable th) {
                th.printStackTrace();
                countedEntries--;
                bytesSeen -= len;
            }
        }
        long took = System.currentTimeMillis() - now;
        System.out.println(" that took, for "+countedEntries+" retrieved ones, and "+bytesSeen+" bytes: "+took);
        // The array is zero-filled and only read, which gives a baseline for the cost of touching
        // the same number of bytes.
        byte[] devnullary = new byte[bytesSeen];
        now = System.currentTimeMillis();
        for (int nana=0, UB = bytesSeen; nana<UB; nana++) {
            byte ok = devnullary[nana];
        }
        took = System.currentTimeMillis() - now ;
        System.out.println(" and jsut walking all bytes in a byte[] of length "+bytesSeen+" takes: "+took);
    }

    /**
     * Walks a whole-file buffer like processSerializedXcpm, but only records, in matching order in
     * the two vectors, the position of each encoded block's length field and the length itself.
     * Kind-1 directory records carry no block and add nothing. The pool is still read and the
     * names resolved, but nothing is created or attached.
     */
    private static void scanSnapshotIndex(ByteBuffer baf, int length, IntVector indexStartSet, IntVector indexLenSet) {
        ByteBuffer buf = baf;

        buf.order(ByteOrder.BIG_ENDIAN);
        int indexUB = length;
        int bufIdx  = length;

        int potentialMagic = buf.getInt(indexUB-4);
        if (potentialMagic == -1161901391 || potentialMagic == -1161901390); else { throw new RuntimeException("major bug or corrupt snapshot file"); }

        if (buf.getInt(0) != potentialMagic) { throw new RuntimeException("major bug or corrupt snapshot file"); }

        int constantsPartLim = buf.getInt(indexUB-8);
        int indexSize        = buf.getInt(indexUB-12);
        int codeIDs          = buf.getInt(indexUB-16); // the highest id of an object-pool entry.

        // Same trailer arithmetic as processSerializedXcpm: the index ends where the pool begins.
        int constantsPartLB      = indexUB-4-4-4-4-constantsPartLim;
        int indexLB              = indexUB-4-4-4-4-constantsPartLim-indexSize;

        // read in the object-pool first.
        XString[] constants = new XString[codeIDs+1];
        // layout of each entry:
        //   idx 0: the entry's id
        //   idx 4: the string's length in utf16 chars
        //   idx 8: the xstring image
        int idx3 = constantsPartLB;
        int idxUB = constantsPartLB + constantsPartLim;
        int entry2;
        int len2;
        XString xstr;
        int nonOneConsts = 0;
        while (idx3 < idxUB) {
            entry2 = buf.getInt(idx3);
            idx3 += 4;
            len2   = buf.getInt(idx3);
            idx3 += 4;
            if (len2 > 0) {
                xstr = XString.internBuffer(buf, idx3, len2);
                nonOneConsts++;
                constants[entry2] = xstr;
            }
            idx3 += 2*len2;
        }

        boolean wholeFileIsZip = potentialMagic == -1161901391;
        // Header parsing leaves bufIdx at the first listing record, which is all this method needs
        // from the header.
        if (wholeFileIsZip) {
            bufIdx = 4;
            // skip the version number
            bufIdx += 4;

            long zipfilelastmod = buf.getLong(bufIdx);
            bufIdx += 8;

            long zipfilelen = buf.getLong(bufIdx);
            bufIdx += 8;

            XString v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absFilePath = v == null ? null : v.toString();

            v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_prefix = v == null ? null : v.toString();

            if (AppFiles.debug) {
                System.out.println("==============================");
                System.out.println(" DECDOING SERILAIZED ZIPXCPM: ");
                System.out.println("              zipfilelastmod: "+zipfilelastmod);
                System.out.println("              zipfilelen: "+zipfilelen);
                System.out.println("              joker_absFilePath: "+joker_absFilePath);
                System.out.println("              joker_prefix: "+joker_prefix);
                System.out.println("==============================");
            }
        }
        else {
            bufIdx = 4;
            // skip the version number
            bufIdx += 4;

            XString v = TreeTestRunner.readValue(buf, bufIdx);
            bufIdx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absDirPath = v == null ? null : v.toString();

            if (AppFiles.debug) {
                System.out.println("==============================");
                System.out.println(" DECDOING SERILAIZED DIRXCPM: ");
                System.out.println("              joker_absDirPath: "+joker_absDirPath);
                System.out.println("==============================");
            }
        }

        // collect position and length of each encoded block
        int countCuis = 0;
        int idx = bufIdx;
        int idxUB2 = indexLB;
        // A zip record is 24 bytes of fields followed by its data: four pool ids, a code, and the
        // length. The position recorded is that of the length field, 20 bytes into the record.
        if (wholeFileIsZip) {
            while (idx < idxUB2) {
                XString absPath = constants[buf.getInt(idx)];
                idx += 4;
                XString absPath2 = constants[buf.getInt(idx)];
                idx += 4;
                XString prefix = constants[buf.getInt(idx)];
                idx += 4;
                XString prefix2 = constants[buf.getInt(idx)];
                idx += 4;
                buf.getInt(idx);
                idx += 4;
                indexStartSet.add(idx);
                int len = buf.getInt(idx);
                idx += 4;
                indexLenSet.add(len);
                idx += len;
                countCuis++;
            }
        } else {
            while (idx < idxUB2) {
                int code = buf.get(idx) & 0xFF;
                idx++;

                if (code == 1) {
                    XString name1 = constants[buf.getInt(idx)];
                    idx += 4;
                    XString name2 = constants[buf.getInt(idx)];
                    idx += 4;
                    buf.getLong(idx);
                    idx += 8;
                    continue;
                }
                // Any kind other than 1 or 2 stops the scan with an exception.
                if (code != 2) {
                    throw new RuntimeException("corrupt");
                }
                XString name1 = constants[buf.getInt(idx)];
                idx += 4;
                XString name2 = constants[buf.getInt(idx)];
                idx += 4;
                buf.getInt(idx);
                idx += 4;
                buf.getLong(idx);
                idx += 8;
                buf.getInt(idx);
                idx += 4;
                // For kind 2 the length field sits 25 bytes into the record, after the kind byte,
                // two ids, the tree code, the timestamp and the entry code.
                indexStartSet.add(idx);
                int len = buf.getInt(idx);
                idx += 4;
                indexLenSet.add(len);
                idx += len;
                countCuis++;
            }
        }

        if (AppFiles.debug) {
            System.out.println(" -----> ConstantPool had "+nonOneConsts+" entries.");
            System.out.println(" -----> and encountered "+countCuis+" cuis.");
        }
    }


    /**
     * Decodes a snapshot through positioned channel reads instead of holding the whole file. It
     * reads the trailer first, then the pool, then the index of start and length pairs, then the
     * magic and header length, then the header itself. Each index entry's bytes are read into the
     * scratch buffer and parsed as one record from offset 0, with startIdx passed as the record's
     * file position. The pool must be read, and attachSnapshot called, before the record loop.
     */
    public final IndexedFile processSnapshotChannel(FileChannel chan, int length, MarkedTree tree, LoadRequest listener, boolean keepKnowledgeAboutEncounteredConstants) throws IOException {
        long nowMillis = 0L;
        if (AppFiles.debug) { System.out.println("starting processSerializedXcpmWithoutMemmappingWholeFile"); nowMillis = System.currentTimeMillis(); }

        // the trailing index description: highest id, index size, constants size, magic
        int lengthOfIndexDescr = 4+4+4+4;
        // The trailer's 16 bytes are read from length - 16; in this buffer the magic is at 12, the
        // pool size at 8, the index size at 4 and the highest id at 0.
        st = allocateBuffer(st, lengthOfIndexDescr, true);
        ByteBuffer conste = st;
        conste.order(ByteOrder.BIG_ENDIAN);
        conste.position(0);
        conste.limit(lengthOfIndexDescr);
        chan.position(length-lengthOfIndexDescr);
        // FileChannel.read may return fewer bytes than asked for; any short read here is treated
        // as a corrupt file.
        if (chan.read(conste) != lengthOfIndexDescr) throw new RuntimeException("corrupt");
        int indexUB = lengthOfIndexDescr;

        int potentialMagic = conste.getInt(indexUB-4);
        if (potentialMagic == -1161901391 || potentialMagic == -1161901390); else { throw new RuntimeException("major bug or corrupt snapshot file"); }

        int constantsPartLim = conste.getInt(indexUB-8);
        int indexSize        = conste.getInt(indexUB-12);
        int codeIDs          = conste.getInt(indexUB-16); // the highest id of an object-pool entry.


        // Offsets here are computed from the file length, since the buffer holds only the trailer.
        int constantsPartLB      = length-4-4-4-4-constantsPartLim;
        int indexLB              = length-4-4-4-4-constantsPartLim-indexSize;

        // read in the object-pool first.
        st = allocateBuffer(st, constantsPartLim, true);
        // The scratch buffer now holds only the pool, so entry offsets below start at 0 rather
        // than at the pool's file position.
        conste = st;
        conste.order(ByteOrder.BIG_ENDIAN);
        conste.position(0);
        conste.limit(constantsPartLim);
        chan.position(constantsPartLB);
        if (chan.read(conste) != constantsPartLim) throw new RuntimeException("corrupt");

        XString[] constants = new XString[codeIDs+1];
        // layout of each entry:
        //   idx 0: the entry's id
        //   idx 4: the string's length in utf16 chars
        //   idx 8: the xstring image
        int idx = 0;
        int idxUB = constantsPartLim;
        int entry;
        int len;
        XString xstr;
        int nonOneConsts = 0;
        while (idx < idxUB) {
            entry = conste.getInt(idx);
            idx += 4;
            len   = conste.getInt(idx);
            idx += 4;
            if (len > 0) {
                xstr = XString.internBuffer(conste, idx, len);
                nonOneConsts++;
                constants[entry] = xstr;
            }
            idx += 2*len;
        }

        // the index: pairs of file position and length
        int indexLim = indexSize;
        // Each index entry is 8 bytes, a start position then a length, so an 80-byte index gives
        // 10 entries; the vectors are presized to that count.
        st = allocateBuffer(st, indexLim, true);
        conste = st;
        conste.order(ByteOrder.BIG_ENDIAN);
        conste.position(0);
        conste.limit(indexLim);
        chan.position(indexLB);
        if (chan.read(conste) != indexLim) throw new RuntimeException("corrupt");
        IntVector indexStartSet = new IntVector(indexSize/8);
        IntVector indexLenSet = new IntVector(indexSize/8);
        for (idx = 0, idxUB = indexSize; idx<idxUB; idx += 8) {
            int start = conste.getInt(idx);
            int entryLen = conste.getInt(idx+4);
            indexStartSet.add(start);
            indexLenSet.add(entryLen);
        }
        int countCuis = indexStartSet.size();
        if (countCuis != indexLenSet.size()) throw new RuntimeException("buf or corrupt snap file");

        // Only the leading magic and the header length are read first, so the header buffer can be
        // sized exactly; the leading magic must equal the trailing one.
        st = allocateBuffer(st, 8, true);
        conste = st;
        conste.order(ByteOrder.BIG_ENDIAN);
        conste.position(0);
        conste.limit(8);
        chan.position(0);
        if (chan.read(conste) != 8) throw new RuntimeException("corrupt");
        int magic1 = conste.getInt(0);
        int headerLen = conste.getInt(4);
        if (magic1 == potentialMagic); else throw new RuntimeException("major bug or corrupt snapshot file");


        // The header is read again from position 0 up to headerLen, so the offsets below match the
        // file's offsets.
        st = allocateBuffer(st, headerLen, true);
        conste = st;
        conste.order(ByteOrder.BIG_ENDIAN);
        conste.position(0);
        conste.limit(headerLen);
        chan.position(0);
        if (chan.read(conste) != headerLen) throw new RuntimeException("corrupt");


        boolean wholeFileIsZip = potentialMagic == -1161901391;
        IndexedFile bogus = null;
        // Same header layouts as in readSnapKey; the root entry is created from them under tree.
        if (wholeFileIsZip) {
            idx = 4;
            // skip the version number
            idx += 4;

            long zipfilelastmod = conste.getLong(idx);
            idx += 8;

            long zipfilelen = conste.getLong(idx);
            idx += 8;

            XString v = TreeTestRunner.readValue(conste, idx);
            idx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absFilePath = v == null ? null : v.toString();

            v = TreeTestRunner.readValue(conste, idx);
            idx += 4 + (v == null ? 0 : 2*v.length());
            String joker_prefix = v == null ? null : v.toString();

            if (AppFiles.debug) {
                System.out.println("==============================");
                System.out.println(" DECDOING SERILAIZED ZIPXCPM: ");
                System.out.println("              zipfilelastmod: "+zipfilelastmod);
                System.out.println("              zipfilelen: "+zipfilelen);
                System.out.println("              joker_absFilePath: "+joker_absFilePath);
                System.out.println("              joker_prefix: "+joker_prefix);
                System.out.println("==============================");
            }

            bogus = FileEntry.createWithStats(tree, joker_absFilePath, joker_prefix, zipfilelastmod, zipfilelen, listener, false);
        }
        else {
            idx = 4;
            // skip the version number
            idx += 4;

            XString v = TreeTestRunner.readValue(conste, idx);
            idx += 4 + (v == null ? 0 : 2*v.length());
            String joker_absDirPath = v == null ? null : v.toString();

            if (AppFiles.debug) {
                System.out.println("==============================");
                System.out.println(" DECDOING SERILAIZED DIRXCPM: ");
                System.out.println("              joker_absDirPath: "+joker_absDirPath);
                System.out.println("==============================");
            }

            bogus = TreeEntry.createPlain(tree, joker_absDirPath, listener);
        }

        // Records parsed in the loop read snapshot, config and constants, so attaching has to
        // happen here, after the root exists.
        attachSnapshot(bogus, constants);

        // object-pool is set, now the listings.
        if (wholeFileIsZip) {
            if (listener != null) listener.beforeFile(bogus);
        } else {
            if (listener != null) listener.beforeTree(bogus);
        }

        int keepRunning = 0;
        // Cancellation is checked before each index entry; a cancelled load still runs the
        // listener's after call and the detach step below.
        for (idx=0, idxUB = countCuis; idx<idxUB && (listener == null || !listener.isCancelled()); idx++) {
            int startIdx = indexStartSet.get(idx);
            int lll = indexLenSet.get(idx);
            // Zero-length entries are skipped without a read.
            if (lll == 0) continue;

            // Each record is read whole into the scratch buffer, which grows to the largest record
            // seen so far and is otherwise reused.
            st = allocateBuffer(st, lll, true);
            conste = st;
            conste.order(ByteOrder.BIG_ENDIAN);
            conste.position(0);
            conste.limit(lll);
            chan.position(startIdx);
            if (chan.read(conste) != lll) throw new RuntimeException("corrupt");
            int bufIdx2 = 0;
            if (wholeFileIsZip) {
                // The parser's returned size is not needed here, since the index already gives
                // each record's length.
                processZipCui(startIdx, listener, conste, bufIdx2);
            } else {
                processCui(startIdx, listener, conste, bufIdx2);
            }

            if (wholeFileIsZip) {
                keepRunning++;
            }
            else {
                // only entries of kind 2 are counted
                if ((conste.get(0) & 0xFF) == 2) keepRunning++;
            }
        }

        // ok, reset all state w.r.t. the file we just finished.
        if (wholeFileIsZip) {
            if (listener != null) listener.afterFile(bogus);
        } else {
            if (listener != null) listener.afterTree(bogus);
        }

        if (!keepKnowledgeAboutEncounteredConstants)
            detachSnapshot();


        if (AppFiles.debug) {
            long took = System.currentTimeMillis() - nowMillis;
            System.out.println(" -----> ConstantPool had "+nonOneConsts+" entries.");
            System.out.println(" -----> and encountered "+keepRunning+" cuis.");
            System.out.println(" -----> processSerializedXcpmWithoutMemmappingWholeFile took: "+took);
        }

        // Dropping the scratch buffer releases the loader's reference to a possibly large record
        // buffer; the next call allocates a fresh one.
        st = null;
        return bogus;
    }


    /**
     * Parses one zip-form record at idx and returns its size, 24 + len bytes. The four pool ids
     * give two paths and two prefixes, followed by a code and the block length; the block goes
     * through processBuffer and is then registered through invokeZipCall, with the root cast to
     * FileEntry.
     */
    private int processZipCui(int fileOffset, LoadRequest listener, ByteBuffer buf, int idx) {
        int originalIdx = idx;

        int code;
        int len;
        XString absPath, absPath2;
        XString prefix, prefix2;

        // four ids into the object-pool, then the entry's code
        absPath = constants[buf.getInt(idx)];
        idx += 4;

        absPath2 = constants[buf.getInt(idx)];
        idx += 4;

        prefix = constants[buf.getInt(idx)];
        idx += 4;

        prefix2 = constants[buf.getInt(idx)];
        idx += 4;

        code = buf.getInt(idx);
        idx += 4;

        // file position of the length field
        int beg = fileOffset + (idx-originalIdx);
        len = buf.getInt(idx);
        idx += 4;

        int strLB = idx;
        idx += len;
        processBuffer(buf, strLB, len);

        // beg, the position of the length field, is what invokeZipCall receives as strLB; for a
        // record at file position 500 it is 520.
        invokeZipCall(absPath, absPath2, prefix, prefix2, code, beg, len, config, cui, (FileEntry)snapshot, listener);

        return idx - originalIdx;
    }


    /**
     * CodeEmitter whose id lookups go through a plain XString array. processBuffer fills the array
     * before a run and nulls it afterwards, so idOf only works during that run.
     */
    public static class ConstantPool extends CodeEmitter {

        public ConstantPool() {
            super();
        }

        public      XString[] constants = null;

        @Override
        protected   final XString idOf(int entry) {
            // An id outside 0 to the highest id throws ArrayIndexOutOfBoundsException; an id with
            // no stored string returns null.
            return constants[entry];
        }
    }
}
