/*
 * Starts the program once and checks opening files and links. The edit command on a source page
 * must run the editor, which the test sees through editor.log in home, while a web link and an
 * editor path that does not exist must give false rather than throw.
 */
package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.colorize.JavaJump;
import app.view.AppFiles;
import app.view.JovView;
import app.view.Launcher;

import java.io.File;
import java.nio.file.Files;

import naja.io.DesktopUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** Open in editor: the editor command given at start, and web links. */
public class EditorTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    static String editorLog() {
        try {
            File log = new File(home, "editor.log");
            // A missing or unreadable log gives an empty string, so waitFor simply keeps polling.
            return log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void editOnASourcePageRunsTheEditorWithItsFile() throws Exception {
        goTo(new JavaJump(type(Launcher.getListener(), "tools.Tool").getBinding()));
        press(window, JovView.editCuCmd);
        String file = new File(home, "src/tools/Tool.java").getPath();
        // The editor is not waited for directly; the test polls until the log names the file.
        waitFor(() -> editorLog().contains(file));
    }

    @Test
    public void webLinkFailsPolitelyWithoutABrowser() throws Exception {
        final boolean[] handled = new boolean[1];
        // The website command must be handled by the view, whatever opening the link then gives.
        onAwt(() -> handled[0] = window.view.handleEvent(window.view, "julietwebsitehome", null));
        assertTrue(handled[0]);
        // Opening the link gives false, and nothing about it reaches editor.log.
        assertFalse(DesktopUtil.openUrl("http://www.vendor.example/product"));
        assertFalse(editorLog().contains("http"));
    }

    @Test
    public void editorThatDoesNotExistFailsPolitely() {
        String editor = AppFiles.scriptsDir;
        // Points scriptsDir at a path that does not exist; the finally block restores it so later
        // tests keep the working editor.
        AppFiles.scriptsDir = new File(home, "no-such-editor").getPath();
        try {
            assertFalse(DesktopUtil.openUrl(new File(home, "src/tools/Tool.java").getPath()));
        } finally {
            AppFiles.scriptsDir = editor;
        }
    }
}
