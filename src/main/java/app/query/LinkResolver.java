/*
 * Searches a MarkedTree for declarations whose names match a parsed link target and reports each
 * hit to a ResolveListener. parseLinkTarget splits the target into qualifiers, a name, parameters
 * and a member tail. resolveWith copies these parts into fields that every visit method reads, so
 * they hold only for the current walk. The walk covers the TreeNode hierarchy from rootMark, then
 * each child's ItemLink tree with its CacheItem slots and their ClassInfo nodes, methods and
 * fields. Every name test goes through matchesMode and every filter through matches, and
 * isCancelled is polled between nodes to stop early.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.IndexedFile;
import app.tree.Item;
import app.tree.ItemLink;
import app.tree.LinkedInfo;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.TreeNode;
import java.util.StringTokenizer;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XString;

/**
 * Walks a tree and reports every declaration whose name matches a link target
 * (a name with optional qualifiers, parameters and member part) to a listener.
 */
public final class LinkResolver extends Object {

    /**
     * Used both as the StringTokenizer delimiter set and by containsChar to tell delimiter tokens
     * from words, so changing it changes how every link target is split.
     */
    public final static char[] separators = new char[] { ' ', '.'};
    private final static int MODE_ENDS_WITH   = 1;
    private final static int MODE_STARTS_WITH = 2;
    private final static int MODE_EQUALS      = 3;
    private final static int MODE_CONTAINS    = 4;
    /**
     * resolveWith sets this to MODE_CONTAINS before any visit; matchesMode throws for any value
     * other than the four mode constants, including this starting one.
     */
    private int mode = -7777;
    public final ResolveListener listener;
    /**
     * The fields below are reset by each resolve call and read by all the visit methods, so
     * overlapping resolves on one instance would mix their targets.
     */
    private CharString currentName;
    /**
     * Null when the link had no qualifiers, which makes matchesQualifier accept every declaration.
     */
    private ObjectList qualifiers;
    /**
     * Null when no words followed the name; matchesParameters then accepts everything.
     */
    private ObjectList parameters;
    private CharString memberName;
    private int depth;

    public LinkResolver(ResolveListener listener) {
        this.listener = listener;
    }

    public final void resolve(MarkedTree root, CharString linkTarget) {
        resolveWith(root, linkTarget);
    }

    private void resolveWith(MarkedTree root, CharString linkTarget) {
        boolean empty = (linkTarget == null || linkTarget.length() == 0);
        ResolveResult target = new ResolveResult();
        // Parsing fills target through ResolveResult.set; for a null or empty link all four parts
        // stay null, so the walk below is skipped but both listener calls still happen.
        parseLinkTarget(linkTarget, target);
        this.qualifiers = target.qualifiers;
        this.currentName = target.name;
        this.parameters = target.parameters;
        this.memberName = target.member;
        mode = MODE_CONTAINS;
        if (listener != null) listener.beforeResolve(root, target.name);

        // Both the TreeNode walk and the per-child ItemLink walks need a parsed name; afterResolve
        // is called whether they ran, finished or were cancelled.
        if (root != null && target.name != null) {
            visitMethodDecl(root.rootMark);
            IndexedFile[] ddirs = root.getChildren();
            if (ddirs != null) {
                for (int i = 0; i < ddirs.length; i++) {
                    visitTypeDecl(ddirs[i].rootDir);
                    if (listener != null && listener.isCancelled()) break;
                }
            }
        }

        if (listener != null) listener.afterResolve(root, target.name);
    }

    /**
     * Linear scan in which a null array contains nothing; parseLinkTarget uses it to decide
     * whether a one-character token is a delimiter.
     */
    public static final boolean containsChar(char[] separators, char ch) {
        if (separators == null) return false;
        for (int i = 0; i < separators.length; i++) {
            if (separators[i] == ch) return true;
        }
        return false;
    }

    /**
     * Pre-order walk over TreeNodes: the node is tested first, then its named children, then its
     * anonymous children, returning as soon as the listener reports cancellation.
     */
    private void visitMethodDecl(TreeNode paknode) {
        if (listener != null && listener.isCancelled()) return;
        XString name = paknode.getName();
        // The root itself and owned nodes with a reference count of zero are not tested, though
        // their children still are.
        if (!paknode.isRoot() && !(paknode.hasOwner() && paknode.getRefCount() == 0)) {
            if (name != null && matchesMode(name, currentName, mode)) {
                // With neither qualifiers nor parameters any name hit is reported; otherwise only
                // owner-less nodes can pass, with the handle as qualified name and the node name
                // as simple name, and parameters are looked for in the handle alone because the
                // member argument is null.
                if ((qualifiers == null && parameters == null) ||
                    ((!paknode.hasOwner() && !paknode.isRoot()) &&
                      matches(qualifiers, parameters, paknode.handle, paknode.name, null))) {
                    if (listener != null) listener.onMethodMatch(paknode);
                }
            }
        }
        ObjectList namedKids = paknode.namedChildren;
        int type = namedKids == null ? 0 : namedKids.size();
        for (int i = 0; i < type; i++) {
            TreeNode kid = (TreeNode)namedKids.get(i);
            visitMethodDecl(kid);
            if (listener != null && listener.isCancelled()) return;
        }
        ObjectList kids = paknode.anonChildren;
        int kidCount = kids == null ? 0 : kids.size();
        for (int j = 0; j < kidCount; j++) {
            TreeNode kid = (TreeNode)kids.get(j);
            visitMethodDecl(kid);
            if (listener != null && listener.isCancelled()) return;
        }
    }

    /**
     * Reports each ItemLink before testing it, then tests its prefix, then walks its slots through
     * firstSlot and getNext2, then its child links through firstChild and getSibling, depth first.
     */
    private void visitTypeDecl(ItemLink pkg) {
        if (listener != null) listener.onTypeVisit(pkg);
        if (listener != null && listener.isCancelled()) return;
        // Only the name is compared here; qualifiers and parameters do not filter type matches.
        if (pkg.prefix != null && matchesMode(pkg.prefix, currentName, mode)) {
            if (listener != null) listener.onTypeMatch(pkg);
        }
        CacheItem db = pkg.firstSlot();
        while (db != null) {
            visitDocBlock(db);
            if (listener != null && listener.isCancelled()) return;
            db = db.getNext2();
        }
        for (ItemLink childPkg = pkg.firstChild(); childPkg != null; childPkg = childPkg.getSibling()) {
            visitTypeDecl(childPkg);
            if (listener != null && listener.isCancelled()) return;
        }
    }

    /**
     * For one slot: onDocVisit, a name-only test of the slot's alternate name, every class in its
     * child chain through visitNode, then visitBlockEnd.
     */
    private void visitDocBlock(CacheItem db) {
        if (listener != null) listener.onDocVisit(db);
        if (listener != null && listener.isCancelled()) return;
        if (db.getAltName() != null && matchesMode(db.getAltName(), currentName, mode)) {
            if (listener != null) listener.onDocMatch(db);
        }
        ClassInfo cc = db.getChildren();
        // visitNode does not poll isCancelled, so a cancel is seen only after this slot returns to
        // visitTypeDecl.
        while (cc != null) {
            visitNode(cc);
            // Classes are walked through the next-sibling chain, newest first, starting from the
            // block's children.
            cc = (ClassInfo) cc.getNextSibling();
        }
        visitBlockEnd(db);
    }

    private void visitBlockEnd(CacheItem db) {
    }

    /**
     * For a ClassInfo, tests the class, its method chain and its field chain, each followed
     * through getOwner, then recurses into every child LinkedInfo whatever its type; only
     * ClassInfo nodes are tested.
     */
    private void visitNode(LinkedInfo node) {
        if (node instanceof ClassInfo) {
            ClassInfo cc = (ClassInfo) node;
            // Check the class itself
            if (!cc.isAnonymousClass() && !cc.isSpecialArray()) {
                // The class test passes the simple name to the qualifier check, so qualifiers meet
                // only the package part; for "java.util.List" they are compared with "java.util".
                if (cc.simpleName != null && matchesMode(cc.simpleName, currentName, mode)) {
                    if (matches(qualifiers, parameters, cc.qualifiedName, cc.simpleName, null)) {
                        if (listener != null) listener.onCommentMatch(cc);
                    }
                }
            }
            // Constructors are walked, but no match is reported for them
            if (!cc.isAnonymousClass() && !cc.isSpecialArray()) {
                if (cc.simpleName != null && matchesMode(cc.simpleName, currentName, mode)) {
                    Item md = cc.constructors;
                    while (md != null) {
                        md = md.getOwner();
                    }
                }
            }
            // For each method that matches the name.
            Item md = cc.methods;
            while (md != null) {
                boolean match = md.nameValue != null && matchesMode(md.nameValue, currentName, mode);
                if (match) {
                    // Methods are tested even in anonymous and special array classes; with a null
                    // simple name the qualifiers are compared with every segment of the class
                    // name, the class itself included, and parameters may occur in the class name
                    // or the method name.
                    if (matches(qualifiers, parameters, cc.qualifiedName, null, md.nameValue)) {
                        // Every item on the method chain is cast to MethodItem here, so that chain
                        // must hold only MethodItems.
                        if (listener != null) listener.onLinkMatch((MethodItem)md);
                    }
                }
                md = md.getOwner();
            }
            // For each field that matches the name.
            Item fd = cc.fields;
            while (fd != null) {
                if (fd.nameValue != null && matchesMode(fd.nameValue, currentName, mode)) {
                    if (matches(qualifiers, parameters, cc.qualifiedName, null, fd.nameValue)) {
                        if (listener != null) listener.onRefMatch((FieldItem)fd);
                    }
                }
                fd = fd.getOwner();
            }
        }
        // Starts from the first child and then follows next siblings.
        LinkedInfo kid = node.getFirstChild();
        while (kid != null) {
            visitNode(kid);
            kid = kid.getNextSibling();
        }
    }

    /**
     * All four tests ignore case and fail on a null text; in MODE_CONTAINS, the mode every resolve
     * uses, "Get" matches both "getValue" and "widget".
     */
    private static boolean matchesMode(XString text, CharString decl, int mode) {
        if (mode == MODE_CONTAINS) {
            return text != null && text.indexOfIgnoreCase(decl) != -1;
        }
        if (mode == MODE_STARTS_WITH) {
            return text != null && text.startsWithIgnoreCase(decl);
        }
        if (mode == MODE_ENDS_WITH) {
            return text != null && text.endsWithIgnoreCase(decl);
        }
        if (mode == MODE_EQUALS) {
            return text != null && text.equalsIgnoreCase(decl);
        }
        throw new RuntimeException();
    }

    /*
     * Matches the qualifiers of a link, last one first, against the dot
     * separated parts of the qualified name that precede the simple name.
     */
    private static boolean matchesQualifier(ObjectList list, CharString qualifiedName,
                                            CharString simpleName) {
        if (list == null) return true;  // match all
        if (qualifiedName == null || qualifiedName == simpleName) return false;  // match nothing

        // name marks the end of the part still to be matched; "java.util.List" with simple name
        // "List" gives 14 - 5 = 9, the end of "java.util".
        int name = qualifiedName.length();

        if (simpleName != null) {
            // strip the trailing simple name and its dot
            name -= (simpleName.length() + 1);
        }

        // Qualifiers are used from the last one back, each compared with the segment that ends at
        // name.
        int startOffset = list.size() - 1;
        while (true) {
            // lastDotPos + 1 is taken as the start of that segment; an empty segment fails the
            // match.
            int lastDotPos = qualifiedName.lastIndexOfFrom('.', name - 1);
            int nextName = lastDotPos + 1;
            if (nextName == name) return false;
            CharString lastName = (CharString) list.get(startOffset);
            // The qualifier must be found, ignoring case, starting at or after the segment start
            // and before its end, so it may be only part of the segment; "util" is found at 5 in
            // "java.util.List", inside 5 to 9.
            int matchPos = qualifiedName.indexOfIgnoreCase(lastName, nextName);
            if (matchPos == -1 || matchPos >= name) return false;
            // The loop ends at the first segment or the first qualifier; if segments run out while
            // qualifiers remain, startOffset stays above zero and the match fails, as qualifiers
            // [a, b, c] do against "b.c.X".
            if (nextName == 0) break;
            if (startOffset == 0) break;
            startOffset--;
            name = lastDotPos;
        }
        // If matching with the whole list, then we have a successful match
        return startOffset == 0;
    }

    /**
     * Every link parameter must occur, ignoring case, in at least one of the two names; a null
     * name is left out, and with both null nothing matches. Parameter "util" passes against
     * "java.util.List" even when the member name is null.
     */
    private static boolean matchesParameters(ObjectList linkParametersList,
                                             CharString qualifierClassName,
                                             CharString declaringClassName) {
        if (linkParametersList == null) return true;
        if (qualifierClassName == null && declaringClassName == null) return false;
        for (int i = 0; i < linkParametersList.size(); i++) {
            CharString linkParam = (CharString) linkParametersList.get(i);
            if (qualifierClassName == null) {
                if (declaringClassName.indexOfIgnoreCase(linkParam) == -1) return false;
            }
            else if (declaringClassName == null) {
                if (qualifierClassName.indexOfIgnoreCase(linkParam) == -1) return false;
            }
            else {
                if (qualifierClassName.indexOfIgnoreCase(linkParam) == -1 &&
                    declaringClassName.indexOfIgnoreCase(linkParam) == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Matches the qualifiers against the qualified class name and the
     * parameters against the qualified class name or the member name.
     */
    private static boolean matches(ObjectList qualifiers,
                                   ObjectList parameters,
                                   CharString qualifiedClassName,
                                   CharString nameCa,
                                   CharString linkMethod) {
        // Both checks must pass; nameCa decides how much of the qualified name the qualifiers see,
        // and linkMethod is the second name in which parameters may be found.
        return matchesQualifier(qualifiers, qualifiedClassName, nameCa) &&
               matchesParameters(parameters, qualifiedClassName, linkMethod);
    }

    /**
     * Splits the link into words and delimiters, feeds them to result's hooks as they are met,
     * then calls result.set with the final parts. Words before the first space form the dotted
     * name: the last is the name and earlier ones become qualifiers. Words after that space become
     * parameters, and a dot after it ends parsing with the rest as member. "java.util.List add"
     * gives qualifiers [java, util], name List, parameters [add] and no member.
     */
    public static final void parseLinkTarget(CharString name, ResolveResult result) {
        boolean empty = (name == null || name.length() == 0);
        ObjectList qualifiers = new ObjectList(10);
        CharString qualifierName = null;
        ObjectList parameters = new ObjectList(10);
        CharString member = null;
        String prevToken = null;
        boolean senseToken = true;
        boolean afterName = false;
        if (!empty) {
            int pos = 0;
            char[] isep = separators;
            String qsep = new String(isep);
            // The true flag makes the tokenizer return each space and dot as a token of its own,
            // which the separator branch below depends on.
            StringTokenizer sts = new StringTokenizer(name.toString(), qsep, true);
            while (sts.hasMoreTokens()) {
                String currentToken = sts.nextToken();
                // pos counts the characters consumed so far, this token included, so it is the
                // index just after the token.
                pos += currentToken.length();
                // Ignore whitespace at the beginning only
                if (senseToken && (currentToken.length() == 1 &&
                        Character.isWhitespace(currentToken.charAt(0)))) {
                    if (result != null) result.onSeparator(' ');
                    continue;
                }
                // We now found a token other than whitespace
                senseToken = false;
                // Now find out what kind of token it is
                if (currentToken.length() == 1 &&
                        containsChar(isep, currentToken.charAt(0))) {
                    // The token is one of the separators specified
                    char separator = currentToken.charAt(0);
                    // The first space ends the name part
                    if (!afterName && separator == ' ') {
                        afterName = true;
                        qualifierName = CharString.fromString(prevToken);
                    }
                    boolean memberOfMethod = afterName && separator == '.';
                    if (memberOfMethod) {
                        // A '.' after the name part: the rest of the string is the member
                        member = CharString.substring(name, pos - 1, name.length() - pos + 1);
                        if (result != null) result.onTail(member);
                        break;
                    }
                    else if (!memberOfMethod && result != null) {
                        result.onSeparator(separator);
                    }
                }
                else {
                    // We found a word token
                    if (afterName) {
                        CharString parameter = CharString.fromString(currentToken);
                        parameters.add(parameter);
                        if (result != null) result.onQualifier(parameter);
                    }
                    else {
                        qualifierName = CharString.fromString(currentToken);
                        // Each new name word pushes the previous word into qualifiers, so "a.b.C"
                        // ends with qualifiers [a, b] and name C.
                        if (prevToken != null) {
                            qualifiers.add(CharString.fromString(prevToken));
                        }
                        if (result != null) {
                            result.onName(qualifierName);
                        }
                    }
                    // Set only for words, so at the first space it holds the word just before it.
                    prevToken = currentToken;
                }
            }
        }
        // Empty lists become null so the matchers treat a missing part as accepting everything.
        ObjectList qualifierList = qualifiers.size() == 0 ? null : qualifiers;
        ObjectList parameterList = parameters.size() == 0 ? null : parameters;
        CharString memberName = member;
        if (result != null) result.set(qualifierList, qualifierName, parameterList, memberName);
    }

    /**
     * Receives parse results: the on methods are no-op hooks called in token order during
     * parseLinkTarget, and set stores the final parts, which resolveWith then copies.
     */
    public static class ResolveResult {

        public void set(ObjectList qualifiers, CharString name,
            ObjectList parameters, CharString member) {
            this.qualifiers = qualifiers;
            this.name = name;
            this.parameters = parameters;
            this.member = member;
        }

        public ObjectList qualifiers = null;
        public CharString name = null;
        public ObjectList parameters = null;
        public CharString member = null;

        public void onSeparator(char separator) {
        }

        public void onName(CharString qualifierName) {
        }

        public void onQualifier(CharString parameter) {
        }

        public void onTail(CharString member) {
        }
    }

    /**
     * No-op callbacks for a resolve, for subclasses to override; class matches arrive at
     * onCommentMatch, method matches at onLinkMatch, field matches at onRefMatch, TreeNode matches
     * at onMethodMatch, and slot and link matches at onDocMatch and onTypeMatch.
     */
    public static class ResolveListener {

        /** called when a type match was found */
        public void onTypeMatch(ItemLink pkg) {
        }

        /** called when a method was found */
        public void onLinkMatch(MethodItem md) {
        }

        public void onDocMatch(CacheItem db) {
        }

        public void beforeResolve(MarkedTree rootNode,
                                 CharString pattern) {
        }

        public void afterResolve(MarkedTree rootNode,
                                 CharString pattern) {
        }

        public void onCommentMatch(ClassInfo cc) {
        }

        public void onMethodMatch(TreeNode paknode) {
        }

        public void onDocVisit(CacheItem db) {
        }

        public void onTypeVisit(ItemLink pkg) {
        }

        public void onRefMatch(FieldItem item) {
        }

        /**
         * Polled between nodes during the walk; returning true stops it, and afterResolve is still
         * called.
         */
        public boolean isCancelled() {
            return false;
        }
    }
}
