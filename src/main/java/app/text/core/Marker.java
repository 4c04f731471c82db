/*
 * Empty marker interface, implemented by branches and their link nodes.
 */
package app.text.core;

public interface Marker {
}
