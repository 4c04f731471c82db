package app.parser;

import app.tree.Node;
import naja.buffer.IntVector;
import naja.buffer.ObjectList;
import ops.range.NodeNavigator;
import ops.range.RangeOps;

/**
 * Recursive-descent parser for the Java the lexer knows (1.3: no generics, annotations, enums or
 * assert). It reads the tokens of one brace level as the navigator shows them: a '{' with its
 * partner is one BLOCK node, and its inside is parsed when the listener walks that block.
 * <p>
 * tryParse reads one unit at currentNode2: a package or import declaration, a type, member or
 * local declaration, an initializer, a statement, or an element of an array initializer. Only
 * once the whole unit has parsed are its events sent to the listener, in the order they were
 * found, so a listener may parse a nested block from inside an event. A unit that does not parse
 * sends nothing. Events, as TreeLinker (through TreeWalker) and EventCounter read them:
 * <ul>
 * <li>opA(node) for each node of the unit, first: clears what an earlier parse left on it.
 * <li>ranges (first node, last node): opC package (level 2), opD import (3), opE class (4),
 * opF interface (5), opG method (6), opH constructor (7), opI field or local variable (8),
 * opJ static initializer (9), opM a lone block (12: instance initializer, block statement or
 * nested array initializer), opN statement, opO array initializer element. These come last and
 * group the unit's nodes; the listener then walks the blocks that were given a role.
 * <li>statement heads: opP return, opQ throw, opR break, opS continue, opT case or default label,
 * opU try, opV catch, opW label, opX do; with (keyword, '(', ')'): opA if, opB while, opC switch,
 * opD for (28, where Token.getSignature looks for it), opE synchronized. They span no inner
 * statement, so levels and boundaries stay nested.
 * <li>expressions, for ExprMatcher and the use queries (app.query.TreeWalker): each part writes
 * its level on its first node and a boundary on its last, so parts nest like brackets. An operand
 * (move kinds 43 to 57): opUpperF literal (43), opUpperG 'this' (44), opUpperH 'super' (45),
 * opUpperI this(...) (46), opUpperJ super(...) (47), opUpperK call by name a.b.m(...) (48),
 * opUpperL ( expression ) (49), opUpperM T.this (50), opUpperN T.super (51), opUpperP name a.b.c
 * (52), opUpperQ new T[n][] (53), opUpperR new T[]{...} (54), opUpperS new T(...) with its body
 * (55), opUpperT the type after instanceof (56), opUpperU T.class (57). After it, the selectors
 * (info kinds 58 to 63) from their '.' or '[': opUpperV .new T(...) (58), opUpperW [ index ] (59),
 * opUpperX .m(...) (60), opUpperY .f (61), opBm .super(...) (63); before it opUpperC prefix
 * operators and casts '(' T ')' (40), after it opUpperD postfix ++ and -- (41); between two such
 * runs opUpperE the binary operator (42, from '?' to ':' for a conditional). FormulaConverter
 * finds an anonymous class from 55 and 58.
 * <li>name subkinds: opBn the parts of an imported name (14), opBo of a type name (15), opBr of a
 * variable or field name (16), opBp of the name of a call (17); opD the field after '.' (11), opB
 * the method after '.' (12), opC the class after '.new' (13).
 * <li>block roles: opG class body, opH anonymous class body, opI interface body, opJ method
 * body, opK constructor body, opL static initializer, opM lone block (its role follows the
 * enclosing one), opO statement block, opP catch block, opQ array initializer.
 * <li>names: opR class, opS interface, opT method, opU constructor, opV variable (field or local,
 * by the enclosing block), opW for-init variable, opX parameter, opY label, opE label use.
 * </ul>
 */
public class TreeParser implements ParserConstants {

    // events with one node
    private static final int CLASS_BODY = 0, ANONYMOUS_BODY = 1, INTERFACE_BODY = 2,
        METHOD_BODY = 3, CONSTRUCTOR_BODY = 4, STATIC_BODY = 5, LONE_BLOCK_ROLE = 6,
        STATEMENT_BLOCK = 7, CATCH_BLOCK = 8, ARRAY_INIT = 9, CLASS_NAME = 10,
        INTERFACE_NAME = 11, METHOD_NAME = 12, CONSTRUCTOR_NAME = 13, VARIABLE = 14,
        FOR_VARIABLE = 15, PARAMETER = 16, LABEL_NAME = 17, LABEL = 18, FIELD_ID = 19;
    // events with two nodes
    private static final int PACKAGE_DECL = 20, IMPORT_DECL = 21, CLASS_DECL = 22,
        INTERFACE_DECL = 23, METHOD_DECL = 24, CONSTRUCTOR_DECL = 25, VARIABLE_DECL = 26,
        STATIC_INIT = 27, LONE_BLOCK = 28, STATEMENT = 29, ELEMENT = 30, RETURN_STMT = 31,
        THROW_STMT = 32, BREAK_STMT = 33, CONTINUE_STMT = 34, CASE_LABEL = 35, TRY_STMT = 36,
        CATCH_CLAUSE = 37, LABELED = 38, DO_STMT = 39, NEW_CLASS = 40, QUALIFIED_NEW = 41,
        TYPE_NAME = 42, IMPORT_NAME = 43, VARIABLE_NAME = 44, METHOD_NAME_PARTS = 45;
    /**
     * These are one-node events, though numbered after the two-node ones; send uses only their
     * first node.
     */
    private static final int METHOD_ID = 46, TYPE_ID = 47;
    // expression parts: EXPRESSION + the level the op writes on the first node (see send)
    private static final int EXPRESSION = 100;
    /**
     * Taken alone, 50 to 54 here equal IF_STMT to SYNC_STMT. These values are only ever used as
     * EXPRESSION plus the value, 140 to 163, so the codes stay distinct.
     */
    private static final int PREFIX = 40, POSTFIX = 41, BINARY = 42, LITERAL = 43, THIS_REF = 44,
        SUPER_REF = 45, THIS_CALL = 46, SUPER_CALL = 47, CALL = 48, PARENS = 49, OUTER_THIS = 50,
        OUTER_SUPER = 51, NAME = 52, NEW_ARRAY = 53, NEW_ARRAY_INIT = 54, TYPE_OPERAND = 56,
        CLASS_LITERAL = 57, INDEX = 59, MEMBER_CALL = 60, FIELD_ACCESS = 61,
        QUALIFIED_SUPER_CALL = 63;
    // events with three nodes
    private static final int IF_STMT = 50, WHILE_STMT = 51, SWITCH_STMT = 52, FOR_STMT = 53,
        SYNC_STMT = 54;

    /** The unit tryParse starts at; the caller moves it on when nothing parses there. */
    public Node currentNode2;
    public NodeNavigator adapter;
    private final RangeOps sink;

    /**
     * Events found but not yet sent: a code and three nodes each. A nested tryParse, run from
     * inside an event, adds its own after them and takes them away again.
     */
    private final IntVector codes = new IntVector(256);
    /**
     * 768 gives three slots for each of the 256 codes the vector starts with.
     */
    private final ObjectList nodes = new ObjectList(768, 768);

    /** Parse position (null past the range) and the node taken last. */
    private Node t;
    private Node last;

    public TreeParser(Object unused, NodeNavigator adapter, RangeOps sink) {
        this.adapter = adapter;
        this.sink = sink;
    }

    public final void setCurrentNode(Node node) {
        currentNode2 = node;
    }

    /**
     * Parses one unit at currentNode2; on success reports it, moves currentNode2 past it and
     * returns true.
     */
    public final boolean tryParse() {
        // With nothing left to parse, the event lists are not touched.
        if (currentNode2 == null)
            return false;
        // Events below base belong to an enclosing tryParse that is still sending them, and they
        // are kept.
        int base = codes.size();
        t = currentNode2;
        last = null;
        boolean parsed = unit();
        // t is saved here because a listener may run a nested tryParse from an event below, and
        // that moves t.
        Node after = t;
        try {
            if (parsed) {
                // the syntax nodes are reused from file to file, so each one taken is cleared first
                for (Node n = currentNode2; n != after; n = adapter.nextOf(n))
                    sink.opA(n, 0);
                // end is read once. Events a nested tryParse adds lie past it and are dropped by
                // that parse, so they are never sent here.
                int end = codes.size();
                for (int i = base; i < end; i++)
                    send(i);
                currentNode2 = after;
            }
        } finally {
            // This runs even if a listener throws, so the lists go back to the size an enclosing
            // parse expects; a failed unit sends nothing.
            drop(base);
        }
        return parsed;
    }

    private void send(int i) {
        // Event i keeps its nodes at 3i, 3i+1 and 3i+2, e.g. event 2 at 6 to 8; unused slots hold
        // null.
        Node a = (Node) nodes.get(3 * i);
        Node b = (Node) nodes.get(3 * i + 1);
        Node c = (Node) nodes.get(3 * i + 2);
        RangeOps s = sink;
        switch (codes.get(i)) {
        case CLASS_BODY:       s.opG(a, 0); break;
        case ANONYMOUS_BODY:   s.opH(a, 0); break;
        case INTERFACE_BODY:   s.opI(a, 0); break;
        case METHOD_BODY:      s.opJ(a, 0); break;
        case CONSTRUCTOR_BODY: s.opK(a, 0); break;
        case STATIC_BODY:      s.opL(a, 0); break;
        case LONE_BLOCK_ROLE:  s.opM(a, 0); break;
        case STATEMENT_BLOCK:  s.opO(a, 0); break;
        case CATCH_BLOCK:      s.opP(a, 0); break;
        case ARRAY_INIT:       s.opQ(a, 0); break;
        case CLASS_NAME:       s.opR(a, 0); break;
        case INTERFACE_NAME:   s.opS(a, 0); break;
        case METHOD_NAME:      s.opT(a, 0); break;
        case CONSTRUCTOR_NAME: s.opU(a, 0); break;
        case VARIABLE:         s.opV(a, 0); break;
        case FOR_VARIABLE:     s.opW(a, 0); break;
        case PARAMETER:        s.opX(a, 0); break;
        case LABEL_NAME:       s.opY(a, 0); break;
        case LABEL:            s.opE(a, 0); break;
        case FIELD_ID:         s.opD(a, 0); break;
        case METHOD_ID:        s.opB(a, 0); break;
        case TYPE_ID:          s.opC(a, 0); break;
        case PACKAGE_DECL:     s.opC(a, 0, b, 0); break;
        case IMPORT_DECL:      s.opD(a, 0, b, 0); break;
        case CLASS_DECL:       s.opE(a, 0, b, 0); break;
        case INTERFACE_DECL:   s.opF(a, 0, b, 0); break;
        case METHOD_DECL:      s.opG(a, 0, b, 0); break;
        case CONSTRUCTOR_DECL: s.opH(a, 0, b, 0); break;
        case VARIABLE_DECL:    s.opI(a, 0, b, 0); break;
        case STATIC_INIT:      s.opJ(a, 0, b, 0); break;
        case LONE_BLOCK:       s.opM(a, 0, b, 0); break;
        case STATEMENT:        s.opN(a, 0, b, 0); break;
        case ELEMENT:          s.opO(a, 0, b, 0); break;
        case RETURN_STMT:      s.opP(a, 0, b, 0); break;
        case THROW_STMT:       s.opQ(a, 0, b, 0); break;
        case BREAK_STMT:       s.opR(a, 0, b, 0); break;
        case CONTINUE_STMT:    s.opS(a, 0, b, 0); break;
        case CASE_LABEL:       s.opT(a, 0, b, 0); break;
        case TRY_STMT:         s.opU(a, 0, b, 0); break;
        case CATCH_CLAUSE:     s.opV(a, 0, b, 0); break;
        case LABELED:          s.opW(a, 0, b, 0); break;
        case DO_STMT:          s.opX(a, 0, b, 0); break;
        case NEW_CLASS:        s.opUpperS(a, 0, b, 0); break;
        case QUALIFIED_NEW:    s.opUpperV(a, 0, b, 0); break;
        case TYPE_NAME:        s.opBo(a, 0, b, 0); break;
        case IMPORT_NAME:      s.opBn(a, 0, b, 0); break;
        case VARIABLE_NAME:    s.opBr(a, 0, b, 0); break;
        case METHOD_NAME_PARTS: s.opBp(a, 0, b, 0); break;
        case EXPRESSION + PREFIX:       s.opUpperC(a, 0, b, 0); break;
        case EXPRESSION + POSTFIX:      s.opUpperD(a, 0, b, 0); break;
        case EXPRESSION + BINARY:       s.opUpperE(a, 0, b, 0); break;
        case EXPRESSION + LITERAL:      s.opUpperF(a, 0, b, 0); break;
        case EXPRESSION + THIS_REF:     s.opUpperG(a, 0, b, 0); break;
        case EXPRESSION + SUPER_REF:    s.opUpperH(a, 0, b, 0); break;
        case EXPRESSION + THIS_CALL:    s.opUpperI(a, 0, b, 0); break;
        case EXPRESSION + SUPER_CALL:   s.opUpperJ(a, 0, b, 0); break;
        case EXPRESSION + CALL:         s.opUpperK(a, 0, b, 0); break;
        case EXPRESSION + PARENS:       s.opUpperL(a, 0, b, 0); break;
        case EXPRESSION + OUTER_THIS:   s.opUpperM(a, 0, b, 0); break;
        case EXPRESSION + OUTER_SUPER:  s.opUpperN(a, 0, b, 0); break;
        case EXPRESSION + NAME:         s.opUpperP(a, 0, b, 0); break;
        case EXPRESSION + NEW_ARRAY:    s.opUpperQ(a, 0, b, 0); break;
        case EXPRESSION + NEW_ARRAY_INIT: s.opUpperR(a, 0, b, 0); break;
        case EXPRESSION + TYPE_OPERAND: s.opUpperT(a, 0, b, 0); break;
        case EXPRESSION + CLASS_LITERAL: s.opUpperU(a, 0, b, 0); break;
        case EXPRESSION + INDEX:        s.opUpperW(a, 0, b, 0); break;
        case EXPRESSION + MEMBER_CALL:  s.opUpperX(a, 0, b, 0); break;
        case EXPRESSION + FIELD_ACCESS: s.opUpperY(a, 0, b, 0); break;
        case EXPRESSION + QUALIFIED_SUPER_CALL: s.opBm(a, 0, b, 0); break;
        case IF_STMT:          s.opA(a, 0, b, 0, c, 0); break;
        case WHILE_STMT:       s.opB(a, 0, b, 0, c, 0); break;
        case SWITCH_STMT:      s.opC(a, 0, b, 0, c, 0); break;
        case FOR_STMT:         s.opD(a, 0, b, 0, c, 0); break;
        case SYNC_STMT:        s.opE(a, 0, b, 0, c, 0); break;
        // Reached only for a code that was given to event but has no case here.
        default: throw new RuntimeException("bug: event " + codes.get(i));
        }
    }

    // ================================================================
    //  Position and events
    // ================================================================

    /** Kind of the current node; 0 (EOF) past the range, BLOCK for a matched '{'. */
    private int kind() {
        return adapter.kindOf(t);
    }

    /** Kind of the node after the current one, which must exist. */
    private int peek() {
        return adapter.kindOf(adapter.nextOf(t));
    }

    private void next() {
        // last always trails t by one taken node. After a successful eat it is the node just
        // eaten, which ends most ranges.
        last = t;
        t = adapter.nextOf(t);
    }

    private boolean eat(int kind) {
        if (kind() != kind)
            return false;
        next();
        return true;
    }

    private void event(int code, Node a, Node b, Node c) {
        codes.add(code);
        nodes.add(a);
        nodes.add(b);
        nodes.add(c);
    }

    private void mark(int code, Node n) {
        event(code, n, null, null);
    }

    private void drop(int size) {
        codes.setSize(size);
        nodes.setSize(3 * size);
    }

    /** Goes back to pos, forgetting the events found since; always false. */
    private boolean back(Node pos, int size) {
        t = pos;
        drop(size);
        return false;
    }

    private static boolean isModifier(int k) {
        return (k >= PUBLIC && k <= VOLATILE) || k == STATIC || k == SYNCHRONIZED;
    }

    private static boolean isPrimitive(int k) {
        return k >= BYTE && k <= BOOLEAN;
    }

    private static boolean isLiteral(int k) {
        return k >= CHARLITERAL && k <= FUZZY_INT_OR_FP_LITERAL;
    }

    // ================================================================
    //  Units and declarations
    // ================================================================

    private boolean unit() {
        Node first = t;
        int size = codes.size();
        int k = kind();
        if (k == PACKAGE || k == IMPORT) {
            next();
            Node from = t;
            // For 'import a.b.*;' the name part covers only a.b; the '.' and '*' are taken
            // afterwards and belong only to the declaration range. A package name gets no name
            // event.
            if (!name())
                return false;
            if (k == IMPORT)
                event(IMPORT_NAME, from, last, null);
            if (k == IMPORT && kind() == DOT && peek() == STAR) {
                next();
                next();
            }
            if (!eat(SEMICOLON))
                return false;
            event(k == PACKAGE ? PACKAGE_DECL : IMPORT_DECL, first, last, null);
            return true;
        }
        // A block standing first is a lone block; its role is recorded before its range.
        if (k == BLOCK) {
            next();
            mark(LONE_BLOCK_ROLE, first);
            event(LONE_BLOCK, first, first, null);
            return true;
        }
        // Declarations are tried first. A failed one may have taken nodes and recorded names, so
        // back returns to first and drops those events before a statement is tried.
        if (declaration(first))
            return true;
        back(first, size);
        if (statement()) {
            event(STATEMENT, first, last, null);
            return true;
        }
        back(first, size);
        // An expression alone counts as an array initializer element only when a comma follows or
        // the range ends; e.g. inside {1, 2} the units are '1,' and '2'.
        if (expression() && (eat(COMMA) || t == null)) {
            event(ELEMENT, first, last, null);
            return true;
        }
        return false;
    }

    /** A type, method, constructor, field or local variable declaration, or a static initializer. */
    private boolean declaration(Node first) {
        while (isModifier(kind()))
            next();
        int k = kind();
        if (k == CLASS || k == INTERFACE)
            return typeDeclaration(first, k == CLASS);
        // A bare block was already taken in unit, so a block here follows at least one modifier,
        // e.g. 'static {'.
        if (k == BLOCK && first != t) {
            mark(STATIC_BODY, t);
            next();
            event(STATIC_INIT, first, last, null);
            return true;
        }
        // An identifier right before '(' can only be a constructor name; unlike a method, it must
        // have a body block.
        if (k == IDENTIFIER && peek() == OP) {
            Node name = t;
            next();
            if (!parameters() || !throwsClause() || kind() != BLOCK)
                return false;
            mark(CONSTRUCTOR_NAME, name);
            mark(CONSTRUCTOR_BODY, t);
            next();
            event(CONSTRUCTOR_DECL, first, last, null);
            return true;
        }
        if (!(eat(VOID) || type()) || kind() != IDENTIFIER)
            return false;
        if (peek() != OP) {
            if (!declarators(VARIABLE) || !eat(SEMICOLON))
                return false;
            event(VARIABLE_DECL, first, last, null);
            return true;
        }
        mark(METHOD_NAME, t);
        next();
        if (!parameters())
            return false;
        // Array brackets after the parameter list belong to the return type, e.g. 'int m()[]'.
        dims();
        if (!throwsClause())
            return false;
        // A semicolon is accepted in place of a body, as for abstract or interface methods.
        if (kind() == BLOCK)
            mark(METHOD_BODY, t);
        else if (kind() != SEMICOLON)
            return false;
        next();
        event(METHOD_DECL, first, last, null);
        return true;
    }

    private boolean typeDeclaration(Node first, boolean isClass) {
        next();
        if (kind() != IDENTIFIER)
            return false;
        // The name is marked before the rest is checked; if the declaration then fails, unit drops
        // the mark with back.
        mark(isClass ? CLASS_NAME : INTERFACE_NAME, t);
        next();
        if (isClass) {
            if (eat(EXTENDS) && !typeName())
                return false;
            if (eat(IMPLEMENTS) && !typeNames())
                return false;
        } else if (eat(EXTENDS) && !typeNames())
            return false;
        if (kind() != BLOCK)
            return false;
        mark(isClass ? CLASS_BODY : INTERFACE_BODY, t);
        next();
        event(isClass ? CLASS_DECL : INTERFACE_DECL, first, last, null);
        return true;
    }

    /** Identifier ( '.' Identifier )* */
    private boolean name() {
        if (kind() != IDENTIFIER)
            return false;
        next();
        // A dot is taken only with an identifier after it, so a trailing '.*', '.class' or '.this'
        // is left for the caller.
        while (kind() == DOT && peek() == IDENTIFIER) {
            next();
            next();
        }
        return true;
    }

    private boolean typeName() {
        Node from = t;
        if (!name())
            return false;
        event(TYPE_NAME, from, last, null);
        return true;
    }

    private boolean typeNames() {
        do {
            if (!typeName())
                return false;
        } while (eat(COMMA));
        return true;
    }

    private boolean type() {
        if (isPrimitive(kind()))
            next();
        else if (!typeName())
            return false;
        dims();
        return true;
    }

    private void dims() {
        // Only empty pairs are taken; a '[' with an index inside is left where it is.
        while (kind() == OB && peek() == CB) {
            next();
            next();
        }
    }

    private boolean parameters() {
        if (!eat(OP))
            return false;
        // An empty list is allowed; every comma must be followed by another parameter.
        if (eat(CP))
            return true;
        do {
            if (!parameter())
                return false;
        } while (eat(COMMA));
        return eat(CP);
    }

    private boolean parameter() {
        eat(FINAL);
        if (!type() || kind() != IDENTIFIER)
            return false;
        mark(PARAMETER, t);
        next();
        // Brackets after a parameter name are allowed, e.g. 'int a[]'.
        dims();
        return true;
    }

    private boolean throwsClause() {
        // This is true when there is no throws clause; otherwise every listed name must parse.
        return !eat(THROWS) || typeNames();
    }

    private boolean declarators(int code) {
        do {
            if (kind() != IDENTIFIER)
                return false;
            mark(code, t);
            next();
            dims();
            // A block after '=' is an array initializer, e.g. 'int[] a = {1, 2};'. Its inside is
            // parsed later, when the block is walked.
            if (eat(EQ) && !(kind() == BLOCK ? block(ARRAY_INIT) : expression()))
                return false;
        } while (eat(COMMA));
        return true;
    }

    private boolean block(int role) {
        if (kind() != BLOCK)
            return false;
        mark(role, t);
        next();
        return true;
    }

    // ================================================================
    //  Statements
    // ================================================================

    private boolean statement() {
        Node first = t;
        int k = kind();
        switch (k) {
        case BLOCK:
            return block(STATEMENT_BLOCK);
        case SEMICOLON:
            next();
            return true;
        case IF:
            // The inner statement is parsed before else is looked for, so an else always goes with
            // the nearest if.
            if (!head(IF_STMT) || !statement())
                return false;
            return !eat(ELSE) || statement();
        case WHILE:
            return head(WHILE_STMT) && statement();
        case SWITCH:
            return head(SWITCH_STMT) && block(STATEMENT_BLOCK);
        case SYNCHRONIZED:
            return head(SYNC_STMT) && block(STATEMENT_BLOCK);
        case FOR:
            return forStatement();
        case DO:
            next();
            // Only the do keyword is reported. The body's events follow it, and the while
            // condition gets no head event.
            event(DO_STMT, first, first, null);
            return statement() && eat(WHILE) && eat(OP) && expression() && eat(CP)
                && eat(SEMICOLON);
        case TRY:
            next();
            event(TRY_STMT, first, first, null);
            if (!block(STATEMENT_BLOCK))
                return false;
            boolean handled = false;
            while (kind() == CATCH) {
                Node from = t;
                next();
                if (!eat(OP) || !parameter() || !eat(CP))
                    return false;
                event(CATCH_CLAUSE, from, last, null);
                if (!block(CATCH_BLOCK))
                    return false;
                handled = true;
            }
            if (eat(FINALLY)) {
                if (!block(STATEMENT_BLOCK))
                    return false;
                handled = true;
            }
            // A try counts only with at least one catch or a finally.
            return handled;
        case RETURN:
        case THROW:
            next();
            // return may stand alone before ';', but throw always needs an expression.
            if ((k == THROW || kind() != SEMICOLON) && !expression())
                return false;
            if (!eat(SEMICOLON))
                return false;
            event(k == RETURN ? RETURN_STMT : THROW_STMT, first, last, null);
            return true;
        case BREAK:
        case CONTINUE:
            next();
            if (kind() == IDENTIFIER) {
                mark(LABEL, t);
                next();
            }
            if (!eat(SEMICOLON))
                return false;
            event(k == BREAK ? BREAK_STMT : CONTINUE_STMT, first, last, null);
            return true;
        case CASE:
        case DEFAULT:
            next();
            // default takes no expression, only the colon.
            if ((k == CASE && !expression()) || !eat(COLON))
                return false;
            event(CASE_LABEL, first, last, null);
            return true;
        case IDENTIFIER:
            // An identifier before ':' is a label. The LABELED range covers just the name and
            // colon, and the labelled statement is parsed on its own after it.
            if (peek() == COLON) {
                mark(LABEL_NAME, t);
                next();
                next();
                event(LABELED, first, last, null);
                return statement();
            }
        }
        // Every kind not handled above, including an identifier without ':' after it, is read as
        // an expression statement.
        return expression() && eat(SEMICOLON);
    }

    /** keyword '(' Expression ')' */
    private boolean head(int code) {
        Node keyword = t;
        next();
        Node open = t;
        if (!eat(OP) || !expression() || !eat(CP))
            return false;
        // E.g. for 'if (a) x();' the three nodes are 'if', '(' and ')'.
        event(code, keyword, open, last);
        return true;
    }

    private boolean forStatement() {
        Node keyword = t;
        next();
        Node open = t;
        if (!eat(OP))
            return false;
        if (kind() != SEMICOLON) {
            Node pos = t;
            int size = codes.size();
            eat(FINAL);
            // The init part is tried first as a declaration. If that fails, back drops the
            // variable marks and it is read as expressions, e.g. 'i = 0, j = 1'.
            if (!(type() && kind() == IDENTIFIER && declarators(FOR_VARIABLE))) {
                back(pos, size);
                if (!expressions())
                    return false;
            }
        }
        // Condition and update are both optional, so 'for (;;)' parses.
        if (!eat(SEMICOLON) || (kind() != SEMICOLON && !expression()) || !eat(SEMICOLON))
            return false;
        if ((kind() != CP && !expressions()) || !eat(CP))
            return false;
        // This is reported after the head's events but before the body's.
        event(FOR_STMT, keyword, open, last);
        return statement();
    }

    // ================================================================
    //  Expressions: a flat run of parts, each reported with the level of its kind on its first
    //  node and a boundary on its last (nested parts lie inside). An operand (levels 43 to 57) may
    //  follow prefix operators (40) and be followed by selectors (58 to 63) and postfix ++/--
    //  (41); binary operators (42) join such runs, and precedence is left to the reader.
    // ================================================================

    private boolean expressions() {
        do {
            if (!expression())
                return false;
        } while (eat(COMMA));
        return true;
    }

    private boolean expression() {
        if (!unary())
            return false;
        while (true) {
            int k = kind();
            Node op = t;
            // The keyword is a one-node binary part and the type after it is its own operand; no
            // selectors follow that type.
            if (k == INSTANCEOF) {
                next();
                event(EXPRESSION + BINARY, op, op, null);
                Node from = t;
                if (!type())
                    return false;
                event(EXPRESSION + TYPE_OPERAND, from, last, null);
            } else if (k == QUESTIONMARK) {
                // The whole '? middle :' stretch is one binary part. The middle expression's
                // events are recorded before it, and the operand after ':' is read by unary.
                next();
                if (!expression() || !eat(COLON))
                    return false;
                event(EXPRESSION + BINARY, op, last, null);
                if (!unary())
                    return false;
            } else if (k == EQ || k == STAR || k == PLUS || k == MINUS
                       || (k >= GT && k <= GTGTGTEQ)) {
                // Every kind from GT to GTGTGTEQ counts as binary, along with '=', '*', '+' and
                // '-'. The parts stay flat, so 'a + b * c' is three operands joined by two binary
                // parts.
                next();
                event(EXPRESSION + BINARY, op, op, null);
                if (!unary())
                    return false;
            } else {
                return true;
            }
        }
    }

    private boolean unary() {
        int k = kind();
        // Here '+' and '-' are prefix signs; the recursion allows runs such as '- -x' or '!~x'.
        if (k == PLUSPLUS || k == MINUSMINUS || k == PLUS || k == MINUS || k == TILDA || k == NOT) {
            event(EXPRESSION + PREFIX, t, t, null);
            next();
            return unary();
        }
        // A '(' that is not a cast is restored by cast and read below as a parenthesized
        // expression.
        if (k == OP && cast())
            return unary();
        if (!primary())
            return false;
        // Postfix ++ and -- come after primary's selectors, e.g. 'a.b[i]++'.
        while (kind() == PLUSPLUS || kind() == MINUSMINUS) {
            event(EXPRESSION + POSTFIX, t, t, null);
            next();
        }
        return true;
    }

    /**
     * Takes "( Type )" when it is a cast: always for a primitive type, else only when an operand
     * that cannot be read as a binary operator follows.
     */
    private boolean cast() {
        Node pos = t;
        int size = codes.size();
        next();
        boolean primitive = isPrimitive(kind());
        if (type() && eat(CP)) {
            int k = kind();
            // So '(a) - b' is a subtraction and '(a) x' is a cast, while '(int) -b' is a cast
            // because the type is primitive.
            if (primitive || k == IDENTIFIER || k == OP || k == NOT || k == TILDA || k == THIS
                || k == SUPER || k == NEW || isLiteral(k) || isPrimitive(k)) {
                // The cast part spans '(' to ')'; the type-name events from type() come before it.
                event(EXPRESSION + PREFIX, pos, last, null);
                return true;
            }
        }
        return back(pos, size);
    }

    private boolean primary() {
        Node first = t;
        int k = kind();
        if (k == IDENTIFIER) {
            if (!namePrimary())
                return false;
        } else if (k == THIS || k == SUPER) {
            next();
            // With '(' after them, this and super are constructor calls; without it they are plain
            // references. Selectors may follow either.
            if (kind() == OP) {
                if (!arguments())
                    return false;
                event(EXPRESSION + (k == THIS ? THIS_CALL : SUPER_CALL), first, last, null);
            } else {
                event(EXPRESSION + (k == THIS ? THIS_REF : SUPER_REF), first, first, null);
            }
        } else if (k == OP) {
            next();
            if (!expression() || !eat(CP))
                return false;
            event(EXPRESSION + PARENS, first, last, null);
        } else if (k == NEW) {
            if (!creation(t, NEW_CLASS))
                return false;
        } else if (isLiteral(k)) {
            next();
            event(EXPRESSION + LITERAL, first, first, null);
        } else if (isPrimitive(k) || k == VOID) {
            next();
            dims();
            // A primitive or void operand is accepted only as a class literal, e.g. 'int[].class'.
            if (kind() != DOT || peek() != CLASS)
                return false;
            next();
            next();
            event(EXPRESSION + CLASS_LITERAL, first, last, null);
        } else {
            return false;
        }
        return selectors();
    }

    /**
     * A dotted name as an operand: a method call (48) when '(' follows, T.this (50), T.super (51)
     * unless a constructor call follows, T.class and T[].class (57), else a variable or field
     * (52), whose later selectors come from selectors().
     */
    private boolean namePrimary() {
        Node first = t;
        next();
        while (kind() == DOT && peek() == IDENTIFIER) {
            next();
            next();
        }
        // end is the last identifier of the dotted name, e.g. 'c' in 'a.b.c(x)', so the name part
        // leaves out the arguments.
        Node end = last;
        int k = kind();
        if (k == OP) {
            if (!arguments())
                return false;
            event(METHOD_NAME_PARTS, first, end, null);
            event(EXPRESSION + CALL, first, last, null);
            return true;
        }
        if (k == DOT) {
            int after = peek();
            Node second = adapter.nextOf(adapter.nextOf(t));
            // 'a.super(...)' is left to the name branch below, and selectors then reports
            // '.super(...)' as a qualified super call.
            if (after == THIS || after == CLASS
                || (after == SUPER && adapter.kindOf(second) != OP)) {
                next();
                next();
                event(TYPE_NAME, first, end, null);
                event(EXPRESSION + (after == THIS ? OUTER_THIS
                                    : after == CLASS ? CLASS_LITERAL : OUTER_SUPER),
                      first, last, null);
                return true;
            }
        }
        // 'a[]' must be part of a class literal such as 'T[].class'; an index like 'a[i]' is left
        // for selectors.
        if (k == OB && peek() == CB) {
            dims();
            if (kind() != DOT || peek() != CLASS)
                return false;
            next();
            next();
            event(TYPE_NAME, first, end, null);
            event(EXPRESSION + CLASS_LITERAL, first, last, null);
            return true;
        }
        // The name part ends at the last identifier; any later '.m()', '.f' or '[i]' is reported
        // by selectors.
        event(VARIABLE_NAME, first, end, null);
        event(EXPRESSION + NAME, first, end, null);
        return true;
    }

    /** '.' member, '.' new, '.' super(...), '.' class, '.' this, and '[' index ']' */
    private boolean selectors() {
        while (true) {
            if (kind() == DOT) {
                Node dot = t;
                next();
                int k = kind();
                if (k == NEW) {
                    if (!creation(dot, QUALIFIED_NEW))
                        return false;
                } else if (k == IDENTIFIER) {
                    Node id = t;
                    next();
                    if (kind() == OP) {
                        if (!arguments())
                            return false;
                        // The method id is marked after its arguments' events, so it is sent after
                        // them.
                        mark(METHOD_ID, id);
                        event(EXPRESSION + MEMBER_CALL, dot, last, null);
                    } else {
                        mark(FIELD_ID, id);
                        event(EXPRESSION + FIELD_ACCESS, dot, id, null);
                    }
                } else if (k == SUPER && peek() == OP) {
                    next();
                    if (!arguments())
                        return false;
                    event(EXPRESSION + QUALIFIED_SUPER_CALL, dot, last, null);
                } else if (k == THIS || k == SUPER || k == CLASS) {
                    next();
                    if (kind() == OP && !arguments())
                        return false;
                } else {
                    return false;
                }
            } else if (kind() == OB) {
                Node open = t;
                next();
                if (eat(CB))
                    dims();
                else if (!expression() || !eat(CB))
                    return false;
                else
                    event(EXPRESSION + INDEX, open, last, null);
            } else {
                return true;
            }
        }
    }

    /** 'new' at the current node; start is the node the creation is reported from. */
    private boolean creation(Node start, int code) {
        next();
        if (isPrimitive(kind()))
            next();
        else if (code == NEW_CLASS ? !typeName() : kind() != IDENTIFIER)
            return false;
        else if (code == QUALIFIED_NEW) {
            // After '.new' only a single identifier may follow, and it is marked as TYPE_ID; a
            // plain 'new' takes a whole dotted type name.
            mark(TYPE_ID, t);
            next();
        }
        if (kind() == OB) {
            while (eat(OB)) {
                // Sizes are optional in each bracket pair, e.g. 'new int[3][]'.
                if (kind() != CB && !expression())
                    return false;
                if (!eat(CB))
                    return false;
            }
            boolean init = kind() == BLOCK;
            if (init && !block(ARRAY_INIT))
                return false;
            // With an initializer block this is 'new T[]{...}' (54), otherwise 'new T[n]' (53);
            // both are reported from start.
            event(EXPRESSION + (init ? NEW_ARRAY_INIT : NEW_ARRAY), start, last, null);
            return true;
        }
        if (!arguments())
            return false;
        // The block's result is not needed, because its kind was checked just before.
        if (kind() == BLOCK)
            block(ANONYMOUS_BODY);
        // For a qualified creation, start is the '.', so the part spans '.new T(...)' along with
        // any anonymous body.
        event(code, start, last, null);
        return true;
    }

    private boolean arguments() {
        if (!eat(OP))
            return false;
        return eat(CP) || (expressions() && eat(CP));
    }
}
