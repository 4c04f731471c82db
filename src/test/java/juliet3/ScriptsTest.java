package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.graph.layout.NodeView;
import app.graph.layout.ScriptsNode;
import app.obrerio.ui.LeafArea;
import app.query.ObreRioQuery;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.view.PageNode;

import editor.control.EditorFacade;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scripts page, its script editor and running a script. */
public class ScriptsTest {

    static final int CTRL = InputEvent.CTRL_DOWN_MASK;
    static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    /** The scripts page, as the Query menu's ObreRio Scripts opens it, with script n chosen. */
    static LeafArea scriptsPage(int n, String script) throws Exception {
        write("scripts/_obrerio" + n + ".txt", script);
        onAwt(() -> window.goTo(PageNode.obrerioScripts()));
        // Script 0 is opened without choosing a row from the list.
        if (n != 0) {
            BaseTimelineView list = viewShowing("[0]");
            String entry = null;
            for (String row : text(list).split("\n")) {
                // Matches the row "[n]" or "[n] " followed by a name, so "[3]" never picks "[31]
                // x"; only the first matching row is kept.
                if (entry == null && (row.equals("[" + n + "]") || row.startsWith("[" + n + "] "))) {
                    entry = row;
                }
            }
            // The lambda below needs an effectively final copy of the row.
            final String chosen = entry;
            // one click: the move before the press gives the row the pointer's hover
            clickOn(list, entry);
            // The selection has taken once the current page's next sibling carries the clicked
            // row's name.
            waitFor(() -> ((ScriptsNode) window.getCurrentPage()).findNextSibling().getName().equals(chosen));
        }
        // the editor that shows the chosen script, once it does
        waitFor(() -> first(LeafArea.class) != null && text(first(LeafArea.class)).equals(script));
        return find(LeafArea.class);
    }


    static String script(int n) {
        try {
            return new String(Files.readAllBytes(new File(home, "scripts/_obrerio" + n + ".txt").toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The results of the selected script's last run, once it has run and they show. */
    static String ran(String matches, String shown) throws Exception {
        waitFor(() -> window.getCurrentPage() instanceof ScriptsNode
            && ((ObreRioQuery) ((ScriptsNode) window.getCurrentPage()).findNextSibling())
                .getDescription().startsWith(matches + ", todo: 0"));
        // A one-element holder lets the wait hand back the exact text that contained the shown
        // results.
        final String[] found = new String[1];
        waitFor(() -> {
            found[0] = text(first(NodeView.class));
            return found[0].contains(shown);
        });
        return found[0];
    }

    static void replaceScript(LeafArea editor, String... lines) throws Exception {
        click(editor, 2, 2);
        // Ctrl+A then Backspace empties the editor before typing.
        key(KeyEvent.VK_A, CTRL);
        key(KeyEvent.VK_BACK_SPACE);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                key(KeyEvent.VK_ENTER);
            }
            type(lines[i]);
        }
    }

    @Test
    public void scriptChosenFromTheListIsEditedRunAndItsMatchesHighlighted() throws Exception {
        LeafArea editor = scriptsPage(3, "/* counts */\ncount");
        assertEquals("/* counts */\ncount", text(editor));
        replaceScript(editor, "/* sizes */", "size()");
        key(KeyEvent.VK_ENTER, CTRL);
        ran("2 matches", "\nTool.java\nToolbox.java\n");
        // The run has saved the edited text to the script's file.
        assertEquals("/* sizes */\nsize()", script(3));
        viewShowing("[3] sizes");
        // the chosen file's source shows with a match highlighted
        clickOn(find(NodeView.class), "Toolbox.java");
        BaseTimelineView source = window.getCurrentPage().hasLink();
        waitFor(() -> {
            StringBuilder marked = new StringBuilder();
            // The highlighted match is the concatenation of the texts of visible nodes whose
            // isFlagFour holds.
            for (LayoutNode n = source.getBranch().resetRow(); n != null; n = n.nextVisible()) {
                if (n.isFlagFour() && n.getText() != null) {
                    marked.append(n.getText());
                }
            }
            return marked.toString().equals("size()");
        });
    }

    @Test
    public void runLinkRunsTheScriptShown() throws Exception {
        scriptsPage(4, "/* topics */\ntopic");
        clickOn(viewShowing("RUN"), "RUN");
        String found = ran("1 match", "\nTool.java\n");
        // Toolbox.java must be absent even though "Tool.java" is one of its suffixes.
        assertFalse(found, found.contains("Toolbox.java"));
    }

    @Test
    public void scriptThatDoesNotParseFindsNothing() throws Exception {
        LeafArea editor = scriptsPage(5, "");
        // a regular expression that does not compile, and an unclosed parenthesis
        replaceScript(editor, "#\"[\" (");
        key(KeyEvent.VK_ENTER, CTRL);
        String found = ran("0 matches", "Query results:");
        assertFalse(found, found.contains(".java"));
        viewShowing("[5] #\"[\" (");
    }

    @Test
    public void scriptEditorEditsLinesWithEnterArrowsPageKeysAndDrag() throws Exception {
        LeafArea editor = scriptsPage(0, "\none\ntwo\nthree\nlast");
        click(editor, 2, 2);
        // the five lines fit a page: Page Down goes to the last, Page Up to the first
        key(KeyEvent.VK_PAGE_DOWN);
        type("!");
        key(KeyEvent.VK_PAGE_UP);
        type("sizes");
        assertEquals("sizes\none\ntwo\nthree\n!last", text(editor));
        key(KeyEvent.VK_ENTER);
        type("alpha");
        key(KeyEvent.VK_TAB);
        type("beta");
        // Ctrl+Shift+Left selects "beta" back to the tab, and Ctrl+X puts it on the system
        // clipboard.
        key(KeyEvent.VK_LEFT, CTRL | SHIFT);
        key(KeyEvent.VK_X, CTRL);
        assertEquals("beta", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        key(KeyEvent.VK_ENTER);
        // Up from the new empty line lands at column 0 of "alpha\t", so the paste goes before
        // "alpha".
        key(KeyEvent.VK_UP);
        key(KeyEvent.VK_V, CTRL);
        assertTrue(text(editor), text(editor).startsWith("sizes\nbetaalpha\t\n\none\n"));
        // a drag over the first line selects it with its line break
        int line = editor.getMetrics().lineHeight;
        // The drag runs along the middle of the first line, from x 0 to near the right edge.
        drag(editor, 0, editor.getWidth() - 4, line / 2, line / 2);
        key(KeyEvent.VK_BACK_SPACE);
        assertTrue(text(editor), text(editor).startsWith("betaalpha\t\n\none\n"));
        // every edit is saved to the script's file
        waitFor(() -> script(0).equals(text(editor)));
    }

    @Test
    public void aPressPutsTheCaretAtTheNearestCharacterEdge() throws Exception {
        LeafArea editor = scriptsPage(7, "alpha\nbeta");
        // on the left half of a line's first character: column 0
        clickOn(editor, "beta");
        type("X");
        assertEquals("alpha\nXbeta", text(editor));
        // right of the last line's text: its end
        int line = editor.getMetrics().lineHeight;
        // line + line / 2 is the middle of the second line; x near the right edge is past its
        // text.
        click(editor, editor.getWidth() - 4, line + line / 2);
        type("Y");
        assertEquals("alpha\nXbetaY", text(editor));
    }

    /** The view's pixels as the screen shows them. */
    static int[] drawn(BaseTimelineView view) throws Exception {
        final Rectangle[] at = new Rectangle[1];
        onAwt(() -> {
            Point p = frame().getLocationOnScreen();
            Insets in = frame().getInsets();
            // Frame's screen corner, plus its insets, plus the view's offset gives the view's
            // rectangle on screen.
            at[0] = new Rectangle(p.x + in.left + view.getX(), p.y + in.top + view.getY(), view.getWidth(), view.getHeight());
        });
        // Pending drawing is flushed and the event queue left idle before the capture.
        Toolkit.getDefaultToolkit().sync();
        Robot robot = new Robot();
        robot.waitForIdle();
        BufferedImage image = robot.createScreenCapture(at[0]);
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** The view's pixels on the screen are those that a full repaint of it draws. */
    static void drawnAsARepaintDrawsIt(BaseTimelineView view) throws Exception {
        int[] shown = drawn(view);
        onAwt(() -> view.paintSkin());
        // The capture taken after a full repaint must match the one taken before it.
        assertArrayEquals("the view's pixels differ from a repaint of it", drawn(view), shown);
    }

    @Test
    public void pasteAtALineStartAfterReturnIsDrawnWhereTheEditorScrolls() throws Exception {
        LeafArea editor = scriptsPage(6, "\n/* Edit this script: Start by giving it a name in\n"
            + "the first line (this name will show on the left).\nWhen done editing, hit Ctrl+Return to execute\n"
            + "your script (or click over RUN above) */");
        clickOn(editor, "your");
        // two new lines push the last one below the view, which scrolls to the caret
        key(KeyEvent.VK_ENTER);
        key(KeyEvent.VK_ENTER);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("plus"), null);
        key(KeyEvent.VK_V, CTRL);
        // Two Enters before "your" leave two empty lines, then "plus" is pasted at the start of
        // the moved line.
        waitFor(() -> script(6).endsWith("execute\n\n\nplusyour script (or click over RUN above) */"));
        assertTrue(editor.getScrollY() > 0);
        onAwt(() -> EditorFacade.resetAll());
        // the screen shows what a full repaint of the view draws, the pasted line whole
        drawnAsARepaintDrawsIt(editor);
    }

    @Test
    public void returnAtTheEndOfAScriptTallerThanItsPaneIsDrawnAsARepaintDrawsIt() throws Exception {
        LeafArea editor = scriptsPage(0, "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\nm");
        clickOn(editor, "a");
        // Twelve Downs go from "a" to "m", and Right moves past "m", so Enter appends a line break
        // at the end.
        for (int i = 0; i < 12; i++) {
            key(KeyEvent.VK_DOWN);
        }
        key(KeyEvent.VK_RIGHT);
        key(KeyEvent.VK_ENTER);
        waitFor(() -> script(0).equals("a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\nm\n"));
        assertTrue(editor.getScrollY() > 0);
        onAwt(() -> EditorFacade.resetAll());
        // the new empty line is drawn empty, as a full repaint of the view draws it
        drawnAsARepaintDrawsIt(editor);
    }

    @Test
    public void aScriptNameThatIsNotAPathSavesNothing() throws Exception {
        onAwt(() -> window.goTo(new app.obrerio.ui.GrepArea()));
        app.obrerio.ui.TreeArea name = find(app.obrerio.ui.TreeArea.class);
        // The files in scripts before the attempt, compared with those after.
        String[] before = new File(home, "scripts").list();
        click(name, 2, 2);
        // a leading digit: the name is refused, and its Script Name button saves nothing
        type("1abc");
        press(window, app.view.JovView.obrerioScriptNameMsg);
        assertArrayEquals(before, new File(home, "scripts").list());
    }
}
