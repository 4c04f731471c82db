/*
 * Browser node action bound to one class-tree node. When run, it reports a SELECTED_Ti event
 * carrying that node. The event goes to the view's listener if one is set, and otherwise up the
 * view's event chain.
 */
package app.gate.ui;

import app.query.ClassTreeBuilder;
import app.view.BrowserWindow;
import app.view.PageNode;

class SelectAction extends BrowserWindow.NodeAction {
  private final HierarchyView outer;
  private final ClassTreeBuilder.Node gate;

  public void onOwn(BrowserWindow page) {
    if (outer.listener != null) {
      outer.listener.handleEvent(outer, "SELECTED_Ti", this.gate);
    } else {
      outer.dispatchEventUp("SELECTED_Ti", this.gate);
    }
  }

  SelectAction(HierarchyView outer, ClassTreeBuilder.Node gate, PageNode page) {
    super(page);
    this.gate = gate;
    this.outer = outer;
    attach(outer, page);
  }

  private final void attach(HierarchyView view, PageNode wire) {
  }
}
