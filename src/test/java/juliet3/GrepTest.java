package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.explorer.UsageTreeView;
import app.list.ListOps;
import app.obrerio.ui.GrepPanel;
import app.obrerio.ui.Parser;
import app.obrerio.ui.TextArea;
import app.query.tree.QueryTreeEditor;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.view.Launcher;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one-line grep. Its query line is built as JovView.buildObrerioPanel builds
 * it for the toolbar; the page and the run are the ones its Enter starts.
 */
public class GrepTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // The default home's sources; the match counts below depend on them.
        start();
    }

    @Test
    public void oneLineGrepListsMatchesByPackageAndShowsTheChosenOne() throws Exception {
        // Lets the lambda on the AWT thread hand the page out.
        final GrepPanel[] page = new GrepPanel[1];
        onAwt(() -> {
            TextArea line = new TextArea(null, "jgrepinputline", Launcher.colorD, window.fontSet);
            // The pattern is parsed and put after the line's first row, as typing it would be.
            ListOps.insertAfter(line.getBranch().resetRow(), new Parser().parseText("size()"));
            // as QueryViewport does on Enter: the grep page, then the run of the line's pattern
            page[0] = new GrepPanel();
            window.goTo(page[0]);
            page[0].getLink().runQueryInBackground(line);
        });
        // Four matches in two files, all under tools.
        waitFor(() -> text(first(UsageTreeView.class)).contains("Found 4 matches in 2 src files:")
            && text(first(UsageTreeView.class)).contains("tools:4")
            && text(first(QueryTreeEditor.class)).contains("Toolbox.total()"));
        clickOn(first(QueryTreeEditor.class), "total");
        BaseTimelineView source = page[0].hasLink();
        waitFor(() -> {
            for (LayoutNode n = source.getBranch().resetRow(); n != null; n = n.nextVisible()) {
                // Only flag two counts here, unlike the address-line search, which accepts flag
                // four as well.
                if (n.isFlagTwo() && n.getText() != null && n.getText().toString().equals("size")) {
                    return true;
                }
            }
            return false;
        });
    }
}
