/*
 * Base for the repeating scroll steppers: restart clears the pending delay, stamps the current
 * time and runs one subclass step, and commit reattaches the text view.
 */
package editor.caret;

abstract class Accelerator  {

    protected static int minStep = 3;
    
    protected static long intervalMs = 10;
	
    protected long remainingDelay; 
	
    protected long lastTime; 

	public final void update() {
		restart();
	}
	
	public final void restart() {
		remainingDelay = 0; lastTime	= System.currentTimeMillis(); step ();
	}
	
	abstract public void step();

	public final void commit() {
		CaretController.getTextView().onAttach();
	}
}
