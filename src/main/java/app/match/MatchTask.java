package app.match;

import app.match.search.SearchPanel;
import app.match.search.SearchTool;
import app.view.Launcher;
import naja.table.CharString;

/**
 * The fast-navigation search that a search page (SearchUrl) runs as its text is edited. Each add
 * stops the search still running and starts one for the new text on a thread of its own; the
 * panel gets the results as they come in and once more at the end.
 */
public class MatchTask {

    private SearchTool.SearchState running = null;

    public final synchronized void add(final CharString query, SearchPanel panel) {
        // The old search loses its panel before the new one is stored, so only the latest search
        // reports.
        cancel();
        final SearchTool.SearchState state = new SearchTool.SearchState();
        state.setListener(panel);
        running = state;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                new PatternMatcher(state).match(Launcher.getListener(), query);
            }
        }, "fast navigation");
        // A daemon thread does not keep the JVM alive while a search is still running.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A stopped search no longer reports to its panel.
     */
    public final synchronized void cancel() {
        if (running != null) {
            running.setListener(null);
            running.stop = true;
            running = null;
        }
    }
}
