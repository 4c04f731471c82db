/*
 * A labelled text node for one search hit that keeps the matched object and turns it into a page
 * to open. Tree nodes map straight to a page, while type links and members print a notice and give
 * no page. Classes, methods and fields map to page nodes after the hit's visible position is
 * looked up in the painter.
 */
package app.match.search;

import app.layout.flags.BasePainter;
import app.scroll.timeline.Position;
import app.text.core.ConstantNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.ItemLink;
import app.tree.MethodItem;
import app.tree.TreeNode;
import app.view.JovView;
import app.view.PageNode;
import naja.table.CharString;

public class MatchLocation extends ConstantNode {

    public final Object target;

    /**
     * The position lookup and the cast to JovView run before the class, method and field cases, so
     * those need the painter placed under a JovView root; a null or any other target ends in the
     * RuntimeException.
     */
    public final PageNode toLocation(BasePainter matches) {
        if(target instanceof TreeNode){
            return PageNode.newTreeNode((TreeNode)target);
        }
        else if(target instanceof ItemLink) {
            System.out.println("MatchBB << disabled LocationDetailsViewJurl ...");
            return null;
        }
         else if(target instanceof CacheItem) {
             System.out.println("MatchBB << disabled searching for cuis, n'est-ce pas?");
             return null;

        }

        Position pos = matches.findVisible(this);

        JovView view = (JovView) matches.findRootGroup();
        int matchx = matches.getX() - view.getDisplayWidth() + pos.offsetX;
        int matchy = matches.getY() - view.getDisplayHeight() + pos.offsetY;
        if (target instanceof ClassInfo) {
            ClassInfo cl = (ClassInfo) target;
            return cl ==null ? null: PageNode.newClassNode(cl);
        } else if (target instanceof MethodItem) {
            MethodItem methodItem = (MethodItem) target;
            return methodItem==null ? null: PageNode.newItemNode(methodItem);
        } else if (target instanceof FieldItem) {
            FieldItem fieldItem = (FieldItem) target;
            return fieldItem==null ? null: PageNode.newItemNode(fieldItem);
        } else throw new RuntimeException("unknown match_: " + target);


    }


    public MatchLocation(Object match_, CharString str) {
        super(str);
        this.target = match_;
    }


}
