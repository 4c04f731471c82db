/*
 * Singleton stepper that scrolls the text view leftwards and keeps the cursor at x 0, and acts
 * only once the interval has passed.
 */
package editor.caret;

final class LeftAccelerator extends Accelerator
{
	public static final LeftAccelerator INSTANCE	= new LeftAccelerator();
	
	private LeftAccelerator() { }
	
	public void step() {
		long now = System.currentTimeMillis ()  -  lastTime;
		if (remainingDelay > 0  &&  now < intervalMs) 
			remainingDelay		= intervalMs - now;
		else {
			now = System.currentTimeMillis ();
			long diff	= now  -  lastTime;
			lastTime	= now;
			// Step grows with elapsed time: with minStep 3 and intervalMs 10, 25 ms gives
			// 3*25/10=7, negated; under 10 ms gives the floor of 3.
			CaretController.getTextView().animateScrollReversed(-(int)Math.max (minStep, (minStep*diff)/intervalMs)  );
			MouseHandler.moveCursor(0,   MouseHandler.offsetY);
			long need	= System.currentTimeMillis () - now;
			remainingDelay		= Math.max(0,  intervalMs - need);
		}
	}

}
