/*
 * Editable component bundle whose LeafContent passes editing to a delegate EditMode fixed at
 * construction, either a NodeFactory or a CodeEditor that receives a back reference to this area.
 * Layout and range events go to EditorFacade, and entering or leaving an item switches the cursor.
 * measure asks for at least 15 characters by 10 lines. releaseContent and removeLeaf recolor the
 * content through Styler, removeLeaf first letting the delegate handle it.
 */
package app.obrerio.ui;

import app.board.input.Bounds;
import app.layout.flags.ColorSet;
import app.layout.flags.ComponentBundle;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.ui.style.FontSet;
import editor.control.EditMode;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;

public class LeafArea extends ComponentBundle {

  private String text = null;
  public final String getText() { return text; }
  public final void setText(String text) { this.text = text; }

  public void onCreated() {
  }

  /**
   * With lineHeight 12 and charWidth 7: h is 120 and w2 is 105, so a current width of 80 is raised
   * to 105; no upper bound is set.
   */
  public void measure(Bounds k1) {
    int w = getWidth();
    int h = 10*getMetrics().lineHeight;
    int w2 = 15*getMetrics().charWidth;
    if (w < w2) w = w2;

    k1.setAll(15*getMetrics().charWidth,h,w,h,Integer.MAX_VALUE,Integer.MAX_VALUE);
  }

  public void onItemShown(LayoutNode a, int x, int y, int w, int h) {
    EditorFacade.applyLayout(a,this,w,w,h);
  }

  protected void onRangeInserted(int min, int max) {
    EditorFacade.applyMode(this,min,max);
  }

  public void setCenter(LayoutNode N) {
    Toolkit2.getInstance().setCursor(getSkin(),3);
  }

  public void onItemDetached(LayoutNode N) {
    Toolkit2.getInstance().setCursor(getSkin(), 0);
  }

  public final void releaseContent() {
    Styler.colorize(getParentCopy());
  }

  // lets the delegate handle the content before it is recolored
  public final void removeLeaf() {
    // The cast requires the parent to be a LeafContent; the delegate receives the nodes just
    // inside the content's resetRow and isLast bounds.
    LeafContent bundle = (LeafContent)getParentCopy();
    if (bundle != null && bundle.detach()) {
      EditMode currentLoad = bundle.delegate;
      currentLoad.handleEvent(bundle.resetRow().nextNode(),bundle.isLast().prevNode(),bundle,this);
    }
    // Recoloring runs whether or not the delegate was called.
    Styler.colorize(bundle);
  }

  /**
   * Each constructor wires the delegate both ways and enables the content before the area is used.
   */
  public LeafArea(ColorSpec spec, LeafContent content, FontSet f2, app.diagram.nodes.NodeFactory v) {
    super(spec,content,f2);
    v.owner = this;
    content.delegate = v;
    content.setEnabled(true);
  }

  public LeafArea(ColorSpec spec, LeafContent content, FontSet f2, CodeEditor v) {
    super(spec,content,f2);
    v.target = this;
    content.delegate = v;
    content.setEnabled(true);
  }

  public LeafArea(ColorSet[] colors, ColorSpec spec, LeafContent content, FontSet f2, CodeEditor v) {
    super(colors,content,spec,f2);
    v.target = this;
    content.delegate = v;
    content.setEnabled(true);
  }

  public LeafArea(ColorSet[] colors, ColorSpec spec, LeafContent content, FontSet f2, app.diagram.nodes.NodeFactory v) {
    super(colors,content,spec,f2);
    v.owner = this;
    content.delegate = v;
    content.setEnabled(true);
  }

  /**
   * Default form: styles come from Styler and the delegate is a fresh CodeEditor, which ScriptArea
   * relies on when it casts the delegate.
   */
  public LeafArea(ColorSpec spec, LeafContent content, FontSet f2) {
    this(Styler.createStyles(spec),spec,content,f2,new CodeEditor());
  }

  /**
   * Content whose findOwnerRoot exposes the delegate; delegate stays null until a LeafArea
   * constructor sets it.
   */
  public static class LeafContent extends DecoratedBranch {
    EditMode delegate=null;

    public boolean setFlipped() {
      return true;
    }

    public boolean clearFlipped() {
      return false;
    }

    public EditMode findOwnerRoot() { return delegate; }

    public LeafContent(LayoutNode e) { super(e); }
  }
}
