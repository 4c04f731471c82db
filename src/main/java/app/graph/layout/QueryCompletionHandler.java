/*
 * Runs when a query is released. Under RepaintManager.lock it passes a successful query's root
 * node to the pending QueryNode. If that node's box container is a NodeView with a footer view, it
 * detaches the view's hover cell and re-centres the view on it. Any exception in that block is
 * swallowed and printed only in debug mode, so the worker release after the lock still happens.
 */
package app.graph.layout;

import app.board.input.RepaintManager;
import app.query.Query;
import app.scroll.timeline.BaseTimelineView;
import app.view.AppFiles;

class QueryCompletionHandler extends Query.QueryCallback {
    private final TaskRunner runner;
    private QueryNode pendingCallback;

    QueryCompletionHandler(TaskRunner runner, QueryNode pending) {
        this.runner = runner;
        initPending(runner, pending);
    }

    private final void initPending(TaskRunner runner, QueryNode pending) {
        this.pendingCallback = pending;
    }

    static QueryNode getPendingCallback(QueryCompletionHandler handler) {
        return handler.pendingCallback;
    }

    public final void onRelease(Query q) {
        boolean success = q.isSuccess();

        // The callback and view changes run under the shared repaint lock, so they do not
        // interleave with painting done under the same lock.
        synchronized (RepaintManager.lock) {
            try {
                pendingCallback.isNotLast();
                if (success) {
                    pendingCallback.accept(q.rootNode);
                }

                // restoring view
                BaseTimelineView view = pendingCallback.getBoxContainer();
                if (view instanceof NodeView) {
                    if (view.getFooterView() != null) {
                        NodeView nodeView = (NodeView) view;
                        nodeView.onItemDetached(nodeView.getHoverCell());
                        nodeView.setCenter(nodeView.getHoverCell());
                    }
                }
            }
            catch (Throwable e) {
                if (AppFiles.debug) {
                    e.printStackTrace(System.out);
                }
            }
        }

        TaskRunner.releaseWorker(runner, worker);
        // Clears the node's pending reference only when it still points at this worker, so a
        // worker registered later is kept.
        if (pendingCallback.pending == worker) pendingCallback.pending = null;
    }
}
