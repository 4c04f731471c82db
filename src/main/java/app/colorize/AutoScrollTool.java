/*
 * Runs a drag of source within a DetailsView as a skin input layer: start and stop bracket a skin
 * edit and mark the source line's first AnnotationNode with style 3, then with STYLE_PLAIN;
 * pointer moves and timer ticks hand the SourceNode at a row to moveItem; releasing the left
 * button pops the layer.
 */
package app.colorize;

import app.board.input.Layer;
import app.scroll.timeline.Position;
import app.text.core.LayoutNode;

final class AutoScrollTool extends Layer {
	private DetailsView box;
	private SourceNode source;
	private int originX;
	private int originY;
	private int wd;
	private int ht;
	int xp = 0;
	int yp = 0;
	private Position lookcac = new Position();
	private Position lookcac2 = new Position();

	@Override
	public void start() {
		box.getSkin().beginEdit();
		LayoutNode q = source.firstInLine();
		LayoutNode f = source.lastInLine();
		while (q instanceof AnnotationNode == false && q != f) {
			q = q.nextVisible();
		}
		if (q instanceof AnnotationNode) {
			box.markRange(q, 3);
		}
		box.revalidate();
	}

	@Override
	public void stop() {
		box.getSkin().endEdit();
		box.onAttach();
		LayoutNode selection = box.getSelectedCell();
		LayoutNode q = source.firstInLine();
		LayoutNode f = source.lastInLine();
		while (q instanceof AnnotationNode == false && q != f) {
			q = q.nextVisible();
		}
		if (q instanceof AnnotationNode) {
			var style = DetailsView.STYLE_PLAIN;
			box.markRange(q, style);
		}
		box.resetSelection();
		// Cells are marked again only if resetSelection kept the cell that was read before it.
		if (box.getSelectedCell() == selection) {
			box.markCellsSelected();
			box.revalidate();
		}
		box.applyPackageOrder();
	}

	@Override
	public void mouseMovedOrDragged(int xpi, int ypi, boolean shift, boolean ctrl) {
		int by = ypi;
		int bx = xpi;
		int px = bx - originX;
		int py = by - originY;
		xp = px;
		yp = py;

		boolean found = false;
		// Bounds are half-open and come from the constructor snapshot: with origin (100, 50) and
		// size 300 by 200, pointer (150, 60) selects at (50, 10), while y 250 or x 400 does not.
		if (by >= originY && by < (originY + ht)) {
			if (bx >= originX && bx < (originX + wd)) {
				selectAt(px, py);
				found = true;
			}
		}

		boolean disappeared = false;
		if (!found) {
			if (by >= originY && by < (originY + ht)) {
				disappeared = true;
			}
		}

		if (disappeared) {}
	}

	@Override
	public void releasedLeftMouseButton(int xpi, int ypi, boolean shift, boolean ctrl) {
		box.getSkin().popLayer();
	}

	@Override
	public void tick() {
		int px = xp;
		int py = yp;
		var bc = box.getSkin();
		py = bc.getOffset();
		// Integer division runs first, so a line height of 15 gives 7 * 5 = 35 pixels per tick.
		int ix = box.getMetrics().lineHeight / 2 * 5;
		// direction: -1 above the view, 1 below it, 0 inside
		var dy = 0;
		if (py < originY) {
			dy = -1;
		} else if (py >= originY + ht) {
			dy = 1;
		}
		var amount = ix * dy;
		if (amount == 0) {
			return;
		}
		box.smoothScrollTimed(amount, 50L);
		if (dy == -1) {
			selectAt(1, 1);
		} else if (dy == 1) {
			selectAt(1, ht - 1);
		}
	}

	/**
	 * Rows outside the view's current height are ignored. Otherwise the search starts at the row's
	 * last node, or at the node before the branch's isLast() when the row has none, and walks
	 * backwards to a SourceNode. If none lies above, it walks forwards from the first row. Finding
	 * source itself moves nothing.
	 */
	private void selectAt(int x, int y) {
		if (y < 0 || y > box.getHeight() - 1) {
			return;
		}
		var loc = box.locateRow(y, lookcac);
		LayoutNode n = loc.node;
		if (n == null) {
			n = box.getBranch().isLast().prevVisible();
		} else {
			n = n.lastInLine();
		}
		{
			var q = box.getBranch().resetRow();
			while (n != null && n instanceof SourceNode == false) {
				n = n.prevVisible();
			}
			if (n instanceof SourceNode == false) {
				n = q;
				while (n != null && n instanceof SourceNode == false) {
					n = n.nextVisible();
				}
			}
		}

		if (n instanceof SourceNode == false) {
			return;
		}

		if (n != source) {
			SourceNode web = (SourceNode) n;
			box.moveItem(source, web);
		}
	}

	public AutoScrollTool(DetailsView box, SourceNode source) {
		this.box = box;
		this.source = source;
		this.originX = this.box.getAbsoluteX();
		this.originY = this.box.getAbsoluteY();
		this.wd = this.box.getWidth();
		this.ht = this.box.getHeight();
		var bc = this.box.getSkin();
		if (bc == null) {
			return;
		}
		bc.addLayer(this);
	}
}
