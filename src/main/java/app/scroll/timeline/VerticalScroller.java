/*
 * Drags the host's vertical thumb. The constructor measures the header track and thumb and may
 * move the grab point to the thumb middle, which sets ignoreNext. It then builds thumbBounds, a
 * zone as tall as the track minus the thumb. Each later move maps y through computeOffset into a
 * delta for scrollBy. The button and window handlers pop the layer through release.
 */
package app.scroll.timeline;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.MoveTool;
import naja.awt.Rect;
import naja.awt.Toolkit2;

public class VerticalScroller extends Layer {
	
	protected final BaseTimelineView host;
	protected final Container2 view;
	
	protected final int origin;
	protected final int extent;
	
	private final int trackLength; // header height
	private final int thumbLength; // slider length
	private final Rect thumbBounds; // slider bounds
	
	private int offset;
	
	private boolean animated = false;

	private final boolean reversed;
	
	/**
	 * Set when the constructor moved the grab point; the next move event is dropped once and the
	 * flag cleared.
	 */
	protected boolean ignoreNext = false;
	
	/**
	 * The delta is relative to the host's current vertical scroll.
	 */
	private int positionToOffset(int position){
		
		int scroll = host.getScrollY();

		return computeOffset(position, thumbBounds, origin, extent, scroll);
		
	}
	
	// Maps a pointer position inside the thumb zone to a scroll delta
	static int computeOffset(int position, Rect thumbBounds, int origin, int extent, int scroll){
		
		int originY = origin;
		int extentY = extent;
		int zoneY = thumbBounds.y;	
		int thumbY = thumbBounds.height;
		
		int dy = 0;
		if (position < zoneY)
			dy = 0;
		else if (position > zoneY + thumbY)
			dy = thumbY;
		else
		 dy = position - zoneY;
		
		int delta = (int) ((float) dy / thumbY * (originY - extentY));

		return delta - scroll;
		
	}
		
	public void started() {
				
	}

	public void mouseMovedOrDragged(int x, int y, boolean control, boolean shift) {
		
		if (ignoreNext) {
			ignoreNext = false;
			return;
		}
		
		// Outside the zone, y scrolls only when below the zone end with scroll under
		// remainingY(extent) or above its start with scroll over 0; otherwise y is only recorded.
		if (!thumbBounds.containsPoint(x, y)) {
			
			int maxOffset = host.remainingY(extent);
			int offset = host.getScrollY();
			int refHeight = host.getY() + host.computeOffset(origin, extent, host.getScrollY(), trackLength);
			int refY = thumbBounds.y;
			
			if (!((y >= refY + thumbBounds.height && offset != maxOffset)
					|| (y <= refY && offset != 0))) {
				
				this.offset = y;
				
				return;
			}
	
		}
				
			this.offset = y;
				
				// scrollBy goes to smoothScrollY when reversed, else animateScroll.
				scrollBy(positionToOffset(this.offset));
				
			
	}

	public void tick() {
		
	}

	public void releasedLeftMouseButton(int x, int y, boolean control, boolean shift) {
			
			// A skin swap, or a release over the root group, ends the drag with start set.
			if(host.getSkin() != view
				|| view.findElementAt(x, y) == host.findRootGroup()) 
					release(true);
				
	}

	public void releasedRightMouseButton(int x, int y, boolean control, boolean shift) {
           
		if(isInactive()) {
			release(false);
			}
		
	}

	public void releasedLeftMouseButtonAlt(int x, int y, boolean control, boolean shift) {
            
		if(isInactive()) {
			release(false);
			}
		
	}

	public void exitedWindow(int x, int y, boolean control, boolean shift) {
		
		if(isInactive()) {
			release(false);
			}
				
	}
	
	public void pressedRightMouseButton(int x, int y, boolean control, boolean shift) {

			if(host.getSkin() != view
					|| view.findElementAt(x, y) == host.findRootGroup()) 
			release(true);
			
		
	}

	public void enteredWindow(int x, int y, boolean control, boolean shift) {
		
			if(host.getSkin() != view
				|| view.findElementAt(x, y) == host.findRootGroup()) 
			release(true);
		
	}
	
	/**
	 * Inactive when the skin changed or the view is neither ready, loaded nor active.
	 */
	private boolean isInactive() {
		
		if (host.getSkin() != view) {
			return true;
		}
		
		if (!view.isReady() && !view.isLoaded() && !view.isActive()) {
			return true;
		}
		
		return false;
	}
	
	private void release(boolean start) {
				
		// The top-of-stack check keeps a second release from popping another layer.
		if(view !=null && view.peekLayer() == this) view.popLayer(); 
		host.onAttach();
		this.view.onAfterPaint();
		
		// When animated, a MoveTool seeded with the view's depth and offset takes over.
		if (start && animated) {
			int fx = this.view.getDepth();
			int fy = this.view.getOffset();
			this.view.addLayer(new MoveTool(host.getParent2(), fx, fy));
		}
		
	}
	
	public void start() {
		
		view.getFirstElement();
		Toolkit2.getInstance().setCursor(view, 0x16);
	}

	public void stop() {
		
		view.getName();
		
		Toolkit2.getInstance().setCursor(view, 0);
	
	}

	private void scrollBy(int delta){
		if(reversed)
			host.smoothScrollY(delta);
		else
			host.animateScroll(delta);
		
	}
	
	private void scrollTo(int delta){
		if(reversed)
			host.smoothScrollReversed(delta);
		else
			host.animateScrollReversed(delta);
		
	}
	
	public VerticalScroller(Container2 view, BaseTimelineView host, int startPosition) {
		this(view, false, host, startPosition);
	}
	
	public VerticalScroller(Container2 view, boolean animated, BaseTimelineView host, int startPosition) {

		this.animated = animated;
		
		this.view = view;

		view.isFocusable();
		view.isHidden();
		view.onBeforePaint();
		
		this.host = host;
		this.offset = startPosition;

		host.getParent2().paintSkin();

		extent = host.getHeight();
		origin = host.getContentLength();
		
		trackLength = host.getHeaderView() != null ? host.getHeaderView().getHeight() : host.getHeight();
		thumbLength = host.computeScrollSize(origin, extent, trackLength);
		int refY = host.getHeaderView() != null ? host.getHeaderView().getY() : host.getY();
		// refThumbY is the thumb's top on screen: header top plus the offset for the current
		// vertical scroll.
		int refThumbY = refY + host.computeOffset(origin, extent, host.getScrollY(), trackLength);
		
		this.reversed = host.isPinned() || view.isLocked();
		
		// Jump pointer to thumb middle if outside thumb
		
		if (!(this.offset >= refThumbY && this.offset < refThumbY + thumbLength)
				&& host.canScrollDown()
				) {
			int fx = view.getDepth();
			int fy = refThumbY + thumbLength / 2;
			if (view.accepts(fx, fy)) {
				this.offset = fy;
				this.ignoreNext = true;
			}
		}
		
		int thumbX = Toolkit2.getInstance().getScreenWidth();
		int tx = -view.getMin();
		
		if (this.offset >= refThumbY && this.offset < refThumbY + thumbLength) {
		
			// Track 0..600, thumb 120 at 240 and press at 300 give a zone from 60 of height 480;
			// pressing 300 maps to dy 240, leaving the scroll in place.
			int ty = refY + (this.offset - refThumbY);
			
			this.thumbBounds = new Rect(tx, ty, thumbX, trackLength - thumbLength);
			
		} else {
			// A press still outside the thumb uses the track top and scrolls there at once.
			this.thumbBounds = new Rect(tx, refY, thumbX, trackLength - thumbLength);
			scrollBy(positionToOffset(this.offset));
			
		}
		
	}

}
