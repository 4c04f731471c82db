/*
 * Declares no members; implementing it only adds a type to test for.
 */
package app.tree;

public interface Tagged
{

}
