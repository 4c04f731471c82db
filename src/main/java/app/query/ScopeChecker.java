/*
 * Finds DocTag branches whose text nodes together cover every pattern of the comment search.
 * Inside a DocTag, each node whose text matches any pattern flags the tag and is buffered with its
 * text. When the tag is left, getLinkA copies the buffered ScopeItems to output only if the
 * buffered words cover all patterns. Buffers are cleared on each DocTag entry, and
 * search.matchedFlags serves as scratch space.
 */
package app.query;

import app.query.CommentQuery.CommentSearch;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.tree.DocTag;
import naja.buffer.ObjectList;
import naja.table.CharString;

class ScopeChecker extends Branch.Visitor {

   private Branch current ;
   private final ObjectList output;
   private final CommentSearch search;
   private final CommentSearch target;

   private ObjectList matched;
   private ObjectList words;

   public boolean shouldEnter(final Branch branch) {
      this.current = branch;
      // Clearing on DocTag entry keeps one tag's matches from counting toward the next tag.
      if (this.current instanceof DocTag) {
         this.matched.clear();
         this.words.clear();
      }
      return true;
   }

   public void visitBranch(final Branch branch){
      this.current = branch;
   }

   public void leaveBranch(final Branch branch){
      if (branch instanceof DocTag) {
         getLinkA();
      }
      this.current = branch.getParentPage();
   }

   public void visitElement(final LayoutNode node) {
      if (!(this.current instanceof DocTag))
         return ;
      final CharString text = node.getText();
      if (text != null && CommentQuery.matchesAnyLiteral(
            CommentSearch.getPatterns(search), text)) {
         final ScopeItem selector = new ScopeItem(this, node, target);
         ((DocTag)this.current).flagged = true;
         this.matched.add(selector);
         this.words.add(text);
      }
   }

   // passes the collected matches on only if every pattern occurs in the collected words
   private void getLinkA() {
      if (matched.size() == 0)
         return;

      // matchedFlags belongs to the shared search, so it is reset for every tag before scoring.
      for (int i=0 ; i<search.matchedFlags.length  ; i++) {
         this.search.matchedFlags[i]=false;
      }

      for (int i=0 ; i< words.size() ; i++) {
         final CharString word = (CharString) words.get(i);
         for (int j = 0; j < search.matchedFlags.length; j++) {
            // A pattern already found is not tested again. Example with two patterns: if the first
            // word matches pattern 0 and the second matches pattern 1, both flags end true and the
            // items are output; if no word matches pattern 1, nothing is output.
            if (!this.search.matchedFlags[j]) {
               this.search.matchedFlags[j] = CommentQuery.
                  matchesLiteralIn(CommentSearch.getPatterns(this.search)[j],
                     word);
            }
         }
      }
      for (int i=0 ; i<search.matchedFlags.length  ; i++) {
         if (!this.search.matchedFlags[i])
            return;
      }

      for (int i=0 ; i< matched.size() ; i++)
         output.add(matched.get(i));
   }

   static Branch getCurrent(final ScopeChecker checker) {
      return checker.current;
   }

   ScopeChecker(
      final CommentSearch aSearch,
      final ObjectList aOutput, final CommentSearch aTarget){
      super();

      this.output = aOutput;
      this.target = aTarget;
      this.search = aSearch;

      words = new ObjectList(100);
      matched = new ObjectList(100);

      current = null;
   }

}
