package app.view;

import app.board.input.SceneNode;
import app.browser.nodes.SourceSelectionPanel;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;

/**
 * The source-path page: the user picks the directories and jars to monitor, starting from the
 * ones in use; its Continue button loads them on the home page (PageNode.continueFrom).
 */
public class SourcePathPage extends PageNode {

    /**
     * This text is both the row label and the constant that clearActive builds, so changing it
     * changes both.
     */
    public String resetRow() {
        return "<Sourcepath>";
    }

    public LayoutNode clearActive() {
        return new ConstantNode(resetRow());
    }

    public String isActive() {
        return null;
    }

    public PageNode[] hasFlagTwo() {
        return null;
    }

    public boolean hasFlagFour() {
        return false;
    }

    public PageNode detach() {
        return null;
    }

    public PageNode isVisible() {
        // Each call returns a new page, never this one.
        return new SourcePathPage();
    }

    public SceneNode createView(BrowserWindow window, FontSet fonts) {
        // The panel starts from the specs BrowserWindow currently uses; the window argument is not
        // read.
        return new SourceSelectionPanel(fonts, BrowserWindow.currentSpecs());
    }

    public void isLast() {
    }

    public BaseTimelineView hasLink() {
        return null;
    }
}
