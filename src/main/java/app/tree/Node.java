package app.tree;

/**
 * A node of the parsed source tree, as the tree parser hands it to its range operations.
 * Marker interface with no members; Token and the syntax nodes implement it.
 */
public interface Node
{

}
