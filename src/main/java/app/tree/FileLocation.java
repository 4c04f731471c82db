/*
 * ItemLink leaf with a no-op build, forwarding p, s, c unchanged.
 */
package app.tree;

import naja.table.XString;

class FileLocation extends ItemLink {

    public void build() {}
    public FileLocation(ItemLink c, XString p, XString s) {
	super(p, s, c);
    }

}
