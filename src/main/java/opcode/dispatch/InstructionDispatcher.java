/*
 * Routes an instruction, given as an opcode number, an operand and an opaque argument, to one of
 * many overridable hook methods. A 128-slot static table maps each supported opcode to a small
 * handler object whose apply calls a single hook on the dispatcher instance. Opcodes 40, 41 and 42
 * instead forward to three second-level tables, which are indexed by the operand and sized by the
 * parser's token image count. All tables are built once in the static initializer and shared by
 * every instance, and the class declares no instance fields. Every hook here returns at once, and
 * the class is abstract, so a subclass gives behavior by overriding the hooks it needs.
 */
package opcode.dispatch;

import app.parser.ParserConstants;

public abstract class InstructionDispatcher {
	/**
	 * Indexed directly by opcode, so usable opcodes run from 0 to 127. Slots 0, 1, 13 to 19, 35 to
	 * 39 and 107 to 127 are never filled and stay null, and dispatch turns those into an
	 * exception. The table is filled by the static block below, which runs after this initializer
	 * because static initializers execute in textual order.
	 */
	private final static Handler[] handlers = new Handler[0x0080];
	/**
	 * Each table entry is an anonymous subclass that overrides apply to call exactly one method on
	 * target; the base apply does nothing. The third parameter is named opcode, but dispatch
	 * passes it the operand and the second-level dispatchers pass it their table index, so hooks
	 * receive that value rather than the top-level opcode.
	 */
	private static class Handler {
		void apply(final InstructionDispatcher target, final Object arg, final int opcode) {}
	}

	/**
	 * Second-level table for top-level opcode 40, indexed by the operand. Like the two fields
	 * below, it is assigned only at the end of the static block, after handlers is filled.
	 */
	static private final Handler[] rangeHandlers;
	/**
	 * Second-level table for top-level opcode 41; only indices 59 and 60 are filled.
	 */
	static private final Handler[] extraHandlers;
	/**
	 * Second-level table for top-level opcode 42 and the largest of the three; its highest filled
	 * index is 120.
	 */
	static private final Handler[] lateHandlers;

	/**
	 * The opcode selects the handler and is then dropped, so only arg and operand reach a hook.
	 */
	public final void dispatch(final Object arg, final int opcode, final int operand) {
		// Rejects out-of-range and unmapped opcodes before indexing. Opcode -1 or 128 therefore
		// never reaches an array access, and opcode 15, an unfilled slot, fails here with a
		// message naming it instead of a NullPointerException inside apply.
		if (opcode < 0 || opcode >= handlers.length || handlers[opcode] == null)
			throw new RuntimeException("BUG " + opcode);
		// The operand goes into apply's parameter named opcode. For example, dispatch(x, 40, 59)
		// calls dispatchRange(x, 59), which calls onOpcode65(x, 59), while dispatch(x, 65, 7)
		// calls onOpcode65(x, 7) directly.
		handlers[opcode].apply(this, arg, operand);
	}

	/** Create a new handler table, with one entry per token index. */
	static private Handler[] createHandlerTable() {
		// All three second-level tables get this same length, so an index is valid only below
		// tokenImages.length. createLateTable writes index 120, so the count must be at least 121.
		// Otherwise the static initializer throws ArrayIndexOutOfBoundsException, reported as
		// ExceptionInInitializerError when the class is first used.
		return new Handler[ParserConstants.tokenImages.length];
	}

	// Handlers reached through dispatchRange (opcode 40)
	static private Handler[] createRangeTable() {
		// Fills seven slots: token indices 59 to 64 map in order to onOpcode65 through onOpcode70,
		// and index 4 maps to onOpcode71. Every other slot stays null.
		final Handler[] ret = createHandlerTable();
		// These are the same hooks that the top-level table reaches for opcodes 65 to 71. An
		// override of onOpcode65 therefore runs both for dispatch(x, 65, n), receiving n, and for
		// dispatch(x, 40, 59), receiving 59.
		ret[59] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode65(arg, opcode);
			}
		};
		ret[60] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode66(arg, opcode);
			}
		};
		ret[61] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode67(arg, opcode);
			}
		};
		ret[62] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode68(arg, opcode);
			}
		};
		ret[63] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode69(arg, opcode);
			}
		};
		ret[64] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode70(arg, opcode);
			}
		};
		// Index 4 sits far from the 59 to 64 run yet continues the hook numbering, so onOpcode71
		// receives 4 when it is reached by this route.
		ret[4] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode71(arg, opcode);
			}
		};
		return ret;
	}

	// Handlers reached through dispatchExtra (opcode 41)
	static private Handler[] createExtraTable() {
		// Only indices 59 and 60 are filled, mapping to onOpcode72 and onOpcode73, which top-level
		// opcodes 72 and 73 also reach directly.
		final Handler[] ret = createHandlerTable();
		ret[59] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode72(arg, opcode);
			}
		};
		ret[60] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode73(arg, opcode);
			}
		};
		return ret;
	}

	// Handlers reached through dispatchLate (opcode 42)
	static private Handler[] createLateTable() {
		// Fills 33 slots that route to onOpcode74 through onOpcode106. The index does not track
		// the hook number: 65, 61, 62, 33 and 56 are scattered, and 99 and 100 are swapped. The
		// order of assignment has no effect, since each index is written once.
		final Handler[] ret = createHandlerTable();
		// Index 65 goes to onOpcode74. This table's slot 65 is unrelated to top-level opcode 65,
		// which calls onOpcode65.
		ret[65] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode74(arg, opcode);
			}
		};
		// Indices 93 to 98 map in order to onOpcode75 through onOpcode80.
		ret[93] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode75(arg, opcode);
			}
		};
		ret[94] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode76(arg, opcode);
			}
		};
		ret[95] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode77(arg, opcode);
			}
		};
		ret[96] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode78(arg, opcode);
			}
		};
		ret[97] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode79(arg, opcode);
			}
		};
		ret[98] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode80(arg, opcode);
			}
		};
		// Index 100 maps to onOpcode81, and index 99, set next, maps to onOpcode82, so across
		// these two the hook number runs opposite to the index.
		ret[100] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode81(arg, opcode);
			}
		};
		ret[99] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode82(arg, opcode);
			}
		};
		// Indices 61 and 62 map to onOpcode83 and onOpcode84, while the range table uses the same
		// indices for onOpcode67 and onOpcode68. Each table is read only by its own dispatcher, so
		// what an index means depends on which of opcodes 40, 41 or 42 led here.
		ret[61] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode83(arg, opcode);
			}
		};
		ret[62] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode84(arg, opcode);
			}
		};
		// Index 33 maps to onOpcode85, not to onOpcode33, which only top-level opcode 33 reaches.
		ret[33] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode85(arg, opcode);
			}
		};
		// Indices 101 to 119 map in order to onOpcode86 through onOpcode104, so the hook number
		// equals the index minus 15. For example, index 110 reaches onOpcode95.
		ret[101] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode86(arg, opcode);
			}
		};
		ret[102] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode87(arg, opcode);
			}
		};
		ret[103] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode88(arg, opcode);
			}
		};
		ret[104] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode89(arg, opcode);
			}
		};
		ret[105] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode90(arg, opcode);
			}
		};
		ret[106] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode91(arg, opcode);
			}
		};
		ret[107] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode92(arg, opcode);
			}
		};
		ret[108] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode93(arg, opcode);
			}
		};
		ret[109] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode94(arg, opcode);
			}
		};
		ret[110] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode95(arg, opcode);
			}
		};
		ret[111] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode96(arg, opcode);
			}
		};
		ret[112] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode97(arg, opcode);
			}
		};
		ret[113] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode98(arg, opcode);
			}
		};
		ret[114] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode99(arg, opcode);
			}
		};
		ret[115] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode100(arg, opcode);
			}
		};
		ret[116] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode101(arg, opcode);
			}
		};
		ret[117] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode102(arg, opcode);
			}
		};
		ret[118] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode103(arg, opcode);
			}
		};
		ret[119] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode104(arg, opcode);
			}
		};
		// Index 56 maps to onOpcode105, out of sequence with the run around it.
		ret[56] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode105(arg, opcode);
			}
		};
		// Index 120 is the highest written in any second-level table and sets the minimum table
		// length at 121.
		ret[120] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode106(arg, opcode);
			}
		};
		return ret;
	}

	static {
		// Top-level opcode handlers
		final Handler[] h = handlers;

		// Opcodes 2 to 12 each call the hook with the same number; these hooks are reachable only
		// through this table.
		h[2] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode2(arg, opcode);
			}
		};
		h[3] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode3(arg, opcode);
			}
		};
		h[4] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode4(arg, opcode);
			}
		};
		h[5] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode5(arg, opcode);
			}
		};
		h[6] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode6(arg, opcode);
			}
		};
		h[7] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode7(arg, opcode);
			}
		};
		h[8] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode8(arg, opcode);
			}
		};
		h[9] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode9(arg, opcode);
			}
		};
		h[10] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode10(arg, opcode);
			}
		};
		h[11] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode11(arg, opcode);
			}
		};
		h[12] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode12(arg, opcode);
			}
		};
		// Opcodes 20 to 34 follow the same one-to-one pattern, and 13 to 19 are left empty.
		h[20] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode20(arg, opcode);
			}
		};		
		h[21] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode21(arg, opcode);
			}
		};
		h[22] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode22(arg, opcode);
			}
		};
		h[23] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode23(arg, opcode);
			}
		};
		h[24] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode24(arg, opcode);
			}
		};
		h[25] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode25(arg, opcode);
			}
		};
		h[26] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode26(arg, opcode);
			}
		};
		h[27] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode27(arg, opcode);
			}
		};
		h[28] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode28(arg, opcode);
			}
		};
		h[29] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode29(arg, opcode);
			}
		};
		h[30] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode30(arg, opcode);
			}
		};
		h[31] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode31(arg, opcode);
			}
		};
		h[32] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode32(arg, opcode);
			}
		};
		h[33] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode33(arg, opcode);
			}
		};
		h[34] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode34(arg, opcode);
			}
		};
		// Opcode 40 does not call a hook itself: its operand becomes the index into rangeHandlers,
		// so the operand chooses the hook.
		h[40] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.dispatchRange(arg, opcode);
			}
		};
		// Opcode 41 forwards to extraHandlers, which has entries only for operands 59 and 60.
		h[41] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.dispatchExtra(arg, opcode);
			}
		};
		// Opcode 42 forwards to lateHandlers, where the operand picks one of 33 hooks.
		h[42] = new Handler() {
				void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
					target.dispatchLate(arg, opcode);
				}
			};
		// From 43 to 64, each opcode calls its same-numbered hook, and no second-level table holds
		// these hooks. Opcodes 35 to 39 are left empty.
		h[43] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode43(arg, opcode);
			}
		};
		h[44] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode44(arg, opcode);
			}
		};
		h[45] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode45(arg, opcode);
			}
		};
		h[46] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode46(arg, opcode);
			}
		};
		h[47] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode47(arg, opcode);
			}
		};
		h[48] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode48(arg, opcode);
			}
		};
		h[49] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode49(arg, opcode);
			}
		};
		h[50] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode50(arg, opcode);
			}
		};
		h[51] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode51(arg, opcode);
			}
		};
		h[52] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode52(arg, opcode);
			}
		};
		h[53] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode53(arg, opcode);
			}
		};
		h[54] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode54(arg, opcode);
			}
		};
		h[55] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode55(arg, opcode);
			}
		};
		h[56] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode56(arg, opcode);
			}
		};
		h[57] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode57(arg, opcode);
			}
		};
		h[58] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode58(arg, opcode);
			}
		};
		h[59] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode59(arg, opcode);
			}
		};
		h[60] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode60(arg, opcode);
			}
		};
		h[61] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode61(arg, opcode);
			}
		};
		h[62] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode62(arg, opcode);
			}
		};
		h[63] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode63(arg, opcode);
			}
		};
		h[64] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode64(arg, opcode);
			}
		};
		// Opcodes 65 to 106 call hooks that the second-level tables also reach, so the same hook
		// can be entered with an operand from here or with a token index from there.
		h[65] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode65(arg, opcode);
			}
		};
		h[66] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode66(arg, opcode);
			}
		};
		h[67] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode67(arg, opcode);
			}
		};
		h[68] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode68(arg, opcode);
			}
		};
		h[69] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode69(arg, opcode);
			}
		};
		h[70] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode70(arg, opcode);
			}
		};
		h[71] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode71(arg, opcode);
			}
		};
		h[72] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode72(arg, opcode);
			}
		};
		h[73] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode73(arg, opcode);
			}
		};
		h[74] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode74(arg, opcode);
			}
		};
		h[75] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode75(arg, opcode);
			}
		};
		h[76] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode76(arg, opcode);
			}
		};
		h[77] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode77(arg, opcode);
			}
		};
		h[78] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode78(arg, opcode);
			}
		};
		h[79] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode79(arg, opcode);
			}
		};
		h[80] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode80(arg, opcode);
			}
		};
		h[81] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode81(arg, opcode);
			}
		};
		h[82] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode82(arg, opcode);
			}
		};
		h[83] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode83(arg, opcode);
			}
		};
		h[84] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode84(arg, opcode);
			}
		};
		h[85] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode85(arg, opcode);
			}
		};
		h[86] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode86(arg, opcode);
			}
		};
		h[87] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode87(arg, opcode);
			}
		};
		h[88] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode88(arg, opcode);
			}
		};
		h[89] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode89(arg, opcode);
			}
		};
		h[90] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode90(arg, opcode);
			}
		};
		h[91] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode91(arg, opcode);
			}
		};
		h[92] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode92(arg, opcode);
			}
		};
		h[93] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode93(arg, opcode);
			}
		};
		h[94] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode94(arg, opcode);
			}
		};
		h[95] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode95(arg, opcode);
			}
		};
		h[96] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode96(arg, opcode);
			}
		};
		h[97] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode97(arg, opcode);
			}
		};
		h[98] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode98(arg, opcode);
			}
		};
		h[99] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode99(arg, opcode);
			}
		};
		h[100] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode100(arg, opcode);
			}
		};
		h[101] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode101(arg, opcode);
			}
		};
		h[102] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode102(arg, opcode);
			}
		};
		h[103] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode103(arg, opcode);
			}
		};
		h[104] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode104(arg, opcode);
			}
		};
		h[105] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode105(arg, opcode);
			}
		};
		h[106] = new Handler() {
			void apply(final InstructionDispatcher target, final Object arg, final int opcode) {
				target.onOpcode106(arg, opcode);
			}
		};
		
		// Built last, after every top-level slot is set. The first call to createHandlerTable
		// reads ParserConstants.tokenImages, which starts that class's initialization if it has
		// not run yet.
		rangeHandlers = createRangeTable();
		extraHandlers = createExtraTable();
		lateHandlers = createLateTable();
	}

/**
 * Default hooks for opcodes 2 to 12 do nothing and return. The opcode parameter holds the operand
 * passed to dispatch, not the number in the method name.
 */
public void onOpcode2(final Object arg, final int opcode) {
	return;
}
public void onOpcode3(final Object arg, final int opcode) {
	return;
}
public void onOpcode4(final Object arg, final int opcode) {
	return;
}
public void onOpcode5(final Object arg, final int opcode) {
	return;
}
public void onOpcode6(final Object arg, final int opcode) {
	return;
}
public void onOpcode7(final Object arg, final int opcode) {
	return;
}
public void onOpcode8(final Object arg, final int opcode) {
	return;
}
public void onOpcode9(final Object arg, final int opcode) {
	return;
}
public void onOpcode10(final Object arg, final int opcode) {
	return;
}
public void onOpcode11(final Object arg, final int opcode) {
	return;
}
public void onOpcode12(final Object arg, final int opcode) {
	return;
}
/**
 * Hooks 20 to 34 are reached only from top-level opcodes of the same number, with the operand as
 * their second argument.
 */
public void onOpcode20(final Object arg, final int opcode) {
	return;
}
public void onOpcode21(final Object arg, final int opcode) {
	return;
}
public void onOpcode22(final Object arg, final int opcode) {
	return;
}
public void onOpcode23(final Object arg, final int opcode) {
	return;
}
public void onOpcode24(final Object arg, final int opcode) {
	return;
}
public void onOpcode25(final Object arg, final int opcode) {
	return;
}
public void onOpcode26(final Object arg, final int opcode) {
	return;
}
public void onOpcode27(final Object arg, final int opcode) {
	return;
}
public void onOpcode28(final Object arg, final int opcode) {
	return;
}
public void onOpcode29(final Object arg, final int opcode) {
	return;
}
public void onOpcode30(final Object arg, final int opcode) {
	return;
}
public void onOpcode31(final Object arg, final int opcode) {
	return;
}
public void onOpcode32(final Object arg, final int opcode) {
	return;
}
public void onOpcode33(final Object arg, final int opcode) {
	return;
}
public void onOpcode34(final Object arg, final int opcode) {
	return;
}
/**
 * @param arg the argument to the Opcode handler.
 * @param idx the opcode (TOKEN) to dispatch on.
 */
public void dispatchRange(final Object arg, final int idx) {
	// Unlike dispatch, this method checks neither bounds nor null here, so idx must be one of the
	// filled indices: 4 or 59 to 64. idx then reaches the hook as its second argument.
	rangeHandlers[idx].apply(this, arg, idx);
}
/**
 * Hooks 65 to 71 have two routes: top-level opcodes 65 to 71, or opcode 40 with operand 59 to 64
 * or 4. An override that inspects its second argument sees the operand on the first route and the
 * token index on the second.
 */
public void onOpcode65(final Object arg, final int opcode) {
	return;
}
public void onOpcode66(final Object arg, final int opcode) {
	return;
}
public void onOpcode67(final Object arg, final int opcode) {
	return;
}
public void onOpcode68(final Object arg, final int opcode) {
	return;
}
public void onOpcode69(final Object arg, final int opcode) {
	return;
}
public void onOpcode70(final Object arg, final int opcode) {
	return;
}
/**
 * Reached through range index 4 or top-level opcode 71.
 */
public void onOpcode71(final Object arg, final int opcode) {
	return;
}
/**
 * @param arg the argument to the Opcode handler.
 * @param idx the opcode (TOKEN) to dispatch on.
 */
public void dispatchExtra(final Object arg, final int idx) {
	// Only idx 59 or 60 has an entry, and as in dispatchRange, no check is made before the lookup.
	extraHandlers[idx].apply(this, arg, idx);
}
/**
 * Entered through extraHandlers index 59 or top-level opcode 72.
 */
public void onOpcode72(final Object arg, final int opcode) {
	return;
}
/**
 * Entered through extraHandlers index 60 or top-level opcode 73.
 */
public void onOpcode73(final Object arg, final int opcode) {
	return;
}
/**
 * Hooks 43 to 64 are reached only from top-level opcodes of the same number, receiving the
 * operand.
 */
public void onOpcode43(final Object arg, final int opcode) {
	return;
}
public void onOpcode44(final Object arg, final int opcode) {
	return;
}
public void onOpcode45(final Object arg, final int opcode) {
	return;
}
public void onOpcode46(final Object arg, final int opcode) {
	return;
}
public void onOpcode47(final Object arg, final int opcode) {
	return;
}
public void onOpcode48(final Object arg, final int opcode) {
	return;
}
public void onOpcode49(final Object arg, final int opcode) {
	return;
}
public void onOpcode50(final Object arg, final int opcode) {
	return;
}
public void onOpcode51(final Object arg, final int opcode) {
	return;
}
public void onOpcode52(final Object arg, final int opcode) {
	return;
}
public void onOpcode53(final Object arg, final int opcode) {
	return;
}
public void onOpcode54(final Object arg, final int opcode) {
	return;
}
public void onOpcode55(final Object arg, final int opcode) {
	return;
}
public void onOpcode56(final Object arg, final int opcode) {
	return;
}
public void onOpcode57(final Object arg, final int opcode) {
	return;
}
public void onOpcode58(final Object arg, final int opcode) {
	return;
}
public void onOpcode59(final Object arg, final int opcode) {
	return;
}
public void onOpcode60(final Object arg, final int opcode) {
	return;
}
public void onOpcode61(final Object arg, final int opcode) {
	return;
}
public void onOpcode62(final Object arg, final int opcode) {
	return;
}
public void onOpcode63(final Object arg, final int opcode) {
	return;
}
public void onOpcode64(final Object arg, final int opcode) {
	return;
}
/**
 * @param arg the argument to the Opcode handler.
 * @param idx the opcode (TOKEN) to dispatch on.
 */
public void dispatchLate(final Object arg, final int idx) {
	// idx must be one of the 33 filled indices: 33, 56, 61, 62, 65, or 93 to 120. No check comes
	// before the lookup, and the hook receives idx as its second argument.
	lateHandlers[idx].apply(this, arg, idx);
}
/**
 * Hooks 74 to 106 can be reached from top-level opcodes of the same number or from opcode 42. On
 * the second route, onOpcode74, for example, gets lateHandlers index 65.
 */
public void onOpcode74(final Object arg, final int opcode) {
	return;
}
public void onOpcode75(final Object arg, final int opcode) {
	return;
}
public void onOpcode76(final Object arg, final int opcode) {
	return;
}
public void onOpcode77(final Object arg, final int opcode) {
	return;
}
public void onOpcode78(final Object arg, final int opcode) {
	return;
}
public void onOpcode79(final Object arg, final int opcode) {
	return;
}
public void onOpcode80(final Object arg, final int opcode) {
	return;
}
/**
 * Through opcode 42, this hook sits at index 100, one above the index 99 that leads to onOpcode82.
 */
public void onOpcode81(final Object arg, final int opcode) {
	return;
}
public void onOpcode82(final Object arg, final int opcode) {
	return;
}
public void onOpcode83(final Object arg, final int opcode) {
	return;
}
public void onOpcode84(final Object arg, final int opcode) {
	return;
}
/**
 * Through opcode 42, this is index 33. Top-level opcode 33 calls onOpcode33 instead, a different
 * hook.
 */
public void onOpcode85(final Object arg, final int opcode) {
	return;
}
public void onOpcode86(final Object arg, final int opcode) {
	return;
}
public void onOpcode87(final Object arg, final int opcode) {
	return;
}
public void onOpcode88(final Object arg, final int opcode) {
	return;
}
public void onOpcode89(final Object arg, final int opcode) {
	return;
}
public void onOpcode90(final Object arg, final int opcode) {
	return;
}
public void onOpcode91(final Object arg, final int opcode) {
	return;
}
public void onOpcode92(final Object arg, final int opcode) {
	return;
}
public void onOpcode93(final Object arg, final int opcode) {
	return;
}
public void onOpcode94(final Object arg, final int opcode) {
	return;
}
public void onOpcode95(final Object arg, final int opcode) {
	return;
}
public void onOpcode96(final Object arg, final int opcode) {
	return;
}
public void onOpcode97(final Object arg, final int opcode) {
	return;
}
public void onOpcode98(final Object arg, final int opcode) {
	return;
}
public void onOpcode99(final Object arg, final int opcode) {
	return;
}
public void onOpcode100(final Object arg, final int opcode) {
	return;
}
public void onOpcode101(final Object arg, final int opcode) {
	return;
}
public void onOpcode102(final Object arg, final int opcode) {
	return;
}
public void onOpcode103(final Object arg, final int opcode) {
	return;
}
public void onOpcode104(final Object arg, final int opcode) {
	return;
}
/**
 * Through opcode 42, this hook is reached at index 56.
 */
public void onOpcode105(final Object arg, final int opcode) {
	return;
}
/**
 * The last hook, reached by top-level opcode 106 or by lateHandlers index 120.
 */
public void onOpcode106(final Object arg, final int opcode) {
	return;
}
}
