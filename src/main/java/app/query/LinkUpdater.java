/*
 * Sends highlights to the first navigation handle while a path pattern is traversed. Entering a
 * pattern highlights the element at its getFlags index, and leaving highlights the one at its
 * isFlagTwo index. A leaf links the elements at both indices, drawn with an arrow only for a
 * SpecialPattern.
 */
package app.query;

import app.pattern.PathPattern;
import app.pattern.SpecialPattern;
import app.query.ObreRioQuery.MatchPrinter;

class LinkUpdater extends PathPattern.Visitor {

   private final ResultNavigator.NavigationItem[] handles;
   private final NodeLookup lookup ;

   private void updateIndex(final int aFlags){
      updatePair(aFlags, aFlags);
   }

   private void updatePair(final int aLeft, final int aRight) {
      updateLink(aLeft, aRight, false);
   }

   private void updateLink(final int aFrom, final int aTo, final boolean arrow) {
      // -1 means no index, so a link with either end missing is skipped instead of indexing the
      // elements array.
      if (aFrom == -1 || aTo == -1) return;
      MatchPrinter.highlight(
            handles[0], arrow ,  lookup.elements[aFrom],
            lookup.elements[aTo]);
   }

   public void enter(final PathPattern pattern) {
      updateIndex(pattern.getFlags());
   }

   public void leave(final PathPattern pattern) {
      updateIndex(pattern.isFlagTwo());
   }

   public void visitLeaf(final PathPattern pattern) {
      if (!(pattern instanceof SpecialPattern))
         updatePair(pattern.getFlags(), pattern.isFlagTwo());
      else
         updateLink(pattern.getFlags(), pattern.isFlagTwo(), true);
   }

   LinkUpdater(final NodeLookup aLookup, final ResultNavigator.NavigationItem aHandles[]){
      super();
      handles = aHandles;
      lookup = aLookup;
   }

}
