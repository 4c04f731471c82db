/*
 * Drives the source-path page from a fresh home whose properties file is empty, so the program
 * starts with nothing monitored. The test writes a source directory and a jar under home, opens
 * the page, expands the file-system tree down to home, presses both rows and continues. The
 * helpers find rows by walking the layout nodes of a tree's branch. Afterwards the listener that
 * Launcher holds must contain exactly those two locations, one a jar and one a directory.
 */
package app.browser.nodes;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.colorize.HomeJump;
import app.text.core.Branch;
import app.tree.IndexedFile;
import app.view.BrowserWindow;
import app.view.Launcher;
import app.view.PageNode;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The source-path page picks the monitored directories and jars. */
public class SourcePathTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        newHome();
        // no locations monitored yet
        write("Juliet.properties", "");
        start(home);
        // Waits for a listener to exist before any page is opened, the same check the test repeats
        // after the page continues.
        waitFor(() -> Launcher.getListener() != null);
    }

    static SourceSelectionPanel page() {
        // The cast throws ClassCastException when another page is showing, so callers must have
        // gone to the source-path page first.
        return (SourceSelectionPanel) BrowserWindow.getCurrentWindow().view.getDisplayable();
    }

    /** The browser row for the path; fails when the tree does not show it. */
    static TreeNode row(SourceSelectionTree tree, String label, String path) {
        Branch b = tree.getBranch();
        for (app.text.core.LayoutNode n = b.resetRow(); n != null; n = n.childOrNextWithin(b)) {
            // With a null path a row matches on its text; otherwise it matches on the path of the
            // object isVisible returns, and a row where that is null never matches.
            if (n instanceof TreeNode && (path == null
                    ? label.equals(String.valueOf(n.getText()))
                    : ((TreeNode) n).isVisible() != null && path.equals(((TreeNode) n).isVisible().path))) {
                return (TreeNode) n;
            }
        }
        // fail throws, so the return after it is never reached and only satisfies the compiler.
        fail("no row " + label + " " + path);
        return null;
    }

    /** A press on the row's label, after the pointer came over it. */
    static void press(SourceSelectionTree tree, TreeNode node) {
        tree.onItemSwapped(null, node, 0, 0);
        tree.onSelectedHandlePressed(0, 0);
    }

    /** The rows of the "Currently selected locations" list. */
    static int selectedRows(SourceSelectionTree tree) {
        int n = 0;
        // Counts in fileTree's branch, not the selector's own; nodes that are not LabelledNode add
        // 0.
        Branch b = tree.fileTree.getBranch();
        for (app.text.core.LayoutNode c = b.resetRow(); c != null; c = c.childOrNextWithin(b)) {
            n += c instanceof LabelledNode ? 1 : 0;
        }
        return n;
    }

    @Test
    public void selectedDirectoryAndJarBecomeTheMonitoredSet() throws Exception {
        // Two getParentFile steps go from lib/p/A.java up to lib, the folder that holds the
        // package folder p.
        File src = write("lib/p/A.java", "package p;\nclass A { }\n").getParentFile().getParentFile();
        File jar = jar("lib.jar", "r/C.java", "package r;\nclass C { }\n");
        goTo(PageNode.sourcepath());
        onAwt(() -> {
            SourceSelectionTree tree = page().selector;
            // Only checks that the heading is shown; row fails the test otherwise.
            row(tree, "Recently selected dirs/jars:", null);
            // expand as a press on each row's box does, down to the home folder
            row(tree, "FileSystem Roots:", null).populate(tree);
            row(tree, null, "/").populate(tree);
            row(tree, null, home.getParent()).populate(tree);
            row(tree, null, home.getPath()).populate(tree);
            press(tree, row(tree, null, src.getPath()));
            press(tree, row(tree, null, jar.getPath()));
            // One selected row per press, so the second press did not replace the first.
            assertEquals(2, selectedRows(tree));
            page().handleEvent(null, "continue", null);
        });
        assertTrue(BrowserWindow.getCurrentWindow().getCurrentPage() instanceof HomeJump);
        waitFor(() -> Launcher.getListener() != null);
        IndexedFile[] monitored = Launcher.getListener().getChildren();
        assertEquals(2, monitored.length);
        String paths = monitored[0].filePath + " " + monitored[1].filePath;
        assertTrue(paths, paths.contains(src.getPath()) && paths.contains(jar.getPath()));
        // The order of the two entries is not fixed, so the paths are checked with contains and
        // the kinds by comparing isJar.
        assertTrue(monitored[0].isJar() != monitored[1].isJar());
        assertEquals(2, Launcher.getListener().countNodes());
    }
}
