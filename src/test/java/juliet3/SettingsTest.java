/*
 * Checks that settings written when the last window closes come back at the next start, using two
 * sessions in two JVMs. twoSessions makes a fresh home with a second source tree, then runs this
 * class's main in a child JVM with the home and that tree's path. The child sets the bounds, large
 * fonts and a divider of 40, then closes its window. If the close does not end that JVM, it sleeps
 * 30 s and exits with 3. The parent then starts in the same home and copies what it reads into
 * static fields, which the tests compare with what the child set.
 */
package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.explorer.PackageExplorer;
import app.tree.IndexedFile;
import app.ui.style.FontSet;
import app.view.FileSpec;
import app.view.Launcher;
import app.view.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings saved to <home>/<profile>.properties when the last window closes, and read at the next
 * start.
 */
public class SettingsTest {

    /**
     * The src2 directory, two levels above q/B.java.
     */
    static File otherSources;
    /**
     * Set once by twoSessions, before any test runs; the tests only read them.
     */
    static int exitValue;
    static String saved;
    static int[] bounds;
    static FontSet.FontKind fontKind;
    static int treeDivider;
    static String[] recent;
    static String monitored;

    /**
     * The first session, in a JVM of its own: it reads src, then src2, moves and resizes the
     * window, picks large fonts, moves the package explorer's divider and closes the window.
     */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        waitFor(() -> Launcher.getListener() != null);
        load(FileSpec.fromDir(args[1]));
        onAwt(() -> frame().setBounds(150, 120, 600, 500));
        // getLimit is compared with the 500 height passed to setBounds; waiting stops the divider
        // and close from racing the resize.
        waitFor(() -> window.getX() == 150 && window.getLimit() == 500);
        onAwt(() -> window.view.setFontSet(window.fontSet.forKind(FontSet.sizeLarge)));
        PackageExplorer.treeDivider = 40;
        close(window);
        // Reached only if closing the window did not end the JVM, so exit value 3 tells the parent
        // the close failed to end it.
        Thread.sleep(30000);
        System.exit(3);
    }

    /**
     * The path of the single monitored root, or "" while there is no listener, no children, or a
     * count other than one.
     */
    static String monitored() {
        IndexedFile[] roots = Launcher.getListener() == null ? null : Launcher.getListener().getChildren();
        return roots == null || roots.length != 1 ? "" : roots[0].filePath;
    }

    @BeforeClass
    public static void twoSessions() throws Exception {
        newHome();
        otherSources = write("src2/q/B.java", "package q;\nclass B {}\n").getParentFile().getParentFile();
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SettingsTest.class.getName(),
                home.getPath(), otherSources.getPath())
            .redirectErrorStream(true).redirectOutput(new File(home, "first.log")).start();
        // The 60 s limit is longer than the child's 30 s sleep, so a child that ignored the close
        // still exits within it.
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));
        exitValue = first.exitValue();
        // ISO-8859-1 maps each byte to one char, so the NUL search below sees every byte.
        saved = new String(Files.readAllBytes(new File(home, "Juliet.properties").toPath()), "ISO-8859-1");

        start(home);
        // the recent locations are stored once the load of the monitored ones is complete
        waitFor(() -> monitored().equals(otherSources.getPath())
            && Launcher.getState().getRecentPages().length > 1);
        // Same order as the expected {150, 120, 600, 500}.
        bounds = new int[] {window.getX(), window.getY(), window.getSize(), window.getLimit()};
        fontKind = window.fontSet.getKind();
        treeDivider = PackageExplorer.treeDivider;
        FileSpec[] pages = Launcher.getState().getRecentPages();
        recent = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            recent[i] = pages[i].path;
        }
    }

    @Test
    public void closingTheLastWindowSavesTheSettingsAndEnds() {
        assertEquals(0, exitValue);
        assertTrue(saved, saved.contains("winx_=150\r\n"));
        assertEquals("nothing after the settings", -1, saved.indexOf('\0'));
    }

    @Test
    public void settingsComeBackAtTheNextStart() {
        assertArrayEquals(new int[] {150, 120, 600, 500}, bounds);
        assertSame(FontSet.sizeLarge, fontKind);
        assertEquals(40, treeDivider);
        // src was read by the first session's start, so it must be among the recent pages.
        assertTrue(Arrays.asList(recent).contains(new File(home, "src").getPath()));
    }

    @Test
    public void badValuesFallBackAndTabWidthStaysInRange() throws Exception {
        // Kept so the fallback can be checked against the values in force before the bad load.
        int width = SettingsStore.windowWidth;
        FontSet font = SettingsStore.fontSize;
        // A width that is not a number, an unknown font size and a tab width of 0.
        Files.write(new File(home, "Juliet.properties").toPath(),
            "winw_=wide\nsfs_=GIANT\nspt_=0\n".getBytes());
        Launcher.getState().load();
        assertEquals(width, SettingsStore.windowWidth);
        assertSame(font, SettingsStore.fontSize);
        // The 0 tab width is read as 2.
        assertEquals(2, SettingsStore.pointSize);
    }
}
