/*
 * Checks page navigation by sending the same commands that links and toolbar buttons send, against
 * one started program that every test shares. link hands an href to the view's event handler,
 * press sends toolbar commands, and each check identifies a page by its class. History is not
 * reset between tests, so several tests press Home first to begin from a known page. The stop test
 * leaves no listener behind and reloads the saved pages itself, so that later tests still find
 * sources.
 */
package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.colorize.HomeJump;
import app.help.HelpPage;
import app.help.SearchHelpPage;
import app.tree.MarkedTree;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;
import app.view2.CachePanel;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help pages from their links, and the toolbar: back, forward, home, stop and resync. */
public class NavigationTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    /**
     * The assertion requires handleEvent to return true, that is, the view must handle the href;
     * the call runs on the AWT thread.
     */
    static void link(String href) throws Exception {
        onAwt(() -> assertTrue(window.view.handleEvent(window.view, href, null)));
    }

    @Test
    public void helpLinksOpenTheQuickGuideAndTheSearchSyntax() throws Exception {
        link("help");
        assertTrue(window.getCurrentPage() instanceof HelpPage);
        assertNotNull(window.getCurrentPage().hasLink());
        link(JovView.explainJurlCmd);
        assertTrue(window.getCurrentPage() instanceof SearchHelpPage);
        assertNotNull(window.getCurrentPage().hasLink());
    }

    @Test
    public void backForwardAndHomeButtons() throws Exception {
        press(window, JovView.homeCmd);
        link("help");
        // From home to help, Back returns home.
        press(window, JovView.backCmd);
        assertTrue(window.getCurrentPage() instanceof HomeJump);
        press(window, JovView.forwardCmd);
        assertTrue(window.getCurrentPage() instanceof HelpPage);
        // Forward returns to help, and since help was the last page visited there is nothing
        // further ahead.
        assertFalse(window.canGoForward());
        // Pressing Home again adds a new entry to the history, so Back is possible afterwards.
        press(window, JovView.homeCmd);
        assertTrue(window.getCurrentPage() instanceof HomeJump);
        assertTrue(window.canGoBack());
    }

    @Test
    public void resyncReadsTheSourcesAgain() throws Exception {
        // The listener is kept so the test can show that resync installs a different object rather
        // than reusing the old one.
        MarkedTree before = Launcher.getListener();
        press(window, JovView.resyncCmd);
        waitFor(() -> Launcher.getListener() != null);
        assertNotSame(before, Launcher.getListener());
        assertTrue(window.getCurrentPage() instanceof HomeJump);
    }

    @Test
    public void stopEndsTheLoadAndTakesTheBusyLayerDown() throws Exception {
        // Both commands go into one AWT task, so Stop arrives while the resync's busy layer is
        // still up; the check between them proves that the layer exists.
        onAwt(() -> {
            window.view.handleEvent(window.view, JovView.resyncCmd, null);
            assertNotNull(window.peekLayer());
            window.view.handleEvent(window.view, JovView.stopCmd, null);
        });
        waitFor(() -> window.peekLayer() == null);
        // After Stop no listener remains, so the test reloads the pages itself to keep later tests
        // working.
        assertNull(Launcher.getListener());
        // the sources come back from the saved settings
        load(Launcher.getState().getPages());
    }

    @Test
    public void backWithNoHistoryKeepsThePage() throws Exception {
        // The new window becomes the current one, and its history holds only the help page, so
        // Back has nowhere to go.
        onAwt(() -> window.openInNewWindow(PageNode.help()));
        BrowserWindow fresh = BrowserWindow.getCurrentWindow();
        assertNotSame(window, fresh);
        PageNode shown = fresh.getCurrentPage();
        press(fresh, JovView.backCmd);
        // The same page instance has to remain, not an equal copy of it.
        assertSame(shown, fresh.getCurrentPage());
        close(fresh);
        // Closing the extra window leaves only the original one active.
        assertEquals(1, BrowserWindow.getActiveCount());
    }

    @Test
    public void trailOfRecentPagesLeadsBack() throws Exception {
        press(window, JovView.homeCmd);
        link("help");
        link(JovView.explainJurlCmd);
        CachePanel trail = (CachePanel) window.view.findNamedFrom("trailava", null);
        // The trail only gets a height once it has entries to draw.
        waitFor(() -> trail.getHeight() > 0);
        // after Back the screen shows what a full repaint of the trail draws, the page left gone
        press(window, JovView.backCmd);
        ScriptsTest.drawnAsARepaintDrawsIt(trail);
        // a click on the trail's first entry, the home page
        click(trail, 4, trail.getHeight() / 2);
        waitFor(() -> window.getCurrentPage() instanceof HomeJump);
    }

    @Test
    public void backspaceAndAltArrowsGoBackAndForward() throws Exception {
        press(window, JovView.homeCmd);
        link("help");
        // as the window's event handler reports BACKSPACE, Alt+RIGHT and Alt+LEFT
        onAwt(() -> window.getViewport().pressedPrimaryCommandKey(3, false, false, false));
        assertTrue(window.getCurrentPage() instanceof HomeJump);
        // Code 5 with the first flag set behaves as Alt+RIGHT and goes forward to help; code 4
        // with the flag set behaves as Alt+LEFT and goes back home.
        onAwt(() -> window.getViewport().pressedPrimaryCommandKey(5, true, false, false));
        assertTrue(window.getCurrentPage() instanceof HelpPage);
        onAwt(() -> window.getViewport().pressedPrimaryCommandKey(4, true, false, false));
        assertTrue(window.getCurrentPage() instanceof HomeJump);
    }
}
