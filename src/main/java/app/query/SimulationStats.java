/*
 * Opcode sink that gathers statistics on the ids it sees. Each emit callback bumps a static
 * category counter and records the XString whose index is one of its arguments. Recording counts
 * an id once per unit, through the seen table and the ids list, adding it to totalIndexed and
 * raising maxUniqueIds whenever the unit's unique set grows past it. begin starts a new unit. The
 * static totals are shared by every instance until printStats prints and resets them.
 */
package app.query;

import app.cache.PageCache;
import app.tree.CacheItem;
import app.tree.OpcodeInterpreter;
import naja.buffer.ObjectList;
import naja.table.ByteTable;
import naja.table.XString;

class SimulationStats extends OpcodeInterpreter.NoopSink {
   private static XString EMPTY = XString.intern("");
   public static int totalIndexed  = 0 ;
   public static int maxUniqueIds  = 0 ;
   private static int unknownInCode = 0;
   private static int numericLiteralInCode = 0;
   private static int charStringLiteralInCode = 0;
   private static int idInCode = 0;
   private static int xsInComment = 0;

   public PageCache cache = null ;
   public CacheItem item = null ;
   /**
    * Incremented only by emitSixG and never reset by begin.
    */
   public int markCount = 0 ;
   private int pendingCount = 0 ;
   final ObjectList ids = new ObjectList(1000);
   private final ByteTable seen = new ByteTable();

   /**
    * Resets the seen entry of each id recorded since the previous begin, so the next unit starts
    * with none marked, then empties the list and the pending count.
    */
   public void begin() {
      final int count = ids.size();
      for (int i=0 ; i< count ; i++) {
         final XString id = (XString) ids.get(i);
         seen.reset(id);
      }
      ids.clear();
      this.pendingCount = 0 ;
   }

   public void end() {
      if (pendingCount > 0) {
         final XString buffer[] = new XString[pendingCount];
         ids.copyInto(buffer);
      }
   }

   /**
    * Each emitter records the id at a fixed argument position: the third here, the fourth for five
    * arguments, and the sixth for the six-argument literal and comment variants.
    */
   public void emitQuadA(final int a, final int b, final int c, final int d){
      idInCode++;
      recordId(c);
   }
   public void emitFiveA(final int a, final int b, final int c, final int d, final int e){
      idInCode++;
      recordId(d);
   }
   public void emitSixA(final int a, final int b, final int c, final int d, final int e, final int f){
      idInCode++;
      recordId(e);
   }
   public void emitSevenA(final int a, final int b, final int c, final int d, final int e, final int f, final int g){
      idInCode++;
      recordId(f);
   }

   public void emitSixB(final int a, final int b, final int c, final int d, final int e, final int f){
      numericLiteralInCode++;
      recordId(f);
   }
   public void emitSixC(final int a, final int b, final int c, final int d, final int e, final int f){
      numericLiteralInCode++;
      recordId(f);
   }
   public void emitSixD(final int a, final int b, final int c, final int d, final int e, final int f){
      numericLiteralInCode++;
      recordId(f);
   }
   public void emitSixE(final int a, final int b, final int c, final int d, final int e, final int f){
      numericLiteralInCode++;
      recordId(f);
   }

   public void emitSixF(final int a, final int b, final int c, final int d, final int e, final int f){
      charStringLiteralInCode++;
      recordId(f);
   }
   public void emitSixG(final int a, final int b, final int c, final int d, final int e, final int f){
      charStringLiteralInCode++;
      markCount++;
      recordId(f);
   }

   public void emitSixH(final int a, final int b, final int c, final int d, final int e, final int f){
      unknownInCode++;
      recordId(f);
   }

   public void emitTripleA(final int a, final int b, final int c){
      xsInComment++;
      recordId(c);
   }
   public void emitQuadB(final int a, final int b, final int c, final int d){
      xsInComment++;
      recordId(d);
   }
   public void emitFiveB(final int a, final int b, final int c, final int d, final int e){
      xsInComment++;
      recordId(e);
   }

   public void emitSixJ(final int a, final int b, final int c, final int d, final int e, final int f){
      xsInComment++;
      recordId(f);
   }

   /**
    * Prints the totals and then resets every static counter, so each call reports only what was
    * gathered since the previous call, across all instances.
    */
   public static void printStats(){
      System.out.println("[-----SIMULATION stats: -------");

      System.out.println(" TOTAL:       indexedxss_: "+totalIndexed);
      System.out.println("     maxUniqueIdsPerCui_ : "+maxUniqueIds);
      System.out.println("           unknownInCode : "+unknownInCode);
      System.out.println("    numericLiteralInCode : "+numericLiteralInCode);
      System.out.println(" charStringLiteralInCode : "+charStringLiteralInCode);
      System.out.println("                idInCode : "+idInCode);
      System.out.println("             xsInComment : "+xsInComment);
      System.out.println("]");
      unknownInCode = 0; numericLiteralInCode = 0; charStringLiteralInCode = 0;
      idInCode =0; xsInComment = 0 ;
      totalIndexed = 0;
      maxUniqueIds = 0;
   }

   private void recordId(final int index){
      final XString id = XString.findById(index);
      // An index with no XString is ignored.
      if (id == null) return ;
      record(id);
   }
   private void record(final XString id) {
      if (id == null || id == EMPTY) return ;
      // A zero entry means the id is not yet recorded in this unit, and addSaturated marks it so
      // repeats are ignored. Example: after begin, ids X, Y, X add 2 to totalIndexed, leave
      // pendingCount and ids.size() at 2, and raise maxUniqueIds to at least 2.
      if (seen.get(id) == 0) {
         ids.add(id);
         if (cache != null){
         }
         totalIndexed++;
         pendingCount++;
         seen.addSaturated(id, (byte) 1);
         
         if (ids.size() > maxUniqueIds)
            maxUniqueIds = ids.size();
      }
   }

   SimulationStats(){
      super();
   }

}
