package juliet3;

import static org.junit.Assert.assertTrue;

import app.board.input.RepaintManager;
import app.board.input.Widget;
import app.diagram.nodes.ModeSwitchNode;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.LayoutNode;
import app.tree.ClassInfo;
import app.tree.Item;
import app.tree.MarkedTree;
import app.view.BrowserWindow;
import app.view.FileSpec;
import app.view.Launcher;
import app.view.PageNode;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import editor.caret.SelectionWriter;

import naja.awt.javaimpl.JavaWindow;
import naja.buffer.GrowableCharBuffer;
import naja.table.XString;

/**
 * The program started in-process, as its command line starts it, over a small source tree; and
 * mouse and key events given to its window as the user gives them.
 */
public final class UserDriver {

    /**
     * Set by newHome and start(File); write and jar resolve their paths against it.
     */
    public static File home;
    static BrowserWindow window;

    /** Home folder with src (package tools: Tool and Toolbox) as the monitored source, then Main. */
    public static BrowserWindow start() throws Exception {
        newHome();
        start(home);
        // The listener tree is null until the program has one, and start() also waits for it to
        // hold at least two nodes.
        waitFor(() -> {
            MarkedTree tree = Launcher.getListener();
            return tree != null && tree.countNodes() >= 2;
        });
        return window;
    }

    /** The home folder start() makes: the sources, the settings naming them, an editor script. */
    public static File newHome() throws Exception {
        home = Files.createTempDirectory("juliet-home").toFile();
        write("src/tools/Tool.java", "package tools;\n\n/** A tool. */\npublic class Tool {\n"
            + "    int count;\n    String topic;\n\n    public int size() {\n        return count;\n    }\n\n"
            + "    void reset() {\n        count = 0;\n        size();\n    }\n}\n");
        write("src/tools/Toolbox.java", "package tools;\n\npublic class Toolbox extends Tool {\n"
            + "    Tool other = new Tool();\n\n    int total() {\n        return other.size() + size();\n    }\n}\n");
        write("Juliet.properties", "ml_fdp0=" + new File(home, "src").getPath() + "\nml_ij0=f\n");
        // The script appends its arguments to editor.log, so a test can read what the program gave
        // the editor to open.
        File editor = write("editor.sh", "#!/bin/sh\necho \"$@\" >> " + new File(home, "editor.log") + "\n");
        // The program runs the script as a command, so it must be executable.
        editor.setExecutable(true);
        return home;
    }

    /** Main with the home folder and its editor script; returns once the window shows a page. */
    public static BrowserWindow start(File dir) throws Exception {
        home = dir;
        // The same arguments StartTest.secondStart gives to a separate JVM.
        Main.main(new String[] {home.getPath(), new File(home, "editor.sh").getPath()});
        // The window may exist before it has a page; the wait is for both.
        waitFor(() -> BrowserWindow.getCurrentWindow() != null
            && BrowserWindow.getCurrentWindow().getCurrentPage() != null);
        window = BrowserWindow.getCurrentWindow();
        return window;
    }

    public static File write(String path, String text) throws Exception {
        File f = new File(home, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** A jar in the home folder of name/text pairs. */
    public static File jar(String path, String... entries) throws Exception {
        File f = new File(home, path);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
            // Entries go in name, text pairs. An odd count throws at the last name, which has no
            // text.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return f;
    }

    /** Goes to the page on the current window, as a link or button does. */
    public static void goTo(PageNode page) throws Exception {
        onAwt(() -> BrowserWindow.getCurrentWindow().goTo(page));
    }

    /** The home page loading these locations, as the source-path page's Continue does; waits. */
    public static MarkedTree load(FileSpec... specs) throws Exception {
        goTo(PageNode.fromSpecs(specs));
        waitFor(() -> Launcher.getListener() != null);
        return Launcher.getListener();
    }

    static ClassInfo type(MarkedTree tree, String qualifiedName) {
        return tree.findNodeMark(XString.intern(qualifiedName));
    }

    /** The names of a chain of members (methods or fields), newest first. */
    static String names(Item first) {
        StringBuilder b = new StringBuilder();
        for (Item m = first; m != null; m = m.getOwner()) {
            b.append(m.nameValue).append(' ');
        }
        return b.toString().trim();
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // A 20 s limit.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // An array, because the lambda cannot assign a local.
            final boolean[] held = new boolean[1];
            EventQueue.invokeAndWait(() -> {
                // as a paint does, so no worker's step is seen half done
                try {
                    synchronized (RepaintManager.lock) {
                        held[0] = condition.getAsBoolean();
                    }
                } catch (RuntimeException e) {
                    held[0] = false;
                }
            });
            if (held[0]) {
                return;
            }
            Thread.sleep(50);
        }
        // After the limit, a last check: false fails the test, and an exception now propagates
        // instead of counting as false.
        EventQueue.invokeAndWait(() -> assertTrue(condition.getAsBoolean()));
    }

    public static void onAwt(Runnable action) throws Exception {
        EventQueue.invokeAndWait(action);
    }

    static Frame frame() {
        return frame(window);
    }

    static Frame frame(BrowserWindow w) {
        // Events are dispatched to this AWT frame.
        return ((JavaWindow) w.window).frame;
    }

    /** A click on the window's toolbar button that sends the command. */
    static void press(BrowserWindow w, String command) throws Exception {
        // The widget named by the command must be a ModeSwitchNode, or the cast throws.
        ModeSwitchNode button = (ModeSwitchNode) w.view.findNamedFrom(command, null);
        onAwt(() -> button.onMouseWheel(1, 1, false, false));
    }

    /** The window's close box. */
    static void close(BrowserWindow w) throws Exception {
        Frame frame = frame(w);
        // The event the close box sends; the program decides what closing does.
        onAwt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    /** The first widget of the class in the window, in preorder, that has a size; or null. */
    static <T> T first(Class<T> type) {
        // Preorder by getNextNode. Widgets of width 0 are skipped.
        for (Widget w = window.view; w != null; w = w.getNextNode()) {
            if (type.isInstance(w) && w.getWidth() > 0) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** The first widget of the class in the window; waits for it. */
    static <T> T find(Class<T> type) throws Exception {
        waitFor(() -> first(type) != null);
        // waitFor returns no value, so the widget is looked up again on the event thread.
        final Object[] found = new Object[1];
        onAwt(() -> found[0] = first(type));
        return type.cast(found[0]);
    }

    /** The first node of the view with the text, once it shows. */
    static LayoutNode node(BaseTimelineView view, String text) throws Exception {
        final LayoutNode[] found = new LayoutNode[1];
        waitFor(() -> {
            // found is kept between tries, so once a node has matched, waitFor stops on the next
            // check.
            for (LayoutNode n = view.getBranch().resetRow(); n != null && found[0] == null; n = n.nextVisible()) {
                if (n.getText() != null && n.getText().toString().equals(text)) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view of the window that shows a node with the text, once one does. */
    static BaseTimelineView viewShowing(String text) throws Exception {
        final BaseTimelineView[] found = new BaseTimelineView[1];
        waitFor(() -> {
            for (Widget w = window.view; w != null && found[0] == null; w = w.getNextNode()) {
                // A view is taken only if it has a branch and a width.
                if (w instanceof BaseTimelineView && ((BaseTimelineView) w).getBranch() != null
                        && w.getWidth() > 0) {
                    for (LayoutNode n = ((BaseTimelineView) w).getBranch().resetRow(); n != null; n = n.nextVisible()) {
                        if (n.getText() != null && n.getText().toString().equals(text)) {
                            found[0] = (BaseTimelineView) w;
                            break;
                        }
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A click on the node of the view with the text, where the view shows it. */
    static void clickOn(BaseTimelineView view, String text) throws Exception {
        final Position at = new Position();
        // the view may still be laying out or building its rows
        waitFor(() -> shows(view, text, at));
        // Two pixels inside the node's top-left corner, so the click falls on the node and not on
        // its edge.
        click(view, at.offsetX + 2, at.offsetY + 2);
    }

    /** Whether the view has laid out a node with the text; where the first one is, in at. */
    static boolean shows(BaseTimelineView view, String text, Position at) {
        LayoutNode n = null;
        for (LayoutNode m = view.getBranch().resetRow(); m != null && n == null; m = m.nextVisible()) {
            if (m.getText() != null && m.getText().toString().equals(text)) {
                n = m;
            }
        }
        if (n == null) {
            return false;
        }
        view.findVisible(n, at);
        // True only when findVisible places this very node in at.
        return at.node == n;
    }

    /** Where the screen shows the first node of the view with the text, once it shows. */
    static Point onScreen(BaseTimelineView view, String text) throws Exception {
        LayoutNode n = node(view, text);
        final Position at = new Position();
        waitFor(() -> view.findVisible(n, at).node == n);
        Point p = frame().getLocationOnScreen();
        // Screen point = frame origin + insets (title bar, border) + view position + node offset +
        // 2. A frame at (100, 50), insets (8, 30), view at (0, 40) and node at (10, 20) give (120,
        // 142).
        p.translate(frame().getInsets().left + view.getX() + at.offsetX + 2, frame().getInsets().top + view.getY() + at.offsetY + 2);
        return p;
    }

    /** A press and release of the pointer itself on the node with the text, held for some ms. */
    static void robotClick(BaseTimelineView view, String text, int hold) throws Exception {
        Point p = onScreen(view, text);
        Robot robot = new Robot();
        robot.mouseMove(p.x, p.y);
        // The move is handled before the press, so the press lands on the node.
        robot.waitForIdle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Press and release are hold ms apart.
        robot.delay(hold);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** A mouse event at x, y of the widget: of the left button, or the right one where the modifiers hold it. */
    static void mouse(int id, Widget w, int x, int y, int modifiers) throws Exception {
        Frame frame = frame();
        boolean right = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;
        onAwt(() -> {
            Insets in = frame.getInsets();
            // Widget coordinates turned into frame coordinates, insets included.
            int[] at = {in.left + w.getX() + x, in.top + w.getY() + y};
            boolean button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED;
            // Only press and drag carry a held-button mask; a move has no button down, and nothing
            // is held after a release. The right button's mask is taken out of the given modifiers
            // and put back only through held.
            int held = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_RELEASED ? 0
                : right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
            frame.dispatchEvent(new MouseEvent(frame, id, System.currentTimeMillis(),
                (modifiers & ~InputEvent.BUTTON3_DOWN_MASK) | held, at[0], at[1], 1, false,
                !button ? MouseEvent.NOBUTTON : right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
        });
    }

    static void click(Widget w, int x, int y) throws Exception {
        // The move comes first, so the widget sees the pointer over it before the press.
        mouse(MouseEvent.MOUSE_MOVED, w, x, y, 0);
        mouse(MouseEvent.MOUSE_PRESSED, w, x, y, 0);
        mouse(MouseEvent.MOUSE_RELEASED, w, x, y, 0);
    }

    /** Press, moves and release of the left button from one point of the widget to another. */
    static void drag(Widget w, int fromX, int toX, int fromY, int toY) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, w, fromX, fromY, 0);
        mouse(MouseEvent.MOUSE_PRESSED, w, fromX, fromY, 0);
        for (int i = 1; i <= 8; i++) {
            // Eight steps, with integer division truncating toward zero. From x 100 to 2, step 1
            // gives 100 - 98 / 8 = 88, and step 8 gives exactly 2.
            mouse(MouseEvent.MOUSE_DRAGGED, w, fromX + (toX - fromX) * i / 8, fromY + (toY - fromY) * i / 8, 0);
        }
        mouse(MouseEvent.MOUSE_RELEASED, w, toX, toY, 0);
    }

    /** A key pressed and released, with its modifiers (InputEvent masks). */
    static void key(int code, int modifiers) throws Exception {
        Frame frame = frame();
        // Only Enter, Backspace, Tab and Delete carry a character (Delete is 127); every other key
        // has CHAR_UNDEFINED.
        char c = code == KeyEvent.VK_ENTER ? '\n' : code == KeyEvent.VK_BACK_SPACE ? '\b'
            : code == KeyEvent.VK_TAB ? '\t' : code == KeyEvent.VK_DELETE ? (char) 127 : KeyEvent.CHAR_UNDEFINED;
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0 && code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
            // Ctrl with a letter gives its control character: Ctrl+A is 1, Ctrl+V is 'V' - 'A' + 1
            // = 22.
            c = (char) (code - KeyEvent.VK_A + 1);
        }
        final char ch = c;
        onAwt(() -> {
            // Modifier keys go down before the key and come up after it, in reverse order, with 0
            // modifiers on their release.
            if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
                frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
            }
            if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
                frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
            }
            // No KEY_TYPED is sent; the character rides on the press and the release.
            frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, ch));
            frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, ch));
            if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
                frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
            }
            if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
                frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    static void key(int code) throws Exception {
        key(code, 0);
    }

    /** Characters typed, each a key with its character. */
    static void type(String text) throws Exception {
        Frame frame = frame();
        for (char c : text.toCharArray()) {
            // No Shift is sent for capitals; the character itself carries the case.
            int code = KeyEvent.getExtendedKeyCodeForChar(c);
            // One invokeAndWait per character, so each key is handled before the next is sent.
            onAwt(() -> {
                frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
                frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
            });
        }
    }

    /** The text of a view's lines, as the program writes it out (a script to its file). */
    static String text(BaseTimelineView view) {
        final GrowableCharBuffer b = new GrowableCharBuffer(100);
        if (view == null) {
            return "";
        }
        // invokeAndWait throws when called on the event thread, so there the text is written
        // directly.
        if (EventQueue.isDispatchThread()) {
            SelectionWriter.writeSelection(b, view);
        } else {
            try {
                onAwt(() -> SelectionWriter.writeSelection(b, view));
            } catch (Exception e) {
                // Checked exceptions are wrapped, because text() throws none.
                throw new RuntimeException(e);
            }
        }
        return b.getLength() == 0 ? "" : b.toString();
    }

    private UserDriver() {
    }
}
