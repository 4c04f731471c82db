/*
 * StopSignal subtype whose package-private constructor leaves the shared INSTANCE for use outside
 * naja.io.
 */
package naja.io;

public class WriteEndSignal extends StopSignal {

	public static final WriteEndSignal INSTANCE = new WriteEndSignal();
	
	WriteEndSignal() {}
	
}
