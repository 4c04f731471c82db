/*
 * Wraps an AWT image as an ImageSource whose single painter draws into that image through a
 * borrowed JavaGraphics.
 */
package naja.awt.javaimpl;

import java.awt.Image;

import naja.awt.FontFactory;
import naja.awt.ImageSource;
import naja.awt.Painter;

public final class JavaImage
extends ImageSource {
	private Painter            surface;
	public final Image	image2;

	private final int width,height;

	/**
	 * Returns the same painter on every call, not a fresh one.
	 */
	public final Painter newPainter()
	{
		return surface;
	}

	/**
	 * Disposes the current painter's graphics and replaces it with a new one on the image.
	 */
	final void ensureSurface()
	{
	  if(surface != null)
	    ((JavaGraphics)surface).dispose();
		surface = JavaGraphics.wrapBorrowed(
		    image2.getGraphics(),FontFactory.getDefaultFont());
	}

    public final int getWidth()
    { return width; }

    public final int getHeight()
    { return height; }

	public final void flush()
	{ finalize(); }

	protected final void finalize()
	{
	  if(surface != null)
	      ((JavaGraphics)surface).dispose();
	  if(image2 != null)
	  image2.flush();
	}

	private JavaImage(Image arg0) {
	  super(arg0);
	  // Size is read once; AWT reports -1 for a dimension not yet known.
	  width = arg0.getWidth(null);
	  height = arg0.getHeight(null);
	  image2=arg0;
	  surface = JavaGraphics.wrapBorrowed(arg0.getGraphics(),FontFactory.getDefaultFont());
	}

	public static JavaImage wrap(Image arg0) {
	  return (arg0 == null ? null : new JavaImage(arg0));
	}
}
