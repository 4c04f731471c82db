/*
 * Checked exception whose shared static instance can be thrown without creating a new object.
 */
package naja.io;

public class StopSignal extends Exception {

	public static final StopSignal instance = new StopSignal();
	
}
