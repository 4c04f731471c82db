package naja.awt.javaimpl;

import java.awt.Rectangle;

import naja.awt.RenderContext;

public final class JavaGraphicsContext extends RenderContext {

    boolean   dirty = false;
    int       offsetX=0,      offsetY=0;
    boolean   clipSet=false;
    /**
     * This starts as a 1x1 placeholder and is read only alongside clipSet.
     */
    final Rectangle clipBounds = new Rectangle(0,0,1,1);

	protected void finalize() {
          }

	/**
	 * Gives a one-line debug summary of the offset and clip state.
	 */
	public final String describeState() { return new StringBuffer("GOC: ")
	                                               .append( offsetX    )
	                                               .append(  ", "      )
	                                               .append( offsetY    )
	                                               .append( "; clipset: " )
	                                               .append( clipSet     )
	                                               .append( ": " )
	                                               .append( clipBounds ).toString();
	                                    }

  }
