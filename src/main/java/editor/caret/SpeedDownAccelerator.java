package editor.caret;

/**
 * Singleton stepper that scrolls the text view with a negative step and holds the cursor at y 1,
 * and acts only once the interval has passed.
 */
final class SpeedDownAccelerator extends Accelerator {

	public static final SpeedDownAccelerator INSTANCE	= new SpeedDownAccelerator();
	
	private SpeedDownAccelerator() { }
	
	public void step() {
		long now = System.currentTimeMillis ()  -  lastTime;
		if (remainingDelay > 0  &&  now < intervalMs) 
			remainingDelay		= intervalMs - now;
		else {
			now  = System.currentTimeMillis();
			long diff	= now - lastTime;
			lastTime	= now;
			// Step is max(minStep, minStep*elapsed/intervalMs), negated: with 3 and 10, 30 ms
			// elapsed gives 9.
			CaretController.getTextView().animateScroll(-(int)Math.max(minStep,   (minStep*diff)/intervalMs      ));
			MouseHandler.moveCursor(MouseHandler.offsetX,   1);
			long need	= System.currentTimeMillis() - now;
			remainingDelay		= Math.max(0,  intervalMs - need);
		}
	}

}
