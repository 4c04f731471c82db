/*
 * Holds an arbitrary payload object together with the ParagraphLayout passed to the
 * DecoratedBranch constructor.
 */
package app.javadoc;

import app.text.core.DecoratedBranch;

public class PayloadNode extends DecoratedBranch {

   public final Object payload;
   public int depth5 = 0;

   public PayloadNode(Object link, ParagraphLayout target) {
      super(target);
      this.payload = link;
   }
}
