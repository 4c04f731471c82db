/*
 * Marks opening scopes, which carry text, and closing scopes, which carry none, in a layout list;
 * findMatch walks backwards to the opening marker that matches a position.
 */
package app.javadoc;

import app.layout.flags.LayoutBits;
import app.text.core.LayoutNode;
import app.text.core.Spacer;

public class ScopeMarker extends LayoutNode {

   public final String text;
   public final boolean isOpen;

   static ScopeMarker ofText(String text) {
      return new ScopeMarker(text);
   }

   static ScopeMarker hasFlagTwo() {
      return new ScopeMarker();
   }

   /**
    * Skips spacers backwards, then requires a ScopeMarker or slot-B flags equal to openA or openB,
    * returning null otherwise. Each closing marker passed raises nest and each opening marker
    * lowers it; the first opening marker reached at nest 0 is returned, or null at the list start.
    * Example: from a plain node, passing close, open, open returns the second open.
    */
   public static ScopeMarker findMatch(LayoutNode from, int openA, int openB) {
      LayoutNode ptr = from;
      while (ptr instanceof Spacer) ptr = ptr.prevVisible();
      if (ptr == null) return null;
      int flags = LayoutBits.getSlotB(ptr);
      if (!(ptr instanceof ScopeMarker) && flags != openA && flags != openB) return null;
      int nest = 0;
      ScopeMarker best = null;
      while (ptr != null) {
         if (ptr instanceof ScopeMarker scope) {
            if (scope.isOpen && nest == 0) {
               best = scope;
               break;
            } else if (scope.isOpen && nest > 0) {
               nest--;
            } else if (!scope.isOpen) {
               nest++;
            }
         }
         ptr = ptr.prevVisible();
      }
      return best;
   }

   private ScopeMarker(String text) {
      this.text = text;
      this.isOpen = true;
   }

   private ScopeMarker() {
      this.text = null;
      this.isOpen = false;
   }

}
