/*
 * Runs a heavy Runnable on a low-priority daemon thread and lets callers poll runIfDue to run a
 * light Callback step under the repaint lock. onRun fires once the adaptive delay has passed and
 * the repaint manager is idle. A cancel with runNow sets forced, so the next check runs onFail at
 * once, skipping the delay and idle checks. The wrapper clears the thread field when the heavy
 * task returns. Each successful callback reschedules the next one from the average callback
 * duration.
 */
package app.query.tree;

import app.board.input.RepaintManager;

public class RetryWorker {
	
    /**
     * Lower bound, in milliseconds, on the gap between two callback runs.
     */
    public static final long MIN_DELAY_MS = 100;
    /**
     * Dividing the mean duration by 0.15 makes the wait about 6.7 times the mean run time.
     */
    private static final float SMOOTHING_FACTOR = 0.15f;
    private static final long BASE_DELAY_MS = 50;
    
	private Callback task;

	public interface Callback {

		public void onRun();

		public void onFail();
	}



	private boolean cancelled = false;

	private Thread t = null;

	private int failures = 0;

	private long lastRunTime = 0;

	private long nextRunTime;

	private int sampleCount;

	private long totalElapsed;


	public final boolean hasFailures() {
		return failures > 0;
	}

	public final class RunnableWrapper implements Runnable {
        RetryWorker owner;
		private final Runnable awrapper;

		public void run() {
			awrapper.run();
			// Clearing the field afterwards makes cancelNow return early, and makes startWorker
			// hit its NullPointerException case.
			RetryWorker.setWorker(owner, null);

		}

		RunnableWrapper(RetryWorker jthiswhere, Runnable alramrnab) {
            owner=jthiswhere;
			this.awrapper = alramrnab;
		}

	}

	/**
	 * Starts a thread that was built with start false; a thread that was already started or
	 * already cleared is passed over through the two catches.
	 */
	public final void startWorker() {
		try {
			t.start();
		} catch (final NullPointerException e) {
			// t just got nulled
		} catch (final IllegalThreadStateException e) {
			// t already started.
		}

	}

	public final boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Example: three runs taking 30, 45 and 60 ms give a mean of 45 ms and a wait of about 300 ms
	 * after this run. A single 10 ms run gives about 66 ms, which is raised to 100 ms.
	 */
	private void updateDelay(long time) {
		lastRunTime = System.currentTimeMillis();

		long elapsed = lastRunTime - time;
		// A negative elapsed time, from the clock stepping backwards, counts as zero.
		if (elapsed < 0) elapsed = 0;

		sampleCount++;
		totalElapsed += elapsed;
		// the next run waits the average run time divided by the smoothing factor, at least MIN_DELAY_MS
		long wait = (long) (totalElapsed / sampleCount / SMOOTHING_FACTOR);
		if (wait < MIN_DELAY_MS) wait = MIN_DELAY_MS;
		nextRunTime = lastRunTime + wait;
	}

	public void cancel() {
		this.cancelNow(false);
	}

	/**
	 * Only the first call has any effect. If the thread is present and not yet interrupted, it is
	 * interrupted and runIfDue is called at once; runNow true forces that run past the delay and
	 * idle checks.
	 */
	public void cancelNow(boolean runNow) {
		if (this.cancelled) return;
		this.cancelled = true;

		if (t == null) return;

		if (t != null && t.isInterrupted()) {
			this.cancelled = true;
			return;
		}

		if (t != null) t.interrupt();

		forced = forced || runNow;
		runIfDue();
	}

	public boolean forced = false;

	private long lastStart = 0;

	/**
	 * A run needs nextRunTime to have passed, or forced to be set; unforced runs also wait for
	 * RepaintManager.isIdle. nextRunTime starts at 0, so the first unforced check is due at once.
	 */
	public final void runIfDue() {
		long time = System.currentTimeMillis();

		if (time > nextRunTime || forced) {
			if (!forced) {
				if (!RepaintManager.isIdle()) {
					return;
				}
			}

			synchronized (RepaintManager.lock) {
				try {
					// the forced run is the last one: the task's final step (onFail), as a query's
					// run ends with it; other runs are progress (onRun)
					if (forced) task.onFail();
					else task.onRun();
					updateDelay(time);
					forced = false;
					lastRunTime = System.currentTimeMillis();
				} catch (Throwable e) {
					if (forced) {
						try {
							task.onFail();
							++failures;
							forced = false;
							lastRunTime = System.currentTimeMillis();
						} catch (Throwable e2) {}
					}
				}
			}
		}

	}

	static Thread getWorker(RetryWorker ilik) {
		return ilik.t;
	}

	static void setWorker(RetryWorker ilik, Thread ast) {
		ilik.t = ast;
	}

	public RetryWorker(Runnable heavyTask, Callback retLightTask) {
		this(heavyTask, retLightTask, true);
	}

	public RetryWorker(Runnable heavyTask, Callback retLightTask, boolean start) {
		this.task = retLightTask;

		// The wrapper holds this worker so it can clear t once the heavy task ends.
		t = new Thread(new RunnableWrapper(this, heavyTask));
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY + 1);
		if (start) {
			t.start();
		}
	}
}
