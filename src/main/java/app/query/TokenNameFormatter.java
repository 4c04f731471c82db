/*
 * Builds readable qualified names for code-tree tokens and for class, method and field records,
 * and maps them to selection kind codes and row values for a resolver. Each name is built in two
 * passes. An emit pass pushes tokens into a list, starting at the endpoint and climbing through
 * owners and enclosing classes, with marker tokens for parentheses, anonymous classes,
 * initializers and skipped levels. A read pass then walks the list from the end, so the outermost
 * part comes first, and joins the pieces with dots. The Selection path follows the same token
 * climb but records only a kind code and a value, and buildSelectionName and selectEndpoint turn
 * those codes back into a name or a record.
 */
package app.query;

import app.index.SelectionResolver;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.LinkedInfo;
import app.tree.MethodItem;
import app.tree.Token;
import app.tree.TypedItem;
import app.types.DescriptorTypes;
import app.view.AppFiles;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XString;
import naja.table.XStringBuilder;

public class TokenNameFormatter {
    /**
     * Scratch list used only by formatName. It is cleared at the start of each call, so every call
     * overwrites the tokens left by the previous one.
     */
    private static final ObjectList tokenBuffer;
    /**
     * Placed in array[0] by buildSelectionName when the record stored for a kind is missing or has
     * the wrong type.
     */
    private static final XString obsoleteToken;
    /**
     * The marker tokens here are interned once and compared by reference in the read passes. An
     * emit step must add these exact objects for a reader to treat them as markers rather than as
     * names.
     */
    private static final XString emptyParensToken;
    private static final XString anonClassToken;
    private static final XString staticInitToken;
    private static final XString instanceInitToken;
    private static final XString ellipsisToken;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    public static final int KIND_SIX = 6;
    public static final int KIND_SEVEN = 7;
    public static final int KIND_EIGHT = 8;
    private static final boolean TRACE_ENABLED = false;
    /**
     * These marks bracket the per-argument tokens written by the descriptor walker. Readers find
     * the arguments by scanning back from the close mark to the open mark.
     */
    private static final XString openParenToken;
    private static final XString closeParenToken;
    /**
     * One shared visitor. It writes into the list passed as the walk argument and keeps no
     * per-call state of its own.
     */
    private static final DescriptorTypes.DescriptorVisitor parameterWriter;

    static {
        tokenBuffer = new ObjectList(100);
        obsoleteToken = XString.intern("??obsolete??");
        emptyParensToken = XString.intern("()");
        anonClassToken = XString.intern("[anon_class]");
        staticInitToken = XString.intern("[static_initializer]");
        instanceInitToken = XString.intern("[instance_initializer]");
        ellipsisToken = XString.intern("…");
        openParenToken = XString.intern("(");
        closeParenToken = XString.intern(")");
        parameterWriter = new ParameterWriter();
    }

    /**
     * Returns the dotted name as a String. For example, the list [run, "()", Local, "…", Outer] is
     * read from index 4 down: "Outer", then the ellipsis pair gives "Outer…Local", then the "()"
     * pair gives "Outer…Local.run()".
     */
    public static final String formatName(Object objectIn) {
        tokenBuffer.clear();
        TokenNameFormatter.emitEndpoint(tokenBuffer, objectIn);
        String string = "";
        XString name = null;
        int bufferLength = tokenBuffer.size();
        int count = 0;
        // tokens are collected innermost first, so they are read back to front
        while (bufferLength-- > 0) {

            XString xString = (XString) tokenBuffer.get(bufferLength);

            // "()" marks a method whose name sits in the slot just before it. The pair is consumed
            // as one segment: the name followed by empty parentheses.
            if (xString == emptyParensToken) {
                --bufferLength;
                name = (XString) tokenBuffer.get(bufferLength);
                if (count == 0) {
                    string = new StringBuffer().append(string).append((Object) name).append((Object) emptyParensToken).toString();
                } else {
                    string = new StringBuffer().append(string).append(".").append((Object) name).append((Object) emptyParensToken).toString();
                }
            } else if (xString == closeParenToken) {
                --bufferLength;
                while ((name = (XString) tokenBuffer.get(bufferLength)) != openParenToken) {
                    --bufferLength;
                }
                --bufferLength;
                name = (XString) tokenBuffer.get(bufferLength);
                if (count == 0) {
                    string = new StringBuffer().append(string).append((Object) name).append((Object) emptyParensToken).toString();
                } else {
                    string = new StringBuffer().append(string).append(".").append((Object) name).append((Object) emptyParensToken).toString();
                }

            } else if (xString == ellipsisToken) {
                --bufferLength;
                name = (XString) tokenBuffer.get(bufferLength);
                string = new StringBuffer().append(string).append((Object) ellipsisToken).append((Object) name).toString();
            } else if (count != 0) {
                string = new StringBuffer().append(string).append(".").append((Object) xString).toString();
            } else {
                string = new StringBuffer().append(string).append((Object) xString).toString();
            }
            ++count;
        }
        return string;
    }

    /**
     * Writes the whole dotted name into the builder, with no split array.
     */
    private static final void appendTokens(final Object objectIn, final ObjectList objectList, final XStringBuilder stringBuffer) {
        appendTokensWithParts(null, objectIn, objectList, stringBuffer);
    }

    private static final int appendTokensWithParts(final CharString[] array, final Object objectIn, final ObjectList objectList, final XStringBuilder stringBuilder) {
        return appendTokensSplit(array, objectIn, objectList, stringBuilder, false);
    }

    /**
     * Uses the same back-to-front read as formatName, but writes into a builder. When array is
     * given, the last slot read (index 0, the endpoint itself) is kept apart: array[1] gets the
     * qualifier built so far, including its trailing dot or ellipsis, and array[0] gets the
     * endpoint's own text. Returns the depth reported by the emit pass.
     */
    private static final int appendTokensSplit(final CharString[] array, final Object objectIn, final ObjectList objectList, final XStringBuilder stringBuilder, boolean splitArguments) {
        final int emitEndpoint = emitEndpoint(objectList, objectIn);
        final XStringBuilder xStringBuilder = stringBuilder;
        XString name = null;
        int index = objectList.size();
        int count = 0;
        while (index-- > 0) {

            XString xString = (XString) objectList.get(index);
            if (xString == TokenNameFormatter.emptyParensToken) {
                --index;
                name = (XString) objectList.get(index);
                if (count != 0) {
                    xStringBuilder.append(".");
                }
                // At index 0 with an array, the qualifier and the endpoint are split, e.g.
                // "Outer.Inner." in slot 1 and "run()" in slot 0.
                if (index == 0 && array != null) {
                    array[1] = xStringBuilder.toCharString();
                    xStringBuilder.clear();
                    xStringBuilder.append(name);
                    xStringBuilder.append(TokenNameFormatter.emptyParensToken);
                    array[0] = xStringBuilder.toCharString();
                } else {
                    xStringBuilder.append(name);
                    xStringBuilder.append(TokenNameFormatter.emptyParensToken);
                }
            } else if (xString == TokenNameFormatter.closeParenToken) {
                --index;
                int argCount = 0;
                while (objectList.get(index) != TokenNameFormatter.openParenToken) {
                    --index;
                    ++argCount;
                }
                // The argument tokens sit in slots openIndex+1 through openIndex+argCount. They
                // are joined only when this method is the endpoint.
                int openIndex = index;
                --index;
                name = (XString) objectList.get(index);
                if (count != 0) {
                    xStringBuilder.append(".");
                }
                if (index == 0 && array != null) {
                    array[1] = xStringBuilder.toCharString();
                    xStringBuilder.clear();
                    // With splitArguments and at least five slots, the name, open mark, joined
                    // arguments and close mark go to slots 0, 2, 3 and 4. Slot 3 stays null when
                    // there are no arguments; for example, tokens "I", "S", "´" join to "IS´".
                    // Otherwise slot 0 gets name(args) as one string.
                    if (splitArguments && array.length >= 5) {
                        array[0] = name;
                        array[2] = TokenNameFormatter.openParenToken;
                        array[3] = null;
                        if (argCount > 0) {
                            for (int k = 0; k < argCount; ++k) {
                                xStringBuilder.append((XString) objectList.get(openIndex + 1 + k));
                            }
                            array[3] = xStringBuilder.toCharString();
                        }
                        array[4] = TokenNameFormatter.closeParenToken;
                    } else {
                        xStringBuilder.append(name);
                        xStringBuilder.append(TokenNameFormatter.openParenToken);
                        for (int k = 0; k < argCount; ++k) {
                            xStringBuilder.append((XString) objectList.get(openIndex + 1 + k));
                        }
                        xStringBuilder.append(TokenNameFormatter.closeParenToken);
                        array[0] = xStringBuilder.toCharString();
                    }
                } else {
                    // A method that is not the endpoint shows its name with empty parentheses
                    // only.
                    xStringBuilder.append(name);
                    xStringBuilder.append(TokenNameFormatter.emptyParensToken);
                }
            } else if (xString == TokenNameFormatter.ellipsisToken) {
                --index;
                name = (XString) objectList.get(index);
                xStringBuilder.append(TokenNameFormatter.ellipsisToken);
                // The ellipsis stays at the end of the qualifier in array[1], so the endpoint's
                // name follows it with no dot.
                if (index == 0 && array != null) {
                    array[1] = xStringBuilder.toCharString();
                    array[0] = name;
                } else {
                    xStringBuilder.append(name);
                }
            } else {
                if (count != 0) {
                    xStringBuilder.append(".");
                }
                if (index == 0 && array != null) {
                    array[1] = xStringBuilder.toCharString();
                    array[0] = xString;
                } else {
                    xStringBuilder.append(xString);
                }
            }
            ++count;
        }
        return emitEndpoint;
    }

    /**
     * Uses a fresh list and builder on each call, so unlike formatName it shares no buffer between
     * calls.
     */
    public static final CharString buildName(final Object o) {
        final ObjectList list = new ObjectList(15);
        final XStringBuilder xStringBuilder = new XStringBuilder(200);
        appendTokens(o, list, xStringBuilder);
        return xStringBuilder.toCharString();
    }

    public static final void emitTokens(final ObjectList list, final Token token) {
        emitTree(list, token);
    }

    /**
     * Unlike emitSignatureTokens, which stops at the first declaration, this climbs the whole
     * owner chain. It adds a token for every declaration it passes, innermost first, and returns
     * no depth.
     */
    private static void emitTree(final ObjectList list, Token token) {
        final int startSize = list.size();
        while (true) {
            if (token.isPrefixNode()) {
                if (token.isAnonClass()) {
                    list.add(TokenNameFormatter.anonClassToken);
                } else if (token.isStaticInitializer()) {
                    list.add(TokenNameFormatter.staticInitToken);
                } else if (!token.isInstanceInitializer()) {
                    // For a prefix node that is none of the three special cases, the findOwnerRoot
                    // links are followed to their end. The climb then continues from that last
                    // token's owner.
                    for (Token linked = token.findOwnerRoot(); linked != null; linked = linked.findOwnerRoot()) {
                        token = linked;
                    }
                    final int kind = token.getKind();
                    if (kind == 4) {
                        list.add(findNamedToken(token).getNextBar());
                    } else if (kind == 5) {
                        list.add(findNamedToken(token).getNextBar());
                    } else if (kind == 6) {
                        final Token namedToken = findNamedToken(token);
                        list.add(namedToken.getNextBar());
                        appendOpParameters(list, namedToken);
                    } else if (kind == 7) {
                        final Token namedToken = findNamedToken(token);
                        list.add(namedToken.getNextBar());
                        appendOpParameters(list, namedToken);
                    } else if (kind == 8) {
                        final Token namedToken = findNamedToken(token);
                        // A kind-8 token adds a name only when its named token is a package
                        // declaration. Any other kind-8 token adds nothing, and the climb goes on.
                        if (namedToken.isPackageDecl()) {
                            list.add(namedToken.getNextBar());
                        }
                    }
                } else {
                    list.add(TokenNameFormatter.instanceInitToken);
                }
            }
            final Token parent = token.getOwner();
            if (parent == null) {
                break;
            }
            token = parent;
        }
        // If the climb added nothing, the root's cache item supplies its alternate name, when
        // isVisible returns one.
        if (startSize == list.size()) {
            final CacheItem cacheItem2 = (CacheItem) token.isVisible();
            if (cacheItem2 != null) {
                list.add(cacheItem2.getAltName());
            }
        }
    }

    /**
     * A Token goes through the owner-chain climb. Any other object goes to emitObjectTokens, which
     * throws if the object is neither a ClassInfo nor an Item.
     */
    private static int emitEndpoint(final ObjectList objectList, final Object o) {
        if (o instanceof Token) {
            return emitSignatureTokens(objectList, (Token) o);
        }
        return emitObjectTokens(objectList, o);
    }

    /**
     * Returns the depth of the class enclosing the first declaration found. Returns -1 when no
     * declaration is reached or its owner gives no class.
     */
    private static int emitSignatureTokens(final ObjectList t, final Token token) {
        int depth = -1;
        if (token == null) {
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& called with a null realToken");
            return depth;
        }
        t.size();
        Token declaration = null;
        boolean classEmitted = false;
        Token parent;
        Token token2 = token;
        // Climbs owners until the first prefix node that counts as a declaration. classEmitted
        // records that the declaration is itself a class (anonymous, kind 4 or kind 5), so its
        // class name is not added a second time below.
        do {
            if (token2.isPrefixNode()) {
                if (token2.isAnonClass()) {
                    t.add(TokenNameFormatter.anonClassToken);
                    declaration = token2;
                    classEmitted = true;
                } else if (token2.isStaticInitializer()) {
                    t.add(TokenNameFormatter.staticInitToken);
                    declaration = token2;
                } else if (!token2.isInstanceInitializer()) {
                    for (Token linked = token2.findOwnerRoot(); linked != null; linked = linked.findOwnerRoot()) {
                        token2 = linked;
                    }
                    final int kind = token2.getKind();
                    if (kind == 4) {
                        declaration = findNamedToken(token2);
                        t.add(declaration.getNextBar());
                        classEmitted = true;
                    } else if (kind == 5) {
                        declaration = findNamedToken(token2);
                        t.add(declaration.getNextBar());
                        classEmitted = true;
                    } else if (kind == 6) {
                        declaration = findNamedToken(token2);
                        t.add(declaration.getNextBar());
                        appendOpParameters(t, declaration);
                    } else if (kind == 7) {
                        declaration = findNamedToken(token2);
                        t.add(declaration.getNextBar());
                        appendOpParameters(t, declaration);
                    } else if (kind == 8) {
                        final Token namedToken = findNamedToken(token2);
                        if (namedToken.isPackageDecl()) {
                            declaration = namedToken;
                            t.add(namedToken.getNextBar());
                        }
                    }
                } else {
                    t.add(TokenNameFormatter.instanceInitToken);
                    declaration = token2;
                }
            }
            // The climb ends at the first declaration or at the root, whichever comes first.
            if (declaration != null || (parent = token2.getOwner()) == null) {
                break;
            }
            token2 = parent;
        } while (declaration == null);
        // If the whole chain has no declaration, the name is only the cache item's alternate name,
        // and depth stays -1.
        if (declaration == null) {
            final CacheItem cacheItem = (CacheItem) token2.isVisible();
            if (cacheItem != null) {
                t.add(cacheItem.getAltName());
            }
        } else {
            // markLast on the declaration's owner gives the enclosing class. For a non-class
            // declaration, that class's simple name, or the anon mark, is added here.
            Token outer = declaration.getOwner();
            ClassInfo classInfo = null;
            if (outer != null) {
                classInfo = outer.markLast();
            }
            if (classInfo != null) {
                depth = classInfo.depth;
            }
            if (outer != null && !classEmitted && classInfo != null) {
                if (classInfo.simpleName == null) {
                    t.add(TokenNameFormatter.anonClassToken);
                } else {
                    t.add(classInfo.simpleName);
                }
                outer = outer.getOwner();
            }
            int skipped = 0;
            ClassInfo enclosing = null;
            // Levels whose class has no qualified name are passed over and counted. A skipped
            // level later shows as an ellipsis, e.g. a method in a class nested inside a block
            // gives [run, "()", Local, "…", Outer].
            for (; outer != null && ((enclosing = outer.markLast()) == null || enclosing.qualifiedName == null); outer = outer.getOwner()) {
                ++skipped;
            }
            if (outer != null && enclosing != null && enclosing.qualifiedName != null) {
                if (skipped > 0) {
                    t.add(TokenNameFormatter.ellipsisToken);
                }
                // Starting from the first class with a qualified name, its simple name and the
                // names of its enclosing classes are added, innermost first.
                for (; enclosing != null; enclosing = enclosing.getEnclosingClass()) {
                    t.add(enclosing.simpleName);
                }
                return depth;
            }
        }
        return depth;
    }

    /**
     * Climbs findOwner links until a token for which isKindOneToNine holds. Returns null if the
     * chain ends first.
     */
    private static Token findNamedToken(Token outer) {
        while (outer != null && !outer.isKindOneToNine()) {
            outer = outer.findOwner();
        }
        return outer;
    }

    /**
     * Climbs findOwner links until a token for which hasItemRole holds. Returns null if the chain
     * ends first.
     */
    private static Token findPrimaryToken(Token outer) {
        while (outer != null && !outer.hasItemRole()) {
            outer = outer.findOwner();
        }
        return outer;
    }

    /**
     * Overload that fills a Selection instead of a token list.
     */
    public static void emitEndpoint(final Selection selection, final Object o) {
        if (o instanceof Token) {
            visitToken(selection, (Token) o);
        } else {
            visitEndpointObject(selection, o);
        }
    }

    /**
     * Performs the same climb as emitSignatureTokens, but records only the first declaration, as a
     * kind code and a row. Reaching the root without a declaration sets kind 1 with value -1.
     */
    static void visitToken(final Selection selection, Token token) {
        while (true) {
            if (token.isPrefixNode()) {
                if (token.isAnonClass()) {
                    selection.setPlainToken(token);
                    return;
                }
                if (token.isStaticInitializer()) {
                    selection.setTypedNext(token);
                    return;
                }
                if (token.isInstanceInitializer()) {
                    selection.setTypedNextAlt(token);
                    return;
                }
                Token linked = token.findOwnerRoot();
                while (linked != null) {
                    token = linked;
                    linked = linked.findOwnerRoot();
                }
                final int kind = token.getKind();
                if (kind == 4) {
                    selection.setEnclosingPrimary(token);
                    return;
                }
                if (kind == 5) {
                    selection.setEnclosingPrimaryAlt(token);
                    return;
                }
                if (kind == 6) {
                    selection.setDeclaredTarget(token);
                    return;
                }
                if (kind == 7) {
                    selection.setDeclaredMember(token);
                    return;
                }
                // A kind-8 token that is not a package declaration is passed over, and the climb
                // continues.
                if (kind == 8 && findNamedToken(token).isPackageDecl()) {
                    selection.setDeclaredField(token);
                    return;
                }
            }
            final Token parent = token.getOwner();
            if (parent == null) {
                selection.setTerminal();
                return;
            }
            token = parent;
        }
    }

    /**
     * A null argument leaves the selection at kind 0 after the message, so resolveSelection
     * returns null.
     */
    private static void visitEndpointObject(final Selection selection, final Object o) {
        if (o == null) {
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& called with a null tycomefi");
            return;
        }
        final Object endpoint = o;
        if (endpoint instanceof ClassInfo) {
            selection.setNamedEndpoint((ClassInfo) endpoint);
        } else {
            if (!(endpoint instanceof Item)) {
                throw new RuntimeException("unknown endpoint: " + endpoint);
            }
            selection.setInterfaceEndpoint((Item) endpoint);
        }
    }

    /**
     * Resets the selection, then fills it. Kind 0 afterwards means no setter recorded anything: a
     * null endpoint, an initializer with no class owner, or an item of another subtype. In that
     * case the resolver is not called.
     */
    public static SelectionResolver.Result resolveSelection(final Object context, final SelectionResolver resolver, final Object endpoint, final int start, final int end, final Selection selection) {
        emitEndpoint(selection.reset(), endpoint);
        if (selection.kind == 0) {
            return null;
        }
        return resolver.resolve(context, start, end, selection.value, selection.kind);
    }

    /**
     * Fills a five-slot name array for a selection kind and returns a depth, an index, or -1. The
     * array needs at least five slots, because all five are cleared first. Kind 1 puts the cache
     * item's altName in slot 0, and kind 8 puts it in slot 1. Kinds 2 to 7 look up the record
     * stored at index.
     */
    public static int buildSelectionName(final CharString[] array, final CacheItem cacheItem, final int index, final int kind, final ObjectList objectList, final XStringBuilder xStringBuilder) {
        array[0] = null;
        array[1] = null;
        array[2] = null;
        array[3] = null;
        array[4] = null;
        if (kind == 1) {
            array[0] = cacheItem.altName;
            return -1;
        }
        if (kind == 8) {
            array[0] = null;
            array[1] = cacheItem.altName;
            return -1;
        }
        final Object byKind = cacheItem.findByKind(index);
        // The name is obsolete when the record is missing or has a mismatched type: kinds 2 to 4
        // require a ClassInfo, 5 a MethodItem, 6 a TypedItem and 7 a FieldItem.
        if (byKind == null || (kind == 2 && !(byKind instanceof ClassInfo)) || (kind == 3 && !(byKind instanceof ClassInfo)) || (kind == 4 && !(byKind instanceof ClassInfo)) || (kind == 5 && !(byKind instanceof MethodItem)) || (kind == 6 && !(byKind instanceof TypedItem)) || (kind == 7 && !(byKind instanceof FieldItem))) {
            array[0] = TokenNameFormatter.obsoleteToken;
            return -1;
        }
        objectList.clear();
        xStringBuilder.clear();
        // Class, method and field kinds get the split form, with arguments in slots 2 to 4.
        if (kind == 2 || kind == 5 || kind == 6 || kind == 7) {
            return appendTokensSplit(array, byKind, objectList, xStringBuilder, true);
        }
        // For an initializer, the class's full name plus a dot becomes the qualifier, and the
        // initializer mark becomes the name, e.g. "Outer.Inner." and "[static_initializer]". The
        // index itself is returned, not a depth.
        if (kind == 3) {
            appendTokens(byKind, objectList, xStringBuilder);
            xStringBuilder.append(".");
            array[1] = xStringBuilder.toCharString();
            array[0] = TokenNameFormatter.staticInitToken;
            return index;
        }
        if (kind == 4) {
            appendTokens(byKind, objectList, xStringBuilder);
            xStringBuilder.append(".");
            array[1] = xStringBuilder.toCharString();
            array[0] = TokenNameFormatter.instanceInitToken;
            return index;
        }
        // Reached only for a kind outside 1 to 8 whose record was found.
        throw new RuntimeException("shouldn't get here");
    }

    /**
     * Applies the same lookup and type checks as buildSelectionName, but returns the record
     * instead of a name. Returns null when the record is missing or mismatched, and for any kind
     * outside 1 to 7 (kind 8 included) once a record is found.
     */
    public static Object selectEndpoint(final CacheItem cacheItem, final int index, final int kind) {
        if (kind == 1) {
            return cacheItem;
        }
        final Object byKind = cacheItem.findByKind(index);
        if (byKind == null || (kind == 2 && !(byKind instanceof ClassInfo)) || (kind == 3 && !(byKind instanceof ClassInfo)) || (kind == 4 && !(byKind instanceof ClassInfo)) || (kind == 5 && !(byKind instanceof MethodItem)) || (kind == 6 && !(byKind instanceof TypedItem)) || (kind == 7 && !(byKind instanceof FieldItem))) {
            return null;
        }
        if (kind == 2 || kind == 5 || kind == 6 || kind == 7) {
            return byKind;
        }
        if (kind == 3) {
            return byKind;
        }
        if (kind == 4) {
            return byKind;
        }
        return null;
    }

    private static void emitNamedEndpoint(final ObjectList objectList, final ClassInfo classInfo) {
        emitObjectTokens(objectList, classInfo);
    }

    private static void emitInterfaceEndpoint(final ObjectList objectList, final Item item) {
        emitObjectTokens(objectList, item);
    }

    /**
     * Emit pass for records. It adds the record's own name, then its enclosing class, then the
     * skipped levels and the qualified class chain, innermost first. Returns the depth of the
     * class reached after the record, or -1; for a ClassInfo input this is its parent's depth, not
     * its own.
     */
    private static int emitObjectTokens(final ObjectList objectList, final Object o) {
        final int n = -1;
        if (o == null) {
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& called with a null tycomefi");
            return n;
        }
        boolean classEmitted = false;
        Object current = o;
        if (current instanceof ClassInfo) {
            final ClassInfo classInfo = (ClassInfo) current;
            if (classInfo.simpleName == null) {
                objectList.add(TokenNameFormatter.anonClassToken);
            } else {
                objectList.add(classInfo.simpleName);
            }
            current = classInfo.parent;
            classEmitted = true;
        } else {
            if (!(current instanceof Item)) {
                throw new RuntimeException("unknown endpoint: " + current);
            }
            final Item item = (Item) current;
            // Methods and typed items get their argument tokens between the open and close marks.
            // Other items get their name alone.
            objectList.add(item.nameValue);
            if (item instanceof MethodItem) {
                emitLabelParams(objectList, (MethodItem) item);
            } else if (item instanceof TypedItem) {
                emitJumpParams(objectList, (TypedItem) item);
            }
            current = item.item;
        }
        int depth = n;
        if (current instanceof ClassInfo) {
            depth = ((ClassInfo) current).depth;
        }
        if (current instanceof ClassInfo && !classEmitted) {
            final XString simpleName = ((ClassInfo) current).simpleName;
            if (simpleName == null) {
                objectList.add(TokenNameFormatter.anonClassToken);
            } else {
                objectList.add(simpleName);
            }
            current = ((ClassInfo) current).parent;
        }
        int skipped = 0;
        // Climbs LinkedInfo parents while the node is neither a cache item nor a class with a
        // qualified name. Reaching null or a cache item ends the name without a class chain.
        while (current != null && !(current instanceof CacheItem) && (!(current instanceof ClassInfo) || ((ClassInfo) current).qualifiedName == null)) {
            current = ((LinkedInfo) current).parent;
            ++skipped;
        }
        // The loop can stop on a non-null, non-cache node only when that node is a ClassInfo with
        // a qualified name.
        if (current != null && !(current instanceof CacheItem)) {
            final ClassInfo classInfo2 = (ClassInfo) current;
            if (classInfo2.qualifiedName != null) {
                if (skipped > 0) {
                    objectList.add(TokenNameFormatter.ellipsisToken);
                }
                for (ClassInfo enclosing = classInfo2; enclosing != null; enclosing = enclosing.getEnclosingClass()) {
                    objectList.add(enclosing.simpleName);
                }
                return depth;
            }
        }
        return depth;
    }

    /**
     * Argument tokens come from the method's parameterType. emitJumpParams builds the same shape
     * from a typed item's descriptor.
     */
    private static final void emitLabelParams(final ObjectList objectList, final MethodItem methodItem) {
        objectList.add(TokenNameFormatter.openParenToken);
        DescriptorTypes.walkArguments(methodItem.parameterType, parameterWriter, objectList);
        objectList.add(TokenNameFormatter.closeParenToken);
    }

    private static final void emitJumpParams(final ObjectList objectList, final TypedItem typedItem) {
        objectList.add(TokenNameFormatter.openParenToken);
        DescriptorTypes.walkArguments(typedItem.descriptor, parameterWriter, objectList);
        objectList.add(TokenNameFormatter.closeParenToken);
    }

    /**
     * For example, argument tokens "I", "S", "´" give "(IS´)". A null descriptor gives "()"
     * without walking anything.
     */
    public static final String toParenthesizedString(final XString s) {
        if (s == null) {
            return "()";
        }
        final ObjectList list = new ObjectList(20);
        DescriptorTypes.walkArguments(s, parameterWriter, list);
        final StringBuffer sb = new StringBuffer(100);
        sb.append("(");
        for (int i = 0; i < list.size(); ++i) {
            sb.append(((XString) list.get(i)).toString());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * The token path adds only empty parentheses for a method. Names built from tokens therefore
     * never carry argument letters, unlike names built from records.
     */
    private static final void appendOpParameters(final ObjectList list, final Token token) {
        if (AppFiles.debug) {
            System.out.println("usescalssification._addOpParametersCp ... implement this");
        }
        list.add(TokenNameFormatter.emptyParensToken);
    }

    /**
     * Package-level wrappers that let Selection reach the private climbs.
     */
    static Token primaryOf(final Token token) {
        return findPrimaryToken(token);
    }

    static Token namedOf(final Token token) {
        return findNamedToken(token);
    }

    /**
     * Holds the result of visitToken or visitEndpointObject. kind is a code from 1 to 7 matching
     * buildSelectionName's kinds, or 0 when nothing was recorded. value is a row from clearRow, a
     * class depth, or a line number. The object is reused across calls through reset.
     */
    public static class Selection {
        public static final int NONE = 0;
        public int kind;
        public int value;

        public Selection() {
            this.kind = 0;
            this.value = 0;
        }

        public final Selection reset() {
            this.kind = 0;
            this.value = 0;
            return this;
        }

        public void setPlainToken(final Token token) {
            this.kind = 2;
            this.value = token.clearRow();
        }

        /**
         * A static initializer records kind 3 with its owner's row. If the owner is missing or
         * markLast gives no class, only a message is printed, and the selection keeps its previous
         * contents.
         */
        public void setTypedNext(final Token token) {
            final Token parent = token.getOwner();
            if (parent == null || parent.markLast() == null) {
                System.out.println("BUG 83bdka mxc 1111");
                return;
            }
            this.kind = 3;
            this.value = parent.clearRow();
        }

        public void setTypedNextAlt(final Token token) {
            final Token parent = token.getOwner();
            if (parent == null || parent.markLast() == null) {
                System.out.println("BUG 83bdka mxc 2222");
                return;
            }
            this.kind = 4;
            this.value = parent.clearRow();
        }

        /**
         * Token kinds 4 and 5 both record selection kind 2, using the row of the nearest owner
         * with an item role.
         */
        public void setEnclosingPrimary(final Token token) {
            final Token primaryOf = TokenNameFormatter.primaryOf(token);
            this.kind = 2;
            this.value = primaryOf.clearRow();
        }

        public void setEnclosingPrimaryAlt(final Token token) {
            final Token primaryOf = TokenNameFormatter.primaryOf(token);
            this.kind = 2;
            this.value = primaryOf.clearRow();
        }

        public void setDeclaredTarget(final Token token) {
            final Token namedOf = TokenNameFormatter.namedOf(token);
            this.kind = 5;
            this.value = namedOf.clearRow();
        }

        public void setDeclaredMember(final Token token) {
            final Token namedOf = TokenNameFormatter.namedOf(token);
            this.kind = 6;
            this.value = namedOf.clearRow();
        }

        public void setDeclaredField(final Token token) {
            final Token namedOf = TokenNameFormatter.namedOf(token);
            this.kind = 7;
            this.value = namedOf.clearRow();
        }

        public void setTerminal() {
            this.kind = 1;
            this.value = -1;
        }

        /**
         * For a class record, value holds the class depth rather than a row.
         */
        public void setNamedEndpoint(final ClassInfo classInfo) {
            this.kind = 2;
            this.value = classInfo.depth;
        }

        /**
         * A method records kind 5, a typed item 6 and a field 7, each with the item's line number.
         * Any other subtype prints a message and leaves the selection unchanged.
         */
        public void setInterfaceEndpoint(final Item item) {
            if (item instanceof MethodItem) {
                this.kind = 5;
            } else if (item instanceof TypedItem) {
                this.kind = 6;
            } else {
                if (!(item instanceof FieldItem)) {
                    System.out.println("BUG 83bdka mxc 3333, unknwon subtype: " + item);
                    return;
                }
                this.kind = 7;
            }
            this.value = item.lineNo;
        }
    }

    /**
     * Writes the first descriptor character of each argument, followed by one accent per array dimension.
     */
    private static final class ParameterWriter extends DescriptorTypes.DescriptorVisitor {
        private static final XString accentName;

        static {
            accentName = XString.intern("´");
        }

        @Override
        public void visitPrimitive(final Object obj, final XString descriptor, final int dimensions) {
            final ObjectList list = (ObjectList) obj;
            // Adds one letter per argument: the first character of the primitive's descriptor.
            list.add(XString.internChars(descriptor.chars, 0, 1));
            // The empty-body loop adds one accent per array dimension, so two dimensions give
            // "I´´". Zero or negative dimensions add none.
            for (int j = dimensions; j-- > 0; list.add(ParameterWriter.accentName)) {
            }
        }

        @Override
        public void visitObject(final Object obj, final XString descriptor, final int start, final int end, final int separator, final int dimensions) {
            final ObjectList list = (ObjectList) obj;
            // The letter is taken just after the separator, or at start when separator is -1.
            list.add(XString.internFromRange(descriptor, (separator == -1) ? start : (separator + 1), 1));
            for (int j = dimensions; j-- > 0; list.add(ParameterWriter.accentName)) {
            }
        }
    }
}
