package juliet3;

import static org.junit.Assert.assertTrue;

import app.diagram.nodes.ModeSwitchNode;
import app.tree.CacheItem;
import app.tree.MarkedTree;
import app.view.BrowserWindow;
import app.view.Launcher;
import naja.awt.javaimpl.JavaWindow;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the program in-process as its command line does, and drives its windows. */
final class Session {

    /**
     * A fresh home folder: an editor script that appends its arguments to editor.log, and a
     * settings file that names the folder src (one class, p/A.java) as the source to monitor.
     */
    static File newHome() throws Exception {
        File home = Files.createTempDirectory("juliet-home").toFile();
        File editor = new File(home, "editor.sh");
        Files.write(editor.toPath(),
            ("#!/bin/sh\necho \"$@\" >> " + new File(home, "editor.log") + "\n").getBytes());
        editor.setExecutable(true);
        File src = new File(home, "src/p");
        src.mkdirs();
        Files.write(new File(src, "A.java").toPath(),
            "package p;\n\n/** A class. */\npublic class A {\n    int x;\n}\n".getBytes());
        Files.write(new File(home, "Juliet.properties").toPath(),
            ("ml_fdp0=" + new File(home, "src").getPath() + "\nml_ij0=f\n").getBytes());
        return home;
    }

    /** Main with the home folder and its editor script; returns once the first page shows. */
    static BrowserWindow start(File home) throws Exception {
        Main.main(new String[] {home.getPath(), new File(home, "editor.sh").getPath()});
        waitFor(() -> BrowserWindow.getCurrentWindow() != null
            && BrowserWindow.getCurrentWindow().getCurrentPage() != null);
        return BrowserWindow.getCurrentWindow();
    }

    /** The unit of p/A.java once the snapshot in use holds it. */
    static CacheItem unit() throws Exception {
        final CacheItem[] found = new CacheItem[1];
        waitFor(() -> {
            MarkedTree tree = Launcher.getListener();
            if (tree != null && tree.getChildren() != null) {
                tree.visit(new MarkedTree.Visitor() {
                    public void onSlot(CacheItem unit) {
                        found[0] = unit;
                    }
                });
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void onAwt(Runnable action) throws Exception {
        EventQueue.invokeAndWait(action);
    }

    /** A click on the window's button that sends the command. */
    static void press(BrowserWindow window, String command) throws Exception {
        ModeSwitchNode button = (ModeSwitchNode) window.view.findNamedFrom(command, null);
        onAwt(() -> button.onMouseWheel(1, 1, false, false));
    }

    static Frame frame(BrowserWindow window) {
        return ((JavaWindow) window.window).frame;
    }

    /** The window's close box. */
    static void close(BrowserWindow window) throws Exception {
        Frame frame = frame(window);
        onAwt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    private Session() {
    }
}
