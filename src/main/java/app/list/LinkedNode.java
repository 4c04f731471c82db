/*
 * Base node of a doubly linked chain. The prev and next fields are package-private, so the static
 * chain operations in the same package rewire them directly. The chunk and peer-link accessors
 * throw a RuntimeException unless a subclass overrides them. Cloning produces a node detached from
 * any chain.
 */
package app.list;

public class LinkedNode implements Cloneable {

   //---------------------------------------------------------------------------
   //  dual linking support

   LinkedNode prev = null;
   /**
    * A null prev marks the chain head and a null next marks the tail; the insert operations
    * require the inserted head's prev to be null.
    */
   LinkedNode next = null;

   public final void clearLinks() {
      prev = null;
      next = null;
   }

   //---------------------------------------------------------------------------
   //  node clone must clear links!!!
   /**
    * Override with super.clone + link clearing
    */
   protected Object clone() {
      LinkedNode clone = null;
      try {
         clone = (LinkedNode) super.clone();
         // A shallow copy still points at the original's neighbours, who do not point back, so the
         // links are cleared.
         clone.clearLinks();
      } catch (Throwable ignored) {}
      // Any Throwable from super.clone is swallowed, and null is then returned.
      return (clone);
   }


   //---------------------------------------------------------------------------
   /**
    * returns null for no prev 
    */
   protected final LinkedNode getPrev() {
      return(prev);
   }

   //---------------------------------------------------------------------------
   /**
    * returns null for no next 
    */
   protected final LinkedNode getNext() {
      return(next);
   }


   //---------------------------------------------------------------------------
   protected Anchor getChunk() {
      // Chain code calls this only on Marker nodes; other node types reach this throw.
      throw new RuntimeException("blast tslal kalb");
   }

   //---------------------------------------------------------------------------
   protected void setChunk(Anchor chunk) {
      throw new RuntimeException("blast tslal kalb again");
   }

   //===========================================================================
   //  helpers for DualLinked

   //---------------------------------------------------------------------------
   public DualLinked getLinkA() {
      throw new RuntimeException("blast tslal kalb again");
   }

   //---------------------------------------------------------------------------
   protected void setLinkA(DualLinked node) {
      throw new RuntimeException("blast tslal kalb again");
   }

   //---------------------------------------------------------------------------
   public DualLinked getLinkB() {
      throw new RuntimeException("blast tslal kalb again");
   }

   //---------------------------------------------------------------------------
   protected void setLinkB(DualLinked node) {
      throw new RuntimeException("blast tslal kalb again");
   }


}
