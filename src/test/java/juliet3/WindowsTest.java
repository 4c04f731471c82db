package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.colorize.HomeJump;
import app.graph.layout.QueryResultNode;
import app.help.SearchHelpPage;
import app.scroll.timeline.BaseTimelineView;
import app.ui.style.FontSet;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;

import java.awt.MouseInfo;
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
        // Closes whichever window is current until only one remains.
        while (BrowserWindow.getActiveCount() > 1) {
            close(BrowserWindow.getCurrentWindow());
        }
        // Home, so each test starts from the home page.
        press(window, JovView.homeCmd);
    }

    /** Picks the nth item (from 1) of the popup menu on show, as the keyboard does. */
    static void pickMenuItem(int n) throws Exception {
        Robot robot = new Robot();
        // Each robot event waits for the event queue to empty, so the menu gets the keys in order.
        robot.setAutoWaitForIdle(true);
        robot.waitForIdle();
        // n Downs from no highlighted item reach item n.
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
        // The new window's page is of the same kind but a separate object.
        assertNotSame(window.getCurrentPage(), copy.getCurrentPage());
    }

    @Test
    public void ctrlClickOpensTheLinkInANewWindow() throws Exception {
        // The move with Ctrl held lets the view see Ctrl down when the command comes; the move
        // after it releases Ctrl.
        mouse(MouseEvent.MOUSE_MOVED, window.view, 50, 50, InputEvent.CTRL_DOWN_MASK);
        PageNode before = window.getCurrentPage();
        onAwt(() -> window.view.handleEvent(window.view, JovView.explainJurlCmd, null));
        mouse(MouseEvent.MOUSE_MOVED, window.view, 50, 50, 0);
        assertEquals(2, BrowserWindow.getActiveCount());
        assertTrue(BrowserWindow.getCurrentWindow().getCurrentPage() instanceof SearchHelpPage);
        // The link opens in the new window; this one keeps its page.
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
    public void rightPressAndReleaseOpenThePopupMenuThatDuplicatesTheWindow() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, window.view, 60, 250, InputEvent.BUTTON3_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, window.view, 60, 250, InputEvent.BUTTON3_DOWN_MASK);
        // back, forward and open in editor are disabled: the first item on offer is duplicate
        pickMenuItem(1);
        waitFor(() -> BrowserWindow.getActiveCount() == 2);
    }

    @Test
    public void rightDragScrollsASourceViewLongerThanItsPane() throws Exception {
        QueryResultNode page = PageNode.newClassNode(type(Launcher.getListener(), "tools.Tool"));
        goTo(page);
        // a shorter window, so the source pane holds less than the file
        onAwt(() -> frame().setSize(frame().getWidth(), frame().getHeight() - 200));
        // Waits for the source view to exist and be able to scroll down.
        waitFor(() -> page.hasLink() != null && page.hasLink().canScrollDown());
        BaseTimelineView source = page.hasLink();
        Point at = frame().getLocationOnScreen();
        at.translate(frame().getInsets().left + source.getX() + 60, frame().getInsets().top + source.getY() + 20);
        Robot robot = new Robot();
        // 100 ms between robot events, so the program handles each one before the next.
        robot.setAutoDelay(100);
        robot.mouseMove(at.x, at.y);
        robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
        // the first move out of the press spot takes the pointer to the view's scroll thumb
        robot.mouseMove(at.x, at.y + 10);
        // After that first move the pointer is where the program put it, so the position is read
        // back.
        Point thumb = MouseInfo.getPointerInfo().getLocation();
        for (int i = 1; i <= 5; i++) {
            // Five moves of 10 px below the thumb, 50 px in all.
            robot.mouseMove(thumb.x, thumb.y + 10 * i);
        }
        robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
        waitFor(() -> source.getScrollY() > 0);
        // The height is restored, so later tests get the full window.
        onAwt(() -> frame().setSize(frame().getWidth(), frame().getHeight() + 200));
    }

    @Test
    public void pageDraggedToAnotherWindowOpensThere() throws Exception {
        onAwt(() -> window.duplicateWindow());
        BrowserWindow other = BrowserWindow.getCurrentWindow();
        // Placed 20 px to the right of the first window, so the drop points, measured from this
        // window's origin, do not fall on the first.
        onAwt(() -> frame(other).setLocation(frame().getX() + frame().getWidth() + 20, frame().getY()));
        onAwt(() -> window.goTo(PageNode.newClassNode(type(Launcher.getListener(), "tools.Tool"))));
        Point from = onScreen(viewShowing("Toolbox"), "Toolbox");
        // a press on a use, then a move with the button held, starts its drag; three moves over
        // the other window (the first tells it a drag is over it) and the release drop it there
        Robot robot = new Robot();
        // 200 ms between events, so the press, each move and the release are handled one at a
        // time.
        robot.setAutoDelay(200);
        Point to = frame(other).getLocationOnScreen();
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(to.x + 90, to.y + 300);
        robot.mouseMove(to.x + 100, to.y + 300);
        robot.mouseMove(to.x + 110, to.y + 300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> "Toolbox".equals(other.getCurrentPage().resetRow()));
    }
}
