/*
 * Defines eight extra token kinds numbered directly after the parser's own token images, so their
 * type codes never overlap the parser's range, and builds tokens of those kinds with fixed text.
 * The predicates combine a kind test with the state of the prev3/next3 links inherited from Token,
 * so an opener or closer only counts when it has been paired.
 */
package app.obrerio.ui;

import app.parser.ParserConstants;
import naja.table.XString;

public class ExtendedToken extends Token {

  /**
   * Offset for the extra kinds; if the parser had 100 token images, LIST_OPEN would be 100 and
   * HASH_ALT 107.
   */
  final private static int BASE_COUNT = ParserConstants.tokenImages.length;

  public final static int LIST_OPEN     = BASE_COUNT + 0;
  public final static int LIST_CLOSE    = BASE_COUNT + 1;
  public final static int RANGE         = BASE_COUNT + 2;
  public final static int ELLIPSIS      = BASE_COUNT + 3;
  public final static int COMMENT_OPEN  = BASE_COUNT + 4;
  public final static int COMMENT_CLOSE = BASE_COUNT + 5;
  public final static int HASH          = BASE_COUNT + 6;
  public final static int HASH_ALT      = BASE_COUNT + 7;

  /**
   * True only for the two dot kinds, with no pairing needed.
   */
  final public boolean hasFlagTwo() {
    return type == RANGE || type == ELLIPSIS;
  }

  /**
   * True for either end of a paired comment: an opener with next3 set or a closer with prev3 set.
   */
  final public boolean hasFlagFour() {
    return detach() || clearActive();
  }

  final public boolean detach() {
    return next3 != null && type == COMMENT_OPEN;
  }

  final public boolean clearActive() {
    return prev3 != null && type == COMMENT_CLOSE;
  }

  final public boolean isActive() {
    return next3 != null && type == LIST_OPEN;
  }

  final public boolean isVisible() {
    return prev3 != null && type == LIST_CLOSE;
  }

  /**
   * Any int outside the eight kinds throws, so the public constructor rejects parser kinds; HASH
   * and HASH_ALT share the text "#" and differ only by type.
   */
  private static XString tokenFor(int type) {
    if      (type == LIST_OPEN)     return XString.intern("[[");
    else if (type == LIST_CLOSE)    return XString.intern("]]");
    else if (type == RANGE)         return XString.intern("..");
    else if (type == ELLIPSIS)      return XString.intern("...");
    else if (type == COMMENT_OPEN)  return XString.intern("/*");
    else if (type == COMMENT_CLOSE) return XString.intern("*/");
    else if (type == HASH)          return XString.intern("#");
    else if (type == HASH_ALT)      return XString.intern("#");
    else throw new RuntimeException("unknown extended tk: " + type);
  }

  public ExtendedToken(int type) {
    super(type, tokenFor(type));
  }
}
