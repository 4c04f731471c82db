/*
 * Builds two parallel cursor tables, 32x32 and 64x64, once at class load from the file names and
 * hotspots in JavaToolkit, then serves the table that matches the toolkit's best cursor size. Both
 * tables are indexed like JavaToolkit.cursorFileNames, and a slot stays null whenever its image or
 * hotspot is missing.
 */
package naja.awt.javaimpl;

import app.view.AppFiles;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

final class CursorCache
{
private static final Cursor[] cursors32;
private static final Cursor[] cursors64;

/**
 * Best size reported for a 32x32 request; only 32x32 and 64x64 are served.
 */
private static final Dimension bestCursorSize;

private final static String cursorPrefix64="64x64_";
private final static String cursorPrefix32="32x32_";
private final static String cursorPrefix16="16x16_";

/**
 * Returns null for an out-of-range index, for a slot that failed to load, and for any best size
 * other than 32x32 or 64x64.
 */
public static Cursor getCursor(int arg0)
{
	if(bestCursorSize.width == 32 && bestCursorSize.height == 32) {
	    if(arg0 >= 0 && arg0 < cursors32.length)
	      return cursors32[arg0];
	    else
	      return null;
	} else if(bestCursorSize.width == 64 && bestCursorSize.height == 64) {
	    if(arg0 >= 0 && arg0 < cursors64.length)
	      return cursors64[arg0];
	    else
	      return null;
	}
return null;
}

static {
	Toolkit jvToolkit = Toolkit.getDefaultToolkit();

	cursors32 = new Cursor[JavaToolkit.cursorFileNames.length];
	cursors64 = new Cursor[JavaToolkit.cursorFileNames.length];

	// Loading stops at the first missing piece for each index: a 64x64 cursor is only tried after
	// the 32x32 one was created, so a missing 32x32 image also leaves the 64x64 slot null.
	for(int cursorIdx = 0;
	        	cursorIdx < naja.awt.javaimpl.JavaToolkit.cursorFileNames.length;
	        	cursorIdx++)
	    {
	    String currFilename=naja.awt.javaimpl.JavaToolkit.cursorFileNames[cursorIdx];
	    if(currFilename == null)
	        continue;

	    java.awt.Image jvCursorImg = ImageLoader.loadImage(cursorPrefix32+currFilename);
	    if(jvCursorImg == null)
	      {
	      if(AppFiles.debug) System.out.println("missing 32x32 cursor for: "+currFilename);
	      continue;
	      }

	    Point jvHotSpot = JavaToolkit.cursorHotSpots[cursorIdx];
	    if(jvHotSpot == null)
	      {
	          if(AppFiles.debug) System.out.println("missing hotspot for 32x32 cursor: "+currFilename);
	          continue;
	      }
	    cursors32[cursorIdx] = jvToolkit.createCustomCursor(jvCursorImg,jvHotSpot,currFilename);

	    jvCursorImg = ImageLoader.loadImage(cursorPrefix64+currFilename);
	    if(jvCursorImg == null)
	      {
	      if(AppFiles.debug) System.out.println("missing 64x64 cursor for: "+currFilename);
	      continue;
	      }
	    // Both sizes read the same hotspot entry, so the 64x64 image uses the same hotspot
	    // coordinates as the 32x32 one.
	    jvHotSpot = JavaToolkit.cursorHotSpots[cursorIdx];
	    if(jvHotSpot == null)
	    {
	        if(AppFiles.debug) System.out.println("missing hotspot for 64x64 cursor: "+currFilename);
	        continue;
	    }
	    cursors64[cursorIdx] = jvToolkit.createCustomCursor(jvCursorImg,jvHotSpot,currFilename);
	  }

	// The notice below is printed whenever the best size is neither of the two loaded sizes;
	// getCursor then returns null for every index.
	bestCursorSize = new Dimension(Toolkit.getDefaultToolkit().getBestCursorSize(32,32));
	if((bestCursorSize.width == 32 && bestCursorSize.height == 32) ||
	   (bestCursorSize.width == 64 && bestCursorSize.height == 64))
		;
	else {
	System.out.println("---------------------------------------------------");
	System.out.println("Slight PROBLEM: ");
	System.out.println("This version of Juliet does not have ");
	System.out.println("proper cursors for your platform. ");
	System.out.println("Please contact vendor.example and let them ");
	System.out.println("know you need a: ");
	System.out.println("           "+bestCursorSize.width+"x"+bestCursorSize.height);
	System.out.println(" cursor pack illico. ");
	System.out.println("---------------------------------------------------");
	}
}

}
