/*
 * Hosts the search results view. Construction builds a SearchTree and wraps it with an icon;
 * unless restarting, it runs the owner's query at once and restores the scroll offset the owner
 * saved. setOptions later replaces the shown results and redraws.
 */
package app.match.search;

import app.board.input.SceneNode;
import app.browser.nodes.SourceSelectionStyles;
import app.text.core.LayoutNode;
import ui.layout.FixedInsetBox;
import ui.layout.Wrapper;
import app.ui.style.FontSet;
import app.view.JovView;
import app.view.Launcher;
import naja.awt.ColorSpec;

public class SearchPanel extends Wrapper {


    /**
     * Always a full build that runs the search.
     */
    final SceneNode createSearch(FontSet fonts, SearchUrl owner) {
        return createSearchView(fonts, owner, false);
    }

    final SceneNode createSearchView(FontSet fonts, SearchUrl owner, boolean restart) {
        LayoutNode middle = null;

        ColorSpec gradientBg = SourceSelectionStyles.DEFAULT_BACKGROUND;
        ColorSpec border = SourceSelectionStyles.borderColor;
        ColorSpec chainColor = SourceSelectionStyles.focusColor;

        ColorSpec icon = SearchTree.icon;
        SearchTree panel = new SearchTree(this,fonts);
        SceneNode searchPanel = Launcher.newFragmenter(panel, 15, 0, 2, 2);
        // Must be assigned before the results are shown below and before the owning SearchUrl
        // reads its scroll position.
        searchTab = panel;
        // A restart build leaves the tree empty; otherwise searchAll runs synchronously on the
        // owner's path and moveTo restores the owner's saved scroll value.
        if (!restart) {

            SearchTool.SearchState state =SearchTool.searchAll(owner.path);

            searchTab.showResults(state, true);
            searchTab.moveTo(false, owner.matchCount);

        }
        SceneNode out = new FixedInsetBox(0, 0, 0, 0, icon, searchPanel);
        return out;
    }

    SearchTree searchTab;
    final SearchUrl owner;

    public SearchPanel(FontSet fonts, SearchUrl owner,boolean restart) {
        super(null);
        this.owner = owner;
        setCenter(createSearchView(fonts, owner,restart));
    }

    public ColorSpec getBackgroundColor() {
        return null;
    }

    public final void refresh() {
        // Marks the enclosing container for redraw.
        JovView.invalidateContainerOf(this);
    }

    /**
     * The panel must sit under a JovView root, because the canvas is resized and repainted through
     * it after the new results are shown.
     */
    final void setOptions(SearchTool.SearchState state, boolean from) {
        searchTab.showResults(state, from);
        ((JovView) findRootGroup()).getDisplayable().syncCanvasSize();
        ((JovView) findRootGroup()).getDisplayable().paintSkin();


    }


}
