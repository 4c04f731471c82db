/*
 * Collects a ChildItem for every layout node inside a DocTag branch whose text contains any seed
 * token of the walker, and sets that DocTag's flagged field. The current branch is updated as
 * branches are entered, visited and left, so visitElement knows which branch encloses each node.
 */
package app.query;

import app.query.FindCommentsQuery.MatchWalker;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.tree.DocTag;
import naja.buffer.ObjectList;
import naja.table.CharString;

class ChildTracker extends Branch.Visitor {

   private Branch current ;
   private final ObjectList output;
   private final MatchWalker walker ;
   private final MatchWalker target;

   public boolean shouldEnter(final Branch branch) {
      this.current = branch;
      return true;
   }

   public void visitBranch(final Branch branch){
      this.current = branch;
   }

   public void leaveBranch(final Branch branch){
      // Restoring the parent page keeps later nodes attributed to the enclosing branch once a
      // nested branch ends.
      this.current = branch.getParentPage();
   }

   public void visitElement(final LayoutNode node) {
      // Nodes outside a DocTag produce nothing; this includes the case where no branch has been
      // entered yet and current is still null.
      if (!(this.current instanceof DocTag))
         return ;

      if (node == this.current.isVisible() ||
          node == this.current.clearRow()) {
         return;
      }

      final CharString text = node.getText();
      if (text != null && FindCommentsQuery.anyTokenOccursIn(MatchWalker.getSeeds(walker), text)) {
         final ChildItem selector = new ChildItem(this, node, target);
         output.add(selector);
         ((DocTag)this.current).flagged = true;
      }
   }

   static Branch getCurrent(final ChildTracker tracker) {
      return tracker.current;
   }

   ChildTracker(
      final MatchWalker aWalker,
      final MatchWalker aTarget, final ObjectList aOutput){
      super();
      this.target = aTarget;
      this.output = aOutput;
      this.walker = aWalker;
      current = null;
   }

}
