package juliet3;

import static org.junit.Assert.*;

import app.colorize.JavaJump;
import app.tree.CacheItem;
import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.JovView;

import java.io.File;
import java.nio.file.Files;

import naja.io.DesktopUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** Open in editor: the editor command given at start, and web links. */
public class EditorTest {

    static File home;
    static BrowserWindow window;
    static CacheItem unit;

    @BeforeClass
    public static void start() throws Exception {
        home = Session.newHome();
        window = Session.start(home);
        unit = Session.unit();
    }

    static String editorLog() {
        try {
            File log = new File(home, "editor.log");
            return log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void editOnASourcePageRunsTheEditorWithItsFile() throws Exception {
        Session.onAwt(() -> window.goTo(new JavaJump(unit)));
        Session.press(window, JovView.editCuCmd);
        String file = new File(home, "src/p/A.java").getPath();
        Session.waitFor(() -> editorLog().contains(file));
    }

    @Test
    public void webLinkFailsPolitelyWithoutABrowser() throws Exception {
        final boolean[] handled = new boolean[1];
        Session.onAwt(() -> handled[0] = window.view.handleEvent(window.view, "julietwebsitehome", null));
        assertTrue(handled[0]);
        assertFalse(DesktopUtil.openUrl("http://www.vendor.example/product"));
        assertFalse(editorLog().contains("http"));
    }

    @Test
    public void editorThatDoesNotExistFailsPolitely() {
        String editor = AppFiles.scriptsDir;
        AppFiles.scriptsDir = new File(home, "no-such-editor").getPath();
        try {
            assertFalse(DesktopUtil.openUrl(new File(home, "src/p/A.java").getPath()));
        } finally {
            AppFiles.scriptsDir = editor;
        }
    }
}
