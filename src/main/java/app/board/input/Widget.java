/*
 * Widgets form a tree in which siblings are the LinkedNode next/prev links and children start at
 * getFirstChild2. Only SceneNode instances report a parent, so every other widget acts as a root
 * for the upward walks. Preorder walks built on these links drive name lookup, and events either
 * bubble from a widget up through its ancestors or are broadcast down through its descendants. The
 * Unwrapped navigation looks through structural nodes (WidgetContainer and LeafNode), which also
 * paint nothing themselves. paintTree paints each non-structural node before its children and adds
 * up child offsets as it goes. The input hooks at the end are no-op defaults for subclasses, and
 * two of them forward to other hooks.
 */
package app.board.input;

import app.list.LinkedNode;
import naja.awt.Painter;
import naja.awt.Rect;

public abstract class Widget extends LinkedNode {

    public boolean isSelectable() {
        return false;
    }

    public final int getAbsoluteX() {
        // Adds up getOffsetX of this widget and of each ancestor below the root; the root counts
        // as 0 and its own offset is ignored. Example: a root, its child A with offset 10 and A's
        // child B with offset 5 give A 10 and B 15.
        Widget parent = getParent();
        return parent != null ?
                      parent.getAbsoluteX() + getOffsetX() :
                      0;
    }
    public final int getAbsoluteY() {
        // Same accumulation as getAbsoluteX, using the vertical offsets.
        Widget parent = getParent();
        return parent != null ? 
                      parent.getAbsoluteY() + getOffsetY() :
                      0;
    }

    /**
     * getX, getY, getWidth and getHeight form the box used by paintSkin and the intersection
     * tests. getOffsetX and getOffsetY give the position relative to the parent, which
     * getAbsoluteX and paintTree accumulate.
     */
    public abstract int getX();
    public abstract int getY();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getOffsetX();
    public abstract int getOffsetY();
    /**
     * A null skin makes paintSkin, and so the repaint step of refreshSkin, do nothing.
     */
    public abstract Container2 getSkin();
    public boolean isFocusable() {
        return false;
    }
    public boolean isVisible() {
        return true;
    }
    /**
     * A locked widget is not painted on its own: RepaintManager repaints the container's elements
     * over its area instead. False here; MarkerView and the scroll cells override it.
     */
    public boolean isLocked() {
        return false;
    }
    public final boolean isFocusableAndVisible() {
        // Both parts are read through overridable methods, so a subclass override of either one
        // changes this final check.
        return isFocusable() && isVisible();
    }

    // ------------------- misc ------------------
    
    public final boolean isStructural() {
        // Structural nodes are WidgetContainer and LeafNode instances: the Unwrapped navigation
        // looks through them, and paintSelf draws nothing for them.
        return this instanceof WidgetContainer ||
               this instanceof LeafNode;
    }
    public final boolean isLeaf() {
        // Narrower than isStructural: only LeafNode, not WidgetContainer.
        return this instanceof LeafNode;
    }
    // True if chunk is this widget or one of its ancestors.
    public final boolean setChunk( Widget chunk ) {
        // A null chunk returns false at once; otherwise the climb ends when getParent returns
        // null, so the cost grows with the depth of this widget.
        if ( chunk == null ) {
            return false;
        }
        Widget iter = this;
        while ( iter != null ) {
            if ( iter == chunk ) {
                return true;
            }
            iter = iter.getParent();
        }
        return false;
    }
    
    public final Widget getParent() {
        // Only a SceneNode has a parent: its container when one is set, otherwise getParent2. Any
        // other widget returns null and so ends every upward walk in this class.
        if ( this instanceof SceneNode ) {
            SceneNode sceneNode = (SceneNode) this;
            if ( sceneNode.getContainer() == null ) {
                return sceneNode.getParent2();
            }
            return sceneNode.getContainer();
        }
        return null;
    }

    // -------------------- find rootGroup ---------------
    public final Widget2 getRootGroup() {
        // Climbs to the topmost ancestor; if that top node is not a Widget2, the result is null
        // even though a top node exists.
        Widget iter = this;
        while ( iter.getParent() != null ) {
            iter = iter.getParent();
        }
        return iter instanceof Widget2 ? 
               (Widget2 ) iter :
               null;
    }

    /**
     * Same climb and Widget2 test as getRootGroup; findNamedFrom relies on this one.
     */
    public final Widget2 findRootGroup() {
        Widget iter = this;

        while ( iter.getParent() != null ) {
            iter = iter.getParent();
        }
        return iter instanceof Widget2 ? 
               (Widget2 ) iter :
               null;
    }

    // ----------------- named ---------------
    
    public String getName() {
        // With this default no name is set, so hasName never matches a widget that does not
        // override it.
        return null;
    }
    private boolean hasName( String name ) {
        // A null key or a null own name never matches; otherwise the comparison is a
        // case-sensitive equals.
        String name2 = getName();
        return name != null && name2 != null && name2.equals( name ); 
    }
    public final Widget findNamed( String name ) {
        // The walk starts just after the root group, so the root's own name is never tested.
        return findNamedFrom( name, null );
    }
    /**
     * Walks in preorder through getNextNode, starting after lastSeen when one is given and
     * otherwise after the root group, so the start node itself is never tested. Passing the
     * previous result back as lastSeen yields the next widget with the same name, and null once
     * none is left. Also returns null when this widget's top ancestor is not a Widget2.
     */
    public final Widget findNamedFrom( String key, Widget lastSeen ) {
        if ( key == null ) {
            return null;
        }
        Widget2 rootGroup = findRootGroup();
        if (rootGroup == null ) {
            return null;
        }
        Widget iter = lastSeen != null ? lastSeen :
                      rootGroup;
        
        Widget result = null;
        while ( iter != null ) {
            iter = iter.getNextNode();
            if ( iter != null ) {
                if ( iter.hasName( key ) ) {
                    result = iter;
                    break;
                }
            }
        }
        return result;
    }
    // Given root is not the start node.
    //
    public final static Widget findNamedIn( String key, 
                                            Widget2 root,
                                            Widget lastSeen ) {
        // Same preorder walk as findNamedFrom, but from the given root, without looking up this
        // widget's root group; a non-null lastSeen replaces root as the starting point.
        if ( key == null ) {
            return null;
        }
        if ( root == null ) {
            return null;
        }
        Widget iter = lastSeen != null ? lastSeen :
                      root;
        
        Widget result = null;
        while ( iter != null ) {
            iter = iter.getNextNode();
            if ( iter != null ) {
                if ( iter.hasName( key ) ) {
                    result = iter;
                    break;
                }
            }
        }
        return result;
    }
    // Searches the subtree below node; node itself is not checked.
    //
    public final static Widget findNextNamed( String key, Widget node ) {
        // Each step is bounded by getNextNodeWithin(node), so the walk stops once it would leave
        // node's subtree; it always returns the first match and cannot continue past it.
        if ( key == null ) {
            return null;
        }
        if ( node == null ) {
            return null;
        }
        Widget iter = node;
        
        Widget result = null;
        while ( iter != null ) {
            iter = iter.getNextNodeWithin( node );
            if ( iter != null ) {
                if ( iter.hasName( key ) ) {
                    result = iter;
                    break;
                }
            }
        }
        return result;
    }

    // -------------- event --------------

    public final void dispatchEvent( String event ) {
        // Bubbles the event with a null argument.
        dispatchEventUp( event, null );
    }
    public final void dispatchEventUp( String event, Object argument ) {
        // Starts at the parent, not at this widget. Each ancestor's handleEvent receives this
        // widget as sender, and the first ancestor that returns true stops the climb; a widget
        // with no parent reaches no handler.
        Widget parent = getParent();
        while ( parent != null ) {
            if ( parent.handleEvent( this, event, argument ) ) {
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Handle event, top to bottom.
     * Return true to stop broadcasting.
     */
    public final boolean broadcastEvent( String event, Object argument ) {
        // Depth-first: each child handles the event before its own subtree is visited. The sender
        // is always the widget whose child list is being walked, so grandchildren receive their
        // own parent rather than the widget that started the broadcast. A true from any handler
        // ends the whole broadcast and is returned to the caller.
        Widget iter = getFirstChild2();
        while ( iter != null ) {
            if ( iter.handleEvent( this, event, argument ) ) {
                return true;
            }
            if ( iter.broadcastEvent( event, argument ) ) {
                return true;
            }
            iter = iter.getNextSibling();
        }
        return false;
    }

    /**
     * Declines by default, so events keep bubbling or spreading past widgets that do not override
     * this.
     */
    public boolean handleEvent( Widget sender, String event, Object argument ) {
        return false;
    }
    
    // -------------------- tree navi -------------------------

    public final Widget getNextNodeWithin( Widget stop_node ) {
        // Preorder successor confined to stop_node's subtree: the first child, else the next
        // sibling, else the next sibling of the nearest ancestor below stop_node. Called on
        // stop_node itself, it returns the first child, or null when there is none, so it never
        // moves to stop_node's siblings. Example: stop_node S has leaf children A and B. From A it
        // returns B; from B the climb reaches S and returns null.
        Widget iter = getFirstChild2();
        if ( iter == null && this == stop_node ) {
            return null;
        }
        if ( iter == null ) {
            iter = getNextSibling();
        }
        if ( iter == null ) {
            iter = getParent();
            // The walk ends when it climbs back to stop_node, whether from the direct parent or
            // from a higher ancestor.
            if ( iter == stop_node ) {
                return null;
            }
            // Climbs past ancestors that have no next sibling; the loop halts on stop_node, so
            // siblings of stop_node are never used.
            while ( iter != null && iter != stop_node && iter.getNextSibling() == null ) {
                iter = iter.getParent();
            }
            if ( iter == stop_node ) {
                return null;
            }
            if ( iter != null ) {
                iter = iter.getNextSibling();
            }
        }
        return iter;
    }

    /** Returns the next node in preorder search. */
    public final Widget getNextNode() {
        // Unbounded form of getNextNodeWithin: after the last descendant it keeps climbing until
        // some ancestor has a next sibling, and it returns null only when none does. Example: root
        // R has children A and B, and A has child A1. R gives A, A gives A1, A1 gives B, and B
        // gives null when R has no next sibling.
        Widget iter = getFirstChild2();
        if ( iter == null ) {
            iter = getNextSibling();
        }
        if ( iter == null ) {
            iter = getParent();
            while ( iter != null && iter.getNextSibling() == null ) {
                iter = iter.getParent();
            }
            if ( iter != null ) {
                iter = iter.getNextSibling();
            }
        }
        return iter;
    }

    public final Widget getFirstChild2() {
        // WidgetContainer is tested before ContainerNode, so a class that is both takes its first
        // child from getFirstChild3; every other widget has no children.
        if (this instanceof WidgetContainer) {
            return ((WidgetContainer) this).getFirstChild3();
        }
        if (this instanceof ContainerNode) {
            return ((ContainerNode) this).getFirstChild();
        }
        return null;
    }
    
    public final Widget getLastChild2() {
        // Walks the whole sibling chain from the first child, so the cost grows with the number of
        // children; paintTree calls this once for every node.
        Widget child = getFirstChild2();
        if ( child == null ) {
            return null;
        }
        while ( child.getNextSibling() != null ) {
            child = child.getNextSibling();
        }
        return child;
    }
    public final Widget getNextSibling() {
        // The cast needs every LinkedNode in the sibling chain to be a Widget; any other node
        // makes it throw ClassCastException.
        return (Widget ) this.getNext();
    }
    public final Widget getPreviousSibling() {
        return (Widget ) this.getPrev();
    }

    final Widget getInnerChildOrSelf() {
        // A structural widget yields its first unwrapped child, which may be null; a
        // non-structural widget yields that child, or itself when it has none.
        Widget leaf_child_unwrapped = getFirstChildUnwrapped();
        if ( isStructural() ) {
            return leaf_child_unwrapped;
        }
        return leaf_child_unwrapped != null ?
                 leaf_child_unwrapped : this;
    }

    public final Widget getFirstChildUnwrapped() {
        // Follows first children down through structural nodes and returns the first
        // non-structural one. If a structural first child has no children, the result is null
        // rather than that child's next sibling.
        Widget child = getFirstChild2();
        if ( child != null && child.isStructural() ) {
            return child.getFirstChildUnwrapped();
        }
        return child;
    }
    public final Widget getLastChildUnwrapped() {
        // Mirror of getFirstChildUnwrapped that follows last children instead.
        Widget child = getLastChild2();
        if ( child != null && child.isStructural() ) {
            return child.getLastChildUnwrapped();
        }
        return child;
    }
    public final Widget getNextSiblingUnwrapped() {
        // Takes the next sibling if there is one. Otherwise it climbs through structural ancestors
        // that have no next sibling and takes the next sibling of the first one that has one. A
        // structural result with children is then replaced by its first unwrapped child.
        Widget lastUnwrapped = getNextSibling();
        if ( lastUnwrapped == null ) {
            Widget iter = getParent();
            while ( iter != null && 
                    iter.isStructural() && 
                    iter.getNextSibling() == null ) 
            {
                iter = iter.getParent();
            }
            // A non-structural ancestor is itself the next node.
            if ( iter == null || !iter.isStructural() ) {
                lastUnwrapped = iter;
            } else {
                lastUnwrapped = iter.getNextSibling();
            }
        }
        if ( lastUnwrapped != null && 
             lastUnwrapped.isStructural() &&
             lastUnwrapped.getFirstChild2() != null ) 
        {
            return lastUnwrapped.getFirstChildUnwrapped();
        }
        return lastUnwrapped;
    }

    public final Widget getPreviousSiblingUnwrapped() {
        // A non-structural widget with children steps into its own last unwrapped child first, so
        // the backward walk visits a node's content before earlier siblings. Otherwise it takes
        // the previous sibling, or climbs through any ancestors, structural or not, that lack one,
        // and takes the first previous sibling found. A structural result with children is
        // replaced by its last unwrapped child.
        if ( !isStructural() && getFirstChild2() != null ) {
            return getLastChildUnwrapped();
        }
        Widget lastUnwrapped = getPreviousSibling();
        if ( lastUnwrapped == null ) {
            Widget iter = getParent();
            while ( iter != null && 
                    iter.getPreviousSibling() == null ) 
            {
                iter = iter.getParent();
            }
            lastUnwrapped = iter == null ?
                            iter : iter.getPreviousSibling();
        }
        if ( lastUnwrapped != null && 
             lastUnwrapped.isStructural() && 
             lastUnwrapped.getFirstChild2() != null ) 
        {
            return lastUnwrapped.getLastChildUnwrapped();
        }
        return lastUnwrapped;
    }

    // ------------------- paint methods ----------------------

    public final void paintSelfClipped( Painter g, 
                                        int previousX,
                                        int previousY,
                                        Rect clip ){
        // Unpacks the clip rectangle's fields into the separate arguments of paintSelf.
        paintSelf( g, previousX, previousY, clip.x, clip.y, clip.width, clip.height );
    }

    public final void paintSelf( Painter g, int previousX, int previousY,
                                 int clipX, int clipY, int clipWidth, int clipHeight ) { 
        // Structural nodes draw nothing. The instanceof chain makes only one call: ContainerNode
        // gets onBeforePaint, else SceneNode gets paint, else Widget2 gets paint, so a class that
        // matches several takes the first branch. Any other widget draws nothing.
        if ( isStructural() ) {
            return;
        }
        
        if ( this instanceof ContainerNode ) {
            ContainerNode inner_iter = (ContainerNode ) this;
            inner_iter.onBeforePaint( g, previousX, previousY, clipX, clipY, clipWidth, clipHeight );
        } else if ( this instanceof SceneNode ) {
            SceneNode inner_iter = (SceneNode ) this;
            inner_iter.paint( g, previousX, previousY, clipX, clipY, clipWidth, clipHeight );
        } else if ( this instanceof Widget2 ) {
            Widget2 inner_iter = (Widget2 ) this;
            inner_iter.paint( g, previousX, previousY, clipX, clipY, clipWidth, clipHeight );
        }
    }

    public final void paintTreeClipped( Painter g, int previousX, int previousY, Rect clip ){
        // Same unpacking as paintSelfClipped, for the whole subtree.
        paintTree( g, previousX, previousY, clip.x, clip.y, clip.width, clip.height );
    }
    public final void paintTree( Painter g, int previousX, int previousY, 
                                 int clipX, int clipY, int clipWidth, int clipHeight ){
        // A widget is painted before its children. Each child's origin is the parent's origin plus
        // the child's offset, and the clip is passed on unchanged. Example: painting a root at (0,
        // 0), with a child at offset (10, 4) whose own child has offset (3, 3), paints that last
        // node at (13, 7).
        if ( !isStructural() ) {
            paintSelf( g, previousX, previousY, clipX, clipY, clipWidth, clipHeight );
        }
        
        // Children are painted from last to first.
        Widget child = getLastChild2();
        // Going backwards through the siblings means the first child is painted last.
        while ( child != null ) {
            child.paintTree( g, 
                             previousX + child.getOffsetX(),
                             previousY + child.getOffsetY(),
                             clipX,
                             clipY,
                             clipWidth,
                             clipHeight );
            child = child.getPreviousSibling();
        }
    }
    /** Does nothing when there is no skin. */
    public final void paintSkin() {
        // Repaints this widget's own getX, getY, getWidth and getHeight box through
        // RepaintManager.repaintComponentArea.
        if ( getSkin() == null ) {
            return;
        }
        RepaintManager.repaintComponentArea(
                this, this.getX(), this.getY(), this.getWidth(), this.getHeight() );
    }
    /** 
     * Re-layout inner nodes then paint skin. 
     */
    public final void refreshSkin() {
        // Layout comes first, so the children are placed before the area is repainted; the
        // available size is this widget's current width and height.
        if ( this instanceof ContainerNode) {
            ContainerNode group = (ContainerNode ) this;
            group.layoutChildren( getWidth(), getHeight() );
        }
        paintSkin();
    }
    /** 
     * Re-layout child if this is ContainerNode.
     * Note this does not call paintSkin()
     */
    public final void syncCanvasSize() {
        // Passes this widget's own width and height to layoutChildren; widgets that are not a
        // ContainerNode are left untouched.
        if ( this instanceof ContainerNode) {
            ContainerNode group = (ContainerNode ) this;
            group.layoutChildren( getWidth(), getHeight() );
        }
    }

    public final boolean intersectsOwnBounds() {
        // Tests this widget's getX, getY, getWidth and getHeight box against the nodes reached
        // backwards by getPreviousSiblingUnwrapped.
        return intersectsPreceding(new Rect(getX(), getY(), getWidth(), getHeight()));
    }

    /**
     * Check if any node preceding this one intersects with the clip rect.
     */
    public final boolean intersectsPreceding(Rect clip) {
        // Walks backwards through getPreviousSiblingUnwrapped, which descends into earlier
        // siblings and climbs to the earlier siblings of ancestors. It returns true at the first
        // box that meets clip, and false once the walk runs out.
        Widget iter = getPreviousSiblingUnwrapped();
        while ( iter != null ) {
            if (Rect.intersects(iter.getX(), iter.getY(),
                    iter.getWidth(), iter.getHeight(), clip)) {
                return true;
            }
            iter = iter.getPreviousSiblingUnwrapped();
        }
        return false;
    }

    // ------------------- location -------------------------

    public void onChildMouseClicked( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildMousePressed( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    /**
     * By default a child's release counts as a click on this widget: it calls this widget's
     * onMouseClicked with the same arguments and ignores which child it was.
     */
    public void onChildMouseReleased( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {
        onMouseClicked( button, clickCount, isSelected, hasControl );
    }
    public void onChildMouseDragged( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    /**
     * By default the reorder is reported as a drag of prev through onChildMouseDragged; target is
     * not passed on.
     */
    public void onChildReordered( Widget prev, Widget target, int button, int clickCount, boolean isSelected, boolean hasControl ) {
        onChildMouseDragged( prev, button, clickCount, isSelected, hasControl );
    }
    public void onChildMouseMoved( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildMouseEntered( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildMouseExited( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildMouseWheel( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onChildKeyPressed( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildKeyReleased( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildKeyTyped( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onChildFocusGained( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildFocusLost( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onChildDoubleClick( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildHoverStart( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildHoverEnd( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildDragEnd( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildDragStart( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onChildScrolled( Widget child, int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onLocationChanged( int button, int clickCount ) {}
    public void onChildLocationChanged( Widget child, int button, int clickCount ) {}
    public void onMousePressed( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onMouseReleased( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onScrolled( int button, int clickCount, int distance ) {}
    public void onChildResized( Widget child, int button, int clickCount, int dimension) {}

    public void onMouseClicked( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onMouseDragged( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onMouseMoved( int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onMouseEntered( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onMouseExited( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onMouseWheel( int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onKeyPressed( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onKeyReleased( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onKeyTyped( int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onFocusGained( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onFocusLost( int button, int clickCount, boolean isSelected, boolean hasControl ) {}

    public void onDoubleClick( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onHoverStart( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onHoverEnd( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onDragEnd( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
    public void onDragStart( int button, int clickCount, boolean isSelected, boolean hasControl ) {}
}
