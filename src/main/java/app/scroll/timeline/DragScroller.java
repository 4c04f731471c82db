/*
 * Lets one drag scroll the timeline host along one axis at a time, switching axes when the pointer
 * clearly moves along the other one. The constructor records the host's content sizes, track
 * lengths and thumb sizes, may move the grab point to the middle of each scrollable thumb, and
 * builds two zones. boundsX maps y and boundsY maps x to a scroll delta through
 * VerticalScroller.computeOffset and HorizontalScroller.computeOffset. Each move event is skipped,
 * applied to the followed axis, or only recorded. The button and window handlers pop this layer
 * through release when the host's skin is no longer this view or the view is inactive.
 */
package app.scroll.timeline;

import app.board.input.Container2;
import app.board.input.Layer;
import app.board.input.MoveTool;
import naja.awt.Rect;
import naja.awt.Toolkit2;

public class DragScroller extends Layer {
	
	private static final boolean debug = false;
		
	protected final BaseTimelineView host;
	protected final Container2 view;
	
	/**
	 * originX and trackX hold the host's content length and height; offsetForY passes them with
	 * boundsX.
	 */
	protected final int originX;
	protected final int trackX;
	/**
	 * thumbX is the header height, or the host height without a header, and thumbSizeX is the
	 * thumb size computed against it; their difference is the height of the y zone.
	 */
	private final int thumbX;
	private final int thumbSizeX;
	
	/**
	 * originY and extentY hold the content breadth and width; offsetForX passes them with boundsY.
	 */
	protected final int originY;
	protected final int extentY;
	/**
	 * trackY is the footer width, or the host width, and trackY - thumbSizeY is the width of the x
	 * zone.
	 */
	private final int trackY;
	private final int thumbSizeY;
	
	private final Rect boundsX;
	private final Rect boundsY;
	
	/**
	 * Reference point for the deltas; each is updated only when its own axis scrolls, so the other
	 * axis's delta keeps growing from the last switch.
	 */
	private int currentX; // initial x
	private int currentY; // initial y
	
	private boolean animated = false;
	
	/**
	 * True while y movement is followed; it starts true, so a drag first follows y.
	 */
	private boolean horizontalFirst = true;
	private int lastX, lastY;

	private final boolean reversed;
	
	/**
	 * Number of upcoming move events to drop; each accepted repositioning raises it by one.
	 */
	private int pendingEvents = 0;
	private int anchorX = 0;
	private int anchorY = 0;
	
	private Ticker ticker;
	/**
	 * Guards pendingOffsetX and pendingOffsetY, which the flush methods read from the Ticker
	 * thread.
	 */
	private final Object lock = new Object(); // lock for ticker
	
	private int pendingOffsetY = 0;
	private int pendingOffsetX = 0;
	
	/**
	 * Result is relative to the current horizontal scroll, not an absolute position.
	 */
	private int offsetForX(int x){
		
		int scroll = host.getScrollX();

		return HorizontalScroller.computeOffset(x, this.boundsY, originY, extentY, scroll);
		
	}
	
	private int offsetForY(int y){
		
		int scroll = host.getScrollY();

		return VerticalScroller.computeOffset(y, this.boundsX, originX, trackX, scroll);
		
	}
	
	public void started() {
				
	}
	
	public void mouseMovedOrDragged(int x, int y, boolean control, boolean shift) {
		
		
		/*
		 * Drag events caused by moving the pointer ourselves are skipped
		 */
			
			if (this.pendingEvents > 0) {
				this.pendingEvents--;
				return;
			}

			int newxOffset = this.offsetForX(x);
			int newyOffset = this.offsetForY(y);

			// Deltas are measured from currentX/currentY, not from the previous event.
			int deltaX = this.currentX - x;
			int deltaY = this.currentY - y;

			int absDeltaX = deltaX > 0 ? deltaX : -deltaX;
			int absDeltaY = deltaY > 0 ? deltaY : -deltaY;

			// Adding one keeps the three-to-one tests meaningful when an axis has not moved: x 100
			// to 100 and y 100 to 90 give 1 and 11, and 11 > 3 passes.
			absDeltaX++;
			absDeltaY++;

			boolean requestMove = true;

			/** Revert tool if view was modified */
			Container2 viewAgain = host.getSkin();
			// A swapped skin ends the drag with start set, which pushes a MoveTool when animated.
			if (viewAgain != view) {
				release(true);
				return;
			}

			if (requestMove && absDeltaY > 3 * absDeltaX && !this.horizontalFirst) {

				// Horizontal drag
			
				this.currentY = y;
				// Switching to y needs horizontalFirst false and a y move over three times the x
				// move.
				scrollTo(newyOffset);
				this.horizontalFirst = true;
				
				// When the view accepts (lastX, y), x stays pinned to lastX, that point becomes
				// the anchor and one event is counted to skip.
				if (view.accepts(this.lastX, y)) {
					this.pendingEvents++;
					this.lastY = y;
					this.anchorX = this.lastX;
					this.anchorY = y;
				}

			} else if (requestMove && absDeltaX > 3 * absDeltaY && this.horizontalFirst) {

				// Vertical drag
			
				this.currentX = x;
				scrollBy(newxOffset);
				// The x branch scrolls through scrollBy and the y branch through scrollTo.
				this.horizontalFirst = false;
				if (view.accepts(x, this.lastY)) {
					this.pendingEvents++;
					this.lastX = x;
					this.anchorX = x;
					this.anchorY = this.lastY;
				}

			} else if (this.horizontalFirst && absDeltaY > 1) {

			
				// Continue horizontal drag
			
				this.currentY = y;
				// Once following y, any nonzero y move scrolls; the raw delta of 1 becomes 2 after
				// the increment.
				scrollTo(newyOffset);
				if (view.accepts(this.lastX, y)) {
					this.pendingEvents++;
					this.lastY = y;
					this.anchorX = this.lastX;
					this.anchorY = y;
				}
				

			} else if (!this.horizontalFirst && absDeltaX > 1) {
		
				// Continue vertical drag
			
				this.currentX = x;
				scrollBy(newxOffset);
				if (view.accepts(x, this.lastY)) {
					this.pendingEvents++;
					this.lastX = x;
					this.anchorX = x;
					this.anchorY = this.lastY;
				}
			} else {
				// Below threshold on the followed axis: the position is recorded with no scroll
				// and no reference update.
				this.lastX = x;
				this.lastY = y;
			}

	}
	
	public void tick() {
		
	}
			
	public void pressedRightMouseButton(int x, int y, boolean control, boolean shift) {
		
		// A skin swap, or a press on the root group, ends the drag with start set.
		if (host.getSkin() != view) {
			release(true);
			return;
		}
		
		if (view.findElementAt(x, y) == host.findRootGroup()) {
			release(true);
		}

	}

	public void releasedLeftMouseButton(int x, int y, boolean control, boolean shift) {
		
		if (host.getSkin() != view) {
			release(true);
			return;
		}
			
		if (view.findElementAt(x, y) == host.findRootGroup())
			release(true);
				
	}
	
	public void enteredWindow(int x, int y, boolean control, boolean shift) {
		
		if (host.getSkin() != view) {
			release(true);
			return;
		}
		
		if (view.findElementAt(x, y) == host.findRootGroup()) {
			release(true);
		}
		
	}

	/**
	 * Unlike the other scrollers, a changed skin calls release(true) here before returning true.
	 * The view also counts as inactive when it is neither ready, loaded nor active.
	 */
	private boolean isInactive() {

		Container2 viewAgain = host.getSkin();		if (viewAgain != view) {
			release(true);
			return true;
		}
		
		if (!viewAgain.isReady() && !viewAgain.isLoaded() && !viewAgain.isActive()) {
			return true;
		}
		
		return false;
	}

	public void releasedRightMouseButton(int x, int y, boolean control, boolean shift) {

		if (isInactive()) {
			release(false);		
		}

	}

	public void exitedWindow(int x, int y, boolean control, boolean shift) {

		if (isInactive()) {
			release(false);		
		}
		
	}
	
	public void releasedLeftMouseButtonAlt(int x, int y, boolean control, boolean shift) {

		if (isInactive()) {
			release(false);		
		}

	}
		
	private void release(boolean start) {
				
		// Pops only when this layer is on top; onAfterPaint matches the constructor's
		// onBeforePaint.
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
		// The cursor is set before the ticker starts; stop stops the ticker first, then restores
		// cursor code 0.
		Toolkit2.getInstance().setCursor(view, 0x18);
		
		startTicker();
		
	}

	public void stop() {
		
		stopTicker();
		
		view.getName();
		
		Toolkit2.getInstance().setCursor(view, 0);
	
	}
	
	private synchronized void startTicker() {
				
	}
	
	private synchronized void stopTicker() {
		
	}
	
	private void flushPendingX() {
		
		int pendingX = 0;
		
		// Returns early on zero so an idle tick makes no scroll call.
		synchronized (lock) {
			pendingX = this.pendingOffsetX;
			if (pendingX == 0) return;
		}
		this.pendingOffsetX = 0;
		
		if(reversed)
		host.smoothScrollY(pendingX);
		else
		host.animateScroll(pendingX);
		
	}
	
	private void flushPendingY() {
		
		int pendingY = 0;
		
		synchronized (lock) {
			pendingY = this.pendingOffsetY;
			if (pendingY == 0) return;
			// The read and the clear happen together under the lock, and the scroll call runs
			// outside it.
			this.pendingOffsetY = 0;
		}
		
		if(reversed)
			host.smoothScrollReversed(pendingY);
		else
			host.animateScrollReversed(pendingY);
		
	}
	
	private void scrollTo(int delta){
		// reversed, set when the host is pinned or the view locked, picks the smooth calls over
		// the animated ones.
		if(reversed)
			host.smoothScrollY(delta);
		else
			host.animateScroll(delta);
		
		
	}
	
	private void scrollBy(int delta){
		if(reversed)
			host.smoothScrollReversed(delta);
		else
			host.animateScrollReversed(delta);
		
	}
	
	public DragScroller(Container2 view, boolean animated, BaseTimelineView host, int startX, int startY) {

		this.animated = animated;
		
		this.view = view;

		view.isFocusable();
		view.isHidden();
		view.onBeforePaint();
		
		this.host = host;
		
		this.currentX = startX;
		this.currentY = startY;
				
		host.getParent2().paintSkin();
		
		extentY = host.getWidth();
		trackX = host.getHeight();
		
		originY = host.getContentBreadth();
		originX = host.getContentLength();
		
		thumbX = host.getHeaderView() != null ? host.getHeaderView().getHeight() : host.getHeight();
		thumbSizeX = host.computeScrollSize(originX, trackX, thumbX);
		
		trackY = host.getFooterView() != null ? host.getFooterView().getWidth() : host.getWidth();
		thumbSizeY = host.computeScrollSizeX(originY, extentY, trackY);
		
		int y = host.getY();
		y = host.getHeaderView() != null ? host.getHeaderView().getY() : host.getY();
		int x = host.getX();
		x = host.getFooterView() != null ? host.getFooterView().getX() : host.getX();
		
		// refY is the thumb's top on screen: track top y plus the thumb offset for the current
		// vertical scroll.
		final int refY = y + host.computeOffset(originX, trackX, host.getScrollY(), thumbX); 
		final int refX = x + host.computeOffsetX(originY, extentY, host.getScrollX(), trackY);
		
		this.reversed = host.isPinned() || view.isLocked();
		
		// With header y 10, thumb offset 30 and thumbSizeX 60, refY is 40 and fy is 70, the thumb
		// middle; otherwise the press point stays.
		int fy = (host.canScrollDown()) ? refY + thumbSizeX / 2 : this.currentY;
		int fx = (host.canScrollRight()) ? refX + thumbSizeY / 2 : this.currentX;
			
		if (view.accepts(fx, fy)) {
			this.currentX = fx;
			this.currentY = fy;
			this.pendingEvents++;
			this.anchorX = fx;
			this.anchorY = fy;
		}
		
		int thumbWidth = Toolkit2.getInstance().getScreenWidth();
		int thumbHeight = Toolkit2.getInstance().getScreenHeight();
		
		int viewportY = -view.getMax();
		int viewportX = -view.getMin();
		
		// kx and ky are the track start plus the grab offset inside the thumb. So a pointer at ky
		// gives dy 0 in computeOffset, the thumb at the track start.
		int kx = x + (this.currentX - refX);
		int ky = y + (this.currentY - refY);
		
		// The screen size spans the cross axis, so only the scrolled coordinate matters inside
		// each zone.
		boundsX = new Rect(viewportX, ky, thumbWidth, thumbX - thumbSizeX);
		boundsY = new Rect(kx, viewportY, trackY - thumbSizeY, thumbHeight);

		this.lastX = this.currentX;
		this.lastY = this.currentY;
		
	}
	
	/**
	 * Calls both flush methods about every 20 ms until running is cleared or the sleep is
	 * interrupted.
	 */
	public static class Ticker extends Thread {
		
		private final DragScroller dragger;
		
		public  boolean running = true;
		
		public void run() {
			
			for(;running;) {
				
			dragger.flushPendingX();
			dragger.flushPendingY();
			
			try {
				Thread.sleep(20); 
			} catch(InterruptedException excp) {
				running = false;
				break;
			}
			
			}
			
		}
		
		public Ticker(DragScroller dragger) {
		
			this.dragger =  dragger;
			this.running = true;
			
		}
		
	}
	
}
