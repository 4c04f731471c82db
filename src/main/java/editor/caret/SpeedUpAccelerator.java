package editor.caret;

/**
 * Singleton stepper that scrolls the text view with a positive step and holds the cursor on the
 * bottom row, and acts only once the interval has passed.
 */
final class SpeedUpAccelerator extends Accelerator
{
	
	public static final SpeedUpAccelerator INSTANCE	= new SpeedUpAccelerator();
	
	private SpeedUpAccelerator() { }
	
	public void step() {
		long now = System.currentTimeMillis()  -  lastTime;
		if (remainingDelay > 0  &&  now < intervalMs) 
			remainingDelay		= intervalMs - now;
		else {
			now  = System.currentTimeMillis ();
			long diff	= now  -  lastTime;
			lastTime	= now;
			// Step scales with elapsed time but never drops below minStep: with 3 and 10, 40 ms
			// gives 12.
			CaretController.getTextView().animateScroll((int)Math.max(minStep,  (minStep*diff)/intervalMs   ));
			MouseHandler.moveCursor(MouseHandler.offsetX,   CaretController.getTextView().getHeight() - 1);
			long need	= System.currentTimeMillis () - now;
			remainingDelay		= Math.max(0,  intervalMs - need);
		}
	}

}
