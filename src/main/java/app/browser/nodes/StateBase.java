package app.browser.nodes;

// The view a browser node expands into (SrcPathBrowserBase): it remembers which nodes were
// expanded, so that a rebuilt subtree opens them again, and refreshes itself after a change.
public interface StateBase
{
	/**
	 * SrcPathBrowserBase ignores nodes that have no location.
	 */
	public void markExpanded(TreeNode node);
	/**
	 * Greater than 0 when the node was expanded before and is to be expanded again.
	 */
	public int expansionOf(TreeNode node);
	/**
	 * Restyles, relayouts and repaints after a change.
	 */
	public void refresh();
}
