package naja.buffer;

/** an iterator offering hasNext() and next() */
public interface SlotIterator { 
	
	/**
	 * next should be called only while hasNext is true.
	 */
	public boolean  hasNext();
	public Object   next();
}
