/*
 * Keeps a byte array that fills from index 0 up to size, growing it on demand, so the same bytes
 * can be built either by the append and insert methods or through the OutputStream write methods.
 * Each method that adds bytes first compares the needed size with data.length and calls grow,
 * which replaces data with a larger copy of the first size bytes. Removal shifts bytes left and
 * zeroes the freed slot, while clear only resets size.
 */
package naja.buffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 Growable byte vector that can also be written to as an OutputStream.
 The backing array and size are kept in fields and accessed directly,
 so appends avoid extra method calls.
*/

public class GrowableByteBuffer extends OutputStream {	
	
	/**
	 * Backing array in which only indices below size hold content. grow replaces it, so an array
	 * obtained earlier from getData goes stale after growth.
	 */
	private byte[] data;
	private int    size;
	/**
	 * Bytes added on each grow; 0 means the capacity doubles instead.
	 */
	private int    growth;
	
	/**
	 * Returns the live backing array, which may be longer than getSize().
	 */
	public final byte[] getData()  { 
		return data; 
	}
	/**
	 * Shrinks data to exactly size bytes; with size 0 the array becomes empty.
	 */
	public final void trimToSize() {
		int ds = data.length;
		if(size < ds) {
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, size);	 
			data = newData;
			newData = null;	   
		}		
	}
	public final void ensureCapacity(int minCapacity){
		if(minCapacity > data.length) { 
			 grow(minCapacity);
	   	}
	}
	private void grow(int minCapacity) {
		int  dataLen  = data.length;
		byte[] oldD    = data;
		// Example: length 10 with growth 0 becomes 20, and with growth 8 becomes 18. A larger
		// request, or a zero-length array doubling to 0, is raised to minCapacity.
		int newDataLen = (growth > 0) ? dataLen + growth : dataLen*2;
		if(newDataLen < minCapacity) newDataLen = minCapacity;
		data  = new byte[newDataLen];
		// Only the first size bytes are copied; the rest of the new array is zero.
		System.arraycopy(oldD, 0, data, 0, size);		
		oldD = null;
	}
	public final void setSize(int n) {
		// Grows only when n exceeds the capacity. Shrinking zeroes the bytes from n up to the old
		// size, while growing within capacity leaves the bytes between the old size and n as they
		// were.
		if ((n > size) && (n > data.length)) {
			grow(n); 
		} else for (int i=n; i<size; i++)		
			data[i] = 0; // Null items out
		size = n;
	}
	public final int capacity()   { return data.length; }
	public final int getSize()    { return size;	    }
	public final boolean isEmpty() { return (size==0);  }
	public final boolean contains(int n) { return indexOfFrom(n, 0) >= 0; }
	public final int indexOf(int n)  { return indexOfFrom(n, 0);          }
    /**
     * n is compared with each sign-extended byte, so only values from -128 to 127 can match; the
     * search stops at size.
     */
    public final int indexOfFrom(int n, int startIndex) { 
        byte[] buf  = data;
        for(int i=startIndex;i<size;i++) { 
			if(n == buf[i]) return i;		
        }
   		return -1;
    } 
	public final int lastIndexOf(int n) { 
		return lastIndexOfFrom(n, size-1); 
	} 
	/**
	 * Scans backwards from startPoint. On an empty buffer lastIndexOf passes -1, so the loop never
	 * runs and -1 is returned.
	 */
	public final int lastIndexOfFrom(int n, int startPoint) { 
        byte[] buf = data;
        for(int i=startPoint; i >= 0; i--) { 		
			if(n == buf[i]) return i;				
        }
   		return -1;
    } 
	public final byte getByte(int index) throws ArrayIndexOutOfBoundsException {
		if((index >= 0) && (index < size)) return data[index];		
		throw new ArrayIndexOutOfBoundsException(); 
	}
	public final byte byteAt(int n)  { return getByte(n);       }	
	/**
	 * The byte is returned sign-extended to int, so 0xFF comes back as -1.
	 */
	public final int getFirst() throws ArrayIndexOutOfBoundsException {
		if(size == 0)  throw new ArrayIndexOutOfBoundsException(); 		
		return data[0]; 
	}            
	public final int getLast()  throws ArrayIndexOutOfBoundsException {
		if(size == 0)  throw new ArrayIndexOutOfBoundsException();   		
		return data[size-1]; 
	}       
	/**
	 * Out-of-range indices are ignored silently; setAtIndex does the same with its arguments
	 * swapped.
	 */
	public final void setAt(byte b, int i) {
		if((i >= 0) && (i < size)) data[i] = b;
	}
    public final void setAtIndex(int i, byte b) {
		if((i >= 0) && (i < size)) data[i] = b;
	}
  
    public final void setLast(byte b) { data[size-1] = b; }
    public final void removeAt(int n) {
		if((n >= 0) && (n < size)) {  
			// Number of bytes after n that shift one place left; removing the last byte shifts
			// none.
			int NminusN = (size - n) - 1;
			if(NminusN > 0)	{
				System.arraycopy(data, n+1, data, n, NminusN);
			}              
			// Zeroes the slot freed at the old end while shrinking size.
			data[--size] = 0;
		}
	}
	public final void removeLast() { data[--size] = 0; }
	public final void insertAt(byte b, int n)  {
		int newSize = size+1;
		// n may equal size, which inserts at the end.
		if((n >= 0) && (n < newSize)) {
			if(newSize > data.length) grow(newSize);
			// Shifts the tail right by one before the new byte fills index n.
			System.arraycopy(data, n, data, n+1, size-n);  
            data[n] = b;
			size = newSize;
		}
	}	
	public final void append(byte b) { 
		int newSize = size+1;	
    	if(newSize > data.length) grow(newSize);
   	    data[size++] = b;      	
    }
    /**
     * Grows at most once for both bytes; the other appendN methods follow the same pattern.
     */
    public final void appendTwo(byte b1, byte b2) {
		int newSize = size+2;	
         if(newSize > data.length) grow(newSize);
     	 data[size++] = b1;
     	 data[size++] = b2;
     }
    public final void appendThree(byte b1, byte b2, byte b3) {
		int newSize = size+3;	
         if(newSize > data.length) grow(newSize);
     	 data[size++] = b1;
     	 data[size++] = b2;
     	 data[size++] = b3;
    }
     public final void appendFour(byte b1, byte b2, byte b3, byte b4) {
 		int newSize = size+4;	
          if(newSize > data.length) grow(newSize);
      	 data[size++] = b1;
      	 data[size++] = b2;
      	 data[size++] = b3;
      	 data[size++] = b4;
     }
   	public final void appendFive(byte b1, byte b2, byte b3, byte b4, byte b5) {
  		int newSize = size+5;	
       	if(newSize > data.length) grow(newSize);
       	data[size++] = b1;
       	data[size++] = b2;
       	data[size++] = b3;
       	data[size++] = b4;
       	data[size++] = b5;
     }
 	public final void appendSix(byte b1, byte b2, byte b3,
								byte b4, byte b5, byte b6) {
		int newSize = size+6;	
        if(newSize > data.length) grow(newSize);
        data[size++] = b1;
        data[size++] = b2;
        data[size++] = b3;
        data[size++] = b4;
        data[size++] = b5;
        data[size++] = b6;
	 }	
    public final boolean removeByte(byte b) { 	
    	int i = indexOf(b);
    	if(i < 0) { return false; }
    	removeAt(i);
	    return true;    	 
    }
    public final void clear() { size = 0; }
    public final boolean copyTo(byte[]  dest) {
		// Returns false without copying when the buffer is empty or dest is too short.
		if(dest == null || size == 0 || dest.length < size) return false;
     	System.arraycopy(data, 0, dest, 0, size);
		return true;
	}    
	public final byte[] toByteArray() {	
		// An empty buffer yields null, not an empty array.
		if(size == 0) return null;
		byte[]  array = new byte[size];
		System.arraycopy(data, 0, array, 0, size);
		return array;
	}	
	public final void appendTo(GrowableByteBuffer b) {
		if(b == null)  return; 	
		byte[] d    = data;
		int s   = size;
		for(int i=0; i<s; i++) b.append(d[i]);
	} 
	public final synchronized String toString() {	
		int i;
        int n   = getSize()-1;
        String  s = null;
        // Renders each byte as a signed decimal, so bytes 1 and -1 give "[1, -1]".
        StringBuffer b = new StringBuffer();
        b.append("[");
        for(i=0; i<=n; i++) {       
            s = String.valueOf(getByte(i));            
            b.append(s);
            if(i < n) b.append(", ");
        }
        b.append("]");        
        return b.toString(); 
	}   
    public void write(int b)             throws IOException {
	   // The cast keeps the low 8 bits of b, as OutputStream.write(int) specifies.
	   append((byte)b);
	}
    public void write(byte[] b, int off, int len) throws IOException {
		// A null array or a zero length returns before the bounds check.
		if ((b == null) || (len == 0)) return;
	    if ((off < 0) || (off > b.length) || (len < 0) ||
	    	((off  + len) > b.length)     || ((off + len) < 0)) {
	    	throw new IndexOutOfBoundsException();
	    }		
		int newSize = size + len;
		// A single grow covers all len bytes before the copy loop.
		if(newSize > data.length) grow(newSize);				
		for(int i=off, end=off+len; i<end; i++)  data[size++] = b[i]; 
    }
    public void close() throws IOException {}		
/**
 * GrowableByteBuffer constructor. Grows by blockSize bytes whenever
 * space runs out; if blockSize is 0, the capacity doubles instead.
 * Negative arguments fall back to the defaults.
 */
	public GrowableByteBuffer(int initSize, int blockSize){
		// A negative initial size becomes 10. A size of 0 is kept, and the first grow then takes
		// the requested size.
		if(initSize <  0){ initSize = 10; }
		if(blockSize < 0){ blockSize = 0; }
		data   = new byte[initSize];
		growth = blockSize;
	}
	public GrowableByteBuffer(int initSize){
     	this(initSize, 0);
	}
	public GrowableByteBuffer(){
		this(10);
	}
}
