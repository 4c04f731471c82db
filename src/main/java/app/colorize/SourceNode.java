/*
 * Layout node tied to an ItemLink and an optional PathNode, with a label returned by getText and
 * public line, column and depth fields.
 */
package app.colorize;

import app.text.core.LayoutNode;
import app.tree.ItemLink;
import app.tree.PathNode;
import naja.table.CharString;

public class SourceNode extends LayoutNode {
    public final ItemLink sourceFile;
    final CharString sourcePackage;
    public final PathNode pathInfo;



    public final CharString getText() {
        return sourcePackage;
    }


    public int startLine, endLine;
    public int depth2;


    public int sourceLine, sourceColumn;
    public SourceNode(ItemLink sourceFile_) {
        sourceFile = sourceFile_;
        pathInfo = null;
        // without a prefix, the label of the root file is used
        sourcePackage = sourceFile_ == null? null:
            sourceFile_.prefix == null?
            sourceFile_.getRoot().fullName:
            sourceFile_.prefix;
    }


    public SourceNode (PathNode sourceRoot, ItemLink sourceFile_) {
        sourceFile = sourceFile_;
        pathInfo = sourceRoot;
        // A non-null sourceRoot supplies the label through its name; otherwise the file's prefix
        // is used, or its root's full name when the prefix is null.
        sourcePackage = sourceRoot == null ?
            sourceFile_.prefix == null?
            sourceFile_.getRoot().fullName:
            sourceFile_.prefix:
            sourceRoot.name;
    }

}
