/*
 * Offers stateless static helpers for bit masks. Each method takes int values and returns a new
 * int, so the caller stores the result. The same BIT_n and NOT_BIT_n constants are public here.
 * The field helpers use a mask in place plus the shift of the field's lowest bit: extractBits
 * reads a field and insertBits writes one.
 */
package app.list;

/**
 * Static bit ops
 */
public class BitOps {

   //---------------------------------------------------------------------------
   //  constants

   public static final int BIT_31    = (1 << 31);
   /**
    * NOT_BIT_n is the complement of BIT_n, so bitAnd(x, NOT_BIT_n) and bitAndNot(x, BIT_n) both
    * clear only bit n.
    */
   public static final int NOT_BIT_31= ~BIT_31;
   public static final int BIT_30    = (1 << 30);
   public static final int NOT_BIT_30= ~BIT_30;
   public static final int BIT_29    = (1 << 29);
   public static final int NOT_BIT_29= ~BIT_29;
   public static final int BIT_28    = (1 << 28);
   public static final int NOT_BIT_28= ~BIT_28;
   public static final int BIT_27    = (1 << 27);
   public static final int NOT_BIT_27= ~BIT_27;
   public static final int BIT_26    = (1 << 26);
   public static final int NOT_BIT_26= ~BIT_26;
   public static final int BIT_25    = (1 << 25);
   public static final int NOT_BIT_25= ~BIT_25;
   public static final int BIT_24    = (1 << 24);
   public static final int NOT_BIT_24= ~BIT_24;
   public static final int BIT_23    = (1 << 23);
   public static final int NOT_BIT_23= ~BIT_23;
   public static final int BIT_22    = (1 << 22);
   public static final int NOT_BIT_22= ~BIT_22;
   public static final int BIT_21    = (1 << 21);
   public static final int NOT_BIT_21= ~BIT_21;
   public static final int BIT_20    = (1 << 20);
   public static final int NOT_BIT_20= ~BIT_20;
   public static final int BIT_19    = (1 << 19);
   public static final int NOT_BIT_19= ~BIT_19;
   public static final int BIT_18    = (1 << 18);
   public static final int NOT_BIT_18= ~BIT_18;
   public static final int BIT_17    = (1 << 17);
   public static final int NOT_BIT_17= ~BIT_17;
   public static final int BIT_16    = (1 << 16);
   public static final int NOT_BIT_16= ~BIT_16;
   public static final int BIT_15    = (1 << 15);
   public static final int NOT_BIT_15= ~BIT_15;
   public static final int BIT_14    = (1 << 14);
   public static final int NOT_BIT_14= ~BIT_14;
   public static final int BIT_13    = (1 << 13);
   public static final int NOT_BIT_13= ~BIT_13;
   public static final int BIT_12    = (1 << 12);
   public static final int NOT_BIT_12= ~BIT_12;
   public static final int BIT_11    = (1 << 11);
   public static final int NOT_BIT_11= ~BIT_11;
   public static final int BIT_10    = (1 << 10);
   public static final int NOT_BIT_10= ~BIT_10;
   public static final int BIT_9     = (1 << 9);
   public static final int NOT_BIT_9 = ~BIT_9;
   public static final int BIT_8     = (1 << 8);
   public static final int NOT_BIT_8 = ~BIT_8;
   public static final int BIT_7     = (1 << 7);
   public static final int NOT_BIT_7 = ~BIT_7;
   public static final int BIT_6     = (1 << 6);
   public static final int NOT_BIT_6 = ~BIT_6;
   public static final int BIT_5     = (1 << 5);
   public static final int NOT_BIT_5 = ~BIT_5;
   public static final int BIT_4     = (1 << 4);
   public static final int NOT_BIT_4 = ~BIT_4;
   public static final int BIT_3     = (1 << 3);
   public static final int NOT_BIT_3 = ~BIT_3;
   public static final int BIT_2     = (1 << 2);
   public static final int NOT_BIT_2 = ~BIT_2;
   public static final int BIT_1     = (1 << 1);
   public static final int NOT_BIT_1 = ~BIT_1;
   public static final int BIT_0     = (1 << 0);
   public static final int NOT_BIT_0 = ~BIT_0;

   //---------------------------------------------------------------------------
   public static final int bitAnd(final int base, final int mask) {
      // Keeps the bits of base that are also set in mask.
      return(base & mask);
   }

   //---------------------------------------------------------------------------
   public static final int bitAndNot(final int base, final int mask) {
      // Clears from base every bit set in mask; for example, bitAndNot(0b0111, 0b0010) gives
      // 0b0101.
      return(base & (~mask));
   }

   //---------------------------------------------------------------------------
   public static final int bitOr(final int flags, final int mask) {
      // Adds the mask bits to flags.
      return(flags | mask);
   }

   //---------------------------------------------------------------------------
   public static final int selectBits(final int mask, final int flag, final boolean include) {
      // The first argument is the value being changed and flag holds the bits to set or clear.
      // selectBits(0b0101, 0b0010, true) gives 0b0111, and selectBits(0b0101, 0b0100, false) gives
      // 0b0001.
      return(include ? bitOr(mask, flag) : bitAndNot(mask, flag));
   }

   //---------------------------------------------------------------------------
   public static final boolean overlaps(final int base, final int mask) {
      // True when base and mask share at least one set bit.
      return((base & mask) != 0);
   }

   //---------------------------------------------------------------------------
   /**
    * Narrow source field into n-bit query
    * @return field bits, right shifted
    */
   public static int extractBits(final int bits, final int mask, final int rightShift) {
      // The unsigned shift brings the field down to bit 0 without sign extension; with bits
      // 0xABCD, mask 0x0F00 and shift 8, the result is 0xB.
      return((bits & mask) >>> rightShift);
   }

   //---------------------------------------------------------------------------
   /**
    * Replace the masked field of base with bits shifted left into place
    * @return updated source
    */
   public static int insertBits(final int base, final int mask, final int rightShift, final int bits) {
      // Despite its name, rightShift is applied as a left shift here, so the same mask and shift
      // used with extractBits read back the stored value. For example, base 0xABCD, mask 0x0F00,
      // shift 8 and bits 0x3 give 0xA3CD. Data bits wider than the field are dropped by the final
      // mask.
      return((base & ~mask) | ((bits << rightShift) & mask));
   }


}
