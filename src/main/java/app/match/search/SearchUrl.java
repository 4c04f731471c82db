/*
 * A navigable page for one search query. It holds the query text and the results list's saved
 * scroll offset, and it builds a SearchPanel as its view. It cancels any pending task when the
 * page is left or stopped.
 */
package app.match.search;

import app.board.input.SceneNode;
import app.match.MatchTask;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.PageNode;
import naja.table.CharString;

public class SearchUrl extends PageNode {
    CharString path;
    /**
     * The results list's vertical scroll offset taken from getScrollY, which the panel restores on
     * a full build.
     */
    int matchCount;

    private SearchPanel searchTask = null;

    public PageNode[] hasFlagTwo() {

        return null;
    }

    public boolean hasFlagFour() {
        return true;
    }

    public PageNode detach() {
        return PageNode.home();
    }

    @Override
    public PageNode isVisible() {
        // Returns a copy that carries the query and the current scroll offset, but not the open
        // panel, the pending task or the restart flag.
        return new SearchUrl(this);
    }

    @Override
    public LayoutNode clearActive() {
        return SearchTool.charsToNodes(path);
    }

    @Override
    public String isActive() {
        return "[Search]";
    }

    @Override
    public String resetRow() {
        return "<Search>";
    }

    @Override
    public SceneNode createView(BrowserWindow panel, FontSet fonts) {
        // The restart flag applies to one build only: that view skips the search, and later builds
        // run it again.
        if (restart) {
            searchTask = new SearchPanel(fonts, this, true);
        } else {
            searchTask = new SearchPanel(fonts, this, false);
        }
        restart = false;
        return searchTask;
    }

    @Override
    public void isLast() {

        // Cancel first, then save the scroll while the panel is still referenced, and only then
        // drop the panel.
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        if (searchTask != null) {
            matchCount = searchTask.searchTab.getScrollY();
        }
        searchTask = null;
    }

    @Override
    public final BaseTimelineView hasLink() {
        if (searchTask != null) {
            return searchTask.searchTab;
        } else {
            return null;
        }
    }

    /**
     * When true, the next createView builds a panel that does not run the search.
     */
    boolean restart = false;


    @Override
    public void getDepth() {
        if (AppFiles.debug) {
            System.out.println("NOT ignoring userPressedStopButton" + ", jurl: " + this);
        }
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }


    /**
     * The running task for this page, if any; it is cancelled and cleared when the page is left or
     * stopped.
     */
    MatchTask pending = null;

    /**
     * Takes the live scroll offset from an open panel if there is one, otherwise the stored value.
     */
    private SearchUrl(SearchUrl jurl) {
        this.path = jurl.path;
        if (jurl.searchTask != null) {
            matchCount = jurl.searchTask.searchTab.getScrollY();
        } else {
            matchCount = jurl.matchCount;
        }
    }

    public SearchUrl(CharString name) {
        path = name;
        matchCount = 0;
    }





}
