/*
 * Searches a marked tree for names that contain a typed query and reports each hit to a Visitor.
 * matchUnit splits the query with tokenize into a pattern, the qualifier words before it and the
 * extra terms after the first space, then sets case-insensitive substring matching. The walk goes
 * first through the TreeNode hierarchy from the tree's root mark. It then goes through each
 * indexed file's type links, their members, and the ClassInfo nodes under each member with their
 * methods and fields. Callbacks fire in walk order, and setting the visitor's stop flag ends the
 * walk at the next place that checks it.
 */
package app.match;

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
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XString;

import java.util.StringTokenizer;

public final class PatternMatcher {


    /**
     * Receives every callback; when null the walk still runs but reports nothing, since each call
     * is guarded.
     */
    public final Visitor listener;
    /**
     * Comparison mode read by matches; it starts at a value none of the four modes accepts, and
     * matchUnit sets it to TYPE_INDEX before any comparison runs.
     */
    private int state = -7777;
    /**
     * The last word before the first space of the query, compared against every visited name.
     */
    private CharString pattern;
    /**
     * Words that came before the pattern; matchesPackage requires each one inside its own dot
     * segment of a qualified name, the last word against the last segment.
     */
    private ObjectList includeNames;
    /**
     * Words after the first space; matchesAny requires each of them to appear in the candidate's
     * qualified name or member name.
     */
    private ObjectList excludeNames;
    /**
     * Query text from the first dot after the first space to the end; stored here but not read by
     * the walk.
     */
    private CharString packageName;
    private int depth;


    /**
     * Runs one complete search of tree for the query, replacing all query fields from the previous
     * search.
     */
    public final void match(MarkedTree tree, CharString name) {
        matchUnit(tree, name);
    }

    /**
     * The query fields and state must be set before any visit because every comparison reads them.
     * The walk runs only when a tree is given and the query yields a pattern, so an empty or
     * all-space query produces only onPattern and onUnit.
     */
    private void matchUnit(MarkedTree tree, CharString name) {
        boolean noName = name == null || name.length() == 0;
        ParsedName res = new ParsedName();
        tokenize(name, res);
        this.includeNames = res.qualifiers;
        this.pattern = res.packageName;
        this.excludeNames = res.names;
        this.packageName = res.memberName;

        // Substring mode: a name matches when it contains the pattern anywhere, ignoring case.
        this.state = TYPE_INDEX;
        if (listener != null) {
            listener.onPattern(name, tree, res.packageName);
        }

        if (tree != null) {
            if (res.packageName != null) {
                // The TreeNode pass runs before the type pass; if it raised stop, the first
                // visitType still sends onTypeEnd, returns at once, and the loop then breaks.
                visitMethod(tree.rootMark);

                IndexedFile[] roots = tree.getChildren();
                if (roots != null) {
                    for (int i = 0; i < roots.length; i++) {
                        visitType(roots[i].rootDir);
                        if (listener != null && listener.stop) {
                            break;
                        }
                    }
                }
            }
        }
        this.depth = 0;
        if (listener != null) {
            // Sent even when nothing was walked, so a visitor can always close off a search here.
            listener.onUnit(tree, res.packageName);
        }
    }

    /**
     * Delimiters for tokenize, which hands each back as its own one-character token so spaces and
     * dots can be told apart from words.
     */
    public static final char[] SEPARATORS = {' ', '.'};


    /**
     * Linear scan; a null array contains nothing.
     */
    public static final boolean containsChar(char[] arr, char ch) {
        if (arr == null) {
            return false;
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == ch) {
                return true;
            }
        }
        return false;
    }


    public PatternMatcher(Visitor listener) {
        this.listener = listener;
    }


    /**
     * Modes for matches: TYPE_START needs equal names, TYPE_END a matching prefix, TYPE_WITHIN a
     * matching suffix and TYPE_INDEX the pattern anywhere, all ignoring case.
     */
    private static final int TYPE_START = 1;
    private static final int TYPE_END = 2;
    private static final int TYPE_WITHIN = 3;
    private static final int TYPE_INDEX = 4;

    /**
     * Callback base whose handlers do nothing; a subclass overrides only the events it needs.
     */
    public static class Visitor {
        /**
         * Set by a handler to end the walk. visitMethod and visitType check it after each child
         * and visitMember on entry, but the class nodes under one member are walked to the end.
         */
        public boolean stop = false;


        /**
         * Called once per search before the walk, with the raw query and the parsed pattern, which
         * is null when the query held no word.
         */
        public void onPattern(CharString name, MarkedTree tree, CharString p) {

        }

        public void onUnit(MarkedTree tree, CharString p) {
        }

        public void onType(ItemLink link) {
        }

        public void onMember(CacheItem item) {
        }

        public void onMethod(TreeNode sub) {
        }

        public void onVariable(ClassInfo info) {
        }

        public void onLocalMatch(MethodItem methodItem) {

        }

        public void onFieldMatch(FieldItem fieldItem) {

        }


        /**
         * Sent on entry to each member, before that member's own match test and before its classes
         * are walked.
         */
        public void onMemberEnd(CacheItem item) {
        }

        /**
         * Sent on entry to each type link, before the stop check and before the link's prefix is
         * tested.
         */
        public void onTypeEnd(ItemLink item) {

        }

    }

    /**
     * Depth-first: the node itself, then its named children, then its anonymous children. A node
     * is tested only when it is not the root and is either ownerless or has a non-zero ref count.
     * With no qualifiers and no extra terms a name match alone reports it; otherwise only
     * ownerless nodes can be reported, and their handle and name must also pass matchesAll.
     */
    private void visitMethod(TreeNode sub) {
        if (listener != null && listener.stop) {
            return;
        }
        XString name = sub.getName();
        if (!sub.isRoot() && (!sub.hasOwner() || sub.getRefCount() != 0)) {
            if (name != null) {
                if (PatternMatcher.matches(name, pattern, state)) {
                    if (((includeNames == null) && (excludeNames == null))
                            || (!sub.hasOwner()
                            && !sub.isRoot()
                            && PatternMatcher.matchesAll(includeNames, excludeNames, sub.handle, sub.name, null))) {
                        if (listener != null) {
                            listener.onMethod(sub);
                        }
                    }
                }
            }
        }


        // Named children come before anonymous ones, and the stop flag is checked after each
        // child's whole subtree.
        ObjectList list = sub.namedChildren;
        int cc = 0;
        if (list != null) {
            cc = list.size();
        }
        TreeNode item;
        for (int i = 0; i < cc; i++) {
            item = (TreeNode) list.get(i);
            visitMethod(item);
            if (listener != null) {
                if (listener.stop) {
                    return;
                }
            }
        }

        list = sub.anonChildren;
        cc = 0;
        if (list != null) {
            cc = list.size();
        }

        for (int i = 0; i < cc; i++) {
            item = (TreeNode) list.get(i);
            visitMethod(item);
            if (listener != null) {
                if (listener.stop) {
                    return;
                }
            }
        }
    }


    /**
     * A null name never matches, and any state other than the four mode constants throws.
     */
    private static boolean matches(XString sub, CharString name, int state) {
        if (state == TYPE_WITHIN) {
            return sub != null && sub.endsWithIgnoreCase(name);
        } else if (state == TYPE_END) {
            return sub != null && sub.startsWithIgnoreCase(name);
        } else if (state == TYPE_START) {
            return sub != null && sub.equalsIgnoreCase(name);
        } else if (state == TYPE_INDEX) {
            return sub != null && sub.indexOfIgnoreCase(name) != -1;
        }
        throw new RuntimeException();
    }

    /**
     * Pre-order over type links: prefix test, then the members along the firstSlot and getNext2
     * chain, then nested links along firstChild and getSibling. Only the pattern is applied here;
     * qualifiers and extra terms are ignored for links and members.
     */
    private void visitType(ItemLink link) {
        if (listener != null) {
            listener.onTypeEnd(link);
        }

        if (listener != null && listener.stop) {
            return;
        }
        if (link.prefix != null) {
            if (PatternMatcher.matches(link.prefix, pattern, state)) {
                if (listener != null) {
                    listener.onType(link);
                }
            }
        }

        CacheItem ukey = link.firstSlot();
        while (ukey != null) {
            visitMember(ukey);
            if (listener != null) {
                if (listener.stop) {
                    return;
                }
            }
            ukey = ukey.getNext2();
        }

        ItemLink uclass = link.firstChild();
        while (uclass != null) {
            visitType(uclass);
            if (listener != null) {
                if (listener.stop) {
                    return;
                }
            }
            uclass = uclass.getSibling();
        }
    }

    private void visitMember(CacheItem obj) {
        if (listener != null) {
            listener.onMemberEnd(obj);
        }
        if (listener != null && listener.stop) {
            return;
        }
        // Members are tested on their alternate name only, and a member without one is never
        // reported, though its classes are still walked.
        if (obj.getAltName() != null) {
            boolean matches = PatternMatcher.matches(obj.getAltName(), pattern, state);
            if (matches) {
                if (listener != null) {
                    listener.onMember(obj);
                }
            }
        }

        ClassInfo c = obj.getChildren();
        // Walks the class list through next siblings, newest class first.
        while (c != null) {
            visitNode(c);
            c = (ClassInfo) c.getNextSibling();
        }

        // Empty exit hook that runs after all of this member's classes.
        leaveMember(obj);
    }

    private void leaveMember(CacheItem obj) {
    }


    // matches the qualifier names against the dot-separated package parts, from the last part backwards
    private static boolean matchesPackage(ObjectList names, CharString namePackage, CharString typeName) {
        // No qualifiers means no package constraint.
        if (names == null) {
            return true;
        }
        // A missing qualified name fails, and so does one that is the very same object as the type
        // name, because no package part would remain.
        if (namePackage == null || namePackage == typeName) {
            return false;
        }
        // Worked example: names [java, util], namePackage "java.util.List" and typeName "List"
        // give startIndex 14 − 5 = 9, the end of "java.util". With i = 1 the dot at 4 gives
        // segment start 5, and "util" is found at 5 < 9. Then startIndex becomes 4 and i becomes
        // 0; with no earlier dot pos is 0, "java" is found at 0 < 4, and the loop breaks,
        // returning true.
        int startIndex = namePackage.length();
        if (typeName != null) {
            // Cut off the trailing ".TypeName" so only package segments are searched; with a null
            // type name the whole string counts as package.
            startIndex -= typeName.length() + 1;
        }
        int pos = 0;
        int dotAt = startIndex;
        int i = names.size() - 1;
        while (true) {
            dotAt = namePackage.lastIndexOfFrom('.', dotAt - 1);
            pos = dotAt + 1;

            // An empty segment, such as two dots together, fails the match.
            if (pos == startIndex) {
                return false;
            }
            CharString part = (CharString) names.get(i);
            // The part may begin anywhere inside the segment, ignoring case; a hit starting at or
            // after the segment's end lies in a later segment and fails.
            int offset = namePackage.indexOfIgnoreCase(part, pos);
            if (offset == -1) {
                return false;
            }
            if (offset >= startIndex) {
                return false;
            }
            // Stops at the string's first segment or at the first qualifier; the result is true
            // only if every qualifier was used, so more qualifiers than segments leaves i above
            // zero and fails.
            if (pos == 0 || i == 0) {
                break;
            }
            startIndex = dotAt;
            i--;
        }
        return i == 0;

    }

    /**
     * Every term must occur, ignoring case, in namePackage or in typeName, whichever are non-null.
     * For example, terms [util] against "java.util.List" and "size" pass because the package holds
     * "util", while a term "foo" found in neither name fails. A null list passes, and two null
     * names fail.
     */
    private static boolean matchesAny(ObjectList exclude, CharString namePackage, CharString typeName) {
        if (exclude == null) {
            return true;
        }
        if (typeName == null && namePackage == null) {
            return false;
        }

        for (int i = 0; i < exclude.size(); i++) {
            CharString part = (CharString) exclude.get(i);
            if (typeName == null) {
                int offset = namePackage.indexOfIgnoreCase(part);
                if (offset == -1) {
                    return false;
                }
            } else if (namePackage == null) {
                int offset2 = typeName.indexOfIgnoreCase(part);
                if (offset2 == -1) {
                    return false;
                }
            } else {

                int offset = namePackage.indexOfIgnoreCase(part);
                if (offset == -1) {
                    int offset2 = typeName.indexOfIgnoreCase(part);
                    if (offset2 == -1) {

                        return false;
                    }
                }
            }
        }
        return true;

    }

    /**
     * Both filters must pass: qualifiers are checked against the qualified name minus typeName,
     * and extra terms against the qualified name and member.
     */
    private static boolean matchesAll(ObjectList names, ObjectList exclude, CharString namePackage, CharString typeName, CharString member) {
        return PatternMatcher.matchesPackage(names, namePackage, typeName) && PatternMatcher.matchesAny(exclude, namePackage, member);
    }

    /**
     * Recursive over LinkedInfo nodes; only ClassInfo nodes are tested, along with their methods
     * and fields chained through getOwner. Every child is then visited whether or not it is a
     * ClassInfo, and this walk never checks the stop flag.
     */
    private void visitNode(LinkedInfo c0) {

        if (c0 instanceof ClassInfo) {

            ClassInfo c = (ClassInfo) c0;
            // Anonymous classes, special arrays and unnamed classes are never reported themselves,
            // though their methods and fields still are.
            if (!c.isAnonymousClass() && !c.isSpecialArray() && c.simpleName != null) {
                boolean matches = PatternMatcher.matches(c.simpleName, pattern, state);
                if (matches) {
                    if (PatternMatcher.matchesAll(includeNames, excludeNames, c.qualifiedName, c.simpleName, null)) {
                        if (listener != null) {
                            listener.onVariable(c);
                        }
                    }
                }

            }

            if (!c.isAnonymousClass() && !c.isSpecialArray() && c.simpleName != null
                    && PatternMatcher.matches(c.simpleName, pattern, state)) {

                Item t = c.constructors;
                while (t != null) {
                    t = t.getOwner();
                }
            }

            // Each reported entry of the methods chain is cast to MethodItem, so this chain must
            // hold only those.
            Item m = c.methods;
            while (m != null) {
                if (m.nameValue != null) {
                    boolean matches = PatternMatcher.matches(m.nameValue, pattern, state);
                    if (matches) {
                        // typeName is null here, so matchesPackage tests the whole qualified name,
                        // and each extra term may appear in it or in the method's name.
                        if (PatternMatcher.matchesAll(includeNames, excludeNames, c.qualifiedName, null, m.nameValue)) {
                            if (listener != null) {
                                listener.onLocalMatch((MethodItem) m);
                            }
                        }
                    }
                }
                m = m.getOwner();

            }

            // The fields chain follows the same rule, with each reported entry cast to FieldItem.
            Item f = c.fields;
            while (f != null) {
                if (f.nameValue != null) {
                    boolean matches = PatternMatcher.matches(f.nameValue, pattern, state);
                    if (matches) {
                        if (PatternMatcher.matchesAll(includeNames, excludeNames, c.qualifiedName, null, f.nameValue)) {
                            if (listener != null) {
                                listener.onFieldMatch((FieldItem) f);
                            }
                        }
                    }
                }
                f = f.getOwner();
            }
        }

        // Starts from the first child, and each recursive call walks its own children too.
        c0 = c0.getFirstChild();
        while (c0 != null) {
            visitNode(c0);
            c0 = c0.getNextSibling();
        }
    }


    /**
     * Examples: "java.util.List" gives qualifiers [java, util] and pattern List; "List foo bar"
     * gives pattern List and names [foo, bar]; "List foo.x" gives names [foo] and memberName taken
     * from that dot to the end. The ParsedName hooks fire in token order, and set runs last, even
     * for an empty query.
     */
    public static final void tokenize(CharString str, ParsedName parsed) {
        boolean noName = str == null || str.length() == 0;

        ObjectList names = new ObjectList(10);
        ObjectList exclude = new ObjectList(10);
        CharString namePackage = null;
        boolean excludeList = false;
        CharString typeName = null;
        if (!noName) {
            char[] arr = SEPARATORS;
            java.util.StringTokenizer t = new java.util.StringTokenizer(str.toString(), new String(arr), true);
            String token = null;
            // last word token, separators are not kept here
            String lastToken = null;
            // Stays true until the first word or dot, so only leading spaces are skipped here.
            boolean spaces = true;
            int offset = 0;
            int tokenLength = 0;
            while (t.hasMoreTokens()) {
                token = t.nextToken();
                offset += token.length();
                if (spaces && token.length() == 1 && Character.isWhitespace(token.charAt(0))) {
                    if (parsed != null) {
                        parsed.onSeparator(' ');
                    }
                    continue;
                }
                spaces = false;
                if (token.length() == 1 && containsChar(arr, token.charAt(0))) {
                    char ch = token.charAt(0);
                    // The first space ends the qualifier part: the word just read becomes the
                    // pattern, and later words go to the extra-term list.
                    if (!excludeList && ch == ' ') {
                        excludeList = true;
                        namePackage = CharString.fromString(lastToken);

                    }
                    // After the first space, a dot ends tokenizing at once.
                    boolean dot = excludeList && ch == '.';
                    if (dot) {
                        // offset counts every character consumed including the dot, so offset − 1
                        // is the dot's index and the length reaches the end of the query.
                        typeName = CharString.substring(str, offset - 1, str.length() - offset + 1);

                        if (parsed != null) {
                            parsed.onDot(typeName);
                        }
                        break;
                    } else {
                        // Dots before the first space and any later spaces are reported as
                        // separators and skipped.
                        if (!dot) {
                            if (parsed != null) {
                                parsed.onSeparator(ch);
                            }
                        }
                        continue;
                    }
                }
                if (excludeList) {

                    CharString p = CharString.fromString(token);
                    exclude.add(p);
                    if (parsed != null) {
                        parsed.onName(p);
                    }
                } else {
                    // Each new word before the first space replaces the pattern, and the word
                    // before it becomes a qualifier.
                    namePackage = CharString.fromString(token);

                    if (lastToken != null) {
                        names.add(CharString.fromString(lastToken));
                    }
                    if (parsed != null) {
                        parsed.onToken(namePackage);
                    }
                }
                lastToken = token;
            }
        }
        // Empty lists become null, which matchesPackage and matchesAny treat as no filter.
        ObjectList obj = names.size() == 0 ? null : names;
        ObjectList exp = exclude.size() == 0 ? null : exclude;
        if (parsed != null) {
            parsed.set(obj, namePackage, exp, typeName);
        }
    }


    /**
     * Receives the parse result from tokenize; the empty hooks let a subclass observe each token
     * as it is read.
     */
    public static class ParsedName {
        public ObjectList qualifiers = null;
        public CharString packageName = null;
        public ObjectList names = null;
        public CharString memberName = null;

        /**
         * The pattern argument is stored in packageName and typeName in memberName.
         */
        public void set(ObjectList qualifiers, CharString pattern, ObjectList names, CharString typeName) {
            this.qualifiers = qualifiers;
            this.packageName = pattern;
            this.names = names;
            this.memberName = typeName;
        }
        public void onToken(CharString source) {
        }

        public void onName(CharString source) {
        }

        public void onDot(CharString dotCharSequence) {
        }

        public void onSeparator(char ch) {
        }
    }

}
