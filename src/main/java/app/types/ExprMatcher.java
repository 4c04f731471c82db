/*
 * Infers the static type of an expression by walking its token chain and leaving the result on a
 * shared value stack of (type, dimension count) entries, with a null type or a count of -1 marking
 * failure. The matchResult entry points first clear the stack. matchSequence then matches an
 * operand chain through matchChain and matchOne, and uses an operator stack to reduce binary
 * operators by precedence from the opInfo table. Each token is sent to an onOpcodeNN handler
 * through dispatch; operand handlers push types, postfix handlers push tails, and operator
 * handlers pop their operands through saveState and push one result. Argument lists reenter
 * matchNested, so the stacks, argStack and the saved operand fields are shared across the
 * recursion. An optional listener receives lookup callbacks, but only for the token that
 * matchChain is searching for.
 */
package app.types;

import naja.buffer.ObjectList;
import naja.buffer.GrowableCharBuffer;
import naja.table.XString;
import app.parser.ParserConstants;
import app.tree.Token;
import opcode.dispatch.InstructionDispatcher;
import opcode.dispatch.PropertyKinds;

/**
 * Infers the type of an expression by walking its token chain.
 * Operand types are kept on a shared value stack; binary operators are
 * held on an operator stack and reduced by precedence.
 */
public final class ExprMatcher extends InstructionDispatcher {

    /**
     * Identity sentinel pushed for results whose type lookup reports dimension -1 and by the
     * constructor-style handlers; emitAssignResult treats it the same as null.
     */
    private static final Object emptyMarker = new Object();
    private static ParserConstants opcodes;

    // ---- Mode constants ----
    private static final int MODE_NONE = 0;
    private static final int MODE_LEFT = 1;
    private static final int MODE_RIGHT = 2;

    // ---- Operator info table, indexed by token kind ----
    static final OpInfo[] opInfo = new OpInfo[app.parser.ParserConstants.tokenImages.length];
    /**
     * Marks token kinds for isKnownOp, sized like opInfo so any valid token kind can be used as an
     * index.
     */
    static final boolean[] opFlags;

    static {
        // Entries built with opInfoOfRight get rightAssoc false, so shouldReduce keeps
        // equal-precedence operators stacked; for example, with two precedence-1 operators in a
        // row, the second is pushed on top of the first and the rightmost pair is reduced first.
        opInfo[65] = opInfoOfRight(1);
        opInfo[111] = opInfoOfRight(1);
        opInfo[112] = opInfoOfRight(1);
        opInfo[116] = opInfoOfRight(1);
        opInfo[109] = opInfoOfRight(1);
        opInfo[110] = opInfoOfRight(1);
        opInfo[117] = opInfoOfRight(1);
        opInfo[118] = opInfoOfRight(1);
        opInfo[119] = opInfoOfRight(1);
        opInfo[113] = opInfoOfRight(1);
        opInfo[115] = opInfoOfRight(1);
        opInfo[114] = opInfoOfRight(1);
        opInfo[56] = opInfoOfRight(2);

        // Entries built with opInfoOf get rightAssoc true, so an equal-precedence operator already
        // on the stack is reduced before the new one is pushed; for example, two precedence-9
        // operators group from the left.
        opInfo[99] = opInfoOf(3);
        opInfo[100] = opInfoOf(4);
        opInfo[103] = opInfoOf(5);
        opInfo[104] = opInfoOf(6);
        opInfo[102] = opInfoOf(7);

        opInfo[98] = opInfoOf(8);
        opInfo[95] = opInfoOf(8);
        opInfo[94] = opInfoOf(9);
        opInfo[96] = opInfoOf(9);
        opInfo[93] = opInfoOf(9);
        opInfo[97] = opInfoOf(9);
        opInfo[120] = opInfoOf(9);

        opInfo[106] = opInfoOf(10);
        opInfo[107] = opInfoOf(10);
        opInfo[108] = opInfoOf(10);

        opInfo[61] = opInfoOf(11);
        opInfo[62] = opInfoOf(11);

        opInfo[33] = opInfoOf(12);
        opInfo[101] = opInfoOf(12);
        opInfo[105] = opInfoOf(12);
    }

    static {
        // Holds exactly the twelve kinds that opInfo gives precedence 1, so isKnownOp agrees with
        // that group of the table.
        opFlags = new boolean[app.parser.ParserConstants.tokenImages.length];

        for (int i = 0; i < opFlags.length; i++) {
            opFlags[i] = false;
        }

        // the right-associative operators of the lowest precedence
        opFlags[65] = true;
        opFlags[111] = true;
        opFlags[112] = true;
        opFlags[116] = true;
        opFlags[109] = true;
        opFlags[110] = true;
        opFlags[117] = true;
        opFlags[118] = true;
        opFlags[119] = true;
        opFlags[113] = true;
        opFlags[115] = true;
        opFlags[114] = true;
    }

    // ============ Operator info operations ============

    /** Push an operand type onto the shared value stack. */
    private void pushOperand(Object node, Object value, int dims) {
        // Ignores node, and the flag is false; only onOpcode45 and onOpcode51 push an operand with
        // the flag set through pushOperandChecked.
        valueStack.pushWithFlag(value, dims, false);
    }

    /** Internal: push an operand with an explicit flag. */
    private void pushOperandChecked(Object node, Object value, int dims, boolean javaArray) {
        valueStack.pushWithFlag(value, dims, javaArray);
    }

    /** Push a tail extra onto the shared value stack. */
    private void pushTail(Object node, Object value, int dims) {
        // Tails go through pushFront rather than pushWithFlag; postfix and unary handlers use this
        // form after reading the current top.
        valueStack.pushFront(value, dims, false);
    }

    /** Internal: push a tail with an explicit flag. */
    private void pushTailChecked(Object node, Object value, int dims, boolean javaArray) {
        valueStack.pushFront(value, dims, javaArray);
    }

    // ============ meek method core ============

    private Object matchOne(Object node) {
        // Only move-kind tokens are dispatched; any other kind is reported through failTypeWith
        // and yields null without touching the stack.
        int oc = ctx.context.opcodeOf(node);
        int subc = ctx.context.subcodeOf(node);

        if (!PropertyKinds.isMoveKind(oc)) {
            ctx.context.failTypeWith(node + ", " + oc);
            return null;
        }

        // the handler for this node pushes its type
        dispatch(node, oc, subc);
        // Returns the token itself so matchChain can step to its successor.
        return node;
    }

    /**
     * Check whether the type resolution failed: the top type is null
     * or the top count is -1.
     */
    private final boolean hasFailed() {
        // Applies the same test that the matchResult methods use to return -1 or 0, so each step
        // can stop as soon as a handler pushes a failed entry.
        return valueStack.topObject() == null || valueStack.topInt() == -1;
    }

    /** Match an operand chain starting at the given token. */
    private Object matchFrom(Object node) {
        return matchChain(node, null, null);
    }

    /** Match an operand and its postfix tokens, stopping right after findNode when findListener is set. */
    private Object matchChain(Object node, Object findNode, TypeRelation.Listener findListener) {
        // Returns the last token it processed, or null once hasFailed is true, so matchSequence
        // can continue from the token that follows.
        int oc = ctx.context.opcodeOf(node);
        ctx.context.subcodeOf(node);

        // Kind 40 is also accepted here because those leading tokens are skipped below before the
        // operand is matched.
        if (!PropertyKinds.isMoveKind(oc) && oc != 40) {
            ctx.context.failTypeWith(((Token) node).describe() + ", " + oc);
        }

        // Skip leading tokens of kind 40
        Object outer = null;
        // outer stays null when there is no leading kind-40 token, which turns off the backward
        // walk at the end.
        if (ctx.context.opcodeOf(node) == 40) {
            outer = node;
            do {
                node = ctx.context.nextOf(node);
            } while (ctx.context.opcodeOf(node) == 40);
        }
        boolean hasOpenParen = (outer != null);
        Object operand = node;

        // Match the operand
        TypeRelation.Listener savedListener = listener;
        Object last;
        // The listener is switched on only while the searched-for token is dispatched, so lookups
        // for other tokens produce no callbacks; the caller's listener is restored afterwards.
        if (node == findNode) {
            listener = findListener;
        } else {
            listener = null;
        }
        // matchOne can return null for a non-move token; in that case nextOf receives null, so
        // callers rely on hasFailed.
        last = matchOne(node);
        listener = savedListener;
        node = ctx.context.nextOf(last);

        if (hasFailed()) return null;

        // Postfix tokens of an info kind are applied left to right, and each one replaces or
        // extends the operand's type on the stack.
        while (node != null && PropertyKinds.isInfoKind(ctx.context.opcodeOf(node))) {
            int opcode = ctx.context.opcodeOf(node);
            int subcode = ctx.context.subcodeOf(node);

            savedListener = listener;
            if (node == findNode) {
                listener = findListener;
            } else {
                listener = null;
            }
            dispatch(node, opcode, subcode);

            listener = savedListener;
            if (hasFailed()) return null;
            // Found the target token: stop here
            if (findListener != null && node == findNode) {
                // In search mode the walk ends at the target, so later postfix tokens and the
                // kind-40 and kind-41 handling are not applied.
                return node;
            }
            last = node;
            node = ctx.context.nextOf(node);
        }

        // Trailing kind-41 tokens are dispatched after all postfix tokens.
        while (node != null && ctx.context.opcodeOf(node) == 41) {
            dispatch(node, ctx.context.opcodeOf(node), ctx.context.subcodeOf(node));
            if (hasFailed()) return null;
            last = node;
            node = ctx.context.nextOf(node);
        }

        // Walk back over the skipped leading tokens
        if (hasOpenParen) {
            // Leading kind-40 tokens are dispatched last, from the one nearest the operand
            // outward, i.e. in reverse source order.
            node = ctx.context.prevOf(operand);
            while (node != null && ctx.context.opcodeOf(node) == 40) {
                dispatch(node, ctx.context.opcodeOf(node), ctx.context.subcodeOf(node));
                if (hasFailed()) return null;

                node = ctx.context.prevOf(node);
            }
        }
        return last;
    }

    // ============ reportTo and indent ============

    /** Indented output */
    private String indentedText() {
        // The buffer is reused, so each call starts empty and writes two spaces per nesting level;
        // for example, indent 3 gives six spaces.
        textOut.reset();
        for (int i = 0; i < indent; i++) textOut.write("  ");
        return textOut.toString();
    }

    // ============ Three separate match methods ============

    /**
     * Matches a full expression with operator precedence.
     * Returns -1 when no type was found, 0 for a -1 count, else 1.
     */
    final int matchResultC(Object first) {
        // indent is reset here only; matchResultB and matchResultD leave it unchanged.
        valueStack.clearAll();
        indent = 0;
        this.matchNested(first);
        if (valueStack.topObject() == null) {
            return -1;
        } else if (valueStack.topInt() == -1) {
            return 0;
        }
        return 1;
    }

    /**
     * Matches a single token through its handler.
     */
    final int matchResultD(Object first) {
        // Dispatches one token with no postfix, operator or kind-40 handling, and uses the same
        // -1, 0 and 1 result encoding as matchResultC.
        valueStack.clearAll();
        this.matchOne(first);
        if (valueStack.topObject() == null) {
            return -1;
        } else if (valueStack.topInt() == -1) {
            return 0;
        }
        return 1;
    }

    /**
     * Matches a single operand chain without binary operators and can stop early at findNode so
     * findListener sees only that token's lookup; it returns -1 for a null top type, 0 for a -1
     * count, and otherwise 1.
     */
    final int matchResultB(Object first, Object findNode, TypeRelation.Listener findListener) {
        valueStack.clearAll();
        this.matchChain(first, findNode, findListener);
        if (valueStack.topObject() == null) {
            return -1;
        } else if (valueStack.topInt() == -1) {
            return 0;
        }
        return 1;
    }

    // ============ Type resolution support ============
    /**
     * Nested sequence matching with its own operator frame.
     * Returns the last-processed token, or null on error.
     */

    private final Object matchNested(Object node) {
        // Save stack state before nested processing.
        valueStack.pushMarker();
        // Nested argument and sub-expression matching must not report to an outer listener, so the
        // listener is cleared for the duration and restored on both return paths.
        TypeRelation.Listener savedListener = listener;
        listener = null;
        // indent counts nesting depth for indentedText and is decremented only on the success
        // path.
        indent++;
        Object result = this.matchSequence(node);
        // A null result must coincide with a failed top entry; a valid type on top at this point
        // breaks that rule and is thrown as an error.
        if (result == null) {
            if (valueStack.topObject() != null && valueStack.topInt() != -1) {
                throw new RuntimeException("BUG");
            }
            listener = savedListener;
            return null;
        }
        indent--;
        listener = savedListener;
        valueStack.popMarker();
        return result;
    }

    /**
     * Operator-precedence reduction over a chain of operand, operator (kind 42), operand and so
     * on. For example, with a, an operator of precedence 9, b, an operator of precedence 8, and c,
     * the second operator finds 9 on the stack, shouldReduce(9, 8) is true, so the first operator
     * is dispatched, the stack is empty, and the second one is pushed; at the end the remaining
     * operator is reduced.
     */
    private final Object matchSequence(Object token) {
        Object head = this.matchFrom(token);
        if (head == null) {
            return null;
        }
        Object last = head;
        Object lastToken = ctx.context.nextOf(head);
        // The label lets the inner reduce loop restart the outer scan after it pushes an operator
        // and matches its right operand.
        operators:
        while (lastToken != null && ctx.context.opcodeOf(lastToken) == 42) {
            // Operator subcodes that have no opInfo entry give null here.
            OpInfo newOp = this.opInfoFor(lastToken);
            do {
                // topOperator returns the stacked operator token and topOperand returns the OpInfo
                // pushed with it by pushOperatorPair.
                Object tHi = valueStack.topOperator();
                OpInfo oHi = valueStack.topOperand();
                if (tHi == null || !shouldReduce(oHi, newOp)) {
                    // The operator is stacked before its right operand is matched, so the
                    // operand's type lands above the left operand and is ready for saveState.
                    valueStack.pushOperatorPair(lastToken, newOp);
                    // the operator of kind 56 carries a nested expression
                    if (ctx.context.subcodeOf(lastToken) == 56
                            && this.matchNested(ctx.context.childOf(lastToken)) == null) {
                        return null;
                    }
                    // The right operand is matched as a full operand chain with postfix tokens,
                    // not as a nested sequence; operators are handled by this loop.
                    token = this.matchFrom(ctx.context.nextOf(lastToken));
                    if (token == null) {
                        return null;
                    }
                    last = token;
                    lastToken = ctx.context.nextOf(token);
                    continue operators;
                }
                // Reduce the stacked operator of higher precedence
                int op = ctx.context.opcodeOf(tHi);
                int vi = ctx.context.subcodeOf(tHi);
                // The operator is popped before dispatch because its handler consumes the top
                // operand entries, and the loop then compares the new top against newOp.
                valueStack.popOperator();
                dispatch(tHi, op, vi);
            } while (!hasFailed());
            // Reached only when a reduction left a failed entry on top.
            return null;
        }
        // Reduce the remaining operators
        do {
            // Drains the operator stack from the top; the last reduction leaves the expression's
            // type as the single result above the marker from matchNested.
            Object tHi = valueStack.topOperator();
            valueStack.topOperand();
            if (tHi == null) {
                return last;
            }
            int op = ctx.context.opcodeOf(tHi);
            int vi = ctx.context.subcodeOf(tHi);
            valueStack.popOperator();
            dispatch(tHi, op, vi);
        } while (!hasFailed());
        // Reached only when a final reduction failed.
        return null;
    }


    public void onOpcode65(Object node, int subc) {
        // If the top is an array or not an isInterfaceType type, a null tail is pushed first; the
        // second push reads the top again, so it sees whatever the first push left there.
        if (valueStack.topInt() > 0 || !ctx.context.isInterfaceType(valueStack.topObject())) {
            pushTail(node, null, 0);
        }
        pushTail(node, valueStack.topObject(), 0);
    }

    public void onOpcode66(Object node, int subc) {

        if (valueStack.topInt() > 0 || !ctx.context.isInterfaceType(valueStack.topObject())) {
            pushTail(node, null, 0);
        }
        pushTail(node, valueStack.topObject(), 0);
    }

    public void onOpcode67(Object node, int subc) { emitFirstOf(node); }
    public void onOpcode68(Object node, int subc) { emitFirstOf(node); }
    public void onOpcode69(Object node, int subc) { emitFirstOf(node); }


    private void emitFirstOf(Object node) {

        // Same scalar check as onOpcode65, but the pushed type is the top type passed through
        // getPrimitive.
        if (valueStack.topInt() > 0 || !ctx.context.isInterfaceType(valueStack.topObject())) {
            pushTail(node, null, 0);
        }
        pushTail(node, ctx.getPrimitive(valueStack.topObject()), 0);
    }


    // Error if the operand is not boolean.
    public void onOpcode70(Object node, int subc) {
        // Arrays and non-boolean types cause a null tail to be pushed before the top is re-read.
        if (valueStack.topInt() > 0 || !ctx.context.isBooleanType(valueStack.topObject())) {
            pushTail(node, null, 0);
        }
        pushTail(node, valueStack.topObject(), 0);
    }

    // Looks up the value type by the child's text.
    public void onOpcode71(Object node, int subc) {
        // The type comes from the child token's text and the dimension count from the node's int
        // value, so the pushed entry can be an array type.
        XString name = ctx.context.textOf(ctx.context.childOf(node));
        int dims = ctx.context.intValueOf(node); //dimension count
        pushTail(node, ctx.resolveValue(name, node), dims);
    }


    public void onOpcode72(Object node, int subc) {
        if (valueStack.topInt() > 0 || !ctx.context.isInterfaceType(valueStack.topObject())) {
            pushTail(node, null, 0);
        }
        pushTail(node, valueStack.topObject(), 0);
    }

    public void onOpcode73(Object node, int subc) {
        if (valueStack.topInt() > 0 || !ctx.context.isInterfaceType(valueStack.topObject())) {
            pushTail(node, null, 0);
        }
        pushTail(node, valueStack.topObject(), 0);
    }

    // ============ matchLeft/matchRight helpers ============

    private Object resolveSymbol(XString name) {
        // Resolves by name alone with no location, as the literal handlers do for built-in type
        // names.
        return ctx.context.typeOfName(name);
    }

    /**
     * Only a unique candidate counts; no candidates or several candidates give null, and the
     * caller pushes that as a failure.
     */
    private Object resolveSymbolIn(XString name, Object locNode) {
        ObjectList candidates = ctx.resolveSimple(name, locNode);
        if (candidates != null && candidates.size() == 1) {
            return candidates.get(0);
        }
        return null;
    }

    /**
     * Mode 0 of matchAt; as with the other resolve helpers, only a single candidate is returned,
     * and the listener is called inside matchAt regardless.
     */
    private Object resolveOpen(Object name, Object locNode, boolean allowStatic, TypeRelation.Listener listener) {
        ObjectList candidates = matchAt(0, name, locNode, allowStatic, listener);
        if (candidates != null && candidates.size() == 1) {
            return candidates.get(0);
        }
        return null;
    }

    private Object resolveClose(Object name, Object locNode, boolean allowStatic, TypeRelation.Listener listener) {
        ObjectList candidates = matchAt(1, name, locNode, allowStatic, listener);
        if (candidates != null && candidates.size() == 1) {
            return candidates.get(0);
        }
        return null;
    }

    private Object resolveMid(Object name, Object locNode, boolean allowStatic, TypeRelation.Listener listener) {
        // Mode 2: the listener hears onPairDone, the super(...) kind.
        ObjectList candidates = matchAt(2, name, locNode, allowStatic, listener);
        if (candidates != null && candidates.size() == 1) {
            return candidates.get(0);
        }
        return null;
    }

    /**
     * Always passes allowStatic false.
     */
    private Object resolveWith(Object limit, Object target, XString name, Object leftType, Object rightType) {
        return resolveWithFlag(limit, target, name, leftType, rightType, false);
    }

    private Object resolveWithFlag(Object limit, Object target, XString name, Object leftType, Object rightType, boolean allowStatic) {
        ObjectList candidates = ctx.lookupMethod(limit, name, leftType, rightType, allowStatic);
        // The listener receives the raw candidate list, even when it is null, before the first
        // entry is chosen.
        if (listener != null) {
            listener.onCandidate(target, candidates);
        }
        // The first candidate is used with no uniqueness check, unlike resolveSymbolIn.
        return candidates == null ? null : candidates.get(0);
    }


    // Literal constants.
    public void onOpcode43(Object node, int subc) {
        // Each literal subcode maps to a fixed descriptor type; the string case resolves its type
        // by name, and both subcodes 90 and 91 give boolean.
        switch (subc) {
            case 83:
                pushOperand(node, DescriptorTypes.CHAR_TYPE, 0);
                break;
            case 84:
                pushOperand(node, resolveSymbol(DescriptorTypes.STRING_TYPE), 0);
                break;

            case 85:
                pushOperand(node, DescriptorTypes.INT_TYPE, 0);
                break;
            case 86:
                pushOperand(node, DescriptorTypes.LONG_TYPE, 0);
                break;

            case 87:
                pushOperand(node, DescriptorTypes.FLOAT_TYPE, 0);
                break;
            case 88:
                pushOperand(node, DescriptorTypes.DOUBLE_TYPE, 0);

                break;
            case 89:
                pushOperand(node, DescriptorTypes.NULL_TYPE, 0);
                break;
            case 90:
            case 91:
                pushOperand(node, DescriptorTypes.BOOLEAN_TYPE, 0);

                break;

            default:
                // Any other literal subcode is treated as an internal error rather than a failed
                // type.
                throw new RuntimeException("bug " + subc);

        }
    }


    // Pushes the node's value type and notifies the listener.
    public void onOpcode44(Object node, int subc) {
        // The node's stored value is pushed as its type unchanged; a null value therefore shows up
        // as a failure to the caller.
        Object sNode = ctx.context.valueOf(node);
        pushOperand(node, sNode, 0);
        if (listener != null) {
            listener.onLink(node, sNode);
        }
    }

    // Resolves the node's name and notifies the listener with the right neighbour.
    public void onOpcode50(Object node, int subc) {
        Object result = resolveSymbolIn(ctx.context.nameOf(node), node);
        pushOperand(node, result, 0);
        if (listener != null) {
            // The callback is given the token to the right of this node rather than the node
            // itself.
            listener.onLink(ctx.context.rightOf(node), result);
        }
    }

    // Like opcode 44, but pushes the first super type with the flag set.
    public void onOpcode45(Object node, int subc) {
        Object sNode = ctx.context.valueOf(node);

        if (sNode != null) {
            // getFirstSuper is applied only to a resolved value, so a null stays null and still
            // fails.
            sNode = ctx.getFirstSuper(sNode);
        }
        // This is the only operand path that pushes the flag true; onOpcode60, onOpcode61 and
        // matchAt later read it back through popFlag for their lookups.
        pushOperandChecked(node, sNode, 0, true);
        if (listener != null) {
            listener.onUnlink(node, sNode);
        }
    }

    // Like opcode 50, but pushes the first super type with the flag set.
    public void onOpcode51(Object node, int subc) {
        Object result = resolveSymbolIn(ctx.context.nameOf(node), node);

        if (result != null) {
            result = ctx.getFirstSuper(result);
        }
        pushOperandChecked(node, result, 0, true);
        if (listener != null) {

            listener.onUnlink(ctx.context.rightOf(node), result);
        }
    }

    // Call by name: matches the arguments, then looks the function up.
    public void onOpcode48(Object node, int subc) {
        // call is compared with args below; only when they differ does a failed argument trigger
        // the prefix lookup for the listener.
        Object call = node;
        XString name = ctx.context.nameOf(node);
        Object args = ctx.context.argListOf(node);
        // argNode starts at the first child of the argument list and, on each pass, steps once
        // more to its child before the kind-37 test, so an empty list ends without matching
        // anything.
        Object argNode = ctx.context.childOf(args);
        int argCount = 0;
        Object nextArg;
        // the token of kind 37 ends the argument list
        for (; ctx.context.subcodeOf(argNode) != 37; argNode = ctx.context.childOf(nextArg)) {
            argNode = ctx.context.childOf(argNode);
            if (ctx.context.subcodeOf(argNode) == 37) {
                break;
            }
            argCount++;
            // Each argument is matched as a full nested expression, and its type stays on the
            // value stack until all arguments are done.
            Object matchedArg = this.matchNested(argNode);
            if (hasFailed()) {
                if (listener != null && call != args) {
                    // The listener is told about the name part before index indexOf(46) so it can
                    // still resolve that prefix when an argument fails.
                    XString prefix = name.substring(0, name.indexOf(46));
                    ctx.resolveWith(prefix, call, listener);
                }
                return;
            }
            // The next argument is reached through the right neighbour of the last token of this
            // argument.
            nextArg = ctx.context.rightOf(matchedArg);
        }
        argStack.clear();
        // Moves the argCount argument types from the value stack into argStack for the lookup;
        // argStack is shared and was cleared just before.
        valueStack.popOnto(argCount, argStack);
        ObjectList types = ctx.lookupFunction(name, argStack, call, listener);
        if (types != null && types.size() != 0) {
            Object finalType = types.get(0);
            // The first candidate defines the expected dimension and mapped type, and
            // checkSameOperand then compares the others against it.
            int dimension = ctx.context.dimensionsOf(finalType);
            Object returnType = ctx.context.mapTypeName(finalType, ctx);
            // Differing candidates push null, dimension -1 pushes emptyMarker, and otherwise the
            // mapped return type is pushed with its dimension.
            if (!checkSameOperand(types, finalType, returnType, dimension)) {
                pushOperand(argNode, null, 0);
            } else if (dimension == -1) {
                pushOperand(argNode, emptyMarker, 0);
            } else {
                pushOperand(argNode, returnType, dimension);
            }
        } else {
            pushOperand(argNode, null, 0);
        }
    }

    // Pushes the type only when all candidates agree on it.
    private boolean checkSameOperand(ObjectList types, Object finalType, Object returnType, int dimension) {
        boolean sameOperand = true;
        if (types != null && types.size() != 0) {
            // Starts at index 1 because index 0 supplied the expected values; for example,
            // candidates with dimension 0 and 1 give false, and the caller pushes null.
            for (int i = 1; i < types.size(); i++) {
                Object methodType = types.get(i);
                if (ctx.context.dimensionsOf(methodType) != dimension) {
                    sameOperand = false;
                    break;
                }
                // Mapped types are compared by reference, so two equal but distinct objects count
                // as different.
                if (ctx.context.mapTypeName(methodType, ctx) != returnType) {
                    sameOperand = false;
                    break;
                }
            }
        }
        return sameOperand;
    }

    // Nested expression.
    public void onOpcode49(Object node, int subc) {
        // Whatever matchNested leaves on top, a type or a failure, becomes this operand's entry.
        matchNested(ctx.context.childOf(node));
    }

    public void onOpcode46(Object node, int subc) {
        // Pushes emptyMarker rather than a real type, so an assignment whose left side is this
        // result yields null.
        pushOperand(node, emptyMarker, 0);

        if (listener != null) {
            // Only the listener needs the argument matching; without one, the arguments are not
            // matched here at all.
            resolveClose(ctx.context.valueOf(node), ctx.context.childOf(node), false, listener);
        }

    }

    public void onOpcode47(Object node, int subc) {
        // As in onOpcode46, but the lookup target is the first super type of the value and
        // allowStatic is true.
        pushOperand(node, emptyMarker, 0);

        if (listener != null) {
            Object expected = ctx.context.valueOf(node);
            if (expected != null) {
                expected = ctx.getFirstSuper(expected);
            }
            resolveMid(expected, ctx.context.childOf(node), true, listener);
        }

    }

    public void onOpcode57(Object node, int subc) {
        pushOperand(node, resolveSymbol(DescriptorTypes.CLASS_TYPE), 0);
    }

    // Direct lookup by name; pushes the return type and argument count of a single match.
    public void onOpcode52(Object node, int subc) {
        // Only a unique direct match gives a type; otherwise null with count 0 is pushed.
        XString name = ctx.context.nameOf(node);
        ObjectList found = ctx.resolveDirect(name, node);
        Object firstType = null;
        int dimensions = 0;
        if (found != null && found.size() == 1) {
            Object methodType = found.get(0);
            // The dimension count of the pushed entry is taken from argumentCountOf of the matched
            // entry.
            dimensions = ctx.context.argumentCountOf(methodType);
            firstType = ctx.context.mapReturnName(methodType, ctx);
        }
        pushOperand(node, firstType, dimensions);
    }

    /**
     * Same pattern as onOpcode71, but the name and count come from stringOf and indexOf on the
     * node itself.
     */
    public void onOpcode53(Object node, int subc) {
        XString name = ctx.context.stringOf(node);
        int dims = ctx.context.indexOf(node);
        pushOperand(node, ctx.resolveValue(name, node), dims);

    }

    public void onOpcode54(Object node, int subc) {
        XString name = ctx.context.labelOf(node);
        int dims = ctx.context.labelIndexOf(node);
        pushOperand(node, ctx.resolveValue(name, node), dims);

    }


    public void onOpcode56(Object node, int subc) {
        XString name = ctx.context.memberOf(node);
        int dims = ctx.context.memberIndexOf(node);
        pushOperand(node, ctx.resolveValue(name, node), dims);
    }

    // Value binding: a literal on the right gives the type, else the bound name is resolved.
    public void onOpcode55(Object node, int subc) {
        // When the right neighbour is a literal, its literal type takes precedence over the
        // resolved binding.
        Object right = ctx.context.rightOf(node);

        Object result;
        // Without a listener, the binding name is resolved only when the right side is not a
        // literal.
        if (listener == null) {
            if (ctx.context.isLiteralNode(right)) {
                result = ctx.context.literalOf(right);
            } else {
                Object bindingId = ctx.context.childOf(node);
                XString name = ctx.context.nameOf(bindingId);
                result = resolveSymbolIn(name, node);
            }
        } else {
            // With a listener the binding is always resolved, because resolveOpen needs it as the
            // callee even when a literal supplies the result.
            Object bindingId = ctx.context.childOf(node);
            XString name = ctx.context.nameOf(bindingId);
            Object location = resolveSymbolIn(name, node);
            // The literal test also sets allowStatic for the lookup of the binding's arguments.
            boolean allowStatic = ctx.context.isLiteralNode(right);
            result = allowStatic ? ctx.context.literalOf(right) : location;
            // The result of resolveOpen is not used; the call is made only so matchAt matches the
            // arguments and fires onFinish.
            resolveOpen(location, ctx.context.childOf(ctx.context.argListOf(bindingId)), allowStatic, listener);
        }
        // The operand form is pushed here, whereas onOpcode58 pushes the equivalent result as a
        // tail.
        pushOperand(node, result, 0);
    }

    // Like opcode 97, one level deeper and pushed as a tail.
    public void onOpcode58(Object node, int subc) {

        Object right = ctx.context.rightOf(node);

        Object result;
        if (listener == null) {
            if (ctx.context.isLiteralNode(right)) {
                result = ctx.context.literalOf(right);
            } else {
                // The binding sits one level deeper here than in onOpcode55, under the child's
                // child.
                Object bindingId = ctx.context.childOf(ctx.context.childOf(node));
                XString name = ctx.context.nameOf(bindingId);
                result = resolveSymbolIn(name, node);
            }
        } else {
            Object bindingId = ctx.context.childOf(ctx.context.childOf(node));
            XString name = ctx.context.nameOf(bindingId);
            Object location = resolveSymbolIn(name, node);
            boolean allowStatic = ctx.context.isLiteralNode(right);
            result = allowStatic ? ctx.context.literalOf(right) : location;
            // The argument lookup starts at the binding's own child, not at its argument list.
            resolveOpen(location, ctx.context.childOf(bindingId), allowStatic, listener);
        }
        pushTail(node, result, 0);
    }

    // Drops one dimension of the top type.
    public void onOpcode59(Object node, int subc) {
        // Removes one array level; for example, a top of (T, 2) gives the tail (T, 1), while a
        // non-array top gives a null tail.
        if (valueStack.topInt() > 0) {
            pushTail(node, valueStack.topObject(), (valueStack.topInt() - 1));
        } else {

            pushTail(node, null, 0);
        }
    }

    // Member call on the top type: matches the arguments, then looks the member up.
    public void onOpcode60(Object node, int subc) {
        // Receivers that isWideOrInstance rejects fail at once, before any argument is matched.
        if (!ctx.context.isWideOrInstance(valueStack.topObject(), valueStack.topInt())) {
            pushTail(node, null, 0);
            return;
        }
        argStack.clear();

        // The child holds both the member name and the argument chain, and is also passed to
        // onSkip as head.
        Object limit = ctx.context.childOf(node);
        Object head = limit;
        XString name = ctx.context.nameOf(limit);

        // the token of kind 37 ends the argument list
        Object argNode = ctx.context.childOf(limit);
        int argCount = 0;
        Object nextArg;
        // Same argument walk as onOpcode48; a failed argument returns at once and leaves the
        // failure on top.
        for (; ctx.context.subcodeOf(argNode) != 37; argNode = ctx.context.childOf(nextArg)) {
            argNode = ctx.context.childOf(argNode);

            if ((ctx.context.subcodeOf(argNode)) == 37) {
                break;
            }

            argCount++;
            Object matchedArg = this.matchNested(argNode);
            if (hasFailed()) return;
            nextArg = ctx.context.rightOf(matchedArg);
        }
        argStack.clear();
        // After the arguments are popped, the receiver's entry is on top again and is read next.
        valueStack.popOnto(argCount, argStack);

        // When the receiver is an array (count > 0), the lookup uses anyValue instead of the
        // element type.
        Object obj = valueStack.topInt() > 0 ? ctx.context.anyValue() : valueStack.topObject();
        // popFlag consumes the flag of the receiver entry, as pushed by the operand handler that
        // produced it.
        boolean save = valueStack.popFlag();
        ObjectList types = ctx.lookupMemberIn(obj, name, argStack, argNode, obj, save);
        // onSkip receives the candidate list before it is checked, including null or empty
        // results.
        if (listener != null) {
            listener.onSkip(head, types);
        }
        // The result rules match onOpcode48: no candidates, or candidates that disagree, give
        // null, dimension -1 gives emptyMarker, and otherwise the mapped return type with its
        // dimension is pushed.
        if (types == null || types.size() == 0) {
            pushTail(argNode, null, 0);
        } else {
            Object finalType = types.get(0);
            int dimension = ctx.context.dimensionsOf(finalType);
            Object returnType = ctx.context.mapTypeName(finalType, ctx);
            boolean sameOperand = checkSameOperand(types, finalType, returnType, dimension);
            if (!sameOperand) {
                pushTail(argNode, null, 0);
            } else {
                if (dimension == -1) {
                    pushTail(argNode, emptyMarker, 0);
                } else {
                    pushTail(argNode, returnType, dimension);
                }
            }
        }
    }

    // Member access on the top type.
    public void onOpcode61(Object node, int subc) {
        Object member = ctx.context.childOf(node);
        XString name = ctx.context.memberNameOf(member);
        // Arrays are looked up through anyValue, and reference types by their own type. Any other
        // operand fails with null.
        if (valueStack.topInt() > 0) {
            // Member access on an array entry is looked up on anyValue, and the element type is
            // ignored.
            Object arrayType = ctx.context.anyValue();
            // node is passed as the left type and arrayType as the right type of the method
            // lookup.
            Object found = resolveWithFlag(arrayType, member, name, node, arrayType, valueStack.popFlag());
            if (found == null) {
                pushTail(node, null, 0);
            } else {
                int count = ctx.context.argumentCountOf(found);
                pushTail(node, ctx.context.mapReturnName(found, ctx), count);
            }
        } else if (ctx.context.hasEntry(valueStack.topObject())) {
            // A reference type with an entry is searched directly, and the result count comes from
            // argumentCountOf of the found member.
            Object found = resolveWithFlag(valueStack.topObject(), member, name, node, valueStack.topObject(), valueStack.popFlag());
            if (found == null) {
                pushTail(node, null, 0);
            } else {
                int count = ctx.context.argumentCountOf(found);
                pushTail(node, ctx.context.mapReturnName(found, ctx), count);
            }
        } else {
            // Any other operand, such as a primitive scalar or a failed entry, yields a null tail.
            pushTail(node, null, 0);
        }
    }

    public void onOpcode62(Object node, int subc) {
        if (listener != null) {
            // As in onOpcode46, one level deeper, with the result pushed as a tail.
            resolveClose(ctx.context.valueOf(node), ctx.context.childOf(ctx.context.childOf(node)), false, listener);
        }
        // The tail is pushed after the listener lookup, because matchAt matches arguments on the
        // same stack.
        pushTail(node, emptyMarker, 0);
    }

    public void onOpcode63(Object node, int subc) {
        if (listener != null) {
            // As in onOpcode47, with the target changed to the first super type, one level deeper,
            // and the result pushed as a tail.
            Object expected = ctx.context.valueOf(node);
            if (expected != null) {
                expected = ctx.getFirstSuper(expected);
            }
            resolveMid(expected, ctx.context.childOf(ctx.context.childOf(node)), true, listener);
        }
        pushTail(node, emptyMarker, 0);
    }

    // Matches the arguments after opNode and looks the callee up with them.
    private ObjectList matchAt(int mode, Object callee, Object opNode, boolean allowStatic, TypeRelation.Listener notify) {
        // A null callee returns null before any argument is matched, so the listener gets no
        // callback.
        if (callee == null) {
            return null;
        }
        // The callee must have an entry and opNode must have subcode 4; both are checked with
        // exceptions, not with a failed type.
        if (!ctx.context.hasEntry(callee)) {
            throw new RuntimeException("should be cori: " + callee);
        }
        if (ctx.context.subcodeOf(opNode) != 4) {
            throw new RuntimeException("bad: should be j.OP: " + ctx.context.subcodeOf(opNode));
        }
        argStack.clear();
        // Unlike the call handlers, the walk starts at opNode itself and steps to its child first.
        Object argNode = opNode;
        int argCount = 0;
        Object nextArg;
        for (; ctx.context.subcodeOf(argNode) != 37; argNode = ctx.context.childOf(nextArg)) {
            argNode = ctx.context.childOf(argNode);
            if (ctx.context.subcodeOf(argNode) == 37) {
                break;
            }
            argCount++;
            Object matchedArg = this.matchNested(argNode);
            if (hasFailed()) {
                return null;
            }
            nextArg = ctx.context.rightOf(matchedArg);
        }
        argStack.clear();
        // Arguments are moved into argStack before the lookup, and the receiver flag below them is
        // popped next.
        valueStack.popOnto(argCount, argStack);
        // Passes null as the fourth argument, unlike lookupMemberIn in onOpcode60, which passes
        // the receiver again.
        ObjectList candidates = ctx.lookupMemberBounded(callee, argStack, argNode, null, valueStack.popFlag(), allowStatic);
        if (notify != null) {
            // The mode selects the callback: 0 gives onFinish, 1 gives onPair and 2 gives
            // onPairDone.
            if (mode == 0) {
                notify.onFinish(opNode, candidates);
            } else if (mode == 1) {
                notify.onPair(opNode, callee, candidates);
            } else if (mode == 2) {
                notify.onPairDone(opNode, callee, candidates);
            }
        }
        // Returns the full list; the resolve helpers reduce it to a single candidate or null.
        return candidates;
    }

    // ============ Binary operators ============

    /** Pops the right and left operand types. */
    private final void saveState() {
        // The right operand is on top because matchSequence pushes it after the left one, so it is
        // popped first.
        savedRight = valueStack.topObject();
        rightDepth = valueStack.topInt();
        valueStack.pop();
        savedLeft = valueStack.topObject();
        leftDepth = valueStack.topInt();
        valueStack.pop();
        // Clearing the third slot keeps stale ternary values from remaining in the shared fields.
        savedThird = null;
        thirdDepth = 0;
    }

    /** Pops the three operand types of a conditional. */
    private final void saveTernaryState() {
        // The last pushed of the three is popped first; savedLeft is filled but not consulted by
        // onOpcode105.
        savedThird = valueStack.topObject();
        thirdDepth = valueStack.topInt();
        valueStack.pop();
        savedRight = valueStack.topObject();
        rightDepth = valueStack.topInt();
        valueStack.pop();
        savedLeft = valueStack.topObject();
        leftDepth = valueStack.topInt();
        valueStack.pop();
    }

    public void onOpcode74(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode94(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode95(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode96(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode97(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode98(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode99(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode100(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode101(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode102(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode103(Object node, int subc) {
        emitAssignResult();
    }

    public void onOpcode104(Object node, int subc) {
        emitAssignResult();
    }

    /** The result has the type of the left operand. */
    private void emitAssignResult() {
        // Shared by every assignment-style opcode: the right type is popped and discarded, and the
        // result keeps the left type and dimension.
        saveState();
        // Both null and emptyMarker on the left yield a null result with count 0.
        if (savedLeft != emptyMarker && savedLeft != null) {
            valueStack.pushResult(savedLeft, leftDepth);
        } else {
            valueStack.pushResult(null, 0);
        }
    }

    public void onOpcode105(Object node, int subc) {
        // Three entries are popped and one result is pushed, so the stack shrinks by two.
        saveTernaryState();
        DescriptorTypes types = ctx.context;
        if (savedRight == savedThird && rightDepth == thirdDepth) {
            // Identical type and identical count give that entry unchanged, arrays included.
            valueStack.pushResult(savedRight, rightDepth);
        } else if (rightDepth == 0 && thirdDepth == 0 && types.isInterfaceType(savedRight) && types.isInterfaceType(savedThird)) {
            // For scalar interface types, a byte and short pair gives short in either order; any
            // other pair goes through getCommon.
            if (DescriptorTypes.BYTE_TYPE == savedRight && DescriptorTypes.SHORT_TYPE == savedThird
                    || DescriptorTypes.BYTE_TYPE == savedThird && DescriptorTypes.SHORT_TYPE == savedRight) {
                valueStack.pushResult(DescriptorTypes.SHORT_TYPE, 0);
            } else {
                valueStack.pushResult(ctx.getCommon(savedRight, savedThird), 0);
            }
        } else if (savedRight == DescriptorTypes.NULL_TYPE && types.isWideOrInstance(savedThird, thirdDepth)) {
            // A null-type branch adopts the other branch when that branch passes isWideOrInstance.
            valueStack.pushResult(savedThird, thirdDepth);
        } else if (savedThird == DescriptorTypes.NULL_TYPE && types.isWideOrInstance(savedRight, rightDepth)) {
            valueStack.pushResult(savedRight, rightDepth);
        } else if (types.isWideOrInstance(savedRight, rightDepth) && types.isWideOrInstance(savedThird, thirdDepth)) {
            // When isAssignable(right, third) holds, the third type is pushed; otherwise the
            // reverse test is tried, and if neither holds the result is null.
            if (ctx.isAssignable(savedRight, rightDepth, savedThird, thirdDepth)) {
                valueStack.pushResult(savedThird, thirdDepth);
            } else if (ctx.isAssignable(savedThird, thirdDepth, savedRight, rightDepth)) {
                valueStack.pushResult(savedRight, rightDepth);
            } else {
                valueStack.pushResult(null, 0);
            }
        } else {
            // Any other mix, including a failed branch, gives null.
            valueStack.pushResult(null, 0);
        }
    }

    public void onOpcode82(Object node, int subc) {
        emitLogical();
    }

    public void onOpcode81(Object node, int subc) {
        emitLogical();
    }

    /** Both operands must be boolean. */
    private void emitLogical() {
        // Both operands must be scalar boolean; any array or other type gives null.
        saveState();
        if (leftDepth == 0 && savedLeft == DescriptorTypes.BOOLEAN_TYPE
                && rightDepth == 0 && savedRight == DescriptorTypes.BOOLEAN_TYPE) {
            valueStack.pushResult(DescriptorTypes.BOOLEAN_TYPE, 0);
        } else {
            valueStack.pushResult(null, 0);
        }
    }

    public void onOpcode87(Object node, int subc) {
        emitBitwise();
    }

    public void onOpcode88(Object node, int subc) {
        emitBitwise();
    }

    public void onOpcode89(Object node, int subc) {
        emitBitwise();
    }

    /** Two booleans give a boolean, two numeric operands their common type. */
    private void emitBitwise() {
        saveState();
        // Arrays are rejected first; two booleans give boolean, and two interface-type scalars
        // give getCommon of the pair.
        if (leftDepth == 0 && rightDepth == 0) {
            if (savedLeft == DescriptorTypes.BOOLEAN_TYPE && savedRight == DescriptorTypes.BOOLEAN_TYPE) {
                valueStack.pushResult(DescriptorTypes.BOOLEAN_TYPE, 0);
            } else if (ctx.context.isInterfaceType(savedLeft) && ctx.context.isInterfaceType(savedRight)) {
                valueStack.pushResult(ctx.getCommon(savedLeft, savedRight), 0);
            } else {
                valueStack.pushResult(null, 0);
            }
        } else {
            valueStack.pushResult(null, 0);
        }
    }

    public void onOpcode77(Object node, int subc) {
        emitEquality();
    }

    public void onOpcode80(Object node, int subc) {
        emitEquality();
    }

    private void emitEquality() {
        saveState();
        // The result is boolean for any operand types, including null entries, so this step cannot
        // fail.
        valueStack.pushResult(DescriptorTypes.BOOLEAN_TYPE, 0);
    }

    public void onOpcode75(Object node, int subc) {
        emitComparison();
    }

    public void onOpcode76(Object node, int subc) {
        emitComparison();
    }

    public void onOpcode78(Object node, int subc) {
        emitComparison();
    }

    public void onOpcode79(Object node, int subc) {
        emitComparison();
    }

    public void onOpcode106(Object node, int subc) {
        emitComparison();
    }

    private void emitComparison() {
        // Like emitEquality, the operands are only popped and never checked.
        saveState();
        valueStack.pushResult(DescriptorTypes.BOOLEAN_TYPE, 0);
    }

    public void onOpcode91(Object node, int subc) {
        emitShift();
    }

    public void onOpcode92(Object node, int subc) {
        emitShift();
    }

    public void onOpcode93(Object node, int subc) {
        emitShift();
    }

    /** The result has the promoted type of the left operand. */
    private void emitShift() {
        saveState();
        // Both operands must be integral scalars, and the result type depends only on the left
        // operand after getPrimitive.
        if (leftDepth == 0 && rightDepth == 0 && ctx.context.isIntegralType(savedLeft) && ctx.context.isIntegralType(savedRight)) {
            valueStack.pushResult(ctx.getPrimitive(savedLeft), 0);
        } else {
            valueStack.pushResult(null, 0);
        }
    }

    public void onOpcode83(Object node, int subc) {
        emitBool(true);
    }

    public void onOpcode84(Object node, int subc) {
        emitBool(false);
    }

    private void emitBool(boolean isLeft) {
        saveState();
        // For opcode 84, any array operand fails at once; opcode 83 skips this test and checks the
        // string cases next.
        if (!isLeft && (leftDepth != 0
                || rightDepth != 0)) {
            valueStack.pushResult(null, 0);
        } else if (isLeft && ctx.context.hasEntry(savedLeft) &&
                ctx.context.isStringValue(
                        savedLeft)) {
            // For opcode 83, an operand with an entry that isStringValue accepts wins, the left
            // operand first, and the result is pushed with count 0.
            valueStack.pushResult(savedLeft, 0);
        } else if (isLeft && ctx.context.hasEntry(savedRight) &&
                ctx.context.isStringValue(
                        savedRight)) {
            valueStack.pushResult(savedRight, 0);
        } else if (leftDepth != 0 ||
                !ctx.context.isInterfaceType(savedLeft)) {
            // With no string operand, the left side must be a scalar interface type.
            valueStack.pushResult(null, 0);
        } else if (rightDepth == 0 && ctx.context.isInterfaceType(
                savedRight)) {
            // The right side must also be a scalar interface type, and the pair goes through
            // getCommon; otherwise the result is null.
            valueStack.pushResult(ctx.getCommon(savedLeft, savedRight), 0);
        } else {
            valueStack.pushResult(null, 0);
        }
    }

    public void onOpcode85(Object node, int subc) {
        emitArithmetic();
    }

    public void onOpcode86(Object node, int subc) {
        emitArithmetic();
    }

    public void onOpcode90(Object node, int subc) {
        emitArithmetic();
    }

    private void emitArithmetic() {
        // Arrays fail, and two interface-type scalars give getCommon of the pair; unlike
        // emitBitwise, booleans are not accepted.
        saveState();
        if (leftDepth == 0 && rightDepth == 0) {
            if (ctx.context.isInterfaceType(savedLeft) && ctx.context.isInterfaceType(savedRight)) {
                valueStack.pushResult(ctx.getCommon(savedLeft, savedRight), 0);
            } else {
                valueStack.pushResult(null, 0);
            }
        } else {
            valueStack.pushResult(null, 0);
        }
    }

    private OpInfo opInfoFor(Object eop) {
        // Only kind-42 tokens have operator info; any other kind is reported as an exception.
        if (ctx.context.opcodeOf(eop) != 42) {
            throw new RuntimeException("meek: " + eop + " " +
                    ctx.context.opcodeOf(eop));
        }
        int subcode = ctx.context.subcodeOf(eop);
        // The table is indexed by subcode, not by opcode.
        OpInfo op = opInfo[subcode];
        return op;
    }

    // ============ Reduction logic ============
    static boolean shouldReduce(OpInfo hi, OpInfo newOp) {
        // At equal precedence the stacked entry's rightAssoc decides; for example, hi and newOp
        // both at 9 with rightAssoc true reduce hi first.
        if (hi.precedence == newOp.precedence) {
            return hi.rightAssoc;
        }
        // A strictly higher stacked precedence is reduced; a lower one stays and newOp is pushed
        // above it.
        return hi.precedence > newOp.precedence;
    }


    /**
     * Sets rightAssoc to true, which makes shouldReduce reduce at equal precedence.
     */
    static OpInfo opInfoOf(int precedence) {
        return new OpInfo(precedence, true);
    }

    /**
     * Sets rightAssoc to false, which makes shouldReduce keep an equal-precedence operator on the
     * stack.
     */
    static OpInfo opInfoOfRight(int precedence) {
        return new OpInfo(precedence, false);
    }

    public static boolean isKnownOp(int op) {
        // Kinds outside the table, negative ones included, count as unknown instead of raising an
        // index error.
        if (op < 0 || op >= opFlags.length) {
            return false;
        }
        return opFlags[op];
    }

    // ============ Instance fields ============

    private final TypeRelation ctx;
    /** Shared stacks used by the meek state machine. */
    private final app.types.ParseStacks valueStack = new app.types.ParseStacks();
    /** Optional listener for type resolution callbacks. */
    private TypeRelation.Listener listener = null;

    /** Nesting depth of matchNested. */
    private int indent = 0;
    /**
     * Reused by indentedText, which resets it on every call.
     */
    private GrowableCharBuffer textOut = new GrowableCharBuffer(100);
    /**
     * Reused by every argument walk and always cleared before the arguments are popped into it;
     * nested matching can refill it, so it holds valid data only right after popOnto.
     */
    private final PathState argStack = new PathState();

    /** Operand types and dimensions popped for the current operator. */
    private Object savedLeft;
    /**
     * These fields are written by saveState or saveTernaryState and read at once by the same
     * handler; a nested match in between would overwrite them.
     */
    private Object savedRight;
    private Object savedThird;
    private int leftDepth;
    private int rightDepth;
    private int thirdDepth;

    // ============ Constructor & utilities ============

    ExprMatcher(TypeRelation ctx) {
        // The instance depends on ctx for every lookup and for the token accessors reached through
        // ctx.context.
        this.ctx = ctx;
    }

    // ============ Inner types ============

    static final class OpInfo {

        /**
         * Higher values bind tighter, as shouldReduce compares them.
         */
        final int precedence;
        /**
         * When true, shouldReduce reduces the stacked operator at equal precedence; when false, it
         * keeps that operator stacked.
         */
        final boolean rightAssoc;

        public OpInfo(int precedence, boolean rightAssoc) {
            this.precedence = precedence;
            this.rightAssoc = rightAssoc;
        }
    }
}
