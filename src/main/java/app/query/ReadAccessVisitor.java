/*
 * Collects a ReadAccessItem for each NameBinding whose isSlash() is true and whose text is the
 * same XString object as the search's literal. The visitor tracks the enclosing branch on entry
 * and restores the parent page on leave.
 */
package app.query;

import app.query.StringLiteralQuery.LiteralSearch;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.tree.DocTag;
import app.tree.NameBinding;
import naja.buffer.ObjectList;
import naja.table.XString;

class ReadAccessVisitor extends Branch.Visitor {

   private Branch current ;
   private final ObjectList results ;
   private final LiteralSearch search ;
   private final LiteralSearch target;

   public boolean shouldEnter(final Branch branch) {
      // Returning false skips the whole DocTag subtree, so bindings inside doc tags are never
      // collected.
      if (branch instanceof DocTag)
         return false;
      this.current = branch;
      return true;
   }

   public void visitBranch(final Branch branch){
      this.current = branch;
   }

   public void leaveBranch(final Branch branch){
      this.current = branch.getParentPage();
   }

   public void visitElement(final LayoutNode node) {
      if (!(node instanceof NameBinding)) {
         return ;
      }
      final NameBinding binding = (NameBinding) node;
      if (!binding.isSlash()) {
         return;
      }
      // This is a reference comparison: an XString with equal characters but a different instance
      // does not match.
      if ((XString)binding.getText() == LiteralSearch.getLiteral(search)) {
         final ReadAccessItem selector = new ReadAccessItem(this, binding, target);
         results.add(selector);
      }
   }

   static Branch getCurrent(final ReadAccessVisitor visitor) {
      return visitor.current;
   }

   ReadAccessVisitor(
      final LiteralSearch aSearch,
      final LiteralSearch aTarget, final ObjectList aResults){
      super();
      this.target = aTarget;
      this.results = aResults;
      this.search = aSearch;
      this.current = null;
   }

}
