/*
 * Keeps one int of flag bits on a list node and offers ways to set, clear and test single flags or
 * to read and write multi-bit fields packed into that int. The BIT_n constants are single-bit
 * masks (1 << n), and the NOT_BIT_n constants are their complements. Single flags go through
 * addFlags, clearFlags or setFlag, and hasFlags tests them. A multi-bit field is described by a
 * mask in place plus the shift of its lowest bit: getBits isolates the field and moves it down,
 * and setBits moves data up and writes it into the field.
 */
package app.list;

//------------------------------------------------------------------------------
/**
 * Bit Mask traversal
 */
public class BitFlags extends LinkedNode {

   //---------------------------------------------------------------------------
   //  constants

   protected static final int BIT_31       = (1 << 31);
   /**
    * Each NOT_BIT_n has every bit set except bit n, so maskFlags(NOT_BIT_n) drops only that flag.
    * BIT_31 is the sign bit, so NOT_BIT_31 is Integer.MAX_VALUE.
    */
   protected static final int NOT_BIT_31   = ~BIT_31;
   protected static final int BIT_30       = (1 << 30);
   protected static final int NOT_BIT_30   = ~BIT_30;
   protected static final int BIT_29       = (1 << 29);
   protected static final int NOT_BIT_29   = ~BIT_29;
   protected static final int BIT_28       = (1 << 28);
   protected static final int NOT_BIT_28   = ~BIT_28;
   protected static final int BIT_27       = (1 << 27);
   protected static final int NOT_BIT_27   = ~BIT_27;
   protected static final int BIT_26       = (1 << 26);
   protected static final int NOT_BIT_26   = ~BIT_26;
   protected static final int BIT_25       = (1 << 25);
   protected static final int NOT_BIT_25   = ~BIT_25;
   protected static final int BIT_24       = (1 << 24);
   protected static final int NOT_BIT_24   = ~BIT_24;
   protected static final int BIT_23       = (1 << 23);
   protected static final int NOT_BIT_23   = ~BIT_23;
   protected static final int BIT_22       = (1 << 22);
   protected static final int NOT_BIT_22   = ~BIT_22;
   protected static final int BIT_21       = (1 << 21);
   protected static final int NOT_BIT_21   = ~BIT_21;
   protected static final int BIT_20       = (1 << 20);
   protected static final int NOT_BIT_20   = ~BIT_20;
   protected static final int BIT_19       = (1 << 19);
   protected static final int NOT_BIT_19   = ~BIT_19;
   protected static final int BIT_18       = (1 << 18);
   protected static final int NOT_BIT_18   = ~BIT_18;
   protected static final int BIT_17       = (1 << 17);
   protected static final int NOT_BIT_17   = ~BIT_17;
   protected static final int BIT_16       = (1 << 16);
   protected static final int NOT_BIT_16   = ~BIT_16;
   protected static final int BIT_15       = (1 << 15);
   protected static final int NOT_BIT_15   = ~BIT_15;
   protected static final int BIT_14       = (1 << 14);
   protected static final int NOT_BIT_14   = ~BIT_14;
   protected static final int BIT_13       = (1 << 13);
   protected static final int NOT_BIT_13   = ~BIT_13;
   protected static final int BIT_12       = (1 << 12);
   protected static final int NOT_BIT_12   = ~BIT_12;
   protected static final int BIT_11       = (1 << 11);
   protected static final int NOT_BIT_11   = ~BIT_11;
   protected static final int BIT_10       = (1 << 10);
   protected static final int NOT_BIT_10   = ~BIT_10;
   protected static final int BIT_9        = (1 << 9);
   protected static final int NOT_BIT_9    = ~BIT_9;
   protected static final int BIT_8        = (1 << 8);
   protected static final int NOT_BIT_8    = ~BIT_8;
   protected static final int BIT_7        = (1 << 7);
   protected static final int NOT_BIT_7    = ~BIT_7;
   protected static final int BIT_6        = (1 << 6);
   protected static final int NOT_BIT_6    = ~BIT_6;
   protected static final int BIT_5        = (1 << 5);
   protected static final int NOT_BIT_5    = ~BIT_5;
   protected static final int BIT_4        = (1 << 4);
   protected static final int NOT_BIT_4    = ~BIT_4;
   protected static final int BIT_3        = (1 << 3);
   protected static final int NOT_BIT_3    = ~BIT_3;
   protected static final int BIT_2        = (1 << 2);
   protected static final int NOT_BIT_2    = ~BIT_2;
   protected static final int BIT_1        = (1 << 1);
   protected static final int NOT_BIT_1    = ~BIT_1;
   protected static final int BIT_0        = (1 << 0);
   protected static final int NOT_BIT_0    = ~BIT_0;


   //---------------------------------------------------------------------------
   //  bit field instance

   private int flags2 = 0;

   //---------------------------------------------------------------------------
   public final int getFlags() {return(flags2);}
   /**
    * Overwrites every bit, including any packed fields, with the given value.
    */
   public final void setFlags(final int flags) {this.flags2 = flags;}
   /**
    * Keeps only the bits that are set in mask; for example, flags 0b1011 with mask NOT_BIT_1 gives
    * 0b1001.
    */
   public final void maskFlags(final int mask) {this.flags2 = (this.flags2 & mask);}
   /**
    * Takes the bits to drop rather than the bits to keep, so clearFlags(BIT_1) has the same effect
    * as maskFlags(NOT_BIT_1).
    */
   public final void clearFlags(final int sansFlags) {this.flags2 = (this.flags2 & ~sansFlags);}
   public static final void clearMask(final int flags, final int mask) {final int cleared = (flags & ~mask);}
   public final void addFlags(final int addFlags) {this.flags2 = (this.flags2 | addFlags);}
   public final void setFlag(final int mask, final boolean state) {
      // Sets or clears every bit in mask together, based on state.
      if (state) this.addFlags(mask);
      else this.clearFlags(mask);
   }

   //---------------------------------------------------------------------------
   public final boolean hasFlags(final int mask) {
      // True when any bit of mask is set, not only when all are; with mask BIT_0|BIT_1 and flags
      // 0b01 the result is true.
      return((this.flags2 & mask) != 0);
   }


   //---------------------------------------------------------------------------
   public final int getBits(int mask, int shift) {
      // The unsigned shift keeps a field that reaches bit 31 from being sign-extended; with flags
      // 0x0A30, mask 0x0F00 and shift 8, the result is 0x0A.
      return((this.flags2 & mask) >>> shift);
   }


   //---------------------------------------------------------------------------
   /**
    * Replace the masked field with data shifted into place
    */
   public final void setBits(int mask, int shift, int data) {
      // The old field bits are cleared first, because the OR on the next line can only add bits
      // and would otherwise merge old and new values.
      this.flags2 = (this.flags2 & ~mask);
      // Masking after the shift drops any data bits wider than the field; with mask 0x0F00, shift
      // 8 and data 0x1F, only 0x0F00 is stored.
      this.flags2 = (this.flags2 | ((data << shift) & mask));
   }

   //---------------------------------------------------------------------------
   /**
    * Return a mask with width lower bits set to 1 
    * 
    * @param width 1..31
    */  
   private static int lowMask(int width) {
      if ( (width <= 0) || (width >= 32) )
         throw new RuntimeException("abuse: " + width);
      return((1 << width) - 1);
   }

}
