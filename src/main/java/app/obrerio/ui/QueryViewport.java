/*
 * Node factory for the query line: it reads the line's text, hands edits to a Parser, and when
 * asked for its default target opens or reuses a GrepPanel and starts that panel's background
 * query.
 */
package app.obrerio.ui;

import app.diagram.nodes.NodeFactory;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.CharNode;
import app.text.core.LayoutNode;
import app.text.rule.FullWidthRule;
import app.view.BrowserWindow;
import app.view.JovView;
import app.view.PageNode;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;

/** Node factory for the query line; inserted nodes are handed to a Parser.
*/
public
class QueryViewport extends NodeFactory {

    private final Parser parser = new Parser();

    /**
     * Concatenates characters of CharNodes and text of other nodes in visible order, skipping
     * links and branches. Returns null when there is no owner or branch.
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

    public LayoutNode firstChild() {
        return null;
    }

    public LayoutNode lastChild() {
        return null;
    }

    public LayoutNode nextNode() {
        return null;
    }

    public LayoutNode prevNode() {
        return new FullWidthRule();
    }
    
    public LayoutNode findChar(char c) { return new CharNode(c); }
    
    /**
     * Starting the query is a side effect; no target node is ever returned.
     */
    public LayoutNode defaultTarget() {
        attachViewModel();
        return null;
    }

    public void handleEvent(LayoutNode pre, LayoutNode succ,
                               Branch parent, BaseTimelineView editor) {
        this.parser.process(pre, succ, parent, editor);
    }

    /**
     * Unlike readContents, this method and endNode assume an owner with a branch.
     */
    public LayoutNode startNode() {
        return this.owner.getBranch().resetRow();
    }
    
    public LayoutNode endNode() {
        return this.owner.getBranch().isLast();
    }

    public void reset() {
    }
    
    // shows the grep panel, opening one if needed, and connects it to this viewport
    private void attachViewModel() {
        // Reuses the current page when it is a GrepPanel; otherwise a new one is opened.
        PageNode d = ((JovView) owner.findRootGroup()).delegate.getCurrentPage();
        GrepPanel page = (d instanceof GrepPanel) ?
            (GrepPanel) d : null;
        if (page == null) {
            BrowserWindow navigator = ((JovView) owner.findRootGroup()).delegate;
            page = new GrepPanel();
            navigator.goTo(page);
            // If navigation did not make the new panel current, no query is started.
            if (((JovView) owner.findRootGroup()).delegate.getCurrentPage() !=
                page) {
                return;
            }
        }
        if (page != null) {
            page.getLink().runQueryInBackground(owner);
        }
    }
}
