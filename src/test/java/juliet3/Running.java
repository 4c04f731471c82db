package juliet3;

import app.tree.ClassInfo;
import app.tree.Item;
import app.tree.MarkedTree;
import app.view.BrowserWindow;
import app.view.FileSpec;
import app.view.Launcher;
import app.view.PageNode;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import naja.table.XString;

/** The program started in-process with a fresh home folder, and the steps tests share. */
public final class Running {

    public static File home;

    /** Starts the program as its command line does and waits for the first snapshot. */
    public static void start() throws Exception {
        home = Files.createTempDirectory("juliet-home").toFile();
        Main.main(new String[] {home.getPath(), new File(home, "editor.sh").getPath()});
        waitFor(() -> BrowserWindow.getCurrentWindow() != null
                && BrowserWindow.getCurrentWindow().getCurrentPage() != null
                && Launcher.getListener() != null);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static boolean waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    public static void onUi(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /** Goes to the page on the window, as a link or button does. */
    public static void goTo(PageNode page) throws Exception {
        onUi(() -> BrowserWindow.getCurrentWindow().goTo(page));
    }

    /** The home page loading these locations, as the source-path page's Continue does; waits. */
    public static MarkedTree load(FileSpec... specs) throws Exception {
        goTo(PageNode.fromSpecs(specs));
        waitFor(() -> Launcher.getListener() != null);
        return Launcher.getListener();
    }

    public static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** A jar of name/text pairs. */
    public static File jar(File f, String... entries) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return f;
    }

    public static ClassInfo type(MarkedTree tree, String qualifiedName) {
        return tree.findNodeMark(XString.intern(qualifiedName));
    }

    /** The names of a chain of members (methods or fields), newest first. */
    public static String names(Item first) {
        StringBuilder b = new StringBuilder();
        for (Item m = first; m != null; m = m.getOwner()) {
            b.append(m.nameValue).append(' ');
        }
        return b.toString().trim();
    }
}
