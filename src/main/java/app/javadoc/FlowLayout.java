/*
 * Wraps a linked run of layout nodes into lines by inserting ParseState break markers wherever the
 * running width would pass the limit. Every public layout method ends in the static layoutRun,
 * which works on any Branch. layoutRun first strips the markers of the previous pass through
 * removeMarkers. It then walks from resetRow to the isLast end node, measuring each node and
 * backtracking to an allowed break point on overflow, and it recurses into nested runs. A Pin that
 * governs the current line is cloned after each inserted break so the next line carries it. When x
 * is positive, FlagNode markers follow each break.
 */
package app.javadoc;

import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.core.Spacer;
import app.text.rule.ChainNode;
import app.text.rule.ScaledWidthRule;
import app.tree.Leaf;
import app.tree.SyntaxNode;
import app.tree.draw.Pin;
import app.ui.style.FontSet;
import naja.table.CharString;

public class FlowLayout extends Branch {

   public final int indent;
   public final boolean raw;
   public final boolean rightAligned;
   private boolean initialized = false;

   /**
    * Uses the view's own metrics, cast to FontSet, and lays out at x 0.
    */
   public final void layoutLine(BaseTimelineView view, int width) {
      layoutFitted(view, (FontSet) view.getMetrics(), width);
   }

   public final void layoutLineAt(BaseTimelineView view, int width, int x) {
      layoutBlock(view, (FontSet) view.getMetrics(), width, x);
   }

   public final void layoutText(BaseTimelineView view, String text) {
      // A null text is replaced by a fixed sample string, and the wrap width becomes that string's
      // pixel width in the first glyph set of largeFont, so the block wraps at exactly that text's
      // width.
      if (text == null) text = "Oh wie schoen sind 99 Luftballons im Regen";
      FontSet metrics = FontSet.largeFont;
      layoutFitted(view, metrics, metrics.glyphs[0].stringWidth(text));
   }

   public final void layoutFitted(BaseTimelineView view, FontSet metrics, int width) {
      layoutBlock(view, metrics, width, 0);
   }

   public final void layoutBlock(BaseTimelineView view, FontSet metrics, int width, int x) {
      layoutWithMetrics(view, metrics, width, x);
   }

   public final void layoutWithMetrics(BaseTimelineView view, FontSet metrics, int width, int x) {
      FlowLayout.layoutRun(this, view, metrics, width, x);
   }

   public static void layoutRun(Branch run, BaseTimelineView view, FontSet metrics, int width, int x) {
      // The markers of the last pass go first, preformatted runs too, so breaks do not pile up.
      boolean raw = isPreformatted(run);
      removeMarkers(run);
      // first and last bound the run; if nothing lies between them there is nothing to wrap and
      // the method returns before any marker is added.
      LayoutNode first = run.resetRow();
      LayoutNode ptr = first;
      LayoutNode back = ptr;
      LayoutNode last = run.isLast();
      if (ptr.nextNode() == last) return;
      // Both stay 0 in this method, so every wrapped line and every line after a chain node
      // restarts x1 at 0.
      int lineStart = 0;
      int offset = 0;
      boolean chain = false;
      Pin cursor = null;
      boolean clean = false;
      // Finds the Pin for the line that holds the start node: a Pin at the line's head counts as
      // clean, while one found further along the line (scanning up to its end or to ptr) does not.
      LayoutNode f = ptr.firstInLine();
      if (!(f instanceof Pin)) {
         LayoutNode l = f.lastInLine();
         LayoutNode q = f;
         while (q != l && q != ptr) {
            if (q instanceof Pin) {
               cursor = (Pin) q;
               clean = false;
               break;
            }
            q = q.nextVisible();
         }
      } else {
         cursor = (Pin) f;
         clean = true;
      }
      // x1 starts at the width already used on the line before ptr, so a run that begins mid-line
      // wraps at the right place.
      int x1 = ptr.measureBefore(view, metrics, width), w1;
      for (; ptr != last; ptr = ptr.nextNode()) {
         if (!ptr.isEmpty()) {
            // Nested layout leaves are wrapped on their own at the full width and x 0, and their
            // width is not added to x1 here.
            if (ptr instanceof ParagraphLayout && ptr.isLeaf()) {
               ((ParagraphLayout) ptr).layoutFitted(view, metrics, width);
            } else if (ptr instanceof FlowLayout && ptr.isLeaf()) {
               ((FlowLayout) ptr).layoutFitted(view, metrics, width);
            } else {
               if ((ptr instanceof Branch) && ptr.isLeaf()) {
                  layoutRun((Branch) ptr, view, metrics, width, x);
               }
               // Once a ParseState chain node has been seen, later Pins no longer replace the
               // tracked cursor.
               if (!chain && ptr instanceof Pin) {
                  cursor = (Pin) ptr;
                  clean = ptr.firstInLine() == ptr;
               }
               // A chain node is a hard break: a Spacer on either side is unlinked, so the line
               // has no trailing or leading gap, and x1 returns to lineStart.
               if (ptr instanceof ChainNode) {
                  chain = ptr instanceof ParseState; // inserted line breaks keep the current pin
                  if (!chain) {
                     clean = false;
                     cursor = null;
                  }
                  LayoutNode prev = ptr.prevNode();
                  LayoutNode next = ptr.nextNode();
                  if (!(prev instanceof ChainNode) && prev instanceof Spacer) ListOps.unlink(prev);
                  if (!(next instanceof ChainNode) && next instanceof Spacer) ListOps.unlink(next);
                  x1 = lineStart;
               } else if (!ptr.isSentinel()) {
                  w1 = ptr.measure(view, metrics, x1, 0, 0);
                  if (x1 + w1 > width) {
                     // backtrack to previous logical chunk break
                     LayoutNode breakAt = ptr;
                     while (canBreakAfter(breakAt) && breakAt != back) breakAt = breakAt.prevNode();
                     // Backtracking found no earlier spot on this line, so the break goes two
                     // nodes past back; if back has no successor the whole walk ends.
                     if (breakAt == back || breakAt == back.nextNode()) {
                        LayoutNode skip = back.nextNode();
                        if (skip == null) break;
                        breakAt = skip.nextNode();
                     }
                     // A break next to a chain node would double a line break, so the node's width
                     // is added and the line is allowed to overflow.
                     if (breakAt instanceof ChainNode || breakAt.prevVisible() instanceof ChainNode) {
                        x1 += w1;
                        continue;
                     }
                     if (breakAt.nextVisible() instanceof ChainNode) {
                        x1 += w1;
                        continue;
                     }
                     // A spacer at the break point is consumed. The marker records closed and the
                     // spacer's scale (1 for a plain Spacer), so removeMarkers can put a
                     // ScaledWidthRule back on the next pass.
                     ParseState back2 = new ParseState();
                     back = back2;
                     ListOps.insertBefore(breakAt, back);
                     if (breakAt instanceof Spacer) {
                        ListOps.unlink(breakAt);
                        back2.closed = true;
                        if (breakAt instanceof ScaledWidthRule) back2.depth6 = ((ScaledWidthRule) breakAt).scale;
                        else back2.depth6 = 1;
                     }
                     // Setting ptr to the marker makes the loop resume at the node after it, so
                     // the nodes moved to the new line are measured again from its start.
                     ptr = back2;
                     back2.nextVisible();
                     // The clone is marked highlighted so the next removeMarkers deletes it. A
                     // clone of an active pin gets depth 0, and back moves past the clone so later
                     // backtracking stops after it.
                     if (cursor != null) {
                        if (!clean) throw new RuntimeException("not yet handled");
                        Pin clone;
                        if (cursor.hasLink()) clone = new Pin(cursor.getLink());
                        else clone = new Pin(cursor);
                        if (cursor.isActive()) clone.setDepth(0);
                        clone.highlighted = true;
                        ListOps.insertAfter(back2, clone);
                        back = clone;
                     }
                     x1 = lineStart + offset;
                  } else x1 += w1;
               }
            }
         }
      }
      // A break marker left just before the end would only make an empty last line, so it is
      // dropped unless the run counts as preformatted.
      if (!raw && last.prevNode() instanceof ParseState) ListOps.unlink(last.prevNode());
      // For a positive x, each break is followed by a FlagNode(x, false).
      if (x > 0) {
         ptr = first;
         while (ptr != last) {
            if (ptr instanceof ParseState) ListOps.insertAfter(ptr, new FlagNode(x, false));
            ptr = ptr.nextNode();
         }
      }
   }

   /**
    * Returns the raw flag of the two layout classes and false for the two Anchor types; any other
    * Branch counts as preformatted.
    */
   public static boolean isPreformatted(Branch node) {
      if (node instanceof ParagraphLayout) return ((ParagraphLayout) node).raw;
      if (node instanceof FlowLayout) return ((FlowLayout) node).raw;
      if (node instanceof SyntaxNode.Anchor) return false;
      if (node instanceof Leaf.Anchor) return false;
      return true;
   }

   /**
    * Rejects nodes that are null or have no text; a node directly after a visible Spacer qualifies
    * only when its text is "," or ")".
    */
   private static boolean canBreakAfter(LayoutNode pt) {
      if (pt == null) return false;
      CharString cs = pt.getText();
      if (cs == null) return false;
      if (pt.prevVisible() instanceof Spacer) if (!cs.contentEquals(",") && !cs.contentEquals(")")) return false;
      return true;
   }

   /**
    * Walks from isVisible until nextNode gives null, advancing before each unlink so the walk
    * continues. Open markers, FlagNodes and highlighted pin clones are deleted, and each closed
    * marker becomes a ScaledWidthRule with its stored scale.
    */
   static void removeMarkers(Branch flow) {
      LayoutNode ptr = flow.isVisible();
      while (ptr != null) {
         if ((ptr instanceof ParseState marker && !marker.closed)
          || ptr instanceof FlagNode
          || (ptr instanceof Pin nail && nail.highlighted)) {
            LayoutNode x = ptr;
            ptr = ptr.nextNode();
            ListOps.unlink(x);
         } else if (ptr instanceof ParseState marker) {
            LayoutNode x = ptr;
            ptr = ptr.nextNode();
            ListOps.insertBefore(x, new ScaledWidthRule(marker.depth6));
            ListOps.unlink(x);
         } else ptr = ptr.nextNode();
      }
   }

   /**
    * Fixes indent at 0 and raw and rightAligned at false.
    */
   public FlowLayout(LayoutNode parent) {
      super(parent);
      this.indent = 0;
      this.raw = false;
      this.rightAligned = false;
      setEnabled(true);
   }
}
