package juliet3;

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

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help pages from their links, and the toolbar: back, forward, home, stop and resync. */
public class NavigationTest {

    static BrowserWindow window;

    @BeforeClass
    public static void start() throws Exception {
        window = Session.start(Session.newHome());
        Session.unit();
    }

    static void link(String href) throws Exception {
        Session.onAwt(() -> assertTrue(window.view.handleEvent(window.view, href, null)));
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
        Session.press(window, JovView.homeCmd);
        link("help");
        Session.press(window, JovView.backCmd);
        assertTrue(window.getCurrentPage() instanceof HomeJump);
        Session.press(window, JovView.forwardCmd);
        assertTrue(window.getCurrentPage() instanceof HelpPage);
        assertFalse(window.canGoForward());
        Session.press(window, JovView.homeCmd);
        assertTrue(window.getCurrentPage() instanceof HomeJump);
        assertTrue(window.canGoBack());
    }

    @Test
    public void resyncReadsTheSourcesAgain() throws Exception {
        MarkedTree before = Launcher.getListener();
        Session.press(window, JovView.resyncCmd);
        Session.unit();
        assertNotSame(before, Launcher.getListener());
        assertTrue(window.getCurrentPage() instanceof HomeJump);
    }

    @Test
    public void stopEndsTheLoadAndTakesTheBusyLayerDown() throws Exception {
        Session.onAwt(() -> {
            window.view.handleEvent(window.view, JovView.resyncCmd, null);
            assertNotNull(window.getBottomLayer());
            window.view.handleEvent(window.view, JovView.stopCmd, null);
        });
        Session.waitFor(() -> window.getBottomLayer() == null);
        assertNull(Launcher.getListener());
        // the sources come back from the saved settings
        Session.onAwt(() -> window.goTo(PageNode.fromSpecs(Launcher.getState().getPages())));
        Session.unit();
    }

    @Test
    public void backWithNoHistoryKeepsThePage() throws Exception {
        Session.onAwt(() -> window.openInNewWindow(PageNode.help()));
        BrowserWindow fresh = BrowserWindow.getCurrentWindow();
        assertNotSame(window, fresh);
        PageNode shown = fresh.getCurrentPage();
        Session.press(fresh, JovView.backCmd);
        assertSame(shown, fresh.getCurrentPage());
        Session.close(fresh);
        assertEquals(1, BrowserWindow.getActiveCount());
    }

    @Test
    public void trailOfRecentPagesLeadsBack() throws Exception {
        Session.press(window, JovView.homeCmd);
        link("help");
        link(JovView.explainJurlCmd);
        CachePanel trail = (CachePanel) window.view.findNamedFrom("trailava", null);
        Session.waitFor(() -> trail.getHeight() > 0);
        // a click on the trail's first entry, the home page
        Frame frame = Session.frame(window);
        Insets in = frame.getInsets();
        int x = in.left + trail.getX() + 4;
        int y = in.top + trail.getY() + trail.getHeight() / 2;
        int[] ids = {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED};
        for (int id : ids) {
            Session.onAwt(() -> frame.dispatchEvent(new MouseEvent(frame, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1)));
        }
        Session.waitFor(() -> window.getCurrentPage() instanceof HomeJump);
    }

    @Test
    public void backspaceAndAltArrowsGoBackAndForward() throws Exception {
        Session.press(window, JovView.homeCmd);
        link("help");
        // as the window's event handler reports BACKSPACE, Alt+RIGHT and Alt+LEFT
        Session.onAwt(() -> window.getViewport().pressedPrimaryCommandKey(3, false, false, false));
        assertTrue(window.getCurrentPage() instanceof HomeJump);
        Session.onAwt(() -> window.getViewport().pressedPrimaryCommandKey(5, true, false, false));
        assertTrue(window.getCurrentPage() instanceof HelpPage);
        Session.onAwt(() -> window.getViewport().pressedPrimaryCommandKey(4, true, false, false));
        assertTrue(window.getCurrentPage() instanceof HomeJump);
    }
}
