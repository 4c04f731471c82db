/*
 * Routes pointer and focus events to the layout node under the pointer, which is tracked in one
 * reused Position. Each handler first has the view resolve the pointer into pos, which holds the
 * node and its offsets. On a hit it calls a method on that node with the pointer made relative to
 * the node's offsets; on a miss it passes the raw coordinates to a view range callback. Some
 * handlers record the hit node in prevNode or nextNode, and later handlers call the node only when
 * that same node is hit again, so the order of events decides which branch runs.
 */
package app.scroll.timeline;

import app.board.input.Container2;
import app.text.core.LayoutNode;
import naja.awt.Point2;

final class CaretMover {
  /**
   * Output slot that every handler passes to findItemAtWithin, so after each event it holds the
   * node last hit (or null) and that node's offsets.
   */
  private final Position pos;
  private final BaseTimelineView view;
  /**
   * Set by mouseDragged, doubleClick and contextPressed. mouseExited, mouseClicked, dragEnded,
   * dragStarted, contextReleased and secondaryClick call the node only when the node they hit
   * equals this one.
   */
  private LayoutNode prevNode;
  /**
   * Set by mouseClicked, dragStarted and secondaryClick. mouseMoved, hoverStarted and longPress
   * call the node only when the node they hit equals this one.
   */
  private LayoutNode nextNode;
  private final Position spare;
  private final Point2 size;
  private final Position result;

  /**
   * Returns the same result object on every call, so a reference the caller keeps changes at the
   * next snapshot; copy it with Position.copyFrom if it must last.
   */
  final Position snapshot() {
    result.assign(pos.node, pos.offsetX, pos.offsetY);
    return result;
  }

  /**
   * Replays a press at the skin's current location. Nothing happens while the view or its skin is
   * null.
   */
  final void refreshPosition() {
    if (view == null) {
      return;
    }
    Container2 footer = view.getSkin();
    if (footer == null) {
      return;
    }
    // The beginEdit/endEdit pair runs before the closed and open flags are read, so the flags come
    // from the skin's state after that pair.
    footer.beginEdit();
    footer.endEdit();
    boolean selecting = footer.isClosed();
    boolean force = footer.isOpen();
    // Depth and offset are made relative to the view by subtracting its position: a depth of 150
    // with a view x of 40 gives px 110.
    mousePressed(footer.getDepth() - view.getX(),
              footer.getOffset() - view.getY(), selecting, force);
  }

  /**
   * A release is handled exactly as a press: the caret is re-resolved and the node transitions are
   * replayed.
   */
  public void mouseReleased(int px, int py, boolean selecting, boolean force) {
    mousePressed(px, py, selecting, force);
  }

  public void focusChanged(boolean selecting, boolean force) {
    // Detaches and exits the current node with a null successor, then clears the node so a second
    // call does nothing.
    if (pos.node != null) {
      view.onItemDetached(pos.node);
      pos.node.exit(view, null, pos.offsetX, pos.offsetY);
    }
    pos.node = null;
  }

  /**
   * Compares the node under the pointer before and after resolving it and turns the difference
   * into enter, exit or stay calls on the nodes. The last two arguments to enter and stay are the
   * pointer relative to the node, px minus offsetX and py minus offsetY.
   */
  public void mousePressed(int px, int py, boolean selecting, boolean force) {
    LayoutNode oldCaret = pos.node;
    // The old offsets are saved because findItemAtWithin overwrites pos on the next line.
    int ow = pos.offsetX;
    int oh = pos.offsetY;
    view.findItemAtWithin(px, py, pos);
    LayoutNode newCaret = pos.node;
    if (oldCaret == null && newCaret == null) {
      return;
    }
    // Pointer moved from empty space onto a node: the node is centred and then entered.
    if (oldCaret == null && newCaret != null) {
      view.setCenter(newCaret);
      newCaret.enter(view, pos.offsetX, pos.offsetY,
                     px - pos.offsetX, py - pos.offsetY);
    } else if (oldCaret != null && newCaret == null) {
      view.onItemDetached(oldCaret);
      oldCaret.exit(view, null, ow, oh);
    } else if (oldCaret != newCaret) {
      view.onItemDetached(oldCaret);
      view.setCenter(newCaret);
      oldCaret.exit(view, newCaret, pos.offsetX, pos.offsetY);
      newCaret.enter(view, pos.offsetX, pos.offsetY,
                     px - pos.offsetX, py - pos.offsetY);
    } else {
      newCaret.stay(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                    py - pos.offsetY);
    }
  }

  public void mouseDragged(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null) {
      pos.node.leave(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                     py - pos.offsetY);
    } else {
      // Miss: the view gets the raw pointer coordinates, not node-relative ones.
      view.onRangeInserted(px, py);
    }
    // Records the hit, or null on a miss, for the handlers that compare against prevNode.
    prevNode = pos.node;
  }

  public void mouseEntered(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null) {
      pos.node.moveForward(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                           py - pos.offsetY);
    } else {
      view.onRangeRemoved(px, py);
    }
  }

  public void mouseExited(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    // The node is called only when the same node that was recorded in prevNode is hit again;
    // otherwise, including on any miss, the view callback runs.
    if (pos.node != null && pos.node == prevNode) {
      pos.node.moveBackward(view, pos.offsetX, pos.offsetY,
                            px - pos.offsetX, py - pos.offsetY);
    } else {
      view.onRangeChanged(px, py);
    }
  }

  public void mouseClicked(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == prevNode) {
      pos.node.release(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                       py - pos.offsetY);
    } else {
      view.onRangeMoved(px, py);
    }
    // Records this hit for mouseMoved, hoverStarted and longPress, which compare against nextNode.
    nextNode = pos.node;
  }

  public void mouseMoved(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == nextNode) {
      pos.node.advanceBackward(view, pos.offsetX, pos.offsetY,
                               px - pos.offsetX, py - pos.offsetY);
    } else {
      view.onRangeFilled(px, py);
    }
  }

  public void doubleClick(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null) {
      pos.node.climb(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                     py - pos.offsetY);
    } else {
      view.onRangeInserted(px, py);
    }
    prevNode = pos.node;
  }

  public void hoverEnded(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null) {
      pos.node.descend(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                       py - pos.offsetY);
    } else {
      view.onRangeRemoved(px, py);
    }
  }

  public void dragEnded(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == prevNode) {
      pos.node.moveBackward(view, pos.offsetX, pos.offsetY,
                            px - pos.offsetX, py - pos.offsetY);
    } else {
      view.onRangeChanged(px, py);
    }
  }

  public void dragStarted(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == prevNode) {
      pos.node.endOf(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                     py - pos.offsetY);
    } else {
      view.onRangeMoved(px, py);
    }
    nextNode = pos.node;
  }

  public void hoverStarted(int px, int py, boolean selecting,
                           boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == nextNode) {
      pos.node.startOf(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                       py - pos.offsetY);
    } else {
      view.onRangeFilled(px, py);
    }
  }

  public void contextPressed(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null) {
      pos.node.raise(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                     py - pos.offsetY);
    } else {
      view.onRangeInserted(px, py);
    }
    prevNode = pos.node;
  }

  public void tripleClick(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null) {
      pos.node.lower(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                     py - pos.offsetY);
    } else {
      view.onRangeRemoved(px, py);
    }
  }

  public void contextReleased(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == prevNode) {
      pos.node.moveBackward(view, pos.offsetX, pos.offsetY,
                            px - pos.offsetX, py - pos.offsetY);
    } else {
      view.onRangeChanged(px, py);
    }
  }

  public void secondaryClick(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == prevNode) {
      pos.node.extendForward(view, pos.offsetX, pos.offsetY,
                             px - pos.offsetX, py - pos.offsetY);
    } else {
      view.onRangeMoved(px, py);
    }
    nextNode = pos.node;
  }

  public void longPress(int px, int py, boolean selecting, boolean force) {
    view.findItemAtWithin(px, py, pos);
    if (pos.node != null && pos.node == nextNode) {
      pos.node.extendBack(view, pos.offsetX, pos.offsetY, px - pos.offsetX,
                          py - pos.offsetY);
    } else {
      view.onRangeFilled(px, py);
    }
  }

  /**
   * Position objects are created once here and reused for every event, so handlers allocate
   * nothing.
   */
  CaretMover(BaseTimelineView view) {
    this.view = view;
    this.pos = new Position();
    this.spare = new Position();
    this.size = new Point2(0, 0);
    this.result = new Position();
  }
}
