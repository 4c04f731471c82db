/*
 * Memberless layout node; Branch.markLast treats it like a link when checking content.
 */
package app.text.core;

public abstract class Spacer extends LayoutNode {
}
