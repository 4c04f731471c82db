/*
 * Tree visitor that counts visited slots and prints progress every 1000. Each slot also runs 2000
 * reference comparisons of two interned words, counting those that find the same object. Tree and
 * cell callbacks do nothing.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import naja.table.XString;

class QueryCounter extends MarkedTree.Visitor {

   XString longWord = XString.intern ("aReallyLongAndAnnoyingOne");
   XString annoyingWord = XString.intern ("NOTaReallyLongAndAnnoYingOne");
   private int cuiCount ;
   private int matches ;

   public void onTree(final ItemLink link) {
   }

   public void onCell(final ClassInfo info) {
   }

   public void onSlot(final CacheItem item) {
      cuiCount++;
      if ((cuiCount % 1000) == 0) {
         System.out.println("done "+cuiCount+" cuis");
      }
      for (int i=0 ; i<2000 ; i++) {
         if (longWord == annoyingWord)
            matches++;
      }
   }

   static int getCuiCount(final QueryCounter counter) {
      return counter.cuiCount;
   }

   QueryCounter(){
      super();
      this.cuiCount = 0;
   }

}
