/*
 * Widget that owns a list of scene nodes laid over its whole area. Nodes are added at the front of
 * the list and stamped with this widget as owner and no container, so their positions count from
 * the widget itself. Painting walks from last to first, so the head is drawn on top. Each size
 * change stretches every child to the full widget, and measuring merges the Bounds of all children
 * into one.
 */
package app.board.input;

import app.list.ListOps;
import naja.awt.Dimension2;
import naja.awt.Painter;
import naja.awt.Rect;

/**
 * A widget with a children list
 */
public abstract class WidgetContainer extends Widget2 {
   private SceneNode firstChild;
   private SceneNode pendingChild = null;
   private int tempX = 0;
   private int tempY = 0;
   private Bounds scratchBounds = new Bounds();

   /**
    * Precondition: node is non-null, since the tail search dereferences it. The chain from node
    * through its next siblings is moved ahead of the existing children with its order kept, using
    * the same tail-first walk as ContainerNode.prependChild.
    */
   public final void appendChild(SceneNode node) {
      SceneNode tail;
      for (tail = node; tail.getNextSibling2() != null; tail = tail.getNextSibling2()) {
      }

      SceneNode current = tail;

      while (current != null) {
         SceneNode previous = current.getPreviousSibling2();
         ListOps.unlink(current);
         ListOps.insertBefore(this.firstChild, current);
         this.firstChild = current;
        // Direct children get a null container, so their absolute position is their own offset.
        attachChild(current,this,null);
         current = previous;
      }

   }

   private void attachChild(SceneNode node, WidgetContainer  owner, ContainerNode parent) {
      node.parent = owner;
      node.container = parent;
      if (node instanceof ContainerNode) {
         SceneNode _child = ((ContainerNode) node).getFirstChild();
         while (_child != null) {
            attachChild(_child, owner, (ContainerNode)node);
            _child = _child.getNextSibling2();
         }
      }
   }

   public final SceneNode getFirstChild3() {
      return this.firstChild;
   }

   public final SceneNode getLastChild3() {
      if (this.firstChild == null) {
         return null;
      } else {
         SceneNode last;
         for (last = this.firstChild; last.getNextSibling2() != null; last = last.getNextSibling2()) {
         }

         return last;
      }
   }


   public final void paint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      for (SceneNode child = this.getLastChild3();
           child != null; child = child.getPreviousSibling2()) {
         // Uses absolute offsets; for a direct child these equal its own offset.
         int _x = x + child.getAbsoluteX2();
         int _y = y + child.getAbsoluteY2();
         if (Rect.intersects(clipX, clipY, clipWidth, clipHeight, _x, _y, child.getWidth(), child.getHeight())) {
            child.paint(painter, _x, _y, clipX, clipY, clipWidth, clipHeight);
         }
      }
   }

   /**
    * The parameters are ignored and the stored new size is used instead. Every child is placed at
    * 0,0 with the full width and height, which also triggers the child's own layout.
    */
   public final void onSizeChanged(int newWidth, int newHeight) {
      int w = this.getWidth();
      int h = this.getHeight();

      for (SceneNode child = this.getLastChild3(); child != null; child = child.getPreviousSibling2()) {
         child.setBounds(0, 0, w, h);
      }

   }

   public final void measure(Bounds bounds) {
      computeBounds(bounds);
   }

   /**
    * Children are combined by the tightest rule: the largest preferred and minimum sizes and the
    * smallest maximum. Children with prefX 30 and 50 and maxX 100 and 80 give prefX 50 and maxX
    * 80. With no children the result stays 0,0,0,0 with MAX_VALUE for both maxima, and any seed in
    * bounds is overwritten.
    */
   public final Bounds computeBounds(Bounds bounds) {
      bounds.prefX = 0;
      bounds.prefY = 0;
      bounds.minX = 0;
      bounds.minY = 0;
      bounds.maxX = Integer.MAX_VALUE;
      bounds.maxY = Integer.MAX_VALUE;
      Bounds childBounds = new Bounds();

      for (SceneNode child = this.getLastChild3(); child != null; child = child.getPreviousSibling2()) {
         child.measure(childBounds);
         int value;
         if ((value = childBounds.prefX) > bounds.prefX) {
            bounds.prefX = value;
         }

         if ((value = childBounds.prefY) > bounds.prefY) {
            bounds.prefY = value;
         }

         if ((value = childBounds.minX) > bounds.minX) {
            bounds.minX = value;
         }

         if ((value = childBounds.minY) > bounds.minY) {
            bounds.minY = value;
         }

         if ((value = childBounds.maxX) < bounds.maxX) {
            bounds.maxX = value;
         }

         if ((value = childBounds.maxY) < bounds.maxY) {
            bounds.maxY = value;
         }
      }

      return bounds;
   }

   /**
    * Built from the merged minimum sizes.
    */
   public final Dimension2 getPreferredSize() {
      Bounds bounds = this.computeBounds(new Bounds());
      return new Dimension2(bounds.minX, bounds.minY);
   }

   /**
    * Each of these getters runs a full measure pass; getMinX and getMinY return the merged
    * preferred values, and getMaxX and getMaxY return the merged minimums.
    */
   public final int getMinX() {
      return this.computeBounds(new Bounds()).prefX;
   }

   public final int getMinY() {
      return this.computeBounds(new Bounds()).prefY;
   }

   public final int getMaxX() {
      return this.computeBounds(new Bounds()).minX;
   }

   public final int getMaxY() {
      return this.computeBounds(new Bounds()).minY;
   }

   public final int getMaxWidth() {
      return this.computeBounds(new Bounds()).maxX;
   }

   public final int getMaxHeight() {
      return this.computeBounds(new Bounds()).maxY;
   }

}
