package app.fragment;

import app.obrerio.ui.Token;
import app.text.core.LayoutNode;
import naja.table.XString;

/**
 * A delimiter of a folded script line: kind 11 is "{", 12 is "}", 15 any comment or quote
 * delimiter. An opening token and its closing one are linked through next3 and prev3.
 */
public class LinkedTokenNode extends Token {

   /**
    * The other end of the pair, or null when the token stands alone.
    */
   public final LayoutNode getLastNode() {
      // setParentLink sets next3 on an opening token and prev3 on a closing one, so this finds the
      // partner from either end.
      return next3 != null ? next3 : prev3;
   }

   public LinkedTokenNode(int kind, XString text) {
      super(kind, text);
   }
}
