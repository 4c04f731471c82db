/*
 * Drags the host's horizontal thumb. The constructor measures the footer track and thumb and may
 * move the grab point to the thumb middle, which sets ignoreNext. It then builds thumbBounds, a
 * zone as wide as the track minus the thumb. Each later move maps x through computeOffset into a
 * delta for scrollTo. The button and window handlers pop the layer through release.
 */
package app.scroll.timeline;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.MoveTool;
import naja.awt.Rect;
import naja.awt.Toolkit2;

public class HorizontalScroller extends Layer {
	
	protected final BaseTimelineView host;
	protected final Container2 view;
	
	protected final int origin;
	protected final int extent;
	
	private final int trackLength;
	private final int thumbLength; // slider length
	private final Rect thumbBounds; // slider bounds
	
	private int offset;
	
	private boolean animated = false;

	private final boolean reversed;
	
	/**
	 * Set when the constructor repositions the grab point, so the next move event is dropped once.
	 */
	protected boolean ignoreNext = false;
	
	/**
	 * The delta is relative to the host's current horizontal scroll.
	 */
	private int positionToOffset(int position){
		
		int scroll = host.getScrollX();

		return computeOffset(position, thumbBounds, origin, extent, scroll);
		
	}
	
	// Maps a pointer position inside the thumb zone to a scroll delta
	static int computeOffset(int position, Rect thumbBounds, int origin, int extent, int scroll){
		int originY = origin;
		int extentY = extent;
		int zoneY = thumbBounds.x;	
		int thumbY = thumbBounds.width;
		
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
		
		// Outside the zone, the drag scrolls only if x is past the zone end with scroll below
		// remainingX(extent), or before the zone start with scroll above 0; otherwise x is
		// recorded.
		if (!thumbBounds.containsPoint(x, y)) {
			
			int maxOffset = host.remainingX(extent);
			int offset = host.getScrollX();
			int refY = host.getX() + host.computeOffsetX(origin, extent, host.getScrollX(), trackLength);
			int refHeight = thumbBounds.x;
			
			if (!((x >= refHeight + thumbBounds.width && offset != maxOffset)
					|| (x <= refHeight && offset != 0))) {
				
				this.offset = x;
				
				return;
			}
	
		}
				
			this.offset = x;
				
				// scrollTo goes to smoothScrollReversed when reversed, else animateScrollReversed.
				scrollTo(positionToOffset(this.offset));
				
				
	}

	public void tick() {
		
	}

	public void pressedRightMouseButton(int x, int y, boolean control, boolean shift) {
		// A skin swap, or a click on the root group, ends the drag, possibly handing over to
		// MoveTool.
		if(host.getSkin() != view
				|| view.findElementAt(x, y) == host.findRootGroup()) 
			release(true);
	}

	public void releasedLeftMouseButton(int x, int y, boolean control, boolean shift) {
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
		
		Container2 viewAgain = host.getSkin();
		
		if (view != viewAgain) {
			return true;
		}

		if (!view.isReady() && !view.isLoaded() && !view.isActive()) {
			return true;
		}

		return false;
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
	
	private void release(boolean start) {
		
		// Pops only when this layer is on top, then undoes the constructor's onBeforePaint with
		// onAfterPaint.
		if(view !=null && view.peekLayer() == this) view.popLayer(); 
		host.onAttach();
		this.view.onAfterPaint();
		
		if (start && animated) {
			int fx = this.view.getDepth();
			int fy = this.view.getOffset();
			this.view.addLayer(new MoveTool(host.getParent2(), fx, fy));
		}
	}
	
	public void start() {
		
		view.getFirstElement();
		Toolkit2.getInstance().setCursor(view, 0x17);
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
	
	public HorizontalScroller(Container2 view, BaseTimelineView host, int startPosition) {
		this(view, false, host, startPosition);
	}
	
	public HorizontalScroller(Container2 view, boolean animated, BaseTimelineView host, int startPosition) {

		this.animated = animated;
		
		this.view = view;

		view.isFocusable();
		view.isHidden();
		view.onBeforePaint();
		
		this.host = host;
		this.offset = startPosition;

		host.getParent2().paintSkin();
		
		extent = host.getWidth();
		origin = host.getContentBreadth();
		
		trackLength = host.getFooterView() != null ? host.getFooterView().getWidth() : host.getWidth();
		thumbLength = host.computeScrollSizeX(origin, extent, trackLength);
		int refY = host.getFooterView() != null ? host.getFooterView().getX() : host.getX();
		// refThumbY is the on-screen start of the thumb: track start plus the offset for the
		// current horizontal scroll.
		int refThumbY = refY + host.computeOffsetX(origin, extent, host.getScrollX(), trackLength);
		
		this.reversed = host.isPinned() || view.isLocked();
		
		// Jump pointer to thumb middle if outside thumb
		
		if (!(this.offset >= refThumbY && this.offset < refThumbY + thumbLength)
				&& host.canScrollRight()
				) {
			int fy = view.getOffset();
			int fx = refThumbY + thumbLength / 2;
			if (view.accepts(fx, fy)) {
				this.offset = fx;
				this.ignoreNext = true;
			}
		}
		
		int thumbY = Toolkit2.getInstance().getScreenHeight();
		int ty = -view.getMax();
		
		if (this.offset >= refThumbY && this.offset < refThumbY + thumbLength) {
		
			// Track 0..500, thumb 100 at 200 and press at 250 give a zone from 50 of width 400.
			// Pressing 250 then maps to dy 200, the thumb's current place.
			int tx = refY + (this.offset - refThumbY);
			
			this.thumbBounds = new Rect(tx, ty, trackLength - thumbLength, thumbY);
			
		} else {
			// A press still outside the thumb uses the track start and scrolls there immediately.
			this.thumbBounds = new Rect(refY, ty, trackLength - thumbLength, thumbY);
			scrollTo(positionToOffset(this.offset));
			
		}
		
	}

}
