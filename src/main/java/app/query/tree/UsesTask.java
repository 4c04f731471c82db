/*
 * Class-tree listener that, for each reported class, has the query walk that class's binding
 * against the stored selection, passing the class depth and id 21, like SelectedUsesTask but with
 * the selection kept private.
 */
package app.query.tree;

import app.query.ClassTreeBuilder;
import app.query.CuiWalk;
import app.tree.CacheItem;
import app.tree.ClassInfo;

class UsesTask
    extends ClassTreeBuilder.ClassListener {
  private ClassInfo selection;
  public CuiWalk query;

  public void onClass(ClassInfo cc1) {
    int i0 = 21;
    CacheItem c1 = cc1.getBinding();
    query.walkClass(selection, c1, cc1, cc1.depth, i0);
  }

  UsesTask(UsesPanel o, ClassInfo a0, CuiWalk a1) {
    owner = o;
    bindFields(o, a0, a1);
  }

  private final void bindFields(UsesPanel o, ClassInfo a0, CuiWalk a1) {
    query = a1;
    selection = a0;
  }

  private final UsesPanel owner;
}
