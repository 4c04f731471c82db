package app.gate.ui;

import app.list.ListOps;
import app.query.ClassTreeBuilder;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.AbstractLink;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.tree.draw.Pin;

public class GateWrapper extends ConstantNode {
  public final ClassTreeBuilder.Node source;

  /**
   * True only when a preceding Pin exists and it has a first child.
   */
  public final boolean hasFlagTwo() {
    Pin pin = detach();
    if (pin == null) {
      return false;
    } else if (pin.findFirstChild() != null) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean hasFlagFour() {
    Pin pin = detach();
    return (pin == null) ? false : pin.isVisible();
  }

  public final void insert(HierarchyView view) {
    insert(view, true);
  }

  /**
   * With an owned Pin the wires are linked and the view must be a BaseTimelineView or the cast
   * fails; otherwise rows are placed after this node and it is selected. Nothing happens without a
   * Pin.
   */
  public final void insert(HierarchyView view, boolean refresh) {
    LayoutNode last = lastInLine();
    last.nextNode();
    Pin pin = detach();
    if (pin == null) {
      return;
    }
    Pin firstChild = pin.findFirstChild();
    if (firstChild != null) {
      linkWires((BaseTimelineView) view);
    } else {
      placeAfter(view);
      view.onGateChanged(this);
    }

    if (refresh) {
      view.reloadView();
    }
  }

  /**
   * Removes the layout nodes between the first child's first and the root's last node, keeping
   * AbstractLink endpoints, then rescrolls to the current scroll value.
   */
  final void linkWires(BaseTimelineView timeline) {
    Pin left = detach();
    if (left == null) {
      return;
    }
    Pin firstChild = left.findFirstChild();
    Pin right = left.findSubtreeEnd();
    if (firstChild == null || right == null) {
      return;
    }
    LayoutNode start = firstChild.firstInLine();
    LayoutNode stop = right.lastInLine();
    if (start instanceof AbstractLink) {
      start = start.nextNode();
    }
    if (stop instanceof AbstractLink) {
      stop = stop.prevNode();
    }

    ListOps.removeRange(start, stop);
    timeline.moveTo(false, timeline.getScrollY());
  }

  /**
   * Assumes a preceding Pin exists, since detach() is dereferenced without a null check.
   */
  private void placeAfter(HierarchyView view) {
    view.resetSelection();
    LayoutNode layout = this;
    Pin pin = detach().getNextBar();
    // Walks forward over consecutive linked bars so insertion starts after the whole linked run.
    if (pin != null && pin.hasLink()) {

      while (pin.getNextBar() != null && pin.getNextBar().hasLink()) {
        pin = pin.getNextBar();
      }

      layout = pin;
    }

    LayoutNode node = layout.lastInLine();
    // A trailing TailLink is stepped over so new rows go before it.
    if (node instanceof TailLink) {
      node = node.prevNode();
    }
    LayoutNode last = node.nextNode();
    view.buildSubtree(last, detach(), source);
    int gap = view.getMetrics().lineHeight;
    Position self = view.findFirstFor(this);
    Position targetPos = view.findFirstFor(detach().findLastChild());
    int min = self.offsetY;
    int wantY = targetPos.offsetY + gap;
    int top = view.getScrollY();
    int height = view.getHeight();
    // scroll down so the inserted rows show, but never past this node
    int newY = top;
    // Example: top 100, height 200, wantY 290, gap 20 gives newY 110, capped at this node's
    // offsetY.
    if (wantY + gap > top + height) {
      newY = wantY + gap - height;
      if (newY > min) {
        newY = min;
      }
    }
    view.moveTo(false, newY);
  }

  /**
   * Walks backwards from this node and returns the nearest Pin, this node included; null when no
   * Pin precedes it.
   */
  public final Pin detach() {
    for (LayoutNode node = this; node != null; node = node.prevNode()) {
      if (node instanceof Pin) {
        return (Pin) node;
      }
    }
    return null;
  }

  /**
   * Same test as hasFlagTwo: a preceding Pin that has a first child.
   */
  public final boolean clearActive() {
    Pin pin = detach();
    return (pin != null) ? (pin.findFirstChild() != null) : false;
  }

  public GateWrapper(ClassTreeBuilder.Node source) {
    super(source.cls.asType());
    this.source = source;
  }
}
