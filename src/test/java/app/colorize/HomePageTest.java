/*
 * Starts the program once, then loads small source trees and checks the home page: the counts in
 * its listing of monitored locations, the expired status text, and whether MissingPackageChecker
 * finds imports that point at no loaded package. text flattens a view's layout nodes into one
 * space-separated string, and homePage polls until the listing names the loaded location.
 */
package app.colorize;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.graph.layout.GlobalQuery;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.view.BrowserWindow;
import app.view.FileSpec;
import app.view.JovView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The home page's counts and its unresolved-imports check and link. The release
 * has expired, so its status text says only that; the listing of the monitored locations still
 * shows their counts.
 */
public class HomePageTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    static String text(BaseTimelineView view) {
        StringBuilder b = new StringBuilder();
        Branch page = view.getBranch();
        for (LayoutNode n = page.resetRow(); n != null; n = n.childOrNextWithin(page)) {
            if (n.getText() != null) {
                b.append(n.getText()).append(' ');
            }
        }
        // Runs of whitespace collapse to one space, so newlines inside node text compare like
        // single spaces in the contains checks below.
        return b.toString().replaceAll("\\s+", " ");
    }

    /** The home page shown, once its listing names the location. */
    static MonitoredDirsPanel homePage(File location) throws Exception {
        // A one-element array lets the polling lambda hand the panel out, since a lambda can only
        // read effectively final locals.
        MonitoredDirsPanel[] shown = new MonitoredDirsPanel[1];
        waitFor(() -> {
            Object view = BrowserWindow.getCurrentWindow().view.getDisplayable();
            // Stays null until the page is a MonitoredDirsPanel whose listing names this location,
            // so a home page left over from an earlier load does not end the wait.
            shown[0] = view instanceof MonitoredDirsPanel
                && text(((MonitoredDirsPanel) view).monitoredView).contains(location.getPath())
                ? (MonitoredDirsPanel) view : null;
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void countsSlocsTypesAndJavaFiles() throws Exception {
        File src = write("src1/p/A.java", "package p;\nimport p.q.B;\n\n// one\npublic class A {\n"
                + "  class Inner { }\n  Object o = new Object() { };\n}\n").getParentFile().getParentFile();
        write("src1/p/q/B.java", "package p.q;\npublic interface B { }\n");
        load(FileSpec.fromDir(src.getPath()));
        MonitoredDirsPanel page = homePage(src);
        assertTrue(text(page.snapshotRow).contains("has expired"));
        // The listing gives two counts followed by the location's path, all space-separated after
        // text flattens it.
        assertTrue(text(page.monitoredView).contains("8 3 " + src.getPath()));
        // p.q.B is written under the same root, so A's import resolves and no package is reported
        // missing.
        assertFalse(new MissingPackageChecker().hasMissingPackages(app.view.Launcher.getListener()));
    }

    @Test
    public void unresolvedImportsAreFlaggedWithALinkToThem() throws Exception {
        // No loaded file declares the package nowhere, so this import stays unresolved.
        File src = write("src2/q/A.java", "package q;\nimport nowhere.C;\nclass A { }\n").getParentFile().getParentFile();
        load(FileSpec.fromDir(src.getPath()));
        homePage(src);
        assertTrue(new MissingPackageChecker().hasMissingPackages(app.view.Launcher.getListener()));
        onAwt(() -> BrowserWindow.getCurrentWindow().view.handleEvent(null, JovView.jumpToImportsQueryCmd, null));
        // The command must leave a GlobalQuery as the current page; the cast fails otherwise.
        assertEquals(7, ((GlobalQuery) BrowserWindow.getCurrentWindow().getCurrentPage()).getState().scope);
    }
}
