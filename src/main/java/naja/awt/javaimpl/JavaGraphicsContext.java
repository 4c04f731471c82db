/*
 * Java-side render context that records a coordinate offset, whether a clip is set, the clip
 * bounds and a dirty flag; describeState prints the offset and clip state on one line.
 */
package naja.awt.javaimpl;

import java.awt.Rectangle;

import naja.awt.RenderContext;

public final class JavaGraphicsContext extends RenderContext {

    boolean   dirty = false;
    int       goc_offsetX=0,      goc_offsetY=0;
    boolean   goc_clipSet=false;
    /**
     * This starts as a 1x1 placeholder and is read only alongside goc_clipSet.
     */
    final Rectangle goc_clipBounds = new Rectangle(0,0,1,1);

	protected void finalize() {
          }

	/**
	 * A fresh context gives "GOC: 0, 0; clipset: false: " followed by the Rectangle's own text for
	 * the 1x1 placeholder.
	 */
	public final String describeState() { return new StringBuffer("GOC: ")
	                                               .append( goc_offsetX    )
	                                               .append(  ", "      )
	                                               .append( goc_offsetY    )
	                                               .append( "; clipset: " )
	                                               .append( goc_clipSet     )
	                                               .append( ": " )
	                                               .append( goc_clipBounds ).toString();
	                                    }

  }
