/*
 * Abstract base for walking directories and zip or jar archives. Its final scan methods take the
 * subclass's lock, size the char buffer, reset retrievedCount and pass this walker to FileScanner
 * or ZipScanner so those can call the hooks. Subclasses supply the buffer storage, the limit and
 * offset setters and the lock object. The hooks here do nothing, and the boolean ones return
 * false. onDataChunk parses each chunk it receives as a class file, using static reader and parser
 * objects shared by all instances.
 */
package naja.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import bytecode.parse.ClassEventVisitor;
import bytecode.parse.ClassInfo;
import bytecode.parse.TreeBuilder;
import naja.io.scan.BufferReader;
import naja.io.scan.FileScanner;
import naja.io.scan.ZipScanner;

/**
 * Walks the contents of jar files and directories, reporting entries through callbacks.
 */
public abstract class ArchiveWalker 
{
	/**
	 * Smallest buffer length that scanFileEx and scanPair request: an offset of 200 is raised to
	 * 1024, while 4096 is passed on unchanged.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * Set to zero at the start of scanFileEx and scanPair; LoggingWalker adds one for each file it
	 * retrieves.
	 */
	public int retrievedCount = 0;
	
	public abstract void setLimit(int limit);
	
	public abstract void setOffset(long offset);
	
	public abstract char[] getBuffer();
	
	public abstract char[] allocateBuffer(int size);
	
	public abstract CharBuffer getCharBuffer();
	
	public abstract void setCharBuffer(CharBuffer cb);
	
	protected abstract Object getSyncLock();
	
	/**
	 * Returns the same object the scan methods synchronize on, so a caller holding it keeps scans
	 * from running at the same time.
	 */
	public final Object getLock()
	{
		return getSyncLock();
	}
	
	public final int scanFile(String filename, boolean extract, boolean domain, 
				int offset, boolean archive, boolean system)
	{
		// Same as scanFileEx with ignoreNoOp false.
		return scanFileEx(filename, extract, domain, offset, archive, system, false);
	}
	
	public final int scanFileEx(String pathname, boolean extract, boolean domain, 
				int offset, boolean archive, boolean system, boolean ignoreNoOp)
	{
		// The whole scan runs under the lock because the buffer and retrievedCount are state
		// shared with the callbacks; in LoggingWalker the buffer is static, so it is shared across
		// instances too.
		synchronized (getSyncLock()) {
			// the buffer is never smaller than BUFFER_SIZE
			offset = (offset < BUFFER_SIZE) ? BUFFER_SIZE : offset;
			// allocateBuffer gets the raised size, so the scanners see a buffer of at least
			// BUFFER_SIZE chars.
			allocateBuffer(offset);
			retrievedCount = 0;
			return FileScanner.scanDirectory(this, pathname, extract, domain, 
										archive, system, ignoreNoOp);
		}
	}
	
	public final long scanDir(String rootDir, boolean ignoreNoOp)
	{
		synchronized (getSyncLock()) {
			return FileScanner.loadFile(this, rootDir, ignoreNoOp);
		}
	}
	
	public final long scanEntry(String entryPath, boolean ignoreNoOp, int interpretation, long entryCode)
	{
		synchronized (getSyncLock()) {
			return FileScanner.loadFileIfChanged(this, entryPath, ignoreNoOp, interpretation, entryCode);
		}
	}

	public final int scanPair(String archiveName, String entryName, boolean extract, boolean domain, 
				int offset, boolean archive, boolean system)
	{
		synchronized (getSyncLock()) {
			offset = (offset < BUFFER_SIZE) ? BUFFER_SIZE : offset;
			allocateBuffer(offset);
			retrievedCount = 0;
			// extraction is always enabled here
			if (!extract) {
				extract = true;
			}
			return ZipScanner.scanMapped(this, archiveName, entryName, 
							extract, domain, archive, system);
		}
	}
	
	public final long scanRange(String archiveName, long archiveOffset, int entryIndex, 
			long rangefrom, long rangeTo, boolean extract)
	{
		synchronized (getSyncLock()) {
			// ZipScanner takes int positions, so the long offset and range bounds are narrowed
			// with casts that keep only their low 32 bits.
			return ZipScanner.findEntryOffsetInFile(this, archiveName, (int) archiveOffset, entryIndex, 
										(int) rangefrom, (int) rangeTo, extract);
		}
	}
	
	/**
	 * Default is never stopped; subclasses override it to report a stop request.
	 */
	public boolean isStopped()
	{
		return false;
	}	
	
	public boolean onDirEntered(String dirPath, long dirCode)
	{
		return false;
	}
	
	public void onDirExited(String dirPath)
	{
	}
	
	public boolean onDotJavaFromDir(String rootDir, int size, long offset)
	{
		return false;
	}
	
	public void onDotJavaRetrievedFromDir(String rootDir, int codelength, int size, long offset)
	{
	}
	
	public void onJarInDir(String rootDir, int size, long offset)
	{
	}
	
	public boolean onDotJavaFromZip(String jarPath, int jarStart, int localOffset, int size, int codeLength)
	{
		return false;
	}
	
	public void onDotJavaRetrievedFromZip(String modifiedEntryPath, 
			int codeLength, int localLength, int compressedSize, int uncompressedSize, int localHeaderOffset)
	{
	}
	
	public boolean onJarInZip(String jarName, int jarStart, int localheaderOffset, 
									int compressedSize, int displacement)
	{
		return false;
	}
	
	/**
	 * Static counters, and the reader and parsers below, are shared by every instance; main prints
	 * the counters after a scan.
	 */
	static int callCount = 0;
	static int byteCount = 0;
	static BufferReader reader = new BufferReader(null);
	static ClassEventVisitor visitor = new ClassEventVisitor();
	static TreeBuilder treeBuilder = new TreeBuilder();
		
	// Parses each data chunk as a class file, counting calls and bytes.
	public void onDataChunk(String name, int codeoffset, int offset, int codeLen, int len, 
					ByteBuffer data, int from, int length)
	{
		callCount++;
		byteCount += length;
		// Limits the shared reader to the bytes from..from+length of data, so the parse sees only
		// this chunk.
		reader.setWindow(data, from, length);
		ClassInfo cfi = ClassInfo.parse(reader, true);
		// A null result from ClassInfo.parse counts as a failed parse and is printed; the counters
		// have already been updated.
		if (cfi == null)
			System.out.println("MERDE :( FAILED" + ", cfi: " + cfi);
	}
	
	public static void main(String[] args)
	{
		// The anonymous subclass's instance initializer calls init, which does nothing.
		LoggingWalker walker = new LoggingWalker() {
			{
				init();
			}
			
			private final void init()
			{
			}
		};
		
		long stamp = System.currentTimeMillis();
		// Times one stream scan of a jar, then prints the error count, the elapsed milliseconds
		// and how many chunks and bytes onDataChunk received.
		int errs = ZipScanner.scanStream(walker, "c:/j2sdk1.4.0/jre/lib/rt.jar", null, 
							true, false, false);
		stamp = System.currentTimeMillis() - stamp;
		System.out.println("errs: " + errs);
		System.out.println("took: " + stamp);
		System.out.println("ccount: " + callCount);
		System.out.println("cbytes: " + byteCount);
		
	}

}
