package juliet3;

import static org.junit.Assert.*;

import app.colorize.HomeJump;
import app.help.HelpPage;
import app.help.SearchHelpPage;
import app.ui.style.FontSet;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.PageNode;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import naja.awt.javaimpl.DragDrop;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** New windows (Ctrl+N, Ctrl+click), font size, popup menus, and a page dropped on a window. */
public class WindowsTest {

    static BrowserWindow window;

    @BeforeClass
    public static void start() throws Exception {
        window = Session.start(Session.newHome());
    }

    /** Closes the windows a test opened, as their close boxes do. */
    @After
    public void closeOthers() throws Exception {
        while (BrowserWindow.getActiveCount() > 1) {
            Session.close(BrowserWindow.getCurrentWindow());
        }
    }

    /** Picks the nth item (from 1) of the popup menu on show, as the keyboard does. */
    static void pickMenuItem(int n) throws Exception {
        Robot robot = new Robot();
        robot.setAutoWaitForIdle(true);
        robot.waitForIdle();
        for (int i = 0; i < n; i++) {
            robot.keyPress(KeyEvent.VK_DOWN);
            robot.keyRelease(KeyEvent.VK_DOWN);
        }
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
    }

    @Test
    public void ctrlNOpensACopyOfThePageInANewWindow() throws Exception {
        Session.onAwt(() -> window.getViewport().pressedCtrlExtendedCommandKey(KeyEvent.VK_N));
        assertEquals(2, BrowserWindow.getActiveCount());
        BrowserWindow copy = BrowserWindow.getCurrentWindow();
        assertNotSame(window, copy);
        assertTrue(copy.getCurrentPage() instanceof HomeJump);
        assertNotSame(window.getCurrentPage(), copy.getCurrentPage());
    }

    @Test
    public void ctrlClickOpensTheLinkInANewWindow() throws Exception {
        Frame f = Session.frame(window);
        Session.onAwt(() -> f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_MOVED,
            System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, 50, 50, 0, false)));
        PageNode before = window.getCurrentPage();
        Session.onAwt(() -> window.view.handleEvent(window.view, JovView.explainJurlCmd, null));
        Session.onAwt(() -> f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_MOVED,
            System.currentTimeMillis(), 0, 50, 50, 0, false)));
        assertEquals(2, BrowserWindow.getActiveCount());
        assertTrue(BrowserWindow.getCurrentWindow().getCurrentPage() instanceof SearchHelpPage);
        assertSame(before, window.getCurrentPage());
    }

    @Test
    public void optionsMenuMakesTheFontLargerAndSmaller() throws Exception {
        // what the Options menu's font items do (a native popup's keys are not dependable here)
        Session.onAwt(() -> window.view.setFontSet(window.fontSet.forKind(FontSet.sizeHuge)));
        Session.waitFor(() -> window.fontSet.getKind() == FontSet.sizeHuge);
        Session.onAwt(() -> window.view.setFontSet(window.fontSet.forKind(FontSet.sizeSmall)));
        Session.waitFor(() -> window.fontSet.getKind() == FontSet.sizeSmall);
    }

    @Test
    public void popupMenuDuplicatesTheWindow() throws Exception {
        Session.onAwt(() -> window.view.showPopupMenu(window.view));
        // back, forward and open in editor are disabled: the first item on offer is duplicate
        pickMenuItem(1);
        Session.waitFor(() -> BrowserWindow.getActiveCount() == 2);
    }

    @Test
    public void pageDroppedOnAnotherWindowOpensThere() throws Exception {
        Session.onAwt(() -> window.duplicateWindow());
        BrowserWindow other = BrowserWindow.getCurrentWindow();
        PageNode before = window.getCurrentPage();
        Frame target = Session.frame(other);
        Transferable payload = new DragDrop.LocalTransferable(new BrowserWindow.NodeAction(PageNode.help()));
        Session.onAwt(() -> target.getDropTarget().drop(
            new DropTargetDropEvent(target.getDropTarget().getDropTargetContext(), new Point(20, 20),
                DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK) {
                public Transferable getTransferable() {
                    return payload;
                }

                public void dropComplete(boolean success) {
                }
            }));
        assertTrue(other.getCurrentPage() instanceof HelpPage);
        assertSame(before, window.getCurrentPage());
    }
}
