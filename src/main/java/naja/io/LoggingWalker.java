/*
 * Concrete walker that prints each hook call to standard output and echoes retrieved source text
 * from the char buffer. Its buffer, char view, limit and offset are static, so every instance
 * shares them. It also shares one static lock, and the base scan methods synchronize on it, so
 * scans from separate instances run one at a time. The retrieval hooks add one to retrievedCount
 * and print the first codeLength chars of buffer, so they rely on the buffer having been filled
 * before they are called.
 */
package naja.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Walker that prints each callback to standard output.
 */
public class LoggingWalker extends ArchiveWalker 
{
	/**
	 * Static, so every LoggingWalker returns the same monitor from getSyncLock.
	 */
	private static final Object lock = new Object();
	
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	
	public static CharBuffer charBuffer;
	public static char[] buffer;
	/**
	 * Stay -1 until a setter runs; the setters write these statics, so a value set through one
	 * instance applies to all.
	 */
	public static int limit = -1;
	public static long offset = -1;
	public ByteBuffer byteBuffer;
	
	public final void setLimit(int limit)
	{
		LoggingWalker.limit = limit;
	}
	
	public final void setOffset(long offset)
	{
		LoggingWalker.offset = offset;
	}
	
	public final CharBuffer getCharBuffer()
	{
		return charBuffer;
	}
	
	public final char[] getBuffer()
	{
		return buffer;
	}
	
	public final Object getSyncLock()
	{
		return lock;
	}
	
	public final char[] allocateBuffer(int size)
	{
		// The array is replaced only when it is missing or too short: a 2048-char array is kept
		// for a request of 1024 and replaced for 4096. charBuffer is wrapped again each time so
		// both fields view the same array.
		if (buffer == null || buffer.length < size) {
			buffer = new char[size];
			charBuffer = CharBuffer.wrap(buffer);
		}
		return buffer;
	}
	
	public final void setCharBuffer(CharBuffer cb)
	{
		// array() throws if cb has no accessible backing array; taking it keeps buffer and
		// charBuffer pointing at the same storage.
		buffer = cb.array();
		charBuffer = cb;
	}
	
	public boolean isStopped() {
		return false;
	}	
	
	public boolean onDotJavaFromZip(String entryPath, int codeoffset, int localoffset, int localLength, int codeLen)
	{
		System.out.println("retrieveDotJavaFileFromZip: " + entryPath + ", " + codeoffset + ", " + codeLen);
		return true;
	}
	
	public void onDotJavaRetrievedFromZip(String modifiedEntryPath, 
			int codeLength, int localLength, int compressedSize, int uncompressedSize, int localHeaderOffset)
	{
		retrievedCount++;
		System.out.println("retrievedDotJavaFileFromZip: " + modifiedEntryPath + ", " + codeLength + ", " + localHeaderOffset);
		System.out.println("             compressedsize: " + compressedSize);
		System.out.println("             uncompressedsize: " + uncompressedSize);
		System.out.println("             localheaderoffset: " + localHeaderOffset);
		System.out.println("_________________________________________");
		// Prints the retrieved text, which is assumed to fill buffer from index 0; a codeLength
		// larger than the buffer makes the String constructor throw.
		System.out.println(new String(buffer, 0, codeLength));
	}
	
	public boolean onDirEntered(String dirPath, long dirCode)
	{
		System.out.println("encounteredDirInDir: " + dirPath + ", " + dirCode);
		return true;
	}	
	
	public void onDirExited(String dirPath)
	{
		System.out.println("exitedLastEncounteredDir: " + dirPath);
	}
	
	public final int dirStatus(String dirPath, long dirCode)
	{
		// Returns a fixed value whatever the arguments are.
		return 17;
	}
	
	public boolean onDotJavaFromDir(String rootDir, int size, long offset)
	{
		System.out.println("retrieveDotJavaFileFromDir: " 
						+ rootDir + ", " + offset);
		return true;
	}
	
	public final int jarStatus(String path, int size, long code)
	{
		// Returns a fixed value whatever the arguments are.
		return 12;
	}
	
	public void onDotJavaRetrievedFromDir(String rootDir, int codelength, int size, long offset)
	{
		retrievedCount++;
		System.out.println("retrievedDotJavaFileFromDir: " 
				 + rootDir  + ", " + codelength + ", " + offset);
		System.out.println("_________________________________________");
		// Same buffer read as the zip case, with codelength as the char count.
		System.out.println(new String(buffer, 0, codelength));
	}
	
	public void onJarInDir(String rootDir, int size, long offset)
	{
		System.out.println("encounteredJarInDir: " 
			+ rootDir + ", " + offset);
	}
	
	public static void main(String[] args)
	{
		LoggingWalker listener = new LoggingWalker();
		String path = "d:/12src/src.zip";
		// Loads one file through scanDir and treats -1 as nothing loaded.
		long last = listener.scanDir("d:/12src/src/java/lang/Object.java", true);
		System.out.println("RETRIEVING ONE from dir: " + last);
		// Any other result is taken as the number of chars placed in the static buffer.
		if (last != -1)
			System.out.println(new String(buffer, 0, (int)last));
		path = "d:/src.jar";
	}

}
