/*
 * Serializes the token nodes of a Resolution into a flat byte stream and rebuilds a Resolution
 * from such a stream. encodeTokens walks the nodes in token order and writes a kind byte, an
 * optional id and trailing flag bytes for each one. Text between nodes is rescanned by the lexer
 * and written through ByteWriterVisitor as size-prefixed groups, and every id written is also
 * reported to the destination Visitor. Decoding hands the bytes to an OpcodeInterpreter that
 * drives either a CodeEmitter or an ArrayTokenWriter, which resolves ids through a supplied array;
 * decodeAndCheck then checks the collected declarations with TreeLinker. The output buffer and the
 * emitters are per-instance and reused, so concurrent calls on one instance would share them.
 */
package app.tree;

import syntax.javalexer.JavaLexer2;
import java.nio.ByteBuffer;
import naja.buffer.GrowableByteBuffer;
import naja.buffer.ObjectList;
import naja.table.XString;
import app.parser.ParserConstants;

/**
 * Encodes the tokens of a tree into a compact stream of bytes and decodes
 *    such a stream back into a tree.
 * While encoding, the ids that get written are also reported to a Visitor.
 */
public class TokenEncoder {

/**
 * Result holder for readConstant: the resolved string, and the number of bytes consumed, which is
 * zero when the first byte is not a tag.
 */
public static class DecodedToken {
    public XString token = null;
    public int length = 0;
}

public TokenEncoder() {
}

/**
 * Nodes of this kind are written with a 4-byte id and reported through visitId.
 */
private static final int NAME_REF = 15;

/**
 * Receives the tokens the lexer finds between tree nodes and writes them into the buffer.
 */
public static class ByteWriterVisitor extends JavaLexer2.TokenListener {

    /**
     * encodeTokens sets both fields for the length of one encode and clears them afterwards.
     */
    public GrowableByteBuffer buffer;
    public Visitor tokenWriter;
    private int nestDepth = 0;
    private int openOffset; // position of the 4-byte size placeholder

    /**
     * Only the low byte of i is written; the characters themselves are not stored.
     */
    public void onTokenChars(int i, char[] chars, int len1, int len2) {
        buffer.append((byte) (i & 0xFF));
    }

    public void onTokenText(int kind, XString token, char[] chars, int start, int end) {
        // When the lexer supplies no interned token, the characters from start are interned so
        // that an id can be written.
        XString token2 = (token != null) ? token : XString.internChars(chars, start, end);
        TokenEncoder.writeConstant(buffer, token2);

        // Text tokens are only expected inside a group opened by onTokenStart.
        if (nestDepth == 0) {
            throw new RuntimeException("bug with intertoken lexing");
        }
        tokenWriter.markTypeId(token2);
    }

    public void onTokenStart(int kind, boolean fromNode) {
        nestDepth++;
        // Groups that come from a tree node are tagged with 23, whatever kind the lexer reports.
        int kind2 = fromNode ? 23 : kind;
        buffer.append((byte) (kind2 & 0xFF));

        // Remembers where the 4-byte length goes, so that onTokenEnd can patch it once the content
        // is known.
        openOffset = buffer.getSize();
        buffer.append((byte) 0);
        buffer.append((byte) 0);
        buffer.append((byte) 0);
        buffer.append((byte) 0);
    }

    public void onTokenEnd(int kind, boolean fromNode) {
        nestDepth--;

        // fill in the size placeholder written by onTokenStart
        int cur = buffer.getSize();
        // The length counts only the bytes after the placeholder: for a placeholder at offset 10
        // and a buffer size of 21 at the end, 21 - 10 - 4 = 7 content bytes.
        int delta = cur - openOffset - 4;

        // Stored big-endian, highest byte first, the same byte order encodeTokens uses for ids.
        buffer.setAtIndex(openOffset, (byte) ((delta >>> 24) & 0xFF));
        buffer.setAtIndex(openOffset + 1, (byte) ((delta >>> 16) & 0xFF));
        buffer.setAtIndex(openOffset + 2, (byte) ((delta >>> 8) & 0xFF));
        buffer.setAtIndex(openOffset + 3, (byte) ((delta) & 0xFF));
    }
}

/**
 * Overrides idOf to read ids from tokenArray; decodeAndCheck sets the array for a single decode
 * and clears it right after.
 */
public static class ArrayTokenWriter extends CodeEmitter {

    protected final XString idOf(int i) {
        // An id outside the array throws ArrayIndexOutOfBoundsException.
        return tokenArray[i];
    }

    public XString[] tokenArray = null;
}

//
// STATIC DATA
//
private static final int SPACE_KIND = 32;
private static final int ID_ONLY_KIND = 8;
/**
 * Tags for the variable-width ids of writeConstant: 25 to 28 are followed by 1 to 4 id bytes.
 */
private static final int TAG_INDEX1 = 25;
private static final int TAG_INDEX2 = 26;
private static final int TAG_INDEX3 = 27;
private static final int TAG_INDEX4 = 28;
/**
 * encodeTokens skips nodes of this kind and of KIND_NONE, writing nothing for them.
 */
private static final int SKIP_KIND = 16;

//
// COMMON OPCODES
//
private static final int KIND_NONE = 0;

private static final int KIND_ELEVEN = 11;
private static final int KIND_TWO = 2;
private static final int KIND_TWELVE = 12;
private static final int KIND_83 = 83;
private static final int KIND_84 = 84;
private static final int KIND_85 = 85;
private static final int KIND_86 = 86;
private static final int KIND_87 = 87;
private static final int KIND_88 = 88;
private static final int KIND_17 = 17;
private static final int KIND_18 = 18;
private static final int KIND_19 = 19;
private static final int KIND_20 = 20;
private static final int KIND_21 = 21;
private static final int KIND_22 = 22;
private static final int KIND_23 = 23;
private static final int KIND_24 = 24;

//
// ENCODE/DECODE OPS
//
private static final int opcodeCount = ParserConstants.tokenImages.length;

//
// INSTANCE DATA
//
private final GrowableByteBuffer output = new GrowableByteBuffer(65536);

/**
 * A single decoder that every decode call reuses; getNodeWriter exposes it.
 */
private final OpcodeInterpreter nodeWriter = new OpcodeInterpreter();
private final CodeEmitter tokenWriter = new CodeEmitter();
private final ArrayTokenWriter arrayTokenWriter = new ArrayTokenWriter();
private final ByteWriterVisitor visitor = new ByteWriterVisitor();
public static final int MAX_ENTRIES = 100;

static {
    // opcodes above opcodeCount + 64 must still fit into one byte
    int c = 64 + ParserConstants.tokenImages.length;
    // Class loading fails when the token table is too large for the flag opcodes to stay below
    // 256.
    if (c >= 256) {
        throw new RuntimeException("serious bug/design issue in encodedecode");
    }
}

public static int statCounter1 = 0;
public static int statCounter2 = 0;
public static int statCounter3 = 0;
public static int statCounter4 = 0;
public static int statCounter5 = 0;
public static int statCounter6 = 0;
public static int statCounter7 = 0;
public static int statCounter8 = 0;
public static int statCounter9 = 0;
public static int statCounter10 = 0;

//
// ENCODE LOGIC
//
public final byte[] encodeBytes(Resolution tree, Visitor dest, JavaLexer2 lx2) {
    // Returns the bytes of the shared output buffer as an array.
    encodeTokens(tree, dest, lx2);
    return output.toByteArray();
}

public final GrowableByteBuffer encodeToBuffer(Resolution tree, Visitor dest, JavaLexer2 lx2) {
    encodeTokens(tree, dest, lx2);
    // Returns the internal buffer itself, which the next encode on this instance clears and
    // overwrites.
    return output;
}

private final void encodeTokens(Resolution tree, Visitor dest, JavaLexer2 lx2) {
    dest.flush();
    // Always true here, so the text between nodes is always rescanned.
    boolean lexInterior = true;
    GrowableByteBuffer out = this.output;
    out.clear();

    int prevEnd = 0;
    char[] text = tree.chars;
    // tree.position marks the end of the text and bounds the trailing scan after the last node.
    int textLen = tree.position;
    int lastIdOff = 0;
    boolean prevSpace = false;

    visitor.buffer = out;
    visitor.tokenWriter = dest;

    SyntaxNode2 cur = tree.nodeAt(0);
    while (cur != null) {
        int kind0 = cur.kind;
        if (kind0 == SKIP_KIND || kind0 == KIND_NONE) {
            cur = cur.nextToken();
            continue;
        }

        // A gap between the previous node's end and this node's start is lexed and written as
        // visitor groups ahead of the node: for prevEnd 5 and offset 9, characters 5 to 9 are
        // scanned.
        if (lexInterior && (prevEnd != cur.offset)) {
            lx2.scanWithListener(text, prevEnd, cur.offset, visitor);
        }
        prevEnd = cur.offset + cur.length;

        // emit tokens
        int emitKind = kind0;
        // ID_ONLY_KIND nodes get no kind byte: only the writeConstant id is written, followed by
        // their subkind byte further down.
        boolean idBareKind = (emitKind == ID_ONLY_KIND);
        if (idBareKind) {
            TokenEncoder.writeConstant(out, cur.name);
            dest.markIdKind(cur.name, cur.subkind, prevSpace);
        }
        else {

            // a KIND_ELEVEN in prefix position is written as KIND_TWO
            boolean kind11 = (emitKind == KIND_ELEVEN);
            // A KIND_ELEVEN node in prefix position is written as KIND_TWO, which also receives
            // the role byte further down.
            boolean putPlusPlusAtFront = cur.isPrefixWithParent();
            if (kind11 && putPlusPlusAtFront) {
                emitKind = KIND_TWO;
            }

            out.append((byte) (emitKind & 0xFF));

            // Kinds 83 to 88 carry a fixed 4-byte id; 83 and 84 are reported as weak ids and 85 to
            // 88 as strong ones.
            boolean sig = (emitKind == KIND_83) || (emitKind == KIND_84) || (emitKind == KIND_85) || (emitKind == KIND_86) || (emitKind == KIND_87) || (emitKind == KIND_88);
            boolean otherSymbol = (emitKind == NAME_REF);
            if (sig) {
                XString rln = cur.name;
                if (rln == null) {
                    // Without a cached name, the node's source text is interned; an empty node
                    // maps to the interned empty string.
                    rln = (cur.length == 0) ? (XString.intern("")) : XString.internChars(text, cur.offset, cur.length);
                }
                int id = rln.id;

                // id written as 4 bytes, big-endian
                out.append((byte) ((id >>> 24) & 0xFF));
                out.append((byte) ((id >>> 16) & 0xFF));
                out.append((byte) ((id >>> 8) & 0xFF));
                out.append((byte) ((id) & 0xFF));

                boolean weak = (emitKind == KIND_83) || (emitKind == KIND_84);
                if (weak) {
                    dest.markWeakId(rln);
                }
                else {
                    dest.markStrongId(rln);
                }
               
            }
            else if (otherSymbol) {
                XString rln = cur.name;
                if (rln == null) {
                    rln = (cur.length == 0) ? (XString.intern("")) : XString.internChars(text, cur.offset, cur.length);
                }
                int id = rln.id;

                // id written as 4 bytes, big-endian
                out.append((byte) ((id >>> 24) & 0xFF));
                out.append((byte) ((id >>> 16) & 0xFF));
                out.append((byte) ((id >>> 8) & 0xFF));
                out.append((byte) ((id) & 0xFF));
                dest.visitId(rln);

            }
            // other kinds are written without an id
        }

        // After the kind and id, the order is the same for every node: subkind or role byte, then
        // level, boundary, left-bound and right-bound opcodes.
        if (idBareKind) {
           out.append((byte) cur.subkind);
        }

        if (emitKind == KIND_TWO) {
            out.append((byte) cur.role);
        }

        // nesting level and flags are stored as opcodes above opcodeCount
        int n1 = cur.level;
        // Level 0 writes nothing; for example, with opcodeCount 100, level 3 writes byte 103.
        if (n1 > 0) {
            out.append((byte) (opcodeCount + n1));
        }
        boolean blockStart = cur.isBoundary;
        if (blockStart) {
            out.append((byte) (opcodeCount + 1));
        }
        boolean puttingParen = cur.leftBounded;
        if (puttingParen) {
            // The left-bound and right-bound flags use opcodeCount + 65 and opcodeCount + 66.
            out.append((byte) (opcodeCount + 64 + 1));
        }
        boolean puttingParen3 = cur.rightBounded;
        if (puttingParen3) {
            out.append((byte) (opcodeCount + 64 + 2));
        }

        // Kept so that the next ID_ONLY_KIND node can tell dest whether a space kind came just
        // before it.
        prevSpace = (emitKind == SPACE_KIND);
        cur = cur.nextToken();

    }

    // Text after the last node, up to tree.position, is lexed as well, so trailing tokens are
    // kept.
    if (lexInterior && tree.lastNode() != null) {
        SyntaxNode2 last = tree.lastNode();
        int next = last.offset + last.length;
        if (textLen > next) {
            lx2.scanWithListener(text, next, textLen, visitor);
        }
    }

    // Cleared so that the visitor keeps no references between encodes.
    visitor.buffer = null;
    visitor.tokenWriter = null;
}

public final OpcodeInterpreter getNodeWriter() {
    return nodeWriter;
}

public final boolean decodeAndCheck(byte[] tmp, Resolution tree, CacheItem node, boolean lexInterior) {
    boolean out = decodeAndCheck(tmp, tree, node, lexInterior, null);
    return out;
}

public final boolean decodeAndCheck(byte[] tmp, Resolution tree, CacheItem node, boolean lexInterior, JavaLexer2.TokenBuilder lx2) {
    decodeBytesInto(tokenWriter, tmp, tree, lexInterior, lx2);

    // verify the results
    ObjectList declarations = tokenWriter.deadNodes;

    // deadNodes belongs to the emitter, so the emitter is reset only after the check has used it.
    boolean worked = TreeLinker.checkAssociations(tree, node, declarations);
    tokenWriter.reset();

    return worked;
}

public final boolean decodeAndCheck(ByteBuffer tmp, int startIx, int endIx, XString[] tmpArray, Resolution tree, CacheItem node, boolean lexInterior, JavaLexer2.TokenBuilder lx2) {
    ObjectList declarations;

    if (tmpArray == null) {
        decodeBufferInto(tokenWriter, tmp, startIx, endIx, tree, lexInterior, lx2);
        declarations = tokenWriter.deadNodes;
    }
    else {
        // With an id array, the ArrayTokenWriter decodes instead and the array is detached right
        // after.
        arrayTokenWriter.tokenArray = tmpArray;
        decodeBufferInto(arrayTokenWriter, tmp, startIx, endIx, tree, lexInterior, lx2);
        arrayTokenWriter.tokenArray = null;
        declarations = arrayTokenWriter.deadNodes;
    }

    // verify the results
    boolean worked = TreeLinker.checkAssociations(tree, node, declarations);
    // tokenWriter is reset here even when the array writer did the decoding.
    tokenWriter.reset();
    if (tmpArray != null) {
        arrayTokenWriter.reset();
    }

    return worked;
}

//
// DECODE LOGIC
//
public final void decodeBytes(byte[] tmp, Resolution tree) {
    // Decodes without relexing and without a token builder.
    decodeBytes(tmp, tree, false, null);
}

public final void decodeBytes(byte[] tmp, Resolution tree, boolean lexInterior, JavaLexer2.TokenBuilder lx2) {
    decodeBytesInto(tokenWriter, tmp, tree, lexInterior, lx2);
    tokenWriter.reset();
}

private final void decodeBytesInto(CodeEmitter tokenWriter, byte[] tmp, Resolution tree, boolean lexInterior, JavaLexer2.TokenBuilder lx2) {
    // A null array does nothing: the emitter is not started and the tree is left untouched.
    if (tmp != null) {
        tokenWriter.start(tree, lexInterior, lx2);
        nodeWriter.runBytes(tmp, tokenWriter, lx2 != null, null);
    }
}

private final void decodeBufferInto(CodeEmitter tokenWriter, ByteBuffer tmp, int from, int to, Resolution tree, boolean lexInterior, JavaLexer2.TokenBuilder lx2) {
    if (tmp != null) {
        tokenWriter.start(tree, lexInterior, lx2);
        nodeWriter.runBuffer(tmp, from, to, tokenWriter, lx2 != null, null);
    }
}

/**
 * Compares two trees node by node for debugging; each differing field is printed and counted, and
 * the result is true only when no field differed.
 */
public static final boolean sameTokens(Resolution a1, Resolution a2) {
    int bugs_ = 0;
    // When the node counts differ, both trees are printed and the comparison stops at once.
    if (a1.count != a2.count) {
        System.out.println("boing, they don't even match in length: " + a1.count + ", " + a2.count);
        System.out.println("------------------------------------------------------ a1: ------------");
        a1.print();
        System.out.println("------------------------------------------------------ a2: ------------");
        a2.print();
        return false;
    }

    SyntaxNode2 cur = a1.nodeAt(0);
    SyntaxNode2 cur2 = a2.nodeAt(0);
    // The loop stops as soon as either node chain ends.
    while (cur != null && cur2 != null) {
        if (cur.kind != cur2.kind) {
            System.out.println("bug, : " + cur.describe() + " != " + cur2.describe());
            bugs_++;
        }

        boolean idKind_ = (cur.kind == ID_ONLY_KIND) && (cur2.kind == ID_ONLY_KIND);
        // Names are compared by reference, and only when both nodes are ID_ONLY_KIND.
        if (idKind_ && (cur.name != cur2.name)) {
            System.out.println("bug, differ in xs_: " + cur.name + " != " + cur2.name);
            bugs_++;

        }

        if (cur.role != cur2.role) {
            System.out.println("bug, differ in blockusage_: " + cur.role + " != " + cur2.role);
            bugs_++;

        }

        if (cur.subkind != cur2.subkind) {
            System.out.println("bug, differ in idusage_: " + cur.subkind + " != " + cur2.subkind);
            bugs_++;

        }

        if (cur.level != cur2.level) {
            System.out.println("bug, differ in nv: " + cur.level + " != " + cur2.level);
            bugs_++;

        }

        if (cur.isBoundary != cur2.isBoundary) {
            System.out.println("bug, differ in lon: " + cur.isBoundary + " != " + cur2.isBoundary);
            bugs_++;

        }
        if (cur.leftBounded != cur2.leftBounded) {
            System.out.println("bug, differ in lon: " + cur.leftBounded + " != " + cur2.leftBounded);
            bugs_++;

        }
        if (cur.rightBounded != cur2.rightBounded) {
            System.out.println("bug, differ in lon: " + cur.rightBounded + " != " + cur2.rightBounded);
            bugs_++;

        }
        if (cur.isGroupStart != cur2.isGroupStart) {
            System.out.println("bug, differ in lon: " + cur.isGroupStart + " != " + cur2.isGroupStart);
            bugs_++;

        }

        // Owners are compared only when both nodes start a group, and by index because they belong
        // to different trees.
        boolean compareLeaderValues_ = cur.isGroupStart && cur2.isGroupStart;
        SyntaxNode2 pb = cur.owner;
        SyntaxNode2 pb2 = cur2.owner;
        if (compareLeaderValues_ && (pb != null || pb2 != null)) {
            if (pb == null || pb2 == null || pb.index != pb2.index) {
                System.out.println("bug, differ in parentBlock_: " + cur.owner + " != " + cur2.owner);
                bugs_++;
            }
        }

        SyntaxNode2 decl = cur.cachedFirst;
        SyntaxNode2 decl2 = cur2.cachedFirst;
        // Cached links match when both are null or when their targets have the same index.
        if (decl != null || decl2 != null) {
            if (decl == null || decl2 == null || decl.index != decl2.index) {
                System.out.println("bug, differ in localVarDeclIds_: " + cur.cachedFirst + " != " + cur2.cachedFirst);
                bugs_++;
            }
        }

        decl = cur.cachedLast;
        decl2 = cur2.cachedLast;
        if (decl != null || decl2 != null) {
            if (decl == null || decl2 == null || decl.index != decl2.index) {
                System.out.println("bug, differ in nextLocalVarDeclId_: " + cur.cachedLast + " != " + cur2.cachedLast);
                bugs_++;
            }
        }

        // Items are compared by reference.
        if (cur.declaredItem != cur2.declaredItem) {
            System.out.println("bug, associatedTinfo_ diff: " + cur.declaredItem + " != " + cur2.declaredItem);
            bugs_++;
        }

        if (cur.rawItem != cur2.rawItem) {
            System.out.println("bug, associatedBinfoIffContainsTinfos_ diff: " + cur.rawItem + " != " + cur2.rawItem);
            bugs_++;
        }

        cur  = cur.nextToken();
        cur2 = cur2.nextToken();

    }
    return (bugs_ == 0);
}
//
// E/D HELPER LOGIC
//

public static void writeConstant(GrowableByteBuffer out, XString s) {
    // Picks the shortest tag that holds the id: id 300 fails the 8-bit test but fits in 16 bits,
    // so it is written as TAG_INDEX2, 0x01, 0x2C.
    int i = s.id;
    if ((i & (~255)) == 0) {
        out.append((byte) TAG_INDEX1);
        out.append((byte) (i & 0xff));
    }
    else if ((i & (~65535)) == 0) {
        out.append((byte) TAG_INDEX2);
        out.append((byte) ((i >>> 8) & 255));
        out.append((byte) (i & 0xFF));
    }
    else if ((i & (~16777215)) == 0) {
        out.append((byte) TAG_INDEX3);
        out.append((byte) ((i >>> 16) & 255));
        out.append((byte) ((i >>> 8) & 255));
        out.append((byte) (i & 0xFF));
    }
    else {
        // Negative ids also end up here, since their high bits are set.
        out.append((byte) TAG_INDEX4);
        out.append((byte) ((i >>> 24) & 255));
        out.append((byte) ((i >>> 16) & 255));
        out.append((byte) ((i >>> 8) & 255));
        out.append((byte) (i & 0xFF));
    }
}

/**
 * Reads one writeConstant encoding that starts at ix and resolves it with XString.findById.
 */
private static boolean readConstant(byte[] buf, int ix, DecodedToken out) {
    boolean ok = false;
    XString rln = null;
    int runningIx = ix;
    byte id0 = buf[ix];
    if (id0 == TAG_INDEX1) {
        ok = true;
        ix++;
        int idx = buf[ix] & 0xff;
        rln = XString.findById(idx);
    }
    else if (id0 == TAG_INDEX2) {
        ok = true;
        ix++;
        int b0 = buf[ix] & 0xff;
        ix++;
        int b = buf[ix] & 0xff;
        int idx = (b0 << 8) + b;
        rln = XString.findById(idx);
    }
    else if (id0 == TAG_INDEX3) {
        ok = true;
        ix++;
        int b0 = buf[ix] & 0xff;
        ix++;
        int b = buf[ix] & 0xff;
        ix++;
        int c = buf[ix] & 0xff;
        int idx = (b0 << 16) + (b << 8) + c;
        rln = XString.findById(idx);
    }
    else if (id0 == TAG_INDEX4) {
        ok = true;
        ix++;
        int b3 = buf[ix] & 0xff;
        ix++;
        int b2 = buf[ix] & 0xff;
        ix++;
        int b1 = buf[ix] & 0xff;
        ix++;
        int b0 = buf[ix] & 0xff;
        int idx = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
        rln = XString.findById(idx);
    }

    out.token = rln;
    // ix has advanced to the last byte read, so the +1 counts it: for TAG_INDEX1, ix moves by 1
    // and the length is 2; for TAG_INDEX4 it is 5.
    out.length = ok ? ((ix - runningIx) + 1) : 0;

    return ok;
}
}
