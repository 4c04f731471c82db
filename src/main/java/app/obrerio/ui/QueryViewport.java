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

    public final CharString readContents() {
        GrowableCharBuffer j1 = new GrowableCharBuffer(200);

        Branch dn = this.owner == null ? null : this.owner.getRoot();
        if (dn == null) {
            return null;
        }
        for(LayoutNode cn = dn.firstChild();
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

    public LayoutNode createPrefixNode() {
        return null;
    }

    public LayoutNode createSuffixNode() {
        return null;
    }

    public LayoutNode createSeparatorNode() {
        return null;
    }

    public LayoutNode createTabNode() {
        // A tab in the query line becomes a full-width rule.
        return new FullWidthRule();
    }
    
    public LayoutNode createCharNode(char c) { return new CharNode(c); }
    
    public LayoutNode createNewlineNode() {
        attachViewModel();
        return null;
    }

    public void nodesInserted(LayoutNode pre, LayoutNode succ,
                               Branch parent, BaseTimelineView editor) {
        this.parser.process(pre, succ, parent, editor);
    }

    public LayoutNode firstNode() {
        return this.owner.getRoot().firstChild();
    }
    
    public LayoutNode lastNode() {
        return this.owner.getRoot().lastChild();
    }

    public void editFinished() {
    }
    
    // shows the grep panel, opening one if needed, and connects it to this viewport
    private void attachViewModel() {
        // When a new grep panel is opened but navigation does not make it current, the viewport
        // stays unconnected.
        PageNode d = ((JovView) owner.getView()).delegate.getCurrentPage();
        GrepPanel page = (d instanceof GrepPanel) ?
            (GrepPanel) d : null;
        if (page == null) {
            BrowserWindow navigator = ((JovView) owner.getView()).delegate;
            page = new GrepPanel();
            navigator.navigateTo(page);
            if (((JovView) owner.getView()).delegate.getCurrentPage() !=
                page) {
                return;
            }
        }
        if (page != null) {
            page.getLink().connect(owner);
        }
    }
}
