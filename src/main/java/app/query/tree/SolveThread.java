/*
 * Runs a CuiWalk solve for one item on its own thread and publishes the result to the progress
 * target under the repaint lock. The item's type picks the visit method, and an unknown type skips
 * finish. Unless the progress was cancelled, the target's last result is cleared. The new walk is
 * then attached only when the solve ended without an exception, was not cancelled and counted
 * every subtask done. The finally block always clears the target's thread field and unregisters
 * from the ThreadRegistry, which also interrupts this thread.
 */
package app.query.tree;

import app.view.AppFiles;
import app.board.input.RepaintManager;
import app.scroll.timeline.BaseTimelineView;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.MethodItem;
import app.tree.TypedItem;
import app.query.CuiWalk;

class SolveThread extends Thread {

	private final SubqueryProgress sw;

	private final CuiWalk using;

	private final Object obj;

	private final ThreadRegistry owner;



	public void run() {
		boolean successfull = false;
		// A value of 1 flags an unsupported item type.
		int crap = 0;

		try {
			if (obj instanceof ClassInfo) {
				using.visitClass((ClassInfo) obj);
			}

			else if (obj instanceof TypedItem) {
				using.visitTyped((TypedItem) obj);
			}

			else if (obj instanceof MethodItem) {
				using.visitMethod((MethodItem) obj);
			}

			else if (obj instanceof FieldItem) {
				using.visitField((FieldItem) obj);
			} else {
				crap = 1;
			}

			if (crap == 0) using.finish(false);
			// Example: a total of 8 with 7 done gives false, so the target is cleared but nothing
			// is attached.
			successfull = !sw.isCancelled() && sw.getTotal() == sw.getDone();
		} catch (Throwable t) {
			successfull = false;
		} finally {

			if (AppFiles.debug) System.out.println("solve issue, also show (but mark unfinished), when NOT finishedNormally: " + successfull);

			// A cancelled progress leaves the target and the editor untouched.
			if (!SubqueryProgress.wasCancelled(sw)) {
				synchronized (RepaintManager.lock) {
					try {
						if (AppFiles.debug) System.out.println("GOT USing cus: " + using.context);
						SubqueryProgress.getTarget(sw).clearLast();
						if (successfull) SubqueryProgress.getTarget(sw).attach(using);
						BaseTimelineView clv = SubqueryProgress.getTarget(sw).getBoxContainer();
						if (clv instanceof QueryTreeEditor) {
							QueryTreeEditor als = (QueryTreeEditor) clv;
							// The editor is told its hover cell was detached and is recentred on
							// it, as ThreadRegistry.runTask does after starting the thread.
							als.onItemDetached(als.getHoverCell());
							als.setCenter(als.getHoverCell());
						}

					} catch (Throwable e) {
						if (AppFiles.debug) e.printStackTrace(System.out);
					}
				}
			}

			SubqueryProgress.getTarget(sw).thread = null;

			// Unregistering interrupts this thread as well as removing it.
			ThreadRegistry.unregister(owner, SolveThread.this);
		}

	}

	SolveThread(ThreadRegistry owner, SubqueryProgress ow, CuiWalk cuisW, Object obj) {
		this.sw = ow;
		this.using = cuisW;
		this.obj = obj;
		this.owner = owner;
		this.bindOwner( owner);
	}

	private final void bindOwner(ThreadRegistry owner) {
	}
}
