/*
 * Turns the token chain of a layout row into a linked list of PathPattern objects. parseQuery
 * first runs prepareChain, which rewrites next3 and prev3 on every Token so that each opener
 * points at its matching closer. collectNodes then walks the chain between the head and tail
 * links, recursing into each linked pair and wrapping its contents in a pattern. Pairing must
 * finish first, because collectNodes reads a set next3 as the end of a nested range. Merged word
 * runs also get hidden2 and locked written on their tokens.
 */
package app.obrerio.ui;

import app.list.ListOps;
import app.pattern.AnyPattern;
import app.pattern.BlockPattern;
import app.pattern.NextPattern;
import app.pattern.OperatorPattern;
import app.pattern.ParenPattern;
import app.pattern.PathPattern;
import app.pattern.QuotedPattern;
import app.pattern.SpecialPattern;
import app.pattern.TextRegexPattern;
import app.pattern.TypePattern;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.tree.FormalParamNode;
import naja.buffer.ObjectCache;

public class QueryBuilder {

    /**
     * Parses the Branch returned by row.getParentCopy(), so the link and flag writes happen on
     * that branch's nodes.
     */
    public static PathPattern buildQuery(BaseTimelineView row) {

        Branch model = row.getParentCopy();
        return parseQuery(model);

    }


    public static PathPattern parseQuery(Branch model) {

        long ts = System.currentTimeMillis();

        HeadLink top = model.resetRow();
        TailLink bottom = model.isLast();

        prepareChain(top);

        // The result runs forward through getBox and back through getParentPage, as the walks
        // below use them; its head must have no predecessor.
        PathPattern pat = collectNodes(top, bottom);

        if (pat != null) {
            PathPattern patroot = pat;
            if (patroot.getParentPage() != null) throw new RuntimeException("BUG");

            // drop leading special patterns
            while (patroot != null && patroot instanceof SpecialPattern) {
                PathPattern next = patroot.getBox();
                ListOps.unlink(patroot);
                patroot = next;
            }
            // If every pattern was special, nothing is left and the query is null.
            if (patroot == null) return null;

            // drop trailing special patterns
            PathPattern tail = patroot;
            if (tail != null) {
                while (tail.getBox() != null) tail = tail.getBox();
            }
            // Walks back from the last pattern, removing specials until a non-special one is
            // reached. It cannot pass patroot, which is not special.
            while (tail instanceof SpecialPattern) {
                PathPattern prev = tail.getParentPage();

                ListOps.unlink(tail);
                tail = prev;
            }
            pat = patroot;
        }
        if (false) {
            System.out.println("parsing took: " + (System.currentTimeMillis() - ts));
            System.out.println("[===============QUERY================================");
            PathPattern.dump("", pat);
            System.out.println("]===============-----================================");
        }
        return pat;
    }


    /**
     * Collects the nodes strictly between start and limit, both excluded, and returns the head of
     * the resulting list. It returns null when the range is empty or yields nothing. Each pattern
     * goes in before the anchor, which keeps chain order, and the anchor is unlinked at the end so
     * it never appears in the result.
     */
    private static PathPattern collectNodes(LayoutNode start, LayoutNode limit) {
        if (start == null) return null;
        if (start.nextNode() == limit) return null;

        LayoutNode first = start.nextNode();

        Token context = null;
        Token modifierPrefix = null;


        // anchor: collected patterns are inserted before it
        PathPattern block = new TypePattern(-1);
        String curType = null;
        for (LayoutNode node = first; node != limit; node = node.nextNode()) {
            if (node instanceof ExtendedToken && ((ExtendedToken) node).detach()) {
                // skip the whole hidden range
                node = ((ExtendedToken) node).next3;
            } else if (node instanceof FormalParamNode) {
                ListOps.insertBefore(block, new OperatorPattern(8, ((FormalParamNode) node).text));
            } else if (node instanceof Token) {
                Token tok = (Token) node;
                LayoutNode partner = tok.next3;
                int ttype = tok.type;

                if (ttype == 8) {
                    throw new RuntimeException("bug, assumed to use concretexbb");
                } else if (ttype == 11 && partner != null) {
                    // For a linked opener, the contents between the two tokens become one nested
                    // list, and node jumps to the closer so the loop resumes after it.
                    PathPattern concat = collectNodes(tok, partner);
                    ListOps.insertBefore(block, new NextPattern(concat));
                    node = partner;
                } else if (ttype == 4 && partner != null) {

                    PathPattern concat = collectNodes(tok, partner);
                    ListOps.insertBefore(block, new BlockPattern(concat));
                    node = partner;
                } else if (ttype == 9 && partner != null) {
                    PathPattern concat = collectNodes(tok, partner);
                    ListOps.insertBefore(block, new ParenPattern(concat));

                    node = partner;
                } else if (ttype == ExtendedToken.LIST_OPEN && partner != null) {
                    // List brackets add their inner patterns directly, with no wrapping pattern.
                    ListOps.insertBefore(block, collectNodes(tok, partner));

                    node = partner;
                } else if (ttype == 83) {
                    ListOps.insertBefore(block, new OperatorPattern(ttype, tok.altText));
                } else if (ttype == 84) {
                    // Drops the first and last character of altText; a four-character text yields
                    // its two middle characters.
                    ListOps.insertBefore(block, new QuotedPattern(tok.altText.toString().substring(1, tok.altText.length() - 1)));
                } else if (ttype == 85 || ttype == 86 || ttype == 87 || ttype == 88) {

                    ListOps.insertBefore(block, new OperatorPattern(ttype, tok.text));

                } else if (ttype == 32) {
                    // merge a run of up to three words into one pattern
                    int wcount = 1;
                    // A fourth consecutive word token is not consumed here and starts a new run on
                    // the next iteration. Three word tokens yield one SpecialPattern(true), with
                    // the first marked hidden2 and the other two locked.
                    Token w1 = tok, w2 = null, w3 = null;
                    while (true) {
                        LayoutNode tmp = node.nextNode();
                        if (tmp instanceof Token && ((Token) tmp).type == 32) {
                            wcount++;
                            node = tmp;
                            if (wcount == 2) w2 = (Token) tmp;
                            else if (wcount == 3) w3 = (Token) tmp;
                        } else {
                            break;
                        }
                        if (wcount == 3) {
                            break;
                        }
                    }
                    if (wcount == 3) {
                        ListOps.insertBefore(block, new SpecialPattern(true));
                    } else if (wcount == 2) {
                        ListOps.insertBefore(block, new SpecialPattern(false));
                    } else {
                        ListOps.insertBefore(block, new TypePattern(32));
                    }
                    if (wcount > 1) {
                        w1.hidden2 = true;
                        w2.locked = true;
                        if (w3 != null) w3.locked = true;
                    }
                } else if (ttype == ExtendedToken.RANGE) {
                    ListOps.insertBefore(block, new SpecialPattern(false));
                } else if (ttype == ExtendedToken.ELLIPSIS) {
                    ListOps.insertBefore(block, new SpecialPattern(true));
                } else if (ttype == ExtendedToken.HASH) {
                    ListOps.insertBefore(block, new AnyPattern());
                } else if (ttype == ExtendedToken.HASH_ALT) {
                    // The token after the hash is consumed as a regex body only when its altText
                    // has more than two characters. Otherwise it is left for the next iteration.
                    Token tmp = (Token) tok.nextNode();
                    if (tmp.altText != null && tmp.altText.length() > 2) {
                        // text between the delimiters of the following token
                        String pat = new String(tmp.altText.chars, 1, tmp.altText.length() - 2);
                        ListOps.insertBefore(block, new TextRegexPattern(pat));
                        node = tmp;
                    } else {
                        ListOps.insertBefore(block, new AnyPattern());
                    }
                } else {
                    ListOps.insertBefore(block, new TypePattern(ttype));
                }
            }
        }

        // An anchor with no predecessor means nothing was inserted.
        if (block.getParentPage() == null) {
            return null;
        }
        PathPattern root = block;
        while (root.getParentPage() != null) root = root.getParentPage();
        ListOps.unlink(block);

        return root;
    }

    /**
     * parseQuery relies on this rewrite finishing before collectNodes reads the links.
     */
    public static void prepareChain(LayoutNode top) {

        applyRewrites(top);

    }

    public static void unsupported(LayoutNode top) {
        throw new RuntimeException("not yet");
    }

    /**
     * Clears both pair links on every token, so no pair from an earlier run survives into the
     * next.
     */
    private static void unlinkAll(LayoutNode head) {
        while (head != null) {
            if (head instanceof Token) {
                ((Token) head).next3 = ((Token) head).prev3 = null;
            }
            head = head.nextNode();
        }
    }

    /**
     * Pairs tstart and tend tokens using a stack, where the entries above level belong to this
     * call. An opener is pushed; a closer pops the nearest open one and links the two both ways. A
     * closer with nothing to pop is ignored, and unmatched openers are popped at the end without
     * links. Pairs linked by an earlier pass are skipped whole, and their insides are handled by a
     * recursive call.
     */
    private static void linkPairs(LayoutNode head, int tstart, int tend, ObjectCache q) {

        if (head == null) return;
        int level = q.size();

        // nextNode returns null at a linked closer, so inside a recursive call the walk ends at
        // the pair's closing token.
        for (LayoutNode n = head; n != null; n = nextNode(n)) {
            if (n instanceof Token) {

                if (hasLink(n)) {
                    // already paired: descend into the enclosed range
                    linkPairs(skipLinked(n), tstart, tend, q);
                    continue;
                }

                int type = ((Token) n).type;
                if (type == tstart) {
                    q.push(n);
                } else if (type == tend) {
                    if (q.size() > level) {
                        Token start1 = (Token) q.pop();
                        Token end1 = (Token) n;
                        start1.next3 = end1;
                        end1.prev3 = start1;
                    }
                }
            }
        }

        while (q.size() > level) q.pop();

    }

    private static boolean hasLink(LayoutNode n) {
        return n instanceof Token && ((Token) n).next3 != null;
    }

    /**
     * Returns the first node inside a linked pair, or null when the closer directly follows the
     * opener, so an empty pair causes no recursion.
     */
    private static LayoutNode skipLinked(LayoutNode n) {
        if (!(n instanceof Token)) return null;
        Token tok = (Token) n;
        if (tok.next3 == null) return null;
        LayoutNode inner = tok.nextNode();
        if (inner == tok.next3) {
            return null;
        } else {
            return inner;
        }
    }

    /**
     * From a linked opener, jumps to the node after its closer.
     */
    private static LayoutNode nextNode(LayoutNode n) {
        if (n instanceof Token && ((Token) n).next3 != null) {
            n = ((Token) n).next3.nextNode();
        } else {
            n = n.nextNode();
        }
        // stop at a closing token of an enclosing pair
        if (n instanceof Token && n != null && ((Token) n).prev3 != null) {
            return null;
        }
        return n;
    }


    /**
     * Clears all token links on the chain and links matching
     * open/close tokens of each bracket kind.
     *
     * @param top first node of the chain
     */

    public static void applyRewrites(LayoutNode top) {

        LayoutNode n = null;
        Token ico;
        unlinkAll(top);
        ObjectCache q = new ObjectCache(100);

        {
            // The passes run in this order so that each kind pairs only within ranges linked
            // earlier. A bracket inside a comment pair can match only one in the same comment,
            // because the recursive call cannot pop openers pushed outside it.
            linkPairs(top, ExtendedToken.COMMENT_OPEN, ExtendedToken.COMMENT_CLOSE, q.reset());

            linkPairs(top, 11, 12, q.reset());

            linkPairs(top, 4, 37, q.reset());

            linkPairs(top, 9, 10, q.reset());
            linkPairs(top, ExtendedToken.LIST_OPEN, ExtendedToken.LIST_CLOSE, q.reset());

        }

    }


}
