/*
 * Singleton stepper that scrolls the text view rightwards and keeps the cursor at the view's right
 * edge, and acts only once the interval has passed.
 */
package editor.caret;

final class RightAccelerator extends Accelerator
{

	public static final RightAccelerator INSTANCE	= new RightAccelerator();
	
	private RightAccelerator() { }
	
	public void step() {
		long now = System.currentTimeMillis ()  -  lastTime;
		// A pending delay inside the interval is only shortened. Otherwise one step runs, and its
		// own run time is taken off the next delay, never below 0.
		if (remainingDelay > 0  &&  now < intervalMs) {
			remainingDelay		= intervalMs - now;
		} else {
			now = System.currentTimeMillis ();
			long diff	= now  -  lastTime;
			lastTime	= now;
			CaretController.getTextView().animateScrollReversed((int)Math.max (minStep,  (minStep * diff)/intervalMs  ));
			MouseHandler.moveCursor(CaretController.getTextView().getWidth() - 1,   MouseHandler.offsetY);
			long need	= System.currentTimeMillis () - now;
			remainingDelay		= Math.max(0,  intervalMs - need);
		}
	}

}
