package app.tree;

import app.text.core.LayoutNode;

/**
 Growable arena of syntax nodes. Nodes are created on first use of a slot
 and recycled after every reset(), so adding after a reset allocates nothing.
*/
public final class Resolution
   {
   public char [] chars = null;
   public int position = 0;

   public LayoutNode root = null;

   CacheItem owner = null;
                  

   // preferably access through nodeAt() or lastNode()
   public SyntaxNode2 [] nodes;

   /** Preferably access through nodeAt().
       @see nodeAt */
   public int count = 0;

   // current length of nodes, and how much it grows when full
   private int capacity;
   private int growth = 2000;

   // when set, adding a node after the first one throws
   private boolean reconsiderAllowed = false;

   /**
    * Capacity 0 is allowed: the first add grows the array to 2000 slots. A negative capacity
    * throws NegativeArraySizeException.
    */
   public Resolution(int capacity)
      {
      this.nodes = new SyntaxNode2 [capacity];
      this.capacity = nodes.length;
      }

   /**
       @param chainPrev: null means no chainPrev
   */
   public final SyntaxNode2 addNode(SyntaxNode2 chainPrev, int kind, naja.table.XString name)
      {
      // grow the array when full
      if (count >= capacity)
         {
         SyntaxNode2 [] old = nodes;
         // Growth is a fixed step, not a doubling. For example, a full array of 20000 grows to
         // 22000.
         nodes = new SyntaxNode2 [capacity + growth];
         // All slots are copied, including those past count, so nodes created before a reset are
         // still recycled after a grow.
         System.arraycopy (old, 0, nodes, 0, capacity);
         capacity = nodes.length;
         }

      // recycle the node in this slot, creating it on first use
      SyntaxNode2 ret = nodes [count++];
      // A slot is null only if it has never been used since construction or since a grow added it.
      if (ret == null)
         {
         ret = new SyntaxNode2 (count - 1, this);
         nodes [count - 1] = ret; // count >= 1
         }

      // A recycled node keeps every field except kind, name and chainPrev from its earlier use.
      ret.kind = kind;
      ret.name = name;

      // This check runs after the slot is taken and filled. When it throws, count already includes
      // the rejected node. After reset(true), the first add passes and the second throws.
      if (reconsiderAllowed && count > 1)
         throw new RuntimeException ("reconsider, now that you got parentOC() !!");

      ret.chainPrev = chainPrev; // null means no chainPrev

      return ret;
      }

   /**

      @param chainPrev: null means no chainPrev
   */
   public final SyntaxNode2 addNode(SyntaxNode2 chainPrev, int kind)
      {
      // grow the array when full
      if (count >= capacity)
         {
         SyntaxNode2 [] old = nodes;
         nodes = new SyntaxNode2 [capacity + growth];
         System.arraycopy (old, 0, nodes, 0, capacity);
         capacity = nodes.length;
         } 

      // recycle the node in this slot, creating it on first use
      SyntaxNode2 ret = nodes [count++];
      if (ret == null)
         {
         ret = new SyntaxNode2 (count - 1, this);
         nodes [count - 1] = ret; // count >= 1
         }

      ret.kind = kind;
      // The name is cleared because a recycled node may still carry a name from before the reset.
      ret.name = null;

      if (reconsiderAllowed && count > 1)
         throw new RuntimeException ("reconsider, now that you got parentOC() !!");

      ret.chainPrev = chainPrev; // null means no chainPrev

      return ret;
      }

   /** Micro-benchmark: node allocation compared with plain loops,
       an int vector and field assignments on a local class. */
   public static void main (String [] args)
      {
      // 10000 adds times 2000 repeats gives 20,000,000 operations per timed loop.
      int total = 10000 * 2000;
      Resolution arena = new Resolution (20000);
      // The warm-up fills 10000 slots, so the timed rounds only recycle nodes and never grow the
      // 20000-slot array.
      arena.reset (false);
      for (int i = 0; i < 10000; i++)
         arena.addNode (null, 0, null);

      for (int round = 0; round < 30; round++)
         {
         long now = System.currentTimeMillis ();
         for (int k = 0; k < 2000; k++)
            {
            arena.reset (false);
            for (int i = 0; i < 10000; i++)
               arena.addNode (null, 0, null);
            } // k
         System.out.println (total + " * arena.add() took: " + (System.currentTimeMillis () - now));
         }

      // empty loop
      long now = System.currentTimeMillis ();
      for (int k = 0; k < 2000; k++)
         {
         for (int i = 0; i < 10000; i++)
            {
            } // i             
         } // k
      System.out.println (total + " * empty loop took: " + (System.currentTimeMillis () - now));

      // loop with 2 ops and an assignment
      now = System.currentTimeMillis ();
      int a = 0;
      int b = 0;
      for (int k = 0; k < 2000; k++)
         {
         for (int i = 0; i < 10000; i++)
            {
            a += 2;
            b--;
            } // i             
         } // k
      System.out.println (total + " * loop with 2 assignmenmts&ops took: " + (System.currentTimeMillis () - now));

      naja.buffer.IntVector iv = new naja.buffer.IntVector (20000);
      // The result is discarded.
      new naja.buffer.ObjectList (20000);
      now = System.currentTimeMillis ();

      for (int k = 0; k < 2000; k++)
         {
         iv.clear ();
         for (int i = 0; i < 10000; i++)
            iv.add (0);
         } // k

      System.out.println (total + " * iv.add() took: " + (System.currentTimeMillis () - now));

      // create tata ...
      int xi = 2;
      class Tata
         {
         int x, xi, y, yi;
         final void set (int a, int b, int c, int d)
            {
            x = a;
            xi = b;
            y = c;
            yi = d;
            }
         private final void init ()
            {
            }
         Tata ()
            {
            init ();
            }
         };

      Tata tata = new Tata ();

      now = System.currentTimeMillis ();
      for (int k = 0; k < 2000; k++)
         {
         for (int i = 0; i < 10000; i++)
            {
            tata.x = 1;
            tata.xi = xi;
            tata.y = 3;
            tata.yi = 4;
            } // i
         } // k

      System.out.println (total + " * tata.xi: " + (System.currentTimeMillis () - now));

      now = System.currentTimeMillis ();
      for (int k = 0; k < 2000; k++)
         {
         for (int i = 0; i < 10000; i++)
            {
            tata.set (1, xi, 3, 4);
            } // i
         }
      System.out.println (total + " * tata.set(): " + (System.currentTimeMillis () - now));
      }

   /**
    * Only count is reset. Nodes stay in their slots for reuse, with stale fields until they are
    * overwritten.
    */
   public final void reset (boolean enableReconsider)
      {
      count = 0;
      reconsiderAllowed = enableReconsider;
      }

   // attention: allocates stngs ...
   public final void print ()
      {
      int edent = 0;
      for (int k = 0; k < count; k++)
         {
         SyntaxNode2 nd = nodes [k];

         // kind 12 closes a nesting level, kind 11 opens one
         if (nd.kind == 12 && nd.parent8 != null)
            {
            edent--;
            }

         StringBuffer buf = new StringBuffer ();
         // Each level indents by two spaces. A negative level prints no indent.
         for (int i = 0; i < edent; i++)
            buf.append ("  ");

         if (nd.name == null)
            System.out.println (buf.toString () + nd.describe ());
         else
            System.out.println (buf.toString () + nd.name);

         if (nd.kind == 11 && nd.parent8 != null)
            {
            edent++;
            }
         }
      }

   /**
      @return null if outside bounds
   */
   public final SyntaxNode2 nodeAt (int ind)
      {
      // Valid indices are 0 to count-1. Slots past count hold recycled nodes but return null here.
      if (ind >= 0 && ind <= count - 1)
         return nodes [ind];
      else
         return null;
      }

   /**
      @return null if outside bounds */
   public final SyntaxNode2 lastNode ()
      {
      int ind = count - 1;
      // An empty arena returns null.
      return ind < 0 ? null : nodes [count - 1];
      }

   } // Resolution
