/*
 * Layout node that carries a PageNode and is labelled with the given text or with the page's hash
 * code.
 */
package app.view2;

import app.view.PageNode;

import app.text.core.ConstantNode;

public class CacheNode extends ConstantNode {
    final PageNode item;

    public CacheNode(PageNode item) {
        super(Integer.toString(item.hashCode()));
        this.item = item;
    }

    public CacheNode(PageNode item, String label) {
        super(label);
        this.item = item;
    }
}
