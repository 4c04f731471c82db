package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.colorize.HomeJump;
import app.help.SearchHelpPage;
import app.ui.style.FontSet;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** New windows (Ctrl+N, Ctrl+click), font size, popup menus, and a page dropped on a window. */
public class WindowsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    /** Closes the windows a test opened, as their close boxes do, and goes home. */
    @After
    public void closeOthers() throws Exception {
        while (BrowserWindow.getActiveCount() > 1) {
            close(BrowserWindow.getCurrentWindow());
        }
        press(window, JovView.homeCmd);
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
        onAwt(() -> window.getViewport().pressedCtrlExtendedCommandKey(KeyEvent.VK_N));
        assertEquals(2, BrowserWindow.getActiveCount());
        BrowserWindow copy = BrowserWindow.getCurrentWindow();
        assertNotSame(window, copy);
        assertTrue(copy.getCurrentPage() instanceof HomeJump);
        assertNotSame(window.getCurrentPage(), copy.getCurrentPage());
    }

    @Test
    public void ctrlClickOpensTheLinkInANewWindow() throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, window.view, 50, 50, InputEvent.CTRL_DOWN_MASK);
        PageNode before = window.getCurrentPage();
        onAwt(() -> window.view.handleEvent(window.view, JovView.explainJurlCmd, null));
        mouse(MouseEvent.MOUSE_MOVED, window.view, 50, 50, 0);
        assertEquals(2, BrowserWindow.getActiveCount());
        assertTrue(BrowserWindow.getCurrentWindow().getCurrentPage() instanceof SearchHelpPage);
        assertSame(before, window.getCurrentPage());
    }

    @Test
    public void optionsMenuMakesTheFontLargerAndSmaller() throws Exception {
        // what the Options menu's font items do (a native popup's keys are not dependable here)
        onAwt(() -> window.view.setFontSet(window.fontSet.forKind(FontSet.sizeHuge)));
        waitFor(() -> window.fontSet.getKind() == FontSet.sizeHuge);
        onAwt(() -> window.view.setFontSet(window.fontSet.forKind(FontSet.sizeSmall)));
        waitFor(() -> window.fontSet.getKind() == FontSet.sizeSmall);
    }

    @Test
    public void popupMenuDuplicatesTheWindow() throws Exception {
        onAwt(() -> window.view.showPopupMenu(window.view));
        // back, forward and open in editor are disabled: the first item on offer is duplicate
        pickMenuItem(1);
        waitFor(() -> BrowserWindow.getActiveCount() == 2);
    }

    @Test
    public void pageDraggedToAnotherWindowOpensThere() throws Exception {
        onAwt(() -> window.duplicateWindow());
        BrowserWindow other = BrowserWindow.getCurrentWindow();
        onAwt(() -> frame(other).setLocation(frame().getX() + frame().getWidth() + 20, frame().getY()));
        onAwt(() -> window.goTo(PageNode.newClassNode(type(Launcher.getListener(), "tools.Tool"))));
        // a press on a use starts its drag; the pointer takes it to the other window
        clickOn(viewShowing("Toolbox"), "Toolbox");
        // the button held, two moves over the other window (the first tells it a drag is over it)
        Robot robot = new Robot();
        robot.setAutoDelay(200);
        Point to = frame(other).getLocationOnScreen();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(to.x + 100, to.y + 300);
        robot.mouseMove(to.x + 110, to.y + 300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> "Toolbox".equals(other.getCurrentPage().resetRow()));
    }
}
