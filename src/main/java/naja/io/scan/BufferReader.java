/*
 * Reads bytes one at a time, in blocks, or by skipping, always from a read-only view of a
 * ByteBuffer, so reading never moves the caller's own position or limit. setWindow chooses the
 * buffer and the byte range to read. clear drops both, and after that every read method returns
 * -1.
 */
package naja.io.scan;

import java.nio.ByteBuffer;

// ############################################################
// ##
// ##  class BufferReader
// ##
// ############################################################

public class BufferReader
    extends naja.io.BinaryReader
{
    private ByteBuffer buffer = null;
    /**
     * Read-only view with its own position and limit; every read and skip advances this view,
     * never buffer.
     */
    private ByteBuffer view = null;

    public BufferReader(final ByteBuffer buffer)
    {
        this.buffer = buffer;
        this.view = (buffer==null) ? null : buffer.asReadOnlyBuffer();
    }

    /**
     * windowLimit is a length, not an end index: windowOffset 10 and windowLimit 5 give a limit of
     * 15, so bytes 10..14 are readable. A new view is made only when a different buffer object is
     * passed, so the same buffer keeps its view. The limit is set before the position because
     * position() throws if asked to go beyond the current limit.
     */
    public final void setWindow(final ByteBuffer buffer, final int windowOffset, final int windowLimit)
    {
        if (this.buffer!=buffer) {
            this.buffer = buffer;
            this.view = (buffer==null) ? null : buffer.asReadOnlyBuffer();
        }
        if (this.view==null) {
            return;
        }
        this.view.limit(windowOffset + windowLimit);
        this.view.position(windowOffset);
    }

    public final void clear()
    {
        this.buffer = null;
        this.view = null;
    }

    public final int read()
    {
        if (this.view==null) {
            return -1;
        }
        if (!this.view.hasRemaining()) {
            return -1;
        }
        // Masking turns the signed byte into 0..255, so byte 0xFF reads as 255 and cannot be
        // mistaken for the -1 end marker.
        final int ch = 0xff & this.view.get();
        return ch;
    }

    public int readBytes(final byte[] array, final int off, int len)
    {
        if (this.view==null) {
            return -1;
        }
        final int errcode = -1;
        if (array==null || off<0 || len<=0 || (off+len)>array.length) {
            return errcode;
        }
        final int lenRemainingInByteBuffer = this.view.remaining();
        // Clamping means a short window returns fewer bytes than asked, and returns 0 rather than
        // -1 once nothing remains.
        if (lenRemainingInByteBuffer<len) {
            len = lenRemainingInByteBuffer;
        }
        final int pos_before = this.view.position();
        try {
            this.view.get(array, off, len);
        } catch (final Throwable t) {
            len = -1;
            // The position is restored so that a failed read consumes nothing.
            this.view.position(pos_before);
        }

        return len;
    }

    public int skip(final int n)
    {
        if (this.view==null) {
            return -1;
        }
        int len = n;
        // Skipping past the end stops at the limit, and the return value tells how many bytes were
        // actually skipped.
        if (len>this.view.remaining()) {
            len = this.view.remaining();
        }
        this.view.position(this.view.position()+len);
        return len;
    }

}
