/*
 * Node factory for the scripts area. It admits only identifier characters and dots, checks that
 * the text forms a dotted name, and on the default target saves the results model as a script file
 * under that name, moving any file the model already named. validatePath and handleEvent both rely
 * on parseQueryNodes to split the text into identifier and dot nodes.
 */
package app.obrerio.ui;

import app.diagram.nodes.NodeFactory;
import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.CharNode;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.view.AppFiles;
import app.view.FileSpec;
import editor.caret.SelectionWriter;
import naja.buffer.GrowableCharBuffer;
import naja.io.FileUtil;
import naja.table.CharString;
import naja.table.XString;
import syntax.javalexer.JavaLexer;

import java.io.File;

/**
   Auxiliary class for maintaining/reading
   the contents of the scripts area.
*/
public
class ViewportScriptBuilder extends NodeFactory {

    private final GrepResultsPanel panel;

    /**
     * Reused for every write and cleared before each one.
     */
    private GrowableCharBuffer buffer = new GrowableCharBuffer(200);

    private final XString dotString = XString.intern(".");

    /**
     * Same scan as the query line's reader: characters and node text in visible order, links and
     * branches skipped.
     */
    public final CharString readContents() {
        GrowableCharBuffer j1 = new GrowableCharBuffer(200);

        Branch dn = this.owner == null ? null : this.owner.getBranch();
        if (dn == null) {
            return null;
        }
        for(LayoutNode cn = dn.resetRow();
            cn != null;
            cn = cn.nextVisible()) {
            if (cn instanceof CharNode) {
                j1.appendChar(((CharNode)cn).character);
            }
            else
            if (cn instanceof AbstractLink ||
                cn instanceof Branch) {
                continue;
            }
            else
            if (cn.getText() != null) {
                j1.appendText(cn.getText());
            }
        }
        return j1.toText();
    }

    public LayoutNode prevNode() {
        return null;
    }
    
    /**
     * Only a dot or a Java identifier character yields a node; any other character yields null.
     */
    public LayoutNode findChar(char c) {
        return isPathChar(c) ?
            new CharNode(c) : null;
    }
    
    public LayoutNode defaultTarget() {
        writeScriptFile();
        return null;
    }
    
    public void handleEvent(LayoutNode pre, LayoutNode succ,
                               Branch parent, BaseTimelineView editor) {
        // Inserts the parsed nodes of the area's current text into the editor's branch. Nothing is
        // inserted for empty or unparsable text.
        Branch b2 = editor.getBranch();
        CharString vpcontents = readContents();
        b2.insert(parseQueryNodes(vpcontents == null ? null : vpcontents.toString()));
    }

    public void reset() {
    }

    /**
     * Resolves the validated name to a script path. If the model's text names an existing file,
     * that file is renamed to the new path, and deleteUpTo runs from the scripts directory to its
     * old parent. fq is still false after that step, so the model's contents are then written to
     * the path. On success the model records the path and the search tree is reloaded.
     */
    private void writeScriptFile() {
        CharString cs = validatePath();
        // Null when validation fails or scriptPathFor gives null; both end the method.
        String abspath = (cs == null) ? null : AppFiles.scriptPathFor(cs == null ? null : cs.toString());
        if (abspath == null) {
            return;
        }
        boolean exists = FileUtil.isFile(abspath);

        System.out.println(" unvalidated vpcontents ->: " + readContents());
        System.out.println("      VALIDATED vpcontents: " + cs);
        System.out.println("                  abs path: " + abspath + " exists: " + exists);

        LeafArea model = this.panel.resultsModel;
        String nameFromBreadCrumb = model.getText();
        boolean fq = false;
        if (nameFromBreadCrumb != null && FileUtil.isFile(nameFromBreadCrumb)) {
            File bradCumb = new File(nameFromBreadCrumb);
            File f0 = (bradCumb == null) ? null : bradCumb.getParentFile();
            
            new File(nameFromBreadCrumb).renameTo(new File(abspath));
            bradCumb.delete();

            if (f0 != null) {
                FileUtil.deleteUpTo(new File(AppFiles.scriptsDir()), f0);
            }
        }

        if (!fq) {
            GrowableCharBuffer buf = this.buffer;
            buf.clear();
            // Serializes the results model from its first row through its last into the buffer.
            SelectionWriter.writeRange(buf, panel.resultsModel.getBranch().resetRow(),
                                        panel.resultsModel.getBranch().isLast());
            File scriptFile = new File(abspath);
            File f0 = scriptFile.getParentFile();
            // Parent directories are created first, so the write can succeed for a new nested
            // path.
            if (f0 != null) {
                f0.mkdirs();
            }
        
            fq = FileUtil.writeChars(abspath, buf);
            System.out.println("tried to write contents of: " + abspath + " --> " + fq);
        }
        if (fq) {
            System.out.println("managed to create/rename script from: " + nameFromBreadCrumb);
            System.out.println("                                  to: " + abspath);
            // From now on the model names the new file, so the next save moves it again.
            model.setText(abspath);

            this.panel.searchTree.showFiles(new FileSpec[]{FileSpec.fromDir(abspath)}, ScriptArea.createScriptsTree());
            this.panel.searchTree.refresh();
            
        }
        else {
            System.out.println("FAILED to create/rename script from: " + nameFromBreadCrumb);
            System.out.println("                                  to: " + abspath);
        }
    }
        
    public static boolean isIdentifier(CharString arg) {
        return arg != null && JavaLexer.isJavaIdentifier(arg.toString());
    }
    public static boolean isIdentifier(String arg) {
        return arg != null && JavaLexer.isJavaIdentifier(arg);
    }
    public static boolean isIdentifier(String arg, int off, int len) {
        return arg != null && JavaLexer.isJavaIdentifier(arg, off, len);
    }

    // accepts only dot-separated identifiers, returns the contents or null
    private CharString validatePath() {
        CharString ctext = readContents();
        String q = ctext == null ? null : ctext.toString();
        LayoutNode bb3 = parseQueryNodes(q);
        
        XString k6 = dotString;
        final int expectDot = 1, expectIdentifier = 2;
        int state = expectIdentifier;
        for(LayoutNode bb = bb3; ; bb = bb.nextNode()) {
            boolean done = (bb == null);
            CharString wpriv = done ? null : bb.getText();
            
            switch (state) {
            case expectDot:
                if (done) {
                    return ctext;
                }
                if (wpriv.contentEquals(k6)) {
                    state = expectIdentifier;
                }
                break;
            case expectIdentifier:
                if (!done && isIdentifier(wpriv)) {
                    state = expectDot;
                    break;
                }
                return null;
            default:
                throw new RuntimeException();
            }
        }        
    }
    
    public final LayoutNode findByName(String q) {
        return parseQueryNodes(q);
    }

    
    private static boolean isPathChar(char c) {
        return c == '.' || Character.isJavaIdentifierStart(c) || Character.isJavaIdentifierPart(c);
    }
    
    // splits into identifier and "." nodes, stopping at the first other character
    private static LayoutNode parseQueryNodes(String q) {
        if (q == null) {
            return null;
        }

        LayoutNode bb3 = new LayoutNode(); // end marker, the nodes are inserted before it
        
        char ch = 0;
        int qs = -1;
        int qlen = q.length();
        for(int i = 0; ;i++) {
            // A 0 stands for the end of the string, where wideness is true. That flushes the last
            // identifier and ends the loop. For "ab.c", "ab" is flushed at the dot, "." is added,
            // then "c" is flushed at the end, giving ab, ".", c.
            ch = (i == qlen) ? 0 : q.charAt(i);
            boolean wideness = (i == qlen) || !isPathChar(ch);
            
            if (qs != -1 && (wideness || ch == '.')) {
                String s1 = q.substring(qs, i);
                qs = -1;
                ListOps.insertBefore(bb3, new ConstantNode(s1));
            }
            if (!wideness) {
                // A dot never starts an identifier; it always becomes its own node.
                if (ch != '.' && qs == -1) {
                    qs = i;
                }
                else if (ch == '.') {
                    ListOps.insertBefore(bb3, new ConstantNode("."));
                }
            }
            
            if (wideness) {
                LayoutNode h0;
                // Walks back from the end marker to the first node. If nothing precedes the
                // marker, as for empty text or text starting with a non-path character, the result
                // is null.
                for(h0 = bb3; h0.prevNode() != null; h0 = h0.prevNode()) {
                }
                if (h0 == bb3) {
                    return null;
                }
                // Removing the marker makes the returned list end at the last token.
                ListOps.unlink(bb3);
                System.out.println("bbizeUpToFirstLt: ");
                for(LayoutNode b7 = h0; b7 != null; b7 = b7.nextNode()) {
                    System.out.println("bb: " + b7.getText().toString());
                }
                return h0;
            }
        }
    }

    public ViewportScriptBuilder(GrepResultsPanel panel) {
        this.panel = panel;
    }
}
