/*
 * Titled, one-line editable bundle used by GrepResultsPanel2, whose content wraps a new
 * QueryViewport. The constructor points that viewport back at this area, so edits reach the
 * viewport through the content's findOwnerRoot while layout and range events go to EditorFacade.
 * measure fixes the height to one line and the minimum width to 15 characters.
 */
package app.obrerio.ui;

import app.board.input.Bounds;
import app.layout.flags.ComponentBundle;
import app.list.ListOps;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.OverflowRule;
import app.ui.style.FontSet;
import editor.control.EditMode;
import editor.control.EditorFacade;
import naja.awt.ColorSpec;
import naja.awt.Toolkit2;

public class TextArea extends ComponentBundle {

  public final String getName() {
    return title;
  }

  // swaps every ChainNode marker for an OverflowRule
  private final void replaceMarkers(LayoutNode at) {
    // After a swap, at is the new OverflowRule, so the walk resumes from it; each ChainNode must
    // have a previous node to insert after.
    while (at != null) {
      if (at instanceof ChainNode) {
        LayoutNode prev = at.prevNode();
        ListOps.unlink(at);
        at = new OverflowRule();
        ListOps.insertAfter(prev,at);
      }
      at = at.nextVisible();
    }
  }

  public void measure(Bounds k1) {
    int w = getWidth();
    int h = getMetrics().lineHeight;

    int w2 = 15*getMetrics().charWidth;
    if (w < w2) w = w2;

    // With lineHeight 12 and charWidth 7: minimum 105 wide, 12 high, and the maximum height is
    // also 12, so the area never grows past one line.
    k1.setAll(15*getMetrics().charWidth,getMetrics().lineHeight,w,h,Integer.MAX_VALUE,h);

  }

  public void onCreated() {
  }

  public void onItemShown(LayoutNode a, int x, int y, int w, int h) {
    EditorFacade.applyLayout(a,this,w,w,h);
  }

  protected void onRangeInserted(int min, int max) {
    EditorFacade.applyMode(this,min,max);
  }

  public void setCenter(LayoutNode at) {
    Toolkit2.getInstance().setCursor(getSkin(),3);
  }

  public void onItemDetached(LayoutNode at) {
    Toolkit2.getInstance().setCursor(getSkin(), 0);
  }

  private final String title;

  /**
   * The viewport is created here and its owner set only after super returns, so it has no owner
   * during the superclass constructor.
   */
  public TextArea(GrepResultsPanel2 b, String title, ColorSpec spec, FontSet views) {
    super(Styler.createStyles(spec),new TextAreaContent(new QueryViewport()),spec,views);
    this.title = title;
    owner = b;
    ((TextAreaContent)getParentCopy()).delegate.owner = this;
  }
  public final GrepResultsPanel2 owner;

  /**
   * Content with no initial node whose findOwnerRoot always returns the QueryViewport given at
   * construction.
   */
  public static class TextAreaContent extends DecoratedBranch {

    public final QueryViewport delegate;

    public boolean setFlipped() {
      return true;
    }

    public boolean clearFlipped() {
      return false;
    }

    public EditMode findOwnerRoot() { return delegate; }

    public TextAreaContent(QueryViewport a) {
      super(null);
      delegate = a;
    }
  }
}
