/*
 * Keeps a registry of running RetryWorker instances so they can be cancelled together. runLayout
 * starts a worker for a resolved query and registers it, releaseWorker cancels and removes one
 * worker, and interruptAll cancels and clears them all. Every registry access holds lock, and null
 * workers are ignored.
 */
package app.graph.layout;

import app.query.Query;
import app.query.tree.RetryWorker;
import app.scroll.timeline.BaseTimelineView;
import java.util.Enumeration;
import java.util.Hashtable;

public class TaskRunner {
	/**
	 * Each worker is stored as both key and value, so registering the same worker twice leaves one
	 * entry.
	 */
	private final Hashtable activeThreads = new Hashtable(100);
	private final Object lock = new Object();

	private void registerThread(RetryWorker worker) {
		if (worker != null) {
			synchronized (this.lock) {
				this.activeThreads.put(worker, worker);
			}
		}
	}

	private void unregisterThread(RetryWorker worker) {
		if (worker != null) {
			synchronized (this.lock) {
				worker.cancel();
				this.activeThreads.remove(worker);
			}
		}
	}

	/**
	 * Cancels every registered worker and empties the registry. It returns true if any were
	 * registered.
	 */
	public final boolean interruptAll() {
		int threadCount;
		// Holding lock across the count, the cancel loop and the clear means no worker can be
		// registered in between and then cleared without being counted or cancelled.
		synchronized (this.lock) {
			threadCount = this.activeThreads.size();
			Enumeration threads = this.activeThreads.elements();

			while (threads.hasMoreElements()) {
				RetryWorker worker = (RetryWorker) threads.nextElement();
				worker.cancel();
			}

			this.activeThreads.clear();
			return threadCount > 0;
		}
	}

	public final void runLayout(Query query, QueryNode table) {
		// If resolution returns null, nothing is started.
		query = query.resolveLink(table.spec, table.filter);
		if (query != null) {
			QueryCompletionHandler handler = new QueryCompletionHandler(this, table);
			RetryWorker worker = query.execute(handler);
			table.pending = worker;
			// The worker is stored on the table and registered before startWorker, so interruptAll
			// can reach it from the moment it starts.
			this.registerThread(worker);
			table.refresh();
			worker.startWorker();
			BaseTimelineView timelineView = QueryCompletionHandler.getPendingCallback(handler).getBoxContainer();
			// Only when the handler's pending callback sits in a NodeView is the hover cell
			// detached and then used as the new center.
			if (timelineView instanceof NodeView nodeView) {
				nodeView.onItemDetached(nodeView.getHoverCell());
				nodeView.setCenter(nodeView.getHoverCell());
			}
		}
	}

	static void releaseWorker(TaskRunner taskRunner, RetryWorker worker) {
		taskRunner.unregisterThread(worker);
	}
}
