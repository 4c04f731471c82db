/*
 * Hands out reusable ObjectList instances in stack order. acquire takes the next slot, creating a
 * list on first use and clearing it, while release only moves the counter back, so lists must be
 * released last-in first-out.
 */
package app.types;

import naja.buffer.ObjectList;

/** pool of reusable ObjectList instances */
class FlagsPool  {
    private static final int INITIAL_SIZE = 100 ;
    
    private int used = 0 ;
    private ObjectList[] pool ;
    
    FlagsPool() {
	super( ) ;
	pool = new ObjectList[INITIAL_SIZE] ;
    }
    public final ObjectList acquire()  {
       if (used >= pool.length)  {
	   ObjectList[] newpool ;
	   newpool = new ObjectList[pool.length+INITIAL_SIZE] ;
	   System.arraycopy( pool, 0, newpool, 0,  pool.length ) ;
	   pool = newpool ;
	   System.out.println( " GROWING TFALGS VECTOR POOL, now: "+pool.length);
	   throw new RuntimeException(" GROWING TFALGS VECTOR POOL, now: "+pool.length ) ;
       }
       // Slots are filled lazily, so a list is allocated only the first time a given depth is
       // reached.
       ObjectList items = pool[used++] ;
       if (items == null) {
           items = new ObjectList( 5,5) ;
           pool[used-1] = items;
       }
       items.clear() ;
       return items ;
    }
    public final void release()  {
       used-- ;
    }
}
