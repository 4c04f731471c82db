/*
 * Turns a wheel delta into one timed vertical scroll of the host. The constructor records the
 * starting delta and the host's maximum vertical scroll. keyRepeated can add more before tick
 * converts the sum with wheelToOffset, calls smoothScrollTimed over 50 and releases. The layer
 * never outlives one tick, and started releases at once. The button and window handlers release it
 * early when the skin changed or the view is inactive.
 */
package app.scroll.timeline;

import app.board.input.Container2;
import app.board.input.Layer;
import naja.awt.Rect;

/*
 * Handles mouse wheel events
 */

public class WheelScroller extends Layer {
	
	protected final BaseTimelineView host;
	protected final Container2 view;
	
	protected final int origin;
	protected final int extent;
	
	private final int thumbLength;
	private final int trackLength; // header height
	private final int maxOffset;
	
	private final Rect bounds;
	
	private final boolean reversed;
		
	/**
	 * Each 120 units of delta scroll six line heights, and the result is clamped so the scroll
	 * stays within 0..maxOffset. With lineHeight 16, delta -120 gives 96 forward; at scroll 950
	 * with max 1000 it becomes 50.
	 */
	private int wheelToOffset(int delta){
		
		// A negative delta scrolls forward, toward maxOffset, and a positive one back toward 0.
		int unit = delta < 0 ? 1 : -1;
		
		int amount = (delta < 0) ? -delta : delta;
		float offset = (float) amount / 120.0f * (host.getMetrics().lineHeight * 6);
		
		int result = (int) offset;
		
		if (result > host.getMetrics().lineHeight) {
		}
		
		// A nonzero delta too small to reach one pixel still scrolls 2.
		if (result == 0 && amount != 0) {
			result = 2;
		}
			
		int maxOffset = this.maxOffset;
		int scroll = 	host.getScrollY();
		
		if (unit > 0)
		{
			if (scroll + result > maxOffset)
				result = maxOffset - scroll;
		} else 
		{
			if (scroll - result < 0)
				result = scroll;
		}
		
		return unit * result;
	}
	
	private int eventCount = 0;
	private int deltaSum = 0;
	private boolean active;
	
	private long pendingStart;
	private long lastEventTime;

	/**
	 * Adds the count argument, not deltaX or deltaY, to the sum that tick converts.
	 */
	public void keyRepeated(int deltaX, int deltaY, int count) {
			eventCount++;
			
			deltaSum += count;
			
			lastEventTime = System.currentTimeMillis();
		
	}

	public void started() {

		release();
		
	}

	public void mouseMovedOrDragged(int x, int y, boolean control, boolean shift) {

		
	}

	public void tick() {
		
		// The sum becomes one scroll, then the layer removes itself, so later events need a new
		// WheelScroller.
		host.smoothScrollTimed(wheelToOffset(deltaSum), 50);
		release();
		return;

	}	

	public void pressedRightMouseButton(int x, int y, boolean control, boolean shift) {
		if(host.getSkin() != view
				|| view.findElementAt(x, y) == host.findRootGroup()) 
				release();
	}

	public void releasedLeftMouseButton(int x, int y, boolean control, boolean shift) {
		if(host.getSkin() != view
				|| view.findElementAt(x, y) == host.findRootGroup()) 
				release();
	}

	public void enteredWindow(int x, int y, boolean control, boolean shift) {
				
		if(host.getSkin() != view
				|| view.findElementAt(x, y) == host.findRootGroup()) 
		release();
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
	
	public void releasedRightMouseButton(int x, int y, boolean control, boolean shift) {
		
		if(isInactive()) {
			release();
			}

	}

	public void exitedWindow(int x, int y, boolean control, boolean shift) {
		
			if(isInactive()) {
				release();
				}
	}
	
	public void releasedLeftMouseButtonAlt(int x, int y, boolean control, boolean shift) {
		
			if(isInactive()) {
				release();
				}
				
	}
		
	private void release() {
		
		if(view !=null && view.peekLayer() == this) view.popLayer(); 
		// The host's onAttach runs only when not reversed, that is when the host is not pinned and
		// the view not locked.
		if (!reversed)	host.onAttach();
		this.view.onAfterPaint();
		
	}

	public void start() {
		
	}

	public void stop() {
		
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
	
	public WheelScroller(Container2 view, BaseTimelineView host, int delta) {
		
		this.view = view;

		view.isFocusable();
		view.isHidden();
		view.onBeforePaint();
		
		this.host = host;

		host.getParent2().paintSkin();
        
		extent = host.getHeight();
		origin = host.getContentLength();
		
		trackLength = host.getHeaderView() == null
				? extent
				: host.getHeaderView().getHeight()
					;

		thumbLength = host.computeScrollSize(origin, extent, trackLength);
		
		// maxOffset is read once here, so it bounds the scroll as it was at construction.
		maxOffset = host.maxScrollY();
				
		int refY = host.getHeaderView() != null ? host.getHeaderView().getY() : host.getY();
		int refThumbY = refY + host.computeOffset(origin, extent, host.getScrollY(), trackLength);
		
		this.reversed = host.isPinned() || view.isLocked();
		
		bounds = new Rect(host.getX(), host.getY(), host.getWidth(), host.getHeight());
		
		eventCount = 1;
		// The first event seeds both the sum and the count.
		deltaSum = delta;
		pendingStart = 0L;
		lastEventTime = System.currentTimeMillis();
		active = false;
		
	}

}
