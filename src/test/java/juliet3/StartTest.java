/*
 * Starts the program in-process once for the whole class through UserDriver, with a new home
 * folder that holds a licence file carrying no signature, and captures System.out into a buffer
 * that every test reads. The tests check that the window shows the home page with an expiry
 * notice, that the licence is refused on the console, and that a second JVM started on the same
 * home folder passes its arguments to the running program without opening a window. The buffer is
 * never cleared, so each check uses contains or counts occurrences rather than reading only its
 * own test's output.
 */
package juliet3;

import static org.junit.Assert.*;

import app.board.input.ContainerNode;
import app.board.input.SceneNode;
import app.board.input.WidgetContainer;
import app.colorize.HomeJump;
import app.layout.flags.PageView;
import app.text.core.LayoutNode;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program started as its command line starts it, with a fresh home folder. */
public class StartTest {

    static File home;
    static String editor;
    /**
     * Everything the in-process program prints for the whole class; later tests also see the lines
     * written during earlier ones.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static PrintStream systemOut;

    @BeforeClass
    public static void start() throws Exception {
        // The licence file is written before UserDriver.start so that the program finds it when it
        // starts.
        home = UserDriver.newHome();
        File licenses = new File(home, "licenses");
        licenses.mkdirs();
        Files.write(new File(licenses, "mine.license").toPath(), "not a signed licence".getBytes());
        editor = new File(home, "editor.sh").getPath();
        systemOut = System.out;
        // The redirect must come before UserDriver.start; otherwise the licence check's message
        // would go to the real console and licenceFileIsRefused would fail.
        System.setOut(new PrintStream(console, true));
        UserDriver.start(home);
    }

    @AfterClass
    public static void restore() {
        System.setOut(systemOut);
    }

    /** The text of the pages shown under a node of the window. */
    static String text(SceneNode node) {
        // Collects text depth-first: a PageView adds each visible node's text followed by a space,
        // and a ContainerNode adds the text of each child in order. A node that is neither adds
        // "".
        StringBuilder out = new StringBuilder();
        if (node instanceof PageView) {
            for (LayoutNode n = ((PageView) node).getBranch().resetRow(); n != null; n = n.nextVisible()) {
                if (n.getText() != null) out.append(n.getText()).append(' ');
            }
        }
        if (node instanceof ContainerNode) {
            for (SceneNode c = ((ContainerNode) node).getFirstChild(); c != null; c = c.getNextSibling2()) {
                out.append(text(c));
            }
        }
        return out.toString();
    }

    @Test
    public void startShowsTheHomePage() {
        BrowserWindow window = BrowserWindow.getCurrentWindow();
        assertNotNull(window);
        assertTrue(window.getCurrentPage() instanceof HomeJump);
        String shown = text(((WidgetContainer) window.getFirstElement()).getFirstChild3());
        assertTrue(shown, shown.contains("has expired"));
        assertEquals(1, BrowserWindow.getActiveCount());
        // Only the existence of a file named port in the home folder is checked here.
        assertTrue(new File(home, "port").isFile());
    }

    @Test
    public void licenceFileIsRefused() {
        assertTrue(console.toString().contains("mine.license is NOT a valid license."));
        assertFalse(console.toString().contains("looks like a valid license"));
    }

    /** A second start with the same home folder and these further arguments; waits for it to end. */
    static void secondStart(String... args) throws Exception {
        // Runs the same java binary and class path as this JVM, with juliet3.Main, the same home
        // folder and the same editor script, followed by any extra arguments.
        String[] command = {new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "juliet3.Main", home.getPath(), editor};
        Process second = new ProcessBuilder(Stream.concat(Stream.of(command), Stream.of(args)).toArray(String[]::new))
            .redirectErrorStream(true).start();
        // waitFor returns false if the process is still running after 30 s, which fails the test;
        // the second start must also exit with 0.
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
    }

    @Test
    public void secondStartHandsItsArgumentsOver() throws Exception {
        secondStart("-typeInfo", "java.lang.Object");
        // The arguments reach the first program asynchronously, so this polls every 100 ms for up
        // to 5 s until they appear on the shared console. The asserts run even if the poll times
        // out.
        long end = System.currentTimeMillis() + 5000;
        while (!console.toString().contains("-typeInfo") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(console.toString().contains("in server, just received from client"));
        assertTrue(console.toString().contains("1: java.lang.Object"));
        assertEquals(1, BrowserWindow.getActiveCount());
    }

    @Test
    public void secondStartWithContextInfoOnATypeNameOpensThatTypesPage() throws Exception {
        // The context lookup needs tools.Tool to be in the loaded tree, so the test waits until it
        // is.
        UserDriver.waitFor(() -> UserDriver.type(Launcher.getListener(), "tools.Tool") != null);
        // line 3 is "public class Toolbox extends Tool {": column 30 is the first character of "Tool"
        secondStart("-contextInfo", new File(home, "src/tools/Toolbox.java").getPath(), "3", "30");
        BrowserWindow window = BrowserWindow.getCurrentWindow();
        UserDriver.waitFor(() -> "Tool".equals(window.getCurrentPage().resetRow()));
        // Sends the window back home so that later tests start from the home page.
        UserDriver.press(window, JovView.homeCmd);
    }

    @Test
    public void aSecondStartWithNothingToHandOverLeavesLaterStartsServed() throws Exception {
        secondStart();
        // With limit -1, split keeps trailing empty pieces, so the length is the number of
        // occurrences plus one; for example, "x M y M" split on M gives 3 pieces. The loop below
        // waits until this count changes.
        int received = console.toString().split("in server, just received from client", -1).length;
        secondStart("-typeInfo", "java.lang.String");
        long end = System.currentTimeMillis() + 5000;
        while (console.toString().split("in server, just received from client", -1).length == received
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(console.toString().contains("1: java.lang.String"));
    }
}
