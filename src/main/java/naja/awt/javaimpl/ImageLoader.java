/*
 * Loads images from class-path resources, waits until each is fully loaded, and caches successful
 * results by resource name. A lookup checks the cache, resolves the name relative to this class,
 * builds the image from the resource's producer, and blocks on a shared MediaTracker. A missing
 * resource, read error, interrupt or incomplete status returns null and caches nothing, so a later
 * call retries.
 */
package naja.awt.javaimpl;

import app.view.AppFiles;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

public final class ImageLoader {
	private static final ImageLoader instance = new ImageLoader();
	private static final Hashtable    cache   = new Hashtable(100);
	
	private ImageLoader() {  }

	protected static final Component    observer = new ObserverComponent();
	protected static final MediaTracker tracker  = new MediaTracker(observer);
	protected static       int          loadCount= 0;

	public static Image loadImage(final String name) {
		Image result = (Image) cache.get(name);

            if (result != null) return(result);

            URL source = instance.getClass().getResource(name);
            if(source == null) return(null);
		Image image = null;
		try {
			image = Toolkit.getDefaultToolkit().createImage((ImageProducer)source.getContent());
		}
		catch(IOException ioex) {
			image = null;
		}

		synchronized(tracker) {
			final Image tracked = image;
			// The counter and tracker are used under one lock, so each load gets its own ID and
			// waits alone.
			int myIndex = ++loadCount; // get our tracker number
			tracker.addImage(tracked, myIndex);
			try {
				tracker.waitForID(myIndex, 0L);
			}
			catch(InterruptedException iex) {
				if (AppFiles.debug) System.out.println(new StringBuffer("weird, in imageloader, INTERRUPTED while loading Image: ").append( name ).toString());
				image = null;
			}
			finally {
				if (tracker.statusID(myIndex, false) != MediaTracker.COMPLETE) image = null;
				tracker.removeImage(tracked, myIndex);
			}
		}
		if (image != null) cache.put(name, image);

		return(image);		
	}
}
