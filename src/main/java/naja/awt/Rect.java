/*
 * Mutable integer rectangle given by a top-left corner plus width and height, with the far edges
 * at x + width and y + height. Point tests count the edges as inside, while overlap tests need a
 * shared interior, so two rectangles that only touch along an edge do not intersect. Methods come
 * in pairs that either return a new Rect or overwrite the receiver or a supplied destination, and
 * many setters just delegate to setBounds or setSize.
 */
package naja.awt;

public final class Rect {
	/** Point in two-dimensional space */
	public int x;
	public int y;

	/** Dimension in two-dimensional space */
	public int width;
	public int height;

	public        void      includePoint  (Point2 p)               { this.includePoint(p.x, p.y); }
	/**
	 * Grows this rectangle in place to cover other. Both far edges are taken before x and y move,
	 * so the new size is measured from the moved corner. Example: (0,0,10,10) with (5,-3,10,4)
	 * gives y -3, width 15 and height 13. Empty rectangles are not skipped, so a zero-sized other
	 * still stretches the bounds.
	 */
	public        void      unionWith     (Rect other)       { int r = x + width,       b = y + height;
									   int rr = other.x + other.width, bb = other.y + other.height;

									   if (other.x < x) x = other.x; if (other.y < y) y = other.y;
									   width  = (r > rr ? r : rr) - x; height = (b > bb ? b : bb) - y;
									 }
	/**
	 * Stretches the bounds so the point lies on or inside them; a point past the right or bottom
	 * becomes that edge, matching contains. Example: (0,0,10,10) with (12,-2) becomes
	 * (0,-2,12,12).
	 */
	public        void      includePoint  (int x,  int y  )        { int r = this.x + width,       b = this.y + height;
	                                   if (x < this.x) this.x = x; if (y < this.y) this.y = y;
	                                   width  = (x > r ? x : r) - this.x; height = (y > b ? y : b) - this.y;
	                                 }
	public        boolean   containsPoint (Point2 p)               { return containsPoint(p.x, p.y);                      }
	public        boolean   containsPoint (int px,int py)          {                                  return contains(px, py); }

	/**
	 * Same inclusive test as contains, for bounds passed as plain values.
	 */
	public static boolean   containsPoint (int x, int y, int w, int h, int px, int py) {
		return(x <= px && x + w >= px && y <= py && y + h >= py);
	}

	public boolean   equals       (Object o) {
		if (!(o instanceof Rect)) return(false);
		
		Rect q = (Rect) o;
		return(this.x == q.x && this.y == q.y && this.width == q.width && this.height == q.height);
	}

	public boolean   hasBounds		(int x, int y, int w, int h)	{ return(this.x == x && this.y == y && width == w && height == h); }
	public Rect   copy			()				{ return(new Rect(this.x, this.y, this.width, this.height));     }
	public Point2  getLocation		()				{ return(new Point2(this.x, this.y));               }
	public Dimension2  getSize 		()				{ return(new Dimension2(width, height));                }
	/**
	 * Grows each side outward, so (0,0,10,10) inflated by 2,1 becomes (-2,-1,14,12); negative
	 * values shrink it.
	 */
	public void      inflate		(int dx, int dy)		{ this.x -= dx; this.y -= dy; this.width += 2*dx; this.height += 2*dy; }
	/**
	 * Multiplication binds tighter than ^, so this is x ^ (y*37) ^ (width*43) ^ (height*47); it
	 * reads the same four fields as equals, so equal rectangles hash alike.
	 */
	public int       hashCode		()				{ return(this.x ^ y * 37 ^ width * 43 ^ height * 47);  }
	/**
	 * Edges count as inside: (0,0,10,10) contains (10,10).
	 */
	public boolean   contains		(int px, int py)		{ return ( this.x <= px &&  this.x + width >= px && this.y <= py &&  this.y + height >= py); }
	/**
	 * Disjoint inputs are not clamped: (0,0,10,10) with (20,0,5,5) yields (20,0,-10,5), which
	 * isEmpty reports as empty.
	 */
	public Rect   intersection	(Rect r2)			{ int r = this.x + width,    b = this.y + height;
								  int rr= r2.x + r2.width, bb= r2.y + r2.height;
								  int x = this.x > r2.x ? this.x : r2.x;
								  int y = this.y > r2.y ? this.y : r2.y;
								  int w = r < rr ? r : rr; w -= x;
								  int h = b < bb ? b : bb; h -= y;
								  
								  return( new Rect(x, y, w, h) );
								}
	public Rect   intersection	(int rx, int ry, int rw, int rh){ 
                                                                          int r = this.x + width,    b = this.y + height;
								          int rr= rx + rw, bb= ry + rh;
								          int x = this.x > rx ? this.x : rx;
								          int y = this.y > ry ? this.y : ry;
								          int w = r < rr ? r : rr; w -= x;
								          int h = b < bb ? b : bb; h -= y;
								  
								          return( new Rect(x, y, w, h) );
								        }
	public static Rect intersectInto  (Rect r1, Rect r2, Rect dst) {
	                                    return(   intersectInto(r1, r2.x, r2.y, r2.width, r2.height, dst)    );
	                                 }
	/**
	 * Writes the overlap into dst and returns it, with right and bottom holding width and height
	 * rather than edge positions. Every input is read before dst is written, so dst may be r1, or
	 * r2 through the other overload; a disjoint pair leaves a non-positive size.
	 */
	public static Rect intersectInto  (Rect r1, int x, int y, int w, int h, Rect dst) { 
    	int left, right, top, bottom;
	
	if (r1.x > x) { left   = r1.x;                                   }
	else          { left   = x;                                      }
	if (r1.x + r1.width < x + w) { right  = r1.x + r1.width - left;   }
	else                         { right  = x + w - left;             }
	if (r1.y > y) { top    = r1.y;                                   }
	else          { top    = y;                                      }
	if (r1.y + r1.height < y + h){ bottom = r1.y + r1.height - top;  }
	else                         { bottom = y + h - top;              }
	
	dst.x=left;            dst.y=top;              dst.width=right;          dst.height=bottom;
	return( dst );
    }
 	/**
 	 * Strict comparisons: (0,0,10,10) and (10,0,5,5) do not intersect, because 10 < 10 is false.
 	 */
 	public boolean   intersects (Rect r2)			{ return ( r2.x + r2.width > this.x && r2.x < this.x + width &&
							    			   r2.y + r2.height > this.y && r2.y < this.y + height );
					}
	public static boolean   intersects (int x, int y, int w, int h, Rect r2)	{ 
								  return ( r2.x + r2.width > x && r2.y + r2.height > y &&
						   	    	   r2.x < x + w && r2.y < y + h );
						        }
	public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
	  return ( x2 + w2 > x && y2 + h2 > y &&
	           x2 < x + w  && y2 < y + h );
	}
	/**
	 * Zero or negative extent counts as empty, which covers intersections of disjoint rectangles.
	 */
	public boolean   isEmpty    ()				{ return(width <= 0 || height <= 0); }
	public void      setLocation(int x, int y)		{ this.x = x; this.y = y; }
	
	public void      setBounds     (int x, int y, int w, int h)	{this.x=x;this.y=y;this.width=w;this.height=h;}
	public void      setSize       (int w, int h)			{ width = w; height = h; }
	public void      setRect       (Rect r)			                        { this.setRect(r.x, r.y, r.width, r.height);   }
	public void      setRect       (int X,int Y,int W,int H)		                { this.setBounds(X,Y,W,H);                     }
	public void      setLocation   (Point2 p)			                        { this.x = p.x; this.y = p.y;                  }
	public void      moveTo        (int x, int y)			                        { this.setLocation(x,  y);                     }
	public void      setSize       (Dimension2 d)  		                        { this.resize(d.width, d.height);              }
	public void      resize        (int w, int h)			                        { this.setSize (w,  h);                       }
	public String    toString     () {  return(        "naja.awt.q"
			                   + " [" + this.x + "," + this.y      + ","
		                           + this.width    + "," + this.height   + "]"
		                         );
		                    }
	public void      translate     (int dx, int dy)	                                { this.x += dx;  this.y += dy;                 }
	/**
	 * Returns the smallest rectangle covering both, leaving both unchanged; setToUnion and
	 * unionWith compute the same bounds in place.
	 */
	public Rect   union         (Rect r2)  		                        { int r = this.x + width,    b = this.y + height;
	                                                      int rr= r2.x + r2.width, bb= r2.y + r2.height;
						    		              int x = this.x < r2.x ? this.x : r2.x;
						    		              int y = this.y < r2.y ? this.y : r2.y;
						    		              int w = (r > rr ? r : rr) - x;
						    		              int h = (b > bb ? b : bb) - y;
						    		  
						    		              return( new Rect(x, y, w, h) );
						    		            }
	public void      setToUnion    (Rect r2)  		                        { int r = this.x + width,    b = this.y + height;
	                                                      int rr= r2.x + r2.width, bb= r2.y + r2.height;
						    		              int x = this.x < r2.x ? this.x : r2.x;
						    		              int y = this.y < r2.y ? this.y : r2.y;
						    		  
						    		              this.setBounds(x,y,((r>rr)?r:rr)-x,((b>bb)?b:bb)-y);
							                    }
	public Rect()										  { }
	public Rect(Rect r)                             { this.x = r.x; this.y = r.y; this.width = r.width; this.height = r.height;   }
	public Rect ( Dimension2 d)				 { this.x	= 0;        this.y	=0; this.width=d.width;    this.height= d.height;                }
	/**
	 * Gives a zero-sized rectangle, which contains only that exact point.
	 */
	public Rect(Point2 p)				  { this.x= p.x; y= p.y;                       this.width=0; this.height=0;                    }
	public Rect(Point2 p, Dimension2 d) { this.x = p.x;
			                                    this.y=p.y;
			                                    this.width=d.width;
			                                    this.height=d.height;                               }
	public Rect(int w,  int h)        { this.x	= 0;       this.y	=0; this.width=w;    this.height= h;                }
	public Rect(int X,  int Y,  int W,  int H)                { this.x=X;  this.y=Y; this.width=W;    this.height=H;                 }
}
