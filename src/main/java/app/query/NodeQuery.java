/*
 * Base query type holding one CharString, fixed at construction.
 */
package app.query;

import naja.table.CharString;

public abstract class NodeQuery extends Query {
   public final CharString node ;

   protected NodeQuery(final CharString aNode){
      super();
      this.node = aNode;
   }

}
