package app.browser.nodes;

// Row decoration of a source path node. ItemRenderer hands over the node alone, without a
// painter, so nothing is drawn: the renderer's measured width stays a blank gap at the row end.
final class NodePainter
{
	/**
	 * Draws nothing for any node, null included, so the row end stays blank.
	 */
	static void paint(SourcePathNode node) {
	}
}
