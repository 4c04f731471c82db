/*
 * Drives round-trip tests of the archive format and holds the helpers they need. runTimedTest
 * walks the launcher's tree with a DecodeListener, which feeds each layer's trees into an
 * ArchiveWriter and, once a layer is finished, maps the written temp file and hands it to
 * SnapshotLoader, printing timings. EncodeListener is the writing side, used with a SnapshotLoader
 * owner: it writes each slot's bytes and reads them from the source file when they are not in
 * memory. readValue, writeValue, sizeOf and writeInt share one layout: a four-byte big-endian char
 * count followed by two bytes per char.
 */
package app.archive;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.IndexedFile;
import app.tree.ItemLink;
import app.tree.MarkedTree;

import app.view.Launcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import naja.buffer.GrowableByteBuffer;

public class TreeTestRunner{
	public static void runTimedTest() {
		long l = System.currentTimeMillis();
		MarkedTree marker = Launcher.getListener();
		// No tree is available, so nothing is timed or printed.
		if (marker == null) {
			return;
		}
		ArchiveWriter target = new ArchiveWriter();
		DecodeListener listener = new DecodeListener(target);

		marker.visit(listener);

		long duration = System.currentTimeMillis() - l;
		System.out.println("testing took: "+duration);
		// count is reset to zero by onLayer on every layer, so this prints the value left by the
		// last layer.
		System.out.println(" -> traversed "+listener.count+" cuis");
	}

	private static void loadFile(final String fileName) {
		FileInputStream fis = null;
		MappedByteBuffer b = null;
		FileChannel channel = null;
		
		try {
			fis = new FileInputStream(fileName);
			 channel = fis.getChannel();
			// The mapping covers the whole file from offset 0; the size is narrowed to int for
			// both map and loadFromBuffer.
			final int size = (int) channel.size();
			b = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);

                        new SnapshotLoader().loadFromBuffer( b, size );

		} catch (final Throwable t) {
			t.printStackTrace();
		} finally {
			if(fis != null) {
				// The channel is closed before its stream, and an IOException from either close is
				// ignored.
				try {
					if(channel != null && channel.isOpen()) {
						channel.close();
					}
					fis.close();
				} catch (final IOException ixd) {
				}
			}
			if(b != null) {
				System.out.println(" &%&%&%&% MERDE, is buffer still loaded: " + b.isLoaded());
			}
			b = null;
			channel = null;
			fis = null;
		}
	}

	static void load(String path) {
		loadFile(path);
	}

		public static final int VERSION_1 = 1,
		VERSION_2 = 2;
	    public static final int MAGIC_PRIMARY = -1161901391, MAGIC_SECONDARY = -1161901390;


	public static class DecodeListener extends MarkedTree.Visitor {
		public ArchiveWriter target;
		private int depth = 0;
		public int count;


		/**
		 * Each layer restarts count and opens new output in the writer before its trees arrive
		 * through onTree.
		 */
		public void onLayer(IndexedFile context) {
			count = 0;
			depth++;
			target.start(context);
		}


		public void afterLayer(IndexedFile context) {
			// The temp file path is read before finish; the finished file is then loaded back and
			// the decode time printed.
			String fpath = target.getTempFile().getPath();



			target.finish(context);
			long l = System.currentTimeMillis();
			load(fpath);

			long duration = System.currentTimeMillis() - l;
			System.out.println("testdecode took: "+duration);

		}


		public void onCell(ClassInfo cell) {
		}

		public void onTree(ItemLink root) {
			target.append2(root);
		}
		/**
		 * This listener cannot handle slots: any slot reaches this throw and ends the traversal.
		 */
		public void onSlot(CacheItem slot) {
			throw new RuntimeException(" you've got some thinking to do now, buster");
		}
		DecodeListener(ArchiveWriter target) {
			this.target = target;
		}
	}

	public static class EncodeListener extends MarkedTree.Visitor {
		public ArchiveWriter encoder;
		public SnapshotLoader owner;
		private final int[] sizes = new int[2];

		private ByteBuffer buffer = null;
		public void onLayer(IndexedFile context) {
			encoder.start(context);
		}

		public void afterLayer(IndexedFile context) {
			encoder.finish(context);
		}

		public void onCell(ClassInfo cell) {}

		public void onTree(ItemLink root) {
			encoder.append2(root);
		}

		/**
		 * Exactly one of three branches fills sizes. In-memory contents are written as they are.
		 * Otherwise, if offsetEnd is positive, that many bytes are read from the source starting 4
		 * bytes past offsetStart, run through the owner's constant processing and written.
		 * Otherwise an empty record is written. sizes[0] holds what writeBytes returns and
		 * sizes[1] the content length, and both go to setOffsets.
		 */
		public void onSlot(CacheItem slot) {
			byte[] buf = slot.getContents();
			if (buf != null) {
				sizes[1] = buf.length;
				sizes[0] = encoder.writeBytes(slot, buf, 0, buf.length);
			} else if (slot.getOffsetEnd() > 0) {
				// contents not in memory: read them from the source file
				IndexedFile source = encoder.getSource();
				if( source == null )
					throw new RuntimeException();
				int amount = slot.getOffsetEnd();
				// The buffer field is passed back in so allocateBuffer can reuse it across slots.
				buffer = SnapshotLoader.allocateBuffer(buffer, amount, true);
				source.read(buffer, slot.getOffsetStart()+4, amount);
                                GrowableByteBuffer map = owner.processWithConstants( 
                                        encoder.getSource().packageNames,
                                        buffer, 0, amount
                                );
				sizes[1] = map.getSize();
				sizes[0] = encoder.writeBytes(slot, map.getData(), 0, map.getSize());
			} else {
				sizes[1] = 0;
				sizes[0] = encoder.writeBytes(slot, null, 0, 0);
			}
			slot.setOffsets(sizes[0], sizes[1]);
		}

		public EncodeListener(SnapshotLoader o, ArchiveWriter e) {
			this.encoder = e;
			this.owner = o;
		}



	}
	public static naja.table.XString readValue(ByteBuffer cacheSource, int pos) {
		// A length of zero or less yields null, so a null value and an empty string both read back
		// as null.
		int len = cacheSource.getInt(pos);
		if (len > 0)
			return naja.table.XString.internBuffer(
					cacheSource, pos + 4, len);

		return null;
	}

	public static int sizeOf(naja.table.XString id) {
		// Four length bytes plus two per char: "abc" needs 4 + 6 = 10 bytes, and null needs 4.
		return 4 + (id == null ? 0 : id.length() * 2);
	}
	/**
	 * Returns the number of bytes written, which equals sizeOf(id); null writes only a zero
	 * length.
	 */
	public static int writeValue(OutputStream dos, naja.table.XString id)throws IOException {
		int wrote = 0;
		char[] buff = id == null ? null : id.chars;

		int len = buff == null ? 0 : buff.length;

		writeInt(dos, len);
		wrote += 4;
		if (buff != null) {
			for (int i = 0; i < len; i++) {
				char c = buff[i];
				dos.write((byte) ((c >>> 8) & 0xFF));
				dos.write((byte) (c & 0xFF));
			}
			wrote += len * 2;
		}

		return wrote;
	}
	public static void writeInt(OutputStream dos, int len)throws IOException {

			// Big-endian, highest byte first: 258 becomes 00 00 01 02.
			dos.write((byte) ((len >>> 24) & 0xFF));
			dos.write((byte) ((len >>> 16) & 0xFF));
			dos.write((byte) ((len >>> 8) & 0xFF));
			dos.write((byte) (len & 0xFF));

	}
	public static class WrappedIoException extends RuntimeException {
		public final IOException cause;
		public WrappedIoException(IOException e) {
			this.cause = e;
		}
	}

}
