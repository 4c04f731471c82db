/*
 * Acts as the application entry point and holds shared UI defaults. main starts an ArgShifter
 * server and then calls launch, which sets AppFiles.baseDir from the optional argument and loads
 * SettingsStore. launch then turns the stored page specs into a HomeJump and opens a BrowserWindow
 * with the saved bounds and font settings. The static fields also hold font styles, colours, a
 * listener, and time helpers measured against Main.startTime_ and Main.validForMs_.
 */
package app.view;

import app.colorize.HomeJump;
import app.scroll.timeline.BaseTimelineView;
import app.tree.MarkedTree;
import app.ui.Pane;
import app.ui.style.FontSet;
import ui.layout.ScrollView;
import juliet3.Main;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;

public final class Launcher {
    /**
     * Null until launch runs, so getState returns null before then.
     */
    static SettingsStore state;

    private static final FontSet.FontKind KEY_FIRST = FontSet.sizeSmall;
    private static final FontSet.FontKind KEY_SECOND = FontSet.sizeLarge;
    private static final FontSet.FontKind KEY_THIRD = FontSet.sizeHuge;

    public static final FontSet DEFAULT_STYLE = FontSet.defaultFont;
    
    public static final FontSet HEADING_STYLE = FontSet.largeFont;
    
    public static final FontSet CODE_STYLE = FontSet.smallFont;

    private static MarkedTree listener = null;
    static ArgShifter runtime = null;
    
    /**
     * Created during class initialisation, so Toolkit2 must be usable as soon as Launcher is first
     * touched.
     */
    public static ColorSpec colorA = Toolkit2.getInstance().createColor(0x0F);
    public static ColorSpec colorB = Toolkit2.getInstance().createColor(0x14);
    public static ColorSpec colorC = Toolkit2.getInstance().createColor(0x10);
    public static ColorSpec colorD = ColorSpec.mixer.mix(colorA, 50);
    public static ColorSpec colorE = Toolkit2.getInstance().createColor(0);
    public static ColorSpec colorF= Toolkit2.getInstance().createColor(0x14);
    
    public static final boolean isExpired() {
        // True once the current time reaches the start time plus the valid period.
        return (System.currentTimeMillis() >= Main.startTime_ + Main.validForMs_);
    }

    public static final long remainingSeconds() {
        long now = System.currentTimeMillis();
        // Integer division truncates to whole seconds, and a negative remainder is clamped to
        // zero.
        long ms = (Main.startTime_ + Main.validForMs_) - now;
        long secs = ms / 1000L;
        if (secs < 0) {
            secs = 0;
        }
        return secs;
    }

    /**
     * 0 seconds gives 0, any partial day gives 1, and otherwise it adds one to the whole days:
     * 90000 seconds gives 2, and exactly 86400 also gives 2.
     */
    public static final long remainingDaysRoundedUp() {
        long secs = remainingSeconds();
        if (secs == 0) {
            return 0;
        } else if (secs < 86400L) {
            return 1;
        } else {
            return 1 + (secs / 86400L);
        }
    }

    public static final long elapsedSeconds() {
        long start = Main.startTime_;
        long total = Main.validForMs_;
        long ms = System.currentTimeMillis() - start;
        long secs = ms / 1000L;
        // Clamped to zero when the clock reads earlier than the start time.
        if (secs < 0) {
            secs = 0;
        }
        return secs;
    }

    /**
     * Uses the same rounding as remainingDaysRoundedUp, applied to elapsed seconds.
     */
    public static final long elapsedDaysRoundedUp() {
        long secs = elapsedSeconds();
        if (secs == 0) {
            return 0;
        } else if (secs < 86400L) {
            return 1;
        } else {
            return 1 + (secs / 86400L);
        }
    }

    public static final SettingsStore getState() {
        return state;
    }

    public static MarkedTree getListener() {
        return listener;
    }

    public static void setListener(MarkedTree listener) {
        Launcher.listener = listener;
    }


    /**
     * Entry point; an optional first argument sets the base directory.
     * 
     * @param args
     *            Command-line arguments array, which may be null.
     */
    public static void main(String[] args) {
        try {
            String optionalPath = null;
            // A missing, empty or null first argument leaves the path null, and launch then keeps
            // the existing baseDir.
            if (args != null && args.length > 0) {
                if (args[0] != null) {
                    optionalPath = args[0];
                }
            }
            // The server is started before launch, and any Throwable from either is caught below
            // and printed.
            runtime = ArgShifter.launchServer();
            launch(optionalPath, true);
        } catch (Throwable e) {
            if (!AppFiles.isTrial()) {
                System.out.println(e.getMessage());
                System.out.println(e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * checkMultiProcess is passed through unchanged to the BrowserWindow constructor.
     */
    private static void launch(String optionalPath, boolean checkMultiProcess) {

        if (optionalPath != null) {
            AppFiles.baseDir = optionalPath;
        }

        if (AppFiles.debug) {
            System.out
                    .println("have disabled updater thread for now");
        }

        // Must run before the reads below, since the page list comes from this instance.
        state = SettingsStore.getInstance();

        FileSpec[] spaces = state.getPages();
        int a = 0;
        // Font, size, Javadoc formatting and window bounds are read from static SettingsStore
        // fields, not from the instance.
        FontSet font = SettingsStore.fontSize;
        int rt = SettingsStore.pointSize;
        boolean kt = SettingsStore.prettyPrintJavadocComments;

        a = SettingsStore.windowX;
        int b = SettingsStore.windowY;
        int c = SettingsStore.windowWidth;
        int d = SettingsStore.windowHeight;

        HomeJump boundary = PageNode.fromSpecs(spaces);
        // The window is constructed but no reference to it is kept here.
        new BrowserWindow(checkMultiProcess, boundary, false, rt, kt,
                font, a, b, c, d);
    }

    /**
     * Creates a scroll view over the given timeline view with the given
     * bounds.
     * 
     * @param location
     *            Timeline view to show.
     * @param x
     *            Left offset.
     * @param y
     *            Top offset.
     * @param w
     *            Width.
     * @param h
     *            Height.
     * @return The newly constructed ScrollView object.
     */
    public static Pane newFragmenter(BaseTimelineView location, int x,
            int y, int w, int h) {
        return new ScrollView(location, x, y, w, h);
    }
}
