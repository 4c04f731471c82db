package app.browser.nodes;

import naja.awt.ColorSpec;
import naja.awt.GlyphRow;
import naja.awt.MeasuredFont;
import naja.awt.Painter;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;

/*
 * Renders the row decoration of a source path node.
 */
public class ItemRenderer
extends LayoutNode  
{
	final SourcePathNode node;
	
	public ItemRenderer(SourcePathNode node) { this.node=node; }
	
	/**
	 * Every drawing argument is ignored; painting is delegated entirely to NodePainter for the
	 * wrapped node.
	 */
	public final void paint(Painter g,int x,int y,int w,ColorSpec col,GlyphRow row,MeasuredFont font,int selectType)
	{ NodePainter.paint(node);	}
	
	/**
	 * Integer steps truncate in order; for example, maxAscent 10 gives 10/2=5, 3*5/4=3, and 3*3=9.
	 */
	public final int measure(BaseTimelineView model,GlyphRow row,MeasuredFont ff,int xOffset,int yOffset,int h)
	{ return 3*( 3*( row.maxAscent/2 )/4 ); }
}
