package app.list;

/**
 * Interface for storing references to the
 * neighbouring DualLinked nodes of a chain
 */
public interface DualLinked {

   //---------------------------------------------------------------------------
   public DualLinked getLinkA();

   //---------------------------------------------------------------------------
   public void setLinkA(DualLinked peer);

   //---------------------------------------------------------------------------
   public DualLinked getLinkB();

   //---------------------------------------------------------------------------
   public void setLinkB(DualLinked peer);

}
