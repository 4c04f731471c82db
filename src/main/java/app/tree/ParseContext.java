/*
 * Per-thread parsing machinery: a lexer, a tree linker, two tree parsers sharing one node range, a
 * token encoder and one reusable workspace that every operation fills. current() gives each thread
 * its own instance through a ThreadLocal holder, so results returned from one call are overwritten
 * by the next call on the same thread. Encoding an entry tokenizes the source, assigns scopes,
 * encodes the tokens, registers the class with an IndexedFile, then keeps the bytes on the entry
 * or writes them to an archive and records offsets. Retrieval and streaming read those bytes back
 * from memory or from the archive and decode them into the workspace or a command sink. A separate
 * compact byte form (buildEncodedBytes and decodeInto) writes name nodes as a width opcode
 * followed by a big-endian id.
 */
package app.tree;

import syntax.javalexer.JavaLexer2;
import app.tree.Node;
import app.view.AppFiles;
import app.archive.ArchiveWriter;
import app.archive.SnapshotLoader;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import naja.buffer.GrowableByteBuffer;
import naja.buffer.ObjectHashMap;
import naja.io.LoggingWalker;
import naja.table.XString;
import app.parser.TreeParser;

/**
 * Per-thread parse context -- holds the lexer, parsers and encoder state.
 */
public class ParseContext
{
 // ------------------------------------------------------------------

    private static final ContextHolder holder = new ContextHolder();

 // ------------------------------------------------------------------
 // Encoding ops

    private static final int MODE_ONE             = 1;
    /**
     * MODE_ONE writes encoded bytes to an archive and records offsets on the entry, MODE_TWO keeps
     * the bytes in memory on the entry, and encodeWith throws for any other value.
     */
    private static final int MODE_TWO             = 2;
    /**
     * Node kinds 0 and OP_16 produce no byte in buildEncodedBytes and add nothing to the base size
     * in accumulateSizes.
     */
    private static final int OP_16                = 16;
    private static final int OP_ZERO              = 0;
    /**
     * Begin and end kinds are paired by decodeInto through parent8 links.
     */
    private static final int OP_BLOCK_BEGIN       = 11;
    private static final int OP_BLOCK_END         = 12;
    /**
     * Kind of nodes that carry a name; in the byte form it is never written as this value but as
     * one of the four width opcodes below.
     */
    private static final int OP_BYTE_SIZE         = 8;

    /**
     * Opcodes 25 to 28 mean the name id that follows takes 1, 2, 3 or 4 big-endian bytes; for
     * example id 300 is written as 26, 1, 44.
     */
    private static final int OP_SHORT_BASE        = 25;
    private static final int OP_MEDIUM_BASE       = 26;
    private static final int OP_INT_BASE          = 27;
    private static final int OP_EXTENDED_BASE     = 28;

 // ------------------------------------------------------------------
 // GTBB stats ...

private static int pdecls;
/**
 * Static counters shared by every thread's context and printed by printStats.
 */
private static int imports;
private static int classes;
private static int anonClasses;
private static int interfaces;

private static int mdecls;
private static int mdeclBlocks;

private static int cdecls;
private static int consDeclBlocks;

private static int fdecls;
private static int otherVDecls;

private static int siDecls;
private static int arrayInitBlocks;
private static int nonCatchStmtBlocks;
private static int catchStmtBlocks;
private static int stmts;
private static int exprs;

private static int blocksNotInSentence;
private static int blocksWith0Mark;


 // ------------------------------------------------------------------

    private Composer builder;
    /**
     * Reused read buffer for archived entries; it goes through SnapshotLoader.allocateBuffer with
     * the needed length before each read.
     */
    private ByteBuffer byteBuffer;
    /**
     * The single workspace filled by every tokenize, decode and encode on this thread;
     * retrieveEntry and parseIntoWorkspace return this same object, so the next call overwrites
     * what they returned.
     */
    private Resolution workspace;
    /**
     * Flushed before and after each encode and handed to the encoder and to destination.addClass.
     */
    private Visitor scratch;

   // ------------------------------------------------------------------
   // stats ...

    int inputSize;
    /**
     * Running totals kept by accumulateSizes, whose input-to-encoded ratio is printed on every
     * 100th entry.
     */
    int entryCount;
    int encodedSize;
    int furtherEncodedSize;
    GrowableByteBuffer pendingBuffer;
    byte[] pendingBytes;
    Deflater deflater;
    ObjectHashMap outputBuffer;

 // ------------------------------------------------------------------

    private TokenEncoder encoder;
    /**
     * Scratch array grown by ensureEncodeBuffer and reused across buildEncodedBytes calls; only
     * the bytes written in a call are copied out.
     */
    private byte[] encodeBuffer;

    public JavaLexer2 lexer;
    private FormulaConverter assembler;
    /**
     * One node range shared by both parsers and the walker; processRange saves and restores it
     * around its own work.
     */
    private NodeRange cursor;
    private TreeLinker walker;
    /**
     * Parser wired into the walker as its traverser.
     */
    private TreeParser primaryQueue;
    private EventCounter tracker;
    /**
     * Parser that processRange drives, reporting to the tracker.
     */
    private TreeParser secondaryQueue;

 // ------------------------------------------------------------------

    public static ParseContext current()
    {
        // Each thread gets its own context, built by ContextHolder.initialValue on its first call;
        // the cast is needed because the holder is a raw ThreadLocal.
        return (ParseContext) ParseContext.holder.get();
    }

 // ------------------------------------------------------------------


   /**
       Tokenizes the given chars into the workspace and returns the name converted from it.
   */

    public XString parseChars(char[] chars, int size)
    {
        // The lexer receives size - 1, the same adjustment as every other tokenize call here; the
        // name is read from the freshly filled workspace, so it must be taken before another call
        // on this thread refills it.
        lexer.tokenizeWithFlag(chars, size - 1, workspace, false, true);
        XString parseName = assembler.nameOf(workspace);

        return parseName;
    }


    /**
     * Fully tokenizes the chars into the shared workspace, passing the composer's lexer hooks only
     * when compileErrors is set, then assigns scopes for the entry; returns the workspace when
     * scope assignment succeeds and null when it reports failure.
     */
    final Resolution parseIntoWorkspace
    (
        boolean cu,
        char[] chars,
        int size,
        CacheItem entryItem,
        boolean compileErrors,
        boolean autoCreates
    )
    {
        lexer.tokenizeFull
        (
            chars,
            size - 1,
            workspace,
            false,
            false,
            (compileErrors ? Composer.lexerHooks : null),
            autoCreates,
            cu
        );

        boolean ranOK = walker.assignScope(workspace, entryItem);

        return (ranOK ? workspace : null);
    }


    /**
       Decodes the entry into the workspace, either from its in-memory contents or
       from the encoded bytes stored in its indexed file. Returns null on failure.
    */

    final Resolution retrieveEntry(CacheItem entryItem)
    {
        // Same as the three-argument form with no import check and no token builder.
        return retrieveEntry(entryItem, false);
    }

    final Resolution retrieveEntry(CacheItem entryItem, boolean checkIMPORTS)
    {
        return retrieveEntry(entryItem, checkIMPORTS, null);
    }

    final Resolution retrieveEntry(CacheItem entryItem, boolean checkIMPORTS, JavaLexer2.TokenBuilder plex)
    {
        // Starts null so that a failed in-memory decode returns null.
        Resolution workspace = null;
        byte[] bytes = entryItem.getContents();

        // In-memory contents take priority; when they are present the archive is not read even if
        // offsets are also set.
        if (bytes != null)
        {
            if (encoder.decodeAndCheck(bytes, this.workspace, entryItem, checkIMPORTS, plex))
                workspace = this.workspace;

            return workspace;
        }
        else if (entryItem.getOffsetEnd() >= 0)
        {
            // Only entries with a non-negative end value reach here; with no root file there is
            // nothing to read.
            IndexedFile destination = entryItem.getRoot();

            if (destination == null)
                return null;

         // now we have a destination to retrieve it from ...

            byteBuffer = SnapshotLoader.allocateBuffer(byteBuffer, entryItem.getOffsetEnd(), true);

            // The stored end value is used as the byte length, and reading starts 4 bytes past the
            // start offset; for example start 100 and length 50 read bytes 104 to 153.
            int sLen = entryItem.getOffsetEnd();
            ByteBuffer buf = byteBuffer;

            if (destination.read(buf, entryItem.getOffsetStart() + 4, sLen))
            {
                // Decoding from the buffer also passes the file's packageNames, unlike the
                // in-memory path.
                if (encoder.decodeAndCheck(buf, 0, sLen, destination.packageNames, this.workspace, entryItem, checkIMPORTS, plex))
                    return this.workspace;
            }
            else
            {
                if (AppFiles.debug)
                    System.out.println("fuck, failed to tryRetrieveEncodedFromChannel_BufBigEnough: " + entryItem.getRelativePath());

                return null;
            }
        }

        // Reached when archived bytes were read but failed decodeAndCheck, or when the entry has
        // neither contents nor a non-negative end value.
        return null;
    }


    /**
     * Feeds an entry's encoded bytes to the sink through the encoder's node writer, from memory or
     * from the archive in the same way as retrieveEntry; returns true whenever the bytes were
     * available, even when sink is null and nothing is run.
     */
    public final boolean streamEntry (CacheItem entryItem, OpcodeInterpreter.CommandSink sink, boolean getExternals)
    {
        byte[] bytes = entryItem.getContents();

        if (bytes != null)
        {
            if (sink != null)
                encoder.getNodeWriter().runBytes(bytes, sink, getExternals, null);

            return true;
        }
        else if (entryItem.getOffsetEnd() >= 0)
        {
            IndexedFile destination = entryItem.getRoot();

            if (destination == null)
                return false;

         // now we have a destination to retrieve it from ...

            byteBuffer = SnapshotLoader.allocateBuffer(byteBuffer, entryItem.getOffsetEnd(), true);

            // Same length and 4-byte skip as in retrieveEntry.
            int sLen = entryItem.getOffsetEnd();

            // a stopped query's interrupt can leave the bytes unread; nothing is run then
            if (!destination.read(byteBuffer, entryItem.getOffsetStart() + 4, sLen))
                return false;

            if (sink != null)
                encoder.getNodeWriter().runBuffer(byteBuffer, 0, sLen, sink, getExternals, destination.packageNames);

            return true;
        }

        return false;
    }


    /**
     * Returns the shared workspace itself, so its contents change with the next operation on this
     * thread.
     */
    public final Resolution getWorkspace()
    {
        return workspace;
    }


    public final Visitor getScratch()
    {
        return scratch;
    }


   // --------------------------------------------------------------------------------------------------------
   // File Storage

    public final void encodeEntry
    (
        IndexedFile destination,
        CacheItem entryItem,
        CacheItem.LookupSpec keySpec,
        char[] chars,
        int size,
        ArchiveWriter storageFile
    )
    {
        // Archive form: the bytes go to storageFile and the entry records where they were written.
        encodeWith
        (
            destination,
            entryItem,
            keySpec,
            chars,
            size,
            ParseContext.MODE_ONE,
            storageFile
        );
    }


   // --------------------------------------------------------------------------------------------------------
   // Mem Cache

    public final void encodeEntry
    (
        IndexedFile destination,
        CacheItem entryItem,
        CacheItem.LookupSpec keySpec,
        char[] chars,
        int size
    )
    {
        // Memory form: no storage file is used and the bytes stay on the entry.
        encodeWith
        (
            destination,
            entryItem,
            keySpec,
            chars,
            size,
            ParseContext.MODE_TWO,
            null
        );
    }


    /**
     * Tokenizes and scopes the source, encodes it, converts and registers the class, then stores
     * the bytes by mode. The lexer's line count becomes both keySpec.depthLimit and
     * entryItem.kind. The source chars are attached to the workspace only for encoding and
     * registration and set back to null at the end.
     */
    private final void encodeWith
    (
        IndexedFile destination,
        CacheItem entryItem,
        CacheItem.LookupSpec keySpec,
        char[] chars,
        int size,
        int mode,
        ArchiveWriter storageFile
    )
    {
        lexer.tokenize(chars, size - 1, workspace, false);
        keySpec.depthLimit = lexer.lineCount;
        entryItem.kind = lexer.lineCount;

        walker.assignScope(workspace, entryItem, false);

        // Flushed first so nothing left from an earlier entry reaches this encode.
        scratch.flush();
        workspace.chars = chars;
        workspace.position = size - 1;

      // --------------------------------

        byte[] bytes = null;
        int encodeLength = 0;

        if (mode == MODE_TWO)
        {
            bytes = encoder.encodeBytes(workspace, scratch, lexer);
            // A null result is kept as null with length 0.
            encodeLength = bytes == null ? 0 : bytes.length;
        }
        else if (mode == MODE_ONE)
        {
            GrowableByteBuffer buffer = encoder.encodeToBuffer(workspace, scratch, lexer);
            // The buffer's array can be longer than its content, so only getSize() bytes count as
            // encoded.
            bytes = buffer.getData();
            encodeLength = buffer.getSize();
        }
        else
            throw new RuntimeException("what's WHEN ? " + mode);

      // --------------------------------

        assembler.convert(entryItem, workspace);
        // Conversion and registration run before the bytes are stored, while the workspace still
        // holds this entry's tokens.
        destination.addClass(keySpec, scratch, entryItem, workspace);

        // In archive mode, writeBytes' return value becomes the start offset and encodeLength the
        // end value, which retrieveEntry later reads back as the length.
        if (mode == MODE_TWO)
            entryItem.setContents(bytes);
        else if (mode == MODE_ONE)
            entryItem.setOffsets(storageFile.writeBytes(entryItem, bytes, 0, encodeLength), encodeLength);
        else
            throw new RuntimeException("what's WHEN ? " + mode);

      // --------------------------------

        workspace.chars = null;
        workspace.position = 0;
        scratch.flush();
    }


    /**
     * Registers an entry whose encoded bytes already sit in the archive at spos with length slen,
     * without lexing or encoding; sloc takes the place of the lexer's line count. The workspace is
     * not refilled here; only its owner is set to this entry before conversion and registration.
     */
    public final void encodeCached
    (
        IndexedFile destination,
        CacheItem entryItem,
        CacheItem.LookupSpec keySpec,
        int sloc,
        int spos,
        int slen
    )
    {
        keySpec.depthLimit = sloc;
        entryItem.kind = sloc;

        workspace.owner = entryItem;

        assembler.convert(entryItem, workspace);
        destination.addClass(keySpec, scratch, entryItem, workspace);

        entryItem.setOffsets(spos, slen);

        scratch.flush();
    }



    /**
     * Returns the encoder, which also does the decoding in retrieveEntry and streamEntry.
     */
    public final TokenEncoder getDecoder()
    {
        return encoder;
    }

 // --------------------------------------------------------------------------------------------------------

    private final void accumulateSizes(int ipSize)
    {
        // Estimates the encoded size per node without writing bytes: most kinds cost 1, kinds 0
        // and OP_16 cost 0, name nodes cost 2 to 5 by id width plus 1, a nonzero level and
        // leftBounded each add 2, and a prefix node adds 1. For example a name with id 300 at
        // level 1 costs 3 + 2 + 1 = 6.
        int outSize = 0;

        // The whole workspace is walked before sizes are summed.
        walker.walkRange(workspace, 0, workspace.count - 1);

        for (SyntaxNode2 n = workspace.nodeAt(0); n != null; n = n.nextToken())
        {
            int tType = 0;

            switch (n.kind)
            {
                case 0:
                case OP_16:
                    break;

                // Kinds 83 to 88 and 92 cost 1, the same as the default case.
                case 83: tType = 1; break;
                case 84: tType = 1; break;
                case 85: tType = 1; break;
                case 86:
                case 87:
                case 88:
                case 92: tType = 1; break;

                case OP_BYTE_SIZE:
                    int id = n.name.id;

                    if ((id & 255) == id)
                        tType = 2;
                    else if ((id & 65535) == id)
                        tType = 3;
                    else if ((id & 16777215) == id)
                        tType = 4;
                    else
                        tType = 5;
                    break;

                default:
                    tType = 1;
                    break;
            }

            if (n.level != 0)
                tType += 2;

            if (n.leftBounded)
                tType += 2;

            if (n.kind == OP_BYTE_SIZE)
                ++tType;

            if (n.isPrefixNode())
                ++tType;

            outSize += tType;
        }

        inputSize += ipSize;
        encodedSize += outSize;
        entryCount ++;

        // Prints both ratios on every 100th entry; furtherEncodedSize is also measured against
        // inputSize.
        if (entryCount % 100 == 0)
        {
            System.out.println(" input/encoded = HAHA : " + inputSize + "/" + encodedSize + " = " + (float) inputSize / (float) encodedSize);
            System.out.println("       furtherencoded : " + furtherEncodedSize + " --> " + (float) inputSize / (float) furtherEncodedSize);
        }
    }


 // --------------------------------------------------------------------------------------------------------

    private final void ensureEncodeBuffer(int length)
    {
        // Grows only; old contents are not copied, since buildEncodedBytes fills from position 0
        // each time.
        if (encodeBuffer == null || (encodeBuffer.length < length))
            encodeBuffer = new byte [length];
    }


 // --------------------------------------------------------------------------------------------------------
 // Encode methods


    private final byte [] buildEncodedBytes()
    {
        // Five bytes per node is the largest case: one opcode plus up to four id bytes.
        ensureEncodeBuffer(workspace.count * 5);

        int pos = 0;
        byte [] bytes = encodeBuffer;

        // Kinds 0 and OP_16 are dropped, name nodes become a width opcode and a big-endian id, and
        // any other kind is written as its low 8 bits.
        for (SyntaxNode2 n = workspace.nodeAt(0); n != null; n = n.nextToken())
        {
            int tType = 0;

            switch (n.kind)
            {
                case 0:
                case OP_16:
                    break;

                case OP_BYTE_SIZE:

                    int id = n.name.id;

                    // (id & 255) == id holds only for 0 to 255; a negative id fails all three
                    // masks and takes the four-byte form.
                    if ((id & 255) == id) // fits in one byte ...
                    {
                        bytes[pos ++] = OP_SHORT_BASE;
                        tType = OP_SHORT_BASE;
                        bytes[pos ++] = (byte) (id & 255);
                    }
                    else if ((id & 65535) == id) // fits in two bytes ...
                    {
                        bytes[pos ++] = OP_MEDIUM_BASE;
                        tType = OP_MEDIUM_BASE;
                        bytes[pos ++] = (byte) ((id >>> 8) & 255);
                        bytes[pos ++] = (byte) (id & 255);
                    }
                    else if ((id & 16777215) == id) // fits in three bytes ...
                    {
                        bytes[pos ++] = OP_INT_BASE;
                        tType = OP_INT_BASE;
                        bytes[pos ++] = (byte) ((id >>> 16) & 255);
                        bytes[pos ++] = (byte) ((id >>> 8) & 255);
                        bytes[pos ++] = (byte) (id & 255);
                    }
                    else
                    {
                        bytes[pos ++] = OP_EXTENDED_BASE;
                        tType = OP_EXTENDED_BASE;
                        bytes[pos ++] = (byte) ((id >>> 24) & 255);
                        bytes[pos ++] = (byte) ((id >>> 16) & 255);
                        bytes[pos ++] = (byte) ((id >>> 8) & 255);
                        bytes[pos ++] = (byte) (id & 255);
                    }
                    break;

                default:
                    tType = n.kind;
                    bytes[pos ++] = (byte) tType;
                    break;
            }
        }

        // Copies out exactly pos bytes so the shared encodeBuffer can be reused by the next call.
        byte [] outBytes = new byte [pos];
        System.arraycopy(bytes, 0, outBytes, 0, pos);

        return outBytes;
    }



    /**
     * Rebuilds nodes in resolution from the byte form written by buildEncodedBytes, resetting it
     * first; null bytes leave the resolution empty after the reset.
     */
    public final void decodeInto(byte [] bytes, Resolution resolution)
    {
        resolution.reset(false);

      // -----------------------------
      // setup ...

        int len = (bytes == null ? 0 : bytes.length);

        // startN is the innermost open block; open blocks are chained through parent8 back to
        // their enclosing block.
        SyntaxNode2 n = null;
        SyntaxNode2 startN = null;
        SyntaxNode2 prevN = null;

      // -----------------------------

        for (int i = 0; i < len; i++)
        {
            // The byte is signed; it is compared only with the small opcodes and is otherwise used
            // directly as the node kind.
            byte tType = bytes [i];
            XString p = null;

            if (tType == OP_SHORT_BASE)
            {
                // Each of the four width opcodes becomes an OP_BYTE_SIZE node carrying the name
                // found by id.
                tType = OP_BYTE_SIZE;
                i ++;
                int id = (bytes[i] & 255);
                p = XString.findById(id);
            }
            else if (tType == OP_MEDIUM_BASE)
            {
                tType = OP_BYTE_SIZE;

                i ++;
                int id = (bytes[i] & 255);

                i ++;
                // For example bytes 1 and 44 give (1 << 8) + 44 = 300.
                id = (id << 8) + ((bytes[i]) & 255);

                p = XString.findById(id);
            }
            else if (tType == OP_INT_BASE)
            {
                tType = OP_BYTE_SIZE;

                i ++;
                int id = (bytes[i] & 255);

                i ++;
                id = (id << 8) + ((bytes[i]) & 255);

                i ++;
                id = (id << 8) + ((bytes[i]) & 255);

                p = XString.findById(id);
            }
            else if (tType == OP_EXTENDED_BASE)
            {
                tType = OP_BYTE_SIZE;

                i ++;
                int id = (bytes[i] & 255);

                i ++;
                id = (id << 8) + ((bytes[i]) & 255);

                i ++;
                id = (id << 8) + ((bytes[i]) & 255);

                i ++;
                id = (id << 8) + ((bytes[i]) & 255);

                p = XString.findById(id);
            }

            // Nodes without a name, including name nodes whose id finds no XString, use the
            // two-argument addNode.
            if (p == null)
                n = resolution.addNode(prevN, tType);
            else
                n = resolution.addNode(prevN, tType, p);

            if (tType == OP_BLOCK_BEGIN)
            {
                // A begin node points at the enclosing open block until its end is seen.
                n.parent8 = startN;
                startN = n;
                prevN = n;
            }
            else if (tType == OP_BLOCK_END)
            {
                // On an end, the end links to its begin, the begin is repointed to the end, and
                // the enclosing block becomes current again; an end with no open block keeps a
                // null link.
                n.parent8 = startN;

                if (startN != null)
                {
                    SyntaxNode2 t = startN.parent8;
                    startN.parent8 = n;
                    startN = t;
                }

                prevN = n;
            }
        }

      // unlink any blocks that were left open

        for (n = startN; n != null; n = startN)
        {
            // Blocks never closed still point at their enclosing block; clearing parent8 leaves
            // them with no link.
            startN = n.parent8;
            n.parent8 = null;
        }
    }


    /**
     * Returns the id after the width opcode at pos, or -1 when tType is not one of the four width
     * opcodes; pos is a local copy, so the caller must skip the id bytes itself.
     */
    private final int readOperand(byte [] bytes, int pos, int tType)
    {
        int x = -1;

        if (tType == OP_SHORT_BASE)
        {
            tType = OP_BYTE_SIZE;
            pos ++;

            int id = (bytes[pos] & 255);
            XString p = XString.findById(id);

            x = id;
        }
        else if (tType == OP_MEDIUM_BASE)
        {
            tType = OP_BYTE_SIZE;

            pos ++;
            int id = (bytes[pos] & 255);

            pos ++;
            id = (id << 8) + ((bytes[pos]) & 255);

            XString p = XString.findById(id);

            x = id;
        }
        else if (tType == OP_INT_BASE)
        {
            tType = OP_BYTE_SIZE;

            pos ++;
            int id = (bytes[pos] & 255);

            pos ++;
            id = (id << 8) + ((bytes[pos]) & 255);

            pos ++;
            id = (id << 8) + ((bytes[pos]) & 255);

            XString p = XString.findById(id);

            x = id;
        }
        else if (tType == OP_EXTENDED_BASE)
        {
            tType = OP_BYTE_SIZE;

            pos ++;
            int id = (bytes[pos] & 255);

            pos ++;
            id = (id << 8) + ((bytes[pos]) & 255);

            pos ++;
            id = (id << 8) + ((bytes[pos]) & 255);

            pos ++;
            id = (id << 8) + ((bytes[pos]) & 255);

            XString p = XString.findById(id);

            x = id;
        }

        return x;
    }


 // --------------------------------------------------------------------------------------------------------
 // --------------------------------------------------------------------------------------------------------


    private final void applyEntry(Resolution workspace, CacheItem entryItem)
    {
        // Assigns scopes over this context's own workspace for the entry.
        walker.assignScope(this.workspace, entryItem);
    }


    private final void processAll(Resolution workspace)
    {
        // Parses every node of the context's workspace, from 0 to count - 1.
        this.processRange(0, this.workspace.count - 1);
    }


   // Parses the given node range with the secondary parser, then restores its previous range and node.

    final void processRange(int low, int high)
    {
        // An empty range returns before the cursor or parser is touched.
        if (low > high)
            return;

        TreeParser parser = secondaryQueue;

        // Saved and restored at the end so a caller already using the shared cursor and parser
        // finds them unchanged.
        int oldLow = cursor.getLow();
        int oldHigh = cursor.getHigh();
        Node oldCurrent = parser.currentNode2;

        cursor.setRange(workspace, low, high);
        parser.setCurrentNode(workspace.nodes[low]);

        // Runs until the parser's current node becomes null; when tryParse fails the parser moves
        // to the node after the one it started from, so every failed attempt advances one node.
        while (secondaryQueue.currentNode2 != null)
        {
            Node prevNode = parser.currentNode2;

            if (! parser.tryParse())
                parser.setCurrentNode(parser.adapter.nextOf(prevNode));
        }

        cursor.setRange(workspace, oldLow, oldHigh);
        parser.setCurrentNode(oldCurrent);
    }


 // --------------------------------------------------------------------------------------------------------


    public static void main(String[] args)
    {
        // Timing run for a scanned source file: lexing, walking and decoding are each repeated 300
        // times and the elapsed milliseconds printed.
        ParseContext context = new ParseContext();

        String fname_nox = "d:/12src/src/java/awt/Component.java";
        XString.intern("java.awt");

        long len = 0;

        long startms = 0;

        LoggingWalker handler = new LoggingWalker();

      // -----------------------

        synchronized (handler.getLock())
        {
            // scanDir's result is used below as the char count of LoggingWalker.buffer.
            len = handler.scanDir(fname_nox, true);
            System.out.println("retrieved ONE from dir: " + fname_nox + ", " + len);

            int BASE_TOTAL_FILES = 100;
            JavaLexer2 lexer = new JavaLexer2();
            // A tokenize of a two-char input runs before the timer starts.
            lexer.tokenize(new char [] {'a','b'}, 0, context.workspace, false);
            int totalTimes = BASE_TOTAL_FILES * 3;

            startms = System.currentTimeMillis();

            for (int lps = 0; lps < totalTimes; lps++)
                lexer.tokenize(LoggingWalker.buffer, (int) len - 1, context.workspace, false);

            System.out.println("and just LEXING it " + totalTimes + " times took: " + (System.currentTimeMillis() - startms));

          // ---------------------------

            totalTimes = BASE_TOTAL_FILES * 3;
            lexer.tokenize(LoggingWalker.buffer, (int) len - 1, context.workspace, false);

            new LoadedItem(XString.intern("java/awt/Component.java"), XString.intern("Component.java"), 0, 0L);

            new CacheItem.LookupSpec();

            startms = System.currentTimeMillis();
            len             = handler.scanDir(fname_nox, true);
            lexer.tokenize(LoggingWalker.buffer, (int) len - 1, context.workspace, false);

            // The file is tokenized once, then the same workspace is walked on every pass.
            for (int lps = 0; lps < totalTimes; lps++)
            {
                context.walker.walkRange(context.workspace, 0, context.workspace.count - 1);
            }

            System.out.println("slocs: " + lexer.lineCount);
            System.out.println("and just PARSING it " + totalTimes + " times took: " + (System.currentTimeMillis() - startms));

          // ---------------------------

            totalTimes = BASE_TOTAL_FILES * 3;
            TokenEncoder pass = new TokenEncoder();

            lexer.tokenize(LoggingWalker.buffer, (int) len - 1, context.workspace, false);
            context.walker.walkRange(context.workspace, 0, context.workspace.count - 1);

            Resolution workspace = new Resolution(10000);

            context.workspace.chars = LoggingWalker.buffer;
            context.workspace.position = (int) len - 1;

            byte[] testBuffer = null;

            context.workspace.chars = null;
            context.workspace.position = 0;

            // One decode runs before the timer starts, as in the lexing phase.
            pass.decodeBytes(testBuffer, workspace);

            startms = System.currentTimeMillis();

            for (int lps = 0; lps < totalTimes; lps++)
                pass.decodeBytes(testBuffer, workspace);

            System.out.println("and DECODING (into parsed) it " + totalTimes + " times took: " + (System.currentTimeMillis() - startms));

        }
    }


 // --------------------------------------------------------------------------------------------------------


    final static void printStats()
    {
        // Prints the static counters in groups: declarations, method and constructor blocks, other
        // blocks, then statements and expressions.
        System.out.println("----------------------------");
        System.out.println("GTBB stats (GtbbAnnotatingPIC");
        System.out.println("----------------------------");
        System.out.println("gtbb pdecls: " + pdecls);
        System.out.println("gtbb imports: " + imports);
        System.out.println("gtbb classes: " + classes);
        System.out.println("gtbb anonclasses: " + anonClasses);
        System.out.println("gtbb interfaces: " + interfaces);
        System.out.println("----------------------------");
        System.out.println("gtbb mdecls: " + mdecls);
        System.out.println("  gtbb mdeclblocks: " + mdeclBlocks);
        System.out.println("gtbb cdecls: " + cdecls);
        System.out.println("  gtbb consdeclblocks: " + consDeclBlocks);
        System.out.println("gtbb fdecls: " + fdecls);
        System.out.println("gtbb othervdecls: " + otherVDecls);
        System.out.println("----------------------------");
        System.out.println("gtbb sidecls: " + siDecls);
        System.out.println("gtbb arrayinitblocks: " + arrayInitBlocks);

        System.out.println("gtbb_noncatchstmtblocks: " + nonCatchStmtBlocks);
        System.out.println("gtbb_catchstmtblocks: " + catchStmtBlocks);
        System.out.println("gtbb_blocksNotInSentence: " + blocksNotInSentence);
        System.out.println("gtbb_blocksWith0mark: " + blocksWith0Mark);
        System.out.println("----------------------------");
        System.out.println("gtbb stmts: " + stmts);
        System.out.println("gtbb exprs: " + exprs);
        System.out.println("----------------------------");
    }



    private final void initState()
    {
        // Builds every component fresh; cursor and walker must exist before primaryQueue, and
        // tracker must exist before secondaryQueue, since each parser is built with them.
        this.builder            = new Composer();
        this.byteBuffer         = null;

        this.workspace          = new Resolution(25000);
        this.scratch            = new Visitor();

        this.inputSize          = 0;
        this.entryCount         = 0;
        this.encodedSize        = 0;
        this.furtherEncodedSize = 0;
        this.pendingBuffer      = null;
        this.pendingBytes       = null;
        this.deflater           = null;

        this.outputBuffer       = new ObjectHashMap(20000);

        this.encoder            = new TokenEncoder();
        this.encodeBuffer       = null;

        this.lexer              = new JavaLexer2();
        this.assembler          = new FormulaConverter();
        this.cursor             = new NodeRange();
        this.walker             = new TreeLinker();

        // Both parsers share cursor, and the walker is given the primary parser and the same
        // cursor, so walking and primary parsing use one range.
        this.primaryQueue               = new TreeParser(null, cursor, walker);
        this.walker.traverser  = primaryQueue;
        this.walker.range      = cursor;

        // The tracker receives this context, which is already holding every other component at
        // this point.
        this.tracker            = new EventCounter(this);
        this.secondaryQueue             = new TreeParser(null, cursor, tracker);
    }


    /**
     * Private, so code outside this class gets a context only through current().
     */
    private ParseContext()
    {
        this.initState();
    }
  // ------------------------------------------------------------------
  // ------------------------------------------------------------------


    static class ContextHolder extends ThreadLocal
    {
        /**
         * Called on a thread's first get(), giving that thread its own context.
         */
        public Object initialValue()
        {
            return new ParseContext();
        }
    }


  // ------------------------------------------------------------------


    static class NamedCounter
    {
        /**
         * Static, so the count is shared by every NamedCounter rather than kept per instance.
         */
        static int instanceCount = 0;

        String label    = null;
        int count       = 0;

        NamedCounter(String label)
        {
            this.label = label;
        }

    }
}
