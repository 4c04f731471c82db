/*
 * Supplies the AWT implementation of Toolkit2: one instance made on first request, screen queries,
 * and factories for fonts, windows, render contexts and colors that return the javaimpl classes.
 * Cursors are chosen by an index from 0 to 29, which either maps to a predefined AWT cursor or,
 * where its table entry is -1, is fetched from CursorCache; the applied index is stored on the
 * JavaWindow so stateOf can report it. Parallel tables give image file names and hot spots for the
 * image-based indexes.
 */
package naja.awt.javaimpl;

import naja.awt.ColorSpec;
import naja.awt.DragSource2;
import naja.awt.RenderContext;
import naja.awt.Toolkit2;
import naja.awt.font.FontProvider;
import naja.awt.font.WindowBase;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;

public final class JavaToolkit extends Toolkit2 {

    private static JavaToolkit instance;
    /**
     * Created on the first call and returned on every later one.
     */
    public static final Toolkit2 getInstance() {
        if(instance == null) {
            instance = new JavaToolkit();
        }
        return instance;
    }

    public final int getScreenResolution() {
        return Toolkit.getDefaultToolkit().getScreenResolution();
    }

    public final int getScreenWidth() {
        return AwtHelper.getScreenWidth();
    }

    public final int getScreenHeight() {
        return AwtHelper.getScreenHeight();
    }

    public final FontProvider createFont(String FONT, int FONT_TYPE, int FONT_SIZE) {
        return JavaFont.create(FONT, FONT_TYPE, FONT_SIZE);
    }

    public final WindowBase createWindow(String title, int x, int y, int w, int h) {
        return new JavaWindow(title, x, y, w, h);
    }

    public final RenderContext createRenderContext() {
        return new JavaGraphicsContext();
    }

    public final ColorSpec createColor(int index) {
        return new ColorSpec(AwtHelper.getSystemColor(index).getRGB());
    }

    /**
     * Parameters arrive blue first; each is cut to its low 8 bits and packed as 0xRRGGBB, so
     * toRgb(0x10, 0x20, 0x30) gives 0x302010, with no alpha bits set.
     */
    public final int toRgb(final int B, final int G, final int R) {
        return ((R&255) << 16) | ((G&255) << 8) | (B&255);
    }

    static final String cursorFileNames[];

    Cursor defaultCursor;
    /**
     * Indexes left at -1, for example 2, 4, 6 and 12 to 24, are resolved through CursorCache by
     * setCursor.
     */
    private static final int[] cursorIds;

    // cursor index -> predefined AWT cursor, -1 where an image cursor is used
    static {
        cursorIds = new int[30];
        for (int i=0; i<cursorIds.length; i++) {
            cursorIds[i] = -1;
        }
        cursorIds[0] = Cursor.DEFAULT_CURSOR;
        cursorIds[1] = Cursor.CROSSHAIR_CURSOR;
        cursorIds[3] = Cursor.TEXT_CURSOR;
        cursorIds[5] = Cursor.HAND_CURSOR;
        cursorIds[7] = Cursor.NE_RESIZE_CURSOR;
        cursorIds[8] = Cursor.N_RESIZE_CURSOR;
        cursorIds[9] = Cursor.NW_RESIZE_CURSOR;
        cursorIds[10] = Cursor.W_RESIZE_CURSOR;
        cursorIds[11] = Cursor.MOVE_CURSOR;
        cursorIds[25] = Cursor.TEXT_CURSOR;
        cursorIds[28] = Cursor.WAIT_CURSOR;
    }

    static {
        // File name per cursor index, null where none is given; several indexes share one image,
        // such as 14 and 17.
        cursorFileNames = new String[30];
        for (int i=0; i<cursorFileNames.length; i++) {
            cursorFileNames[i] = null;
        }

        cursorFileNames[12] = "expand.gif";
        cursorFileNames[13] = "collapse.gif";

        cursorFileNames[14] = "vscrollpopupdecision.gif";
        cursorFileNames[15] = "hscrollpopupdecision.gif";
        cursorFileNames[16] = "hvscrollpopupdecision.gif";

        cursorFileNames[17] = "vscrollpopupdecision.gif";
        cursorFileNames[18] = "hscrollpopupdecision.gif";
        cursorFileNames[19] = "hvscrollpopupdecision.gif";

        cursorFileNames[20] = "popupdecision.gif";
        cursorFileNames[21] = "popupdecision.gif";

        cursorFileNames[22] = "vscroll.gif";
        cursorFileNames[23] = "hscroll.gif";
        cursorFileNames[24] = "hvscroll.gif";

        cursorFileNames[25] = "caret.gif";
        cursorFileNames[26] = "add.gif";
        cursorFileNames[27] = "remove.gif";

        cursorFileNames[29] 
                = "arrowandsmallhourglass.gif";
    }

    
    

    static final Point cursorHotSpots[];
    static {
        // Hot spot per index in image pixels, set for exactly the indexes that have a file name
        // and null elsewhere.
        cursorHotSpots = new Point[30];

        cursorHotSpots[12] = new Point(1, 1);
        cursorHotSpots[13] = new Point(1, 1);

        cursorHotSpots[14] = new Point(5, 13);
        cursorHotSpots[15] = new Point(13, 5);
        cursorHotSpots[16] = new Point(15, 15);

        cursorHotSpots[17] = new Point(5, 13);
        cursorHotSpots[18] = new Point(13, 5);
        cursorHotSpots[19] = new Point(15, 15);

        cursorHotSpots[20] = new Point(3, 3);
        cursorHotSpots[21] = new Point(3, 3);

        cursorHotSpots[22] = new Point(5, 8);
        cursorHotSpots[23] = new Point(8, 5);
        cursorHotSpots[24] = new Point(11, 11);

        cursorHotSpots[25] = new Point(0, 8);
        cursorHotSpots[26] = new Point(6, 1);
        cursorHotSpots[27] = new Point(6, 1);

        cursorHotSpots[29] = new Point(0, 0);
    }

    public JavaToolkit() {
        defaultCursor = Cursor.getDefaultCursor();
    }

    public final void setCursor(DragSource2 dragSource, int index) {
        Cursor cursor = null;
        // A view no longer in a window (no skin) or an index outside 0 to 29 is ignored without a
        // message.
        if(dragSource == null || index < 0 || index > 29) {
            return;
        }
        cursor = null;
        // The predefined table is consulted first; only indexes without a predefined cursor reach
        // CursorCache, and a null result only prints a message, leaving the frame's cursor and
        // cursorId unchanged.
        int c2 = cursorIds[index];
        if(c2 != -1) {
            cursor = Cursor.getPredefinedCursor(c2);
        } else {
            cursor = CursorCache.getCursor(index);
        }
        if (cursor == null) {
            System.out.println(new StringBuffer("un-implemented cursor, complain: ").append(index).toString());
        }
        if(cursor != null) {
            ((JavaWindow) dragSource.window).frame.setCursor(cursor);
            ((JavaWindow) dragSource.window).cursorId = index;
        }
    }

    /**
     * Reports the index last applied by setCursor to that window, or 0 if none has been, the
     * default of an unset int field.
     */
    public final int stateOf(DragSource2 dragSource) {
        return ((JavaWindow) dragSource.window).cursorId;
    }
}
