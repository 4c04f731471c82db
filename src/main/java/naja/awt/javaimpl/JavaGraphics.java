/*
 * Adapts an AWT Graphics to the Painter drawing interface, keeping its own copy of the translation
 * origin and of the clip rectangle in the current local coordinates. setContext copies that state
 * into a JavaGraphicsContext, and restoreContext puts it back by translating by the difference and
 * resetting the graphics clip, so nested painters can move and clip freely. Colors go to the
 * graphics at once, while a font is applied only at the next text call. beginPaint resets origin
 * and clip, and endPaint disposes the graphics only for wrappers built with wrapOwned.
 */
package naja.awt.javaimpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import naja.awt.ColorSpec;
import naja.awt.FontSpec;
import naja.awt.ImageSource;
import naja.awt.Painter;
import naja.awt.Rect;
import naja.awt.RenderContext;

public final class JavaGraphics
extends Painter
{

/**
 * False for owned wrappers, which dispose their graphics in endPaint and finalize; true for
 * borrowed ones, whose graphics are left to their owner.
 */
private final boolean    disposable      ;


public int      stateId        ;

/**
 * Sum of all moveTo offsets since beginPaint or the last restore.
 */
private int             goc_orgX        ;
private int             goc_orgY        ;
/**
 * Whether a clip has been set since beginPaint; decides whether clipRect replaces or intersects
 * the tracked clip, and whether restore must reset the real one.
 */
private boolean	    goc_clipDirty   = false;
private ColorSpec	goc_colorSpec   ;
private Color	    goc_color       ;
private FontSpec	goc_fontSpec    ;
private Font        goc_font        ;
/**
 * Set when the font changes and cleared by the next text draw, which applies the font first.
 */
private boolean	    goc_fontDirty   ;
public  Graphics	graphics        ;
/**
 * Reused by the triangle methods: three corners plus the first corner again to close the outline.
 */
private final int[]	polyXs          = new int[4];
private final int[]	polyYs          = new int[4];
private final char[] char_buffer  = new char[1];
/**
 * Tracked clip in the current local coordinates; beginPaint sets it to all zeros.
 */
private final Rectangle goc_clipBounds
= new Rectangle(0,0,0,0);

/**
 * Built on first use and then shared by all instances.
 */
private static Paint tilePaintOne=null, tilePaintTwo=null;

final int getOffsetX() { return goc_orgX; }
final int getOffsetY() { return goc_orgY; }


static JavaGraphics wrapBorrowed(Graphics g,FontSpec defaultFont) {
  return new JavaGraphics(g,true,defaultFont);
}

static JavaGraphics wrapOwned(Graphics g,FontSpec defaultFont) {
  return new JavaGraphics(g,false,defaultFont);
}

private void initDefaults(FontSpec defaultFont) {
  setColor(ColorSpec.DEFAULT);
  setFont(defaultFont);
}

public final RenderContext setContext(RenderContext baArg0) {
  JavaGraphicsContext lvArg0 = (JavaGraphicsContext)baArg0;


  // Snapshot of origin and clip taken before a nested painter changes them; dirty marks the
  // context as filled so restoreContext accepts it.
  lvArg0.goc_offsetX      = goc_orgX;
  lvArg0.goc_offsetY      = goc_orgY;
  lvArg0.goc_clipSet      =  goc_clipDirty;

  if(goc_clipDirty) {
    Rectangle jvArg0 = lvArg0.goc_clipBounds;
    jvArg0.width = 0;
    jvArg0.height = 0;
    jvArg0.reshape(
                   goc_clipBounds.x,
                   goc_clipBounds.y,
                   goc_clipBounds.width,
                   goc_clipBounds.height);
  }
  lvArg0.dirty = true;

  return lvArg0;
}

public final void restoreContext(RenderContext baArg0) {
  JavaGraphicsContext lvArg0=(JavaGraphicsContext)baArg0;
  // A context never filled by setContext is rejected.
  if(! lvArg0.dirty)
  throw new RuntimeException(" mais non ");
  // lvd1: origin unchanged, lvd2: no clip on either side
  boolean lvd1 = goc_orgX == lvArg0.goc_offsetX && goc_orgY == lvArg0.goc_offsetY;
  boolean lvd2 = !lvArg0.goc_clipSet && !goc_clipDirty;

	int lvx, lvy;
	
	    lvx = goc_orgX;
	    lvy = goc_orgY;

  goc_orgX  = lvArg0.goc_offsetX;
  goc_orgY  = lvArg0.goc_offsetY;
  goc_clipDirty = lvArg0.goc_clipSet;

	// Translates back by the difference: a current origin of (30,20) with a saved origin of (10,5)
	// gives translate(-20,-15).
	if(!lvd1)
	graphics.translate(goc_orgX-lvx, goc_orgY-lvy);

	// The real clip is touched only if either side had a clip; a saved clip with no area becomes
	// no clip at all.
	if(!lvd2) { 
        if(goc_clipDirty) {
			if(lvArg0.goc_clipBounds.width > 0 && lvArg0.goc_clipBounds.height > 0) {
	            graphics.setClip(lvArg0.goc_clipBounds);
			} else {
				graphics.setClip(null);
			}
	    } else {
	        graphics.setClip(null);
	    }
    }

	Rectangle jvArg0 = lvArg0.goc_clipBounds;
	// Replaces the tracked clip with the saved one, so later clipRect calls intersect against it.
	updateClip(jvArg0.x,jvArg0.y,jvArg0.width,jvArg0.height,true);

}

public final void beginPaint() {
    // Undoes any leftover translation so drawing starts at the component's own origin.
    if(goc_orgX != 0 || goc_orgY != 0)
      graphics.translate(-goc_orgX, -goc_orgY);

    if(goc_clipDirty) {
        graphics.setClip(null);
    }

    goc_orgX = 0;
    goc_orgY = 0;
    goc_clipDirty = false;
    updateClip(0,0,0,0,true);
}

public final void moveTo(int x, int y) {

  goc_orgX += x;
  goc_orgY += y;

  graphics.translate(x,y);

  // The tracked clip shifts the opposite way to stay in local coordinates, so a clip at x=50
  // becomes x=40 after moveTo(10,0).
  goc_clipBounds.x -= x;
  goc_clipBounds.y -= y;
}

public final void clipRect(int x1, int y1, int w, int h) {

	// An empty request clips to a single pixel at the origin instead of removing the clip; the
	// first clip since beginPaint replaces the tracked one, and later ones intersect with it.
	if(w > 0 && h > 0) {
		graphics.clipRect(x1, y1, w, h);
		updateClip(x1,y1,w,h,!goc_clipDirty);
	} else {
		setClip(0, 0, 1, 1);
	}
	goc_clipDirty = true;
}

public final void setClip(int x, int y, int width, int height) {
	// Non-positive sizes collapse to zero, which removes the real clip while still marking a clip
	// as set.
	if(width <= 0 || height <= 0) {
		x = y = width = height = 0;
	}

    if(width != 0 && height != 0)
	graphics.setClip(x, y, width, height);
    else
	graphics.setClip(null);

    updateClip(x,y,width,height,true);

    goc_clipDirty = true;
}

public final void setClipArea(Rect baArg0) {
  if(baArg0 == null)
  setClip(0,0,0,0);
  else
	setClip(baArg0.x, baArg0.y, baArg0.width, baArg0.height);
}

public final ColorSpec getColor() {
  return goc_colorSpec;
}

public final void setColor(ColorSpec baArg0) {
  // The identity check skips repeated calls; the AWT color is set immediately.
  if(goc_colorSpec == baArg0) return;
  goc_colorSpec=baArg0;
  goc_color= goc_colorSpec.awtColor;
	graphics.setColor(goc_color);
}

public final FontSpec getFont() { return goc_fontSpec; }

public final void setFont(FontSpec baArg0) {
  // Only records the font; the graphics gets it at the next drawString, drawBytes, drawChars or
  // drawChar call.
  if(goc_fontSpec == baArg0) return;
  goc_fontSpec=baArg0;
  goc_font= goc_fontSpec.font;
  goc_fontDirty=true;
}

public final void drawLine(int x1, int y1, int x2, int y2)
{
graphics.drawLine(x1,y1,x2,y2);
}

public final void drawRect(int x, int y, int width, int height)
{ graphics.drawRect(x,y,width,height); }

public final void fillRect(int x, int y, int width, int height)
{ graphics.fillRect(x,y,width,height); }

public final void drawOval(int x, int y, int width, int height)
{ graphics.drawOval(x,y,width,height); }

public final void fillOval(int x, int y, int width, int height)
{ graphics.fillOval(x,y,width,height); }

/**
 * Caches the first paint it builds; later calls return that paint whatever size or colors they
 * pass.
 */
private static Paint getTilePaintOne(int arg0, ColorSpec c1, ColorSpec c2) {
  if(tilePaintOne == null) tilePaintOne = createTilePaint(arg0,c1,c2);
	return tilePaintOne;
}

private static Paint getTilePaintTwo(int arg0, ColorSpec c1, ColorSpec c2) {
	if(tilePaintTwo == null) tilePaintTwo = createTilePaint(arg0,c1,c2);
		return tilePaintTwo;
}

// checkerboard of the two colors, one pixel per cell
private static Paint createTilePaint(int arg0, ColorSpec c1, ColorSpec c2) {
java.awt.Color c1jv=c1.awtColor;
java.awt.Color c2jv=c2.awtColor;

java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(arg0,arg0,java.awt.image.BufferedImage.TYPE_INT_RGB);
java.awt.Graphics ph = bi.getGraphics();
for(int i=0;i < arg0;i++) {
		for(int j=0;j < arg0;j++) {
			if(i%2 == 0) {
				if(j%2 == 0)
				ph.setColor(c1jv);
				else
				ph.setColor(c2jv);
			} else {
				if(j%2 == 0)
				ph.setColor(c2jv);
				else
				ph.setColor(c1jv);
			}
			ph.fillRect(i,j,1,1);
		}
	}
	ph.dispose();

  return new java.awt.TexturePaint(bi,new java.awt.Rectangle(0,0,arg0,arg0));
}

public final void fillGradient(ColorSpec c1, ColorSpec c2, int x, int y, int w, int h)
{

	int wvdiv2;

	Graphics2D gvw = null;

	// Non-square areas use the first cached tile and square ones the second; the tile edge is
	// twice the shorter side, so 10x4 gives an 8x8 tile, but only the first call of each kind sets
	// it.
	if(h != w) {
		gvw = (Graphics2D) graphics;
		Paint p = gvw.getPaint();

		wvdiv2 = h < w ? h*2 : w*2;
		gvw.setPaint(getTilePaintOne(wvdiv2,c1,c2));
		gvw.fillRect(x,y,w,h);

		// Restores the previous paint so later fills use the plain color again.
		gvw.setPaint(p);
	} else {
		gvw = (Graphics2D) graphics;
		Paint p = gvw.getPaint();

		wvdiv2 = h < w ? h*2 : w*2;
		gvw.setPaint(getTilePaintTwo(wvdiv2,c1,c2));
		gvw.fillRect(x,y,w,h);

		gvw.setPaint(p);
	}
}

public final void drawPolygon(int x1, int y1, int x2, int y2, int x3, int y3)
{
	polyXs[0] = x1;
	polyXs[1] = x2;
	polyXs[2] = x3;
	polyXs[3] = x1;
	polyYs[0] = y1;
	polyYs[1] = y2;
	polyYs[2] = y3;
	polyYs[3] = y1;
	graphics.drawPolygon(polyXs,polyYs,polyXs.length);
}

public final void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3) {
   polyXs[0] = x1;
   polyXs[1] = x2;
   polyXs[2] = x3;
   polyXs[3] = x1;
   polyYs[0] = y1;
   polyYs[1] = y2;
   polyYs[2] = y3;
   polyYs[3] = y1;

   graphics.fillPolygon(polyXs,polyYs,polyXs.length);
}

public final void drawString(String baArg0, int x, int y)
{
	if(goc_fontDirty) {
       graphics.setFont(goc_font);
	}

graphics.drawString(baArg0,x,y);
goc_fontDirty=false;
}

public final void drawStyledString(String baArg0, int x, int y, ColorSpec bgLoader, int bgx, int bgy, int bgw, int bgh)
{
  // Fills the background in bgLoader, then restores the text color before drawing.
  ColorSpec col = getColor();
	setColor(bgLoader);
    fillRect(bgx,bgy,bgw,bgh);
	setColor(col);
    if(goc_fontDirty) {
       graphics.setFont(goc_font);
    }
    graphics.drawString(baArg0,x,y);
    goc_fontDirty=false;
}

public final void drawBytes(byte[] baArg0, int ofs, int len, int x, int y)
{
	if(goc_fontDirty) {
	   graphics.setFont(goc_font);
	}
	graphics.drawBytes(baArg0,ofs,len,x,y);
	goc_fontDirty=false;
}

public final void drawStyledBytes(byte[] baArg0, int ofs, int len, int x, int y, ColorSpec bgLoader, int bgx, int bgy, int bgw, int bgh)
{
	ColorSpec col = getColor();
	setColor(bgLoader);
    fillRect(bgx,bgy,bgw,bgh);
	setColor(col);
	if(goc_fontDirty) {
	   graphics.setFont(goc_font);
	}
	graphics.drawBytes(baArg0,ofs,len,x,y);
	goc_fontDirty=false;
}

public final void drawChars(char[] cca, int start, int len, int x, int y)
{

	if(goc_fontDirty) {
	   graphics.setFont(goc_font);
	}

	graphics.drawChars(cca,start,len,x,y);
	goc_fontDirty=false;
}

public final void drawStyledChars(char[] cca, int start, int len, int x, int y, ColorSpec bgLoader, int bgx, int bgy, int bgw, int bgh)
{
	ColorSpec col = getColor();
	setColor(bgLoader);
	fillRect(bgx,bgy,bgw,bgh);
	setColor(col);

	if(goc_fontDirty) {
	 graphics.setFont(goc_font);
	}

	graphics.drawChars(cca,start,len,x,y);
	goc_fontDirty=false;
}

public final void drawChar(char baArg0, int x, int y)
{
	if(goc_fontDirty) {
	   graphics.setFont(goc_font);
	}
	char_buffer[0] = baArg0;
	graphics.drawChars(char_buffer,0,1,x,y);
	goc_fontDirty=false;
}

public final void drawStyledChar(char baArg0, int x, int y, ColorSpec bgLoader, int bgx, int bgy, int bgw, int bgh)
{
	ColorSpec col = getColor();
	setColor(bgLoader);
    fillRect(bgx,bgy,bgw,bgh);
	setColor(col);
	if(goc_fontDirty) {
	   graphics.setFont(goc_font);
	}
	char_buffer[0] = baArg0;
	graphics.drawChars(char_buffer,0,1,x,y);
	goc_fontDirty=false;
}

public final void copyArea(int bgx, int bgy, int wdx, int wdy, int wdw, int wdh)
{
	graphics.copyArea(bgx,bgy,wdx,wdy,wdw,wdh);
}

public final void drawImage(ImageSource arg0, int baArg1, int baArg2)
{

graphics.drawImage(arg0.image,baArg1,baArg2,null);
}

public final void drawImageScaled(ImageSource arg0, int baArg1, int baArg2, int baArg3, int baArg4)
{

	int wi;
	int hr;
	wi=arg0.getWidth();
	hr=arg0.getHeight();

	// Draws unscaled when the target size already matches the image.
	if(wi == baArg3 && hr == baArg4) {
	  drawImage(arg0,baArg1,baArg2);
	} else {
		graphics.drawImage(arg0.image,baArg1,baArg2,baArg3,baArg4,null);
	}
}

public final void drawImageRegion(ImageSource arg0, int dfx0, int dfy0, int dfx1, int dfy1,
                             int sfx0, int sfy0, int sfx1, int sfy1)
{

graphics.drawImage(arg0.image,dfx0,dfy0,dfx1,
   dfy1,sfx0,sfy0,sfx1,sfy1,null);
}

public final void endPaint()
{
  // Owned graphics are released here; borrowed ones stay with their owner.
  if(disposable == false) dispose();
}

public final void dispose()
	{
  // Nulls the graphics so a second dispose does nothing.
  if(graphics != null) {
	    graphics.dispose();
	    graphics=null;
	}
}

public final void finalize()
{
  if(disposable == false) dispose();
}

// replaces the tracked clip, or intersects it with the given area
private void updateClip(int x, int y, int width, int height, boolean isRelative) {
  if(isRelative) {
    goc_clipBounds.x=x;
    goc_clipBounds.y=y;
    goc_clipBounds.width=width;
    goc_clipBounds.height=height;
  } else {
    SwingUtilities.computeIntersection(x,y,width,height,goc_clipBounds);
  }
}

    public final String describe()
    {
	// Debug text showing the origin, the real clip and the tracked clip.
	return ("vorg: "+goc_orgX+", "+goc_orgY+ "; jagclip: "+graphics.getClip() +" :: gocdata: "+goc_clipBounds);
    }

private JavaGraphics(
		Graphics    target,
		boolean     borrowedGraphics,
    FontSpec defaultFont
    ) {
	// disposable holds the borrowed flag, so true means endPaint and finalize leave the graphics
	// alone.
	disposable     = borrowedGraphics;
  graphics       = target;
  initDefaults(defaultFont);
}



}
