/*
 * Tracks solver threads in a table guarded by a private lock. runTask builds a SubqueryProgress, a
 * CuiWalk and a SolveThread for an item, links them to the inline box, and registers and starts
 * the thread. The thread unregisters itself when it ends, and interruptAll signals and drops every
 * registered thread.
 */
package app.query.tree;

import app.view.Launcher;
import app.scroll.timeline.BaseTimelineView;
import app.tree.MarkedTree;
import app.query.CuiWalk;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the running solver threads so that they can be interrupted together.
 */
public class ThreadRegistry {

	/**
	 * Each thread is both key and value, so a thread is held at most once.
	 */
	private final Hashtable threads = new Hashtable(100);

	private final Object lock = new Object();

	private void addThread(Thread t) {
		if (t == null) return;
		synchronized (this.lock) {this.threads.put(t, t);}
	}

	private void removeThread(Thread t){
		if (t == null) return;
		synchronized (this.lock) {
			// The thread is interrupted before removal, so unregistering a thread also signals it.
			t.interrupt();
			this.threads.remove(t);
		}
	}

	/**
	 * Returns true only if at least one thread was registered; the table is empty afterwards.
	 */
	public final boolean interruptAll() {
		synchronized (this.lock) {
			final int ret = this.threads.size();
			final Enumeration aen = this.threads.elements();
			while (aen.hasMoreElements()) {	((Thread) aen.nextElement()).interrupt();}
			this.threads.clear();

			return ret > 0;
		}
	}

	public final void runTask(Object obj, InlineBox inlined) {
		final MarkedTree knoten = Launcher.getListener();

		// Without a listener tree, nothing is created or started.
		if (knoten == null) return;
		final SubqueryProgress newSwingWorker = new SubqueryProgress(this, inlined);
		CuiWalk using = new CuiWalk(knoten, newSwingWorker);
		newSwingWorker.query = using;
		newSwingWorker.worker = new SolveThread(this, newSwingWorker, using, obj);
		newSwingWorker.worker.setDaemon(true);
		newSwingWorker.worker.setPriority(Thread.MIN_PRIORITY + 1);

		// The target, its thread field and the registration are all set before start, so the
		// thread's finally block finds them when it clears and unregisters.
		SubqueryProgress.setTarget(newSwingWorker, inlined);
		SubqueryProgress.getTarget(newSwingWorker).thread = newSwingWorker.worker;
		this.addThread(newSwingWorker.worker);

		inlined.refreshEditor();
		newSwingWorker.worker.start();
		BaseTimelineView clv = SubqueryProgress.getTarget(newSwingWorker).getBoxContainer();
		if (clv instanceof QueryTreeEditor) {
			QueryTreeEditor als = (QueryTreeEditor) clv;
			als.onItemDetached(als.getHoverCell());
			als.setCenter(als.getHoverCell());
		}
	}

	static void unregister(ThreadRegistry registry, Thread thread) {
		registry.removeThread(thread);
	}

}
