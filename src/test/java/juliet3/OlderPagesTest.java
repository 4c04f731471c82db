package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.explorer.UsageTreeView;
import app.gate.ui.HierarchyView;
import app.obrerio.ui.GrepArea;
import app.obrerio.ui.LeafArea;
import app.obrerio.ui.TextArea;
import app.obrerio.ui.TreeArea;
import app.query.tree.QueryTreeEditor;
import app.query.tree.RenderContext;
import app.scroll.timeline.Position;
import app.tree.MarkedTree;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import naja.table.XString;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one-line grep line of the toolbar; the older scripts page its label
 * opens, which runs a pattern over the package java; and the older uses page that a Ctrl+press on
 * a match opens.
 */
public class OlderPagesTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
        // Written after start, so only the resync below brings package java into the tree.
        write("src/java/demo/Demo.java", "package java.demo;\n\nclass Demo {\n    Demo next;\n    int level;\n\n"
            + "    Demo() {\n        super();\n    }\n\n    int size() {\n        return this.level;\n    }\n\n"
            + "    int twice() {\n        Demo d = new Demo();\n        d.next = this;\n"
            + "        return size() + d.size() + d.next.level + super.hashCode();\n    }\n}\n");
        onAwt(() -> window.resync());
        // Waits until the resync has marked package java, which the scripts page greps.
        waitFor(() -> Launcher.getListener().markFor(XString.intern("java")) != null);
    }

    /** The pattern typed over the toolbar's one-line grep, then Enter; the line's count once shown. */
    static void grep(String pattern, String found) throws Exception {
        // The first TextArea found is the toolbar's one-line grep line.
        TextArea line = find(TextArea.class);
        click(line, 5, 5);
        // Ctrl+A selects the previous pattern, so typing replaces it.
        key(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        type(pattern);
        key(KeyEvent.VK_ENTER);
        // Each run replaces this line, so its count tells one run from the one before.
        waitFor(() -> text(first(UsageTreeView.class)).contains(found));
    }

    @Test
    public void toolbarLineGrepsAllPackages() throws Exception {
        // Seven: the four in tools plus Demo's size declaration, size() and d.size().
        grep("size()", "Found 7 matches in 3 src files:");
        assertTrue(text(first(UsageTreeView.class)).contains("tools:4"));
        // a second term right after shows its own matches, not the first term's
        grep("reset", "Found 1 match in 1 src file");
        assertTrue(text(first(UsageTreeView.class)).contains("tools:1"));
    }

    @Test
    public void patternMatchingNothingFindsNoFile() throws Exception {
        grep("nomatch", "Found 0 matches in 0 src files:");
        // With nothing matched, no files are left to scan.
        assertFalse(text(first(UsageTreeView.class)).contains("must scan"));
    }

    @Test
    public void patternWithoutTokensStopsTheScan() throws Exception {
        // A pattern with no tokens leaves all three source files unscanned.
        grep("@", "(but must scan 3 more files)");
    }

    @Test
    public void olderScriptsPageRunsThePatternOverPackageJava() throws Exception {
        click(window.view.findNamedFrom(JovView.obrerioCmd, null), 5, 5);
        waitFor(() -> window.getCurrentPage() instanceof GrepArea);
        // as a resize of the window does: the page keeps the window's width
        onAwt(() -> window.setPointer(window.getWidth(), window.getHeight()));
        click(find(LeafArea.class), 20, 5);
        type("size()");
        click(window.view.findNamedFrom(JovView.runObrerioScriptCmd, null), 5, 5);
        UsageTreeView packages = (UsageTreeView) viewShowing("demo");
        // Only package java is searched: Demo's three size() lines, none of tools' four.
        waitFor(() -> text(packages).contains("demo:3") && !text(packages).contains("tools"));
        // a second run with another pattern lists that pattern's matches
        click(find(LeafArea.class), 20, 5);
        key(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        type("hashCode");
        click(window.view.findNamedFrom(JovView.runObrerioScriptCmd, null), 5, 5);
        // The one hashCode, super.hashCode() in Demo.twice().
        waitFor(() -> text(packages).contains("demo:1"));
        clickOn(packages, "demo");
        waitFor(() -> text(first(QueryTreeEditor.class)).contains("Demo.twice()"));
        // the name typed in the Script Name field, then Enter, saves the script under it
        click(find(TreeArea.class), 5, 5);
        type("mine");
        key(KeyEvent.VK_ENTER);
        // Saved under the home's scripts folder with a .txt suffix.
        waitFor(() -> new File(home, "scripts/mine.txt").isFile());
    }

    @Test
    public void ctrlPressOnAMatchOpensItsUsesByKindAndHierarchy() throws Exception {
        grep("count", "Found 3 matches in 1 src file");
        // the matches pane is built again when the run ends: the row of the one the screen shows
        QueryTreeEditor[] shown = new QueryTreeEditor[1];
        // Filled by shows with where "Tool" is drawn.
        Position at = new Position();
        // first() is called again on each poll, since the pane is replaced when the run ends;
        // shown[0] keeps the last one found.
        waitFor(() -> shows(shown[0] = first(QueryTreeEditor.class), "Tool", at));
        QueryTreeEditor matches = shown[0];
        // A move first, then press and release with Ctrl, two pixels inside the row.
        mouse(MouseEvent.MOUSE_MOVED, matches, at.offsetX + 2, at.offsetY + 2, 0);
        mouse(MouseEvent.MOUSE_PRESSED, matches, at.offsetX + 2, at.offsetY + 2, InputEvent.CTRL_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, matches, at.offsetX + 2, at.offsetY + 2, InputEvent.CTRL_DOWN_MASK);
        BrowserWindow old = window;
        waitFor(() -> BrowserWindow.getCurrentWindow() != old);
        // The uses page opens in a new window. window is repointed so the finds below, and later
        // tests, look there.
        window = BrowserWindow.getCurrentWindow();
        assertTrue(window.getCurrentPage() instanceof RenderContext);
        app.query.tree.UsageTreeView uses = find(app.query.tree.UsageTreeView.class);
        // Count and label run together in the text, as in "1new T()".
        waitFor(() -> text(uses).contains("Directly used 3 times in 1 src file:")
            && text(uses).contains("1extends/implements T") && text(uses).contains("1new T()")
            && text(first(QueryTreeEditor.class)).contains("Toolbox"));
        clickOn(uses, "Type Hierarchy");
        // Toolbox sits on the row after Tool.
        waitFor(() -> text(first(HierarchyView.class)).contains("Tool\nToolbox"));
    }

    @Test
    public void usesPageOpenedWhileNoIndexIsLoadedShowsWithoutFailing() throws Exception {
        // as while the home page loads the locations again: the index is away for a moment
        MarkedTree tree = Launcher.getListener();
        RenderContext page = new RenderContext(tree.findNodeMark(XString.intern("tools.Tool")));
        // The page was built while the index was loaded. The finally block puts it back so later
        // tests keep it even if the check fails.
        Launcher.setListener(null);
        try {
            goTo(page);
            assertSame(page, window.getCurrentPage());
        } finally {
            Launcher.setListener(tree);
        }
    }
}
