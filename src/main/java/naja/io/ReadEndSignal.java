/*
 * StopSignal subtype whose package-private constructor leaves the shared INSTANCE for use outside
 * naja.io.
 */
package naja.io;

public class ReadEndSignal extends StopSignal {

	public static final ReadEndSignal INSTANCE = new ReadEndSignal();
	
	ReadEndSignal() {}
	
}
