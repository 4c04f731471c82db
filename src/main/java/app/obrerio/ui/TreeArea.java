/*
 * Result tree view for GrepResultsPanel built on CompositeView with a ViewportScriptBuilder.
 * insertNode swaps everything between the content's bounds for a new canvas, turns ChainNode
 * markers into OverflowRules and scrolls to the start; the constructor applies the same marker
 * swap to the scope root. onItemShown sends marker nodes to applyMode at their bottom-right corner
 * and other nodes to applyLayout, then selects all and refreshes the help line unless this view is
 * already the handler and the node is an ordinary one.
 */
package app.obrerio.ui;

import app.board.input.Bounds;
import app.diagram.nodes.CompositeView;
import app.list.ListOps;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.ui.style.FontSet;
import app.view.JovView;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;

/**
 * Result tree view used in GrepResultsPanel.
 **/

public class TreeArea extends CompositeView {

  public final GrepResultsPanel host;

  public final String getName() {
    return title;
  }

  // swaps every ChainNode marker for an OverflowRule
  private final void replaceMarkers(LayoutNode at) {
    // After a swap, at is the new OverflowRule, so the walk resumes from it; each ChainNode must
    // have a previous node to insert after.
    while (at != null) {
      if (at instanceof ChainNode) {
        LayoutNode prev = at.prevNode();
        ListOps.unlink(at);
        at = new OverflowRule();
        ListOps.insertAfter(prev,at);
      }
      at = at.nextVisible();
    }
  }

  // replaces everything between the container's bounds with canvas
  public final void insertNode(LayoutNode canvas) {
    Branch content = getBranch();
    LayoutNode start = content.resetRow();
    LayoutNode end = content.isLast();
    // Removes from the first inner node to the last only when something lies between the bounds;
    // an empty range is left alone.
    if (start.nextNode() != end) ListOps.removeRange(start.nextNode(),end.prevNode());

    ListOps.insertAfter(start,canvas);

    // The walk starts at the start bound and runs to the end of the visible chain, so markers in
    // the new canvas are swapped too.
    replaceMarkers(start);
    moveTo(false,0);
  }

  public void onItemShown(LayoutNode a, int x, int y, int w, int h) {
    boolean ontop = (EditorFacade.currentHandler() == this);

    // Marker nodes place the caret at the far corner of their box, x+w and y+h.
    if (a instanceof ChainNode || a instanceof OverflowRule)
      EditorFacade.applyMode(this,x+w,y+h);
    else
      EditorFacade.applyLayout(a,this,w,w,h);

    // Equivalent to not ontop or a marker node: a non-handler view always selects all, the current
    // handler only for markers.
    if (!ontop || ontop && (a instanceof ChainNode || a instanceof OverflowRule)) {
      EditorFacade.selectAll();
      ((JovView)findRootGroup()).delegate.refreshHelpLine();
    }
  }

  // a press in the empty field (it has no node there) puts the caret in it
  protected void onRangeInserted(int min, int max) {
    EditorFacade.applyMode(this,min,max);
  }

  public void measure(Bounds k1) {
    int w = getWidth();
    int h = getMetrics().lineHeight;

    int w2 = 15*getMetrics().charWidth;
    if (w < w2) w = w2;

    // Minimum width 15 characters and height fixed to one line, the same limits TextArea uses.
    k1.setAll(15*getMetrics().charWidth,getMetrics().lineHeight,w,h,Integer.MAX_VALUE,h);

  }

  private final String title;

  public TreeArea(GrepResultsPanel b, String title, ColorSpec spec, CompositeView.ViewContainer scopeRoot, FontSet views) {
    super(Styler.createStyles(spec),spec,scopeRoot,views,
      new ViewportScriptBuilder(b));

    this.title = title;
    host = b;
    replaceMarkers(scopeRoot.resetRow());
  }
}
