package naja.awt.javaimpl;

import java.awt.dnd.DragGestureRecognizer;
import java.awt.event.MouseEvent;

  class JavaDragRecognizer extends DragGestureRecognizer {

	private final naja.awt.DragSource2 source;
	private final java.awt.event.MouseEvent event;

	/**
	 * Listener registration is empty because this recognizer is driven only by the single mouse
	 * event passed in.
	 */
	protected void registerListeners  () { }
	protected void unregisterListeners() { }

	JavaDragRecognizer(final naja.awt.DragSource2 source, final java.awt.event.MouseEvent event) {
		// source.window must be a JavaWindow, otherwise the cast throws ClassCastException. Link is
		// the only action offered.
		super(DragDrop.getDragSource(), ((JavaWindow)source.window).frame, java.awt.dnd.DnDConstants.ACTION_LINK);

		this.source = source;
		this.event  = event;

		// The triggering event is queued during construction, so the drag gesture already holds it
		// when the constructor returns.
		this.fireInitialEvent();
	}
	
	private final void fireInitialEvent() {  appendEvent(this.event);  }
  }
